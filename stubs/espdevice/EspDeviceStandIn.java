/*
 * Stand-in for ESP devices, which are hardware and not rebuilt here. It plays one or more devices
 * that can join one Wi-Fi network: listening on this machine (loopback) at the ESP-Touch
 * replacement's DEVICE_PORT, it answers a provisioning of that network, each device with its own
 * BSSID and IPv4 address, back to the sender. Any other provisioning gets no answer, as a device
 * that cannot join never answers.
 */
package espdevice;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EspDeviceStandIn implements AutoCloseable {
  private final byte[] joinableRequest;
  private final List<byte[]> answers = new ArrayList<>();
  private DatagramSocket socket;

  /** The Wi-Fi network that the devices can join. */
  public EspDeviceStandIn(String ssid, String bssid, String password) {
    joinableRequest = EsptouchTask.encodeRequest(ByteUtil.getBytesByString(ssid),
        TouchNetUtil.parseBssid2bytes(bssid), ByteUtil.getBytesByString(password));
  }

  /** Adds a device with its BSSID ("aa:bb:cc:dd:ee:ff") and the IPv4 address it answers with. */
  public EspDeviceStandIn addDevice(String bssid, String ipv4) throws IOException {
    byte[] answer = Arrays.copyOf(TouchNetUtil.parseBssid2bytes(bssid), EsptouchTask.ANSWER_LENGTH);
    System.arraycopy(InetAddress.getByName(ipv4).getAddress(), 0, answer, 6, 4);
    answers.add(answer);
    return this;
  }

  public EspDeviceStandIn start() throws IOException {
    socket = new DatagramSocket(EsptouchTask.DEVICE_PORT, InetAddress.getLoopbackAddress());
    Thread listener = new Thread(this::answerProvisionings, "esp-devices");
    listener.setDaemon(true);
    listener.start();
    return this;
  }

  private void answerProvisionings() {
    DatagramPacket request = new DatagramPacket(new byte[512], 512);
    try {
      while (true) {
        socket.receive(request);
        byte[] received = Arrays.copyOf(request.getData(), request.getLength());
        if (Arrays.equals(received, joinableRequest)) {
          for (byte[] answer : answers) {
            socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
          }
        }
      }
    } catch (IOException closed) {
      // close() ends the devices.
    }
  }

  @Override
  public void close() {
    socket.close();
  }
}
