/*
 * Builds decoded text from raw bytes and ready-made strings while the byte charset can change
 * partway. Input gathers in pending as chars 0–255, and flushPending decodes pending with the
 * current charset into decoded. It runs before each charset switch, builder append and read, so
 * every run of bytes is decoded with the charset in force when it was added.
 */
package com.pridalia.dps.mobile.sdk;

import com.google.zxing.FormatException;
import com.google.zxing.common.CharacterSetECI;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetTextBuffer {

    public Charset charset;
    public StringBuilder pending;
    /**
     * Stays null until the first flush or appendBuilder; isEmpty and toString treat null as empty.
     */
    public StringBuilder decoded;

    public CharsetTextBuffer() {
        charset = StandardCharsets.ISO_8859_1;
        pending = new StringBuilder();
    }

    public CharsetTextBuffer(int capacity) {
        charset = StandardCharsets.ISO_8859_1;
        pending = new StringBuilder(capacity);
    }

    /**
     * Masking with 0xFF maps a signed byte to its unsigned value, e.g. -1 becomes 255, so
     * ISO-8859-1 in flushPending turns the char back into the same byte.
     */
    public void appendByte(byte b) {
        int x = b & 0xFF;
        if (Integer.parseInt("0") != 0) {
            x = 1;
        }
        pending.append((char) x);
    }

    public void appendChar(char c) {
        char x = (char) (c & 0xFF);
        if (Integer.parseInt("0") != 0) {
            x = 1;
        }
        pending.append(x);
    }

    public boolean isEmpty() {
        return pending.length() == 0
                && (decoded == null || decoded.length() == 0);
    }

    public void appendInt(int value) {
        appendString(String.valueOf(value));
    }

    public void appendString(String s) {
        pending.append(s);
    }

    public void appendBuilder(StringBuilder b) {
        flushPending();
        if (decoded == null) {
            decoded = new StringBuilder();
        }
        decoded.append(b);
    }

    /**
     * Pending input is decoded with the old charset before the switch. An ECI value with no known
     * charset throws FormatException and leaves the charset unchanged.
     */
    public void setEncoding(int code) throws FormatException {
        flushPending();
        CharacterSetECI encoding = CharacterSetECI.getCharacterSetECIByValue(code);
        if (encoding == null) {
            throw FormatException.getFormatInstance();
        }
        charset = encoding.getCharset();
    }

    /**
     * Under ISO-8859-1 a null decoded simply takes over the pending builder, so pending must be
     * replaced afterwards or the two would share one object. For other charsets, pending chars are
     * turned back into bytes with ISO-8859-1 and those bytes are decoded with the current charset.
     */
    public final void flushPending() {
        if (charset.equals(StandardCharsets.ISO_8859_1)) {
            if (pending.length() > 0) {
                if (decoded == null) {
                    if (Integer.parseInt("0") == 0) {
                        decoded = pending;
                    }
                } else {
                    if (Integer.parseInt("0") == 0) {
                        decoded.append(pending);
                    }
                }
                pending = new StringBuilder();
            }
        } else {
            if (pending.length() > 0) {
                StringBuilder p = pending;
                byte[] bytes;
                if (Integer.parseInt("0") != 0) {
                    bytes = null;
                } else {
                    bytes = p.toString().getBytes(StandardCharsets.ISO_8859_1);
                }

                pending = new StringBuilder();
                if (decoded == null) {
                    decoded = new StringBuilder(new String(bytes, charset));
                } else {
                    decoded.append(new String(bytes, charset));
                }
            }
        }
    }

    @Override
    public String toString() {
        flushPending();
        return decoded == null ? "" : decoded.toString();
    }

    public int length() {
        return toString().length();
    }

}
