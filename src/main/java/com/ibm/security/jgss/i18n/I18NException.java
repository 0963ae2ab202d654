/*
 * Every throwing helper builds its text with getText and throws at once, so the throwGSSException
 * methods, though declared void, never return normally.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
	Throws exceptions whose text is the message of a key, formatted with its arguments.
 */
public class I18NException {
	private I18NException() {
	}

	public static String getText(String key, Object[] args) {
		String text = PropertyResource.getGeneralInstance().getString(key);
		// With null args the text is used as is. With args, MessageFormat fills {0}, {1} and so
		// on, and treats single quotes as quoting, so a text like can't loses its quote.
		return args == null ? text : MessageFormat.format(text, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args)
			throws GSSException {
		GSSException e = new GSSException(major, minor, getText(key, args));
		throw e;
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(getText(key, null));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(getText(key, args));
	}
}
