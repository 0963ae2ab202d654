/*
 * Builds a genuine AP-REQ with Apache Kerby: a keytab-held service key, a ticket encrypted under
 * it, and an authenticator with a subkey encrypted under the session key. It then reads the
 * request back with this package's APReq, Ticket, EncTicketPart and Authenticator, decrypting with
 * a key that Credentials loads from the keytab. Along the way it checks fields, flags, times
 * against clock skew, and a wrong-key failure. Separate tests cover KerberosTokenConsumer's
 * rejection of missing input and two error paths.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.kerby.kerberos.kerb.type.base.TransitedEncoding;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

public class KerberosTokenConsumerTest {
	private static final String SERVICE = "HTTP/host.example.com@EXAMPLE.COM";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initWithoutTokenAndInvokeWithoutMapFail() throws Exception {
		KerberosTokenConsumer c = new KerberosTokenConsumer();
		try {
			c.init(new HashMap<String, Object>());
			fail();
		} catch (RuntimeException e) {
			// Comparing getClass demands a plain RuntimeException, not a subclass.
			assertEquals(RuntimeException.class, e.getClass());
		}
		try {
			c.invoke(null);
			fail();
		} catch (RuntimeException e) {
			assertEquals(RuntimeException.class, e.getClass());
		}
	}

	@Test
	public void readsRealToken() throws Exception {
		// Truncated to whole seconds so that times survive Kerberos encoding, which keeps seconds
		// only, and the later toDate comparisons match exactly.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// The service key is etype 18 and the session key and subkey are etype 17; the service key
		// is later looked up by 18, and the session key is expected to report 17.
		EncryptionKey serviceKey = EncryptionHandler.random2Key(EncryptionType.AES256_CTS_HMAC_SHA1_96);
		EncryptionKey session = EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96);
		EncryptionKey sub = EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96);
		File kt = tmp.newFile("service.keytab");
		Keytab keytab = new Keytab();
		keytab.addEntry(new KeytabEntry(new PrincipalName(SERVICE),
				new org.apache.kerby.kerberos.kerb.type.KerberosTime(now), 3, serviceKey));
		keytab.store(kt);

		org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart etp = new org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart();
		etp.setFlags(new TicketFlags(0x40000000)); // forwardable: bit 1
		etp.setKey(session);
		etp.setCrealm("EXAMPLE.COM");
		etp.setCname(new PrincipalName("alice"));
		etp.setTransited(new TransitedEncoding());
		// Auth time is ten minutes back, start ten minutes ahead and end an hour ahead. The
		// assertions below expect the auth time to fall outside the clock skew, the start to stay
		// later than now after skew, and now not to pass the end.
		etp.setAuthTime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(now - 600_000));
		etp.setStartTime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(now + 600_000));
		etp.setEndTime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(now + 3_600_000));
		org.apache.kerby.kerberos.kerb.type.ticket.Ticket tkt = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
		// Ticket kvno 5 differs from the keytab's 3; the key is found by etype and reports the
		// keytab's version.
		tkt.setTktKvno(5);
		tkt.setRealm("EXAMPLE.COM");
		tkt.setSname(new PrincipalName("HTTP/host.example.com"));
		// KDC_REP_TICKET is key usage 2 and AP_REQ_AUTH is usage 11, the numbers passed to decrypt
		// below.
		tkt.setEncryptedEncPart(EncryptionHandler.encrypt(KrbCodec.encode(etp), serviceKey, KeyUsage.KDC_REP_TICKET));

		// Shaped as the 0x8003 GSS checksum: a little-endian binding length of 16 in the first
		// four bytes, sixteen binding bytes, then a flags word from byte 20. The test only checks
		// that the bytes come back unchanged.
		byte[] cksum = new byte[24];
		cksum[0] = 16;
		cksum[20] = 0x32;
		org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth = new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();
		auth.setAuthenticatorVno(5);
		auth.setCrealm("EXAMPLE.COM");
		auth.setCname(new PrincipalName("alice"));
		auth.setCksum(new CheckSum(0x8003, cksum));
		auth.setCusec(123456);
		auth.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(now));
		auth.setSubKey(sub);
		ApReq req = new ApReq();
		req.setApOptions(new ApOptions(0));
		req.setTicket(tkt);
		req.setEncryptedAuthenticator(EncryptionHandler.encrypt(KrbCodec.encode(auth), session, KeyUsage.AP_REQ_AUTH));

		APReq ap = new APReq(KrbCodec.encode(req));
		// ApOptions(0) was sent, so no option bit is set.
		assertFalse(ap.getOptions().get(1));
		Ticket ticket = ap.getTicket();
		assertEquals("EXAMPLE.COM", ticket.getRealm());
		assertEquals("HTTP/host.example.com", ticket.getServer().getNameString());
		com.ibm.security.krb5.EncryptionKey key = Credentials.getServiceCreds(SERVICE, kt).getServiceKey(18);
		assertEquals(Integer.valueOf(3), key.getKeyVersionNumber());
		EncryptedData ep = ticket.getEncryptedPart();
		assertTrue(ep.isAES256EncType());
		byte[] plain = ep.decrypt(key, 2);
		// Five extra trailing bytes; reset is expected to cut them and return exactly the
		// decrypted bytes.
		byte[] padded = Arrays.copyOf(plain, plain.length + 5);
		EncTicketPart part = new EncTicketPart(ep.reset(padded, true));
		assertArrayEquals(plain, ep.reset(padded, true));
		assertArrayEquals(session.getKeyData(), part.getEncryptionKey().getBytes());
		assertEquals(17, part.getEncryptionKey().getEType());
		assertTrue(part.getTicketFlags().get(1));
		assertFalse(part.getTicketFlags().get(7));
		KerberosTime nowTime = new KerberosTime(true);
		assertFalse(part.getAuthTime().inClockSkew());
		assertTrue(part.getStartTime().greaterThanWRTClockSkew(nowTime));
		assertFalse(nowTime.greaterThanWRTClockSkew(part.getEndTime()));
		assertEquals(now + 3_600_000, part.getEndTime().toDate().getTime());

		EncryptedData ea = ap.getEncryptedAuthenticator();
		Authenticator a = new Authenticator(ea.reset(ea.decrypt(part.getEncryptionKey(), 11), true));
		assertArrayEquals(sub.getKeyData(), a.getSubKey().getBytes());
		assertArrayEquals(cksum, a.getChecksum().getBytes());
		KerberosTime ctime = a.getTime();
		ctime.setMicroSeconds(a.getMicroSeconds());
		// A cusec of 123456 microseconds adds 123 ms; the remaining 456 microseconds fall below
		// Date's millisecond precision.
		assertEquals(now + 123, ctime.toDate().getTime());
		assertTrue(ctime.inClockSkew());
		com.ibm.security.krb5.PrincipalName client = a.getClient(), tclient = part.getClient();
		// The authenticator's client name carries no realm, so equality with the ticket's client
		// holds only once both names get their realms.
		assertNull(client.getRealm());
		client.setRealm(a.getRealm());
		assertNotEquals(client, tclient);
		tclient.setRealm(part.getClientRealm());
		assertEquals(client, tclient);
		assertEquals("alice@EXAMPLE.COM", client.toString());

		try {
			// A key of the right size and etype that is not the service key fails the integrity
			// check.
			ep.decrypt(new com.ibm.security.krb5.EncryptionKey(new byte[32], 18, 3), 2);
			fail();
		} catch (KrbException e) {
			assertEquals(31, e.returnCode()); // KRB_AP_ERR_BAD_INTEGRITY
		}
	}

	@Test(expected = KrbException.class)
	public void emptyRealmFails() throws Exception {
		// An empty realm is rejected, not stored.
		new com.ibm.security.krb5.PrincipalName("alice", null).setRealm("");
	}

	@Test(expected = KrbCryptoException.class)
	public void des3DecryptEndsInCryptoException() throws Exception {
		// Etype 16 decryption is expected to fail with KrbCryptoException.
		new EncryptedData(16, new byte[40]).decrypt(new com.ibm.security.krb5.EncryptionKey(new byte[24], 16, null), 2);
	}
}
