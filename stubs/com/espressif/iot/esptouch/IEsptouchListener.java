/* Replaces Espressif's ESP-Touch library for building and testing here. */
package com.espressif.iot.esptouch;

/** Told of each device as soon as its answer arrives. */
public interface IEsptouchListener {
  void onEsptouchResultAdded(IEsptouchResult result);
}
