/*
 * Tests the shared instances of PropertyResource and locale switching. The lookups rely on the
 * bundles mapping the empty key to an empty string, with and without format arguments.
 */
package com.ibm.security.jgss.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PropertyResourceTest
{
    @Test
    void lookupsFindTheBundleEntries() {
        PropertyResource general = PropertyResource.getGeneralInstance();
        // getGeneralInstance returns the same object each time.
        assertSame(general, PropertyResource.getGeneralInstance());
        assertEquals("", general.getString(""));
        PropertyResource exceptions = PropertyResource.getExceptionInstance();
        assertEquals("", exceptions.getFormattedString("", null));
        assertEquals("", exceptions.getFormattedString("", new Object[] {"arg"}));
    }

    @Test
    void localeCanBeChangedButNotToNull() {
        assertThrows(IllegalArgumentException.class, () -> PropertyResource.setLocale(null));
        Locale saved = PropertyResource.getGeneralInstance().getLocale();
        try {
            // setLocale acts on the shared instance, so the previous locale is restored in finally
            // to keep other tests unaffected.
            PropertyResource.setLocale(Locale.FRENCH);
            assertEquals(Locale.FRENCH, PropertyResource.getGeneralInstance().getLocale());
            assertEquals("", PropertyResource.getGeneralInstance().getString(""));
        } finally {
            PropertyResource.setLocale(saved);
        }
    }
}
