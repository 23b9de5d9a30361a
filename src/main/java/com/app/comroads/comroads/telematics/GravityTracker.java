/*
 * Turns motion sensor readings into a jolt signal and periodic acceleration samples. The
 * constructor picks a gravity sensor and the accelerometer, and startListening registers this
 * object for both. Each accelerometer event removes an estimated gravity component, updates a
 * decaying average and a peak vector, and feeds a slow magnitude sum; when that sum first rises
 * above 7.5, its value is pushed to observeResults subscribers. takeSample packages the current
 * average and peak and then clears the peak, so each peak covers the interval between two calls.
 * Gravity-sensor events only refresh the gravity vector and the stationary flag.
 */
package com.app.comroads.comroads.telematics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import timber.log.Timber;

import com.app.comroads.comroads.AppController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class GravityTracker implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor gravitySensor;
    private Sensor accelSensor;
    private boolean listening;
    private boolean calm;
    /**
     * Decaying per-axis average of gravity-free acceleration; takeSample never resets it, so it
     * carries across samples.
     */
    private float[] linearAccelAvg;
    /**
     * Magnitude of peakAccel; takeSample clears both together, so each new peak window starts from
     * zero.
     */
    private float peakMagnitude;
    private float[] peakAccel;
    /**
     * Shared gravity estimate: gravity-sensor events write it directly and accelerometer events
     * blend into it, starting from zero.
     */
    private float[] gravity;
    private float[] linearAccel;
    private long listenStartTime;
    private RollingAverage accelSmoother;
    private long lastEventTime;
    /**
     * Slow magnitude sum compared against 7.5 in onSensorChanged; updateMagnitude shows where it
     * settles.
     */
    private float avgMagnitude;

    private boolean stationary;
    private StillnessDetector stillnessDetector;

    /**
     * Emits the magnitude value each time calm switches off; outside code reaches it only through
     * observeResults.
     */
    private io.reactivex.processors.PublishProcessor<Object> resultSubject  = io.reactivex.processors.PublishProcessor.create();

    GravityTracker(){
        sensorManager = (SensorManager) AppController.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a gravity sensor, in which case only the accelerometer path
        // runs.
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravitySensor != null) {
            // The loop logs every entry and may replace the default; when several entries match,
            // the last one wins.
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
            for (int ii=0; ii<list.size(); ii++){
                Timber.d("Sensor = %s", list.get(ii).getVendor());
                Sensor s = list.get(ii);
                Timber.d("GravSensor[%d] = %s", ii, s.toString());
                // For this vendor at version 3, that entry from the gravity list is used as the
                // gravity sensor; accelSensor stays null here.
                if (s.getVendor().contains("Google Inc.")){
                    if (s.getVersion() == 3) {
                        gravitySensor = list.get(ii);
                    }
                }
            }
        }
        Timber.d("Default Grav = %s | Sensor = %s", gravitySensor == null ? "null" : gravitySensor.toString(), accelSensor == null ? "null" : accelSensor.toString());
        // The accelerometer is looked up here, since accelSensor is still null at this point.
        if (accelSensor == null) {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                Timber.d("Gravity sensor not available, using accelerometer");
                // Only the default accelerometer is used; the list below is only logged.
                accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                for (int ii=0; ii<list.size(); ii++){
                    Sensor s = list.get(ii);
                    Timber.d("AccelSensor[%d] = %s", ii, s.toString());
                }
            } else {
                Timber.d("Accelerometer Sensor not available");
            }
        }

        // Starting calm means the first reading above 7.5 emits a result.
        calm = true;
        linearAccelAvg = new float[3];
        peakAccel = new float[3];
        gravity = new float[3];
        linearAccel = new float[3];

        accelSmoother = new RollingAverage();
        stillnessDetector = new StillnessDetector();
    }

    /**
     * The listening flag stops a second registration, but it becomes true even when no
     * registration succeeds, so stopListening must run before a retry.
     */
    void startListening() {
        Timber.d("Requested to start listening to sensors");
        if (!listening) {
            Timber.d("Listening");
            boolean gravRegistered = false;
            if (gravitySensor != null) {
                Timber.d("GravitySensor = %s", gravitySensor.toString());
                gravRegistered = sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            boolean registered = false;
            if (accelSensor != null){
                Timber.d("Sensor = %s", accelSensor.toString());
                registered = sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            listening = true;
            listenStartTime = new Date().getTime();
            Timber.d("Gravity listening = %b | Accelerometer listening = %b", gravRegistered, registered);
        }
    }

    /**
     * Clearing listening lets startListening register again; calling this while not listening does
     * nothing.
     */
    void stopListening() {
        if (listening) {
            if (gravitySensor != null) {
                Timber.d("Unregistering gravity sensor");
                sensorManager.unregisterListener(this, gravitySensor);
            }

            if (accelSensor != null) {
                Timber.d("Unregistering sensor");
                sensorManager.unregisterListener(this, accelSensor);
            }
            listening = false;
        }
    }

    /**
     * hide() keeps subscribers from pushing values into the processor, and onBackpressureLatest
     * keeps only the newest value for a slow subscriber; a PublishProcessor keeps no history, so
     * values emitted before subscription are lost.
     */
    io.reactivex.Flowable<Object> observeResults(){
        return resultSubject.hide().onBackpressureLatest();
    }

    /**
     * The sample is built before the reset because TelematicsSample copies the entries in its
     * constructor; the peak restarts while the average keeps decaying.
     */
    TelematicsSample takeSample(){
        TelematicsSample ts = new TelematicsSample(linearAccelAvg, peakAccel);

        // reset to 0 to keep calculating
        for (int ii=0; ii<3; ii++){
            peakAccel[ii] = 0.f;
        }
        peakMagnitude = 0.f;

        return ts;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Use the high pass filter to filter out gravity from x, y, z acceleration
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravity[0] = sensorEvent.values[0];
            gravity[1] = sensorEvent.values[1];
            gravity[2] = sensorEvent.values[2];

            // The gravity path returns right after this, so only accelerometer events reach the
            // filter and threshold below.
            stationary = stillnessDetector.addSampleAndCheck(gravity[0], gravity[1], gravity[2]);
            return;
        }

        // Each event keeps 80% of the old estimate and takes 20% of the reading: from zero with a
        // steady z of 9.8, gravity z goes to 1.96 and then 3.53, so linear z starts at 7.84 and
        // shrinks as the estimate converges.
        final float a = 0.80f;

        gravity[0] = a * gravity[0] + (1 - a) * sensorEvent.values[0];
        gravity[1] = a * gravity[1] + (1 - a) * sensorEvent.values[1];
        gravity[2] = a * gravity[2] + (1 - a) * sensorEvent.values[2];

        // When the gravity sensor is also registered, its events overwrite this same gravity array
        // between accelerometer events.
        linearAccel[0] = sensorEvent.values[0] - gravity[0];
        linearAccel[1] = sensorEvent.values[1] - gravity[1];
        linearAccel[2] = sensorEvent.values[2] - gravity[2];

        // keep track of the average and largest value
        updateAccelStats(linearAccel[0], linearAccel[1], linearAccel[2]);

        // Smooth the wobble
        accelSmoother.addAndAverage(linearAccel[0], linearAccel[1], linearAccel[2]);

        updateMagnitude(linearAccel[0], linearAccel[1], linearAccel[2]);

        float ratio = avgMagnitude;
        // calm goes false only on the first event above 7.5 while calm; it goes back to true once
        // the average drops to 7.5 or below.
        if (ratio > 7.5f && calm) {
            Timber.d("Avg = %f", ratio);
            calm = false;
            // a jolt: Telematics turns it into an event
            resultSubject.onNext(ratio);
        } else if (ratio <= 7.5f) {
            calm = true;
        }
    }

    /**
     * For a constant x, avg = 0.8·avg + x/5 settles where avg = (x/5)/0.2 = x, so the average
     * approaches the input itself; the peak keeps the whole vector of the largest reading, so its
     * three axes come from one event.
     */
    private void updateAccelStats(float x, float y, float z){
        final float a = 0.8f;
        linearAccelAvg[0] = a * linearAccelAvg[0] + x/5.f;
        linearAccelAvg[1] = a * linearAccelAvg[1] + y/5.f;
        linearAccelAvg[2] = a * linearAccelAvg[2] + z/5.f;

        float mag = (float) Math.sqrt(x*x+y*y+z*z);
        if (mag > peakMagnitude){
            peakMagnitude = mag;
            peakAccel[0] = x;
            peakAccel[1] = y;
            peakAccel[2] = z;
        }
    }

    /**
     * For a constant magnitude m, the sum settles where v = m/480 + 0.99791664·v, which is about
     * m; each event adds only m/480 (0.02 for m = 10 from zero), so a brief spike barely moves it.
     */
    private void updateMagnitude(float x, float y, float z){
        // exponential moving average of the acceleration magnitude
        float mag = (float) Math.sqrt(x*x+y*y+z*z)/480.f;
        avgMagnitude = mag + avgMagnitude * 0.99791664f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    static class Vector3 {
        public float x, y, z;
    }

    /**
     * Keeps the last 10 gravity readings and returns true while the mean x or the mean y exceeds 8
     * in magnitude; the z readings do not affect the result.
     */
    class StillnessDetector {

        List<Vector3> samples;
        Vector3 sum;

        public StillnessDetector(){
            samples = new ArrayList<>();
            sum = new Vector3();
            sum.x = 0.f;
            sum.y = 0.f;
            sum.z = 0.f;
        }

        /**
         * The first 10 calls fill the list; after that the oldest reading leaves both the list and
         * the sum. Before the list is full, the mean is taken over the readings present, so a
         * single reading with x = 9 already returns true.
         */
        boolean addSampleAndCheck(float xx, float yy, float zz){
            Vector3 v = new Vector3();
            float total = 0.f;
            v.x = xx;
            v.y = yy;
            v.z = zz;
            if (samples.size() < 10) {
                samples.add(v);
            } else {
                Vector3 oldest = samples.get(0);
                sum.x -= oldest.x;
                sum.y -= oldest.y;
                sum.z -= oldest.z;

                samples.remove(0);
                samples.add(v);
            }

            sum.x += xx;
            sum.y += yy;
            sum.z += zz;
            float avg = sum.x / samples.size();
            float avg1 = sum.y / samples.size();
            float avg2 = sum.z / samples.size();

            total = samples.size();
            return Math.abs(avg) > 8.f || Math.abs(avg1) > 8.f;

        }
    }

    /**
     * Uses the same windowed sum as StillnessDetector, with the size of 10 held in a field, and
     * returns the mean of z only.
     */
    private static class RollingAverage {

        final int windowSize;
        List<Vector3> window;
        Vector3 runningSum;

        RollingAverage(){
            windowSize = 10;
            window = new ArrayList<>();
            runningSum = new Vector3();
            runningSum.x = 0.f;
            runningSum.y = 0.f;
            runningSum.z = 0.f;

        }

        /**
         * Example: after ten z values of 1, an eleventh z of 11 drops the first 1, the sum goes
         * from 10 to 20, and the call returns 2.
         */
        float addAndAverage(float xx, float yy, float zz){
            Vector3 v = new Vector3();
            v.x = xx;
            v.y = yy;
            v.z = zz;
            if (window.size() < windowSize) {
                window.add(v);
            } else {
                Vector3 oldest = window.get(0);
                runningSum.x -= oldest.x;
                runningSum.y -= oldest.y;
                runningSum.z -= oldest.z;

                window.remove(0);
                window.add(v);
            }

            runningSum.x += xx;
            runningSum.y += yy;
            runningSum.z += zz;
            return runningSum.z / window.size();
        }
    }
}
