/*
 * Reads the accelerometer, and the magnetic field sensor when one exists, and reports acceleration
 * in units of gravity with its axes turned to match the current display rotation. start registers
 * one shared inner listener for both sensors, and stop unregisters it. Between those calls, each
 * sensor event replaces the stored reading for its sensor. A report goes to the single
 * AccelListener set by setAccelListener only when a magnetic event has arrived since the last
 * report, so reports follow the magnetic sensor's rate. The display rotation is read again at
 * every report through a getter chosen by platform API level.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

// 加速度センサの情報を取得する。

public class AccelHelper {

    // -------------------------
    // コンストラクタ・デストラクタ

	public AccelHelper(Activity act) {
        // The Activity is kept so the display rotation can be read at each report.
        sensorManager = (SensorManager)act.getSystemService(Context.SENSOR_SERVICE);
        this.act = act;

        // Takes the first accelerometer; if the device has none, get(0) throws and the constructor
        // fails.
        this.accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        // The magnetic sensor is optional; leaving it null makes start skip registering it.
        if (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() != 0) {
            this.magneticField = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
        } else {
        	this.magneticField = null;
        }
	}

	// -------------------------
	// メソッド

	public void start() {

        try {
            if (magneticField != null) {
            	sensorManager.registerListener(sensorListener, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
            }
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    public void stop() {
        try {
            // Unregistering the shared listener detaches it from every sensor it was registered
            // for, both the accelerometer and the magnetic sensor.
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one of the Surface.ROTATION_ constants for the default display, using the getter
     * that suits the API level.
     */
    private static int getDispRotation(Activity act) {
        Display disp = act.getWindowManager().getDefaultDisplay();
        return DispRotateGetter.getInstance().getRotate(disp);
    }

    public void setAccelListener(AccelListener l) {
    	this.listener = l;
    }

	// -------------------------
    // インタフェース

    public interface AccelListener {
    	public void accelUpdated(float vx, float vy, float vz);
    }

    // -------------------------
    // フィールド変数

    private final Activity act;
    private SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magneticField;

    /**
     * These hold the latest raw readings in m/s², each replaced by a fresh copy on every event
     * because the platform may reuse the event's values array.
     */
    private float[] accelerometerValues = new float[3];
    private float[] geomagneticMatrix = new float[3];

    private MySensorListener sensorListener = new MySensorListener();

    private AccelListener listener;

    /**
     * Set by each magnetic event and cleared once a report is sent; with no magnetic sensor it
     * never becomes true, so nothing is ever reported.
     */
    private boolean sensorReady;

    // -------------------------
    // センサ リスナ

    private class MySensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerValues = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                     geomagneticMatrix = event.values.clone();
                    sensorReady = true;
                    break;
            }

            if ((geomagneticMatrix != null) && (accelerometerValues != null)) {
                // Accelerometer events on their own only store their values; the report waits for
                // the next magnetic event.
                if (sensorReady == false) {
                    return;
                }
                sensorReady = false;

                float[] rotationMatrix = new float[16];
                float[] inclinationMatrix = new float[16];
                SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, geomagneticMatrix);

                int dispRotate = getDispRotation(act);

                // Each branch remaps the raw x and y axes to screen axes, divides by GRAVITY_EARTH
                // and negates z. For example, at ROTATION_0 a device lying face up reads about (0,
                // 0, 9.81) and reports (0, 0, -1). At ROTATION_90 a raw reading of (9.81, 0, 0)
                // reports (0, -1, 0).
                if (dispRotate == Surface.ROTATION_0) {
                    if (listener != null) {
                        listener.accelUpdated(-accelerometerValues[0] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[1] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[2] / SensorManager.GRAVITY_EARTH);
                    }
                } else if (dispRotate == Surface.ROTATION_90) {
                    if (listener != null) {
                        listener.accelUpdated(accelerometerValues[1] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[0] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[2] / SensorManager.GRAVITY_EARTH);
                    }
                } else if (dispRotate == Surface.ROTATION_180) {
                    if (listener != null) {
                        listener.accelUpdated(accelerometerValues[0] / SensorManager.GRAVITY_EARTH,
                                                accelerometerValues[1] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[2] / SensorManager.GRAVITY_EARTH);
                    }
                }else if (dispRotate == Surface.ROTATION_270) {
                    if (listener != null) {
                        listener.accelUpdated(-accelerometerValues[1] / SensorManager.GRAVITY_EARTH,
                                                accelerometerValues[0] / SensorManager.GRAVITY_EARTH,
                                                -accelerometerValues[2] / SensorManager.GRAVITY_EARTH);
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing.
        }
    }

    // -------------------------
    // 画面向き情報取得

    private static class DispRotateGetter {

        static private IDispRotateGetter getInstance() {
            // Build.VERSION.SDK is the API level as a string; at level 8 or above the getter uses
            // Display.getRotation, otherwise the older orientation value. A new getter is built on
            // each call.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
                return new DispRotateGetterV8();
            } else {
                return new DispRotateGetterV1();
            }
        }

        // -------------------------
        // インタフェース

        static private interface IDispRotateGetter {
            int getRotate(Display disp);
        }

        // -------------------------
        // クラス (SDK Ver.1)

        static private class DispRotateGetterV1 implements IDispRotateGetter {
			@SuppressWarnings("deprecation")
			@Override
			public int getRotate(Display disp) {
				// Only two values come out here: any orientation other than ROTATION_0 is reported
				// as ROTATION_90, so the 180 and 270 branches are reached only through the newer
				// getter.
				if (disp.getOrientation() == Surface.ROTATION_0) {
					return Surface.ROTATION_0;
				} else {
					return Surface.ROTATION_90;
				}
			}
        }

        // -------------------------
        // クラス (SDK Ver.8)

        static private class DispRotateGetterV8 implements IDispRotateGetter {

			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public int getRotate(Display disp) {
				return disp.getRotation();
			}
        }
    }
}
