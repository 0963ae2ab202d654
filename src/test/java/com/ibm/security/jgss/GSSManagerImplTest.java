/*
 * Exercises GSSManagerImpl with the stub Kerberos provider placed first. It covers the registry of
 * mechanisms and name types, how adding a provider filters its entries, and creating,
 * canonicalizing, exporting and importing names. It also covers name equality and hashing, and the
 * GSSException major codes for bad input. Each test gets a fresh manager from setUp, but the
 * static MECH_TYPE_KRB5 is shared, so the one test that sets it puts it back to null in a finally
 * block.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.security.Provider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jdkkrb5.JdkKrb5Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Before;
import org.junit.Test;

public class GSSManagerImplTest {
	private GSSManagerImpl manager;
	/**
	 * krb5 and principal are the mechanism and name type the stub provider registers; other is an
	 * OID it does not register, used as an unknown mechanism unless a test registers it.
	 */
	private Oid krb5, principal, other;

	@Before
	public void setUp() throws Exception {
		manager = new GSSManagerImpl();
		// A null mechanism takes every usable mechanism the provider lists, which here is only
		// krb5.
		manager.addProviderAtFront(new JdkKrb5Provider(), null);
		krb5 = new Oid("1.2.840.113554.1.2.2");
		principal = new Oid("1.2.840.113554.1.2.2.1");
		other = new Oid("1.3.6.1.5.5.2");
	}

	/**
	 * Passes only if r throws a GSSException with the given major code; a normal return reaches
	 * fail, whose AssertionError is not caught here.
	 */
	private static void assertMajor(int major, ThrowingRunnable r) {
		try {
			r.run();
			fail("no GSSException");
		} catch (GSSException e) {
			assertEquals(major, e.getMajor());
		}
	}

	/**
	 * Needed because Runnable cannot throw the checked GSSException.
	 */
	interface ThrowingRunnable {
		void run() throws GSSException;
	}

	@Test
	public void registryListsTheProvidersMechanismsAndNameTypes() throws Exception {
		assertTrue(Arrays.asList(manager.getMechs()).contains(krb5));
		assertTrue(Arrays.asList(manager.getNamesForMech(krb5)).contains(principal));
		assertEquals(Arrays.asList(krb5), Arrays.asList(manager.getMechsForName(principal)));
		// An unknown mechanism gives an empty array here, but BAD_MECH from getNamesForMech.
		assertEquals(0, manager.getMechsForName(other).length);
		assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(other));
	}

	@Test
	public void addingAProviderTakesOnlyTheMechanismsItOffers() throws Exception {
		// The anonymous subclass is needed because Provider's constructors are protected. Its
		// three entries are a key that is no OID, an OID mapped to a class that is no
		// MechanismFactory, and krb5 with the real factory.
		Provider p = new Provider("Mixed", "1", "keys that are no OID, a class that is no factory") {
		};
		p.put("not.an.oid", JdkKrb5Provider.Factory.class.getName());
		p.put("1.2.3.4", "java.lang.String");
		p.put(krb5.toString(), JdkKrb5Provider.Factory.class.getName());
		manager.addProviderAtEnd(p, krb5);
		assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtFront(p, new Oid("1.2.3.4")));
		manager.addProviderAtFront(p, null);
		assertFalse(Arrays.asList(manager.getMechs()).contains(new Oid("1.2.3.4")));
		// krb5 is added three times (setUp, end, front) yet is listed once.
		assertEquals(1, Arrays.stream(manager.getMechs()).filter(krb5::equals).count());
	}

	@Test
	public void namesCanonicalizeExportAndImport() throws Exception {
		GSSName name = manager.createName("alice@EXAMPLE.COM", principal);
		assertFalse(name.isMN());
		assertEquals("alice@EXAMPLE.COM", name.toString());
		assertEquals(principal, name.getStringNameType());
		GSSName mn = name.canonicalize(krb5);
		// canonicalize also turns the original name into an MN.
		assertTrue(mn.isMN() && name.isMN());
		assertFalse(mn.isAnonymous());
		byte[] exported = mn.export();
		// The export header is the tag 04 01 and a two-byte OID length; the krb5 OID's DER is 11
		// bytes, so the expected prefix is 4, 1, 0, 11.
		assertArrayEquals(new byte[] { 4, 1, 0, (byte) krb5.getDER().length }, Arrays.copyOf(exported, 4));
		GSSName back = manager.createName(exported, GSSName.NT_EXPORT_NAME);
		assertEquals("alice@EXAMPLE.COM", back.toString());
		assertTrue(back.isMN());
		assertEquals(mn.hashCode(), back.hashCode());
		assertArrayEquals(exported, back.export());
		GSSName fromBytes = manager.createName("alice@EXAMPLE.COM".getBytes(), principal, krb5);
		assertEquals(mn.hashCode(), fromBytes.hashCode());
		assertEquals(mn.hashCode(), manager.createName("alice@EXAMPLE.COM", principal, krb5).hashCode());
		assertTrue(manager.createName("anon", GSSName.NT_ANONYMOUS).isAnonymous());
	}

	@Test
	public void namesCompareByTheirMechanismNameWithoutChangingThemselves() throws Exception {
		Provider p = new Provider("Second", "1", "the Kerberos factory under a second OID") {
		};
		p.put(other.toString(), JdkKrb5Provider.Factory.class.getName());
		manager.addProviderAtEnd(p, other);
		GSSManagerImpl.MECH_TYPE_KRB5 = krb5; // the default mechanism, a hidden string, set here
		try {
			GSSName plain = manager.createName("alice@EXAMPLE.COM", principal);
			Set<GSSName> names = new HashSet<>(Arrays.asList(plain));
			GSSName mn = manager.createName("alice@EXAMPLE.COM", principal, krb5);
			assertTrue(plain.equals(mn) && mn.equals(plain));
			// If equals canonicalized plain itself, its hash could change and this set lookup
			// would fail.
			assertTrue(names.contains(plain));
			GSSName both = manager.createName("alice@EXAMPLE.COM", principal, other);
			both.canonicalize(krb5);
			assertTrue(both.equals(mn));
			GSSName aa = manager.createName("Aa@EXAMPLE.COM", principal, krb5);
			GSSName bb = manager.createName("BB@EXAMPLE.COM", principal, krb5);
			// Aa and BB share a String hash (65*31+97 = 66*31+66 = 2112), and so do the full
			// principals with the same suffix; equal hashCodes must not make equals true.
			assertEquals(aa.hashCode(), bb.hashCode());
			assertFalse(aa.equals(bb));
		} finally {
			GSSManagerImpl.MECH_TYPE_KRB5 = null;
		}
	}

	@Test
	public void badNamesAreRejected() throws Exception {
		assertMajor(GSSException.BAD_NAME, () -> manager.createName((String) null, principal));
		assertMajor(GSSException.BAD_NAME, () -> manager.createName((byte[]) null, principal));
		// The second tag byte is 02, where export writes 01.
		assertMajor(GSSException.BAD_NAME, () -> manager.createName(new byte[] { 4, 2, 0, 0 }, GSSName.NT_EXPORT_NAME));
		// The OID length says 9, but only one byte follows.
		assertMajor(GSSException.BAD_NAME, () -> manager.createName(new byte[] { 4, 1, 0, 9, 6 }, GSSName.NT_EXPORT_NAME));
		assertMajor(GSSException.NAME_NOT_MN, () -> manager.createName("bob", principal).export());
		// the default mechanism is a hidden string and stays null
		assertMajor(GSSException.BAD_MECH, () -> manager.createName("bob", principal).canonicalize(null));
		assertMajor(GSSException.BAD_MECH, () -> manager.createName("bob", principal, other));
	}
}
