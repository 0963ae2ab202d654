/*
 * Declares what each encryption type implementation must provide: its identifiers and sizes,
 * checksum calculation, and encrypt and decrypt with or without an initial vector and key usage.
 * Decrypt returns nothing. The implementation holds the result, which is read afterwards through
 * decryptedData, as EncryptedData does with Des3EType, so both calls must be made in that order on
 * one instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
	A Kerberos encryption type (RFC 3961): its numbers, sizes and cipher operations.
 */
public abstract class EType {
	public abstract int eType();

	/** The plain text of the last decrypt. */
	public abstract byte[] decryptedData(byte[] data);

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract byte[] calculateChecksum(byte[] key, int usage) throws KrbCryptoException;

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

	/**
	 * Both exception types thrown here extend KrbException, so callers may catch that one type.
	 */
	public abstract void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException;
}
