package jp.co.nordatra.neptune.nepkamijigenapp.util;

/**
 * Standard Base64 without line breaks, handed on to android.util.Base64.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
