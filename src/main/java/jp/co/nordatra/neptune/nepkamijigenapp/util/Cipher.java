/*
 * XORs every byte with one random key from 1 to 255, then appends eight padding bytes plus the
 * key, which decryption reads back from the last byte.
 */
package jp.co.nordatra.neptune.nepkamijigenapp.util;

import java.util.Random;

public class Cipher {
    public static final int EXT_BYTE_LEN = 8;
    public static byte[] encryption(byte[] bytes){
        if( bytes == null )return null;
        byte[] retBytes = new byte[bytes.length + EXT_BYTE_LEN + 1];
        Random rand = new Random();
        // The key is 1..255 and never zero; e.g. {0x41} with key 3 becomes 0x42, then eight 0x03
        // bytes, then 0x03.
        int val = rand.nextInt(255) + 1;
        for (int i = 0; i < bytes.length; i++) {
            retBytes[i] = (byte) (bytes[i] ^ val);
        }
        for (int i =  0; i < EXT_BYTE_LEN; i++) {
            retBytes[bytes.length + i] = (byte)('\0' ^ val);
        }
        retBytes[retBytes.length - 1] = (byte)val;
        return retBytes;
    }
    public static byte[] decryption(byte[] bytes)
    {
        if( bytes == null )return null;
        // Inputs shorter than nine bytes make this size negative and throw.
        byte[] retBytes = new byte[bytes.length - EXT_BYTE_LEN - 1];
        byte key = bytes[bytes.length - 1];
        for( int i = 0; i < retBytes.length; i++ )
        {
            retBytes[i] = (byte)(bytes[i] ^ key);
        }

        return retBytes;
    }
}
