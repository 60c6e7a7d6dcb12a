package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.AssetLoader;
import unnamed.EtfLayer;
import unnamed.Game;
import unnamed.PacketBuffer;

/**
 * What the end-to-end tests share: the stand-in server and the MIDlet in MicroEmulator's headless
 * mode in this JVM, and other players spoken for over a plain socket in the client's own frames.
 */
public class Play {
  static final int PORT = 7070; // the address in the login script: the tap in front of the stand-in
  static final int SERVER_PORT = 7071; // the stand-in itself, where raw players connect
  static final long WAIT = 5000; // ms for each step; each takes well under one
  static final long WALK = 20000; // ms for a walk, of 5 px a frame of 75 ms or more
  static final Throwable[] serverError = new Throwable[1];
  /** What the MIDlet sent to the stand-in, in order, as the tap read it. */
  static final List<PacketBuffer> sent = new ArrayList<PacketBuffer>();
  /** The MIDlet's connections through the tap, for cutting them as a stopped stand-in would. */
  static final List<Socket> connections = new ArrayList<Socket>();

  /** Starts the stand-in and the tap in front of it; both ports must be free. */
  static void startServer() throws IOException {
    ServerSocket tap = null;
    try {
      new ServerSocket(SERVER_PORT, 1, InetAddress.getLoopbackAddress()).close();
      tap = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      fail("port " + PORT + " or " + SERVER_PORT + " is taken; stop whatever listens there: " + e);
    }
    ServerSocket listener = tap;
    Thread relay = new Thread(() -> {
      try {
        while (true) {
          Socket client = listener.accept();
          synchronized (connections) {
            connections.add(client);
          }
          Socket server = new Socket(InetAddress.getLoopbackAddress(), SERVER_PORT);
          pump(server.getInputStream(), client.getOutputStream(), null);
          pump(client.getInputStream(), server.getOutputStream(), sent);
        }
      } catch (IOException e) {
        // the test is over
      }
    }, "tap");
    relay.setDaemon(true);
    relay.start();
    System.setProperty("standin.port", String.valueOf(SERVER_PORT));
    System.setProperty("java.awt.headless", "true");
    Thread server = new Thread(() -> {
      try {
        standin.GameServer.main(new String[0]);
      } catch (Throwable e) {
        serverError[0] = e;
      }
    }, "stand-in");
    server.setDaemon(true);
    server.start();
  }

  /** Passes a connection's bytes on; with a list, it also keeps the packets of each frame. */
  static void pump(java.io.InputStream from, java.io.OutputStream to, List<PacketBuffer> packets) {
    Thread pump = new Thread(() -> {
      try {
        DataInputStream in = new DataInputStream(from);
        byte[] chunk = new byte[512];
        for (int n; packets == null && (n = in.read(chunk)) >= 0; ) {
          to.write(chunk, 0, n);
        }
        while (packets != null) {
          to.write(readFrame(in, packets));
        }
      } catch (IOException e) {
        // closed
      }
      try {
        to.close();
      } catch (IOException e) {
      }
    }, "tap pump");
    pump.setDaemon(true);
    pump.start();
  }

  /** Reads one frame (NetConnection.readPackets), adds its packets to the list and returns its bytes. */
  static byte[] readFrame(DataInputStream in, List<PacketBuffer> packets) throws IOException {
    byte[] head = new byte[19];
    in.readFully(head);
    byte[] frame = Arrays.copyOf(head, (int) PacketBuffer.readNumber(head, 13, 4) + 1);
    in.readFully(frame, 19, frame.length - 19);
    for (int k = 0, ptr = 19; k < PacketBuffer.readNumber(head, 17, 2); k++) {
      int length = (int) PacketBuffer.readNumber(frame, ptr + 2, 4);
      PacketBuffer p = new PacketBuffer(frame, ptr, length);
      p.requestId = (int) PacketBuffer.readNumber(head, 9, 4);
      ptr += length & 0xffffff;
      synchronized (packets) {
        packets.add(p);
      }
    }
    return frame;
  }

  /** The first packet the MIDlet sent that matches; it stays in the list. */
  static PacketBuffer awaitSent(String what, Predicate<PacketBuffer> match) throws Exception {
    PacketBuffer[] found = new PacketBuffer[1];
    await("the client to send " + what, () -> {
      synchronized (sent) {
        for (PacketBuffer p : sent) {
          p.rewind();
          if (match.test(p)) {
            p.rewind();
            found[0] = p;
            return true;
          }
        }
      }
      return false;
    });
    return found[0];
  }

  /**
   * The text that one paint of the game's canvas draws, painted on the display's event thread
   * into an image of the screen's size, with a Graphics that passes every call on and keeps the text.
   */
  static String paintedText() throws Exception {
    StringBuffer text = new StringBuffer();
    Graphics real = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
    Graphics recorder = new Graphics() {
      public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('\n');
        real.drawString(s, x, y, anchor);
      }

      public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
        text.append(s, offset, offset + length).append('\n');
        real.drawSubstring(s, offset, length, x, y, anchor);
      }

      public void drawChars(char[] s, int offset, int length, int x, int y, int anchor) {
        text.append(s, offset, length).append('\n');
        real.drawChars(s, offset, length, x, y, anchor);
      }

      public void drawChar(char c, int x, int y, int anchor) {
        text.append(c);
        real.drawChar(c, x, y, anchor);
      }

      public void clipRect(int x, int y, int w, int h) { real.clipRect(x, y, w, h); }
      public void drawArc(int x, int y, int w, int h, int a, int b) { real.drawArc(x, y, w, h, a, b); }
      public void drawImage(Image i, int x, int y, int anchor) { real.drawImage(i, x, y, anchor); }
      public void drawLine(int x, int y, int x2, int y2) { real.drawLine(x, y, x2, y2); }
      public void drawRect(int x, int y, int w, int h) { real.drawRect(x, y, w, h); }
      public void drawRoundRect(int x, int y, int w, int h, int a, int b) { real.drawRoundRect(x, y, w, h, a, b); }
      public void fillArc(int x, int y, int w, int h, int a, int b) { real.fillArc(x, y, w, h, a, b); }
      public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
      public void fillRoundRect(int x, int y, int w, int h, int a, int b) { real.fillRoundRect(x, y, w, h, a, b); }
      public int getBlueComponent() { return real.getBlueComponent(); }
      public int getGreenComponent() { return real.getGreenComponent(); }
      public int getRedComponent() { return real.getRedComponent(); }
      public int getClipHeight() { return real.getClipHeight(); }
      public int getClipWidth() { return real.getClipWidth(); }
      public int getClipX() { return real.getClipX(); }
      public int getClipY() { return real.getClipY(); }
      public int getColor() { return real.getColor(); }
      public Font getFont() { return real.getFont(); }
      public int getStrokeStyle() { return real.getStrokeStyle(); }
      public int getTranslateX() { return real.getTranslateX(); }
      public int getTranslateY() { return real.getTranslateY(); }
      public void setClip(int x, int y, int w, int h) { real.setClip(x, y, w, h); }
      public void setColor(int c) { real.setColor(c); }
      public void setColor(int r, int g, int b) { real.setColor(r, g, b); }
      public void setFont(Font f) { real.setFont(f); }
      public void setStrokeStyle(int style) { real.setStrokeStyle(style); }
      public void translate(int x, int y) { real.translate(x, y); }
      public void drawRegion(Image i, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
        real.drawRegion(i, x, y, w, h, t, dx, dy, anchor);
      }
      public void drawRGB(int[] rgb, int o, int scan, int x, int y, int w, int h, boolean alpha) {
        real.drawRGB(rgb, o, scan, x, y, w, h, alpha);
      }
      public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) { real.fillTriangle(x, y, x2, y2, x3, y3); }
      public void copyArea(int x, int y, int w, int h, int dx, int dy, int anchor) { real.copyArea(x, y, w, h, dx, dy, anchor); }
      public int getDisplayColor(int c) { return real.getDisplayColor(c); }
    };
    boolean[] done = new boolean[1];
    Display.getDisplay(WuLin2MIDLet.instance).callSerially(() -> {
      Game.instance.paint(recorder);
      done[0] = true;
    });
    await("a paint", () -> done[0]);
    return text.toString();
  }

  /** Paints the game's canvas until it draws the text, and returns all it drew. */
  static String awaitPainted(String what) throws Exception {
    long deadline = System.currentTimeMillis() + WAIT;
    String text;
    while (!(text = paintedText()).contains(what)) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for \"" + what + "\" drawn in: " + text);
      }
      Thread.sleep(20);
    }
    return text;
  }

  /** Waits until the open script layer of this name shows its menu widget, which takes digit keys. */
  static void awaitMenu(String layer) throws Exception {
    java.lang.reflect.Field field = unnamed.AssetLoader.class.getDeclaredField("pending");
    field.setAccessible(true);
    java.util.Vector<?> pending = (java.util.Vector<?>) field.get(null);
    await(layer + "'s menu", () -> {
      for (Object open : pending.toArray()) {
        unnamed.EtfLayer etf = (unnamed.EtfLayer) open;
        if (etf.name.equals(layer) && !etf.isDisposed() && etf.animation != null) {
          return true;
        }
      }
      return false;
    });
  }

  /** Holds the key of a game action until the condition holds, as a user walks somewhere. */
  static void hold(DisplayAccess access, int gameAction, String until, BooleanSupplier done) throws Exception {
    holdKey(access, Game.instance.getKeyCode(gameAction), until, done);
  }

  /** Holds a key down by its code until the game has done what it should, as a user does. */
  static void holdKey(DisplayAccess access, int key, String until, BooleanSupplier done) throws Exception {
    access.keyPressed(key);
    try {
      await(until, WALK, done);
    } finally {
      access.keyReleased(key);
    }
  }

  /** Presses and releases the key of a game action (Canvas.FIRE, UP, ...) as a user does. */
  static void press(DisplayAccess access, int gameAction) throws InterruptedException {
    pressKey(access, Game.instance.getKeyCode(gameAction));
  }

  /** Presses and releases a key by its code ('1', -6 the left soft key, ...). */
  static void pressKey(DisplayAccess access, int key) throws InterruptedException {
    access.keyPressed(key);
    Thread.sleep(150);
    access.keyReleased(key);
    Thread.sleep(150);
  }

  /** Starts the MIDlet and returns the emulator's display, showing the login form. */
  static DisplayAccess startClient() throws Exception {
    // RMS in memory: each test starts with empty record stores, whatever ran before it
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pip.WuLin2MIDLet"});
    awaitForm(null);
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Starts the MIDlet at its login form with its game loop stopped, so that nothing else moves its state. */
  static void startClientStopped() throws Exception {
    startClient();
    WuLin2MIDLet.instance.started = false;
    Thread.sleep(500);
  }

  /** Ends the MIDlet's connections, as stopping the stand-in does. */
  static void cutConnections() throws IOException {
    synchronized (connections) {
      for (Socket s : connections) {
        s.close();
      }
      connections.clear();
    }
  }

  /** Logs in from the login form, as a user does, and waits until the player is in the world. */
  static void enterWorld(DisplayAccess access, String name, String password) throws Exception {
    submit(access, awaitForm(null), name, password);
    await("the player in the world", () -> Game.active && Game.scene == null
        && Game.player != null && access.getCurrent() == Game.instance);
  }

  /** How many packets that match the MIDlet has sent so far. */
  static int countSent(Predicate<PacketBuffer> match) {
    int count = 0;
    synchronized (sent) {
      for (PacketBuffer p : sent) {
        p.rewind();
        if (match.test(p)) {
          count++;
        }
      }
    }
    return count;
  }

  static PacketBuffer login(String name, String password) throws IOException {
    PacketBuffer p = new PacketBuffer((short) 9);
    p.writeString(name);
    p.writeString(password);
    p.writeString("");
    p.writeString("Nokia3250/test");
    p.writeString("2.0-CCCCCPiP-");
    p.writeByte((byte) 0);
    return p;
  }

  static PacketBuffer position(short map, int x, int y) throws IOException {
    PacketBuffer p = new PacketBuffer((short) 12);
    p.writeShort(map);
    p.writeInt(x);
    p.writeInt(y);
    p.writeBoolean(true);
    p.writeByte((byte) -1);
    return p;
  }

  /** Fills the form and chooses its command, as the emulator's soft key does. */
  static void submit(DisplayAccess access, Form form, String name, String password) {
    ((TextField) form.get(0)).setString(name);
    ((TextField) form.get(1)).setString(password);
    List<?> commands = access.getCurrentUI().getCommandsUI();
    assertEquals("the form's one command", 1, commands.size());
    Command command = ((CommandUI) commands.get(0)).getCommand();
    access.commandAction(command, access.getCurrent());
  }

  /** Chooses the command with this label on the current screen, as the emulator's soft key does. */
  static void command(DisplayAccess access, String label) {
    for (Object ui : access.getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        access.commandAction(command, access.getCurrent());
        return;
      }
    }
    fail("no command " + label + " on " + access.getCurrent());
  }


  static <T> T awaitScreen(Class<T> type) throws Exception {
    await("a " + type.getSimpleName(), () -> type.isInstance(Display.getDisplay(WuLin2MIDLet.instance).getCurrent()));
    return type.cast(Display.getDisplay(WuLin2MIDLet.instance).getCurrent());
  }

  static Form awaitForm(String title) throws Exception {
    Form[] form = new Form[1];
    await("the login form" + (title == null ? "" : " titled " + title), () -> {
      Displayable current = Display.getDisplay(WuLin2MIDLet.instance).getCurrent();
      form[0] = current instanceof Form ? (Form) current : null;
      return form[0] != null && form[0].size() == 2 && (title == null || title.equals(form[0].getTitle()));
    });
    return form[0];
  }

  /** The open script layer of that name, or null. */
  static EtfLayer layer(String name) throws Exception {
    Field field = AssetLoader.class.getDeclaredField("pending");
    field.setAccessible(true);
    Vector<?> pending = (Vector<?>) field.get(null);
    synchronized (pending) {
      for (Object layer : pending) {
        if (((EtfLayer) layer).name.equals(name) && !((EtfLayer) layer).disposed) {
          return (EtfLayer) layer;
        }
      }
    }
    return null;
  }

  static void await(String what, BooleanSupplier done) throws Exception {
    await(what, WAIT, done);
  }

  static void await(String what, long ms, BooleanSupplier done) throws Exception {
    long deadline = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** A player over a plain socket, in NetConnection's frames of PacketBuffer packets. */
  static class RawClient implements Runnable {
    final Socket socket;
    final DataOutputStream out;
    final List<PacketBuffer> received = new ArrayList<PacketBuffer>();
    int requestId = 1;
    int id; // the character's id, from the welcome
    short map, x, y; // where the welcome puts it

    RawClient(Socket socket) throws IOException {
      this.socket = socket;
      out = new DataOutputStream(socket.getOutputStream());
    }

    static RawClient connect() throws Exception {
      long deadline = System.currentTimeMillis() + WAIT;
      while (true) {
        if (serverError[0] != null) {
          throw new AssertionError("the stand-in did not start: " + serverError[0], serverError[0]);
        }
        try {
          RawClient client = new RawClient(new Socket(InetAddress.getLoopbackAddress(), SERVER_PORT));
          Thread reader = new Thread(client, "raw client");
          reader.setDaemon(true);
          reader.start();
          return client;
        } catch (IOException e) {
          if (System.currentTimeMillis() > deadline) {
            throw e;
          }
          Thread.sleep(20);
        }
      }
    }

    /** Logs in, asks for its map and stands at the place the welcome gives. */
    RawClient enter(String name, String password) throws Exception {
      send(login(name, password));
      PacketBuffer welcome = await("the welcome", p -> p.command == 8);
      id = welcome.readInt();
      welcome.readString();
      welcome.readInt();
      map = welcome.readShort();
      x = welcome.readShort();
      y = welcome.readShort();
      PacketBuffer enter = new PacketBuffer((short) 11);
      enter.writeString("Nokia3250");
      enter.writeShort((short) -1);
      enter.writeShort((short) 1);
      enter.writeShort((short) (map >> 4));
      send(enter);
      await("the stage", p -> p.command == 11);
      send(position(map, x, y));
      return this;
    }

    /** NetConnection.writePacket; returns the request id. */
    int send(PacketBuffer p) throws IOException {
      p.finish();
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(frame);
      d.write(new byte[] {'U', 'W', 'A', 'P', '2'});
      d.writeInt(0);
      d.writeInt(++requestId);
      d.writeInt(19 + p.data.length);
      d.writeShort(1);
      d.write(p.data);
      byte sum = 0;
      for (byte b : frame.toByteArray()) {
        sum ^= b;
      }
      d.writeByte(sum);
      out.write(frame.toByteArray());
      out.flush();
      return requestId;
    }

    /** NetConnection.readPackets. */
    public void run() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
          readFrame(in, received);
        }
      } catch (IOException e) {
        // closed
      }
    }

    /** The first packet that matches, dropping those before it. */
    PacketBuffer await(String what, Predicate<PacketBuffer> match) throws Exception {
      long deadline = System.currentTimeMillis() + WAIT;
      while (System.currentTimeMillis() < deadline) {
        PacketBuffer p = poll(match);
        if (p != null) {
          return p;
        }
        Thread.sleep(20);
      }
      throw new AssertionError("the second client did not get " + what);
    }

    /** The first packet received so far that matches, dropping those before it, or null. */
    PacketBuffer poll(Predicate<PacketBuffer> match) {
      synchronized (received) {
        while (!received.isEmpty()) {
          PacketBuffer p = received.remove(0);
          p.rewind();
          if (match.test(p)) {
            p.rewind();
            return p;
          }
        }
      }
      return null;
    }
  }
}
