package com.newland.rkl.utils;

import java.util.Arrays;

/**
 * 字节处理工具类
 */
public class ByteUtils {

    
    /**
     * Indexed by unsigned byte value (0..255). The high table holds the character for i >>> 4 and
     * the low table the one for i & 0xf.
     */
    private static final byte[] hexHighNibbleChars;
    private static final byte[] hexLowNibbleChars;
    
    static {
        byte[] asciiTable = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41,
                0x42, 0x43, 0x44, 0x45, 0x46};
        byte[] highChars        = new byte[256];
        byte[] lowChars         = new byte[256];
        for (int i = 0; i < 256; ++i) {
            highChars[i] = asciiTable[i >>> 4];
            lowChars[i]  = asciiTable[i & 0xf];
        }
        hexHighNibbleChars = highChars;
        hexLowNibbleChars  = lowChars;
    }
    
    public static final String[] hexStrings = new String[256];
    static {
        // carr is signed for i >= 128, so the shift sign-extends. The & 0x0f keeps only the wanted
        // nibble. Example: i = 0xAB gives "AB".
        for (int i = 0; i < 256; i++) {
            StringBuilder sb  = new StringBuilder(2);
            byte carr = (byte)i;
            int high = Character.forDigit( (carr >> 4) & 0x0f, 16 );
            int low = Character.forDigit( carr & 0x0f, 16 );
            sb.append( Character.toUpperCase((char)high) );
            sb.append( Character.toUpperCase((char)low) );
            hexStrings[i] = sb.toString();
        }
    }
    
    /**
     * 获得byte[]的HEX字符表示，英文字母大写
     *
     * @param arr byte[]
     * @return hex string
     */
    public static String hexString(byte[] arr){
        
        // Null and empty input both give "" rather than null.
        if ( arr == null || arr.length == 0 ){
            return "";
        }
        
        StringBuilder sb = new StringBuilder( arr.length * 2 );
        
        for ( byte c: arr ) {
            // The & 0xff turns a negative byte into index 128..255 instead of a negative index.
            sb.append( hexStrings[c&0xff] );
        }
    
        return sb.toString();
    }
    
    /**
     * 获取bcd码表示的字符串
     *
     * @param bytes       byte数组
     * @param offset      起始位置
     * @param digitNumber bcd码字符数
     * @param hasHeadZero 是否存在首字符0
     * @return String bcd码转换结果
     */
    public static String bcd2str(byte[] bytes, int offset, int digitNumber, boolean hasHeadZero) {
        // Invalid or empty input gives "". A range that runs past the end is not rejected; it is
        // cut short below.
        if (bytes == null || bytes.length == 0 || digitNumber <= 0 || offset >= bytes.length
                || offset < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(digitNumber);
        int startPos = 0;
        // With an odd digit count and a leading pad nibble, that first nibble is skipped. Example:
        // {0x01, 0x23}, 3 digits, hasHeadZero true gives "123".
        if ((digitNumber & 0x01) == 1 && hasHeadZero) {
            startPos = 1;
        }
        for (int i = startPos; i < digitNumber + startPos; i++) {
            int shift = 0;
            // Even digit positions take the high nibble and odd positions the low one. The mask
            // removes the sign extension from the shift.
            if ((i & 0x01) != 1) {
                shift = 4;
            }
            int pos = offset + (i >> 1);
            // Stops at the array end, so the result can be shorter than digitNumber.
            if (pos >= bytes.length) {
                break;
            }
            char bcdChar = (char) ((bytes[pos] >> shift) & 0x0f);
            bcdChar = Character.forDigit(bcdChar, 16);
            // Nibble 0xD is shown as '='. Other nibbles above 9 become uppercase letters.
            if (bcdChar == 'd') {
                bcdChar = '=';
            }
            sb.append(Character.toUpperCase(bcdChar));
        }
        return sb.toString();
    }

    /**
     * Returns a String consisting of hex-dumps of the bytes from offset to offset+limit-1
     *
     * @param bytes  byte数组
     * @param offset 起始位置
     * @param limit  size
     * @return String 字节数组表示的字符串结果
     */
    public static String getHexDump(byte[] bytes, int offset, int limit) {
        // Gives two characters per byte, separated by single spaces, with none leading or
        // trailing. limit is cut to the array end.
        if (bytes == null || bytes.length == 0 || limit <= 0 || offset >= bytes.length
                || offset < 0) {
            return "";
        }
        StringBuffer resultSb = new StringBuffer();
        int uint = bytes[offset] & 0xFF;
        resultSb.append((char) hexHighNibbleChars[uint]);
        resultSb.append((char) hexLowNibbleChars[uint]);
        for (int i = offset + 1; i < bytes.length && i - offset < limit; i++) {
            resultSb.append(' ');
            uint = bytes[i] & 0xFF;
            resultSb.append((char) hexHighNibbleChars[uint]);
            resultSb.append((char) hexLowNibbleChars[uint]);
        }
        return resultSb.toString();
    }

    /**
     * 转换为16进制数据
     *
     * @param bytes 字节数组
     * @return String 十六进制结果
     */
    public static String getHexDump(byte[] bytes) {
        // bytes must not be null; this reads bytes.length before the null check in the
        // three-argument form.
        return getHexDump(bytes, 0, bytes.length);
    }


    /**
     * 根据16进制字符返回字节数组
     *
     * @param hexStr 十六进制字符串
     * @return byte 字节数组
     */
    public static byte [] hex2byte( String hexStr ) {

        // Null or empty input gives null, not an empty array.
        if ( hexStr == null || hexStr.isEmpty() ) {
            return null;
        }

        if ( hexStr.length() %2 == 0 ) {
            byte [] hex = hexStr.getBytes();
            return hexAsciiToBytes( hex, 0, hexStr.length()>>1 );
        }
        // An odd length gets a '0' prepended. Example: "ABC" gives {0x0A, (byte) 0xBC}.
        return hex2byte( "0"+hexStr );
    }
    
    /**
     * 将Ascii：0x30-0x39,0x41-0x46,0x61-0x66 转换为十六进制数据
     *
     * @param bytes  待处理字节数组
     * @param offset 起始索引
     * @param length 待处理字节数组有效数据长度
     * @return byte[] 处理结果数组
     */
    private static byte[] hexAsciiToBytes(byte[] bytes, int offset, int length) {
        // length is the output byte count, so 2 * length characters are read. buf starts at zero,
        // and the high then low nibble are ORed into it.
        byte[] buf = new byte[length];
        
        for (int i = 0; i < (length << 1); i++) {
            int shift = 4;
            if (i % 2 == 1) {
                shift = 0;
            }
            buf[i >> 1] = (byte) (buf[i >> 1] | (Character.digit((char) bytes[offset + i], 16) << shift));
        }
        return buf;
    
    }
    
    /**
     * 由16进制Hext String 字符串转成二进制数组
     * @param hexString 16进制Hext String 字符串
     * @return byte[] 二进制数组
     */
    public static byte[] fromString(String hexString) {
        if (hexString != null) {
            // Spaces are removed first, so dump-style input like "0A FF" gives {0x0A, (byte)
            // 0xFF}. Null or an odd length after stripping throws IllegalArgumentException. A
            // non-hex pair throws NumberFormatException.
            hexString = hexString.replace(" ", "");
            if (hexString.length() % 2 == 0) {
                byte[] b = new byte[hexString.length() / 2];
                for (int index = 0, i = 0; i < hexString.length(); i = i + 2, index++) {
                    b[index] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
                }
                return b;
            }
            throw new IllegalArgumentException("Hex binary needs to be even-length :" + hexString);
        }
        throw new IllegalArgumentException("Argument can't be null");
    }
    


    /**
     * 将一个整型转换为字节数组，长度固定为4字节
     *
     * @param i 待转换的整型数据
     * @return byte[] 转换结果数组
     */
    public static byte[] toByteArray(int i) {
        // Big-endian. Example: 0x01020304 gives {1, 2, 3, 4}. Negative values keep their
        // two's-complement bits.
        byte[] b = new byte[4];
        b[0] = (byte) (i >> 24);
        b[1] = (byte) (i >> 16);
        b[2] = (byte) (i >> 8);
        b[3] = (byte) (i);
        return b;
    }

    /**
     * Converts a byte array of no more than 4 bytes length to an integer
     *
     * @param byteArray an array of {@link byte} elements to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the array is null or its length is not between 1 and 4
     */
    public static int byteArrayToInt(byte[] byteArray) {
        if (byteArray != null) {
            return byteArrayToInt(byteArray, 0, byteArray.length);
        }
        throw new IllegalArgumentException("Parameter 'byteArray' cannot be null");
    }

    /**
     * Converts a byte array of no more than 4 bytes length between
     * two specified positions to an integer
     *
     * @param byteArray the array to be converted
     * @param startPos  start position (inclusive) to be transformed
     * @param length    length
     * @return the converted value
     * @throws IllegalArgumentException if the array is null, the length is not between 1 and 4,
     *                                  or the range lies outside the array
     */
    public static int byteArrayToInt(byte[] byteArray, int startPos, int length) {
        if (byteArray != null) {
            if (length <= 0 || length > 4) {
                throw new IllegalArgumentException(
                        "Length must be between 1 and 4. Length = " + length);
            }
            if (startPos < 0 || byteArray.length < startPos + length) {
                throw new IllegalArgumentException("Length or startPos not valid");
            }
            int totalStoredValue = 0;
            int shiftIndex = 0;
            for (int i = 0; i < length; ++i) {
                shiftIndex = length - i - 1;
                // Big-endian, with each byte masked to unsigned. Example: {0x01, 0x00} gives 256.
                // Four bytes with the top bit set give a negative int; shorter inputs never do.
                totalStoredValue += (byteArray[startPos + i] & 0xFF) << (shiftIndex * 8);
            }
            return totalStoredValue;
        }
        throw new IllegalArgumentException("Parameter 'byteArray' cannot be null");
    }

    /**
     * 数组合并
     *
     * @param first 参数1
     * @param second 参数2
     * @return 合并后数组
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // first comes before second in the result. A null for either array throws
        // NullPointerException.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
