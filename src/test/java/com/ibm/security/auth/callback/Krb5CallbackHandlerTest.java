/*
 * Tests Krb5CallbackHandler against replaced console streams. Prompting callbacks read their
 * answers from System.in and write their prompts to System.err, messages go to System.out, and
 * callbacks of other kinds are rejected.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest
{
    @Test
    void promptsReadOneLineEachAndMessagesArePrinted() throws Exception {
        NameCallback name = new NameCallback("name: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        TextInputCallback text = new TextInputCallback("realm: ");
        TextOutputCallback message = new TextOutputCallback(TextOutputCallback.WARNING, "expires soon");
        InputStream savedIn = System.in;
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // There are three lines, one for each prompting callback in array order. The second ends
        // in CR LF to check that the CR is dropped from the password.
        System.setIn(new ByteArrayInputStream("alice\nsecret\r\nEXAMPLE.COM\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            new Krb5CallbackHandler().handle(new Callback[] {name, password, text, message});
            // A null callback array must be accepted without an exception.
            new Krb5CallbackHandler().handle(null);
        } finally {
            // The real streams are restored even when handle throws, so later tests keep the
            // console.
            System.setIn(savedIn);
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals("EXAMPLE.COM", text.getText());
        assertTrue(out.toString().contains("expires soon"));
        // Prompts are written to System.err with nothing between them, and the message text does
        // not appear there.
        assertEquals("name: password: realm: ", err.toString());
    }

    @Test
    void otherCallbacksAreUnsupported() {
        Callback confirm = new ConfirmationCallback(ConfirmationCallback.INFORMATION,
            ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);
        // A ConfirmationCallback is not one of the kinds the handler answers.
        assertThrows(UnsupportedCallbackException.class,
            () -> new Krb5CallbackHandler().handle(new Callback[] {confirm}));
    }
}
