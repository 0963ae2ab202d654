package com.ibm.security.krb5.internal;

/**
	The flags of a ticket; bit 7 marks an invalid ticket.
 */
public class TicketFlags {
	private final int flags;

	TicketFlags(int flags) {
		this.flags = flags;
	}

	/** Whether Kerberos bit n (0 the most significant) is set. */
	public boolean get(int bit) {
		return (flags & 0x80000000 >>> bit) != 0;
	}
}
