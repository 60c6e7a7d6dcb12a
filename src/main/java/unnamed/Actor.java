package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * typeCode of the actor whose name is drawn with a border.
     */
    public static int focusId;

    /**
     * Each row holds six statusIcons frame numbers. draw picks the row by weaponLevel and the
     * column by frame.
     */
    public static final byte[][] frameTable = {
        {6, 6, 6, 7, 7, 7}, {2, 2, 2, 3, 3, 3},
        {4, 4, 4, 5, 5, 5}, {0, 0, 0, 1, 1, 1},
    };

    public boolean invulnerable;
    public boolean hostile;
    public boolean active;
    public boolean awake;
    public byte kind;
    public boolean dirty;
    public boolean masked = false;
    public boolean dialogOpen;
    public byte direction;
    public byte facing;
    public byte flags;
    public byte spare;
    public byte iconIndex;
    public byte tileX, tileY;
    public int color;
    public String name = "";
    public String title = "";
    public String description = "";
    public String caption = null;
    public int typeCode;
    public int health;
    public int posX;
    public int posY;
    public short faction;
    public boolean placeholder;
    public boolean marked;
    public byte actionType;
    public byte state = 0;
    public short variant;
    public byte pathStep;
    public char glyph = '\0';
    public int weaponLevel;
    public byte frame;
    public byte speed = 1;
    public boolean solid;
    public byte animFrame = 0;
    public byte animStep = 0;
    public int homeX;
    public int homeY;
    public int targetX, targetY;
    public byte loopPath;
    public short sightRange;
    public int pathPos;
    public byte[] bounds;
    public Vector items;
    public short[][] triggers;
    public PipImage sprite;
    public short[][] particleMap;
    public Vector path;
    public byte[][] animTable;
    public long startTime;

    public Actor(byte var1) {
        this.kind = var1;
    }

    /**
     * Replaces an element that indexOf finds equal, keeping its place; otherwise appends.
     */
    public void addItem(PendingItem var1) {
        if (this.items == null) {
            this.items = new Vector();
        }

        int var2 = this.items.indexOf(var1);
        if (var2 != -1) {
            this.items.setElementAt(var1, var2);
        } else {
            this.items.addElement(var1);
        }
    }

    /**
     * Replaces an item with the same key in place; otherwise appends.
     */
    public PendingItem createItem(short var1, byte var2, String var3) {
        PendingItem var4 = new PendingItem(this.typeCode, var1, var2, var3);
        if (this.items == null) {
            this.items = new Vector();
        }

        boolean var5 = false;

        int var6;
        for (var6 = 0; var6 < this.items.size(); ++var6) {
            if (((PendingItem) this.items.elementAt(var6)).key == var4.key) {
                this.items.setElementAt(var4, var6);
                var5 = true;
                break;
            }
        }

        if (!var5) {
            this.items.addElement(var4);
        }

        return var4;
    }

    public PendingItem findItem(short var1) {
        for (int var2 = 0; this.items != null && var2 < this.items.size(); ++var2) {
            PendingItem var3 = (PendingItem) this.items.elementAt(var2);
            if (var3.key == var1) {
                return var3;
            }
        }

        return null;
    }

    public boolean hasSpecialItem() {
        if (this.items != null) {
            for (int var1 = 0; var1 < this.items.size(); ++var1) {
                switch (((PendingItem) this.items.elementAt(var1)).priority) {
                    case 2:
                    case 3:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * items must already exist. An unknown key leaves the list unchanged.
     */
    public void removeItem(short var1) {
        this.items.removeElement(this.findItem(var1));
    }

    /**
     * Hidden keys are dropped, then an exchange sort puts items in ascending comparePriority
     * order. Equal items may change order.
     */
    public PendingItem[] getSortedItems() {
        if (this.items == null) {
            this.items = new Vector();
        }

        Vector var1 = new Vector();

        int var2;
        for (var2 = 0; var2 < this.items.size(); ++var2) {
            PendingItem var3 = (PendingItem) this.items.elementAt(var2);
            if (!Util.isHiddenItem(var3.key)) {
                var1.addElement(var3);
            }
        }

        PendingItem[] var5 = new PendingItem[var1.size()];
        var1.copyInto(var5);

        for (var2 = 0; var2 < var5.length; ++var2) {
            for (int var7 = var2; var7 < var5.length; ++var7) {
                if (var5[var2].comparePriority(var5[var7]) > 0) {
                    PendingItem var4 = var5[var2];
                    var5[var2] = var5[var7];
                    var5[var7] = var4;
                }
            }
        }

        return var5;
    }

    public void draw(Graphics graph) {
        if (!this.active) return;

        int var2 = GameTask.lineStep;
        byte var3 = this.animFrame;
        int var4;
        int var5;
        int var6;
        if (this.kind == 1 || this.kind == 3) {
            var3 = this.animTable[this.direction][this.animStep];
            var4 = this.posY - Game.cameraY - this.sprite.getHeight(0);
            var5 = GameTask.fontHeightFont.stringWidth(this.name);
            var6 = this.posX - Game.cameraX - (var5 - this.sprite.getWidth(0)) / 2;
            // Mode 1 shows only the focused actor's name. A color of 0 falls back to yellow.
            if (Game.frameDelay != 1 || this.typeCode == focusId) {
                graph.setFont(GameTask.fontHeightFont);
                if (this.typeCode == focusId) {
                    Game.drawTextShadowed(graph, this.masked ? this.name + "*" : this.name, var6, var4, 36, 255, this.color == 0 ? 16776960 : this.color);
                } else {
                    Game.drawText(graph, this.masked ? this.name + "*" : this.name, var6, var4, 36, this.color == 0 ? 16776960 : this.color);
                }

                String nameBuff = "";
                if (Game.nameMode == 0) {
                    if (!this.title.equals("")) {
                        nameBuff = "<" + this.title + ">";
                    }
                } else if (Game.nameMode == 1) {
                    nameBuff = this.description;
                }

                // A second label line lifts the name. It also grows var2, which later lifts the
                // bubble icon above both lines.
                if (!nameBuff.equals("")) {
                    var2 += GameTask.lineStep;
                    var4 -= GameTask.lineStep - 2;
                    var6 = this.posX - Game.cameraX - (GameTask.fontHeightFont.stringWidth(nameBuff) - this.sprite.getWidth(0)) / 2;
                    Game.drawText(graph, nameBuff, var6, var4, 36, 16776960);
                }
            }

            if (this.flags == 1) {
                // Bobs the icon by 2 pixels, switching every 3 ticks.
                var4 = (int) ((long) var4 - ((long) GameTask.fontHeightFont.getHeight() + 6L) + Game.animTick / 3L % 2L * 2L);
                GameTask.drawButton(graph, (byte) 3, var6 + (var5 - 6) / 2, var4);
            }
        } else if (this.kind == 2) {
            short var15;
            // Types 11 and 12 (12 only with a non-base sprite) appear only within 50 pixels of the
            // player, since the squared distance is tested against 2500.
            if (this.actionType == 11 || this.actionType == 12 && !this.sprite.equals(Game.defaultNpcSets[0])) {
                var4 = Game.player.getX() + Game.player.getPartWidth() / 2;
                var15 = Game.player.getY();
                if ((var4 - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) * (var4 - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) + (var15 - (this.posY + 1) * Game.tileHeight) * (var15 - (this.posY + 1) * Game.tileHeight) < 2500) {
                    // The value runs 1 to 16. Brightening happens only on the first four of every
                    // 16 ticks, at 10 to 40.
                    var5 = (int) Game.animTick & 15;
                    var5 += 1;
                    if (this.actionType == 11) {
                        if (var5 < 5) {
                            Game.numberSet.setBrighten(10 * var5);
                        }

                        Game.numberSet.drawFrame(graph, this.health, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                    } else {
                        if (var5 < 5) {
                            this.sprite.setBrighten(10 * var5);
                        }

                        this.sprite.drawFrame(graph, var3, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                    }

                    graph.setFont(GameTask.fontHeightFont);
                    var6 = this.posX * Game.tileWidth - Game.cameraX;
                    int var7 = (this.posY + 1) * Game.tileHeight - Game.cameraY - Game.numberSet.getHeight(0);
                    int var8 = var6 - (GameTask.fontHeightFont.stringWidth(this.name) - Game.numberSet.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, var8, var7, 36, this.hostile ? 16711680 : '\uff00', 0);
                }
            } else if (this.actionType == 80) {
                this.drawParticles(graph);
            } else if (this.actionType != 12) {
                this.sprite.drawFrame(graph, var3, this.posX * Game.tileWidth - Game.cameraX, (this.posY + 1) * Game.tileHeight - Game.cameraY, 36);
                var4 = Game.player.getX() + Game.player.getPartWidth() / 2;
                var15 = Game.player.getY();
                byte var16 = 0;
                if ((var4 - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) * (var4 - (this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2)) + (var15 - (this.posY + 1) * Game.tileHeight) * (var15 - (this.posY + 1) * Game.tileHeight) < 2500) {
                    var16 = 1;
                    graph.setFont(GameTask.fontHeightFont);
                    var5 = this.posX * Game.tileWidth - Game.cameraX;
                    var6 = (this.posY + 1) * Game.tileHeight - Game.cameraY - this.sprite.getHeight(0);
                    int var17 = GameTask.fontHeightFont.stringWidth(this.name);
                    var5 -= (var17 - this.sprite.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, var5, var6, 36, this.hostile ? 16711680 : '\uff00', 0);
                }

                if (this.weaponLevel != -1) {
                    var3 = frameTable[this.weaponLevel][this.frame];
                    var5 = this.posX * Game.tileWidth + this.sprite.getWidth(0) / 2 - Game.cameraX;
                    var6 = (this.posY + 1) * Game.tileHeight - Game.cameraY - this.sprite.getHeight(0);
                    int var18 = 0;
                    // When the name shows, the icon is lifted by the label height.
                    if (var16 != 0) {
                        var18 = GameTask.bottomMargin;
                    }

                    Game.statusIcons.drawFrame(graph, var3, var5, var6 - var18 - 2, 33);
                }
            }
        }

        // Kind 1 draws only when awake and frameDelay is not 2. Kinds 0 and 3 always draw.
        if (this.kind == 1 && this.awake && Game.frameDelay != 2 || this.kind == 0 || this.kind == 3) {
            if (this.kind == 0) {
                this.sprite.setKey((byte) 0);
            } else {
                this.sprite.setKey(this.facing == -1 ? (byte) 0 : this.facing);
            }

            this.sprite.drawFrame(graph, var3, this.posX - Game.cameraX, this.posY - Game.cameraY, 36);
            if (this.kind == 0) {
                var4 = Game.player.getX() + Game.player.getPartWidth() / 2;
                var5 = Game.player.getY();
                if ((var4 - (this.posX + this.sprite.getWidth(0) / 2)) * (var4 - (this.posX + this.sprite.getWidth(0) / 2)) + (var5 - this.posY) * (var5 - this.posY) < 2500) {
                    graph.setFont(GameTask.fontHeightFont);
                    var6 = this.posX - Game.cameraX;
                    int var9 = this.posY - Game.cameraY - this.sprite.getHeight(0);
                    int var10 = GameTask.fontHeightFont.stringWidth(this.name);
                    var6 -= (var10 - this.sprite.getWidth(0)) / 2;
                    Game.drawTextShadowed(graph, this.name, var6, var9, 36, levelColor(this.facing - Game.player.baseLevel), 0);
                }
            }

            int[] var14;
            if (this.iconIndex != -1 && this.kind == 1 && (var14 = GameTask.getChoiceIndices(this.iconIndex)) != null) {
                Game.arrowSet.drawFrame(graph, var14[(int) (Game.animTick / 3L % 2L)], this.posX - Game.cameraX + this.sprite.getWidth(var3) / 2, this.posY - Game.cameraY - this.sprite.getHeight(var3) - var2, 33);
            }

            if (this.kind == 1 && this.marked) {
                Game.badgeSprite.drawFrame(graph, 8, this.posX - Game.cameraX - Game.badgeSprite.getHeight(8), this.posY - Game.cameraY - this.sprite.getHeight(var3), 20);
            }
        }

    }

    /**
     * Yellow at a difference of 0. Above zero, green drops 25 per level, so the color turns
     * redder; below zero, red drops the same way. A difference of 2 gives 0xFFCD00, and 11 or more
     * gives pure red.
     */
    public static int levelColor(int var0) {
        int var1 = 255;
        int var2 = 255;
        int var3 = 0;
        if (var0 > 0) {
            var2 = 255 - var0 * 25;
            if (var2 < 0) {
                var2 = 0;
            }
        }

        if (var0 < 0) {
            var1 = 255 + var0 * 25;
            if (var1 < 0) {
                var1 = 0;
            }
        }

        return var1 << 16 | var2 << 8 | var3;
    }

    private int maxItemType() {
        byte var1 = -1;

        for (int var2 = 0; this.items != null && var2 < this.items.size(); ++var2) {
            PendingItem var3 = (PendingItem) this.items.elementAt(var2);
            if (var3.priority > var1) {
                var1 = var3.priority;
            }
        }

        return var1;
    }

    public void update(long var1, Game var3) {
        // Kind 1 actors only update while their faction equals Game.activeFaction.
        if (!this.active || this.kind == 1 && this.faction != Game.noneId) return;

        if (this.kind == 0) {
            if (Game.animTick % 3L == 0L) {
                ++this.animFrame;
            }

            int var4 = this.sprite.getFrameCount();
            if (this.animFrame >= var4) {
                this.animFrame = 0;
            }
        } else if (this.kind == 2) {
            if (Game.animTick % 3L == 0L) {
                ++this.animFrame;
            }

            int var5 = this.sprite.getFrameCount();
            if (this.animFrame >= var5) {
                this.animFrame = 0;
            }

            // Follows the highest item priority, or -1 with no items.
            this.weaponLevel = this.maxItemType();
            if (this.weaponLevel != -1) {
                ++this.frame;
                if (this.frame >= frameTable[this.weaponLevel].length) {
                    this.frame = 0;
                }
            }

            // Locked objects lose at least 75 health per update, or the elapsed time when that is
            // larger. They switch off only once health is below zero, so exactly 0 stays active.
            if (this.isLocked() && this.actionType != 80) {
                if (var1 < 75L) {
                    var1 = 75L;
                }

                this.health = (int) ((long) this.health - var1);
                if (this.health < 0) {
                    this.active = false;
                }
            }
        } else {
            // Tile coordinates are -1 when tileWidth was 0 at load time; they are filled in here.
            if (this.tileX == -1 || this.tileY == -1) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            }

            if (this.kind != 1 && this.path == null) {
                this.animStep = 0;
            } else {
                ++this.animStep;
                if (this.animStep >= this.animTable[this.direction].length) {
                    this.animStep = 0;
                }
            }
        }

        int var4 = Game.player.getCenterX();
        int var5 = Game.player.getTopY();
        int var7 = var4 - this.posX;
        int var8 = var5 - this.posY;
        int var9 = var7 * var7 + var8 * var8;
        // Starts the chase (state 1) when all of the following hold: the player is inside bounds
        // and within sightRange, nothing is targeted, input is free, the game mode is ready and no
        // assets are loading. var9 is measured from posX, the left edge. Home is the
        // bottom-center, so it can be restored exactly.
        if (this.kind == 0 && Game.player.targetId == -1 && this.isInBounds(var4, var5) && this.sightRange > 0 && var9 < this.sightRange * this.sightRange && this.state == 0 && !Game.keysLocked && (Game.gameMode != 1 || Game.gameModeReady) && !AssetLoader.hasWork()) {
            this.state = 1;
            this.homeX = this.posX + this.getWidth() / 2;
            this.homeY = this.posY;
            this.speed = 3;
        }

        switch (this.state) {
            case 0:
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
                // Leaving bounds, locked input or pending loading sends the actor home (state 2).
                if (!this.isInBounds(var4, var5) || Game.keysLocked || AssetLoader.hasWork()) {
                    this.state = 2;
                    break;
                }

                this.moveToward(var4, var5);
                // An open dialog snaps the actor home at once, at normal speed.
                if (Game.activeDialog >= 0) {
                    this.state = 0;
                    this.posX = this.homeX - this.getWidth() / 2;
                    this.posY = this.homeY;
                    this.speed = 1;
                } else if (var9 <= this.faction * this.faction) {
                    try {
                        ScreenTask.showCharacter(this.weaponLevel);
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
                this.speed = 1;
                // Home is reached only on an exact match, which moveToward's clamping allows.
                if (this.posX + this.getWidth() / 2 == this.homeX && this.posY == this.homeY) {
                    this.state = 0;
                }
        }
    }

    /**
     * bounds are in tiles as {x, y, width, height}, and all four zero means no limit. With {2, 3,
     * 4, 1}, columns 2 to 5 of row 3 are inside.
     */
    public boolean isInBounds(int var1, int var2) {
        int var3 = var1 / Game.tileWidth;
        int var4 = var2 / Game.tileHeight;
        if (this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0 && this.bounds[3] == 0) {
            return true;
        } else {
            return var3 >= this.bounds[0] && var3 < this.bounds[0] + this.bounds[2] && var4 >= this.bounds[1] && var4 < this.bounds[1] + this.bounds[3];
        }
    }

    /**
     * Directions 0 and 1 shift y down or up by half the height. Directions 2 and 3 shift x right
     * or left by the width plus 2.
     */
    public int[] getAttachPoint() {
        int[] var1 = new int[]{this.posX + this.getWidth() / 2, this.posY};
        switch (this.direction) {
            case 0:
                var1[1] += this.getHeight() / 2;
                break;
            case 1:
                var1[1] -= this.getHeight() / 2;
                break;
            case 2:
                var1[0] += this.getWidth() + 2;
                break;
            case 3:
                var1[0] -= this.getWidth() + 2;
        }

        return var1;
    }

    public short getWidth() {
        return (short) this.sprite.getWidth(this.animFrame);
    }

    public short getHeight() {
        return (short) this.sprite.getHeight(this.animFrame);
    }

    /**
     * Kind 2 positions are tiles and become pixels first. A frame whose fourth extra is non-zero
     * supplies its own box; otherwise the box is the sprite width by one tile height.
     */
    public int[] getDrawRect() {
        int var1 = this.posX;
        int var2 = this.posY;
        if (this.kind == 2) {
            var1 = this.posX * Game.tileWidth;
            var2 = this.posY * Game.tileHeight;
        }

        int var3;
        int var4;
        short var5;
        short var6;
        if (this.sprite.getFrameExtras(this.animFrame)[3] != 0) {
            short[] var7 = this.sprite.getFrameExtras(this.animFrame);
            var3 = var1 + var7[0];
            var4 = var2 - this.sprite.getHeight(this.animFrame) + var7[1];
            var5 = var7[2];
            var6 = var7[3];
        } else {
            var3 = var1;
            var4 = var2;
            var5 = this.getWidth();
            var6 = Game.tileHeight;
        }

        return new int[]{var3, var4, var5, var6};
    }

    public void moveBy(int var1, int var2) {
        this.posX += var1;
        this.posY += var2;
        this.tileX = (byte) (this.posX / Game.tileWidth);
        this.tileY = (byte) (this.posY / Game.tileHeight);
    }

    /**
     * Stored points hold the sprite's left x, so half the width is added before comparing with the
     * center. Returns 1 on reaching the end, 0 on coming back to the start and 2 otherwise.
     */
    private byte stepPath() {
        byte var1 = 0;
        var1 = 2;
        int var2 = this.posX + this.sprite.getWidth(0) / 2;
        int var3 = this.posY;
        int var4 = (Integer) (Integer) this.path.elementAt(this.pathPos);
        int var5 = (var4 >> 16) + this.sprite.getWidth(0) / 2;
        int var6 = var4 & '\uffff';
        // Only an exact match advances pathPos.
        if (var5 - var2 == 0 && var6 - var3 == 0) {
            this.pathPos += this.pathStep;
            if (this.pathPos == this.path.size()) {
                var1 = 1;
                if (this.kind == 0) {
                    // loopPath 0 means the first point equals the last, so the walk restarts at
                    // index 1 and does not repeat the shared point. Otherwise the walk reverses:
                    // pathPos equals size here, so minus 2 lands on the point before the last.
                    if (this.loopPath == 0) {
                        this.pathPos = 1;
                    } else {
                        this.pathPos -= 2;
                        this.pathStep = -1;
                    }
                } else {
                    // Actors other than kind 0 follow a path once, then drop it.
                    this.path = null;
                    if (this.kind != 3) {
                        this.setAnimTable(Avatar.restFrames);
                        this.animFrame = 0;
                    } else if (this.sprite != Game.defaultNpcSets[5]) {
                        this.animStep = 0;
                    }
                }
            } else if (this.pathPos == -1) {
                var1 = 0;
                if (this.loopPath == 1) {
                    this.pathPos = 1;
                    this.pathStep = 1;
                }
            }
        } else {
            this.moveToward(var5, var6);
        }

        return var1;
    }

    public void moveToTile(byte var1, byte var2) {
        this.addPathPoint((short) (var1 * Game.tileWidth), (short) (var2 * Game.tileHeight), false);
    }

    // Path points are packed as x << 16 | y
    public void addPathPoint(short var1, short var2, boolean var3) {
        // The first point added seeds the path with the current position, and walking starts at
        // index 1. y is OR-ed into the low half, so a negative y would overwrite the x bits.
        // stepPath reads x back with an arithmetic shift and y with a 16-bit mask.
        if (this.path == null) {
            this.path = new Vector();
            this.path.addElement(new Integer(this.posX << 16 | this.posY));
            this.pathPos = 1;
            this.pathStep = 1;
        }

        this.path.addElement(new Integer(var1 << 16 | var2));
        // With trimming on, only the newest three points are kept.
        if (var3 && this.path.size() > 3) {
            this.path.removeElementAt(0);
        }

    }

    /**
     * Steps the sprite's bottom-center toward (x, y) by at most the kind's speed: 5 for kind 1, 3
     * for kind 3, the speed field otherwise. The shorter axis is scaled in fixed point (x10000) so
     * the step follows the line. With dx 30, dy 10 and speed 5 the step is (5, 1), since 10 *
     * (50000 / 30) / 10000 = 1.
     */
    public boolean moveToward(int var1, int var2) {
        int var3 = this.posX + this.sprite.getWidth(0) / 2;
        int var4 = this.posY;
        int var5 = 5;
        if (this.kind == 1) {
            var5 = 5;
        } else if (this.kind == 3) {
            var5 = 3;
        } else {
            var5 = this.speed;
        }

        int var6 = var5;
        int var7 = Math.abs(var1 - var3);
        int var8 = Math.abs(var2 - var4);
        if (var7 >= var8 && var7 != 0) {
            var6 = var8 * (var5 * 10000 / Math.abs(var7)) / 10000;
        }

        if (var7 < var8 && var8 != 0) {
            var5 = var7 * (var6 * 10000 / Math.abs(var8)) / 10000;
        }

        // Clamping to the remaining distance makes the actor land exactly on the target. The
        // exact-equality checks in stepPath and in the return-home state rely on this.
        if (Math.abs(var7) < var5) {
            var5 = Math.abs(var7);
        }

        if (Math.abs(var8) < var6) {
            var6 = Math.abs(var8);
        }

        if (var1 - var3 < 0) {
            var5 = -var5;
        }

        if (var2 - var4 < 0) {
            var6 = -var6;
        }

        this.moveBy(var5, var6);
        // Direction codes are 3 right, 2 left, 1 down and 0 up. A tie between the axes picks the
        // vertical one, and the direction stays the same when already at the target. Changing
        // direction restarts the frame.
        if (this.kind == 1 || this.kind == 3) {
            byte var9 = this.direction;
            int var10 = var1 - var3;
            int var11 = var2 - var4;
            if (Math.abs(var10) > Math.abs(var11)) {
                if (var10 > 0) {
                    var9 = 3;
                } else if (var10 < 0) {
                    var9 = 2;
                }
            } else if (var11 > 0) {
                var9 = 1;
            } else if (var11 < 0) {
                var9 = 0;
            }

            if (var9 != this.direction) {
                this.direction = var9;
                this.animFrame = 0;
            }
        }

        // True only when no movement was made, that is, the actor was already at the target.
        return var5 == 0 && var6 == 0;
    }

    public void load(Object var1) throws IOException {
        if (this.kind == 0) {
            this.loadFromStream((DataInputStream) var1);
        } else {
            this.loadFromReader((PacketBuffer) var1);
        }

    }

    public void setFacing(byte var1) {
        if (var1 != this.facing) {
            this.facing = var1;
            if (this.sprite != null) {
                this.sprite.setKey(var1 == -1 ? (byte) 0 : var1);
            }
        }

    }

    /**
     * Only with var2 set are faction, position and path taken over; in that case the direction
     * resets to 1.
     */
    public void copyFrom(Actor var1, boolean var2) throws IOException {
        this.awake = true;
        this.kind = var1.kind;
        this.typeCode = var1.typeCode;
        this.name = var1.name;
        this.variant = var1.variant;
        this.color = var1.color;
        this.iconIndex = var1.iconIndex;
        this.marked = var1.marked;
        byte var3 = var1.facing;
        this.setFacing(var3);
        if (this.kind == 1) {
            this.setAnimTable(Avatar.restFrames);
            if (var3 == -1) {
                this.sprite = Game.defaultNpcSets[4];
            } else {
                // A variant outside 0 to 1 uses sprite 0.
                this.sprite = Game.genderSets[this.variant < 0 || this.variant >= 2 ? 0 : this.variant];
            }
        } else if (this.sprite == null) {
            this.sprite = Game.defaultNpcSets[5];
            this.setAnimTable(Avatar.idleFrames);
        }

        this.health = var1.health;
        if (var2) {
            this.faction = var1.faction;
            this.posX = var1.posX;
            this.posY = var1.posY;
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

        this.flags = var1.flags;
        this.title = var1.title;
        this.description = var1.description;
        this.actionType = var1.actionType;
        this.active = true;
    }

    public void upgradeWeapon(byte var1) {
        if (this.weaponLevel < var1) {
            this.weaponLevel = var1;
            this.frame = 0;
        }

    }

    public void resetWeapon() {
        this.weaponLevel = -1;
        this.frame = 0;
    }

    /**
     * Layout: typeCode int, kind byte, an int with a presence flag in its high half and faction in
     * its low half, then an int packing posX and posY as unsigned 16-bit halves.
     */
    public void loadFromReader(PacketBuffer var1) throws IOException {
        this.placeholder = false;
        int var2 = var1.readInt();
        this.typeCode = var2;
        this.kind = var1.readByte();
        var2 = var1.readInt();
        this.faction = (short) (var2 & '\uffff');
        int var3 = var2 >> 16 & '\uffff';
        var2 = var1.readInt();
        this.posX = var2 >> 16 & '\uffff';
        this.posY = var2 & '\uffff';
        this.marked = var1.readBoolean();
        // A negative faction carries no icon or facing bytes.
        if (this.faction >= 0) {
            this.iconIndex = var1.readByte();
            this.facing = var1.readByte();
        }

        // A full record follows only with the flag set and a non-negative faction. Otherwise a
        // placeholder is built, but only when no actor with this typeCode exists yet.
        if (var3 != 0 && this.faction >= 0) {
            this.placeholder = true;
            this.name = var1.readString();
            this.variant = (short) (var1.readByte() & 255);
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

            this.health = var1.readShort();
            // With tileWidth 0 no tile can be computed. -1 lets update fill it in later.
            if (Game.tileWidth != 0) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / Game.tileWidth);
                this.tileY = (byte) (this.posY / Game.tileHeight);
            } else {
                this.tileX = -1;
                this.tileY = -1;
            }

            this.flags = var1.readByte();
            this.title = var1.readString();
            this.actionType = var1.readByte();
            this.direction = 1;
            this.active = true;
            this.path = null;
            var1.readByte();
            String var4 = "";

            // These trailing fields are optional; when reading fails, the previous values stay.
            try {
                this.description = var1.readString();
                this.color = var1.readInt();
            } catch (Exception var5) {
            }
        } else if (Game.findActor(this.typeCode) == null) {
            this.placeholder = true;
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

    public void loadFromStream(DataInputStream var1) throws IOException {
        this.typeCode = var1.readInt();
        this.variant = var1.readShort();
        this.flags = var1.readByte();
        this.name = var1.readUTF();
        this.facing = var1.readByte();
        // Flag bit 1 means solid and always active, bit 2 invulnerable, bit 128 active.
        this.solid = (this.flags & 1) != 0;
        this.invulnerable = (this.flags & 2) != 0;
        if (this.solid) {
            this.active = true;
        } else {
            this.active = (this.flags & 128) != 0;
        }

        // A positive count keeps the object inactive. A zero or negative entry is removed instead.
        if (Game.entryById != null) {
            Integer var4 = (Integer) Game.entryById.get(new Integer(this.typeCode));
            if (var4 != null) {
                if (var4 > 0) {
                    this.active = false;
                } else {
                    Game.entryById.remove(new Integer(this.typeCode));
                }
            }
        }

        this.health = var1.readShort();
        // A stored health of 0 becomes 240.
        if (this.health == 0) {
            this.health = 240;
        }

        this.tileX = var1.readByte();
        this.tileY = var1.readByte();
        // posY is the bottom edge of the tile, matching the bottom-left anchor (36) used by
        // drawFrame.
        this.posX = this.tileX * Game.tileWidth;
        this.posY = (this.tileY + 1) * Game.tileHeight;
        this.actionType = var1.readByte();
        this.setPackedSize(var1.readByte());
        this.bounds = new byte[4];
        var1.read(this.bounds);
        // Each path entry is a short with tile x in the high byte and tile y in the low byte.
        // Because path already exists when moveToTile runs, addPathPoint does not seed it with the
        // current position, so only the listed points are walked.
        byte var2 = var1.readByte();
        if (var2 != 0) {
            this.path = new Vector();
        }

        int var3;
        for (var3 = 0; var3 < var2; ++var3) {
            short var5 = var1.readShort();
            this.moveToTile((byte) (var5 >> 8), (byte) (var5 & 255));
        }

        // A single point gives nothing to walk between, so the path is dropped.
        if (var2 == 1) {
            this.path = null;
        }

        if (this.path != null) {
            // Equal first and last points mark a closed loop (loopPath 0). Otherwise the actor
            // walks back and forth.
            if (((Integer) this.path.elementAt(0)).intValue() == ((Integer) this.path.elementAt(this.path.size() - 1)).intValue()) {
                this.loopPath = 0;
            } else {
                this.loopPath = 1;
            }

            this.pathPos = 1;
            this.pathStep = 1;
        }

        var3 = var1.readByte();
        this.triggers = new short[var3][2];

        for (int var6 = 0; var6 < var3; ++var6) {
            this.triggers[var6][0] = var1.readByte();
            this.triggers[var6][1] = var1.readShort();
        }

    }

    /**
     * Unlike loadFromStream, the solid bit does not force active here.
     */
    public void resetFlags() {
        this.solid = (this.flags & 1) != 0;
        this.active = (this.flags & 128) != 0;
        this.invulnerable = (this.flags & 2) != 0;
        this.animFrame = 0;
    }

    // High bits hold the sight range, low three bits the faction value, both in half tiles
    public void setPackedSize(byte var1) {
        // For example, byte 43 splits into 5 and 3; with tileWidth 16 that gives sightRange 40 and
        // faction 24 pixels. The signed shift keeps negative bytes negative, and a sightRange of 0
        // or less disables the chase in update.
        this.sightRange = (short) (byte) (var1 >> 3);
        this.faction = (short) (byte) (var1 & 7);
        this.sightRange = (short) (this.sightRange * Game.tileWidth / 2);
        this.faction = (short) (this.faction * Game.tileWidth / 2);
    }

    public short[] unpackCode() {
        // Splits typeCode into its low 13 bits, the next 3 bits and the signed high 16 bits. For
        // example, 0x00052005 gives {5, 1, 5}.
        return new short[]{(short) (this.typeCode & '\u1fff'), (short) ((this.typeCode & '\uffff') >> 13), (short) (this.typeCode >> 16)};
    }

    public void setSprite(PipImage sprite) {
        this.sprite = sprite;
        if (this.kind == 1) {
            this.setAnimTable(Avatar.restFrames);
        }

    }

    public void setAnimTable(byte[][] table) {
        this.animTable = table;
        this.animStep = 0;
    }

    public boolean isLocked() {
        // Only kind 2 can be locked; it needs the sign bit of typeCode set and faction 0.
        return this.kind == 2 ? (this.typeCode & Integer.MIN_VALUE) != 0 && this.faction == 0 : false;
    }

    /**
     * The effect advances one particleMap entry every 30 ticks. After the last entry the actor
     * switches off and true is returned. Ticks before startTime draw nothing.
     */
    public boolean drawParticles(Graphics g) {
        long var2 = Game.animTick - this.startTime;
        int var4 = (int) (var2 / 30L);
        int var5 = (int) (var2 % 30L);
        if (var5 < 0 || var4 < 0)
            return false;
        if (var4 >= particleMap.length) {
            this.active = false;
            return true;
        }
        int var6 = this.posX * Game.tileWidth - 2 - Game.cameraX;
        int var7 = this.posY * Game.tileHeight - Game.cameraY;
        g.setColor(0);
        g.fillRect(var6, var7, 5, 11);
        g.setColor(0xFF0000);
        g.fillRect(var6, var7 + 1, 5, 8);
        // Ticks 0 to 4: a 3-pixel dot rises 60 pixels, eased by easeOffset.
        if (var5 < 5) {
            int var8 = this.posX * Game.tileWidth - 1;
            int var9 = this.easeOffset(this.posY * Game.tileHeight, 60L, var5, 5L) - 1;
            g.setColor(0xFF0000);
            g.fillRect(var8 - Game.cameraX, var9 - Game.cameraY, 3, 3);
        } else {
            var5 -= 5;
            // Ticks 5 to 24: the shape spreads out from a point 60 pixels above. Each offset is
            // cut by (20 - t)^2 / 400, so at t 0 every dot is at the center and at t 19 it sits at
            // 399/400 of its place.
            if (var5 < 20) {
                int var8 = this.posX * Game.tileWidth;
                int var9 = this.posY * Game.tileHeight - 60;
                long var10 = (long) (20 - var5);
                g.setColor(this.color);
                // Each row is a 16-bit mask. Bit 0 sits 48 pixels right of center and bit 15 sits
                // 42 pixels left. Rows step down 6 pixels, starting 48 pixels above.
                for (int var12 = 0; var12 < 16; ++var12) {
                    int var13 = (var12 - 8) * 6;
                    int var14 = 1;
                    for (int var15 = 0; var15 < 16; ++var15) {
                        if ((var14 & this.particleMap[var4][var12]) != 0) {
                            int var16 = (8 - var15) * 6;
                            int var17 = var8 + var16 - (int) ((long) var16 * (var10 * var10) / 400L);
                            int var18 = var9 + var13 - (int) ((long) var13 * (var10 * var10) / 400L);
                            g.fillRect(var17 - Game.cameraX, var18 - Game.cameraY, 3, 3);
                        }
                        var14 <<= 1;
                    }
                }
            } else {
                // Ticks 25 to 29: the shape drifts down one pixel per tick while fading toward
                // gray 0x777777 by t*t/25.
                var5 -= 20;
                int var8 = this.posX * Game.tileWidth;
                int var9 = this.posY * Game.tileHeight - 60;
                g.setColor(this.blendColor(0x777777, this.color, var5 * var5, 25));
                for (int var10 = 0; var10 < 16; ++var10) {
                    int var12 = (var10 - 8) * 6;
                    int var13 = 1;
                    for (int var14 = 0; var14 < 16; ++var14) {
                        if ((var13 & this.particleMap[var4][var10]) != 0) {
                            int var15 = var8 + (8 - var14) * 6;
                            int var16 = var9 + var12 + var5;
                            g.fillRect(var15 - Game.cameraX, var16 - Game.cameraY, 3, 3);
                        }
                        var13 <<= 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mixes each channel as (a*t + b*(n - t)) / n. t of 0 or less returns b; t of n or more
     * returns a.
     */
    private int blendColor(int var1, int var2, int var3, int var4) {
        if (var3 <= 0) return var2;
        if (var4 <= var3) return var1;
        int[] var5 = new int[]{var1 >> 16 & 0xFF, var1 >> 8 & 0xFF, var1 & 0xFF};
        int[] var6 = new int[]{var2 >> 16 & 0xFF, var2 >> 8 & 0xFF, var2 & 0xFF};
        for (int var7 = 0; var7 < 3; ++var7) {
            var5[var7] *= var3;
            var6[var7] *= var4 - var3;
            var6[var7] = (var6[var7] + var5[var7]) / var4 & 0xFF;
        }
        return var6[0] << 16 | var6[1] << 8 | var6[2];
    }

    /**
     * Eases out from start to start - dist over dur ticks. With dist 60 and dur 5, t 1 gives start
     * - 22 and t 5 gives start - 60.
     */
    private int easeOffset(long var1, long var3, long var5, long var7) {
        long var9 = var1 - var3;
        long var11 = var7 - var5;
        return (int) (var3 * var11 * var11 / (var7 * var7) + var9);
    }
}
