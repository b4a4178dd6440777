/*
 * Turns raw proximity readings into near or far values: a reading below the sensor's maximum range
 * counts as near. The client callback fires only when that value differs from the last one
 * reported. The registered flag guards both registerListener and unregisterListener. On a device
 * with no SensorManager or no proximity sensor, register does nothing.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor and reports only changes between near and far. Starting far, the
 * first far reading after registering is not reported. register and unregister may be called
 * repeatedly.
 */
public class ProximityListener {

    public interface SensorEventListener {
        void onSensorChanged(boolean proximityOn);
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final SensorEventListener listener;
    private boolean registered;
    /**
     * Kept across unregister and register, so after registering again only a reading that differs
     * from the last reported value is passed on.
     */
    private boolean proximityOn;
    private final android.hardware.SensorEventListener sensorListener = new android.hardware.SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is the distance. For a sensor with a 5 cm range, a reading of 0 is near
            // and 5 is far.
            boolean near = event.values[0] < sensor.getMaximumRange();
            if (near != proximityOn) {
                proximityOn = near;
                listener.onSensorChanged(near);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ProximityListener(Context context, SensorEventListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the service or the sensor is absent. register then skips registration, and
        // unregister does nothing because registered stays false.
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void register() {
        if (!registered && sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            sensorManager.unregisterListener(sensorListener);
            registered = false;
        }
    }
}
