package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
	Reads the JGSS debug property, com.ibm.security.jgss.debug.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
