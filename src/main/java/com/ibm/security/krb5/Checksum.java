package com.ibm.security.krb5;

/**
	The checksum bytes of an authenticator.
 */
public class Checksum {
	private final byte[] bytes;

	public Checksum(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
