package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a password typed as one line.
 */
public class Password
{
    /**
     * Reads one line, byte by byte so that nothing after it is consumed.
     *
     * @return the line without its line end, or null when the stream ends
     *         before any character
     */
    public static char[] readPassword(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            line.write(c);
            c = in.read();
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        CharBuffer chars = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes, 0, len));
        char[] password = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
        return password;
    }
}
