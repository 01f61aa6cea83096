/*
 * Fetches network time for native game code on background threads and reports each result back
 * through a native callback. connect_GetNTPTime checks connectivity, then starts a
 * GetNTPTimeThread in the slot chosen by sec. That thread tries a fixed list of servers in order
 * and calls onGetNTPTimeCallback with result 0 and the time, or with -1. cancel_NTPTime marks a
 * slot's thread as cancelled and empties the slot so its result is dropped. The slot array is
 * static and shared by all callers.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.os.Bundle;
import android.os.SystemClock;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

// 外部呼び出しクラス
public class AppNativeNTPAndroid extends org.cocos2dx.lib.Cocos2dxActivity {
    /**
     * Number of request slots, so sec must lie in 0..15 to start or cancel a request.
     */
    private static final int NTP_MAX = 16;
    private static final String TAG = "AppNativeNTPAndroid";

    private static Cocos2dxActivity _gMyActivity;

    ///////////////////////////////////////////////////////////////////////////
    //  Callback function from Cocos2d
    ///////////////////////////////////////////////////////////////////////////
    static private native void onGetNTPTimeCallback(int result, long ntpTime, int sec, int tagId);

    ///////////////////////////////////////////////////////////////////////////
    //  Life Cycle Method
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _gMyActivity = this;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  NTP Time
    ///////////////////////////////////////////////////////////////////////////
    public static void connect_GetNTPTime(int sec, int tagId) {
        Logger.v( TAG, "connect_GetNTPTime" );
        // Without a connection no thread starts, and the native side gets result -1 at once, with
        // sec and tagId echoed back.
        if( AppNativeAndroid.AndroidNativeIsNetworkConnected() ) {
            String[] host_list = { "time.google.com", "ntp.jst.mfeed.ad.jp", "s2csntp.miz.nao.ac.jp", "pool.ntp.org", "ntp.nict.jp" };
            // A sec outside 0..15 is ignored silently, with no thread and no callback. Starting a
            // slot that already holds a thread overwrites the reference, so cancel_NTPTime can
            // then reach only the newest thread.
            if( sec >= 0 && sec < _getNTPTimeThreads.length ) {
                _getNTPTimeThreads[sec] = new GetNTPTimeThread( sec, tagId );
                _getNTPTimeThreads[sec]._ntpServerNames = host_list;
                _getNTPTimeThreads[sec].start();
            }
        }
        else {
            onGetNTPTimeCallback(-1, 0, sec, tagId);
        }
    }

    public static void cancel_NTPTime(int sec) {
        // Cancelling does not stop requests already in progress. The thread finishes its loop but
        // skips the callback, and clearing the slot lets a later connect_GetNTPTime reuse it.
        if( sec >= 0 && sec < _getNTPTimeThreads.length && _getNTPTimeThreads[sec] != null ) {
            _getNTPTimeThreads[sec].cancel();
            _getNTPTimeThreads[sec] = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  NTP Time Thread
    ///////////////////////////////////////////////////////////////////////////
    private static class GetNTPTimeThread extends Thread {
        public String[] _ntpServerNames;
        private SntpClient _sntpClient;
        private int _id;
        /**
         * Timeout in milliseconds passed to each server request separately, not to the whole loop
         * over servers.
         */
        private final int GET_NTP_TIMEOUT = 10000;
        private int _tag;
        // キャンセルフラグ
        private volatile boolean _cancelFlag;
        public GetNTPTimeThread(int id, int tag) {
            _id = id;
            _tag = tag;
            _cancelFlag = false;
        }

        public void run() {
            Logger.v( TAG, "GetNTPTimeThread.run" );
            int iRet = 0;     // 処理結果
            long ntpTime = 0; // 取得時間
            // 複数サーバー処理
            for (int i = 0; i < _ntpServerNames.length; i++) {
                // サーバー名取得
                String serverName = _ntpServerNames[i];
                Logger.v( TAG, String.format( " serverName: %s", serverName ) );
                // サーバー時間取得
                _sntpClient = new SntpClient();
                if(_sntpClient.requestTime(serverName, GET_NTP_TIMEOUT)) {
                    // The server time is moved forward by the elapsed time since the reference
                    // point. For example, getNtpTime 1000000, elapsedRealtime 5200 and
                    // getNtpTimeReference 5000 give 1000200.
                    ntpTime = _sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - _sntpClient.getNtpTimeReference();
                    // A zero result is treated like a failure, so the loop moves on to the next
                    // server.
                    if( ntpTime != 0 ) {
                        break;
                    }
                }
            }

            // ここまで来て、取得時間が0の場合は処理結果を変える
            if( ntpTime == 0 ) iRet = -1;

            // コールバック処理
            if( !_cancelFlag ) onGetNTPTimeCallback( iRet, ntpTime, _id, _tag );
        }

        public void cancel() {
            _cancelFlag = true;
        }
    }
    private static GetNTPTimeThread[] _getNTPTimeThreads = new GetNTPTimeThread[NTP_MAX];
}
