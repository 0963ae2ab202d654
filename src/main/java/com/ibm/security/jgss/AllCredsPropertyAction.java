package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
	Reads com.ibm.security.jgss.useAllCreds, which asks for default credentials of every mechanism.
 */
public class AllCredsPropertyAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.jgss.useAllCreds");
	}
}
