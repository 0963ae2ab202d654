/*
 * Produces fresh random byte arrays of a requested length from one SecureRandom that all callers
 * share.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
	Random confounder bytes.
 */
public final class Confounder {
	private static final SecureRandom random = new SecureRandom();

	private Confounder() {
	}

	public static byte[] bytes(int size) {
		byte[] b = new byte[size];
		random.nextBytes(b);
		return b;
	}
}
