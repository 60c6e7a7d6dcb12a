/*
 * Represents one combatant, built from an item id, from a gender, by copying another instance or
 * by reading fields from a stream. The no-argument constructor runs first in every other
 * constructor and sets up frame data, an empty skill row and spriteId. Outside battle it draws its
 * own sprite, keyed by rank and sometimes OR-masked from targetList. In battle it draws from
 * Game.dieEffect instead. tick cycles the current animFrames row and steps effectData, and
 * setQuadrant places the combatant using slot positions inside a centred 168 by 208 area.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Avatar combatant drawn either from its own avatar image or from the shared frame sprite.
 */
public class AvatarSprite extends Combatant
{
  /**
   * Each row is a frame sequence chosen by state index through setState; row 0 shows frame 0 for
   * six ticks, then frame 1 for six.
   */
  public static final byte[][] animFrames = new byte[][]
  {
    { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 },
    new byte[] { 0 },
    new byte[] { 2 },
    new byte[] { 0 },
    new byte[] { 0 },
    new byte[] { 0, 0, 0, 0, 1, 1, 1, 1 },
    new byte[] { 2 }
  };

  public static final byte[][] paletteIndex = new byte[][]
  {
    new byte[] { 9, 9, 9, 9, 9, 9 },
    new byte[] { 10, 10, 11, 11, 11, 11 },
    new byte[] { 12, 12, 13, 13, 13, 13 },
    new byte[] { 14, 14, 15, 15, 15, 15 },
    new byte[] { 16, 16, 17, 17, 17, 17 }
  };
   
  /**
   * Image drawn outside battle; replaced when reloadSprite runs.
   */
  public PipImage sprite;
  public byte enemyIndex, flagBits;
  public short itemId;
   
  /**
   * A field initializer, so it is already 0 when the no-argument constructor reads it.
   */
  public byte startFrame = 0;


  public AvatarSprite(int hp, int mp, short itemId, String name)
  {
    // Runs the default constructor first so frame data, empty items and spriteId exist before the
    // fields below.
    this();
    
    curStats[MAX_HP] = curStats[CUR_HP] = hpSnapshot = hp;
    curStats[MAX_MP] = curStats[CUR_MP] = mpSnapshot = mp;
    
    this.itemId = itemId;
    this.name = name;
    state = 1;
    sprite = Game.findImage((short)1, itemId);
    
    // When findImage returns Game.defaultNpcSets[1] and events are enabled, a packet of type 11
    // carrying itemId is sent, keyed by RequestQueue.packKey over the same type, 5 and itemId.
    if(sprite.equals(Game.defaultNpcSets[1]) && !Game.eventsDisabled)
      Game.sendPacket((short)11, new Object[] { GameTask.getDeviceModel(), new Short((short)-1), new Short((short)5), new Short(itemId), new Byte((byte)1) }, true, RequestQueue.packKey((short)11, (short)5, itemId), false);
  }
    

  // Uses the shared male or female avatar image, loading it into the cache on first use
  public AvatarSprite(int hp, int mp, int maxHp, int maxMp, int gender, String name)
  {
    this();
     
    race = 2;
    state = 1;
    this.curStats[CUR_HP] = this.hpSnapshot = hp;
    this.curStats[MAX_HP] = maxHp;
    this.curStats[CUR_MP] = this.mpSnapshot = mp;
    this.curStats[MAX_MP] = maxMp;
    this.name = name;
    
    // Only the first instance of each gender fills the cache; later ones share the same PipImage.
    if(Avatar.avatarCache[gender] == null)
    {
      if(Game.active2 && Game.bodyOverlays[gender] != null)
        Avatar.avatarCache[gender] = Game.bodyOverlays[gender];
      else
      {
        try
        {
          // If loading throws, the cache entry stays null, sprite becomes null, and the next
          // construction for that gender tries again.
          Avatar.avatarCache[gender] = new PipImage(gender == 0 ? "da_male" : "da_female");
        }
        catch(IOException ex) { }
      }
    }

    sprite = Avatar.avatarCache[gender];
  }
  

  public AvatarSprite()
  {
    setFrameData(animFrames[startFrame]);
    skillRow = new short[0];
    frameIndex = 0;
    // frameIndex is 0 here, so frameValue comes from the first entry of the row.
    setFrameByIndex(frameIndex);

    this.race = 1;
    // Stage id goes in the bits above the low four, and frameIndex + 1 (here 1) goes in the low
    // four; stageId 3 gives 0x31, which is 49.
    this.spriteId = (short)(Game.stageId << 4 | (frameIndex + 1));
  }


  // Copy constructor
  public AvatarSprite(AvatarSprite source)
  {
    this();
     
    this.classId = source.classId;
    this.itemId = source.itemId;
    this.sprite = source.sprite;
    this.name = source.name;
    this.flagBits = source.flagBits;
    this.race = source.race;
    this.baseLevel = source.baseLevel;
    this.curStats[CUR_HP] = source.curStats[CUR_HP];
    this.curStats[CUR_MP] = source.curStats[CUR_MP];
    this.spriteId = source.spriteId;

    // Copies every stat, so MAX_HP and MAX_MP hold the source's values before the full restore
    // below; skillRow is assigned as the same array reference.
    for(int i = 0; i < curStats.length; ++i)
       this.curStats[i] = source.curStats[i];
     
    for(int i = 0; i < bonusStats.length; ++i)
      this.bonusStats[i] = source.bonusStats[i];
     
    this.hpSnapshot = source.hpSnapshot;
    this.mpSnapshot = source.mpSnapshot;
    this.skillRow = source.skillRow;
    this.action = source.action;
    // The copy starts at full HP and MP from MAX_HP/MAX_MP, not at the source's current values.
    this.curStats[CUR_HP] = this.curStats[MAX_HP];
    this.curStats[CUR_MP] = this.curStats[MAX_MP];
  }
   

  public void setFrame(int stateIndex)
  {
    this.setState(stateIndex, false);
  }


  public void setState(int stateIndex, boolean force)
  {
    // While inBattle, frame data changes only when force is true, so setFrame has no effect in
    // battle.
    if(force || !inBattle)
      setFrameData(animFrames[stateIndex]);
  }


  // Step the animation and move along the current path
  public void tick(long frameTime, Game game)
  {
    ++frameIndex;
     
    // Wraps within the current row; a 12-entry row cycles 0 to 11.
    if(frameIndex >= frameData.length)
      frameIndex = 0;
     
    setFrameByIndex(frameIndex);

    // An iconIndex of -1 turns effect stepping off.
    if(effectData != null && this.iconIndex != -1)
    {
      // Once iconIndex reaches the last element it stays there, so iconValue keeps the final value.
      this.iconValue = effectData[iconIndex];

      if(iconIndex < effectData.length - 1)
      {
        ++iconIndex;

        // Moves 3 px per tick in the later half of the effect, leftward when facing is 2; with 10
        // entries starting at 0, moves happen as iconIndex becomes 6, 7, 8 and 9, 12 px in all.
        if(iconIndex > effectData.length / 2)
          screenX += (facing == 2 ? -3 : 3);
      }
    }
  }


  public void paintStatus(Graphics g)
  {
    // Draw the character
    if(inBattle)
    {
      Game.dieEffect.draw(g, frameValue, screenX, screenY, 36);
    }
    else
    {
      sprite.setKey(getRank());

      if(targetList.size() != 0)
      {
        // Applies the newest targetList mask only when animTick is 0 or 1 modulo 10, so two ticks
        // in every ten.
        if((Game.animTick / 2) % 5 == 0)
        {
          int last = targetList.size() - 1,
              mask = ((Integer)targetList.elementAt(last)).intValue();
          sprite.setOrMask(mask);
        }
      }
       
      sprite.drawFrame(g, frameValue, screenX, screenY, 36);
    }

    // The parent's status drawing runs after the body, so it is painted on top.
    super.paintStatus(g);
  }
   

  public void reloadSprite()
  {
    sprite = Game.findImage((short)1, itemId);

    if(sprite.equals(Game.defaultNpcSets[1]) && !Game.eventsDisabled)
      Game.sendPacket((short)11, new Object[] { GameTask.getDeviceModel(), new Short((short)-1), new Short((short)5), new Short(itemId), new Byte((byte)1) }, true, RequestQueue.packKey((short)11, (short)5, itemId), false);
  }
  
    
  /**
   * Reads the fields in the exact order the stream holds them; changing the order misreads
   * everything after that point.
   */
  public void readFrom(DataInputStream in) throws IOException
  {
    int val;
    
    itemId = in.readShort();
    name = in.readUTF();
    flagBits = in.readByte();
    // classId is bits 2 and 3 of flagBits; 0x0C gives 3.
    classId = (byte)((flagBits >> 2) & 0x3);
    race = 1;
    baseLevel = in.readShort();
    this.curStats[2] = in.readShort();
    this.curStats[1] = in.readShort();
    this.curStats[4] = in.readShort();
    this.curStats[3] = in.readShort();
    this.curStats[5] = in.readShort();

    // Negative levels are relative to the local player's level
    if(this.baseLevel < 0)
    {
      // With a player level of 20 and a stored -3, the level becomes 67, and each of the five
      // stats gains 67 * 2 + 4 = 138.
      this.baseLevel = (short)((Game.player.baseLevel + 50) + this.baseLevel);

      val = this.baseLevel * 2 + 4;
      this.curStats[2] += val;
      this.curStats[1] += val;
      this.curStats[4] += val;
      this.curStats[3] += val;
      this.curStats[5] += val;
    }

    val = this.baseLevel;

    // The base for stat 6: level 3 gives 20 + 15 = 35, and level 10 gives 50 + isqrt(3200). From
    // level 5 up, the argument is at least 700.
    if(val < 5)
      val = 20 + val * 5;
    else
      val = val * 5 + (int)isqrt(val * 500 - 1800);
     
    // The stream value adds to that base, and the sum goes to both stat 6 and stat 27.
    val += in.readShort();
    this.curStats[6] = val;
    this.curStats[27] = val;
    val = in.readShort();
    this.curStats[7] = val;
    this.curStats[28] = val;
    this.curStats[8] = in.readShort();
    this.curStats[9] = in.readShort();
    this.curStats[10] = in.readShort();
    this.curStats[18] = in.readShort();
    this.curStats[19] = in.readShort();
    this.curStats[20] = in.readShort();
    this.curStats[21] = in.readShort();
    this.curStats[22] = in.readShort();
    this.curStats[12] = in.readShort();
    this.bonusStats[MAX_HP] = in.readInt();
    this.bonusStats[MAX_MP] = in.readInt();
    this.curStats[15] = in.readShort();
    this.curStats[16] = in.readShort();
    this.curStats[17] = in.readShort();
    this.curStats[16] = 10;
    this.curStats[17] = 12;
    this.curStats[15] = 88;
    resetStats();
    // One byte is read and dropped; the byte read at the end gives a count of 3-byte records that
    // are skipped.
    in.readByte();

    // Current HP and MP start at the stat values for MAX_HP and MAX_MP.
    this.curStats[CUR_HP] = hpSnapshot = getStat(MAX_HP);
    this.curStats[CUR_MP] = mpSnapshot = getStat(MAX_MP);
    in.skip(in.readByte() * 3);
  }

    
  /**
   * In battle, part and slot sizes come from Game.dieEffect frames, otherwise from sprite.
   */
  public short getPartWidth()
  {
    if(inBattle)
      return (short)Game.dieEffect.getFrameHeight(frameValue);
     
    return (short)sprite.getWidth(frameValue);
  }

    
  public short getPartHeight()
  {
    if(inBattle)
      return (short)Game.dieEffect.getFrameWidth(frameValue);
     
    return (short)sprite.getHeight(frameValue);
  }
    

  public short getSlotWidth(int slotIndex)
  {
    if(inBattle)
      return (short)Game.dieEffect.getFrameHeight(slotIndex);
     
    return (short)sprite.getWidth(slotIndex);
  }
    
    
  public short getSlotHeight(int slotIndex)
  {
    if(inBattle)
      return (short)Game.dieEffect.getFrameWidth(slotIndex);
     
    return (short)sprite.getHeight(slotIndex);
  }
    

  /**
   * Centres a 168-wide area; slots 1 to 3 step 24 px left from offset 53 and slots 4 and up from
   * offset 50, so screenWidth 240 puts slot 1 at 89, slot 2 at 65 and slot 4 at 86.
   */
  public short getSlotX(int slotIndex)
  {
    if(slotIndex <= 3)
      return (short)((Game.screenWidth - 168) / 2 + 53 - (slotIndex - 1) * 24);

    return (short)((Game.screenWidth - 168) / 2 + 50 - (slotIndex - 4) * 24);
  }


  /**
   * Reads the slot field rather than index; with screenHeight 320, slot 1 is at 144 and slot 4 at
   * 160.
   */
  public short getSlotY(int index)
  {
    if(slot <= 3)
      return (short)((Game.screenHeight - 208) / 2 + 88 + 12 * (slot - 1));

    return (short)((Game.screenHeight - 208) / 2 + 104 + 14 * (slot - 4));
  }
    

  public void setQuadrant(byte quadrant)
  {
    // slot must be assigned before getSlotY, which reads the field.
    slot = quadrant;
    this.screenX = getSlotX(quadrant);
    this.screenY = getSlotY(quadrant);
  }
}
