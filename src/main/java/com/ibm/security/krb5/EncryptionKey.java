package com.ibm.security.krb5;

/**
	A Kerberos key: its bytes, its encryption type and its version number (null when unknown).
 */
public class EncryptionKey {
	private final byte[] bytes;

	private final int keyType;

	private final Integer kvno;

	public EncryptionKey(byte[] bytes, int keyType, Integer kvno) {
		this.bytes = bytes;
		this.keyType = keyType;
		this.kvno = kvno;
	}

	public int getEType() {
		return keyType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public Integer getKeyVersionNumber() {
		return kvno;
	}
}
