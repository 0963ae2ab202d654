/*
 * Implements a Kerberos encryption type built on triple DES, with 8-byte blocks and 24-byte keys,
 * and appends a 20-byte keyed MAC to each message. encrypt and decrypt, given a usage number,
 * first derive separate cipher and MAC keys through deriveKey. deriveKey encrypts a folded usage
 * constant in a chained loop and expands the 21-byte result with makeKey; des3encrypt and hmacSha1
 * then do the cipher and MAC work through javax.crypto. stringToKey runs a password and optional
 * salt through the same folding, makeKey and deriveKey path. Decrypted plaintext is kept in an
 * instance field, so decryptedData must be called on the same object after a successful decrypt.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
  /**
   * Key-usage numbers; a usage passed to encrypt or decrypt becomes the first four big-endian
   * bytes of the key-derivation constant.
   */
  public static final int KD_AS_REQ_PA_ENC_TS = 1;
  public static final int KD_KDC_REP_TICKET = 2;
  public static final int KD_AS_REP_ENCPART = 3;
  public static final int KD_TGS_REQ_AD_SESSKEY = 4;
  public static final int KD_TGS_REQ_AD_SUBKEY = 5;
  public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
  public static final int KD_TGS_REQ_AUTH = 7;
  public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
  public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
  public static final int KD_AP_REQ_AUTH_CKSUM = 10;
  public static final int KD_AP_REQ_AUTH = 11;
  public static final int KD_AP_REP_ENCPART = 12;
  public static final int KD_KRB_PRIV_ENCPART = 13;
  public static final int KD_KRB_CRED_ENCPART = 14;
  public static final int KD_KRB_SAFE_CKSUM = 15;
  public static final int KD_APP_DATA_ENCRYPT = 16;
  public static final int KD_APP_DATA_CKSUM = 17;
  public static final int KD_KRB_ERROR_CKSUM = 18;
  public static final int KD_AD_KDCISSUED_CKSUM = 19;
  public static final int KD_AD_MTE = 20;
  public static final int KD_AD_ITE = 21;
  public static final int KD_GSS_DES_WRAP = 22;
  public static final int KD_GSS_DES_MIC = 23;
  public static final int KD_GSS_DES_SEQ = 24;
  public static final byte KD_CHECKSUM = -103;
  /**
   * Fifth derivation byte chosen by encrypt and decrypt: 0xAA here selects the cipher key and 0x55
   * (KD_INTEGRITY) selects the MAC key, so the two derived keys always differ for the same usage.
   */
  public static final byte KD_ENCRYPTION = -86;

  public static final byte KD_INTEGRITY = 85;
  public static final int KEY_SIZE = 24;
  /**
   * Bytes of derived key material before makeKey spreads them over three 8-byte groups, giving
   * KEY_SIZE.
   */
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8;
  public static final int SHA1_DIGEST_SIZE = 20;
  private static final byte[] KERBEROS = {};
  /**
   * Used whenever a caller passes a null IV, in both the message path and key derivation.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
  private static String DES3;
  /**
   * Overwritten only when a decrypt passes its MAC and length checks; a failed decrypt leaves the
   * previous plaintext in place.
   */
  private byte[] decrypted = null;
  /**
   * Algorithm names and debug or error message texts, looked up by index. Each entry is produced
   * at class load by passing a literal through obscureChars, unobscureToString, scrambleChars and
   * unscrambleToString in turn.
   */
  private static String[] strings = {
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars("")))),
    unscrambleToString(scrambleChars(unobscureToString(obscureChars(""))))
 };
  static {
    DES3 = unscrambleToString(scrambleChars(unobscureToString(obscureChars(""))));
  }

  @Override
  public int eType() {
    return 16;
  }

  @Override
  public final byte[] decryptedData(byte[] data) {
    // Ignores its argument and returns the plaintext stored by the last successful decrypt on this
    // instance, or null before any.
    return this.decrypted;
  }

  @Override
  public int confounderSize() {
    // Matches the 8 random bytes encrypt places in front of the data and decrypt strips off.
    return 8;
  }

  @Override
  public int minimumPadSize() {
    // Reports no extra padding; encrypt pads to the 8-byte block boundary by itself.
    return 0;
  }

  @Override
  public int blockSize() {
    return BLOCK_SIZE;
  }

  @Override
  public byte[] calculateChecksum(byte[] base_key, int usage) throws KrbCryptoException {
    return null;
  }

  @Override
  public int checksumSize() {
    return -1;
  }

  @Override
  public int checksumType() {
    return -1;
  }

  @Override
  public int keyType() {
    return 16;
  }

  @Override
  public int keySize() {
    return KEY_SIZE;
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
    // Overloads without a usage number are rejected, because both derived keys depend on the
    // usage.
    I18NException.throwUnsupportedOperationException(strings[9]);
    return null;
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(strings[9]);
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(strings[9]);
    return null;
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(strings[9]);
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
    decrypt(cipherText, key, null, usage);
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
      debug.out(Krb5Debug.CRYPTO, DES3 + strings[18] + usage);
    }
    // Requires non-null data, a 24-byte key and either a null or an 8-byte IV.
    checkInputs(cipherText, key, ivec, usage);
    // The last 20 bytes must be the MAC, so shorter input cannot be split.
    if (cipherText.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(strings[16]);
    }
    byte[] iv = ivec;
    if (iv == null) {
      iv = ZERO_IV;
    }
    byte[] encKey = null;
    byte[] hmacKey = null;
    try {
      byte[] usageBytes = new byte[5];
      // Fills bytes 0 to 3 with the usage; byte 4 is set separately below for each derived key.
      intToBytesMSBF(usage,usageBytes);
      
      // Everything before the trailing MAC is ciphertext; for a 44-byte input that is 24 bytes of
      // ciphertext and a 20-byte MAC.
      byte[] cbytes = new byte[cipherText.length - SHA1_DIGEST_SIZE];
      System.arraycopy(cipherText, 0, cbytes, 0, cipherText.length - SHA1_DIGEST_SIZE);
      usageBytes[4] = KD_ENCRYPTION;
      encKey = deriveKey(key, usageBytes);
      byte[] temp = des3encrypt(cbytes, iv, encKey, Cipher.DECRYPT_MODE);
      byte[] hmac = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipherText, cipherText.length - SHA1_DIGEST_SIZE, hmac, 0, SHA1_DIGEST_SIZE);
      usageBytes[4] = KD_INTEGRITY;
      hmacKey = deriveKey(key, usageBytes);
      // The MAC is computed over the decrypted confounder, data and padding, the same bytes
      // encrypt hashed before encrypting.
      byte[] tempHmac = hmacSha1(temp, hmacKey);
      // A mismatch means the key, the usage or the message bytes differ from what encrypt used;
      // the debug path dumps the received MAC.
      if (Arrays.equals(tempHmac, hmac) == false) {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
          Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
          debug.out(Krb5Debug.CRYPTO, DES3 + strings[15]);
          HexDumpEncoder enc = new HexDumpEncoder();
          debug.out(Krb5Debug.CRYPTO, DES3 + strings[14] + enc.encodeBuffer(hmac));
        }
        throw new KrbApErrException(31);
      }
      // The confounder must be present so it can be removed.
      if (temp.length < 8) {
        throw new KrbApErrException(31, strings[19], null);
      }
      // drop the 8-byte confounder
      byte[] plaintext = new byte[temp.length - 8];
      // Zero padding added by encrypt is not removed: a 13-byte message comes back as 16 bytes.
      System.arraycopy(temp, 8, plaintext, 0, plaintext.length);
      this.decrypted = plaintext;
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
        debug.out(Krb5Debug.CRYPTO, DES3 + strings[17]);
      }
    } catch (KrbCryptoException k) {
      // Crypto failures pass through unchanged; any other exception, including cipher errors, is
      // wrapped in a KrbCryptoException.
      throw k;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      // The finally block zeroes the derived keys on both success and failure; the caller's base
      // key is untouched.
      if (encKey != null) Arrays.fill(encKey, (byte)0);
      if (hmacKey != null) Arrays.fill(hmacKey, (byte)0);
    }
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
    return encrypt(data, key, null, usage);
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
      debug.out(Krb5Debug.CRYPTO, DES3 + strings[27] + usage);
    }
    checkInputs(data, key, ivec, usage);
    byte[] iv = ivec;
    if (iv == null) {
      iv = ZERO_IV;
    }
    byte[] encKey = null;
    byte[] hmacKey = null;
    try {
      int padsize = 0;
      byte[] usageBytes = new byte[5];
      intToBytesMSBF(usage,usageBytes);
      usageBytes[4] = KD_ENCRYPTION;
      encKey = deriveKey(key, usageBytes);
      usageBytes[4] = KD_INTEGRITY;
      hmacKey = deriveKey(key, usageBytes);
      // Pads to a multiple of 8. For 13 bytes of data, tempLen is 5 and padsize is 3, giving 8 +
      // 13 + 3 = 24 bytes; 16 bytes of data needs no padding.
      int tempLen = data.length % 8;
      if (tempLen != 0) {
        padsize = 8 - tempLen;
      }
      // A fresh random confounder on each call makes repeated encryptions of the same data with
      // the same key and IV differ.
      byte[] confounder = Confounder.bytes(8);
      byte[] temp = new byte[confounder.length + data.length + padsize];
      System.arraycopy(confounder, 0, temp, 0, confounder.length);
      System.arraycopy(data, 0, temp, confounder.length, data.length);
      if (padsize != 0) {
        // Defensive fill; a new Java array is already zeroed.
        Arrays.fill(temp, confounder.length + data.length, temp.length, (byte)0);
      }
      byte[] encryptedBytes = des3encrypt(temp, iv, encKey, Cipher.ENCRYPT_MODE);
      // The MAC covers the plaintext block, not the ciphertext, which is why decrypt must decrypt
      // before it can verify.
      byte[] hmac = hmacSha1(temp, hmacKey);
      // Output layout is ciphertext followed by the 20-byte MAC; for 13 bytes of data that is 24 +
      // 20 = 44 bytes.
      byte[] result = new byte[encryptedBytes.length + hmac.length];
      System.arraycopy(encryptedBytes, 0, result, 0, encryptedBytes.length);
      System.arraycopy(hmac, 0, result, encryptedBytes.length, hmac.length);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
        debug.out(Krb5Debug.CRYPTO, DES3 + strings[26]);
        debug.out(Krb5Debug.CRYPTO, result);
      }
      return result;
    } catch (KrbCryptoException k) {
      throw k;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      if (encKey != null) Arrays.fill(encKey, (byte)0);
      if (hmacKey != null) Arrays.fill(hmacKey, (byte)0);
    }
  }

  /**
   * Validates the shared preconditions of encrypt and decrypt in order: data, key presence, exact
   * 24-byte key length, then the IV length, which is checked only when an IV is given.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
    if (data == null) {
      I18NException.throwIllegalArgumentException(strings[23]);
    }
    if (key == null) {
      I18NException.throwIllegalArgumentException(strings[22]);
    }
    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[21], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
    }
    if (iv != null && 
      iv.length != BLOCK_SIZE) {
      I18NException.throwIllegalArgumentException(strings[20], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
    }
  }

  /**
   * mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; the transformation and key algorithm come
   * from strings[6] and strings[8]. The method is used for message data and for each step of key
   * derivation.
   */
  public static final byte[] des3encrypt(byte[] plainText, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
    try {
      Cipher cipher = Cipher.getInstance(strings[6]);
      SecretKeySpec secretKey = new SecretKeySpec(key, strings[8]);
      byte[] ivBytes = ivec;
      if (ivec == null) {
        ivBytes = ZERO_IV;
      }
      // A new SecureRandom is created and handed to init on every call.
      cipher.init(mode, secretKey, new IvParameterSpec(ivBytes), new SecureRandom());
      byte[] result = cipher.doFinal(plainText);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
        debug.out(Krb5Debug.CRYPTO, DES3 + strings[7]);
      }
      return result;
    } catch (Exception e) {
      // Any provider error, such as an unknown algorithm or a bad key or length, is reported as
      // KrbCryptoException.
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Computes a MAC with the algorithm named by strings[3] and insists on a 20-byte result,
   * reporting the actual and expected lengths otherwise.
   */
  static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
    byte[] hmac = new byte[0];
    try {
      Mac mac = Mac.getInstance(strings[3]);
      Key k = new SecretKeySpec(key, strings[1]);
      mac.init(k);
      mac.update(data);
      hmac = mac.doFinal();
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
    if (hmac.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(strings[5], new Integer[] { new Integer(hmac.length), new Integer(SHA1_DIGEST_SIZE) });
    }
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
      debug.out(Krb5Debug.CRYPTO, DES3 + strings[4]);
      debug.out(Krb5Debug.CRYPTO, hmac);
    } 
    return hmac;
  }

  
  /**
   * Writes the int big-endian into buf[0..3] and leaves later bytes alone, so the 5-byte usage
   * array keeps room for its suffix; 0x01020304 becomes 01 02 03 04, and -1 becomes FF FF FF FF.
   */
  static final void intToBytesMSBF(int i, byte[] buf) {
        buf[0] = (byte)(i >>> 24);
        buf[1] = (byte)(i >>> 16);
        buf[2] = (byte)(i >>> 8);
        buf[3] = (byte)i;
      
  }

  
  /**
   * Same encoding into a new 4-byte array, used by the int form of deriveKey.
   */
  private static final byte[] intToBytesMSBF(int i) {
    byte[] data = new byte[4];
    data[0] = (byte)(i >>> 24);
    data[1] = (byte)(i >>> 16);
    data[2] = (byte)(i >>> 8);
    data[3] = (byte)i;
 
    return data;
  }
  
  /**
   * Folds the password to 21 bytes, expands it to a 24-byte parity-adjusted key, then runs it
   * through deriveKey with the KERBEROS constant; the same password always yields the same key.
   */
  public static final byte[] stringToKey(String passwd) throws KrbCryptoException {
    if (passwd == null) {
      I18NException.throwIllegalArgumentException(strings[25]);
    }
    NFold n = new NFold(passwd);
    byte[] input = n.bytes(NFOLD_SIZE);
    byte[] tKey = makeKey(input);
    return deriveKey(tKey, KERBEROS);
  }

  
  public static final byte[] stringToKey(String passwd, String salt) throws KrbCryptoException {
    // The salt is appended directly to the password text; a null salt is the same as no salt.
    if (salt != null) {
      return stringToKey(passwd + salt);
    }
    return stringToKey(passwd);
  }

  
  public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {
    if (constant == null) {
      I18NException.throwIllegalArgumentException(strings[10]);
    }
    byte[] data = null;
    try {
      // Encodes with the charset named by strings[11], and on any failure falls back to the
      // platform default encoding.
      data = constant.getBytes(strings[11]);
    } catch (Exception e) {
      data = constant.getBytes();
    } 
    return deriveKey(baseKey, data);
  }

  
  public static final byte[] deriveKey(byte[] baseKey, int constant) throws KrbCryptoException {
    return deriveKey(baseKey, intToBytesMSBF(constant));
  }

  
  /**
   * Turns a 24-byte base key and a usage constant into a new 24-byte key; the base key is only
   * read.
   */
  public static final byte[] deriveKey(byte[] baseKey, byte[] usage) throws KrbCryptoException {
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(strings[22]);
    }
    if (usage == null) {
      I18NException.throwIllegalArgumentException(strings[10]);
    }
    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[21], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
    }
    byte[] plaintext = null;
    byte[] finalValue = null;
    // A constant exactly one block long is used as is; any other length is folded to 8 bytes, so
    // the 5-byte usage arrays from encrypt and decrypt are always folded.
    if (usage.length == BLOCK_SIZE) {
      plaintext = new byte[BLOCK_SIZE];
      System.arraycopy(usage, 0, plaintext, 0, BLOCK_SIZE);
    } else {
      
      NFold n = new NFold(usage);
      plaintext = n.bytes(BLOCK_SIZE);
    } 
    byte[] output = new byte[NFOLD_SIZE];
    int i = 0;
    byte[] temp = null;
    // chain DES3 blocks until 21 bytes of key material are produced
    for (i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
      // Each pass encrypts the previous output block with a zero IV. Passes at i = 0 and 8 copy 8
      // bytes each, and at i = 16 only 21 - 16 = 5 bytes remain, so three encryptions fill the 21
      // bytes.
      temp = des3encrypt(plaintext, null, baseKey, Cipher.ENCRYPT_MODE);
      if (NFOLD_SIZE - i <= BLOCK_SIZE) {
        System.arraycopy(temp, 0, output, i, NFOLD_SIZE - i);
        break;
      } 
      System.arraycopy(temp, 0, output, i, BLOCK_SIZE);
      // Feeds this block back as the next input; the last pass breaks before this.
      System.arraycopy(temp, 0, plaintext, 0, BLOCK_SIZE);
    } 
    
    // Clears intermediate key material once output holds all 21 bytes.
    Arrays.fill(plaintext, (byte)0);
    Arrays.fill(temp, (byte)0);
    finalValue = makeKey(output);
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0]);
      debug.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
    } 
    return finalValue;
  }

  
  // expands 21 bytes into a 24-byte triple-DES key, one low-bit byte per 7-byte group
  private static final byte[] makeKey(byte[] in) {
    if (in == null) {
      I18NException.throwIllegalArgumentException(strings[13]);
    }
    if (in.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(strings[12], new Integer[] { new Integer(in.length), new Integer(NFOLD_SIZE) });
    }
    byte[] output = new byte[KEY_SIZE];
    // For group i, input bytes 7i to 7i+6 go to output 8i to 8i+6. Byte 8i+7 collects their low
    // bits into bits 1 to 7: low bits 1,0,0,0,0,0,1 give (1<<1)|(1<<7) = 0x82. DesParity.setParity
    // then adjusts that 8-byte group.
    for (int i = 0; i < 3; i++) {
      System.arraycopy(in, i * 7, output, i * 8, 7);
      output[i * 8 + 7] = (byte)((output[i * 8 + 0] & 0xFF & 0x1) << 1 | (output[i * 8 + 1] & 0xFF & 0x1) << 2 | (output[i * 8 + 2] & 0xFF & 0x1) << 3 | (output[i * 8 + 3] & 0xFF & 0x1) << 4 | (output[i * 8 + 4] & 0xFF & 0x1) << 5 | (output[i * 8 + 5] & 0xFF & 0x1) << 6 | (output[i * 8 + 6] & 0xFF & 0x1) << 7);
      DesParity.setParity(output, i * 8);
    } 
    return output;
  }

  
  /**
   * Changes only one-character input, XORing it with 0x48; empty and longer strings come back as
   * plain char arrays.
   */
  private static char[] scrambleChars(String s) {
    char[] c = s.toCharArray();
    if (c.length >= 2 || c.length == 0) return c;
  
    c[0] = (char)(c[0] ^ 0x48);
    return c;
  }

  
  /**
   * XORs each character with a key chosen by index modulo 5 from 112, 101, 38, 95, 72 (index 6
   * uses 101) and interns the result; empty input returns at once.
   */
  private static String unscrambleToString(char[] c) {
    int i = 0;
    if (c.length == 0) return "";
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 101;
          break;
        case 2:
          key = 38;
          break;
        case 3:
          key = 95;
          break;
        default:
          key = 72;
          break;
      }
      c[i] = (char)(c[i] ^ key);
      i++;
    } while (i < c.length);
    return (new String(c)).intern();
  }

  
  /**
   * Like scrambleChars, but the single-character XOR uses 0x78.
   */
  private static char[] obscureChars(String s) {
    char[] c = s.toCharArray();
    if (c.length >= 2 || c.length == 0) return c;
  
    c[0] = (char)(c[0] ^ 0x78);
    return c;
  }

  
  /**
   * Same index-modulo-5 XOR as unscrambleToString, with the key cycle 123, 6, 94, 74, 120.
   */
  private static String unobscureToString(char[] c) {
    int i = 0;
    if (c.length == 0) return "";
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 6;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 74;
          break;
        default:
          key = 120;
          break;
      }
      c[i] = (char)(c[i] ^ key);
      i++;
    } while (i < c.length);
    return (new String(c)).intern();
  }
}
