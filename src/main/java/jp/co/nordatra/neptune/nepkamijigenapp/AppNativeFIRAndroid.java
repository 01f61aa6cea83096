/*
 * Sends Firebase Analytics events, most of them built from "key:value:type" segments joined by
 * "/", which setDicParam turns into a Bundle. It also keeps a login-retention record in the
 * GoogleAnalytics preferences file. The first launch time is stored once, and each day's first
 * sendEventRetention call compares the last login day with today to extend or restart a streak,
 * logs a user_login_data event and saves the new state. The paying-user overload runs that step
 * first and then reports the saved state with a product ID, while the user ID and the debug flag
 * come from native code.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;
import jp.co.nordatra.neptune.nepkamijigenapp.util.Util;

public class AppNativeFIRAndroid {
    private static final String TAG = AppNativeFIRAndroid.class.getSimpleName();

    private static final String KEY_FIREBASE_ANALYTICS_FIRST_LAUNCH_TIME = "google_analytics_FirstLaunchTime";
    private static final String KEY_FIREBASE_ANALYTICS_EVENT_RETENTION = "google_analytics_event_Retention";
    private static final String KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_LASTDAY = "google_analytics_event_Retention_lastday";
    private static final String KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_PREVDAY = "google_analytics_event_Retention_prevday";
    private static final String KEY_FIREBASE_DEBUGMODE = "debug_mode";

    private static final String SHARED_PREF_NAME_FA = "GoogleAnalytics"; // SharedPreferenceのファイル名
    /**
     * Must stay ascending, since getFormattedPastDaysStr stops at the first entry larger than the
     * day count.
     */
    private static final int[] GA_COND_DAYS = {0, 1, 2, 3, 7, 10, 15, 30, 60, 90};  // 継続日数の条件リスト

    // fir 定数
    public static String kFIRParameterPurchaseName = "purchase_name";

    /**
     * "キー:値:型"を"/"で連結した文字列をBundleに変換する
     * 型は s:文字列 i:整数 d:小数
     * @param keyData
     * @return
     */
    private static Bundle setDicParam( String keyData )
    {
        // 受け取ったパラメータを分割しBundleに保存
        String[] params = keyData.split( "/" );
        // Example: "count:3:i/name:abc:s" gives int count 3 and string name "abc"; an unparsable
        // number makes parseInt or parseDouble throw.
        Bundle bun = new Bundle();
        for( String setting : params )
        {
            // A segment with fewer than three parts throws, a value containing ":" shifts the type
            // field, and a type other than s, i or d is skipped.
            String[] part = setting.split( ":" );
            if( part[ 2 ].equals( "s" ) )
            {
                bun.putString( part[ 0 ], part[ 1 ] );
            }
            else if( part[ 2 ].equals( "i" ) )
            {
                bun.putInt( part[ 0 ], Integer.parseInt( part[ 1 ] ) );
            }
            else if( part[ 2 ].equals( "d" ) )
            {
                bun.putDouble( part[ 0 ], Double.parseDouble( part[ 1 ] ) );
            }
        }

        return bun;
    }

    //------------------------------------------------------
    // Screen名送信
    //------------------------------------------------------
    public static void sendScreenName( final String screenName, final String screenClass )
    {
        // setCurrentScreen is posted to the main activity's UI thread, since Firebase needs that
        // call on the main thread.
        final Activity activity = MainichiComApplication.MainActivity;
        activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                MainichiComApplication.firAnalytics.setCurrentScreen( activity, screenName, screenClass );
            }
        } );

    }

    //------------------------------------------------------
    // ユーザー行動送信
    //------------------------------------------------------
    public static void sendUserBehave( String keyName, String keyData )
    {
        Logger.v(TAG, "AppNativeFIRAndroid::sendUserBehave" );
        // 受け取ったパラメータを分割しBundleに保存
        Bundle bun = setDicParam( keyData );
        MainichiComApplication.firAnalytics.logEvent( keyName, bun );

    }

    //------------------------------------------------------
    // アンケート送信
    //------------------------------------------------------
    public static void sendUserBehaveEnquete( String keyName, String keyData, String comment )
    {
        Logger.v(TAG, "AppNativeFIRAndroid::sendUserBehaveEnquete" );
        Bundle bun = setDicParam( keyData );

        // コメントを分割して comment_01, comment_02 ... として追加
        ArrayList<String> comments = Util.stringSubs( comment, 100 );
        // Example: pieces A, B and C become comment_01, comment_02 and comment_03; an empty result
        // becomes one "EMPTY" piece, so comment_01 is always present.
        if( comments.size() == 0 )
        {
            comments.add( "EMPTY" );
        }
        for( int i = 0; i < comments.size(); i++ )
        {
            bun.putString( String.format( Locale.US, "comment_%02d", i + 1 ), comments.get( i ) );
        }

        MainichiComApplication.firAnalytics.logEvent( keyName, bun );
    }

    //------------------------------------------------------
    // 購入情報送信
    //------------------------------------------------------
    public static void sendPurchaseTransaction(Purchase receipt, String itemName, double price, String currency )
    {
        Bundle bundle = new Bundle();
        bundle.putString( FirebaseAnalytics.Param.CURRENCY, currency );
        // The order ID of the billing purchase serves as the transaction ID.
        bundle.putString( FirebaseAnalytics.Param.TRANSACTION_ID, receipt.getOrderId()  );
        bundle.putDouble( FirebaseAnalytics.Param.VALUE, price );
        bundle.putString( kFIRParameterPurchaseName, itemName );

        // The debug key is added only when native code reports the debug flag.
        if( GetAppDefineFIRAnalyticsDebugModeFlag() )
        {
            // fir アプリ定義		デバッグモード
            bundle.putString( KEY_FIREBASE_DEBUGMODE, "true" );
        }

        // The user ID is read from native code on every call.
        bundle.putString( "user_id", GetUserID() );

        // fir ecommerce_purchase / 購入
        MainichiComApplication.firAnalytics.logEvent( "ecommerce_purchase", bundle );
    }

    //------------------------------------------------------
    // アプリ初回起動時刻セット
    //------------------------------------------------------
    public static void setFirstLaunchTime( long time )
    {
        Logger.v(TAG, String.format( Locale.US, "setFirstLaunchTime( %d )", time ) );
        SharedPreferences spFIR = MainichiComApplication.MainActivity_Context.getSharedPreferences( SHARED_PREF_NAME_FA, Context.MODE_PRIVATE );
        // Formatting with "%s" yields the key unchanged.
        String key = String.format( "%s", KEY_FIREBASE_ANALYTICS_FIRST_LAUNCH_TIME );
        long prevTime = spFIR.getLong( key, -1 );	// 前回時刻取得
        // -1 marks an unset time, so only the first call stores a value and later calls leave it
        // alone.
        if( prevTime != -1 )
        {
            // すでに登録されているので排除する。
            Logger.v(TAG, " already registered FirstLaunchTime." );
            return;
        }
        spFIR.edit().putLong( key, time ).apply();
    }

    //------------------------------------------------------
    // アプリ初回起動時刻を返す
    //------------------------------------------------------
    public static long getFirstLaunchTime()
    {
        Logger.v(TAG, "getFirstLaunchTime" );
        SharedPreferences spFIR = MainichiComApplication.MainActivity_Context.getSharedPreferences( SHARED_PREF_NAME_FA, Context.MODE_PRIVATE );
        // Returns -1 when setFirstLaunchTime has never run; getPastDays turns that into -1, and
        // sendEventRetention then returns -1.
        return spFIR.getLong( KEY_FIREBASE_ANALYTICS_FIRST_LAUNCH_TIME, -1 );
    }

    //------------------------------------------------------
    // 継続ログインイベント送信
    // 本関数は何度も呼ばれうるので、継続ログインイベントが
    // 送信されたかどうかを呼び出し元に通知する為にintを返す
    // (-1:エラー 0:送信なし 1:送信)
    //------------------------------------------------------
    public static int sendEventRetention(long nowMsec,String userid)
    {
        Logger.v(TAG, String.format( Locale.US, "sendEventRetention( %d )", nowMsec ) );

        // 初回起動時刻と今日の日付を比較して経過日数を求める
        long pastDays = getPastDaysFromFirstAppLaunch( nowMsec );
        // Covers both a missing first launch time and a clock set before it.
        if( pastDays < 0 )
        {
            // 初回起動時刻よりも現在時刻のほうが昔ってのは異常値
            Logger.v(TAG, " error: time is before first app launch" );
            return -1;
        }

        // 今日の0:00:00.000を求める
        long nowDayMsec = getDayBeginMsec( nowMsec );
        Logger.v(TAG, String.format( Locale.US, "pastDays: %d nowDayMsec: %d", pastDays, nowDayMsec ) );

        // 最新のログイン時刻を取得
        SharedPreferences spFIR = MainichiComApplication.MainActivity_Context.getSharedPreferences( SHARED_PREF_NAME_FA, Context.MODE_PRIVATE );
        // -1 means no retention event has been saved yet; otherwise this is the streak value saved
        // by the last send.
        int retentionNum = spFIR.getInt(KEY_FIREBASE_ANALYTICS_EVENT_RETENTION,-1);

        long oldDayMsec;
        int prevDays;
        int nextState = 0;

        // Example: a last save yesterday with value 2 gives prevDays 1 and nextState 3; a last
        // save three days ago gives nextState 0, restarting the streak, and so does a last save
        // later than nowMsec, for which getPastDays gives -1.
        if( retentionNum >= 0 )
        {
            // 前回ログイン時刻を取得
            oldDayMsec = spFIR.getLong(KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_LASTDAY,0);

            // 前回登録時刻からの経過日数計算
            prevDays = (int)getPastDays( oldDayMsec,  nowMsec );
            
            // 同日内なら処理なし
            if( prevDays == 0 )
            {
                // A second call on the same calendar day sends nothing and changes nothing.
                return 0;
            }

            // 前日からの継続日数かどうか確認
            nextState = 0;
            if( prevDays == 1 )
            {
                // 次の継続日数へ
                nextState = retentionNum + 1;
            }
        }
        else
        {
            // 継続ログイン状況を取得
            String retentionState = spFIR.getString( String.format( Locale.US, "%s_%d", KEY_FIREBASE_ANALYTICS_EVENT_RETENTION, nowDayMsec ), null );
            // On the first send last_day is today. If a string is stored under the retention key
            // joined with today's start millis, nextState becomes the largest GA_COND_DAYS entry
            // not above pastDays, so 12 days after install gives 10.
            oldDayMsec = nowMsec;

            // 前回の取得状態がnullなら初回
            if (retentionState != null)
            {
                // 経過日数数字取り出し
                nextState = Integer.parseInt( getFormattedPastDaysStr( pastDays ) );
            }
        }

        // ログインイベント送信
        StringBuilder bundleStr = new StringBuilder();

        // 初回起動時刻の書き込み
		Calendar c = getMsecToDateComps( getFirstLaunchTime() );
        // Calendar.MONTH counts from 0, hence the +1. The event reports nextState plus one: a
        // first send gives Retention_0001, the next day Retention_0002, and after a skipped day
        // Retention_0001 again.
        bundleStr.append( String.format( Locale.US, "install_day:%04d%02d%02d:s/",
                c.get( Calendar.YEAR ),
                c.get( Calendar.MONTH ) + 1,
                c.get( Calendar.DATE ) ) );

        // 現在の経過日数
        bundleStr.append( String.format( Locale.US, "retention_login:Retention_%04d:s/", nextState + 1) );
        
        // 最終更新日時
		c = getMsecToDateComps( oldDayMsec );
		// last_day is the previous login time, not this call's.
		bundleStr.append( String.format( Locale.US, "last_day:%04d%02d%02d:s/",
		        c.get( Calendar.YEAR ),
                c.get( Calendar.MONTH ) + 1,
                c.get( Calendar.DATE ) ) );

        // ユーザID
        bundleStr.append( String.format( "user_id:%s:s", userid ) );

        // The debug segment begins with "/" because the user_id segment before it has no trailing
        // separator.
        if( GetAppDefineFIRAnalyticsDebugModeFlag() )
        {
            // fir アプリ定義		デバッグモード
            bundleStr.append( String.format( "/%s:true:s", KEY_FIREBASE_DEBUGMODE ) );
        }

        Logger.v(TAG, String.format( "フォーマット: %s", bundleStr.toString() ) );
        // userid goes into the payload as is, so it must not contain ":" or "/". After the event,
        // apply saves this call's time as LASTDAY and the previous login time as PREVDAY, or
        // today's on a first send.
        sendUserBehave( "user_login_data",bundleStr.toString() );

        // 継続日数の保存
        // 現在時刻を最終ログイン時刻として設定
        // 前日時刻設定（取得、比較に使用する）
        spFIR.edit()
				.putInt(KEY_FIREBASE_ANALYTICS_EVENT_RETENTION, nextState)
                .putLong( KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_LASTDAY, nowMsec )
                .putLong( KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_PREVDAY, oldDayMsec )
                .apply();

        // 1 tells the caller an event was sent; 0 and -1 are returned above.
        return 1;

    }

    //------------------------------------------------------
    // 課金ユーザーイベント送信
    // 継続ログインイベント送信でエラーがあればfalseを返す
    //------------------------------------------------------
    public static boolean sendEventRetention(long nowMsec, String userid, String productid)
    {
        // 課金ユーザー用の経過日数数字を取得する時に継続ログインと同じものを使う
        if( sendEventRetention( nowMsec, userid ) < 0 )
        {
            // Returns false only when the login step failed; after a same-day 0 the paying-user
            // event still goes out.
            return false;
        }

        SharedPreferences spFIR = MainichiComApplication.MainActivity_Context.getSharedPreferences( SHARED_PREF_NAME_FA, Context.MODE_PRIVATE );

        // 課金ユーザーイベント送信
        StringBuilder bundleStr = new StringBuilder();

        // 初回起動時刻の書き込み
        Calendar c = getMsecToDateComps( getFirstLaunchTime() );
        bundleStr.append( String.format( Locale.US, "install_day:%04d%02d%02d:s/",
                c.get( Calendar.YEAR ),
                c.get( Calendar.MONTH ) + 1,
                c.get( Calendar.DATE ) ) );

        // 現在の経過日数
        int retentionNum = spFIR.getInt(KEY_FIREBASE_ANALYTICS_EVENT_RETENTION,0);
        // Reads the state the call above just saved, or the earlier one if it returned 0; the
        // default 0 gives Retention_0001.
        bundleStr.append( String.format( Locale.US, "retention_login:Retention_%04d:s/", retentionNum + 1 ) );

        // 最終更新日時
        long oldDayMsec = spFIR.getLong(KEY_FIREBASE_ANALYTICS_EVENT_RETENTION_PREVDAY,0);
        // PREVDAY is used because after a send LASTDAY holds this call's own time.
        c = getMsecToDateComps( oldDayMsec );
        bundleStr.append( String.format( Locale.US, "last_day:%04d%02d%02d:s/",
                c.get( Calendar.YEAR ),
                c.get( Calendar.MONTH ) + 1,
                c.get( Calendar.DATE ) ) );

        // 商品ID
        bundleStr.append( String.format( "purchase_name:%s:s/", productid ) );

        // ユーザID
        bundleStr.append( String.format( "user_id:%s:s", userid ) );

        if( GetAppDefineFIRAnalyticsDebugModeFlag() )
        {
            // fir アプリ定義		デバッグモード
            bundleStr.append( String.format( "/%s:true:s", KEY_FIREBASE_DEBUGMODE ) );
        }

        Logger.v(TAG, String.format( "フォーマット: %s", bundleStr.toString() ) );
        // Logged as analytics_payinguser; productid, like userid, must not contain ":" or "/".
        sendUserBehave( "analytics_payinguser",bundleStr.toString() );

        return true;
    }

    // fir イベント送信確認用
    public static void testSendLogEvent()
    {
        Logger.v(TAG, "testSendLogEvent" );

        Bundle bundle = new Bundle();
        bundle.putString( FirebaseAnalytics.Param.ITEM_ID, "android_param_ItemID" );
        bundle.putString( FirebaseAnalytics.Param.ITEM_NAME, "android_param_ItemName" );
        bundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE, "android_param_ContentType" );

        // Logs one SELECT_CONTENT event with fixed values, for checking that events arrive.
        MainichiComApplication.firAnalytics.logEvent( FirebaseAnalytics.Event.SELECT_CONTENT, bundle );
    }

    /*
     * 1つのイベントに一変に複数のパラメータを登録する
     */
    public static void testSendEvent1()
    {
        Bundle bun = new Bundle();
        // Puts int 1 under each key from "a" to "z", giving 26 parameters in one event.
        for( int i=0; i <26; i++ )
        {
            char c = (char) ( 'a' + i );
            Logger.v(TAG, "key: " + c );
            bun.putInt( String.valueOf(c), 1 );
        }

        MainichiComApplication.firAnalytics.logEvent( "test_multi_param", bun );

    }

    /*
     * 1つのイベントに対してパラメータを1つずつ登録し、1つずつ送信する
     */
    public static void testSendEvent2()
    {
        // Sends the same 26 keys as separate one-parameter events, 26 events in all.
        for( int i=0; i <26; i++ )
        {
            char c = (char) ( 'a' + i );
            Logger.v(TAG, "key: " + c );
            Bundle bun = new Bundle();
            bun.putInt( String.valueOf(c), 1 );

            MainichiComApplication.firAnalytics.logEvent( "test_single_param", bun );
        }
    }

    private static Calendar getMsecToDateComps(long time)
    {
        // Uses the default time zone, so every day boundary here is a local day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * 指定時刻の日の0:00:00.000を返す
     * @param nowMsec
     * @return
     */
    private static long getDayBeginMsec(long nowMsec)
    {
        Logger.v(TAG, String.format( Locale.US, "getDayBeginMsec( %d )", nowMsec ) );
        // 時刻成分を除去した情報を取得する
        Calendar c = getMsecToDateComps( nowMsec );
        // Clearing the hour, minute, second and millisecond gives local midnight of the same day.
        c.set( Calendar.HOUR_OF_DAY, 0 );
        c.set( Calendar.MINUTE, 0 );
        c.set( Calendar.SECOND, 0 );
        c.set( Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 開始と終了から経過日数取得
     * @param startMsec
     * @param endMsec
     * @return 開始が設定されて無い場合や終了が開始より前の場合は-1、それ以外は経過日数
     */
    private static long getPastDays(long startMsec, long endMsec)
    {
        long pastDays;

        // -1 is the unset first-launch marker passed on from getFirstLaunchTime.
        if( startMsec == -1 )
        {
            pastDays = -1;
        }
        else
        {
            // それぞれの日の0:00:00.000の時刻を求める
            long startDayMsec = getDayBeginMsec( startMsec );
            long endDayMsec = getDayBeginMsec( endMsec );

            // Example: a start at 23:00 and an end at 01:00 the next day give midnights 86400000
            // ms apart, so 1 day is returned although two hours passed.
            pastDays = endDayMsec - startDayMsec;

            // 終了が開始より前なら異常値
            if( endMsec < startMsec )
            {
                // The order check uses the raw times, so an end earlier than the start on the same
                // day also gives -1.
                pastDays = -1;
            }
            else
            {
                // 現在時刻と前回時刻との差を日付にする
                // Rounded, as a day across a daylight saving change lasts 23 or 25 hours.
                pastDays = Math.round( pastDays / (double)(1000 * 60 * 60 * 24) );
            }
        }
        return pastDays;
    }

    private static long getPastDaysFromFirstAppLaunch(long nowMsec)
    {
        Logger.v(TAG, String.format( Locale.US, "getPastDaysFromFirstAppLaunch( %d )", nowMsec ) );
        // Counts calendar days from the first launch to nowMsec, or gives -1 when the time is
        // unset or nowMsec is earlier.
        return getPastDays( getFirstLaunchTime(), nowMsec );
    }

    /**
     * 経過日数タイトル名を返す
     * @param pastDays
     * @return
     */
    private static String getFormattedPastDaysStr(long pastDays)
    {
        Logger.v(TAG, String.format( "getFormattedPastDaysStr( %d )", pastDays ) );
        // Ends as the largest entry not above pastDays: 12 gives 10 and "10", 5 gives 3 and "03",
        // 100 gives 90, and a negative count keeps -1 and gives "-1".
        int retentionNum = -1;
        for( int i = 0, len = GA_COND_DAYS.length ; i < len ; i++ )
        {
            if( pastDays < GA_COND_DAYS[i] )
            {
                break;
            }

            retentionNum = GA_COND_DAYS[i];
        }
        // sendEventRetention parses this back into a number, so "03" becomes nextState 3 and is
        // reported as Retention_0004.
        return String.format("%02d", retentionNum);
    }

    //=== jni ===
    /**
     * user_idを返す
     */
    public static native String GetUserID();
    /**
     * FireBase アプリ定義のログイン解析デバッグモードフラグ
     */
    public static native boolean GetAppDefineFIRAnalyticsDebugModeFlag();
}
