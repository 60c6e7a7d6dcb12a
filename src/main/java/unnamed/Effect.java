/*
 * Models short timed battle effects whose behavior is chosen by kind: sprite animations (0), text
 * popups (3), label boxes (8), and state changes applied to a Combatant (2, 5, 6, 7). Each static
 * create overload fixes one kind and fills the fields that kind reads. A caller advances an effect
 * with update, which bumps frameIndex, moves the position and returns false once frameIndex
 * reaches frames.length, and calls draw to render it or apply its change. frames therefore sets
 * the lifetime: for example, the 13-entry array of kind 3 keeps update returning true for 12
 * calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Effect {
    public byte kind;
    /**
     * Its length is both the lifetime in updates and the divisor in computeStep; only the entry
     * values for kinds 0 and 2 are read.
     */
    public byte[] frames;
    public int startFrame;
    public Object target;
    public int value;
    public int amount;
    public int level;
    public int itemId;
    public int removeFlag;
    public int multiplier;
    public short[][] rules;
    public int posX;
    public int posY;
    public int frameWidth;
    public int frameHeight;
    public int boxWidth;
    public int boxHeight;
    public byte alignH;
    public byte alignV;
    public int hpDelta;
    public int mpDelta;
    public int startState;
    public boolean looping;
    public int extra;
    public int originX;
    public int originY;
    /**
     * Per-update movement added in update; 0 on both axes means the effect stays still.
     */
    public int stepX = 0;
    public int stepY = 0;
    public int frameIndex = 0;
    public byte state = 0;

    /**
     * Kinds 0, 2 and any unlisted value leave frames null here, so frames must be assigned before
     * update or computeStep runs.
     */
    public Effect(byte kind) {
        this.kind = kind;
        switch(kind) {
            case 3:
                this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                break;
            case 5:
            case 6:
            case 7:
                this.frames = new byte[]{0};
                break;
            case 8:
                this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                break;
            default:
                return;
        }

    }

    /**
     * Splits the distance to origin evenly over frames.length, truncating toward zero. Example:
     * pos 100, origin 41, 4 frames gives (41-100)/4 = -14 per update; update then snaps to the
     * origin to absorb the remainder.
     */
    public void computeStep() {
        int distanceX = -(this.posX - this.originX);
        int distanceY = -(this.posY - this.originY);
        this.stepX = distanceX / this.frames.length;
        this.stepY = distanceY / this.frames.length;
    }

    public void draw(Graphics graphics) {
        switch(this.kind) {
            case 0:
                // The widest frame is centered in the box, then the anchor point is moved to
                // match. Example: posX 10, boxWidth 40, frameWidth 20 gives drawX 20, and with
                // alignH 2 it becomes 40, the right edge of the centered frame.
                int anchor = 0;
                int drawX = this.posX + (this.boxWidth - this.frameWidth) / 2;
                int drawY = this.posY;
                if (this.alignH == 1) {
                    anchor = Graphics.LEFT;
                } else if (this.alignH == 2) {
                    anchor = Graphics.RIGHT;
                    drawX += this.frameWidth;
                } else if (this.alignH == 4) {
                    anchor = Graphics.HCENTER;
                    drawX += this.frameWidth / 2;
                }

                // alignV 16 lifts the anchor by the full box height, 64 by half, and 32 leaves it
                // unchanged; other values add no vertical anchor bits.
                if (this.alignV == 16) {
                    anchor |= Graphics.TOP;
                    drawY -= this.boxHeight;
                } else if (this.alignV == 32) {
                    anchor |= Graphics.BOTTOM;
                } else if (this.alignV == 64) {
                    anchor |= Graphics.VCENTER;
                    drawY -= this.boxHeight / 2;
                }

                // An Avatar facing 2 is drawn through drawFrame with the extra argument 2; every
                // other target uses plain draw.
                if (!(this.target instanceof Avatar) || ((Avatar)this.target).facing != 2) {
                    Game.lightEffect.draw(graphics, this.frames[this.frameIndex], drawX, drawY, anchor);
                    return;
                }

                Game.lightEffect.drawFrame(graphics, this.frames[this.frameIndex], drawX, drawY, anchor, 2);
                return;
            case 1:
            case 4:
            default:
                return;
            case 2:
                // Sets frames[0] on every draw, whatever frameIndex is; the rest of the array only
                // lengthens the lifetime.
                Combatant frameOwner = (Combatant)this.target;
                frameOwner.setFrame(this.frames[0]);
                return;
            case 3:
                String text = (String)this.target;
                // On frame 0, a block in the text color is filled instead of the text, sized as
                // one battleUiSet cell 31 per character.
                if (this.frameIndex < 1) {
                    graphics.setColor(this.value);
                    graphics.fillRect(this.posX, this.posY, text.length() * Game.battleUiSet.getWidth(31), Game.battleUiSet.getHeight(31));
                } else if (text.equals("Промах!") || text.equals("Неудача") || text.equals("Успешно украдено") || text.equals("Иммунитет")) {
                    Game.drawText(graphics, text, this.posX, this.posY, 20, this.value);
                } else if (this.frameIndex <= 6) {
                    GameTask.drawTextWithFont(text, graphics, this.posX, this.posY, 3, 20, this.value);
                } else {
                    GameTask.drawTextWithFont(text, graphics, this.posX, this.posY, 4, 20, this.value);
                }
                break;
            case 5:
                // Each call to draw adds the deltas again, and the result is clamped to the range
                // 0 to max. Example: hpSnapshot 10 with hpDelta -25 ends at 0.
                Combatant statOwner = (Combatant)this.target;
                if (statOwner != null) {
                    if (this.hpDelta != 0) {
                        statOwner.hpSnapshot += this.hpDelta;
                        if (statOwner.hpSnapshot > statOwner.getStat(Combatant.MAX_HP)) {
                            statOwner.hpSnapshot = statOwner.getStat(Combatant.MAX_HP);
                        }

                        if (statOwner.hpSnapshot < 0) {
                            statOwner.hpSnapshot = 0;
                        }
                    }

                    if (this.mpDelta != 0) {
                        statOwner.mpSnapshot += this.mpDelta;
                        if (statOwner.mpSnapshot > statOwner.getStat(Combatant.MAX_MP)) {
                            statOwner.mpSnapshot = statOwner.getStat(Combatant.MAX_MP);
                        }

                        if (statOwner.mpSnapshot < 0) {
                            statOwner.mpSnapshot = 0;
                        }
                    }

                    // When HP reaches 0, enterBattle is called, and when a zero-HP combatant
                    // regains HP, exitBattle is called. At most one of the two fires per draw.
                    if (!statOwner.inBattle && statOwner.hpSnapshot == 0) {
                        statOwner.enterBattle();
                    }

                    if (statOwner.inBattle && statOwner.hpSnapshot > 0) {
                        statOwner.exitBattle();
                    }

                    // Only positive coordinates move the combatant; 0 or less keeps its current
                    // screen position.
                    if (this.posX > 0) {
                        statOwner.screenX = (short)this.posX;
                    }

                    if (this.posY > 0) {
                        statOwner.screenY = (short)this.posY;
                    }
                }

                return;
            case 6:
                Combatant targetHolder = (Combatant)this.target;
                // A negative value removes target -value, while zero or a positive value is added;
                // for example, -3 removes target 3.
                if (this.value < 0) {
                    targetHolder.removeTarget(-this.value);
                } else {
                    targetHolder.addTarget(this.value);
                }

                return;
            case 7:
                // skillList entries are int[]{itemId, amount, extra, level}, and only the first
                // entry with a matching id is considered.
                Combatant owner = (Combatant)this.target;
                int foundIndex = -1;

                for(int index = 0; index < owner.skillList.size(); ++index) {
                    int[] entry = (int[])owner.skillList.elementAt(index);
                    if (entry[0] == this.itemId) {
                        foundIndex = index;
                        break;
                    }
                }

                // removeFlag 0 adds or replaces the entry; any other value removes it if present
                // and does nothing otherwise.
                if (this.removeFlag == 0) {
                    if (foundIndex == -1) {
                        owner.skillList.addElement(new int[]{this.itemId, this.amount, this.extra, this.level});
                    } else {
                        owner.skillList.setElementAt(new int[]{this.itemId, this.amount, this.extra, this.level}, foundIndex);
                    }
                } else if (foundIndex != -1) {
                    owner.skillList.removeElementAt(foundIndex);
                }

                // Each rule row is read as [type, stat, per-unit amount, mode, flag]; only type 0
                // rows with flag 0 change anything.
                short[][] ruleTable = this.rules;
                int ruleIndex = 0;

                // Re-apply stat limits for each rule of the changed item
                while(true) {
                    while(ruleIndex < ruleTable.length) {
                        // Case 0 has no break, so it falls through to the shared ++ruleIndex;
                        // without that the loop would never advance past a type 0 row.
                        switch(ruleTable[ruleIndex][0]) {
                            case 0:
                                int count = 1;
                                switch (ruleTable[ruleIndex][3]) {
                                    case 0:
                                        if ((ruleTable[ruleIndex][1] != Combatant.CUR_HP && ruleTable[ruleIndex][1] != Combatant.CUR_MP) || ruleTable[ruleIndex][4] != 0) {
                                            break;
                                        }

                                        // count starts at 1 and is raised only when state is not
                                        // 1. When adding, it becomes the slot's current value plus
                                        // one if that is below its limit: for example, 2 below 5
                                        // gives count 3, so a rule of +15 HP adds 45. When
                                        // removing, count becomes multiplier.
                                        if (owner.state != 1) {
                                            if (this.removeFlag == 0) {
                                                int[] slot = owner.findSlot(this.itemId, this.amount);
                                                int[] slotData = owner.unpackSlotData(owner.slotData[slot[0]][slot[1]]);
                                                int[] slotEntry = owner.unpackSlotEntry(owner.slotEntries[slot[0]][slot[1]]);
                                                if (slotData[1] < slotEntry[1]) {
                                                    count = ++slotData[1];
                                                }
                                            } else {
                                                count = this.multiplier;
                                            }
                                        }

                                        if (ruleTable[ruleIndex][1] == Combatant.CUR_HP) {
                                            // Adding raises the snapshot by amount × count;
                                            // removing only clamps the snapshot to the current
                                            // maximum.
                                            if (this.removeFlag == 0) {
                                                owner.hpSnapshot += ruleTable[ruleIndex][2] * count;
                                            } else if (owner.hpSnapshot > owner.getStat(Combatant.MAX_HP)) {
                                                owner.hpSnapshot = owner.getStat(Combatant.MAX_HP);
                                            }
                                        } else if (ruleTable[ruleIndex][1] == Combatant.CUR_MP) {
                                            if (this.removeFlag == 0) {
                                                owner.mpSnapshot += ruleTable[ruleIndex][2] * count;
                                            } else if (owner.mpSnapshot > owner.getStat(Combatant.MAX_MP)) {
                                                owner.mpSnapshot = owner.getStat(Combatant.MAX_MP);
                                            }
                                        } else if (ruleTable[ruleIndex][1] == Combatant.MAX_HP && ruleTable[ruleIndex][2] * count < 0) {
                                            if (owner.hpSnapshot > owner.getStat(Combatant.MAX_HP)) {
                                                owner.hpSnapshot = owner.getStat(Combatant.MAX_HP);
                                            }
                                        } else if (ruleTable[ruleIndex][1] == Combatant.MAX_MP && ruleTable[ruleIndex][2] * count < 0 && owner.mpSnapshot > owner.getStat(Combatant.MAX_MP)) {
                                            owner.mpSnapshot = owner.getStat(Combatant.MAX_MP);
                                        }
                                        break;
                                    // Mode 1 only clamps: a negative MAX_HP or MAX_MP rule can
                                    // leave the snapshot above the new maximum, e.g. HP 150 with
                                    // max 130 becomes 130.
                                    case 1:
                                        if (ruleTable[ruleIndex][4] != 0) {
                                            break;
                                        }

                                        if (ruleTable[ruleIndex][1] == Combatant.MAX_HP && ruleTable[ruleIndex][2] * count < 0) {
                                            if (owner.hpSnapshot > owner.getStat(Combatant.MAX_HP)) {
                                                owner.hpSnapshot = owner.getStat(Combatant.MAX_HP);
                                            }
                                        } else if (ruleTable[ruleIndex][1] == Combatant.MAX_MP && ruleTable[ruleIndex][2] * count < 0 && owner.mpSnapshot > owner.getStat(Combatant.MAX_MP)) {
                                            owner.mpSnapshot = owner.getStat(Combatant.MAX_MP);
                                        }
                                }
                            case 1:
                            default:
                                ++ruleIndex;
                                break;
                        }
                    }

                    return;
                }
            case 8:
                String label = (String)this.target;
                // The box is at least as wide as a fixed sample string, plus 10 px padding.
                // Example: screenWidth 240 and a wider side of 100 give a largest x of 130.
                int labelWidth = GameTask.smallFont.stringWidth(label);
                int minWidth = GameTask.smallFont.stringWidth("Ах ай ай ай");
                int labelX = this.posX;
                // x is clamped so that the box stays on screen: at least 0, at most screenWidth
                // minus the box's width.
                if (labelX < 0) {
                    labelX = 0;
                } else if (labelX > Game.screenWidth - Math.max(labelWidth, minWidth) - 10) {
                    labelX = Game.screenWidth - Math.max(labelWidth, minWidth) - 10;
                }

                TextUtil.drawLabelBox(graphics, label, labelX, this.posY, labelWidth > minWidth ? labelWidth + 10 : minWidth + 10);
        }

    }

    public boolean update() {
        // frameIndex is advanced before anything else, so draw sees 1 on the first frame after
        // creation.
        ++this.frameIndex;
        if (this.kind == 3) {
            // Text drifts only on updates 2 to 7: 2×step on 2 to 5, 4× on 6, 3× on 7. With
            // create's step of -2 that is a total of -30 px on each axis.
            if ((this.stepX != 0 || this.stepY != 0) && this.frameIndex > 1) {
                if (this.frameIndex <= 5) {
                    this.posX += 2 * this.stepX;
                    this.posY += 2 * this.stepY;
                } else if (this.frameIndex <= 6) {
                    this.posX += 4 * this.stepX;
                    this.posY += 4 * this.stepY;
                } else if (this.frameIndex <= 7) {
                    this.posX += 3 * this.stepX;
                    this.posY += 3 * this.stepY;
                }
            }
        } else if (this.kind != 8) {
            this.posX += this.stepX;
            this.posY += this.stepY;
            // On the second-to-last index the position snaps to the origin, so the final visible
            // frame sits exactly there, even when the step was truncated.
            if (this.frameIndex == this.frames.length - 1 && (this.stepX != 0 || this.stepY != 0)) {
                this.posX = this.originX;
                this.posY = this.originY;
            }
        }

        // The effect stays alive while frameIndex is below frames.length; for single-entry kinds,
        // the first update already returns false.
        return this.frameIndex < this.frames.length;
    }

    /**
     * Builds a kind 7 skill-list change. extra is not set here, so stored entries carry 0 in that
     * slot unless the caller assigns it before draw.
     */
    public static Effect create(int startFrame, Combatant target, int itemId, int amount, int removeFlag, int multiplier, short[][] rules, int level) {
        Effect effect = new Effect((byte)7);
        effect.startFrame = startFrame;
        effect.target = target;
        effect.itemId = itemId;
        effect.removeFlag = removeFlag;
        effect.amount = amount;
        effect.multiplier = multiplier;
        effect.rules = rules;
        effect.level = level;
        return effect;
    }

    /**
     * Builds a kind 6 effect; the sign of value chooses between removing and adding a target.
     */
    public static Effect create(int startFrame, Combatant target, int value) {
        Effect effect = new Effect((byte)6);
        effect.startFrame = startFrame;
        effect.target = target;
        effect.value = value;
        return effect;
    }

    /**
     * Builds a kind 0 sprite. Motion is computed only for a non-zero origin, and frameWidth and
     * frameHeight become the largest size among all frames, which draw uses for centering.
     */
    public static Effect create(byte[] frames, int startFrame, Combatant target, int x, int y, int originX, int originY, int boxWidth, int boxHeight, byte alignH, byte alignV, boolean looping) {
        Effect effect = new Effect((byte)0);
        effect.frames = frames;
        effect.startFrame = startFrame;
        effect.posX = x;
        effect.posY = y;
        effect.alignH = alignH;
        effect.alignV = alignV;
        effect.boxWidth = boxWidth;
        effect.boxHeight = boxHeight;
        effect.target = target;
        effect.looping = looping;
        if (originX != 0 || originY != 0) {
            effect.originX = originX;
            effect.originY = originY;
            effect.computeStep();
        }

        effect.frameWidth = 0;
        effect.frameHeight = 0;

        for(int index = 0; index < frames.length; ++index) {
            if (Game.lightEffect.getFrameWidth(frames[index]) > effect.frameWidth) {
                effect.frameWidth = Game.lightEffect.getFrameWidth(frames[index]);
            }

            if (Game.lightEffect.getFrameHeight(frames[index]) > effect.frameHeight) {
                effect.frameHeight = Game.lightEffect.getFrameHeight(frames[index]);
            }
        }

        return effect;
    }

    /**
     * Builds a kind 5 HP/MP change that takes effect when drawn.
     */
    public static Effect create(Object target, int startFrame, int hpDelta, int mpDelta, int startState, int x, int y) {
        Effect effect = new Effect((byte)5);
        effect.startFrame = startFrame;
        effect.target = target;
        effect.hpDelta = hpDelta;
        effect.mpDelta = mpDelta;
        effect.startState = startState;
        effect.posX = x;
        effect.posY = y;
        return effect;
    }

    /**
     * Builds a kind 2 effect that shows frames[0] on the combatant and lasts frames.length
     * updates.
     */
    public static Effect create(Object target, int startFrame, byte[] frames) {
        Effect effect = new Effect((byte)2);
        effect.frames = frames;
        effect.target = target;
        effect.startFrame = startFrame;
        return effect;
    }

    /**
     * For kind 3, a non-zero origin only turns on the fixed -2 drift; update never moves the text
     * to the origin itself.
     */
    public static Effect create(String text, int startFrame, int x, int y, int originX, int originY, int color) {
        Effect effect = new Effect((byte)3);
        effect.target = text;
        effect.startFrame = startFrame;
        effect.posX = x;
        effect.posY = y;
        effect.value = color;
        if (originX != 0 || originY != 0) {
            effect.originX = originX;
            effect.originY = originY;
            effect.stepX = -2;
            effect.stepY = -2;
        }

        return effect;
    }

    /**
     * Builds a kind 8 label box that stays still for its 8-entry lifetime.
     */
    public static Effect create(String text, int startFrame, int x, int y) {
        Effect effect = new Effect((byte)8);
        effect.target = text;
        effect.startFrame = startFrame;
        effect.posX = x;
        effect.posY = y;
        return effect;
    }

    public static Effect create(int number, int startFrame, int popupType, Combatant combatant, boolean friendly, int extraCount, int extraOffset) {
        // popupType 1 always uses color 5. Negative numbers use color 2 for friendly targets or
        // when extraCount is positive, and 4 otherwise; zero and positive numbers use 1 for
        // friendly targets and 3 otherwise.
        int color = Combatant.BAR_COLORS[2];
        if (popupType == 1) {
            color = Combatant.BAR_COLORS[5];
        } else if (number < 0) {
            if (extraCount > 0) {
                extraOffset -= 9;
                color = Combatant.BAR_COLORS[2];
            } else if (friendly) {
                color = Combatant.BAR_COLORS[2];
            } else {
                color = Combatant.BAR_COLORS[4];
            }
        } else if (friendly) {
            color = Combatant.BAR_COLORS[1];
        } else {
            color = Combatant.BAR_COLORS[3];
        }

        // The popup starts centered above the combatant. Example: screenX 100, partWidth 32,
        // screenY 200, partHeight 40 give a start of (116, 160); the total -30 drift then ends it
        // at (86, 130).
        return create(String.valueOf(number), startFrame, combatant.screenX + combatant.getPartWidth() / 2, combatant.screenY - combatant.getPartHeight(), combatant.screenX - 24, combatant.screenY - combatant.getPartHeight() - 25, color);
    }
}
