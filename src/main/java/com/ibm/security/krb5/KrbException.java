package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;

/**
	A Kerberos failure with its protocol error code (RFC 4120 section 7.5.9).
 */
public class KrbException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public KrbException(int code, String message) {
		super(message);
		returnCode = code;
	}

	public KrbException(int code, String key, Object[] args) {
		this(code, I18NException.getText(key, args));
	}

	public int returnCode() {
		return returnCode;
	}
}
