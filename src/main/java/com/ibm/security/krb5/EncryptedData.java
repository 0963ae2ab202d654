package com.ibm.security.krb5;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

import com.ibm.security.krb5.internal.crypto.Des3EType;

/**
	An encrypted part of a Kerberos message: its encryption type and cipher text.
	des3-cbc-sha1-kd goes through Des3EType, the other types through Kerby's crypto.
 */
public class EncryptedData {
	private final int eType;

	private final byte[] cipher;

	public EncryptedData(int eType, byte[] cipher) {
		this.eType = eType;
		this.cipher = cipher;
	}

	public int getEType() {
		return eType;
	}

	public boolean isDesEncType() {
		return isDesEncType(eType);
	}

	public boolean isAES128EncType() {
		return isAES128EncType(eType);
	}

	public boolean isAES256EncType() {
		return isAES256EncType(eType);
	}

	/** des-cbc-crc, des-cbc-md4, des-cbc-md5 */
	public static boolean isDesEncType(int eType) {
		return eType >= 1 && eType <= 3;
	}

	public static boolean isAES128EncType(int eType) {
		return eType == 17;
	}

	public static boolean isAES256EncType(int eType) {
		return eType == 18;
	}

	/** The plain text, confounder and checksum removed, for the key usage. */
	public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
		if (eType == 16) {
			Des3EType des3 = new Des3EType();
			des3.decrypt(cipher, key.getBytes(), usage);
			return des3.decryptedData(cipher);
		}
		try {
			return EncryptionHandler.getEncHandler(eType).decrypt(cipher, key.getBytes(), usage);
		} catch (org.apache.kerby.kerberos.kerb.KrbException e) {
			throw toKrbException(e);
		}
	}

	/** Kerby's failure as ours, with Kerby's error code (generic when it has none). */
	public static KrbException toKrbException(org.apache.kerby.kerberos.kerb.KrbException e) {
		KrbErrorCode code = e.getKrbErrorCode() == null ? KrbErrorCode.KRB_ERR_GENERIC : e.getKrbErrorCode();
		return new KrbException(code.getValue(), e.getMessage());
	}

	/** The decrypted bytes up to the end of their outer DER value, without the padding after it. */
	public byte[] reset(byte[] data, boolean encoded) {
		int end = 2;
		int len = data[1] & 0xff;
		if (len > 0x7f) {
			int n = len & 0x7f;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = len << 8 | data[end++] & 0xff;
			}
		}
		return Arrays.copyOf(data, Math.min(end + len, data.length));
	}
}
