/*
 * Turns a byte array into uppercase hexadecimal text with Guava's base16 encoding.
 */
package identity.codec;

import com.google.common.io.BaseEncoding;

/**
 * Hexadecimal text of bytes.
 */
public class Base16Coder {

    public static String encodeBytes(final byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }
}
