package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
	The n-fold of RFC 3961 section 5.1: copies of the input, each rotated right by
	13 bits more than the one before, up to the least common multiple of the input
	and output sizes, added in output-sized chunks with ones'-complement addition.
 */
public class NFold {
	private final byte[] in;

	public NFold(String s) {
		this(s.getBytes(StandardCharsets.UTF_8));
	}

	public NFold(byte[] in) {
		this.in = in;
	}

	/** The n-fold to size bytes; size zero bytes for an empty input. */
	public byte[] bytes(int size) {
		byte[] out = new byte[size];
		int k = in.length;
		if (k == 0 || size == 0) {
			return out;
		}
		int bits = 8 * k;
		int lcm = size / gcd(size, k) * k;
		int[] sum = new int[size];
		for (int p = 0; p < lcm; p++) {
			// byte p % k of copy p / k, which is the input rotated right by 13 * (p / k) bits
			int s = Math.floorMod(8 * (p % k) - 13 * (p / k), bits);
			int hi = in[s / 8] & 0xff, lo = in[(s / 8 + 1) % k] & 0xff;
			sum[p % size] += ((hi << (s % 8)) | (lo >>> (8 - s % 8))) & 0xff;
		}
		int carry = 0;
		do {
			// end-around carry: what leaves the top byte comes back in at the bottom
			for (int i = size - 1; i >= 0; i--) {
				sum[i] += carry;
				carry = sum[i] >>> 8;
				sum[i] &= 0xff;
			}
		} while (carry != 0);
		for (int i = 0; i < size; i++) {
			out[i] = (byte)sum[i];
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
