/*
 * Stores a fixed-length run of flag bits, packed into bytes with the most significant bit first,
 * and converts it to and from uppercase hex or a string of binary digits.
 */
package com.zennora.analytics;

// 对一实例的一串bits的读取和操作
public class BitField {

    // 一串bits
    private final byte[] bits;

    /**
     * Reads two hex digits per byte, the first as the high half; for example "A0" gives one byte
     * 0xA0, that is bits 1010 0000.
     */
    public BitField(String hexString) {
        int len = hexString.length();
        bits = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bits[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
    }

    public BitField(int bitCount) {
        // Rounds up to whole bytes: 9 bits need 2 bytes, and 8 bits need 1.
        bits = new byte[(bitCount / 8) + (bitCount % 8 == 0 ? 0 : 1)];
    }

    public void set(int index, boolean bit) {
        // Bit 0 is the top bit of byte 0; for example index 9 lands in byte 1 at offset 6, mask
        // 0x40. An index past the array throws.
        int byteIndex = index / 8;
        int offset = 7 - index % 8;
        byte b = bits[byteIndex];

        if (bit) {
            b = (byte) (b | (1 << offset));
        } else {
            b = (byte) (b & ~(1 << offset));
        }

        bits[byteIndex] = b;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public String toHexString() {
        char[] hexChars = new char[bits.length * 2];
        for ( int j = 0; j < bits.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0-255 before it is split into two hex
            // digits.
            int value = bits[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[value >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public String toString() {
        // Returns null rather than an empty string when the field holds no bytes, as with a bit
        // count of 0.
        if (bits == null || bits.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bits) {
            // Pads each byte to eight digits, so a 9-bit field prints 16 characters, trailing pad
            // bits included.
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            sb.append(s);
        }
        return sb.toString();
    }

}
