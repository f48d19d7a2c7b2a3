/*
 * Runs an Espressif EsptouchTask on a background AsyncTask to provision devices, using Wi-Fi
 * settings and caller arguments turned into byte arrays. startProvisioning reads the current
 * connection through checkWifi and lets non-empty arguments replace its SSID and BSSID. It then
 * encodes everything as five byte arrays and hands them to EsptouchAsyncTask. That task builds the
 * EsptouchTask, blocks for results and reports the first success as JSON through
 * ProvisionCallback. The static mTask is shared by every helper instance: a new start cancels the
 * task already running, and stopProvisioning cancels whichever task is stored.
 */
package com.belsaria.esptouchcordovaplugin;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one EsptouchTask at a time, across helpers; non-empty SSID and BSSID arguments override
 * those of the current Wi-Fi connection.
 */
class ProvisionHelper {
  private final String TAG = "ProvisionHelper";
  /**
   * Static so a helper made by a later start can still cancel a task launched by an earlier
   * helper.
   */
  private static EsptouchAsyncTask mTask;
  private final Activity mActivity;
  private final WifiManager mWifiManager;

  private final String ssid;
  private final String bssid;
  private final String pw;
  private final int deviceCount;
  private final boolean isBroadcastEnabled;

  public ProvisionHelper(Activity activity, String ssid, String bssid, String pw, int deviceCount, boolean isBroadcastEnabled) {
    mActivity = activity;
    this.ssid = ssid;
    this.bssid = bssid;
    this.pw = pw;
    this.deviceCount = deviceCount;
    this.isBroadcastEnabled = isBroadcastEnabled;
    mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  protected void startProvisioning(final ProvisionCallback callback) {
    Log.d(TAG, "Starting provisioning");

    byte[] ssidBytes;
    byte[] passwordBytes;
    byte[] bssidBytes;
    byte[] countBytes;
    byte[] isBroadcastBytes;

    StateResult checkResult = checkWifi();
    // An argument SSID wins over the connected one. Its bytes come from String.getBytes and
    // replace the raw bytes saved by checkWifi. For example, when connected to "home" with
    // argument "lab", both ssid and ssidBytes describe "lab".
    if (this.ssid != null && !this.ssid.isEmpty()) {
      checkResult.ssid = this.ssid;
      checkResult.ssidBytes = this.ssid.getBytes();
    }

    // Only the string is replaced here; it is parsed into bytes further down, together with a
    // BSSID from Wi-Fi.
    if (this.bssid != null && !this.bssid.isEmpty()) {
      checkResult.bssid = this.bssid;
    }

    // Neither the arguments nor Wi-Fi gave an SSID or BSSID: nothing to provision.
    if (checkResult.ssid == null || checkResult.bssid == null) {
      callback.onError();
      return;
    }
    // Raw bytes from checkWifi or the argument are preferred. Conversion from the string is used
    // only when ssidBytes is still null.
    ssidBytes = checkResult.ssidBytes == null ? ByteUtil.getBytesByString(checkResult.ssid) : checkResult.ssidBytes;
    passwordBytes = this.pw == null ? null : ByteUtil.getBytesByString(this.pw);
    bssidBytes = TouchNetUtil.parseBssid2bytes(checkResult.bssid);
    // The count travels as decimal text to fit the byte[] parameters of AsyncTask, and
    // doInBackground parses it back. For example, 3 becomes the bytes of "3". A count of 0 becomes
    // an empty array, which doInBackground turns into -1.
    countBytes = this.deviceCount == 0 ? new byte[0] : String.valueOf(this.deviceCount).getBytes();
    // A single byte, 1 or 0, that doInBackground reads back by comparing element 0 with 1.
    isBroadcastBytes = new byte[] { (byte) (this.isBroadcastEnabled ? 1 : 0) };

    // The previous task, whichever helper started it, is cancelled before the shared reference is
    // replaced.
    if (mTask != null) {
      mTask.cancelEsptouch();
    }
    mTask = new EsptouchAsyncTask(mActivity, callback);
    // The order of these five arrays must match the order in which doInBackground reads params[0]
    // to params[4].
    mTask.execute(ssidBytes, bssidBytes, passwordBytes, countBytes, isBroadcastBytes);
  }

  /**
   * Reports success with a null result whenever the shared task reference is set. It reports an
   * error only if no helper has started a task.
   */
  protected void stopProvisioning(ProvisionCallback callback) {
    if (mTask != null) {
      Log.d(TAG, "[STOP PROVISIONING] Provisioning stopped");
      mTask.cancelEsptouch();
      callback.onSuccess(null);
    } else {
      callback.onError();
    }
  }

  /**
   * A mutable snapshot of the connection, filled by checkWifi. Fields keep their null or false
   * defaults when Wi-Fi is not connected. startProvisioning may then overwrite ssid, ssidBytes and
   * bssid.
   */
  protected static class StateResult {
    public CharSequence message;
    public InetAddress address;

    public String ssid;
    public byte[] ssidBytes;
    public String bssid;

    public boolean wifiConnected;
    public boolean is5G;

    public StateResult() {
      message = null;
      address = null;
      ssid = null;
      ssidBytes = null;
      bssid = null;
      wifiConnected = false;
      is5G = false;
    }
  }

  /**
   * When not connected this returns only defaults, with ssid and bssid null. startProvisioning
   * then fails unless both arguments are supplied.
   */
  protected StateResult checkWifi() {
    StateResult result = new StateResult();
    result.wifiConnected = false;

    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    if (!com.espressif.iot.esptouch2.provision.TouchNetUtil.isWifiConnected(mWifiManager)) {
      return result;
    }
    String ssid = com.espressif.iot.esptouch2.provision.TouchNetUtil.getSsidString(wifiInfo);
    int ipValue = wifiInfo.getIpAddress();

    // When WifiInfo reports 0, the address is looked up through the IPv4 helper instead, then the
    // IPv6 helper if that yields null.
    if (ipValue != 0) {
      result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getAddress(wifiInfo.getIpAddress());
    } else {
      result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv4Address();
      if (result.address == null) {
        result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv6Address();
      }
    }
    result.wifiConnected = true;
    result.message = "";
    result.is5G = com.espressif.iot.esptouch2.provision.TouchNetUtil.is5G(wifiInfo.getFrequency());
    // show ssid to user
    result.ssid = ssid;
    // save raw ssid bytes
    result.ssidBytes = com.espressif.iot.esptouch2.provision.TouchNetUtil.getRawSsidBytesOrElse(wifiInfo, ssid.getBytes());
    result.bssid = wifiInfo.getBSSID();

    return result;
  }

  /**
   * doInBackground runs on a worker thread with the five arrays from startProvisioning. Each found
   * device is published as progress and logged. The full result list goes to onPostExecute on the
   * UI thread.
   */
  private class EsptouchAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
    private final String TAG = "EsptouchAsyncTask";
    private final Activity mActivity;
    private final ProvisionCallback mCallback;
    private IEsptouchTask mEsptouchTask;
    /**
     * Guards mEsptouchTask, which cancelEsptouch reads on the UI thread while doInBackground
     * assigns it on the worker thread.
     */
    private final Object mLock = new Object();

    EsptouchAsyncTask(Activity activity, ProvisionCallback callback) {
      mActivity = activity;
      mCallback = callback;
    }

    /**
     * cancel(true) makes AsyncTask skip onPostExecute; interrupt() stops the EsptouchTask blocking
     * in executeForResults. A task that doInBackground sets up after this is interrupted there.
     */
    public void cancelEsptouch() {
      this.cancel(true);
      synchronized (mLock) {
        if (mEsptouchTask != null) {
          mEsptouchTask.interrupt();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      Log.d(TAG, "[EsptouchAsyncTask] onPreExecuted called");
    }

    @Override
    protected void onProgressUpdate(IEsptouchResult... values) {
      IEsptouchResult result = values[0];
      Log.i(TAG, "EspTouchResult: " + result);
    }

    @Override
    protected List<IEsptouchResult> doInBackground(byte[]... params) {
      int taskResultCount;

      synchronized (mLock) {
        byte[] apSsid = params[0];
        byte[] apBssid = params[1];
        byte[] apPassword = params[2];
        byte[] deviceCountData = params[3];
        byte[] broadcastData = params[4];
        taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
        Context context = mActivity.getApplicationContext();
        mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
        mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
        // Each device found is published, which reaches onProgressUpdate on the UI thread.
        mEsptouchTask.setEsptouchListener(result -> publishProgress(result));
        // The task is created and this check made inside the same lock that cancelEsptouch takes.
        // So a cancellation either finds the task to interrupt or is seen here.
        if (isCancelled()) {
          mEsptouchTask.interrupt();
        }
      }

      // Runs outside the lock so cancelEsptouch can still take it and interrupt while this call
      // blocks.
      return mEsptouchTask.executeForResults(taskResultCount);
    }

    @Override
    protected void onPostExecute(List<IEsptouchResult> result) {
      // The first element alone decides the outcome: cancelled, success or failure.
      IEsptouchResult firstResult = result.get(0);
      // check whether the task is cancelled and no results received
      if (firstResult.isCancelled()) {
        Log.d(TAG, "[ON_POST_EXECUTE] Scan cancelled");
        return;
      }
      // the task received some results including cancelled while
      // executing before receiving enough results
      if (firstResult.isSuc()) {
        JSONObject provisionResult;

        try {
          // One JSON object with keys "BSSID" and "InetAddress" is built for each result.
          ArrayList<JSONObject> resultInJsonList = new ArrayList<>(result.size());

          for (IEsptouchResult resultInList : result) {
            provisionResult = new JSONObject();
            provisionResult.put("BSSID", resultInList.getBssid());
            provisionResult.put("InetAddress", resultInList.getInetAddress().getHostAddress());

            resultInJsonList.add(provisionResult);
          }

          // TODO: We might need to implement a mechanism the receive 2+, more than one device BSSID, later on.
          // Return only the first result
          mCallback.onSuccess(resultInJsonList.get(0).toString());
        } catch (JSONException e) {
          e.printStackTrace();
          // A JSON failure is reported with the same bare error as failed provisioning.
          mCallback.onError();
        }
      } else {
        Log.d(TAG, "[ON_POST_EXECUTE] Provisioning failed");
        mCallback.onError();
      }
    }
  }
}
