/*
 * Checks the constants Des3EType reports, which argument checks throw IllegalArgumentException,
 * and that the overloads without a key usage are unsupported. It also checks that well-formed
 * calls end in KrbCryptoException, and tests the NFold and DesParity helpers against fixed
 * results.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class Des3ETypeTest {
	private final Des3EType des3 = new Des3EType();
	private final byte[] key = new byte[24];

	@Test
	public void enctypeNumbersAndSizes() {
		// In order: etype 16, key type 16, a 24-byte key, an 8-byte block and confounder, no
		// minimum padding, and -1 for checksum size and type.
		assertArrayEquals(new int[] { 16, 16, 24, 8, 8, 0, -1, -1 },
				new int[] { des3.eType(), des3.keyType(), des3.keySize(), des3.blockSize(), des3.confounderSize(),
						des3.minimumPadSize(), des3.checksumSize(), des3.checksumType() });
	}

	@Test
	public void badInputsEndInIllegalArgumentException() {
		// Null data, a null key, a 16-byte key, a 7-byte IV, and a 19-byte ciphertext that is not
		// a multiple of the 8-byte block.
		ThrowingRunnable[] calls = {
			() -> des3.encrypt(null, key, 3),
			() -> des3.decrypt(null, key, 3),
			() -> des3.encrypt(new byte[8], null, 3),
			() -> des3.encrypt(new byte[8], new byte[16], 3),
			() -> des3.decrypt(new byte[24], key, new byte[7], 3),
			() -> des3.decrypt(new byte[19], key, 3),
		};
		for (ThrowingRunnable call : calls) {
			assertThrows(IllegalArgumentException.class, call);
		}
	}

	@Test
	public void formsWithoutUsageAreUnsupported() {
		ThrowingRunnable[] calls = {
			() -> des3.encrypt(new byte[8], key),
			() -> des3.encrypt(new byte[8], key, new byte[8]),
			() -> des3.decrypt(new byte[24], key),
			() -> des3.decrypt(new byte[24], key, new byte[8]),
		};
		for (ThrowingRunnable call : calls) {
			assertThrows(UnsupportedOperationException.class, call);
		}
	}

	/** The JCE algorithm names are hidden strings, empty in the first commit. */
	@Test
	public void wellFormedCallsEndInKrbCryptoException() {
		ThrowingRunnable[] calls = {
			() -> des3.encrypt(new byte[8], key, 3),
			() -> des3.decrypt(new byte[28], key, new byte[8], 3),
			() -> Des3EType.deriveKey(key, 5),
			() -> Des3EType.stringToKey("password", "EXAMPLE.COMuser"),
		};
		for (ThrowingRunnable call : calls) {
			assertThrows(KrbCryptoException.class, call);
		}
	}

	/** RFC 3961 appendix A.1; the n-fold of nothing is zeros. */
	@Test
	public void nFoldMatchesRfc3961Vectors() {
		// The output length comes from the expected hex: 16 hex digits ask for an 8-byte, 64-bit
		// fold.
		String[][] vectors = {
			{ "012345", "be072631276b1955" },
			{ "password", "78a07b6caf85fa" },
			{ "Rough Consensus, and Running Code", "bb6ed30870b7f0e0" },
			{ "password", "59429585e66c284b061919421d2cd1ba90a53a4477" },
			{ "MASSACHVSETTS INSTITVTE OF TECHNOLOGY", "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b" },
			{ "Q", "518a54a215a8452a518a54a215a8452a518a54a215" },
			{ "ba", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e" },
			{ "kerberos", "6b65726265726f737b9b5b2b93132b93" },
			{ "kerberos", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4" },
		};
		for (String[] v : vectors) {
			byte[] expected = HexFormat.of().parseHex(v[1]);
			assertArrayEquals(v[0], expected, new NFold(v[0]).bytes(expected.length));
		}
		assertArrayEquals(new byte[8], new NFold(new byte[0]).bytes(8));
	}

	@Test
	public void setParityGivesOddParityToTheEightBytesAtOffset() {
		byte[] b = { 0, 0, 1, (byte)0xfe, (byte)0xff, 0x10, 0x11, 0x7f, (byte)0x80, 0 };
		// Only b[1] to b[8] change. Each byte's low bit is set so that its eight bits hold an odd
		// count of ones: 0 becomes 1, 0xff becomes 0xfe and 0x11 becomes 0x10, while b[0] and b[9]
		// keep their zeros.
		DesParity.setParity(b, 1);
		assertArrayEquals(new byte[] { 0, 1, 1, (byte)0xfe, (byte)0xfe, 0x10, 0x10, 0x7f, (byte)0x80, 0 }, b);
	}
}
