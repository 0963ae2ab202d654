package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
	Reads the Kerberos debug property, com.ibm.security.krb5.debug.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.krb5.debug");
	}
}
