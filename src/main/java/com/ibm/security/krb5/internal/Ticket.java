/*
 * Wraps a Kerby ticket and converts its parts to this package's types. Its two static helpers turn
 * Kerby encrypted data and principal names into ours, and APReq, Authenticator and EncTicketPart
 * use them too.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;

/**
	The ticket of an AP-REQ: the service's realm and name and the encrypted ticket part.
 */
public class Ticket {
	private final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket;

	Ticket(org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket) {
		this.ticket = ticket;
	}

	public EncryptedData getEncryptedPart() {
		return encryptedData(ticket.getEncryptedEncPart());
	}

	public String getRealm() {
		return ticket.getRealm();
	}

	public PrincipalName getServer() {
		return principal(ticket.getSname(), ticket.getRealm());
	}

	static EncryptedData encryptedData(org.apache.kerby.kerberos.kerb.type.base.EncryptedData e) {
		return new EncryptedData(e.getEType().getValue(), e.getCipher());
	}

	static PrincipalName principal(org.apache.kerby.kerberos.kerb.type.base.PrincipalName p, String realm) {
		// Name components are joined with '/'; for example, host and localhost become
		// host/localhost.
		return new PrincipalName(String.join("/", p.getNameStrings()), realm);
	}
}
