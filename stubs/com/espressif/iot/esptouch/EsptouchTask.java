/*
 * Replaces Espressif's ESP-Touch library for building and testing here. The Wi-Fi network travels
 * in one plain UDP datagram to the devices, which listen on this machine (loopback) at DEVICE_PORT
 * and answer the sender with their BSSID and IPv4 address.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {
  private static final String TAG = "EsptouchTask";
  /** UDP port on which the devices listen for a provisioning. */
  public static final int DEVICE_PORT = 47800;
  /** How long executeForResults waits for answers. */
  public static final int TIMEOUT_MILLIS = 3000;
  private static final int RESEND_INTERVAL_MILLIS = 100;
  /** An answer: the device's 6 BSSID bytes, then its 4 IPv4 bytes. */
  public static final int ANSWER_LENGTH = 10;

  private final byte[] request;
  private boolean broadcast;
  private IEsptouchListener listener;
  private volatile boolean interrupted;
  private volatile DatagramSocket socket;

  public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
    request = encodeRequest(apSsid, apBssid, apPassword == null ? new byte[0] : apPassword);
  }

  /** The datagram sent to the devices: SSID length, SSID, 6 BSSID bytes, password length, password. */
  public static byte[] encodeRequest(byte[] ssid, byte[] bssid, byte[] password) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The network travels here in the bytes of one datagram, whereas Espressif's library encodes
    // it in the lengths of a long series of UDP packets.
    out.write(ssid.length);
    out.write(ssid, 0, ssid.length);
    out.write(bssid, 0, bssid.length);
    out.write(password.length);
    out.write(password, 0, password.length);
    return out.toByteArray();
  }

  @Override
  public void setPackageBroadcast(boolean broadcast) {
    // Here the flag only sets the socket's broadcast option, and every datagram still goes to
    // loopback; in Espressif's library it chooses between broadcast and multicast sending.
    this.broadcast = broadcast;
  }

  @Override
  public void setEsptouchListener(IEsptouchListener listener) {
    this.listener = listener;
  }

  @Override
  public void interrupt() {
    interrupted = true;
    DatagramSocket running = socket;
    if (running != null) {
      running.close();
    }
  }

  @Override
  public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
    List<IEsptouchResult> results = new ArrayList<>();
    Set<String> answered = new HashSet<>();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
    try (DatagramSocket udp = new DatagramSocket(0, loopback)) {
      socket = udp;
      udp.setBroadcast(broadcast);
      DatagramPacket answer = new DatagramPacket(new byte[ANSWER_LENGTH], ANSWER_LENGTH);
      long nextSend = 0;
      while (!interrupted && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
        long now = System.currentTimeMillis();
        if (now >= deadline) {
          break;
        }
        if (now >= nextSend) {
          udp.send(new DatagramPacket(request, request.length, loopback, DEVICE_PORT));
          nextSend = now + RESEND_INTERVAL_MILLIS;
        }
        udp.setSoTimeout((int) Math.max(1, Math.min(nextSend, deadline) - now));
        try {
          udp.receive(answer);
        } catch (SocketTimeoutException e) {
          continue;
        }
        if (answer.getLength() != ANSWER_LENGTH) {
          continue;
        }
        byte[] data = answer.getData();
        StringBuilder bssid = new StringBuilder();
        for (int i = 0; i < 6; i++) {
          bssid.append(i == 0 ? "" : ":").append(String.format("%02x", data[i] & 0xff));
        }
        if (answered.add(bssid.toString())) {
          IEsptouchResult result = new EsptouchResult(true, false, bssid.toString(),
              InetAddress.getByAddress(Arrays.copyOfRange(data, 6, ANSWER_LENGTH)));
          results.add(result);
          if (listener != null) {
            listener.onEsptouchResultAdded(result);
          }
        }
      }
    } catch (IOException e) {
      if (!interrupted) {
        Log.w(TAG, "Provisioning failed", e);
      }
    }
    if (interrupted) {
      return Collections.singletonList(new EsptouchResult(false, true, null, null));
    }
    if (results.isEmpty()) {
      return Collections.singletonList(new EsptouchResult(false, false, null, null));
    }
    return results;
  }

  private static class EsptouchResult implements IEsptouchResult {
    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress inetAddress;

    EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
      this.suc = suc;
      this.cancelled = cancelled;
      this.bssid = bssid;
      this.inetAddress = inetAddress;
    }

    @Override
    public boolean isSuc() {
      return suc;
    }

    @Override
    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public String getBssid() {
      return bssid;
    }

    @Override
    public InetAddress getInetAddress() {
      return inetAddress;
    }
  }
}
