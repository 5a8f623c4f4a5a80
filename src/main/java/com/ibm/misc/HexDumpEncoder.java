package com.ibm.misc;

/**
 * Hex dump of a byte array: 16 bytes a line, each line its four-digit hex
 * offset, the bytes in hex and their printable ASCII ('.' for the rest).
 */
public class HexDumpEncoder
{
    private static final int BYTES_PER_LINE = 16;

    public HexDumpEncoder() {
    }

    /** Dump with a line break after every line. */
    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += BYTES_PER_LINE) {
            appendLine(sb, buf, off);
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /** Dump with no line break after the last line. */
    public String encode(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += BYTES_PER_LINE) {
            if (off > 0) {
                sb.append(System.lineSeparator());
            }
            appendLine(sb, buf, off);
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, byte[] buf, int off) {
        int end = Math.min(off + BYTES_PER_LINE, buf.length);
        sb.append(String.format("%04X: ", off));
        for (int i = off; i < off + BYTES_PER_LINE; i++) {
            sb.append(i < end ? String.format("%02X ", buf[i] & 0xff) : "   ");
        }
        sb.append(' ');
        for (int i = off; i < end; i++) {
            char c = (char) (buf[i] & 0xff);
            sb.append(c >= 0x20 && c < 0x7f ? c : '.');
        }
    }
}
