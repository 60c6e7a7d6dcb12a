/*
 * Runs one turn-based battle screen as a state machine. update advances it once per frame through
 * the command menu, action checks, target selection and running the action, and paint draws the
 * units, menus and effects. paint also drives STATE_ANIMATE, so the battle only moves on while
 * frames are painted. In battleRound 0 a round is resolved locally: processUnits fills
 * resultQueue, advanceTurn moves one result at a time into effects, and paint plays them. In later
 * rounds the choice is sent with Game.sendMessage and STATE_SHORT_WAIT waits for the player's
 * turnDone. init must run before update or paint, because it creates the unit vectors; the static
 * cooldowns array is shared by the skill list, the item list and the turn logic.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * autoBattle, selectedPos, cooldowns and unitsDirty are static, so their values are shared by
 * every instance and kept from one battle to the next; init resets only autoBattle.
 */
public class SkillMenu {

    /**
     * Chooses command 66 instead of 51 in STATE_RUN_ACTION and encodes enemy targets by unitId
     * instead of slot. Enemy turn markers are drawn only while it is set. init turns it off.
     */
    public static boolean autoBattle = false;

    /**
     * STATE_IDLE puts these labels into menuLabels in menu-position order, and update finds the
     * pressed button by comparing the selected label with equals against these constants, so each
     * must stay a distinct string.
     */
    private static final String BUTTON_LABEL_VIEW = "\u0427\u0430";
    private static final String BUTTON_LABEL_BATTLES = "\u0411\u043e\u0435\u0432\u044b\u0435";
    private static final String BUTTON_LABEL_ESCAPE = "Escape";
    private static final String BUTTON_LABEL_SKILL = "\u0422\u0435\u0445\u043d\u043e\u043b\u043e\u0433\u0438\u044f";
    private static final String BUTTON_LABEL_ITEM = "\u041c\u0435\u0434\u0438\u0446\u0438\u043d\u0430";

    /**
     * Cursor into allyUnits or enemyUnits, depending on the selection state. In STATE_COMBO_SELECT
     * it is a combined index: 0 to enemy count - 1 are enemies and the rest are allies. The codes
     * -101 and -102 mark an action on a whole side with no single target unit.
     */
    public static int selectedPos = 0;

    /**
     * Counters per cooldown group, indexed by the group numbers in skill and item byte arrays.
     * They are allocated with Avatar.cooldownGroupCount entries the first time a skill or item list is
     * loaded. cooldownReady and addCooldowns need them allocated whenever they get a non-null
     * array.
     */
    public static short[] cooldowns;

    /**
     * While false, paint rebuilds and re-sorts allUnits on every frame. STATE_RUN_ACTION sets it,
     * after which allUnits is rebuilt only when it is null or shorter than the two unit lists
     * together.
     */
    public static boolean unitsDirty = false;

    /**
     * Frame counter compared with each Effect.startFrame to start it. advanceTurn sets it to 0 for
     * each new result, and paint adds 1 per painted frame in STATE_ANIMATE.
     */
    public int effectFrame;
    /**
     * 0 while the battle goes on, otherwise 1, 2 or 3 as defined by computeBattleResult. In
     * battleRound 0 STATE_NEXT_RESULT computes it; in later rounds that state reads the value
     * already held.
     */
    public byte battleResult;
    /**
     * setState copies the old value into previousState before changing it, and restoreState
     * returns to previousState. Several branches overwrite previousState right after setState so
     * that a message returns somewhere other than the state it interrupted.
     */
    public int state;
    public int previousState;
    /**
     * The skill list uses the literal state 6 and result playback uses 5. paint and update test
     * the same numbers, so any new state must avoid these values.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_COMMAND_MENU = 1;
    public static final byte STATE_CHECK_ACTION = 2;
    public static final byte STATE_RUN_ACTION = 3;
    public static final byte STATE_ANIMATE = 4;
    public static final byte STATE_NEXT_RESULT = 5;
    public static final byte STATE_ITEM_LIST = 7;
    public static final byte STATE_SHORT_WAIT = 10;
    public static final byte STATE_MESSAGE = 111;
    /**
     * The three target-picking states differ in list and liveness rule: ALLY picks live allies,
     * ANY_ALLY accepts dead ones, and ENEMY picks live enemies. paint re-checks the cursor with
     * these rules on every frame.
     */
    private static final byte STATE_SELECT_ALLY = 11;
    private static final byte STATE_SELECT_ANY_ALLY = 12;
    private static final byte STATE_SELECT_ENEMY = 14;
    private static final byte STATE_COMBO_SELECT = 17;
    /**
     * Position in the cross-shaped command menu: 0 centre, 1 above, 2 below, 3 left, 4 right. It
     * matches the order of menuLabels and the drawing in drawCommandButtons.
     */
    public int menuSelection;
    /**
     * 1 is fight, 3 escape, 4 use item, and 100 plus a skill list row is a skill. Row 2 of the
     * skill list becomes 102, and skillRows[2] then gives the row in the player's skillGrid.
     */
    public int actionIndex;

    /**
     * paint wraps it to the screen width for STATE_MESSAGE. restoreState empties it when leaving
     * that state.
     */
    public String statusMessage;

    /**
     * Row in the item list. loadItemList resets it to 0 when it falls outside the newly built
     * list, and the up and down keys wrap it.
     */
    public int listIndex;
    /**
     * Bitmask of LOCK_* values; a set bit stops its button from being chosen or moved onto. init
     * replaces it with LOCK_SKILL when no skill is listable. drawCommandButtons adds further locks
     * only to what it draws, not to this field.
     */
    public int menuFlags = 0;
    /**
     * 1 selects from allies and 2 from enemies. It is passed with every setTarget and setSelection
     * call, and setSelection also copies it into Game.player.targetKind.
     */
    public int targetKind;

    /**
     * Indexed by menuSelection, so entry 0 is the centre button, 1 above, 2 below, 3 left and 4
     * right.
     */
    public String[] menuLabels;

    /**
     * skillNames, skillRows and listColors are parallel arrays of equal length, rebuilt together
     * by loadSkillList. A listColors entry stays 0 for a ready row and becomes 0x616657 for a
     * cooling one.
     */
    public String[] skillNames;
    public int[] skillRows;
    public int[] listColors;
    /**
     * Parallel to each other: itemListIndices[k] is the position in Game.player.primaryItems of
     * the item shown as itemListNames[k]. loadItemList replaces listColors with an array of the
     * same length.
     */
    public String[] itemListNames;
    public int[] itemListIndices;

    /**
     * Effects for the result being played. An effect becomes running (state 1) when effectFrame
     * reaches its startFrame and finished (state 2) once update returns false; paint then removes
     * it.
     */
    public Vector effects = new Vector();

    /**
     * All allies followed by all enemies, sorted by screenY in paint. Units higher on the screen
     * are drawn first, so lower units are painted over them.
     */
    public Combatant[] allUnits;
    /**
     * update casts every ally to Avatar and every enemy to AvatarSprite, so only those types may
     * be added.
     */
    public Vector allyUnits;
    public Vector enemyUnits;

    /**
     * 0 means the round is resolved locally by processUnits; any larger value sends the choice
     * with Game.sendMessage and waits. While it is 0, update sets each enemy's unitId to its index
     * on every frame.
     */
    public int battleRound;
    /**
     * Starts at 1 in init, goes up by one in advanceTurn each time the result queue is empty, and
     * is sent with each command.
     */
    public short turnCounter;

    /**
     * Button locks by menu position: LOCK_VIEW position 1, LOCK_FIGHT position 0, LOCK_ESCAPE position 2,
     * LOCK_SKILL position 3, LOCK_ITEM position 4.
     */
    private static final int LOCK_VIEW = 1;
    /**
     * Bits may be combined; drawCommandButtons ORs several of them into a local mask.
     */
    private static final int LOCK_FIGHT = 2;
    private static final int LOCK_ESCAPE = 4;
    private static final int LOCK_SKILL = 8;
    private static final int LOCK_ITEM = 16;

    /**
     * Becomes true once more than 1000 of Game.elapsedTime() has accumulated on a list without
     * input, and then shows the description of the highlighted entry. Every key that moves in or
     * leaves the list resets it together with idleTime.
     */
    public boolean showDescription = false;

    /**
     * Accumulator for the showDescription delay; it changes at run time.
     */
    public int idleTime = 0;

    /**
     * comboStep is -1 when unused, 0 while picking a unit, and 1 or more while paging through
     * that unit's entries. entryIndex runs over entryCount entries and wraps.
     */
    private int entryIndex = 0;
    private int entryCount = 0;
    private int comboStep = -1;

    /**
     * Reused for the HP and MP text in drawUnitInfo; it is emptied with setLength(0) before each
     * value is built.
     */
    public StringBuffer strBuf = new StringBuffer();

    /**
     * Besides drawing, this advances STATE_ANIMATE: effects are started, drawn and pruned here.
     * When none remain the state moves to STATE_NEXT_RESULT, so painting must keep running for the
     * battle to progress.
     */
    public void paint(Graphics g) {
        g.setFont(GameTask.smallFont);
        // These are used as flags. They are set in two switches because menus and lists are drawn
        // after the units, so they appear on top.
        int showCommands = 0;
        int showSkills = 0;
        int showItems = 0;
        Combatant selected = null;
        switch (state) {
            case STATE_COMMAND_MENU:
                showCommands = 1;
                break;
            case STATE_SELECT_ENEMY:
                // Mode 0 keeps a cursor that still points at a live enemy; otherwise it searches
                // forward. A cursor of -1 comes back as -1, which is why the search is repeated
                // from 0.
                selectedPos = nextValidIndex(enemyUnits, selectedPos, false, (byte) 0);
                if (selectedPos == -1) {
                    selectedPos = nextValidIndex(enemyUnits, 0, false, (byte) 0);
                }
                selected = (Combatant) enemyUnits.elementAt(selectedPos);
                // The arrow is centred over the unit: with a part width of 40 and an arrow frame
                // width of 10, it is drawn 15 pixels right of screenX. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                int arrowX = selected.screenX + (selected.getPartWidth() - Game.battleUiSet.getWidth(46)) / 2;
                int arrowY = selected.screenY - 8;
                Game.battleUiSet.drawFrame(g, 46, arrowX, arrowY, 20);
                break;
            case STATE_SELECT_ALLY:
                selectedPos = nextValidIndex(allyUnits, selectedPos, false, (byte) 0);
                if (selectedPos == -1) {
                    selectedPos = nextValidIndex(allyUnits, 0, false, (byte) 0);
                }
                selected = (Combatant) allyUnits.elementAt(selectedPos);
                int arrowX2 = selected.screenX + (selected.getPartWidth() - Game.battleUiSet.getWidth(46)) / 2;
                int arrowY2 = selected.screenY - 8;
                Game.battleUiSet.drawFrame(g, 46, arrowX2, arrowY2, 20);
                break;
            case STATE_SELECT_ANY_ALLY:
                // allowDead is true here, so the cursor may rest on a dead ally.
                selectedPos = nextValidIndex(allyUnits, selectedPos, true, (byte) 0);
                if (selectedPos == -1) {
                    selectedPos = nextValidIndex(allyUnits, 0, true, (byte) 0);
                }
                selected = (Combatant) allyUnits.elementAt(selectedPos);
                int arrowX3 = selected.screenX + (selected.getPartWidth() - Game.battleUiSet.getWidth(46)) / 2;
                int arrowY3 = selected.screenY - 8;
                Game.battleUiSet.drawFrame(g, 46, arrowX3, arrowY3, 20);
                break;
            case STATE_COMBO_SELECT:
                // Decodes the combined index: with 3 enemies, selectedPos 4 picks allyUnits[1].
                if (selectedPos >= enemyUnits.size()) {
                    selected = (Combatant) allyUnits.elementAt(selectedPos - enemyUnits.size());
                } else {
                    selected = (Combatant) enemyUnits.elementAt(selectedPos);
                }

                int arrowX4 = selected.screenX + (selected.getPartWidth() - Game.battleUiSet.getWidth(46)) / 2;
                int arrowY4 = selected.screenY - 8;
                Game.battleUiSet.drawFrame(g, 46, arrowX4, arrowY4, 20);
                break;
        }

        // The list is rebuilt when it is missing, too short for the current unit lists, or while
        // unitsDirty is still false.
        if (!unitsDirty || allUnits == null || allUnits.length < allyUnits.size() + enemyUnits.size()) {
            allUnits = null;
            Game.collectGarbage();
            allUnits = buildUnitList();
            // Exchange sort by ascending screenY. Each pass moves the smallest remaining screenY
            // into position i; units with equal screenY have no guaranteed order.
            for (int i = 0; i < allUnits.length; i++) {
                for (int j = i; j < allUnits.length; j++) {
                    if (allUnits[i].screenY > allUnits[j].screenY) {
                        Combatant swap = allUnits[i];
                        allUnits[i] = allUnits[j];
                        allUnits[j] = swap;
                    }
                }
            }
        }

        // For each unit, its running kind-0 effects are drawn before the unit itself, so the unit
        // appears over them.
        for (int i = 0; i < allUnits.length; i++) {
            if (allUnits[i] instanceof Avatar) {
                Avatar avatar = (Avatar) allUnits[i];
                Vector running = this.collectEffects(avatar);
                for (int j = 0; j < running.size(); j++) {
                    ((Effect) running.elementAt(j)).draw(g);
                }
                // In the command menu only the player gets the arrow and the selector box under
                // its sprite.
                if (state == STATE_COMMAND_MENU) {
                    if (avatar == Game.player) {
                        // 向下的箭头标志。
                        int arrowX = avatar.screenX + (avatar.getPartWidth() - Game.battleUiSet.getWidth(46)) / 2;
                        int arrowY = avatar.screenY - 8;
                        Game.battleUiSet.drawFrame(g, 46, arrowX, arrowY, 20);
                        // 下方的角色选择框。
                        drawUnitSelector(g, avatar);
                    }
                }
                avatar.draw(g, (short) 0, (short) 0);

                drawTurnMarker(g, avatar);
            } else {
                // Every unit that is not an Avatar is treated as an AvatarSprite and draws itself
                // through paintStatus.
                AvatarSprite sprite = ((AvatarSprite) allUnits[i]);
                Vector running = this.collectEffects(sprite);
                for (int j = 0; j < running.size(); j++) {
                    ((Effect) running.elementAt(j)).draw(g);
                }
                sprite.paintStatus(g);
                drawTurnMarker(g, sprite);
            }
        }
        g.setColor(0xff0000);
        // Key 12 turns autoMode on only while the command menu is shown, so the label
        // for switching it on appears only in that state.
        if (Game.player.autoMode) {
            // The label starts seven CJK character widths from the right edge, 30 pixels from the
            // top.
            g.drawString("1-\u0432\u044b\u043a\u043b.", Game.screenWidth - GameTask.cjkCharWidth * 7, 30, 20);
        } else if (!Game.player.autoMode && state == STATE_COMMAND_MENU) {
            g.drawString("1-\u0430\u0432\u0442\u043e\u0431\u043e\u0439", Game.screenWidth - GameTask.cjkCharWidth * 7, 30, 20);
        }
        switch (state) {
            case 6:
                showSkills = 1;
                break;
            case STATE_ITEM_LIST:
                showItems = 1;
                break;
            case STATE_SELECT_ALLY:
            case STATE_SELECT_ANY_ALLY:
            case STATE_SELECT_ENEMY:
            case STATE_COMBO_SELECT:
                drawUnitPanel(g, selected);
                break;
            case STATE_SHORT_WAIT:
                // A fresh one-line array is built on every frame in this state.
                String[] waitLines = new String[]{"\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 ..."};
                TextUtil.drawBox(g, -1, -1, waitLines, null, null, 0);
                break;
            case STATE_MESSAGE:
                // The message is wrapped to the full screen width before being boxed.
                String[] messageLines = TextUtil.wrapText(statusMessage, Game.screenWidth, GameTask.smallFont);
                TextUtil.drawBox(g, -1, -1, messageLines, null, null, 4);
                break;
        }

        if (showCommands != 0) {
            drawCommandButtons(g, menuSelection);
            TextUtil.drawHud(g);
        }

        // redrawRequested keeps the skill list visible after the state has already moved on to
        // STATE_CHECK_ACTION.
        if (showSkills != 0 || Game.redrawRequested) {
            // After confirming, actionIndex is in skill form (100 plus the row), so 100 is taken
            // off to highlight the row: 102 gives row 2.
            int row = actionIndex;
            if (row >= 100) {
                row -= 100;
            }
            // The returned corner gives a y used to place the description just above the menu.
            // With corner[1] 200, 3 lines and lineStep 14, the box's y is 200 - 42 - 15 = 143.
            int[] corner = Game.drawMenu(g, skillNames, listColors, -1, -1, row, 1, (byte) 2, (byte) 1, 1, "", true, 1);
            if (showDescription) {
                int wrapWidth = Game.screenWidth - GameTask.cjkCharWidth * 2;
                int gridRow = skillRows[row];
                // skillRows maps a displayed row back to the skillGrid row, because ready skills
                // are listed before cooling ones.
                short[] gridEntry = Game.player.skillGrid[gridRow];

                // The text is looked up by the grid row's skill id and tier.
                String text = MapData.getText(gridEntry[0], gridEntry[1]);

                String[] lines = TextUtil.wrapText(text, wrapWidth, GameTask.smallFont);
                TextUtil.drawBox(g, -1, corner[1] - lines.length * GameTask.lineStep - 15, lines, null, null, 0);
            }
        }
        if (showItems != 0) {

            Game.drawMenu(g, itemListNames, listColors, -1, -1, listIndex, 1, (byte) 2, (byte) 1, 1, "", false, 0);
            Item item = null;
            // With an empty list, item stays null.
            if (itemListIndices.length > 0) {
                // Maps the list row back to the player's item through itemListIndices.
                item = (Item) Game.player.primaryItems.elementAt(itemListIndices[listIndex]);
            }
            if (showDescription) {
                int wrapWidth = Game.screenWidth - GameTask.cjkCharWidth * 2;
                String[] lines = TextUtil.wrapText(item.getDescription(), wrapWidth, GameTask.smallFont);
                TextUtil.drawBox(g, -1, -1, lines, null, null, 0);
            }
        }
        // Updates every running effect once per frame and draws the ones that are not looping; an
        // effect whose update returns false is marked finished.
        if (state == STATE_ANIMATE) {
            for (int i = 0; i < effects.size(); i++) {
                Effect effect = (Effect) effects.elementAt(i);
                if (effect.startFrame == effectFrame) {
                    effect.state = 1;
                }
                if (effect.state == 1) {
                    if (!effect.looping) {
                        effect.draw(g);
                    }
                    if (!effect.update()) {
                        effect.state = 2;
                    }
                }
            }
            // With effectFrame reset to 0 by advanceTurn, an effect with startFrame 3 starts on
            // the fourth painted frame.
            effectFrame++;
            // Finished effects are removed walking backwards, so removals do not shift entries
            // still to be visited.
            for (int i = effects.size() - 1; i >= 0; i--) {
                Effect effect = (Effect) effects.elementAt(i);
                if (effect.state == 2) {
                    effects.removeElement(effect);
                }
            }
            // All effects of this result are done; STATE_NEXT_RESULT pulls the next queued result or
            // ends the turn.
            if (effects.size() == 0) {
                setState(STATE_NEXT_RESULT);
            }
        }
    }

    /**
     * Allies fill the front and enemies follow at index allyUnits.size(). The enemies go through a
     * temporary array because copyInto can only write from index 0.
     */
    public Combatant[] buildUnitList() {
        Combatant[] units = new Combatant[allyUnits.size() + enemyUnits.size()];
        allyUnits.copyInto(units);
        Combatant[] enemies = new Combatant[enemyUnits.size()];
        enemyUnits.copyInto(enemies);
        System.arraycopy(enemies, 0, units, allyUnits.size(), enemies.length);
        return units;
    }

    /**
     * The GameTask given to init; handleGlobalKeys opens chat on it.
     */
    public GameTask screen;
    /**
     * activeUnit and activeSlot hold the last target passed to setSelection; autoChoose reads them
     * to repeat a choice.
     */
    public Combatant activeUnit;
    public int activeSlot;
    /**
     * Index into Game.monsters of the encountered monster; STATE_NEXT_RESULT disables it or sets
     * its respawn timer, and passes it to Game.sendBattle.
     */
    public int actorSlot;
    public int unusedCounter = 0;

    /**
     * Starts a battle with fresh unit lists, the idle state, turn 1 and autoBattle off. If the
     * player has no listable skill, the skill button is locked from the start. loadSkillList also
     * fills skillNames and sets actionIndex as a side effect.
     */
    public void init(GameTask task) {
        allyUnits = new Vector();
        enemyUnits = new Vector();
        state = STATE_IDLE;
        turnCounter = 1;
        autoBattle = false;
        screen = task;
        GameTask.uiDirty = true;
        // Clears the global effect queue.
        Game.effectQueue.removeAllElements();
        menuSelection = 0;
        // loadSkillList also allocates cooldowns if needed, so cooldownReady can run on the first
        // frame.
        if (!loadSkillList(false)) {
            menuFlags = LOCK_SKILL;
        }
    }

    /**
     * Runs one frame: it updates every unit, lets handleGlobalKeys end the frame early when
     * canConfirm is true, applies a pending snapshot outside result playback, and then performs
     * one step of the state machine.
     */
    public void update(boolean canConfirm) {

        for (int i = 0; i < allyUnits.size(); i++) {
            Avatar ally = (Avatar) allyUnits.elementAt(i);
            ally.update(Game.elapsedTime, Game.instance);
        }
        for (int i = 0; i < enemyUnits.size(); i++) {
            AvatarSprite enemy = (AvatarSprite) enemyUnits.elementAt(i);
            if (battleRound == 0) {
                enemy.unitId = i;
            }
            enemy.tick(Game.elapsedTime, Game.instance);
        }
        if (canConfirm) {
            // true means chat was opened, so the rest of the frame is skipped.
            if (handleGlobalKeys()) {
                return;
            }
        }
        // A partial snapshot kept by Game.handlePacket waits until the round's results are shown.
        if (Game.battleStatus != null && state != STATE_ANIMATE && state != STATE_NEXT_RESULT) {
            Game.applySnapshot(Game.battleStatus, true);
            Game.battleStatus = null;
        }

        switch (state) {
            case STATE_IDLE:
                // Order matters: position 0 fight, 1 view, 2 escape, 3 skill, 4 item, which
                // matches the icon placement in drawCommandButtons.
                menuLabels = new String[]{BUTTON_LABEL_BATTLES, BUTTON_LABEL_VIEW, BUTTON_LABEL_ESCAPE,
                    BUTTON_LABEL_SKILL, BUTTON_LABEL_ITEM};
                setState(STATE_COMMAND_MENU);
                break;
            case STATE_COMMAND_MENU:
                // refreshUnit runs for every unit on every frame the command menu is open.
                for (int i = 0; i < allyUnits.size(); i++) {
                    Combatant unit = (Combatant) allyUnits.elementAt(i);
                    refreshUnit(unit);
                }
                for (int i = 0; i < enemyUnits.size(); i++) {
                    Combatant unit = (Combatant) enemyUnits.elementAt(i);
                    refreshUnit(unit);
                }
                // turnDone 1 means the player has acted this turn, and advanceTurn resets it to
                // 0. An inactive player who has not acted is marked done, and the cursor moves to
                // position 1.
                if (!Game.player.isActive() && Game.player.turnDone == 0) {
                    menuSelection = 1;
                    Game.player.turnDone = 1;
                    break;
                }
                // In a server round before Game.ready, a player who has not acted and has no
                // usable item whose cooldown is ready goes straight to action 1 in
                // STATE_RUN_ACTION.
                if (battleRound > 0 && !Game.ready) {
                    if (Game.player.turnDone == 0) {
                        if (countUsableItems(true) <= 0) {
                            actionIndex = 1;
                            setState(STATE_RUN_ACTION);
                            break;
                        }
                    }
                }
                // One-shot: while restoreTargetKind is set, targetKind takes savedTargetKind and the flag is
                // cleared. STATE_MESSAGE copies the value back and sets the flag again.
                if (Game.player.restoreTargetKind) {
                    Game.player.restoreTargetKind = false;
                    Game.player.targetKind = Game.player.savedTargetKind;
                }
                // A silenced player can only use action 1, which goes through the normal checks.
                if (Game.player.isSilenced()) {
                    actionIndex = 1;
                    setState(STATE_CHECK_ACTION);
                    break;
                }
                // With autoMode set, autoChoose repeats the previous choice
                // instead of reading keys.
                if (Game.player.isActive() && Game.ready && Game.player.autoMode && Game.player.turnDone == 0) {
                    autoChoose();
                } else if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    // The view button works even after turnDone is 1; every other button needs a
                    // turn still open and its lock bit clear.
                    String label = menuLabels[menuSelection];
                    if (label != null) {
                        if (label.equals(BUTTON_LABEL_VIEW)) {// 查看
                            comboStep = 0;
                            cursorOffset = 0;
                            selectedPos = 0;
                            entryCount = countEntries(selectedPos);
                            previousState = 0;
                            setState(STATE_COMBO_SELECT);
                        } else if (Game.player.turnDone != 1) {
                            if (label.equals(BUTTON_LABEL_BATTLES) && (menuFlags & LOCK_FIGHT) == 0) {// 进攻。
                                actionIndex = 1;
                                Game.player.skillChosen = false;
                                setState(STATE_CHECK_ACTION);
                            } else if (label.equals(BUTTON_LABEL_ESCAPE) && (menuFlags & LOCK_ESCAPE) == 0) {
                                actionIndex = 3;
                                setState(STATE_CHECK_ACTION);
                            } else if (label.equals(BUTTON_LABEL_SKILL) && (menuFlags & LOCK_SKILL) == 0) {
                                // The list is rebuilt each time it opens, so the ready-first order
                                // follows the current cooldowns.
                                if (loadSkillList(false)) {
                                    setState(6);
                                } else {
                                    statusMessage = "\u041d\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438";
                                    setState(STATE_MESSAGE);
                                }
                            } else if (label.equals(BUTTON_LABEL_ITEM) && (menuFlags & LOCK_ITEM) == 0) {
                                if (loadItemList()) {
                                    actionIndex = 4;
                                    setState(STATE_ITEM_LIST);
                                } else {
                                    statusMessage = "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432";
                                    setState(STATE_MESSAGE);
                                }
                            }
                        }
                    }
                    // After acting, lastMenuSelection is not updated, so advanceTurn restores the
                    // cursor to the button chosen for the last action.
                    if (Game.player.turnDone == 1) {
                        break;
                    }
                    lastMenuSelection = menuSelection;
                } else {
                    // Keys 0 to 3 move around the cross. Key 0 leaves position 2 for the centre or
                    // goes to position 1, key 1 leaves 1 for the centre or goes to 2, key 2 leaves
                    // 4 for the centre or goes to 3, and key 3 leaves 3 for the centre or goes to
                    // 4. A move is skipped while its target's lock bit is set, and isFirstTeam
                    // blocks all moves.
                    if (Game.checkKey(0, true)) {
                        if (Game.player.isFirstTeam()) {
                            break;
                        }
                        String label = menuLabels[menuSelection];
                        if (label.equals(BUTTON_LABEL_ESCAPE) && (menuFlags & LOCK_FIGHT) == 0) {
                            menuSelection = 0;
                            break;
                        }
                        if ((menuFlags & LOCK_VIEW) == 0) {
                            menuSelection = 1;
                        }
                    } else if (Game.checkKey(1, true)) {
                        if (Game.player.isFirstTeam()) {
                            break;
                        }
                        String label = menuLabels[menuSelection];
                        if (label.equals(BUTTON_LABEL_VIEW) && (menuFlags & LOCK_FIGHT) == 0) {
                            menuSelection = 0;
                            break;
                        }
                        if ((menuFlags & LOCK_ESCAPE) == 0) {
                            menuSelection = 2;
                        }
                    } else if (Game.checkKey(2, true)) {
                        if (Game.player.isFirstTeam()) {
                            break;
                        }
                        String label = menuLabels[menuSelection];
                        if (label.equals(BUTTON_LABEL_ITEM) && (menuFlags & LOCK_FIGHT) == 0) {
                            menuSelection = 0;
                            break;
                        }
                        if ((menuFlags & LOCK_SKILL) == 0) {
                            menuSelection = 3;
                        }
                    } else if (Game.checkKey(3, true)) {
                        if (Game.player.isFirstTeam()) {
                            break;
                        }
                        String label = menuLabels[menuSelection];
                        if (label.equals(BUTTON_LABEL_SKILL) && (menuFlags & LOCK_FIGHT) == 0) {
                            menuSelection = 0;
                            break;
                        }
                        if ((menuFlags & LOCK_ITEM) == 0) {
                            menuSelection = 4;
                        }
                    } else if (Game.checkKey(10, true)) {
                        // With FLAG_BITS[0] set, key 10 runs action 1 directly.
                        if (((Game.player.flags) & (Combatant.FLAG_BITS[0])) != 0) {
                            actionIndex = 1;
                            Game.player.setAction(actionIndex);
                            setState(STATE_RUN_ACTION);
                        }

                    }
                }
                break;
            // Validates the chosen action and decides how its target is picked. On each refusal a
            // skill action drops back by 100 to its list row. previousState is overwritten after
            // setState so the message returns to the skill list (6), or to idle when autoChoose
            // made the choice (autoChosen).
            case STATE_CHECK_ACTION: {
                Game.redrawRequested = false;
                MapData skill = null;
                short[] gridRow;
                // A skill is found in two steps: with actionIndex 103 and skillRows[3] 5, gridRow
                // is skillGrid[5], whose column 0 is the skill id for getRecord.
                if (actionIndex >= 100) {
                    gridRow = Game.player.skillGrid[skillRows[actionIndex - 100]];
                    skill = MapData.getRecord(gridRow[0]);
                    // A skill is refused while any of its cooldown groups in paramsA still has
                    // turns left.
                    if (!cooldownReady(skill.paramsA)) {
                        statusMessage = "\u0421\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u043b\u044c\u0437\u044f \u0431\u043e\u043b\u044c\u0448\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c!";
                        actionIndex -= 100;
                        setState(STATE_MESSAGE);
                        if (!Game.player.autoChosen) {
                            previousState = 6;
                            break;
                        }
                        Game.player.autoChosen = false;
                        previousState = STATE_IDLE;
                        break;
                    }
                } else {
                    // A non-skill action passes its own number as the id with tier 0; only gridRow[0]
                    // and gridRow[1] are read below.
                    gridRow = new short[]{(short) actionIndex, 0, 0, 7};
                }
                if (actionIndex >= 100) {
                    if (skill.kind == Game.player.sealedSkillKind) {
                        statusMessage = "\u041d\u0430\u0432\u044b\u043a\u0438 \u043f\u0435\u0447\u0430\u0442\u044c!";
                        actionIndex -= 100;
                        setState(STATE_MESSAGE);
                        if (!Game.player.autoChosen) {
                            previousState = 6;
                            break;
                        }
                        Game.player.autoChosen = false;
                        previousState = STATE_IDLE;
                        break;
                    }
                    // Attributes 9 to 13 are checked against FLAG_BITS[2] to FLAG_BITS[6];
                    // attribute 10 tests FLAG_BITS[3]. The message is the attribute's word
                    // followed by a common suffix.
                    byte attr = skill.extraBytes[0];
                    if (attr > 8 && (Game.player.flags & Combatant.FLAG_BITS[attr - 7]) != 0) {
                        switch (attr) {
                            case 9:
                                statusMessage = "\u0412\u043e\u0434\u0430";
                                break;
                            case 10:
                                statusMessage = "\u041e\u0433\u043e\u043d\u044c";
                                break;
                            case 11:
                                statusMessage = "\u041f\u043e\u0447\u0432\u0430";
                                break;
                            case 12:
                                statusMessage = "\u0414\u043e\u0440\u043e\u0436\u043d\u044b\u0435";
                                break;
                            case 13:
                                statusMessage = "\u041c\u0430\u0433\u0438\u044f";
                                break;
                        }
                        statusMessage = statusMessage
                                + "\u041f\u0435\u0447\u0430\u0442\u044c \u0414\u0435\u043f\u0430\u0440\u0442\u0430\u043c\u0435\u043d\u0442\u0430 \u043d\u0430\u0432\u044b\u043a\u043e\u0432 \u0431\u0443\u0434\u0435\u0442!";
                        actionIndex -= 100;
                        setState(STATE_MESSAGE);
                        previousState = 6;
                        break;
                    }
                } else if ((Game.player.flags & Combatant.FLAG_BITS[1]) != 0) {
                    statusMessage = "\u041e\u0431\u0449\u0438\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435 \u043d\u0430 \u043f\u0435\u0447\u0430\u0442\u044c!";
                    setState(STATE_MESSAGE);
                    previousState = 6;
                    break;
                }
                // usage[1] equal to 1 refuses the action, usage[2] selects how the target is
                // chosen, and usage[3] refines target mode 7.
                int[] usage = MapData.getItemState(Game.player, gridRow[0], gridRow[1]);
                if (usage[1] == 1) {
                    statusMessage = "\u041d\u0435\u0430\u0434\u0435\u043a\u0432\u0430\u0442\u043d\u0430\u044f \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0435 \u0441\u0438\u043b\u044b!";
                    actionIndex -= 100;
                    setState(STATE_MESSAGE);
                    if (!Game.player.autoChosen) {
                        previousState = 6;
                        break;
                    }
                    Game.player.autoChosen = false;
                    previousState = STATE_IDLE;
                    break;
                }
                if (actionIndex >= 100) {
                    // The cost is column 7 of the tier's slotItems row; tier 1 is row 0. Only a
                    // negative cost is checked: rageLevel 3 and cost -5 give -2, so the skill is
                    // refused.
                    short rageCost = skill.slotItems[gridRow[1] - 1][7];
                    if (rageCost < 0 && Game.player.rageLevel + rageCost < 0) {
                        statusMessage = "\u0413\u0430\u0437 \u0441\u0431\u043e\u0440\u0430 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0431\u0430\u043b\u043b\u043e\u0432!";
                        actionIndex -= 100;
                        setState(STATE_MESSAGE);
                        if (!Game.player.autoChosen) {
                            previousState = 6;
                            break;
                        }
                        Game.player.autoChosen = false;
                        previousState = STATE_IDLE;
                        break;
                    }
                }
                // An item gets the same cooldown test against its extraData groups. An item with
                // no template entries goes to ally selection; otherwise its target mode is column
                // 7 of the first entry.
                if (actionIndex == 4) {
                    if (!cooldownReady(Game.player.skillSource.extraData)) {
                        statusMessage = "\u0421\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u043f\u044f\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c!";
                        setState(STATE_MESSAGE);
                        break;
                    }
                    if (Game.player.skillSource.template.entries.size() <= 0) {
                        setState(STATE_SELECT_ALLY);
                        targetKind = 1;
                        break;
                    }
                    usage[2] = ((int[]) Game.player.skillSource.template.entries.elementAt(0))[7];
                }
                // autoChosen marks a choice made by autoChoose, which has already set the target,
                // so targeting is skipped.
                if (!Game.player.autoChosen) {
                    // failCount keeps the skill list row, so the list reopens on it and
                    // autoChoose can repeat it.
                    if (actionIndex >= 100) {
                        Game.player.failCount = actionIndex - 100;
                        Game.player.skillChosen = true;
                    }
                    // Target modes: 0 the player, 1 a live ally, 2 the ally side with code -101, 3
                    // any ally including the dead, 4 a live enemy, 5 the enemy side with code
                    // -102, and 7 uses usage[3] with the same meanings plus 7 for
                    // STATE_COMBO_SELECT. Any other value leaves the state unchanged.
                    switch (usage[2]) {
                        case 0:
                            targetPlayer();
                            setState(STATE_RUN_ACTION);
                            break;
                        case 1:
                            setState(STATE_SELECT_ALLY);
                            targetKind = 1;
                            break;
                        case 2:
                            targetKind = 1;
                            // A negative code with a null target marks an action on a whole side.
                            selectedPos = -101;
                            Game.player.setTarget(null, selectedPos, targetKind);
                            setSelection(null, selectedPos, targetKind);
                            setState(STATE_RUN_ACTION);
                            break;
                        case 3:
                            setState(STATE_SELECT_ANY_ALLY);
                            targetKind = 1;
                            break;
                        case 4:
                            setState(STATE_SELECT_ENEMY);
                            targetKind = 2;
                            break;
                        case 5:
                            targetKind = 2;
                            selectedPos = -102;
                            Game.player.setTarget(null, selectedPos, targetKind);
                            setSelection(null, selectedPos, targetKind);
                            setState(STATE_RUN_ACTION);
                            break;
                        case 7:
                            switch (usage[3]) {
                                case 0:
                                    targetPlayer();
                                    setState(STATE_RUN_ACTION);
                                    break;
                                case 2:
                                    targetKind = 1;
                                    selectedPos = -101;
                                    Game.player.setTarget(null, selectedPos, targetKind);
                                    setSelection(null, selectedPos, targetKind);
                                    setState(STATE_RUN_ACTION);
                                    break;
                                case 5:
                                    targetKind = 2;
                                    selectedPos = -102;
                                    Game.player.setTarget(null, selectedPos, targetKind);
                                    setSelection(null, selectedPos, targetKind);
                                    setState(STATE_RUN_ACTION);
                                    break;
                                case 7:
                                    // Combo selection starts on the player's own entry in the
                                    // combined index.
                                    comboStep = 0;
                                    previousState = STATE_CHECK_ACTION;
                                    targetPlayer();
                                    // targetPlayer leaves the player's index in allyUnits; adding
                                    // the enemy count turns it into the combined index.
                                    selectedPos += enemyUnits.size();
                                    entryCount = countEntries(selectedPos);
                                    setState(STATE_COMBO_SELECT);
                                    break;
                            }
                            break;
                    }
                    break;
                }
                // A choice made by autoChoose goes straight to running, and the marker is
                // cleared.
                setState(STATE_RUN_ACTION);
                Game.player.autoChosen = false;
                break;
            }
            // The skill list. Keys 0 and 1 move the row with wrap-around, key 10 goes back to
            // idle, keys 4 and 9 confirm, and key 21 turns the page.
            case 6:
                // Frame time builds up while no key moves the cursor; once more than 1000 has
                // passed, paint shows the row's description.
                idleTime += Game.getFrameTime();
                if (idleTime > 1000) {
                    showDescription = true;
                }
                if (Game.checkKey(10, true)) {
                    setState(STATE_IDLE);
                    idleTime = 0;
                    showDescription = false;
                } else if (Game.checkKey(0, true)) {
                    actionIndex = TextUtil.wrapPrevious(actionIndex, skillNames.length);
                    idleTime = 0;
                    showDescription = false;
                } else if (Game.checkKey(1, true)) {
                    actionIndex = TextUtil.wrapNext(actionIndex, skillNames.length);
                    idleTime = 0;
                    showDescription = false;
                } else if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    // The row becomes skill form only once; a value already at 100 or more, set by
                    // a shortcut key in handleGlobalKeys, is kept.
                    if (actionIndex < 100) {
                        actionIndex += 100;
                    }
                    idleTime = 0;
                    showDescription = false;
                    Game.redrawRequested = true;
                    setState(STATE_CHECK_ACTION);

                } else if (Game.checkKey(21, true)) {
                    GameTask.currentPage++;
                    if (GameTask.currentPage > GameTask.totalPages) {
                        GameTask.currentPage = 1;
                    }
                    GameTask.uiDirty = true;
                }

                break;
            // The item list works like the skill list but uses listIndex, and leaving it resets
            // the page to 1.
            case STATE_ITEM_LIST:
                idleTime += Game.getFrameTime();
                if (idleTime > 1000) {
                    showDescription = true;
                }
                if (Game.checkKey(10, true)) {
                    idleTime = 0;
                    showDescription = false;
                    GameTask.currentPage = 1;
                    setState(STATE_IDLE);
                } else if (Game.checkKey(0, true)) {
                    listIndex = TextUtil.wrapPrevious(listIndex, itemListNames.length);
                    idleTime = 0;
                    showDescription = false;
                } else if (Game.checkKey(1, true)) {
                    listIndex = TextUtil.wrapNext(listIndex, itemListNames.length);
                    idleTime = 0;
                    showDescription = false;
                } else if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    idleTime = 0;
                    showDescription = false;
                    // Items whose template has records go through STATE_CHECK_ACTION for targeting;
                    // the others are used on the player.
                    Game.player.skillSource = (Item) Game.player.primaryItems.elementAt(itemListIndices[listIndex]);
                    if (Game.player.skillSource.template.entries.size() > 0) {
                        setState(STATE_CHECK_ACTION);
                    } else {
                        targetPlayer();
                        setState(STATE_RUN_ACTION);
                    }
                }
                break;
            case STATE_RUN_ACTION:
                // After an action starts, allUnits stops being rebuilt on every paint.
                unitsDirty = true;
                if (actionIndex >= 100) {
                    // setAction receives the skillGrid row plus 100: actionIndex 102 with
                    // skillRows[2] 4 gives 104.
                    Game.player.setAction(skillRows[actionIndex - 100] + 100);
                } else if (actionIndex == 4) {
                    // The item's cooldown is checked again before use, and a refusal returns to
                    // the item list.
                    if (!cooldownReady(Game.player.skillSource.extraData)) {
                        statusMessage = "\u0421\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u043f\u044f\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c!";
                        setState(STATE_MESSAGE);
                        previousState = STATE_ITEM_LIST;
                        break;
                    }
                    Game.player.setAction(actionIndex);
                } else {
                    Game.player.setAction(actionIndex);
                }
                // A local round resolves at once over allUnits, which paint must already have
                // built, and then plays the queued results.
                if (battleRound == 0) {
                    if (!processUnits(allUnits)) {
                        statusMessage = "\u0414\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u0430\u0442\u044c\u044f \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430!";
                        setState(STATE_MESSAGE);
                        previousState = STATE_ITEM_LIST;
                        break;
                    }
                    setState(STATE_NEXT_RESULT);
                } else {
                    Combatant player = Game.player;
                    int action = player.action;
                    int targetCode = 0;
                    int itemId = -1;
                    // A skill action is turned into its skill id before sending, and its cooldown
                    // groups are charged with extra 0.
                    if (action >= 100) {
                        action = player.getSkillId(action - 100);
                        MapData record = MapData.getRecord(action);
                        addCooldowns(record.paramsA, record.paramsB, 0);
                    }
                    // Target encoding: 0 for none, unitId + 1 (the unit's reference in the records of
                    // 52 and 67) for an ally of race 0, and a negative value for an enemy. Outside autoBattle the enemy slot is sent as
                    // -(actionTargetPos + 1), so slot 0 becomes -1 and stays distinct from 0.
                    if (player.actionTarget == null) {
                        targetCode = 0;
                    } else if (player.actionTargetKind == 1) {
                        if (player.actionTarget.race == 0) {
                            targetCode = player.actionTarget.unitId + 1;
                        }
                    } else if (player.actionTargetKind == 2) {
                        if ((player.actionTarget.race == 1) || (player.actionTarget.race == 2)) {
                            if (autoBattle) {
                                targetCode = -(player.actionTarget.unitId + 1);
                            } else {
                                targetCode = -(player.actionTargetPos + 1);
                            }
                        }
                    }
                    // An item action charges the item's groups with its rawData turns and sends
                    // the item id; other actions send -1.
                    if (action == 4) {
                        addCooldowns(Game.player.skillSource.extraData, Game.player.skillSource.rawData, 0);
                        itemId = player.skillSource.id;
                    }
                    // The payload order is round, turn counter, action, target code and item id.
                    short cmd = autoBattle ? (short) 66 : (short) 51;
                    Game.sendMessage(cmd, new Object[]{
                        new Integer(battleRound),
                        new Short(turnCounter),
                        new Integer(action),
                        new Integer(targetCode),
                        new Integer(itemId)
                    }, false, false);
                    // STATE_SHORT_WAIT shows the wait box until the player's turnDone is 1.
                    setState(STATE_SHORT_WAIT);
                }
                break;
            case STATE_NEXT_RESULT:
                // true means the result queue is empty and a new turn has begun; false means one
                // more result was loaded into effects.
                if (advanceTurn()) {
                    if (battleRound == 0) {
                        battleResult = computeBattleResult();
                        // On a local win every enemy's spriteId is added to dropIds; in later
                        // rounds only race 1 enemies are. dirtyFlag is set only when an id is
                        // added.
                        if (battleResult == 1) {
                            for (int i = 0; i < enemyUnits.size(); i++) {
                                Game.dropIds.addElement(new Short(((Combatant) enemyUnits.elementAt(i)).spriteId));
                                Game.dirtyFlag = true;
                            }
                        }
                    } else {
                        if (battleResult == 1) {
                            for (int i = 0; i < enemyUnits.size(); i++) {
                                Combatant enemy = (Combatant) enemyUnits.elementAt(i);
                                if (enemy.race == 1) {
                                    Game.dropIds.addElement(new Short(enemy.spriteId));
                                    Game.dirtyFlag = true;
                                }
                            }
                        }
                    }
                    if (battleResult != 0) {
                        if (!autoBattle && battleRound == 0) {
                            // Only a locally resolved battle outside autoBattle is reported with
                            // sendBattle.
                            Game.sendBattle(battleResult, actorSlot, enemyUnits);
                        }
                        if (!autoBattle) {
                            switch (battleResult) {
                                case 1:
                                    // On a win the monster is disabled. A non-solid monster also
                                    // gets a respawn timer of health times 1000 under its
                                    // typeCode, so health 30 gives 30000. graceTimer is 2000 after
                                    // a win and 5000 after a loss or escape.
                                    Game.monsters[actorSlot].active = false;
                                    if (!Game.monsters[actorSlot].solid) {
                                        Game.respawnTimers.put(new Integer(Game.monsters[actorSlot].typeCode), new Integer(Game.monsters[actorSlot].health * 1000));
                                    }
                                    Game.player.graceTimer = 2000;
                                    break;
                                case 2:
                                case 3:
                                    Game.player.graceTimer = 5000;
                                    break;
                            }
                        }
                        // Opens a GameTask of kind 2 at stage 51 as the new scene.
                        GameTask task = new GameTask((byte) 2, null);
                        task.stage = 51;
                        Game.setScene(task);
                        // Kept in Game.alert until finishBattle, the ended battle waits in a state
                        // that update leaves alone.
                        setState(STATE_ANIMATE);
                        Game.pendingSelection = null;
                        Game.player.stepCount = 0;
                    } else {
                        // A battle that goes on returns to idle, which rebuilds the labels and
                        // reopens the command menu.
                        setState(STATE_IDLE);
                    }
                } else {
                    setState(STATE_ANIMATE);
                }
                break;
            case STATE_MESSAGE:
                // Any key ends the message. With FLAG_BITS[0] set the player fights at once;
                // otherwise the previous state is restored and key bits are cleared so the same
                // key is not read again.
                if (Game.hasKeyPressed()) {
                    if (((Game.player.flags) & (Combatant.FLAG_BITS[0])) != 0) {
                        actionIndex = 1;
                        Game.player.setAction(actionIndex);
                        setState(STATE_RUN_ACTION);
                        break;
                    }
                    restoreState();
                    Game.clearKeyBits();
                }
                // With autoMode set, the message needs no input. A previousState above 2
                // is resumed directly. Otherwise, if a skill had been chosen, the player falls
                // back to fighting enemy slot 0.
                if (Game.player.autoMode && actionIndex != 3) {
                    if (previousState > 2) {
                        setState(previousState);
                        break;
                    }
                    if (Game.player.skillChosen) {
                        // targetPos is fixed at 0, so this fallback needs at least one enemy in
                        // enemyUnits.
                        int targetPos = 0;
                        Combatant target = null;
                        actionIndex = 1;
                        // The current targetKind is saved; the next command menu frame restores it
                        // because restoreTargetKind is set.
                        Game.player.savedTargetKind = Game.player.targetKind;
                        Game.player.targetKind = 2;
                        if (targetPos >= 0) {
                            target = (Combatant) enemyUnits.elementAt(targetPos);
                        }
                        Game.player.setTarget(target, targetPos, Game.player.targetKind);
                        Game.player.autoChosen = true;
                        Game.player.restoreTargetKind = true;
                        setState(STATE_CHECK_ACTION);
                    }
                }
                break;
            // Keys 0 and 3 step backward and keys 1 and 2 forward, wrapping. Keys 4 and 9 confirm
            // the ally under the cursor, and key 10 cancels to idle.
            case STATE_SELECT_ALLY:
                if (Game.checkKey(0, true) || Game.checkKey(3, true)) {
                    // These steps pass allowDead true, while paint checks this state with
                    // allowDead false on every frame and moves the cursor to a live ally.
                    selectedPos = nextValidIndex(allyUnits, selectedPos, true, (byte) 2);
                    // Resetting cursorOffset makes the info panel slide in again for the newly
                    // selected unit.
                    cursorOffset = 0;
                } else if (Game.checkKey(1, true) || Game.checkKey(2, true)) {
                    selectedPos = nextValidIndex(allyUnits, selectedPos, true, (byte) 1);
                    cursorOffset = 0;
                }
                if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    Combatant target = (Combatant) allyUnits.elementAt(selectedPos);
                    Game.player.setTarget(target, selectedPos, targetKind);
                    setSelection(target, selectedPos, targetKind);
                    setState(STATE_RUN_ACTION);
                } else if (Game.checkKey(10, true)) {
                    setState(STATE_IDLE);
                }
                break;
            case STATE_SELECT_ANY_ALLY:
                if (Game.checkKey(0, true) || Game.checkKey(3, true)) {
                    selectedPos = nextValidIndex(allyUnits, selectedPos, true, (byte) 2);
                    cursorOffset = 0;
                } else if (Game.checkKey(1, true) || Game.checkKey(2, true)) {
                    selectedPos = nextValidIndex(allyUnits, selectedPos, true, (byte) 1);
                    cursorOffset = 0;
                }
                if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    Combatant target = (Combatant) allyUnits.elementAt(selectedPos);
                    Game.player.setTarget(target, selectedPos, targetKind);
                    setSelection(target, selectedPos, targetKind);
                    setState(STATE_RUN_ACTION);
                } else if (Game.checkKey(10, true)) {
                    setState(STATE_IDLE);
                }
                break;
            // Same handling for enemies, with dead enemies skipped both here and in paint.
            case STATE_SELECT_ENEMY:
                if (Game.checkKey(0, true) || Game.checkKey(3, true)) {
                    selectedPos = nextValidIndex(enemyUnits, selectedPos, false, (byte) 2);
                    cursorOffset = 0;
                } else if (Game.checkKey(1, true) || Game.checkKey(2, true)) {
                    selectedPos = nextValidIndex(enemyUnits, selectedPos, false, (byte) 1);
                    cursorOffset = 0;
                }
                if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                    Combatant target = (Combatant) enemyUnits.elementAt(selectedPos);
                    Game.player.setTarget(target, selectedPos, targetKind);
                    setSelection(target, selectedPos, targetKind);
                    setState(STATE_RUN_ACTION);
                } else if (Game.checkKey(10, true)) {
                    setState(STATE_IDLE);
                }
                break;
            case STATE_COMBO_SELECT: {
                Combatant unit = null;
                int unitCount = enemyUnits.size() + allyUnits.size();
                // Step 0 picks a unit over the combined index. Inspection from the menu
                // (previousState 0 or 1) visits every unit; targeting for an action skips dead
                // ones.
                if (comboStep == 0) {
                    if (Game.checkKey(0, true) || Game.checkKey(2, true)) {
                        if (previousState == STATE_IDLE || previousState == STATE_COMMAND_MENU) {
                            selectedPos = TextUtil.wrapNext(selectedPos, unitCount);
                        } else {
                            // This loop needs at least one live unit among all units, otherwise it
                            // does not end.
                            do {
                                selectedPos = TextUtil.wrapNext(selectedPos, unitCount);
                                if (selectedPos >= enemyUnits.size()) {
                                    unit = (Combatant) allyUnits.elementAt(selectedPos - enemyUnits.size());
                                } else {
                                    unit = (Combatant) enemyUnits.elementAt(selectedPos);
                                }
                            } while (unit.isDead());
                        }
                        // The entry count is recomputed for the unit now under the cursor, for
                        // drawing its icons.
                        entryCount = countEntries(selectedPos);
                        cursorOffset = 0;
                    } else if (Game.checkKey(1, true) || Game.checkKey(3, true)) {
                        if (previousState == STATE_IDLE || previousState == STATE_COMMAND_MENU) {
                            selectedPos = TextUtil.wrapPrevious(selectedPos, unitCount);
                        } else {
                            do {
                                selectedPos = TextUtil.wrapPrevious(selectedPos, unitCount);
                                if (selectedPos >= enemyUnits.size()) {
                                    unit = (Combatant) allyUnits.elementAt(selectedPos - enemyUnits.size());
                                } else {
                                    unit = (Combatant) enemyUnits.elementAt(selectedPos);
                                }
                            } while (unit.isDead());
                        }
                        entryCount = countEntries(selectedPos);
                        cursorOffset = 0;
                    }
                    // For inspection, confirming a unit that has entries opens entry paging at
                    // entryIndex 0; a unit with none stays at step 0. For an action, the unit
                    // becomes the target and the action runs.
                    if (Game.checkKey(4, true) || Game.checkKey(9, true)) {
                        if (selectedPos < 0) {
                            selectedPos = 0;
                        }
                        Combatant target = null;
                        if (selectedPos >= enemyUnits.size()) {
                            target = (Combatant) allyUnits.elementAt(selectedPos - enemyUnits.size());
                            targetKind = 1;
                        } else {
                            target = (Combatant) enemyUnits.elementAt(selectedPos);
                            targetKind = 2;
                        }
                        // buildSkillGrid rows 0 and 1 plus a rage entry make up the count, the
                        // same rule as in countEntries.
                        if (previousState == STATE_IDLE || previousState == STATE_COMMAND_MENU) {
                            int[][] skill = target.buildSkillGrid(0);
                            entryCount = skill[0].length + skill[1].length;
                            if (target.rageLevel > 0) {
                                entryCount++;
                            }
                            if (entryCount > 0) {
                                comboStep++;
                                entryIndex = 0;
                            }
                        } else {
                            Game.player.setTarget(target, selectedPos, targetKind);
                            setSelection(target, selectedPos, targetKind);
                            setState(STATE_RUN_ACTION);
                            // selectedPos is turned back into an ally index: with 3 enemies, 4
                            // becomes 1.
                            if (selectedPos >= enemyUnits.size()) {
                                selectedPos -= enemyUnits.size();
                            }
                        }
                    } else if (Game.checkKey(10, true)) {
                        // comboStep returns to -1.
                        comboStep--;
                        GameTask.currentPage = 1;
                        selectedPos = 0;
                        setState(STATE_IDLE);
                    }
                    break;
                }
                // Paging only happens while inspecting from the menu. Keys 0 and 2 move back, keys
                // 1 and 3 move forward, key 10 returns to unit picking, and key 21 turns the
                // description page.
                if (comboStep >= 1) {
                    if (previousState == STATE_IDLE || previousState == STATE_COMMAND_MENU) {
                        if (Game.checkKey(0, true) || Game.checkKey(2, true)) {
                            entryIndex--;
                            GameTask.currentPage = 1;
                        } else if (Game.checkKey(1, true) || Game.checkKey(3, true)) {
                            entryIndex++;
                            GameTask.currentPage = 1;
                        }
                        // entryIndex wraps: with entryCount 4, stepping back from 0 gives 3.
                        if (entryIndex >= entryCount) {
                            entryIndex = 0;
                        } else if (entryIndex < 0) {
                            entryIndex = entryCount - 1;
                        }
                        if (Game.checkKey(10, true)) {
                            comboStep--;
                        }
                        if (Game.checkKey(21, true)) {
                            GameTask.currentPage++;
                            if (GameTask.currentPage > GameTask.totalPages) {
                                GameTask.currentPage = 1;
                            }
                        }
                    }
                }
                break;
            }
            case STATE_SHORT_WAIT:
                // && binds tighter than ||, so this reads (isActive or (battleRound > 0 and
                // Game.ready)) and turnDone is 1.
                if ((Game.player.isActive() || battleRound > 0 && Game.ready) && Game.player.turnDone == 1) {
                    menuSelection = 1;
                    setState(STATE_IDLE);
                }
                break;
            // Nothing happens here; paint advances this state.
            case STATE_ANIMATE:
                break;
        }
    }

    /**
     * Handles keys that work in every state: chat, the autoMode toggle, skill shortcuts and the
     * chat mode switch. It returns true only when chat was opened.
     */
    public boolean handleGlobalKeys() {
        if (Game.checkKey(11, true)) {
            // Chat opens only when the first global menu label is not empty.
            if (!Game.menuLabels[0].equals("")) {
                Game.nextScreen = screen;
                screen.openChat(false);
                Game.currentDialog = null;
                return true;
            }
        } else if (Game.checkKey(12, true)) {
            // autoMode can be switched on only from the command menu but off from
            // anywhere. The change is sent as command 221 with 1 or 0.
            if (state == STATE_COMMAND_MENU && !Game.player.autoMode || Game.player.autoMode) {
                Game.player.autoMode = !Game.player.autoMode;
                if (Game.player.autoMode) {
                    Game.sendMessage((short) 221, new Object[]{new Byte((byte) 1)}, false, false);
                } else {
                    Game.sendMessage((short) 221, new Object[]{new Byte((byte) 0)}, false, false);
                }
            }
        }
        if (state == 6) {
            // On the skill list, keys 13 to 16 pick rows of the current page directly. With
            // pageBase 4, key 14 picks row 5 and sets actionIndex to 105. A key whose row lies
            // beyond the list's end is ignored.
            for (int i = 1; i < 10; i++) {
                if (Game.checkKey(i + 12, true) && i < 5) {
                    if (Game.pageBase + i < skillNames.length + 1) {
                        if (actionIndex < 100) {
                            actionIndex = Game.pageBase + i - 1 + 100;
                        }
                        idleTime = 0;
                        showDescription = false;
                        Game.redrawRequested = true;
                        setState(STATE_CHECK_ACTION);
                    }
                }
            }
            // After the shortcut scan these key bits are cleared, so the list handling in update
            // does not also act on them.
            if (Game.checkKey(13, true) || Game.checkKey(15, true)
                    || Game.checkKey(17, true) || Game.checkKey(19, true) || Game.checkKey(16, true)) {
                Game.clearKeyBits();
            }
        }
        // Key 22 switches the chat mode between 2 and 0; switching to 2 also opens a GameTask of
        // kind 11 as the scene.
        if (Game.checkKey(22, true)) {
            int mode = (ChatMessage.getMode() == 2) ? 0 : 2;
            ChatMessage.setMode(mode);
            if (ChatMessage.getMode() == 2) {
                Game.setScene(new GameTask((byte) 11, null));
            }
        }
        return false;
    }

    /**
     * Draws the five command buttons around x 42 with selected highlighted; selected must be 0 to 4.
     */
    public void drawCommandButtons(Graphics g, int selected) {
        int centreX = 42;
        // bottomY is the y of the cross's centre row, one frame-4 height and two text lines above
        // the bottom of the screen.
        int bottomY = Game.screenHeight - Game.battleUiSet.getHeight(4) - GameTask.lineStep * 2;
        // 绘制底版
        int iconW = Game.battleUiSet.getWidth(4);
        // 左上
        Game.battleUiSet.drawFrame(g, 5, centreX - Game.battleUiSet.getWidth(5), bottomY - Game.battleUiSet.getHeight(5), Graphics.TOP | Graphics.LEFT);
        // 右上
        Game.battleUiSet.drawFrame(g, 48, centreX, bottomY - Game.battleUiSet.getHeight(5), Graphics.TOP | Graphics.LEFT);
        // 左底
        Game.battleUiSet.drawFrame(g, 47, centreX - Game.battleUiSet.getWidth(5), bottomY, Graphics.TOP | Graphics.LEFT);
        // 右底
        Game.battleUiSet.drawFrame(g, 49, centreX, bottomY, Graphics.TOP | Graphics.LEFT);

        // offsets picks the highlighted frame (icon id + 1, and index 1 into bgW and bgH) for the
        // selected button, and also shifts its icon down one pixel.
        byte[] offsets = {0, 0, 0, 0, 0};
        offsets[selected] = 1;

        byte[] moves = {0, 0, 0, 0, 0};
        // The selected background switches every five ticks between frame 4 - 1 = 3 and frame 4 +
        // 50 = 54; the others use frame 4.
        if (Game.animTick % 10 < 5) {
            moves[selected] = 1;
        } else {
            moves[selected] = -50;
        }
        int[] bgW = {Game.battleUiSet.getWidth(4), Game.battleUiSet.getWidth(3)};
        int[] bgH = {Game.battleUiSet.getHeight(4), Game.battleUiSet.getHeight(3)};

        // A local copy, so the extra locks only change the drawing. FLAG_BITS[0] greys fight,
        // escape and skill, and also the item button once the turn is done; a finished turn
        // otherwise greys every button except view.
        int locks = menuFlags;
        if (((Game.player.flags) & (Combatant.FLAG_BITS[0])) != 0) {
            if (Game.player.turnDone == 0) {
                locks |= (LOCK_FIGHT | LOCK_ESCAPE | LOCK_SKILL);
            } else {
                locks |= (LOCK_FIGHT | LOCK_ESCAPE | LOCK_SKILL | LOCK_ITEM);
            }
        } else {
            if (Game.player.turnDone == 1) {
                locks |= (LOCK_FIGHT | LOCK_ESCAPE | LOCK_SKILL | LOCK_ITEM);
            }
        }
        // Each button draws its background first and then its icon: view above the centre, fight
        // at the centre, escape below, skill to the left and item to the right. Icon frames are
        // 11, 17, 15, 13 and 19, each one higher when selected.
        Game.battleUiSet.drawFrame(g, 4 - moves[1], centreX - bgW[offsets[1]] / 2, bottomY - (iconW / 2) - bgH[offsets[1]], 20);
        if ((locks & LOCK_VIEW) != 0) {
            Game.battleUiSet.setBrighten(22);
        }
        Game.battleUiSet.drawFrame(g, 11 + offsets[1], centreX - Game.battleUiSet.getWidth(11 + offsets[1]) / 2, bottomY - (iconW / 2) - 3 - Game.battleUiSet.getHeight(11 + offsets[1]) + offsets[1], 20);

        Game.battleUiSet.drawFrame(g, 4 - moves[0], centreX - bgW[offsets[0]] / 2, bottomY - bgH[offsets[0]] / 2, 20);
        if ((locks & LOCK_FIGHT) != 0) {
            Game.battleUiSet.setBrighten(22);
        }
        Game.battleUiSet.drawFrame(g, 17 + offsets[0], centreX - Game.battleUiSet.getWidth(17 + offsets[0]) / 2, bottomY - Game.battleUiSet.getHeight(17 + offsets[0]) / 2 + offsets[0], 20);

        Game.battleUiSet.drawFrame(g, 4 - moves[2], centreX - bgW[offsets[2]] / 2, bottomY + (iconW / 2), 20);
        if ((locks & LOCK_ESCAPE) != 0) {
            Game.battleUiSet.setBrighten(22);
        }
        Game.battleUiSet.drawFrame(g, 15 + offsets[2], centreX - Game.battleUiSet.getWidth(15 + offsets[2]) / 2, bottomY + (iconW / 2) + 3 + offsets[2], 20);

        Game.battleUiSet.drawFrame(g, 4 - moves[3], centreX - (iconW / 2) - bgW[offsets[3]], bottomY - bgH[offsets[3]] / 2, 20);
        if ((locks & LOCK_SKILL) != 0) {
            Game.battleUiSet.setBrighten(22);
        }
        Game.battleUiSet.drawFrame(g, 13 + offsets[3], centreX - (iconW / 2) - 3 - Game.battleUiSet.getWidth(13 + offsets[3]), bottomY - Game.battleUiSet.getHeight(13 + offsets[3]) / 2 + offsets[3], 20);

        Game.battleUiSet.drawFrame(g, 4 - moves[4], centreX + (iconW / 2), bottomY - bgH[offsets[4]] / 2, 20);
        if ((locks & LOCK_ITEM) != 0) {
            Game.battleUiSet.setBrighten(22);
        }
        Game.battleUiSet.drawFrame(g, 19 + offsets[4], centreX + (iconW / 2) + 3, bottomY - Game.battleUiSet.getHeight(19 + offsets[4]) / 2 + offsets[4], 20);
    }

    /**
     * Running effects of kind 0 owned by owner. Like the loop in paint, this also starts effects
     * scheduled for the current frame.
     */
    public Vector collectEffects(Combatant owner) {
        // effects is walked from the end, so running effects are returned in reverse order and
        // drawn in that order.
        Vector running = new Vector();
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect.startFrame == effectFrame) {
                effect.state = 1;
            }
            if (effect.target == owner && effect.kind == 0) {
                if (effect.state == 1) {
                    running.addElement(effect);
                }
            }
        }
        return running;
    }

    /**
     * Returns 1 when no enemy is alive, including when there are no enemies; else 2 when the
     * player is dead; else 3 when isEscaped; 0 means the battle goes on. Because of this
     * order, defeating all enemies outranks the player's death.
     */
    public byte computeBattleResult() {
        byte result = 0;
        boolean allEnemiesDead = true;
        for (int i = 0; i < enemyUnits.size(); i++) {
            if (!((Combatant) enemyUnits.elementAt(i)).isDead()) {
                allEnemiesDead = false;
                break;
            }
        }
        if (allEnemiesDead) {
            result = 1;
        } else if (Game.player.isDead()) {
            result = 2;
        } else if (Game.player.isEscaped()) {

            result = 3;
        }
        return result;
    }

    /**
     * previousState always becomes the state being left, so calling this with the current state
     * makes both fields equal.
     */
    public void setState(int state) {
        previousState = this.state;
        this.state = state;
    }

    /**
     * previousState is not updated here, so two calls in a row do not move back and forth.
     */
    public void restoreState() {
        if (state == STATE_MESSAGE) {
            statusMessage = "";
        }

        state = previousState;
    }

    /**
     * Lists only skillGrid rows whose column 3 is 0. Ready skills fill from the front in grid
     * order and cooling ones fill from the back. With rows 0 to 3 listable and row 1 cooling,
     * skillRows becomes {0, 2, 3, 1}. It returns false, keeping the old arrays, when the grid is
     * empty or nothing is listable.
     */
    public boolean loadSkillList(boolean skillForm) {
        int listed = 0;
        short[][] grid = Game.player.skillGrid;
        if (grid.length == 0) {
            return false;
        }
        for (int i = 0; i < grid.length; i++) {
            int column3 = grid[i][3];
            if (column3 == 0) {
                listed++;
            }
        }
        if (listed == 0) {
            return false;
        }
        skillNames = new String[listed];
        skillRows = new int[listed];
        listColors = new int[listed];
        // Allocated before the cooldownReady calls below, which index into it.
        if (cooldowns == null) {
            cooldowns = new short[Avatar.cooldownGroupCount];
        }
        int nextReady = 0;
        int nextCooling = skillNames.length - 1;
        for (int i = 0; i < grid.length; i++) {
            int column3 = grid[i][3];
            int tier = grid[i][1];
            if (column3 == 0) {
                MapData record = MapData.getRecord(grid[i][0]);
                if (cooldownReady(record.paramsA)) {
                    // Each name ends with its tier from grid column 1.
                    skillNames[nextReady] = record.name + "(" + tier + "Level)";
                    skillRows[nextReady++] = i;
                } else {
                    skillNames[nextCooling] = record.name + "(" + tier + "Level)";
                    listColors[nextCooling] = 0x616657;
                    skillRows[nextCooling--] = i;
                }
            }
        }

        // The cursor reopens on the last used row; with skillForm true it is stored in the skill form,
        // plus 100.
        actionIndex = skillForm ? (Game.player.failCount + 100) : Game.player.failCount;
        // A negative failCount puts the cursor on row 0; in skill form failCount -100 or less is
        // also clamped to 0.
        if (actionIndex < 0) {
            actionIndex = 0;
        }

        return true;
    }

    /**
     * Same ready-first layout for usable items: kind 0, flag bit 8, and level requirement met. It
     * replaces listColors, which the skill list also uses.
     */
    public boolean loadItemList() {
        int count = 0;
        if (Game.player.primaryItems == null) {
            return false;
        }
        if (Game.player.primaryItems.size() == 0) {
            return false;
        }
        // This count uses the same filter as the loop below, so the ready and cooling cursors meet
        // exactly and every slot is filled.
        count = countUsableItems(false);
        if (count > 0) {
            int nextReady = 0;
            int nextCooling = count - 1;
            itemListNames = new String[count];
            itemListIndices = new int[count];
            listColors = new int[count];
            if (cooldowns == null) {
                cooldowns = new short[Avatar.cooldownGroupCount];
            }
            for (int i = 0; i < Game.player.primaryItems.size(); i++) {
                Item item = (Item) Game.player.primaryItems.elementAt(i);
                if (item.kind == 0) {
                    if ((item.flags & 8) > 0) {
                        if (Game.player.baseLevel >= item.levelReq) {
                            if (cooldownReady(item.extraData)) {
                                // Each name shows the item's remaining uses.
                                itemListNames[nextReady] = item.name + " x " + item.uses;
                                itemListIndices[nextReady++] = i;
                            } else {
                                itemListNames[nextCooling] = item.name + " x " + item.uses;
                                listColors[nextCooling] = 0x616657;
                                itemListIndices[nextCooling--] = i;
                            }
                        }
                    }
                }

            }
            if (listIndex < 0 || listIndex >= itemListNames.length) {
                listIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares by reference. Race 0 and 2 units are looked up in allyUnits and all others in
     * enemyUnits. It returns -1 for null or a unit that is not found.
     */
    public int indexOfUnit(Combatant unit) {
        int i;
        int slot = -1;
        if (unit == null) {
            return -1;
        }
        if (unit.race == 0 || unit.race == 2) {
            for (i = 0; i < allyUnits.size(); i++) {
                if (allyUnits.elementAt(i) == unit) {
                    slot = i;
                    break;
                }
            }
        } else {
            for (i = 0; i < enemyUnits.size(); i++) {
                if (enemyUnits.elementAt(i) == unit) {
                    slot = i;
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * mode 0 keeps current if it is acceptable, otherwise it searches forward from 0. mode 1
     * searches forward from current + 1, and mode 2 backward from current - 1, wrapping at both
     * ends. allowDead true accepts dead units. The result is a byte, so indices must stay below 128.
     */
    public byte nextValidIndex(Vector units, int current, boolean allowDead, byte mode) {
        byte index = -1;
        if (current >= 0 && current < units.size()) {
            if (allowDead) {
                index = (byte) current;
            } else {
                Combatant unit = (Combatant) units.elementAt(current);
                if (unit != null && unit.isDead() == false) {
                    index = (byte) current;
                }
            }
        }
        if (mode == 0) {
            // When current is -1, index is also -1 and mode 0 returns -1 unchanged.
            if (index == current) {

                return index;
            }
            current = 0;
        }

        int pos = current;
        int step = 1;
        if (mode == 1) {
            ++pos;
        } else if (mode == 2) {
            --pos;
            step = -1;
        }

        // The caller must supply at least one acceptable unit, otherwise this loop does not
        // return.
        while (true) {
            if (pos >= units.size()) {
                pos = 0;
            }
            if (pos < 0) {
                pos = units.size() - 1;
            }

            if (units.elementAt(pos) == null) {
                continue;
            }

            Combatant unit = (Combatant) units.elementAt(pos);

            if (allowDead) {
                if (unit != null) {
                    return (byte) pos;
                }
            } else if (unit != null && !unit.isDead()) {
                return (byte) pos;
            }
            pos += step;
        }
    }

    /**
     * Resolves one local round. Enemies first default to attacking the player, then units act by
     * speed, highest first, and their results queue in resultQueue for animation.
     */
    public boolean processUnits(Combatant[] units) {
        resultQueue.removeAllElements();
        resetEnemyUnits();
        int[] speed = new int[units.length];
        int[] orderBuf = new int[units.length];

        for (int i = 0; i < units.length; i++) {
            // Speed is calcStat(29) of stat 3. A skill action adds column 3 of its tier row, so
            // base 40 and a bonus of 15 give 55.
            speed[i] = units[i].calcStat(29, units[i].getStat(3));
            if (units[i].action >= 100) {
                short[] tierRow = MapData.getRecord(units[i].skillGrid[units[i].action - 100][0]).slotItems[units[i].skillGrid[units[i].action - 100][1] - 1];
                if (tierRow[3] != 0) {
                    speed[i] += tierRow[3];
                }
            }
        }
        int[] order = sortIndices(speed, orderBuf);
        for (int i = 0; i < order.length; i++) {
            // Dead units are skipped before and after refreshSlots, since refreshing can leave a
            // unit dead.
            if (units[order[i]].isDead()) {
                continue;
            }
            units[order[i]].refreshSlots();
            if (units[order[i]].isDead()) {
                continue;
            }
            // A blocked unit only flushes its skills into the queue.
            if (units[order[i]].isBlocked()) {
                units[order[i]].clearSkillsAt(0, -1, resultQueue);
            } else {
                Vector entries;
                // Race 0 units act with allies as their own side; all others act with the sides
                // swapped and skip their turn while FLAG_BITS[0] is set.
                if (units[order[i]].race == 0) {
                    entries = units[order[i]].performAction(allyUnits, enemyUnits);
                } else {
                    if (((units[order[i]].flags) & (Combatant.FLAG_BITS[0])) != 0) {
                        units[order[i]].clearSkillsAt(0, -1, resultQueue);
                        continue;
                    }
                    entries = units[order[i]].performAction(enemyUnits, allyUnits);
                }
                if (entries != null) {
                    MapData.appendAll(resultQueue, entries);
                    MapData.appendAll(resultQueue, units[order[i]].flushStatChanges());
                    units[order[i]].clearSkillsAt(0, -1, resultQueue);
                    // The round stops as soon as a side has won or the player is out, and
                    // cooldowns are not decayed for that round.
                    if (computeBattleResult() > 0) {
                        return true;
                    }
                }
            }
        }
        // Cooldowns drop by one per fully resolved local round.
        decayCooldowns();
        return true;
    }

    /**
     * Fills order with indices ordered by descending key: speeds {5, 9, 7} give {1, 2, 0}.
     * Equal keys have no guaranteed order.
     */
    public int[] sortIndices(int[] keys, int[] order) {
        for (int i = 0; i < keys.length; i++) {
            order[i] = i;
        }
        // Pairwise exchange over order, so keys {5, 9, 7} give {1, 2, 0}.
        for (int i = 0; i < keys.length; i++) {
            for (int j = i + 1; j < keys.length; j++) {
                if (keys[order[j]] > keys[order[i]]) {
                    int swap = order[j];
                    order[j] = order[i];
                    order[i] = swap;
                }
            }
        }
        return order;
    }

    /**
     * Every enemy defaults to action 1 against the player in mode 2; performAction may override
     * this.
     */
    public void resetEnemyUnits() {
        for (int i = 0; i < enemyUnits.size(); i++) {
            Combatant enemy = (Combatant) enemyUnits.elementAt(i);
            enemy.setTarget(Game.player, 0, 2);
            enemy.setAction(1);
        }
    }

    /**
     * Results from processUnits, waiting to be played one at a time by advanceTurn.
     */
    public Vector resultQueue = new Vector();

    /**
     * With an empty queue this starts the next turn and returns true: the turn counter goes up,
     * and every unit's turnDone and frame are reset. The menu cursor is restored unless
     * FLAG_BITS[0] is set. Otherwise it moves the next result's drawables into effects and
     * restarts effectFrame so they start on schedule.
     */
    public boolean advanceTurn() {
        if (resultQueue.size() == 0) {
            turnCounter++;
            for (int i = 0; i < allUnits.length; i++) {
                allUnits[i].turnDone = 0;
                allUnits[i].setFrame(0);
            }
            if (((Game.player.flags) & (Combatant.FLAG_BITS[0])) == 0) {
                menuSelection = lastMenuSelection;
            }
            GameTask.currentPage = 1;
            return true;
        }
        effects.removeAllElements();
        ((AttackResult) resultQueue.elementAt(0)).buildDrawables(0, effects);
        resultQueue.removeElementAt(0);
        effectFrame = 0;
        return false;
    }

    /**
     * Draws the target's name, level, HP and MP in a panel that slides in from the right edge.
     * With panelW 100 the left edge moves from screenWidth to screenWidth - 40 to screenWidth - 80
     * and settles at screenWidth - 100 on the fourth frame. In STATE_COMBO_SELECT it also
     * describes the highlighted entry.
     */
    public void drawUnitInfo(Graphics g, Combatant unit) {
        int edge = 6;
        int panelH = GameTask.fontHeight * 2 + 2;
        int h = GameTask.fontHeight;
        int x, y;
        int textW = 0;
        // textW is the width of the wider of the name and the level text, so both stay centred in
        // one column.
        if (GameTask.smallFont.stringWidth(unit.name) > GameTask.smallFont.stringWidth("lvl" + unit.baseLevel)) {
            textW = GameTask.smallFont.stringWidth(unit.name);
        } else {
            textW = GameTask.smallFont.stringWidth("LV" + unit.baseLevel);
        }
        // Panel width is the 6-pixel edge, the text column textW + 2, and 48 for the bars.
        int textColW = edge + (textW + 2);
        int barsW = 48;
        int panelW = barsW + textColW;
        int panelY = Game.battleUiSet.getHeight(0) + 10;
        if (cursorOffset < panelW) {
            x = Game.screenWidth - cursorOffset;
            cursorOffset += 40;
        } else {
            x = Game.screenWidth - panelW;
        }
        // 绘制选择框
        g.setColor(0xF9D597);
        g.fillRect(x, panelY, panelW, panelH);
        Game.battleUiSet.drawFrame(g, 9, x, panelY, 20);

        Game.battleUiSet.drawFrame(g, 50, x, panelY + panelH, Graphics.BOTTOM | Graphics.LEFT);

        // 绘制阴影边
        g.setColor(0x4F3608);
        g.drawLine(x + Game.battleUiSet.getWidth(9), panelY, Game.screenWidth, panelY); // 上边1
        g.drawLine(x + Game.battleUiSet.getWidth(9), panelY + 2, Game.screenWidth, panelY + 2); // 上边2
        g.drawLine(x + Game.battleUiSet.getWidth(9), panelY + panelH - 1, Game.screenWidth, panelY + panelH - 1); // 下边1
        g.drawLine(x + Game.battleUiSet.getWidth(9), panelY + panelH - 3, Game.screenWidth, panelY + panelH - 3); // 下边2

        g.drawLine(x, panelY + Game.battleUiSet.getHeight(9), x, panelY + panelH - Game.battleUiSet.getHeight(9));
        g.drawLine(x + 2, panelY + Game.battleUiSet.getHeight(9), x + 2, panelY + panelH - Game.battleUiSet.getHeight(9));

        // 绘制高亮边
        int highlightY = 3;

        g.setColor(0xFAC873);
        g.drawLine(x + Game.battleUiSet.getWidth(9), panelY + highlightY, Game.screenWidth, panelY + highlightY);

        x += 3;
        y = panelY + 3;

        // 绘制名字
        g.setColor(0x0);
        g.drawString(unit.name, x + textW / 2 + 2, y, Graphics.TOP | Graphics.HCENTER);

        // 绘制等级
        g.drawString(unit.baseLevel + "lvl", x + textW / 2 + 2, y + h - 3, Graphics.TOP | Graphics.HCENTER);

        // 绘制血蓝值
        x += (textW + 4);
        int padding = 0;


        // Snapshot values below 0 are shown as 0.
        int curHp = unit.hpSnapshot > 0 ? unit.hpSnapshot : 0;
        int maxHp = unit.getStat(Combatant.MAX_HP);
        int barW = 44;
        int curMp = unit.mpSnapshot > 0 ? unit.mpSnapshot : 0;
        int maxMp = unit.getStat(Combatant.MAX_MP);

        strBuf.setLength(0);
        strBuf.append(curHp).append("/").append(maxHp);
        // Centres the value on x + 24, each character taking the digit frame width plus 1.
        // "50/100" with 5-pixel digits is 36 wide and starts at x + 6.
        GameTask.drawText(strBuf.toString(), g, x + 24 - strBuf.length() * (Game.uiSprite.getFrameWidth(
                24) + 1) / 2, y + h - 8, 1, 36);
        TextUtil.drawStatBars(g, x, y + h - 7, barW, 5,
                curHp, maxHp, Game.colorsA);
        strBuf.setLength(0);
        strBuf.append(curMp).append("/").append(maxMp);
        GameTask.drawText(strBuf.toString(), g, x + 24 - strBuf.length() * (Game.uiSprite.getFrameWidth(
                24) + 1) / 2, y + h * 2 - 11 + padding, 1, 36);
        TextUtil.drawStatBars(g, x, y + h * 2 - 10 + padding, barW, 5,
                curMp, maxMp, Game.colorsB);

        // 绘制血蓝条框
        g.setColor(0);
        g.drawRoundRect(x - 2, y + h - 7, barW + 4, 4, 2, 2);

        g.drawRoundRect(x - 2, y + h * 2 - 10, barW + 4, 4, 2, 2);
        // The icon row ends 8 pixels from the right edge, with 10 pixels per entry.
        int labelX = Game.screenWidth - entryCount * 10 - 8;
        TextUtil.drawIconGrid(g, labelX, y + panelH, unit, 0);
        if (state != STATE_COMBO_SELECT) {
            return;
        }
        // In entry paging the last entry is the rage points entry when rageLevel is above 0; the
        // others come from buildSkillGrid row 0 and then row 1. With row 0 holding 2 ids,
        // entryIndex 3 reads row 1 index 1.
        if (comboStep > 0) {
            int index = -1;
            String content = null;
            // The marker sits under icon entryIndex, 10 pixels per entry from labelX.
            int markX = labelX + entryIndex * 10 - 8;
            int markY = y + panelH + 5;
            if (unit.rageLevel > 0 && entryIndex == entryCount - 1) {
                content = "\u0413\u0430\u0437\u043e\u0441\u0431\u043e\u0440\u043d\u044b\u0439:" + unit.rageLevel + "\u041e\u0447\u043a\u0438.";
            } else {
                int[][] skill = unit.buildSkillGrid(0);
                if (entryIndex + 1 > skill[0].length) {
                    index = skill[1][entryIndex - skill[0].length];
                } else {
                    index = skill[0][entryIndex];
                }
                content = MapData.getText(index, unit.findEffectValue(index));
            }
            Game.penSprite.draw(g, 0, markX, markY, 40);
            if (content != null) {
                String[] lines = TextUtil.wrapText(content, Game.screenWidth - GameTask.cjkCharWidth * 2, GameTask.smallFont);
                TextUtil.drawBox(g, -1, 0, lines, null, null, 0);
            }
        }
    }

    public void drawUnitPanel(Graphics g, Combatant unit) {
        // 下方的角色选择框。
        drawUnitSelector(g, unit);

        drawUnitInfo(g, unit);
    }

    public void drawUnitSelector(Graphics g, Combatant unit) {
        // The selector is centred on the unit's slot 0 width and bounces 2 pixels up for five of
        // every ten ticks; anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
        int offsetX = unit.getSlotWidth(0) / 2 - Game.battleUiSet.getWidth(10) / 2;
        // 动画偏移
        int bounce = Game.animTick % 10 < 5 ? 0 : -2;
        Game.battleUiSet.drawFrame(g, 10, unit.screenX + offsetX,
                unit.screenY - unit.getSlotHeight(0) + bounce, 36);
    }

    /**
     * Stores the last target for autoChoose and copies the kind into the player's targetKind.
     */
    public void setSelection(Combatant unit, int pos, int kind) {
        activeUnit = unit;
        activeSlot = pos;
        Game.player.targetKind = kind;
    }

    /**
     * Automatic choice. FLAG_BITS[0] forces a fight. A player who has not chosen a skill fights
     * enemy selectedPos. Otherwise the last skill row in failCount is repeated on the last target
     * kind. autoChosen tells STATE_CHECK_ACTION to skip targeting.
     */
    public void autoChoose() {
        Combatant target = null;
        if (((Game.player.flags) & (Combatant.FLAG_BITS[0])) != 0) {
            // 攻击
            actionIndex = 1;
            Game.player.setAction(actionIndex);
            setState(STATE_RUN_ACTION);
            return;
        }
        int targetPos;
        if (!Game.player.skillChosen) {
            actionIndex = 1;  // 战斗
            targetPos = selectedPos;
            Game.player.targetKind = 2;
            if (targetPos >= 0) {
                target = (Combatant) enemyUnits.elementAt(targetPos);
            }
        } else {
            actionIndex = Game.player.failCount + 100;
            Game.player.autoChosen = true;
            if (Game.player.targetKind == 1) {
                targetPos = selectedPos;
                // When the last target was the player itself, the player is targeted again instead
                // of allyUnits at selectedPos.
                if (activeUnit == Game.player && activeSlot >= 0) {
                    target = Game.player;
                } else if (targetPos >= 0) {
                    target = (Combatant) allyUnits.elementAt(targetPos);
                }
            } else if (Game.player.targetKind == 2) {
                targetPos = selectedPos;
                if (targetPos >= 0) {
                    target = (Combatant) enemyUnits.elementAt(targetPos);
                }
            } else {
                // Any other target kind keeps activeSlot as the position, with no target unit.
                targetPos = activeSlot;
            }
            // Loading with skillForm true also puts actionIndex in skill form.
            if (skillNames == null) {
                loadSkillList(true);
            }
        }
        Game.player.setTarget(target, targetPos, Game.player.targetKind);
        Game.player.autoChosen = true;
        setState(STATE_CHECK_ACTION);
    }

    /**
     * Draws a turn marker only in server rounds, outside result playback, for live units with
     * turnDone 0. Allies get it on the left when there is more than one ally or autoBattle is on;
     * enemies get it on the right only in autoBattle. The frame cycles 0, 1, 2, changing every
     * five ticks.
     */
    public void drawTurnMarker(Graphics g, Combatant unit) {
        if (battleRound == 0 || state == STATE_ANIMATE) {
            return;
        }
        if (unit.isDead()) {
            return;
        }
        if (unit instanceof Avatar) {
            if (unit.turnDone == 0) {
                if (allyUnits.size() > 1 || autoBattle) {
                    Game.statusIcons.drawFrame(g, (int) (Game.animTick / 5L % 3L), unit.screenX - 15, unit.screenY - 20, 36);
                }
            }
        } else if (unit.turnDone == 0) {
            if (autoBattle) {
                Game.statusIcons.drawFrame(g, (int) (Game.animTick / 5L % 3L), unit.screenX + 20, unit.screenY - 20, 36);
            }
        }
    }

    public void targetPlayer() {
        targetKind = 1;
        // The saved position is replaced right away: a lone ally is slot 0, and otherwise the
        // player is found by reference.
        selectedPos = Game.player.actionTargetPos;
        if (allyUnits.size() == 1) {
            selectedPos = 0;
        } else {
            selectedPos = indexOfUnit(Game.player);
        }
        Game.player.setTarget(Game.player, selectedPos, targetKind);
    }

    /**
     * Counters stop at 0; a missing array means no cooldown has been set yet.
     */
    public static void decayCooldowns() {
        if (cooldowns == null) {
            return;
        }
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                --cooldowns[i];
            }
        }
    }

    /**
     * A null group list is always ready. Otherwise any group with turns left blocks, so cooldowns
     * must already be allocated.
     */
    public static boolean cooldownReady(byte[] groups) {
        if (groups == null) {
            return true;
        }
        for (int i = 0; i < groups.length; i++) {
            if (cooldowns[groups[i]] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each group gains turns[i] + extra + 1, so turns must be at least as long as groups. With turns 2 and extra
     * 0, the group needs 3 decays to become ready.
     */
    public static void addCooldowns(byte[] groups, byte[] turns, int extra) {
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.length; i++) {
            cooldowns[groups[i]] += (turns[i] + extra + 1);
        }
    }

    /**
     * A negative position is read as 0. The count is the same as in the inspection path of update:
     * with 2 and 1 ids in the grid and rage above 0, it is 4.
     */
    public int countEntries(int pos) {
        if (pos < 0) {
            pos = 0;
        }
        Combatant unit;
        if (pos >= enemyUnits.size()) {
            unit = (Combatant) allyUnits.elementAt(pos - enemyUnits.size());
        } else {
            unit = (Combatant) enemyUnits.elementAt(pos);
        }

        int[][] skillTable = unit.buildSkillGrid(0);

        int count = skillTable[0].length + skillTable[1].length;
        if (unit.rageLevel > 0) {
            count++;
        }
        return count;
    }

    /**
     * With readyOnly true, only items whose cooldown groups are ready are counted.
     */
    public static int countUsableItems(boolean readyOnly) {
        // Uses the same filter as loadItemList (kind 0, flag bit 8, level requirement). Unlike
        // loadItemList, it does not check primaryItems for null first.
        int sum = 0;
        for (int i = 0; i < Game.player.primaryItems.size(); i++) {
            Item item = (Item) Game.player.primaryItems.elementAt(i);
            if (item.kind == 0) {
                if ((item.flags & 8) > 0) {
                    if (Game.player.baseLevel >= item.levelReq) {
                        if (readyOnly) {
                            if (cooldownReady(item.extraData)) {
                                ++sum;
                            }
                        } else {
                            ++sum;
                        }
                    }
                }
            }

        }
        return sum;
    }

    /**
     * The command-menu position of the last chosen action; advanceTurn puts the cursor back there.
     */
    public int lastMenuSelection;
    /**
     * Slide-in offset for drawUnitInfo; the selection states reset it to 0 so the panel animates
     * again.
     */
    private int cursorOffset;

    /**
     * Only units not in battle are refreshed: their HP and MP snapshots are taken, a unit at 0 HP
     * or less leaves the battle, and a unit that then reports inBattle with HP above 0 enters it.
     */
    private void refreshUnit(Combatant unit) {
        if (!unit.inBattle) {
            unit.hpSnapshot = unit.getStat(Combatant.CUR_HP);
            unit.mpSnapshot = unit.getStat(Combatant.CUR_MP);
            if (unit.hpSnapshot <= 0) {
                unit.exitBattle();
            }
            if (unit.inBattle && unit.hpSnapshot > 0) {
                unit.enterBattle();
            }
        }
    }

}
