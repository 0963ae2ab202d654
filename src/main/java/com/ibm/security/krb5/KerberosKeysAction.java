/*
 * Collects, as a privileged action, the Kerberos keys held for one principal among a subject's
 * private credentials. It also finds that subject for KerberosTicketAction: the consumer's stored
 * subject first, otherwise the subject of the current access-control context, which is then stored
 * back into the consumer.
 */
package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;

/**
	The Kerberos keys of a principal in the consumer's subject, or null when it has none.
 */
public class KerberosKeysAction implements PrivilegedExceptionAction<KerberosKey[]> {
	private final KerberosTokenConsumer consumer;

	private final String principal;

	public KerberosKeysAction(KerberosTokenConsumer consumer, String principal) {
		this.consumer = consumer;
		this.principal = principal;
	}

	public KerberosKey[] run() throws GSSException {
		List<KerberosKey> keys = new ArrayList<>();
		// Names are compared exactly with String.equals, so the principal must be given in the
		// form KerberosPrincipal.getName prints, realm included.
		for (KerberosKey k : subject(consumer).getPrivateCredentials(KerberosKey.class)) {
			if (k.getPrincipal().getName().equals(principal)) {
				keys.add(k);
			}
		}
		KerberosTokenConsumer.getDebug(consumer).out(Debug.OPTS_CAT_CREDENTIAL, keys.size() + " keys for " + principal);
		// No match gives null rather than an empty array, so callers must test for null.
		return keys.isEmpty() ? null : keys.toArray(new KerberosKey[0]);
	}

	/** The consumer's subject, else the caller's when subject credentials are used (kept in the consumer). */
	@SuppressWarnings("removal")
	static Subject subject(KerberosTokenConsumer consumer) throws GSSException {
		Subject s = KerberosTokenConsumer.getSubject(consumer);
		// The context subject is read only when the consumer says subject credentials are used.
		// The value setSubject returns is what is used, so later calls find it in the consumer
		// without reading the context again.
		if (s == null && KerberosTokenConsumer.getUseSubjectCreds(consumer)) {
			s = KerberosTokenConsumer.setSubject(consumer, Subject.getSubject(AccessController.getContext()));
		}
		if (s == null) {
			// Reached when neither the consumer nor, where allowed, the context gives a subject;
			// the failure is reported as NO_CRED.
			I18NException.throwGSSException(GSSException.NO_CRED, 0, "No subject");
		}
		return s;
	}
}
