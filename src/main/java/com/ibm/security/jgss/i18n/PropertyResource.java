package com.ibm.security.jgss.i18n;

/**
	Gives the text of a message key. No message catalogue ships with the
	library, so the text of a key is the key itself.
 */
public class PropertyResource {
	private static final PropertyResource general = new PropertyResource();

	public static PropertyResource getGeneralInstance() {
		return general;
	}

	public String getString(String key) {
		return key;
	}
}
