/*
 * Bridges Cordova actions to Wi-Fi provisioning. execute sends "start", "stop" and
 * "checkLocationPermission" to private handlers and returns false for any other action. start
 * replaces the helper field with a new ProvisionHelper and forwards its outcome to the JavaScript
 * callback. stop asks that helper to cancel. The permission check parks its callback in a field
 * until Cordova delivers the permission answer.
 */
package com.belsaria.esptouchcordovaplugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class EspTouchCordovaPlugin extends CordovaPlugin {

  private final String TAG = "EspTouchCordovaPlugin";
  private ProvisionHelper mProvisionHelper;
  private final int REQUEST_LOCATION = 2;

  // Used for location permission requests
  private CallbackContext mCallbackContext;

  /**
   * Arguments are read by position: SSID, BSSID, password, device count, broadcast flag. A missing
   * or mistyped entry makes the JSONArray getter throw JSONException before any provisioning
   * begins.
   */
  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    switch (action) {
      case "start":
        start(
          args.getString(0),
          args.getString(1),
          args.getString(2),
          args.getInt(3),
          args.getBoolean(4),
          callbackContext
        );
        return true;

      case "stop":
        stop(callbackContext);
        return true;

      case "checkLocationPermission":
        checkLocationPermission(callbackContext);
        return true;
    }
    return false;
  }

  /**
   * mProvisionHelper is overwritten on every start, so a later stop goes to the helper of the most
   * recent start.
   */
  private void start(String SSID, String BSSID, String password, int deviceCount, boolean isBroadcastEnabled, final CallbackContext callbackContext) {
    // Each start builds its helper from its own SSID, BSSID, password and count.
    mProvisionHelper = new ProvisionHelper(cordova.getActivity(), SSID, BSSID, password, deviceCount, isBroadcastEnabled);

    mProvisionHelper.startProvisioning(new ProvisionCallback() {
      @Override
      public void onSuccess(String result) {
        Log.d(TAG, "[START] Provisioning succeeded: " + result);
        notifyCordova(result, callbackContext);
      }

      @Override
      public void onError() {
        Log.e(TAG, "[START] No device found or an error received during provisioning");
        // TODO: The PLUGIN must return the appropriate error code
        callbackContext.error(-1);
      }
    });
  }

  /**
   * Answers error(-1) both when no start has created a helper yet and when the helper reports no
   * task, and success(0) otherwise.
   */
  private void stop(final CallbackContext callbackContext) {
    if (mProvisionHelper != null) {
      mProvisionHelper.stopProvisioning(new ProvisionCallback() {
        @Override
        public void onSuccess(String result) {
          Log.d(TAG, "[STOP] Scan stopped");
          callbackContext.success(0);
        }

        @Override
        public void onError() {
          Log.d(TAG, "[STOP] No scan to stop");
          callbackContext.error(-1);
        }
      });
    } else {
      Log.d(TAG, "[STOP] No scan to stop");
      callbackContext.error(-1);
    }
  }

  private void checkLocationPermission(CallbackContext callbackContext) {
    // Held in a field because the permission outcome arrives later through
    // onRequestPermissionResult, not as a return value.
    this.mCallbackContext = callbackContext;
    this.cordova.setActivityResultCallback(this);

    String[] permissions = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // REQUEST_LOCATION (2) tags this request so onRequestPermissionResult can tell its answer
    // apart from others.
    cordova.requestPermissions(this, REQUEST_LOCATION, permissions);
  }

  /**
   * Sends the result with status OK, and JavaScript can receive further results on the same
   * callback.
   */
  public void notifyCordova(String result, CallbackContext callbackContext) {
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    pluginResult.setKeepCallback(true); // Keep the callback alive
    callbackContext.sendPluginResult(pluginResult);
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    super.onRequestPermissionResult(requestCode, permissions, grantResults);

    if (requestCode == REQUEST_LOCATION) {
      // Only the first entry, fine location, decides the outcome; coarse location is ignored. An
      // empty grant array counts as refusal.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.mCallbackContext.success(0);
      } else {
        this.mCallbackContext.error(-1);
      }

      // Clearing the field ties each stored context to exactly one answer.
      this.mCallbackContext = null;
    }
  }
}
