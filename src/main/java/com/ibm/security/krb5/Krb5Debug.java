package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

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
  public static final int LAST = 13;
  private static final int flagCount = 14;
  private static BitSet flags;
  private static String debugProperty;
  private static String exitText;
  private static String description;
  private static final String[] labels;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  private String prefix;
  private static final String[] strings;

public Krb5Debug() { this(null); }

public Krb5Debug(String prefix)
{
    if (prefix != null)
        this.prefix = prefix;
    else
        this.prefix = "";
}

public void out(int level, String message)
{
    String threadName = Thread.currentThread().getName();
    if (level == ALL || level == OFF)
        return;
    try {
        if (on(level)) {
            String line;
            String shownName;
            // the thread name is left out when the prefix already contains it
            if (this.prefix != null) {
                line = labels[level] + this.prefix + " ";
                shownName = this.prefix.indexOf(threadName) < 0 ? threadName : "";
                line = line + shownName + " " + message;
            } else {
                line = labels[level] + " ";
                shownName = this.prefix.indexOf(threadName) < 0 ? threadName : "";
                line = line + shownName + " " + message;
            }
            System.out.println(line);
            System.out.flush();
        }
    } catch (Exception exception) {
        System.out
                .println(strings[37] + exception.toString());
        flags = new BitSet(flagCount);
        updateDescription();
    }
}

public void out(int level, byte[] bytes)
{
    String threadName = Thread.currentThread().getName();
    if (level == ALL || level == OFF)
        return;
    try {
        if (on(level)) {
            String line;
            if (bytes != null) {
                String hex = this.hexEncoder
                        .encodeBuffer(bytes);
                String shownName;
                if (this.prefix != null) {
                    line = labels[level] + this.prefix + " ";
                    shownName = this.prefix.indexOf(threadName) < 0 ? threadName : "";
                    line = line + shownName + " " + hex;
                } else {
                    line = labels[level] + " ";
                    shownName = this.prefix.indexOf(threadName) < 0 ? threadName : "";
                    line = line + shownName + " " + hex;
                }
            } else {
                if (this.prefix != null) {
                    line = labels[level] + this.prefix + strings[2];
                } else
                    line = labels[level] + strings[1];
            }
            System.out.println(line);
            System.out.flush();
        }
    } catch (Throwable throwable) {
        flags = new BitSet(flagCount);
        updateDescription();
    }
}

void outBytes(int level, byte[] bytes, String string)
{
  out(level, bytes);
}

public static boolean on()
{
  return (flags.get(ALL)) || (flags.get(KDC)) || (flags.get(CCACHE)) || (flags.get(CONFIG)) || (flags.get(EXCEPTION)) || (flags.get(CRYPTO)) || (flags.get(AS)) || (flags.get(TGS)) || (flags.get(KTAB)) || (flags.get(RCACHE)) || (flags.get(UTIL)) || (flags.get(TOOL));
}

public static boolean on(int level)
{
  return (flags.get(level)) || (flags.get(ALL));
}

public synchronized void set(int level)
{
  if (level == OFF) {
    flags = new BitSet(flagCount);
  }
  else if (this.isValidFlag(level)) {
    flags.set(level);
  }
}

private boolean isValidFlag(int i) {
	return i >= ALL && i <= LAST;
}

public void unset(int level)
{
    if (level == OFF) {
        return;
    } else
        if (level == ALL) {
        flags = new BitSet(flagCount);
    }
    else if (this.isValidFlag(level)) {
        flags.clear(level);
    }
}

@Override
public String toString()
{
  return description;
}

private static synchronized void updateDescription()
{
  String head = strings[27];
  if (flags.get(ALL)) {
    description = head + strings[34];
  } else if (!on()) {
    description = head + strings[23];
  }
  else
  {
    StringBuffer buffer = new StringBuffer(head);
    if (flags.get(KDC)) {
      buffer.append(strings[26]);
    }
    if (flags.get(CONFIG)) {
      buffer.append(strings[33]);
    }
    if (flags.get(EXCEPTION)) {
      buffer.append(strings[24]);
    }
    if (flags.get(CCACHE)) {
      buffer.append(strings[36]);
    }
    if (flags.get(AS)) {
      buffer.append(strings[28]);
    }
    if (flags.get(TGS)) {
      buffer.append(strings[30]);
    }
    if (flags.get(CRYPTO)) {
      buffer.append(strings[31]);
    }
    if (flags.get(KTAB)) {
      buffer.append(strings[29]);
    }
    if (flags.get(RCACHE)) {
      buffer.append(strings[32]);
    }
    if (flags.get(UTIL)) {
      buffer.append(strings[35]);
    }
    if (flags.get(TOOL)) {
      buffer.append(strings[25]);
    }
    int j = buffer.length() - 1;
    if (buffer.charAt(j) == ' ') {
      buffer.setCharAt(j, ']');
    }
    else {
      buffer.append("");
    }

    description = buffer.toString();
  }
}

public void out(int level, Exception exception)
{
  if (exception == null)
    return;

  try
  {
    if ((level != EXCEPTION) && (!on(level)))
      return;
    System.out.println(exception.toString());
    System.out.flush();
  } catch (Exception e) {
    System.out.println(strings[0] + e.toString());

    flags = new BitSet(flagCount);
    updateDescription();
  }
}

public void exception(int level, Exception exception)
{
  if (exception == null)
    return;

  try
  {
    if ((level != EXCEPTION) && (!on(level)))
      return;
    String header;
    if (this.prefix != null) {
    	header = labels[level] + this.prefix;
    }
    else
    	header = labels[level];

    System.out.println(header);
    exception.printStackTrace();
    System.out.flush();
  } catch (Exception e) {
    System.out.println(strings[38] + e.toString());

    flags = new BitSet(flagCount);
    updateDescription();
  }
}

private static void loadFlags()
{
  if (debugProperty == null) {
    flags.set(OFF);
    return;
  }

  String token = null;

  StringTokenizer tokenizer = new StringTokenizer(debugProperty, strings[9]);
  while (tokenizer.hasMoreTokens()) {
    token = tokenizer.nextToken();
    if (token.equalsIgnoreCase(strings[7])) {
      flags = new BitSet(flagCount);
      flags.set(OFF);
      break;
    }if (token.equalsIgnoreCase(strings[8])) {
      flags.set(ALL);
      break;
    }if (token.equalsIgnoreCase(strings[5])) {
      flags.set(KDC);
    }
    else if (token.equalsIgnoreCase(strings[20])) {
      flags.set(CCACHE);
    }
    else if (token.equalsIgnoreCase(strings[6])) {
      flags.set(AS);
    }
    else if (token.equalsIgnoreCase(strings[21])) {
      flags.set(TGS);
    }
    else if (token.equalsIgnoreCase(strings[13])) {
      flags.set(CRYPTO);
    }
    else if ((token.equalsIgnoreCase(strings[11])) || (token.equalsIgnoreCase(strings[17])))
    {
      flags.set(CONFIG);
    }
    else if (token.equalsIgnoreCase(strings[14])) {
      flags.set(KTAB);
    }
    else if ((token.equalsIgnoreCase(strings[22])) || (token.equalsIgnoreCase(strings[3])))
    {
      flags.set(EXCEPTION);
    }
    else if (token.equalsIgnoreCase(strings[18])) {
      flags.set(RCACHE);
    }
    else if (token.equalsIgnoreCase(strings[12])) {
      flags.set(UTIL);
    }
    else if ((token.equalsIgnoreCase(strings[15])) || (token.equalsIgnoreCase(strings[16])))
    {
      flags.set(TOOL);
    }
    else if ((token.equalsIgnoreCase(strings[10])) || (token.equalsIgnoreCase(strings[4])) || (token.equalsIgnoreCase("")) || (token.equalsIgnoreCase(strings[19])))
    {
      System.out.println(exitText);
      System.out.flush();
      System.exit(0);
    }
  }

  if (flags.isEmpty()) {
    flags.set(KDC); } 
}

// Reverses the obfuscation of the stored string constants (first step).
private static char[] decodeChars(String s)
{
  char[] chars = s.toCharArray();
  int length;
  do {
    length = chars.length;
    if (length != 1) {
      return chars;
    }
  } while (length == 0);
  chars[0] ^= 0x49;
  return chars;
}

// Reverses the obfuscation of the stored string constants (second step).
private static String decodeString(char[] chars)
{
  int i = 0;
  while (i < chars.length) {
    int key;
    switch (i % 5) {
    case 0:
      key = 20;
      break;
    case 1:
      key = 81;
      break;
    case 2:
      key = 94;
      break;
    case 3:
      key = 9;
      break;
    default:
      key = 73;
      break;
    }
    chars[i] = (char) (chars[i] ^ key);
    i++;
  }
  return new String(chars).intern();
}

static
{
  String[] values = new String[39];
  values[0] = decodeString(decodeChars(""));
  values[1] = decodeString(decodeChars(""));
  values[2] = decodeString(decodeChars(""));
  values[3] = decodeString(decodeChars(""));
  values[4] = decodeString(decodeChars(""));
  values[5] = decodeString(decodeChars(""));
  values[6] = decodeString(decodeChars(""));
  values[7] = decodeString(decodeChars(""));
  values[8] = decodeString(decodeChars(""));
  values[9] = decodeString(decodeChars(""));
  values[10] = decodeString(decodeChars(""));
  values[11] = decodeString(decodeChars(""));
  values[12] = decodeString(decodeChars(""));
  values[13] = decodeString(decodeChars(""));
  values[14] = decodeString(decodeChars(""));
  values[15] = decodeString(decodeChars(""));
  values[16] = decodeString(decodeChars(""));
  values[17] = decodeString(decodeChars(""));
  values[18] = decodeString(decodeChars(""));
  values[19] = decodeString(decodeChars(""));
  values[20] = decodeString(decodeChars(""));
  values[21] = decodeString(decodeChars(""));
  values[22] = decodeString(decodeChars(""));
  values[23] = decodeString(decodeChars(""));
  values[24] = decodeString(decodeChars(""));
  values[25] = decodeString(decodeChars(""));
  values[26] = decodeString(decodeChars(""));
  values[27] = decodeString(decodeChars(""));
  values[28] = decodeString(decodeChars(""));
  values[29] = decodeString(decodeChars(""));
  values[30] = decodeString(decodeChars(""));
  values[31] = decodeString(decodeChars(""));
  values[32] = decodeString(decodeChars(""));
  values[33] = decodeString(decodeChars(""));
  values[34] = decodeString(decodeChars(""));
  values[35] = decodeString(decodeChars(""));
  values[36] = decodeString(decodeChars(""));
  values[37] = decodeString(decodeChars(""));
  values[38] = decodeString(decodeChars(""));
  strings = values;

  flags = new BitSet(flagCount);

  values = new String[flagCount];
  values[0] = decodeString(decodeChars(""));
  values[1] = decodeString(decodeChars(""));
  values[2] = decodeString(decodeChars(""));
  values[3] = decodeString(decodeChars(""));
  values[4] = decodeString(decodeChars(""));
  values[5] = decodeString(decodeChars(""));
  values[6] = decodeString(decodeChars(""));
  values[7] = decodeString(decodeChars(""));
  values[8] = decodeString(decodeChars(""));
  values[9] = decodeString(decodeChars(""));
  values[10] = decodeString(decodeChars(""));
  values[11] = decodeString(decodeChars(""));
  values[12] = decodeString(decodeChars(""));
  values[13] = decodeString(decodeChars(""));
  labels = values;

  exitText = decodeString(decodeChars(""));
  try {
    debugProperty = AccessController.doPrivileged(new DebugPropertyAction());

    loadFlags();
    updateDescription();
  } catch (Exception exception) {
    System.err.println(decodeString(decodeChars("")) + exception.toString());

    flags.set(KDC);
    debugProperty = null;
  }
}
                              
                              }
