package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
	The framing of an initial context token (RFC 2743 section 3.1):
	0x60, a DER length, the mechanism's OID, then the mechanism's token.
 */
public class TokenHeader {
	private Oid mechanism;
	private int mechTokenLen;

	/**
	    Reads the header from the stream, leaving it at the mechanism's token
	 */
	public TokenHeader(InputStream is) throws GSSException {
		try {
			if (is.read() != 0x60)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
					"token does not start with the GSS-API tag 0x60");
			int len = readLength(is);
			mechanism = new Oid(is);
			mechTokenLen = len - mechanism.getDER().length;
			if (mechTokenLen < 0)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
					"token length {0} is shorter than its mechanism OID",
					new Integer[] { Integer.valueOf(len) });
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
				"cannot read the token header: {0}", new String[] { e.toString() });
		}
	}

	/**
	    Reads a DER length, short or long form
	 */
	static int readLength(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0)
			throw new IOException("end of token");
		if (b < 0x80)
			return b;
		int n = b & 0x7F;
		if (n == 0 || n > 4)
			throw new IOException("bad DER length");
		int len = 0;
		for (int i = 0; i < n; i++) {
			int next = is.read();
			if (next < 0)
				throw new IOException("end of token");
			len = (len << 8) | next;
		}
		if (len < 0)
			throw new IOException("bad DER length");
		return len;
	}

	public Oid getMechanism() {
		return mechanism;
	}

	public int getMechTokenLen() {
		return mechTokenLen;
	}
}
