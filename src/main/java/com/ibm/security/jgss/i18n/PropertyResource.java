/*
 * Provides localized message lookup through two lazily created singletons, one for general text
 * and one for exceptions, each adding its own prefix to every key. Both instances read the same
 * static bundle and locale. Calling setLocale reloads that bundle, so it changes what both
 * instances return. Class initialization unmasks the file name, prefixes and bundle base name
 * before any lookup.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class PropertyResource extends I18NResource
{
    
    public static final String  PROPERTIES_FILE;
    private static PropertyResource exceptionInstance = null;
    private static PropertyResource generalInstance =   null;

    /**
     * Static and shared by every instance, and replaced only by setLocale under the class lock.
     */
    private static ResourceBundle bundle;
    private static Locale locale;

    private String prefix = null;

    private static final String[] strings;

    // Strings are kept XOR-masked in the class file and unmasked on class load
    private static final int[] MASK = {35, 69, 38, 26, 63};

    static {
        PROPERTIES_FILE = unmask("");
        String[] s = new String[5];
        s[0] = unmask("");
        s[1] = unmask("");
        s[2] = unmask("");
        s[3] = unmask("");
        s[4] = unmask("");
        strings = s;
        bundle = ResourceBundle.getBundle(unmask(""));
        locale = bundle.getLocale();
    }

    private static String unmask(String masked) {
        char[] a = masked.toCharArray();
        for (int i = 0; i < a.length; i++) {
            // The mask repeats every five characters, so index 7 is XORed with MASK[2], which is
            // 38. XOR undoes itself, so the same routine both masks and unmasks.
            a[i] ^= MASK[i % 5];
        }
        return new String(a).intern();
    }

    private PropertyResource() {
        // intentionally left blank
    }

    private PropertyResource(String prefix) {
        this.prefix = prefix;
    }

    public static synchronized void setLocale(Locale invokerLocale) {

        if (invokerLocale == null) {
            throw new IllegalArgumentException(strings[1]);
        }

        // An equal locale returns early and skips reloading the bundle.
        if (locale.equals(invokerLocale)) {
            return;
        }

        locale = invokerLocale;

        // The standard ResourceBundle lookup falls back to a less specific locale or the base
        // bundle when no exact match exists.
        bundle = ResourceBundle.getBundle(strings[2], locale);
    }

    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance != null) {
            return generalInstance;
        }

        // Creation happens under the class lock, so concurrent first callers all receive one
        // instance.
        generalInstance = new PropertyResource( strings[3]);
        return generalInstance;
    }

    public static synchronized PropertyResource getExceptionInstance() {
        if (exceptionInstance != null) {
            return exceptionInstance;
        }

        exceptionInstance = new PropertyResource( strings[0]);
        return exceptionInstance;
    }

    @Override
    public ResourceBundle getBundle() {
        return bundle;
    }

    public Locale getLocale() {
        return (Locale) locale.clone();
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getFile() {
        return strings[4];
    }

    @Override
    public String getString(String key) {

        // A null key reaches bundle.getString, which throws NullPointerException; an unknown key
        // throws MissingResourceException.
        if (prefix == null || key == null) {
            return bundle.getString(key);
        }

        return bundle.getString(prefix + key);
    }

    @Override
    public String getFormattedString(String key, Object[] args) {

        String pattern;
        if (prefix == null || key == null) {
            pattern = bundle.getString(key);
        } else {
            pattern = bundle.getString(prefix + key);
        }

        // With null args, the pattern comes back unformatted, so placeholders such as {0} and
        // MessageFormat quotes stay literal.
        if (args == null) {
            return pattern;
        }

        return MessageFormat.format(pattern, args);
    }
}
