/*
 * Checks Krb5Debug's category switches by capturing System.out and System.err. Messages print with
 * the instance prefix only for categories that are on, exceptions print under their own category,
 * and exception() writes stack traces to stderr. on() is static, so the switch state outlives an
 * instance and restore() turns everything off.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {
	private final PrintStream stdout = System.out, stderr = System.err;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	private final Krb5Debug debug = new Krb5Debug("[p] ");

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		debug.set(Krb5Debug.OFF);
		System.setOut(stdout);
		System.setErr(stderr);
	}

	@Test
	public void outPrintsWithThePrefixOnlyForCategoriesThatAreOn() {
		assertFalse(Krb5Debug.on());
		debug.out(Krb5Debug.CRYPTO, "hidden");
		// The out-of-range categories 0 and LAST+1 are ignored.
		debug.set(Krb5Debug.LAST + 1);
		debug.set(0);
		assertFalse(Krb5Debug.on(0) || Krb5Debug.on(Krb5Debug.LAST + 1));
		debug.set(Krb5Debug.CRYPTO);
		debug.out(Krb5Debug.CRYPTO, "shown");
		debug.out(Krb5Debug.CRYPTO, new byte[] { 0x42 });
		// ALL works only as a switch; used as a message's category, it prints nothing.
		debug.out(Krb5Debug.ALL, "never");
		debug.unset(Krb5Debug.CRYPTO);
		debug.out(Krb5Debug.CRYPTO, "hidden");
		String printed = out.toString();
		assertTrue(printed.startsWith("[p] shown"));
		// Byte arrays print as a hex dump with an offset column.
		assertTrue(printed.contains("[p] 0000: 42"));
		assertFalse(printed.contains("hidden") || printed.contains("never"));
	}

	@Test
	public void exceptionsPrintForTheirCategoryOrWhenOn() {
		debug.out(Krb5Debug.KDC, new IOException("quiet"));
		// A message under EXCEPTION prints although no category was switched on.
		debug.out(Krb5Debug.EXCEPTION, new IOException("loud"));
		debug.set(Krb5Debug.ALL);
		debug.exception(Krb5Debug.KDC, new IOException("traced"));
		assertTrue(out.toString().contains("loud"));
		assertFalse(out.toString().contains("quiet"));
		assertTrue(err.toString().contains("java.io.IOException: traced"));
		assertTrue(err.toString().contains("\tat "));
		debug.unset(Krb5Debug.ALL);
		assertFalse(Krb5Debug.on());
		assertEquals("", debug.toString());
	}
}
