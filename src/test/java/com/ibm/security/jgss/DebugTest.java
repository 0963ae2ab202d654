/*
 * Tests which debug categories are on and print, how byte arrays are dumped, and how
 * GSSManagerImpl reads two system properties. Standard output is swapped for a buffer around each
 * test so the printed text can be checked.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restore() {
		// Restoring the saved stream keeps the redirect from reaching other tests that run in the
		// same JVM.
		System.setOut(stdout);
	}

	@Test
	public void withoutThePropertyOnlyTheApplicationCategoryIsOn() {
		Debug debug = new Debug();
		assertTrue(debug.on());
		assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
	}

	@Test
	public void outPrintsOnlyForCategoriesThatAreOn() {
		Debug debug = new Debug();
		debug.out(Debug.OPTS_CAT_WRAP, "hidden");
		debug.set(Debug.OPTS_ALL);
		// With every category set, printing under OPTS_ALL or OPTS_OFF themselves still prints
		// nothing, as the empty buffer below shows.
		debug.out(Debug.OPTS_ALL, "never");
		debug.out(Debug.OPTS_OFF, "never");
		assertEquals("", out.toString());
		debug.unset(Debug.OPTS_ALL);
		debug.set(Debug.OPTS_CAT_WRAP);
		debug.out(Debug.OPTS_CAT_WRAP, "shown");
		// The dump shows offset 0000, the bytes in hex as 41 01, and a text column A., where 0x41
		// is the letter A and the unprintable 0x01 shows as a dot.
		debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x41, 0x01 });
		debug.out(Debug.OPTS_CAT_WRAP, (byte[]) null);
		String printed = out.toString();
		assertTrue(printed.startsWith("shown"));
		assertTrue(printed.contains("0000: 41 01"));
		assertTrue(printed.contains("A."));
		assertTrue(printed.endsWith(System.lineSeparator() + System.lineSeparator()));
	}

	@Test
	public void offAndUnsetAllClearEveryCategory() {
		Debug debug = new Debug();
		debug.set(Debug.OPTS_CAT_MIC);
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
		// A category set after OPTS_OFF is on again once OPTS_OFF is unset.
		debug.set(Debug.OPTS_CAT_MIC);
		debug.unset(Debug.OPTS_OFF);
		assertTrue(debug.on(Debug.OPTS_CAT_MIC));
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on());
		assertEquals(Debug.class.getName(), debug.toString());
	}

	@Test
	public void subjectCredsOnlyUnlessThePropertySaysFalse() {
		String name = "javax.security.auth.useSubjectCredsOnly";
		try {
			System.clearProperty(name);
			// With the property absent the answer is true; setting it to false turns it off.
			assertTrue(GSSManagerImpl.useSubjectCredsOnly());
			System.setProperty(name, "false");
			assertFalse(GSSManagerImpl.useSubjectCredsOnly());
		} finally {
			// Clearing in finally keeps a failed assertion from leaving the property set for later
			// tests.
			System.clearProperty(name);
		}
	}

	@Test
	public void allCredsOnlyForTheValueTheCodeComputes() {
		String name = "com.ibm.security.jgss.useAllCreds";
		try {
			assertFalse(GSSManagerImpl.useAllCreds());
			System.setProperty(name, "true");
			// The value true is not enough; the result depends on the exact value GSSManagerImpl
			// compares with.
			assertFalse(GSSManagerImpl.useAllCreds());
			// the value compared with is a hidden string, empty in the first commit
			System.setProperty(name, "");
			assertTrue(GSSManagerImpl.useAllCreds());
		} finally {
			System.clearProperty(name);
		}
	}
}
