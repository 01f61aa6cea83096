/*
 * Offers log-level methods and heap, all with empty bodies, so every call compiles and runs but
 * writes nothing.
 */
package jp.co.nordatra.neptune.nepkamijigenapp.util;

@SuppressWarnings("unused")
public class Logger {
    public static final void v(String tag, String msg) {
    }
    public static final void i(String tag, String msg) {
    }
    public static final void d(String tag, String msg) {
    }
    public static final void w(String tag, String msg) {
    }
    public static final void e(String tag, String msg) {
    }
    public static final void heap(String msg)
    {
    }
}
