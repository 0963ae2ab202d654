/*
 * Runs credential and context tests through GSSManagerImpl against a Kerby KDC started on a free
 * loopback TCP port for the whole class. Startup writes a krb5 configuration that points the
 * platform's Kerberos at that KDC and turns off the replay cache. It then logs in a client and a
 * service principal, each into its own Subject, from key tabs the KDC exports. The credential test
 * checks names, usages and lifetimes; the context test loops on tokens until both sides are
 * established, checks their flags, then wraps and signs messages each way.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import jdkkrb5.JdkKrb5Provider;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
	Credentials and contexts over the stand-in Kerberos provider, against a
	Kerby KDC on loopback.
 */
public class GSSContextTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String REALM = "EXAMPLE.COM", CLIENT = "client@" + REALM,
		SERVICE = "host/localhost@" + REALM;
	static SimpleKdcServer kdc;
	static Subject client, service;
	static GSSManagerImpl m;
	static Oid krb5;
	static String oldConf;

	@BeforeClass
	public static void startKdc() throws Exception {
		int port;
		// Binding port 0 lets the operating system choose a free port, which the KDC then takes
		// once this socket is closed.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(tmp.getRoot());
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcTcpPort(port);
		// The KDC listens on TCP only; udp_preference_limit of 1 in the configuration makes the
		// client send its requests over TCP to match.
		kdc.setAllowUdp(false);
		kdc.init();
		kdc.start();
		// The previous configuration property is saved so stopKdc can put it back.
		oldConf = System.getProperty("java.security.krb5.conf");
		File conf = tmp.newFile("jdk-krb5.conf");
		Files.write(conf.toPath(), ("[libdefaults]\n default_realm = " + REALM
			+ "\n udp_preference_limit = 1\n dns_canonicalize_hostname = false\n"
			+ "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n")
			.getBytes(StandardCharsets.US_ASCII));
		System.setProperty("java.security.krb5.conf", conf.getPath());
		System.setProperty("sun.security.krb5.rcache", "none");
		client = login(CLIENT, true);
		service = login(SERVICE, false);
		m = new GSSManagerImpl();
		// A null mechanism puts the provider first for every mechanism it supports.
		m.addProviderAtFront(new JdkKrb5Provider(), null);
		// This is the Kerberos v5 GSS-API mechanism OID.
		krb5 = new Oid("1.2.840.113554.1.2.2");
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		kdc.stop();
		if (oldConf == null)
			System.clearProperty("java.security.krb5.conf");
		else
			System.setProperty("java.security.krb5.conf", oldConf);
	}

	// Logs the principal in from its own key tab
	static Subject login(String principal, boolean initiator) throws Exception {
		File keyTab = new File(tmp.getRoot(), principal.replace('/', '_') + ".keytab");
		kdc.createPrincipal(principal);
		kdc.exportPrincipal(principal, keyTab);
		Map<String, String> opts = new HashMap<>();
		opts.put("useKeyTab", "true");
		opts.put("keyTab", keyTab.getPath());
		opts.put("principal", principal);
		// storeKey keeps the long-term keys in the subject, which the acceptor side needs.
		opts.put("storeKey", "true");
		opts.put("doNotPrompt", "true");
		// The login module rereads the Kerberos configuration, so it picks up the file written in
		// startKdc.
		opts.put("refreshKrb5Config", "true");
		// With isInitiator false, the service login only stores its keys and gets no
		// ticket-granting ticket.
		opts.put("isInitiator", String.valueOf(initiator));
		Configuration conf = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
					"com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts) };
			}
		};
		// The anonymous Configuration returns the same entry for any name. No callback handler is
		// given because doNotPrompt rules out prompting.
		LoginContext lc = new LoginContext("test", new Subject(), null, conf);
		lc.login();
		return lc.getSubject();
	}

	static <T> T as(Subject s, PrivilegedExceptionAction<T> a) throws Exception {
		// Running as the subject lets the provider find that subject's tickets and keys from the
		// access-control context.
		return Subject.doAs(s, a);
	}

	@Test
	public void credentials() throws Exception {
		GSSCredential c = as(client, () -> m.createCredential(
			m.createName(CLIENT, GSSName.NT_USER_NAME), 3600, krb5, GSSCredential.INITIATE_ONLY));
		assertEquals(CLIENT, c.getName().toString());
		assertEquals(GSSCredential.INITIATE_ONLY, c.getUsage());
		assertArrayEquals(new Oid[] { krb5 }, c.getMechs());
		assertTrue(c.getRemainingLifetime() > 0);
		assertTrue(c.getRemainingInitLifetime(krb5) > 0);
		// An initiate-only credential has an accept lifetime of 0.
		assertEquals(0, c.getRemainingAcceptLifetime(krb5));

		GSSName sn = m.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
		GSSCredential s = as(service, () -> m.createCredential(sn,
			GSSCredential.INDEFINITE_LIFETIME, new Oid[] { krb5 }, GSSCredential.ACCEPT_ONLY));
		assertEquals("host@localhost", s.getName(krb5).toString());
		assertEquals(GSSCredential.ACCEPT_ONLY, s.getUsage(krb5));
		assertEquals(0, s.getRemainingInitLifetime(krb5));
		assertTrue(s.getRemainingAcceptLifetime(krb5) > 0);
		try {
			// The credential already holds a krb5 acceptor element, so adding another fails with
			// DUPLICATE_ELEMENT.
			s.add(sn, 0, 0, krb5, GSSCredential.ACCEPT_ONLY);
			fail();
		} catch (GSSException e) {
			assertEquals(GSSException.DUPLICATE_ELEMENT, e.getMajor());
		}
		s.dispose();
		c.dispose();
		// After dispose, the credential reports no mechanisms.
		assertEquals(0, c.getMechs().length);
	}

	@Test
	public void contexts() throws Exception {
		// Lifetime 0 is GSSCredential.DEFAULT_LIFETIME.
		GSSCredential cc = as(client, () -> m.createCredential(
			m.createName(CLIENT, GSSName.NT_USER_NAME), 0, krb5, GSSCredential.INITIATE_ONLY));
		GSSCredential sc = as(service, () -> m.createCredential(
			m.createName(SERVICE, null), 0, krb5, GSSCredential.ACCEPT_ONLY));
		// This OID is the Kerberos principal name type, so SERVICE is parsed as principal@realm.
		GSSName peer = m.createName(SERVICE, new Oid("1.2.840.113554.1.2.2.1"));
		GSSContext ic = m.createContext(peer, krb5, cc, GSSContext.DEFAULT_LIFETIME);
		ic.requestMutualAuth(true);
		ic.requestConf(true);
		ic.requestInteg(true);
		GSSContext ac = m.createContext(sc);
		// The first initSecContext call gets an empty token, and each side's output then goes to
		// the other. With mutual authentication the initiator sends an AP-REQ, the acceptor
		// answers with an AP-REP, and the initiator consumes it and returns null, at which point
		// both sides are established.
		byte[] t = new byte[0];
		while (!ic.isEstablished() || !ac.isEstablished()) {
			// Copies into effectively final locals so the lambdas can capture them.
			byte[] in = t;
			t = as(client, () -> ic.initSecContext(in, 0, in.length));
			if (t != null) {
				byte[] out = t;
				t = as(service, () -> ac.acceptSecContext(out, 0, out.length));
			}
		}
		for (GSSContext c : new GSSContext[] { ic, ac }) {
			assertEquals(CLIENT, c.getSrcName().toString());
			assertEquals(SERVICE, c.getTargName().toString());
			assertEquals(krb5, c.getMech());
			assertTrue(c.getMutualAuthState() && c.getConfState() && c.getIntegState());
			assertTrue(c.isProtReady() && c.getLifetime() > 0);
			assertFalse(c.getCredDelegState());
			assertFalse(c.isTransferable());
			// Neither context is transferable, so export must throw; its error code is not
			// checked.
			try {
				c.export();
				fail();
			} catch (GSSException e) {
			}
		}
		assertTrue(ic.isInitiator());
		assertFalse(ac.isInitiator());
		exchange(ic, ac, "to the service");
		exchange(ac, ic, "to the client");
	}

	// Wraps and signs a message from one side and unwraps and verifies it on the other
	static void exchange(GSSContext from, GSSContext to, String text) throws GSSException {
		byte[] msg = text.getBytes(StandardCharsets.UTF_8);
		// MessageProp(0, true) asks for privacy; the receiver's MessageProp starts with privacy
		// off, and unwrap must set it.
		byte[] w = from.wrap(msg, 0, msg.length, new MessageProp(0, true));
		MessageProp p = new MessageProp(0, false);
		assertArrayEquals(msg, to.unwrap(w, 0, w.length, p));
		assertTrue(p.getPrivacy());
		byte[] mic = from.getMIC(msg, 0, msg.length, new MessageProp(0, false));
		to.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));
		try {
			// A MIC checked against the wrapped token instead of the message it was made for must
			// fail with BAD_MIC.
			to.verifyMIC(mic, 0, mic.length, w, 0, w.length, new MessageProp(0, false));
			fail();
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_MIC, e.getMajor());
		}
	}
}
