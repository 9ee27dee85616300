/*
 * Runs the whole game as one full-screen MIDP canvas. Once run is started on its own thread, it
 * repaints about every 100 ms, and each paint advances a state machine keyed by screen (loading,
 * title, menus, character creation, questionnaire, gameplay, chapter map, text pages, help,
 * ending) and, inside gameplay, by subState. Key events only touch the keyStates counters: paint
 * reads them and updateKeys ages them after every frame, so all input is handled on the painting
 * thread. Transitions are requested through nextSubState and repaintPending and take effect at the
 * end of a frame; stateEntered then stays true for one frame to force full redraws. Progress is
 * packed into a fixed-layout byte buffer kept as the single record of one record store, and a
 * one-byte setting is kept in another.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameContext extends Canvas implements Runnable {
    /**
     * Cleared while a scripted scene plays so that walking ignores movement keys and the fire key;
     * the story script and the fade-in substates set it again when the scene or fade ends.
     */
    static boolean canMove = true;
    /**
     * Top-level state switched on by paint: 0 start, 3 sound prompt, 4 resource loading, 5 title,
     * 6 main menu, 7 game loading, 8 gameplay, 9 chapter map, 10 panel pages, 11 character
     * creation, 12 intro text, 13 question screens, 14 scrolling text pages, 15 help, 16 exit
     * prompt, 17 overwrite prompt, 18 ending, 19 and 20 the LoadingScreen flow, 21 title redraw.
     * run keeps looping while it is zero or more.
     */
    static int screen;
    /**
     * Screen to go back to from help (8 returns to gameplay) and, for the panel screen, 13 marks
     * the summary shown after the questions; -1 when there is nowhere special to return.
     */
    static int returnScreen;
    /**
     * Per-screen counter whose meaning depends on screen: loading stage, -1 or -2 to rebuild a
     * menu, dialog phase, help page, scroll offset of the text pages, or the selected row of
     * character creation.
     */
    static int step;
    /**
     * Item type of the last item used from an object menu, set in subState 2.
     */
    static int locationIndex;
    /**
     * Counts frames of the summary panel shown after the questions; the question screen resets it
     * to 0 when it opens that panel.
     */
    static int scrollY;
    /**
     * True for the one paint after repaintPending was raised (or after showNotify); handlers use
     * it to repaint everything instead of only what changed, and it is cleared again at the end of
     * every paint.
     */
    static boolean stateEntered;
    /**
     * Request for a full redraw; consumed at the end of paint, where it becomes stateEntered for
     * the next frame and resets lastState so menus lay themselves out again.
     */
    private static boolean repaintPending;
    /**
     * True only during the first paint after showNotify; drawDialog uses it to reset the dialog's
     * default choice.
     */
    private static boolean resumed;
    /**
     * Result of the last check of save byte 0 made while building the main menu; decides whether
     * the continue entry is shown and whether starting over asks first.
     */
    private static boolean hasSave = false;
    /**
     * Actors referenced by each unit's attrs[5]; index 0 is the hero's actor, which gameplay
     * animates directly.
     */
    static Actor[] sprites;
    static Sprite[] fontSets;
    /**
     * Per hero type, the sprites of each appearance part; their frameCache is set to null to force
     * new frames after appearance stats change.
     */
    static Sprite[][] fontGrids;
    /**
     * Per hero type, the part number of each frame entry, read from resource 8 or 10 during game
     * loading.
     */
    static byte[][] frameData;
    /**
     * Per hero type, how many frameData entries name each of four parts; character creation
     * divides a part's frameTotal by this count.
     */
    static byte[][] frameCounts;
    /**
     * Unit records: slot 0 is always the hero; other units are found by type through
     * GameWorld.findEntityOfType.
     */
    static UnitData[] units;
    static Actor[] effects;
    static Sprite[] uiSets;
    static Actor[] uiSprites;
    /**
     * Stat change read from byte 8 of the current action record in subState 14 and added to the
     * target's stat 9.
     */
    private static byte pendingAction;
    /**
     * Second-level state; in gameplay it names the current activity (0 walking, 3/4/16 menus, 17
     * message box, 32 pause menu and so on) and changes either directly or at frame end from
     * nextSubState.
     */
    static byte subState;
    /**
     * Pending gameplay transition; -1 means none, any value of zero or more replaces subState at
     * the end of the frame and resets stateTicks to 0.
     */
    static byte nextSubState;
    /**
     * Substate to resume after the camera jump of subState 1; -1 means resume walking.
     */
    private static byte savedSubState = -1;
    /**
     * Byte copy of the menu cursor; the action code indexes GameWorld.menuEntries and fills
     * menuPath with it.
     */
    static byte cursor;
    static int itemCount;
    /**
     * Nesting level of the in-game action menu, 0 to 3; menuPath holds the row picked at each
     * level.
     */
    static int menuDepth;
    /**
     * Row picked at each action-menu level, -1 where nothing was picked; drawMenuItem packs the
     * first level and the current row as first + row * 16 to look up leaf rows.
     */
    static byte[] menuPath = {-1, -1, -1};
    /**
     * Camera position of the exit the view last jumped to (x here, y below); a found exit with the
     * same position does not trigger another jump.
     */
    private static int touchX = -1;
    private static int touchY = -1;
    static int chapter = 0;
    static int phase = 0;
    private static int scrollStep = 0;
    /**
     * Banner offsets from the bottom edge, one per title frame: the banner starts at 133 (off
     * screen), rises to 73, rests, then sinks to 143, where scrollStep stops.
     */
    private static int[] scrollOffsets = {5, -5, -15, -25, -35, -45, -55, -55, -55, -55, -55, -55, -55, -55, -45, -35,
            -25, -15, -5, 15};
    /**
     * Time the splash image appeared; loading does not leave the splash before 4000 ms have
     * passed.
     */
    private static long splashStartMillis;
    /**
     * Frames spent in the current substate; 0 marks the first frame because every transition
     * resets it, which many handlers use for one-time drawing.
     */
    static int stateTicks;
    /**
     * Set when an action's animation repeats reach their count in subState 5.
     */
    static boolean actionFinished = false;
    /**
     * Milliseconds accumulated by wipes and fades from frameDelta; 0 and 1 are also used as the
     * two steps of chapter loading.
     */
    static int timer;
    static Sprite font;
    private static Image titleImage;
    private static Image cursorImage;
    private static Image badgeImage;
    /**
     * String ids of the menu rows; 424 is drawn as the badge image instead of text.
     */
    static int[] menuItems = new int[16];
    private static int[] menuValues = new int[16];
    private static String[] menuLabels = new String[16];
    static String infoText;
    private static String wrappedText;
    /**
     * Shared menu model: [0] cursor row, [1] row count, [2] title string id, [3] a second string
     * id, [4] and [5] reset to -1 by initMenu.
     */
    private static int[] menuData = new int[6];
    static int[] matchList = null;
    /**
     * 1 while game loading runs (from step 0 to step 8), which makes the message box continue to
     * subState 5; 2 after a new game starts.
     */
    static int loadStage;
    /**
     * Chooses the path through loading: true shows the splash and sound prompt and builds world
     * resources; false goes straight to the main menu. subState 82 also reads it to decide between
     * reloading and closing.
     */
    static boolean newGame;
    /**
     * Hero position before an item teleport, restored when the item's action finishes in subState
     * 5.
     */
    private static int[] savedPosition = new int[2];
    /**
     * Hero name; only its first 10 characters fit in the save.
     */
    static String playerName;
    /**
     * Single settings byte kept in the second record store; value 1 turns the menu hint off.
     */
    private static byte difficulty;
    static byte listIndex;
    private static boolean listDirty = false;
    static int listSize;
    static int[] slotIndices;
    /**
     * Whether the cheat-mode toggle on slot 12 is currently in its raised state.
     */
    private static boolean cheatsOn;
    /**
     * Set by the main-menu key sequence; in gameplay it unlocks chapters and enables the slot 12
     * toggle, and an indicator string is drawn every frame.
     */
    private static boolean cheatMode;
    /**
     * Key slot expected next in the main-menu sequence; see the sequence handling in screen 6.
     */
    private static int navIndex = 0;
    static byte[] levelWeights = {3, 11, 1};
    private static Image introImage;
    /**
     * Position of the blinking hint next to menu row 424, recorded by drawMenuItem (y below).
     */
    private static int hintX;
    private static int hintY;
    /**
     * Whether the main menu blinks the hint; drawMenu sets it from difficulty, drawMenuItem sets
     * it for row 424 and clears it again for difficulty 1.
     */
    private static boolean hintsEnabled;
    private static boolean hintSelected;
    /**
     * Row highlighted at the last drawMenu call; -1 forces a full layout and redraw of the window.
     */
    private static int lastState;
    /**
     * Menu window rectangle from the last full layout; after drawing the box windowWidth holds the
     * inner row width, two pixels less than the box.
     */
    private static int windowX;
    private static int windowY;
    private static int windowWidth;
    private static int windowHeight;
    /**
     * Height of the title strip above the first row: 0, 12, or 32 on the question screen.
     */
    private static int itemsY;
    /**
     * Cursor of the top and second action-menu levels, remembered while drawing; subState 11 uses
     * them to refuse a repeated pick on the guide.
     */
    private static int firstMenuChoice = -1;
    private static int secondMenuChoice = -1;
    /**
     * Set by drawMenuItem when the highlighted second-level row under first pick 1 costs more than
     * the hero's money; subState 11 refuses the action when it is set.
     */
    private static boolean warnLowFunds = false;
    private static boolean showItemInfo = true;
    /**
     * Written as save byte 0: 0 marks a blank save, so a later session check reports no save; 1 a
     * real one.
     */
    static byte saveState = 1;
    /**
     * One-byte record of the settings store, holding difficulty.
     */
    private static byte[] smallRecord = new byte[1];
    /**
     * 2374-byte image of the save record; the offsets used by saveLoadGame define its layout.
     */
    static byte[] saveBuffer = null;
    /**
     * Selected row of the yes/no dialog, 0 or 1; callers read it after drawDialog reports a
     * confirm.
     */
    private static int dialogChoice;
    /**
     * Choice drawn highlighted last; -1 forces drawDialog to draw the whole box. The help screen
     * also reuses it as the last drawn page.
     */
    private static int lastDrawnChoice = -1;
    /**
     * Cleared on every drawDialog call and set only when the dialog is confirmed; gameplay holds
     * its frame-end transition back while it is false.
     */
    private static boolean dialogDone = false;
    /**
     * Makes the next dialog start from its default choice.
     */
    private static boolean dialogDirty = true;
    /**
     * Y of the first choice row, kept from the full draw so later frames can repaint only the
     * rows.
     */
    private static int dialogTop;
    static boolean needsRedraw = true;
    /**
     * x,y pairs of the four chapter panels on the map screen; panel i uses entries 2i and 2i+1,
     * e.g. panel 2 at 100, 64.
     */
    private static int[] panelPositions = {20, 88, 100, 64, 28, 45, 16, 38};
    static boolean advanceRequested;
    /**
     * Chapter panel under the map cursor, 0 to 3 with wrap-around.
     */
    static int panelIndex = 1;
    private static boolean animationDone = true;
    /**
     * Objective marker: [0] target unit slot, [1] animated entry index, [2] static entry index (-1
     * when unused), [3] and [4] target position for the off-screen arrow, [5] and [6] extra
     * offsets of the static marker; saved as seven shorts.
     */
    private static short[] markerState = {-1, -1, -1, -1, -1, 0, 0};
    /**
     * Set by drawMarker and cleared after every paint, so the off-screen arrow is skipped in a
     * frame where a marker was already drawn.
     */
    private static boolean markerShown = false;
    /**
     * Current objective the marker points to, -2 when none; saved so it survives a reload and
     * re-applied each frame setAction leaves it unapplied.
     */
    public static int queuedAction = -2;
    /**
     * Whether queuedAction is a unit type rather than an entry-table id.
     */
    public static boolean queuedOnUnit = false;
    /**
     * Set when the question summary hands over to the game; the first walking frame of the new
     * game then writes the save.
     */
    private static boolean saveAfterIntro = false;
    /**
     * Appearance stat ranges for stats[2..7]: stat i takes min + step*k up to max, e.g. index 1
     * allows 0 to 16 and index 0 only 0 to 2.
     */
    private static int[] maxValues = {2, 16, 2, 15, 2, 15};
    private static int[] minValues = {0, 0, 0, 0, 0, 0};
    private static int[] steps = {1, 1, 1, 1, 1, 1};
    /**
     * Answer effects for the question screens: five deltas per answer, read at question*15 +
     * answer*5.
     */
    private static byte[] deltaTable = {3, -1, -1, 3, -1, -1, 3, -1, 0, 3, -1, -1, 3, 3, -3, -1, -1, 3, 3, -3, -1, 3,
            -1, 0, 3, 3, -1, -1, -2, 3, -1, 3, -1, 0, 3, 3, -1, -1, -1, 2, -1, -1, 3, 1, 0, -1, -1, 3, -1, 3, 3, -1, -1,
            -1, -3, -1, 3, 0, 0, -1};
    private static int[] textIds = {479, 481, 483, 485};
    static Graphics graphics = null;
    /**
     * Time the current frame began; run pads each frame to 100 ms from it.
     */
    private long frameStartMillis;
    /**
     * One counter per key slot: 0 idle, positive while held (1 on the first frame, capped at 126),
     * negative for one frame after a press was seen or the key was released; updateKeys ages the
     * values after every paint.
     */
    private static byte[] keyStates;
    /**
     * Set while the canvas is hidden; paint returns at once and run stops repainting.
     */
    private static boolean paused = false;
    /**
     * Clock reading taken at the start of paint; frameDelta is measured from the previous one.
     */
    private static long nowMillis;
    private boolean running = false;
    /**
     * Frames painted since start; blinking effects use frameCounter % 10 < 5, about half a second
     * on and off at 10 frames per second.
     */
    private static long frameCounter = 0L;
    /**
     * Milliseconds since the previous frame, used to advance game time, wipes and fades.
     */
    static long frameDelta = 0L;
    private static long lastFrameMillis = 0L;
    /**
     * Makes character creation redraw after a resume.
     */
    private static boolean needsMoveUpdate = false;
    /**
     * True when LoadingScreen reports a variant other than -1; shows menu row 424 and loads the
     * badge image.
     */
    private static boolean saveAvailable = false;
    /**
     * Becomes true once cooldown 17 has run down in gameplay; while false, walking keeps that
     * cooldown at 1.
     */
    private static boolean introSeen = false;
    /**
     * Fire-key edge computed by updateKeys from slot 5 and read by the next paint as the confirm
     * signal of most screens.
     */
    private static boolean dialogOnFire = false;
    /**
     * Scratch values: [0] is the panel scroll position or a part's frame ratio, [1] the appearance
     * part selected in character creation.
     */
    static int[] cursorOffsets = new int[21];

    /**
     * Reads resource resourceId from the open pack into a new Sprite at spriteList[index]. With
     * cacheFrames its frames are pre-rendered and, if releaseData is also set, the raw data is
     * dropped afterwards; releaseData alone does nothing. A positive paletteCount is stored on the
     * sprite after loading, so -1 keeps what load set.
     */
    static void loadSprite(int resourceId, Sprite[] spriteList, int index, boolean cacheFrames, boolean releaseData,
            int paletteCount, boolean paletteFlag) {
        byte[] data = GloftPANI.readResource(resourceId);
        spriteList[index] = new Sprite();
        spriteList[index].load(data, 0, paletteCount, paletteFlag);
        if (cacheFrames) {
            spriteList[index].cacheFrames(0, 0, -1, -1, 0, 1);
        }
        if (cacheFrames && releaseData) {
            spriteList[index].releaseData();
        }
        if (paletteCount > 0) {
            spriteList[index].paletteCount = paletteCount;
        }
    }

    /**
     * Paints a black bar growing from the left as progress runs from 0 to 500 ms and returns true
     * once 500 is reached, which callers use to end the wipe. The width is progress*256/500 scaled
     * by 128/256: at 250 ms that is 128, then 64 pixels. Mode 1 also fills from the bar's edge to
     * the right border.
     */
    private static boolean drawWipe(int progress, int mode) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        // Clamp so a long frame cannot push the bar past the screen or the fraction past 256.
        if (progress > 500) {
            progress = 500;
        }
        int barWidth = (progress << 8) / 500;
        graphics.fillRect(0, 0, barWidth << 7 >> 8, 128);
        if (mode == 0) {
            graphics.fillRect(0, 0, barWidth << 7 >> 8, 128);
        } else if (mode == 1) {
            int remaining = 128 - (barWidth << 7 >> 8);
            graphics.fillRect(128 - remaining, 0, remaining, 128);
        }
        return progress >= 500;
    }

    /**
     * Keeps the screen fully black for the first second, then shrinks a black bar towards the left
     * as progress goes from 1000 to 2000 ms: at 1500 the width is 128 - (500*256/1000)*128/256 =
     * 64. Exactly 1000 draws nothing. Returns true from 2000 on, which callers use to finish the
     * fade.
     */
    private static boolean drawFadeIn(int progress) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        if (progress < 1000) {
            graphics.fillRect(0, 0, 128, 128);
        } else if (progress > 1000) {
            int width = 128 - ((progress - 1000 << 8) / 1000 << 7 >> 8);
            graphics.fillRect(0, 0, width, 128);
        }
        return progress >= 2000;
    }

    /**
     * Resets the shared menu model to count rows, one more with addCancel, each defaulting to
     * string id 144 with no value or label; callers overwrite menuItems afterwards. With addCancel
     * the last row becomes id 388. The cursor goes to row 0 and lastState to -1, so the next
     * drawMenu lays out the window from scratch.
     */
    static void initMenu(int count, boolean addCancel) {
        if (addCancel) {
            count++;
        }
        menuData[1] = count;
        menuData[0] = 0;
        for (int i = 0; i < count; i++) {
            menuItems[i] = 144;
            menuValues[i] = -1;
            menuLabels[i] = null;
        }
        // count already includes the extra row here, so count - 1 is the new last row.
        if (addCancel) {
            menuItems[count - 1] = 388;
        }
        menuData[4] = -1;
        menuData[5] = -1;
        lastState = -1;
    }

    /**
     * Draws the menu described by menuData and menuItems incrementally. If the cursor has not
     * moved since the last call nothing is drawn except a tutorial blink; with lastState -1 the
     * window is measured and drawn whole; otherwise only the old and new highlighted rows are
     * repainted. Callers must reset lastState to -1 whenever the background under the window was
     * cleared, or the window would stay missing.
     */
    static void drawMenu(Graphics g, boolean showArrows, boolean withTitle) {
        // Remember the top-level and second-level cursor; subState 11 compares them later.
        if (menuDepth == 0) {
            firstMenuChoice = menuData[0];
        }
        if (menuDepth == 1) {
            secondMenuChoice = menuData[0];
        }
        // Cursor unchanged: in gameplay with a target selected, blink a row the tutorial wants
        // picked, switching every 5 frames between drawing its label and painting over it with the
        // row background.
        if (lastState == menuData[0]) {
            if (GameWorld.targetMarker != -1 && screen == 8) {
                int highlighted = -1;
                // At progress 0 the row to blink is row 1 when it holds id 28; at progress 37, on
                // the first level with a host-type target, row 3 when it holds id 29.
                if (GameWorld.progress != null && GameWorld.progress[0] == 0) {
                    highlighted = menuItems[1] == 28 ? 1 : -1;
                }
                if (GameWorld.progress != null && GameWorld.progress[0] == 37
                        && units[GameWorld.targetMarker].attrs[13] == UnitData.hostType && menuDepth == 0) {
                    highlighted = menuItems[3] == 29 ? 3 : highlighted;
                }
                if (highlighted != -1 && menuData[0] != highlighted) {
                    if (frameCounter % 10L < 5L) {
                        drawMenuItem(highlighted, showArrows);
                        return;
                    }
                    g.setColor(4231117);
                    g.fillRect(windowX + 1, windowY + itemsY + highlighted * 12 + 1, windowWidth, 11);
                }
            }
            return;
        }
        // Keep row drawing below the 10-pixel status strip at the top.
        g.setClip(0, 10, 128, 128);
        int offset = 0;
        // Vertical shift of the window: gameplay menus move 26 up; other screens except 13 move up
        // 7 per row beyond four, so 7 rows give (7-4)*-7-5 = -26 and 2 rows give +9.
        if (screen == 8) {
            offset = -26;
        } else if (screen != 13 && screen != 8) {
            offset = (menuData[1] - 4) * -7 - 5;
        }
        // Full layout: the width becomes the widest label measured into Sprite.textWidth, starting
        // from 64 on the main menu, the exit prompt and the pause-style substates.
        if (lastState == -1) {
            windowWidth = 0;
            if (screen == 6 || screen == 16 || subState == 32 || subState == 74 || subState == 35 || subState == 91) {
                windowWidth = 64;
            }
            hintsEnabled = difficulty != 1;
            for (int i = 0; i < menuData[1]; i++) {
                if (menuItems[i] >= 0) {
                    font.measureText(GloftPANI.getString(menuItems[i]));
                    if (Sprite.textWidth > windowWidth) {
                        // On the main menu and exit prompt with hints on, a widest label also gets
                        // 12 pixels for the blinking hint image.
                        if (screen != 6 && screen != 16 || !hintsEnabled) {
                            windowWidth = Sprite.textWidth;
                        } else {
                            windowWidth = Sprite.textWidth + 12;
                        }
                    }
                }
            }
            itemsY = 0;
            // A title strip adds 12 pixels (32 on the question screen) and may widen the window to
            // the title text or the badge image.
            if (withTitle) {
                font.measureText(GloftPANI.getString(menuData[2]));
                if (Sprite.textWidth > windowWidth) {
                    windowWidth = Sprite.textWidth;
                }
                if (badgeImage != null && badgeImage.getWidth() > windowWidth) {
                    windowWidth = badgeImage.getWidth();
                }
                itemsY = 12;
                if (screen == 13) {
                    itemsY += 20;
                }
            }
            // Height is 12 per row plus the title strip plus 1; width gets 28 for margins and the
            // arrow but is capped at 126. For example a widest label of 60 gives 88 and windowX =
            // (128-88)/2 = 20.
            windowHeight = menuData[1] * 12 + itemsY + 1;
            if ((windowWidth += 28) > 126) {
                windowWidth = 126;
            }
            // Centre the box, then shift it by the screen offset plus 22; question windows are
            // raised a further 30.
            windowX = (128 - windowWidth) / 2;
            windowY = (128 - windowHeight) / 2;
            if (screen == 13) {
                windowY -= 30;
            }
            windowY += 22 + offset;
            UnitData.drawBox(g, windowX, windowY, windowWidth, windowHeight, 4231117, 16777215, 0);
            // From here windowWidth is the inner row width, two pixels narrower than the box.
            windowWidth -= 2;
            if (withTitle) {
                g.setColor(1585787);
                g.fillRect(windowX + 1, windowY + 1, windowWidth, itemsY);
                font.drawText(g, GloftPANI.getString(menuData[2]), windowX + windowWidth / 2, windowY + 1 + 3, 17, 0);
            }
            // Draw every row except the cursor row, which is drawn highlighted below.
            for (int i = 0; i < menuData[1]; i++) {
                if (i != menuData[0]) {
                    drawMenuItem(i, showArrows);
                }
            }
        } else {
            // Partial update: repaint the previously highlighted row in the normal background and
            // redraw its label.
            g.setColor(4231117);
            g.fillRect(windowX + 1, windowY + itemsY + lastState * 12 + 1, windowWidth, 11);
            drawMenuItem(lastState, showArrows);
        }
        // Highlight the cursor row; on the question screen a pointer frame is drawn at the row's
        // left edge.
        g.setColor(5289184);
        g.fillRect(windowX + 1, windowY + itemsY + menuData[0] * 12 + 1, windowWidth, 11);
        if (screen == 13 && uiSets[4] != null) {
            uiSets[4].drawFrame(g, 30, 0, windowX + 3, windowY + itemsY + menuData[0] * 12 + 4, 0, 0, 0);
        }
        drawMenuItem(menuData[0], showArrows);
        // Remember the highlighted row so the next call can tell whether the cursor moved.
        lastState = menuData[0];
    }

    /**
     * Draws one row's content at windowY + itemsY + 12*index + 1. Row id 424 draws the badge image
     * instead of text and records where the main menu blinks cursorImage. Every call also
     * recomputes warnLowFunds for this row and, with showArrow, draws a '>' on rows that open a
     * submenu.
     */
    private static void drawMenuItem(int index, boolean showArrow) {
        int x = windowX;
        int y = windowY + itemsY + index * 12 + 1;
        // A window that hit the 126 cap has a 124 inner width; labels move 11 pixels left so long
        // text still fits.
        if (windowWidth == 124 && screen != 13) {
            x -= 11;
        }
        // The hint sits 15 pixels left of the right edge of a centred window, on the badge row's y
        // + 2.
        if (menuItems[index] == 424) {
            graphics.drawImage(badgeImage, x + 1 + 13, y + 2 - 1, 0);
            if (cursorImage != null && difficulty != 1) {
                hintX = (128 + windowWidth - 1) / 2 - 1 - 15;
                hintY = y + 2;
                hintsEnabled = true;
                hintSelected = true;
            }
        } else {
            hintSelected = false;
            if (screen == 13) {
                x += 11;
            } else {
                x += 14;
            }
            font.drawText(graphics, GloftPANI.getString(menuItems[index]), x, y + 1, 20, 0);
        }
        // Money limits of the three second-level rows under first pick 1: 20, 100 and 50 of
        // stats[24]. drawMenu draws the cursor row last, so the flag ends up describing the
        // highlighted row.
        if (firstMenuChoice == 1 && menuDepth == 1
                && (index == 0 && units[0].stats[24] < 20 || index == 1 && units[0].stats[24] < 100
                        || index == 2 && units[0].stats[24] < 50)) {
            warnLowFunds = true;
        } else {
            warnLowFunds = false;
        }
        // Only the second level has leaf rows; every other level always shows the arrow.
        if (showArrow && index < menuData[1]) {
            boolean hasSubMenu = true;
            if (menuDepth == 1) {
                // entries (first level + second level << 4) that open no further submenu
                int[] leafEntries = {32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 19, 35, 51};
                // For example first pick 2 and row 1 give 2 + 16 = 18, which is listed, so that
                // row gets no arrow.
                int entry = menuPath[0] + (index << 4);
                for (int i = 0; i < leafEntries.length; i++) {
                    if (leafEntries[i] == entry) {
                        hasSubMenu = false;
                        break;
                    }
                }
            }
            if (hasSubMenu) {
                font.drawText(graphics, ">", windowX + 1 + windowWidth - 8, y + 1, 20, 0);
            }
        }
        // Difficulty 1 turns the hint off again even after row 424 enabled it.
        if (difficulty == 1) {
            hintsEnabled = false;
        }
    }

    /**
     * Moves menuData[0] one row on an up or down edge and wraps by adding the count before the
     * modulo: with 5 rows, 0 up gives (-1+5)%5 = 4. A count of 0 would divide by zero, so the menu
     * must be built first.
     */
    private static void wrapMenuCursor() {
        if (keyStates[1] < 0) {
            menuData[0]--;
        }
        if (keyStates[2] < 0) {
            menuData[0]++;
        }
        menuData[0] = (menuData[0] + menuData[1]) % menuData[1];
    }

    /**
     * Input for the in-game action menus. Confirm hands the row to subState 34 at the top level,
     * with step keeping the calling substate so 34 can tell which menu it came from; in submenus
     * it records the pick in menuPath and redraws through GameWorld.drawMenu. Back leaves or pops
     * a level, and up/down wrap the cursor.
     */
    private static void handleMenuInput(boolean topLevel) {
        if (dialogOnFire || keyStates[14] < 0) {
            // In subState 3 the last row is the cancel row and returns to walking.
            if (menuData[0] == menuData[1] - 1 && subState == 3) {
                if (topLevel) {
                    nextSubState = 0;
                    advanceRequested = true;
                }
            } else if (topLevel) {
                step = subState;
                nextSubState = 34;
            } else {
                // At depth 2 under path 0,0 the row is translated through GameWorld.subItems, so
                // menuPath stores the item id rather than the row.
                if (menuDepth == 2 && menuPath[0] == 0 && menuPath[1] == 0) {
                    menuPath[menuDepth] = (byte) GameWorld.subItems[cursor];
                } else {
                    menuPath[menuDepth] = cursor;
                }
                GameWorld.drawMenu(graphics, false);
            }
        }
        // Back from subState 3 returns to walking, from a top-level menu at depth 0 goes to
        // subState 15 to end the interaction, and deeper pops one level and reopens it.
        if (keyStates[13] < 0) {
            if (topLevel) {
                if (subState == 3) {
                    nextSubState = 0;
                    advanceRequested = true;
                } else if (menuDepth <= 0) {
                    nextSubState = 15;
                } else {
                    menuDepth--;
                    GameWorld.openMenuLevel(graphics, 4);
                }
            } else {
                menuDepth--;
                GameWorld.openMenuLevel(graphics, 4);
            }
        }
        // cursor follows the wrapped row so the action code can index menuEntries with it; the
        // clamps keep it within 0..count-1.
        if (keyStates[1] < 0) {
            if (menuData[0] > 0) {
                menuData[0]--;
            } else {
                menuData[0] = menuData[1] - 1;
            }
            cursor = (byte) (menuData[0] >= 0 ? menuData[0] : 0);
        }
        if (keyStates[2] < 0) {
            if (menuData[0] < menuData[1] - 1) {
                menuData[0]++;
            } else {
                menuData[0] = 0;
            }
            cursor = (byte) (menuData[0] < menuData[1] - 1 ? menuData[0] : menuData[1] - 1);
        }
    }

    /**
     * Big-endian: high byte first. readShort gives the value back unsigned (0 to 65535), so a
     * stored -1 reads as 65535 unless the caller casts to short, as the marker loader does.
     */
    private static void writeShort(short value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 8);
        buf[pos + 1] = (byte) value;
    }

    /**
     * Both bytes are masked to 0..255 so a negative low byte does not set the high bits.
     */
    private static int readShort(byte[] buf, int pos) {
        return (buf[pos] & 0xff) << 8 | buf[pos + 1] & 0xff;
    }

    /**
     * Big-endian four bytes: 0x01020304 is stored as 01 02 03 04.
     */
    private static void writeInt(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) value;
    }

    /**
     * Masking each byte before shifting keeps sign bits of one byte out of the higher bytes;
     * readInt(writeInt(v)) returns v for any int.
     */
    static int readInt(byte[] buf, int pos) {
        return (buf[pos] & 0xff) << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8 | buf[pos + 3] & 0xff;
    }

    /**
     * Byte i takes the bits from 56 - 8i upward, i.e. big-endian, matching readLong.
     */
    private static void writeLong(long value, byte[] buf, int pos) {
        for (int i = 0; i < 8; i++) {
            buf[pos + i] = (byte) (value >>> 56 - (i << 3));
        }
    }

    /**
     * Each byte is masked and widened to long before shifting; shifting an int by 32 or more would
     * wrap instead of moving the byte up.
     */
    static long readLong(byte[] buf, int pos) {
        return (long) (buf[pos] & 0xff) << 56 | (long) (buf[pos + 1] & 0xff) << 48 | (long) (buf[pos + 2] & 0xff) << 40
                | (long) (buf[pos + 3] & 0xff) << 32 | (long) (buf[pos + 4] & 0xff) << 24
                | (long) (buf[pos + 5] & 0xff) << 16 | (long) (buf[pos + 6] & 0xff) << 8 | buf[pos + 7] & 0xff;
    }

    /**
     * Keeps the difficulty byte as the only record of the store whose name ends in 1. With
     * writeLoad and not newSessionOnly it overwrites the first record or adds one; any other
     * combination reads the first record into difficulty. Returns false on an empty store, an
     * empty record or any record-store error, leaving difficulty unchanged; the enumeration and
     * store are released in finally on every path.
     */
    private static boolean loadSettings(boolean writeLoad, boolean newSessionOnly) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("Paris Nights" + 1, true);
            re = rs.enumerateRecords(null, null, false);
            if (!newSessionOnly && writeLoad) {
                smallRecord[0] = difficulty;
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), smallRecord, 0, smallRecord.length);
                } else {
                    rs.addRecord(smallRecord, 0, smallRecord.length);
                }
                return true;
            }
            try {
                // nextRecordId on an exhausted enumeration throws InvalidRecordIDException, which
                // is how an empty store is detected here.
                byte[] record = rs.getRecord(re.nextRecordId());
                if (record.length < 1) {
                    return false;
                }
                // A record longer than one byte makes arraycopy throw; the outer catch turns that
                // into false.
                System.arraycopy(record, 0, smallRecord, 0, record.length);
                difficulty = smallRecord[0];
                return true;
            } catch (InvalidRecordIDException e) {
                re.reset();
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Replaces the save with a blank one: a fresh buffer whose byte 2368 (the queued action) is
     * -2, the value queuedAction uses for no objective, written with saveState 0 so later session
     * checks report no save. Failures are ignored.
     */
    private static void initSaveData() {
        try {
            (saveBuffer = new byte[2374])[2368] = -2;
            saveState = 0;
            saveLoadGame(true, false, false);
        } catch (Exception e) {
        }
    }

    /**
     * Writes or reads the single save record in the store whose name ends in 0. writeLoad without
     * newSessionOnly writes; anything else reads. A read with newSessionOnly only checks byte 0; a
     * full read with firstTime false also restores chapter, phase, markers and goal chapter and
     * sets GameWorld.recordsLoaded. The rest stays in saveBuffer for other code to read. Any
     * exception yields false, and the store is always closed.
     */
    static boolean saveLoadGame(boolean writeLoad, boolean newSessionOnly, boolean firstTime) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // The buffer is created on first use so that reads before any save have somewhere to
            // copy into.
            if (saveBuffer == null) {
                saveBuffer = new byte[2374];
            }
            rs = RecordStore.openRecordStore("Paris Nights" + 0, true);
            re = rs.enumerateRecords(null, null, false);
            if (!newSessionOnly && writeLoad) {
                // A blank save is written as the buffer stands, with byte 0 = 0, and the call
                // reports false.
                if (saveState == 0) {
                    saveBuffer[0] = saveState;
                    if (re.hasNextElement()) {
                        rs.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    } else {
                        rs.addRecord(saveBuffer, 0, saveBuffer.length);
                    }
                    return false;
                }
                saveBuffer[0] = saveState;
                UnitData hero = units[0];
                // Bytes 2347 upward hold stat 9 of the unit found for each type 1 to units.length
                // - 1; types with no unit keep the byte they had.
                for (int i = 1; i < units.length; i++) {
                    int slot;
                    if ((slot = GameWorld.findEntityOfType(i)) >= 0) {
                        saveBuffer[2346 + i] = (byte) units[slot].stats[9];
                    }
                }
                // Flags after the stat bytes: 2366 hint shown, 2367 goal reached, 2368 queued
                // action (as a byte, so -2 survives), 2369 queued on a unit, 2370
                // GameWorld.savedFlag.
                if (UnitData.hintShown) {
                    saveBuffer[2366] = 1;
                } else {
                    saveBuffer[2366] = 0;
                }
                if (UnitData.goalReached) {
                    saveBuffer[2367] = 1;
                } else {
                    saveBuffer[2367] = 0;
                }
                saveBuffer[2368] = (byte) queuedAction;
                if (queuedOnUnit) {
                    saveBuffer[2369] = 1;
                } else {
                    saveBuffer[2369] = 0;
                }
                if (GameWorld.savedFlag) {
                    saveBuffer[2370] = 1;
                } else {
                    saveBuffer[2370] = 0;
                }
                // Layout by offset: 0 saveState, 2 onward one byte per hero stat, 27 and 31
                // position ints, 35 money, 39 chapter, 40 game time, 48 progress (2), 50 unlocked
                // (4), 58 visited (4), 62 sixteen record longs up to 190, 190 twenty-four cooldown
                // shorts up to 238, 238 inventory, 278 item timers, 815 relations (168), 983 state
                // flags, 987 journal (200), 1520 name (10), 1530 unit blocks, 2324 phase, 2328
                // markers, 2342 goal chapter.
                for (int i = 0; i < UnitData.statCount; i++) {
                    saveBuffer[2 + i] = (byte) hero.stats[i];
                }
                // Stats are stored one byte each, so money (stats[24]) also gets a full int at 35.
                writeInt(hero.pos[0], saveBuffer, 27);
                writeInt(hero.pos[1], saveBuffer, 31);
                writeInt(hero.stats[24], saveBuffer, 35);
                saveBuffer[39] = (byte) chapter;
                writeLong(GameWorld.gameTime, saveBuffer, 40);
                // Only the first two progress bytes, the story step and its first-frame mark, go
                // into the save.
                System.arraycopy(GameWorld.progress, 0, saveBuffer, 48, 2);
                System.arraycopy(UnitData.unlocked, 0, saveBuffer, 50, 4);
                for (int i = 0; i < 4; i++) {
                    saveBuffer[58 + i] = UnitData.visited[i] ? (byte) 1 : (byte) 0;
                }
                for (int i = 0; i < 16; i++) {
                    writeLong(UnitData.records[i], saveBuffer, 62 + (i << 3));
                }
                // Cooldowns are cast to short, so values above 32767 do not survive; the reader
                // restores them unsigned.
                for (int i = 0; i < 24; i++) {
                    writeShort((short) UnitData.cooldowns[i], saveBuffer, 190 + (i << 1));
                }
                System.arraycopy(hero.inventory, 0, saveBuffer, 238, hero.inventory.length);
                // At most 64 item timers fit, 8 bytes each from 278, ending at 790; extra timers
                // are left out.
                for (int i = 0; i < 64; i++) {
                    if (i < GameWorld.itemTimers.length) {
                        writeLong(GameWorld.itemTimers[i], saveBuffer, 278 + (i << 3));
                    }
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[815 + i] = (byte) UnitData.relations[i];
                }
                writeInt(UnitData.stateFlags, saveBuffer, 983);
                // Journal and name characters are stored as single bytes, keeping only the low 8
                // bits of each char; the journal is padded with 0 and the name with -127.
                for (int i = 0; i < 200; i++) {
                    if (UnitData.journal != null && i < UnitData.journal.length()) {
                        saveBuffer[987 + i] = (byte) UnitData.journal.charAt(i);
                    } else {
                        saveBuffer[987 + i] = 0;
                    }
                }
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1520 + i] = (byte) playerName.charAt(i);
                    } else {
                        saveBuffer[1520 + i] = -127;
                    }
                }
                // up to 16 other units, 49 bytes each
                int idx = 0;
                for (int i = 1; i < units.length; i++) {
                    UnitData u = units[i];
                    // Block for the idx-th unit that has extraData: type index, 24 stat bytes, 21
                    // attribute bytes and 3 extra bytes, 49 in all; the third such unit starts at
                    // 1530 + 2*49 = 1628. Stat 1 is stored minus 231.
                    int base = 1530 + idx * 49;
                    if (u != null && u.extraData != null) {
                        // A seventeenth qualifying unit ends the write before the record is
                        // stored, and the call returns false.
                        if (idx >= 16) {
                            return false;
                        }
                        saveBuffer[base] = (byte) i;
                        for (int j = 0; j < 24; j++) {
                            saveBuffer[base + 1 + j] = (byte) u.stats[j];
                            if (j == 1) {
                                saveBuffer[base + 1 + j] = (byte) (saveBuffer[base + 1 + j] - 231);
                            }
                        }
                        System.arraycopy(u.attrs, 0, saveBuffer, base + 25, 21);
                        for (int j = 0; j < 3; j++) {
                            saveBuffer[base + 46 + j] = u.extraData[j];
                        }
                        idx++;
                    }
                }
                // Sixteen blocks end at 2314, so phase at 2324 and the seven marker shorts at
                // 2328..2341 follow, with goal chapter at 2342.
                writeInt(phase, saveBuffer, 2324);
                for (int i = 0; i < markerState.length; i++) {
                    writeShort(markerState[i], saveBuffer, 2328 + (i << 1));
                }
                writeInt(UnitData.goalChapter, saveBuffer, 2342);
                // Only one record is ever kept: the first existing one is overwritten, or a new
                // one is added to an empty store.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    rs.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                byte[] record = rs.getRecord(re.nextRecordId());
                // Records shorter than the full 2374-byte layout are treated as no save and the
                // buffer is left as it was.
                if (record.length < 2374) {
                    return false;
                }
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                // Cooldowns are restored on every successful read, including the session check,
                // when their array exists.
                if (UnitData.cooldowns != null) {
                    for (int i = 0; i < 24; i++) {
                        UnitData.cooldowns[i] = readShort(saveBuffer, 190 + (i << 1));
                    }
                }
                // Session check: byte 0 alone decides, 0 meaning blank; saveState takes that
                // value.
                if (newSessionOnly) {
                    return (saveState = saveBuffer[0]) != 0;
                }
                // firstTime reads only fill the buffer; the full restore below also tells the
                // world loader to use the saved records.
                if (!firstTime) {
                    chapter = saveBuffer[39];
                    phase = readInt(saveBuffer, 2324);
                    for (int i = 0; i < markerState.length; i++) {
                        markerState[i] = (short) readShort(saveBuffer, 2328 + (i << 1));
                    }
                    UnitData.goalChapter = readInt(saveBuffer, 2342);
                    GameWorld.recordsLoaded = true;
                    return true;
                }
                return true;
            } catch (InvalidRecordIDException e) {
                re.reset();
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Draws a yes/no box under UnitData.questionText and handles its keys. The frame and title are
     * drawn when lastDrawnChoice is -1, the two choice rows only when the choice changed. Up or
     * down flips dialogChoice; confirm clears questionText, sets dialogDone and resets the redraw
     * flags, so callers learn the answer was given by finding questionText null or dialogDone
     * true.
     */
    private static void drawDialog(Graphics g, boolean touchToggle) {
        dialogDone = false;
        if (stateEntered) {
            lastDrawnChoice = -1;
        }
        // A new dialog, or the first frame after a resume, starts on row 1, except the save prompt
        // of subState 35, which starts on row 0.
        if (dialogDirty || resumed) {
            dialogDirty = false;
            dialogChoice = 1;
            if (subState == 35) {
                dialogChoice = 0;
            }
        }
        // Full draw: the title is wrapped to 105 pixels, and its height adds to the default 17.
        if (lastDrawnChoice == -1) {
            String title = "";
            int titleH = 17;
            if (UnitData.questionText != null) {
                title = UnitData.wrapText(UnitData.questionText, 105);
                titleH = 17 + UnitData.textHeight;
            }
            // Box height is the title height plus 34, centred in the 115-pixel band below y 10: a
            // one-line title (titleH 17) gives boxH 51 and y = 10 + 32 = 42. The separator lies 7
            // above the title's bottom, the choices 4 below it.
            int boxH = 4 + titleH + 30;
            int y = 10 + (115 - boxH >> 1);
            int lineY = 0 + y + titleH - 7;
            UnitData.drawBox(g, 4, y, 120, boxH, 4231117, 0, 0);
            g.setColor(3172793);
            g.drawLine(16, lineY, 112, lineY);
            y += 7;
            font.drawText(g, title, 64, y, 17, 0);
            dialogTop = lineY + 4;
        }
        // Rows are 15 pixels high; the selected one gets the highlight colour, labels come from
        // string ids 150 and 151.
        if (dialogChoice != lastDrawnChoice) {
            for (int i = 0; i < 2; i++) {
                g.setColor(i == dialogChoice ? 5289184 : 4231117);
                g.fillRect(5, dialogTop + i * 15, 118, 15);
                font.drawText(g, GloftPANI.getString(150 + i), 64, dialogTop + i * 15 + 1 + 4 - 2, 17, 0);
            }
            lastDrawnChoice = dialogChoice;
        }
        // Confirm counts only on a frame without an up/down edge. On the main menu (screen 6) the
        // left soft key does not confirm, and in the pause menu (subState 32) the right soft key
        // also does.
        if (keyStates[1] >= 0 && keyStates[2] >= 0) {
            if ((dialogOnFire || keyStates[14] < 0) && 6 != screen || keyStates[13] < 0 && subState == 32) {
                UnitData.questionText = null;
                dialogDone = true;
                dialogDirty = true;
                lastDrawnChoice = -1;
                lastState = -1;
                stateEntered = true;
            }
            return;
        }
        // Any up or down edge flips the choice; the next call sees the change and repaints both
        // rows.
        dialogChoice = 1 - dialogChoice;
    }

    /**
     * Chapter map: redraws the map image and the four panels (frame 59 unlocked, 60 locked) every
     * frame, moves panelIndex with wrap-around, shows the panel's name with either a locked note
     * or a prompt, animates the cursor actor and marks the goal chapter's panel. Confirm on an
     * unlocked panel starts that chapter; the right soft key returns to the current one; both go
     * through subState 20, which loads the chapter.
     */
    private static void drawPanelSelect(Graphics g, Actor cursorActor) {
        // Hides the marker while on the map; setAction(-1) leaves queuedAction untouched, so the
        // objective comes back once play resumes.
        setAction(-1, 0, 0, false);
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(titleImage, 0, 0, 20);
        for (int i = 0; i < 4; i++) {
            if (UnitData.unlocked[i] == 1) {
                uiSets[1].drawFrame(g, 59, 0, panelPositions[i << 1], panelPositions[(i << 1) + 1], 0, 0, 0);
            } else {
                uiSets[1].drawFrame(g, 60, 0, panelPositions[i << 1], panelPositions[(i << 1) + 1], 0, 0, 0);
            }
        }
        // Down steps back and up steps forward through the four panels, wrapping 0 and 3.
        if (keyStates[2] < 0) {
            if (panelIndex > 0) {
                panelIndex--;
            } else {
                panelIndex = 3;
            }
        }
        if (keyStates[1] < 0) {
            if (panelIndex < 3) {
                panelIndex++;
            } else {
                panelIndex = 0;
            }
        }
        g.setColor(0);
        g.fillRect(0, 99, 128, 29);
        // Text rows sit a quarter of the way down the area under the map image; the second row is
        // two line heights lower.
        StringBuffer buffer = new StringBuffer(GloftPANI.getString(113 + panelIndex));
        // Locked panels show string 418 in parentheses on the second row; unlocked ones show the
        // prompt 421 there instead.
        if (UnitData.unlocked[panelIndex] == 0) {
            font.drawText(g, new StringBuffer().append("(").append(GloftPANI.getString(418)).append(")").toString(), 64,
                    titleImage.getHeight() + (128 - titleImage.getHeight()) / 4
                            + (Sprite.lineHeight + font.getState() << 1) - 7, 17, 0);
        }
        font.drawText(g, buffer.toString(), 64, titleImage.getHeight() + (128 - titleImage.getHeight()) / 4 - 7, 17, 0);
        if (UnitData.unlocked[panelIndex] == 1) {
            font.drawText(g, GloftPANI.getString(421), 64, titleImage.getHeight()
                    + (128 - titleImage.getHeight()) / 4 + (Sprite.lineHeight + font.getState() << 1) - 7, 17, 0);
        }
        uiSets[1].drawFrame(g, 7, 0, panelPositions[panelIndex << 1] + 8, panelPositions[(panelIndex << 1) + 1] - 3, 0,
                0, 0);
        // The cursor actor is placed on the panel in 8-bit fixed point (pixels << 8).
        cursorActor.x = panelPositions[panelIndex << 1] << 8;
        cursorActor.y = panelPositions[(panelIndex << 1) + 1] << 8;
        cursorActor.draw(g);
        cursorActor.update();
        // Draw the goal marker over panel UnitData.goalChapter, unless progress has reached 55,
        // and stop after it.
        int i = 0;
        while (i < 4) {
            if (i != UnitData.goalChapter || GameWorld.progress[0] == 55) {
                i++;
                continue;
            }
            uiSprites[12].x = panelPositions[i << 1] + 5 << 8;
            uiSprites[12].y = panelPositions[(i << 1) + 1] - 3 << 8;
            uiSprites[12].draw(g);
            uiSprites[12].update();
            break;
        }
        // Confirm only acts on an unlocked panel; pressing it on a locked one does nothing.
        if (!dialogOnFire && keyStates[14] >= 0) {
            if (keyStates[13] < 0) {
                screen = 8;
                subState = 20;
                newGame = true;
                timer = 0;
            }
        } else if (UnitData.unlocked[panelIndex] == 1) {
            chapter = panelIndex;
            screen = 8;
            subState = 20;
            newGame = true;
            timer = 0;
        }
        // Drop the map image once this frame left the map screen.
        if (screen != 9) {
            titleImage = null;
        }
        drawSoftKeys();
    }

    /**
     * Draws a marker frame at x,y when isInputReady allows it, with frame 61 kept at y 37 or more
     * and no frame below y 105. markerShown is set either way, so the off-screen arrow is not
     * drawn in the same frame.
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        markerShown = true;
        if (isInputReady()) {
            // Gameplay clips to the world band 10..125; the map screen uses the whole display.
            if (frame == 61 && y < 37) {
                y = 37;
            }
            if (screen == 9) {
                g.setClip(0, 0, 128, 128);
            } else {
                g.setClip(0, 10, 128, 115);
            }
            if (y > 105) {
                y = 105;
            }
            uiSets[1].drawFrame(g, frame, 0, x, y, 0, 0, 0);
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Markers show only while walking (subState 0) or on the map screen, and not while
     * animationDone is false with a non-negative clock reading.
     */
    private static boolean isInputReady() {
        if (subState != 0 && screen != 9 || !animationDone && 0L <= nowMillis) {
            return false;
        }
        return true;
    }

    /**
     * Points the objective marker at action, an entry-table id or, when onUnit, a unit type. It
     * records the objective in queuedAction and queuedOnUnit except for -1, 20 and, outside the
     * goal chapter, 11; 20 is still recorded at progress 33. Markers are cleared first, so
     * setAction(-1, ...) just hides them. Clearing actionApplied makes the next walking frame
     * re-apply the queued objective.
     */
    static void setAction(int action, int spriteIndex, int tiles, boolean onUnit) {
        if (action != -1 && action != 20 && (action != 11 || chapter == UnitData.goalChapter)
                || GameWorld.progress[0] == 33 && action == 20) {
            queuedAction = action;
            queuedOnUnit = onUnit;
        }
        UnitData.actionApplied = false;
        markerState[0] = -1;
        markerState[1] = -1;
        markerState[2] = -1;
        // For negative actions only the clearing above happens.
        if (action >= 0) {
            if (!onUnit) {
                int last = GameWorld.entryCount - 1;
                int found = -1;
                // Linear search for the entry whose id matches; ids under 30 are animated objects
                // placed from their actor's bounds, others are static and use fixed offsets from
                // the entry position.
                for (int i = 0; i <= last; i++) {
                    if (GameWorld.entryTable[i][0] == action) {
                        found = i;
                        break;
                    }
                }
                short[] entry;
                if ((entry = GameWorld.entryTable[found])[0] < 30) {
                    markerState[1] = (short) found;
                    Actor actor;
                    (actor = GameWorld.animators[found]).x = entry[1] << 8;
                    actor.y = entry[2] << 8;
                    int[] bounds = actor.getBounds();
                    // (bounds[0] + bounds[2]) >> 9 halves the sum and drops the 8 fraction bits,
                    // giving a pixel x; y is bounds[1] in pixels.
                    markerState[3] = (short) (bounds[2] + bounds[0] >> 9);
                    markerState[4] = (short) (bounds[1] >> 8);
                } else {
                    // Static entries: 14 right and 19 up from the entry position.
                    markerState[2] = (short) found;
                    markerState[3] = (short) (entry[1] + 14);
                    markerState[4] = (short) (entry[2] - 7 - 12);
                }
            } else {
                // For units the marker sits 49 pixels above the unit's iso screen position; if no
                // unit of that type exists, the markers stay cleared and the flags below are not
                // set.
                markerState[0] = (short) GameWorld.findEntityOfType(action);
                if (markerState[0] == -1) {
                    return;
                }
                UnitData unit = units[markerState[0]];
                int[] screenPos = {0, 0};
                GameWorld.isoToScreen(unit.pos[0], unit.pos[1], screenPos);
                markerState[3] = (short) screenPos[0];
                markerState[4] = (short) (screenPos[1] - 49);
            }
            markerState[5] = 0;
            markerState[6] = 0;
            markerShown = true;
        }
    }

    /**
     * Drops the cached frames of every appearance part of the unit's type, then reapplies model 7
     * + 2*type (9 for type 1) so changed appearance stats are drawn. The unit's type must index
     * fontGrids.
     */
    public static void resetUnitSprites(UnitData unit, int dir) {
        int model = 7 + (unit.stats[0] << 1);
        int type = unit.stats[0];
        int[] walkDirs = {0, 2, 3, 1};
        int[] usedDirs = {0, 2};
        for (int i = 0; i < fontGrids[type].length; i++) {
            if (fontGrids[type][i] != null) {
                fontGrids[type][i].frameCache = null;
            }
        }
        unit.setModel(model, true);
    }

    /**
     * Rerolls appearance stats[2..7] within minValues, maxValues and steps. With keepFirst,
     * stats[2] and stats[3] are kept, since the condition reduces to i >= 2 || !keepFirst. Each
     * pick uses a new Random seeded from the clock first and from the previous generator's next
     * int after that.
     */
    private static void randomizeStats(UnitData unit, boolean keepFirst) {
        long seed = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            if ((i == 0 || i == 1) && !keepFirst || i != 0 && i != 1 || !keepFirst) {
                // Number of allowed values, e.g. index 1: (16 - 0) / 1 + 1 = 17, so the pick is
                // abs(nextInt % 17), 0 to 16, and the stat becomes min + step*pick.
                int count = (maxValues[i] - minValues[i]) / steps[i] + 1;
                Random random;
                (random = new Random()).setSeed(seed);
                int pick = Math.abs(random.nextInt() % count);
                seed = random.nextInt();
                unit.stats[i + 2] = minValues[i] + steps[i] * pick;
            }
        }
    }

    /**
     * Clears the whole 128x128 display in one colour, resetting the clip first so an earlier
     * narrow clip does not limit the fill.
     */
    static void fillScreen(int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Full-screen canvas with 15 key slots; screen 0 becomes resource loading on the first paint,
     * with newGame true so the splash and sound prompt are shown.
     */
    GameContext() {
        setFullScreenMode(true);
        keyStates = new byte[15];
        newGame = true;
        screen = 0;
        returnScreen = -1;
    }

    /**
     * Pauses: paint returns early, all key slots are cleared so no key stays held, and sound
     * stops.
     */
    public final void hideNotify() {
        paused = true;
        clearKeys();
        GloftPANI.stopSound();
    }

    /**
     * Resumes: yields to other threads a few times, clears keys, and raises the flags that make
     * the next paint redraw everything and the next dialog restart from its default.
     */
    public final void showNotify() {
        for (int i = 0; i < 20; i++) {
            Thread.yield();
        }
        clearKeys();
        needsMoveUpdate = true;
        stateEntered = true;
        paused = false;
        resumed = true;
        // Restarting the frame clock keeps the hidden time out of the next frameDelta, which would
        // otherwise push game time forward.
        lastFrameMillis = System.currentTimeMillis();
        needsRedraw = true;
        repaintPending = true;
        // While walking, redraw the world at once through the Graphics kept from the last paint.
        if (screen == 8 && subState == 0) {
            advanceRequested = true;
            GameWorld.drawWorld(graphics);
        }
    }

    /**
     * Main loop: one repaint per pass, serviced at once so paint has finished before the timing
     * check. Frames are padded to at least 100 ms by yielding, about 10 per second; a frame that
     * took a second or more, or a clock that went backwards, skips the padding. When screen drops
     * below zero the app is destroyed.
     */
    public final void run() {
        running = true;
        while (screen >= 0) {
            frameStartMillis = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - frameStartMillis) < 1000L && elapsed >= 0L) {
                while (System.currentTimeMillis() - frameStartMillis < 100L) {
                    Thread.yield();
                }
            }
        }
        GloftPANI.instance.destroyApp(true);
    }

    /**
     * One game frame: measures frameDelta, runs the handler of the current screen, then ages the
     * keys and turns repaintPending into stateEntered for the next frame. Exceptions from a
     * handler are swallowed, so the frame still ends with the key and flag updates below.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        // frameDelta also includes the 100 ms padding of run, so time-based effects run at
        // wall-clock speed.
        frameDelta = (nowMillis = System.currentTimeMillis()) - lastFrameMillis;
        lastFrameMillis = nowMillis;
        frameCounter += 1L;
        try {
            graphics = g;
            g.translate(0, 0);
            screenSwitch: switch (screen) {
                // Start-up goes straight to resource loading.
                case 0:
                    screen = 4;
                    break;
                // Sound prompt on first launch: a confirmed answer sets sound on when row 0 was
                // chosen, then the title screen follows with its music.
                case 3:
                    introImage = null;
                    if (stateEntered) {
                        fillScreen(0);
                    }
                    // Clear stale key state once, so a press that ended loading cannot answer the
                    // prompt.
                    if (step == 0) {
                        for (int i = 0; i < 15; i++) {
                            keyStates[i] = 0;
                            dialogOnFire = false;
                        }
                        step = 1;
                    }
                    if (step == 1) {
                        drawDialog(graphics, false);
                        drawSoftKeys();
                        // drawDialog clears questionText on confirm, which is the signal that an
                        // answer was given.
                        if (UnitData.questionText == null) {
                            GloftPANI.soundOn = dialogChoice == 0;
                            step = 0;
                            screen = 5;
                            repaintPending = true;
                            GloftPANI.playSound(0);
                        }
                    }
                    break;
                // Resource loading, one step per frame so the progress text is painted between
                // steps; the percentage is step*20 and the red bar 127*step/5 pixels wide.
                case 4:
                    if (step < 0) {
                        step = 0;
                    }
                    // Without the splash, loading shows its own progress screen instead.
                    if (!newGame) {
                        fillScreen(0);
                        if (step <= 5) {
                            font.drawText(graphics, GloftPANI.getString(320), 64, 64, 17, 0);
                        }
                        font.drawText(graphics, new StringBuffer().append("").append(step * 20).append("%").toString(),
                                64, 80, 17, 0);
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 118, 127 * step / 5, 1);
                    }
                    switch (step) {
                        // Step 0 empties all sprite and unit tables, opens pack /0 and, for a new
                        // game, decodes the splash and starts its 4-second timer.
                        case 0: {
                            LoadingScreen.init(GloftPANI.instance, GloftPANI.canvas, 128);
                            // A LoadingScreen variant other than -1 enables menu row 424 and the
                            // badge image.
                            saveAvailable = LoadingScreen.getVariant() != -1;
                            units = null;
                            fontSets = null;
                            sprites = null;
                            fontGrids = null;
                            if (newGame) {
                                font = null;
                            }
                            effects = null;
                            UnitData.spawnLimit = 10;
                            fontSets = new Sprite[3];
                            sprites = new Actor[2];
                            sprites = null;
                            GloftPANI.openPack("/0");
                            if (newGame) {
                                byte[] introBytes;
                                introImage = Image.createImage(introBytes = GloftPANI.readResource(0), 0,
                                        introBytes.length);
                                splashStartMillis = System.currentTimeMillis();
                            }
                            break;
                        }
                        case 1:
                            stateTicks = 0;
                            break;
                        // Step 2 loads the title image, the hint cursor and the badge chosen by
                        // variant (0 uses resource 3, 1 resource 5, 2 resource 4), then closes the
                        // pack.
                        case 2: {
                            byte[] titleBytes;
                            titleImage = Image.createImage(titleBytes = GloftPANI.readResource(1), 0, titleBytes.length);
                            byte[] imageBytes;
                            cursorImage = Image.createImage(imageBytes = GloftPANI.readResource(2), 0,
                                    imageBytes.length);
                            int variant;
                            if ((variant = LoadingScreen.getVariant()) == 0) {
                                imageBytes = GloftPANI.readResource(3);
                            } else if (variant == 1) {
                                imageBytes = GloftPANI.readResource(5);
                            } else if (variant == 2) {
                                imageBytes = GloftPANI.readResource(4);
                            }
                            badgeImage = Image.createImage(imageBytes, 0, imageBytes.length);
                            GloftPANI.closePack();
                            break;
                        }
                        // Step 4 builds world resources for a new game and allocates the two input
                        // flags either way.
                        case 4:
                            if (newGame) {
                                GameWorld.initResources();
                                GloftPANI.openPackAt("/2", 0);
                                GloftPANI.closePack();
                            }
                            UnitData.inputFlags = new byte[2];
                            break;
                        // Step 5 finishes and takes the line spacing from the font. A new game
                        // stays here until the splash has shown for 4 seconds: step-- cancels the
                        // step++ below, so step 5 repeats. Then the sound prompt opens with step
                        // -1, which the step++ turns into 0.
                        case 5:
                            GloftPANI.finishLoading();
                            UnitData.lineStep = font.getState() + (font.metrics[0] & 0xff);
                            if (newGame) {
                                if (System.currentTimeMillis() - splashStartMillis > 4000L) {
                                    fillScreen(0);
                                    screen = 3;
                                    UnitData.questionText = GloftPANI.getString(420);
                                    dialogChoice = 1;
                                    step = -1;
                                    break;
                                }
                                step--;
                                break;
                            }
                            GloftPANI.playSound(0);
                            screen = 6;
                            step = -2;
                            repaintPending = true;
                            break;
                        default:
                            break;
                    }
                    // The splash is redrawn only on full-redraw frames, centred by anchor 3
                    // (HCENTER|VCENTER).
                    if (newGame && stateEntered) {
                        fillScreen(16777215);
                        graphics.drawImage(introImage, 64, 64, 3);
                    }
                    step++;
                    break;
                // Title screen: a prompt blinking every 5 frames and, with sound on, a banner
                // sliding up one scrollOffsets entry per frame; fire opens the main menu with step
                // -1 so it is built.
                case 5: {
                    if (step == 0) {
                        step = 1;
                    }
                    titleImage.getHeight();
                    drawLogo(graphics);
                    stateEntered = false;
                    drawSoftKeys();
                    font.drawText(graphics, GloftPANI.getString(421), 64, 92, 17, frameCounter % 10L < 5L ? 0 : 1);
                    font.drawText(graphics, GloftPANI.getString(447), 64, 118, 33, 0);
                    // scrollStep stops at the last entry, leaving the banner below the visible
                    // area.
                    if (GloftPANI.soundOn) {
                        if (scrollStep < scrollOffsets.length - 1) {
                            scrollStep++;
                        }
                        graphics.setColor(4231117);
                        graphics.fillRect(4, 128 + scrollOffsets[scrollStep], 120, 48);
                        font.drawText(graphics, GloftPANI.getString(503), 64, 128 + scrollOffsets[scrollStep], 17, 0);
                    }
                    if (dialogOnFire) {
                        step = -1;
                        screen = 6;
                        repaintPending = true;
                    }
                    break;
                }
                // Main menu; step -1 builds it, later frames move the cursor, redraw and act on
                // confirm.
                case 6: {
                    // While a question is pending the dialog takes over: row 1 only asks for a
                    // redraw, row 0 replaces the question with string 443 and moves to the exit
                    // prompt.
                    if (UnitData.questionText != null) {
                        if (stateEntered) {
                            drawMenu(graphics, false, true);
                        }
                        drawDialog(graphics, false);
                        if (dialogOnFire) {
                            if (dialogChoice == 1) {
                                repaintPending = true;
                                break;
                            }
                            if (dialogChoice == 0) {
                                UnitData.questionText = GloftPANI.getString(443);
                                screen = 16;
                            }
                        }
                        break;
                    }
                    // Building the menu: seven rows, minus one without a save and one without a
                    // LoadingScreen variant. Byte 0 of the save decides hasSave; the first check,
                    // with no buffer yet, passes firstTime.
                    if (step == -1) {
                        returnScreen = -1;
                        subState = -1;
                        graphics.setColor(0);
                        graphics.setClip(0, 114, 128, 14);
                        graphics.fillRect(0, 114, 128, 14);
                        drawSoftKeys();
                        if (saveBuffer == null) {
                            hasSave = saveLoadGame(false, true, true);
                        } else {
                            hasSave = saveLoadGame(false, true, false);
                        }
                        step = 7;
                        if (!saveAvailable) {
                            step--;
                        }
                        if (!hasSave) {
                            step--;
                        }
                        initMenu(step, false);
                        loadSettings(false, true);
                        int slot = 0;
                        // Walk string ids 422..430, keeping 422 always, 423 only with a save, 424
                        // only with a variant, and 427..430 always; 427 is swapped for 431 when
                        // sound is off. Ids 425 and 426 pass none of the tests.
                        for (int id = 422; id <= 430; id++) {
                            if (hasSave && id == 423 || id >= 427 || id == 422 || saveAvailable && id == 424) {
                                if (id == 427 && !GloftPANI.soundOn) {
                                    menuItems[slot] = 431;
                                } else {
                                    menuItems[slot] = id;
                                }
                                slot++;
                            }
                        }
                        menuData[2] = 432;
                        menuData[3] = 433;
                        menuData[5] = -1;
                        // With a save the cursor starts on row 1, the continue entry.
                        if (hasSave) {
                            menuData[0] = 1;
                        }
                        step = 0;
                    }
                    wrapMenuCursor();
                    if (stateEntered) {
                        drawLogo(graphics);
                        graphics.setColor(0);
                        graphics.setClip(0, 114, 128, 14);
                        graphics.fillRect(0, 114, 128, 14);
                        drawSoftKeys();
                    }
                    drawMenu(graphics, false, true);
                    // Confirm by fire or the left soft key.
                    if (dialogOnFire || keyStates[14] < 0) {
                        int choice;
                        // map the visible entry back to the full menu, skipping hidden entries
                        if ((choice = menuData[0]) > 0) {
                            if (!hasSave) {
                                choice++;
                            }
                            if (!saveAvailable && choice > 1) {
                                choice++;
                            }
                        }
                        // Choices in full-menu order: 0 start over, 1 continue, 2 the
                        // LoadingScreen entry, 3 sound, 4 help, 5 scrolling text pages, 6 exit
                        // prompt.
                        switch (choice) {
                            case 0:
                                // Starting over clears the objective, restriction and hint flags;
                                // with an existing save screen 17 asks before it is overwritten.
                                UnitData.restriction = -1;
                                queuedAction = -2;
                                UnitData.hintShown = false;
                                UnitData.goalReached = false;
                                queuedOnUnit = false;
                                stateTicks = 0;
                                if (hasSave) {
                                    screen = 17;
                                    break;
                                }
                                screen = 7;
                                step = -1;
                                break;
                            case 1:
                                // Continuing sets recordsLoaded, so game loading restores the save
                                // and goes into chapter loading.
                                GameWorld.recordsLoaded = true;
                                screen = 7;
                                step = -1;
                                break;
                            case 2:
                                // Sets difficulty 1, which also turns the menu hint off, stores it
                                // and enters the LoadingScreen flow.
                                difficulty = 1;
                                loadSettings(true, false);
                                step = 0;
                                subState = 69;
                                screen = 20;
                                GloftPANI.stopSound();
                                break;
                            case 3: {
                                // Toggle sound with lastState 0, so the next drawMenu repaints row
                                // 0 and the cursor row and picks up the new label. If sound ended
                                // up on, it is toggled off and on again with a sample each time,
                                // leaving it on.
                                lastState = 0;
                                GloftPANI.soundOn = !GloftPANI.soundOn;
                                GloftPANI.stopSound();
                                GloftPANI.playSound(0);
                                if (GloftPANI.soundOn) {
                                    GloftPANI.soundOn = !GloftPANI.soundOn;
                                    GloftPANI.stopSound();
                                    GloftPANI.playSound(0);
                                    GloftPANI.soundOn = !GloftPANI.soundOn;
                                    GloftPANI.stopSound();
                                    GloftPANI.playSound(0);
                                }
                                // The sound row's visible index is 3 minus the hidden rows: with 5
                                // visible rows it is 3 - 2 = 1.
                                int soundItem = 3 - (7 - menuData[1]);
                                if (GloftPANI.soundOn) {
                                    menuItems[soundItem] = 427;
                                    break;
                                }
                                menuItems[soundItem] = 431;
                                GloftPANI.stopSound();
                                break;
                            }
                            case 4:
                                screen = 15;
                                step = -1;
                                break;
                            case 5:
                                screen = 14;
                                step = -1;
                                break;
                            case 6:
                                UnitData.questionText = GloftPANI.getString(443);
                                dialogChoice = 0;
                                screen = 16;
                                repaintPending = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // Blinks the hint image next to row 424 every 5 frames, alternating with a
                    // fill in the selected or the normal row colour.
                    if (hintsEnabled && saveAvailable) {
                        if (frameCounter % 10L < 5L) {
                            graphics.drawImage(cursorImage, hintX, hintY, 0);
                        } else if (hintSelected) {
                            graphics.setColor(5289184);
                            graphics.fillRect(hintX, hintY, 17, 7);
                        } else {
                            graphics.setColor(4231117);
                            graphics.fillRect(hintX, hintY, 17, 7);
                        }
                    }
                    // key sequence that turns on cheat mode
                    if (!cheatMode) {
                        // navIndex is the slot expected next: 6, then 12, then 11 arms cheatMode.
                        // A correct press ends this frame's screen handling at once; any other
                        // press restarts at 6, and from the initial 0 the first press of any key
                        // only moves it to 6.
                        if (keyStates[navIndex] < 0) {
                            switch (navIndex) {
                                case 6:
                                    navIndex = 12;
                                    break screenSwitch;
                                case 11:
                                    navIndex = 6;
                                    cheatMode = true;
                                    break screenSwitch;
                                case 12:
                                    navIndex = 11;
                                    break screenSwitch;
                                default:
                                    break screenSwitch;
                            }
                        }
                        for (int i = 0; i < keyStates.length; i++) {
                            if (keyStates[i] < 0) {
                                navIndex = 6;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Game loading, one step per frame with a progress bar out of 35 for a continued
                // game or 9 for a new one; exceptions are swallowed so a failing step still
                // advances.
                case 7:
                    if (stateEntered) {
                        fillScreen(0);
                    }
                    try {
                        graphics.setClip(0, 0, 128, 128);
                        if (step == -1) {
                            GloftPANI.stopSound();
                            drawSoftKeys();
                        }
                        // Step 0 frees the menu images and raises loadStage for the rest of
                        // loading.
                        if (step == 0) {
                            titleImage = null;
                            cursorImage = null;
                            badgeImage = null;
                            loadStage = 1;
                            fillScreen(0);
                        }
                        // Step 1 gives the marker a fresh cleared state.
                        if (step == 1) {
                            markerState = new short[]{-1, -1, -1, -1, -1, 0, 0};
                        }
                        // Step 2 allocates 20 actors, 20 units and one effect actor.
                        if (step == 2) {
                            GameWorld.bufferWidth = 0;
                            sprites = new Actor[20];
                            effects = new Actor[1];
                            units = new UnitData[20];
                        }
                        // Step 3 seeds the shared random generator from the clock.
                        if (step == 3) {
                            GloftPANI.random = new Random(System.currentTimeMillis());
                        }
                        // Step 5 builds unit tables and reads the ability tree, level data, map
                        // and action table from the open pack.
                        if (step == 5) {
                            UnitData.initTables();
                            GameWorld.abilityTree = GloftPANI.readResource(1);
                            GameWorld.levelData = GloftPANI.readResource(2);
                            GameWorld.mapImage = GloftPANI.readResource(3);
                            UnitData.actionTable = GloftPANI.readResource(5);
                            GloftPANI.readResource(6);
                        }
                        // Step 6 loads a hero sprite set per type and counts, per type, how many
                        // frameData bytes name each of the four parts; negative bytes are skipped,
                        // and other values must be 0..3 to fit frameCounts.
                        if (step == 6) {
                            frameData = new byte[2][];
                            frameCounts = new byte[2][];
                            for (int res = 7; res <= 9; res += 2) {
                                int type = (res - 7) / 2;
                                loadSprite(res, fontSets, type, false, false, -1, false);
                                frameData[type] = GloftPANI.readResource(res + 1);
                                frameCounts[type] = new byte[4];
                                for (int j = 0; j < frameData[type].length; j++) {
                                    byte frame;
                                    if ((frame = frameData[type][j]) >= 0) {
                                        frameCounts[type][frame]++;
                                    }
                                }
                            }
                            loadSprite(11, fontSets, 2, false, false, -1, false);
                            GloftPANI.closePack();
                            UnitData.setSpritesEnabled(false);
                            // The hero is created as unit 0 with sprites disabled; every later
                            // lookup assumes slot 0.
                            units[0] = new UnitData(7, 0, 0, false, false);
                            GloftPANI.closePack();
                        }
                        // Step 7 reads pack /7: tile attributes, 90 bytes per tile, from entry 1
                        // and stage triples from entry 3; a read failure is ignored and progress
                        // is still loaded.
                        if (step == 7) {
                            GameWorld.sprites = new Sprite[40];
                            try {
                                GloftPANI.openPack("/7");
                                GloftPANI.seekEntry(1);
                                int tileCount = GloftPANI.readCount();
                                int size;
                                GloftPANI.readBytes(GameWorld.tileAttributes = new byte[size = tileCount * 90], size);
                                GloftPANI.seekEntry(3);
                                byte[] stages = new byte[GloftPANI.readCount() * 3];
                                GameWorld.stageTable = stages;
                                GloftPANI.readBytes(stages, stages.length);
                                GameWorld.parseTiles();
                            } catch (Exception e) {
                            }
                            GameWorld.progress = GloftPANI.readResource(5);
                            GloftPANI.closePack();
                        }
                        // Step 8 loads the entries and, only when they are missing, the UI sprites
                        // and their actors.
                        if (step == 8) {
                            loadStage = 0;
                            GameWorld.loadEntries();
                            if (uiSets == null || uiSprites == null) {
                                uiSets = new Sprite[6];
                                uiSprites = new Actor[21];
                                GloftPANI.openPack("/9");
                                loadSprite(4, uiSets, 4, true, true, 1, true);
                                loadSprite(1, uiSets, 1, true, true, 1, false);
                                GloftPANI.closePack();
                                uiSprites[7] = new Actor(uiSets[4], 0, 0, null);
                                uiSprites[1] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[17] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[17].animation = -1;
                                uiSprites[11] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[11].animation = -1;
                                uiSprites[18] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[18].animation = -1;
                                uiSprites[19] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[9] = new Actor(uiSets[4], 0, 0, null);
                                uiSprites[10] = new Actor(uiSets[4], 0, 0, null);
                                uiSprites[8] = new Actor(uiSets[4], 64, 64, null);
                                uiSprites[8].setAnimation(3);
                                uiSprites[12] = new Actor(uiSets[1], 0, 0, null);
                                uiSprites[20] = new Actor(uiSets[1], 0, 0, null);
                            }
                            // A continued game restores the save and enters chapter loading
                            // (subState 20); a new game goes to character creation with step -2,
                            // which the step++ below turns into -1.
                            if (GameWorld.recordsLoaded) {
                                screen = 8;
                                saveLoadGame(false, false, false);
                                subState = 20;
                                timer = 0;
                                nextSubState = -1;
                            } else {
                                screen = 11;
                                step = -2;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Progress drawing stops once step reaches -2, i.e. after leaving for
                    // character creation.
                    if (step > -2) {
                        if (GameWorld.recordsLoaded) {
                            GameWorld.drawProgress(graphics, step + 2, 35);
                        } else {
                            GameWorld.drawProgress(graphics, step + 2, 9);
                        }
                    }
                    step++;
                    break;
                // Gameplay. Each frame runs the story script and the clock (only while walking or
                // in subState 5), then the logic of subState, then camera scrolling, then drawing,
                // and finally applies nextSubState. Transitions requested anywhere in the frame
                // therefore take effect only at that final step.
                case 8: {
                    Actor player = sprites[0];
                    UnitData hero = units[0];
                    // Cheat mode unlocks chapters 0, 2 and 3; slot 12 switches every unit's stat 9
                    // between 100 and 0, with the hero's stat 14 matching and money set to 99999
                    // or 0.
                    if (cheatMode) {
                        UnitData.unlocked[2] = 1;
                        UnitData.unlocked[0] = 1;
                        UnitData.unlocked[3] = 1;
                        if (keyStates[12] < 0) {
                            if (cheatsOn = !cheatsOn) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i] != null) {
                                        units[i].stats[9] = 100;
                                    }
                                }
                                units[0].stats[14] = 100;
                                units[0].stats[24] = 99999;
                            } else {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i] != null) {
                                        units[i].stats[9] = 0;
                                    }
                                }
                                units[0].stats[14] = 0;
                                units[0].stats[24] = 0;
                            }
                            GameWorld.drawHud(graphics);
                        }
                    }
                    // Script and clock only run while walking or while an action plays.
                    if (subState == 0 || subState == 5) {
                        // progress[1] of -1 marks the first frame of a new game: start the music,
                        // clear the mark and, if the question summary asked for it, write the
                        // save.
                        if (GameWorld.progress[1] == -1) {
                            GloftPANI.stopSound();
                            GloftPANI.playSound(1);
                            GameWorld.progress[1] = 0;
                            if (saveAfterIntro) {
                                saveState = 1;
                                saveLoadGame(true, false, false);
                                saveAfterIntro = false;
                            }
                        }
                        // Game time advances by frameDelta scaled by timeSpeed percent: a 100 ms
                        // frame at speed 100 adds 100, at 300 adds 300. During subState 5 it is
                        // capped at timeLimit.
                        GameWorld.gameTime += frameDelta * GameWorld.timeSpeed / 100L;
                        if (subState == 5 && GameWorld.gameTime > GameWorld.timeLimit) {
                            GameWorld.gameTime = GameWorld.timeLimit;
                        }
                        hero.update();
                        UnitData.updateAll(false);
                        // Chapter scripts: progress[0] is the story step. Every frame the step's
                        // characters are put back on their spots with setSpot then placeAtSpot,
                        // and some steps queue messages, advance progress[0], set phase and
                        // goalChapter, and point the marker with setAction. Comparing queuedAction
                        // before calling keeps the marker from being rebuilt every frame.
                        if (chapter == 2) {
                            if (GameWorld.progress[0] != 5 && GameWorld.progress[0] != 6 && GameWorld.progress[0] != 24
                                    && GameWorld.progress[0] != 30 && GameWorld.progress[0] != 41
                                    && GameWorld.progress[0] != 42) {
                                if (GameWorld.progress[0] == 8) {
                                    UnitData.setSpot(UnitData.hostType, 3);
                                    UnitData.placeAtSpot(UnitData.hostType, 3);
                                } else if (GameWorld.progress[0] == 9) {
                                    // Step 9 changes byte 8 of the host's entry-table row and
                                    // plays the host's animation.
                                    GameWorld.entryTable[units[GameWorld.findEntityOfType(UnitData.hostType)].attrs[14]
                                            & 0xff][8] = 2;
                                    units[GameWorld.findEntityOfType(UnitData.hostType)].playAnimation(52, 1, -1);
                                    // Step 9 waits for its messages to be read, then locks
                                    // movement for the scene of step 10.
                                    if (UnitData.messages.size() == 0) {
                                        GameWorld.progress[0] = 10;
                                        canMove = false;
                                    }
                                } else if (GameWorld.progress[0] == 10) {
                                    // Step 10 continues when the host's actor animation is back to
                                    // 0; it unlocks movement and sends the player to chapter 1
                                    // with phase 2.
                                    if (sprites[GameWorld.findEntityOfType(UnitData.hostType)].animation == 0) {
                                        UnitData.queueMessage(607, UnitData.hostType);
                                        UnitData.queueMessage(608, UnitData.hostType);
                                        UnitData.queueMessage(609, UnitData.friendType);
                                        UnitData.queueMessage(610, UnitData.hostType);
                                        UnitData.queueMessage(611, UnitData.friendType);
                                        UnitData.showHint(GloftPANI.getString(606), UnitData.guideType);
                                        canMove = true;
                                        setAction(11, 0, 0, false);
                                        GameWorld.savedFlag = false;
                                        UnitData.cooldowns[13] = 720L;
                                        phase = 2;
                                        UnitData.goalChapter = 1;
                                        GameWorld.progress[0] = 12;
                                    }
                                } else if (GameWorld.progress[0] == 16) {
                                    UnitData.setSpot(UnitData.friendType, 0);
                                    UnitData.placeAtSpot(UnitData.friendType, 0);
                                    if (queuedAction != 5) {
                                        setAction(5, 0, 0, false);
                                    }
                                } else if (GameWorld.progress[0] == 19 || GameWorld.progress[0] == 20
                                        || GameWorld.progress[0] == 33) {
                                    UnitData.setSpot(UnitData.friendType, 0);
                                    UnitData.placeAtSpot(UnitData.friendType, 0);
                                    if (queuedAction != 18 && (GameWorld.progress[0] == 19 || GameWorld.progress[0] == 33)) {
                                        setAction(18, 0, 0, false);
                                    }
                                }
                            } else {
                                // Steps 5, 6, 24, 30, 41 and 42 keep the friend on spot 0 and
                                // point the marker at the friend.
                                UnitData.setSpot(UnitData.friendType, 0);
                                UnitData.placeAtSpot(UnitData.friendType, 0);
                                if (queuedAction != UnitData.friendType || !queuedOnUnit) {
                                    setAction(UnitData.friendType, 0, 0, true);
                                }
                            }
                            if (GameWorld.progress[0] == 7 || GameWorld.progress[0] == 8) {
                                UnitData.setSpot(UnitData.friendType, 0);
                                UnitData.placeAtSpot(UnitData.friendType, 0);
                            }
                        }
                        if (chapter == 1) {
                            if (GameWorld.progress[0] >= 12 && GameWorld.progress[0] <= 14) {
                                UnitData.setSpot(UnitData.partnerType, 1);
                                UnitData.placeAtSpot(UnitData.partnerType, 1);
                                UnitData.setSpot(UnitData.hostType, 2);
                                UnitData.placeAtSpot(UnitData.hostType, 2);
                                UnitData.setSpot(UnitData.friendType, 0);
                                UnitData.placeAtSpot(UnitData.friendType, 0);
                                // Steps 12 and 21 start the guide's animation and point the marker
                                // at the guide until the objective is that unit.
                                if (GameWorld.progress[0] == 12 && (queuedAction != UnitData.guideType || !queuedOnUnit)) {
                                    units[GameWorld.findEntityOfType(UnitData.guideType)].playAnimation(5, 0, -1);
                                    setAction(UnitData.guideType, 0, 0, true);
                                }
                                // Step 14 reacts to the goal set by the menu check in substates
                                // 3/4/16 and then clears it.
                                if (GameWorld.progress[0] == 14 && UnitData.goalReached) {
                                    UnitData.goalReached = false;
                                    UnitData.queueMessage(606, UnitData.partnerType);
                                    UnitData.queueMessage(607, UnitData.hostType);
                                    UnitData.queueMessage(608, UnitData.hostType);
                                    UnitData.queueMessage(609, UnitData.partnerType);
                                    UnitData.queueMessage(610, UnitData.partnerType);
                                    UnitData.queueMessage(611, UnitData.friendType);
                                    UnitData.queueMessage(612, UnitData.friendType);
                                    setAction(11, 0, 0, false);
                                    // Stat 16 of the type-0 unit picks the branch: 40 or more
                                    // unlocks chapter 0 and moves to step 15; less goes to step 16
                                    // with chapter 2 as the goal.
                                    if (units[GameWorld.findEntityOfType(0)].stats[16] >= 40) {
                                        UnitData.queueMessage(614, UnitData.friendType);
                                        UnitData.queueMessage(615, UnitData.friendType);
                                        UnitData.queueMessage(616, -1);
                                        UnitData.showHint(GloftPANI.getString(615), UnitData.friendType);
                                        GameWorld.progress[0] = 15;
                                        phase = 2;
                                        UnitData.goalChapter = 0;
                                        UnitData.unlocked[0] = 1;
                                    } else {
                                        UnitData.queueMessage(613, -1);
                                        UnitData.showHint(GloftPANI.getString(613), -1);
                                        GameWorld.progress[0] = 16;
                                        phase = 2;
                                        UnitData.goalChapter = 2;
                                    }
                                }
                            }
                            if (GameWorld.progress[0] >= 21 && GameWorld.progress[0] <= 23) {
                                UnitData.setSpot(UnitData.partnerType, 1);
                                UnitData.placeAtSpot(UnitData.partnerType, 1);
                                UnitData.setSpot(UnitData.hostType, 2);
                                UnitData.placeAtSpot(UnitData.hostType, 2);
                                UnitData.setSpot(UnitData.friendType, 0);
                                UnitData.placeAtSpot(UnitData.friendType, 0);
                                if (GameWorld.progress[0] == 21 && (queuedAction != UnitData.guideType || !queuedOnUnit)) {
                                    units[GameWorld.findEntityOfType(UnitData.guideType)].playAnimation(5, 0, -1);
                                    setAction(UnitData.guideType, 0, 0, true);
                                }
                                if (GameWorld.progress[0] == 23 && UnitData.goalReached) {
                                    UnitData.goalReached = false;
                                    GameWorld.progress[0] = 24;
                                    UnitData.queueMessage(604, UnitData.hostType);
                                    UnitData.queueMessage(605, UnitData.partnerType);
                                    UnitData.queueMessage(606, -1);
                                    UnitData.showHint(GloftPANI.getString(606), -1);
                                    setAction(11, 0, 0, false);
                                    phase = 3;
                                    UnitData.goalChapter = 2;
                                }
                            }
                            if (GameWorld.progress[0] == 29 && (queuedAction != UnitData.guideType || !queuedOnUnit)) {
                                setAction(UnitData.guideType, 0, 0, true);
                            }
                            if (GameWorld.progress[0] == 40 && queuedAction != 2) {
                                setAction(2, 0, 0, false);
                            }
                        }
                        // Chapter 2 step 6 with its goal reached moves to 7 and points at the
                        // rival.
                        if (chapter == 2 && GameWorld.progress[0] == 6 && UnitData.goalReached) {
                            UnitData.goalReached = false;
                            GameWorld.progress[0] = 7;
                            UnitData.queueMessage(602, UnitData.friendType);
                            UnitData.showHint(GloftPANI.getString(144), -1);
                            setAction(UnitData.rivalType, 0, 0, true);
                        }
                        if (chapter == 0) {
                            // Steps 15, 17 and 18 keep the host animated on spot 5.
                            if (GameWorld.progress[0] == 15 || GameWorld.progress[0] == 17 || GameWorld.progress[0] == 18) {
                                units[GameWorld.findEntityOfType(UnitData.hostType)].playAnimation(18, 0, -1);
                                UnitData.setSpot(UnitData.hostType, 5);
                                UnitData.placeAtSpot(UnitData.hostType, 5);
                            }
                            if (GameWorld.progress[0] >= 25 && GameWorld.progress[0] <= 30) {
                                UnitData.setSpot(UnitData.dateType, 1);
                                UnitData.placeAtSpot(UnitData.dateType, 1);
                            }
                            if (GameWorld.progress[0] == 15 && queuedAction != 29) {
                                setAction(29, 0, 0, false);
                            }
                            if (GameWorld.progress[0] == 25 && (queuedAction != UnitData.dateType || !queuedOnUnit)) {
                                setAction(UnitData.dateType, 0, 0, true);
                            }
                            // Step 29's goal moves to step 30 and directs the player to chapter 2
                            // with phase 3.
                            if (GameWorld.progress[0] == 29 && UnitData.goalReached) {
                                UnitData.goalReached = false;
                                GameWorld.progress[0] = 30;
                                UnitData.queueMessage(613, UnitData.dateType);
                                UnitData.showNote(GloftPANI.getString(613), UnitData.dateType);
                                setAction(11, 0, 0, false);
                                phase = 3;
                                UnitData.goalChapter = 2;
                            }
                            if (GameWorld.progress[0] == 31 && queuedAction != 29) {
                                setAction(29, 0, 0, false);
                            }
                            if ((GameWorld.progress[0] == 34 || GameWorld.progress[0] == 43)
                                    && (queuedAction != UnitData.partnerType || !queuedOnUnit)) {
                                setAction(UnitData.partnerType, 0, 0, true);
                            }
                            if (GameWorld.progress[0] == 35) {
                                UnitData.setSpot(UnitData.hostType, 0);
                                UnitData.placeAtSpot(UnitData.hostType, 0);
                                UnitData.queueMessage(601, UnitData.hostType);
                                setAction(UnitData.hostType, 0, 0, true);
                                GameWorld.progress[0] = 36;
                            }
                            if (GameWorld.progress[0] == 37) {
                                UnitData.setSpot(UnitData.hostType, 0);
                                UnitData.placeAtSpot(UnitData.hostType, 0);
                            }
                            // Step 36 moves on once its message has been read.
                            if (GameWorld.progress[0] == 36 && UnitData.messages.size() == 0) {
                                GameWorld.progress[0] = 37;
                                UnitData.queueMessage(602, UnitData.partnerType);
                                setAction(UnitData.hostType, 0, 0, true);
                            }
                            // Step 38 repositions the host and date, queues the scene and moves to
                            // step 40 with chapter 1 as the goal.
                            if (GameWorld.progress[0] == 38) {
                                UnitData.setSpot(UnitData.hostType, 6);
                                UnitData.placeAtSpot(UnitData.hostType, 6);
                                UnitData.setSpot(UnitData.dateType, 1);
                                UnitData.placeAtSpot(UnitData.dateType, 1);
                                GameWorld.progress[0] = 40;
                                UnitData.queueMessage(607, UnitData.dateType);
                                UnitData.queueMessage(608, UnitData.friendType);
                                UnitData.showNote(GloftPANI.getString(608), UnitData.friendType);
                                setAction(11, 0, 0, false);
                                phase = 4;
                                UnitData.goalChapter = 1;
                            }
                        }
                        // Chapter 3 points at action 12 at step 32 and at action 20 at step 33.
                        if (chapter == 3) {
                            if (GameWorld.progress[0] == 32 && queuedAction != 12) {
                                setAction(12, 0, 0, false);
                            }
                            if (GameWorld.progress[0] == 33 && queuedAction != 20) {
                                setAction(20, 0, 0, false);
                            }
                        }
                        // Steps 44 and 45 in chapter 0 open the final choice (subState 92) with a
                        // full redraw.
                        if (chapter == 0 && (GameWorld.progress[0] == 44 || GameWorld.progress[0] == 45)) {
                            step = -1;
                            subState = 92;
                            stateEntered = true;
                        }
                        // Re-apply the objective after setAction or a reload cleared
                        // actionApplied: outside the goal chapter point at action 11 (at action 20
                        // in chapter 3 with goal 2), inside it restore the queued objective.
                        // Skipped at step 33, whose script handles action 20 itself.
                        if (!UnitData.actionApplied && queuedAction != -2 && GameWorld.progress[0] != 33) {
                            if (chapter != UnitData.goalChapter) {
                                if (chapter == 3 && UnitData.goalChapter == 2) {
                                    if (queuedAction != 20) {
                                        setAction(20, 0, 0, false);
                                    }
                                } else {
                                    setAction(11, 0, 0, false);
                                }
                            } else {
                                setAction(queuedAction, 0, 0, queuedOnUnit);
                            }
                            UnitData.actionApplied = true;
                        }
                        // Steps 44 and 45 hide the marker.
                        if (GameWorld.progress[0] == 44 || GameWorld.progress[0] == 45) {
                            setAction(-1, 0, 0, false);
                        }
                    }
                    switch (subState) {
                        // Walking.
                        case 0: {
                            // Until introSeen is set, cooldown 17 is held at 1; the end of paint
                            // sets introSeen once it is 0 on this screen.
                            if (!introSeen) {
                                UnitData.cooldowns[17] = 1L;
                            }
                            // Movement reads held counts, not edges: in this substate updateKeys
                            // keeps slots below 13 positive while held. Diagonal pairs, or the
                            // number keys in slots 7 to 10, move along one world axis by 721;
                            // single directions move on both axes, 512 for sideways and 768 for up
                            // or down.
                            UnitData.idleTime += frameDelta;
                            boolean left = keyStates[3] > 0;
                            boolean right = keyStates[4] > 0;
                            boolean up = keyStates[1] > 0;
                            boolean down = keyStates[2] > 0;
                            if ((up && right || keyStates[8] > 0) && canMove) {
                                hero.move(0, -721, 3, 0);
                            } else if ((up && left || keyStates[7] > 0) && canMove) {
                                hero.move(-721, 0, 3, 1);
                            } else if ((down && right || keyStates[10] > 0) && canMove) {
                                hero.move(721, 0, 2, 0);
                            } else if ((down && left || keyStates[9] > 0) && canMove) {
                                hero.move(0, 721, 2, 1);
                            } else if (right && canMove) {
                                hero.move(512, -512, 2, 0);
                            } else if (left && canMove) {
                                hero.move(-512, 512, 2, 1);
                            } else if (up && canMove) {
                                hero.move(-768, -768, 3, player.facing);
                            } else if (down && canMove) {
                                hero.move(768, 768, 2, player.facing);
                            }
                            // Fire with a target NPC runs the dispatch block: the first script
                            // step matching the NPC's type and progress[0] runs and leaves through
                            // break dispatch with eventHandled still true. Falling off the end
                            // clears it, so the NPC's action menu opens instead.
                            if (dialogOnFire && canMove) {
                                menuDepth = 0;
                                if (GameWorld.targetMarker >= 0) {
                                    UnitData target;
                                    // attrs[7] of -1 is filled from the actor's current facing
                                    // before the talk.
                                    if ((target = units[GameWorld.targetMarker]).attrs[7] == -1) {
                                        target.attrs[7] = (byte) sprites[target.attrs[5]].facing;
                                    }
                                    UnitData partner = units[GameWorld.targetMarker];
                                    int npcType = GameWorld.typeOf(partner.attrs[13]);
                                    UnitData.eventHandled = true;
                                    dispatch: {
                                        if (npcType == -1) {
                                            // NPCs of no scripted type with attrs[2] 53 or 57
                                            // count as handled, so no menu opens for them.
                                            if (partner.attrs[2] == 57 || partner.attrs[2] == 53) {
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.guideType) {
                                            // progress[1] of 1 means the guide's introduction is
                                            // pending; it restarts the story at step 0.
                                            if (GameWorld.progress[1] == 1) {
                                                setAction(UnitData.guideType, 0, 0, true);
                                                UnitData.queueMessage(602, -1);
                                                UnitData.queueMessage(603, -1);
                                                UnitData.showHint(GloftPANI.getString(603), -1);
                                                GameWorld.progress[0] = 0;
                                                GameWorld.progress[1] = 0;
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 3) {
                                                setAction(11, 0, 0, false);
                                                UnitData.queueMessage(608, UnitData.guideType);
                                                UnitData.unlocked[2] = 1;
                                                UnitData.unlocked[3] = 1;
                                                phase = 1;
                                                UnitData.goalChapter = 2;
                                                GameWorld.progress[0] = 5;
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 12) {
                                                GameWorld.progress[0] = 13;
                                                UnitData.queueMessage(600, UnitData.guideType);
                                                UnitData.showNote(GloftPANI.getString(600), UnitData.guideType);
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 21) {
                                                GameWorld.progress[0] = 22;
                                                UnitData.queueMessage(601, UnitData.guideType);
                                                UnitData.showNote(GloftPANI.getString(601), UnitData.guideType);
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.friendType) {
                                            if (GameWorld.progress[0] == 5) {
                                                GameWorld.progress[0] = 6;
                                                UnitData.queueMessage(600, UnitData.friendType);
                                                UnitData.queueMessage(601, -1);
                                                UnitData.showHint(GloftPANI.getString(601), -1);
                                                setAction(UnitData.friendType, 0, 0, true);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 20) {
                                                // At step 20, hero stat 16 of 40 or more moves the
                                                // story on to step 21 and chapter 1; otherwise the
                                                // friend only repeats a line.
                                                if (units[GameWorld.findEntityOfType(0)].stats[16] >= 40) {
                                                    GameWorld.progress[0] = 21;
                                                    UnitData.queueMessage(616, UnitData.friendType);
                                                    UnitData.queueMessage(617, UnitData.friendType);
                                                    UnitData.queueMessage(618, -1);
                                                    UnitData.queueMessage(600, -1);
                                                    UnitData.showHint(GloftPANI.getString(600), UnitData.guideType);
                                                    phase = 3;
                                                    UnitData.goalChapter = 1;
                                                    setAction(11, 0, 0, true);
                                                    break dispatch;
                                                }
                                                setAction(UnitData.friendType, 0, 0, true);
                                                UnitData.queueMessage(619, UnitData.friendType);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 24) {
                                                UnitData.queueMessage(607, UnitData.friendType);
                                                UnitData.showNote(GloftPANI.getString(607), UnitData.friendType);
                                                setAction(11, 0, 0, false);
                                                GameWorld.progress[0] = 25;
                                                phase = 3;
                                                UnitData.goalChapter = 0;
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 30) {
                                                UnitData.queueMessage(614, UnitData.friendType);
                                                UnitData.showNote(GloftPANI.getString(614), UnitData.friendType);
                                                GameWorld.progress[0] = 31;
                                                setAction(11, 0, 0, false);
                                                phase = 3;
                                                UnitData.goalChapter = 0;
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 41) {
                                                UnitData.queueMessage(609, UnitData.friendType);
                                                UnitData.queueMessage(611, UnitData.friendType);
                                                UnitData.queueMessage(612, 0);
                                                UnitData.queueMessage(610, -1);
                                                UnitData.showNote(GloftPANI.getString(611), UnitData.friendType);
                                                GameWorld.progress[0] = 43;
                                                setAction(UnitData.friendType, 0, 0, true);
                                                setAction(11, 0, 0, false);
                                                phase = 5;
                                                UnitData.goalChapter = 0;
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.rivalType) {
                                            if (GameWorld.progress[0] == 7) {
                                                GameWorld.progress[0] = 8;
                                                UnitData.queueMessage(603, UnitData.rivalType);
                                                setAction(5, 0, 0, false);
                                                UnitData.setSpot(UnitData.hostType, 3);
                                                UnitData.placeAtSpot(UnitData.hostType, 3);
                                                break dispatch;
                                            }
                                            // From step 11 on, with savedFlag set, the rival pays
                                            // 400 once and clears the flag.
                                            if (GameWorld.savedFlag && GameWorld.progress[0] >= 11) {
                                                UnitData.queueMessage(494, UnitData.rivalType);
                                                units[0].stats[24] += 400;
                                                GameWorld.savedFlag = false;
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.hostType) {
                                            if (GameWorld.progress[0] == 17) {
                                                UnitData.queueMessage(618, UnitData.hostType);
                                                UnitData.queueMessage(619, UnitData.hostType);
                                                setAction(UnitData.hostType, 0, 0, true);
                                                GameWorld.progress[0] = 18;
                                                break dispatch;
                                            }
                                            // Step 18 takes 500 only when the hero has it;
                                            // otherwise the reminder below plays and the step
                                            // stays.
                                            if (GameWorld.progress[0] == 18 && units[0].stats[24] >= 500) {
                                                UnitData.queueMessage(620, UnitData.hostType);
                                                UnitData.queueMessage(621, -1);
                                                UnitData.showHint(GloftPANI.getString(621), -1);
                                                units[0].stats[24] -= 500;
                                                GameWorld.progress[0] = 19;
                                                phase = 3;
                                                UnitData.goalChapter = 2;
                                                setAction(11, 0, 0, false);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 18) {
                                                UnitData.queueMessage(619, UnitData.hostType);
                                                UnitData.showHint(GloftPANI.getString(619), -1);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 22) {
                                                GameWorld.progress[0] = 23;
                                                UnitData.queueMessage(608, UnitData.hostType);
                                                UnitData.queueMessage(609, UnitData.hostType);
                                                setAction(UnitData.hostType, 0, 0, true);
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.partnerType) {
                                            if (GameWorld.progress[0] == 13) {
                                                UnitData.queueMessage(601, UnitData.partnerType);
                                                UnitData.queueMessage(602, UnitData.partnerType);
                                                UnitData.queueMessage(603, UnitData.partnerType);
                                                UnitData.queueMessage(605, UnitData.partnerType);
                                                UnitData.queueMessage(604, -1);
                                                UnitData.showHint(GloftPANI.getString(604), -1);
                                                GameWorld.progress[0] = 14;
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 22) {
                                                UnitData.queueMessage(602, UnitData.partnerType);
                                                UnitData.queueMessage(603, -1);
                                                UnitData.showHint(GloftPANI.getString(603), -1);
                                                GameWorld.progress[0] = 23;
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 26) {
                                                GameWorld.progress[0] = 27;
                                                UnitData.queueMessage(609, UnitData.partnerType);
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                units[GameWorld.findEntityOfType(UnitData.dateType)].playAnimation(6, 0, -1);
                                                units[GameWorld.findEntityOfType(UnitData.partnerType)].playAnimation(6, 1,
                                                        -1);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 27) {
                                                GameWorld.progress[0] = 28;
                                                setAction(UnitData.dateType, 0, 0, true);
                                                units[GameWorld.findEntityOfType(UnitData.dateType)].playAnimation(0, 0, -1);
                                                units[GameWorld.findEntityOfType(UnitData.partnerType)].playAnimation(0, 0,
                                                        -1);
                                                UnitData.queueMessage(610, UnitData.partnerType);
                                                UnitData.showNote(GloftPANI.getString(610), UnitData.partnerType);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 34) {
                                                GameWorld.progress[0] = 35;
                                                UnitData.queueMessage(600, UnitData.partnerType);
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 43) {
                                                GameWorld.progress[0] = 44;
                                                UnitData.queueMessage(600, UnitData.partnerType);
                                                UnitData.queueMessage(601, UnitData.partnerType);
                                                UnitData.queueMessage(602, 0);
                                                UnitData.queueMessage(603, UnitData.partnerType);
                                                UnitData.queueMessage(604, UnitData.partnerType);
                                                UnitData.queueMessage(605, UnitData.partnerType);
                                                UnitData.queueMessage(606, UnitData.partnerType);
                                                UnitData.queueMessage(607, 0);
                                                UnitData.queueMessage(608, -1);
                                                UnitData.showHint(GloftPANI.getString(608), -1);
                                                advanceRequested = true;
                                                break dispatch;
                                            }
                                        } else if (npcType == UnitData.dateType) {
                                            if (GameWorld.progress[0] == 25) {
                                                GameWorld.progress[0] = 26;
                                                UnitData.queueMessage(608, UnitData.dateType);
                                                UnitData.showHint(GloftPANI.getString(608), -1);
                                                setAction(UnitData.partnerType, 0, 0, true);
                                                break dispatch;
                                            }
                                            // At steps 26 and 27 the date repeats a line and the
                                            // search continues, so the unhandled path runs unless
                                            // step 28 matches.
                                            if (GameWorld.progress[0] == 26 || GameWorld.progress[0] == 27) {
                                                UnitData.queueMessage(608, UnitData.dateType);
                                            }
                                            if (GameWorld.progress[0] == 28) {
                                                GameWorld.progress[0] = 29;
                                                UnitData.queueMessage(611, UnitData.dateType);
                                                UnitData.queueMessage(612, -1);
                                                setAction(UnitData.dateType, 0, 0, true);
                                                break dispatch;
                                            }
                                            if (GameWorld.progress[0] == 33) {
                                                GameWorld.progress[0] = 34;
                                                UnitData.queueMessage(605, UnitData.dateType);
                                                if (units[GameWorld.findEntityOfType(UnitData.dateType)].stats[9] <= 55) {
                                                    UnitData.queueMessage(606, UnitData.dateType);
                                                }
                                                setAction(UnitData.dateType, 0, 0, true);
                                                break dispatch;
                                            }
                                        }
                                        UnitData.eventHandled = false;
                                    }
                                    // Handled events clear the target; unhandled ones open its
                                    // action menu.
                                    if (!UnitData.eventHandled) {
                                        GameWorld.drawMenu(graphics, true);
                                    } else if (UnitData.eventHandled) {
                                        GameWorld.targetMarker = -1;
                                    }
                                } else if (GameWorld.selectedObject >= 0) {
                                    // With no NPC targeted, an object opens its item menu and an
                                    // exit saves and opens the chapter map.
                                    GameWorld.openMenuLevel(graphics, 3);
                                } else if (GameWorld.selectedExit >= 0) {
                                    step = -1;
                                    panelIndex = chapter;
                                    screen = 9;
                                    saveState = 1;
                                    saveLoadGame(true, false, false);
                                    break;
                                }
                            }
                            // Stay walking unless a panel trigger fires: the left soft key, or
                            // flag 0x100 raised with at least 1500 game-time units since the last
                            // event. Both are ignored while movement is locked or fire was
                            // pressed.
                            if (keyStates[14] >= 0 && ((UnitData.stateFlags & 0x100) != 256
                                    || GameWorld.gameTime - UnitData.lastEventTime < 1500L) || !canMove || dialogOnFire) {
                                // The right soft key, or a full-redraw frame such as the first one
                                // after a resume, opens the pause menu directly.
                                if ((keyStates[13] < 0 || stateEntered) && canMove) {
                                    subState = 32;
                                    if (stateEntered) {
                                        step = -2;
                                    } else {
                                        step = -1;
                                    }
                                }
                                // Idle animation: during the first 6000 ms of idle the actor keeps
                                // the low bit of its animation as 1 or 0; later it drops to 0 when
                                // the current animation ends.
                                if (UnitData.idleTime > 0L) {
                                    if (UnitData.idleTime < 6000L) {
                                        if ((player.animation & 1) == 1) {
                                            player.setAnimation(1);
                                        } else {
                                            player.setAnimation(0);
                                        }
                                    } else if (player.isAnimationDone()) {
                                        player.setAnimation(0);
                                    }
                                }
                                // Recentre the camera when the hero left the view, unless a
                                // transition is already pending.
                                if (nextSubState == -1 && !GameWorld.isVisible(hero.pos[0], hero.pos[1]) && canMove) {
                                    GameWorld.centerOn(hero.pos[0], hero.pos[1]);
                                }
                                // Queued messages open the message box from the second walking
                                // frame on.
                                if (stateTicks > 0 && !GameWorld.scrolling && UnitData.messages.size() > 0) {
                                    nextSubState = 17;
                                }
                                break;
                            }
                            // Panel trigger: switch to screen 10 on its first page and clear flag
                            // 0x100.
                            GloftPANI.stopSound();
                            screen = 10;
                            subState = 24;
                            repaintPending = true;
                            listIndex = 0;
                            UnitData.stateFlags &= ~0x100;
                            stateTicks = 0;
                            break;
                        }
                        // Use the item under the cursor. The cost is checked first with applyCost
                        // in check mode (last argument true); if it exceeds the hero's money the
                        // action is dropped and walking resumes.
                        case 2: {
                            if (stateTicks == 0) {
                                GameWorld.refresh(graphics, false, true);
                            }
                            int selectedType = GameWorld.getField(GameWorld.menuEntries[cursor], 5);
                            int offset = GameWorld.itemOffsets[GameWorld.itemProperty(selectedType, -1)];
                            int cost = GameWorld.applyCost(units[0], GameWorld.costTable, offset + 5, false, true);
                            if (cost > hero.stats[24]) {
                                nextSubState = 0;
                                break;
                            }
                            int entry;
                            int itemType;
                            int itemIndex = GameWorld.itemProperty(itemType = GameWorld.getField(
                                    entry = GameWorld.menuEntries[cursor], 5), -1);
                            locationIndex = itemType;
                            int duration = GameWorld.itemProperty(itemType, 3);
                            long lastUse;
                            // readyAt is the last use plus duration*1000, measured in game time;
                            // both outcomes go on to useItem with the entry.
                            long readyAt = (lastUse = GameWorld.itemTimers[itemIndex]) + duration * 60L * 1000L / 60L;
                            if (lastUse != 0L && GameWorld.gameTime < readyAt) {
                                GameWorld.useItem(entry);
                                break;
                            }
                            GameWorld.useItem(entry);
                            break;
                        }
                        // Menu substates 3, 4 and 16. Before input, the goal of the current story
                        // step is checked: once the relevant NPC's stat 9 reaches the step's
                        // threshold (35, 35, 75, 55 or 75), goalReached is set and subState goes
                        // straight back to walking, where the chapter script reacts.
                        case 3:
                        case 4:
                        case 16:
                            if (GameWorld.progress[0] == 6 && chapter == 2) {
                                if (units[GameWorld.findEntityOfType(UnitData.friendType)].stats[9] >= 35) {
                                    UnitData.goalReached = true;
                                    UnitData.eventHandled = true;
                                    subState = 0;
                                }
                            } else if (GameWorld.progress[0] == 14 && chapter == 1) {
                                if (units[GameWorld.findEntityOfType(UnitData.partnerType)].stats[9] >= 35) {
                                    UnitData.goalReached = true;
                                    UnitData.eventHandled = true;
                                    subState = 0;
                                }
                            } else if (GameWorld.progress[0] == 23 && chapter == 1) {
                                if (units[GameWorld.findEntityOfType(UnitData.partnerType)].stats[9] >= 75) {
                                    UnitData.goalReached = true;
                                    UnitData.eventHandled = true;
                                    subState = 0;
                                }
                            } else if (GameWorld.progress[0] == 29 && chapter == 0) {
                                if (units[GameWorld.findEntityOfType(UnitData.dateType)].stats[9] >= 55) {
                                    UnitData.goalReached = true;
                                    UnitData.eventHandled = true;
                                    subState = 0;
                                }
                            } else if (GameWorld.progress[0] == 34 && chapter == 3
                                    && units[GameWorld.findEntityOfType(UnitData.dateType)].stats[9] >= 75) {
                                UnitData.goalReached = true;
                                UnitData.eventHandled = true;
                                subState = 0;
                            }
                            // subState 16 is a submenu whose picks go into menuPath; 3 and 4 hand
                            // their pick to subState 34.
                            if (subState == 16) {
                                handleMenuInput(false);
                            } else {
                                handleMenuInput(true);
                            }
                            // On the first frame the scene under the menu is drawn once.
                            if (stateTicks == 0) {
                                GameWorld.drawScene(graphics);
                                GameWorld.refresh(graphics, false, true);
                            }
                            // Menus count as activity, so the idle timer restarts.
                            UnitData.idleTime = 0L;
                            break;
                        // Waits for the action's animation: with a repeat count of 1 to 126 it
                        // counts finished loops until the count is reached, otherwise it completes
                        // at once.
                        case 5: {
                            if (stateTicks == 0) {
                                GameWorld.refresh(graphics, false, true);
                            }
                            Actor actor = sprites[0];
                            boolean done = false;
                            if (GameWorld.repeatCount > 0 && GameWorld.repeatCount < 127) {
                                if (actor.isAnimationDone()) {
                                    GameWorld.repeatDone++;
                                }
                                if (GameWorld.repeatDone == GameWorld.repeatCount) {
                                    done = true;
                                    actionFinished = true;
                                }
                            } else {
                                done = true;
                            }
                            // On completion: stop the effect, move game time up to timeLimit,
                            // reset the time speed, pay the cost and put the hero back where it
                            // stood before the teleport.
                            if (done) {
                                int pendingType = GameWorld.getField(GameWorld.pendingItem, 5);
                                GameWorld.effectActor.setAnimation(GameWorld.effectAnim);
                                GameWorld.effectActive = false;
                                int offset = GameWorld.itemOffsets[GameWorld.itemProperty(pendingType, -1)];
                                if (GameWorld.gameTime < GameWorld.timeLimit) {
                                    GameWorld.gameTime = GameWorld.timeLimit;
                                }
                                GameWorld.timeSpeed = 100L;
                                GameWorld.applyCost(units[0], GameWorld.costTable, offset + 5, false, false);
                                actor.setAnimation(0);
                                units[0].pos[0] = savedPosition[0];
                                units[0].pos[1] = savedPosition[1];
                                // With no result the view is reset; otherwise a change between
                                // counters 48 and 49 sets money to counter 48 and shows the result
                                // substate 6, and no change goes to waiting (7).
                                if (GameWorld.results[0] == null) {
                                    UnitData.resetView();
                                    stateEntered = true;
                                    break;
                                }
                                int moneyBefore = GameWorld.counters[48];
                                int moneyAfter = GameWorld.counters[49];
                                if (moneyAfter != moneyBefore) {
                                    units[0].stats[24] = moneyBefore;
                                    nextSubState = 6;
                                    break;
                                }
                                nextSubState = 7;
                                break;
                            }
                            GameWorld.waitTicks++;
                            break;
                        }
                        // Starts an NPC action. It refuses with a message when funds were flagged
                        // low or a restriction is active (switching straight to the message box),
                        // refuses a repeated pick under the guide's first pick 3, and re-checks
                        // the money limits that drawMenuItem used.
                        case 11: {
                            if (warnLowFunds) {
                                UnitData.queueMessage(495, -1);
                                subState = 17;
                                break;
                            }
                            if (UnitData.restriction != -1) {
                                UnitData.queueMessage(490 + UnitData.restriction, -1);
                                subState = 17;
                                break;
                            }
                            if (GameWorld.targetMarker == GameWorld.findEntityOfType(UnitData.guideType)
                                    && firstMenuChoice == 3 && secondMenuChoice != -1) {
                                UnitData.queueMessage(488, UnitData.guideType);
                                secondMenuChoice = -1;
                                nextSubState = 0;
                                break;
                            }
                            if (stateTicks == 0) {
                                GameWorld.refresh(graphics, false, true);
                            }
                            int actionIndex = UnitData.findAction(GameWorld.actionType, GameWorld.actionTarget);
                            // Byte 8 of the action record serves as the effect count here and as
                            // the stat change applied in subState 14.
                            byte effectCount = UnitData.actionTable[actionIndex + 8];
                            if (menuPath[0] == 1 && menuPath[1] == 0 && units[0].stats[24] < 20) {
                                nextSubState = 0;
                                advanceRequested = true;
                                break;
                            }
                            if (menuPath[0] == 1 && menuPath[1] == 1 && units[0].stats[24] < 100) {
                                nextSubState = 0;
                                advanceRequested = true;
                                break;
                            }
                            if (menuPath[0] == 1 && menuPath[1] == 2 && units[0].stats[24] < 50) {
                                nextSubState = 0;
                                advanceRequested = true;
                                break;
                            }
                            // Once walking and turning are done, the action's animation, duration
                            // and delay come from bytes 5, 6 and 7 of its record, the effect
                            // starts when it has one, and subState 12 follows; until then the hero
                            // keeps walking.
                            if (GameWorld.walkDone && GameWorld.turnDone) {
                                GameWorld.actionDuration = UnitData.actionTable[actionIndex + 6] & 0xff;
                                GameWorld.actionDelay = UnitData.actionTable[actionIndex + 7] & 0xff;
                                player.animation = -1;
                                player.setAnimation(UnitData.actionTable[actionIndex + 5] & 0xff);
                                GameWorld.walkDone = false;
                                GameWorld.turnDone = false;
                                GameWorld.walkToTarget();
                                if (effectCount > 0) {
                                    UnitData.animStep = -1;
                                    UnitData.startEffect(true);
                                }
                                nextSubState = 12;
                                break;
                            }
                            GameWorld.walkToTarget();
                            break;
                        }
                        // Waits for the walk to finish, then runs the effect and goes to 14; every
                        // frame here adds 100 to game time.
                        case 12:
                            if (stateTicks == 0) {
                                GameWorld.refresh(graphics, false, true);
                            }
                            if (GameWorld.walkDone && GameWorld.turnDone) {
                                UnitData.startEffect(false);
                                nextSubState = 14;
                            } else {
                                GameWorld.walkToTarget();
                            }
                            GameWorld.gameTime += 100L;
                            break;
                        // Pages a dialog: with more than one queued message, fire shows the second
                        // and drops the rest; otherwise fire ends the talk.
                        case 13:
                            if (dialogOnFire) {
                                if (UnitData.messages.size() > 1) {
                                    UnitData.currentMessage = (String) UnitData.messages.elementAt(1);
                                    UnitData.messages.removeAllElements();
                                    UnitData.resetDialog();
                                    break;
                                }
                                nextSubState = 14;
                                UnitData.currentMessage = null;
                            }
                            break;
                        // Applies the action: the cost list at byte 10 of its record is charged to
                        // the hero, byte 8 is added to the target's stat 9, and the cursor moves
                        // to the last row before waiting in substate 7.
                        case 14: {
                            UnitData.talkTarget = null;
                            UnitData target = units[GameWorld.targetMarker];
                            int actionIndex = UnitData.findAction(GameWorld.actionType, GameWorld.actionTarget);
                            GameWorld.applyCost(hero, UnitData.actionTable, actionIndex + 10, false, false);
                            pendingAction = UnitData.actionTable[actionIndex + 8];
                            target.addStat(9, pendingAction);
                            cursor = (byte) (itemCount - 1);
                            nextSubState = 7;
                            break;
                        }
                        // Ends an interaction. At depth 0 it returns to walking. Otherwise the
                        // last three menuPath picks are checked for script triggers, pending
                        // messages are shown, a handled event returns to walking and anything else
                        // reopens the menu one level up.
                        case 15: {
                            UnitData target = units[GameWorld.targetMarker];
                            player.setAnimation(0);
                            GameWorld.clearSelection();
                            UnitData.talkTarget = null;
                            uiSprites[18].animation = -1;
                            target.busy = false;
                            if (menuDepth <= 0) {
                                menuDepth = 0;
                                nextSubState = 0;
                                stateEntered = true;
                                target.endInteraction();
                                break;
                            }
                            // The picks two levels above, one level above and at the current
                            // depth.
                            byte firstChoice = menuPath[menuDepth - 2];
                            byte secondChoice = menuPath[menuDepth - 1];
                            byte thirdChoice = menuPath[menuDepth];
                            int npcType = GameWorld.typeOf(target.attrs[13]);
                            // Menu 1 with a second pick and no third, at step 0 on the guide,
                            // advances the story to step 1.
                            if (firstChoice == 1 && secondChoice != -1 && thirdChoice == -1) {
                                if (GameWorld.progress[0] == 0 && npcType == UnitData.guideType) {
                                    setAction(19, 0, 0, false);
                                    UnitData.queueMessage(604, UnitData.guideType);
                                    UnitData.showNote(GloftPANI.getString(604), UnitData.guideType);
                                    GameWorld.progress[0] = 1;
                                    UnitData.eventHandled = true;
                                }
                            } else if (firstChoice == 2 && secondChoice == 3) {
                                // Menu 2, row 3 at step 28 on the date with stat 9 at least 35
                                // advances to step 29 and chapter 1.
                                if (GameWorld.progress[0] == 28 && npcType == UnitData.dateType
                                        && units[GameWorld.findEntityOfType(UnitData.dateType)].stats[9] >= 35) {
                                    setAction(11, 0, 0, false);
                                    GameWorld.progress[0] = 29;
                                    UnitData.showNote(GloftPANI.getString(620), UnitData.guideType);
                                    units[GameWorld.findEntityOfType(UnitData.dateType)].playAnimation(18, 0, -1);
                                    phase = 3;
                                    UnitData.goalChapter = 1;
                                    UnitData.eventHandled = true;
                                }
                            } else if ((firstChoice != 2 || secondChoice != 1) && firstChoice == 3
                                    && GameWorld.progress[0] == 37 && npcType == UnitData.hostType) {
                                UnitData.setSpot(UnitData.friendType, 3);
                                UnitData.placeAtSpot(UnitData.friendType, 3);
                                UnitData.queueMessage(603, UnitData.partnerType);
                                UnitData.queueMessage(604, UnitData.friendType);
                                UnitData.queueMessage(605, UnitData.partnerType);
                                UnitData.queueMessage(606, UnitData.friendType);
                                GameWorld.progress[0] = 38;
                                setAction(UnitData.friendType, 0, 0, true);
                                units[GameWorld.findEntityOfType(UnitData.hostType)].playAnimation(18, 0, -1);
                                setAction(UnitData.partnerType, 0, 0, true);
                                UnitData.eventHandled = true;
                            }
                            menuDepth = 0;
                            // Queued messages take priority; the interaction finishes after the
                            // message box.
                            if (UnitData.messages.size() > 0) {
                                nextSubState = 17;
                                break;
                            }
                            if (UnitData.eventHandled) {
                                target.endInteraction();
                                nextSubState = 0;
                                stateEntered = true;
                                GameWorld.targetMarker = -1;
                                UnitData.eventHandled = false;
                                break;
                            }
                            GameWorld.openMenuLevel(graphics, 4);
                            break;
                        }
                        // Message box. A confirm during the first 4 frames is only remembered as
                        // step 255 and acted on from frame 4; after that, confirm removes the
                        // front message. Loading uses loadStage 1 to continue in subState 5;
                        // otherwise the box repeats while messages remain and returns to walking
                        // when the queue is empty.
                        case 17: {
                            int size = UnitData.messages.size();
                            if (stateTicks < 4 && size > 0) {
                                if (!dialogOnFire && keyStates[14] >= 0) {
                                    break;
                                }
                                step = 255;
                                break;
                            }
                            // With messages left, wait for a confirm unless one was remembered.
                            if (size > 0 && !dialogOnFire && keyStates[14] >= 0 && step != 255) {
                                break;
                            }
                            step = 0;
                            UnitData.currentMessage = null;
                            if (size > 0) {
                                UnitData.messages.removeElementAt(0);
                                UnitData.nextMessage();
                                UnitData.messageDirty = true;
                            }
                            if (loadStage == 1) {
                                nextSubState = 5;
                                break;
                            }
                            nextSubState = 0;
                            if (UnitData.messages.size() > 0) {
                                nextSubState = 17;
                            } else {
                                UnitData.resetDialog();
                                UnitData.eventHandled = false;
                            }
                            advanceRequested = true;
                            if (nextSubState == 0) {
                                GameWorld.refresh(graphics, false, true);
                            }
                            break;
                        }
                        // Pause menu with seven rows, built when step is negative. Row 0 resumes,
                        // 1 opens the save prompt, 2 toggles sound, 3 the map prompt, 4 help, 5
                        // and 6 the leaving prompt, with newGame deciding between reloading and
                        // closing afterwards.
                        case 32: {
                            if (step < 0) {
                                GloftPANI.stopSound();
                                initMenu(7, false);
                                menuData[2] = 300;
                                menuData[5] = 0;
                                menuItems[0] = 232;
                                menuItems[1] = 302;
                                if (GloftPANI.soundOn) {
                                    menuItems[2] = 382;
                                } else {
                                    menuItems[2] = 383;
                                }
                                menuItems[5] = 304;
                                menuItems[6] = 305;
                                menuItems[4] = 415;
                                menuItems[3] = 229;
                                step = 0;
                                GameWorld.refresh(graphics, false, true);
                            }
                            // A pending question takes over the frame until drawDialog clears it.
                            if (UnitData.questionText != null) {
                                drawDialog(graphics, false);
                                break;
                            }
                            wrapMenuCursor();
                            int choice = -1;
                            // A full-redraw frame only marks the menu for rebuilding.
                            if (stateEntered) {
                                step = -2;
                            } else if (dialogOnFire || keyStates[14] < 0) {
                                // Sound toggling as on the main menu, with sample 3; the row's
                                // label follows the new state.
                                if ((choice = menuData[0]) == 2) {
                                    lastState = 0;
                                    GloftPANI.soundOn = !GloftPANI.soundOn;
                                    GloftPANI.stopSound();
                                    GloftPANI.playSound(3);
                                    if (GloftPANI.soundOn) {
                                        GloftPANI.soundOn = !GloftPANI.soundOn;
                                        GloftPANI.stopSound();
                                        GloftPANI.playSound(3);
                                        GloftPANI.soundOn = !GloftPANI.soundOn;
                                        GloftPANI.stopSound();
                                        GloftPANI.playSound(3);
                                    }
                                    if (GloftPANI.soundOn) {
                                        menuItems[2] = 382;
                                    } else {
                                        menuItems[2] = 383;
                                    }
                                } else if (choice == 1) {
                                    nextSubState = 35;
                                } else if (choice == 5) {
                                    newGame = true;
                                    nextSubState = 74;
                                    UnitData.actionApplied = true;
                                } else if (choice == 6) {
                                    newGame = false;
                                    nextSubState = 74;
                                } else if (choice == 4) {
                                    returnScreen = screen;
                                    screen = 15;
                                    step = -1;
                                } else if (choice == 3) {
                                    nextSubState = 91;
                                }
                            }
                            // Row 0 or the right soft key resumes play with a full redraw; other
                            // picks have already set nextSubState or screen.
                            if (keyStates[13] >= 0 && choice != 0) {
                                break;
                            }
                            stateEntered = true;
                            subState = 0;
                            GameWorld.refresh(graphics, true, true);
                            break;
                        }
                        default:
                            break;
                    }
                    // Camera handling for screen changes, skipped during chapter loading, the
                    // action substates 11 to 16 and waiting.
                    if (screen == 8) {
                        if (subState != 20 && (subState < 11 || subState > 16) && subState != 7) {
                            int[] screenPos = new int[2];
                            GameWorld.worldToScreen(hero.pos[0], hero.pos[1], screenPos);
                            short[] exitEntry = null;
                            // subState 1 moves the camera to the stored exit position and returns
                            // to the substate that was interrupted, marking the map for a full
                            // redraw.
                            if (subState == 1) {
                                GameWorld.cameraX = touchX;
                                GameWorld.cameraY = touchY;
                                if (savedSubState == -1) {
                                    nextSubState = 0;
                                } else {
                                    nextSubState = savedSubState;
                                }
                                savedSubState = -1;
                                GameWorld.mapDirty = true;
                                GameWorld.dirtyRects.removeAllElements();
                            } else if (subState != 20 && subState != 67) {
                                // which screen edge the hero is near, or -1
                                int edge = screenPos[0] < 8 ? 0
                                        : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 7 ? 2 : screenPos[1] > 108 ? 3 : -1;
                                // Near an edge or mid-scroll, look for an exit at the hero's
                                // screen position; an exit with a new camera position stores it
                                // and requests subState 1, remembering where to return. For
                                // example a hero drawn at x 5 is past the left margin of 8, so
                                // edge is 0.
                                if (GameWorld.scrolling || edge != -1) {
                                    int exit;
                                    if ((exit = GameWorld.findExit(screenPos)) != -1
                                            && ((exitEntry = GameWorld.entryTable[exit])[1] != touchX
                                                    || exitEntry[2] != touchY)) {
                                        touchX = exitEntry[1];
                                        touchY = exitEntry[2];
                                        savedSubState = subState;
                                        if (nextSubState != -1) {
                                            savedSubState = nextSubState;
                                        }
                                        nextSubState = 1;
                                    }
                                    // While scrolling, the last camera position is set far away
                                    // (-10000) so the next draw treats the whole view as changed.
                                    if (GameWorld.scrolling) {
                                        GameWorld.lastCameraX = -10000;
                                        GameWorld.lastCameraY = -10000;
                                        if (exitEntry != null) {
                                            touchX = exitEntry[1];
                                            touchY = exitEntry[2];
                                            GameWorld.cameraX = touchX;
                                            GameWorld.cameraY = touchY;
                                        }
                                        if (subState == 0) {
                                            GameWorld.refresh(graphics, true, true);
                                        }
                                    }
                                }
                            }
                        }
                        // Decide whether to redraw the world layer this frame: never under
                        // overlays (the save and map prompts after their first frame, chapter
                        // loading) or menus, and for the message, pause and prompt substates only
                        // on their first frame.
                        boolean firstTick = stateTicks == 0;
                        boolean redrawWorld = false;
                        boolean overlay;
                        if (!(overlay = subState == 35 && !stateEntered || subState == 91 && !stateEntered
                                || subState == 20) && subState != 15 && subState != 3 && subState != 4 && subState != 16
                                && (firstTick || subState != 7 && subState != 13 && subState != 17 && subState != 34
                                        && subState != 32 && subState != 74 && subState != 92)) {
                            redrawWorld = true;
                        }
                        // A message box followed by another message redraws the world between
                        // them.
                        if (subState == 17 && nextSubState == 17) {
                            redrawWorld = true;
                        }
                        if (!stateEntered && subState == 74) {
                            redrawWorld = false;
                        }
                        // Full redraw: status, HUD, background, world and sorted entities, plus
                        // the target's portrait while an interaction is shown.
                        if (redrawWorld || stateEntered && !overlay) {
                            if (stateEntered) {
                                GameWorld.drawStatus(graphics, false);
                                GameWorld.drawHud(graphics);
                            }
                            GameWorld.prepareFrame();
                            if (subState == 17) {
                                UnitData.messageDirty = true;
                            }
                            GameWorld.drawScene(graphics);
                            advanceRequested = true;
                            GameWorld.drawWorld(graphics);
                            GameWorld.sortEntities();
                            GameWorld.drawEntities(graphics);
                            if (subState == 11 || subState == 12 || subState == 14
                                    || subState == 7 && GameWorld.targetMarker != -1 || UnitData.idleTime != 0L
                                            && GameWorld.targetMarker != -1 && subState != 16 && subState != 17) {
                                UnitData.drawPortrait(graphics, false);
                                if (GameWorld.portraitPending) {
                                    GameWorld.drawSelection(graphics, true);
                                    GameWorld.portraitPending = false;
                                }
                            }
                        }
                        // Per-substate layers drawn over the world.
                        switch (subState) {
                            case 0:
                                if (GameWorld.selectedExit >= 0) {
                                    GameWorld.drawSelection(graphics, true);
                                }
                                break;
                            case 3:
                            case 4:
                                // Menus draw only while no transition is pending, so a closing
                                // menu is not repainted over the next state.
                                if (nextSubState < 0) {
                                    drawMenu(graphics, subState != 3, false);
                                }
                                break;
                            case 6:
                                // The result display lasts 10 frames before waiting (7).
                                if (stateTicks > 10) {
                                    nextSubState = 7;
                                }
                                break;
                            case 7:
                                GameWorld.drawWaiting(graphics);
                                break;
                            case 16:
                                if (nextSubState < 0) {
                                    drawMenu(graphics, false, false);
                                }
                                break;
                            case 32:
                                if (step >= 0) {
                                    if (stateTicks == 0) {
                                        GameWorld.refresh(graphics, false, true);
                                    }
                                    drawMenu(graphics, false, true);
                                }
                                break;
                            // Confirms a menu pick. step holds the substate that opened the menu:
                            // 3 means an item of an object and runs the checks below; anything
                            // else opens the next menu level, up to depth 3.
                            case 34:
                                graphics.setClip(0, 10, 128, 115);
                                if (step == 3) {
                                    // Item type 24 bypasses the restrictions; restriction 2 allows
                                    // only types 4 and 19, restriction 1 only 2 and 6, restriction
                                    // 0 only 0, 7 and 16, each refusal with its own message.
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 24) {
                                        if (UnitData.restriction == 2
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 4
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 19) {
                                            UnitData.queueMessage(492, -1);
                                            nextSubState = 0;
                                            break;
                                        }
                                        if (UnitData.restriction == 1
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 2
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 6) {
                                            UnitData.queueMessage(491, -1);
                                            nextSubState = 0;
                                            break;
                                        }
                                        if (UnitData.restriction == 0
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 0
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 7
                                                && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 16) {
                                            UnitData.queueMessage(490, -1);
                                            nextSubState = 0;
                                            break;
                                        }
                                    }
                                    // Some item types open at story steps: 9 from step 8, 10 from
                                    // 19, 13 from 31, 12 from 32; type 11 works only at step 15,
                                    // where it advances the story to 17.
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 9
                                            && GameWorld.progress[0] < 8) {
                                        UnitData.queueMessage(498, -1);
                                        nextSubState = 0;
                                        break;
                                    }
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 10
                                            && GameWorld.progress[0] < 19) {
                                        UnitData.queueMessage(498, -1);
                                        nextSubState = 0;
                                        break;
                                    }
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 13
                                            && GameWorld.progress[0] < 31) {
                                        UnitData.queueMessage(499, -1);
                                        nextSubState = 0;
                                        break;
                                    }
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 12
                                            && GameWorld.progress[0] < 32) {
                                        UnitData.queueMessage(499, -1);
                                        nextSubState = 0;
                                        break;
                                    }
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 11
                                            && GameWorld.progress[0] == 15) {
                                        setAction(UnitData.hostType, 0, 0, true);
                                        UnitData.queueMessage(617, -1);
                                        nextSubState = 0;
                                        GameWorld.progress[0] = 17;
                                        break;
                                    }
                                    if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 11
                                            && GameWorld.progress[0] != 15) {
                                        UnitData.queueMessage(499, -1);
                                        nextSubState = 0;
                                        break;
                                    }
                                    // Money limits: types 2, 25 and 26 need 5, type 8 needs 25,
                                    // types 12 and 13 need 195; failing any shows message 495.
                                    if ((GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 2
                                            && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 25
                                            && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 26
                                            || units[0].stats[24] >= 5)
                                            && (GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 8
                                                    || units[0].stats[24] >= 25)
                                            && (GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 12
                                                    && GameWorld.getField(GameWorld.menuEntries[cursor], 5) != 13
                                                    || units[0].stats[24] >= 195)) {
                                        // Types with a cooldown refuse while it runs and otherwise
                                        // start it: 360 for most, 180 for type 23; type 20 only
                                        // counts when itemUnlocked, type 22 except at step 7.
                                        if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 18) {
                                            if (UnitData.cooldowns[15] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[15] = 360L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 5) {
                                            if (UnitData.cooldowns[9] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[9] = 360L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 20
                                                && UnitData.itemUnlocked) {
                                            if (UnitData.cooldowns[16] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[16] = 360L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 25) {
                                            if (UnitData.cooldowns[22] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[22] = 360L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 22
                                                && GameWorld.progress[0] != 7) {
                                            if (UnitData.cooldowns[24] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[24] = 360L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 23) {
                                            if (UnitData.cooldowns[14] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[14] = 180L;
                                        } else if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 26) {
                                            if (UnitData.cooldowns[19] > 0L) {
                                                UnitData.queueMessage(487, -1);
                                                nextSubState = 0;
                                                break;
                                            }
                                            UnitData.cooldowns[19] = 360L;
                                        }
                                        // The hero's position is stored for subState 5 to restore,
                                        // then the hero moves to the item's spot: a random spot of
                                        // the entry's spot type, or the selected object's own
                                        // spot.
                                        UnitData mover = units[0];
                                        savedPosition[0] = units[0].pos[0];
                                        savedPosition[1] = units[0].pos[1];
                                        int[] spot;
                                        if ((GameWorld.spotType = (byte) GameWorld.getField(GameWorld.menuEntries[cursor],
                                                9)) >= 0) {
                                            int spotIndex = GameWorld.randomSpot();
                                            spot = GameWorld.spotPosition(spotIndex);
                                        } else {
                                            spot = GameWorld.spotPosition(GameWorld.selectedObject);
                                        }
                                        if (spot != null) {
                                            GameWorld.adjustSpot(spot);
                                            int tile;
                                            // A spot on tile 1 or a blocked tile keeps the hero
                                            // where it is, as does a missing spot.
                                            if ((tile = GameWorld.tileAt(spot[0], spot[1])) != 1
                                                    && !GameWorld.isBlocked(tile, spot[0], spot[1], 0, true)) {
                                                GameWorld.destination[0] = spot[0];
                                                GameWorld.destination[1] = spot[1];
                                            } else {
                                                GameWorld.destination[0] = mover.pos[0];
                                                GameWorld.destination[1] = mover.pos[1];
                                            }
                                        } else {
                                            GameWorld.destination[0] = mover.pos[0];
                                            GameWorld.destination[1] = mover.pos[1];
                                        }
                                        mover.pos[0] = GameWorld.destination[0];
                                        mover.pos[1] = GameWorld.destination[1];
                                        // Type 17 rerolls the hero's appearance, keeping stats[2]
                                        // and stats[3], with unit sprites disabled during the
                                        // change.
                                        if (GameWorld.getField(GameWorld.menuEntries[cursor], 5) == 17) {
                                            UnitData.setSpritesEnabled(false);
                                            randomizeStats(units[0], true);
                                            resetUnitSprites(units[0], 0);
                                            UnitData.setSpritesEnabled(true);
                                        }
                                        nextSubState = 2;
                                        break;
                                    }
                                    UnitData.queueMessage(495, -1);
                                    nextSubState = 0;
                                    break;
                                }
                                // Deeper levels push the row into menuPath and open the next
                                // level.
                                if (menuDepth < 3) {
                                    menuPath[menuDepth++] = cursor;
                                    GameWorld.openMenuLevel(graphics, 4);
                                }
                                break;
                            // Save prompt. Row 1 returns to the pause menu; row 0 spends one frame
                            // painting the saving text and the next writing the save, so the text
                            // is visible while the record store works, then returns to the pause
                            // menu.
                            case 35:
                                if (stateEntered) {
                                    if (step < 2) {
                                        drawMenu(graphics, false, true);
                                        stateTicks = 0;
                                    }
                                    if (step >= 2) {
                                        nextSubState = 32;
                                        stateEntered = true;
                                    }
                                }
                                if (stateTicks == 0) {
                                    UnitData.questionText = GloftPANI.getString(354);
                                }
                                if (step < 2) {
                                    drawDialog(graphics, false);
                                    if (dialogOnFire || keyStates[14] < 0) {
                                        if (dialogChoice == 1) {
                                            step = 0;
                                            nextSubState = 32;
                                            stateEntered = true;
                                        } else if (dialogChoice == 0) {
                                            step = 2;
                                            stateTicks = 0;
                                        }
                                    }
                                }
                                if (step >= 2) {
                                    if (stateTicks == 0) {
                                        graphics.setClip(0, 0, 128, 128);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 63, 128, Sprite.lineHeight + 5);
                                        font.drawText(graphics, GloftPANI.getString(325), 64, 64, 17, 0);
                                        break;
                                    }
                                    if (stateTicks == 1) {
                                        saveState = 1;
                                        saveLoadGame(true, false, false);
                                        break;
                                    }
                                    step = 0;
                                    nextSubState = 32;
                                    stateEntered = true;
                                }
                                break;
                            // Leaving prompt: row 1 returns to the pause menu and clears newGame,
                            // row 0 goes to subState 83 to save first.
                            case 74:
                                if (stateEntered) {
                                    drawMenu(graphics, false, true);
                                    dialogChoice = 1;
                                }
                                if (UnitData.questionText == null) {
                                    UnitData.questionText = GloftPANI.getString(354);
                                    dialogChoice = 1;
                                }
                                drawDialog(graphics, false);
                                if (!dialogOnFire && keyStates[14] >= 0) {
                                    break;
                                }
                                if (dialogChoice == 1) {
                                    nextSubState = 32;
                                    newGame = false;
                                    break;
                                }
                                if (dialogChoice == 0) {
                                    nextSubState = 83;
                                }
                                break;
                            // After saving: with newGame set the level is released and the game
                            // reloads from screen 4 without the splash; otherwise the app closes.
                            case 82: {
                                if (!newGame) {
                                    GloftPANI.instance.destroyApp(true);
                                    break;
                                }
                                screen = 4;
                                newGame = false;
                                GameWorld.loadStep = 0;
                                GameWorld.loadChapter(graphics, chapter);
                                GameWorld.releaseSprites();
                                GameWorld.unloadLevel();
                                advanceRequested = true;
                                step = 0;
                                subState = -1;
                                returnScreen = -1;
                                break;
                            }
                            // Same two-frame save as subState 35: text on frame 0, write on frame
                            // 1, move to 82 after that.
                            case 83:
                                graphics.setClip(0, 0, 128, 128);
                                graphics.setColor(0);
                                graphics.fillRect(0, 63, 128, Sprite.lineHeight + 5);
                                font.drawText(graphics, GloftPANI.getString(325), 64, 64, 17, 0);
                                if (stateTicks == 1) {
                                    saveState = 1;
                                    saveLoadGame(true, false, false);
                                }
                                if (stateTicks > 1) {
                                    nextSubState = 82;
                                }
                                break;
                            // Waits for the hero's animation to end, then returns to walking.
                            case 85:
                                if (player.isAnimationDone()) {
                                    nextSubState = 0;
                                    sprites[0].setAnimation(0);
                                }
                                break;
                            // Map prompt: row 0 saves and opens the chapter map, remembering
                            // screen 8 in returnScreen; row 1 goes back to the pause menu.
                            case 91:
                                if (stateEntered) {
                                    drawMenu(graphics, false, true);
                                    dialogChoice = 1;
                                }
                                if (UnitData.questionText == null) {
                                    UnitData.questionText = GloftPANI.getString(442);
                                    dialogChoice = 1;
                                }
                                drawDialog(graphics, false);
                                if (!dialogOnFire && keyStates[14] >= 0) {
                                    break;
                                }
                                if (dialogChoice == 1) {
                                    step = 0;
                                    nextSubState = 32;
                                    stateEntered = true;
                                    break;
                                }
                                if (dialogChoice == 0) {
                                    repaintPending = true;
                                    returnScreen = screen;
                                    screen = 9;
                                    step = -1;
                                    saveState = 1;
                                    saveLoadGame(true, false, false);
                                }
                                break;
                            // Final choice with two rows two line heights apart; up or down flips
                            // step. Row 0 sets progress 55 and keeps playing, row 1 shows the
                            // ending screen 18.
                            case 92: {
                                if (step == -1) {
                                    step = 0;
                                }
                                graphics.setColor(16777215);
                                graphics.drawRect(8, 44 - Sprite.lineHeight - 1, 111, 41);
                                graphics.setColor(4231117);
                                graphics.fillRect(9, 44 - Sprite.lineHeight, 110, 40);
                                graphics.setColor(5289184);
                                // For example step 1 places the highlight at 44 + 2*lineHeight -
                                // 1.
                                graphics.fillRect(9, 44 + (Sprite.lineHeight * step << 1) - 1, 110, Sprite.lineHeight + 4);
                                font.drawText(graphics, GloftPANI.getString(500), 64, 44, 17, 0);
                                font.drawText(graphics, GloftPANI.getString(501), 64, 44 + (Sprite.lineHeight << 1), 17, 0);
                                drawSoftKeys();
                                if (keyStates[1] < 0 || keyStates[2] < 0) {
                                    step = 1 - step;
                                }
                                if (keyStates[14] >= 0 && !dialogOnFire) {
                                    break;
                                }
                                if (step == 0) {
                                    screen = 8;
                                    GameWorld.progress[0] = 55;
                                    step = -1;
                                    subState = 0;
                                    stateEntered = true;
                                    break;
                                }
                                if (step == 1) {
                                    screen = 18;
                                    repaintPending = true;
                                    step = -1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Layers that depend on the current substate; -1 skips them.
                        if (subState != -1) {
                            // During a screen change the view is blanked, and the scroll ends once
                            // no transition is pending.
                            if (GameWorld.scrolling && subState != 20) {
                                graphics.setClip(0, 10, 128, 115);
                                graphics.setColor(0);
                                graphics.fillRect(0, 10, 128, 115);
                                if (nextSubState == -1) {
                                    GameWorld.scrolling = false;
                                }
                            } else if (subState == 18) {
                                // Wipe out over 500 ms, then chapter loading (20); a full-redraw
                                // frame ends the wipe at once.
                                if (!drawWipe(timer, 0) && !stateEntered) {
                                    timer += (int) frameDelta;
                                } else {
                                    timer = 0;
                                    nextSubState = 20;
                                }
                            } else if (subState == 20) {
                                // Chapter loading resets the loader on its first frame, then calls
                                // loadChapter every frame.
                                if (timer == 0) {
                                    GameWorld.loadStep = 0;
                                    timer = 1;
                                } else if (timer == 1) {
                                    GameWorld.loadChapter(graphics, chapter);
                                }
                            } else if (subState == 19) {
                                // Wipe in over 500 ms once nothing else is pending, then walking
                                // with a full refresh.
                                if (nextSubState == -1) {
                                    if (!drawWipe(timer, 1) && !stateEntered) {
                                        timer += (int) frameDelta;
                                    } else {
                                        nextSubState = 0;
                                        GameWorld.refresh(graphics, true, true);
                                    }
                                }
                            } else {
                                // Free substates redraw world and HUD; menu and prompt substates
                                // only repaint the soft-key strip and HUD.
                                if (subState != 3 && subState != 4 && subState != 34 && subState != 16 && subState != 32
                                        && subState != 74 && subState != 83 && subState != 35 && subState != 91
                                        && subState != 17) {
                                    GameWorld.drawWorld(graphics);
                                    GameWorld.drawHud(graphics);
                                    needsRedraw = false;
                                } else {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 119, 128, 9);
                                    drawSoftKeys();
                                    GameWorld.drawHud(graphics);
                                }
                                // Static objective marker: converted to view coordinates (+14, -7,
                                // plus 10 for the status strip) and drawn 12 pixels higher when it
                                // lies inside the view.
                                if (markerState[2] >= 0) {
                                    short entryIndex = markerState[2];
                                    int[] markerPos;
                                    (markerPos = new int[2])[0] = GameWorld.entryTable[entryIndex][1] + 14
                                            - GameWorld.cameraX;
                                    markerPos[1] = GameWorld.entryTable[entryIndex][2] - 7 - GameWorld.cameraY + 10;
                                    if (markerPos[0] > 0 && markerPos[0] < 128 && markerPos[1] > 37 && markerPos[1] < 125) {
                                        drawMarker(graphics, markerPos[0] + markerState[5],
                                                markerPos[1] - 12 + markerState[6], 56);
                                    }
                                }
                                // off-screen arrow pointing at the current target
                                if (subState == 0 && (!markerShown
                                        && (markerState[0] >= 0 || markerState[1] >= 0 || markerState[2] >= 0)
                                        && (markerState[0] < 0 || markerState[0] != GameWorld.targetMarker)
                                        && (markerState[1] < 0 || markerState[1] != GameWorld.selectedObject)
                                        && (markerState[2] < 0 || markerState[2] != GameWorld.selectedExit)
                                        && isInputReady() && GameWorld.progress[0] != 55)) {
                                    // Vertical placement: a target above the view pins the arrow
                                    // to y 11 with the up frame 62, below to 123, otherwise the
                                    // target's view y plus 17. A target left or right of the view
                                    // then overrides the frame with 63 or 64.
                                    short targetX = markerState[3];
                                    short targetY = markerState[4];
                                    int frame = 56;
                                    int markerY;
                                    if (targetY < GameWorld.cameraY) {
                                        markerY = 11;
                                        frame = 62;
                                    } else if (targetY > GameWorld.cameraY + 115) {
                                        markerY = 123;
                                    } else {
                                        markerY = targetY - GameWorld.cameraY + 10 + 7;
                                    }
                                    int markerX;
                                    if (targetX < GameWorld.cameraX) {
                                        markerX = 1;
                                        frame = 63;
                                    } else if (targetX > GameWorld.cameraX + 128) {
                                        markerX = 126;
                                        frame = 64;
                                    } else {
                                        markerX = targetX - GameWorld.cameraX;
                                    }
                                    // Top and bottom arrows slide horizontally within 11..117,
                                    // side arrows vertically within 22..113. For example a target
                                    // 300 pixels right of the camera gives x 126, frame 64, and y
                                    // clamped into 22..113.
                                    if (frame != 63 && frame != 64) {
                                        if (markerX < 11) {
                                            markerX = 11;
                                        } else if (markerX > 117) {
                                            markerX = 117;
                                        }
                                    } else if (markerY < 22) {
                                        markerY = 22;
                                    } else if (markerY > 113) {
                                        markerY = 113;
                                    }
                                    drawMarker(graphics, markerX, markerY, frame);
                                }
                                // At steps 48 and 49, with no messages, the bottom strip shows the
                                // continue prompt.
                                if (UnitData.messages.size() == 0 && System.currentTimeMillis() > 2000L
                                        && (GameWorld.progress[0] == 49 || GameWorld.progress[0] == 48)) {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.fillRect(0, 119, 128, 9);
                                    font.drawText(graphics, GloftPANI.getString(421), 64, 119, 17, 0);
                                }
                                // Everything below, including the frame-end transition, waits
                                // while a dialog is open: drawDialog clears dialogDone on every
                                // call and sets it only on confirm. The break leaves the whole
                                // screen switch, so stateTicks also stops counting meanwhile.
                                if (!dialogDone) {
                                    break;
                                }
                                if (subState == 17) {
                                    if (stateTicks == 0) {
                                        GameWorld.refresh(graphics, false, true);
                                    }
                                    // The message box is drawn only when the message changed, not
                                    // every frame.
                                    if (UnitData.messageDirty) {
                                        graphics.setClip(0, 10, 128, 115);
                                        if (UnitData.messages.size() > 0) {
                                            String message = (String) UnitData.messages.elementAt(0);
                                            if (UnitData.speakers[0] == -1) {
                                                // Narrator box height grows 10 per 20 characters: a
                                                // 45-character message gives (2+2)*10+10 = 50. The
                                                // text is centred vertically when it fits, and a
                                                // frame marks that more messages follow.
                                                int boxHeight = (message.length() / 20 + 2) * 10 + 10;
                                                UnitData.drawBox(graphics, 1, 11, 126, 10, 11632793, 0, 0);
                                                UnitData.drawBox(graphics, 1, 20, 126, boxHeight, 4231117, 0, 0);
                                                String wrapped = UnitData.wrapText(message, 113);
                                                font.drawText(graphics, wrapped, 64, 15
                                                        + (UnitData.textHeight < boxHeight - 3
                                                                ? (boxHeight - UnitData.textHeight) / 2 - 1 : 0), 17, 0);
                                                if (UnitData.messages.size() > 1) {
                                                    uiSprites[7].sprite.drawFrame(graphics, 18, 0, 121,
                                                            20 + boxHeight - 3 - 1, 0, 0, 0);
                                                }
                                            } else {
                                                // A speaker's message is shown in the portrait box;
                                                // targetMarker is borrowed so drawPortrait shows the
                                                // speaker and is restored afterwards.
                                                int savedTarget = GameWorld.targetMarker;
                                                int speaker;
                                                if ((speaker = GameWorld.findEntityOfType(
                                                        UnitData.speakers[0] != -1 ? UnitData.speakers[0] : -1)) != -1) {
                                                    GameWorld.targetMarker = speaker;
                                                }
                                                graphics.setClip(0, 0, 128, 128);
                                                UnitData.drawPortrait(graphics, false);
                                                UnitData.currentMessage = UnitData.wrapText(message, 113);
                                                UnitData.drawPortrait(graphics, true);
                                                GameWorld.targetMarker = savedTarget;
                                            }
                                        }
                                        UnitData.messageDirty = false;
                                    }
                                }
                                // Status and portrait layer for all substates except the pause
                                // menu.
                                if (subState != 32) {
                                    int blink = stateTicks % 30;
                                    if (stateEntered) {
                                        GameWorld.refresh(graphics, true, true);
                                    }
                                    GameWorld.drawEntities(graphics);
                                    GameWorld.clearSelection();
                                    if (subState != 1) {
                                        // The status strip is drawn highlighted except every 30th
                                        // frame, in subState 5 and on full-redraw frames; the
                                        // plain version only while no transition is pending.
                                        if (blink != 0 && subState != 5 && !stateEntered) {
                                            GameWorld.drawStatus(graphics, true);
                                        } else if (nextSubState < 0) {
                                            GameWorld.drawStatus(graphics, false);
                                        }
                                    }
                                    // In a dialog the portrait stays up and its timer restarts
                                    // every frame.
                                    if (subState == 13) {
                                        UnitData.drawPortrait(graphics, false);
                                        UnitData.portraitTimer = 0L;
                                    } else if (subState == 11 || subState == 12 || subState == 14
                                            || subState == 7 && GameWorld.targetMarker != -1 || UnitData.idleTime != 0L
                                                    && GameWorld.targetMarker != -1 && subState != 16 && subState != 17) {
                                        if (subState == 0 || subState != 32 && subState != 91 && subState != 33
                                                && subState != 35 && subState != 74) {
                                            UnitData.drawPortrait(graphics, false);
                                            if (GameWorld.portraitPending) {
                                                GameWorld.drawSelection(graphics, true);
                                                GameWorld.portraitPending = false;
                                            }
                                        } else {
                                            UnitData.portraitTimer = 0L;
                                        }
                                    }
                                    // Item info bar of an object menu: the left box shows the
                                    // item's time (property 1, formatted from minutes*60) and the
                                    // right box the cost; the cancel row shows 0 and a blank cost.
                                    if (GameWorld.selectedObject != -1 && subState == 3 && showItemInfo) {
                                        graphics.setClip(0, 10, 128, 115);
                                        drawMenu(graphics, false, false);
                                        int entry;
                                        int itemType = GameWorld.getField(entry = GameWorld.menuEntries[cursor], 5);
                                        int duration = GameWorld.itemProperty(GameWorld.getField(entry, 5), 1);
                                        int offset = GameWorld.itemOffsets[GameWorld.itemProperty(itemType, -1)];
                                        int cost = GameWorld.applyCost(units[0], GameWorld.costTable, offset + 5, false,
                                                true);
                                        if (menuData[0] == menuData[1] - 1) {
                                            duration = 0;
                                        }
                                        UnitData.drawBox(graphics, 0, 11, 64, 11, 4231117, 16777215, 0);
                                        font.drawText(graphics, GameWorld.formatTime(duration * 60L, false), 3, 13, 20, 0);
                                        UnitData.drawBox(graphics, 69, 11, 57, 11, 15773840, 16777215, 0);
                                        if (menuData[0] != menuData[1] - 1 && cost > 0) {
                                            font.drawText(graphics, new StringBuffer().append("-")
                                                    .append(GameWorld.formatMoney(cost)).append("$").toString(), 125, 13,
                                                    24, 0);
                                        } else {
                                            font.drawText(graphics, "     ", 125, 13, 24, 0);
                                        }
                                    }
                                } else if (GameWorld.targetMarker != -1 && stateEntered) {
                                    UnitData.drawPortrait(graphics, false);
                                }
                            }
                            // Transition point of gameplay: count the frame, then apply a pending
                            // nextSubState and restart stateTicks at 0.
                            if (screen == 8) {
                                stateTicks++;
                                if (nextSubState >= 0) {
                                    subState = nextSubState;
                                    nextSubState = -1;
                                    stateTicks = 0;
                                }
                            }
                            // Fade-ins 86 and 87 unlock movement and return to walking after two
                            // seconds; 86 also redraws the world.
                            if (subState == 86) {
                                if (drawFadeIn(timer)) {
                                    canMove = true;
                                    advanceRequested = true;
                                    GameWorld.drawWorld(graphics);
                                    needsRedraw = true;
                                    timer = 0;
                                    nextSubState = 0;
                                    GameWorld.mapDirty = true;
                                    GameWorld.dirtyRects.removeAllElements();
                                } else {
                                    timer += (int) frameDelta;
                                }
                            }
                            if (subState == 87) {
                                if (drawFadeIn(timer)) {
                                    canMove = true;
                                    advanceRequested = true;
                                    needsRedraw = true;
                                    timer = 0;
                                    nextSubState = 0;
                                    GameWorld.mapDirty = true;
                                    GameWorld.dirtyRects.removeAllElements();
                                    break;
                                }
                                timer += (int) frameDelta;
                            }
                        }
                    }
                    break;
                }
                // Chapter map. step -1 clears the scene and sets subState 31, which drawSoftKeys
                // uses for its labels; step -2 unloads the level, loads the map image from pack /9
                // and sets step to the chapter so later frames draw the map.
                case 9: {
                    Actor cursorActor = uiSprites[20];
                    if (step == -1) {
                        GameWorld.sceneImage = null;
                        graphics.setClip(0, 0, 128, 128);
                        fillScreen(0);
                        step = -2;
                        subState = 31;
                        GameWorld.refresh(graphics, false, true);
                    }
                    if (step == -2) {
                        GameWorld.unloadLevel();
                        GloftPANI.openPack("/9");
                        byte[] panelBytes = GloftPANI.readResource(6);
                        GloftPANI.closePack();
                        titleImage = Image.createImage(panelBytes, 0, panelBytes.length);
                        step = chapter;
                        cursorActor.animation = -1;
                        cursorActor.setAnimation(58);
                        uiSprites[12].setAnimation(67);
                    } else {
                        drawPanelSelect(graphics, cursorActor);
                    }
                    stateTicks++;
                    break;
                }
                // Two-page panel (subStates 24 and 25) with fresh left/right presses switching
                // pages; subState -1 returns to walking. With returnScreen 13 it is the summary
                // after the questions, which continues into the game instead.
                case 10: {
                    Actor panel = uiSprites[7];
                    switch (subState) {
                        // Back to walking with a full refresh and an idle time of 1000 so the
                        // portrait logic sees activity.
                        case -1:
                            screen = 8;
                            subState = 0;
                            GameWorld.refresh(graphics, true, true);
                            UnitData.idleTime = 1000L;
                            stateTicks = 0;
                            break;
                        // Page 24 redraws on entry or when the selection moved; up and down keep
                        // listIndex within 0..listSize-1, and a scroll hint appears past index 1.
                        case 24:
                            if (stateTicks == 0 || stateEntered || listDirty) {
                                if (stateEntered) {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.fillRect(0, 0, 128, 128);
                                    graphics.setColor(0);
                                    stateEntered = false;
                                }
                                // 16384 and 15360 are 64 and 60 pixels in the 8-bit fixed point
                                // actors use.
                                panel.x = 16384;
                                panel.y = 15360;
                                panel.setAnimation(8);
                                panel.draw(graphics);
                                listDirty = false;
                            }
                            // The right soft key leaves through subState -1 on the next frame.
                            if (keyStates[13] < 0) {
                                subState = -1;
                                needsRedraw = true;
                            } else if (keyStates[1] < 0) {
                                if (listIndex > 0) {
                                    listIndex--;
                                }
                                listDirty = true;
                            } else if (keyStates[2] < 0) {
                                if (listIndex < listSize - 1) {
                                    listIndex++;
                                }
                                listDirty = true;
                            }
                            if (listIndex > 1) {
                                graphics.setClip(0, 0, 128, 128);
                                Actor arrow;
                                (arrow = uiSprites[9]).setAnimation(9);
                                arrow.x = 16384;
                                arrow.y = 15360;
                                arrow.draw(graphics);
                                arrow.update();
                            }
                            break;
                        case 25: {
                            // Page 25: the scroll thumb toggles between offsets 0 and 5, i.e. y 25
                            // or 70 (60 - 35 + offset*9).
                            if (stateTicks == 0) {
                                cursorOffsets[0] = 0;
                            }
                            if (stateEntered) {
                                graphics.setClip(0, 0, 128, 128);
                                graphics.fillRect(0, 0, 128, 128);
                                graphics.setColor(0);
                                stateEntered = false;
                            }
                            panel.x = 16384;
                            panel.y = 15360;
                            panel.setAnimation(10);
                            if (returnScreen == 13) {
                                scrollY++;
                            }
                            panel.draw(graphics);
                            graphics.setClip(0, 0, 128, 128);
                            Actor bar;
                            (bar = uiSprites[9]).setAnimation(11);
                            bar.x = 16384;
                            bar.y = 15360;
                            bar.draw(graphics);
                            bar.update();
                            graphics.setColor(12434932);
                            graphics.fillRect(120, (bar.y >> 8) - 35 + cursorOffsets[0] * 9, 5, 44);
                            if (stateTicks > 0) {
                                if (keyStates[2] < 0 || keyStates[1] < 0) {
                                    if (cursorOffsets[0] == 5) {
                                        cursorOffsets[0] = 0;
                                    } else {
                                        cursorOffsets[0] = 5;
                                    }
                                }
                                // After the questions, confirm starts the game through chapter
                                // loading and asks for a save on the first walking frame.
                                if (returnScreen == 13) {
                                    if (keyStates[14] < 0 || dialogOnFire) {
                                        needsRedraw = true;
                                        screen = 8;
                                        subState = 20;
                                        returnScreen = -1;
                                        saveAfterIntro = true;
                                    }
                                } else if (keyStates[13] < 0) {
                                    needsRedraw = true;
                                    subState = -1;
                                }
                            }
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(0);
                            graphics.fillRect(0, 119, 128, 9);
                            break;
                        }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    // Entry frames outside gameplay refresh the panel area; uiSprites[7]'s
                    // position and animation are restored after being moved.
                    if (screen != 8 && (stateTicks == 0 || stateEntered)) {
                        GameWorld.refresh(graphics, true, false);
                        Actor status;
                        int savedX = (status = uiSprites[7]).x;
                        int savedY = status.y;
                        int savedAnimation = status.animation;
                        status.x = 16384;
                        status.y = 16384;
                        GameWorld.defItems = -1;
                        status.x = savedX;
                        status.y = savedY;
                        status.animation = savedAnimation;
                        drawSoftKeys();
                    }
                    drawSoftKeys();
                    // The summary page has no page switching, only its frame count.
                    if (returnScreen == 13) {
                        stateTicks++;
                        break;
                    }
                    if (screen != 8 && subState >= 0) {
                        if (subState > 0) {
                            // Page header animation: 24 gives 3, 25 gives 6.
                            int animation = 3 + 3 * (subState - 24);
                            uiSprites[8].setAnimation(animation);
                            uiSprites[8].x = 16384;
                            uiSprites[8].y = 15360;
                            uiSprites[8].sprite.drawFrame(graphics, uiSprites[8].animation - 1, 0, 64, 60, 0, 0, 0);
                            uiSprites[8].draw(graphics);
                            uiSprites[8].update();
                        }
                        // Left and right cycle 24 and 25 through nextSubState, only on a fresh
                        // press (count 1), and not while flag 0x200 or a question blocks.
                        if ((UnitData.stateFlags & 0x200) == 0 && UnitData.questionText == null) {
                            if (keyStates[3] == 1 && (nextSubState = (byte) (subState - 1)) < 24) {
                                nextSubState = 25;
                            }
                            if (keyStates[4] == 1 && (nextSubState = (byte) (subState + 1)) > 25) {
                                nextSubState = 24;
                            }
                        }
                        if (nextSubState >= 0) {
                            subState = nextSubState;
                            nextSubState = -1;
                            stateTicks = 0;
                            break;
                        }
                        stateTicks++;
                    }
                    break;
                }
                // Character creation. Rows 0 to 8 are chosen with up and down, row 1 being
                // skipped: 0 switches hero type, 2 rerolls everything with fire, 3 to 8 step one
                // appearance stat. The left soft key asks for confirmation and accepting starts a
                // new game in chapter 1 through the intro; the right soft key goes back to the
                // menu.
                case 11: {
                    if (nextSubState != -1) {
                        subState = nextSubState;
                        nextSubState = -1;
                    }
                    UnitData hero = units[0];
                    Actor player = sprites[0];
                    Actor panel = uiSprites[7];
                    Actor selector = uiSprites[8];
                    graphics.setClip(0, 0, 128, 128);
                    UnitData.inputFlags[0] = 0;
                    UnitData.inputFlags[1] = 0;
                    int heroType = units[0].stats[0];
                    int bg = 2182534;
                    // step -1 sets the per-type default appearance; stats[0] selects the defaults
                    // and model 7 + 2*type.
                    if (step == -1) {
                        titleImage = null;
                        UnitData.setSpritesEnabled(false);
                        for (int i = 2; i <= 6; i += 2) {
                            hero.stats[i] = 0;
                            hero.stats[i + 1] = 0;
                        }
                        if (heroType == 0) {
                            hero.stats[2] = 0;
                            hero.stats[3] = 7;
                            hero.stats[4] = 0;
                            hero.stats[5] = 15;
                            hero.stats[6] = 0;
                            hero.stats[7] = 12;
                        } else {
                            hero.stats[2] = 1;
                            hero.stats[3] = 7;
                            hero.stats[4] = 1;
                            hero.stats[5] = 13;
                            hero.stats[6] = 2;
                            hero.stats[7] = 15;
                        }
                        hero.setModel(7 + (hero.stats[0] << 1), false);
                        if (playerName == null) {
                            playerName = GloftPANI.getString(247);
                        }
                        step = 0;
                        fillScreen(bg);
                        panel.drawAt(graphics, 16384, 16384, 19);
                        GameWorld.refresh(graphics, false, true);
                        break;
                    }
                    // Confirmation dialog over the panel: row 1 redraws the panel and continues
                    // editing.
                    if (UnitData.questionText != null) {
                        if (stateEntered) {
                            bg = 2182534;
                            fillScreen(2182534);
                            panel.drawAt(graphics, 16384, 16384, 19);
                            panel.setAnimation(20);
                            panel.drawAt(graphics, 16384, 16384, 20);
                            GameWorld.refresh(graphics, true, true);
                        }
                        drawDialog(graphics, false);
                        if (!dialogOnFire && keyStates[14] >= 0) {
                            break;
                        }
                        if (dialogChoice == 1) {
                            fillScreen(bg);
                            panel.drawAt(graphics, 16384, 16384, 19);
                            GameWorld.refresh(graphics, false, true);
                            break;
                        }
                        // Accepted: reset the story, mark progress[1] -1 for the first walking
                        // frame, empty the journal and show the intro screen.
                        UnitData.setSpritesEnabled(true);
                        chapter = 1;
                        phase = 0;
                        UnitData.goalChapter = 1;
                        loadStage = 2;
                        UnitData.initNewGame();
                        queuedAction = -2;
                        GameWorld.progress[1] = -1;
                        UnitData.journal = "";
                        screen = 12;
                        timer = 0;
                        newGame = true;
                        subState = 20;
                        nextSubState = -1;
                        repaintPending = true;
                        break;
                    }
                    int model = 7 + (hero.stats[0] << 1);
                    int type = hero.stats[0];
                    boolean left = keyStates[3] == 1;
                    boolean right = keyStates[4] == 1;
                    boolean up = keyStates[1] == 1;
                    boolean down = keyStates[2] == 1;
                    boolean fire = keyStates[5] == 1;
                    // Rows wrap over 9 values; landing on row 1 jumps to 0 when moving up and to 2
                    // when moving down, so down from 0 goes to 2.
                    if (step != 63) {
                        if (up) {
                            step = (step - 1 + 9) % 9;
                        }
                        if (down) {
                            step = (step + 1) % 9;
                        }
                        if (step == 1) {
                            step = up ? 0 : 2;
                        }
                    }
                    boolean changed = false;
                    panel.x = 16384;
                    panel.y = 16384;
                    panel.animation = -1;
                    panel.setAnimation(19);
                    int part = -1;
                    // Part index of the row's appearance stat: rows 3-4 part 3, 5-6 part 0, 7-8
                    // part 2; cursorOffsets gets the part and its frames-per-entry ratio.
                    if (step != 3 && step != 4) {
                        if (step != 5 && step != 6) {
                            if (step == 7 || step == 8) {
                                part = 2;
                            }
                        } else {
                            part = 0;
                        }
                    } else {
                        part = 3;
                    }
                    if (part != -1) {
                        int frameIndex = fontGrids[type][part].frameTotal / frameCounts[type][part];
                        cursorOffsets[0] = frameIndex;
                        cursorOffsets[1] = part;
                    }
                    int animFrame;
                    int[] anchor;
                    if (step == 0) {
                        animFrame = 22;
                        anchor = panel.getAnchor(40);
                        if (left || right) {
                            // Toggle the type between 0 and 1 with (x+1)&1, swap the actor's
                            // sprite set and reload the defaults.
                            hero.stats[0] = hero.stats[0] + 1 & 1;
                            type = ((model = 7 + (hero.stats[0] << 1)) - 7) / 2;
                            player.sprite = fontSets[type];
                            for (int i = 2; i <= 6; i += 2) {
                                hero.stats[i] = 0;
                                hero.stats[i + 1] = 0;
                            }
                            if (hero.stats[0] == 0) {
                                hero.stats[2] = 0;
                                hero.stats[3] = 7;
                                hero.stats[4] = 0;
                                hero.stats[5] = 15;
                                hero.stats[6] = 0;
                                hero.stats[7] = 12;
                            } else {
                                hero.stats[2] = 1;
                                hero.stats[3] = 7;
                                hero.stats[4] = 1;
                                hero.stats[5] = 13;
                                hero.stats[6] = 2;
                                hero.stats[7] = 15;
                            }
                            changed = true;
                            bg = 2182534;
                        }
                        // Row 0 also picks the default name of the chosen type every frame.
                        if (hero.stats[0] == 0) {
                            playerName = GloftPANI.getString(231);
                        } else {
                            playerName = GloftPANI.getString(247);
                        }
                    } else if (step == 1) {
                        animFrame = 24;
                        anchor = panel.getAnchor(41);
                    } else if (step == 1) {
                        animFrame = 24;
                        anchor = panel.getAnchor(41);
                    } else if (step == 2) {
                        animFrame = 25;
                        anchor = panel.getAnchor(43);
                        if (fire) {
                            randomizeStats(hero, false);
                            changed = true;
                        }
                    } else {
                        int stat;
                        // Rows 3 to 8 map to stat = step - 3 and change stats[step - 1]; even
                        // stats use frame 26, odd ones 28, and each pair sits 22 pixels lower.
                        animFrame = ((stat = step - 3) & 1) == 0 ? 26 : 28;
                        anchor = panel.getAnchor(42);
                        anchor[1] += 22 * (stat / 2) + 13;
                        if (left) {
                            hero.stats[stat + 2] -= steps[stat];
                        } else if (right) {
                            hero.stats[stat + 2] += steps[stat];
                        }
                        // Values wrap at the ends: stat 1 at 16 plus one becomes 0, and 0 minus
                        // one becomes 16.
                        if (left || right) {
                            if (hero.stats[stat + 2] < minValues[stat]) {
                                hero.stats[stat + 2] = maxValues[stat];
                            }
                            if (hero.stats[stat + 2] > maxValues[stat]) {
                                hero.stats[stat + 2] = minValues[stat];
                            }
                        }
                        changed = left || right;
                    }
                    // Redraw the panel background on navigation, change or resume.
                    if (step != 63 && (up || down || changed || needsMoveUpdate)) {
                        needsMoveUpdate = false;
                        if (stateEntered) {
                            fillScreen(bg);
                            GameWorld.refresh(graphics, false, true);
                        }
                        panel.drawAt(graphics, 16384, 16384, 19);
                    }
                    if (!needsMoveUpdate) {
                        needsMoveUpdate = false;
                        if (anchor != null) {
                            graphics.setClip(0, 0, 128, 128);
                            panel.x = anchor[0] << 8;
                            panel.y = anchor[1] << 8;
                            panel.animation = -1;
                            panel.drawAt(graphics, anchor[0] << 8, anchor[1] << 8, animFrame);
                            if (animFrame != 24 && animFrame != 25) {
                                graphics.setClip(0, 0, 128, 128);
                                selector.drawAt(graphics, panel.x, panel.y, animFrame + 1);
                                selector.update();
                            }
                        }
                        graphics.setClip(0, 0, 128, 128);
                        if (changed) {
                            // Clear the cached frames of the affected part before reapplying the
                            // model: step 2 to 4 gives part 3, 5 or 6 part 0, 7 or 8 part 2.
                            int[] partForStep = {3, 3, 0, 2};
                            if (step > 1 && fontGrids[type][partForStep[(step - 1) / 2]] != null) {
                                fontGrids[type][partForStep[(step - 1) / 2]].frameCache = null;
                            }
                            hero.setModel(model, false);
                        }
                        panel.x = 16384;
                        panel.y = 16384;
                        if (animFrame == 26) {
                            panel.setAnimation(26);
                        } else {
                            panel.setAnimation(20);
                        }
                        panel.drawAt(graphics, 16384, 16384, 20);
                    }
                    // The left soft key opens the confirmation question.
                    if (step != 63 && keyStates[14] < 0) {
                        UnitData.questionText = GloftPANI.getString(354);
                        step = 0;
                        repaintPending = true;
                    }
                    // The right soft key reloads from screen 4 with newGame false, which ends on
                    // the main menu.
                    if (keyStates[13] < 0) {
                        repaintPending = true;
                        screen = 4;
                        newGame = false;
                        step = 0;
                        subState = -1;
                    }
                    break;
                }
                // Intro text on a framed panel with a blinking prompt; fire opens the question
                // screen with its cursor on row 0.
                case 12:
                    if (stateEntered) {
                        fillScreen(2182534);
                        stateEntered = false;
                        graphics.setColor(16491797);
                        graphics.fillRect(0, 28, 128, 55);
                        graphics.setColor(16645506);
                        graphics.fillRect(2, 30, 124, 51);
                        font.drawText(graphics, GloftPANI.getString(473), 64, 35, 17, 1);
                    }
                    graphics.setColor(2182534);
                    graphics.setClip(0, 118, 128, 15);
                    graphics.fillRect(0, 118, 128, 15);
                    font.drawText(graphics, GloftPANI.getString(421), 64, 118, 17, frameCounter % 10L < 5L ? 0 : 1);
                    if (dialogOnFire) {
                        screen = 13;
                        repaintPending = true;
                        menuData[0] = 0;
                    }
                    break;
                // Question screen: steps 0 and 1 ask a two-row question titled 457 + 4*step with
                // answers from the following ids; each answer adds five deltaTable entries to hero
                // stats 16, 15, 14, 23 and 12. Steps 2 and 3 show text pages advanced by fire, and
                // from step 4 the summary panel follows.
                case 13:
                    if (stateEntered || needsRedraw) {
                        stateEntered = false;
                        fillScreen(2182534);
                        if (step < 2) {
                            menuData[2] = 457 + (step << 2);
                            lastState = -1;
                            menuData[1] = 2;
                            menuItems[0] = menuData[2] + 1;
                            menuItems[1] = menuData[2] + 2;
                            menuItems[2] = menuData[2] + 3;
                        } else if (step < 4) {
                            graphics.setColor(16491797);
                            graphics.fillRect(0, 28, 128, 50);
                            graphics.setColor(16645506);
                            graphics.fillRect(2, 30, 124, 46);
                            if (step == 5) {
                                int remark = 476;
                                int best;
                                if ((best = units[0].stats[16]) < units[0].stats[15]) {
                                    best = units[0].stats[15];
                                    remark = 477;
                                }
                                if (best < units[0].stats[14]) {
                                    remark = 478;
                                }
                                int kind = 0;
                                if (units[0].stats[23] < 10) {
                                    kind = 1;
                                }
                                if (units[0].stats[12] < 10) {
                                    kind += 2;
                                }
                                int description = textIds[kind] + units[0].stats[0];
                                font.drawText(graphics, GloftPANI.getString(remark), 20, 50, 20, 1);
                                font.drawText(graphics, GloftPANI.getString(description), 20, 40, 20, 1);
                            } else {
                                font.drawText(graphics, GloftPANI.getString(474 + step - 2), 64, 35, 17, 1);
                            }
                        }
                        drawSoftKeys();
                        needsRedraw = false;
                    }
                    if (step < 2) {
                        drawMenu(graphics, false, true);
                        wrapMenuCursor();
                        if (!dialogOnFire && keyStates[14] >= 0) {
                            break;
                        }
                        // each question has 3 answers of 5 stat deltas
                        int answer = step * 15 + menuData[0] * 5;
                        // For example step 1, row 1: answer = 15 + 5 = 20, so the stats get
                        // deltaTable[20] to [24].
                        units[0].stats[16] += deltaTable[answer];
                        units[0].stats[15] += deltaTable[answer + 1];
                        units[0].stats[14] += deltaTable[answer + 2];
                        units[0].stats[23] += deltaTable[answer + 3];
                        units[0].stats[12] += deltaTable[answer + 4];
                        needsRedraw = true;
                        menuData[0] = 0;
                        step++;
                        break;
                    }
                    if (step >= 2 && step <= 3) {
                        graphics.setColor(2182534);
                        graphics.setClip(0, 118, 128, 15);
                        graphics.fillRect(0, 118, 128, 15);
                        font.drawText(graphics, GloftPANI.getString(421), 64, 118, 17, frameCounter % 6L < 3L ? 0 : 1);
                        if (dialogOnFire) {
                            step++;
                            needsRedraw = true;
                        }
                        break;
                    }
                    // The summary is panel page 25 with returnScreen 13 and a fresh frame count.
                    if (step >= 4) {
                        screen = 10;
                        subState = 25;
                        repaintPending = true;
                        returnScreen = 13;
                        scrollY = 0;
                    }
                    break;
                // Scrolling pages 453 to 456: step is the scroll offset, text is drawn at 128 -
                // step - 5 and moves 5 pixels per frame. A page starts after the previous one
                // scrolled its own height (stateTicks) beyond the top, and pauses centred while
                // timer, rising 83 per frame, is under 2500, about 30 frames.
                case 14: {
                    if (step == -1) {
                        step = 256;
                        subState = -1;
                        timer = 0;
                        stateTicks = 0;
                        drawSoftKeys();
                    }
                    fillScreen(0);
                    // step starts at 256, so the first frame loads page 0 (subState -1 + 1) at
                    // once.
                    if (step >= 128 + stateTicks) {
                        timer = 0;
                        step = 0;
                        subState++;
                        // After id 456 subState becomes 127, which ends the screen below.
                        if (453 + subState > 456) {
                            subState = 127;
                        }
                        String text;
                        if ((text = GloftPANI.getString(453 + subState)) == null) {
                            subState = 127;
                            break;
                        }
                        wrappedText = UnitData.wrapText(text, 126);
                        // Page height: one line plus one per newline, a line being the font
                        // spacing plus metrics[0].
                        stateTicks = font.metrics[0] & 0xff;
                        int length = text.length();
                        for (int i = 0; i < length; i++) {
                            if ('\n' == text.charAt(i)) {
                                stateTicks += font.getState() + (font.metrics[0] & 0xff);
                            }
                        }
                        stateTicks += font.getState() + (font.metrics[0] & 0xff);
                    }
                    boolean holding = false;
                    // Hold when the text's centre, 128 - step + height/2, reaches y 64; step is
                    // pinned to that point while holding.
                    if (timer < 2500 && 128 - step + stateTicks / 2 <= 64) {
                        timer += 83;
                        step = 128 + stateTicks / 2 - 64;
                        holding = true;
                    }
                    drawSoftKeys();
                    graphics.setClip(0, 0, 128, 117);
                    font.drawText(graphics, wrappedText, 64, 128 - step - 5, 17, 0);
                    if (!holding) {
                        step += 5;
                    }
                    // The right soft key or the end of the pages returns to the main menu.
                    if (keyStates[13] >= 0 && subState != 127) {
                        break;
                    }
                    wrappedText = null;
                    repaintPending = true;
                    step = -1;
                    subState = -1;
                    timer = -1;
                    screen = 6;
                    break;
                }
                // Three help pages, redrawn when the page changes, with lastDrawnChoice holding
                // the last drawn page. The left soft key or right moves forward, left moves back,
                // both wrapping; back returns to gameplay when help was opened from there,
                // otherwise to the menu.
                case 15: {
                    short[] pages = {412, 413, 414};
                    if (step == -1) {
                        step = 0;
                        drawSoftKeys();
                    }
                    if (stateEntered || lastDrawnChoice != step) {
                        lastDrawnChoice = step;
                        fillScreen(0);
                        font.drawText(graphics, UnitData.wrapText(GloftPANI.getString(pages[step]), 102), 64, 64, 3, 0);
                        font.drawText(graphics, new StringBuffer().append(step + 1).append(" /3").toString(), 64, 14, 3,
                                0);
                    }
                    drawSoftKeys();
                    if (keyStates[14] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[3] < 0 && --step < 0) {
                            step = 2;
                        }
                    } else if (++step > 2) {
                        step = 0;
                    }
                    if (keyStates[13] < 0) {
                        lastDrawnChoice = -1;
                        repaintPending = true;
                        if (8 == returnScreen) {
                            GameWorld.lastCameraX = -128;
                            needsRedraw = true;
                            returnScreen = screen;
                            screen = 8;
                            break;
                        }
                        screen = 6;
                        repaintPending = true;
                        step = -1;
                        subState = -1;
                        timer = -1;
                    }
                    break;
                }
                // Exit prompt over the title: row 1 returns to the menu, row 0 closes the app.
                case 16:
                    if (stateEntered) {
                        drawLogo(graphics);
                        drawMenu(graphics, false, true);
                        graphics.setColor(0);
                        graphics.fillRect(0, 114, 128, 14);
                        drawSoftKeys();
                    }
                    if (UnitData.questionText == null) {
                        UnitData.questionText = GloftPANI.getString(440);
                        dialogChoice = 0;
                    }
                    drawDialog(graphics, false);
                    if (!dialogOnFire && keyStates[14] >= 0) {
                        break;
                    }
                    if (dialogChoice == 1) {
                        screen = 6;
                        repaintPending = true;
                        dialogChoice = -1;
                        break;
                    }
                    GloftPANI.instance.destroyApp(true);
                    break;
                // Overwrite prompt before starting over: row 0 blanks the save and starts game
                // loading; row 1 returns to the menu.
                case 17:
                    if (stateEntered) {
                        drawLogo(graphics);
                        drawMenu(graphics, false, true);
                        drawSoftKeys();
                    }
                    if (UnitData.questionText == null) {
                        UnitData.questionText = GloftPANI.getString(448);
                        dialogChoice = 0;
                    }
                    drawDialog(graphics, false);
                    if (!dialogOnFire && keyStates[14] >= 0) {
                        break;
                    }
                    if (dialogChoice == 1) {
                        screen = 6;
                        repaintPending = true;
                        dialogChoice = -1;
                        break;
                    }
                    initSaveData();
                    screen = 7;
                    step = -1;
                    break;
                // Ending: frame -1 composes the picture into the off-screen scene image (text,
                // then hero and partner actors at 59 and 79 pixels across, 96 down); later
                // full-redraw frames blit it. Frame 2 unloads the level and blanks the save; after
                // 40 frames or fire it moves on.
                case 18:
                    if (step == -1) {
                        if (GameWorld.sceneImage == null) {
                            GameWorld.sceneGraphics = (GameWorld.sceneImage = Image.createImage(GameWorld.bufferWidth,
                                    GameWorld.bufferHeight)).getGraphics();
                        }
                        Graphics sceneG;
                        (sceneG = GameWorld.sceneGraphics).setClip(0, 0, 128, 128);
                        sceneG.setColor(0);
                        sceneG.fillRect(0, 0, 128, 128);
                        font.drawText(sceneG, GloftPANI.getString(489), 64, 25, 1, 0);
                        UnitData hero = units[0];
                        Actor heroActor;
                        Sprite heroSprite = (heroActor = sprites[hero.attrs[5]]).sprite;
                        heroSprite.paletteIndex = hero.attrs[15];
                        heroActor.facing = 0;
                        heroActor.drawAt(sceneG, 15104, 24576, 19);
                        UnitData partner = units[GameWorld.findEntityOfType(UnitData.partnerType)];
                        Actor partnerActor;
                        (partnerActor = sprites[partner.attrs[5]]).sprite.paletteIndex = partner.attrs[15];
                        partnerActor.facing = 1;
                        partnerActor.drawAt(sceneG, 20224, 24576, 19);
                        drawSoftKeys();
                    }
                    if (stateEntered) {
                        fillScreen(0);
                        graphics.drawImage(GameWorld.sceneImage, 0, 0, 0);
                    }
                    if (step == 2) {
                        GameWorld.releaseSprites();
                        GameWorld.unloadLevel();
                        initSaveData();
                        GameWorld.cachedTiles = null;
                        GameWorld.cachedMap = null;
                        GameWorld.cachedSprites = null;
                        introSeen = false;
                    } else if (step > 40 || dialogOnFire) {
                        GameWorld.sceneImage = null;
                        step = -2;
                        subState = -1;
                        // With a LoadingScreen variant the prompt of screen 19 follows, otherwise
                        // the main menu with its music.
                        if (saveAvailable) {
                            screen = 19;
                        } else {
                            screen = 6;
                            step = -2;
                            drawLogo(graphics);
                            GloftPANI.playSound(0);
                        }
                    }
                    step++;
                    break;
                // Prompt screen; fire does the same as main-menu choice 2.
                case 19:
                    graphics.fillRect(0, 0, 128, 128);
                    font.drawText(graphics, GloftPANI.getString(417), 64, 64, 3, 0);
                    font.drawText(graphics, GloftPANI.getString(421), 64, 102, 17, frameCounter % 10L < 5L ? 0 : 1);
                    if (dialogOnFire) {
                        difficulty = 1;
                        loadSettings(true, false);
                        step = -1;
                        subState = 69;
                        screen = 20;
                        GloftPANI.stopSound();
                    }
                    break;
                // LoadingScreen flow: 69 starts it, 71 forwards one key per frame until it reports
                // done, 70 reloads the title and badge images and returns to the menu. Every
                // branch leaves the screen switch directly, so control does not fall through into
                // case 21.
                case 20:
                    graphics.setClip(0, 0, 128, 128);
                    switch (subState) {
                        case 69:
                            titleImage = null;
                            LoadingScreen.start(GloftPANI.getString(320));
                            subState = 71;
                            break screenSwitch;
                        case 70: {
                            titleImage = null;
                            fontSets[0] = null;
                            GloftPANI.openPack("/0");
                            byte[] data;
                            titleImage = Image.createImage(data = GloftPANI.readResource(1), 0, data.length);
                            if (badgeImage == null) {
                                int variant;
                                if ((variant = LoadingScreen.getVariant()) == 0) {
                                    data = GloftPANI.readResource(3);
                                } else if (variant == 1) {
                                    data = GloftPANI.readResource(5);
                                } else if (variant == 2) {
                                    data = GloftPANI.readResource(4);
                                }
                                badgeImage = Image.createImage(data, 0, data.length);
                            }
                            GloftPANI.closePack();
                            screen = 6;
                            GloftPANI.playSound(0);
                            repaintPending = true;
                            step = -1;
                            break screenSwitch;
                        }
                        case 71: {
                            // Key edges are turned into the codes handleKey takes; the first
                            // matching test wins.
                            int key = 0;
                            if (keyStates[1] < 0) {
                                key = 21;
                            } else if (keyStates[2] < 0) {
                                key = 32;
                            } else if (keyStates[3] < 0) {
                                key = 23;
                            } else if (keyStates[4] < 0) {
                                key = 24;
                            } else if (keyStates[14] < 0) {
                                key = 25;
                            } else if (keyStates[5] < 0) {
                                key = 25;
                            } else if (keyStates[13] < 0) {
                                key = 26;
                            } else if (keyStates[1] < 0) {
                                key = 21;
                            } else if (keyStates[3] < 0) {
                                key = 23;
                            } else if (keyStates[5] < 0) {
                                key = 25;
                            } else if (keyStates[4] < 0) {
                                key = 24;
                            } else if (keyStates[2] < 0) {
                                key = 32;
                            }
                            boolean finished = LoadingScreen.handleKey(key);
                            if (finished) {
                                subState = 70;
                            }
                            LoadingScreen.draw(graphics);
                            break screenSwitch;
                        }
                        default:
                            break screenSwitch;
                    }
                case 21: {
                    drawLogo(graphics);
                    screen = 6;
                    break;
                }
                default:
                    break;
            }
            // Cheat indicator drawn over whatever the screen painted.
            if (cheatMode) {
                g.setColor(16711680);
                g.drawString("Enable", 20, 20, 0);
            }
        } catch (Exception e) {
        }
        // Frame epilogue, run even when a handler threw: age the keys, make stateEntered true for
        // the next frame only if a full redraw was requested, and reset the one-frame flags.
        updateKeys();
        stateEntered = false;
        if (repaintPending) {
            stateEntered = true;
            lastState = -1;
            repaintPending = false;
        }
        resumed = false;
        markerShown = false;
        // introSeen becomes true once cooldown 17 has run down in gameplay and drops whenever
        // walking is left.
        if (screen == 8 && UnitData.cooldowns[17] == 0L) {
            introSeen = true;
        }
        if (subState != 0) {
            introSeen = false;
        }
        // Hint arrow above the hero while a restriction is active; the offsets are in the actors'
        // 8-bit fixed point.
        if (screen == 8 && subState == 0 && UnitData.restriction != -1 && introSeen && !UnitData.arrowHidden) {
            graphics.setClip(0, 10, 128, 128);
            Actor arrow;
            (arrow = uiSprites[11]).sprite.drawFrame(graphics, 3, 0, sprites[0].x + 1200 >> 8,
                    -8000 + sprites[0].y >> 8, 0, 0, 0);
            arrow.x = sprites[0].x + 2400;
            arrow.y = -11700 + sprites[0].y;
            arrow.draw(graphics);
            arrow.update();
        }
    }

    /**
     * Every press first clears all slots, so only the latest key counts and the pressed slot
     * always starts again at 1, which paint treats as a fresh press.
     */
    protected final void keyPressed(int keyCode) {
        clearKeys();
        byte key = keyToAction(keyCode);
        if (keyStates[key] > 0) {
            return;
        }
        if (keyStates[key] < 0) {
            keyStates[key] = 0;
        }
        if (keyStates[key] < 126) {
            keyStates[key]++;
        }
    }

    /**
     * A held slot becomes negative with the same size, so the next paint sees a release edge and
     * updateKeys then clears it; a slot already cleared by another press stays 0.
     */
    protected final void keyReleased(int keyCode) {
        byte key = keyToAction(keyCode);
        if (keyStates[key] > 0) {
            keyStates[key] = (byte) -keyStates[key];
        }
    }

    // key slots: 1 up, 2 down, 3 left, 4 right, 5 fire, 6-10 number keys 0/1/3/7/9,
    // 11 star, 12 pound, 13 right soft key, 14 left soft key
    private static byte keyToAction(int keyCode) {
        // Soft keys come as -7, -21 or 21 (slot 13) and -6, -22 or 22 (slot 14); arrow codes -1 to
        // -5 and the digit keys 2, 4, 5, 6 and 8 share the direction and fire slots; unknown codes
        // land in slot 0.
        if (keyCode != -7 && keyCode != -21 && keyCode != 21) {
            if (keyCode != -6 && keyCode != -22 && keyCode != 22) {
                if (keyCode == -1) {
                    return 1;
                }
                if (keyCode == -3) {
                    return 3;
                }
                if (keyCode == -4) {
                    return 4;
                }
                if (keyCode == -2) {
                    return 2;
                }
                if (keyCode == -5) {
                    return 5;
                }
                if (keyCode == KEY_POUND) {
                    return 12;
                }
                if (keyCode == KEY_STAR) {
                    return 11;
                }
                if (keyCode == KEY_NUM0) {
                    return 6;
                }
                if (keyCode == KEY_NUM1) {
                    return 7;
                }
                if (keyCode == KEY_NUM2) {
                    return 1;
                }
                if (keyCode == KEY_NUM3) {
                    return 8;
                }
                if (keyCode == KEY_NUM4) {
                    return 3;
                }
                if (keyCode == KEY_NUM5) {
                    return 5;
                }
                if (keyCode == KEY_NUM6) {
                    return 4;
                }
                if (keyCode == KEY_NUM7) {
                    return 9;
                }
                if (keyCode == KEY_NUM8) {
                    return 2;
                }
                if (keyCode == KEY_NUM9) {
                    return 10;
                }
                return 0;
            }
            return 14;
        }
        return 13;
    }

    /**
     * Ages the key slots after each frame. Negative slots, edges already seen, reset to 0.
     * Positive slots count up and, outside walking, are negated at once, so a press reads as 1 on
     * its first frame and as a negative edge on the second. While walking, slots below 13 stay
     * positive while held for continuous movement, and the soft keys still become edges.
     */
    private static void updateKeys() {
        for (int i = 0; i < 15; i++) {
            // dialogOnFire is taken from slot 5 before it is aged: 1 is a fresh press and -1 a
            // release right after one frame.
            if (i == 5) {
                dialogOnFire = false;
                if (keyStates[i] == 1 || keyStates[i] == -1) {
                    dialogOnFire = true;
                }
            }
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i]++;
                    if (screen == 8 && subState == 0) {
                        if (i >= 13) {
                            keyStates[i] = (byte) -keyStates[i];
                        }
                    } else {
                        keyStates[i] = (byte) -keyStates[i];
                    }
                }
            }
        }
    }

    /**
     * Used on every press and when the canvas is hidden or shown.
     */
    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
        }
    }

    /**
     * Chooses the labels of the two bottom corners from screen, subState and any pending question,
     * then draws the left one at x 2 and the right one at x 126. Both ' ' and an empty string
     * leave a corner blank; string 388 is the same id initMenu puts on the cancel row.
     */
    static void drawSoftKeys() {
        String rightLabel = " ";
        if (screen != 3 && screen != 16 && screen != 17
                && (screen != 11 || UnitData.questionText == null && subState <= 0)) {
            if (screen != 14 && screen != 15) {
                if (subState != 74 && subState != 17 && (screen != 10 || returnScreen != 13)) {
                    if (screen == 10 && returnScreen != 13
                            || screen == 11 && UnitData.questionText == null && subState != 90 || subState == 32
                            || subState == 3 || subState == 4 || subState == 34 || subState == 16
                            || screen == 9 && subState == 31) {
                        rightLabel = GloftPANI.getString(388);
                    } else if (screen == 6) {
                        rightLabel = " ";
                    } else if (screen == 8 && subState != 0) {
                        rightLabel = " ";
                    } else if (screen != 5 && screen != 21) {
                        if (screen != 8) {
                            rightLabel = "";
                        }
                    } else {
                        rightLabel = " ";
                    }
                } else {
                    rightLabel = " ";
                }
            } else {
                rightLabel = GloftPANI.getString(444);
            }
        } else {
            rightLabel = " ";
        }
        String leftLabel = " ";
        // The left label is string 446 on the prompt screens, the question dialogs and the map
        // prompt, and otherwise depends on the screen and substate below.
        if (screen != 16 && screen != 17 && (screen != 11 || UnitData.questionText == null)
                && (screen != 10 || returnScreen != 13) && screen != 3 && (screen == 9 || subState != 91)) {
            if (screen != 14 && screen != 5 && screen != 21) {
                if (subState == 74) {
                    leftLabel = GloftPANI.getString(390);
                } else if (screen != 15 && subState != 17) {
                    if (screen == 11 && UnitData.questionText == null) {
                        if (subState <= 0) {
                            leftLabel = GloftPANI.getString(331);
                        }
                        if (subState == 90) {
                            leftLabel = GloftPANI.getString(446);
                        }
                    } else if (subState != 3 && subState != 4 && subState != 34 && subState != 16 && subState != 32
                            && subState != 92 && (subState != 35 || UnitData.questionText == null) && screen != 6
                            && (screen != 13 || step >= 4)) {
                        if (screen == 6) {
                            leftLabel = GloftPANI.getString(433);
                        } else if (screen == 8 && subState != 0) {
                            leftLabel = " ";
                        } else if (screen == 9 && UnitData.unlocked[panelIndex] == 1 && subState == 31) {
                            leftLabel = GloftPANI.getString(390);
                        } else if (screen != 10 && screen != 8) {
                            leftLabel = "";
                        }
                    } else {
                        leftLabel = GloftPANI.getString(390);
                    }
                } else {
                    leftLabel = GloftPANI.getString(389);
                }
            } else {
                leftLabel = " ";
            }
        } else {
            leftLabel = GloftPANI.getString(446);
        }
        font.drawText(graphics, leftLabel, 2, 126, 36, 0);
        font.drawText(graphics, rightLabel, 126, 126, 40, 0);
    }

    /**
     * Loads the title image lazily from pack /0 if an earlier step released it, fills the
     * background and draws the image at the top centre (anchor 17 is HCENTER|TOP). The return
     * value is always 1.
     */
    private static int drawLogo(Graphics g) {
        if (titleImage == null) {
            GloftPANI.openPack("/0");
            byte[] titleBytes = GloftPANI.readResource(1);
            GloftPANI.closePack();
            titleImage = Image.createImage(titleBytes, 0, titleBytes.length);
        }
        fillScreen(2825611);
        g.drawImage(titleImage, 64, 3, 17);
        return 1;
    }
}
