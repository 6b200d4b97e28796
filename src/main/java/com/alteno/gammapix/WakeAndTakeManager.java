/*
 * Chooses which camera should take the next reading. It keeps one CameraTracker per camera,
 * recording whether that camera has a background and whether it has been tried. The trackers come
 * from the caller, from per-camera preferences or from Settings. A caller then alternates
 * getCameraId() and setTried() with the returned id, so each call moves to a camera not yet tried
 * until -1 signals that none is left.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteno.gammapix.camera.CameraHardwareInfo;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.camera.CameraTracker;

import java.util.ArrayList;

public class WakeAndTakeManager {
  private ArrayList<CameraTracker> mTrackers = new ArrayList<>();
  private int mDefaultCameraId;

  public WakeAndTakeManager(ArrayList<CameraTracker> trackers, int defaultCameraId) {
    mTrackers = trackers;
    mDefaultCameraId = defaultCameraId;
  }

  public WakeAndTakeManager(Context context, SharedPreferences prefs) {
    // A non-numeric pref_camera_id makes parseInt throw NumberFormatException. When no camera
    // hardware info is found, mTrackers stays the empty list and getCameraId() returns -1.
    mDefaultCameraId = Integer.parseInt(prefs.getString("pref_camera_id", "0"));
    CameraHardwareInfo[] info = CameraManager.getCameraHardwareInfo(context);
    if (info != null) {
      int numberOfCameras = info.length;
      if (numberOfCameras > 0) {
        mTrackers = new ArrayList<>();
        for (int c = 0; c < numberOfCameras; c++) {
          boolean hasBackground =
              prefs.getBoolean("pref_camera_background_" + c, false);
          CameraTracker item = new CameraTracker(c, hasBackground, false);
          mTrackers.add(item);
        }
      }
    }
  }

  public WakeAndTakeManager(Context context, Settings settings) {
    CameraSettingsInfo defaultCameraSettingsInfo = Settings.getCameraSettings(context);

    // With null settings no trackers are made, and mDefaultCameraId keeps its default of 0.
    if (settings != null) {
      mDefaultCameraId = defaultCameraSettingsInfo.getCameraId();
      ArrayList<CameraSettingsInfo> cameraSettingsInfosList = settings.getCameraSettingsInfoList();
      mTrackers = new ArrayList<>();

      for (CameraSettingsInfo csi: cameraSettingsInfosList) {
        CameraTracker item = new CameraTracker(
            csi.getCameraId(), csi.hasBackground(), false);
        mTrackers.add(item);
      }
    }
  }

  /**
   * Runs three passes in priority order: an untried camera without a background, stopping early on
   * the default; else the untried default; else the first untried camera. Example: with trackers
   * 0, 1, 2 and default 1, where only 0 and 2 lack a background, the first pass ends on 2, the
   * last match, because the default needs none.
   */
  public int getCameraId() {
    int cameraId = -1;
    // Look for an untried camera that still needs a background, preferring the default one
    for (CameraTracker tracker : mTrackers) {
      if (!tracker.hasBackground() && !tracker.hasTried()) {
        cameraId = tracker.getId();
        if (cameraId == mDefaultCameraId) {
          Utilities.Log("Default camera needs background " + cameraId);
          break;
        }
      }
    }

    if (cameraId < 0) {
      // no camera needs a background: use the default camera if it has not been tried
      for (CameraTracker tracker : mTrackers) {
        if (tracker.getId() == mDefaultCameraId && !tracker.hasTried()) {
          cameraId = mDefaultCameraId;
          Utilities.Log("take reading with default camera " + cameraId);
          break;
        }
      }
    } else {
      Utilities.Log("Camera needs background " + cameraId);
    }

    if (cameraId < 0) {
      // otherwise use any camera that has not been tried
      for (CameraTracker tracker : mTrackers) {
        if (!tracker.hasTried()) {
          cameraId = tracker.getId();
          Utilities.Log("take reading with camera " + cameraId);
          break;
        }
      }
    }

    return cameraId;
  }

  /**
   * Marks only the first tracker with this id; an unknown id changes nothing.
   */
  public void setTried(int cameraId) {
    for (CameraTracker tracker : mTrackers) {
      if (tracker.getId() == cameraId) {
        tracker.setHasTried(true);
        break;
      }
    }
  }

}
