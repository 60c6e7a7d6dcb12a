/*
 * Runs a client stream connection that wraps outgoing packets in frames with a 19-byte header and
 * a trailing XOR checksum byte, and splits incoming frames back into packets. start runs the main
 * instance on a thread that creates two helper instances sharing it as owner: one reads frames and
 * passes each packet through dispatch to GameTask.queueIncoming, the other sends queued packets
 * from the outbox one at a time. Packets needing a reply are tracked in the static pendingTimeouts
 * table until handleResponse clears them or purge turns stale ones into a synthetic timeout reply.
 * An exception in either loop while connected triggers TextUtil.closeConnection and
 * onConnectFailed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class NetConnection implements Runnable, Listener
{
  /**
   * When set, both loops throw on their next pass as if the network had failed.
   */
  private boolean broken;
  public DataInputStream input;
  public DataOutputStream output;
  public StreamConnection connection;
  /**
   * reader and writer are helper instances created by run; they hold no streams and act only
   * through owner.
   */
  public NetConnection reader;
  public NetConnection writer;
  public boolean connected;
  public Vector outbox;
  /**
   * Running XOR of every byte written for the current frame; writePacket resets it per frame.
   */
  private int checksum;
  private int sessionId;
  /**
   * Static, so ids keep rising across connections.
   */
  private static int lastRequestId = 1;
  private Thread thread = null;
  public long lastSendTime = System.currentTimeMillis();
  public long lastReceiveTime = System.currentTimeMillis();
  /**
   * Maps request id to {command, send time}; filled by registerTimeout, emptied by handleResponse,
   * purge, close and the address constructor.
   */
  public static Hashtable pendingTimeouts = new Hashtable();
  public final static Integer noId = new Integer(-1);
  /**
   * Five-byte prefix that readPackets requires at the start of every incoming header.
   */
  public final byte[] magic = new byte[] {'U', 'W', 'A',
                                          'P', '2'};
  private NetConnection owner;
  private byte role;

  public NetConnection(String address) throws IOException {
    super();
    long sessionId = 0L;
    // An optional "#" suffix carries a hexadecimal session id. For "addr#123456789ABC" the id is
    // 0x123456789ABC; this.sessionId keeps the low 32 bits, 0x56789ABC, while the handshake sends
    // 0x12345678 and then 0x9ABC.
    int sep = address.indexOf("#");
    if (sep != -1) {
      String hexId = address.substring(sep+1);
      address = address.substring(0, sep);
      sessionId = Long.parseLong(hexId, 16);
      this.sessionId = (int)sessionId;
    }

    connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
    input = connection.openDataInputStream();
    output = connection.openDataOutputStream();
    connected = true;
    outbox = new Vector();
    // The six-byte handshake is sent only for a nonzero id; otherwise the stream starts with the
    // first frame.
    if (sessionId != 0) {
      output.writeInt((int)(sessionId >> 16));
      output.writeShort((short)sessionId);
      output.flush();
    }

    pendingTimeouts.clear();
  }

  public NetConnection(NetConnection owner, byte role) {
    super();
    this.owner = owner;
    this.role = role;
  }

  public void run() {
    // The main instance only spawns the two workers and returns; each worker runs the loop chosen
    // by role, 0 reading and 1 writing.
    if (owner == null) {
      reader = new NetConnection(this, (byte)0);
      Thread readThread = new Thread(reader);
      readThread.start();

      writer = new NetConnection(this, (byte)1);
      Thread writeThread = new Thread(writer);
      writeThread.start();
    } else {
      if (role == 0) {
        runReader();
      } else {
        runWriter();
      }
    }
  }

  public void start() {
    thread = new Thread(this);
    thread.start();
  }

  public void purge() {
    // Expired ids are gathered first and removed in a second pass so the table is not changed
    // while its keys are enumerated.
    if (pendingTimeouts.size() > 0) {
      Vector expired = new Vector();
      Enumeration keys = pendingTimeouts.keys();
      int now = RequestQueue.now();
      while (keys.hasMoreElements()) {
        Integer requestId = (Integer) keys.nextElement();
        int[] entry = (int[])pendingTimeouts.get(requestId);
        int elapsed = now - entry[1];
        // An entry expires once more than 60000 units of RequestQueue.now() have passed since
        // registration.
        if (elapsed > 60000) {
          expired.addElement(requestId);
        }
      }

      for (int i = 0; i < expired.size(); i++) {
        Integer requestId = (Integer)expired.elementAt(i);
        int[] entry = (int[])pendingTimeouts.get(requestId);
        pendingTimeouts.remove(requestId);
        sendTimeout(entry[0], requestId.intValue());
      }
    }
  }

  public static void sendTimeout(int command, int requestId) {
    try {
      // The synthetic reply uses command -1, carries the original command and an error text, and
      // takes the original request id so it is handled like the server's answer; any failure
      // building it is ignored.
      PacketBuffer errbuf =
        new PacketBuffer((short) -1);
      errbuf.writeShort((short)command);
      errbuf.writeString("Тайм-аут сервера.");
      errbuf.finish();
      errbuf.requestId = requestId;
      GameTask.queueIncoming(errbuf);
    } catch (Exception ex) {

    }
  }

  /**
   * Подтвердить прием входящего пакета данных от сервера.
   * Если пакет не является ответом на запрос (И поэтому сервер не ожидает ответа)
   * - считать, что он был подтвержден успешно.
   * Если в ожидании ответа на пакет число, соответствующее номеру ответа, было
   * прислано в пакете, то считать, что пакет был успешно принят.
   */
  public static boolean handleResponse(PacketBuffer pkt) {
    // Result is false only when the packet needs a reply, carries a real id, and that id is no
    // longer pending, such as a reply arriving after purge has already timed it out.
    boolean result = true;

    Integer requestId = new Integer(pkt.requestId);
    if (!needsReply(pkt)) {
      //no response is needed
    } else if (requestId.intValue() != noId.intValue()) {
      if (pendingTimeouts.containsKey(requestId)) {
        pendingTimeouts.remove(requestId);
      } else {
        result = false;
      }
    } else {
      //no specific id is needed
    }

    return result;
  }

  /**
   * Этот пакет нуждается в ответе.
   */
  public static boolean needsReply(PacketBuffer pkt) {
    return pkt.open;
  }

  /**
   * Запомнить пакет, ожидающий ответа, вместе с командой и временем отправки.
   */
  public static void registerTimeout(PacketBuffer pkt) {
    if (needsReply(pkt)) {
      Integer requestId = new Integer(pkt.requestId);
      // The command is stored as an unsigned 16-bit value.
      int[] info = new int[] {pkt.command & 0xFFFF, RequestQueue.now()};
      pendingTimeouts.put(requestId, info);
    }
  }

  public int enqueue(PacketBuffer pkt, boolean assignId) {
    if (assignId) {
      // The first assigned id is 2, as the counter starts at 1 and is incremented before use; past
      // Integer.MAX_VALUE it turns negative and restarts at 0.
      synchronized (this) {
        lastRequestId++;
        if (lastRequestId < 0) {
          // overflow
          lastRequestId = 0;
        }

        pkt.requestId = lastRequestId;
      }
    }

    // Registered before joining the outbox, so the writer thread never sends a packet that is not
    // yet tracked.
    registerTimeout(pkt);
    outbox.addElement(pkt);

    return pkt.requestId;
  }

  public int submit(PacketBuffer pkt) {
    return enqueue(pkt, true);
  }

  public void updateChecksum(short value) {
    // XOR of the value's bytes; the int overload folds 0x01020304 into 1 ^ 2 ^ 3 ^ 4 = 4.
    checksum ^= (byte)(value >> 8);
    checksum ^= (byte)value;
  }

  public void updateChecksum(int value) {
    checksum ^= (byte)(value >> 24);
    checksum ^= (byte)(value >> 16);
    checksum ^= (byte)(value >> 8);
    checksum ^= (byte)value;
  }

  public void updateChecksum(byte[] value) {
    if (value == null) return;
    for (int i = 0; i < value.length; i++) {
      checksum ^= value[i];
    }
  }

  public void writePacket(PacketBuffer pkt) throws IOException {
    // Header: magic 5, session id 4, request id 4, total length 4, packet count 2, giving 19
    // bytes; the length counts header plus payload but not the trailing checksum byte.
    final int HEADER_LENGTH = 19;
    checksum = 0;
    output.write(magic);
    updateChecksum(magic);
    output.writeInt(sessionId);
    updateChecksum(sessionId);
    output.writeInt(pkt.requestId);
    updateChecksum(pkt.requestId);
    int length = HEADER_LENGTH + pkt.data.length;
    output.writeInt(length);
    updateChecksum(length);
    // Each outgoing frame carries exactly one packet.
    short packetCount = 1;
    output.writeShort(packetCount);
    updateChecksum(packetCount);
    output.write(pkt.data);
    updateChecksum(pkt.data);
    // Only the low eight bits of the XOR are sent.
    byte csum = (byte)checksum;
    output.write(csum);
    output.flush();
  }

  /**
   * Прочитать буфер целиком; непрочитанный остаток обнуляется.
   */
  public static int readFully(InputStream inp, byte[] buf) throws IOException {
    // Returns buf.length on success, since a stream end throws rather than returning a short
    // count.
    int pos = 0;

    try {
      for (;pos < buf.length;) {
        int n = inp.read(buf, pos, buf.length - pos);
        if (n < 0) {
          throw new IOException("Wrong protocol");
        }

        pos += n;
      }
    } finally {
      // Also runs on the exception path, zeroing the part of buf that was not filled.
      for (int i = pos; i < buf.length; i++) {
        buf[i] = 0;
      }
    }

    return pos;
  }

  public static long readUnsigned(byte[] data, int offset, int byteCount) {
    // Big-endian: bytes 0x01, 0xFF give 511.
    long result = 0L;
    for (int i = 0; i < byteCount; i++) {
      result <<= 8;
      result += (data[offset+i] & 0x000000FF);
    }

    return result;
  }

  public PacketBuffer[] readPackets() throws IOException {
    int HEADER_LENGTH = 19;
    int checksum = 0;
    byte[] hdr = new byte[HEADER_LENGTH];
    int read = readFully(input, hdr);
    if (read != hdr.length) {
      //not enough input - no more data for now
      return null;
    }

    for (int i = 0; i < magic.length; i++) {
      if (magic[i] != hdr[i]) {
        throw new IOException("Wrong protocol");
      }
    }

    // Offsets match writePacket's layout: request id at 9, total length at 13, packet count at 17;
    // the session id at 5 is not checked.
    int totalLength = (int)readUnsigned(hdr, 13, 4);
    int packetCount = (int)readUnsigned(hdr, 17, 2);
    int requestId = (int)readUnsigned(hdr, 9, 4);

    int datalen = totalLength - hdr.length;
    // A length of 2^31 or more turns negative in the int cast and is rejected here, as is any
    // length shorter than the header.
    if (totalLength < 0 || datalen < 0) {
      throw new IOException("Wrong protocol");
    }

    byte[] data = null;
    if (datalen > 0) {
      data = new byte[datalen];
      int n = readFully(input, data);
      if (n != datalen) {
        throw new IOException("Not enough input");
      }

      for (int i = 0; i < data.length; i++) {
        checksum ^= data[i];
      }
    }

    for (int i = 0; i < hdr.length; i++) {
      checksum ^= hdr[i];
    }

    // XOR of payload and all 19 header bytes, kept to one byte.
    checksum &= 0x000000FF;
    // контрольный байт читается, но не сверяется
    int crc = input.readByte();

    // A frame may declare zero packets without payload, yielding an empty array; a nonzero count
    // needs a payload.
    if (packetCount > 0 && data == null) {
      throw new IOException("Wrong protocol");
    }

    PacketBuffer[] packets = new PacketBuffer[packetCount];
    int offset = 0;
    for (int k = 0; k < packets.length; k++) {
      // Each packet needs at least six bytes so its length field at offset+2 to offset+5 can be
      // read.
      if (offset < 0 || offset + 6 > data.length) {
        throw new IOException("Wrong protocol");
      }
      int length = (int)readUnsigned(data, offset+2, 4);
      // Only the low 24 bits give the packet size; the full value, top byte included, goes to
      // PacketBuffer. For a 20-byte payload holding packets of sizes 8 and 12, offset runs 0, 8,
      // then 20.
      int packetLength = length & 0x00FFFFFF;
      if (packetLength > data.length - offset) {
        throw new IOException("Wrong protocol");
      }
      packets[k] = new PacketBuffer(data, offset, length);
      // Every packet in a frame shares the frame's request id.
      packets[k].requestId = requestId;
      offset += packetLength;
    }

    return packets;
  }

  public void dispatch(PacketBuffer packet) throws IOException {
    // The result of handleResponse is not used here; the packet is queued either way.
    handleResponse(packet);
    GameTask.queueIncoming(packet);
  }

  public void onConnectFailed() {
    // Failures during logout are ignored; while reconnecting a new GameTask becomes the scene,
    // otherwise GameTask.returnToGameMenu gets a failure message.
    if (GameTask.loggingOut) return;
    if (GameTask.reconnecting) {
      Game.setScene(
          new GameTask((byte) 5, null));
    } else {
      GameTask.returnToGameMenu("Не удалось подключиться!");
    }
  }

  public void close() {
    pendingTimeouts.clear();
    // Clearing connected stops both worker loops at their next check, and their error path then
    // skips onConnectFailed, so a deliberate close is not reported as a failure.
    connected = false;
    if (input != null) {
      try {
        input.close();
      } catch (IOException ex) {
      }
    }

    if (output != null) {
      try {
        output.close();
      } catch (IOException ex) {
      }
    }

    if (connection != null) {
      try {
        connection.close();
      } catch (IOException ex) {
      }
    }

    input = null;
    output = null;
    connection = null;
  }

  public void runReader() {
    // The sleep in finally runs even after continue, so the loop polls every 50 ms instead of
    // spinning.
    ReaderLoop: while (true) {
      if (!owner.connected) break ReaderLoop;

      try {
        if (owner.broken) {
          throw new Exception("Разбитое сеть тест");
        }
        PacketBuffer[] packets = owner.readPackets();
        if (packets == null) {
          //not enough input
          continue ReaderLoop;
        }

        // lastReceiveTime changes only when a full frame has been read; packets are then
        // dispatched in frame order.
        owner.lastReceiveTime = System.currentTimeMillis();

        for (int i = 0, n = packets.length; i < n; i++) {
          owner.dispatch(packets[i]);
        }
      } catch (Exception ex) {
        try {
          // Failure is reported only while still connected, so a read failing after close has run
          // ends the loop quietly.
          if (owner.connected) {
            TextUtil.closeConnection();
            owner.onConnectFailed();
          }
          break ReaderLoop;
        } catch (Exception ex1) {
          break ReaderLoop;
        }
      } finally {
        try {
          Thread.sleep(50L);
        } catch (Exception ex) {
        }
      }
    }
  }

  public void runWriter() {
    WriterLoop: while (true) {
      if (!owner.connected) break WriterLoop;

      try {
        if (owner.broken) {
          throw new Exception("Разбитое сеть тест");
        }

        // At most one packet is sent per pass, so the outbox drains first-in first-out at roughly
        // one packet per 50 ms.
        if (owner.outbox.size() == 0) {
          //nothing to send
          continue WriterLoop;
        }

        PacketBuffer outgoing = (PacketBuffer)owner.outbox.elementAt(0);
        owner.outbox.removeElementAt(0);

        owner.writePacket(outgoing);
        // Updated only after the write and flush succeed.
        owner.lastSendTime = System.currentTimeMillis();
      } catch (Exception ex) {
        try {
          // As in runReader, a failure while connected calls TextUtil.closeConnection and
          // onConnectFailed once, then the loop ends.
          if (owner.connected) {
            TextUtil.closeConnection();
            owner.onConnectFailed();
          }
          break WriterLoop;
        } catch (Exception ex1) {
          break WriterLoop;
        }
      } finally {
        try {
          Thread.sleep(50L);
        } catch (Exception ex) {
        }
      }
    }
  }
}
