package com.alteno.gammapix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * Monitors device environmental sensors for GammaPix requests. Has limited support for older
 * Android SDKs. You are responsible for calling close() to stop the listener and conserve
 * resources; enable() may be called again later.
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess", "FinalizeCalledExplicitly"})
class SensorsListener implements SensorEventListener {

    /***************************************************************************
     * Private Instance Data
     **************************************************************************/
    @Nullable
    private SensorManager mSensorManager = null;
    // Each sensor field stays null until enable() finds that sensor. onSensorChanged matches
    // events to these fields by reference, so a null field never matches a delivered event.
    @Nullable
    private Sensor mPressureSensor = null;
    @Nullable
    private Sensor mAmbientTemperatureSensor = null;
    @Nullable
    private Sensor mLightSensor = null;
    @Nullable
    private Sensor mHumiditySensor = null;
    @Nullable
    private Sensor mProximitySensor = null;
    @Nullable
    private Sensor mAccelerometerSensor = null;
    @Nullable
    private Sensor mGravitySensor = null;
    @Nullable
    private Sensor mMagneticFieldSensor = null;
    // NaN marks "no reading yet". Callers must test with Double.isNaN, because NaN == NaN is
    // false.
    private double mPressureMillibars = Double.NaN;                         // null value
    private double mAmbientTemperatureCelsius = Double.NaN;                 // null value
    private double mLightIx = Double.NaN;                                   // null value
    private double mHumidityPercent = Double.NaN;                           // null value
    private double mProximityCentimeters = Double.NaN;                      // null value
    // Vector lists stay null until the first event after enable(). Each update installs a new list
    // rather than changing the old one, so a list already returned to a caller never changes.
    @Nullable
    private ArrayList<Double> mAccelerometerMetersPerSecondSquared = null;  // null value
    @Nullable
    private ArrayList<Double> mGravityMetersPerSecondSquared = null;        // null value
    @Nullable
    private ArrayList<Double> mMagneticFieldMicroTeslas = null;             // null value
    // These hold the latest raw gravity and magnetic vectors for getOrientation. They are null
    // before enable(), which then allocates them as three zeros.
    @Nullable
    private float[] mGravityFloats = null;                                  // null value
    @Nullable
    private float[] mMagneticFloats = null;                                 // null value

    /***************************************************************************
     * SensorsListener Public Methods
     **************************************************************************/

    /**
     * Returns measured pressure, in millibars. Returns a Double.isNaN() if pressure is null value.
     *
     * @return measured pressure
     */
    public double getPressureMillibars() {
        return mPressureMillibars;
    }

    /**
     * Returns measured ambient temperature, in Celsius. Returns Double.isNaN() for null value.
     * Typically returns null value on Android SDKs lower than #14.
     *
     * @return most recent ambient temperature in Celsius
     */
    public double getAmbientTemperatureCelsius() {
        return mAmbientTemperatureCelsius;
    }

    /**
     * Returns a light level value in see "SensorManager::LIGHT_*" in android.hardware.SensorManager.
     * Returns Double.isNaN() for null value.
     *
     * @return most recent light level value
     */
    public double getLightIx() {
        return mLightIx;
    }

    /**
     * Returns measured relative humidity, as a percentage. Returns Double.isNaN() for null value.
     * Typically returns null on Android SDKs lower than #14.
     *
     * @return most recent percentage-measured relative humidity
     */
    public double getHumidityPercent() {
        return mHumidityPercent;
    }

    /**
     * Returns measured proximity in centimeters. Returns Double.isNaN() for null value.
     *
     * @return most recent proximity measurement in centimeters
     */
    public double getProximityCentimeters() {
        return mProximityCentimeters;
    }

    /**
     * Returns readings (x, y, and z axis respectively) from the accelerometer sensor, in meters
     * per second per second.<p>
     *
     * Returns null value if there is no recent sensor measurement available. The elements are Double
     * values, which may contain Double.isNaN() null values.
     *
     * @return most recent 3D vector of acceleration values
     */
    @Nullable
    public ArrayList<Double> getAccelerometerMetersPerSecondSquared() {
        return mAccelerometerMetersPerSecondSquared;
    }

    /**
     * Returns readings (x, y, and z axis respectively) from the gravity sensor, in meters per
     * second per second.<p>
     *
     * Returns null value if there is no recent sensor measurement available. The elements are Double
     * values, which may contain Double.isNaN() null values.
     *
     * @return most recent 3D vector of acceleration values
     */
    @Nullable
    public ArrayList<Double> getGravityMetersPerSecondSquared() {
        return mGravityMetersPerSecondSquared;
    }

    /**
     * Returns readings (x, y, and z axis respectively) from the magnetic field sensor, in microteslas.<p>
     *
     * Returns null value if there is no recent sensor measurement available. The elements are Double
     * values, which may contain Double.isNaN() null values.
     *
     * @return most recent 3D vector of magnetic field values
     */
    @Nullable
    public ArrayList<Double> getMagneticFieldMicroTeslas() {
        return mMagneticFieldMicroTeslas;
    }

    /**
     * Returns orientation, in degrees, from the rotation matrix. Returns null value if the sensor
     * manager is not available or the rotation matrix cannot be computed or remapped.<p>
     *
     * The first three elements are the orientation reported by SensorManager.getOrientation, i.e.
     * "the rotation around the z, x-new, and z-new axes respectively, in that order." 0 degrees
     * is magnetic north. The remaining elements are the remaining entries of the remapped
     * rotation matrix, converted as if they were radians. Read about these reported elements at:<ul>
     * <li> https://developer.android.com/reference/android/hardware/SensorManager.html#getOrientation(float[], float[]) </li>
     * <li> https://developer.android.com/reference/android/hardware/SensorManager.html#remapCoordinateSystem(float[], int, int, float[]) </li>
     * <li> https://developer.android.com/reference/android/hardware/SensorManager.html#getRotationMatrix(float[], float[], float[], float[]) </li>
     * <li> https://developer.android.com/reference/android/hardware/SensorManager.html#AXIS_Z </li>
     * <li> https://developer.android.com/reference/android/hardware/SensorManager.html#AXIS_X </li>
     * </ul>
     *
     * @return list of orientations.
     */
    @Nullable
    public ArrayList<Double> getOrientation() {
        //
        // The remapCoordinateSystem thingy helps generate orientation data that doesn't change
        // when a mobile device rotation from portrait to landscape orientation.
        //
        final ArrayList<Double> orientation;
        //
        if ((mSensorManager != null) && (mGravityFloats != null) && (mMagneticFloats != null)) {
            // The 4x4 form is one of the two array sizes getRotationMatrix accepts.
            // remapCoordinateSystem needs its output array to be the same size as its input and a
            // different array.
            final float[]
                    rotationMatrix = new float[4 * 4],
                    remapR = new float[4 * 4];

            // Passing null for the inclination matrix skips computing it. A false return means no
            // usable matrix came from the two vectors, for example while either is still all
            // zeros.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, mGravityFloats, mMagneticFloats)) {
                if (SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapR)) {
                    //
                    // getOrientation writes the three angles of the remapped matrix into the
                    // first elements of remapR.
                    //
                    SensorManager.getOrientation(remapR.clone(), remapR);

                    // All 16 entries are converted from radians to degrees, including the ones
                    // that are not angles; a stored 1.5708 becomes about 90.0.
                    orientation = new ArrayList<>(4 * 4);
                    for (int i = 0; i < 4 * 4; i++) {
                        //noinspection UnnecessaryBoxing
                        orientation.add(Double.valueOf(Math.toDegrees(remapR[i])));
                    }
                } else {
                    orientation = null;
                }
            } else {
                orientation = null;
            }
        } else {
            // This branch runs before enable(), or when enable() got no sensor service.
            orientation = null;
        }
        //
        return orientation;
    }

    /***************************************************************************
     * SensorEventListener Implementation
     **************************************************************************/

    /**
     * Called when sensor values have changed.
     *
     * @param sensorEvent Contains information about the new sensor event
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public final void onSensorChanged(@NonNull SensorEvent sensorEvent) {
        // Sensors are told apart by reference identity against the handles enable() stored. An
        // event matching none of them is ignored.
        if (sensorEvent.sensor == mPressureSensor) {
            // Scalar readings simply overwrite the previous one; values[0] is widened from float
            // to double.
            mPressureMillibars = sensorEvent.values[0];
        } else if (sensorEvent.sensor == mAmbientTemperatureSensor) {
            mAmbientTemperatureCelsius = sensorEvent.values[0];
        } else if (sensorEvent.sensor == mLightSensor) {
            mLightIx = sensorEvent.values[0];
        } else if (sensorEvent.sensor == mHumiditySensor) {
            mHumidityPercent = sensorEvent.values[0];
        } else if (sensorEvent.sensor == mProximitySensor) {
            mProximityCentimeters = sensorEvent.values[0];
        } else if (sensorEvent.sensor == mAccelerometerSensor) {
            // A vector is replaced only when the new magnitude is larger, so the list keeps the
            // largest reading since enable(), not the latest.
            if (isNewerMoreSignificant(mAccelerometerMetersPerSecondSquared, sensorEvent.values)) {
                mAccelerometerMetersPerSecondSquared = new ArrayList<>(3);
                mAccelerometerMetersPerSecondSquared.add((double) sensorEvent.values[0]);
                mAccelerometerMetersPerSecondSquared.add((double) sensorEvent.values[1]);
                mAccelerometerMetersPerSecondSquared.add((double) sensorEvent.values[2]);
            }
        } else if (sensorEvent.sensor == mGravitySensor) {
            // The raw floats take every gravity event regardless of magnitude, so getOrientation
            // always sees the latest direction. The array is null only before enable() runs.
            if (mGravityFloats != null) {
                mGravityFloats[0] = sensorEvent.values[0];
                mGravityFloats[1] = sensorEvent.values[1];
                mGravityFloats[2] = sensorEvent.values[2];
            }
            //
            if (isNewerMoreSignificant(mGravityMetersPerSecondSquared, sensorEvent.values)) {
                mGravityMetersPerSecondSquared = new ArrayList<>(3);
                mGravityMetersPerSecondSquared.add((double) sensorEvent.values[0]);
                mGravityMetersPerSecondSquared.add((double) sensorEvent.values[1]);
                mGravityMetersPerSecondSquared.add((double) sensorEvent.values[2]);
            }
        } else if (sensorEvent.sensor == mMagneticFieldSensor) {
            // As with gravity, every magnetic event feeds getOrientation, while the list below
            // keeps only the strongest reading.
            if (mMagneticFloats != null) {
                mMagneticFloats[0] = sensorEvent.values[0];
                mMagneticFloats[1] = sensorEvent.values[1];
                mMagneticFloats[2] = sensorEvent.values[2];
            }
            //
            if (isNewerMoreSignificant(mMagneticFieldMicroTeslas, sensorEvent.values)) {
                mMagneticFieldMicroTeslas = new ArrayList<>(3);
                mMagneticFieldMicroTeslas.add((double) sensorEvent.values[0]);
                mMagneticFieldMicroTeslas.add((double) sensorEvent.values[1]);
                mMagneticFieldMicroTeslas.add((double) sensorEvent.values[2]);
            }
        }
    }

    /**
     * Called when sensor accuracy has changed.
     *
     * @param sensor Sensor that has changed
     * @param accuracy New accuracy
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /***************************************************************************
     * SensorsListener Protected/Private Methods
     **************************************************************************/

    /**
     * Helper method to determine whether or not a new update is significantly "better" than the
     * old value we have now. (The new value could be null, and the old value could be null.)<p>
     *
     * If the old vector is null or has fewer than 3 elements, the new vector is taken. Otherwise
     * the new vector is taken only if it has 3 or more elements and its magnitude exceeds the
     * magnitude of the old vector.
     *
     * @param old old value, to be replaced by new one
     * @param maybeReplacement possible replacement for the old value
     *
     * @return true if we should seriously consider using the maybeReplacement vector
     */
    private boolean isNewerMoreSignificant(@Nullable ArrayList<Double> old, @Nullable float[] maybeReplacement) {
        // Squared magnitudes order the same way as magnitudes. Example: old (3, 4, 0) gives 25 and
        // new (0, 0, 5) also gives 25; a tie keeps the old vector.
        final boolean isItBetter;
        //
        if ((old != null) && (old.size() >= 3)) {
            // A null or short replacement never displaces a complete old vector.
            if ((maybeReplacement != null) && (maybeReplacement.length >= 3)) {
                //
                // Sum of old value squared; no need to calculate square root.
                //
                final double
                        oldSsq = old.get(0) * old.get(0) +
                                old.get(1) * old.get(1) +
                                old.get(2) * old.get(2);

                //
                // Sum of new value squared; no need to calculate square root.
                //
                final double
                        maybeReplacementSsq = maybeReplacement[0] * maybeReplacement[0] +
                        maybeReplacement[1] * maybeReplacement[1] +
                        maybeReplacement[2] * maybeReplacement[2];

                // If any old component is NaN, oldSsq is NaN and this comparison is always false,
                // so that vector stays until enable() clears it.
                isItBetter = (maybeReplacementSsq > oldSsq);
            } else {
                isItBetter = false;
            }
        } else {
            // With no complete old vector, the first reading after enable() is always taken.
            isItBetter = true;
        }
        //
        return isItBetter;
    }

    /***************************************************************************
     * SensorsListener Public Lifecycle Methods
     **************************************************************************/

    /**
     * Ends SensorListener operation by unregistering from the Android sensor manager.<p>
     *
     * Once you have called close, you may call enable later. Once this object has been garbage
     * collected, though, you cannot reuse it; you must create a new instance instead.
     */
    public void close() {
        //
        // Shut down the sensor manager.
        //
        if (mSensorManager != null) {
            // This unregisters the listener from every sensor at once. Stored readings are kept,
            // so the getters still return the last values; only enable() clears them.
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Instantiates sensor manager, reinitializes sensor values to their null values, and
     * enables the sensor listener. You may call enable at any time.
     *
     * @param context Application or activity from which to get the system sensor service
     */
    public void enable(@NonNull Context context) {
        //
        // Initialize state
        //
        mPressureMillibars = Double.NaN;                // null value
        mAmbientTemperatureCelsius = Double.NaN;        // null value
        mLightIx = Double.NaN;                          // null value
        mHumidityPercent = Double.NaN;                  // null value
        //
        mProximityCentimeters = Double.NaN;             // null value
        //
        mAccelerometerMetersPerSecondSquared = null;    // null value
        //
        mGravityMetersPerSecondSquared = null;          // null value
        // Clearing the lists lets the first new reading replace them whatever its magnitude.
        mMagneticFieldMicroTeslas = null;               // null value
        mGravityFloats = new float[3];
        mMagneticFloats = new float[3];
        //
        // Create a sensor manager
        //
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // getSystemService can return null. In that case no sensor is registered and every reading
        // keeps its null value.
        if (mSensorManager != null) {
            //
            // Verify that we have the required sensors and register them. SensorEventListener
            // will tell us whenever their values update.
            //
            // TO DO: Do we want SENSOR_DELAY_GAME or SENSOR_DELAY_NORMAL?
            // Slower = more battery savings but less useful/fresh data.
            //
            mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // getDefaultSensor returns null when the device has no such sensor, so only sensors
            // that are present get registered.
            if (mPressureSensor != null) {
                mSensorManager.registerListener(this, mPressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // TYPE_AMBIENT_TEMPERATURE and TYPE_RELATIVE_HUMIDITY exist from API 14. On older
                // systems these fields are never assigned, and their readings stay NaN.
                mAmbientTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                mSensorManager.registerListener(this, mAmbientTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mLightSensor != null) {
                mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mHumiditySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                if (mHumiditySensor != null) {
                    mSensorManager.registerListener(this, mHumiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            //
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mProximitySensor != null) {
                mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // TYPE_LINEAR_ACCELERATION excludes gravity, so the accelerometer values have gravity
            // removed. Gravity arrives separately from TYPE_GRAVITY.
            if (mAccelerometerSensor != null) {
                mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            // Without a gravity or magnetic sensor, the matching float array stays all zeros, so
            // getOrientation returns null.
            if (mGravitySensor != null) {
                mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            //
            mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mMagneticFieldSensor != null) {
                mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

}//class SensorsListener
