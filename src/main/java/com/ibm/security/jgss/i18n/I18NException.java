/*
 * Builds exception messages from keys and throws them. Each static helper formats the key and its
 * arguments through the exception PropertyResource, then throws either a GSSException carrying the
 * given major and minor codes or an I18NException. None of the helpers returns normally.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * An exception whose message is looked up in the exception messages.
 */
public class I18NException extends Exception
{
    private static final long serialVersionUID = 1L;

    public I18NException(String message) {
        super(message);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        // A null argument array is passed on to the formatter as is.
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
        throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwException(String key, Object[] args) throws I18NException {
        throw new I18NException(message(key, args));
    }

    private static String message(String key, Object[] args) {
        return PropertyResource.getExceptionInstance().getFormattedString(key, args);
    }
}
