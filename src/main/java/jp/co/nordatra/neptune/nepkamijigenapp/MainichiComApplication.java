/*
 * Application class holding process-wide static state. It keeps main-activity references (set once
 * by initMainActivity), five parallel voice slots, an accelerometer helper and the analytics
 * handle. MultiDex is installed while the base context is attached, and lifecycle callbacks are
 * registered in onCreate.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.Visualizer;
import android.os.Handler;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class MainichiComApplication extends MultiDexApplication {

    public static final int REQ_CODE_RET_REQUEST_MAIN_SCENE      = 210;
    public static final int REQ_CODE_RET_REQUEST_MANAGE_OVERLAY  = 211;

    public static Activity        MainActivity;
    public static Handler         MainActivity_Handler;
    public static Context         MainActivity_Context;

    /**
     * The four Voice_ arrays run in parallel with five slots each, and one index refers to the
     * same voice in all of them.
     */
    public static MyMediaPlayer[] Voice_Player      = {null,null,null,null,null};
    public static File[]          Voice_File        = {null,null,null,null,null};
    public static Visualizer[]    Voice_Visualizer  = {null,null,null,null,null};
    public static float[]         Voice_DbPeek      = {0.0f,0.0f,0.0f,0.0f,0.0f};

    public static AccelHelper     accelHelper;

    public static FirebaseAnalytics firAnalytics = null;

    /**
     * The first call wins, and later activities are ignored even if the first one has gone. new
     * Handler() binds to the calling thread's looper, so this must be called on a thread that has
     * a looper, such as the main thread.
     */
    public static void initMainActivity(Activity activity) {
        if(null != MainActivity){
            return; //既に設定済み
        }
        MainActivity         = activity;
        MainActivity_Handler = new Handler();
        // Stores the application context, not the activity itself, so holders of
        // MainActivity_Context do not keep an activity alive.
        MainActivity_Context =activity.getApplicationContext();// アクティビティに紐づいたアプリ用コンテキストの参照形
    }

    /**
     * アプリ起動時に呼ばれる
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex before the base context is attached, so classes in secondary dex files
        // load before any further startup.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

}
