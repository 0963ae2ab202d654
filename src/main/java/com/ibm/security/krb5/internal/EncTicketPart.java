/*
 * Decodes a ticket's encrypted part, after decryption, through APReq.decode and hands out its
 * session key, client, times and flags. The client comes without a realm, which callers read
 * separately from getClientRealm. Times become KerberosTime and stay null when the ticket leaves
 * them out.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

/**
	The decrypted part of a ticket (RFC 4120 5.3) parsed from its DER bytes.
 */
public class EncTicketPart {
	private final org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart part;

	public EncTicketPart(byte[] bytes) throws KrbException {
		part = APReq.decode(bytes, org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart.class);
	}

	public EncryptionKey getEncryptionKey() {
		return Authenticator.key(part.getKey());
	}

	/** The client, without its realm. */
	public PrincipalName getClient() {
		return Ticket.principal(part.getCname(), null);
	}

	public String getClientRealm() {
		return part.getCrealm();
	}

	public KerberosTime getStartTime() {
		return KerberosTime.of(part.getStartTime());
	}

	public KerberosTime getAuthTime() {
		return KerberosTime.of(part.getAuthTime());
	}

	public KerberosTime getEndTime() {
		return KerberosTime.of(part.getEndTime());
	}

	public TicketFlags getTicketFlags() {
		return new TicketFlags(part.getFlags().getFlags());
	}
}
