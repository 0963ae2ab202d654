/*
 * Per-category debug output for the Kerberos code, switched on and off by a bit set shared by
 * every instance. When the class loads, the field initializer builds the string table, the first
 * static block creates the empty bit set and the category prefixes, and the second static block
 * reads a property through DebugPropertyAction, tokenizes it in parseConfig and builds the
 * description. Each instance adds only its own prefix, and the out and exception methods print to
 * the standard streams only when on(category) allows it. set and unset change the shared flags
 * under the class lock and rebuild the text that toString returns.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.StringTokenizer;

public class Krb5Debug
{

  public static final int ALL = 1;

  public static final int OFF = 2;

  public static final int CCACHE = 3;

  public static final int AS = 4;

  public static final int CONFIG = 5;

  public static final int EXCEPTION = 6;

  public static final int CRYPTO = 7;

  public static final int KTAB = 8;

  public static final int KDC = 9;

  public static final int RCACHE = 10;

  public static final int TGS = 11;

  public static final int TOOL = 12;

  public static final int UTIL = 13;

  /**
   * Highest category index; the bit set and categoryPrefixes are both sized so that every value
   * from 1 to LAST is a valid index.
   */
  public static final int LAST = 13;

  private static final int flagCount = LAST + 1; // allow index 0 to be unused

  /**
   * Shared by all instances and replaced, not cleared, whenever every flag must be turned off; bit
   * OFF is set only by parseConfig when the property is null.
   */
  private static java.util.BitSet enabled;

  private static String debugProperty;

  private static String helpText;

  /**
   * Rebuilt by updateDescription after each flag change and returned as is by toString.
   */
  private static String description;

  /**
   * Indexed directly by category constant, so it needs LAST + 1 entries, and entry 0 is never read
   * by a valid category.
   */
  private static final String[] categoryPrefixes;

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private String prefix;

  /**
   * Each entry passes through four steps in a fixed order: unmaskChars, unmaskString,
   * unmaskCharsAlt and then unmaskStringAlt. This initializer runs before both static blocks,
   * because parseConfig and updateDescription index the table.
   */
  private static String[] stringTable = {unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
    unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars(""))))};

  static {
    // Must exist before the second static block calls parseConfig, which sets bits on it.
    enabled = new java.util.BitSet(flagCount);
    categoryPrefixes = new String[] {
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))), 
      unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars(""))))};
  }

  public Krb5Debug()
  {
    this(null);
  }

  /**
   * A null prefix is stored as an empty string, so prefix is never null after construction.
   */
  public Krb5Debug(String p)
  {

    if (p != null)
      this.prefix = p;
    else
      this.prefix = "";
  }

  /**
   * Output is the category prefix, then the instance prefix, then the text. The category must be
   * one of 3..LAST, because a larger value enabled through ALL indexes past categoryPrefixes and
   * ends in the catch block.
   */
  public void out(int category, String text)
  {
    // OFF and ALL are not output categories.
    if (category == OFF || category == ALL)
      return;

    try
    {
      if (on(category))
      {
        String msg = null;
        if (prefix != null)
          msg = categoryPrefixes[category] + prefix + text;
        else
          msg = categoryPrefixes[category] + text;
        System.out.println(msg);
        System.out.flush();
      }
    } catch (Exception e)
    {
      // Any failure while printing reports the exception once and then turns off every category,
      // so later calls print nothing until set is called again.
      System.out.println(stringTable[36] + e.toString());
      // something goes wrong, disable all flags.
      enabled = new java.util.BitSet(flagCount);
      updateDescription();
    }
  }

  /**
   * Same gating and prefixes as the text overload, but the bytes are rendered by HexDumpEncoder. A
   * null buffer prints a fixed table entry in place of the dump.
   */
  public void out(final int category, byte buf[])
  {
    // OFF and ALL are not output categories.
    if (category == OFF || category == ALL)
      return;

    try
    {
      if (on(category))
      {
        String msg = null;
        if (buf == null)
          if (prefix != null)
            msg = categoryPrefixes[category] + prefix + stringTable[35];
          else
            msg = categoryPrefixes[category] + stringTable[35];
        else
        {
          String encodedBuf = hexEncoder.encodeBuffer(buf);
          if (prefix != null)
            msg = categoryPrefixes[category] + prefix + encodedBuf;
          else
            msg = categoryPrefixes[category] + encodedBuf;
        }
        System.out.println(msg);
        System.out.flush();
      }
    } catch (Throwable e)
    {
      // something goes wrong, disable all flags.
      enabled = new java.util.BitSet(flagCount);
      updateDescription();
    }
  }

  /**
   * Two separate calls, so the label and the dump are each gated by on(category) on their own.
   */
  void logBytesLabeled(int category, byte buf[], String label)
  {
    out(category, label);
    out(category, buf);
  }

  /**
   * True if ALL or any output category is set. The OFF bit is not checked, so a bit set that holds
   * only OFF counts as off.
   */
  public static boolean on()
  {

    return enabled.get(ALL) || enabled.get(KDC) || enabled.get(CCACHE) || enabled.get(CONFIG) || enabled.get(EXCEPTION) || enabled.get(CRYPTO) || enabled.get(AS) || enabled.get(TGS)
        || enabled.get(KTAB) || enabled.get(RCACHE) || enabled.get(UTIL) || enabled.get(TOOL);
  }

  public static boolean on(int category)
  {

    // ALL turns on every category. A negative category makes BitSet.get throw
    // IndexOutOfBoundsException.
    return enabled.get(category) || enabled.get(ALL);

  }

  /**
   * OFF swaps in a fresh empty bit set. Any value from ALL to LAST sets its bit, and any other
   * value only rebuilds the description.
   */
  public void set(int command)
  {
    synchronized (Krb5Debug.class) {
      if (command == OFF)
        enabled = new java.util.BitSet(flagCount);
      else if (isValidCategory(command)) {
          enabled.set(command);
        }
      updateDescription();
    }
    return;
  }

  private boolean isValidCategory(int category)
  {
    return (category >= ALL && category <= LAST);
  }

  /**
   * The reverse of set: unset(OFF) does nothing, while unset(ALL) clears every flag, not just the
   * ALL bit.
   */
  public void unset(int command)
  {
    if (command == OFF)
      return;

    synchronized (Krb5Debug.class) {
      // ALL resets every flag to false.
      if (command == ALL)
        enabled = new java.util.BitSet(flagCount);
      else if (isValidCategory(command)) {
          enabled.clear(command);
        }
      updateDescription();
    }
  }

  @Override
  public String toString()
  {
    return description;
  }

  /**
   * The description is the table entry at index 34 plus one of three endings: a fixed entry when
   * ALL is set, another when nothing is on, or else one label for each enabled category, in the
   * fixed order below.
   */
  private static synchronized void updateDescription()
  {
    String s = stringTable[34];
    if (enabled.get(ALL))
    {
      description = s + stringTable[33];
    } else if (!on())
    {
      description = s + stringTable[32];
    } else
    {
      StringBuffer sb = new StringBuffer(s);
      if (enabled.get(KDC))
        sb.append(stringTable[31]);
      if (enabled.get(CONFIG))
        sb.append(stringTable[30]);
      if (enabled.get(EXCEPTION))
        sb.append(stringTable[29]);
      if (enabled.get(CCACHE))
        sb.append(stringTable[28]);
      if (enabled.get(AS))
        sb.append(stringTable[27]);
      if (enabled.get(TGS))
        sb.append(stringTable[26]);
      if (enabled.get(CRYPTO))
        sb.append(stringTable[25]);
      if (enabled.get(KTAB))
        sb.append(stringTable[24]);
      if (enabled.get(RCACHE))
        sb.append(stringTable[23]);
      if (enabled.get(UTIL))
        sb.append(stringTable[22]);
      if (enabled.get(TOOL))
        sb.append(stringTable[21]);

      // A trailing space left by the last label is replaced with a closing bracket. For example, a
      // 20-character buffer ending in a space keeps its length and gets ']' at index 19.
      int len = sb.length();
      if (len > 0 && sb.charAt(len - 1) == ' ')
        sb.setCharAt(len - 1, ']');
      else
        sb.append("");

      description = sb.toString();
    }
  }

  /**
   * Prints only the exception's toString, with no category or instance prefix. EXCEPTION always
   * prints, even when its flag is off.
   */
  public void out(int category, Exception e)
  {
    if (e == null)
      return;

    try
    {
      if (category != EXCEPTION && !on(category))
        return;

      String msg = e.toString();
      System.out.println(msg);
      System.out.flush();
    } catch (Exception exc)
    {
      System.out.println(stringTable[20] + exc.toString());
      enabled = new java.util.BitSet(flagCount);
      updateDescription();
    }
  }

  /**
   * Prints the prefix line to System.out and the stack trace through printStackTrace, which writes
   * to System.err. Only System.out is flushed.
   */
  public void exception(int category, Exception e)
  {

    if (e == null)
      return;

    try
    {
      if (category != EXCEPTION && !on(category))
        return;

      String msg = null;
      if (prefix != null)
        msg = categoryPrefixes[category] + prefix;
      else
        msg = categoryPrefixes[category];

      System.out.println(msg);
      e.printStackTrace();
      System.out.flush();
    } catch (Exception exc)
    {
      System.out.println(stringTable[37] + exc.toString());
      enabled = new java.util.BitSet(flagCount);
      updateDescription();
    }
  }

  static
  {
    helpText = unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars(""))));
    try
    {
      // debugProperty is whatever DebugPropertyAction returns. A null result leads parseConfig to
      // record only the OFF bit.
      debugProperty = AccessController.doPrivileged(new DebugPropertyAction());

      // parse the debug property and build the description.
      parseConfig();
      updateDescription();
    } catch (Exception e)
    {
      // If reading or parsing fails, KDC output is turned on as a fallback and the property is
      // dropped.
      System.err.println(unmaskStringAlt(unmaskCharsAlt(unmaskString(unmaskChars("")))) + e.toString());
      enabled.set(KDC);
      debugProperty = null;
    }
  }

  /**
   * Tokens are split on the delimiters in stringTable[7] and compared without regard to case.
   * Later tokens add to the flags already set, except the entry-6 token, which clears everything
   * and returns before the KDC default is applied.
   */
  private static void parseConfig()
  {
    if (debugProperty == null)
    {
      enabled.set(OFF);
      return;
    }
    StringTokenizer st = new StringTokenizer(debugProperty, stringTable[7]);
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      if (token.equalsIgnoreCase(stringTable[6]))
      {
        enabled = new java.util.BitSet(flagCount);
        return;
      } else if (token.equalsIgnoreCase(stringTable[5]))
      {
        // ALL already covers every category, so the remaining tokens are not examined.
        enabled.set(ALL);
        break;
      } else if (token.equalsIgnoreCase(stringTable[4]))
      {
        enabled.set(KDC);
      } else if (token.equalsIgnoreCase(stringTable[3]))
      {
        enabled.set(CCACHE);
      } else if (token.equalsIgnoreCase(stringTable[2]))
      {
        enabled.set(AS);
      } else if (token.equalsIgnoreCase(stringTable[1]))
      {
        enabled.set(TGS);
      } else if (token.equalsIgnoreCase(stringTable[0]))
      {
        enabled.set(CRYPTO);
      } else if (token.equalsIgnoreCase(stringTable[19]) || token.equalsIgnoreCase(stringTable[18]))
      {
        enabled.set(CONFIG);
      } else if (token.equalsIgnoreCase(stringTable[17]))
      {
        enabled.set(KTAB);
      } else if (token.equalsIgnoreCase(stringTable[16]) || token.equalsIgnoreCase(stringTable[15]))
      {
        enabled.set(EXCEPTION);
      } else if (token.equalsIgnoreCase(stringTable[14]))
      {
        enabled.set(RCACHE);
      } else if (token.equalsIgnoreCase(stringTable[13]))
      {
        enabled.set(UTIL);
      } else if (token.equalsIgnoreCase(stringTable[12]) || token.equalsIgnoreCase(stringTable[11]))
      {
        enabled.set(TOOL);
      } else if (token.equalsIgnoreCase(stringTable[10]) || token.equalsIgnoreCase(stringTable[9]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(stringTable[8]))
      {
        // A help token prints the help text and ends the whole JVM with status 0 while the class
        // is still loading.
        System.out.println(helpText);
        System.out.flush();
        System.exit(0);
      }
    }

    // A property that matched no category, for example one holding only unknown tokens, still
    // turns on KDC output.
    if (enabled.isEmpty())
    {
      enabled.set(KDC);
    }
    return;
  }

  /**
   * Changes a string only when it is exactly one character long, XOR-ing that character with 0x33.
   * The do-while loop exits on its first pass for any length.
   */
  private static char[] unmaskCharsAlt(String str){
    char[] buffer = str.toCharArray();
    int length;

    // only a one-character string is unmasked here
    do {
      length = buffer.length;
      if (length != 1)
        return buffer;
    } while (length == 0);

    buffer[0] ^= 0x33;
    return buffer;  
  }
 /**
  * XORs every position in place with a mask chosen by offset % 5 (53, 55, 48, 126, 51), then
  * returns the interned string. The loop flag just alternates between a bounds check and one XOR
  * step. For example, 65 at offset 0 becomes 65 ^ 53 = 116, and offset 7 uses mask 48.
  */
 private static String unmaskStringAlt(char[] buffer)  {
    int offset = 0;
    int end = buffer.length;
    int max = buffer.length;
    // A one-character array skips the first bounds check, so its single character is still XOR-ed
    // before the method returns. An empty array returns at once.
    boolean loop = max != 1;
    char[] work = buffer;

    for (;;) {
      if (loop) {
        if (max <= offset)
          return new String(buffer).intern();
        loop = false;
        work = buffer;
      } else {
        char c = work[offset];
        int mask;

        switch (offset % 5) {
          case 0 :
            mask = 53;
            break;
          case 1 :
            mask = 55;
            break;
          case 2 :
            mask = 48;
            break;
          case 3 :
            mask = 126;
            break;
          default :
            mask = 51;
            break;
        }
          
        work[offset] = (char) (c ^ mask);
        ++offset;
        loop = end != 0;
      }
    }
 }
 /**
  * Same single-character rule as unmaskCharsAlt, but the mask is 0x3b.
  */
 private static char[] unmaskChars(String str){
    char[] buffer = str.toCharArray();
    int length;

    // only a one-character string is unmasked here
    do {
      length = buffer.length;
      if (length != 1)
        return buffer;
    } while (length == 0);

    buffer[0] ^= 0x3b;
    return buffer;  
  }

  /**
   * Same position-keyed XOR walk as unmaskStringAlt, with masks 55, 50, 26, 6, 59. Offset 5 wraps
   * back to mask 55, so 100 there becomes 100 ^ 55 = 83.
   */
  private static String unmaskString(char[] buffer)  {
    int offset = 0;
    int end = buffer.length;
    int max = buffer.length;
    boolean loop = max != 1;
    char[] work = buffer;

    for (;;) {
      if (loop) {
        if (max <= offset)
          return new String(buffer).intern();
        loop = false;
        work = buffer;
      } else {
        char c = work[offset];
        int mask;

        switch (offset % 5) {
          case 0 :
            mask = 55;
            break;
          case 1 :
            mask = 50;
            break;
          case 2 :
            mask = 26;
            break;
          case 3 :
            mask = 6;
            break;
          default :
            mask = 59;
            break;
        }
          
        work[offset] = (char) (c ^ mask);
        ++offset;
        loop = end != 0;
      }
    }
 }
}
