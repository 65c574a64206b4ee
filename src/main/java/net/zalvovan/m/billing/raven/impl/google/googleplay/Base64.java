package net.zalvovan.m.billing.raven.impl.google.googleplay;

import java.io.ByteArrayOutputStream;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks on encode). Decoding skips
 * white space and rejects any other character outside the alphabet.
 */
public class Base64
{
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] source)
    {
        StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
        for (int i = 0; i < source.length; i += 3)
        {
            int n = (source[i] & 0xff) << 16;
            if (i + 1 < source.length) n |= (source[i + 1] & 0xff) << 8;
            if (i + 2 < source.length) n |= source[i + 2] & 0xff;
            sb.append(ALPHABET.charAt(n >> 18)).append(ALPHABET.charAt((n >> 12) & 63));
            sb.append(i + 1 < source.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < source.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /**
     * Padding may be left off. A null string, a stray character, text after the padding or a
     * length that cannot come from whole bytes throws Base64DecoderException.
     */
    public static byte[] decode(String s) throws Base64DecoderException
    {
        if (s == null)
            throw new Base64DecoderException("null input");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, count = 0, pad = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            if (c == '=')
            {
                pad++;
                continue;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0 || pad > 0)
                throw new Base64DecoderException("Bad Base64 input character at " + i + ": " + c);
            bits = (bits << 6) | v;
            if (++count % 4 == 0)
            {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
            }
        }
        int rest = count % 4;
        if (rest == 1 || pad > 2 || (pad > 0 && (rest + pad) % 4 != 0))
            throw new Base64DecoderException("Bad Base64 input length");
        if (rest == 2)
            out.write(bits >> 4);
        else if (rest == 3)
        {
            out.write(bits >> 10);
            out.write(bits >> 2);
        }
        return out.toByteArray();
    }
}
