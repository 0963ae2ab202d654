package com.ibm.security.krb5.internal;

import java.util.Date;

/**
	A Kerberos time in milliseconds, judged against the allowed clock skew of 300 seconds.
 */
public class KerberosTime {
	private static final long CLOCK_SKEW = 300_000L;

	private long millis;

	/** The present time when now is true, else the epoch. */
	public KerberosTime(boolean now) {
		this(now ? System.currentTimeMillis() : 0L);
	}

	KerberosTime(long millis) {
		this.millis = millis;
	}

	static KerberosTime of(org.apache.kerby.kerberos.kerb.type.KerberosTime t) {
		return t == null ? null : new KerberosTime(t.getTime());
	}

	/** Sets the part below the second. */
	public void setMicroSeconds(int usec) {
		millis = millis / 1000 * 1000 + usec / 1000;
	}

	/** Whether this time is within the clock skew of now. */
	public boolean inClockSkew() {
		return Math.abs(millis - System.currentTimeMillis()) <= CLOCK_SKEW;
	}

	/** Whether this time is later than the other by more than the clock skew. */
	public boolean greaterThanWRTClockSkew(KerberosTime other) {
		return millis - other.millis > CLOCK_SKEW;
	}

	public Date toDate() {
		return new Date(millis);
	}
}
