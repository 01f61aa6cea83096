/*
 * Static helpers for strings, random numbers, display metrics, URLs and hit-testing. They share
 * one Context saved by setContext and one Random. getStringFromXml(int), the display and density
 * getters, px2dip and getStatusBarHeight() read that Context, so setContext must be called first.
 * getStatusBarHeight() also casts it to Activity, so for that method it must be an Activity.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Window;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/*
	関数の説明：
		void setContext(Context ctx)						コンテキストを保存（他の関数を使う前に一回だけ呼び出すこと）


		改行文字を"\r\n"にして行数を調べる場合：
			int cnt = getLineCount(val);
			↓
			int cnt = getLineCount(val, "\r\n");


*/


public class KrLib {
	private static Context context;
	private static Random rand = new Random();

	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Replaces the extension only when the name ends with "." + exts. For example, ("a.txt",
	 * "txt", "dat") gives "a.dat", and "a.png" comes back unchanged.
	 */
	public static String changeExtension(String file, String exts, String new_ext) {
		if (file.endsWith("." + exts))
			file = file.substring(0, file.lastIndexOf('.') + 1) + new_ext;

		return file;
	}

	public static String convertToString(byte[] bytes) {
		return convertToString(bytes, 0, bytes.length);
	}

	/**
	 * Decodes as UTF-8 and returns null instead of throwing when decoding fails, for example on
	 * bad offsets.
	 */
	public static String convertToString(byte[] bytes, int offset, int length) {
		String val = null;

		try {
			val = new String(bytes, offset, length, "UTF-8");
		} catch (Exception e) {
		}

		return val;
	}

	/**
	 * Returns null for an unknown charset name or a bad range, because all exceptions are
	 * swallowed.
	 */
	public static String convertToString(byte[] bytes, int offset, int length, String charsetName) {
		String val = null;

		try {
			val = new String(bytes, offset, length, charsetName);
		} catch (Exception e) {
		}

		return val;
	}

	public static int getLineCount(String val) {
		return getLineCount(val, "\r\n");
	}

	/**
	 * Counts separator occurrences without overlap, not lines. "a\r\nb\r\n" gives 2, while
	 * "a\r\nb" gives 1 because the unterminated last line is not counted.
	 */
	public static int getLineCount(String val, String ln) {
		int cnt = 0;

		for (int i = val.indexOf(ln, 0); i >= 0; i = val.indexOf(ln, i + ln.length()))
			cnt++;

		return cnt;
	}

	public static String getStringFromXml(int res) {
		return getStringFromXml(context, res);
	}

	public static void setRandomSeed(long seed)
	{
		rand.setSeed(seed);
	}

	/**
	 * The range is inclusive at both ends. With (1, 6), nextInt(6) yields 0..5, so the result is
	 * 1..6. If max < min, the bound is at most 0 and nextInt throws IllegalArgumentException.
	 */
	public static int getRandom(int min, int max)
	{
		return min + rand.nextInt(max - min + 1);
	}

	public static String getStringFromXml(Context context, int res) {
		return context.getResources().getText(res).toString();
	}

	public static int getDisplayWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * @return フォントのスケール係数(scaledDensity)
	 */
	public static float getScaledDensity()
	{
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static int px2dip(int val)
	{
		// Adding 0.5 before truncation rounds to the nearest value. For example, 301 px at density
		// 2.0 gives 150.5 + 0.5 = 151.0, so the result is 151.
		return (int) (val / context.getResources().getDisplayMetrics().density + 0.5f);	// 四捨五入
	}

	public static int getStatusBarHeight()
	{
		return getStatusBarHeight((Activity) context);
	}

	/**
	 * Subtracts the visible frame height from the full display height. For example, 1920 - (1920 -
	 * 72) = 72. The result is only meaningful once the decor view has been laid out.
	 */
	@SuppressWarnings("deprecation")
	public static int getStatusBarHeight(Activity activity)
	{
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		Rect rectgle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		return (dm.heightPixels - (rectgle.bottom - rectgle.top));
	}

	public static String getBaseUrl(String baseUrl) 
	{
		try {
			URL url = new URL(baseUrl);
			return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static int browseUrl(Context context, String url) 
	{
		Uri uri = Uri.parse(url);
		// startActivity throws ActivityNotFoundException when no app can view the URI. Otherwise
		// the method always returns 0.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return 0;
	}

	public static boolean pointInRect(float pt_x, float pt_y, float rc_x, float rc_y, float rc_w, float rc_h)
	{
		// All four edges count as inside, so a point exactly on the right or bottom border returns
		// true.
		if (rc_x <= pt_x && pt_x <= rc_x + rc_w && rc_y <= pt_y && pt_y <= rc_y + rc_h)
			return true;
		else
			return false;
	}
}
