/* Replaces Espressif's ESP-Touch library for building and testing here. */
package com.espressif.iot.esptouch2.provision;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class TouchNetUtil {
  public static boolean isWifiConnected(WifiManager wifiManager) {
    WifiInfo info = wifiManager.getConnectionInfo();
    return wifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
  }

  /** The SSID without the quotes that Android puts around a UTF-8 one. */
  public static String getSsidString(WifiInfo info) {
    String ssid = info.getSSID();
    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      return ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }

  /** WifiInfo's IPv4 int, lowest byte first, as an address. */
  public static InetAddress getAddress(int ipAddress) {
    byte[] bytes = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
    try {
      return InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e); // four bytes are always an address
    }
  }

  public static InetAddress getIPv4Address() {
    return firstAddress(Inet4Address.class);
  }

  public static InetAddress getIPv6Address() {
    return firstAddress(Inet6Address.class);
  }

  /** This machine's first non-loopback address of that kind, or null. */
  private static InetAddress firstAddress(Class<? extends InetAddress> kind) {
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          if (kind.isInstance(address) && !address.isLoopbackAddress()) {
            return address;
          }
        }
      }
    } catch (SocketException e) {
      return null;
    }
    return null;
  }

  /** Whether the frequency in MHz lies in the 5 GHz band. */
  public static boolean is5G(int frequency) {
    return frequency > 4900 && frequency < 5900;
  }

  public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
    WifiSsid wifiSsid = info.getWifiSsid();
    byte[] raw = wifiSsid == null ? null : wifiSsid.getBytes();
    return raw == null || raw.length == 0 ? orElse : raw;
  }
}
