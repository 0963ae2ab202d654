/*
 * Parses an AP-REQ with Kerby once, at construction, and exposes its ticket, options and encrypted
 * authenticator as this package's types. Its decode helper is also used by Authenticator and
 * EncTicketPart, so all three report Kerby decoding failures as our KrbException, carrying Kerby's
 * error code.
 */
package com.ibm.security.krb5.internal;

import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

/**
	A KRB_AP_REQ message (RFC 4120 5.5.1) parsed from its DER bytes.
 */
public class APReq {
	private final ApReq req;

	public APReq(byte[] bytes) throws KrbException {
		req = decode(bytes, ApReq.class);
	}

	public Ticket getTicket() {
		return new Ticket(req.getTicket());
	}

	public APOptions getOptions() {
		return new APOptions(req.getApOptions().getFlags());
	}

	public EncryptedData getEncryptedAuthenticator() {
		return Ticket.encryptedData(req.getEncryptedAuthenticator());
	}

	/** Kerby's decoding of a type, its failure as ours. */
	static <T extends Asn1Type> T decode(byte[] bytes, Class<T> type) throws KrbException {
		try {
			return KrbCodec.decode(bytes, type);
		} catch (org.apache.kerby.kerberos.kerb.KrbException e) {
			throw EncryptedData.toKrbException(e);
		}
	}
}
