/*
 * Collects the latest readings from the device's environment and motion sensors, and derives the
 * device orientation from gravity and magnetic field. enable() resets every reading, looks up the
 * SensorManager and registers this object for each sensor it finds. The platform then calls
 * onSensorChanged(), which matches the event's sensor against the stored Sensor fields and writes
 * the value into the matching field, where the getters read it. For the three vector sensors, a
 * new reading replaces the stored list only when its magnitude is larger, so those lists hold the
 * largest reading since enable(). enable() must run before getOrientation() can return anything,
 * and close() stops the updates.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

class SensorsListener implements SensorEventListener {

  /**
   * Null until enable() obtains the sensor service; while it is null, getOrientation() returns
   * null and close() does nothing.
   */
  private SensorManager mSensorManager = null;
  /**
   * Each Sensor field is null when the device has no default sensor of that type;
   * onSensorChanged() tells events apart by comparing against these objects.
   */
  private Sensor mPressureSensor = null;
  private Sensor mAmbientTemperatureSensor = null;
  private Sensor mLightSensor = null;
  private Sensor mHumiditySensor = null;
  private Sensor mProximitySensor = null;
  private Sensor mAccelerometerSensor = null;
  private Sensor mGravitySensor = null;
  private Sensor mMagneticFieldSensor = null;
  
  // Values
  private double mPressureMillibars = Double.NaN;
  /**
   * These scalar readings, like pressure above, stay NaN until the first event of their sensor
   * arrives, and enable() sets them back to NaN.
   */
  private double mAmbientTemperatureCelsius = Double.NaN;
  private double mLightIx = Double.NaN;
  private double mHumidityPercent = Double.NaN;
  private double mProximityCentimeters = Double.NaN;
  /**
   * Each vector reading holds x, y, z as three Doubles, or null before the first reading; it keeps
   * the largest-magnitude vector seen since enable().
   */
  private ArrayList<Double> mAccelerometerMetersPerSecondSquared = null;
  private ArrayList<Double> mGravityMetersPerSecondSquared = null;
  private ArrayList<Double> mMagneticFieldMicroTeslas = null;
  
  // Latest raw vectors used to build the rotation matrix
  private float[] mGravityFloats = null;  // latest gravity vector
  /**
   * Both arrays are allocated with zeros by enable() and then overwritten in place on each gravity
   * or magnetic event, whatever the magnitude, so getOrientation() works from the latest vectors
   * rather than the peak ones.
   */
  private float[] mMagneticFloats = null;  // latest magnetic vector
  
  public double getPressureMillibars() {
    return mPressureMillibars;
  }
  
  public double getAmbientTemperatureCelsius() {
    return mAmbientTemperatureCelsius;
  }
  
  public double getLightIx() {
    return mLightIx;
  }
  
  public double getHumidityPercent() {
    return mHumidityPercent;
  }
  
  public double getProximityCentimeters() {
    return mProximityCentimeters;
  }

  /**
   * Returns the held list itself, not a copy; a later, larger reading installs a new list, so a
   * list already returned keeps the older values.
   */
  public ArrayList<Double> getAccelerometerMetersPerSecondSquared() {
    return mAccelerometerMetersPerSecondSquared;
  }
  
  public ArrayList<Double> getGravityMetersPerSecondSquared() {
    return mGravityMetersPerSecondSquared;
  }
  
  public ArrayList<Double> getMagneticFieldMicroTeslas() {
    return mMagneticFieldMicroTeslas;
  }
 
  /**
   * Returns azimuth, pitch and roll in degrees, in the order SensorManager.getOrientation() fills
   * them, or null when enable() has not run, no sensor service exists, or either platform call
   * fails.
   */
  public ArrayList<Double> getOrientation() {
    // Build the rotation matrix from the gravity and magnetic field vectors
    if (mSensorManager == null || 
        mGravityFloats == null || 
        mMagneticFloats == null) {
      return null;
    }
    
    // The 16-element array receives the rotation as a 4x4 matrix; the inclination matrix is not
    // requested, hence the null argument.
    float[] rotationMatrix = new float[16];
    boolean success = SensorManager.getRotationMatrix(
        rotationMatrix, null, mGravityFloats, mMagneticFloats);
    
    // getRotationMatrix() reports false when it cannot derive a rotation from the vectors, for
    // instance while both arrays still hold the zeros set by enable().
    if (!success) {
      return null;
    }  // endif getRotationMatrix() not valid
    
    float[] orientation = new float[3];
    float[] remappedMatrix = new float[16];
    
    // Maps the device X axis onto world X and the device Z axis onto world Y, so the angles below
    // are measured for the device held upright rather than lying flat.
    success = SensorManager.remapCoordinateSystem(rotationMatrix,
        SensorManager.AXIS_X, SensorManager.AXIS_Z,
        remappedMatrix);

    if (!success) {
      return null;
    }  // endif remapCoordinateSystem() not successful

    // Compute the orientation angles from the rotation matrix
    
    SensorManager.getOrientation(remappedMatrix, orientation);
    
    // getOrientation() fills in radians and each value is converted here, so 1.5708 rad becomes
    // about 90.0 degrees.
    ArrayList<Double> orientationDegreesList = new ArrayList<>(orientation.length);
    
    for (float ix : orientation) {
      double degrees = Math.toDegrees(ix);
      orientationDegreesList.add(degrees);
    }
    
    return orientationDegreesList;
  }
  
  @Override
  public final void onSensorChanged(SensorEvent event) {
    
    // Events are routed by object identity against the Sensor fields set in enable(), and an event
    // from any other sensor is ignored. Scalar sensors report their reading in values[0], which
    // simply overwrites the previous one.
    if (event.sensor == mPressureSensor) {
      mPressureMillibars = (double)event.values[0];
    } else if (event.sensor == mAmbientTemperatureSensor) {
      mAmbientTemperatureCelsius = (double)event.values[0];
    } else if (event.sensor == mLightSensor) {
      mLightIx = event.values[0];
    } else if (event.sensor == mHumiditySensor) {
      mHumidityPercent = (double)event.values[0];
    } else if (event.sensor == mProximitySensor) {
      mProximityCentimeters = (double)event.values[0];
    } else if (event.sensor == mAccelerometerSensor) {
      // Linear acceleration is kept only when it is larger in magnitude than the stored vector, so
      // this list tracks the peak since enable().
      if (isNewerMoreSignificant(mAccelerometerMetersPerSecondSquared, event.values) ) {
        mAccelerometerMetersPerSecondSquared = new ArrayList<>(3);
        mAccelerometerMetersPerSecondSquared.add((double) event.values[0]);
        mAccelerometerMetersPerSecondSquared.add((double) event.values[1]);
        mAccelerometerMetersPerSecondSquared.add((double) event.values[2]);
      }
    } else if (event.sensor == mGravitySensor) {
      
      // This raw copy for getOrientation() is updated on every event, unlike the list below, and
      // only once enable() has allocated the array.
      if (mGravityFloats != null) {
        mGravityFloats[0] = event.values[0];
        mGravityFloats[1] = event.values[1];
        mGravityFloats[2] = event.values[2];
      }
      
      if (isNewerMoreSignificant(mGravityMetersPerSecondSquared, event.values) ) {
        mGravityMetersPerSecondSquared = new ArrayList<>(3);
        mGravityMetersPerSecondSquared.add((double) event.values[0]);
        mGravityMetersPerSecondSquared.add((double) event.values[1]);
        mGravityMetersPerSecondSquared.add((double) event.values[2]);
      }
    } else if (event.sensor == mMagneticFieldSensor) {
      
      if (mMagneticFloats != null) {
        mMagneticFloats[0] = event.values[0];
        mMagneticFloats[1] = event.values[1];
        mMagneticFloats[2] = event.values[2];
      }
      
      if (isNewerMoreSignificant(mMagneticFieldMicroTeslas, event.values)) {
        mMagneticFieldMicroTeslas = new ArrayList<>(3);
        mMagneticFieldMicroTeslas.add((double) event.values[0]);
        mMagneticFieldMicroTeslas.add((double) event.values[1]);
        mMagneticFieldMicroTeslas.add((double) event.values[2]);
      }
    }

  }  // end onSensorChanged()

  @Override  
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Returns true when currentValues is missing or has fewer than three entries, and false when
   * newValues has fewer than three. Otherwise it returns true only if the new Euclidean length
   * exceeds the current one. Example: current (3, 4, 0) has length 5 and new (0, 0, 6) has length
   * 6, so the new values win; an equal length returns false and keeps the current list.
   */
  private boolean isNewerMoreSignificant(ArrayList<Double> currentValues, float[] newValues) {

    // With no usable current values, any new values are taken.
    if (currentValues == null
        || currentValues.size() < 3) {
      return true;
    }

    // New values that are not of the expected size are ignored.
    if (newValues == null
        || newValues.length < 3) {
      return false;
    }

    // Compare the magnitudes of the vectors.
    // Return true if and only if the new magnitude is greater than the current.
    return (Math.sqrt(
        currentValues.get(0) * currentValues.get(0)
            + currentValues.get(1) * currentValues.get(1)
            + currentValues.get(2) * currentValues.get(2))
        < Math.sqrt(
        newValues[0] * newValues[0]
            + newValues[1] * newValues[1]
            + newValues[2] * newValues[2]));
  }

  /**
   * unregisterListener(this) detaches this listener from every sensor it was registered for;
   * readings already stored remain readable through the getters.
   */
  public void close() {
    if (mSensorManager != null) {
      mSensorManager.unregisterListener(this);
    }
  }
  
  public void enable(Context appContext) {
    // Reset all readings
    mPressureMillibars = Double.NaN;
    mAmbientTemperatureCelsius = Double.NaN;
    mLightIx = Double.NaN;
    mHumidityPercent = Double.NaN;
    mProximityCentimeters = Double.NaN;
    mAccelerometerMetersPerSecondSquared = null;
    mGravityMetersPerSecondSquared = null;
    mMagneticFieldMicroTeslas = null;
    
    // Fresh zero arrays let onSensorChanged() copy raw vectors for getOrientation(), which returns
    // null while these arrays are null.
    mGravityFloats = new float[3];
    mMagneticFloats = new float[3];
    
    mSensorManager = (SensorManager)appContext.
        getSystemService(Context.SENSOR_SERVICE);
    
    // Without the sensor service nothing is registered, so readings stay NaN or null and
    // getOrientation() returns null.
    if (mSensorManager == null) {
      return;
    }

    // SensorManager.SENSOR_DELAY_NORMAL is 200,000 microseconds
        
    mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    // A sensor is registered only if the device has one of that type; getDefaultSensor() returns
    // null otherwise.
    if (mPressureSensor != null) {
      mSensorManager.registerListener(this, mPressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    mAmbientTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    mSensorManager.registerListener(this, mAmbientTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    
    mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    if (mLightSensor != null) {
      mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    mHumiditySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
    if (mHumiditySensor != null) {
      mSensorManager.registerListener(this, mHumiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    if (mProximitySensor != null) {
      mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    // Acceleration without the gravity component
    mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    if (mAccelerometerSensor != null) {
      mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    if (mGravitySensor != null) {
      mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    if (mMagneticFieldSensor != null) {
      mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
  }  // end enable()

}
