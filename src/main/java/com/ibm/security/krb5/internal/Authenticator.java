package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

/**
	The decrypted authenticator of an AP-REQ (RFC 4120 5.5.1) parsed from its DER bytes.
 */
public class Authenticator {
	private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth;

	public Authenticator(byte[] bytes) throws KrbException {
		auth = APReq.decode(bytes, org.apache.kerby.kerberos.kerb.type.ap.Authenticator.class);
	}

	/** The sub-session key, or null. */
	public EncryptionKey getSubKey() {
		return key(auth.getSubKey());
	}

	/** The checksum, or null. */
	public Checksum getChecksum() {
		return auth.getCksum() == null ? null : new Checksum(auth.getCksum().getChecksum());
	}

	/** The client's time, whole seconds. */
	public KerberosTime getTime() {
		return KerberosTime.of(auth.getCtime());
	}

	public int getMicroSeconds() {
		return auth.getCusec();
	}

	/** The client, without its realm. */
	public PrincipalName getClient() {
		return Ticket.principal(auth.getCname(), null);
	}

	public String getRealm() {
		return auth.getCrealm();
	}

	static EncryptionKey key(org.apache.kerby.kerberos.kerb.type.base.EncryptionKey k) {
		return k == null ? null : new EncryptionKey(k.getKeyData(), k.getKeyType().getValue(), null);
	}
}
