/*
 * Runnable under AccessController.doPrivileged; run gives null when the property is unset.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
	Reads javax.security.auth.useSubjectCredsOnly.
 */
public class SubjectCredsPropertyAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("javax.security.auth.useSubjectCredsOnly");
	}
}
