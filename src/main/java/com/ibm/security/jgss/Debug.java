package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This helper class supports trace and debug output in development.
 * Output is grouped by category and can dump octet strings.
 */

public class Debug
{
	/**
	 * Only in development/test for ALL actions.
	 */
	public static final int OPTS_ALL = 1;
	/**
	 * For disabling
	 */
	public static final int OPTS_OFF = 2;
	/**
	 * Only debug user/application events.
	 */
	public static final int OPTS_CAT_APPLICATION = 3;
	/**
	 * For context events.
	 */
	public static final int OPTS_CAT_CONTEXT = 4;
	/**
	 * For credential events.
	 */
	public static final int OPTS_CAT_CREDENTIAL = 5;
	/**
	 * Debug marshal events.
	 */
	public static final int OPTS_CAT_MARSHAL = 6;
	/**
	 * Debug mic processing events.
	 */
	public static final int OPTS_CAT_MIC = 7;
	/**
	 * Debug provider events.
	 */
	public static final int OPTS_CAT_PROVIDER = 8;
	/**
	 * Debug wrap processing events.
	 */
	public static final int OPTS_CAT_WRAP = 9;
	/**
	 * Trying to debug marshal or unmarshal operations.
	 */
	public static final int OPTS_CAT_UNMARSHAL = 10;
	/**
	 * QoP analysis events.
	 */
	public static final int OPTS_CAT_QOP = 11;

	private final int optionCount = 12;
	
	private BitSet options = new BitSet(optionCount);
	private HexDumpEncoder hexDumper = new HexDumpEncoder();
	private static String propertyValue;
	private static String versionText;

	/**
	 * Category prefixes for the trace output, indexed by option.
	 */
	private static final String[] categoryNames = new String[12];

	private static final String[] strings = new String[39];
	static {
		try {
			strings[0] = unscramble(scramble(""));
			strings[1] = unscramble(scramble(""));

			// Option tokens and delimiter.
			strings[2] = unscramble(scramble(""));
			strings[3] = unscramble(scramble(""));
			strings[4] = unscramble(scramble(""));
			strings[5] = unscramble(scramble(""));
			strings[6] = unscramble(scramble(""));
			strings[7] = unscramble(scramble(""));
			strings[8] = unscramble(scramble(""));
			strings[9] = unscramble(scramble(""));
			strings[10] = unscramble(scramble(""));
			strings[11] = unscramble(scramble(""));
			strings[12] = unscramble(scramble(""));
			strings[13] = unscramble(scramble(""));
			strings[14] = unscramble(scramble(""));
			strings[15] = unscramble(scramble(""));
			strings[16] = unscramble(scramble(""));
			strings[17] = unscramble(scramble(""));
			strings[18] = unscramble(scramble(""));
			strings[19] = unscramble(scramble(""));
			strings[20] = unscramble(scramble(""));
			strings[21] = unscramble(scramble(""));
			strings[22] = unscramble(scramble(""));
			strings[23] = unscramble(scramble(""));
			strings[24] = unscramble(scramble(""));

			// Status texts.
			strings[25] = unscramble(scramble(""));
			strings[26] = unscramble(scramble(""));
			strings[27] = unscramble(scramble(""));
			strings[28] = unscramble(scramble(""));
			strings[29] = unscramble(scramble(""));
			strings[30] = unscramble(scramble(""));
			strings[31] = unscramble(scramble(""));
			strings[32] = unscramble(scramble(""));
			strings[33] = unscramble(scramble(""));
			strings[34] = unscramble(scramble(""));
			strings[35] = unscramble(scramble(""));

			// Errors messages.
			strings[36] = unscramble(scramble(""));
			strings[37] = unscramble(scramble(""));
			strings[38] = unscramble(scramble(""));

		} catch(Exception e) {
			throw e;
		}


		categoryNames[0] = unscramble(scramble(""));
		categoryNames[OPTS_ALL] = unscramble(scramble(""));
		categoryNames[OPTS_OFF] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_APPLICATION] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_CONTEXT] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_CREDENTIAL] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_MARSHAL] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_MIC] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_PROVIDER] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_WRAP] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_UNMARSHAL] = unscramble(scramble(""));
		categoryNames[OPTS_CAT_QOP] = unscramble(scramble(""));

		// Debug option value, read with privileges.
		try {
			propertyValue = AccessController.doPrivileged(new DebugPropertyAction());
		} catch(Exception e) {
			System.err.println(unscramble(scramble("")) + e.toString());
			propertyValue = null;
		}

		versionText = unscramble(scramble(""));

		// Print the version when requested.
		if (unscramble(scramble("")).equalsIgnoreCase(propertyValue))
			System.out.println(
				unscramble(scramble(""))
				+ versionOf(unscramble(scramble(""))));
	}

	/**
	 * <p>This primary constructor determines the debug options from the debug property.</p>
	 */
	public Debug()
	{
		// Loads options from the debug property.
		try {
			loadOptions();
		} catch(Exception e) {
			System.out.println(strings[36] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * <p>This development alternate constructor accepts the debug options.</p>
	 * <p>If opts is null, the options are loaded from the debug property.</p>
	 *
	 * @param opts Debugging options for development purposes.
	 */
	public Debug(BitSet opts)
	{
		try {
			if (opts != null) {
				this.options = opts;
			} else {
				loadOptions();
			}
		} catch(Exception e) {
			System.out.println(strings[37] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	
	/**
	 * Direct trace for message.
	 * @param cat Category (optsApplication, ...).
	 * @param msg Message.
	 */
	public void out(int cat, String msg)
	{
		String s = Thread.currentThread().getName();
		if (cat == OPTS_ALL || cat == OPTS_OFF) {
			return;
		}
		try {
			if (on(cat)) {
				System.out.println(""
											+ categoryNames[cat]
											+ " "
											+ (msg.indexOf(s) >= 0 ? "" : s)
											+ " "
											+ msg + ""
										);
				System.out.flush();
			}

		} catch(Exception e) {
			System.out.println(strings[0] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * Dump octet string (to stdout).
	 * Developer service.
	 */
	public void out(int cat, byte[] octets)
	{
		String s = Thread.currentThread().getName();
		if (cat == OPTS_ALL || cat == OPTS_OFF) {
			return;
		}

		try {
			if (on(cat)) {
				if (octets != null) {
					String msg = hexDumper.encodeBuffer(octets);
					System.out.println(""
												+ categoryNames[cat]
												+ " "
												+ s
												+ " "
												+ msg
												+ "");
					System.out.flush();
				} else {
					System.out.println(categoryNames[cat] + strings[38]);
					System.out.flush();
				}
			}
		} catch(Throwable e) {
			options = new BitSet(optionCount);
		}
	}

	/**
	 * Dump octet string (to stdout).
	 * Development/test service; the tag is not used.
	 *
	 * @param opt Debug application, context, ...
	 * @param msg Octets to dump.
	 * @param tag Unused.
	 */
	void dump(int opt, byte[] msg, String tag)
	{
		out(opt, msg);
	}

	/**
	 * Checks if any category is on.
	 */
	public boolean on()
	{
		return options.get(OPTS_ALL)
			|| options.get(OPTS_CAT_APPLICATION)
			|| options.get(OPTS_CAT_CONTEXT)
			|| options.get(OPTS_CAT_CREDENTIAL)
			|| options.get(OPTS_CAT_MARSHAL)
			|| options.get(OPTS_CAT_MIC)
			|| options.get(OPTS_CAT_PROVIDER)
			|| options.get(OPTS_CAT_WRAP)
			|| options.get(OPTS_CAT_UNMARSHAL)
			|| options.get(OPTS_CAT_QOP);
	}


	/**
	 * Checks if this category is on.
	 */
	public boolean on(int opt)
	{
		return options.get(opt) || options.get(OPTS_ALL);
	}

	/**
	 * Sets category option.
	 * (Development/test service).
	 */
	public void set(int opt)
	{
		if (opt == OPTS_OFF)
			options = new BitSet(optionCount);
		else
			options.set(opt);
	}

	/**
	 * Unsets category option.
	 * (Development/test service).
	 */
	public void unset(int opt)
	{
		if (opt == OPTS_OFF)
			return;

		if (opt == OPTS_ALL)
			options = new BitSet(optionCount);
		else
			options.clear(opt);
	}

	/**
	 * Display status of debugging level.
	 * (Administrator service.)
	 */
	@Override
	public String toString()
	{
		String s = getClass().getName() + "";

		if (options.get(OPTS_ALL))
		{
			PropertyResource gen = PropertyResource.getGeneralInstance();
			return s + gen.getString(strings[31]) + "";
		}
		if (!on())
		{
			PropertyResource gen = PropertyResource.getGeneralInstance();
			return s + gen.getString(strings[26]) + "";
		}

		// Gather active ones.

		if (options.get(OPTS_CAT_APPLICATION)) s += strings[30];
		if (options.get(OPTS_CAT_CONTEXT)) s += strings[33];
		if (options.get(OPTS_CAT_CREDENTIAL)) s += strings[34];
		if (options.get(OPTS_CAT_MARSHAL)) s += strings[32];
		if (options.get(OPTS_CAT_MIC)) s += strings[28];
		if (options.get(OPTS_CAT_PROVIDER)) s += strings[25];
		if (options.get(OPTS_CAT_WRAP)) s += strings[27];
		if (options.get(OPTS_CAT_UNMARSHAL)) s += strings[35];
		if (options.get(OPTS_CAT_QOP)) s += strings[29];

		return s + "";
	}

	private void loadOptions()
	{
		if (propertyValue == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		StringTokenizer st = new StringTokenizer(propertyValue, strings[7]);

		while (st.hasMoreTokens()) {
			String tok = st.nextToken();

			// Switch everything off.
			if (tok.equalsIgnoreCase(strings[12])) {
				options = new BitSet(optionCount);
				return;
			}

			// All categories.
			if (tok.equalsIgnoreCase(strings[23])) {
				options.set(OPTS_ALL);
				return;
			}

			if (tok.equalsIgnoreCase(strings[4])
				|| tok.equalsIgnoreCase(strings[20]))
			{
				options.set(OPTS_CAT_APPLICATION);
			} else if (tok.equalsIgnoreCase(strings[13])
				|| tok.equalsIgnoreCase(strings[10]) )
			{
				options.set(OPTS_CAT_CONTEXT);
			} else if (tok.equalsIgnoreCase(strings[2])) {
			options.set(OPTS_CAT_WRAP);
			} else if (tok.equalsIgnoreCase(strings[14])) {
				options.set(OPTS_CAT_MIC);
			} else if (tok.equalsIgnoreCase(strings[16])
				|| tok.equalsIgnoreCase(strings[3])) {
				options.set(OPTS_CAT_MARSHAL);
			} else if (tok.equalsIgnoreCase(strings[5])
				|| tok.equalsIgnoreCase(strings[19])) {
				options.set(OPTS_CAT_UNMARSHAL);
			} else if (tok.equalsIgnoreCase(strings[15])
				|| tok.equalsIgnoreCase(strings[6])
				|| tok.equalsIgnoreCase(strings[8])
				|| tok.equalsIgnoreCase(strings[17])
				) {
				options.set(OPTS_CAT_PROVIDER);
			} else if (tok.equalsIgnoreCase(strings[18])
				|| tok.equalsIgnoreCase(strings[11])
				|| tok.equalsIgnoreCase(strings[22])
				|| tok.equalsIgnoreCase(strings[21])
				) {
				options.set(OPTS_CAT_CREDENTIAL);
			} else if (tok.equalsIgnoreCase(strings[24])) {
				options.set(OPTS_CAT_QOP);
			} else if (tok.equalsIgnoreCase(strings[9])) {
				// Print the version text and exit.
				System.out.println(versionText);
				System.out.flush();
				System.exit(1);
			}
		}

		// At least one, preparing for the most active.
		if (options.isEmpty()) {
			options.set(OPTS_CAT_APPLICATION);
		}
	}


	/** Uses implementation version number in jar/manifest.MF for versioning. */
	private static String versionOf(String cname)
	{
		String vinfo = strings[1];
		try {
			Class cobj = Class.forName(cname);
			Package cpkg = cobj.getPackage();
			String ver = cpkg.getImplementationVersion();

			vinfo = ver.substring(ver.indexOf("")+1);
		} catch (Exception e) {
		}

		return vinfo;
	}
	
	private static char[] scramble(String ret) {
		char[] scrambled = ret.toCharArray();
		
		char[] iterScram = scrambled;
		for (; iterScram.length != 1;) {
			return scrambled;
		}
			
		iterScram[0] ^= 122;
		
		return scrambled;
	}
	
	private static String unscramble(final char[] in)
	{
		
		char[] ret = in;
		for(int i = 0, l = in.length; l > i; ++i) {
			char sym;
			switch(i % 5){
			case 0: sym = 53;
				break;
			case 1: sym = 40;
				break;
			case 2: sym = 2;
				break;
			case 3: sym = 90;
				break;
			default: sym = 122;
			} 
			ret[i] ^= sym;
		}
		return new String(ret).intern();
	}
}
