/*
 * Carries a KRB_AP_ERR code, either with a message built from the number, such as "Kerberos error
 * 31", or with a localized message key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
	A KRB_AP_ERR_* failure (RFC 4120 section 7.5.9), e.g. 31, KRB_AP_ERR_BAD_INTEGRITY.
 */
public class KrbApErrException extends KrbException {
	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code) {
		super(code, "Kerberos error " + code);
	}

	public KrbApErrException(int code, String key, Object[] args) {
		super(code, key, args);
	}
}
