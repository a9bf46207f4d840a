/*
 * Turns accelerometer readings into shake and reset callbacks. start registers this object at UI
 * rate and stop unregisters it. In between, onSensorChanged takes the reading's magnitude minus
 * gravity and ignores every reading within intervalMs of the last shake. The shaken flag pairs
 * each onShake with at most one later onShakeReset.
 */
package com.obralix.recorder.util.sensor.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device from the accelerometer: a reading whose acceleration beyond
 * gravity exceeds the threshold (m/s²), at most once per interval. After a shake, the first calm
 * reading once the interval has passed reports the reset.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();

        void onShakeReset();
    }

    private final SensorManager sensorManager;
    private final float threshold;
    private final long intervalMs;
    private final ShakeListener listener;
    private long lastShakeTime;
    private boolean shaken;

    /**
     * getSystemService may return null, so start and stop both check for it. The listener must not
     * be null, because onSensorChanged calls it without a check.
     */
    public ShakeDetector(Context context, float threshold, long intervalMs, ShakeListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.threshold = threshold;
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    public void start() {
        if (sensorManager == null) {
            return;
        }
        // A device with no accelerometer registers nothing and never sees a callback.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // At rest the magnitude is about 9.81, so acceleration is about 0. A reading of (0, 0, 25)
        // gives 25 − 9.80665 ≈ 15.19, which exceeds a threshold of 13. Free fall goes negative and
        // never triggers.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // The gate covers resets as well as shakes. lastShakeTime starts at 0, so the first
        // reading always passes. With a 500 ms interval and a shake at t=1000, readings up to
        // t=1499 are dropped.
        if (now - lastShakeTime < intervalMs) {
            return;
        }
        if (acceleration > threshold) {
            lastShakeTime = now;
            shaken = true;
            listener.onShake();
        } else if (shaken) {
            shaken = false;
            listener.onShakeReset();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
