package util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static byte[] concat(byte[] a, byte[] b) {
        // This returns a new array; neither input is changed.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Upper-case hex, two digits a byte, no separators; empty for null.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(byteToHex(b));
            }
        }
        return hex.toString();
    }

    public static String byteToHex(byte b) {
        // The mask drops sign extension, so (byte) 0xAF gives "AF" rather than a negative index.
        return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] });
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0 to 255, and the cast stores 0xFF as -1. A pair that is not hex
            // throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The hex digits as bits, left-padded with zeros to the given count.
     */
    public static String hexToBinary(String hex, int bitCount) {
        // The result is never truncated: ("A", 8) gives "00001010", but more bits than bitCount
        // are all kept.
        StringBuilder bits = new StringBuilder(Integer.toBinaryString(Integer.parseInt(hex, 16)));
        while (bits.length() < bitCount) {
            bits.insert(0, '0');
        }
        return bits.toString();
    }

    public static int toUnsigned(byte b) {
        // (byte) 0xFF becomes 255 instead of -1.
        return b & 0xFF;
    }

    public static byte[] shortToBytes(short value) {
        // Big-endian: 0x1234 gives 12 34.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] subArray(byte[] data, int start, int length) {
        // Past the end the copy is padded with zeros; a start beyond data.length throws.
        return Arrays.copyOfRange(data, start, start + length);
    }

    /**
     * Cuts data into blocks of blockSize bytes; the last one is padded with zeros.
     */
    public static ArrayList<byte[]> splitBlocks(byte[] data, int blockSize) {
        ArrayList<byte[]> blocks = new ArrayList<>();
        // 10 bytes in blocks of 4 give 3 blocks, the last one ending in 2 zero bytes. Empty data
        // gives an empty list.
        for (int start = 0; start < data.length; start += blockSize) {
            blocks.add(subArray(data, start, blockSize));
        }
        return blocks;
    }

    /**
     * Bit n of the bytes, counted from bit 0 of the first byte (bit 8 is bit 0 of the second).
     */
    public static boolean isBitSet(byte[] bytes, int n) {
        // For example, n = 9 reads bit 1 of bytes[1].
        return ((bytes[n / 8] >> (n % 8)) & 0x01) == 1;
    }
}
