package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.Actor;
import unnamed.Game;
import unnamed.PacketBuffer;

/**
 * Plays the client end to end in one JVM: the stand-in server, the MIDlet in MicroEmulator's
 * headless mode, and a second player spoken for over a plain socket in the client's own frames.
 */
public class PlayTest {
  static final int PORT = 7070;
  static final long WAIT = 5000; // ms for each step; each takes well under one

  @Test
  public void logsInWalksAndSeesAnotherPlayer() throws Exception {
    ServerSocket probe = null;
    try {
      probe = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      fail("port " + PORT + " is taken; stop whatever listens there: " + e);
    } finally {
      if (probe != null) {
        probe.close();
      }
    }
    System.setProperty("standin.port", String.valueOf(PORT));
    System.setProperty("java.awt.headless", "true");
    Throwable[] serverError = new Throwable[1];
    Thread server = new Thread(() -> {
      try {
        standin.GameServer.main(new String[0]);
      } catch (Throwable e) {
        serverError[0] = e;
      }
    }, "stand-in");
    server.setDaemon(true);
    server.start();

    // The second player: a new user on the same map, ahead of the MIDlet.
    RawClient other = RawClient.connect(serverError);
    other.send(login("test", "wrong"));
    PacketBuffer refused = other.await("the refusal", p -> p.command == -1);
    assertEquals(9, refused.readShort());
    String refusal = refused.readString();
    other.send(login("other", "pw"));
    PacketBuffer welcome = other.await("the welcome", p -> p.command == 8);
    int otherId = welcome.readInt();
    welcome.readString();
    welcome.readInt();
    short map = welcome.readShort();
    short startX = welcome.readShort();
    short startY = welcome.readShort();
    PacketBuffer enter = new PacketBuffer((short) 11);
    enter.writeString("Nokia3250");
    enter.writeShort((short) -1);
    enter.writeShort((short) 1);
    enter.writeShort((short) (map >> 4));
    other.send(enter);
    other.await("the stage", p -> p.command == 11);
    other.send(position(map, startX, startY));

    Headless.main(new String[] {"--appclassloader", "system", "pip.WuLin2MIDLet"});
    DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();

    // 1. The start shows the script's login form.
    Form form = awaitForm(null);
    assertTrue("login name field", form.get(0) instanceof TextField);
    assertTrue("password field", form.get(1) instanceof TextField);
    assertFalse("not refused yet", refusal.equals(form.getTitle()));

    // 2. A wrong password is refused: the form shows again with the server's text as its title.
    submit(access, form, "test", "wrong");
    awaitForm(refusal);

    // 3. A new user enters the world where the stand-in puts it.
    submit(access, awaitForm(refusal), "walker", "pw");
    await("the player in the world", () -> Game.active && Game.scene == null
        && Game.player != null && access.getCurrent() == Game.instance);
    assertEquals("map", map, Game.noneId);
    assertEquals("start x", startX, Game.player.posX2);
    assertEquals("start y", startY, Game.player.posY2);
    int walkerId = Game.player.charId;

    // 5a. It sees the other player, who walks to where it says it is.
    await("the other player's actor", () -> Game.findActor(otherId) != null);
    assertTrue(Game.activeSprites.contains(Game.findActor(otherId)));
    int toX = startX + 2 * Game.tileWidth;
    int toY = startY + Game.tileHeight;
    other.send(position(map, toX, toY));
    await("the other player walking to " + toX + "," + toY, () -> {
      Actor actor = Game.findActor(otherId);
      return actor.posX == toX && actor.posY == toY && actor.path == null;
    });

    // 4, 5b. A direction key walks the player, and the other player is told where it went.
    int right = Game.instance.getKeyCode(Canvas.RIGHT);
    access.keyPressed(right);
    PacketBuffer moved;
    try {
      moved = other.await("the walker's new position", p -> p.command == 12 && p.readInt() == walkerId
          && p.readByte() == 1 && (short) p.readInt() == map && p.readInt() != (startX << 16 | startY));
    } finally {
      access.keyReleased(right);
    }
    moved.rewind();
    moved.readInt();
    moved.readByte();
    moved.readInt();
    int at = moved.readInt();
    int x = at >> 16 & 0xffff;
    assertTrue("walked right beyond the sync distance: " + x, x > startX + 50);
    assertTrue("not beyond where the player is: " + x, x <= Game.player.posX2);
    assertEquals("same row", startY, at & 0xffff);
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

  static Form awaitForm(String title) throws Exception {
    Form[] form = new Form[1];
    await("the login form" + (title == null ? "" : " titled " + title), () -> {
      Displayable current = Display.getDisplay(WuLin2MIDLet.instance).getCurrent();
      form[0] = current instanceof Form ? (Form) current : null;
      return form[0] != null && form[0].size() == 2 && (title == null || title.equals(form[0].getTitle()));
    });
    return form[0];
  }

  static void await(String what, BooleanSupplier done) throws Exception {
    long deadline = System.currentTimeMillis() + WAIT;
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

    RawClient(Socket socket) throws IOException {
      this.socket = socket;
      out = new DataOutputStream(socket.getOutputStream());
    }

    static RawClient connect(Throwable[] serverError) throws Exception {
      long deadline = System.currentTimeMillis() + WAIT;
      while (true) {
        if (serverError[0] != null) {
          throw new AssertionError("the stand-in did not start: " + serverError[0], serverError[0]);
        }
        try {
          RawClient client = new RawClient(new Socket(InetAddress.getLoopbackAddress(), PORT));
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

    /** NetConnection.writePacket. */
    void send(PacketBuffer p) throws IOException {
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
    }

    /** NetConnection.readPackets. */
    public void run() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[19];
        while (true) {
          in.readFully(head);
          byte[] data = new byte[(int) PacketBuffer.readNumber(head, 13, 4) - 19];
          int count = (int) PacketBuffer.readNumber(head, 17, 2);
          in.readFully(data);
          in.readByte();
          for (int k = 0, ptr = 0; k < count; k++) {
            int length = (int) PacketBuffer.readNumber(data, ptr + 2, 4);
            PacketBuffer p = new PacketBuffer(data, ptr, length);
            ptr += length & 0xffffff;
            synchronized (received) {
              received.add(p);
            }
          }
        }
      } catch (IOException e) {
        // closed
      }
    }

    /** The first packet that matches, dropping those before it. */
    PacketBuffer await(String what, Predicate<PacketBuffer> match) throws Exception {
      long deadline = System.currentTimeMillis() + WAIT;
      while (System.currentTimeMillis() < deadline) {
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
        Thread.sleep(20);
      }
      throw new AssertionError("the second client did not get " + what);
    }
  }
}
