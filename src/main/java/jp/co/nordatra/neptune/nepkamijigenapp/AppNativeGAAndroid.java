/*
 * Sends Google Analytics screen views, events and purchase transactions through static entry
 * points that all share one lazily built Tracker. getTracker builds that tracker on first use from
 * the Application of MainichiComApplication.MainActivity, so that activity must be set before any
 * send. Purchase events take their category and action from two native methods.
 * AndroidNativeDispatch pushes hits queued on the device out at once.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.os.Build;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

//--------------------------------------------------------------------------------------------
public class AppNativeGAAndroid extends Cocos2dxActivity
//--------------------------------------------------------------------------------------------
{
	private static final String TAG = AppNativeGAAndroid.class.getSimpleName();

	private static Cocos2dxActivity  _gMyActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_gMyActivity = this;
	}

	// get Tracker
	public static Tracker mTracker = null;
	/**
	 * Synchronized so that two threads calling here first build only one tracker; every later call
	 * returns the cached instance.
	 */
	static synchronized Tracker getTracker()
	{
		Logger.v(TAG, "getTracker");
		if (mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(MainichiComApplication.MainActivity.getApplication());
			// The analytics debug flag picks the test tracker config over the live one, and the
			// choice is made once for the life of the process.
			if (AppNativeAndroid.GetAppDefineAnalyticsDebugModeFlag())
				mTracker = analytics.newTracker(R.xml.ga_tracker_test);
			else
				mTracker = analytics.newTracker(R.xml.ga_tracker);

			// Set once at creation, so advertising ID collection applies to every hit this tracker
			// sends.
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}

	/**
	 * Builds the tracker ahead of time; the send methods reuse it.
	 */
	public static void AndroidNativeSetup()
	{
		Logger.v(TAG, "AndroidNativeSetup");

		getTracker();
	}

	public static void AndroidNativeSendScreenName(String screenName)
	{
		Logger.v(TAG, String.format("AndroidNativeSendScreenName( %s )", screenName));

		Tracker tracker = getTracker();
		// The screen name stays set on the tracker, so later hits from it carry this name until it
		// is set again.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void AndroidNativeSendEvent(String category, String action, String label)
	{
		Logger.v(TAG, String.format("AndroidNativeSendEvent( %s, %s, %s )", category, action, label));

		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}

	public static void AndroidNativeSendEvent(String category, String action, String label, int value)
	{
		Logger.v(TAG, String.format("AndroidNativeSendEvent( %s, %s, %s )", category, action, label));

		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

	/**
	 * Price feeds both the transaction revenue and the single product's price, with tax and
	 * shipping at zero. For example, price 480 and currency "JPY" give revenue 480, one unit at
	 * 480, and "JPY" sent in the "&cu" currency parameter.
	 */
	public static void AndroidNativeSendPurchaseTransaction(Purchase purchase, String purchaseName, int price, String priceCurrencyCode)
	{
		Logger.v(TAG, String.format("AndroidNativeSendPurchaseTransaction( purchase, %s, %d, %s )", purchaseName, price, priceCurrencyCode));

		String productID = purchase.getSku();

		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
				.setTransactionId(purchase.getOrderId())
				.setTransactionAffiliation("Google Play")
				.setTransactionRevenue(price)
				.setTransactionTax(0.0)
				.setTransactionShipping(0.0);

		Product product = new Product()
				.setId(productID)
				.setName(purchaseName)
				.setCategory("In-App Billing")
				.setPrice(price)
				.setQuantity(1);

		// Category and action come from native code; the label is the purchase name itself.
		String category = GetNowBaseCharaName();
		String action = GetPurchaseActionName(purchaseName);
		String label = purchaseName;

		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setProductAction(productAction)
				.addProduct(product)
				.set("&cu", priceCurrencyCode)
				.build());
	}

	public static void AndroidNativeDispatch()
	{
		Logger.v(TAG, String.format("AndroidNativeDispatch"));

		// Dispatches through the GoogleAnalytics instance rather than the tracker, so it does not
		// build the tracker first.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(MainichiComApplication.MainActivity.getApplication());
		analytics.dispatchLocalHits();
	}

	/**
	 * Sends three events under one category: a combined one with action app_launch, then the model
	 * and the OS release each alone. For model "X1" on release "13", the first label is
	 * "DeviceInfo{ Device: X1 / OS: Android 13 }".
	 */
	public static void AndroidNativeSendEvent_DeviceInfo(String category)
	{
		Logger.v(TAG, String.format("AndroidNativeSendEvent_DeviceInfo( %s )", category));

		String label;

		label = String.format("DeviceInfo{ Device: %s / OS: Android %s }", Build.MODEL, Build.VERSION.RELEASE);
		AndroidNativeSendEvent(category, "app_launch", label);

		label = String.format("Device: %s", Build.MODEL);
		AndroidNativeSendEvent(category, "device_model", label);

		label = String.format("OS: Android %s", Build.VERSION.RELEASE);
		AndroidNativeSendEvent(category, "os_version_android", label);
	}

	/**
	 * Both are implemented in native code and bound through JNI.
	 */
	public static native String GetNowBaseCharaName();
	public static native String GetPurchaseActionName(String purchaseName);
}
