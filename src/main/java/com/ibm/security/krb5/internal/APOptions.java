package com.ibm.security.krb5.internal;

/**
	The options of an AP-REQ; bit 1 asks for the session key of the service's own ticket.
 */
public class APOptions {
	private final int flags;

	APOptions(int flags) {
		this.flags = flags;
	}

	/** Whether Kerberos bit n (0 the most significant) is set. */
	public boolean get(int bit) {
		return (flags & 0x80000000 >>> bit) != 0;
	}
}
