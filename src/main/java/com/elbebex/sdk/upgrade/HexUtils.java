/*
 * Converts byte arrays to uppercase hexadecimal text, either as a flat string or as a multi-line
 * dump. bytesToHex maps each byte to two characters through HEX_DIGITS. hexDump uses the same
 * table per byte and prints 16 bytes per row, with a printable-text column after each row. Each
 * row starts with its offset, formatted by toHexString, which splits the int into four big-endian
 * bytes and reuses bytesToHex.
 */
package com.elbebex.sdk.upgrade;

/**
 * <ul>
 * <li>{@code byte[]} 转 16 进制的 {@link java.lang.String}
 * </ul>
 */
public final class HexUtils {

    /**
     * The index is a nibble value from 0 to 15, so the table maps it straight to its uppercase hex
     * digit.
     */
    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 格式化 byte[] 看起来像 hexdump 中的输出
     *
     * @param bytes 需要显示的数据
     * @return hexdump 格式的字符串
     */
    public static String hexDump(byte[] bytes) {
        if (bytes == null)
            return "null";

        byte[] array = bytes;
        int offset = 0, size = bytes.length;

        StringBuilder sb = new StringBuilder();

        // Bytes per row. The line buffer keeps the current row so its text form can be appended
        // after the hex column.
        int n = 16;
        byte[] line = new byte[n];
        int lineIndex = 0;

        sb.append("\n0x");
        sb.append(toHexString(offset));

        for (int i = offset; i < offset + size; i++) {
            // A finished row is printed only when the next byte arrives, so the final row, full or
            // partial, is left to the tail block after the loop.
            if (lineIndex == n) {
                sb.append(" ");
                for (int j = 0; j < n; j++) {
                    // Bytes strictly between space and '~' print as themselves; every other byte
                    // becomes '.'.
                    if (line[j] > ' ' && line[j] < '~') {
                        sb.append(new String(line, j, 1));
                    } else {
                        sb.append(".");
                    }
                }

                sb.append("\n0x");
                sb.append(toHexString(i));
                lineIndex = 0;
            }

            byte b = array[i];
            sb.append(" ");
            // The & 0x0F mask drops the sign bits that >>> keeps after the byte is widened to int.
            // For example, 0xAB (-85) gives index 10, which is 'A'.
            sb.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);

            line[lineIndex++] = b;
        }

        if (lineIndex != 0) {
            // Pads the missing hex columns at three characters each (a space plus two digits),
            // plus one separator space. For example, 5 leftover bytes give 11*3+1 = 34 spaces.
            int count = (n - lineIndex) * 3;
            count++;
            for (int i = 0; i < count; i++) {
                sb.append(" ");
            }
            for (int i = 0; i < lineIndex; i++) {
                if (line[i] > ' ' && line[i] < '~') {
                    sb.append(new String(line, i, 1));
                } else {
                    sb.append(".");
                }
            }
        }

        return sb.toString();
    }

    /**
     * 将 {@code byte[]} 转成 16 进制的 {@link java.lang.String}
     *
     * @param bytes 需要转换的 {@code byte[]}
     * @return 16 进制的 {@link java.lang.String}
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";

        byte[] array = bytes;
        int offset = 0, size = bytes.length;

        // Two characters per byte, so an empty array gives an empty string.
        char[] out = new char[size * 2];
        int n = offset + size;
        for (int i = offset, j = 0; i < n; i++) {
            int b = array[i];
            out[j++] = HEX_DIGITS[(b >>> 4) & 0x0f];
            out[j++] = HEX_DIGITS[b & 0x0f];
        }
        return new String(out);
    }

    /**
     * 格式化 {@code int} 输出 {@link java.lang.String}
     *
     * @param value 需要显示的数据
     * @return 格式化后的 {@link java.lang.String} 类型
     */
    private static String toHexString(int value) {
        byte[] buffer = new byte[4];
        // Big-endian order puts the top byte in buffer[0], so an offset of 16 prints as 00000010.
        buffer[3] = (byte) (value & 0xff);
        buffer[2] = (byte) (value >> 8 & 0xff);
        buffer[1] = (byte) (value >> 16 & 0xff);
        buffer[0] = (byte) (value >> 24 & 0xff);

        return bytesToHex(buffer);
    }
}
