/* Replaces Espressif's ESP-Touch library for building and testing here. */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** One device's answer to a provisioning, or the failure or cancellation of the whole task. */
public interface IEsptouchResult {
  boolean isSuc();

  boolean isCancelled();

  /** The device's BSSID, as "aa:bb:cc:dd:ee:ff". */
  String getBssid();

  InetAddress getInetAddress();
}
