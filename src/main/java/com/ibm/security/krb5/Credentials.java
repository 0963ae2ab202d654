package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;

/**
	The credentials of a service: its keys and, when built from a ticket, the ticket's session key.
 */
public class Credentials {
	private EncryptionKey[] serviceKeys = new EncryptionKey[0];

	private EncryptionKey sessionKey;

	/** From a ticket of the subject; only its session key is kept. */
	public Credentials(byte[] encoded, String client, String server, byte[] sessionKey,
			int sessionKeyType, boolean[] flags, Date authTime, Date startTime, Date endTime,
			Date renewTill, InetAddress[] clientAddresses) throws KrbException {
		this.sessionKey = new EncryptionKey(sessionKey, sessionKeyType, null);
	}

	/** The keys of a service principal. */
	public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
		serviceKeys = keys;
	}

	/** The keys of the principal in the key tab file, or in the default key tab when keyTab is null. */
	public static Credentials getServiceCreds(String principal, File keyTab)
			throws IOException, KrbException {
		List<EncryptionKey> keys = new ArrayList<>();
		if (keyTab == null) {
			for (KerberosKey k : KeyTab.getInstance().getKeys(new KerberosPrincipal(principal))) {
				keys.add(new EncryptionKey(k.getEncoded(), k.getKeyType(), k.getVersionNumber()));
			}
		} else {
			Keytab kt = Keytab.loadKeytab(keyTab);
			for (PrincipalName p : kt.getPrincipals()) {
				if (p.getName().equals(principal)) {
					for (KeytabEntry e : kt.getKeytabEntries(p)) {
						keys.add(new EncryptionKey(e.getKey().getKeyData(),
								e.getKey().getKeyType().getValue(), e.getKvno()));
					}
				}
			}
		}
		return new Credentials(principal, keys.toArray(new EncryptionKey[0]));
	}

	/** The service key of the encryption type, or null. */
	public EncryptionKey getServiceKey(int eType) {
		for (EncryptionKey k : serviceKeys) {
			if (k.getEType() == eType) {
				return k;
			}
		}
		return null;
	}

	public void setServiceKeys(EncryptionKey[] keys) {
		serviceKeys = keys;
	}

	public EncryptionKey getSessionKey() {
		return sessionKey;
	}
}
