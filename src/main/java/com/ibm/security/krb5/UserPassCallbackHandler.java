/*
 * Fills in the name and password callbacks of a JAAS login from the values given at construction,
 * and refuses every other callback type.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
	Answers a JAAS login with the given name and password.
 */
public class UserPassCallbackHandler implements CallbackHandler {
	private final String name;

	private final char[] password;

	public UserPassCallbackHandler(String name, char[] password) {
		this.name = name;
		// The array is stored without a copy, so later changes the caller makes to it reach later
		// logins.
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback c : callbacks) {
			if (c instanceof NameCallback) {
				((NameCallback) c).setName(name);
			} else if (c instanceof PasswordCallback) {
				((PasswordCallback) c).setPassword(password);
			} else {
				// Callbacks before this one have already been filled in; those after it are not
				// reached.
				throw new UnsupportedCallbackException(c);
			}
		}
	}
}
