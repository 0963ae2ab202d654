package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
	A cryptographic failure, reported as KRB_ERR_GENERIC (RFC 4120 code 60).
 */
public class KrbCryptoException extends KrbException {
	private static final long serialVersionUID = 1L;

	private static final int KRB_ERR_GENERIC = 60;

	/** literal: the text is the message itself; otherwise it is a message key. */
	public KrbCryptoException(String text, boolean literal) {
		super(KRB_ERR_GENERIC, literal ? text : I18NException.getText(text, null));
	}

	public KrbCryptoException(String key, Integer[] args) {
		super(KRB_ERR_GENERIC, key, args);
	}
}
