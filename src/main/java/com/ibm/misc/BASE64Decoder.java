package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
	Decodes BASE64 text; line breaks and other characters outside the alphabet are passed over.
 */
public class BASE64Decoder {
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
