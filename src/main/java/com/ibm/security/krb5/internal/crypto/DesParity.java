package com.ibm.security.krb5.internal.crypto;

/**
	DES key parity.
 */
public final class DesParity {
	private DesParity() {
	}

	/** Gives each of the 8 bytes at offset odd parity through its low bit. */
	public static void setParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int b = key[i] & 0xfe;
			key[i] = (byte)(Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
