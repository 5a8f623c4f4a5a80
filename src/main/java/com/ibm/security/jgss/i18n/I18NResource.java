package com.ibm.security.jgss.i18n;

import java.util.ResourceBundle;

/**
 * A source of localized messages: a bundle, a key prefix and its lookups.
 */
public abstract class I18NResource
{
    public abstract ResourceBundle getBundle();

    public abstract String getPrefix();

    public abstract String getFile();

    public abstract String getString(String key);

    public abstract String getFormattedString(String key, Object[] args);
}
