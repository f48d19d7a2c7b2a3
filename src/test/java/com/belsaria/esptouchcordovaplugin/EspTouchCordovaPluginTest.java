/*
 * Boots a Cordova web view under Robolectric with the plug-ins declared in plugin.xml. It takes
 * the native bridge object and its secret, then calls the plug-in's actions the way the JavaScript
 * side would: by name, callback id and JSON arguments. Answers come back in Cordova's packed form,
 * either as exec's return value or by polling retrieveJsMessages. They are split into the shared
 * messages list, from which awaitAnswer takes the one for a given callback. Tests that need
 * devices start an EspDeviceStandIn on loopback, and stopDevices closes it after each test so the
 * next one can bind the same port.
 */
package com.belsaria.esptouchcordovaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.espressif.iot.esptouch.EsptouchTask;

import espdevice.EspDeviceStandIn;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

/** Drives the plug-in as JavaScript does, through Cordova's bridge, with the plug-in found via plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class EspTouchCordovaPluginTest {
  private static final String SSID = "HomeNet";
  private static final String BSSID = "24:0a:c4:00:00:aa";
  private static final String PASSWORD = "secret-pw";
  /**
   * The start arguments up to the password; tests append the expected device count and a boolean,
   * so START + "2,false]" gives ["HomeNet","24:0a:c4:00:00:aa","secret-pw",2,false].
   */
  private static final String START = "[\"" + SSID + "\",\"" + BSSID + "\",\"" + PASSWORD + "\",";

  private Activity activity;
  private CordovaInterfaceImpl cordovaInterface;
  private ExposedJsApi bridge;
  /**
   * Returned by the gap_init prompt; every exec and retrieveJsMessages call must pass it.
   */
  private int bridgeSecret;
  /**
   * Holds answers not yet claimed; awaitAnswer removes only the one it returns, so an answer for
   * another callback stays for a later wait.
   */
  private final List<String> messages = new ArrayList<>();
  private EspDeviceStandIn devices;

  @Before
  public void startCordova() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    cordovaInterface = new CordovaInterfaceImpl(activity);
    ConfigXmlParser parser = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    // The path is relative, so the tests must run with the project folder as working directory;
    // the plug-in entries read here are how exec finds the service named "EspTouchCordovaPlugin".
    xml.setInput(new FileReader("plugin.xml"));
    parser.parse(xml);
    CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
    webView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
    cordovaInterface.onCordovaInit(webView.getPluginManager());

    WebView view = (WebView) webView.getView();
    // Cordova's engine registers its ExposedJsApi under this name, and Robolectric's WebView
    // shadow keeps it for lookup.
    bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    JsPromptResult prompt = new JsPromptResult(result -> { });
    // The gap_init prompt is the bridge's handshake: it sets the bridge mode given after the colon
    // and answers with the secret, read from the prompt result below.
    shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
    bridgeSecret = Integer.parseInt(prompt.getStringResult());
  }

  @After
  public void stopDevices() {
    // Tests that need no devices leave this null; the others must close it because it holds the
    // fixed device port.
    if (devices != null) {
      devices.close();
    }
  }

  private void exec(String action, String callbackId, String args) throws Exception {
    collect(bridge.exec(bridgeSecret, "EspTouchCordovaPlugin", action, callbackId, args));
  }

  /** Splits Cordova's packed answers ("length message", repeated) into messages. */
  private void collect(String packed) {
    int at = 0;
    // Null means nothing was queued; a '*' marks further pending messages, which a later
    // retrieveJsMessages call returns.
    while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
      int space = packed.indexOf(' ', at);
      // Each message is its decimal length, a space and the text; for "9 S01 P1 n0", space is 1,
      // end is 1 + 1 + 9 = 11, and the message is "S01 P1 n0".
      int end = space + 1 + Integer.parseInt(packed.substring(at, space));
      messages.add(packed.substring(space + 1, end));
      at = end;
    }
  }

  /** Runs the main looper until an answer for the callback arrives or the bound passes; null if none. */
  private String awaitAnswer(String callbackId, long boundMillis) throws Exception {
    long end = System.currentTimeMillis() + boundMillis;
    // A do-while runs at least once, so a bound of 0 still idles the looper and polls once, which
    // is enough for answers the plug-in sends at once.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      collect(bridge.retrieveJsMessages(bridgeSecret, false));
      for (String message : messages) {
        // The second field is the callback id; the first holds success (S or F), whether the
        // callback stays open (1 or 0) and the status.
        if (message.split(" ")[1].equals(callbackId)) {
          // Removing while iterating works here only because the method returns before the
          // iterator advances.
          messages.remove(message);
          return message;
        }
      }
      // Gives the background provisioning time to answer before the next poll.
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  @Test
  public void checkLocationPermissionAnswersByFineLocation() throws Exception {
    exec("checkLocationPermission", "P1", "[]");
    var request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        Arrays.asList(request.requestedPermissions));
    cordovaInterface.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    // Success with status 1 (OK), callback closed and the number 0 as payload: granting fine
    // location alone is enough.
    assertEquals("S01 P1 n0", awaitAnswer("P1", 0));

    // Coarse location alone counts as denied.
    exec("checkLocationPermission", "P2", "[]");
    request = shadowOf(activity).getLastRequestedPermission();
    cordovaInterface.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    // Status 9 (ERROR) with -1 as payload.
    assertEquals("F09 P2 n-1", awaitAnswer("P2", 0));
  }

  @Test
  public void unknownActionIsInvalid() throws Exception {
    exec("reset", "U1", "[]");
    // Status 7 is Cordova's invalid action, with its message as a string payload.
    assertEquals("F07 U1 sInvalid action", awaitAnswer("U1", 0));
  }

  @Test
  public void startReportsADeviceThatAnswered() throws Exception {
    devices = new EspDeviceStandIn(SSID, BSSID, PASSWORD).addDevice("18:fe:34:00:00:01", "127.0.0.21")
        .addDevice("18:fe:34:00:00:02", "127.0.0.22").start();
    exec("start", "S1", START + "2,false]");
    // The bound is the task's time limit plus two seconds of slack for thread start and polling.
    String answer = awaitAnswer("S1", EsptouchTask.TIMEOUT_MILLIS + 2000);
    // S11 is success with the callback kept open, as more devices may follow; both devices answer
    // the same datagram, so either may come first.
    assertTrue(answer, answer.startsWith("S11 S1 s"));
    JSONObject device = new JSONObject(answer.substring("S11 S1 s".length()));
    String address = device.getString("InetAddress");
    assertTrue(answer, device.getString("BSSID").equals("18:fe:34:00:00:01") && address.equals("127.0.0.21")
        || device.getString("BSSID").equals("18:fe:34:00:00:02") && address.equals("127.0.0.22"));
  }

  @Test
  public void startWithoutSsidAndBssidProvisionsTheConnectedWifi() throws Exception {
    String args = "[\"\",\"\",\"" + PASSWORD + "\",1,false]";
    exec("start", "S0", args);
    // With empty SSID and BSSID and no connection, start fails at once.
    assertEquals("F09 S0 n-1", awaitAnswer("S0", 0)); // no Wi-Fi connected
    WifiInfo connection = ShadowWifiInfo.newInstance();
    shadowOf(connection).setSSID(SSID);
    shadowOf(connection).setBSSID(BSSID);
    // Any id but -1, which Android uses for no network.
    shadowOf(connection).setNetworkId(1);
    shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
        .setConnectionInfo(connection);
    devices = new EspDeviceStandIn(SSID, BSSID, PASSWORD).addDevice("18:fe:34:00:00:03", "127.0.0.23").start();

    exec("start", "S2", args);
    // Compared as a whole string, so the key order, BSSID then InetAddress, is part of what is
    // checked.
    assertEquals("S11 S2 s{\"BSSID\":\"18:fe:34:00:00:03\",\"InetAddress\":\"127.0.0.23\"}",
        awaitAnswer("S2", EsptouchTask.TIMEOUT_MILLIS + 2000));
  }

  @Test
  public void startWithAWrongPasswordFailsAtTheTimeLimit() throws Exception {
    // Devices answer only the datagram for this exact SSID, BSSID and password, so the wrong
    // password below gets no answer.
    devices = new EspDeviceStandIn(SSID, BSSID, PASSWORD).addDevice("18:fe:34:00:00:04", "127.0.0.24").start();
    long started = System.currentTimeMillis();
    exec("start", "S3", "[\"" + SSID + "\",\"" + BSSID + "\",\"wrong-pw\",1,false]");
    assertEquals("F09 S3 n-1", awaitAnswer("S3", EsptouchTask.TIMEOUT_MILLIS + 2000));
    // The failure comes only after the task's full time limit.
    assertTrue(System.currentTimeMillis() - started >= EsptouchTask.TIMEOUT_MILLIS);
    // Shows that a failed start does not keep a later start from running.
    exec("start", "S5", START + "1,false]"); // retried with the right password
    assertTrue(awaitAnswer("S5", EsptouchTask.TIMEOUT_MILLIS + 2000).startsWith("S11 S5 s"));
  }

  @Test
  public void stopEndsARunningStart() throws Exception {
    // No devices are started, so without stop this start would fail with F09 at the time limit.
    exec("start", "S4", START + "1,false]");
    exec("stop", "T1", "[]");
    assertEquals("S01 T1 n0", awaitAnswer("T1", 0));
    // No answer within the limit shows that the stopped start sends neither results nor a failure.
    assertNull(awaitAnswer("S4", EsptouchTask.TIMEOUT_MILLIS + 1000));
  }

  @Test
  public void stopWithoutStartFails() throws Exception {
    exec("stop", "T2", "[]");
    // With nothing running, stop answers with an error and -1.
    assertEquals("F09 T2 n-1", awaitAnswer("T2", 0));
  }
}
