/*
 * MediaPlayer subclass that adds a static PlayerNo, shared by every instance and starting at -1.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.media.MediaPlayer;

public class MyMediaPlayer extends MediaPlayer{

    public static int PlayerNo = -1;

    public MyMediaPlayer() {
        super();
    }

}
