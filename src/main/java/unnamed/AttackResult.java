/*
 * Records one combat action (an acting unit, its targets and per-target outcomes) and turns it
 * into a timed list of visual effects. The data arrives either from init followed by addTarget
 * calls, or from load, which decodes a byte stream and resolves unit references against ally and
 * enemy lists. buildDrawables then walks that data and appends Effects to a Vector. An integer
 * step counter, fxOffset, orders the effects: each one starts at the current step, and most
 * advance it. The method returns how many steps the whole action needs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class AttackResult {
  /**
   * Four empty frame parts, used when recordId is below 1000, so every frames[i] check in
   * buildDrawables skips drawing that part.
   */
  public static final byte[][] imageSlots = {null, null, null, null};
  /**
   * Move destination for mode 1 when there is more than one target: offsetNear if the owner's
   * facing is 2, offsetFar otherwise. Both are computed once, from the screen size, when the class
   * initializes.
   */
  public static final int[] offsetNear = {Game.screenWidth / 2 - 4, Game.screenHeight / 2 + 15};
  public static final int[] offsetFar = {Game.screenWidth / 2 + 4, Game.screenHeight / 2 + 25};
  public int ownerHpChange;
  /**
   * outcomes, outcomeSubtypes, hpChanges, mpChanges, counts and extras are parallel to targets:
   * slot i belongs to targets.elementAt(i). addTarget keeps their lengths equal to the target
   * count, while load takes each length from the stream.
   */
  public byte[] outcomes;
  public byte[] outcomeSubtypes;
  public int[] hpChanges;
  public int[] mpChanges;
  public int[] counts;
  public int[] extras;
  public int ownerMpChange;
  /**
   * A positive value makes init look up a MapData record. In load, a value of 1000 or more means
   * inline frame data follows. buildDrawables uses real frame images only at 1000 or more.
   */
  public int recordId;
  public String statusText;
  public int statusFrame;
  public boolean isAnimated;
  public boolean hasSubFrames;
  public int frameA;
  public int frameB;
  public short[][] frameRects;
  public byte[][] frameImagesA;
  public byte[][] frameImagesB;
  public byte[] frameFlags;
  public int[] frameIdsA;
  public int[] frameIdsB;
  /**
   * A value of 1 makes the owner move toward the target before the hit; extraMode 2 moves it back
   * to its slot afterwards.
   */
  public int mode;
  public int extraMode;
  /**
   * 0 and 3 build the full attack sequence; 1 shows statusText with an exclamation mark; 2 shows a
   * fixed message; any other value shows empty text.
   */
  public int statusType;
  public Combatant owner;
  public Vector targets = new Vector();
  /**
   * -1 suppresses every frame-image effect, the marker effect and the outcome-1 hit effect.
   */
  public int effectId;
  public int variant = 1;

  /**
   * Facing 2 reads the A table; every other facing reads B.
   */
  public int getFrameId(int part, int facing) {
    return (facing == 2) ? this.frameIdsA[part] : this.frameIdsB[part];
  }

  /**
   * Splits the id into its low nibble and its high nibble, left in place rather than shifted down.
   * Example: id 0x4A gives {10, 64}.
   */
  public int[] getFrameParams(int part, int facing) {
    int frameId = getFrameId(part, facing);
    int[] params = new int[2];
    params[0] = frameId & 15;
    params[1] = frameId & 240;
    return params;
  }

  /**
   * A recordId of 0 or below leaves all frame data null. Type 5 records are animated. Type 1
   * keeps the default variant 1; every other non-animated type reads the variant from
   * extraBytes[0].
   */
  public void init(Combatant unit, int recordId, int effect, int ownerHpChange, int ownerMpChange, int attackMode, int actionMode, int status) {
    this.owner = unit;
    this.ownerHpChange = ownerHpChange;
    this.ownerMpChange = ownerMpChange;
    this.mode = attackMode;
    this.extraMode = actionMode;
    this.recordId = recordId;
    this.effectId = effect;
    this.statusType = status;
    if (recordId > 0) {
      MapData record = MapData.getRecord(recordId);
      this.statusText = record.name;
      this.statusFrame = record.rowCount;
      this.isAnimated = record.type == 5;
      if (this.isAnimated) {
        // Animated records take their two frame numbers from rangeBytes 2 and 4; only frameB is
        // passed on to the animated Effect.
        this.frameA = record.rangeBytes[2];
        this.frameB = record.rangeBytes[4];
        this.frameRects = MapData.getPageRefs(record, record.rowCount);
      } else if (record.type != 1) {
        this.variant = record.extraBytes[0];
      }
      // These frame tables are assigned for every record type, animated ones included.
      this.frameImagesA = record.dataA;
      this.frameImagesB = record.dataB;
      this.frameFlags = record.linkFlags;
      this.frameIdsA = record.linkA;
      this.frameIdsB = record.linkB;
    }
  }

  // appends a target and grows the per-target arrays by one slot
  public void addTarget(Combatant target, byte outcome, byte subtype, int hpChange, int mpChange, int count, int extra) {
    // The first target allocates arrays of length 1. Each later target copies everything into
    // arrays one slot longer, so adding n targets copies O(n²) values in total.
    if (this.targets.size() == 0) {
      this.outcomes = new byte[1];
      this.outcomeSubtypes = new byte[1];
      this.hpChanges = new int[1];
      this.mpChanges = new int[1];
      this.counts = new int[1];
      this.extras = new int[1];
      this.targets.addElement(target);
      this.outcomes[0] = outcome;
      this.outcomeSubtypes[0] = subtype;
      this.hpChanges[0] = hpChange;
      this.mpChanges[0] = mpChange;
      this.counts[0] = count;
      this.extras[0] = extra;
    } else {
      this.targets.addElement(target);
      // The target is added before sizing, so size() is already the new length and size() - 1 is
      // the new slot. Example: for a third target, size is 3, two old values are copied and the
      // new ones go to index 2.
      byte[] newOutcomes = new byte[this.targets.size()];
      byte[] newSubtypes = new byte[this.targets.size()];
      int[] newHitDigits = new int[this.targets.size()];
      int[] newCritDigits = new int[this.targets.size()];
      int[] newCounts = new int[this.targets.size()];
      int[] newExtras = new int[this.targets.size()];
      System.arraycopy(this.outcomes, 0, newOutcomes, 0, this.outcomes.length);
      System.arraycopy(this.outcomeSubtypes, 0, newSubtypes, 0, this.outcomeSubtypes.length);
      System.arraycopy(this.hpChanges, 0, newHitDigits, 0, this.hpChanges.length);
      System.arraycopy(this.mpChanges, 0, newCritDigits, 0, this.mpChanges.length);
      System.arraycopy(this.counts, 0, newCounts, 0, this.counts.length);
      System.arraycopy(this.extras, 0, newExtras, 0, this.extras.length);
      newOutcomes[this.targets.size() - 1] = outcome;
      newSubtypes[this.targets.size() - 1] = subtype;
      newHitDigits[this.targets.size() - 1] = hpChange;
      newCritDigits[this.targets.size() - 1] = mpChange;
      newCounts[this.targets.size() - 1] = count;
      newExtras[this.targets.size() - 1] = extra;
      this.outcomes = newOutcomes;
      this.outcomeSubtypes = newSubtypes;
      this.hpChanges = newHitDigits;
      this.mpChanges = newCritDigits;
      this.counts = newCounts;
      this.extras = newExtras;
    }
  }

  // build an effect list that visualizes the attack
  public int buildDrawables(int fxOffset, Vector out) {
    Effect fx = null; // generic container to add later
    // startFx is kept so the return value counts steps relative to the caller's offset rather than
    // giving an absolute step.
    int startFx = fxOffset;
    if (this.statusType == 0 || this.statusType == 3) {
      if (this.isAnimated) {
        out.addElement(Effect.create(fxOffset, this.owner, this.recordId, this.ownerHpChange, this.effectId, this.ownerMpChange, this.frameRects, this.frameB));
        // An animated record is drawn by one Effect and always reports 4 steps.
        return (fxOffset + 4) - startFx;
      }
      // For recordId below 1000, frames is the all-null imageSlots, so no frame-image part is
      // drawn for such records.
      byte[][] frames = (this.recordId < 1000) ? imageSlots : (this.owner.facing == 2 ? this.frameImagesA : this.frameImagesB);
      // Part 0 plays on the owner at the owner's position. Advancing by its frame count makes
      // everything after it wait until it ends.
      if (this.effectId != -1 && frames[0] != null) { // first serie
        int[] params = frameParams(this.recordId, 0, this.owner.facing);
        fx = Effect.create(frames[0], fxOffset, this.owner, this.owner.screenX, this.owner.screenY, 0, 0, this.owner.getPartWidth(), this.owner.getPartHeight(), (byte) params[0], (byte) params[1], hasFlag(this.recordId, 0));
        out.addElement(fx);
        fxOffset += fx.frames.length;
      }
      // Both hp change effects start at the same offset and together take 2 steps.
      if (this.ownerHpChange != 0) {
        out.addElement(Effect.create(this.owner, fxOffset, this.ownerHpChange, 0, this.owner.getState(), 0, 0));
        out.addElement(Effect.create(this.ownerHpChange, fxOffset, 0, this.owner, true, -1, 0));
        fxOffset += 2;
      }
      // The mp change effect does not advance fxOffset, so it runs alongside whatever follows.
      if (this.ownerMpChange != 0) {
        out.addElement(Effect.create(this.owner, fxOffset, 0, this.ownerMpChange, this.owner.getState(), 0, 0));
      }
      // The owner moves to the single target's screen position, or to a fixed point when there are
      // several targets. Later effects wait for the move's frame count.
      if (this.mode == 1) {
        int[] pos;
        if (this.targets.size() == 1) {
          pos = ((Combatant) this.targets.elementAt(0)).getScreenPos();
        } else {
          pos = this.owner.facing == 2 ? offsetNear : offsetFar;
        }
        fx = Effect.create(this.owner, fxOffset, 0, 0, 0, pos[0], pos[1]);
        out.addElement(fx);
        fxOffset += fx.frames.length;
      }
      fx = null;
      // Chooses the marker effect. With a positive recordId, variant 1 gives {2}, variant 0 or any
      // value above 1 gives {6, 6, 6}, and a negative variant gives none. With recordId 0 or
      // below, frames is imageSlots, so the marker appears only when effectId is 0.
      if (this.effectId != -1) {
        if (this.recordId > 0) {
          switch (this.variant) {
            case 0:
              fx = Effect.create(this.owner, fxOffset, new byte[]{6, 6, 6});
              break;
            case 1:
              fx = Effect.create(this.owner, fxOffset, new byte[]{2});
              break;
            default:
              if (this.variant > 1) {
                fx = Effect.create(this.owner, fxOffset, new byte[]{6, 6, 6});
              }
              break;
          }
        } else if (frames[3] != null || this.effectId == 0) {
          fx = Effect.create(this.owner, fxOffset, new byte[]{2});
        }
      }
      // The marker always costs 2 steps, whatever its frame count.
      if (fx != null) {
        fxOffset += 2;
        out.addElement(fx);
        fx = null;
      }
      // Every target's chain restarts at targetStart, so all targets animate at the same time.
      // After the loop, fxOffset holds where the last target's chain ended.
      int targetStart = fxOffset;
      for (int i = 0; i < this.targets.size(); i++) { // iterate over targets
        fxOffset = targetStart;
        Combatant target = (Combatant) this.targets.elementAt(i);
        if (this.effectId != -1 && frames[1] != null) {
          int[] params = frameParams(this.recordId, 1, this.owner.facing);
          // Part 1 runs from the owner's position to the target's position.
          fx = Effect.create(frames[1], fxOffset, this.owner, this.owner.screenX, this.owner.screenY, target.screenX, target.screenY, this.owner.getPartWidth(), this.owner.getPartHeight(), (byte) params[0], (byte) params[1], hasFlag(this.recordId, 1));
          out.addElement(fx);
          fxOffset += fx.frames.length;
          fx = null;
        }
        if (this.effectId != -1 && frames[2] != null) {
          int[] params = frameParams(this.recordId, 2, this.owner.facing);
          fx = Effect.create(frames[2], fxOffset, target, target.screenX, target.screenY, 0, 0, target.getPartWidth(), target.getPartHeight(), (byte) params[0], (byte) params[1], hasFlag(this.recordId, 2));
          out.addElement(fx);
          fxOffset += fx.frames.length;
          fx = null;
        }
        // Part 3 does not advance fxOffset, so it overlaps the hit effect and the numbers that
        // follow.
        if (this.effectId != -1 && frames[3] != null) {
          int[] params = frameParams(this.recordId, 3, this.owner.facing);
          fx = Effect.create(frames[3], fxOffset, target, target.screenX, target.screenY, 0, 0, target.getPartWidth(), target.getPartHeight(), (byte) params[0], (byte) params[1], hasFlag(this.recordId, 3));
          out.addElement(fx);
          fx = null;
        }
        // Outcome 1 adds the {3, 3, 0} effect on the target before the numbers.
        if (this.effectId != -1 && this.outcomes[i] == 1) {
          fx = Effect.create(target, fxOffset, new byte[]{3, 3, 0});
          out.addElement(fx);
          fxOffset += fx.frames.length;
          fx = null;
        }
        if (this.outcomes[i] == 0) {
          // Outcomes 0 and 5 show fixed floating text above the target instead of numbers. That
          // text does not advance fxOffset.
          out.addElement(Effect.create("Промах!", fxOffset, target.screenX + target.getPartWidth() / 2, target.screenY - target.getPartHeight(), target.screenX - 24, target.screenY - target.getPartHeight() - 25, Combatant.BAR_COLORS[0]));
        } else if (this.outcomes[i] == 5) {
          out.addElement(Effect.create("Иммунитет", fxOffset, target.screenX + target.getPartWidth() / 2, target.screenY - target.getPartHeight(), target.screenX - 24, target.screenY - target.getPartHeight() - 25, Combatant.BAR_COLORS[0]));
        } else {
          // Zero values are skipped; each shown number takes 2 steps. The true/false flag
          // separates the hp number from the mp number.
          if (this.hpChanges[i] != 0) {
            fx = Effect.create(this.hpChanges[i], fxOffset, this.outcomeSubtypes[i], target, true, this.recordId, this.variant);
            out.addElement(fx);
            fxOffset += 2;
            fx = null;
          }
          if (this.mpChanges[i] != 0) {
            fx = Effect.create(this.mpChanges[i], fxOffset, this.outcomeSubtypes[i], target, false, this.recordId, this.variant);
            out.addElement(fx);
            fxOffset += 2;
            fx = null;
          }
        }
        // Every target, whatever its outcome, gets this state-update effect at the step after its
        // numbers. A nonzero extra adds an effect 5 steps later, which also does not advance
        // fxOffset.
        fx = Effect.create(target, fxOffset, this.hpChanges[i], this.mpChanges[i], target.getState(), 0, 0);
        out.addElement(fx);
        if (this.extras != null && this.extras[i] != 0) {
          fx = Effect.create(fxOffset + 5, target, this.extras[i]);
          out.addElement(fx);
        }
      }
      // The owner's closing effect waits 5 steps past the last target. With extraMode 2 the owner
      // also returns to its slot.
      fxOffset += 5;
      fx = Effect.create(this.owner, fxOffset, new byte[]{0});
      fxOffset++;
      out.addElement(fx);
      if (this.extraMode == 2) {
        out.addElement(Effect.create(this.owner, fxOffset, 0, 0, 0, this.owner.getSlotX(this.owner.slot), this.owner.getSlotY(this.owner.slot)));
      }
      // Example: starting at 10 with effectId -1, a nonzero ownerHpChange and one target with
      // outcome 0, fxOffset goes 10 → 12, then 17, then 18. The method returns 18 + 4 - 10 = 12.
      return (fxOffset + 4) - startFx;
    } else {
      // Reached for any statusType other than 0 and 3; it adds only one text effect.
      String text = "";
      if (this.statusType == 1) {
        text = this.statusText + "!";
      } else if (this.statusType == 2) {
        text = "Невозможно сбежать";
      }
      // The horizontal position is centred on the owner using the width of a fixed sample string
      // plus 10 pixels, not the width of the text itself. The text sits one font height plus 16
      // pixels above the owner's top.
      fx = Effect.create(text, fxOffset, this.owner.screenX + (this.owner.getPartWidth() / 2) - ((GameTask.smallFont.stringWidth("Ах ай ай ай ай") + (8 + 2)) / 2), (this.owner.screenY - this.owner.getPartHeight()) - GameTask.fontHeight - 16);
      out.addElement(fx);
      return (fxOffset + 4) - startFx;
    }
  }

  private boolean hasFlag(int recordId, int part) {
    // Records with a positive recordId always report false.
    return recordId <= 0 && this.frameFlags[part] == 1;
  }

  private int[] frameParams(int recordId, int part, int facing) {
    int[] params;
    if (recordId > 0) {
      // Records with a positive recordId always use {4, 64}, the same layout getFrameParams
      // produces.
      params = new int[]{4, 64};
    } else {
      params = getFrameParams(part, facing);
    }
    return params;
  }

  public void load(byte[] data, Vector allies, Vector enemies) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      // The first byte names the owner: values of 10 or more are enemy unitIds offset by 10,
      // smaller values are ally unitIds. A reference that matches no unit leaves null.
      this.recordId = in.readByte();
      if (this.recordId >= 10) {
        this.owner = findUnit(this.recordId - 10, enemies);
      } else {
        this.owner = findUnit(this.recordId, allies);
      }
      // A signed count byte is followed by one reference byte per target, decoded the same way. A
      // negative count adds no targets.
      byte count = in.readByte();
      for (int i = 0; i < count; i++) {
        this.recordId = in.readByte();
        if (this.recordId >= 10) {
          this.targets.addElement(findUnit(this.recordId - 10, enemies));
        } else {
          this.targets.addElement(findUnit(this.recordId, allies));
        }
      }
      // recordId only holds its real value from here on; the earlier byte reads use it as scratch.
      this.recordId = in.readInt();
      if (this.recordId >= 1000) {
        this.statusText = in.readUTF();
        this.statusFrame = in.readInt();
        this.isAnimated = in.readBoolean();
        this.hasSubFrames = in.readBoolean();
        if (this.isAnimated) {
          this.frameA = in.readInt();
          this.frameB = in.readInt();
          int pageCount = in.readInt();
          // Each page is five 4-byte ints, 20 bytes, so the count may not exceed the bytes left
          // divided by 20. Example: 100 bytes left allows at most 5 pages. A negative or larger
          // count throws and ends loading.
          if (pageCount < 0 || pageCount > in.available() / 20) {
            throw new IOException();
          }
          this.frameRects = new short[pageCount][5];
          if (pageCount > 0) {
            for (int i = 0; i < pageCount; i++) {
              // Each int is truncated to short when stored.
              this.frameRects[i][0] = (short) in.readInt();
              this.frameRects[i][1] = (short) in.readInt();
              this.frameRects[i][2] = (short) in.readInt();
              this.frameRects[i][3] = (short) in.readInt();
              this.frameRects[i][4] = (short) in.readInt();
            }
          }
        } else if (this.hasSubFrames) {
          byte[] flags = new byte[4];
          int[] clipIds = new int[4];
          int[] subIds = new int[4];
          this.frameImagesA = new byte[4][];
          this.frameImagesB = new byte[4][];
          // Four part entries follow. Each gives an index from 0 to 3 and a presence byte. A
          // present entry carries a flag byte, a clip byte, a length-prefixed image A, a sub byte
          // and a length-prefixed image B. If an index repeats, the later entry overwrites the
          // earlier one.
          for (int i = 0; i < 4; i++) {
            int index = readFrameIndex(in);
            boolean exists = in.readByte() != 0;
            if (exists) {
              flags[index] = in.readByte();
              clipIds[index] = in.readByte();
              byte[] imageA = new byte[readCount(in)];
              in.readFully(imageA);
              this.frameImagesA[index] = imageA;
              subIds[index] = in.readByte();
              byte[] imageB = new byte[readCount(in)];
              in.readFully(imageB);
              this.frameImagesB[index] = imageB;
            } else {
              this.frameImagesA[index] = null;
            }
          }
        } else {
          // This branch reads the variant before the same four part entries.
          this.variant = in.readInt();
          byte[] flags = new byte[4];
          int[] clipIds = new int[4];
          int[] subIds = new int[4];
          this.frameImagesA = new byte[4][];
          this.frameImagesB = new byte[4][];
          for (int i = 0; i < 4; i++) {
            int index = readFrameIndex(in);
            boolean exists = in.readByte() != 0;
            if (exists) {
              flags[index] = in.readByte();
              clipIds[index] = in.readByte();
              byte[] imageA = new byte[readCount(in)];
              in.readFully(imageA);
              this.frameImagesA[index] = imageA;
              subIds[index] = in.readByte();
              byte[] imageB = new byte[readCount(in)];
              in.readFully(imageB);
              this.frameImagesB[index] = imageB;
            } else {
              this.frameImagesA[index] = null;
            }
          }
        }
      }
      // The per-target arrays follow. Each takes its length from its own count byte, 0 to 127,
      // independent of how many targets were read.
      this.effectId = in.readInt();
      this.outcomes = new byte[readCount(in)];
      in.readFully(this.outcomes);
      this.outcomeSubtypes = new byte[readCount(in)];
      in.readFully(this.outcomeSubtypes);
      int length = readCount(in);
      this.hpChanges = new int[length];
      for (int i = 0; i < length; i++) {
        this.hpChanges[i] = in.readInt();
      }
      length = readCount(in);
      this.mpChanges = new int[length];
      for (int i = 0; i < length; i++) {
        this.mpChanges[i] = in.readInt();
      }
      length = readCount(in);
      this.counts = new int[length];
      for (int i = 0; i < length; i++) {
        this.counts[i] = in.readInt();
      }
      length = readCount(in);
      this.extras = new int[length];
      for (int i = 0; i < length; i++) {
        this.extras[i] = in.readInt();
      }
      this.ownerHpChange = in.readInt();
      this.ownerMpChange = in.readInt();
      this.mode = in.readByte();
      this.extraMode = in.readByte();
      this.statusType = in.readByte();
    } catch (IOException ioe) {
    }
  }

  private static int readCount(DataInputStream in) throws IOException {
    // The byte is signed, so counts range from 0 to 127; a negative byte throws.
    int count = in.readByte();
    if (count < 0) {
      throw new IOException();
    }
    return count;
  }

  private static int readFrameIndex(DataInputStream in) throws IOException {
    int index = in.readByte();
    if (index < 0 || index >= 4) {
      throw new IOException();
    }
    return index;
  }

  /**
   * Matches on the unitId field and returns the first match, or null when none matches.
   */
  private Combatant findUnit(int unitId, Vector units) {
    for (int i = 0; i < units.size(); i++) {
      Combatant unit = (Combatant) units.elementAt(i);
      if (unit.unitId == unitId) {
        return unit;
      }
    }
    return null;
  }
}
