/*
 * Loads asset files from the root of the app's assets by base name, trying candidate extensions in
 * a fixed order and passing .bin files through Cipher.decryption; it also splits strings into
 * fixed-length pieces and reports whether the keyguard is locked. searchVoiceFile fills a
 * caller-owned SearchFileResult and returns whether a candidate existed, while
 * readTextFileToStrings returns the decoded text as lines.
 */
package jp.co.nordatra.neptune.nepkamijigenapp.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {
    private static final String TAG = "Util";

    public static class SearchFileResult{
        public byte[] bytes = null;
        public String ext = null;
    }
    public static boolean searchVoiceFile(AssetManager assetManager, String fileName, SearchFileResult rslt){
        // Pairs of extension and flag, tried in this order; flag "1" means the bytes go through
        // Cipher.decryption, so a .bin file wins over an .ogg or .wav of the same name.
        String exts[] = {
                "bin", "1",
                "ogg", "0",
                "wav", "0"
        };
        List<String> files = null;
        try {
            // Only the assets root is listed; if listing fails, files stays null, no candidate
            // matches and the method returns false.
            files = Arrays.asList(assetManager.list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        for(int i = 0; i < exts.length; i += 2){
            String focusFile = fileName + "." + exts[i];
            if(files != null && files.contains(focusFile)){
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = assetManager.open(focusFile);
                    byte[] buffer = new byte[1024*32];
                    while (true) {
                        int len = is.read(buffer, 0, buffer.length);
                        if (len == -1) {
                            break;
                        }
                        buf.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Read errors are only printed; the bytes read so far are still returned as a
                    // match.
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // デコード
                if(exts[i+1].equals("1")) {
                    // A .bin asset under nine bytes, such as an empty one, makes decryption throw.
                    rslt.bytes = Cipher.decryption(buf.toByteArray());
                }else{
                    rslt.bytes = buf.toByteArray();
                }
                rslt.ext = exts[i];
                return true;
            }
        }
        return false;
    }
    /**
     * Tries name.bin, decoding it, then name.txt, and returns null when neither is in the assets
     * root.
     */
    public static String[] readTextFileToStrings(AssetManager assetManager, String fileName){
        String exts[] = {
                "bin", "txt"
        };
        List<String> files = null;
        try {
            files = Arrays.asList(assetManager.list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        for(int i = 0; i < exts.length; i++){
            String focusFile = fileName + "." + exts[i];
            if(files != null && files.contains(focusFile)){
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = assetManager.open(focusFile);
                    byte[] buffer = new byte[1024*32];
                    while (true) {
                        int len = is.read(buffer, 0, buffer.length);
                        if (len == -1) {
                            break;
                        }
                        buf.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // デコード
                if(exts[i].equals("bin")) {
                    bytes = Cipher.decryption(buf.toByteArray());
                }else{
                    bytes = buf.toByteArray();
                }
                break;
            }
        }
        if(bytes == null)return null;
        // Uses the default charset; split drops trailing empty lines and keeps carriage returns,
        // so "a\r\nb\n" yields "a\r" and "b".
        return (new String(bytes)).split("\n");
    }
    /**
     * Cuts src into consecutive pieces of div_len chars, the last one possibly shorter; e.g.
     * "abcdefg" with 3 gives abc, def, g, and an empty src gives an empty list.
     */
    public static ArrayList<String> stringSubs(String src, int div_len){
        ArrayList<String> rslt = new ArrayList<>();
        rslt.clear();
        int start = 0;
        int len = src.length();
        while (start < len){
            // div_len must be at least 1: with 0, start never advances and the loop does not end,
            // and a negative value makes substring throw.
            int div_len_tmp = (len - start > div_len) ? div_len : len - start;
            rslt.add(src.substring(start, start + div_len_tmp));
            start += div_len_tmp;
        }
        return rslt;
    }
    public static boolean isLockScreen(Activity activity)
    {
        // Returns true only when the keyguard service exists and reports the screen as locked; a
        // null activity gives false.
        if(null == activity)return false;

        KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
        if(km != null && km.isKeyguardLocked()) {
            return true;
        }
        return false;
    }
}
