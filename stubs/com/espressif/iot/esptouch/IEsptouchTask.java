/* Replaces Espressif's ESP-Touch library for building and testing here. */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
  /** Ends a running executeForResults, whose first result is then cancelled. */
  void interrupt();

  /**
   * Provisions the devices and blocks until expectTaskResultCount of them have answered (0 or less:
   * all that answer in time), the time limit passes, or interrupt() is called.
   */
  List<IEsptouchResult> executeForResults(int expectTaskResultCount);

  void setPackageBroadcast(boolean broadcast);

  void setEsptouchListener(IEsptouchListener listener);
}
