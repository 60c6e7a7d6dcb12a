/*
 * Models one on-map figure whose numeric kind selects how it is loaded, moved, animated and drawn.
 * A frame loop calls update, which advances animation, walks a path of packed points through
 * stepPath and moveToward, and for kind 0 runs a three-state chase that can start a battle. draw
 * then renders the sprite with name labels, captions shown only near the player, status icons or a
 * timed particle effect. Kind 0 actors are read through loadFromStream, the others through
 * loadFromReader or copyFrom. A Vector of PendingItem entries feeds the status icon row and
 * getSortedItems, and much state is shared with static fields of Game and GameTask such as the
 * camera, tile size, player and animTick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * Holds the typeCode of the actor whose name draw renders with the shadowed call and whose
     * labels show even when Game.frameDelay is 1.
     */
    public static int focusId;

    /**
     * Each row holds six statusIcons frame numbers. draw picks the row by weaponLevel and the
     * column by markerFrame.
     */
    public static final byte[][] frameTable = {
        {6, 6, 6, 7, 7, 7}, {2, 2, 2, 3, 3, 3},
        {4, 4, 4, 5, 5, 5}, {0, 0, 0, 1, 1, 1},
    };

    public boolean invulnerable;
    public boolean hostile;
    public boolean active;
    public boolean awake;
    /**
     * Chooses the branches in load, update, draw, moveToward and stepPath; draw handles the values
     * 0 to 3, and copyFrom and loadFromReader can overwrite it.
     */
    public byte kind;
    public boolean following;
    public boolean masked = false;
    public boolean dialogOpen;
    /**
     * Row index into animTable; moveToward sets 0 when moving up the screen, 1 down, 2 left and 3
     * right.
     */
    public byte direction;
    /**
     * Passed to sprite.setKey with -1 replaced by 0; for kind 1 a value of -1 also picks
     * defaultNpcSets[4] as the sprite, and for kind 0 draw colors the name by facing minus the
     * player's baseLevel.
     */
    public byte facing;
    public byte flags;
    public byte spare;
    public byte iconIndex;
    /**
     * Tile cell of the actor; -1 marks it unknown, and update fills it in for kinds other than 0
     * and 2.
     */
    public byte tileX, tileY;
    public int color;
    public String name = "";
    public String title = "";
    public String description = "";
    public String caption = null;
    public int typeCode;
    /**
     * For kind 2 it counts down in update while isLocked holds, and with actionType 11 it is also
     * the numberSet frame that draw shows.
     */
    public int health;
    /**
     * Pixel coordinates of the left edge and bottom edge for kinds 0, 1 and 3, but tile column and
     * row for kind 2, which draw and getDrawRect multiply by the tile size.
     */
    public int posX;
    public int posY;
    /**
     * Reused by kind: update keeps kind 1 still unless it equals Game.mapId, setPackedRanges makes
     * it the kind 0 battle range in pixels, isLocked requires 0 for kind 2, and loadFromReader
     * skips icon and record when it is negative.
     */
    public short faction;
    public boolean hasRecord;
    public boolean marked;
    public byte actionType;
    /**
     * Chase state used by update: 0 idle or on a path, 1 chasing the player, 2 walking back home.
     */
    public byte state = 0;
    public short variant;
    /**
     * Either +1 or -1; added to pathPos each time a point is reached, so -1 walks the path
     * backwards.
     */
    public byte pathStep;
    public char glyph = '\0';
    /**
     * Row of frameTable for the status icon, or -1 for none; for kind 0 it is also the value
     * passed to ScreenTask.startBattle.
     */
    public int weaponLevel;
    public byte markerFrame;
    /**
     * Pixel step per update that moveToward uses for kinds other than 1 and 3; a chase raises it
     * to 3 and every return home sets it back to 1.
     */
    public byte speed = 1;
    public boolean solid;
    public byte animFrame = 0;
    public byte animStep = 0;
    /**
     * Bottom-center point saved when a chase starts; state 2 walks back to it and a started battle
     * snaps back to it.
     */
    public int homeX;
    public int homeY;
    public int targetX, targetY;
    /**
     * 0 when first and last path points are equal, so the walk restarts at index 1; 1 when it
     * reverses at each end.
     */
    public byte loopPath;
    /**
     * Pixel radius in which kind 0 starts a chase; 0 or less turns the chase off.
     */
    public short sightRange;
    /**
     * Index of the path point being walked to; index 0 is the start point.
     */
    public int pathPos;
    /**
     * Tile rectangle as column, row, width and height; four zeros mean no limit.
     */
    public byte[] bounds;
    public Vector items;
    public short[][] triggers;
    public PipImage sprite;
    /**
     * One entry per effect step, each 16 row masks whose low 16 bits mark the lit cells of a 16 by
     * 16 grid in drawParticles.
     */
    public short[][] particleMap;
    /**
     * Integer points packed as x << 16 | y, where x is a left edge; stepPath adds half the sprite
     * width to aim with the center.
     */
    public Vector path;
    /**
     * Frame numbers indexed by direction, then by animStep.
     */
    public byte[][] animTable;
    /**
     * Game.animTick value that drawParticles counts its steps from.
     */
    public long startTime;

    public Actor(byte kind) {
        this.kind = kind;
    }

    /**
     * Replaces an entry that indexOf matches, otherwise appends; matching goes through
     * PendingItem.equals, while createItem and findItem compare key directly.
     */
    public void addItem(PendingItem item) {
        if (this.items == null) {
            this.items = new Vector();
        }

        int index = this.items.indexOf(item);
        if (index != -1) {
            this.items.setElementAt(item, index);
        } else {
            this.items.addElement(item);
        }
    }

    /**
     * Builds a PendingItem tagged with this actor's typeCode and stores it, replacing the first
     * entry with the same key so a repeated key updates in place; the new object is returned
     * either way.
     */
    public PendingItem createItem(short key, byte priority, String title) {
        PendingItem item = new PendingItem(this.typeCode, key, priority, title);
        if (this.items == null) {
            this.items = new Vector();
        }

        boolean replaced = false;

        int i;
        for (i = 0; i < this.items.size(); ++i) {
            if (((PendingItem) this.items.elementAt(i)).key == item.key) {
                this.items.setElementAt(item, i);
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            this.items.addElement(item);
        }

        return item;
    }

    /**
     * Linear scan for the first entry with the given key; returns null when none matches or items
     * was never created.
     */
    public PendingItem findItem(short key) {
        for (int i = 0; this.items != null && i < this.items.size(); ++i) {
            PendingItem item = (PendingItem) this.items.elementAt(i);
            if (item.key == key) {
                return item;
            }
        }

        return null;
    }

    /**
     * True as soon as any entry has priority 2 or 3; other priorities, an empty list and a null
     * Vector give false.
     */
    public boolean hasSpecialItem() {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); ++i) {
                switch (((PendingItem) this.items.elementAt(i)).priority) {
                    case 2:
                    case 3:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires items to be non-null, because the Vector is used directly after the lookup.
     */
    public void removeItem(short key) {
        this.items.removeElement(this.findItem(key));
    }

    /**
     * Returns a new array of the entries Util.isHiddenItem does not filter out, ordered by
     * comparePriority; the stored Vector keeps its order.
     */
    public PendingItem[] getSortedItems() {
        if (this.items == null) {
            this.items = new Vector();
        }

        Vector visible = new Vector();

        int i;
        for (i = 0; i < this.items.size(); ++i) {
            PendingItem item = (PendingItem) this.items.elementAt(i);
            if (!Util.isHiddenItem(item.key)) {
                visible.addElement(item);
            }
        }

        PendingItem[] sorted = new PendingItem[visible.size()];
        visible.copyInto(sorted);

        // Exchange sort: entry i is swapped with each later entry for which comparePriority is
        // positive, so position i ends with the lowest-ranked remaining entry.
        for (i = 0; i < sorted.length; ++i) {
            for (int j = i; j < sorted.length; ++j) {
                if (sorted[i].comparePriority(sorted[j]) > 0) {
                    PendingItem swap = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = swap;
                }
            }
        }

        return sorted;
    }

    /**
     * Renders by kind: kinds 1 and 3 get name and second-line labels, kind 2 draws a near-player
     * caption, the particle effect or a sprite with name and status icon, and the closing block
     * draws the sprite itself for kinds 0, 1 and 3.
     */
    public void draw(Graphics graph) {
        if (!this.active) return;

        // Vertical gap kept between the sprite top and the bubble icon drawn near the end.
        int iconLift = GameTask.lineStep;
        byte frameIndex = this.animFrame;
        int labelY;
        int labelWidth;
        int labelX;
        if (this.kind == 1 || this.kind == 3) {
            // Kinds 1 and 3 animate through animTable rather than animFrame, so frameIndex comes
            // from the current direction and step.
            frameIndex = this.animTable[this.direction][this.animStep];
            labelY = this.posY - Game.cameraY - this.sprite.getHeight(0);
            labelWidth = GameTask.smallFont.stringWidth(this.name);
            // Centers the name over frame 0: a 40 pixel name over a 16 pixel frame puts labelX 12
            // pixels left of the sprite's screen x.
            labelX = this.posX - Game.cameraX - (labelWidth - this.sprite.getWidth(0)) / 2;
            // Labels are skipped when Game.frameDelay is 1 unless this actor is the focused one.
            if (Game.frameDelay != 1 || this.typeCode == focusId) {
                graph.setFont(GameTask.smallFont);
                if (this.typeCode == focusId) {
                    // A masked actor gets a trailing asterisk, and a color of 0 is replaced by the
                    // fixed default 16776960.
                    Game.drawTextShadowed(graph, this.masked ? this.name + "*" : this.name, labelX, labelY, 36, 255, this.color == 0 ? 16776960 : this.color);
                } else {
                    Game.drawText(graph, this.masked ? this.name + "*" : this.name, labelX, labelY, 36, this.color == 0 ? 16776960 : this.color);
                }

                String secondLine = "";
                // nameMode 0 shows a non-empty title in angle brackets, mode 1 shows description,
                // any other mode shows no second line.
                if (Game.nameMode == 0) {
                    if (!this.title.equals("")) {
                        secondLine = "<" + this.title + ">";
                    }
                } else if (Game.nameMode == 1) {
                    secondLine = this.description;
                }

                // A second label line lifts the name. It also grows iconLift, which later lifts the
                // bubble icon above both lines.
                if (!secondLine.equals("")) {
                    iconLift += GameTask.lineStep;
                    labelY -= GameTask.lineStep - 2;
                    labelX = this.posX - Game.cameraX - (GameTask.smallFont.stringWidth(secondLine) - this.sprite.getWidth(0)) / 2;
                    Game.drawText(graph, secondLine, labelX, labelY, 36, 16776960);
                }
            }

            if (this.flags == 1) {
                // Moves above the labels; the added term is 0 or 2 and flips every 3 ticks, so the
                // button bobs by two pixels, centered by the name's width.
                labelY = (int) (labelY - (GameTask.smallFont.getHeight() + 6L) + Game.animTick / 3L % 2L * 2L);
                GameTask.drawButton(graph, (byte) 3, labelX + (labelWidth - 6) / 2, labelY);
            }
        } else if (this.kind == 2) {
            short playerY;
            // && binds tighter than ||, so actionType 11 always takes this branch and 12 only with
            // a sprite other than defaultNpcSets[0]; both draw only near the player.
            if (this.actionType == 11 || this.actionType == 12 && !this.sprite.equals(Game.defaultNpcSets[0])) {
                int playerX = Game.player.getX() + Game.player.getPartWidth() / 2;
                playerY = Game.player.getY();
                // Squared distance from the player to the tile's bottom-center must be under 2500,
                // a 50 pixel radius: dx 30 and dy 40 give exactly 2500 and do not count.
                if ((playerX - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) * (playerX - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) + (playerY - (this.posY + 1) * Game.tileHeight) * (playerY - (this.posY + 1) * Game.tileHeight) < 2500) {
                    // pulse runs 1 to 16 with animTick; only values 1 to 4 call setBrighten, with
                    // 10 to 40, once in every 16 ticks.
                    int pulse = (int) Game.animTick & 15;
                    pulse += 1;
                    if (this.actionType == 11) {
                        if (pulse < 5) {
                            Game.numberSet.setBrighten(10 * pulse);
                        }

                        // For actionType 11 the health value is the numberSet frame to draw.
                        Game.numberSet.drawFrame(graph, this.health, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                    } else {
                        if (pulse < 5) {
                            this.sprite.setBrighten(10 * pulse);
                        }

                        this.sprite.drawFrame(graph, frameIndex, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                    }

                    graph.setFont(GameTask.smallFont);
                    int spriteX = this.posX * Game.tileWidth - Game.cameraX;
                    int nameY = (this.posY + 1) * Game.tileHeight - Game.cameraY - Game.numberSet.getHeight(0);
                    int nameX = spriteX - (GameTask.smallFont.stringWidth(this.name) - Game.numberSet.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, nameX, nameY, 36, this.hostile ? 16711680 : '\uff00', 0);
                }
            } else if (this.actionType == 80) {
                this.drawParticles(graph);
            } else if (this.actionType != 12) {
                this.sprite.drawFrame(graph, frameIndex, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                int playerX = Game.player.getX() + Game.player.getPartWidth() / 2;
                playerY = Game.player.getY();
                byte nameShown = 0;
                if ((playerX - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) * (playerX - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) + (playerY - (this.posY + 1) * Game.tileHeight) * (playerY - (this.posY + 1) * Game.tileHeight) < 2500) {
                    nameShown = 1;
                    graph.setFont(GameTask.smallFont);
                    int nameX = this.posX * Game.tileWidth - Game.cameraX;
                    int nameY = (this.posY + 1) * Game.tileHeight - Game.cameraY - this.sprite.getHeight(0);
                    int nameWidth = GameTask.smallFont.stringWidth(this.name);
                    nameX -= (nameWidth - this.sprite.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, nameX, nameY, 36, this.hostile ? 16711680 : '\uff00', 0);
                }

                if (this.weaponLevel != -1) {
                    // Row by weaponLevel, column by markerFrame, which update steps through the
                    // six columns.
                    frameIndex = frameTable[this.weaponLevel][this.markerFrame];
                    int iconX = this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2 - Game.cameraX;
                    int iconY = (this.posY + 1) * Game.tileHeight - Game.cameraY - this.sprite.getHeight(0);
                    int lift = 0;
                    // When the name was drawn the icon is raised by GameTask.bottomMargin above
                    // it.
                    if (nameShown != 0) {
                        lift = GameTask.bottomMargin;
                    }

                    Game.statusIcons.drawFrame(graph, frameIndex, iconX, iconY - lift - 2, 33);
                }
            }
        }

        // Kind 1 draws only when awake and frameDelay is not 2. Kinds 0 and 3 always draw.
        if (this.kind == 1 && this.awake && Game.frameDelay != 2 || this.kind == 0 || this.kind == 3) {
            if (this.kind == 0) {
                this.sprite.setKey((byte) 0);
            } else {
                // Kind 0 always uses key 0, since its facing feeds the name color instead.
                this.sprite.setKey(this.facing == -1 ? (byte) 0 : this.facing);
            }

            // Kinds 0, 1 and 3 keep pixel positions, so only the camera offset is subtracted.
            this.sprite.drawFrame(graph, frameIndex, this.posX - Game.cameraX, this.posY - Game.cameraY, 36);
            if (this.kind == 0) {
                int playerX = Game.player.getX() + Game.player.getPartWidth() / 2;
                int playerY = Game.player.getY();
                // Same 50 pixel rule, measured to this actor's bottom-center in pixels.
                if ((playerX - (this.posX + this.sprite.getWidth(0) / 2)) * (playerX - (this.posX + this.sprite.getWidth(0) / 2)) + (playerY - this.posY) * (playerY - this.posY) < 2500) {
                    graph.setFont(GameTask.smallFont);
                    int nameX = this.posX - Game.cameraX;
                    int nameY = this.posY - Game.cameraY - this.sprite.getHeight(0);
                    int nameWidth = GameTask.smallFont.stringWidth(this.name);
                    nameX -= (nameWidth - this.sprite.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, nameX, nameY, 36, levelColor(this.facing - Game.player.baseLevel), 0);
                }
            }

            int[] arrowFrames;
            // Kind 1 actors with an iconIndex show a bubble icon whose frame alternates every 3
            // ticks between the first two returned indices; a null result draws nothing.
            if (this.iconIndex != -1 && this.kind == 1 && (arrowFrames = GameTask.getChoiceIndices(this.iconIndex)) != null) {
                Game.arrowSet.drawFrame(graph, arrowFrames[(int) (Game.animTick / 3L % 2L)], this.posX - Game.cameraX + this.sprite.getWidth(frameIndex) / 2, this.posY - Game.cameraY - this.sprite.getHeight(frameIndex) - iconLift, 33);
            }

            if (this.kind == 1 && this.marked) {
                // Marked kind 1 actors get badge frame 8 at the sprite's top, shifted left of posX
                // by that frame's height.
                Game.badgeSprite.drawFrame(graph, 8, this.posX - Game.cameraX - Game.badgeSprite.getHeight(8), this.posY - Game.cameraY - this.sprite.getHeight(frameIndex), 20);
            }
        }

    }

    /**
     * Builds a 0xRRGGBB color with blue 0: each positive level step takes 25 from green, each
     * negative step 25 from red, clamped at 0. diff 0 gives 0xFFFF00, diff 3 gives green 180
     * (0xFFB400), diff -11 drops red to 0.
     */
    public static int levelColor(int diff) {
        int red = 255;
        int green = 255;
        int blue = 0;
        if (diff > 0) {
            green = 255 - diff * 25;
            if (green < 0) {
                green = 0;
            }
        }

        if (diff < 0) {
            red = 255 + diff * 25;
            if (red < 0) {
                red = 0;
            }
        }

        return red << 16 | green << 8 | blue;
    }

    /**
     * Largest priority among items, or -1 when there are none or items is null.
     */
    private int maxItemPriority() {
        byte max = -1;

        for (int i = 0; this.items != null && i < this.items.size(); ++i) {
            PendingItem item = (PendingItem) this.items.elementAt(i);
            if (item.priority > max) {
                max = item.priority;
            }
        }

        return max;
    }

    /**
     * Advances one frame: kind-specific animation, the kind 0 chase states and path following;
     * elapsed only drains kind 2 health.
     */
    public void update(long elapsed, Game game) {
        // Kind 1 actors only update while their faction equals Game.mapId.
        if (!this.active || this.kind == 1 && this.faction != Game.mapId) return;

        if (this.kind == 0) {
            // Kinds 0 and 2 advance animFrame every third animTick and wrap at the sprite's frame
            // count.
            if (Game.animTick % 3L == 0L) {
                ++this.animFrame;
            }

            int frameCount = this.sprite.getFrameCount();
            if (this.animFrame >= frameCount) {
                this.animFrame = 0;
            }
        } else if (this.kind == 2) {
            if (Game.animTick % 3L == 0L) {
                ++this.animFrame;
            }

            int frameCount = this.sprite.getFrameCount();
            if (this.animFrame >= frameCount) {
                this.animFrame = 0;
            }

            // Recomputed every update, so raiseMarker and clearMarker on a kind 2 actor hold only
            // until the next update.
            this.weaponLevel = this.maxItemPriority();
            if (this.weaponLevel != -1) {
                ++this.markerFrame;
                if (this.markerFrame >= frameTable[this.weaponLevel].length) {
                    this.markerFrame = 0;
                }
            }

            // A locked kind 2 actor loses at least 75 health per update: with health 300 and
            // elapsed 20, the fourth update reaches 0 and the fifth gives -75 and deactivates it.
            if (this.isLocked() && this.actionType != 80) {
                if (elapsed < 75L) {
                    elapsed = 75L;
                }

                this.health = (int) ((long) this.health - elapsed);
                if (this.health < 0) {
                    this.active = false;
                }
            }
        } else {
            // Needs a sprite, since getWidth reads it to find the bottom-center column.
            if (this.tileX == -1 || this.tileY == -1) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            }

            // Kind 1 cycles animStep always; other kinds here cycle only while walking a path and
            // otherwise rest on step 0.
            if (this.kind != 1 && this.path == null) {
                this.animStep = 0;
            } else {
                ++this.animStep;
                if (this.animStep >= this.animTable[this.direction].length) {
                    this.animStep = 0;
                }
            }
        }

        // distSq uses posX and posY as they stand before this update's move, while the targets are
        // the player's center and top.
        int playerX = Game.player.getCenterX();
        int playerY = Game.player.getTopY();
        int dx = playerX - this.posX;
        int dy = playerY - this.posY;
        int distSq = dx * dx + dy * dy;
        // Starts the chase (state 1) when all of the following hold: the player is inside bounds
        // and within sightRange, nothing is targeted, input is free, the game mode is ready and no
        // assets are loading. distSq is measured from posX, the left edge. Home is the
        // bottom-center, so it can be restored exactly.
        if (this.kind == 0 && Game.player.graceTimer == -1 && this.isInBounds(playerX, playerY) && this.sightRange > 0 && distSq < this.sightRange * this.sightRange && this.state == 0 && !Game.keysLocked && (Game.gameMode != 1 || Game.gameModeReady) && !AssetLoader.hasWork()) {
            this.state = 1;
            this.homeX = this.posX + this.getWidth() / 2;
            this.homeY = this.posY;
            this.speed = 3;
        }

        switch (this.state) {
            case 0:
                // setAnimTable is only called when the table differs, so animStep is not reset on
                // every update; non-1 kinds switch to walkFrames only with sprite
                // defaultNpcSets[5].
                if (this.path != null) {
                    if (this.kind != 1) {
                        if (this.sprite == Game.defaultNpcSets[5] && this.animTable != Avatar.walkFrames) {
                            this.setAnimTable(Avatar.walkFrames);
                        }
                    } else if (this.animTable != Avatar.moveFrames) {
                        this.setAnimTable(Avatar.moveFrames);
                    }

                    this.stepPath();
                }
                break;
            case 1:
                // Losing the player from bounds, locked keys or pending asset work ends the chase
                // and starts the walk home.
                if (!this.isInBounds(playerX, playerY) || Game.keysLocked || AssetLoader.hasWork()) {
                    this.state = 2;
                    break;
                }

                this.moveToward(playerX, playerY);
                // A battle already running snaps the actor home; otherwise coming within faction
                // pixels starts a battle with weaponLevel and snaps home. If startBattle throws
                // IOException, state stays 1 and the check repeats next update.
                if (Game.currentBattleId >= 0) {
                    this.state = 0;
                    this.posX = this.homeX - this.getWidth() / 2;
                    this.posY = this.homeY;
                    this.speed = 1;
                } else if (distSq <= this.faction * this.faction) {
                    try {
                        ScreenTask.startBattle(this.weaponLevel);
                        this.state = 0;
                        this.posX = this.homeX - this.getWidth() / 2;
                        this.posY = this.homeY;
                        this.speed = 1;
                    } catch (IOException ex) {
                    }
                }
                break;
            case 2:
                this.moveToward(this.homeX, this.homeY);
                // Set after the step, so the first homeward step still uses the chase speed of 3.
                this.speed = 1;
                if (this.posX + this.getWidth() / 2 == this.homeX && this.posY == this.homeY) {
                    this.state = 0;
                }
        }
    }

    /**
     * Converts pixels to tile cells and tests them against bounds, right and bottom edges
     * excluded: bounds {2, 3, 4, 5} accept columns 2 to 5 and rows 3 to 7. bounds must be
     * non-null; loadFromStream creates it.
     */
    public boolean isInBounds(int x, int y) {
        int col = x / Game.tileWidth;
        int row = y / Game.tileHeight;
        if (this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0 && this.bounds[3] == 0) {
            return true;
        } else {
            return col >= this.bounds[0] && col < this.bounds[0] + this.bounds[2] && row >= this.bounds[1] && row < this.bounds[1] + this.bounds[3];
        }
    }

    /**
     * Starts at the bottom-center and shifts by direction: 0 half a height down, 1 half a height
     * up, 2 width plus 2 right, 3 the same left; any other value returns the bottom-center.
     */
    public int[] getAttachPoint() {
        int[] point = new int[]{this.posX + this.getWidth() / 2, this.posY};
        switch (this.direction) {
            case 0:
                point[1] += this.getHeight() / 2;
                break;
            case 1:
                point[1] -= this.getHeight() / 2;
                break;
            case 2:
                point[0] += this.getWidth() + 2;
                break;
            case 3:
                point[0] -= this.getWidth() + 2;
        }

        return point;
    }

    /**
     * Uses the current animFrame, while moveToward and stepPath measure with frame 0.
     */
    public short getWidth() {
        return (short) this.sprite.getWidth(this.animFrame);
    }

    public short getHeight() {
        return (short) this.sprite.getHeight(this.animFrame);
    }

    /**
     * Returns left, top, width and height in pixels, scaling kind 2 tile coordinates first. A
     * non-zero fourth frame extra means the extras give x and y offsets from the sprite's top-left
     * and the box size; otherwise the box is frame width by one tile from the position.
     */
    public int[] getDrawRect() {
        int x = this.posX;
        int y = this.posY;
        if (this.kind == 2) {
            x = this.posX * Game.tileWidth;
            y = this.posY * Game.tileHeight;
        }

        int left;
        int top;
        short width;
        short height;
        if (this.sprite.getFrameExtras(this.animFrame)[3] != 0) {
            short[] extras = this.sprite.getFrameExtras(this.animFrame);
            left = x + extras[0];
            top = y - this.sprite.getHeight(this.animFrame) + extras[1];
            width = extras[2];
            height = extras[3];
        } else {
            left = x;
            top = y;
            width = this.getWidth();
            height = Game.tileHeight;
        }

        return new int[]{left, top, width, height};
    }

    /**
     * Recomputes the tile cell from the left edge, while update, copyFrom and loadFromReader use
     * the bottom-center x.
     */
    public void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        this.tileX = (byte) (this.posX / Game.tileWidth);
        this.tileY = (byte) (this.posY / Game.tileHeight);
    }

    /**
     * Walks toward path[pathPos] and, once exactly there, advances by pathStep. Returns 2 while
     * walking or between points, 1 when the end was passed and 0 when index 0 was passed
     * backwards.
     */
    private byte stepPath() {
        byte result = 2;
        int centerX = this.posX + this.sprite.getWidth(0) / 2;
        int y = this.posY;
        int point = (Integer) this.path.elementAt(this.pathPos);
        // Stored x is a left edge, so half the frame 0 width is added to compare centers; y is the
        // low 16 bits read unsigned.
        int targetX = (point >> 16) + this.sprite.getWidth(0) / 2;
        int targetY = point & '\uffff';
        if (targetX - centerX == 0 && targetY - y == 0) {
            this.pathPos += this.pathStep;
            if (this.pathPos == this.path.size()) {
                result = 1;
                if (this.kind == 0) {
                    // A closed loop restarts at index 1 because index 0 is the same spot; an open
                    // path turns back at size minus 2. With four open points the order is 1, 2, 3,
                    // then 2, 1, 0, then 1 again.
                    if (this.loopPath == 0) {
                        this.pathPos = 1;
                    } else {
                        this.pathPos -= 2;
                        this.pathStep = -1;
                    }
                } else {
                    // Kinds other than 0 walk a path once: it is dropped, and kinds other than 3
                    // go back to restFrames.
                    this.path = null;
                    if (this.kind != 3) {
                        this.setAnimTable(Avatar.restFrames);
                        this.animFrame = 0;
                    } else if (this.sprite != Game.defaultNpcSets[5]) {
                        this.animStep = 0;
                    }
                }
            } else if (this.pathPos == -1) {
                result = 0;
                if (this.loopPath == 1) {
                    this.pathPos = 1;
                    this.pathStep = 1;
                }
            }
        } else {
            this.moveToward(targetX, targetY);
        }

        return result;
    }

    /**
     * Queues the top-left pixel corner of a tile cell as the next path point.
     */
    public void moveToTile(byte col, byte row) {
        this.addPathPoint((short) (col * Game.tileWidth), (short) (row * Game.tileHeight), false);
    }

    // Path points are packed as x << 16 | y
    public void addPathPoint(short x, short y, boolean trim) {
        // The first point seeds index 0 with the current position and walking starts at 1, so the
        // actor moves from where it stands.
        if (this.path == null) {
            this.path = new Vector();
            this.path.addElement(new Integer(this.posX << 16 | this.posY));
            this.pathPos = 1;
            this.pathStep = 1;
        }

        this.path.addElement(new Integer(x << 16 | y));
        // With trim the Vector is capped at three points by dropping the oldest.
        if (trim && this.path.size() > 3) {
            this.path.removeElementAt(0);
        }

    }

    /**
     * Takes one step of the center toward (x, y). The longer axis moves the full step, the shorter
     * a share in fixed point with scale 10000: step 5 toward dx 30, dy 10 gives stepY 10 * 1666 /
     * 10000 = 1, a move of (5, 1). Steps are clamped to the remaining distance and signed; true
     * means both are zero.
     */
    public boolean moveToward(int x, int y) {
        int fromX = this.posX + this.sprite.getWidth(0) / 2;
        int fromY = this.posY;
        int stepX = 5;
        // Kinds 1 and 3 use fixed steps of 5 and 3 pixels; other kinds use speed.
        if (this.kind == 1) {
            stepX = 5;
        } else if (this.kind == 3) {
            stepX = 3;
        } else {
            stepX = this.speed;
        }

        int stepY = stepX;
        int distX = Math.abs(x - fromX);
        int distY = Math.abs(y - fromY);
        if (distX >= distY && distX != 0) {
            stepY = distY * (stepX * 10000 / Math.abs(distX)) / 10000;
        }

        if (distX < distY && distY != 0) {
            stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
        }

        if (Math.abs(distX) < stepX) {
            stepX = Math.abs(distX);
        }

        if (Math.abs(distY) < stepY) {
            stepY = Math.abs(distY);
        }

        if (x - fromX < 0) {
            stepX = -stepX;
        }

        if (y - fromY < 0) {
            stepY = -stepY;
        }

        this.moveBy(stepX, stepY);
        // Kinds 1 and 3 face along the dominant axis of the offset; a tie counts as vertical and a
        // zero offset keeps the old direction. A change resets animFrame.
        if (this.kind == 1 || this.kind == 3) {
            byte newDirection = this.direction;
            int dx = x - fromX;
            int dy = y - fromY;
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                    newDirection = 3;
                } else if (dx < 0) {
                    newDirection = 2;
                }
            } else if (dy > 0) {
                newDirection = 1;
            } else if (dy < 0) {
                newDirection = 0;
            }

            if (newDirection != this.direction) {
                this.direction = newDirection;
                this.animFrame = 0;
            }
        }

        return stepX == 0 && stepY == 0;
    }

    /**
     * Kind 0 expects a DataInputStream and other kinds a PacketBuffer; the wrong type fails with a
     * ClassCastException.
     */
    public void load(Object source) throws IOException {
        if (this.kind == 0) {
            this.loadFromStream((DataInputStream) source);
        } else {
            this.loadFromReader((PacketBuffer) source);
        }

    }

    /**
     * Only a change reaches the sprite, with -1 passed as key 0; with no sprite the value is just
     * stored.
     */
    public void setFacing(byte facing) {
        if (facing != this.facing) {
            this.facing = facing;
            if (this.sprite != null) {
                this.sprite.setKey(facing == -1 ? (byte) 0 : facing);
            }
        }

    }

    /**
     * Only with withPosition set are faction, position and path taken over; in that case the direction
     * resets to 1.
     */
    public void copyFrom(Actor other, boolean withPosition) throws IOException {
        // Marks the actor awake, which draw requires before rendering a kind 1 sprite.
        this.awake = true;
        this.kind = other.kind;
        this.typeCode = other.typeCode;
        this.name = other.name;
        this.variant = other.variant;
        this.color = other.color;
        this.iconIndex = other.iconIndex;
        this.marked = other.marked;
        byte otherFacing = other.facing;
        this.setFacing(otherFacing);
        if (this.kind == 1) {
            this.setAnimTable(Avatar.restFrames);
            if (otherFacing == -1) {
                this.sprite = Game.defaultNpcSets[4];
            } else {
                // variant 0 or 1 indexes genderSets directly; any other value falls back to index
                // 0.
                this.sprite = Game.genderSets[this.variant < 0 || this.variant >= 2 ? 0 : this.variant];
            }
        } else if (this.sprite == null) {
            this.sprite = Game.defaultNpcSets[5];
            this.setAnimTable(Avatar.idleFrames);
        }

        this.health = other.health;
        if (withPosition) {
            this.faction = other.faction;
            this.posX = other.posX;
            this.posY = other.posY;
            // With no tile size yet the cell is marked -1 as unknown.
            if (Game.tileWidth != 0) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            } else {
                this.tileX = -1;
                this.tileY = -1;
            }

            this.direction = 1;
            this.path = null;
        }

        this.flags = other.flags;
        this.title = other.title;
        this.description = other.description;
        this.actionType = other.actionType;
        this.active = true;
    }

    /**
     * Only raises the level, restarting the marker at column 0; a lower or equal level changes
     * nothing.
     */
    public void raiseMarker(byte level) {
        if (this.weaponLevel < level) {
            this.weaponLevel = level;
            this.markerFrame = 0;
        }

    }

    public void clearMarker() {
        // -1 makes draw skip the status icon.
        this.weaponLevel = -1;
        this.markerFrame = 0;
    }

    /**
     * Reads int typeCode, byte kind, an int with a presence flag in the high half and faction in
     * the low, an int with posX high and posY low, boolean marked, then iconIndex and facing when
     * faction is not negative.
     */
    public void loadFromReader(PacketBuffer reader) throws IOException {
        this.hasRecord = false;
        int value = reader.readInt();
        this.typeCode = value;
        this.kind = reader.readByte();
        value = reader.readInt();
        // The cast to short makes low halves from 0x8000 up negative: 0xFFFF gives -1, which skips
        // iconIndex, facing and the full record.
        this.faction = (short) (value & '\uffff');
        int present = value >> 16 & '\uffff';
        value = reader.readInt();
        this.posX = value >> 16 & '\uffff';
        this.posY = value & '\uffff';
        this.marked = reader.readBoolean();
        if (this.faction >= 0) {
            this.iconIndex = reader.readByte();
            this.facing = reader.readByte();
        }

        if (present != 0 && this.faction >= 0) {
            this.hasRecord = true;
            // Full record: name, unsigned variant byte, health, flags, title, actionType, one
            // ignored byte, then description and color.
            this.name = reader.readString();
            // Masking with 255 keeps the value in 0 to 255, so a stored -1 becomes 255 and falls
            // back to genderSets[0] below.
            this.variant = (short) (reader.readByte() & 255);
            if (this.kind == 1) {
                this.setAnimTable(Avatar.restFrames);
                if (this.facing == -1) {
                    this.sprite = Game.defaultNpcSets[4];
                } else {
                    this.sprite = Game.genderSets[this.variant < 0 || this.variant >= 2 ? 0 : this.variant];
                }
            } else if (this.sprite == null) {
                this.sprite = Game.defaultNpcSets[5];
                this.setAnimTable(Avatar.idleFrames);
            }

            this.health = reader.readShort();
            // Runs after the sprite is chosen, since getWidth reads it for the bottom-center
            // column.
            if (Game.tileWidth != 0) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            } else {
                this.tileX = -1;
                this.tileY = -1;
            }

            this.flags = reader.readByte();
            this.title = reader.readString();
            this.actionType = reader.readByte();
            this.direction = 1;
            this.active = true;
            this.path = null;
            reader.readByte();
            // Read under a catch, so a record ending before these fields still loads; any field
            // not read keeps its earlier value.
            try {
                this.description = reader.readString();
                this.color = reader.readInt();
            } catch (Exception ex) {
            }
        } else if (Game.findActor(this.typeCode) == null) {
            this.hasRecord = true;
            this.name = "Неизвестно";
            this.variant = 0;
            this.sprite = Game.genderSets[0];
            this.health = 1;
            this.setAnimTable(Avatar.restFrames);
            if (Game.tileWidth != 0) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            } else {
                this.tileX = -1;
                this.tileY = -1;
            }

            this.flags = 0;
            this.title = "";
            this.actionType = 0;
            this.direction = 1;
            this.active = true;
            this.path = null;
        }

    }

    /**
     * Reads a kind 0 actor in fixed order: typeCode, variant, flags, UTF name, facing, health,
     * tile cell, actionType, packed ranges, four bounds bytes, path points and triggers.
     */
    public void loadFromStream(DataInputStream in) throws IOException {
        this.typeCode = in.readInt();
        this.variant = in.readShort();
        this.flags = in.readByte();
        this.name = in.readUTF();
        this.facing = in.readByte();
        // flags bit 0 makes it solid and always active, bit 1 invulnerable, bit 7 (128) active for
        // non-solid ones.
        this.solid = (this.flags & 1) != 0;
        this.invulnerable = (this.flags & 2) != 0;
        if (this.solid) {
            this.active = true;
        } else {
            this.active = (this.flags & 128) != 0;
        }

        // A respawn count above 0 keeps the actor inactive; a count of 0 or less is removed from
        // the table.
        if (Game.respawnTimers != null) {
            Integer count = (Integer) Game.respawnTimers.get(new Integer(this.typeCode));
            if (count != null) {
                if (count > 0) {
                    this.active = false;
                } else {
                    Game.respawnTimers.remove(new Integer(this.typeCode));
                }
            }
        }

        this.health = in.readShort();
        if (this.health == 0) {
            // A stored health of 0 becomes 240.
            this.health = 240;
        }

        this.tileX = in.readByte();
        this.tileY = in.readByte();
        // Tile to pixels with posY on the cell's bottom edge: tile (3, 4) with 16 pixel tiles
        // gives posX 48 and posY 80.
        this.posX = this.tileX * Game.tileWidth;
        this.posY = (this.tileY + 1) * Game.tileHeight;
        this.actionType = in.readByte();
        // Depends on Game.tileWidth already holding the map's tile width.
        this.setPackedRanges(in.readByte());
        this.bounds = new byte[4];
        in.read(this.bounds);
        byte pointCount = in.readByte();
        // Creating the Vector first keeps addPathPoint from seeding the current position, so the
        // path holds exactly the stored points.
        if (pointCount != 0) {
            this.path = new Vector();
        }

        int i;
        for (i = 0; i < pointCount; ++i) {
            short point = in.readShort();
            // Each point packs the column in the high byte and the row in the low byte.
            this.moveToTile((byte) (point >> 8), (byte) (point & 255));
        }

        // A single point gives nothing to walk, so the path is dropped.
        if (pointCount == 1) {
            this.path = null;
        }

        if (this.path != null) {
            // Equal first and last points mark a closed loop (0); otherwise the actor turns back
            // at each end (1).
            if (((Integer) this.path.elementAt(0)).intValue() == ((Integer) this.path.elementAt(this.path.size() - 1)).intValue()) {
                this.loopPath = 0;
            } else {
                this.loopPath = 1;
            }

            this.pathPos = 1;
            this.pathStep = 1;
        }

        // Each trigger is a byte followed by a short, stored as a pair.
        int triggerCount = in.readByte();
        this.triggers = new short[triggerCount][2];

        for (int j = 0; j < triggerCount; ++j) {
            this.triggers[j][0] = in.readByte();
            this.triggers[j][1] = in.readShort();
        }

    }

    /**
     * Reapplies flags bits 0, 1 and 7 and rewinds animFrame; unlike loadFromStream, bit 0 does not
     * force active and the respawn table is not consulted.
     */
    public void resetFlags() {
        this.solid = (this.flags & 1) != 0;
        this.active = (this.flags & 128) != 0;
        this.invulnerable = (this.flags & 2) != 0;
        this.animFrame = 0;
    }

    // High bits hold the sight range, low three bits the faction value, both in half tiles
    public void setPackedRanges(byte packed) {
        // packed is a signed byte, so >> 3 keeps its sign; 42 gives 5 and 2 half tiles, which with
        // 16 pixel tiles become sightRange 40 and faction 16.
        this.sightRange = (short) (packed >> 3);
        this.faction = (short) (packed & 7);
        this.sightRange = (short) (this.sightRange * Game.tileWidth / 2);
        this.faction = (short) (this.faction * Game.tileWidth / 2);
    }

    /**
     * Splits typeCode into the low 13 bits, the next 3 bits and the high 16 bits: 0x00052003 gives
     * 3, 1 and 5.
     */
    public short[] unpackCode() {
        return new short[]{(short) (this.typeCode & '\u1fff'), (short) ((this.typeCode & '\uffff') >> 13), (short) (this.typeCode >> 16)};
    }

    public void setSprite(PipImage sprite) {
        this.sprite = sprite;
        // Kind 1 sprites restart on restFrames; other kinds keep their table.
        if (this.kind == 1) {
            this.setAnimTable(Avatar.restFrames);
        }

    }

    public void setAnimTable(byte[][] table) {
        this.animTable = table;
        // Rewound because the old step may lie past the end of the new table's rows.
        this.animStep = 0;
    }

    public boolean isLocked() {
        // True only for kind 2 with the sign bit of typeCode set and faction 0; update then drains
        // its health.
        return this.kind == 2 ? (this.typeCode & Integer.MIN_VALUE) != 0 && this.faction == 0 : false;
    }

    /**
     * Plays an effect in 30-tick steps from startTime, one particleMap entry per step, drawing a
     * bar, then a dot rising 60 pixels for ticks 0 to 4, the grid spreading from a point 60 pixels
     * up for ticks 5 to 24, and the grid sinking and fading to gray for 25 to 29. Returns true
     * only when it runs past the last step and clears active.
     */
    public boolean drawParticles(Graphics g) {
        long elapsed = Game.animTick - this.startTime;
        int step = (int) (elapsed / 30L);
        int t = (int) (elapsed % 30L);
        // Before startTime the values are negative and nothing is drawn.
        if (t < 0 || step < 0)
            return false;
        if (step >= particleMap.length) {
            this.active = false;
            return true;
        }
        int barX = this.posX * Game.tileWidth - 2 - Game.cameraX;
        int barY = this.posY * Game.tileHeight - Game.cameraY;
        g.setColor(0);
        // The bar is a black 5 by 11 rectangle with a red 5 by 8 one over it, 2 pixels left of the
        // tile position.
        g.fillRect(barX, barY, 5, 11);
        g.setColor(0xFF0000);
        g.fillRect(barX, barY + 1, 5, 8);
        if (t < 5) {
            int cx = this.posX * Game.tileWidth - 1;
            // Over t 0 to 4 the dot's offset above start is 0, 22, 39, 51 and 58 pixels, fast
            // first and slowing near the top.
            int cy = this.easeOffset(this.posY * Game.tileHeight, 60L, t, 5L) - 1;
            g.setColor(0xFF0000);
            g.fillRect(cx - Game.cameraX, cy - Game.cameraY, 3, 3);
        } else {
            t -= 5;
            if (t < 20) {
                int cx = this.posX * Game.tileWidth;
                int cy = this.posY * Game.tileHeight - 60;
                long left = 20 - t;
                g.setColor(this.color);
                // Bit col maps to x offset (8 - col) * 6, so bit 0 lands 48 pixels right of center
                // and bit 15 42 left; rows run from 48 above to 42 below.
                for (int row = 0; row < 16; ++row) {
                    int dy = (row - 8) * 6;
                    int bit = 1;
                    for (int col = 0; col < 16; ++col) {
                        if ((bit & this.particleMap[step][row]) != 0) {
                            int dx = (8 - col) * 6;
                            // Offsets are scaled by 1 - left² / 400: at left 20 all points sit on
                            // the center, at left 10 they are three quarters out, at left 1 almost
                            // at their grid spots.
                            int px = cx + dx - (int) ((long) dx * (left * left) / 400L);
                            int py = cy + dy - (int) ((long) dy * (left * left) / 400L);
                            g.fillRect(px - Game.cameraX, py - Game.cameraY, 3, 3);
                        }
                        bit <<= 1;
                    }
                }
            } else {
                t -= 20;
                int cx = this.posX * Game.tileWidth;
                int cy = this.posY * Game.tileHeight - 60;
                // Gray gets weight t² out of 25, so over t 0 to 4 the color moves from this.color
                // to 16/25 gray while the grid sinks t pixels.
                g.setColor(this.blendColor(0x777777, this.color, t * t, 25));
                for (int row = 0; row < 16; ++row) {
                    int dy = (row - 8) * 6;
                    int bit = 1;
                    for (int col = 0; col < 16; ++col) {
                        if ((bit & this.particleMap[step][row]) != 0) {
                            int px = cx + (8 - col) * 6;
                            int py = cy + dy + t;
                            g.fillRect(px - Game.cameraX, py - Game.cameraY, 3, 3);
                        }
                        bit <<= 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mixes two 0xRRGGBB colors per channel as (a * t + b * (n - t)) / n; t of 0 or less returns
     * b, t of n or more returns a. With a 0x777777, b 0xFF0000, t 16, n 25, red is (119 * 16 + 255
     * * 9) / 25 = 167.
     */
    private int blendColor(int a, int b, int t, int n) {
        if (t <= 0) return b;
        if (n <= t) return a;
        int[] aParts = new int[]{a >> 16 & 0xFF, a >> 8 & 0xFF, a & 0xFF};
        int[] bParts = new int[]{b >> 16 & 0xFF, b >> 8 & 0xFF, b & 0xFF};
        for (int i = 0; i < 3; ++i) {
            aParts[i] *= t;
            bParts[i] *= n - t;
            bParts[i] = (bParts[i] + aParts[i]) / n & 0xFF;
        }
        return bParts[0] << 16 | bParts[1] << 8 | bParts[2];
    }

    /**
     * Quadratic ease-out from start to start - dist: returns end + dist * (dur - t)² / dur², which
     * is start at t 0 and start - dist at t equal to dur.
     */
    private int easeOffset(long start, long dist, long t, long dur) {
        long end = start - dist;
        long left = dur - t;
        return (int) (dist * left * left / (dur * dur) + end);
    }
}
