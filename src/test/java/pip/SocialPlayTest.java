package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.position;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.AssetLoader;
import unnamed.ChatMenu;
import unnamed.ChatMessage;
import unnamed.Game;
import unnamed.NetConnection;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * Plays chat, friends, the quick menu and teams end to end: the MIDlet and players over raw
 * sockets on one map. The chat form, the private reply and the chat list open on their hotkeys
 * (0, # and *, through the in-world menu ui_mainmenu), leaving a team from that menu.
 */
public class SocialPlayTest {
  static final int CHAT = '0', REPLY = '#', LIST = '*'; // the hotkeys (Game.menuLabels)
  static final int LEAVE = '0'; // "Оставлять", the tenth entry of ui_mainmenu (key 0 in a menu)
  static final int WORLD = 3, REGION = 0, TEAM = 2; // the chat form's channel choices (GameTask.channelCodes)
  static DisplayAccess access;
  static int me;

  @BeforeClass
  public static void enter() throws Exception {
    Play.startServer();
    Play.RawClient.connect().socket.close(); // the stand-in listens
    access = Play.startClient();
    Play.enterWorld(access, "me", "pw");
    me = Game.player.charId;
  }

  static PacketBuffer chat(int channel, String text) throws Exception {
    PacketBuffer p = new PacketBuffer((short) 72);
    p.writeInt(0);
    p.writeString("");
    p.writeInt(channel);
    p.writeString(text);
    return p;
  }

  /** The line as a raw player gets it: "sender channel text". */
  static String line(Play.RawClient client, String what) throws Exception {
    PacketBuffer p = client.await(what, q -> q.command == 72);
    int sender = p.readInt();
    p.readString();
    int channel = p.readInt();
    return sender + " " + channel + " " + p.readString();
  }

  /** Writes and sends a line from the MIDlet's chat form, opened by the hotkey given. */
  static void write(int key, int choice, String text) throws Exception {
    Play.holdKey(access, key, "the chat form", () -> access.getCurrent() instanceof Form);
    Form form = (Form) access.getCurrent();
    ((TextField) form.get(0)).setString(text);
    if (choice >= 0) {
      ((ChoiceGroup) form.get(1)).setSelectedIndex(choice, true);
    }
    Play.command(access, "Отправить");
    await("the world again", () -> access.getCurrent() == Game.instance);
  }

  /** The newest line of a chat list (ChatMessage.lists) whose text is the one given. */
  static ChatMessage received(int list, String text) throws Exception {
    ChatMessage[] found = new ChatMessage[1];
    await("the line " + text, () -> {
      Vector lines = ChatMessage.lists[list];
      found[0] = lines.isEmpty() ? null : (ChatMessage) lines.elementAt(0);
      return found[0] != null && text.equals(found[0].text);
    });
    return found[0];
  }

  static void hint(String text) throws Exception {
    await("the hint " + text, () -> {
      for (Object o : ScreenTask.queue.toArray()) {
        ScreenTask task = (ScreenTask) o;
        if (task.getType() == 2 && String.join("", (String[]) task.data).contains(text)) {
          return true;
        }
      }
      return false;
    });
  }

  /** Waits until the hints have gone, each after its time, as they take the keys while shown. */
  static void noHints() throws Exception {
    for (int n = ScreenTask.queue.size(); n > 0; n = ScreenTask.queue.size()) {
      int shown = n;
      await("a hint gone", () -> ScreenTask.queue.size() < shown);
    }
  }

  /** A raw player beside the MIDlet's, the nearest in its reach for the quick menu. */
  static Play.RawClient beside(String name) throws Exception {
    noHints();
    Play.RawClient other = Play.RawClient.connect().enter(name, "pw");
    other.send(position(Game.mapId, Game.player.worldX + 8, Game.player.worldY));
    await(name + " beside", () -> {
      Actor actor = Game.findActor(other.id);
      return actor != null && actor.path == null && Actor.focusId == other.id;
    });
    return other;
  }

  /** A raw player beside the MIDlet's, invited from the quick menu, in its team and following it. */
  static Play.RawClient follower(DisplayAccess access, String name) throws Exception {
    Play.RawClient member = beside(name);
    int leader = Game.player.charId;
    Play.press(access, Canvas.FIRE);
    Play.awaitMenu("ui_quickmenu");
    Play.holdKey(access, '2', "the invitation", () -> member.poll(p -> p.command == 40) != null);
    await("the quick menu closed", () -> !AssetLoader.hasWork());
    member.send(teamPacket(41, leader, 0));
    member.send(teamPacket(44, leader, 1));
    await("the member following", () -> Game.findTeamMember(member.id) != null && Game.findTeamMember(member.id).following);
    return member;
  }

  /** Walks right once the hints are gone; the camera follows while the world runs. */
  static void walks() throws Exception {
    noHints();
    int from = Game.player.worldX;
    Play.hold(access, Canvas.RIGHT, "the player walking",
        () -> Game.player.worldX > from + 4);
    await("the camera following", () -> Game.cameraX == Game.player.worldX - Game.screenWidth / 2);
  }

  /** A raw player's invitation: 40 {i own id, i 0, S "", i target}. */
  static PacketBuffer invitation(int leader, int target) throws Exception {
    PacketBuffer p = new PacketBuffer((short) 40);
    p.writeInt(leader);
    p.writeInt(0);
    p.writeString("");
    p.writeInt(target);
    return p;
  }

  /** A raw player's answer (41 {i leader, b answer, S ""}) or team action (44 {i leader, i 0, b action}). */
  static PacketBuffer teamPacket(int command, int leader, int action) throws Exception {
    PacketBuffer p = new PacketBuffer((short) command);
    p.writeInt(leader);
    if (command == 44) {
      p.writeInt(0);
    }
    p.writeByte((byte) action);
    if (command == 41) {
      p.writeString("");
    }
    return p;
  }

  /** The members of a team list (42) as a raw player gets it: "leader: id id ...". */
  static String members(Play.RawClient client) throws Exception {
    PacketBuffer p = client.await("the team list", q -> q.command == 42);
    StringBuilder s = new StringBuilder().append(p.readInt()).append(":");
    for (int n = p.readByte(), i = 0; i < n; i++) {
      s.append(" ").append(p.readInt());
      p.readByte();
      p.readString();
    }
    return s.toString();
  }

  @Test
  public void worldAndRegionLinesReachTheOther() throws Exception {
    Play.RawClient other = Play.RawClient.connect().enter("talker", "pw");
    write(CHAT, WORLD, "hello world");
    assertEquals(me + " -1 hello world", line(other, "the world line"));
    write(CHAT, REGION, "hello map");
    assertEquals(me + " -2 hello map", line(other, "the region line"));

    other.send(chat(-1, "hi all"));
    assertEquals(other.id, received(0, "hi all").sender);
    other.send(chat(-2, "hi map"));
    ChatMessage region = received(0, "hi map");
    assertEquals("talker", region.author);
    assertTrue("shown under the world", ChatMessage.sent.contains(region) || ChatMessage.pending.contains(region));
    other.socket.close();
  }

  @Test
  public void aWhisperReachesOnlyTheNamedPlayer() throws Exception {
    Play.RawClient bystander = Play.RawClient.connect().enter("bystander", "pw");
    Play.RawClient whisperer = beside("whisperer");
    whisperer.send(chat(-8, "/me psst"));
    assertEquals(whisperer.id, received(1, "psst").sender);
    assertEquals("the sender's copy, with the target", whisperer.id + " " + me + " psst",
        line(whisperer, "the sender's copy"));

    // The private reply form offers the whisperer, a recent contact.
    write(REPLY, -1, "heard you");
    assertEquals("private from me", me + " " + me + " heard you", line(whisperer, "the reply"));

    // The quick menu's first entry writes to the player beside.
    Play.press(access, Canvas.FIRE);
    Play.awaitMenu("ui_quickmenu");
    Play.holdKey(access, '1', "its form", () -> access.getCurrent() instanceof Form);
    Form form = (Form) access.getCurrent();
    assertEquals("whisperer", form.getTitle());
    ((TextField) form.get(0)).setString("from the menu");
    Play.command(access, "Отправить");
    assertEquals(me + " " + me + " from the menu", line(whisperer, "the line from the menu"));
    await("the quick menu closed", () -> !AssetLoader.hasWork());

    whisperer.send(chat(-1, "marker"));
    assertEquals("nothing before the marker", whisperer.id + " -1 marker", line(bystander, "the marker"));
    whisperer.socket.close();
    bystander.socket.close();
  }

  @Test
  public void aTeamMadeFromTheQuickMenuTalksAndDissolvesWhenItsLeaderLeaves() throws Exception {
    Play.RawClient member = beside("member");
    Play.press(access, Canvas.FIRE);
    Play.awaitMenu("ui_quickmenu");
    PacketBuffer[] invite = new PacketBuffer[1];
    Play.holdKey(access, '2', "the invitation", () -> (invite[0] = member.poll(p -> p.command == 40)) != null);
    assertEquals("leader", me, invite[0].readInt());
    assertEquals("inviter", me, invite[0].readInt());
    assertEquals("me", invite[0].readString());
    await("the quick menu closed", () -> !AssetLoader.hasWork());
    assertTrue("no answer awaited", NetConnection.pendingTimeouts.isEmpty()); // else a time-out after 60 s

    member.send(teamPacket(41, me, 0));
    assertEquals(me + ": " + me + " " + member.id, members(member));
    await("the team on the MIDlet", () -> Game.findTeamMember(member.id) != null);
    assertTrue("the MIDlet leads", Game.inTeam && Game.leadsTeam && Game.commandRole == 1);

    write(CHAT, TEAM, "team line");
    assertEquals(me + " -5 team line", line(member, "the team line"));

    Play.pressKey(access, -6); // the left soft key: the menu
    Play.awaitMenu("ui_mainmenu");
    PacketBuffer[] left = new PacketBuffer[1];
    Play.holdKey(access, LEAVE, "the leader leaving", () -> (left[0] = member.poll(p -> p.command == 44)) != null);
    assertEquals(me, left[0].readInt());
    assertEquals(me, left[0].readInt());
    assertEquals(2, left[0].readByte());
    assertFalse("no team", Game.inTeam);
    assertTrue(Game.teamMembers.isEmpty());
    walks();
    member.socket.close();
  }

  @Test
  public void aMemberFollowsItsLeaderOnTheRightSoftKeyUntilTheTeamIsDissolved() throws Exception {
    Play.RawClient leader = beside("leader");
    leader.send(invitation(leader.id, me));
    await("the invitation box", () -> ScreenTask.queue.size() > 0
        && ((ScreenTask) ScreenTask.queue.elementAt(0)).getType() == 11);
    Play.pressKey(access, '1'); // accepts
    assertEquals(leader.id + ": " + leader.id + " " + me, members(leader));
    await("the team on the MIDlet", () -> Game.teamMembers.size() == 2 && Game.inTeam);
    assertFalse("a member", Game.leadsTeam);
    assertEquals("the leader heads the list", leader.id, ((Actor) Game.teamMembers.elementAt(0)).typeCode);

    Play.pressKey(access, -7); // the right soft key: follow
    PacketBuffer follow = leader.await("the member following", p -> p.command == 44);
    assertEquals(leader.id, follow.readInt());
    assertEquals(me, follow.readInt());
    assertEquals(1, follow.readByte());
    await("following", () -> Game.commandRole == 1 && Game.findTeamMember(me).following);
    int x = Game.player.worldX;
    leader.send(position(Game.mapId, x + 48, Game.player.worldY));
    await("the member behind its leader", () -> Game.player.worldX > x + 24);

    leader.send(chat(-5, "this way"));
    assertEquals(leader.id, received(2, "this way").sender);

    leader.send(teamPacket(44, leader.id, 2));
    hint("Ваша команда была распущена");
    assertFalse("no team", Game.inTeam);
    assertTrue(Game.teamMembers.isEmpty());
    walks();
    leader.socket.close();
  }

  @Test
  public void aFriendAddedFromTheChatListIsAnnouncedLoggingOutAndIn() throws Exception {
    Play.RawClient friend = Play.RawClient.connect().enter("friend", "pw");
    friend.send(chat(-1, "add me"));
    received(0, "add me");
    line(friend, "its own line");
    Play.holdKey(access, LIST, "the chat list", () -> Game.scene != null && Game.scene.mode == 11);
    ChatMenu list = Game.scene.chatScreen;
    await("the newest line selected", () -> list.selectedItem != null && list.selectedItem.text.equals("add me"));

    // Its last action answers on the line's own channel, and the form returns to the list.
    int fire = Game.instance.getKeyCode(Canvas.FIRE);
    Play.pressKey(access, fire);
    Play.pressKey(access, Game.instance.getKeyCode(Canvas.UP)); // round to the last action: "Ответ в мир"
    Play.pressKey(access, fire);
    Form form = Play.awaitScreen(Form.class);
    assertEquals("the world channel chosen", WORLD, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    ((TextField) form.get(0)).setString("hello friend");
    Play.command(access, "Отправить");
    assertEquals(me + " -1 hello friend", line(friend, "the answer"));
    await("the chat list again", () -> access.getCurrent() == Game.instance && Game.scene != null
        && Game.scene.chatScreen == list);

    received(0, "hello friend");
    Play.pressKey(access, Game.instance.getKeyCode(Canvas.DOWN)); // the friend's line again
    await("the friend's line selected", () -> list.selectedItem.text.equals("add me"));
    Play.pressKey(access, fire);
    Play.pressKey(access, '2'); // "Добавить в друзья"
    await("the friend", () -> Game.friends.get(friend.id) != null);

    friend.socket.close();
    hint("friendвышел из игры");
    Play.RawClient.connect().enter("friend", "pw").socket.close();
    hint("friendвошел в игру");
    Play.pressKey(access, LIST); // closes the chat list
    await("the world", () -> Game.scene == null);
  }
}
