/*
 * Combatant is the abstract battle unit. It keeps 38 parallel stat arrays, and getStat turns them
 * into an effective value of (base + flat bonus) * (100 + percent) / 100 unless a fixed override
 * is set. A flags bitmask records death, escape and status effects. performAction sends the chosen
 * action to tryAttack, applySkillEffect or buildActions, and each of these appends MapData entries
 * describing the outcome to a Vector that the caller plays back. Timed effects live as packed ints
 * in three slot groups: addSkillSlot creates them and applies their stats through applySkillStats,
 * tickSlots counts them down, and removeSkillStats undoes them when they expire or are cleared,
 * with compactSlots closing the gaps that zeroed slots leave.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant {
    // ── Level / progression ──
    public int level;
    /**
     * Side marker: resolveTargets treats two units with equal race as allies and unequal race as
     * opponents, and calcMaxHp uses a closed formula when it is 1.
     */
    public byte race;
    public int unitId;
    public byte classId;
    public int rankRaw;
    public int rankBonus;

    public static Sprite buffIcons;

    public byte state = 0;

    // ── Stat indices ──
    public static final byte MAX_HP = 13;
    public static final byte MAX_MP = 14;
    public static final byte CUR_HP = 23;
    public static final byte CUR_MP = 24;
    /**
     * Length of every per-stat array and of STAT_NAMES, so any stat index must stay in 0..37.
     */
    public static final byte STAT_COUNT = 38;

    /**
     * Display names, one per stat index in the same order, 38 in all; index 13 and index 23 carry
     * the HP labels used for MAX_HP and CUR_HP.
     */
    public static final String[] STAT_NAMES = {
        "Уровень", "Сила", "Сопротивление", "Минимум", "Моисей",
        "Varitronix", "Физическое насилие", "Закон нападение",
        "Повреждать", "Закон травмы", "Доспехи", "Закон о борьбе --",
        "Терапевтический эффект", "HP предел", "Депутат потолок",
        "Ударять", "Избежать", "Грозы хит",
        "Установить в стороне 1", "Установить стороне 2",
        "Установить в сторону 3", "Резерв 4", "Установить сторону 5",
        "HP", "MP", "Правопорядка", "Закон Flash",
        "Физические нападения на крупнейших",
        "Самый большой магической атаки",
        "Действий сил", "Ненависть стоимости",
        "Количество ошибок", "HP изменения основаны на HPMAX",
        "Физическая помощь", "Назови помощи",
        "Reflex", "Канадские крови помощи", "Vampire"
    };

    public short spriteId;
    public int charId;

    public static final int[] BAR_COLORS = {255, 65280, 16711680, 61183, 255, 16776960};

    // ── Stats ──
    public int[] curStats = new int[STAT_COUNT];
    /**
     * Flat modifiers per stat, added to the base before the percent in calcStat. applySkillStats
     * raises them for timing-0 rows and removeSkillStats takes the same amount back out.
     */
    public int[] bonusStats = new int[STAT_COUNT];
    /**
     * Percent modifiers per stat. A value of 20 scales the sum of base and bonus by 120/100 in
     * calcStat.
     */
    public int[] pctStats = new int[STAT_COUNT];
    /**
     * Flat amounts from rows with a nonzero timing. flushStatChanges applies them each time it
     * runs without clearing them, so they repeat until removeSkillStats subtracts them.
     */
    public int[] pendingStats = new int[STAT_COUNT];
    /**
     * Percent counterpart of pendingStats, also applied on every flushStatChanges call.
     */
    public int[] pendingPct = new int[STAT_COUNT];
    /**
     * When nonzero, calcStat returns this value plus extra and ignores base, bonus and percent.
     * removeSkillStats resets it to 0 rather than restoring an earlier value.
     */
    public int[] fixedStats = new int[STAT_COUNT];

    // ── Battle tracking ──
    public short baseLevel;
    public int savedTargetKind;
    public int healthPool;
    /**
     * Failed escape attempts. Each failure adds failCount squared times 20 to the next escape
     * chance in performAction.
     */
    public int failCount;
    public boolean restoreTargetKind;
    public int dmgTaken;
    public boolean autoChosen = false;
    /**
     * performAction and buildActions compare this with 2, together with autoMode, to decide
     * whether the player's auto target moves SkillMenu.selectedPos.
     */
    public int targetKind;
    public boolean autoMode;
    public boolean skillChosen;
    public int turnIndex;
    /**
     * Set from a kind-2, subtype-1 record row in applySkillStats and reset to 0 when that row is
     * removed.
     */
    public int sealedSkillKind = 0;
    /**
     * HP value shown by paintStatus. resetStats copies the current HP into it and enterBattle
     * zeroes it. applySkillStats compares it with the new maximum to decide whether to re-clamp,
     * and tryAttack only runs while it is not negative.
     */
    public int hpSnapshot;
    public int mpSnapshot;
    /**
     * Holds Integer ids. addTarget keeps at most one copy of each id and moves a repeated id to
     * the end.
     */
    public Vector targetList = new Vector();

    // ── Skill sprite data ──
    public short[][] skillGrid;
    public short[][] skillSlots;
    public short[] skillRow;

    // ── Action state ──
    public int action;
    public Combatant actionTarget;
    /**
     * performAction reads the item for action 4 from Game.player's skillSource, not from the
     * acting unit's own field.
     */
    public Item skillSource;
    public int actionTargetPos;
    public int actionTargetKind;

    public static final byte[][] ELEMENT_TABLE = {
        {0x10, 0x10, 0x11, 0x11, 0x10, 0x10, 0x11, 0x11},
        {0x0E, 0x0E, 0x0F, 0x0F},
        {0x11, 0x14, 0x15, 0x13, 0x12, 0x10, 0x10},
        {0x07, 0x07, 0x06, 0x06},
        {0x00, 0x00, 0x01, 0x01},
        {0x04, 0x04, 0x05, 0x05},
        {0x0E, 0x0E, 0x0F, 0x0F},
        {0x0D, 0x0D, 0x0C, 0x0C},
        {0x02, 0x02, 0x03, 0x03},
        {0x0A, 0x0A, 0x0B, 0x0B},
        {0x08, 0x08, 0x09, 0x09}
    };
    /**
     * Refers to the same array object as ELEMENT_TABLE, so a write through either name is seen
     * through both.
     */
    public static final byte[][] ELEMENT_ALIAS = ELEMENT_TABLE;

    // ── Portrait ──
    public byte[] portrait;
    /**
     * resetTarget sets both to -1 and drops the portrait array.
     */
    public short posX;
    public short posY;

    // ── Position ──
    public short screenX;
    public short screenY;
    public byte slot;

    // ── Animation ──
    public byte frameIndex;
    public byte frameValue;
    public byte iconIndex;
    public byte iconValue;

    // ── Battle state ──
    public boolean isVisibleBar = true;
    /**
     * isReady requires this as well as being alive. enterBattle sets it and exitBattle clears it.
     */
    public boolean inBattle = false;
    public boolean canAct = true;
    public boolean canEvade = true;
    public byte turnDone;
    public byte[] frameData;
    public byte[] effectData;
    /**
     * getScreenPos treats 2 as facing left or up, and any other value as right or down. resetStats
     * forces 2 for an Avatar.
     */
    public byte facing = 3;
    /**
     * isFirstTeam is true only for 1.
     */
    public byte teamType;

    // ── Display info ──
    public String name;

    /**
     * Start at -1 so that the first advance in drawBars lands on icon 0.
     */
    private int row0Icon = -1;
    private int row1Icon = -1;
    /**
     * Zero makes the first drawBars call advance the icons at once, because the elapsed time far
     * exceeds 2000 ms.
     */
    private long iconSwitchTime = 0L;

    /**
     * Running totals from tryAttack. flushPending turns each total into one entry and zeroes it.
     */
    public int pendingDrained;
    public int pendingReflected;

    // ── Skill system ──
    public Vector skillList = new Vector();
    /**
     * Three slot groups with room for 5 packed entries each at first. growSlots and shrinkSlots
     * resize a group in steps of 5, and a 0 entry marks a free position.
     */
    public int[][] slotEntries = new int[3][5];
    /**
     * Parallel to slotEntries: the same group and index holds the packed turns, stacks, delay and
     * phase of that slot.
     */
    public int[][] slotData = new int[3][5];
    /**
     * Number of positions in use per group. Positions at or past this count are ignored, and
     * entries below it may be 0 until compactSlots runs.
     */
    public int[] slotCount = {0, 0, 0};
    /**
     * Flag bits chosen by a small index. A kind-2, subtype-0 record row sets FLAG_BITS[param].
     * performAction checks index 0 or 1 before a basic attack, and FLAG_BITS[kind - 7] before a
     * skill of kind above 8, so kind 9 tests 16.
     */
    public static final int[] FLAG_BITS = {4, 8, 16, 32, 64, 128, 256};

    // ── Flags ──
    public static final int FLAG_DEAD = 0x0001;
    /**
     * Bitmask read by the is... predicates: 0x1 isDead, 0x2 isEscaped, 0x200 isSilenced, 0x400
     * isBlocked, 0x800 isConfused, 0x2000 isInvulnerable, 0x4000 isPhysicalImmune, 0x8000
     * isMagicImmune, 0x10000 isChaotic, 0x20000 isVulnerable and 0x40000 isBerserk. Bits 4..256
     * come from FLAG_BITS, and 0x1000 comes from record rows of kind 6.
     */
    public int flags = 0;
    /**
     * Raised by vars[7] of each used skill in buildActions and capped at 3. resetFlags sets it
     * back to 0.
     */
    public byte rageLevel = 0;
    public byte reserved = 0;

    /**
     * There is no lower clamp here; a drop to 0 or below is handled by applyHpChange.
     */
    public void addHp(int hpDiff) {
        this.curStats[CUR_HP] += hpDiff;
        // The cap is checked on effective values, so bonus and percent on CUR_HP count toward the
        // limit.
        if (this.getStat(CUR_HP) > this.getStat(MAX_HP)) {
            int baseMax = this.getStat(MAX_HP);
            int pct = this.pctStats[CUR_HP];
            // Because of integer division the result can land a little under the maximum: with max
            // 250, pct 20 and bonus 10 the base becomes 250*100/120 - 10 = 198, and getStat then
            // returns (198+10)*120/100 = 249.
            int bonus = this.bonusStats[CUR_HP];
            // Back-solves the base so that, once bonus and pct are applied back in getStat, the
            // result equals the maximum. Example: max 240, pct 20 and bonus 10 store 190.
            this.curStats[CUR_HP] = baseMax * 100 / (100 + pct) - bonus;
        }
    }

    /**
     * Same upper clamp as addHp, applied to MP. There is no lower clamp here; clampMp floors at 0.
     */
    public void addMp(int mpDiff) {
        this.curStats[CUR_MP] += mpDiff;
        if (this.getStat(CUR_MP) > this.getStat(MAX_MP)) {
            int baseMax = this.getStat(MAX_MP);
            int pct = this.pctStats[CUR_MP];
            int bonus = this.bonusStats[CUR_MP];
            this.curStats[CUR_MP] = baseMax * 100 / (100 + pct) - bonus;
        }
    }

    /**
     * Both branches read stats through getStat, so bonuses and percents on stats 1 to 5 affect the
     * maximum.
     */
    public int calcMaxHp() {
        if (this.race == 1) {
            // Example: baseLevel 10 and stat 2 equal to 8 give (20+50)*10/9 = 77, then 77 + 56 -
            // 11 = 122.
            return (20 + this.baseLevel * 5) * this.baseLevel / 9 + this.getStat(2) * 7 - 11;
        }
        return TextUtil.calcAttack(this.classId, this.getStat(2), this.getStat(3), this.getStat(1), this.getStat(4), this.getStat(5), this.baseLevel);
    }

    /**
     * The maximum MP comes entirely from TextUtil.calcDefense on the class, stats 1 to 5 and
     * baseLevel.
     */
    public int calcMaxMp() {
        return TextUtil.calcDefense(this.classId, this.getStat(2), this.getStat(3), this.getStat(1), this.getStat(4), this.getStat(5), this.baseLevel);
    }

    /**
     * Recomputes both maxima into the base arrays, so any bonus or percent on MAX_HP and MAX_MP
     * still applies on top through getStat.
     */
    public void resetStats() {
        if (this instanceof Avatar) {
            this.facing = 2;
        }
        this.curStats[MAX_HP] = this.calcMaxHp();
        this.curStats[MAX_MP] = this.calcMaxMp();
        // A zero change still runs the upper clamp, which pulls current HP and MP down to the
        // newly computed maxima before the snapshots are taken.
        this.addHp(0);
        this.addMp(0);
        this.hpSnapshot = this.getStat(CUR_HP);
        this.mpSnapshot = this.getStat(CUR_MP);
        // When stats 6 and 27 are equal, a twentieth of 6 moves to 27: 100 and 100 become 95 and
        // 105. At 0 the shift is 0, and values below 20 shift nothing.
        if (this.curStats[6] == this.curStats[27]) {
            int diff = this.curStats[6] / 20;
            this.curStats[6] -= diff;
            this.curStats[27] += diff;
        }
    }

    /**
     * Index 0 returns baseLevel directly, so the arrays hold nothing that getStat uses for stat 0.
     */
    public int getStat(int idx) {
        if (idx == 0) {
            return this.baseLevel;
        }
        return this.calcStat(idx, 0);
    }

    /**
     * extra joins the base before modifiers are applied. Example: base 50, extra 0, bonus 10 and
     * pct 20 give (60)*120/100 = 72.
     */
    public int calcStat(int idx, int extra) {
        if (this.fixedStats[idx] != 0) {
            return this.fixedStats[idx] + extra;
        }
        int base = this.curStats[idx] + extra;
        // stat 27 shares its modifiers with stat 6
        if (idx == 27) {
            // Only the modifier lookup is redirected; the base was already read from curStats[27]
            // above.
            idx = 6;
        }
        // Integer division truncates toward zero, so small percents on small values can round to
        // no change.
        return (base + this.bonusStats[idx]) * (100 + this.pctStats[idx]) / 100;
    }

    public void setTarget(Combatant target, int pos, int kind) {
        this.actionTarget = target;
        this.actionTargetPos = pos;
        this.actionTargetKind = kind;
    }

    public void setAction(int act) {
        this.action = act;
    }

    // Integer square root, bit by bit
    public static final long isqrt(long value) {
        // Returns the floor of the square root, for example 4 for 17, because 16 ≤ 17 < 25.
        // Negative input returns 0.
        if (value < 0L) {
            return 0L;
        }
        long result = 0L;
        // The test bit starts at the highest even power of two a signed long holds and moves down
        // two bits per step, settling one result bit each time.
        for (long bit = 0x4000000000000000L; bit > 0L; bit >>= 2) {
            if (value >= result + bit) {
                value -= result + bit;
                result = (result >> 1) + bit;
            } else {
                result >>= 1;
            }
        }
        return result;
    }

    /**
     * Updates only frameValue; frameIndex is left as it was.
     */
    public void setFrameByIndex(byte idx) {
        this.frameValue = this.frameData[idx];
    }

    /**
     * frameData must hold at least one element, because its first value is read straight away.
     */
    public void setFrameData(byte[] data) {
        this.frameData = data;
        this.frameIndex = 0;
        this.frameValue = this.frameData[this.frameIndex];
    }

    /**
     * Each skillList element is an int[] whose [0] is the key and [1] the value. The first match
     * wins, and -1 means no match, so a stored value of -1 looks the same as none.
     */
    public int findEffectValue(int effectType) {
        Enumeration e = this.skillList.elements();
        while (e.hasMoreElements()) {
            int[] entry = (int[]) e.nextElement();
            int key = entry[0];
            int val = entry[1];
            if (key == effectType) {
                return val;
            }
        }
        return -1;
    }

    /**
     * Splits skillList into row 0 (entry[2] equal to 0) and row 1 (anything else), keeping list
     * order. Type 1 collects entry[3], the value drawBars passes to drawIcon, and any other type
     * collects entry[0].
     */
    public int[][] buildSkillGrid(int type) {
        int[] counts = this.countSkillRows();
        int[][] result = new int[2][];
        result[0] = new int[counts[0]];
        result[1] = new int[counts[1]];
        int row0Pos = 0, row1Pos = 0;
        for (int i = 0; i < this.skillList.size(); ++i) {
            int[] entry = (int[]) this.skillList.elementAt(i);
            // countSkillRows used the same test to size both arrays, so both positions stay in
            // bounds.
            if (entry[2] == 0) {
                if (type == 1) {
                    result[0][row0Pos] = entry[3];
                } else {
                    result[0][row0Pos] = entry[0];
                }
                row0Pos++;
            } else {
                if (type == 1) {
                    result[1][row1Pos] = entry[3];
                } else {
                    result[1][row1Pos] = entry[0];
                }
                row1Pos++;
            }
        }
        return result;
    }

    /**
     * Returns {number of entries with [2] equal to 0, number of all others}.
     */
    public int[] countSkillRows() {
        int[] counts = new int[2];
        for (int i = 0; i < this.skillList.size(); ++i) {
            if (((int[]) this.skillList.elementAt(i))[2] == 0) {
                ++counts[0];
            } else {
                ++counts[1];
            }
        }
        return counts;
    }

    /**
     * The bars are 14 pixels wide, with HP at y and MP three pixels lower, each inside an 18-pixel
     * rounded frame starting 2 pixels to the left.
     */
    public void drawBars(Graphics g, int x, int y, int hpColor, int mpColor, int curHp, int maxHp, int curMp, int maxMp) {
        x += 6;
        TextUtil.drawStatBars(g, x, y, 14, 4, curHp, maxHp, Game.colorsA);
        TextUtil.drawStatBars(g, x, y + 3, 14, 4, curMp, maxMp, Game.colorsB);
        g.setColor(0);
        g.drawRoundRect(x - 2, y, 18, 3, 2, 2);
        g.drawRoundRect(x - 2, y + 3, 18, 3, 2, 2);
        // Runs only when skillList has entries; icons are drawn to the right of the bars.
        if (this.skillList.size() > 0) {
            int[][] grid = this.buildSkillGrid(1);
            int row0Len = grid[0].length;
            int row1Len = grid[1].length;
            // cycle through the shown icons every two seconds
            if (System.currentTimeMillis() - this.iconSwitchTime > 2000L) {
                this.iconSwitchTime = System.currentTimeMillis();
                // Wraps to 0 past the last icon: with 3 icons the index goes -1, 0, 1, 2, 0. When
                // a row is empty the index also becomes 0 and is never used.
                this.row0Icon = this.row0Icon + 1 > row0Len - 1 ? 0 : this.row0Icon + 1;
                this.row1Icon = this.row1Icon + 1 > row1Len - 1 ? 0 : this.row1Icon + 1;
            }
            try {
                if (row0Len != 0) {
                    // skillList can shrink between advances, so an index left from a longer list
                    // is reset to 0 before use.
                    if (this.row0Icon >= row0Len) {
                        this.row0Icon = 0;
                    }
                    TextUtil.drawIcon(g, x + 18, y, grid[0][this.row0Icon]);
                }
                if (row1Len != 0) {
                    if (this.row1Icon >= row1Len) {
                        this.row1Icon = 0;
                    }
                    // Row 1 is drawn at the same position as row 0 and after it.
                    TextUtil.drawIcon(g, x + 18, y, grid[1][this.row1Icon]);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Draws only while isVisibleBar is set, which enterBattle clears and exitBattle sets again.
     */
    public void paintStatus(Graphics g) {
        if (this.isVisibleBar) {
            int y = this.screenY + 3;
            // Centers a 20-pixel-wide block on the width of slot 0, then moves it 7 pixels left to
            // allow for the 6-pixel offset in drawBars.
            int x = this.screenX + (this.getSlotWidth(0) - 20) / 2 - 7;
            int maxHp = this.getStat(MAX_HP);
            int maxMp = this.getStat(MAX_MP);
            // Each bar's maximum is the larger of the real maximum and the snapshot, so a snapshot
            // above the maximum shows full: snapshot 120 with max 100 is drawn as 120 of 120.
            this.drawBars(g, x, y, 2808221, 14258474, this.hpSnapshot, maxHp > this.hpSnapshot ? maxHp : this.hpSnapshot, this.mpSnapshot, maxMp > this.mpSnapshot ? maxMp : this.mpSnapshot);
        }
    }

    /**
     * Sprite geometry supplied by subclasses. Slot 0's width and height are used for bar centering
     * and for getScreenPos.
     */
    public abstract short getPartWidth();

    public abstract short getPartHeight();

    public abstract short getSlotWidth(int part);

    public abstract short getSlotHeight(int part);

    public abstract short getSlotX(int part);

    public abstract short getSlotY(int part);

    public abstract void setFrame(int frame);

    /**
     * enterBattle requests state 5 and exitBattle requests state 0, both with reset true.
     */
    public abstract void setState(int newState, boolean reset);

    /**
     * Zeroes the snapshots and clears every slot, which also re-adds passive group-2 slots through
     * clearSkills. It then empties targetList and skillList before switching the sprite state.
     */
    public void enterBattle() {
        this.inBattle = true;
        this.isVisibleBar = false;
        this.hpSnapshot = 0;
        this.mpSnapshot = 0;
        // Target 3 removes slots of every kind and undoes the stats of those whose delay has
        // finished.
        this.clearSkills(new Vector(), true, 3);
        this.targetList.removeAllElements();
        this.skillList.removeAllElements();
        this.setState(5, true);
    }

    /**
     * Neither restores the snapshots nor touches the slots; resetStats is the routine that refills
     * the snapshots.
     */
    public void exitBattle() {
        this.inBattle = false;
        this.isVisibleBar = true;
        this.setState(0, true);
    }

    /**
     * Lowers or raises HP through addHp. At 0 or below the unit dies: HP and MP are set to 0,
     * FLAG_DEAD is set, and all slots are cleared into the returned Vector.
     */
    public Vector applyHpChange(int hpDelta, int type) {
        Vector entries = new Vector();
        this.addHp(hpDelta);
        // Reads the base array, not the effective value, so a bonus on CUR_HP does not keep the
        // unit alive once the base reaches 0.
        if (this.curStats[CUR_HP] <= 0) {
            this.curStats[CUR_HP] = 0;
            this.curStats[CUR_MP] = 0;
            this.addFlag(FLAG_DEAD);
            // Clearing a dead unit re-adds its passive group-2 slots, because target 3 is not 1.
            this.clearSkills(entries, true, 3);
        }
        return entries;
    }

    /**
     * The upper limit comes from addMp and the floor from here: MP 5 with delta -8 ends at 0.
     * Callers pass costs as negative deltas.
     */
    public void clampMp(int mpDelta) {
        this.addMp(mpDelta);
        if (this.curStats[CUR_MP] < 0) {
            this.curStats[CUR_MP] = 0;
        }
    }

    /**
     * physical selects the physical path: invulnerable blocks everything, physical immunity blocks
     * physical hits, and magic immunity blocks the others. Returns true only when the hit landed
     * (state 1).
     */
    public boolean tryAttack(Combatant target, MapData skill, int level, int damagePercent, int mpCost, Vector entries, boolean isReaction, int hitIndex, int hitCount, boolean physical) {
        // A target that is already dead gets no entry and the call returns false.
        if (this.hpSnapshot >= 0 && !target.isDead()) {
            int type = 0;
            int hitState = 0;
            int baseDamage;
            // When any immunity applies, damage is 0 and hitState is 5, but an entry is still
            // recorded and the MP delta is still applied below.
            if (!target.isInvulnerable() && (!physical || !target.isPhysicalImmune()) && (physical || !target.isMagicImmune())) {
                // Script variables: ten values from the skill's level row, then recordId,
                // colCount, kind and type. Without a skill all fourteen stay 0.
                short[] vars = new short[14];
                type = 0;
                if (skill != null) {
                    System.arraycopy(skill.slotItems[level - 1], 0, vars, 0, 10);
                    vars[10] = (short) skill.recordId;
                    vars[11] = skill.colCount;
                    vars[12] = skill.kind;
                    vars[13] = skill.type;
                }
                byte[] damageCode;
                // Damage script choice: without a skill, chunk 0 or 1 by the low bit of classId; a
                // kind-1 skill uses the chunk indexed by classId; any other skill uses chunk 2.
                if (skill == null) {
                    damageCode = BytecodeInterpreter.chunks[this.classId & 1];
                } else if (skill.extraBytes[0] == 1) {
                    damageCode = BytecodeInterpreter.chunks[this.classId];
                } else {
                    damageCode = BytecodeInterpreter.chunks[2];
                }
                baseDamage = BytecodeInterpreter.execute(this, target, damageCode, vars);
                byte[] hitCheck;
                // Hit check: chunk 3 for basic attacks and kind-1 skills, chunk 4 for other
                // skills. A result of 1 counts as a hit.
                if (skill != null && skill.extraBytes[0] != 1) {
                    hitCheck = BytecodeInterpreter.chunks[4];
                } else {
                    hitCheck = BytecodeInterpreter.chunks[3];
                }
                if (BytecodeInterpreter.execute(this, target, hitCheck, vars) == 1) {
                    // Stat 31 counts consecutive misses: a hit resets it and each miss adds one.
                    this.curStats[31] = 0;
                    // Counter attacks pass a percent from a reaction row. 150 damage at 50 percent
                    // becomes 75.
                    if (damagePercent != 100) {
                        baseDamage = baseDamage * damagePercent / 100;
                    }
                    // Bonuses come from the target's group-1 slots. Base 100 with flat 20 and
                    // percent 10 becomes 120*110/100 = 132.
                    int[] mods = this.countBonuses(target, skill);
                    baseDamage = (baseDamage + mods[0]) * (100 + mods[1]) / 100;
                    // Chunk 5 returning 1 marks the hit as type 1. A berserk attacker overrides
                    // that with type 2.
                    if (BytecodeInterpreter.execute(this, target, BytecodeInterpreter.chunks[5], vars) == 1) {
                        type = 1;
                    }
                    if (this.isBerserk()) {
                        type = 2;
                    }
                    hitState = 1;
                } else {
                    // On a miss, a vulnerable target still takes the unscaled script damage as a
                    // type-1 hit. A berserk attacker turns the miss into type 3, which hurts the
                    // attacker below. Otherwise damage is 0.
                    this.curStats[31]++;
                    if (target.isVulnerable()) {
                        type = 1;
                        hitState = 1;
                    }
                    if (this.isBerserk()) {
                        type = 3;
                    }
                    if (type == 0) {
                        baseDamage = 0;
                    }
                }
                // Types 1 to 3 multiply the damage by MapData.slotOrder[type]; type 0 leaves it as
                // it is.
                if (type != 0) {
                    baseDamage *= MapData.slotOrder[type];
                }
            } else {
                baseDamage = 0;
                hitState = 5;
            }
            // calcStat with the damage as extra leaves only the part that stat 35's modifiers add.
            // Damage 100 with 30 percent on stat 35 reflects 130 - 100 = 30. With a fixed value of
            // 5 it reflects exactly 5, whatever the damage.
            int reflected = target.calcStat(35, baseDamage) - baseDamage;
            int drained = this.calcStat(37, baseDamage) - baseDamage;
            // The drained part is taken out of the damage. Base 100 with 20 percent on stat 37
            // drains 20 and deals 80.
            int damage = baseDamage - drained;
            int isAvoid = 1;
            int isBlock = 2;
            // Entry flags for multi-hit physical attacks: only the first hit keeps isAvoid 1, and
            // only the last hit, or a hit after the target has died, keeps isBlock 2. Single hits
            // (hitCount 0) keep 1 and 2, and magical hits set both to 0.
            if (physical) {
                if (hitCount != 0) {
                    if (hitIndex < hitCount - 1 && !target.isDead()) {
                        isBlock = 0;
                    } else {
                        isBlock = 2;
                    }
                    if (hitIndex > 0) {
                        isAvoid = 0;
                    }
                }
            } else {
                isAvoid = 0;
                isBlock = 0;
            }
            // Type 3 turns the damage onto the attacker, with an entry naming the attacker as
            // target and no skill.
            if (type != 3) {
                target.applyHpChange(-damage, 1);
                entries.addElement(MapData.createEntry(this, skill, 0, 0, mpCost, isAvoid, isBlock, new Combatant[]{target},
                        new byte[]{(byte) hitState}, new byte[]{(byte) type}, new int[]{-damage}, new int[]{0}, new int[]{damage},
                        new int[]{0}, 0));
            } else {
                this.applyHpChange(-damage, 2);
                entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1}, new byte[]{0},
                        new int[]{-damage}, new int[]{0}, new int[]{0}, new int[]{0}, 0));
            }
            // Reflection can kill the attacker through applyHpChange. Draining only raises HP
            // through addHp. Both totals wait in the pending fields for flushPending.
            if (reflected > 0) {
                this.applyHpChange(-reflected, 2);
                this.pendingReflected += reflected;
            }
            if (drained > 0) {
                this.addHp(drained);
                this.pendingDrained += drained;
            }
            // mpCost is a signed delta; buildActions passes the negated cost, so a positive cost
            // lowers MP here.
            this.clampMp(mpCost);
            return hitState == 1;
        }
        return false;
    }

    /**
     * skill must be non-null because its kind is read first. A dead target is accepted only for
     * kind 8, which is revival.
     */
    public boolean applySkillEffect(Combatant target, MapData skill, int level, int mpCost, Vector entries) {
        if (target.isDead() && skill.extraBytes[0] != 8) {
            return false;
        }
        int hp = 0;
        int mp = 0;
        // Kinds 4 to 7 fall through to one another: 4 clears effect types 0 to 3, 5 clears 1 to 3,
        // 6 clears 2 and 3, and 7 clears only 3, each among slots whose record rangeBytes[2] is 1.
        switch (skill.extraBytes[0]) {
            case 2:
                if (skill != null && skill.type == 0) {
                    short[] vars = new short[10];
                    System.arraycopy(skill.slotItems[level - 1], 0, vars, 0, 10);
                    // Healing comes from script chunk 6. addHp caps it at the maximum and never
                    // kills.
                    hp = BytecodeInterpreter.execute(this, target, BytecodeInterpreter.chunks[6], vars);
                    target.addHp(hp);
                }
                break;
            // Removes every slot whose record rangeBytes[2] is 1, and does not re-add passives,
            // because clearSkills skips that step for target 1.
            case 3:
                target.clearSkills(entries, true, 1);
                break;
            case 4:
                target.clearSkillsByType(0, entries, 1);
            case 5:
                target.clearSkillsByType(1, entries, 1);
            case 6:
                target.clearSkillsByType(2, entries, 1);
            case 7:
                target.clearSkillsByType(3, entries, 1);
                break;
            // resetFlags clears every flag and the rage level before HP is restored.
            case 8:
                if (target.isDead()) {
                    target.resetFlags();
                    if (skill != null && skill.type == 0) {
                        short percent = skill.slotItems[level - 1][6];
                        // Revival percent comes from column 6 of the level row: max HP 200 at 25
                        // percent restores 50 HP, and MP is restored the same way.
                        hp = target.getStat(MAX_HP) * percent / 100;
                        mp = target.getStat(MAX_MP) * percent / 100;
                        target.applyHpChange(hp, 0);
                        target.clampMp(mp);
                        target.removeFlag(FLAG_DEAD);
                    }
                }
                break;
            default:
                break;
        }
        // One entry per call, with the healed or revived amounts; for the clearing kinds hp and mp
        // stay 0.
        entries.addElement(MapData.createEntry(this, skill, 0, 0, mpCost, 0, 0, new Combatant[]{target}, new byte[]{1}, new byte[]{0},
                new int[]{hp}, new int[]{mp}, new int[]{hp}, new int[]{0}, 0));
        this.clampMp(mpCost);
        return true;
    }

    /**
     * Returns {flat, percent} damage modifiers summed from the given unit's group-1 slots, read
     * from each slot's page rows at that slot's level.
     */
    public int[] countBonuses(Combatant unit, MapData skill) {
        int[] bonuses = new int[2];
        for (int i = 0; i < unit.slotCount[1]; ++i) {
            int[] entry = this.unpackSlotEntry(unit.slotEntries[1][i]);
            short[][] rows = MapData.getPageRefs(MapData.getRecord(entry[0]), entry[2]);
            for (int j = 0; j < rows.length; ++j) {
                // Only rows whose column 0 is 1 count. Column 1 equal to 0 means column 2 is a
                // skill kind, with 0 matching any attack; otherwise column 2 must equal the
                // skill's recordId.
                if (rows[j][0] == 1) {
                    if (rows[j][1] == 0) {
                        if (rows[j][2] == 0) {
                            // Column 4 equal to 1 adds column 3 to the percent total, and any
                            // other value adds it to the flat total. A flat row of 5 and a percent
                            // row of 10 give {5, 10}.
                            if (rows[j][4] == 1) {
                                bonuses[1] += rows[j][3];
                            } else {
                                bonuses[0] += rows[j][3];
                            }
                        } else if (skill != null && rows[j][2] == skill.extraBytes[0]) {
                            if (rows[j][4] == 1) {
                                bonuses[1] += rows[j][3];
                            } else {
                                bonuses[0] += rows[j][3];
                            }
                        }
                    } else if (skill != null && rows[j][2] == skill.recordId) {
                        if (rows[j][4] == 1) {
                            bonuses[1] += rows[j][3];
                        } else {
                            bonuses[0] += rows[j][3];
                        }
                    }
                }
            }
        }
        return bonuses;
    }

    /**
     * Each filtered row gives the effect record in [0], its level in [1], a chance in [2] and a
     * target mode in [4]. Type 0 runs before the hits and type 1 runs per target that was hit.
     */
    public void applyEffects(Vector friends, Vector foes, Combatant origin, MapData skill, int level, int type, Vector entries, int seqOrder) {
        Vector slots = MapData.getFilteredSlots(skill, level, type);
        for (int i = 0; i < slots.size(); ++i) {
            short[] row = (short[]) slots.elementAt(i);
            // A row whose roll fails adds no slots and no entry.
            boolean apply = true;
            // row[2] is a percent chance; 100 or more always applies.
            if (row[2] < 100) {
                apply = Game.randomRange(0, 100) <= row[2];
            }
            if (apply) {
                MapData effect = MapData.getRecord(row[0]);
                Combatant[] targets;
                // For a type-1 row, when both the skill and the row use target mode 4, the effect
                // goes to the target that was just hit instead of resolving targets again.
                if (type == 1 && skill.extraBytes[1] == 4 && row[4] == 4) {
                    targets = new Combatant[]{origin};
                } else {
                    targets = Combatant.resolveTargets(friends, foes, this, origin, row[4], false);
                }
                for (int j = 0; j < targets.length; ++j) {
                    // Invulnerable and magic-immune targets get no slot but are still listed in
                    // the entry below. onSelf is true only when a type-1 effect lands on the
                    // caster, which adds one turn; -2 keeps the skill's own duration.
                    if (!targets[j].isInvulnerable() && !targets[j].isMagicImmune()) {
                        targets[j].addSkillSlot(row[0], row[1], type == 1 && targets[j] == this, -1, -2, entries, seqOrder);
                    }
                }
                // The entry lists every resolved target with the effect's recordId and state 1,
                // whether or not a slot was added.
                int[] recordIds = new int[targets.length];
                byte[] states = new byte[targets.length];
                for (int j = 0; j < recordIds.length; ++j) {
                    recordIds[j] = effect.recordId;
                    states[j] = 1;
                }
                entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, targets, states, new byte[targets.length],
                        new int[targets.length], new int[targets.length], new int[targets.length], recordIds, 0));
            }
        }
    }

    /**
     * Resolves a skill against its targets: type-0 effects first, then one or more passes of hits,
     * then type-1 effects and reactions for each target. The result is the ordered list of entries
     * for playback.
     */
    public Vector buildActions(MapData skill, int level, Vector friends, Vector foes, Combatant origin, boolean effect, boolean isReaction, int mpCostOverride) {
        Vector entries = new Vector();
        // Effects are applied before it is known whether any target is alive, so they land even
        // when the skill then stops early.
        this.applyEffects(friends, foes, origin, skill, level, 0, entries, -1);
        Combatant[] targets = Combatant.resolveTargets(friends, foes, this, origin, skill.extraBytes[1], true);
        // When every target is dead, only the type-0 effect entries are returned; no cost is
        // charged.
        boolean allDead = true;
        for (int i = 0; i < targets.length; ++i) {
            if (!targets[i].isDead()) {
                allDead = false;
                break;
            }
        }
        if (allDead) {
            return entries;
        }
        short[] vars = skill.slotItems[level - 1];
        boolean[] success = new boolean[targets.length];
        // Header entry for the skill with no targets, added before any pass.
        entries.addElement(MapData.createEntry(this, skill, 0, 0, 0, 0, 0, null, new byte[]{0}, new byte[]{0}, new int[]{0},
                new int[]{0}, new int[]{0}, new int[]{0}, 1));
        // vars[9] above 0 turns on repeated passes, counted by TextUtil.countSquareSteps with
        // extraBytes[2]. Zero or below means a single pass.
        int passCount = 1;
        if (skill != null) {
            if (vars[9] <= 0) {
                passCount = 1;
            } else {
                passCount = TextUtil.countSquareSteps(vars[9], skill.extraBytes[2]);
            }
        }
        for (int pass = 0; pass < passCount; ++pass) {
            Vector passEntries = new Vector();
            for (int tIdx = 0; tIdx < targets.length; ++tIdx) {
                int mpCost = 0;
                // The cost is charged once, on the first target of the first pass, and never for a
                // reaction. A non-zero mpCostOverride overrides vars[5].
                if (!isReaction && tIdx == 0) {
                    if (mpCostOverride != 0) {
                        mpCost = mpCostOverride;
                    } else {
                        mpCost = vars[5];
                    }
                }
                // Rage from vars[7] is added once per target per pass, before the dead-target skip
                // below, and is capped at 3.
                if (skill != null) {
                    short rage = vars[7];
                    if (rage != 0) {
                        this.rageLevel += rage;
                        if (this.rageLevel > 3) {
                            this.rageLevel = 3;
                        }
                    }
                }
                // Later passes charge nothing and skip targets that died in an earlier pass.
                if (pass >= 1) {
                    mpCost = 0;
                    if (targets[tIdx].isDead()) {
                        continue;
                    }
                }
                boolean hit;
                // Dispatch by skill kind: 1 is a multi-hit physical attack that is told its pass
                // index and count, 2 to 8 are support effects, above 8 is a single magical hit,
                // and anything else only records an entry and applies the cost.
                if (skill.extraBytes[0] == 1) {
                    hit = this.tryAttack(targets[tIdx], skill, level, 100, -mpCost, passEntries, isReaction, pass, passCount, true);
                } else if (skill.extraBytes[0] >= 2 && skill.extraBytes[0] <= 8) {
                    hit = this.applySkillEffect(targets[tIdx], skill, level, -mpCost, passEntries);
                } else if (skill.extraBytes[0] > 8) {
                    hit = this.tryAttack(targets[tIdx], skill, level, 100, -mpCost, passEntries, isReaction, 0, 0, false);
                } else {
                    hit = true;
                    passEntries.addElement(MapData.createEntry(this, skill, 0, 0, -mpCost, 0, 0, new Combatant[]{targets[tIdx]}, new byte[]{1},
                            new byte[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, 0));
                    this.clampMp(-mpCost);
                }
                // For the auto-targeting player, the menu cursor follows a foe that is still alive
                // after the hit; reactions do not move it.
                if (this == Game.player && this.autoMode && this.targetKind == 2 && !targets[tIdx].isDead() && !isReaction) {
                    SkillMenu.selectedPos = foes.indexOf(targets[tIdx]);
                }
                success[tIdx] = hit;
            }
            // All hits of one pass are merged into a single entry.
            if (passEntries.size() > 0) {
                entries.addElement(TextUtil.mergeEntries(passEntries));
            }
        }
        // success holds the result from the last pass in which each target was processed, because
        // each pass overwrites it.
        for (int i = 0; i < targets.length; ++i) {
            if (success[i]) {
                this.applyEffects(friends, foes, targets[i], skill, level, 1, entries, 1);
            }
            // Surviving targets react through reactTo unless this call is itself a reaction
            // (isReaction), so reactions do not chain.
            if (!targets[i].isDead() && !isReaction) {
                // reactTo receives the lists swapped, so that from the target's view its friends
                // are this caster's foes.
                MapData.appendAll(entries, targets[i].reactTo(foes, friends, this, null, 1, null));
            }
        }
        return entries;
    }

    /**
     * Turns the reflect and drain totals into one self entry each and zeroes them, so each amount
     * is reported once.
     */
    public void flushPending(Vector entries) {
        if (this.pendingReflected > 0) {
            entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1}, new byte[]{0},
                    new int[]{-this.pendingReflected}, new int[]{0}, new int[]{-this.pendingReflected}, new int[]{0}, 0));
            this.pendingReflected = 0;
        }
        if (this.pendingDrained > 0) {
            entries.addElement(MapData.createEntry(this, null, 0, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1}, new byte[]{0},
                    new int[]{this.pendingDrained}, new int[]{0}, new int[]{0}, new int[]{0}, 0));
            this.pendingDrained = 0;
        }
    }

    /**
     * Action codes: 1 is a basic attack, 3 is an escape attempt, 4 uses the player's selected
     * item, and 100 or more uses skill row action - 100. Any other code returns an empty Vector.
     */
    public Vector performAction(Vector friends, Vector foes) {
        Vector entries = new Vector();
        Vector attackEntries = new Vector();
        // FLAG_BITS[0] or FLAG_BITS[1] cancels a basic attack with no entries and no slot ticking.
        if (this.action == 1) {
            if ((this.flags & FLAG_BITS[1]) != 0 || (this.flags & FLAG_BITS[0]) != 0) {
                return entries;
            }
            // Mode 4 with random fallback: the chosen target while it is an active opponent,
            // otherwise a random foe if the chosen one is dead.
            Combatant[] targets = Combatant.resolveTargets(friends, foes, this, this.actionTarget, 4, true);
            if (targets.length != 0) {
                this.tryAttack(targets[0], null, 0, 100, 0, attackEntries, false, 0, 0, true);
                if (this == Game.player && this.autoMode && this.targetKind == 2 && !targets[0].isDead()) {
                    SkillMenu.selectedPos = foes.indexOf(targets[0]);
                    this.actionTarget = targets[0];
                }
            }
            // Pending reflect and drain entries go after the hit entries and before any reaction.
            this.flushPending(attackEntries);
            MapData.appendAll(entries, attackEntries);
            // Only a target that is still alive and has not escaped reacts. Phase-1 slots tick
            // after the attack.
            if (targets.length != 0 && !targets[0].isDead() && !targets[0].isEscaped()) {
                MapData.appendAll(entries, targets[0].reactTo(foes, friends, this, null, 1, null));
            }
            this.clearSkillsAt(1, -1, entries);
        } else if (this.action == 4) {
            // When the item reports failure, no cooldowns are added and the entries so far are
            // returned.
            if (!Game.player.skillSource.applyEffects(this, new Combatant[]{this.actionTarget}, friends, foes, entries)) {
                return entries;
            }
            SkillMenu.addCooldowns(Game.player.skillSource.extraData, Game.player.skillSource.rawData, 0);
        } else if (this.action == 3) {
            // The escape chance is measured against the highest baseLevel among the foes.
            short topLevel = 0;
            for (int i = 0; i < foes.size(); ++i) {
                Combatant foe = (Combatant) foes.elementAt(i);
                if (foe.baseLevel > topLevel) {
                    topLevel = foe.baseLevel;
                }
            }
            // Example: level 10 against 12 with one earlier failure gives 50 - 10 + 20 = 60. A
            // second failure would add 80 instead of 20.
            int successRate = 50 + (this.baseLevel - topLevel) * 5 + this.failCount * this.failCount * 20;
            // Success sets bit 2, which isEscaped reports. A failure adds an entry only for an
            // Avatar.
            if (Game.randomRange(0, 100) <= successRate) {
                this.addFlag(2);
            } else {
                ++this.failCount;
                if (this instanceof Avatar) {
                    entries.addElement(MapData.createEntry(this, null, 0, 0, 0, 0, 0, null, new byte[]{0}, new byte[]{0}, new int[]{0},
                            new int[]{0}, new int[]{0}, new int[]{0}, 2));
                }
            }
        } else if (this.action >= 100 && (this.skillGrid[this.action - 100][3] == 0 || this.skillGrid[this.action - 100][3] == 3)) {
            // Only rows whose column 3 is 0 or 3 can act, the same rule getSkillId applies. Column
            // 0 is the record id and column 1 the level.
            MapData record = MapData.getRecord(this.skillGrid[this.action - 100][0]);
            byte actionType = record.extraBytes[0];
            // A blocked skill of kind above 8 returns null rather than an empty Vector, and ticks
            // no slots.
            if (actionType > 8 && ((this.flags & FLAG_BITS[actionType - 7]) != 0 || (this.flags & FLAG_BITS[0]) != 0)) {
                return null;
            }
            // Unlike a basic attack, phase-1 slots tick before the skill resolves.
            this.clearSkillsAt(1, -1, entries);
            Vector result = this.buildActions(record, this.skillGrid[this.action - 100][1], friends, foes, this.actionTarget, true, false, 0);
            this.flushPending(result);
            MapData.appendAll(entries, result);
            // Cooldowns come from the record's paramsA and paramsB.
            SkillMenu.addCooldowns(record.paramsA, record.paramsB, 0);
        }
        return entries;
    }

    // Reaction of a unit that was just targeted by user
    public Vector reactTo(Vector friends, Vector foes, Combatant user, MapData owner, int slotOrder, int[] diff) {
        Vector entries = new Vector();
        // No reaction at all happens when Game.player is in the list passed as foes.
        if (foes.indexOf(Game.player) >= 0) {
            return entries;
        }
        // Any entries beyond this point come from the record held in chosen; its last row gives
        // the chance in [0], the action in [1] and the target mode in [4].
        MapData chosen = null;
        if (chosen == null) {
            return entries;
        }
        // The reaction happens only when the random roll is at or below the chance.
        short chance = chosen.rowValues[chosen.rowCount - 1][0];
        if ((Game.randomRange(0, 100) <= chance ? 1 : 0) != 0) {
            short[] condIds = chosen.rowLinks[chosen.rowCount - 1];
            for (int j = 0; j < condIds.length; ++j) {
                short pairIndex = condIds[j];
                short[] condPair = (short[]) MapData.shortPairs.elementAt(pairIndex);
                // Each condition pair can veto: code 1 vetoes at or above a percent of max HP,
                // code 2 does the same for MP, code 3 vetoes when the triggering record matches,
                // and code 4 vetoes unless the attack kind matches.
                switch (condPair[0]) {
                    case 1:
                        if (this.getStat(CUR_HP) >= this.getStat(MAX_HP) * condPair[1] / 100) {
                            return entries;
                        }
                        break;
                    case 2:
                        if (this.getStat(CUR_MP) >= this.getStat(MAX_MP) * condPair[1] / 100) {
                            return entries;
                        }
                        break;
                    case 3:
                        if (owner.recordId == condPair[1]) {
                            return entries;
                        }
                        break;
                    // Without a triggering record the attack counts as kind 1. Codes 2 to 6
                    // require kinds 9 to 13. The continue statements go on to the next condition.
                    case 4: {
                        byte skillType;
                        if (owner != null) {
                            skillType = owner.extraBytes[0];
                        } else {
                            skillType = 1;
                        }
                        switch (condPair[1]) {
                            case 1:
                                if (skillType != 1) {
                                    return entries;
                                }
                                continue;
                            case 2:
                                if (skillType != 9) {
                                    return entries;
                                }
                                continue;
                            case 3:
                                if (skillType != 10) {
                                    return entries;
                                }
                                continue;
                            case 4:
                                if (skillType != 11) {
                                    return entries;
                                }
                                continue;
                            case 5:
                                if (skillType != 12) {
                                    return entries;
                                }
                                continue;
                            case 6:
                                if (skillType != 13) {
                                    return entries;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    default:
                        break;
                }
            }
            // Row action 0 is a counter attack at row[2] percent, 1 casts record row[2] at level
            // row[3] as a reaction, and 2 adds slot row[2] at level row[3] to each target.
            if (!this.isDead()) {
                if (diff != null) {
                    diff[7] = 0;
                }
                short[] row = chosen.rowValues[chosen.rowCount - 1];
                Combatant[] targets = Combatant.resolveTargets(friends, foes, this, user, row[4], false);
                // targets were resolved from the row's mode, with the triggering unit as origin.
                switch (row[1]) {
                    case 0: {
                        entries.addElement(MapData.createEntry(this, chosen, 0, 0, 0, 0, 0, null, new byte[]{0}, new byte[]{0},
                                new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, 1));
                        Vector counterActions = new Vector();
                        for (int k = 0; k < targets.length; ++k) {
                            this.tryAttack(targets[k], null, 0, row[2], 0, counterActions, true, 0, 0, true);
                            MapData.appendAll(entries, counterActions);
                        }
                        this.clearSkillsAt(1, -1, null);
                        break;
                    }
                    case 1:
                        MapData.appendAll(entries, this.buildActions(MapData.getRecord(row[2]), row[3], friends, foes, user, false, true, 0));
                        this.clearSkillsAt(1, -1, entries);
                        break;
                    case 2: {
                        entries.addElement(MapData.createEntry(this, chosen, 0, 0, 0, 0, 0, null, new byte[]{0}, new byte[]{0},
                                new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, 1));
                        if (diff != null) {
                            diff[7] = 0;
                        }
                        Vector addedEntries = new Vector();
                        for (int k = 0; k < targets.length; ++k) {
                            targets[k].addSkillSlot(row[2], row[3], true, -1, -2, entries, 0);
                            addedEntries.addElement(MapData.createEntry(this, chosen, 0, 0, 0, 0, 0, new Combatant[]{targets[k]}, new byte[]{1},
                                    new byte[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, new int[]{0}, 0));
                        }
                        MapData.appendAll(entries, addedEntries);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return entries;
    }

    /**
     * Picks one random live, not escaped, non-null member of src and appends it to out. When there
     * is none, out is left unchanged.
     */
    public static void pickRandomTarget(Vector src, Vector out) {
        Vector pool = new Vector();
        for (int i = 0; i < src.size(); ++i) {
            Combatant c = (Combatant) src.elementAt(i);
            if (c != null && !c.isDead() && !c.isEscaped()) {
                pool.addElement(c);
            }
        }
        // Returning here keeps the retry loop below from running on an empty pool.
        if (pool.size() == 0) {
            return;
        }
        Combatant pick;
        // The pool holds only valid candidates, so the loop ends on its first pick.
        do {
            pick = (Combatant) pool.elementAt(new SeededRandom().nextInt(pool.size()));
        } while (pick == null || pick.isDead() || pick.isEscaped());
        out.addElement(pick);
    }

    /**
     * Returns the targets for a mode number, possibly empty. Confusion and chaos replace the mode
     * before the switch runs.
     */
    public static Combatant[] resolveTargets(Vector friends, Vector foes, Combatant user, Combatant origin, int targetMode, boolean allowRandom) {
        Vector result = new Vector();
        Vector everyone = new Vector();
        // A confused user picks a random member of its own side in place of a foe.
        if (user.isConfused()) {
            foes = friends;
            targetMode = 6;
        }
        // Chaos comes after confusion and takes precedence, picking at random from both sides.
        if (user.isChaotic()) {
            for (int i = 0; i < foes.size(); ++i) {
                everyone.addElement(foes.elementAt(i));
            }
            for (int i = 0; i < friends.size(); ++i) {
                everyone.addElement(friends.elementAt(i));
            }
            targetMode = 8;
        }
        switch (targetMode) {
            // Mode 0 targets the user itself.
            case 0:
                result.addElement(user);
                break;
            // Race marks the side: 1 takes the origin when it is an ally, and otherwise a random
            // ally when allowRandom is set.
            case 1:
                if (origin != null && user.race == origin.race) {
                    result.addElement(origin);
                    break;
                }
                if (allowRandom) {
                    Combatant.pickRandomTarget(friends, result);
                }
                break;
            // Mode 2 takes every live ally that has not escaped; mode 3 takes every ally, dead
            // ones included.
            case 2:
                for (int i = 0; i < friends.size(); ++i) {
                    Combatant f = (Combatant) friends.elementAt(i);
                    if (!f.isDead() && !f.isEscaped()) {
                        result.addElement(f);
                    }
                }
                break;
            // Mode 3 has no liveness filter, so its targets can include dead units.
            case 3:
                for (int i = 0; i < friends.size(); ++i) {
                    result.addElement(friends.elementAt(i));
                }
                break;
            case 4:
                // 4 takes the origin when it is an active opponent. Otherwise a random foe is
                // picked, but only when allowRandom is set and the origin is dead.
                if (origin != null && user.race != origin.race && !origin.isDead() && !origin.isEscaped()) {
                    result.addElement(origin);
                    break;
                }
                if (allowRandom && origin.isDead()) {
                    Combatant.pickRandomTarget(foes, result);
                }
                break;
            case 5:
                for (int i = 0; i < foes.size(); ++i) {
                    Combatant e = (Combatant) foes.elementAt(i);
                    if (!e.isDead() && !e.isEscaped()) {
                        result.addElement(foes.elementAt(i));
                    }
                }
                break;
            case 6:
                // Mode 5 above takes all active foes; mode 6 takes one random active foe.
                Combatant.pickRandomTarget(foes, result);
                break;
            // Mode 7 uses the user's stored action target as it is, alive or not.
            case 7:
                if (user.actionTarget != null) {
                    result.addElement(user.actionTarget);
                }
                break;
            case 8:
                Combatant.pickRandomTarget(everyone, result);
                break;
            default:
                break;
        }
        // Unknown modes fall through to an empty array.
        Combatant[] targets = new Combatant[result.size()];
        result.copyInto(targets);
        return targets;
    }

    /**
     * Returns the record id of a usable row, meaning column 3 is 0 or 3, and -1 otherwise.
     */
    public int getSkillId(int row) {
        if (this.skillGrid[row][3] != 0 && this.skillGrid[row][3] != 3) {
            return -1;
        }
        return this.skillGrid[row][0];
    }

    /**
     * Clears the portrait and marks the position as unset with -1.
     */
    public void resetTarget() {
        this.portrait = null;
        this.posX = -1;
        this.posY = -1;
    }

    /**
     * Applies a record's page rows for one level, multiplied by stacks. Missing records are
     * ignored.
     */
    public void applySkillStats(int recordId, int level, int stacks) {
        MapData skill = MapData.getRecord(recordId);
        if (skill == null) {
            return;
        }
        // Column 0 of each row selects the kind: 0 is a stat change, 2 is a flag or seal, and 3 to
        // 13 set fixed status bits.
        short[][] rows = MapData.getPageRefs(skill, level);
        for (int i = 0; i < rows.length; ++i) {
            // Every branch of the kind-0 and kind-2 cases ends in continue, so no case falls
            // through into the next.
            switch (rows[i][0]) {
                case 0: {
                    short value = rows[i][2];
                    short op = rows[i][3];
                    short stat = rows[i][1];
                    short timing = rows[i][4];
                    // Stat rows hold the stat in [1], the value in [2], the operation in [3] (0
                    // flat, 1 percent, 2 fixed) and the timing in [4]. Value 10 with 3 stacks adds
                    // 30.
                    switch (op) {
                        case 0:
                            // Timing 0 changes the live modifiers now; any other timing adds to
                            // the pending arrays that flushStatChanges applies.
                            if (timing == 0) {
                                this.bonusStats[stat] += value * stacks;
                                // A negative flat amount on current HP or MP is offset by raising
                                // the base through addHp or addMp by the same amount, so the
                                // effective value does not drop when the effect is applied.
                                if (stat == CUR_HP && value * stacks < 0) {
                                    this.addHp(-value * stacks);
                                    continue;
                                }
                                if (stat == CUR_MP && value * stacks < 0) {
                                    this.addMp(-value * stacks);
                                    continue;
                                }
                                // A lower HP maximum re-clamps current HP only when the shown
                                // snapshot is above the new maximum.
                                if (stat == MAX_HP && value * stacks < 0) {
                                    if (this.hpSnapshot > this.getStat(MAX_HP)) {
                                        this.addHp(0);
                                    }
                                    continue;
                                }
                                if (stat == MAX_MP && value * stacks < 0 && this.mpSnapshot > this.getStat(MAX_MP)) {
                                    this.addMp(0);
                                }
                                continue;
                            }
                            // Timing other than 0 accumulates for flushStatChanges, scaled by
                            // stacks like the immediate path.
                            this.pendingStats[stat] += value * stacks;
                            continue;
                        // Percent rows follow the same timing rule and re-clamp after a lowered
                        // maximum in the same way.
                        case 1:
                            if (timing == 0) {
                                this.pctStats[stat] += value * stacks;
                                if (stat == MAX_HP && value * stacks < 0) {
                                    if (this.hpSnapshot > this.getStat(MAX_HP)) {
                                        this.addHp(0);
                                    }
                                    continue;
                                }
                                if (stat == MAX_MP && value * stacks < 0 && this.mpSnapshot > this.getStat(MAX_MP)) {
                                    this.addMp(0);
                                }
                                continue;
                            }
                            this.pendingPct[stat] += value * stacks;
                            continue;
                        // A fixed row sets fixedStats to the raw value, ignoring stacks.
                        case 2:
                            this.fixedStats[stat] = value;
                            continue;
                        default:
                            continue;
                    }
                }
                case 2: {
                    short subtype = rows[i][1];
                    short param = rows[i][2];
                    switch (subtype) {
                        case 0:
                            // For an Avatar with an active battle scene this also sets the scene's
                            // menuSelection to 4 and menuFlags to 14.
                            this.flags |= FLAG_BITS[param];
                            if (this instanceof Avatar && Game.scene != null && Game.scene.getBattleScene() != null) {
                                Game.scene.getBattleScene().menuSelection = 4;
                                Game.scene.getBattleScene().menuFlags = 14;
                            }
                            continue;
                        case 1:
                            // Subtype 1 stores the parameter in sealedSkillKind.
                            this.sealedSkillKind = param;
                            continue;
                        default:
                            continue;
                    }
                }
                // Kinds 3 to 13, with no case for 10, set one bit each: 3 isConfused, 4 isBlocked,
                // 5 isSilenced, 6 bit 0x1000, 7 isInvulnerable, 8 isPhysicalImmune, 9
                // isMagicImmune, 11 isChaotic, 12 isVulnerable and 13 isBerserk.
                case 3:
                    this.addFlag(2048);
                    break;
                case 4:
                    this.addFlag(1024);
                    break;
                case 5:
                    this.addFlag(512);
                    break;
                case 6:
                    this.addFlag(4096);
                    break;
                case 7:
                    this.addFlag(8192);
                    break;
                case 8:
                    this.addFlag(16384);
                    break;
                case 9:
                    this.addFlag(32768);
                    break;
                case 11:
                    this.addFlag(65536);
                    break;
                case 12:
                    this.addFlag(131072);
                    break;
                case 13:
                    this.addFlag(262144);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds or refreshes a timed effect slot. Returns -1 for a missing or non-type-5 record, -2
     * when a higher level is already held, 0 for a new slot, 1 for an added stack, and 2 for a
     * refresh or level upgrade.
     */
    public int addSkillSlot(int recordId, int level, boolean onSelf, int forcedGroup, int duration, Vector entries, int sp) {
        MapData skill = MapData.getRecord(recordId);
        if (skill == null) {
            return -1;
        }
        int selfTurn = onSelf ? 1 : 0;
        int group = 0;
        int result = 0;
        int stacks = 1;
        // Only type-5 records become slots.
        if (skill.type != 5) {
            return -1;
        }
        // vars[6] is the delay and vars[7] the turn count. level must be at least 1.
        short[] vars = skill.slotItems[level - 1];
        // findSlotLevel searches groups 0 and 1 only, so slots in group 2 are never found here.
        int oldLevel = this.findSlotLevel(recordId);
        if (oldLevel > level) {
            return -2;
        }
        // Same level: the slot's stack count is compared with the middle field of its entry, which
        // packSlotEntry filled from rangeBytes[1] when the slot was made.
        if (oldLevel == level) {
            int[] pos = this.findSlot(recordId, level);
            int[] data = this.unpackSlotData(this.slotData[pos[0]][pos[1]]);
            int[] entry = this.unpackSlotEntry(this.slotEntries[pos[0]][pos[1]]);
            // At the cap, the slot is refreshed in place with fresh turns. A delay that has
            // already run out stays at 0, and one still running restarts at vars[6] + 1.
            if (data[1] >= entry[1]) {
                if (data[2] == 0) {
                    this.slotData[pos[0]][pos[1]] = this.packSlotData(vars[7] + selfTurn, data[1], 0, skill.rangeBytes[0]);
                } else {
                    this.slotData[pos[0]][pos[1]] = this.packSlotData(vars[7] + selfTurn, data[1], vars[6] + 1, skill.rangeBytes[0]);
                }
                return 2;
            }
            // Below the cap, the old slot is emptied and its stats undone at the old stack count,
            // then it is rebuilt one stack higher in the same group, appended at the end.
            this.slotEntries[pos[0]][pos[1]] = 0;
            this.removeSkillStats(entry[0], entry[2], data[1], null);
            // Example: a slot at 2 stacks becomes 3, and the stats are then re-applied for 3
            // stacks.
            stacks = ++data[1];
            group = pos[0];
            result = 1;
        } else if (oldLevel < level && oldLevel > -1) {
            // A higher level replaces the held level in the same group and starts again at one
            // stack.
            int[] pos = this.findSlot(recordId, oldLevel);
            int[] data = this.unpackSlotData(this.slotData[pos[0]][pos[1]]);
            int[] entry = this.unpackSlotEntry(this.slotEntries[pos[0]][pos[1]]);
            this.slotEntries[pos[0]][pos[1]] = 0;
            this.removeSkillStats(entry[0], entry[2], data[1], null);
            group = pos[0];
            result = 2;
        } else if (oldLevel == -1) {
            // A new slot adds a start entry unless it lands in group 2.
            result = 0;
            // Group choice for a new slot: rangeBytes[2] == 1 goes to group 1, a one-turn
            // rangeBytes[0] == 1 skill goes to group 2, and everything else goes to group 0. An
            // explicit forcedGroup overrides all of these.
            if (skill.rangeBytes[2] == 1) {
                group = 1;
            } else if (skill.rangeBytes[0] == 1 && vars[7] == 1) {
                group = 2;
            } else {
                group = 0;
            }
            if (forcedGroup != -1) {
                group = forcedGroup;
            }
            // Group-2 slots do not add this entry, so slots added by applyPassives are not
            // announced.
            if (group != 2) {
                entries.addElement(MapData.createEntry(this, skill, 0, level, 0, 0, 0, null, null, null, null, null, null, null, 0));
            }
        }
        // A delayed effect gets no extra self turn.
        if (vars[6] != 0) {
            selfTurn = 0;
        }
        // Example: 3 turns cast on oneself gives 4. applyPassives passes a duration of -1, which
        // tickSlots never counts down.
        int turns = vars[7] + selfTurn;
        // Only -2 keeps the computed turn count; any other duration replaces it.
        if (duration != -2) {
            turns = duration;
        }
        // The new slot goes at position slotCount of its group; growth below keeps that position
        // inside the array.
        this.slotEntries[group][this.slotCount[group]] = this.packSlotEntry(skill.recordId, skill.rangeBytes[1], level);
        this.slotData[group][this.slotCount[group]] = this.packSlotData(turns, stacks, vars[6] + 1, skill.rangeBytes[0]);
        // Without a delay the stats apply now and the stored delay is 0. Otherwise tickSlots
        // applies them later: with vars[6] equal to 2 the stored delay 3 ticks to 2, then 1, and
        // the third tick applies them.
        if (vars[6] == 0) {
            this.applySkillStats(recordId, level, stacks);
            this.slotData[group][this.slotCount[group]] = this.packSlotData(turns, stacks, 0, skill.rangeBytes[0]);
        }
        this.slotCount[group]++;
        // The group grows once at most one free position remains: capacity 5 grows to 10 after the
        // fourth slot.
        if (this.slotEntries[group].length - this.slotCount[group] <= 1) {
            this.growSlots(group);
        }
        return result;
    }

    /**
     * Removes 0 entries from every group by shifting later slots left in both parallel arrays,
     * then shrinks a group that has 7 or more free positions.
     */
    public void compactSlots() {
        for (int group = 0; group < this.slotEntries.length; ++group) {
            // Walking backward means each shift moves only slots already checked, so none are
            // skipped.
            for (int i = this.slotCount[group] - 1; i >= 0; --i) {
                if (this.slotEntries[group][i] == 0) {
                    for (int j = i + 1; j < this.slotCount[group]; ++j) {
                        this.slotEntries[group][j - 1] = this.slotEntries[group][j];
                        this.slotData[group][j - 1] = this.slotData[group][j];
                    }
                    this.slotCount[group]--;
                }
            }
            // Example: capacity 10 with 3 used has 7 free and shrinks to 5, which still leaves 2
            // free.
            if (this.slotEntries[group].length - this.slotCount[group] >= 7) {
                this.shrinkSlots(group);
            }
        }
    }

    /**
     * Ticks slots of one phase (0 or 1), or of both with -1, in one group or in all groups, then
     * compacts.
     */
    public void clearSkillsAt(int mode, int onlyGroup, Vector entries) {
        if (onlyGroup != -1) {
            this.tickSlots(mode, entries, onlyGroup);
        } else {
            for (int group = 0; group < this.slotEntries.length; ++group) {
                this.tickSlots(mode, entries, group);
            }
        }
        this.compactSlots();
    }

    /**
     * One tick per matching non-empty slot: a delay of 1 applies the stats, a larger delay counts
     * down, and once the delay is done the turns count down.
     */
    private void tickSlots(int mode, Vector entries, int group) {
        for (int i = 0; i < this.slotCount[group]; ++i) {
            int[] data = this.unpackSlotData(this.slotData[group][i]);
            // Turns of -1 never change, so such a slot only leaves through a clear.
            if ((mode == -1 || data[3] == mode) && this.slotEntries[group][i] != 0) {
                int[] entry = this.unpackSlotEntry(this.slotEntries[group][i]);
                // Stats are applied at the tick that moves the delay from 1 to 0, and that same
                // tick already takes one turn off.
                if (data[2] == 1) {
                    this.applySkillStats(entry[0], entry[2], data[1]);
                }
                if (data[2] > 1) {
                    --data[2];
                } else {
                    data[2] = 0;
                    if (data[0] != -1) {
                        --data[0];
                    }
                }
                // Expiry undoes the stats and, when entries is given, adds a removal entry and a
                // self entry that carries the negated recordId.
                if (data[0] == 0) {
                    this.removeSkillStats(entry[0], entry[2], data[1], entries);
                    MapData skill = MapData.getRecord(entry[0]);
                    if (entries != null) {
                        entries.addElement(MapData.createEntry(this, skill, 1, 0, 0, 0, 0, null, null, null, null, null, null, null, 0));
                        entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1}, new byte[1],
                                new int[1], new int[1], new int[1], new int[]{-skill.recordId}, 0));
                    }
                    this.slotEntries[group][i] = 0;
                }
                this.slotData[group][i] = this.packSlotData(data[0], data[1], data[2], data[3]);
            }
        }
    }

    /**
     * Applies the stats of every slot whose delay is exactly 1 and marks the delay done, without
     * changing turns.
     */
    public void refreshSlots() {
        for (int i = 0; i < this.slotData.length; ++i) {
            for (int j = 0; j < this.slotCount[i]; ++j) {
                int[] data = this.unpackSlotData(this.slotData[i][j]);
                int[] entry = this.unpackSlotEntry(this.slotEntries[i][j]);
                // Reads through slotCount only, so it expects compactSlots to have run after any
                // slots were emptied.
                if (data[2] == 1) {
                    this.applySkillStats(entry[0], entry[2], data[1]);
                    data[2] = 0;
                    this.slotData[i][j] = this.packSlotData(data[0], data[1], data[2], data[3]);
                }
            }
        }
    }

    /**
     * Applies the pending flat and percent amounts of stats 1 to 37 and returns entries for the HP
     * and MP changes. The pending arrays keep their values, so the same amounts apply again on
     * every call.
     */
    public Vector flushStatChanges() {
        Vector entries = new Vector();
        // Stat 0 is skipped; getStat reads it from baseLevel anyway.
        for (int stat = 1; stat < STAT_COUNT; ++stat) {
            if (this.pendingStats[stat] != 0) {
                switch (stat) {
                    // Each HP or MP change is recorded in an entry before it is applied.
                    case CUR_HP:
                        entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1},
                                new byte[]{0}, new int[]{this.pendingStats[stat]}, new int[]{0}, new int[]{this.pendingStats[stat]},
                                new int[]{0}, 0));
                        // Current HP goes through applyHpChange so that a drain can kill; MP goes
                        // through clampMp so it stops at 0.
                        this.applyHpChange(this.pendingStats[stat], 2);
                        break;
                    case CUR_MP:
                        entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1},
                                new byte[]{0}, new int[]{0}, new int[]{this.pendingStats[stat]}, new int[]{0},
                                new int[]{this.pendingStats[stat]}, 0));
                        this.clampMp(this.pendingStats[stat]);
                        break;
                    // Other stats change their base value permanently on every call.
                    default:
                        this.curStats[stat] += this.pendingStats[stat];
                        break;
                }
            }
            // Percent amounts are taken from the current effective value. Truncation can make them
            // 0: 9 HP at -10 percent gives 0, and no entry is added.
            if (this.pendingPct[stat] != 0) {
                switch (stat) {
                    case CUR_HP: {
                        // Example: 80 HP at -10 percent loses 8.
                        int delta = this.getStat(CUR_HP) * this.pendingPct[stat] / 100;
                        if (delta != 0) {
                            entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1},
                                    new byte[]{0}, new int[]{delta}, new int[]{0}, new int[]{delta}, new int[]{0}, 0));
                            this.applyHpChange(delta, 2);
                        }
                        break;
                    }
                    case CUR_MP: {
                        int delta = this.getStat(CUR_MP) * this.pendingPct[stat] / 100;
                        if (delta != 0) {
                            entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1},
                                    new byte[]{0}, new int[]{0}, new int[]{delta}, new int[]{0}, new int[]{delta}, 0));
                            this.clampMp(delta);
                        }
                        break;
                    }
                    // Stat 32 scales by the HP maximum but changes current HP: max 200 at 5
                    // percent heals 10.
                    case 32: {
                        int delta = this.getStat(MAX_HP) * this.pendingPct[stat] / 100;
                        if (delta != 0) {
                            entries.addElement(MapData.createEntry(this, null, -1, 0, 0, 0, 0, new Combatant[]{this}, new byte[]{1},
                                    new byte[]{0}, new int[]{delta}, new int[]{0}, new int[]{delta}, new int[]{0}, 0));
                            this.applyHpChange(delta, 2);
                        }
                        break;
                    }
                    // For other stats the delta is added to the base, so repeated calls compound:
                    // 100 at 10 percent adds 10, then 11 on the next call.
                    default: {
                        int delta = this.getStat(stat) * this.pendingPct[stat] / 100;
                        this.curStats[stat] += delta;
                        break;
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Undoes applySkillStats for one record, level and stack count. Kind-0 and kind-2 rows are
     * handled in the same way, with the signs reversed.
     */
    public void removeSkillStats(int recordId, int level, int stacks, Vector entries) {
        MapData skill = MapData.getRecord(recordId);
        if (skill == null) {
            return;
        }
        short[][] rows = MapData.getPageRefs(skill, level);
        for (int i = 0; i < rows.length; ++i) {
            switch (rows[i][0]) {
                case 0: {
                    short value = rows[i][2];
                    short op = rows[i][3];
                    short stat = rows[i][1];
                    short timing = rows[i][4];
                    switch (op) {
                        case 0:
                            // Immediate flat modifiers are subtracted from the bonus. When a
                            // positive flat amount on current HP or MP is removed, addHp or addMp
                            // raises the base by the same amount, so the current value keeps the
                            // gain.
                            if (timing == 0) {
                                this.bonusStats[stat] -= value * stacks;
                                // Only positive amounts are offset here, and only one of HP or MP
                                // per row.
                                if (stat == CUR_HP && value * stacks > 0) {
                                    this.addHp(value * stacks);
                                } else if (stat == CUR_MP && value * stacks > 0) {
                                    this.addMp(value * stacks);
                                }
                                // After a flat change to a maximum, current HP or MP is always
                                // re-clamped, whatever the snapshot holds.
                                if (stat == MAX_HP) {
                                    this.addHp(0);
                                    continue;
                                }
                                if (stat == MAX_MP) {
                                    this.addMp(0);
                                }
                                continue;
                            }
                            this.pendingStats[stat] -= value * stacks;
                            continue;
                        case 1:
                            // Percent removal does not re-clamp current values.
                            if (timing == 0) {
                                this.pctStats[stat] -= value * stacks;
                                continue;
                            }
                            this.pendingPct[stat] -= value * stacks;
                            continue;
                        // Removing a fixed row sets the override back to 0, which restores normal
                        // computation.
                        case 2:
                            this.fixedStats[stat] = 0;
                            continue;
                        default:
                            continue;
                    }
                }
                case 2: {
                    short subtype = rows[i][1];
                    short param = rows[i][2];
                    switch (subtype) {
                        case 0:
                            // Clears the FLAG_BITS bit and, for an Avatar, resets the battle
                            // scene's menuFlags to 0.
                            this.flags &= ~FLAG_BITS[param];
                            if (this instanceof Avatar) {
                                Game.scene.getBattleScene().menuFlags = 0;
                            }
                            continue;
                        case 1:
                            this.sealedSkillKind = 0;
                            continue;
                        default:
                            continue;
                    }
                }
                case 3:
                    this.removeFlag(2048);
                    break;
                case 4:
                    this.removeFlag(1024);
                    break;
                case 5:
                    this.removeFlag(512);
                    break;
                case 6:
                    // expiring while still active drops HP to zero
                    if ((this.getFlags() & 0x1000) != 0) {
                        this.removeFlag(4096);
                        int hpDmg = 0 - this.getStat(CUR_HP);
                        this.applyHpChange(hpDmg, 2);
                        if (entries != null) {
                            entries.addElement(MapData.createEntry(this, null, 0, hpDmg, 0, 0, 0, null, null, null, null, null, null, null, 0));
                        }
                    }
                    break;
                case 7:
                    this.removeFlag(8192);
                    break;
                case 8:
                    this.removeFlag(16384);
                    break;
                case 9:
                    this.removeFlag(32768);
                    break;
                case 11:
                    this.removeFlag(65536);
                    break;
                case 12:
                    this.removeFlag(131072);
                    break;
                case 13:
                    this.removeFlag(262144);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enlarges both arrays of one group by 5 positions, copying the old contents.
     */
    public void growSlots(int group) {
        int[] temp = new int[this.slotEntries[group].length + 5];
        System.arraycopy(this.slotEntries[group], 0, temp, 0, this.slotEntries[group].length);
        this.slotEntries[group] = temp;
        temp = new int[this.slotData[group].length + 5];
        System.arraycopy(this.slotData[group], 0, temp, 0, this.slotData[group].length);
        this.slotData[group] = temp;
    }

    /**
     * Drops the last 5 positions; callers must leave slotCount at or below the new length.
     */
    public void shrinkSlots(int group) {
        int[] temp = new int[this.slotEntries[group].length - 5];
        System.arraycopy(this.slotEntries[group], 0, temp, 0, temp.length);
        this.slotEntries[group] = temp;
        temp = new int[this.slotData[group].length - 5];
        System.arraycopy(this.slotData[group], 0, temp, 0, temp.length);
        this.slotData[group] = temp;
    }

    // Slot entry layout: record id << 14 | group << 6 | level
    public int packSlotEntry(int recordId, int group, int level) {
        // Widths from unpackSlotEntry: 18 bits of record id, 8 middle bits and 6 bits of level (0
        // to 63). Record 5, middle 3 and level 2 pack to 81920 + 192 + 2 = 82114; a level of 64 or
        // more would spill into the middle field.
        return recordId << 14 | group << 6 | level;
    }

    // Slot data layout: turns << 16 | stacks << 8 | delay << 1 | phase
    public int packSlotData(int turns, int stacks, int delay, int phase) {
        // Only phase is masked to one bit. The delay uses bits 1 to 6 (0 to 63), stacks use bits 8
        // to 15, and turns take the top 16 bits with sign. Turns 3, stacks 1, delay 0 and phase 1
        // pack to 196865.
        return turns << 16 | stacks << 8 | delay << 1 | phase & 1;
    }

    /**
     * Removes slots whose record rangeBytes[2] equals target, or every slot when target is 3.
     * Unless target is 1, passives are then re-added.
     */
    public void clearSkills(Vector entries, boolean removeActive, int target) {
        // Compacting first means slotCount covers only live entries, which the loop below relies
        // on.
        this.compactSlots();
        if (removeActive) {
            for (int group = 0; group < 3; ++group) {
                for (int i = 0; i < this.slotCount[group]; ++i) {
                    int[] data = this.unpackSlotData(this.slotData[group][i]);
                    int[] entry = this.unpackSlotEntry(this.slotEntries[group][i]);
                    // Group count 3 is written out here rather than taken from the array.
                    if (MapData.getRecord(entry[0]).rangeBytes[2] == target || target == 3) {
                        // Stats are undone only for slots whose delay has finished, because a
                        // delayed slot has not applied them yet.
                        if (data[2] == 0) {
                            this.removeSkillStats(entry[0], entry[2], data[1], null);
                        }
                        this.slotEntries[group][i] = 0;
                    }
                }
            }
        }
        this.compactSlots();
        // Target 1 alone leaves passives as they are.
        if (target != 1) {
            this.applyPassives(entries, -1);
        }
    }

    /**
     * Removes slots whose record rangeBytes[3] equals typeToClear and whose rangeBytes[2] matches
     * target, or any target when it is 3. It then re-adds passives of that type.
     */
    public void clearSkillsByType(int typeToClear, Vector entries, int target) {
        this.compactSlots();
        for (int group = 0; group < 3; ++group) {
            for (int j = 0; j < this.slotCount[group]; ++j) {
                int[] data = this.unpackSlotData(this.slotData[group][j]);
                int[] entry = this.unpackSlotEntry(this.slotEntries[group][j]);
                MapData info = MapData.getRecord(entry[0]);
                // Each slot's record is looked up, so every live entry must name an existing
                // record.
                if (typeToClear == info.rangeBytes[3] && (info.rangeBytes[2] == target || target == 3)) {
                    short[][] rows = MapData.getPageRefs(info, entry[2]);
                    for (int k = 0; k < rows.length; ++k) {
                        // Bit 0x1000 is cleared before removeSkillStats runs, so removing the
                        // kind-6 row here does not drop HP to zero.
                        if (rows[k][0] == 6) {
                            this.removeFlag(4096);
                        }
                    }
                    if (data[2] == 0) {
                        this.removeSkillStats(entry[0], entry[2], data[1], null);
                    }
                    this.slotEntries[group][j] = 0;
                }
            }
        }
        this.compactSlots();
        // Only passives of the cleared type are re-added.
        this.applyPassives(entries, typeToClear);
    }

    /**
     * Re-adds permanent group-2 slots for type-2 records in skillGrid whose condition pair has
     * code 0. skillGrid[r][1] is a 1-based level. An onlyType other than -1 limits this to
     * records with that rangeBytes[3].
     */
    public void applyPassives(Vector entries, int onlyType) {
        // Nothing happens until skillGrid has been assigned.
        if (this.skillGrid != null) {
            for (int r = 0; r < this.skillGrid.length; ++r) {
                MapData record = MapData.getRecord(this.skillGrid[r][0]);
                // Passive records are type 2. Their condition ids and values are read from the row
                // for the level stored in column 1.
                if (record != null && record.type == 2 && (onlyType == -1 || onlyType == record.rangeBytes[3])) {
                    short[] condIds = record.rowLinks[this.skillGrid[r][1] - 1];
                    for (int condIdx = 0; condIdx < condIds.length; ++condIdx) {
                        if (((short[]) MapData.shortPairs.elementAt(condIds[condIdx]))[0] == 0) {
                            short[] values = record.rowValues[this.skillGrid[r][1] - 1];
                            // Each condition id with code 0 triggers one addSkillSlot call for
                            // record values[2] at level values[3], in group 2, with duration -1 so
                            // the slot never counts down.
                            if (values[1] == 2) {
                                this.addSkillSlot(values[2], values[3], false, 2, -1, entries, 9);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {turns, stacks, delay, phase}, the reverse of packSlotData.
     */
    public int[] unpackSlotData(int packed) {
        int[] result = new int[4];
        // The short cast restores negative turns: -1 packed as 0xFFFF in the top bits comes back
        // as -1.
        result[0] = (short) (packed >> 16 & 0xFFFF);
        result[1] = packed >> 8 & 0xFF;
        result[2] = packed >> 1 & 0x3F;
        result[3] = packed & 1;
        return result;
    }

    public int[] unpackSlotEntry(int packed) {
        int[] result = new int[3];
        // Returns {record id, middle field, level}, the reverse of packSlotEntry.
        result[0] = packed >> 14 & 262143;
        result[1] = packed >> 6 & 255;
        result[2] = packed & 63;
        return result;
    }

    /**
     * Returns {group, index} for the first slot in groups 0 or 1 holding this record at this
     * level, or null. addSkillSlot calls it only after findSlotLevel has found the record.
     */
    public int[] findSlot(int recordId, int level) {
        // The last group, group 2, is left out of the search.
        for (int group = 0; group < this.slotEntries.length - 1; ++group) {
            for (int i = 0; i < this.slotCount[group]; ++i) {
                int[] entry = this.unpackSlotEntry(this.slotEntries[group][i]);
                if (entry[0] == recordId && entry[2] == level) {
                    return new int[]{group, i};
                }
            }
        }
        return null;
    }

    /**
     * Level of the first slot holding the record in groups 0 or 1, or -1 when none does.
     */
    public int findSlotLevel(int recordId) {
        for (int group = 0; group < this.slotEntries.length - 1; ++group) {
            for (int i = 0; i < this.slotCount[group]; ++i) {
                int[] entry = this.unpackSlotEntry(this.slotEntries[group][i]);
                if (entry[0] == recordId) {
                    return entry[2];
                }
            }
        }
        return -1;
    }

    /**
     * Both flag helpers return the whole mask after the change.
     */
    public int addFlag(int flag) {
        this.flags |= flag;
        return this.flags;
    }

    public int removeFlag(int flag) {
        this.flags &= ~flag;
        return this.flags;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * The predicates below each test one bit of flags and change nothing.
     */
    public boolean isConfused() {
        return (this.flags & 0x800) != 0;
    }

    public boolean isChaotic() {
        return (this.flags & 0x10000) != 0;
    }

    public boolean isSilenced() {
        return (this.flags & 0x200) != 0;
    }

    public boolean isBlocked() {
        return (this.flags & 0x400) != 0;
    }

    public boolean isDead() {
        return (this.flags & FLAG_DEAD) != 0;
    }

    /**
     * Dead units are not ready even while inBattle is set.
     */
    public boolean isReady() {
        return !this.isDead() && this.inBattle;
    }

    public boolean isEscaped() {
        return (this.flags & 2) != 0;
    }

    public boolean isInvulnerable() {
        return (this.flags & 0x2000) != 0;
    }

    public boolean isPhysicalImmune() {
        return (this.flags & 0x4000) != 0;
    }

    public boolean isMagicImmune() {
        return (this.flags & 0x8000) != 0;
    }

    public boolean isVulnerable() {
        return (this.flags & 0x20000) != 0;
    }

    public boolean isBerserk() {
        return (this.flags & 0x40000) != 0;
    }

    /**
     * 1 means dead, 2 means alive in battle and 0 means anything else; the dead check comes first.
     */
    public int getState() {
        if (this.isDead()) {
            return 1;
        }
        if (this.isReady()) {
            return 2;
        }
        return 0;
    }

    /**
     * Also clears FLAG_DEAD and escape, which is why revival calls it.
     */
    public void resetFlags() {
        this.flags = 0;
        this.rageLevel = 0;
    }

    public boolean isActive() {
        return !this.isDead() && !this.isEscaped();
    }

    /**
     * Returns a point one slot width beside the sprite and a third of its height above or below
     * it, depending on facing.
     */
    public int[] getScreenPos() {
        int[] result = new int[2];
        // Example: facing 2 with screenX 100, width 30 and height 60 gives (70, screenY - 20).
        if (this.facing == 2) {
            result[0] = this.screenX - this.getSlotWidth(0);
            result[1] = this.screenY - this.getSlotHeight(0) / 3;
        } else {
            result[0] = this.screenX + this.getSlotWidth(0);
            result[1] = this.screenY + this.getSlotHeight(0) / 3;
        }
        return result;
    }

    /**
     * Integer compares by value, so a repeated id is removed and added again at the end.
     */
    public void addTarget(int id) {
        if (this.targetList.contains(new Integer(id))) {
            this.targetList.removeElement(new Integer(id));
        }
        this.targetList.addElement(new Integer(id));
    }

    public void removeTarget(int id) {
        this.targetList.removeElement(new Integer(id));
    }

    public void setTeamType(byte teamType) {
        this.teamType = teamType;
    }

    /**
     * A nonzero rankBonus wins and gains 1 while Game.selectedIndex is 0 or more.
     */
    public byte getRank() {
        if (this.rankBonus != 0) {
            if (Game.selectedIndex >= 0) {
                return (byte) (this.rankBonus + 1);
            }
            return (byte) this.rankBonus;
        }
        // Otherwise the low byte of rankRaw decides: 25 returns 26 and 10 returns 10.
        if ((this.rankRaw & 0xff) >= 20) {
            return (byte) (this.rankRaw + 1);
        }
        return (byte) this.rankRaw;
    }

    /**
     * The byte is sign-extended: a rank of -5 is stored as -5, whose low byte 251 is at least 20,
     * so getRank returns -4.
     */
    public void setRank(byte rank) {
        this.rankRaw = rank;
    }

    /**
     * True only for teamType 1.
     */
    public boolean isFirstTeam() {
        return this.teamType == 1;
    }
}
