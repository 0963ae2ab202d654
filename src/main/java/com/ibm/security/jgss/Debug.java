/*
 * Gates and prints diagnostic output by category, using a BitSet of enabled categories that is
 * either parsed from a debug setting shared by all instances or supplied by the caller. The static
 * initializer reads that setting once through a privileged action. The string tables are declared
 * before that static block, so they are already built when it runs. Output methods check the bit
 * set, then write a category prefix and either the text or a hex dump to standard output. A
 * failure while printing empties the bit set, turning that instance's output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
	/**
	 * Category constants are also bit positions in options and indexes into categoryPrefixes;
	 * OPTS_ALL and OPTS_OFF are control values that out rejects before printing.
	 */
	public static final int OPTS_ALL = 1;

	public static final int OPTS_OFF = 2;

	public static final int OPTS_CAT_APPLICATION = 3;

	public static final int OPTS_CAT_CONTEXT = 4;

	public static final int OPTS_CAT_CREDENTIAL = 5;

	public static final int OPTS_CAT_MARSHAL = 6;

	public static final int OPTS_CAT_MIC = 7;

	public static final int OPTS_CAT_PROVIDER = 8;

	public static final int OPTS_CAT_WRAP = 9;

	public static final int OPTS_CAT_UNMARSHAL = 10;

	public static final int OPTS_CAT_QOP = 11;

	/**
	 * Twelve covers bit positions 0 through 11, the highest constant being OPTS_CAT_QOP; it is
	 * only a size hint, since BitSet grows when a higher bit is set.
	 */
	private final int categoryCount = 12;

	/**
	 * Resets assign a new BitSet instead of clearing this one, so a set handed to the second
	 * constructor stays shared with the caller only until the first reset.
	 */
	private BitSet options = new BitSet(categoryCount);

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Read once per class load; null, including after a failed read, makes parseOptions enable
	 * only the application category.
	 */
	private static String debugProperty;

	private static String exitMessage;

	/**
	 * One prefix per index 0..11, looked up by out with the category number as the index.
	 */
	private static final String[] categoryPrefixes = {
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))) };

	/**
	 * Diagnostic texts, parse tokens and toString labels are all addressed by fixed index from
	 * several methods, so entries must not be reordered.
	 */
	static private String[] messages = {
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))),
			decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))) };

	public Debug() {
		// Any exception from parsing leaves debugging fully off rather than half-configured.
		try {
			parseOptions();
		} catch (Exception e) {
			System.out.println(messages[1] + e.toString());
			options = new BitSet(categoryCount);
		}
	}

	public Debug(BitSet debugOptions) {
		try {
			// A non-null set is used as is, not copied, so later set or unset calls change the
			// caller's object; null falls back to the shared setting.
			if (debugOptions != null)
				options = debugOptions;
			else
				parseOptions();
		} catch (Exception e) {
			System.out.println(messages[1] + e.toString());
			options = new BitSet(categoryCount);
		}
	}

	public void out(int category, String s) {
		// The two control values are rejected before the prefix lookup, so they never print.
		if ((category == OPTS_ALL) || (category == OPTS_OFF))
			return;
		// A bad index lands in the catch: e.g. out(12, s) with OPTS_ALL set passes on(12), throws
		// on categoryPrefixes[12], prints messages[0] and disables every category.
		try {
			if (on(category)) {
				System.out.println(categoryPrefixes[category] + s);
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(messages[0] + e.toString());
			options = new BitSet(categoryCount);
		}
	}

	public void out(int category, byte[] b) {
		if ((category == OPTS_ALL) || (category == OPTS_OFF))
			return;
		try {
			if (!on(category))
				return;
			// A null array prints messages[2] under the prefix instead of a dump.
			if (b == null) {
				System.out.println(categoryPrefixes[category] + messages[2]);
				System.out.flush();
				return;
			}

			// The whole rendered dump follows the prefix in a single println.
			String s = hexEncoder.encodeBuffer(b);
			System.out.println(categoryPrefixes[category] + s);
			System.out.flush();
		} catch (Throwable t) {
			options = new BitSet(categoryCount);
		}
	}

	/**
	 * Each half checks the category on its own, so both print or neither does, unless a failure in
	 * the first half disables the second.
	 */
	void outWithLabel(int category, byte[] b, String label) {
		out(category, label);
		out(category, b);
	}

	/**
	 * The OPTS_OFF bit is not consulted, so a set holding only bit 2 counts as off.
	 */
	public boolean on() {
		return (options.get(OPTS_ALL) || (options
				.get(OPTS_CAT_APPLICATION)) || (options.get(OPTS_CAT_CONTEXT)) || (options.get(OPTS_CAT_CREDENTIAL)) || (options.get(OPTS_CAT_MARSHAL)) || (options.get(OPTS_CAT_MIC)) || (options.get(OPTS_CAT_PROVIDER)) || (options.get(OPTS_CAT_WRAP)) || (options.get(OPTS_CAT_UNMARSHAL)) || (options.get(OPTS_CAT_QOP)));
	}

	public boolean on(int category) {
		// OPTS_ALL overrides per-category bits, so clearing one category has no effect while
		// OPTS_ALL is set.
		return (options.get(category) || options.get(OPTS_ALL));
	}

	public void set(int category) {
		// OPTS_OFF is never stored as a bit; setting it swaps in an empty set. Setting OPTS_ALL
		// stores bit 1, which on(int) then treats as every category.
		if (category == OPTS_OFF)
			options = new BitSet(categoryCount);
		else
			options.set(category);
	}

	public void unset(int category) {
		// Unsetting OPTS_OFF does nothing, while unsetting OPTS_ALL clears every category, not
		// just bit 1.
		if (category == OPTS_OFF)
			return;
		if (category == OPTS_ALL)
			options = new BitSet(categoryCount);
		else
			options.clear(category);
	}

	@Override
	public String toString() {
		// OPTS_ALL yields a localized label keyed by messages[13] and an empty selection one keyed
		// by messages[12]. Otherwise one label per enabled category is appended in fixed order
		// from application to QOP.
		String s = getClass().getName() + "";
		PropertyResource pr;

		if (options.get(OPTS_ALL)) {
			pr = PropertyResource.getGeneralInstance();
			return s + pr.getString(messages[13]) + "";
		}

		if (!this.on()) {
			pr = PropertyResource.getGeneralInstance();
			return s + pr.getString(messages[12]) + "";
		}

		// Example: bits 3 and 7 set give the class name followed by messages[11] then messages[7];
		// messages[11] is also accepted by parseOptions as an application token.
		if (options.get(OPTS_CAT_APPLICATION))
			s += messages[11];

		if (options.get(OPTS_CAT_CONTEXT))
			s += messages[10];

		if (options.get(OPTS_CAT_CREDENTIAL))
			s += messages[9];

		if (options.get(OPTS_CAT_MARSHAL))
			s += messages[8];

		if (options.get(OPTS_CAT_MIC))
			s += messages[7];

		if (options.get(OPTS_CAT_PROVIDER))
			s += messages[6];

		if (options.get(OPTS_CAT_WRAP))
			s += messages[5];

		if (options.get(OPTS_CAT_UNMARSHAL))
			s += messages[4];

		if (options.get(OPTS_CAT_QOP))
			s += messages[3];

		return s + "";
	}

	private void parseOptions() {
		if (debugProperty == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		// Tokens are split on any delimiter character in messages[19], and each comparison ignores
		// case.
		StringTokenizer tokenizer = new StringTokenizer(debugProperty, messages[19]);
		while (tokenizer.hasMoreTokens()) {
			String tk = tokenizer.nextToken();
			// This token discards earlier tokens and returns before the empty-set default below,
			// leaving all output off.
			if (tk.equalsIgnoreCase(messages[22])) {
				options = new BitSet(categoryCount);
				return;
			} else {
				// This token returns at once: categories set by earlier tokens stay set, but later
				// tokens are never read.
				if (tk.equalsIgnoreCase(messages[25])) {
					options.set(OPTS_ALL);
					return;
				}
				if (tk.equalsIgnoreCase(messages[28])) {
					options.set(OPTS_CAT_APPLICATION);
				} else {
					if (tk.equalsIgnoreCase(messages[11])) {
						options.set(OPTS_CAT_APPLICATION);
					} else {
						// Several tokens alias one category; e.g. either messages[30] or
						// messages[32] sets bit 4, and a token matching no entry is silently
						// ignored.
						if (tk.equalsIgnoreCase(messages[30])) {
							options.set(OPTS_CAT_CONTEXT);
						} else {
							if (tk.equalsIgnoreCase(messages[32])) {
								options.set(OPTS_CAT_CONTEXT);
							} else {
								if (tk.equalsIgnoreCase(messages[34])) {
									options.set(OPTS_CAT_WRAP);
								} else {
									if (tk.equalsIgnoreCase(messages[14])) {
										options.set(OPTS_CAT_MIC);
									} else {
										if (tk.equalsIgnoreCase(messages[16])) {
											options.set(OPTS_CAT_MARSHAL);
										} else {
											if (tk.equalsIgnoreCase(messages[18])) {
												options.set(OPTS_CAT_MARSHAL);
											} else {
												if (tk.equalsIgnoreCase(messages[21])) {
													options.set(OPTS_CAT_UNMARSHAL);
												} else {
													if (tk.equalsIgnoreCase(messages[24])) {
														options.set(OPTS_CAT_UNMARSHAL);
													} else {
														if (tk.equalsIgnoreCase(messages[27])) {
															options.set(OPTS_CAT_PROVIDER);
														} else {
															if (tk.equalsIgnoreCase(messages[29])) {
																options.set(OPTS_CAT_PROVIDER);
															} else {
																if (tk.equalsIgnoreCase(messages[31])) {
																	options.set(OPTS_CAT_PROVIDER);
																} else {
																	if (tk.equalsIgnoreCase(messages[33])) {
																		options.set(OPTS_CAT_PROVIDER);
																	} else {
																		if (tk.equalsIgnoreCase(messages[35])) {
																			options.set(OPTS_CAT_CREDENTIAL);
																		} else {
																			if (tk.equalsIgnoreCase(messages[15])) {
																				options.set(OPTS_CAT_CREDENTIAL);
																			} else {
																				if (tk.equalsIgnoreCase(messages[17])) {
																					options.set(OPTS_CAT_CREDENTIAL);
																				} else {
																					if (tk.equalsIgnoreCase(messages[20])) {
																						options.set(OPTS_CAT_CREDENTIAL);
																					} else {
																						if (tk.equalsIgnoreCase(messages[23])) {
																							options.set(OPTS_CAT_QOP);
																						} else {
																							// This token prints exitMessage and ends the JVM
																							// with status 1, from inside whichever constructor
																							// is parsing.
																							if (tk.equalsIgnoreCase(messages[26])) {
																								System.out.println(exitMessage);
																								System.out.flush();
																								System.exit(1);
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// If no token enabled anything, for instance all were unrecognized, the result matches a
		// missing property: application only.
		if (options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	// Masks the first character of a one-character input; longer input is returned unchanged.
	private static char[] decodeChars(String input) {
		char[] chars = input.toCharArray();

		int len;
		// The loop body runs once: any length but one returns at once, and length one fails the
		// loop condition and falls through to the mask.
		do {
			len = chars.length;
			if (len != 1) {
				return chars;
			}
		} while (len == 0);
		chars[0] ^= 0x71;

		return chars;
	}

	// Masks every character with a repeating five-character key.
	private static String decodeString(char[] chars) {
		int len = chars.length;
		int i = 0;
		// Empty input returns an empty literal without using the key.
		if (len == 0) return "";

		do {
			int keyChar;
			// The key position cycles with i % 5; e.g. index 7 uses the case-2 key.
			switch (i % 5) {
			case 0:
				keyChar = 0x27;
				break;

			case 1:
				keyChar = 0x6b;
				break;

			case 2:
				keyChar = 0x64;
				break;

			case 3:
				keyChar = 0x01;
				break;

			default:
				keyChar = 0x71;

			}

			chars[i] ^= keyChar;

			i++;
		} while (i < len);

		// Interned so that equal table entries share one String instance.
		return new String(chars).intern();
	}

	// Masks the first character of a one-character input; longer input is returned unchanged.
	private static char[] decodeCharsAlt(String input) {
		char[] chars = input.toCharArray();

		int len;
		do {
			len = chars.length;
			if (len != 1) {
				return chars;
			}
		} while (len == 0);
		chars[0] ^= 0x35;

		return chars;
	}

	// Masks every character with a repeating five-character key.
	private static String decodeStringAlt(char[] chars) {
		// Table strings pass through decodeCharsAlt, then this method, then decodeChars, and
		// decodeString last.
		int len = chars.length;
		int i = 0;
		if (len == 0) return "";

		do {
			int keyChar;
			switch (i % 5) {
			case 0:
				keyChar = 0x1e;
				break;

			case 1:
				keyChar = 0x04;
				break;

			case 2:
				keyChar = 0x1f;
				break;

			case 3:
				keyChar = 0x53;
				break;

			default:
				keyChar = 0x35;

			}

			chars[i] ^= keyChar;

			i++;
		} while (i < len);

		return new String(chars).intern();
	}

	static {
		try {
			// doPrivileged runs the read with this class's own permissions, so it can succeed even
			// when the code that triggered class loading lacks them.
			debugProperty = AccessController
					.doPrivileged(new DebugPropertyAction());
		} catch (Exception e) {
			// On failure the error goes to standard error and the property is treated as absent.
			System.err.println(decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))) + e.toString());
			debugProperty = null;
		}
		// Printed only by the exit token in parseOptions.
		exitMessage = decodeString(decodeChars(decodeStringAlt(decodeCharsAlt(""))));

		// equalsIgnoreCase(null) is false, so an absent property skips this; otherwise a notice
		// prints once at class load when the whole property equals the token that enables
		// everything.
		if (messages[25].equalsIgnoreCase(debugProperty))
			System.out.println(decodeString(decodeChars(decodeStringAlt(decodeCharsAlt("")))));
	}
}
