package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Quest and script state of a session. The .etf files of a stage package bring scripts keyed by
 * id, the server and the game set flags by id, and the flags travel as the blob of message 55.
 * The same blob comes back with the map package and is read by load.
 */
public class Util {
   /**
    * Set when the flags changed here, so the frame loop sends message 55.
    */
   public static boolean syncPending = false;
   /**
    * One above the highest script id registered. Quests below it are announced.
    */
   public static int maxQuestId = 0;
   public short[] ids = new short[0];
   /**
    * Parallel to ids, each a byte[] script.
    */
   public Object[] payloads = new Object[0];
   public Hashtable flags = new Hashtable();
   public Hashtable quests = new Hashtable();
   /**
    * The quests asked for with Game.requestValue: the quest id under the request id.
    */
   public Hashtable requests = new Hashtable();
   public boolean auto = false;

   public void load(byte[] data) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         short count = in.readShort();

         for (int i = 0; i < count; ++i) {
            short id = in.readShort();
            flags.put(new Integer(id), new Boolean(in.readBoolean()));
         }
      } catch (IOException e) {
      }

   }

   /**
    * Layout: short count, then count pairs of short id and boolean value.
    */
   public byte[] snapshot() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(flags.size());
         Enumeration keys = flags.keys();

         while (keys.hasMoreElements()) {
            Integer id = (Integer)keys.nextElement();
            out.writeShort(id.intValue());
            out.writeBoolean(((Boolean)flags.get(id)).booleanValue());
         }
      } catch (IOException e) {
      }

      return bytes.toByteArray();
   }

   /**
    * A script with an id already registered replaces the old one.
    */
   public void register(EtfFile file) {
      for (int i = 0; i < file.keys.length; ++i) {
         short id = (short)file.keys[i];
         int index = 0;

         while (index < ids.length && ids[index] != id) {
            ++index;
         }

         if (index == ids.length) {
            short[] newIds = new short[ids.length + 1];
            Object[] newPayloads = new Object[ids.length + 1];
            System.arraycopy(ids, 0, newIds, 0, ids.length);
            System.arraycopy(payloads, 0, newPayloads, 0, ids.length);
            ids = newIds;
            payloads = newPayloads;
         }

         ids[index] = id;
         payloads[index] = file.blobs[i];
         if (id >= maxQuestId) {
            maxQuestId = id + 1;
         }
      }

   }

   /**
    * Runs function entry of a compiled script in its own EtfVm and returns the value it leaves on
    * top of the stack. strings, when given, stands in for the script's string table. fallback is
    * returned when the script does not load or leaves nothing.
    */
   public Object evaluate(byte[] script, String[] strings, int entry, int fallback) {
      EtfVm vm = new EtfVm(null);

      try {
         vm.load(script);
      } catch (IOException e) {
         return new Integer(fallback);
      }

      if (strings != null) {
         vm.strings = strings;
      }

      vm.run(entry);
      if (vm.stackTop < 0) {
         return new Integer(fallback);
      }

      return new Integer(vm.stack[vm.stackTop]);
   }

   /**
    * True when the flag equals value; a flag never set counts as false.
    */
   public boolean checkFlag(int id, boolean value) {
      Boolean flag = (Boolean)flags.get(new Integer(id));
      return (flag != null && flag.booleanValue()) == value;
   }

   public boolean checkAvailable(int id, boolean value) {
      return checkFlag(id, value);
   }

   public boolean hasQuest(int id, boolean active) {
      return quests.containsKey(new Integer(id)) && checkFlag(id, active);
   }

   /**
    * The quest joins the task list (as a task in progress, until the scripts find it complete)
    * with its progress lines; those counted by id ask for their names.
    */
   public void addQuest(Quest quest) {
      quests.put(new Integer(quest.id), quest);
      setQuestActive(quest.id, true);
      if (Game.addOption(quest.id, quest.name, true)) {
         PendingItem task = Game.findTask(quest.id, true);
         task.children = quest.progress;
         for (int i = 0; i < quest.progress.size(); ++i) {
            ProgressItem line = (ProgressItem)quest.progress.elementAt(i);
            if (line.type != 0) {
               line.start();
            }
         }
      }

      Game.completeTasks();
   }

   public void setQuestActive(short id, boolean active) {
      flags.put(new Integer(id), new Boolean(active));
      syncPending = true;
   }

   /**
    * A value the server sends for request requestId; an error reply comes with key -1 and clears
    * the quest that the request asked for. A new value can complete tasks. The answer to the
    * gathering request that a wait box holds lets the box count.
    */
   public void put(int key, int requestId, boolean value) {
      Integer asked = (Integer)requests.remove(new Integer(requestId));
      if (key == -1 && asked != null) {
         key = asked.intValue();
      }

      if (key != -1) {
         flags.put(new Integer(key), new Boolean(value));
         Game.completeTasks();
      }

      ScreenTask wait = ScreenTask.findTaskByType(9);
      if (wait != null && wait.requestId == requestId) {
         Game.gatherConfirmed = value;
      }
   }

   /**
    * Items of quests that are running are not offered again.
    */
   public static boolean isHiddenItem(short key) {
      return Game.questState != null && Game.questState.checkFlag(key, true);
   }

   public void setAuto(boolean on) {
      auto = on;
   }

   /**
    * While following a leader the leader starts battles, so nothing is sent.
    */
   public void requestBattle(int typeCode) {
      if (!auto) {
         GameTask.beginPendingCommand(typeCode, (short)23);
      }

   }

   /**
    * Called once a map is set up: the scripts of its package decide which tasks are complete, and
    * the quests of the task list are asked for (message 11, sub-code 2).
    */
   public void refresh() {
      Game.completeTasks();
      for (int i = 0; i < Game.tasks.size(); ++i) {
         short id = ((PendingItem)Game.tasks.elementAt(i)).key;
         int request = Game.requestValue(id);
         if (request != -1) {
            requests.put(new Integer(request), new Integer(id));
         }
      }
   }

   public void clear() {
      ids = new short[0];
      payloads = new Object[0];
      flags.clear();
      quests.clear();
      requests.clear();
      maxQuestId = 0;
   }
}
