/*
 * Finds, as a privileged action, the first Kerberos ticket in the subject located by
 * KerberosKeysAction.subject whose client name equals the given principal exactly. With several
 * matches, the one the credential set yields first wins, and null means none matched.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.Debug;

/**
	The Kerberos ticket of a client principal in the consumer's subject, or null when it has none.
 */
public class KerberosTicketAction implements PrivilegedExceptionAction<KerberosTicket> {
	private final KerberosTokenConsumer consumer;

	private final String principal;

	public KerberosTicketAction(KerberosTokenConsumer consumer, String principal) {
		this.consumer = consumer;
		this.principal = principal;
	}

	public KerberosTicket run() throws GSSException {
		// subject() may store the context subject in the consumer, so this call can change the
		// consumer's state.
		for (KerberosTicket t : KerberosKeysAction.subject(consumer).getPrivateCredentials(KerberosTicket.class)) {
			if (t.getClient().getName().equals(principal)) {
				KerberosTokenConsumer.getDebug(consumer).out(Debug.OPTS_CAT_CREDENTIAL, "Ticket for " + principal);
				return t;
			}
		}
		return null;
	}
}
