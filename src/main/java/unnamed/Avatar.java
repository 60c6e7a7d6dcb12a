/*
 * Models a character that walks a tile map and also takes part in the Combatant battle layout.
 * load parses one binary profile record in a fixed field order, feeding readSkills, the
 * item-template table, the equipment slots and four item lists through readSlot and applyItem, and
 * then rebuilds the stats; readEvents later applies incremental changes to the same fields. The
 * mode field drives behaviour: handleInput and addPathPoint set it, update advances the animation
 * frame and sends mode 1 to adjustPosition and mode 5 to path following, and mode 4 is entered
 * through initState and left through reset. Inventory lists are chosen by listForType, so
 * applyItem, findMatchIn and totalItemCount all share its mapping from kind to list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Avatar extends Combatant 
{
	/**
	 * One shared image each for gender 0 and gender 1, filled by loadAvatar.
	 */
	public static PipImage[] avatarCache = new PipImage[2];
	/**
	 * Mode 0 rests, 1 walks under key control, 5 follows a path, and 4 is the state entered by
	 * initState and drawn at a screen slot instead of on the map; setState handles the sprite and
	 * frame swaps between them.
	 */
	public byte mode;
	/**
	 * animIndex picks the actionFrames row used when entering mode 4 and by reset(true); prevMode
	 * keeps the mode saved by initState so that reset can return to it.
	 */
	public byte animIndex,prevMode;
	public long idleTimer;
	public PipImage sprite;
	/**
	 * worldX is the left edge and worldY the bottom of the sprite; the centre x used for movement
	 * and tiles is worldX + getPartWidth() / 2.
	 */
	public short worldX, worldY;
	/**
	 * Copied from worldX and worldY at the start of each update, so getBounds can report the box
	 * from before this tick's move.
	 */
	public short prevX, prevY;
	public short sentX, sentY, sentMapId;
	public boolean active = true;
	/**
	 * 0 is up, 1 down, 2 left and 3 right, as the step signs in adjustPosition show; it is also
	 * the row index into moveFrames and restFrames.
	 */
	public byte direction;
	public String rankText="";
	/**
	 * Set from the optional skill-table block in readSkills.
	 */
	public static int cooldownGroupCount;
	public  static int selectedIndex=-1;
	 public  byte gender;
	   public short flags2;
	    public byte weight;
	    public int strength;
	    public int agility;
	    public long gold;
	    public int experience;
	    public int sp;
	    public short bagCapacity;
	    /**
	     * Five values read at the end of load and exposed by getStat as stats 52 to 56.
	     */
	    public int attributes[] = new int[5];
	    public  int level2;
	    public short fame;
	    public byte stateBytes[];
	    /**
	     * Two counters read in load; readEvents types 23 and 24 overwrite them and report the
	     * difference.
	     */
	    public short lifeSkillPoints[]=new short[2];
	    public static final String[] statusLabels = {"Приобретение", "Для создания"};
	    public String tag ="";
	    public String nickname = "";
	    public byte tier;
	    public static final String[] messages = {"Существует не банда", "Bangzhong", "Пресвитерианство", "Вице??", "??", "Конфайнмента в"};
	    /**
	     * Rows of {skill id, level}; created by readSkills and grown one row at a time by
	     * addSkill.
	     */
	    public short[][] learnedSkills= null;
	    public static final short[] expThresholds = {40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 285};
	    public int graceTimer=-1;
    /**
     * primaryItems holds kinds 0 and 2, secondaryItems kind 1 and worldItems kind 3; events
     * receives items of any kind when applyItem is called with toEvents, and pendingItems collects
     * entries added with source 2. load creates all five anew.
     */
    public Vector primaryItems;
    public Vector secondaryItems;
    public Vector worldItems;
    public Vector pendingItems;
    public Vector events;
    /**
     * Indexed by item.slot; after load every entry is non-null, because empty slots get
     * Item.createBySlot entries, and findMatchIn reads these entries without a null check.
     */
    public Item[] slots = new Item[12];
	 public static final int[] dirOffsets = {0, 1, 0, 2};
	 /**
	  * One eight-frame walking cycle per direction; update steps frameIndex through the current
	  * row and wraps to 0.
	  */
	 public static final byte[][] moveFrames = {{9, 9, 10, 10, 9, 9, 11, 11}, {3, 3, 4, 4, 3, 3, 5, 5}, {0, 0, 1, 1, 0, 0, 2, 2}, {6, 6, 7, 7, 6, 6, 8, 8}};
	    public static final byte[][] idleFrames = {{1}, {1}, {0}, {0}};
	    public static final byte[][] walkFrames = {{1}, {1}, {0}, {0}};
	    /**
	     * One still frame per direction, equal to the first frame of the matching moveFrames row,
	     * so stopping shows the stance the walk cycle starts from.
	     */
	    public static final byte[][] restFrames = {{9}, {3}, {0}, {6}};
	 /**
	  * Rows are chosen by animIndex or by the int overload of setState.
	  */
	 public static final byte[][] actionFrames = {{4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5}, {4}, {6}, {4}, {1}, {0, 0, 0, 0, 1, 1, 1, 1}, {7}};
	    public static final byte[][] attackFrames = {{0, 0, 0, 0, 0, 0}, {1, 1, 2, 2, 2, 2}, {3, 3, 4, 4, 4, 4}, {5, 5, 6, 6, 6, 6}, {7, 7, 8, 8, 8, 8}};  
	public byte subState = 0;
	    /**
	     * Each element is an Integer that packs x in the high 16 bits and y in the low 16 bits;
	     * pathIndex is the point being approached, and pathStep is added to it on arrival.
	     */
	    public  Vector path;
	    public int pathIndex;
	    public byte pathStep;
	    /**
	     * When set, reaching the end of the path, or a mode 5 tick with no path, forces mode 0
	     * through setState(0, true) and clears the flag.
	     */
	    public boolean pendingAction;
    /**
     * Pause in ticks after arriving at an ordinary path point; stepPath counts it down before
     * moving on.
     */
    public int waitTicks = 0;
    public int stepCount;
    public int currentSlot;
    public boolean needsSync;
	public static final String labels[] = {"", "Пол", "Накопленный опыт", "Род занятий", "Новые навыки", "Image", "Название", "Атрибут", "Атрибут", "Атрибут", "Атрибут", "Атрибут", "Обновление требует опыта", "Роль", "Нет места на складе!", "Оценка", "Деньги", "Физическая", "Внутренняя сила", "Опыт:", "Привидение", "Сцепление стоимости", "Престиж", "Сбор пунктов", "Для создания центров", "Умение центров", "Нет места!", "Атрибут точек"};
	public static final byte[] tierValues = {51, 64, 77};
	public static final int[] textColors = {16768220, 16718105, 13304613};
	public static final int[] outlineColors = {13235967, 3640319, 2110570};
	public Vector extraList = new Vector();
			
			/**
			 * Returns the 1-based position of the first threshold not below points. Example: 100 passes
			 * 40 and 75 and stops at 110, giving 3. Values above 285 and the value -1 both give 0.
			 */
			public static int levelForExp(int points)
			{
				if(points ==  -1)
					return 0;
				for(int j = 0; j < expThresholds.length; j++)
					if(expThresholds[j] >= points)
						return j + 1;

				return 0;
			}

			
			
			/**
			 * Field 3 and any field other than 0, 1, 2 and 4 give the empty string; gold is
			 * returned as its full decimal text, without the cap that getStat applies.
			 */
			public String getFieldText(int field)
			{	
				switch(field)
				{
					case 0: 
						return name;

					case 1:
						return nickname;

					case 2:
						return tag; 

					case 4:
						return String.valueOf(gold);

					default:
						return "";
				}
			} 
			
			/**
			 * Ids below STAT_COUNT are answered by Combatant; ids 38 to 58 map onto this class's
			 * fields, and any other id above gives 0.
			 */
			public int getStat(int statId)
			{	
				if(statId < STAT_COUNT)
					return super.getStat(statId);
				switch(statId)
				{
				default:
					return 0;
					case 38: 
						return strength;

					case 39:
						return agility;

					case 40: 
						return experience;

					case 41:
						return level2;

					case 42:
						return classId;

					case 43:
						return tier;

					case 44:
						return bagCapacity;

					case 45:
						return baseLevel;

					case 46:
						return gender;

					case 47:
						return level;

					case 48: 
						return fame;

					case 49:
						return worldX;

					case 50:
						return worldY;

					case 51:
						return healthPool;

					case 52: 
						return attributes[0];

					case 53:
						return attributes[1];

					case 54:
						return attributes[2];

					case 55:
						return attributes[3];

					case 56:
						return attributes[4];

					case 57: 
						// 0x5f5e0ff is 99,999,999, which keeps the long gold inside an int:
						// 150,000,000 gold reports 99,999,999.
						if(gold > 0x5f5e0ffL)
							return 0x5f5e0ff;
						else
							return (int)gold;

					case 58: 
						// Comes from Game, not from this avatar.
						return Game.turnCounter;
				} 
	    } 
							
			/**
			 * Called from update in mode 5. The walk row for the current direction is reassigned
			 * whenever it differs, which follows any turn made by moveToward; the value stepPath
			 * returns is not used here.
			 */
			public void updateMovement()
			{
				if(path != null)
				{
					if(frameData !=moveFrames[direction])
						frameData = moveFrames[direction];
					stepPath();
				} else
				if(pendingAction)
				{
					setState((byte)0, true);
					pendingAction = false;
				}
			}
			
			/**
			 * Advances one tick along path. It returns 2 while still moving or waiting, and
			 * returns the current mode when a command point is reached. Movement stops entirely
			 * while this avatar shares the player's level and Game.selectedIndex is not -1.
			 */
			private byte stepPath()
			{
			    if(level == Game.player.level && Game.selectedIndex != -1)
			        return 2;
			    if(waitTicks > 0)
			    {
			        waitTicks--;
			        return 2;
			    }
			    // The target x gets the same half-width added because stored points hold left-edge
			    // x values, just as addPathPoint stores worldX.
			    int fromX = worldX + getPartWidth() / 2;
			    int fromY = worldY;
			    // path points hold x in the high 16 bits and y in the low 16 bits
			    int point = ((Integer)path.elementAt(pathIndex)).intValue();
			    int toX = (point >> 16) + getPartWidth() / 2;
			    int toY = point & 0xffff;
			    // Arrival needs exact equality; moveToward clamps each step to the remaining
			    // distance, so the avatar lands on the point rather than overshooting it.
			    if(toX - fromX == 0 && toY - fromY == 0)
			    {
			        pathIndex += pathStep;
			        // The last point is reached: the path is dropped and the rest frame for the
			        // current direction is shown.
			        if(pathIndex == path.size())
			        {
			            path = null;
			            frameData = restFrames[direction];
			            frameValue = 0;
			            if(pendingAction)
			            {
			                setState((byte)0, true);
			                pendingAction = false;
			            }
			        // Only an avatar on the player's level returns to mode 0 here; others keep
			        // mode 5 with no path, so their next ticks only handle pendingAction.
			        if(level == Game.player.level)
				    	mode=0;
			        } else
			        {
			            // Peeks at the next point before moving toward it.
			            int nextPoint = ((Integer)path.elementAt(pathIndex)).intValue();
			            // a point with the high bit set is a command for the player, not a position
			            if(level != Game.player.level || (nextPoint & 0x80000000)==0)
			            	waitTicks = 1;
			            else{
			             // This exact value makes the avatar report its state and then send packet
			             // 0x102 with 0x40000000 and its current position; path and pathIndex are
			             // left as they are.
			             if(nextPoint == 0xc0000000)
			                try
			                {
			                    Game.sendState();
			                    PacketBuffer packet = new PacketBuffer( (short)0x102);

			                    packet.writeInt(0x40000000);
			                    packet.writeShort(worldX);
			                    packet.writeShort(worldY);
			                    packet.finish();
			                    GameTask.sendPacket(packet);
			                }
			                catch(IOException e)
			                {
			                    e.printStackTrace();
			                }
			             else
			              {
			            	// Any other command keeps its low 31 bits as Game.pendingTarget and
			            	// ends the path, leaving the avatar at rest in mode 0.
			            	Game.pendingTarget=((nextPoint&0x7fffffff));
			            	path=null;
				            frameData = restFrames[direction];
				            frameValue = 0;
				            mode=0; 
			            }
			             // Returns 0 after an ended path, or the unchanged mode after the packet
			             // was sent.
			             return mode;
			            }
			        }
			    }
			    else
			    {
			        // Not there yet: one step of at most 5 px toward the target.
			        moveToward(toX, toY);
			    }
			    return 2;
			}

			/**
			 * A new path starts with the current position as element 0 and pathIndex 1, so the
			 * first point added is the first target; only modes 0 and 1 switch to 5, so mode 4 is
			 * kept. Example: at (100, 200), adding (130, 200) stores 100 << 16 | 200 and then 130
			 * << 16 | 200.
			 */
			public void addPathPoint(short x, short y)
			{
				Vector points = path;
				if(points == null)
				{
					points = new Vector();
					points.addElement(new Integer(worldX << 16  | worldY));
					pathIndex = 1;
					pathStep   = 1;

					if(mode == 0 || mode == 1)
						mode = 5;
					subState = 0;
				}
				// y is OR'ed in after sign extension, so points expect y from 0 to 32767, with x
				// fitting the high 16 bits.
				points.addElement(new Integer(x << 16  | y));
				path = points;

			} 

			/**
			 * Moves the centre-bottom point up to 5 px toward the target, scaling the shorter axis
			 * in fixed point by 10000. Example: an offset of (20, 10) gives moveX 5 and moveY 5 *
			 * 10000 / 20 * 10 / 10000 = 2, so the step is (5, 2) and the direction becomes 3.
			 * Returns true only when neither axis moved, that is when it was already on the
			 * target.
			 */
			public boolean moveToward(int targetX, int targetY)
			{
				int moveX = 5;
				int moveY = moveX;
				int centerX = worldX + getPartWidth() / 2;
				short bottomY = worldY;

				int deltaX = targetX - centerX;
				int deltaY = targetY - bottomY;

				int distX = Math.abs(deltaX);
				int distY = Math.abs(deltaY);

				if(distX >= distY && distX != 0)
					moveY = moveX * 10000 / Math.abs(distX) * distY / 10000;

				if(distX < distY && distY != 0)
					moveX = moveY * 10000 / Math.abs(distY) * distX / 10000;

				// Clamping to the remaining distance makes the last step land exactly on the
				// target.
				if(Math.abs(distX) < moveX)
					moveX = Math.abs(distX);
				if(Math.abs(distY) < moveY)
					moveY = Math.abs(distY);

				if(deltaX < 0)
					moveX = -moveX;
				if(deltaY < 0)
					moveY = -moveY;

				shift(moveX, moveY);
				// The offsets are measured again from centerX and bottomY as captured before
				// shift, so the facing follows the offset at the start of this step; a tie between
				// the axes picks up or down, and a zero offset keeps the direction.
				deltaX = targetX - centerX;
				deltaY = targetY - bottomY;
				byte dir = direction;
				if(Math.abs(deltaX) > Math.abs(deltaY))
				{
					if(deltaX > 0)
						dir = 3;
					else
					if(deltaX < 0)
						dir = 2;
				} else
				if(deltaY > 0)
					dir = 1;
				else
				if(deltaY < 0)
					dir = 0;
				// A turn restarts the animation by setting frameValue to 0.
				if(dir != direction)
				{
					direction = dir;
					frameValue = 0;
				}
				return moveX == 0 && moveY == 0;
			}

			public void shift(int x, int y)
			{
				worldX += x;
				worldY += y;
			}

			public void setPosition(short x, short y)
			{
				worldX = x;
				worldY = y;
			}
			
    /**
     * Starts facing down (direction 1) on the rest frame; frameData must be set before
     * setFrameByIndex reads it. skillRow stays empty until readSkills sizes it.
     */
    public Avatar(PipImage img, short x, short y)
    {
        sprite = img;
        direction = 1;
        frameData = restFrames[direction];
       	setFrameByIndex((byte)0);
        worldX = x;
        worldY = y;
        mode   = 0;
        skillRow=new short[0]; 
        stepCount = 0;
    }

    
					/**
					 * Reads the profile record in strict field order. A short read or a bad value
					 * throws, is printed and ends the load, leaving the fields read so far set
					 * with no signal to the caller. With reconnect true, the gender-based sprite
					 * is not replaced.
					 */
					public void load(String name, byte profile[], boolean reconnect)
					{
						
					    stepCount = 0;
				        // Fresh stat arrays are needed before the curStats writes below and before
				        // rebuildEquipmentStats clears and fills the others.
				        curStats=new int[STAT_COUNT];
				        bonusStats=new int[STAT_COUNT];
				        pctStats=new int[STAT_COUNT];
				        pendingStats=new int[STAT_COUNT];
				        pendingPct=new int[STAT_COUNT];
				        fixedStats=new int[STAT_COUNT];
						this.name = name;
						DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(profile));
						try
						{
							this.gender = dataStream.readByte();
							// Only gender 1 swaps the sprite; gender 0 keeps the image passed to
							// the constructor.
							if(gender == 1 && !reconnect)
								sprite = Game.genderSets[1];
							this.flags2 = dataStream.readShort();
							this.weight = dataStream.readByte();
							this.baseLevel = dataStream.readShort();
							this.strength = dataStream.readInt();
							this.agility = dataStream.readInt();
							this.gold = dataStream.readLong();
							this.experience = dataStream.readInt();
							// The wire order of these five core stats is 1, 3, 2, 4, 5, which
							// matches readEvents types 8, 7, 9, 10 and 11.
							this.curStats[1] = dataStream.readShort();
							this.curStats[3] = dataStream.readShort();
							this.curStats[2] = dataStream.readShort();
							this.curStats[4] = dataStream.readShort();
							this.curStats[5] = dataStream.readShort();
							// Sent as a long and truncated to int.
							this.rankBonus = (int)dataStream.readLong();
							this.curStats[CUR_HP] = dataStream.readInt();
							this.curStats[CUR_MP] = dataStream.readInt();
							this.bagCapacity = dataStream.readShort();
							this.fame = dataStream.readShort();
							this.classId = dataStream.readByte();
							// classId indexes the three-entry class tables, so it must be 0 to 2;
							// any other value throws and ends the load.
							this.curStats[16] = CLASS_DODGE[this.classId];
							this.curStats[17] = CLASS_CRIT[this.classId];
							this.curStats[15] = CLASS_HIT[this.classId];
							setRank(this.classId);
							readSkills(dataStream);
							for(int i = 0; i < this.lifeSkillPoints.length; i++)
								this.lifeSkillPoints[i] = dataStream.readShort();

							// The template table is rebuilt before the item lists because readSlot
							// looks up kind 0 items in it.
							Item.itemTemplates.clear();
							byte templateCount = dataStream.readByte();
							for(int t = 0; t < templateCount; t++)
							{
								Descriptor template = new Descriptor();
								template.id = dataStream.readByte();
								template.label = dataStream.readUTF();
								template.price = dataStream.readInt();
								// Masked to 0 to 255.
								template.levelReq = (short)(dataStream.readByte() & 0xFF);
								byte entryCount = dataStream.readByte();
								for(int e = 0; e < entryCount; e++)
								{
									byte entryType = dataStream.readByte();
									// Type 1 carries a stat id and an amount, stored as an HP
									// restore when the id is CUR_HP and as an MP restore
									// otherwise. Types other than 1 and 9 read nothing after the
									// type byte, so they must carry no payload.
									if(entryType == 1)
									{
										template.flags = 1;
										byte statId = dataStream.readByte();
										int amount = dataStream.readInt();
										if(statId == CUR_HP)
											template.hpRestore = amount;
										else
											template.mpRestore = amount;
									} else
									if(entryType == 9)
									{
										int requiredSkill = dataStream.readInt();
										short requiredLevel = dataStream.readShort();
										byte effectType = dataStream.readByte();
										byte battleOnly = dataStream.readByte();
										int skillRecordId = dataStream.readInt();
										byte skillLevel = dataStream.readByte();
										byte chance = dataStream.readByte();
										byte targetMode = dataStream.readByte();
										template.flags = 9;
										template.addEntry(requiredSkill, requiredLevel, effectType, battleOnly, skillRecordId, skillLevel, chance, targetMode);
									}
								}
								// Keyed by the signed id byte, the same key that readSlot rebuilds
								// with a byte cast.
								Item.itemTemplates.put(new Byte(template.id), template);
								}

							// Equipment records use the kind 3 layout; a record whose slot lies
							// outside 0 to 11, or that failed to read, is dropped.
							short slotTemplateCount = dataStream.readShort();
							for(int i = 0; i < slotTemplateCount; i++)
							{
								Item item = readSlot(dataStream, (byte)3);
								if(item != null && item.slot >= 0 && item.slot < slots.length)
									slots[item.slot] = item;
							}

							// Fills every empty slot, which findMatchIn relies on when it reads
							// slot entries without a null check.
							for(int i = 0; i < slots.length; i++)
								if(slots[i] == null)
									slots[i] = Item.createBySlot((byte) i);

							// New lists discard any earlier inventory. The four blocks hold kinds
							// 0, 2, 1 and 3 in that order, so the first two both land in
							// primaryItems; with source 1, no entry is added to pendingItems.
							primaryItems = new Vector();
							secondaryItems = new Vector();
							worldItems = new Vector();
							pendingItems = new Vector();
							events = new Vector();
							readPrimaryItems(dataStream, false,1);
							readSecondaryItems( dataStream, false,1);
							readTertiaryItems(dataStream, false,1);
							readQuestItems(dataStream, false,1);
							// Each entry is an int id, a UTF name and a short, passed on to Game.
							byte offlineMemberCount = dataStream.readByte();
							for(int i = 0; i < offlineMemberCount; i++)
							{
								Integer memberId = new Integer(dataStream.readInt());
								String memberName = dataStream.readUTF();
								short number = dataStream.readShort();
								Game.addOfflineFriend(memberId, number, memberName);
							}

							byte memberNameCount = dataStream.readByte();
							for(int i = 0; i < memberNameCount; i++)
							{
								Integer memberId = new Integer(dataStream.readInt());
								String memberName = dataStream.readUTF();
								Game.addMemberName(memberId, memberName);
							}

							// The number of shorts read is set by Game.settings.length, and
							// the number of flag bytes by Game.optionsLength. Both must match the
							// record.
							for(int i = 0; i < Game.settings.length; i++)
								Game.settings[i] = dataStream.readShort();

							// Applied after the settings shorts and before the option bytes are
							// read.
							Game.applySettings();
							for(int i = 0; i < Game.optionsLength; i++)
								Game.buffer[i] = dataStream.readByte();

							// initSkillSlots copies skillGrid as built by readSkills above, so this
							// call must come after it.
							initSkillSlots();
							// Sixteen bytes hold one (code, alias) pair per key and are read for
							// Game.keyCodes.length keys, so that length must not exceed 8.
							byte[] keyMapData = new byte[16];
							dataStream.readFully(keyMapData);
							for(int i = 0; i < Game.keyCodes.length; i++)
							{
								Game.keyCodes[i] = keyMapData[i * 2];
								Game.keyAliases[i] = keyMapData[i * 2 + 1];
							}

							this.rankText = dataStream.readUTF();
							this.tag = dataStream.readUTF();
							this.tier = dataStream.readByte();
							Game.textFlag = false;
							// A failure while reading the nickname is swallowed, and reading goes
							// on with the next field.
							try
							{
								this.nickname = dataStream.readUTF();
							}
							catch(Exception exception)
							{
							}
							healthPool = dataStream.readInt();
							// Masked to 0 to 255.
							sp = dataStream.readByte()&0xff;
							for(int i = 0; i < 5; i++)
								attributes[i] = dataStream.readInt();

							// Equipment bonuses are summed before resetStats, the same order that
							// refreshStats uses.
							rebuildEquipmentStats();
							resetStats();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}finally{
							try{
							    if( dataStream != null )
							        dataStream.close();
							}catch( Exception e){}
						}
					}

				/**
				 * Per-class base values indexed by classId 0 to 2. load copies dodge, crit and hit
				 * into curStats 16, 17 and 15, and rebuildEquipmentStats copies the others into
				 * attack and defence stats.
				 */
				public static int[] CLASS_DODGE = new int[]{
			        5, 10, 8
			    };
			    public static int[] CLASS_CRIT = new int[]{
			        10, 15, 10
			    };
			    public static int[] CLASS_HIT = new int[]{
			        95, 100, 103
			    };
			    public static int[] CLASS_PHYS_ATTACK = new int[]{
			        20, 30, 26
			    };
			    public static int[] CLASS_ARMOR = new int[]{
			        15, 10, 5
			    };
			    public static int[] CLASS_MAGIC_ATTACK = new int[]{
			        0, 0, 20
			    };
			    public static int[] CLASS_MAGIC_DEFENSE = new int[]{
			        5, 8, 15
			    };
				/**
				 * The leading boolean marks an optional block that sets the protocol version, the
				 * cooldown group count and the record data. Its length is checked against available()
				 * before the buffer is allocated.
				 */
				public void readSkills(DataInputStream dataStream) throws Exception
				{
					boolean hasSkillTable = dataStream.readBoolean();
					if(hasSkillTable)
					{
						// Stored unsigned, 0 to 255.
						Game.protocolVersion = dataStream.readByte()&0xff;
						cooldownGroupCount = dataStream.readInt();
						int skillLength = dataStream.readInt();
						if(skillLength < 0 || skillLength > dataStream.available())
							throw new IOException("skill data length " + skillLength);
						byte skillBuffer[] = new byte[skillLength];
						dataStream.readFully(skillBuffer);
						MapData.loadRecords(skillBuffer);
						// The battle's cooldowns are sized again for the new table's groups.
						SkillMenu.cooldowns = null;
					}
					// Four zero bytes each time skills are read.
					stateBytes = new byte[4];
					short skillCount = dataStream.readShort();
					// skillRow is sized to the learned-skill count but left zeroed here.
					skillRow   = new short[skillCount];
					learnedSkills= new short[skillCount][2];
					for(int i = 0; i < skillCount; i++)
					{
						learnedSkills[i][0] = dataStream.readShort();
						learnedSkills[i][1] = dataStream.readShort();
					}
					// The count is a signed byte, so at most 127 grid entries.
					byte gridEntryCount = dataStream.readByte();
					short recordIds[] = new short[gridEntryCount];
					byte recordLevels[] = new byte[gridEntryCount];
		            byte recordExtras[] = new byte[gridEntryCount];
					byte recordModes[] = new byte[gridEntryCount];
					// Vector.contains compares Integer values, so duplicates are found by id.
					// Example: ids 5, 7, 5 keep the rows from entries 0 and 1 and drop entry 2.
					Vector seenIds  = new Vector();
					Vector firstIndexes  = new Vector();
					for(int i = 0; i < gridEntryCount; i++)
					{
						recordIds[i] = dataStream.readShort();
						recordLevels[i] = dataStream.readByte();
						recordExtras[i] = dataStream.readByte();
						recordModes  [i] = dataStream.readByte();
						// keep only the first entry for each id
						if(!seenIds.contains(new Integer(recordIds[i])))
						{
							seenIds.addElement(new Integer(recordIds[i]));
							firstIndexes.addElement(new Integer(i));
						}
					}
					// Four columns: id, level and the two further bytes, all taken from the first
					// entry for each id.
					skillGrid = new short[firstIndexes.size()][4];
					for(int i=0;i<firstIndexes.size();i++)
					{
						int first=((Integer)firstIndexes.elementAt(i)).intValue();
						skillGrid[i][0]=recordIds[first];
						skillGrid[i][1]=recordLevels[first];
						skillGrid[i][2]=recordExtras[first];
						skillGrid[i][3]=recordModes[first];						
					}
				}

			 
			    /**
			     * Unknown codes fall back to index 0, the same text as code -1. Example: 100 gives
			     * messages[4] and 99 gives messages[3].
			     */
			    public static String nameForCode(int code)
			    {
			        int index = 0;
			        switch(code)
			        {
			        case -1: 
			            index = 0;
			            break;
			        case 1: // '\001'
			            index = 1;
			            break;
			        case 2: // '\002'
			            index = 2;
			            break;
			        case 100: // 'd'
			            index = 4;
			            break;
			        case 99: // 'c'
			            index = 3;
			            break;
			        case 13: // '\r'
			            index = 5;
			            break;

			        default:
			            break;
			        }
			        return messages[index];
			    }
			    /**
			     * Each event is a type byte and an int, and types 6 and 13 are followed by a UTF
			     * string. The returned vector mixes a String for type 6 with int[2] {type, change}
			     * pairs; unknown types consume just those five bytes and change nothing.
			     */
			    public Vector readEvents( DataInputStream dataInputStream)
		        throws IOException
		    {
		        byte eventCount = dataInputStream.readByte();
		        Vector out = new Vector();
		        boolean statsChanged = false;
		        for(int i = 0; i < eventCount; i++)
		        {
		            byte type = dataInputStream.readByte();
		            int value = dataInputStream.readInt();
		            int change[] = new int[2];
		            change[0] = type;
		            switch(type)
		            {
		            case 1: // '\001'
		                gender = (byte)value;
		                useGenderSprite();
		                break;

		            case 13: // '\r'
		                name = dataInputStream.readUTF();
		                break;

		            case 6: // '\006'
		                nickname = dataInputStream.readUTF();
		                Game.nameMode = 1;
		                out.addElement("Название:"+nickname);
		                break;

		            // change[1] is the level difference, and the "worldMap" registry entry is
		            // dropped only when the level rose. Example: going from 10 to 12 reports 2.
		            case 15: // '\017'
		            	change[1] =value- baseLevel;
		            	if(value>baseLevel)
			             	Registry.remove("worldMap");
		                baseLevel = (short)value;
		                out.addElement(change);
		                break;

		            case 2: // '\002'
		                strength = value;
		                break;

		            case 12: // '\f'
		                agility = value;
		                break;

		            case 16: // '\020'
		            	change[1] = value;
		                // The value is a delta added to gold.
		                gold += value;
		                out.addElement(change);
		                break;

		            case 17: // '\021'
		            	// While Game.scene is in mode 18 the event is skipped entirely. Otherwise
		            	// the maximum is recomputed before the value is added; neither this type
		            	// nor type 18 adds an entry to the result.
		            	if(Game.scene!=null&&Game.scene.mode==18)
					    	 break;
		            	change[1] =value;
		                curStats[MAX_HP] = calcMaxHp();
		             	addHp(value);
		                break;

		            case 18: // '\022'
		            	if(Game.scene!=null&&Game.scene.mode==18)
				    	 break;
		            	change[1] = value;
		                curStats[MAX_MP] = calcMaxMp();
		               	addMp(value);
		                break;

		            case 27: // '\033'
		                change[1] = value-fame;
		                fame = (short)value;
		                out.addElement(change);
		                break;

		            case 25: // '\031'
		                // Types 25 and 19 only report the value.
		                change[1] = value;
		                out.addElement(change);
		                break;

		            case 19: // '\023'
		                change[1] = value;
		                out.addElement(change);
		                break;

		            case 3: // '\003'
		                classId = (byte)value;
		                setRank(classId);
		                useGenderSprite();
		                break;

		            case 5: // '\005'
		                // A value of 1 is stored as 0.
		                if(value == 1)
		                    value = 0;
		                rankBonus = value;
		                break;

		            case 23: // '\027'
		                change[1] =value- lifeSkillPoints[0];
		                lifeSkillPoints[0] = (short)value;
		                out.addElement(change);
		                break;

		            case 24: // '\030'
		                change[1] = value-lifeSkillPoints[1];
		                lifeSkillPoints[1] = (short)value;
		                out.addElement(change);
		                break;

		            case 21: // '\025'
		                healthPool += value;
		                change[1] = value;
		                out.addElement(change);
		                break;

		            case 20: // '\024'
		                change[1] = value;
		                bagCapacity = (short)value;
		                out.addElement(change);
		                break;

		            case 22: // '\026'
		                experience += value;
		                change[1] = value;
		                out.addElement(change);
		                break;

		            case 26: // '\032'
		                // Type 26 reports a change of 0.
		                change[1] = 0;
		                out.addElement(change);
		                break;

		            case 4: // '\004'
		                // The int packs the skill id in its high 16 bits and the value in its low
		                // 16.
		                addSkill((short)(value >> 16), (short)(value & 0xffff));
		                break;

		            case 7: // '\007'
		                // Types 7 to 11 overwrite core stats; statsChanged defers a single
		                // refreshStats until after the loop.
		                curStats[3] = (short)value;
		                statsChanged = true;
		                break;

		            case 8: // '\b'
		                curStats[1] = (short)value;
		                statsChanged = true;
		                break;

		            case 9: // '\t'
		                curStats[2] = (short)value;
		                statsChanged = true;
		                break;

		            case 10: // '\n'
		                curStats[4] = (short)value;
		                statsChanged = true;
		                break;

		            case 11: // '\013'
		                curStats[5] = (short)value;
		                statsChanged = true;
		                break;
		            }
		        }

		        if(statsChanged)
		            refreshStats();
		        return out;
		    }
			
			/**
			 * Reads one item record in the layout for kind 3, 1, 0 or 2. An unknown kind or an
			 * IOException gives null, and an item partly read before the exception is discarded.
			 */
			public static Item readSlot( DataInputStream dataStream, byte kind)
		    {
		        Item item = null;
		        try
		        {
		            switch(kind)
		            {
		            case 3: // '\003'
		                item = new Item((byte)3);
		                item.id = dataStream.readInt();
		                item.variant = dataStream.readInt();
		                item.name = dataStream.readUTF();
		                // A byte that is not kept.
		                dataStream.readByte();
		                item.levelReq= (short)(dataStream.readByte() & 255);
		                item.rarity = (short)(dataStream.readByte() & 255);
		                item.slot = dataStream.readByte();
		                item.maxDurability = dataStream.readShort();
		                item.durability = dataStream.readShort();
		                item.value= dataStream.readInt();
		                byte packed = dataStream.readByte();
		                // The low two bits give linkState and bit 7 gives bonusActive.
		                item.linkState = (byte)(packed & 3);
		                item.bonusActive = (packed & 128) != 0;
		                item.spare = (short)(dataStream.readByte()&0xff);
		                byte bonusCount = dataStream.readByte();
		                // Each bonus is a byte id followed by a short amount.
		                short bonuses[][] = new short[bonusCount][2];
		                for(int k = 0; k < bonusCount; k++)
		                {
		                    bonuses[k][0] = dataStream.readByte();
		                    bonuses[k][1] = dataStream.readShort();
		                }

		                item.setBonuses(bonuses);
		                // An int and a string follow; both are read and discarded.
		                dataStream.readInt();
		                dataStream.readUTF();
		                item.daysLeft = dataStream.readByte();
		                break;

		            case 1: // '\001'
		                item = new Item((byte)1);
		                item.id = dataStream.readInt();
		                item.name = dataStream.readUTF();
		                item.daysLeft = dataStream.readByte();
		                item.uses = dataStream.readShort();
		                item.rarity = 1;
		                break;

		            case 0: // '\0'
		                item = new Item((byte)0);
		                // The length byte is followed by two blocks of that length, extraData
		                // first; a length of 0 or below leaves both null.
		                byte dataLength = dataStream.readByte();
		                if(dataLength > 0)
		                {
		                    item.extraData = new byte[dataLength];
		                    item.rawData = new byte[dataLength];
		                    dataStream.read(item.extraData);
		                    dataStream.read(item.rawData);
		                }
		                item.linkState = dataStream.readByte();
		                // Masked to 0 to 255; the lookup below casts back to byte, so ids 128 to
		                // 255 match templates stored under negative keys.
		                item.id = dataStream.readByte() & 255;
		                item.daysLeft = dataStream.readByte();
		                item.uses = dataStream.readShort();
		                // value, levelReq, name and flags come from the template for this id, which
		                // must already be loaded; an item without one keeps the defaults.
		                item.template = (Descriptor)Item.itemTemplates.get(new Byte((byte) item.id));
		                if(item.template != null)
		                {
		                    item.value = item.template.price;
		                    item.levelReq = item.template.levelReq;
		                    item.name = item.template.label;
		                    item.flags = item.template.flags;
		                }
		                item.rarity =1;
		                break;

		            case 2: // '\002'
		                item = new Item((byte)2);
		                item.id= dataStream.readInt();
		                item.value= dataStream.readInt();
		                item.name = dataStream.readUTF();
		                // Bit 0 is equipped, bits 1 to 3 are linkState and bit 7 is bonusActive.
		                // Example: 0x8B gives equipped true, linkState 5 and bonusActive true.
		                byte packedFlags = dataStream.readByte();
		                item.equipped = (packedFlags & 1) != 0;
		                item.linkState = (byte)((packedFlags & 14) >> 1);
		                item.bonusActive = (packedFlags & 128) != 0;
		                item.rarity = dataStream.readByte();
		                item.daysLeft = dataStream.readByte();
		                item.uses = dataStream.readShort();
		                break;
		            }
		        }
		        catch(IOException e)
		        {
		        e.printStackTrace();
		            item = null;
		        }
		        return item;
		    }

			/**
			 * byteCount selects a one-byte count instead of a short. The returned vector holds only
			 * received entries with nonzero uses, while the inventory itself is updated through
			 * applyItem.
			 */
			public  Vector readPrimaryItems( DataInputStream dataStream, boolean byteCount, int source)
			  throws IOException
			{
			   short count;
			   if(byteCount)
			      count = dataStream.readByte();
			   else
			       count = dataStream.readShort();
			   Vector out = new Vector(count);
			   for(int k = 0; k < count; k++)
			   {
			       Item item = readSlot( dataStream, (byte)0);
			       // Merged before the uses check, so entries with zero uses still reach
			       // applyItem.
			       applyItem(item,source,false);
			       if(item.uses != 0)
			           out.addElement(item);
			   }
			
			   // Kinds 0 and 2 share primaryItems, so the sort runs after this block's merges.
			   sortPrimaryById();
			   return out;
			}

			 /**
			  * Reads kind 2 records, which listForType merges into primaryItems; there is no sort
			  * here.
			  */
			 public  Vector readSecondaryItems( DataInputStream dataStream,boolean byteCount, int source)
		        throws IOException
		    {
		        short count;
		        if(byteCount)
		            count = dataStream.readByte();
		        else
		            count = dataStream.readShort();
		        Vector out = new Vector(count);
		        for(int j = 0; j < count; j++)
		        {
		            Item item = readSlot( dataStream, (byte)2);
		           applyItem(item,source,false);
		            if(item.uses != 0)
		                out.addElement(item);
		        }

		        return out;
		    }
		    
			 /**
			  * Reads kind 1 records, which end up in secondaryItems.
			  */
			 public  Vector readTertiaryItems( DataInputStream dataStream, boolean byteCount, int source)
		        throws IOException
		    {
		        short count;
		        if(byteCount)
		            count = dataStream.readByte();
		        else
		            count = dataStream.readShort();
		        Vector out = new Vector(count);
		        for(int j = 0; j < count; j++)
		        {
		            Item item = readSlot( dataStream, (byte)1);
		           applyItem(item,source,false);
		            if(item.uses != 0)
		                out.addElement(item);
		        }

		        return out;
		    }
		    
			 /**
			  * Reads kind 3 records into worldItems and returns every entry, including those with
			  * zero uses.
			  */
			 public  Vector readQuestItems( DataInputStream dataStream, boolean byteCount, int source)
		        throws IOException
		    {
		        short count;
		        if(byteCount)
		            count = dataStream.readByte();
		        else
		            count = dataStream.readShort();
		        Vector out = new Vector(count);
		        for(int j = 0; j < count; j++)
		        {
		            Item item = readSlot( dataStream, (byte)3);
		         applyItem( item,source, false);
		            out.addElement(item);
		        }

		        return out;
		    }
		    
			 /**
			  * Merges one received item into the inventory lists, or into events when toEvents is
			  * true. Kinds other than 3 stack by id: uses are added, and the stack is removed from
			  * its list and from the player's pendingItems once it reaches 0 or below. A kind 3
			  * item is never stacked. Negative uses remove the entry with the same id and
			  * variant; otherwise the item is added as its own entry. A new stack with positive
			  * uses is added as a copy, so later changes to the passed item do not reach the list.
			  * A non-positive amount with no existing stack is ignored. When source == 2, the added
			  * entry is also recorded in the player's pendingItems.
			  */
			 public  void applyItem(Item item, int source, boolean toEvents)
			 {
			       // findMatchFlagged is passed needUses false, so any entry with the same id
			       // counts as the stack.
			       Item stack = null;
			       if(item.kind != 3)
			       stack = findMatchFlagged(item, false, toEvents);
			       if(stack != null && item.kind != 3)
			       {
			           // Example: a stack of 3 receiving -3 reaches 0 and is removed from its list
			           // and from the player's pendingItems.
			           stack.uses += item.uses;
			           if(stack.uses <= 0)
			           {
			              if(toEvents)
			               listForType(4).removeElement(stack);
			               else
			               listForType(item.kind).removeElement(stack);
			               Game.player.pendingItems.removeElement(stack);
			           }
			       } 
			       else
			       if(item.kind == 3 && item.uses < 0)
			       {
			           // Kind 3 matches need the same id and variant, and the slots are searched
			           // too unless toEvents is set.
			           Item existing = findMatchFlagged(item, false, toEvents);
			           if(existing != null)
			           {
			              if(toEvents)
				               listForType(4).removeElement(existing);
				               else
			                   listForType(item.kind).removeElement(existing);
			               Game.player.pendingItems.removeElement(existing);
			           }
			       } 
			       else
			       if(item.kind == 3)
			       {
			         // Kind 3 items with zero or positive uses are added as the passed object
			         // itself, not as a copy.
			         if(toEvents)
				               listForType(4).addElement(item);
				               else
			           listForType(item.kind).addElement(item);
			           if(source==2)
			           Game.player.pendingItems.addElement(item);
			       } 
			       else
			       if(item.uses > 0)
			       {
			           // The copy takes only the fields listed here; the template is carried only
			           // for kind 0.
			           Item copy = new Item(item.kind);
			           copy.id = item.id;
			           copy.value = item.value;
			           copy.name = item.name;
			           copy.equipped = item.equipped;
			           copy.linkState = item.linkState;
			           copy.bonusActive = item.bonusActive;
			           copy.uses = item.uses;
			           copy.rarity = item.rarity;
			           copy.daysLeft = item.daysLeft;
			           copy.levelReq = item.levelReq;
			           copy.rawData = item.rawData;
			           copy.extraData = item.extraData;
			           copy.flags = item.flags;
			           if(item.kind == 0)
			               copy.template = item.template;
			           if(toEvents)
			               listForType(4).addElement(copy);
			               else
			               listForType(copy.kind).addElement(copy);
			           if(source==2)
			        	   Game.player.pendingItems.addElement(copy);
			       }
			   }

			/**
			 * Swaps whenever an earlier entry compares greater than a later one, leaving the items
			 * in ascending compareTo order; an empty or single-entry vector is unchanged.
			 */
			public  void sortItems(Vector items)
			{
			    for(int i = 0; i < items.size(); i++)
			    {
			        for(int j = i; j < items.size(); j++)
			        {
			             Item left=(Item) items.elementAt(i);
			             Item right = (Item) items.elementAt(j);
			            if(left.compareTo(right) > 0)
			            {
			                items.setElementAt(left, j);
			                items.setElementAt(right, i);
			            }
			        }
			    }
			
			}

			  /**
			   * Returns -1 when absent. learnedSkills must already have been created by readSkills.
			   */
			  public  int indexOfSkill(short skillId)
			    {
			        for(int i = 0; i < learnedSkills.length; i++)
			            if(learnedSkills[i][0] == skillId)
			                return i;
			
			        return -1;
			    }

			   /**
			    * An unknown id appends a row by copying into an array one longer; a known id only
			    * has its level raised, never lowered. Example: holding {12, 3}, adding (12, 2)
			    * changes nothing and adding (12, 5) sets level 5.
			    */
			   public  void addSkill(short skillId, short skillLevel)
			    {
			        int index = indexOfSkill(skillId);
			        if(index == -1)
			        {
			           short grown[][] = new short[learnedSkills.length + 1][2];
			            System.arraycopy(learnedSkills, 0, grown, 0, learnedSkills.length);
			            grown[grown.length - 1][0] = skillId;
			            grown[grown.length - 1][1] = skillLevel;
			            learnedSkills = grown;
			        } else
			        if(learnedSkills[index][1] < skillLevel)
			            learnedSkills[index][1] = skillLevel;
			    }
			  
			  /**
			   * Ascending by id; kinds 0 and 2 share this list and are ordered together.
			   */
			  public  void sortPrimaryById()
				{
				    for(int i = 0; i < primaryItems.size(); i++)
				    {
				        for(int j = i; j < primaryItems.size(); j++)
				        {
				             Item left=(Item) primaryItems.elementAt(i);
				             Item right = (Item) primaryItems.elementAt(j);
				            if(left.id> right.id)
				            {
				            	primaryItems.setElementAt(right, i);
				            	primaryItems.setElementAt(left, j);
				            }
				        }
				    }
				
				}
				  
					/**
					 * Kinds 0 and 2 both map to primaryItems; kinds outside 0 to 4 give null.
					 */
					public Vector listForType(int itemKind)
				    {
				        switch(itemKind)
				        {
				        case 0: // '\0'
				            return primaryItems;

				        case 1: // '\001'
				            return secondaryItems;

				        case 2: // '\002'
				            return primaryItems;

				        case 3: // '\003'
				            return worldItems;

				        case 4: // '\004'
				            return events;
				        }
				        return null;
				    }

				    /**
				     * Kind 2 is skipped because its list is primaryItems, which is already counted
				     * for kind 0; events are not counted.
				     */
				    public int totalItemCount()
				    {
				        int total = 0;
				        for(int itemKind = 0; itemKind < 4; itemKind++)
				        {
				            if(itemKind == 2)
				                continue;
				            Vector list = listForType(itemKind);
				            if(list != null)
				                total += list.size();
				        }

				        return total;
				    }

				    /**
				     * Returns the uses of the first entry with this id, checking secondaryItems,
				     * then primaryItems, then worldItems, whatever the entry's kind; gives 0 when
				     * nothing matches.
				     */
				    public int countItem(int id)
				    {
				        for(int j = 0; j < secondaryItems.size(); j++)
				        {
				       Item item=(Item) secondaryItems.elementAt(j);
				            if(item.id == id)
				                return item.uses;
				        }

				        for(int k = 0; k < primaryItems.size(); k++)
				        {
				             Item item=(Item) primaryItems.elementAt(k);
				            if(item.id == id)
				                return item.uses;
				        }

				        for(int l = 0; l < worldItems.size(); l++)
				        { Item item=(Item) worldItems.elementAt(l);
				            if(item.id == id)
				                return item.uses;

				        }

				        return 0;
				    }
				  
					public Item findMatch( Item item)
				    {
				        // Searches the item's own lists only, requiring enough uses and, for kind
				        // 3, the same variant.
				        return findMatchFlagged(item, true, false);
				    }

				   public  Item findMatchFlagged( Item item, boolean needUses, boolean inEvents)
				    {
				        return findMatchIn(item, needUses, true, inEvents);
				    }

				  
				    /**
				     * needUses requires the found entry to hold at least item.uses, and sameVariant requires
				     * the same variant for kind 3. inEvents searches events instead of the kind's own
				     * list. For kind 3 outside events, the equipment slots are searched too,
				     * skipping placeholders of kind -1. Kinds outside 0 to 3 give null.
				     */
				    public Item findMatchIn( Item item, boolean needUses, boolean sameVariant, boolean inEvents)
				    {
				        if(item == null)
				            return null;
				        // With inEvents, the same events vector is searched for every kind.
				        Vector list = inEvents ? events : null;
				        switch(item.kind)
				        {
				        case 0: // '\0'
				            if(list == null)
				                list = primaryItems;
				            for(int i = 0; i < list.size(); i++)
				            {
				                Item entry =(Item) list.elementAt(i);
				                if(entry.id == item.id && (!needUses || entry.uses >= item.uses))
				                    return entry;
				            }

				            break;

				        case 2: // '\002'
				            if(list == null)
				                list = primaryItems;
				            for(int j = 0; j < list.size(); j++)
				            {
				                Item entry = (Item)list.elementAt(j);
				                if(entry.id == item.id && (!needUses || entry.uses >= item.uses))
				                    return entry;
				            }

				            break;

				        case 1: // '\001'
				            if(list == null)
				                list = secondaryItems;
				            for(int k = 0; k < list.size(); k++)
				            {
				                Item entry = (Item) list.elementAt(k);
				                if(entry.id == item.id && (!needUses || entry.uses >= item.uses))
				                    return entry;
				            }

				            break;

				        case 3: // '\003'
				            if(list == null)
				                list = worldItems;
				            for(int l = 0; list != null && l < list.size(); l++)
				            {
				                Item entry =(Item) list.elementAt(l);
				                if(entry.id == item.id && (!sameVariant || entry.variant == item.variant))
				                    return entry;
				            }

				            if(!inEvents)
				            {
				                // Slot entries are read without a null check, which relies on load
				                // having filled every slot.
				                for(int slotIndex = 0; slotIndex < slots.length; slotIndex++)
				                {
				                    Item entry = slots[slotIndex];
				                    if(entry.id == item.id && (!sameVariant || entry.variant == item.variant) &&
				                        entry.kind != -1)
				                        return entry;
				                }

				            }
				            break;
				        }
				        return null;
				    }

				    /**
				     * Clearing starts at index 1, so index 0 is left alone. Base attack and
				     * defence come from the class tables. Each worn item with durability above 0
				     * then adds its bonus for every stat, its bonus id 120 also goes to stat 10,
				     * and an item in slot 7 adds four more bonus ids to stats 6, 27, 7 and 28. The
				     * method ends with clearSkills.
				     */
				    public  void rebuildEquipmentStats()
				    {
				        for(byte stat = 1; stat < STAT_COUNT; stat++)
				        {
				            bonusStats[stat] = 0;
				            pctStats[stat] = 0;
				            pendingStats[stat] = 0;
				            pendingPct[stat] = 0;
				            fixedStats[stat] = 0;
				        }

				        slotEntries = new int[3][5];
				        slotData = new int[3][5];
				        slotCount = new int[] {
				            0, 0, 0
				        };
				        skillList.removeAllElements();
				        curStats[6] = CLASS_PHYS_ATTACK[classId];
				        curStats[27] = CLASS_PHYS_ATTACK[classId];
				        curStats[7] =CLASS_MAGIC_ATTACK[classId];
				        curStats[28] =CLASS_MAGIC_ATTACK[classId];
				        curStats[10] =CLASS_ARMOR[classId];
				        curStats[11] =CLASS_MAGIC_DEFENSE[classId];
				        for(int i = 0; i < slots.length; i++)
				        {
				            Item item = slots[i];
				            // Placeholders of kind -1 and items with durability at or below 0
				            // contribute nothing.
				            if(item == null || item.kind==-1||item.durability<=0)
				                continue;
				            for(byte stat = 1; stat < STAT_COUNT; stat++)
				                bonusStats[stat] += item.getBonus(stat);

				            bonusStats[10] += item.getBonus((byte)120);
				            if(item.slot == 7)
				            {
				                curStats[6] += item.getBonus((byte)122);
				                curStats[27] += item.getBonus((byte)121);
				                curStats[7] += item.getBonus((byte)126);
				                curStats[28] += item.getBonus((byte)125);
				            }
				        }

				        this.clearSkills(new Vector(), false,3);
				    }

				  /**
				   * Returns a new array that holds the same Item objects as worldItems.
				   */
				  public  Item[] collectByType(byte slotType)
				    {
				        Vector vector = new Vector();
				        for(int i = 0; i < worldItems.size(); i++)
				        {
				            Item item =(Item) worldItems.elementAt(i);
				            // Keeps only world items in the given slot that TextUtil.isEquipable accepts for
				            // this class and level. The result is sorted largest first.
				            if(item.slot == slotType && TextUtil.isEquipable(classId, baseLevel, item))
				                vector.addElement(item);
				        }

				        Item[] result = new Item[vector.size()];
				        vector.copyInto(result);
				       sortSlotArray(result);
				        return result;
				    }

				   /**
				    * Swaps when a later item compares greater, giving descending compareTo order.
				    */
				   public static void sortSlotArray(Item[] items)
				    {
				        for(int i = 0; i < items.length; i++)
				        {
				            for(int j = i + 1; j < items.length; j++)
				            {
				                if(items[j].compareTo(items[i]) > 0)
				                {
				                    Item item = items[i];
				                    items[i] = items[j];
				                    items[j] = item;
				                }
				            }

				        }

				    }
				        
			/**
			 * idx must lie within the current frameData row.
			 */
			public void setFrameByIndex(byte idx)
			{
				frameValue = frameData[idx];
			} 

			/**
			 * The mode is saved only when it is not already 4, so a second call keeps the mode
			 * from before the first. HP and MP are captured before changeState(4) swaps the
			 * sprite.
			 */
			public void initState(byte side)
			{
				facing = side;
				if(mode!=4)
				prevMode=mode;
				hpSnapshot=getStat(CUR_HP);
				mpSnapshot=getStat(CUR_MP);
				changeState((byte)4);
			}

			/**
			 * Shows the rest frames for the current direction, then returns to the saved mode
			 * through reset(false), which does not switch to actionFrames.
			 */
			public void restartAnim()
			{
				setFrameData(restFrames[direction]);
				reset(false);
			}

			/**
			 * Returns to the mode saved by initState. Avatars other than the player also clear
			 * their flags.
			 */
			public void reset(boolean setIdleFrames)
			{
				inBattle=false;
				isVisibleBar=true;
				// changeState can refuse: leaving mode 4 for mode 5 while Game.currentBattleId >=
				// 0 keeps mode 4.
				changeState(prevMode);
				resetTarget();
				canEvade = true;
				if(Game.player != this)
					resetFlags();
				clearSkills(new Vector(), true,3);
				targetList.removeAllElements();
				skillList.removeAllElements();
				refreshStats();
				if(setIdleFrames)
					setFrameData(actionFrames[animIndex]);
			}

			/**
			 * Stores the ordinal and the screen position computed for it; getSlotX and getSlotY
			 * depend on facing, so the result uses the facing value current at the call.
			 */
			public void setScreenSlot(byte ordinal)
			{
				slot = ordinal;
				screenX = getSlotX(ordinal);
				screenY = getSlotY(ordinal);
			}

			/**
			 * gender selects the cache entry, so it must be 0 or 1. Each image is loaded once into
			 * the static avatarCache and shared by every Avatar.
			 */
			private void loadAvatar(int gender)
			{
				sprite = null;
				// Loaded only once per gender. When Game.active2 is set and an overlay exists for
				// the gender, that overlay is cached instead of loading an image.
				if(avatarCache[gender] == null)
					if(Game.active2 && Game.bodyOverlays[gender] != null)
					{
						avatarCache[gender] = Game.bodyOverlays[gender];
					} else
					{
						try
						{
							avatarCache[gender] = new PipImage(gender == 0 ? "da_male" : "da_female");
						}
						catch(IOException e)
						{
						}
					}
				
				sprite = avatarCache[gender];
				// Both keys are set on the shared cached image, so they hold the classId of the
				// last avatar that called this.
				sprite.previousKey=sprite.currentKey = classId;
			}

			private void clearOverlay()
			{
			}

			/**
			 * Uses setState without allowCancel, so it cannot end path following with mode 0.
			 */
			public void changeState(byte newState)
			{
				setState(newState, false);

			}

			public void setState(byte newState, boolean allowCancel)
			{
				// During path following, a request for mode 0 is ignored unless allowCancel is
				// true, as stepPath and updateMovement pass it.
				if(mode == 5&&newState==0&&!allowCancel)return;

				// Entering mode 4 swaps to the shared avatar image chosen by gender. Leaving it
				// restores Game.genderSets[gender] and the walking frames from frame 0.
				if(newState == 4 && mode != 4)
				{
					loadAvatar(gender);
					setFrameData(actionFrames[animIndex]);
				} else
				if(mode == 4 && newState != 4)
				{
					// Leaving mode 4 for path following is refused while Game.currentBattleId >= 0.
					// The avatar then keeps mode 4 and its avatar image.
					if(newState==5&&Game.currentBattleId>=0)
					return;
					clearOverlay();
					sprite = Game.genderSets[gender];
					setFrameData(moveFrames[direction]);
					frameValue = 0;
				}
				mode = newState;
				// Any change to mode 0 shows the rest frame for the current direction.
				if(newState == 0)
					setFrameData(restFrames[direction]);
			}

			public void useGenderSprite()
			{
				sprite = Game.genderSets[gender];
			}

			/**
			 * anim is an int, so this calls the int overload of setState, which changes only the
			 * action frames and not the mode.
			 */
			public void setFrame(int anim)
			{
				setState(anim, false);
			}

			/**
			 * Skipped while inBattle unless force is true.
			 */
			public void setState(int animIdx, boolean force)
			{
				if(force||!inBattle)
				setFrameData(actionFrames[animIdx]);
			}

			public short getX()
			{
				return worldX;
			}

			public short getY()
			{
				return worldY;
			}

			public int getCenterX()
			{
				return worldX + getPartWidth() / 2;
			}

			public int getTopY()
			{
				return worldY;
			}

			/**
			 * Example: worldX 100, part width 24 and tile width 16 give (100 + 12) / 16 = 7.
			 */
			public short getTileX()
			{
				return (short)((worldX + getPartWidth() / 2) / Game.tileWidth);
			}

			public short getTileY()
			{
				return (short)(worldY / Game.tileHeight);
			}

			/**
			 * In battle, the width comes from Game.dieEffect's frame height, and getPartHeight
			 * uses that effect's frame width.
			 */
			public short getPartWidth()
			{
				if(inBattle)return (short)Game.dieEffect.getFrameHeight(frameValue);
				return (short)sprite.getWidth(frameValue);
			}

			public short getPartHeight()
			{
				if(inBattle)return (short)Game.dieEffect.getFrameWidth(frameValue);
				return (short)sprite.getHeight(frameValue);
			}
			public short getSlotWidth(int index)
			{
				if(inBattle)
				    return (short)Game.dieEffect.getFrameHeight(index);
				return (short)sprite.getWidth(index);
			}

			public short getSlotHeight(int index)
			{
				if(inBattle)return (short)Game.dieEffect.getFrameWidth(index);
				return (short)sprite.getHeight(index);
			}
			
			/**
			 * Positions are laid out in a 168 by 208 area centred on the screen. Example: with
			 * screen width 240 and facing not 2, slot 1 gives 36 + 53 = 89, and each higher
			 * slot moves 24 px left.
			 */
			public short getSlotX(int slot)
			{
				if(facing == 2)
					if(slot <= 3)
						return (short)((Game.screenWidth - 168) / 2 + 55 + slot * 32);
					else
						return (short)((Game.screenWidth - 168) / 2 + 58 + (slot - 3) * 30);  
				return (short)((Game.screenWidth - 168) / 2 + 53 -(slot - 1) *24 ); 
			} 

			/**
			 * Reads the slot field set by setScreenSlot. Example: screen height 320, facing not 2
			 * and slot 1 give 56 + 88 = 144, and each higher slot sits 12 px lower.
			 */
			public short getSlotY(int index)
			{
				if(facing == 2)
					if(slot <= 3)
						return (short)((Game.screenHeight - 208) / 2 + 176 - slot * 15);
					else
						return (short)((Game.screenHeight - 208) / 2 + 160 - (slot - 3) * 17);  
				return (short)((Game.screenHeight - 208) / 2 + 88 + 12 * (slot - 1));
			} 

			/**
			 * Called each tick in mode 1. The value from map.clipMovement is used as the distance
			 * to move along direction, with 0 meaning blocked; the tested box is the part width by
			 * one tile, one tile above the feet.
			 */
			private void adjustPosition( Game map)
			{
				int dx = 0; 
				int dy = 0;

				switch(direction)
				{
				case 0: 
					dx = 0;
					dy = -5;
					break;

				case 1: 
					dx = 0;
					dy = 5;
					break;

				case 2: 
					dx = -5;
					dy = 0;
					break;

				case 3: 
					dx = 5;
					dy = 0;
					break;
				}

				short moved = (short)map.clipMovement(dx + worldX, dy + worldY - Game.tileHeight, getPartWidth(), Game.tileHeight, direction, 5, worldX, worldY-Game.tileHeight); 

				// blocked ahead: try sliding sideways in either perpendicular direction
				if(moved == 0)
				{
					dx = 0;
					dy = 0;

					// Probes 15 px to each side: left and right when facing up or down, up and
					// down when facing left or right.
					int deviation = 15;
					byte side1Dir = direction;
					int side1X = 0;
					int side1Y = 0;

					byte side2Dir = direction;
					int side2X = 0;
					int side2Y = 0;

					int side1Moved = 0;
					int side2Moved = 0;
					switch(direction)
					{ 
					case 0: 
						side1Dir = 2;
						break;

					case 1: 
						side1Dir = 2;
						break;

					case 2: 
						side1Dir = 0;
						break;

					case 3: 
						side1Dir = 0;
						break;
					}

					switch(side1Dir)
					{
					case 0: 
						side1X = 0;
						side1Y = -deviation;
						break;

					case 1: 
						side1X = 0;
						side1Y = deviation;
						break;

					case 2: 
						side1X = -deviation;
						side1Y = 0;
						break;

					case 3: 
						side1X = deviation;
						side1Y = 0;
						break;
					}

					side1Moved =(short)map.clipMovement(side1X + worldX, side1Y + worldY - Game.tileHeight, getPartWidth(), Game.tileHeight, side1Dir, deviation, worldX, worldY-Game.tileHeight); 

					switch(direction)
					{    
					case 0: 
						side2Dir = 3;
						break;

					case 1: 
						side2Dir = 3;
						break;

					case 2: 
						side2Dir = 1;
						break;

					case 3: 
						side2Dir = 1;
						break;
					}

					switch(side2Dir)
					{
					case 0: 
						side2X = 0;
						side2Y = -deviation;
						break;

					case 1: 
						side2X = 0;
						side2Y = deviation;
						break;

					case 2: 
						side2X = -deviation;
						side2Y = 0;
						break;

					case 3: 
						side2X = deviation;
						side2Y = 0;
						break;
					} 

					side2Moved =(short)map.clipMovement(side2X + worldX, side2Y + worldY - Game.tileHeight, getPartWidth(), Game.tileHeight, side2Dir, deviation, worldX, worldY-Game.tileHeight); 

					// The side with the larger result wins and moves at most 2 px per tick; equal
					// results, including both 0, leave the avatar in place. Example: results 10
					// and 0 move 2 px toward side 1.
					if(side1Moved != side2Moved)
						if(side1Moved > side2Moved)
						{
							side1Moved = Math.min(side1Moved, 2);
							switch(side1Dir)
							{    
							case 0: 
								dx = 0;
								dy = -side1Moved;
								break;

							case 1: 
								dx = 0;
								dy = side1Moved;
								break;

							case 2: 
								dx = -side1Moved;
								dy = 0;
								break;

							case 3: 
								dx = side1Moved;
								dy = 0;
								break;
							}

						} else
						{
							side2Moved = Math.min(side2Moved, 2);
							switch(side2Dir)
							{   
							case 0: 
								dx = 0;
								dy = -side2Moved;
								break;

							case 1: 
								dx = 0;
								dy = side2Moved;
								break;

							case 2: 
								dx = -side2Moved;
								dy = 0;
								break;

							case 3: 
								dx = side2Moved;
								dy = 0;
								break; 
							}
						}
				} else
				{
					// The way ahead is free: move the returned distance in the facing direction.
					switch(direction)
					{   
					case 0: 
						dx = 0;
						dy = -moved;
						break;

					case 1: 
						dx = 0;
						dy = moved;
						break;

					case 2: 
						dx = -moved;
						dy = 0;
						break;

					case 3: 
						dx = moved;
						dy = 0;
						break;
					}
				}

				worldX +=dx;
				worldY += dy;
			}

			/**
			 * Returns the centre-bottom point moved to the side opposite the facing: by half the
			 * height for up or down, and by the width plus 2 for left or right. Example: facing
			 * left with width 24 at centre x 112 gives x 138.
			 */
			public int[] getCenterPoint()
			{
				int pos[] = { worldX + getPartWidth() / 2, worldY };
				switch(direction )
				{   
				case 0: 
					pos[1] += getPartHeight() / 2;
					break;

				case 1: 
					pos[1] -= getPartHeight() / 2;
					break;

				case 2:
					pos[0] += getPartWidth()+2;
					break;

				case 3:
					pos[0] -= getPartWidth()+2;
					break; 
				}

				return pos;
			}
			
			public void draw( Graphics g, short xOffset, short yOffset)
			{
				drawWithOffset(g, xOffset, yOffset, false);
			} 

			/**
			 * In mode 4 the sprite is drawn at the screen slot position set by setScreenSlot.
			 * Otherwise the names are drawn relative to the camera and, unless namesOnly is set,
			 * the sprite is drawn at the world position minus the offsets.
			 */
			public void drawWithOffset(Graphics g, short xOffset, short yOffset, boolean namesOnly)
			{
				if(mode == 4)
				{
					
					paintStatus(g);
					if(inBattle)
						Game.dieEffect.draw(g, frameValue, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
					else
					{
						sprite.setKey(getRank());
						// The newest targetList entry tints the sprite when animTick / 2 % 5 is 0,
						// which is 2 of every 10 ticks.
						if(targetList.size() != 0 && Game.animTick / 2L % 5L == 0L)
						{
							int tint = ((Integer)targetList.elementAt(targetList.size() - 1)).intValue();
							sprite.setOrMask(tint);
						}
						// Anchored at its right edge, one frame-0 width to the right of screenX.
						sprite.drawFrame(g, frameValue, screenX+getSlotWidth(0), screenY, Graphics.BOTTOM | Graphics.RIGHT);
					}
				} else
				{
					int drawY=0;
						// The name sits above the top of frame 0 and is centred on that frame's
						// width.
						drawY= worldY - Game.cameraY - sprite.getHeight(0);
					int nameWidth = GameTask.smallFont.stringWidth(name);
					int textX = worldX - Game.cameraX - (nameWidth - sprite.getWidth(0)) / 2;
					int textY = drawY;
					g.setFont(GameTask.smallFont);
					Game.drawText(g, name, textX, textY, Graphics.BOTTOM | Graphics.LEFT, 0x00FFFF00);

					String text = "";

					// Second line: the tag in angle brackets for nameMode 0, the nickname for 1,
					// and nothing for other modes or empty text.
					if(Game.nameMode == 0)
					{
						if(!tag.equals(""))
							text = "<" + tag + ">";

					} else
					if(Game.nameMode == 1)
						text = nickname;
					if(!text.equals(""))
					{
						// Raised by lineStep - 2 above the name line.
						textY -= GameTask.lineStep - 2;
						textX = worldX - Game.cameraX - (GameTask.smallFont.stringWidth(text) - sprite.getWidth(0)) / 2;
						Game.drawText(g, text, textX, textY, Graphics.BOTTOM | Graphics.LEFT, 0x00FFFF00);
					}
					if(!namesOnly)
					{
						sprite.setKey(getRank());
						sprite.drawFrame(g, frameValue, worldX - xOffset, worldY - yOffset, Graphics.BOTTOM | Graphics.LEFT);
					
					if(Game.showCursor)
					{
						// The cursor sits above the top text line and bobs by 0 or 2 px, switching
						// every 3 ticks.
						int cursorY = (int)(textY - (GameTask.smallFont.getHeight() + 6) + Game.animTick / 3L % 2L * 2L);
						GameTask.drawButton(g, (byte)3, textX + (nameWidth - 6) / 2, cursorY);
					}}
				}
			} 
			
	/**
	 * Shallow copy: each row array is shared with skillGrid, so a change to a row through one is
	 * seen through the other.
	 */
	public void initSkillSlots()
	{
		skillSlots = new short[skillGrid.length][4];
		System.arraycopy(skillGrid, 0, skillSlots, 0, skillGrid.length);
	}

			 
	/**
	 * prevX and prevY are saved before any move; the frame advances and wraps in every mode, but
	 * only modes 1 and 5 move.
	 */
	public void update(long wantedTime, Game localGame) 
	{
		prevX = worldX;
		prevY = worldY;
		frameIndex++;
		if(frameIndex >= frameData.length)
			frameIndex = 0;
		setFrameByIndex(frameIndex);

		switch(mode)
		{
		case 1:
			adjustPosition(localGame);break;			
 
		case 5:
			updateMovement(); break;
		} 
	}   

	public void handleInput()
	{
		// Ignored in mode 4. Keys 0 to 3 are checked in order, and the last one held wins.
		if(mode==4)return;


		int keyDirection = -1;
		if(Game.checkKey(0,false))keyDirection=0;
		if(Game.checkKey(1,false))keyDirection=1;
		if(Game.checkKey(2,false))keyDirection=2;
		if(Game.checkKey(3,false))keyDirection=3;

		if( keyDirection != -1)
		{
			// A direction key clears Game.pendingTarget and, in mode 5, drops the path and puts
			// Game.player in mode 1.
			Game.pendingTarget=0;
			if(mode==5)
			{
				Game.player.changeState( (byte)1);
			    path=null;
			}
			// From rest, a press in a new direction only turns, and a press in the facing
			// direction starts walking; in mode 1, the same direction returns at once and keeps
			// walking.
			if(mode==1)
			{
				if(direction==keyDirection)return;
			}else
			if(mode==0&&direction!=keyDirection)
			{
			}else
			if(mode==0&&direction==keyDirection)
			{
				mode=1;
				setFrameData(moveFrames[keyDirection]);
			}
			// On a turn, a walking avatar keeps the walk cycle and any other shows the rest frame,
			// both in the new direction.
			if(direction!=keyDirection)
			{
				if(frameData==moveFrames[direction])
					setFrameData(moveFrames[keyDirection]);
				else
					setFrameData(restFrames[keyDirection]);
			}
			direction = (byte)keyDirection;
		}
		else
		if(mode != 5)
		{
			// With no key pressed, any mode except 5 returns to rest at frame 0.
			if(mode != 0)
				setFrameData(restFrames[direction]);
			mode = 0;
			idleTimer = 0;
			setFrameByIndex((byte)0);
		}
	} 

	/**
	 * Position 0 uses the current position and any other value the one saved by update; the box is
	 * the part width by one tile height, ending at the feet.
	 */
	public int[] getBounds(int position) 
	{
		 int x = 0;
		 int y = 0;

		if(position == 0)
		{
			x = worldX;
			y = worldY - Game.tileHeight;
		}	else
		{
			x = prevX;
			y = prevY - Game.tileHeight;
		}

		final int w = getPartWidth();
		final int h = Game.tileHeight;

		return new int[] {x, y, w, h};
	} 

    public void refreshStats()
    {
        // Equipment totals are rebuilt before resetStats.
        rebuildEquipmentStats(); 
        resetStats();
    }
    
   /**
    * Equality depends only on level, so two different avatars on the same level compare equal.
    */
   public boolean equals(Object other)
		{
			if(!( other instanceof Avatar ) )
				return false;

			Avatar avatar = ( Avatar ) other;
			if(this.level == avatar.level)
			{
				return true;
			}
			return false;
		}     
}
