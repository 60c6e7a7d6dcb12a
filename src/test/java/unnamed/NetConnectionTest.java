/*
 * Checks NetConnection's frame both ways: a "UWAP2" magic, a 19-byte header with request id, total
 * length and packet count, then the packets and a final XOR byte. Reading splits a frame into its
 * packets and refuses a wrong magic. It also checks that a session id after '#' in a socket
 * address is sent both in a preamble and in each frame header. Finally it checks that
 * RequestManager closes its HTTP connection after one answer, whatever the status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class NetConnectionTest {

  private static PacketBuffer packet(int command, String text) throws IOException {
    PacketBuffer packet = new PacketBuffer((short) command);
    // Every packet here starts with a short −1 before its text, so readers skip a short before
    // readString.
    packet.writeShort((short) -1);
    packet.writeString(text);
    packet.finish();
    return packet;
  }

  private static PacketBuffer[] read(byte[] frame) throws IOException {
    NetConnection connection = new NetConnection(null, (byte) 0);
    // The input is set directly, so readPackets parses bytes from memory with no socket.
    connection.input = new DataInputStream(new ByteArrayInputStream(frame));
    return connection.readPackets();
  }

  @Test
  public void frameCarriesHeaderPacketAndXorOfAllBytes() throws IOException {
    PacketBuffer sent = packet(9, "логин");
    sent.requestId = 42;
    NetConnection connection = new NetConnection(null, (byte) 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    connection.output = new DataOutputStream(bytes);
    connection.writePacket(sent);
    byte[] frame = bytes.toByteArray();
    // The frame is the 19-byte header, the packet's data and one XOR byte.
    assertEquals(19 + sent.data.length + 1, frame.length);
    assertEquals("UWAP2", new String(frame, 0, 5, "ISO-8859-1"));
    // The header is laid out as the magic at 0-4, four more bytes, the request id at 9-12, the
    // total length without the XOR byte at 13-16, and the packet count at 17-18.
    assertEquals(42, NetConnection.readUnsigned(frame, 9, 4));
    assertEquals(19 + sent.data.length, NetConnection.readUnsigned(frame, 13, 4));
    assertEquals(1, NetConnection.readUnsigned(frame, 17, 2));
    int xor = 0;
    // XOR of every byte before the last must equal the last one.
    for (int i = 0; i < frame.length - 1; i++) {
      xor ^= frame[i];
    }
    assertEquals((byte) xor, frame[frame.length - 1]);

    // Reading the written frame back must give the same command, request id and fields.
    PacketBuffer[] received = read(frame);
    assertEquals(1, received.length);
    assertEquals(9, received[0].command);
    assertEquals(42, received[0].requestId);
    assertEquals(-1, received[0].readShort());
    assertEquals("логин", received[0].readString());
  }

  @Test
  public void serverFrameMaySplitIntoSeveralPacketsAndMustStartWithTheMagic() throws IOException {
    byte[] first = packet(8, "a").data;
    byte[] second = packet(12, "bc").data;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("UWAP2");
    out.writeInt(0);
    // The frame's request id −1 is the one given to both packets, as checked on the second.
    out.writeInt(-1);
    out.writeInt(19 + first.length + second.length);
    out.writeShort(2);
    out.write(first);
    out.write(second);
    out.write(0);
    byte[] frame = bytes.toByteArray();
    PacketBuffer[] received = read(frame);
    assertEquals(2, received.length);
    assertEquals(8, received[0].command);
    assertEquals(12, received[1].command);
    assertEquals(-1, received[1].requestId);
    received[1].readShort();
    assertEquals("bc", received[1].readString());
    // Changing the magic's last character to '1' must make reading fail.
    frame[4] = '1';
    try {
      read(frame);
      fail();
    } catch (IOException e) {
      assertEquals("Wrong protocol", e.getMessage());
    }
  }

  @Test
  public void sessionIdAfterTheAddressGoesInThePreambleAndTheFrames() throws IOException {
    // Port 0 picks a free port on loopback, and a backlog of 1 is enough for the single client.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    NetConnection connection =
        new NetConnection("socket://127.0.0.1:" + server.getLocalPort() + "#12345678");
    Socket socket = server.accept();
    connection.writePacket(packet(9, "a"));
    // 6 preamble bytes come first, then a 19-byte frame header. The session id is in both: as a
    // 6-byte unsigned value in the preamble and at bytes 5-8 of the frame.
    byte[] start = new byte[6 + 19];
    new DataInputStream(socket.getInputStream()).readFully(start);
    assertEquals(0x12345678, NetConnection.readUnsigned(start, 0, 6));
    assertEquals(0x12345678, NetConnection.readUnsigned(start, 6 + 5, 4));
    connection.close();
    socket.close();
    server.close();
  }

  /** Answers the manager's request with the status given; true when the manager then hangs up. */
  private static boolean hangsUpAfter(final String status) throws Exception {
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final boolean[] closed = new boolean[1];
    Thread answer = new Thread() {
      public void run() {
        try {
          Socket socket = server.accept();
          socket.setSoTimeout(2000);
          InputStream in = socket.getInputStream();
          // Shifts each byte into last, so it holds the latest four, until they are CR LF CR LF,
          // the end of the request headers.
          for (int last = 0; last != 0x0d0a0d0a; last = last << 8 | in.read()) {
          }
          // Content-Length 2 with the body "ok" makes a complete answer, so the next read waits
          // only for the client to close.
          socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 2\r\n\r\nok").getBytes());
          // A read of −1 means the client closed its end. The 2-second timeout ends a client that
          // stays open in an exception, leaving closed false.
          closed[0] = in.read() == -1;
          socket.close();
        } catch (IOException e) {
        }
      }
    };
    answer.start();
    try {
      // The constructor makes the request, and any IOException is ignored because only the hang-up
      // is checked.
      new RequestManager("http://127.0.0.1:" + server.getLocalPort() + "/");
    } catch (IOException refused) {
    }
    // Joining the thread before reading closed[0] makes its write visible here.
    answer.join();
    server.close();
    return closed[0];
  }

  @Test
  public void httpManagerHangsUpWhateverTheAnswer() throws Exception {
    // Both a success and a server error must end with the manager closing the connection.
    assertTrue(hangsUpAfter("200 OK"));
    assertTrue(hangsUpAfter("500 Internal Server Error"));
  }
}
