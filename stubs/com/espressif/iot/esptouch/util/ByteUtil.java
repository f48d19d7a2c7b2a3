/* Replaces Espressif's ESP-Touch library for building and testing here. */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
  public static byte[] getBytesByString(String string) {
    return string.getBytes(StandardCharsets.UTF_8);
  }
}
