import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state here is static, so every instance shares it; only frameStart and running belong
 * to the instance, and paint does nothing until run has set running.
 */
public final class GameScreen extends Canvas implements Runnable
{

    /**
     * The canvas starts in screenState 0, which the first paint turns into the loading screen (4).
     * isNewGame true makes that first load show the splash image and later ask the sound question.
     * previousState -1 means there is no screen to return to.
     */
    GameScreen()
    {
        // Full-screen mode gives the whole 128×160 area that every clip, fill and centre
        // coordinate in this class is written for.
        super.setFullScreenMode(true);
        // One byte per key slot from mapKeyCode (0 to 14): 0 means up, a positive value counts
        // frames the key has been held, and a negative value marks a release or, outside free
        // play, a fresh press that updateKeys has already aged once.
        keyStates = new byte[15];
        isNewGame = true;
        screenState = 0;
        previousState = -1;
    }

    /**
     * Reads two bytes as an unsigned big-endian value. Masking each byte with 0xff stops a
     * negative byte from sign-extending: {0x01, 0xFF} gives 0x01FF = 511, where the unmasked OR
     * would give -1.
     */
    static int readShort(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    /**
     * Same big-endian rule over four bytes. The first byte lands in bits 24 to 31, so data
     * starting with 0x80 or higher gives a negative int.
     */
    static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * Each of the upper bytes is widened to long before shifting, because an int shift uses only
     * the low five bits of its distance, so an int shifted by 56 would really shift by 24. The
     * last byte needs no cast, since the masked int is never negative when it is widened for the
     * OR.
     */
    static long readLong(byte[] data, int offset)
    {
        return (long) (data[offset] & 0xff) << 56 | (long) (data[offset + 1] & 0xff) << 48
                | (long) (data[offset + 2] & 0xff) << 40 | (long) (data[offset + 3] & 0xff) << 32
                | (long) (data[offset + 4] & 0xff) << 24 | (long) (data[offset + 5] & 0xff) << 16
                | (long) (data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff;
    }

    /**
     * Fills the full screen with an RGB colour through the static graphics, which is the Graphics
     * stored by the current or most recent paint. The clip is reset first so that a narrow clip
     * left by earlier drawing cannot limit the fill.
     */
    static void clearScreen(int color)
    {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Called by the platform when the canvas leaves the screen. isHidden makes run skip repainting
     * and makes paint return at once. Clearing every key drops any key still held, because its
     * release may never arrive while the canvas is hidden.
     */
    public final void hideNotify()
    {
    	isHidden = true;
    	clearKeys();
    	GloftPANI.stopSound();
    }

    /**
     * Called when the canvas comes back. Input and frame timing are reset, and two full redraws
     * are requested: redrawNeeded for the next frame, and forceRedraw, which the end of that paint
     * turns into redrawNeeded for the frame after.
     */
    public final void showNotify()
    {
        // Gives other threads twenty chances to run before the flags below change.
        for(int k = 0; k < 20; k++)
        {
            Thread.yield();
        }

        clearKeys();
        shownAgain = true;
        redrawNeeded = true;
        isHidden = false;
        justShown = true;
        // Restarting the frame clock makes the next deltaTime count from now, so the time spent
        // hidden is not added to World.gameTime when play resumes.
        lastFrameTime = System.currentTimeMillis();
        needsRepaint = true;
        forceRedraw = true;
        // In free play the HUD is drawn at once with the Graphics kept from the last paint,
        // outside any paint call.
        if (screenState == 8 && subState == 0) {
        	showHud = true;
        	World.drawHud(graphics);
        }
    }

    /**
     * Game loop for the thread that runs this Runnable: each pass paints one frame synchronously
     * and then waits out the rest of the 100 ms, until screenState becomes negative.
     */
    public final void run()
    {
        // paint returns at once until this is set, so platform repaints that come before the loop
        // starts draw nothing.
        running = true;
        for (; screenState >= 0;)
        {
            long loopStart;
            long paintTime;
            loopStart = System.currentTimeMillis();
            frameStart = System.currentTimeMillis();
            if (!isHidden) {
            	// serviceRepaints blocks until paint has finished, so the paint time measured
            	// below includes the whole frame's logic and drawing.
            	repaint();
        		serviceRepaints();
        	}
            paintTime = System.currentTimeMillis() - frameStart;
            // The wait runs only for a paint time between 0 and 999 ms. A backward clock jump
            // would give a negative time, and the wait loop would then spin until the clock caught
            // up. Worked: a 30 ms paint yields for about 70 ms more; a 150 ms paint does not wait
            // at all.
            if(paintTime < 1000L && paintTime >= 0L)
            {
                // Hold each frame for at least 100 ms.
                while(System.currentTimeMillis() - frameStart < 100L)
                {
	                // Yielding rather than sleeping lets other threads, including the platform's
	                // event thread that delivers key events, run during the wait.
	                Thread.yield();
	            }
            }
            // When one pass took more than 3 s in play, the main menu, the title, character
            // creation or while a confirm text is set, hideNotify and showNotify run back to back
            // to drop keys and force two full redraws. Sub-state 20, the area build, is left
            // alone.
            if(System.currentTimeMillis() - loopStart > 3000L) {
                if (!(screenState == 8 || screenState == 6 || screenState == 5 || Actor.confirmText != null || screenState == 11)) {
                } else {
                    if (subState != 20) {
                        hideNotify();
                        showNotify();
                    }
                }
            }
        }

        // Reached only once screenState is negative; destroyApp(true) ends the MIDlet.
        GloftPANI.instance.destroyApp(true);
    }

    /**
     * One game tick: updates the timing fields, runs the current screenState's logic and drawing,
     * then ages the keys and turns forceRedraw into next frame's redrawNeeded. Any exception from
     * a state is printed and swallowed, so even a failing frame still reaches the key and redraw
     * bookkeeping at the end.
     */
    public final void paint(Graphics d)
    {
        if (!running) return;
        if (isHidden) return;
        // deltaTime is the milliseconds since the previous painted frame, about 100 with the run
        // loop's pacing. Play scales it into World.gameTime, and the fades and transitions add it
        // to subFrame.
        deltaTime = (frameTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameTime;
        frameCount += 1L;

        try
        {
            // Kept in a static field so that clearScreen and other code reading
            // GameScreen.graphics draw into this frame.
            graphics = d;
            d.translate(0, 0);
            screen:
            switch (screenState) {
                // Boot: the first frame only switches to the loading screen, whose stateStep
                // starts at 0.
                case 0: {
                    screenState = 4;
                    break;
                }
                // First-run sound question. Step 0 clears every key so that a press made during
                // loading cannot answer it. Step 1 draws the dialog each frame until
                // Actor.confirmText becomes null; sound is then on only if dialogChoice is 0, and
                // the title screen (5) follows with menu sound 0.
                case 3: {
                    // The splash image is not needed once the question appears.
                    frameImage = null;
                    if (redrawNeeded) {
                        clearScreen(0);
                    }
                    if (stateStep == 0) {
                        for (int k = 0; k < 15; k++) {
                            keyStates[k] = 0;
                            firePressed = false;
                        }
                        stateStep = 1;
                    }
                    if (stateStep == 1) {
                        Ui.drawConfirmDialog(false);
                        graphics.setColor(0);
                        // Blacks out the 16-pixel strip from y 144 to 159 before the soft-key
                        // labels are drawn over it.
                        graphics.setClip(0, 144, 128, 16);
                        graphics.fillRect(0, 144, 128, 16);
                        graphics.setClip(0, 0, 128, 160);
                        Ui.drawSoftkeys();
                        if (Actor.confirmText == null) {
                            GloftPANI.soundEnabled = dialogChoice == 0;
                            stateStep = 0;
                            screenState = 5;
                            forceRedraw = true;
                            GloftPANI.playSound(0, false);
                        }
                    }
                    break;
                }
                // Loading screen: one step per frame.
                case 4: {
                    // A negative step is treated as step 0.
                    if (stateStep < 0) {
                        stateStep = 0;
                    }
                    // Only a reload, not the first start, shows text 320, a figure of 20 percent
                    // per step, and a red (0xFF0000) bar at y 150 whose width is 127 × step / 5,
                    // for example 76 pixels at step 3.
                    if (!isNewGame) {
                        clearScreen(0);
                        if (stateStep <= 5) {
                            font.drawString(graphics, GloftPANI.getText(320), 64, 80, 17, 0);
                        }
                        font.drawString(graphics, new StringBuffer().append("").append(stateStep * 20).append("%").toString(), 64, 96, 17, 0);
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 150, 127 * stateStep / 5, 1);
                    }
                    // One step per frame: 0 resets caches and opens pack "/0", 2 decodes the menu
                    // images and closes that pack, 4 initialises the world from pack "/2", and 5
                    // finishes and picks the next screen. Steps 1 and 3 do almost nothing but
                    // still advance the bar.
                    switch (stateStep) {
                        case 0: {
                            // Promo.getVariant() returning -1 turns off the extra menu entry and
                            // the screens behind it.
                            Promo.init(GloftPANI.instance, GloftPANI.canvas, 128, 160, null);
                            hasExtraOption = Promo.getVariant() != -1;
                            actors = null;
                            imageSets = null;
                            playerSprites = null;
                            imageGrid = null;
                            // On a reload the existing font is kept, so the progress text drawn
                            // above this switch still has a font to use.
                            if (isNewGame) {
                                font = null;
                            }
                            effectSprites = null;
                            Actor.poolSize = 10;
                            imageSets = new SpriteSet[3];
                            playerSprites = new Sprite[2];
                            playerSprites = null;
                            GloftPANI.openPack("/0");
                            if (isNewGame) {
                                byte[] raw;
                                // Entry 0 of the open pack is the splash image. It is drawn
                                // centred (anchor 3 is HCENTER | VCENTER) on redraw frames, and
                                // startTime starts the minimum splash time that step 5 checks.
                                frameImage = Image.createImage(raw = GloftPANI.readEntry(0), 0, raw.length);
                                startTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        case 1: {
                            menuCounter = 0;
                            break;
                        }
                        case 2: {
                            byte[] raw;
                            titleImage = Image.createImage(raw = GloftPANI.readEntry(1), 0, raw.length);
                            byte[] cursorRaw;
                            iconImage = Image.createImage(cursorRaw = GloftPANI.readEntry(2), 0, cursorRaw.length);
                            int variant;
                            // The cursor image comes from entry 3, 5 or 4 for variants 0, 1 and 2.
                            // For any other variant cursorRaw still holds the entry 2 bytes, so
                            // the cursor is decoded from the same data as the icon.
                            if ((variant = Promo.getVariant()) == 0) {
                                cursorRaw = GloftPANI.readEntry(3);
                            } else if (variant == 1) {
                                cursorRaw = GloftPANI.readEntry(5);
                            } else if (variant == 2) {
                                cursorRaw = GloftPANI.readEntry(4);
                            }
                            cursorImage = Image.createImage(cursorRaw, 0, cursorRaw.length);
                            // Pack "/0", opened in step 0, stays open through steps 0 to 2 and is
                            // closed here.
                            GloftPANI.closePack();
                            break;
                        }
                        case 4: {
                            if (isNewGame) {
                                World.init();
                                // World data and pack "/2" are loaded only on the first start; a
                                // reload from play keeps what World already holds.
                                GloftPANI.loadPack("/2", 0);
                                GloftPANI.closePack();
                            }
                            Actor.flags = new byte[2];
                            break;
                        }
                        // On a first start this step repeats: stateStep-- cancels the ++ below
                        // until 4 s have passed since the splash appeared. Then the sound question
                        // opens with dialogChoice 1 preselected, and its stateStep -1 becomes 0
                        // after the ++. A reload plays sound 0 and enters the menu with stateStep
                        // -2, which the ++ turns into the menu's initialisation value -1.
                        case 5: {
                            GloftPANI.finishLoading();
                            // Actor.lineHeight is the font height plus the leading in metrics[0],
                            // read as an unsigned byte.
                            Actor.lineHeight = font.getFontHeight() + (font.metrics[0] & 0xff);
                            if (isNewGame) {
                                if (System.currentTimeMillis() - startTime > 4000L) {
                                    clearScreen(0);
                                    screenState = 3;
                                    Actor.confirmText = GloftPANI.getText(420);
                                    dialogChoice = 1;
                                    stateStep = -1;
                                    break;
                                }
                                stateStep--;
                                break;
                            }
                            GloftPANI.playSound(0, false);
                            screenState = 6;
                            stateStep = -2;
                            forceRedraw = true;
                            break;
                        }
                        default:
                            break;
                    }
                    // The splash is redrawn on white (0xFFFFFF) only on frames that have a full
                    // redraw.
                    if (isNewGame && redrawNeeded) {
                        clearScreen(16777215);
                        graphics.drawImage(frameImage, 64, 80, 3);
                    }
                    stateStep++;
                    break;
                }
                // Title screen. It draws the background, a prompt that blinks every five frames
                // and, while sound is on, a banner that slides in from below. Fire opens the main
                // menu with stateStep -1, so the menu runs its initialisation.
                case 5: {
                    if (stateStep == 0) {
                        stateStep = 1;
                    }
                    titleImage.getHeight();
                    Ui.drawTitleBackground();
                    redrawNeeded = false;
                    Ui.drawSoftkeys();
                    // frameCount % 10 < 5 picks style 0 for five frames and style 1 for the next
                    // five.
                    font.drawString(graphics, GloftPANI.getText(421), 64, 100, 17, frameCount % 10L < 5L ? 0 : 1);
                    font.drawString(graphics, GloftPANI.getText(447), 64, 150, 33, 0);
                    if (GloftPANI.soundEnabled) {
                        // scrollIndex stops at the last SCROLL entry, so the banner's top moves
                        // from y 165 up to 105, stays there for a while, then goes down to 175,
                        // below the 160-pixel screen, and stays hidden.
                        if (scrollIndex < SCROLL.length - 1) {
                            scrollIndex++;
                        }
                        graphics.setColor(4231117);
                        graphics.fillRect(4, 160 + SCROLL[scrollIndex], 120, 53);
                        font.drawString(graphics, GloftPANI.getText(503), 64, 160 + SCROLL[scrollIndex], 17, 0);
                    }
                    // stateStep -1 makes the menu rebuild its entry list on its first frame.
                    if (firePressed) {
                        stateStep = -1;
                        screenState = 6;
                        forceRedraw = true;
                    }
                    break;
                }
                // Main menu.
                case 6: {
                    // While a confirm text is set, the menu only draws the dialog. On fire, choice
                    // 1 forces a full redraw, and choice 0 replaces the text with 443 and switches
                    // to the exit confirm state 16.
                    if (Actor.confirmText != null) {
                        if (redrawNeeded) {
                            Ui.drawMenuFrame(false, true);
                        }
                        Ui.drawConfirmDialog(false);
                        if (firePressed) {
                            if (dialogChoice == 1) {
                                forceRedraw = true;
                                break;
                            }
                            if (dialogChoice == 0) {
                                Actor.confirmText = GloftPANI.getText(443);
                                screenState = 16;
                            }
                        }
                        break;
                    }
                    // Initialisation pass, run when the menu is entered with stateStep -1. It
                    // checks for a save, counts the entries (7, minus one for a missing save and
                    // one for no extra option), fills optionIds and sets stateStep back to 0 for
                    // normal frames.
                    if (stateStep == -1) {
                        previousState = -1;
                        subState = -1;
                        graphics.setColor(0);
                        graphics.setClip(0, 146, 128, 14);
                        graphics.fillRect(0, 146, 128, 14);
                        Ui.drawSoftkeys();
                        // The result decides whether entry 423, whose choice sets
                        // World.continueGame, is listed and preselected. The third argument is
                        // true only while no save buffer is held in memory.
                        if (saveBuffer == null) {
                            hasSaveData = Ui.accessSave(false, true, true);
                        } else {
                            hasSaveData = Ui.accessSave(false, true, false);
                        }
                        stateStep = 7;
                        if (!hasExtraOption) {
                            stateStep--;
                        }
                        if (!hasSaveData) {
                            stateStep--;
                        }
                        Ui.initMenu(stateStep, 0, false);
                        Ui.setSoftkeys(false, true);
                        int count = 0;
                        // Text ids 422 to 430 are filtered. 422 and 427 to 430 are always listed,
                        // 423 only with a save, 424 only with the extra option, and 425 and 426
                        // never. 427 is replaced by 431 while sound is off. With both optional
                        // entries the list is 422, 423, 424, 427, 428, 429, 430.
                        for (int textId = 422; textId <= 430; textId++) {
                            if (hasSaveData && textId == 423 || textId >= 427 || textId == 422 || hasExtraOption && textId == 424) {
                                if (textId == 427 && !GloftPANI.soundEnabled) {
                                    optionIds[count] = 431;
                                } else {
                                    optionIds[count] = textId;
                                }
                                count++;
                            }
                        }
                        // Slots 2, 3 and 5 are menu parameters handed to Ui. Slot 0 is read below
                        // as the highlighted entry, so setting it to 1 preselects the entry after
                        // 422, which is 423 when a save exists.
                        optionSelection[2] = 432;
                        optionSelection[3] = 433;
                        optionSelection[5] = -1;
                        if (hasSaveData) {
                            optionSelection[0] = 1;
                        }
                        stateStep = 0;
                    }
                    Ui.updateMenu(false);
                    if (redrawNeeded) {
                        Ui.drawTitleBackground();
                        graphics.setColor(0);
                        graphics.setClip(0, 146, 128, 14);
                        graphics.fillRect(0, 146, 128, 14);
                        Ui.drawSoftkeys();
                    }
                    Ui.drawMenuFrame(false, true);
                    // Fire, or slot 14 reading negative on the frame after its press, accepts the
                    // highlighted entry.
                    if (firePressed || keyStates[14] < 0) {
                        int choice;
                        // Map the visible entry onto the full option list.
                        if ((choice = optionSelection[0]) > 0) {
                            // Worked: with no save but the extra option, visible entry 1 becomes
                            // choice 2. With neither, visible entry 1 (the sound entry) becomes 2
                            // and then 3. Entry 0 is never shifted.
                            if (!hasSaveData) {
                                choice++;
                            }
                            if (!hasExtraOption && choice > 1) {
                                choice++;
                            }
                        }
                        // Choices: 0 starts a game (through the overwrite confirm 17 when a save
                        // exists), 1 continues it, 2 opens the promo screens, 3 toggles sound in
                        // place, 4 opens help (15), 5 the scrolling text pages (14), and 6 the
                        // exit confirm (16).
                        switch (choice) {
                            case 0:
                                // Starting over clears the condition, the guide record (lastTarget
                                // -2 skips the guide restore in play) and the intro and task
                                // flags.
                                Actor.conditionType = -1;
                                lastTarget = -2;
                                Actor.introShown = false;
                                Actor.taskComplete = false;
                                forcedRefreshFlag = false;
                                menuCounter = 0;
                                if (hasSaveData) {
                                    screenState = 17;
                                    break;
                                }
                                screenState = 7;
                                stateStep = -1;
                                break;
                            case 1:
                                World.continueGame = true;
                                screenState = 7;
                                stateStep = -1;
                                break;
                            case 2:
                                gameMode = 1;
                                Ui.setSoftkeys(true, false);
                                stateStep = 0;
                                subState = 69;
                                screenState = 20;
                                GloftPANI.stopSound();
                                break;
                            case 3: {
                                selectedIndex = 0;
                                GloftPANI.soundEnabled = !GloftPANI.soundEnabled;
                                GloftPANI.stopSound();
                                GloftPANI.playSound(0, false);
                                // slot is the index where the sound entry was stored in optionIds.
                                // With optionSelection[1] = 7, slot = 3 - 0 = 3, which is where
                                // 427 sits when all seven entries are listed. The text stored
                                // there switches between 427 (on) and 431 (off).
                                int slot = 3 - (7 - optionSelection[1]);
                                if (GloftPANI.soundEnabled) {
                                    optionIds[slot] = 427;
                                    break;
                                }
                                optionIds[slot] = 431;
                                GloftPANI.stopSound();
                                break;
                            }
                            case 4:
                                screenState = 15;
                                stateStep = -1;
                                break;
                            case 5:
                                screenState = 14;
                                stateStep = -1;
                                break;
                            case 6:
                                Actor.confirmText = GloftPANI.getText(443);
                                dialogChoice = 0;
                                screenState = 16;
                                forceRedraw = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // When the extra option exists and cursorVisible is set, a 17×7 marker at
                    // (cursorX, cursorY) blinks: the icon image for five frames, then a filled
                    // rectangle in one of two colours picked by blinkPhase.
                    if (cursorVisible && hasExtraOption) {
                        if (frameCount % 10L < 5L) {
                            graphics.drawImage(iconImage, cursorX, cursorY, 0);
                        } else if (blinkPhase) {
                            graphics.setColor(5289184);
                            graphics.fillRect(cursorX, cursorY, 17, 7);
                        } else {
                            graphics.setColor(4231117);
                            graphics.fillRect(cursorX, cursorY, 17, 7);
                        }
                    }
                    // Key sequence 0, #, * enables the debug mode.
                    if (!debugEnabled) {
                        // menuIndex is the slot expected next: after any stray press it is 6 (key
                        // 0), then 12 (#), then 11 (*), and the last one sets debugEnabled. A
                        // matching press leaves the whole screen switch through break screen, so
                        // the reset loop below cannot undo it.
                        if (keyStates[menuIndex] < 0) {
                            switch (menuIndex) {
                                case 6:
                                    menuIndex = 12;
                                    break screen;
                                case 11:
                                    menuIndex = 6;
                                    debugEnabled = true;
                                    break screen;
                                case 12:
                                    menuIndex = 11;
                                    break screen;
                                default:
                                    break screen;
                            }
                        }
                        // Any other fresh press restarts the sequence at slot 6, so after a wrong
                        // key the player has to start again with 0.
                        for (int k = 0; k < keyStates.length; k++) {
                            if (keyStates[k] < 0) {
                                menuIndex = 6;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Game data loading.
                case 7: {
                    // Steps -1 to 8 run one per frame, as in state 4. All of a step's work sits in
                    // one try block, so an exception inside any step is dropped and the next frame
                    // runs the following step. World.drawLoading receives stateStep + 2, together
                    // with 35 when continuing and 9 otherwise.
                    if (redrawNeeded) {
                        clearScreen(0);
                    }
                    try {
                        graphics.setClip(0, 0, 128, 160);
                        if (stateStep == -1) {
                            // Step -1 stops the menu music and redraws the soft keys.
                            GloftPANI.stopSound();
                            Ui.drawSoftkeys();
                        }
                        if (stateStep == 0) {
                            // Step 0 frees the three menu images and sets phase 1, which play's
                            // message view reads to send finished message queues to sub-state 5.
                            titleImage = null;
                            iconImage = null;
                            cursorImage = null;
                            phase = 1;
                            clearScreen(0);
                        }
                        if (stateStep == 1) {
                            // Entries 0 to 4 start at -1, meaning nothing is tracked, and 5 and 6,
                            // the indicator offsets, start at 0.
                            trackedIds = new short[] {-1, -1, -1, -1, -1, 0, 0};
                        }
                        if (stateStep == 2) {
                            World.bufferWidth = 0;
                            playerSprites = new Sprite[20];
                            effectSprites = new Sprite[1];
                            actors = new Actor[20];
                        }
                        if (stateStep == 3) {
                            // Seeds the shared Random from the clock at the start of every game
                            // load.
                            GloftPANI.random = new Random(System.currentTimeMillis());
                        }
                        if (stateStep == 5) {
                            // Step 5 reads entries 1, 2, 3, 5 and 6 of the pack that is currently
                            // open into world and action tables.
                            Actor.initData();
                            World.tileData = GloftPANI.readEntry(1);
                            World.objectData = GloftPANI.readEntry(2);
                            World.zoneData = GloftPANI.readEntry(3);
                            Actor.actionTable = GloftPANI.readEntry(5);
                            GloftPANI.readEntry(6);
                        }
                        if (stateStep == 6) {
                            // Step 6 loads two character sprite sets, entries 7 and 9, into
                            // imageSets[0] and [1], with their frame lists from entries 8 and 10.
                            // It counts, per set, how many frame bytes name each part 0 to 3 and
                            // skips negative bytes: {0, 0, 3, -1} gives counts {2, 0, 0, 1}. Frame
                            // bytes must stay below 4 to fit the four-entry array.
                            animFrames = new byte[2][];
                            animCounts = new byte[2][];
                            for (int entry = 7; entry <= 9; entry += 2) {
                                // Entry 7 gives set 0 and entry 9 gives set 1.
                                int set = (entry - 7) / 2;
                                Ui.loadSpriteSet(entry, imageSets, set, false, false, -1, false);
                                animFrames[set] = GloftPANI.readEntry(entry + 1);
                                animCounts[set] = new byte[4];
                                for (int k = 0; k < animFrames[set].length; k++) {
                                    byte frame;
                                    if ((frame = animFrames[set][k]) >= 0) {
                                        byte[] counts = animCounts[set];
                                        counts[frame] = (byte) (counts[frame] + 1);
                                    }
                                }
                            }
                            Ui.loadSpriteSet(11, imageSets, 2, false, false, -1, false);
                            GloftPANI.closePack();
                            Actor.setActive(false);
                            // actors[0] is the player, created while actors are inactive with look
                            // 7, the value character creation uses for stats[0] = 0.
                            actors[0] = new Actor(7, 0, 0, false, false);
                            GloftPANI.closePack();
                        }
                        if (stateStep == 7) {
                            // Step 7 reads the map from pack "/7". Entry 1 starts with a record
                            // count followed by 90 bytes per record, and entry 3 with a count of
                            // 3-byte links; a count of 12 in entry 1 reads 1080 bytes. Errors
                            // inside are swallowed, so questState is still read from entry 5.
                            World.tileSets = new SpriteSet[40];
                            try {
                                GloftPANI.openPack("/7");
                                GloftPANI.seekEntry(1);
                                int size;
                                GloftPANI.readBytes(World.mapData = new byte[size = GloftPANI.readInt() * 90], 0, size);
                                GloftPANI.seekEntry(3);
                                GloftPANI.readBytes(World.mapLinks = new byte[GloftPANI.readInt() * 3], 0, World.mapLinks.length);
                                World.buildMap();
                            } catch (Exception ignored) {}
                            World.questState = GloftPANI.readEntry(5);
                            GloftPANI.closePack();
                        }
                        if (stateStep == 8) {
                            // Step 8 ends loading: phase goes back to 0, world state is reset, and
                            // the shared interface sprites from pack "/9" are built the first
                            // time; on later games only sheet 2 is reloaded, and only when it is
                            // null. A continued game then enters play in sub-state 20, and a new
                            // one enters character creation.
                            phase = 0;
                            World.resetState();
                            if (spriteSheets != null && uiSprites != null) {
                                if (spriteSheets[2] == null) {
                                    GloftPANI.openPack("/9");
                                    Ui.loadSpriteSet(2, spriteSheets, 2, true, true, 1, false);
                                    GloftPANI.closePack();
                                }
                            } else {
                                spriteSheets = new SpriteSet[6];
                                uiSprites = new Sprite[21];
                                GloftPANI.openPack("/9");
                                Ui.loadSpriteSet(4, spriteSheets, 4, true, true, 1, true);
                                Ui.loadSpriteSet(1, spriteSheets, 1, true, true, 1, false);
                                Ui.loadSpriteSet(2, spriteSheets, 2, true, true, 1, false);
                                GloftPANI.closePack();
                                // Slots 7, 8, 9 and 10 use sheet 4 and the rest sheet 1. In this
                                // class 7 serves as the panel and message bubble, 8 and 9 as
                                // overlays and scroll markers, 11 as the hint, 12 and 20 on the
                                // world map, and 18 is reset when an interaction ends. Anim -1
                                // leaves a sprite with no animation until one is set.
                                uiSprites[7] = new Sprite(spriteSheets[4], 0, 0, null);
                                uiSprites[1] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[17] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[17].anim = -1;
                                uiSprites[11] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[11].anim = -1;
                                uiSprites[18] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[18].anim = -1;
                                uiSprites[19] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[9] = new Sprite(spriteSheets[4], 0, 0, null);
                                uiSprites[10] = new Sprite(spriteSheets[4], 0, 0, null);
                                uiSprites[8] = new Sprite(spriteSheets[4], 64, 80, null);
                                uiSprites[8].setAnim(3);
                                uiSprites[12] = new Sprite(spriteSheets[1], 0, 0, null);
                                uiSprites[20] = new Sprite(spriteSheets[1], 0, 0, null);
                            }
                            if (World.continueGame) {
                                screenState = 8;
                                // Loads the stored game before play starts in sub-state 20, which
                                // builds the area over the next frames.
                                Ui.accessSave(false, false, false);
                                subState = 20;
                                subFrame = 0;
                                pendingState = -1;
                            } else {
                                screenState = 11;
                                // stateStep -2 becomes -1 after the ++ below, the value character
                                // creation treats as its entry step.
                                stateStep = -2;
                            }
                        }
                    } catch (Exception exception) {}
                    // At stateStep -2, when character creation has just been chosen, the bar is
                    // not drawn.
                    if (stateStep > -2) {
                        if (World.continueGame) {
                            World.drawLoading(graphics, stateStep + 2, 35);
                        } else {
                            World.drawLoading(graphics, stateStep + 2, 9);
                        }
                    }
                    stateStep++;
                    break;
                }
                // In game.
                case 8: {
                    // Play runs in three parts each frame: world simulation and quest scripting
                    // (sub-states 0 and 5), the logic of the current sub-state, then camera, map
                    // drawing, per-sub-state overlays and the HUD, ending with the pendingState
                    // switch.
                    Sprite playerSprite = playerSprites[0];
                    Actor player = actors[0];
                    // In debug mode unlock flags 0, 2 and 3 are forced on. Slot 12 (#) toggles
                    // boosted values: on sets every actor's stats[9] to 100, and the player's
                    // stats[14] to 100 and stats[24] (the value prices are checked against) to
                    // 99999; off zeroes them. In free play slot 12 turns negative only on release,
                    // so the toggle fires when # is let go.
                    if (debugEnabled) {
                        Actor.unlocked[2] = 1;
                        Actor.unlocked[0] = 1;
                        Actor.unlocked[3] = 1;
                        if (keyStates[12] < 0) {
                            if (cheatToggle = !cheatToggle) {
                                for (int k = 0; k < actors.length; k++) {
                                    if (actors[k] != null) {
                                        actors[k].stats[9] = 100;
                                    }
                                }
                                actors[0].stats[14] = 100;
                                actors[0].stats[24] = 99999;
                            } else {
                                for (int k = 0; k < actors.length; k++) {
                                    if (actors[k] != null) {
                                        actors[k].stats[9] = 0;
                                    }
                                }
                                actors[0].stats[14] = 0;
                                actors[0].stats[24] = 0;
                            }
                            World.drawStatusBar(graphics, true);
                        }
                    }
                    // Only free play (0) and the item-animation wait (5) advance the clock and the
                    // actors.
                    if (subState == 0 || subState == 5) {
                        // questState[1] == -1 marks the first play frame after character creation:
                        // music 1 starts, the flag is cleared, and if the creation summary set
                        // pendingTeleport the game is stored at once through Ui.accessSave(true,
                        // …).
                        if (World.questState[1] == -1) {
                            GloftPANI.stopSound();
                            GloftPANI.playSound(1, false);
                            World.questState[1] = 0;
                            if (pendingTeleport) {
                                nextMode = 1;
                                Ui.accessSave(true, false, false);
                                pendingTeleport = false;
                            }
                        }
                        // Game time grows by real frame time scaled by World.timeScale in percent:
                        // a 100 ms frame adds 100 at scale 100 and 600 at scale 600. During
                        // sub-state 5 it is capped at World.wakeTime.
                        World.gameTime += deltaTime * World.timeScale / 100L;
                        if (subState == 5 && World.gameTime > World.wakeTime) {
                            World.gameTime = World.wakeTime;
                        }
                        player.update();
                        Actor.updateAll(false);
                        // Quest scripting per map.
                        if (mapMode == 2) {
                            // On map 2, every step except 5, 6, 24, 30, 41 and 42 goes through the
                            // chain below; those six keep the partner placed and aim the guide at
                            // the partner.
                            if (World.questState[0] != 5 && World.questState[0] != 6 && World.questState[0] != 24 && World.questState[0] != 30 && World.questState[0] != 41
                                    && World.questState[0] != 42) {
                                if (World.questState[0] == 8) {
                                    Actor.placeActor(Actor.vendorId, 3, false);
                                    Actor.showActor(Actor.vendorId, 3);
                                } else if (World.questState[0] == 9) {
                                    World.objects[actors[World.findActor(Actor.vendorId)].info[14] & 0xff][8] = 2;
                                    actors[World.findActor(Actor.vendorId)].setAction(52, 1, -1);
                                    if (Actor.messageQueue.size() == 0) {
                                        World.questState[0] = 10;
                                        actionsEnabled = false;
                                    }
                                } else if (World.questState[0] == 10) {
                                    // Step 10 waits until the vendor's sprite is back on animation
                                    // 0, then queues the conversation, re-enables actions, aims
                                    // the guide at 11, sets timer 13 to 720, makes map 1 the
                                    // target and moves to step 12.
                                    if (playerSprites[World.findActor(Actor.vendorId)].anim == 0) {
                                        Actor.queueMessage(607, Actor.vendorId);
                                        Actor.queueMessage(608, Actor.vendorId);
                                        Actor.queueMessage(609, Actor.partnerId);
                                        Actor.queueMessage(610, Actor.vendorId);
                                        Actor.queueMessage(611, Actor.partnerId);
                                        Actor.showMessage(GloftPANI.getText(606), Actor.guideId);
                                        actionsEnabled = true;
                                        Ui.setGuideTarget(11, 0, 0, false);
                                        World.bonusAvailable = false;
                                        Actor.timers[13] = 720L;
                                        menuMode = 2;
                                        Actor.targetMap = 1;
                                        World.questState[0] = 12;
                                    }
                                } else if (World.questState[0] == 16) {
                                    Actor.placeActor(Actor.partnerId, 0, false);
                                    Actor.showActor(Actor.partnerId, 0);
                                    if (lastTarget != 5) {
                                        Ui.setGuideTarget(5, 0, 0, false);
                                    }
                                } else if (World.questState[0] == 19 || World.questState[0] == 20 || World.questState[0] == 33) {
                                    Actor.placeActor(Actor.partnerId, 0, false);
                                    Actor.showActor(Actor.partnerId, 0);
                                    if (lastTarget != 18 && (World.questState[0] == 19 || World.questState[0] == 33)) {
                                        Ui.setGuideTarget(18, 0, 0, false);
                                    }
                                }
                            } else {
                                Actor.placeActor(Actor.partnerId, 0, false);
                                Actor.showActor(Actor.partnerId, 0);
                                if (lastTarget != Actor.partnerId || !forcedRefreshFlag) {
                                    Ui.setGuideTarget(Actor.partnerId, 0, 0, true);
                                }
                            }
                            // Steps 7 and 8 also keep the partner on map 2, on top of the vendor
                            // placement done for step 8.
                            if (World.questState[0] == 7 || World.questState[0] == 8) {
                                Actor.placeActor(Actor.partnerId, 0, false);
                                Actor.showActor(Actor.partnerId, 0);
                            }
                        }
                        if (mapMode == 1) {
                            // On map 1, steps 12 to 14 and 21 to 23 keep the friend, vendor and
                            // partner at spots 1, 2 and 0. Steps 12 and 21 start guide action 5
                            // and aim the guide at the guide character.
                            if (World.questState[0] >= 12 && World.questState[0] <= 14) {
                                Actor.placeActor(Actor.friendId, 1, false);
                                Actor.showActor(Actor.friendId, 1);
                                Actor.placeActor(Actor.vendorId, 2, false);
                                Actor.showActor(Actor.vendorId, 2);
                                Actor.placeActor(Actor.partnerId, 0, false);
                                Actor.showActor(Actor.partnerId, 0);
                                if (World.questState[0] == 12 && (lastTarget != Actor.guideId || !forcedRefreshFlag)) {
                                    actors[World.findActor(Actor.guideId)].setAction(5, 0, -1);
                                    Ui.setGuideTarget(Actor.guideId, 0, 0, true);
                                }
                                // When the talk at step 14 is done, the result depends on
                                // stats[16] of the actor with id 0: 40 or more gives step 15, map
                                // 0 as the target and unlock flag 0; less gives step 16 with map 2
                                // as the target.
                                if (World.questState[0] == 14 && Actor.taskComplete) {
                                    Actor.taskComplete = false;
                                    Actor.queueMessage(606, Actor.friendId);
                                    Actor.queueMessage(607, Actor.vendorId);
                                    Actor.queueMessage(608, Actor.vendorId);
                                    Actor.queueMessage(609, Actor.friendId);
                                    Actor.queueMessage(610, Actor.friendId);
                                    Actor.queueMessage(611, Actor.partnerId);
                                    Actor.queueMessage(612, Actor.partnerId);
                                    Ui.setGuideTarget(11, 0, 0, false);
                                    if (actors[World.findActor(0)].stats[16] >= 40) {
                                        Actor.queueMessage(614, Actor.partnerId);
                                        Actor.queueMessage(615, Actor.partnerId);
                                        Actor.queueMessage(616, -1);
                                        Actor.showMessage(GloftPANI.getText(615), Actor.partnerId);
                                        World.questState[0] = 15;
                                        menuMode = 2;
                                        Actor.targetMap = 0;
                                        Actor.unlocked[0] = 1;
                                    } else {
                                        Actor.queueMessage(613, -1);
                                        Actor.showMessage(GloftPANI.getText(613), -1);
                                        World.questState[0] = 16;
                                        menuMode = 2;
                                        Actor.targetMap = 2;
                                    }
                                }
                            }
                            if (World.questState[0] >= 21 && World.questState[0] <= 23) {
                                Actor.placeActor(Actor.friendId, 1, false);
                                Actor.showActor(Actor.friendId, 1);
                                Actor.placeActor(Actor.vendorId, 2, false);
                                Actor.showActor(Actor.vendorId, 2);
                                Actor.placeActor(Actor.partnerId, 0, false);
                                Actor.showActor(Actor.partnerId, 0);
                                if (World.questState[0] == 21 && (lastTarget != Actor.guideId || !forcedRefreshFlag)) {
                                    actors[World.findActor(Actor.guideId)].setAction(5, 0, -1);
                                    Ui.setGuideTarget(Actor.guideId, 0, 0, true);
                                }
                                // After step 23 is done, step 24 sends the player to map 2, the
                                // guide aims at 11, and the conversation is queued.
                                if (World.questState[0] == 23 && Actor.taskComplete) {
                                    Actor.taskComplete = false;
                                    World.questState[0] = 24;
                                    Actor.queueMessage(604, Actor.vendorId);
                                    Actor.queueMessage(605, Actor.friendId);
                                    Actor.queueMessage(606, -1);
                                    Actor.showMessage(GloftPANI.getText(606), -1);
                                    Ui.setGuideTarget(11, 0, 0, false);
                                    menuMode = 3;
                                    Actor.targetMap = 2;
                                }
                            }
                            // Step 29 on map 1 points the guide at the guide character, and step
                            // 40 at target 2.
                            if (World.questState[0] == 29 && (lastTarget != Actor.guideId || !forcedRefreshFlag)) {
                                Ui.setGuideTarget(Actor.guideId, 0, 0, true);
                            }
                            if (World.questState[0] == 40 && lastTarget != 2) {
                                Ui.setGuideTarget(2, 0, 0, false);
                            }
                        }
                        // taskComplete is raised in sub-states 3, 4 and 16 when a companion
                        // reaches a threshold. It is cleared where it is used, so each completion
                        // advances the step once; here step 6 becomes 7.
                        if (mapMode == 2 && World.questState[0] == 6 && Actor.taskComplete) {
                            Actor.taskComplete = false;
                            World.questState[0] = 7;
                            Actor.queueMessage(602, Actor.partnerId);
                            Actor.showMessage(GloftPANI.getText(144), -1);
                            Ui.setGuideTarget(Actor.bankerId, 0, 0, true);
                        }
                        if (mapMode == 0) {
                            // On map 0 the vendor takes spot 5 with action 18 during steps 15, 17
                            // and 18, and the coach spot 1 during steps 25 to 30.
                            if (World.questState[0] == 15 || World.questState[0] == 17 || World.questState[0] == 18) {
                                actors[World.findActor(Actor.vendorId)].setAction(18, 0, -1);
                                Actor.placeActor(Actor.vendorId, 5, false);
                                Actor.showActor(Actor.vendorId, 5);
                            }
                            if (World.questState[0] >= 25 && World.questState[0] <= 30) {
                                Actor.placeActor(Actor.coachId, 1, false);
                                Actor.showActor(Actor.coachId, 1);
                            }
                            if (World.questState[0] == 15 && lastTarget != 29) {
                                Ui.setGuideTarget(29, 0, 0, false);
                            }
                            if (World.questState[0] == 25 && (lastTarget != Actor.coachId || !forcedRefreshFlag)) {
                                Ui.setGuideTarget(Actor.coachId, 0, 0, true);
                            }
                            // Finishing step 29 with the coach sends the player to map 2 at step
                            // 30.
                            if (World.questState[0] == 29 && Actor.taskComplete) {
                                Actor.taskComplete = false;
                                World.questState[0] = 30;
                                Actor.queueMessage(613, Actor.coachId);
                                Actor.showNotice(GloftPANI.getText(613), Actor.coachId, false);
                                Ui.setGuideTarget(11, 0, 0, false);
                                menuMode = 3;
                                Actor.targetMap = 2;
                            }
                            if (World.questState[0] == 31 && lastTarget != 29) {
                                Ui.setGuideTarget(29, 0, 0, false);
                            }
                            if ((World.questState[0] == 34 || World.questState[0] == 43) && (lastTarget != Actor.friendId || !forcedRefreshFlag)) {
                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                            }
                            // Step 35 places the vendor and moves to 36, which waits for the
                            // message queue to empty before it moves to 37.
                            if (World.questState[0] == 35) {
                                Actor.placeActor(Actor.vendorId, 0, false);
                                Actor.showActor(Actor.vendorId, 0);
                                Actor.queueMessage(601, Actor.vendorId);
                                Ui.setGuideTarget(Actor.vendorId, 0, 0, true);
                                World.questState[0] = 36;
                            }
                            if (World.questState[0] == 37) {
                                Actor.placeActor(Actor.vendorId, 0, false);
                                Actor.showActor(Actor.vendorId, 0);
                            }
                            if (World.questState[0] == 36 && Actor.messageQueue.size() == 0) {
                                World.questState[0] = 37;
                                Actor.queueMessage(602, Actor.friendId);
                                Ui.setGuideTarget(Actor.vendorId, 0, 0, true);
                            }
                            // Step 38 places vendor and coach, jumps straight to step 40 and makes
                            // map 1 the target.
                            if (World.questState[0] == 38) {
                                Actor.placeActor(Actor.vendorId, 6, false);
                                Actor.showActor(Actor.vendorId, 6);
                                Actor.placeActor(Actor.coachId, 1, false);
                                Actor.showActor(Actor.coachId, 1);
                                World.questState[0] = 40;
                                Actor.queueMessage(607, Actor.coachId);
                                Actor.queueMessage(608, Actor.partnerId);
                                Actor.showNotice(GloftPANI.getText(608), Actor.partnerId, false);
                                Ui.setGuideTarget(11, 0, 0, false);
                                menuMode = 4;
                                Actor.targetMap = 1;
                            }
                        }
                        if (mapMode == 3) {
                            if (World.questState[0] == 32 && lastTarget != 12) {
                                Ui.setGuideTarget(12, 0, 0, false);
                            }
                            if (World.questState[0] == 33 && lastTarget != 20) {
                                Ui.setGuideTarget(20, 0, 0, false);
                            }
                        }
                        // Steps 44 and 45 on map 0 open the final choice (sub-state 92), which
                        // starts with stateStep -1.
                        if (mapMode == 0 && (World.questState[0] == 44 || World.questState[0] == 45)) {
                            stateStep = -1;
                            subState = 92;
                            redrawNeeded = true;
                        }
                        // While Actor.guideRestored is false the guide is restored once. On the
                        // wrong map it points at 11, or at 20 when the player is on map 3 heading
                        // for map 2. On the right map lastTarget is used again with the stored
                        // forcedRefreshFlag. lastTarget -2, set when a game starts, skips this.
                        if (!Actor.guideRestored && lastTarget != -2 && World.questState[0] != 33) {
                            if (mapMode != Actor.targetMap) {
                                if (mapMode == 3 && Actor.targetMap == 2) {
                                    if (lastTarget != 20) {
                                        Ui.setGuideTarget(20, 0, 0, false);
                                    }
                                } else {
                                    Ui.setGuideTarget(11, 0, 0, false);
                                }
                            } else {
                                Ui.setGuideTarget(lastTarget, 0, 0, forcedRefreshFlag);
                            }
                            Actor.guideRestored = true;
                        }
                        // Steps 44 and 45 clear the guide target by passing -1.
                        if (World.questState[0] == 44 || World.questState[0] == 45) {
                            Ui.setGuideTarget(-1, 0, 0, false);
                        }
                    }
                    switch (subState) {
                        case 0: {
                            if (!inNoticeMode) {
                                Actor.timers[17] = 1L;
                            }
                            Actor.idleTime += deltaTime;
                            // Movement reads held counts (> 0), because in free play updateKeys
                            // keeps slots below 13 positive while they are held.
                            boolean left = keyStates[3] > 0;
                            boolean right = keyStates[4] > 0;
                            boolean up = keyStates[1] > 0;
                            boolean down = keyStates[2] > 0;
                            // Diagonal input, two arrows or key 3, 1, 9 or 7, moves along one
                            // world axis by 721. A single arrow moves both axes by 512 (left or
                            // right) or 768 (up or down). The third argument is 3 for upward and 2
                            // for downward moves; the last is the facing, which up and down leave
                            // unchanged.
                            if ((up && right || keyStates[8] > 0) && actionsEnabled) {
                                player.move(0, -721, 3, 0);
                            } else if ((up && left || keyStates[7] > 0) && actionsEnabled) {
                                player.move(-721, 0, 3, 1);
                            } else if ((down && right || keyStates[10] > 0) && actionsEnabled) {
                                player.move(721, 0, 2, 0);
                            } else if ((down && left || keyStates[9] > 0) && actionsEnabled) {
                                player.move(0, 721, 2, 1);
                            } else if (right && actionsEnabled) {
                                player.move(512, -512, 2, 0);
                            } else if (left && actionsEnabled) {
                                player.move(-512, 512, 2, 1);
                            } else if (up && actionsEnabled) {
                                player.move(-768, -768, 3, playerSprite.facing);
                            } else if (down && actionsEnabled) {
                                player.move(768, 768, 2, playerSprite.facing);
                            }
                            // Fire acts on what is selected, checked in the order actor, object,
                            // exit. queuePos is reset so that a new command sequence starts.
                            if (firePressed && actionsEnabled) {
                                queuePos = 0;
                                if (World.selectedActor >= 0) {
                                    Actor target;
                                    // info[7] == -1 means the target has no stored facing, so it
                                    // takes its sprite's current facing.
                                    if ((target = actors[World.selectedActor]).info[7] == -1) {
                                        target.info[7] = (byte) playerSprites[target.info[5]].facing;
                                    }
                                    int character = World.getCharacterId(target.info[13]);
                                    Actor.handled = true;
                                    // Each matched quest step leaves this labelled block with
                                    // Actor.handled still true. Falling off the end sets it false,
                                    // and then the normal actor menu opens instead.
                                    interaction: {
                                        // For targets that are not story characters (-1), info[2]
                                        // values 57 and 53 count as handled and open no menu.
                                        if (character == -1) {
                                            if (target.info[2] == 57 || target.info[2] == 53) {
                                                break interaction;
                                            }
                                        } else if (character == Actor.guideId) {
                                            // questState[1] == 1 comes first: the guide's first
                                            // talk resets both quest fields to 0.
                                            if (World.questState[1] == 1) {
                                                Ui.setGuideTarget(Actor.guideId, 0, 0, true);
                                                Actor.queueMessage(602, -1);
                                                Actor.queueMessage(603, -1);
                                                Actor.showMessage(GloftPANI.getText(603), -1);
                                                World.questState[0] = 0;
                                                World.questState[1] = 0;
                                                break interaction;
                                            }
                                            // Step 3 unlocks flags 2 and 3, makes map 2 the target
                                            // and moves to step 5.
                                            if (World.questState[0] == 3) {
                                                Ui.setGuideTarget(11, 0, 0, false);
                                                Actor.queueMessage(608, Actor.guideId);
                                                Actor.unlocked[2] = 1;
                                                Actor.unlocked[3] = 1;
                                                menuMode = 1;
                                                Actor.targetMap = 2;
                                                World.questState[0] = 5;
                                                break interaction;
                                            }
                                            if (World.questState[0] == 12) {
                                                World.questState[0] = 13;
                                                Actor.queueMessage(600, Actor.guideId);
                                                Actor.showNotice(GloftPANI.getText(600), Actor.guideId, false);
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 21) {
                                                World.questState[0] = 22;
                                                Actor.queueMessage(601, Actor.guideId);
                                                Actor.showNotice(GloftPANI.getText(601), Actor.guideId, false);
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                break interaction;
                                            }
                                        } else if (character == Actor.partnerId) {
                                            if (World.questState[0] == 5) {
                                                World.questState[0] = 6;
                                                Actor.queueMessage(600, Actor.partnerId);
                                                Actor.queueMessage(601, -1);
                                                Actor.showMessage(GloftPANI.getText(601), -1);
                                                Ui.setGuideTarget(Actor.partnerId, 0, 0, true);
                                                break interaction;
                                            }
                                            // Step 20 needs stats[16] of 40 or more on the actor
                                            // with id 0 to reach 21. Otherwise the partner repeats
                                            // message 619 and the step stays at 20.
                                            if (World.questState[0] == 20) {
                                                if (actors[World.findActor(0)].stats[16] >= 40) {
                                                    World.questState[0] = 21;
                                                    Actor.queueMessage(616, Actor.partnerId);
                                                    Actor.queueMessage(617, Actor.partnerId);
                                                    Actor.queueMessage(618, -1);
                                                    Actor.queueMessage(600, -1);
                                                    Actor.showMessage(GloftPANI.getText(600), Actor.guideId);
                                                    menuMode = 3;
                                                    Actor.targetMap = 1;
                                                    Ui.setGuideTarget(11, 0, 0, true);
                                                    break interaction;
                                                }
                                                Ui.setGuideTarget(Actor.partnerId, 0, 0, true);
                                                Actor.queueMessage(619, Actor.partnerId);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 24) {
                                                Actor.queueMessage(607, Actor.partnerId);
                                                Actor.showNotice(GloftPANI.getText(607), Actor.partnerId, false);
                                                Ui.setGuideTarget(11, 0, 0, false);
                                                World.questState[0] = 25;
                                                menuMode = 3;
                                                Actor.targetMap = 0;
                                                break interaction;
                                            }
                                            if (World.questState[0] == 30) {
                                                Actor.queueMessage(614, Actor.partnerId);
                                                Actor.showNotice(GloftPANI.getText(614), Actor.partnerId, false);
                                                World.questState[0] = 31;
                                                Ui.setGuideTarget(11, 0, 0, false);
                                                menuMode = 3;
                                                Actor.targetMap = 0;
                                                break interaction;
                                            }
                                            // Step 41 jumps to 43 and sets the guide twice; the
                                            // second call, aiming at 11, is the one made last.
                                            if (World.questState[0] == 41) {
                                                Actor.queueMessage(609, Actor.partnerId);
                                                Actor.queueMessage(611, Actor.partnerId);
                                                Actor.queueMessage(612, 0);
                                                Actor.queueMessage(610, -1);
                                                Actor.showNotice(GloftPANI.getText(611), Actor.partnerId, false);
                                                World.questState[0] = 43;
                                                Ui.setGuideTarget(Actor.partnerId, 0, 0, true);
                                                Ui.setGuideTarget(11, 0, 0, false);
                                                menuMode = 5;
                                                Actor.targetMap = 0;
                                                break interaction;
                                            }
                                        } else if (character == Actor.bankerId) {
                                            // Step 7 with the banker moves to 8 and places the
                                            // vendor on map 2 at spot 3.
                                            if (World.questState[0] == 7) {
                                                World.questState[0] = 8;
                                                Actor.queueMessage(603, Actor.bankerId);
                                                Ui.setGuideTarget(5, 0, 0, false);
                                                Actor.placeActor(Actor.vendorId, 3, false);
                                                Actor.showActor(Actor.vendorId, 3);
                                                break interaction;
                                            }
                                            // Outside step 7, the banker pays 400 into stats[24]
                                            // while World.bonusAvailable is set and the quest is
                                            // at step 11 or later; the flag is cleared, so it pays
                                            // once.
                                            if (World.bonusAvailable && World.questState[0] >= 11) {
                                                Actor.queueMessage(494, Actor.bankerId);
                                                actors[0].stats[24] += 400;
                                                World.bonusAvailable = false;
                                                break interaction;
                                            }
                                        } else if (character == Actor.vendorId) {
                                            if (World.questState[0] == 17) {
                                                Actor.queueMessage(618, Actor.vendorId);
                                                Actor.queueMessage(619, Actor.vendorId);
                                                Ui.setGuideTarget(Actor.vendorId, 0, 0, true);
                                                World.questState[0] = 18;
                                                break interaction;
                                            }
                                            // At step 18 the vendor takes 500 from stats[24] when
                                            // at least 500 is there, so 650 leaves 150. With less,
                                            // the next check repeats message 619 and the step
                                            // stays 18.
                                            if (World.questState[0] == 18 && actors[0].stats[24] >= 500) {
                                                Actor.queueMessage(620, Actor.vendorId);
                                                Actor.queueMessage(621, -1);
                                                Actor.showMessage(GloftPANI.getText(621), -1);
                                                actors[0].stats[24] -= 500;
                                                World.questState[0] = 19;
                                                menuMode = 3;
                                                Actor.targetMap = 2;
                                                Ui.setGuideTarget(11, 0, 0, false);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 18) {
                                                Actor.queueMessage(619, Actor.vendorId);
                                                Actor.showMessage(GloftPANI.getText(619), -1);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 22) {
                                                World.questState[0] = 23;
                                                Actor.queueMessage(608, Actor.vendorId);
                                                Actor.queueMessage(609, Actor.vendorId);
                                                Ui.setGuideTarget(Actor.vendorId, 0, 0, true);
                                                break interaction;
                                            }
                                        } else if (character == Actor.friendId) {
                                            if (World.questState[0] == 13) {
                                                Actor.queueMessage(601, Actor.friendId);
                                                Actor.queueMessage(602, Actor.friendId);
                                                Actor.queueMessage(603, Actor.friendId);
                                                Actor.queueMessage(605, Actor.friendId);
                                                Actor.queueMessage(604, -1);
                                                Actor.showMessage(GloftPANI.getText(604), -1);
                                                World.questState[0] = 14;
                                                break interaction;
                                            }
                                            if (World.questState[0] == 22) {
                                                Actor.queueMessage(602, Actor.friendId);
                                                Actor.queueMessage(603, -1);
                                                Actor.showMessage(GloftPANI.getText(603), -1);
                                                World.questState[0] = 23;
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                break interaction;
                                            }
                                            // Steps 26 and 27 with the friend start action 6 on
                                            // coach and friend, then stop it, moving through 27 to
                                            // 28.
                                            if (World.questState[0] == 26) {
                                                World.questState[0] = 27;
                                                Actor.queueMessage(609, Actor.friendId);
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                actors[World.findActor(Actor.coachId)].setAction(6, 0, -1);
                                                actors[World.findActor(Actor.friendId)].setAction(6, 1, -1);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 27) {
                                                World.questState[0] = 28;
                                                Ui.setGuideTarget(Actor.coachId, 0, 0, true);
                                                actors[World.findActor(Actor.coachId)].setAction(0, 0, -1);
                                                actors[World.findActor(Actor.friendId)].setAction(0, 0, -1);
                                                Actor.queueMessage(610, Actor.friendId);
                                                Actor.showNotice(GloftPANI.getText(610), Actor.friendId, false);
                                                break interaction;
                                            }
                                            if (World.questState[0] == 34) {
                                                World.questState[0] = 35;
                                                Actor.queueMessage(600, Actor.friendId);
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                break interaction;
                                            }
                                            // Step 43 queues the closing conversation and moves to
                                            // 44, which on map 0 opens the final choice.
                                            if (World.questState[0] == 43) {
                                                World.questState[0] = 44;
                                                Actor.queueMessage(600, Actor.friendId);
                                                Actor.queueMessage(601, Actor.friendId);
                                                Actor.queueMessage(602, 0);
                                                Actor.queueMessage(603, Actor.friendId);
                                                Actor.queueMessage(604, Actor.friendId);
                                                Actor.queueMessage(605, Actor.friendId);
                                                Actor.queueMessage(606, Actor.friendId);
                                                Actor.queueMessage(607, 0);
                                                Actor.queueMessage(608, -1);
                                                Actor.showMessage(GloftPANI.getText(608), -1);
                                                showHud = true;
                                                break interaction;
                                            }
                                        } else if (character == Actor.coachId) {
                                            if (World.questState[0] == 25) {
                                                World.questState[0] = 26;
                                                Actor.queueMessage(608, Actor.coachId);
                                                Actor.showMessage(GloftPANI.getText(608), -1);
                                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                                break interaction;
                                            }
                                            // Steps 26 and 27 queue message 608 without leaving
                                            // the block, so the code reaches the end, sets handled
                                            // false and the actor menu opens as well.
                                            if (World.questState[0] == 26 || World.questState[0] == 27) {
                                                Actor.queueMessage(608, Actor.coachId);
                                            }
                                            if (World.questState[0] == 28) {
                                                World.questState[0] = 29;
                                                Actor.queueMessage(611, Actor.coachId);
                                                Actor.queueMessage(612, -1);
                                                Ui.setGuideTarget(Actor.coachId, 0, 0, true);
                                                break interaction;
                                            }
                                            // Step 33 adds message 606 only while the coach's
                                            // stats[9] is 55 or less.
                                            if (World.questState[0] == 33) {
                                                World.questState[0] = 34;
                                                Actor.queueMessage(605, Actor.coachId);
                                                if (actors[World.findActor(Actor.coachId)].stats[9] <= 55) {
                                                    Actor.queueMessage(606, Actor.coachId);
                                                }
                                                Ui.setGuideTarget(Actor.coachId, 0, 0, true);
                                                break interaction;
                                            }
                                        }
                                        Actor.handled = false;
                                    }
                                    // An unhandled target gets the actor menu; a handled one is
                                    // deselected.
                                    if (!Actor.handled) {
                                        World.openActorMenu(graphics, true);
                                    } else if (Actor.handled) {
                                        World.selectedActor = -1;
                                    }
                                } else if (World.selectedObject >= 0) {
                                    // A selected object opens menu 3. A selected exit saves and
                                    // opens the world map (state 9), with fromState recording the
                                    // map being left.
                                    World.openMenu(graphics, 3);
                                } else if (World.selectedExit >= 0) {
                                    stateStep = -1;
                                    fromState = mapMode;
                                    screenState = 9;
                                    nextMode = 1;
                                    Ui.accessSave(true, false, false);
                                    // This break leaves sub-state 0 at once, so the pause and info
                                    // checks below are skipped on this frame.
                                    break;
                                }
                            }
                            // Free play continues unless actions are enabled, fire was not
                            // pressed, and either slot 14 was pressed or event flag 0x100 is set
                            // with at least 1500 game ms since Actor.lastEventTime; that opens
                            // info page 24 in state 10 and clears the flag. Slots 13 and 14 are
                            // negated on their first aging even in free play, so < 0 means a fresh
                            // press.
                            if (keyStates[14] >= 0 && ((Actor.eventFlags & 0x100) != 256 || World.gameTime - Actor.lastEventTime < 1500L) || !actionsEnabled || firePressed) {
                                // Slot 13 or a full redraw (for example after showNotify) opens
                                // the pause menu 32. stateStep -2 after a redraw and -1 otherwise
                                // are both below 0, so the menu initialises.
                                if ((keyStates[13] < 0 || redrawNeeded) && actionsEnabled) {
                                    subState = 32;
                                    if (redrawNeeded) {
                                        stateStep = -2;
                                    } else {
                                        stateStep = -1;
                                    }
                                }
                                // idleTime counts ms since it was last reset. Under 6 s the sprite
                                // is set to the rest animation of its parity (odd gives 1, even
                                // gives 0); after that it returns to 0 only when the current
                                // animation has finished.
                                if (Actor.idleTime > 0L) {
                                    if (Actor.idleTime < 6000L) {
                                        if ((playerSprite.anim & 1) == 1) {
                                            playerSprite.setAnim(1);
                                        } else {
                                            playerSprite.setAnim(0);
                                        }
                                    } else if (playerSprite.isAnimDone()) {
                                        playerSprite.setAnim(0);
                                    }
                                }
                                // Re-centres the camera when the player leaves the visible area
                                // and no sub-state switch is pending.
                                if (pendingState == -1 && !World.isOnScreen(player.position[0], player.position[1]) && actionsEnabled) {
                                    World.centerOn(player.position[0], player.position[1]);
                                }
                                // Messages queued during free play open the message view (17) once
                                // the camera has stopped scrolling; menuCounter > 0 skips the
                                // first frame of the sub-state.
                                if (menuCounter > 0 && !World.scrolling && Actor.messageQueue.size() > 0) {
                                    pendingState = 17;
                                }
                                break;
                            }
                            // Entering the info pages stops the sound and starts at page 0 of
                            // sub-state 24.
                            GloftPANI.stopSound();
                            screenState = 10;
                            subState = 24;
                            forceRedraw = true;
                            pageIndex = 0;
                            Actor.eventFlags &= ~0x100;
                            menuCounter = 0;
                            break;
                        }
                        case 2: {
                            // Sub-state 2 uses the item at lastSlot of World.menuItems. If the
                            // value applyEffects returns with its last argument true exceeds
                            // stats[24], play returns to 0; otherwise World.useItem runs. end is
                            // start plus duration × 1000 game ms, so duration 5 gives 5000.
                            if (menuCounter == 0) {
                                World.refresh(graphics, false, true);
                            }
                            int item = World.getItemField(World.menuItems[lastSlot], 5);
                            int price = World.itemPrices[World.getItemInfo(item, -1)];
                            if (World.applyEffects(actors[0], World.itemEffects, price + 5, false, true) > player.stats[24]) {
                                pendingState = 0;
                                break;
                            }
                            int entry;
                            int kind;
                            int info = World.getItemInfo(kind = World.getItemField(entry = World.menuItems[lastSlot], 5), -1);
                            selectedSlot = kind;
                            int duration = World.getItemInfo(kind, 3);
                            long start;
                            long end = (start = World.cooldownStart[info]) + duration * 60L * 1000L / 60L;
                            if (start != 0L && World.gameTime < end) {
                                World.useItem(entry);
                                break;
                            }
                            World.useItem(entry);
                            break;
                        }
                        case 3:
                        case 4:
                        case 16:
                            // Sub-states 3, 4 and 16 run the shop or action menu. Each frame they
                            // check whether the current step's companion has reached its stats[9]
                            // threshold (35, 35, 75, 55 or 75, depending on step and map). If so
                            // the task is marked complete and play returns to 0, where the map
                            // script reacts; at step 23 on map 1 the friend needs 75.
                            if (World.questState[0] == 6 && mapMode == 2) {
                                if (actors[World.findActor(Actor.partnerId)].stats[9] >= 35) {
                                    Actor.taskComplete = true;
                                    Actor.handled = true;
                                    subState = 0;
                                }
                            } else if (World.questState[0] == 14 && mapMode == 1) {
                                if (actors[World.findActor(Actor.friendId)].stats[9] >= 35) {
                                    Actor.taskComplete = true;
                                    Actor.handled = true;
                                    subState = 0;
                                }
                            } else if (World.questState[0] == 23 && mapMode == 1) {
                                if (actors[World.findActor(Actor.friendId)].stats[9] >= 75) {
                                    Actor.taskComplete = true;
                                    Actor.handled = true;
                                    subState = 0;
                                }
                            } else if (World.questState[0] == 29 && mapMode == 0) {
                                if (actors[World.findActor(Actor.coachId)].stats[9] >= 55) {
                                    Actor.taskComplete = true;
                                    Actor.handled = true;
                                    subState = 0;
                                }
                            } else if (World.questState[0] == 34 && mapMode == 3 && actors[World.findActor(Actor.coachId)].stats[9] >= 75) {
                                Actor.taskComplete = true;
                                Actor.handled = true;
                                subState = 0;
                            }
                            if (subState == 16) {
                                Ui.updateShop(false);
                            } else {
                                Ui.updateShop(true);
                            }
                            if (menuCounter == 0) {
                                MapRenderer.draw(graphics);
                                World.refresh(graphics, false, true);
                            }
                            // Keeping idleTime at 0 stops actor messages and notices, which depend
                            // on it, from drawing over the menu.
                            Actor.idleTime = 0L;
                            break;
                        case 5: {
                            // Sub-state 5 waits for the item animation. A World.animLoops value
                            // from 1 to 126 counts finished cycles into loopCount until the two
                            // match; any other value finishes at once. Then the effects are
                            // applied for real (last argument false), the clock moves at least to
                            // World.wakeTime at normal speed (timeScale 100), and the player goes
                            // back to savedPosition.
                            if (menuCounter == 0) {
                                World.refresh(graphics, false, true);
                            }
                            Sprite sprite = playerSprites[0];
                            boolean finished = false;
                            if (World.animLoops > 0 && World.animLoops < 127) {
                                if (sprite.isAnimDone()) {
                                    World.loopCount++;
                                }
                                if (World.loopCount == World.animLoops) {
                                    finished = true;
                                }
                            } else {
                                finished = true;
                            }
                            if (finished) {
                                int item = World.getItemField(World.usedItem, 5);
                                World.actionSprite.setAnim(World.actionAnim);
                                World.effectActive = false;
                                int price = World.itemPrices[World.getItemInfo(item, -1)];
                                if (World.gameTime < World.wakeTime) {
                                    World.gameTime = World.wakeTime;
                                }
                                World.timeScale = 100L;
                                World.applyEffects(actors[0], World.itemEffects, price + 5, false, false);
                                sprite.setAnim(0);
                                actors[0].position[0] = savedPosition[0];
                                actors[0].position[1] = savedPosition[1];
                                // With no pending event, events are cleared and the map redrawn.
                                // Otherwise counters[48] against counters[49] picks sub-state 6,
                                // after stats[24] is set to counters[48], or sub-state 7.
                                if (World.pendingEvents[0] == null) {
                                    Actor.clearEvents();
                                    redrawNeeded = true;
                                    break;
                                }
                                int before = World.counters[48];
                                int after;
                                if ((after = World.counters[49]) != before) {
                                    actors[0].stats[24] = before;
                                    pendingState = 6;
                                    break;
                                }
                                pendingState = 7;
                                break;
                            }
                            World.waitFrames++;
                            break;
                        }
                        case 11: {
                            // Sub-state 11 starts a chosen action. The cutscene and condition
                            // messages take over first, then a pending guide action. The three
                            // cost checks stop command pairs (1,0), (1,1) and (1,2) when stats[24]
                            // is under 20, 100 and 50.
                            if (cutsceneDone) {
                                Actor.queueMessage(495, -1);
                                subState = 17;
                                break;
                            }
                            if (Actor.conditionType != -1) {
                                Actor.queueMessage(490 + Actor.conditionType, -1);
                                subState = 17;
                                break;
                            }
                            if (World.selectedActor == World.findActor(Actor.guideId) && pendingActionType == 3 && pendingActionTarget != -1) {
                                Actor.queueMessage(488, Actor.guideId);
                                pendingActionTarget = -1;
                                pendingState = 0;
                                break;
                            }
                            if (menuCounter == 0) {
                                World.refresh(graphics, false, true);
                            }
                            int action = Actor.getActionIndex(World.x, World.y);
                            byte effect = Actor.actionTable[action + 8];
                            if (commandQueue[0] == 1 && commandQueue[1] == 0 && actors[0].stats[24] < 20) {
                                pendingState = 0;
                                showHud = true;
                                break;
                            }
                            if (commandQueue[0] == 1 && commandQueue[1] == 1 && actors[0].stats[24] < 100) {
                                pendingState = 0;
                                showHud = true;
                                break;
                            }
                            if (commandQueue[0] == 1 && commandQueue[1] == 2 && actors[0].stats[24] < 50) {
                                pendingState = 0;
                                showHud = true;
                                break;
                            }
                            // When movement and animation are both done, the action record is read
                            // from Actor.getActionIndex: +5 animation, +6 length, +7 repeat, +8
                            // effect. A positive effect starts the progress display at 50, and the
                            // flow moves to 12.
                            if (World.moveDone && World.animDone) {
                                World.actionLength = Actor.actionTable[action + 6] & 0xff;
                                World.actionRepeat = Actor.actionTable[action + 7] & 0xff;
                                playerSprite.anim = -1;
                                playerSprite.setAnim(Actor.actionTable[action + 5] & 0xff);
                                World.moveDone = false;
                                World.animDone = false;
                                World.updateAction();
                                if (effect > 0) {
                                    Actor.progressTarget = -1;
                                    Actor.setProgress(true, 50);
                                }
                                pendingState = 12;
                                break;
                            }
                            World.updateAction();
                            break;
                        }
                        case 12:
                            // Sub-state 12 runs the action until both flags are set again, adding
                            // 100 game ms per frame, then ends the progress display and goes to
                            // 14.
                            if (menuCounter == 0) {
                                World.refresh(graphics, false, true);
                            }
                            if (World.moveDone && World.animDone) {
                                Actor.setProgress(false, 50);
                                pendingState = 14;
                            } else {
                                World.updateAction();
                            }
                            World.gameTime += 100L;
                            break;
                        case 13:
                            // On fire with two or more queued messages, the second becomes the
                            // current message, the queue is emptied and the message is closed.
                            // With fewer, the flow goes to 14 and the current message is cleared.
                            if (firePressed) {
                                if (Actor.messageQueue.size() > 1) {
                                    Actor.currentMessage = (String) Actor.messageQueue.elementAt(1);
                                    Actor.messageQueue.removeAllElements();
                                    Actor.closeMessage();
                                    break;
                                }
                                pendingState = 14;
                                Actor.currentMessage = null;
                            }
                            break;
                        case 14: {
                            // Sub-state 14 applies the action's effects, from byte action + 10, to
                            // the player, passes the action's effect byte (+8) to the target
                            // through setStat(9, …), sets lastSlot to queueSize - 1 and shows the
                            // item panel (7).
                            Actor.activeMenu = null;
                            Actor target = actors[World.selectedActor];
                            int action = Actor.getActionIndex(World.x, World.y);
                            World.applyEffects(player, Actor.actionTable, action + 10, false, false);
                            tileType = Actor.actionTable[action + 8];
                            target.setStat(9, tileType);
                            lastSlot = (byte) (queueSize - 1);
                            pendingState = 7;
                            break;
                        }
                        case 15: {
                            // Sub-state 15 ends an interaction. With no queued command the
                            // target's interaction ends and free play resumes. Otherwise the three
                            // queue bytes ending at queuePos are matched against guide step 0,
                            // coach step 28 and vendor step 37.
                            Actor target = actors[World.selectedActor];
                            Actor.lastInteracted = World.selectedActor;
                            playerSprite.setAnim(0);
                            World.updateSelection();
                            Actor.activeMenu = null;
                            uiSprites[18].anim = -1;
                            target.busy = false;
                            if (queuePos <= 0) {
                                queuePos = 0;
                                pendingState = 0;
                                redrawNeeded = true;
                                target.endInteraction();
                                break;
                            }
                            byte first = commandQueue[queuePos - 2];
                            byte second = commandQueue[queuePos - 1];
                            byte third = commandQueue[queuePos];
                            int character = World.getCharacterId(target.info[13]);
                            if (first == 1 && second != -1 && third == -1) {
                                if (World.questState[0] == 0 && character == Actor.guideId) {
                                    Ui.setGuideTarget(19, 0, 0, false);
                                    Actor.queueMessage(604, Actor.guideId);
                                    Actor.showNotice(GloftPANI.getText(604), Actor.guideId, false);
                                    World.questState[0] = 1;
                                    Actor.handled = true;
                                }
                            } else if (first == 2 && second == 3) {
                                if (World.questState[0] == 28 && character == Actor.coachId && actors[World.findActor(Actor.coachId)].stats[9] >= 35) {
                                    Ui.setGuideTarget(11, 0, 0, false);
                                    World.questState[0] = 29;
                                    Actor.showNotice(GloftPANI.getText(620), Actor.guideId, false);
                                    actors[World.findActor(Actor.coachId)].setAction(18, 0, -1);
                                    menuMode = 3;
                                    Actor.targetMap = 1;
                                    Actor.handled = true;
                                }
                            } else if ((first != 2 || second != 1) && first == 3 && World.questState[0] == 37 && character == Actor.vendorId) {
                                Actor.placeActor(Actor.partnerId, 3, false);
                                Actor.showActor(Actor.partnerId, 3);
                                Actor.queueMessage(603, Actor.friendId);
                                Actor.queueMessage(604, Actor.partnerId);
                                Actor.queueMessage(605, Actor.friendId);
                                Actor.queueMessage(606, Actor.partnerId);
                                World.questState[0] = 38;
                                Ui.setGuideTarget(Actor.partnerId, 0, 0, true);
                                actors[World.findActor(Actor.vendorId)].setAction(18, 0, -1);
                                Ui.setGuideTarget(Actor.friendId, 0, 0, true);
                                Actor.handled = true;
                            }
                            queuePos = 0;
                            // Queued messages go to the message view first; a handled step ends
                            // the interaction, and anything else reopens menu 4.
                            if (Actor.messageQueue.size() > 0) {
                                pendingState = 17;
                                break;
                            }
                            if (Actor.handled) {
                                target.endInteraction();
                                pendingState = 0;
                                redrawNeeded = true;
                                World.selectedActor = -1;
                                Actor.handled = false;
                                break;
                            }
                            World.openMenu(graphics, 4);
                            break;
                        }
                        case 17: {
                            // Message view. In its first four frames a press is only remembered as
                            // stateStep 255, and from the fourth frame on that mark or a new press
                            // removes the front message. Phase 1 sends the flow to sub-state 5.
                            // Otherwise more messages keep 17, and an empty queue closes the box
                            // and returns to free play.
                            int size = Actor.messageQueue.size();
                            if (menuCounter < 4 && size > 0) {
                                if (!firePressed && keyStates[14] >= 0) {
                                    break;
                                }
                                stateStep = 255;
                                break;
                            }
                            if (size > 0 && !firePressed && keyStates[14] >= 0 && stateStep != 255) {
                                break;
                            }
                            stateStep = 0;
                            Actor.currentMessage = null;
                            if (size > 0) {
                                Actor.messageQueue.removeElementAt(0);
                                Actor.nextMessage();
                                Actor.messageDirty = true;
                            }
                            if (phase == 1) {
                                pendingState = 5;
                                break;
                            }
                            pendingState = 0;
                            if (Actor.messageQueue.size() > 0) {
                                pendingState = 17;
                            } else {
                                Actor.closeMessage();
                                Actor.handled = false;
                            }
                            showHud = true;
                            if (pendingState == 0) {
                                World.refresh(graphics, false, true);
                            }
                            break;
                        }
                        // In-game pause menu.
                        case 32: {
                            // On entry (stateStep < 0) the seven entries are filled: 0 text 232, 1
                            // text 302, 2 sound 382 or 383, 3 text 229, 4 text 415, 5 text 304, 6
                            // text 305.
                            if (stateStep < 0) {
                                GloftPANI.stopSound();
                                Ui.initMenu(7, 0, false);
                                optionSelection[2] = 300;
                                optionSelection[5] = 0;
                                optionIds[0] = 232;
                                optionIds[1] = 302;
                                if (GloftPANI.soundEnabled) {
                                    optionIds[2] = 382;
                                } else {
                                    optionIds[2] = 383;
                                }
                                optionIds[5] = 304;
                                optionIds[6] = 305;
                                optionIds[4] = 415;
                                optionIds[3] = 229;
                                stateStep = 0;
                                World.refresh(graphics, false, true);
                            }
                            if (Actor.confirmText != null) {
                                Ui.drawConfirmDialog(false);
                                break;
                            }
                            Ui.updateMenu(false);
                            int choice = -1;
                            if (redrawNeeded) {
                                stateStep = -2;
                            } else if (firePressed || keyStates[14] < 0) {
                                // Choice 2 toggles sound in place, 1 asks to save (35), 5 and 6 go
                                // to the leave confirm (74) with isNewGame true or false, 4 opens
                                // help with previousState 8, and 3 asks about the world map (91).
                                if ((choice = optionSelection[0]) == 2) {
                                    selectedIndex = 0;
                                    GloftPANI.soundEnabled = !GloftPANI.soundEnabled;
                                    GloftPANI.stopSound();
                                    GloftPANI.playSound(3, false);
                                    if (GloftPANI.soundEnabled) {
                                        optionIds[2] = 382;
                                    } else {
                                        optionIds[2] = 383;
                                    }
                                } else if (choice == 1) {
                                    pendingState = 35;
                                } else if (choice == 5) {
                                    isNewGame = true;
                                    pendingState = 74;
                                    Actor.guideRestored = true;
                                } else if (choice == 6) {
                                    isNewGame = false;
                                    pendingState = 74;
                                } else if (choice == 4) {
                                    previousState = screenState;
                                    screenState = 15;
                                    stateStep = -1;
                                } else if (choice == 3) {
                                    pendingState = 91;
                                }
                            }
                            // The menu closes when slot 13 is pressed or entry 0 is chosen: the
                            // map is redrawn with a resume request and free play continues.
                            if (keyStates[13] >= 0 && choice != 0) {
                                break;
                            }
                            redrawNeeded = true;
                            World.resumeRequested = true;
                            subState = 0;
                            Actor.highlight = -1;
                            World.refresh(graphics, true, true);
                            break;
                        }
                        default:
                            break;
                    }
                    // The drawing part of play is skipped when the logic above has left state 8.
                    if (screenState == 8) {
                        // Camera handling is skipped for sub-state 20 (area build), 7 and 11 to
                        // 16.
                        if (subState != 20 && (subState < 11 || subState > 16) && subState != 7) {
                            int[] screenPos = new int[2];
                            World.toScreen(player.position[0], player.position[1], screenPos);
                            short[] object = null;
                            // Sub-state 1 performs a scheduled camera jump to (targetX, targetY),
                            // then returns to the saved sub-state, or to free play when none was
                            // saved, and marks the whole map dirty.
                            if (subState == 1) {
                                World.cameraX = targetX;
                                World.cameraY = targetY;
                                if (savedPending == -1) {
                                    pendingState = 0;
                                } else {
                                    pendingState = savedPending;
                                }
                                savedPending = -1;
                                World.mapDirty = true;
                                World.dirtyRects.removeAllElements();
                            } else if (subState != 20 && subState != 67) {
                                // Which screen edge the player is close to, if any.
                                int edge = screenPos[0] < 8 ? 0
                                        : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 8 ? 2 : screenPos[1] > 126 ? 3 : -1;
                                // Near an edge (screen x < 8 or > 120, y < 57 or > 126) or while
                                // scrolling, the object under the player's screen position becomes
                                // the new camera target if it differs. The current or pending
                                // sub-state is saved and sub-state 1 scheduled; a screen position
                                // of (125, 90) gives edge 1.
                                if (World.scrolling || edge != -1) {
                                    int index;
                                    if ((index = World.findObjectAt(screenPos)) != -1 && ((object = World.objects[index])[1] != targetX || object[2] != targetY)) {
                                        targetX = object[1];
                                        targetY = object[2];
                                        savedPending = subState;
                                        if (pendingState != -1) {
                                            savedPending = pendingState;
                                        }
                                        pendingState = 1;
                                    }
                                    // While scrolling, the camera's last position is reset to
                                    // -10000 on both axes, and the camera is put on the target at
                                    // once.
                                    if (World.scrolling) {
                                        World.lastCameraX = -10000;
                                        World.lastCameraY = -10000;
                                        if (object != null) {
                                            targetX = object[1];
                                            targetY = object[2];
                                            World.cameraX = targetX;
                                            World.cameraY = targetY;
                                        }
                                        if (subState == 0) {
                                            World.refresh(graphics, true, true);
                                        }
                                    }
                                }
                            }
                        }
                        // The map is drawn on every frame of most sub-states and on the first
                        // frame of any. It is not drawn for overlays (35 and 91 unless redrawing,
                        // and 20), for menus 3, 4, 15 and 16, nor after the first frame of 7, 13,
                        // 17, 32, 34 and 74. 17 also draws when it schedules itself again, and 74
                        // only on a full redraw.
                        boolean firstFrame = menuCounter == 0;
                        boolean drawMap = false;
                        boolean overlay = subState == 35 && !redrawNeeded || subState == 91 && !redrawNeeded || subState == 20;
                        if (!overlay && subState != 15 && subState != 3 && subState != 4 && subState != 16
                                && (firstFrame || subState != 7 && subState != 13 && subState != 17 && subState != 34 && subState != 32 && subState != 74)) {
                            drawMap = true;
                        }
                        if (subState == 17 && pendingState == 17) {
                            drawMap = true;
                        }
                        if (!redrawNeeded && subState == 74) {
                            drawMap = false;
                        }
                        if (drawMap || redrawNeeded && !overlay) {
                            // A full redraw also repaints the actors, the status bar and the HUD
                            // before the map.
                            if (redrawNeeded) {
                                World.drawActors(graphics, false);
                                World.drawStatusBar(graphics, true);
                                World.drawHud(graphics);
                            }
                            World.beginFrame();
                            if (subState == 17) {
                                Actor.messageDirty = true;
                            }
                            MapRenderer.draw(graphics);
                            World.endFrame();
                        }
                        switch (subState) {
                            case 0:
                                if (World.selectedExit >= 0) {
                                    World.drawExitHint(graphics, true);
                                }
                                break;
                            case 3:
                            case 4:
                                if (pendingState < 0) {
                                    Ui.drawMenuFrame(subState != 3, false);
                                }
                                break;
                            case 6:
                                // Sub-state 6 waits ten frames, then shows the item panel (7).
                                if (menuCounter > 10) {
                                    Actor.highlight = -1;
                                    pendingState = 7;
                                }
                                break;
                            case 7:
                                World.drawItemPanel(graphics);
                                break;
                            case 16:
                                if (pendingState < 0) {
                                    Ui.drawMenuFrame(false, false);
                                }
                                break;
                            case 32:
                                if (stateStep >= 0) {
                                    if (menuCounter == 0) {
                                        World.refresh(graphics, false, true);
                                    }
                                    Ui.drawMenuFrame(false, true);
                                }
                                break;
                            // Item use: checks restrictions, then moves the player to the item's place.
                            case 34:
                                // Clip to the map view, y 10 to 143.
                                graphics.setClip(0, 10, 128, 134);
                                // With stateStep 3 the chosen item is checked. An active condition
                                // 0, 1 or 2 allows only items {0, 7, 16}, {2, 6} or {4, 19}, with
                                // messages 490, 491 and 492; item 24 skips this check.
                                if (stateStep == 3) {
                                    if (World.getItemField(World.menuItems[lastSlot], 5) != 24) {
                                        if (Actor.conditionType == 2 && World.getItemField(World.menuItems[lastSlot], 5) != 4 && World.getItemField(World.menuItems[lastSlot], 5) != 19) {
                                            Actor.queueMessage(492, -1);
                                            pendingState = 0;
                                            break;
                                        }
                                        if (Actor.conditionType == 1 && World.getItemField(World.menuItems[lastSlot], 5) != 2 && World.getItemField(World.menuItems[lastSlot], 5) != 6) {
                                            Actor.queueMessage(491, -1);
                                            pendingState = 0;
                                            break;
                                        }
                                        if (Actor.conditionType == 0 && World.getItemField(World.menuItems[lastSlot], 5) != 0 && World.getItemField(World.menuItems[lastSlot], 5) != 7
                                                && World.getItemField(World.menuItems[lastSlot], 5) != 16) {
                                            Actor.queueMessage(490, -1);
                                            pendingState = 0;
                                            break;
                                        }
                                    }
                                    // Quest gates: item 9 needs step 8 or later, 10 step 19, 13
                                    // step 31 and 12 step 32. Item 11 works only at step 15, where
                                    // it moves the quest to 17.
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 9 && World.questState[0] < 8) {
                                        Actor.queueMessage(498, -1);
                                        pendingState = 0;
                                        break;
                                    }
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 10 && World.questState[0] < 19) {
                                        Actor.queueMessage(498, -1);
                                        pendingState = 0;
                                        break;
                                    }
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 13 && World.questState[0] < 31) {
                                        Actor.queueMessage(499, -1);
                                        pendingState = 0;
                                        break;
                                    }
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 12 && World.questState[0] < 32) {
                                        Actor.queueMessage(499, -1);
                                        pendingState = 0;
                                        break;
                                    }
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 11 && World.questState[0] == 15) {
                                        Ui.setGuideTarget(Actor.vendorId, 0, 0, true);
                                        Actor.queueMessage(617, -1);
                                        pendingState = 0;
                                        World.questState[0] = 17;
                                        break;
                                    }
                                    if (World.getItemField(World.menuItems[lastSlot], 5) == 11 && World.questState[0] != 15) {
                                        Actor.queueMessage(499, -1);
                                        pendingState = 0;
                                        break;
                                    }
                                    // Cost gate on stats[24]: items 2, 25 and 26 need 5, item 8
                                    // needs 25, and items 12 and 13 need 195. Otherwise message
                                    // 495 is shown and play resumes.
                                    if ((World.getItemField(World.menuItems[lastSlot], 5) != 2 && World.getItemField(World.menuItems[lastSlot], 5) != 25
                                            && World.getItemField(World.menuItems[lastSlot], 5) != 26 || actors[0].stats[24] >= 5)
                                            && (World.getItemField(World.menuItems[lastSlot], 5) != 8 || actors[0].stats[24] >= 25)
                                            && (World.getItemField(World.menuItems[lastSlot], 5) != 12 && World.getItemField(World.menuItems[lastSlot], 5) != 13
                                            || actors[0].stats[24] >= 195)) {
                                        // Cooldowns: items 18, 5, 20 (only with the partner
                                        // present), 25, 22 (except at step 7), 23 and 26 use
                                        // timers 15, 9, 16, 22, 24, 14 and 19. A running timer
                                        // gives message 487. Otherwise it is set to 360, or 180
                                        // for item 23.
                                        if (World.getItemField(World.menuItems[lastSlot], 5) == 18) {
                                            if (Actor.timers[15] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[15] = 360L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 5) {
                                            if (Actor.timers[9] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[9] = 360L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 20 && Actor.partnerPresent) {
                                            if (Actor.timers[16] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[16] = 360L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 25) {
                                            if (Actor.timers[22] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[22] = 360L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 22 && World.questState[0] != 7) {
                                            if (Actor.timers[24] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[24] = 360L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 23) {
                                            if (Actor.timers[14] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[14] = 180L;
                                        } else if (World.getItemField(World.menuItems[lastSlot], 5) == 26) {
                                            if (Actor.timers[19] > 0L) {
                                                Actor.queueMessage(487, -1);
                                                pendingState = 0;
                                                break;
                                            }
                                            Actor.timers[19] = 360L;
                                        }
                                        Actor hero = actors[0];
                                        // The position is saved for sub-state 5 to restore. The
                                        // player then moves to the object found for
                                        // World.targetKind (item field 9, when 0 or more) or else
                                        // to the selected object, after World.adjustPosition. On a
                                        // type-1 or blocked tile, or with no position, the player
                                        // stays put.
                                        savedPosition[0] = actors[0].position[0];
                                        savedPosition[1] = actors[0].position[1];
                                        int[] destination;
                                        if ((World.targetKind = (byte) World.getItemField(World.menuItems[lastSlot], 9)) >= 0) {
                                            destination = World.getObjectPosition(World.findTargetObject());
                                        } else {
                                            destination = World.getObjectPosition(World.selectedObject);
                                        }
                                        if (destination != null) {
                                            World.adjustPosition(destination);
                                            int tile;
                                            if ((tile = World.getTileType(destination[0], destination[1])) != 1 && !World.isBlocked(tile, destination[0], destination[1], 0, true)) {
                                                World.teleportPos[0] = destination[0];
                                                World.teleportPos[1] = destination[1];
                                            } else {
                                                World.teleportPos[0] = hero.position[0];
                                                World.teleportPos[1] = hero.position[1];
                                            }
                                        } else {
                                            World.teleportPos[0] = hero.position[0];
                                            World.teleportPos[1] = hero.position[1];
                                        }
                                        hero.position[0] = World.teleportPos[0];
                                        hero.position[1] = World.teleportPos[1];
                                        // Item 17 rebuilds the player's look while actors are
                                        // inactive.
                                        if (World.getItemField(World.menuItems[lastSlot], 5) == 17) {
                                            Actor.setActive(false);
                                            Ui.rebuildActor(actors[0], true);
                                            Ui.resetActorPose(actors[0], 0);
                                            Actor.setActive(true);
                                        }
                                        pendingState = 2;
                                        break;
                                    }
                                    Actor.queueMessage(495, -1);
                                    pendingState = 0;
                                    break;
                                }
                                // Without stateStep 3, each frame with fewer than three queued
                                // commands appends lastSlot and reopens menu 4.
                                if (queuePos < 3) {
                                    commandQueue[queuePos++] = lastSlot;
                                    World.openMenu(graphics, 4);
                                }
                                break;
                            case 35:
                                // Sub-state 35 asks (text 354) whether to save; choice 1 returns
                                // to the pause menu. Choice 0 sets stateStep 2: the next first
                                // frame draws text 325 on a black band one font height plus 5
                                // tall, the frame after saves, and the one after that returns to
                                // the pause menu.
                                if (redrawNeeded) {
                                    if (stateStep < 2) {
                                        Ui.drawMenuFrame(false, true);
                                        menuCounter = 0;
                                    }
                                    if (stateStep >= 2) {
                                        pendingState = 32;
                                        redrawNeeded = true;
                                    }
                                }
                                if (menuCounter == 0) {
                                    Actor.confirmText = GloftPANI.getText(354);
                                }
                                if (stateStep < 2) {
                                    Ui.drawConfirmDialog(false);
                                    if (firePressed || keyStates[14] < 0) {
                                        if (dialogChoice == 1) {
                                            stateStep = 0;
                                            pendingState = 32;
                                            redrawNeeded = true;
                                        } else if (dialogChoice == 0) {
                                            stateStep = 2;
                                            menuCounter = 0;
                                        }
                                    }
                                }
                                if (stateStep >= 2) {
                                    if (menuCounter == 0) {
                                        graphics.setClip(0, 0, 128, 160);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 79, 128, SpriteSet.fontHeight + 5);
                                        font.drawString(graphics, GloftPANI.getText(325), 64, 80, 17, 0);
                                        break;
                                    }
                                    if (menuCounter == 1) {
                                        nextMode = 1;
                                        Ui.accessSave(true, false, false);
                                        break;
                                    }
                                    stateStep = 0;
                                    pendingState = 32;
                                    redrawNeeded = true;
                                }
                                break;
                            case 74:
                                // Sub-state 74 asks to leave (text 354, choice 1 preselected).
                                // Cancel returns to the pause menu with isNewGame false. Accept
                                // goes to 83, which shows text 325, saves on its second frame and
                                // then moves to 82.
                                if (redrawNeeded) {
                                    Ui.drawMenuFrame(false, true);
                                    dialogChoice = 1;
                                }
                                if (Actor.confirmText == null) {
                                    Actor.confirmText = GloftPANI.getText(354);
                                    dialogChoice = 1;
                                }
                                Ui.drawConfirmDialog(false);
                                if (!firePressed && keyStates[14] >= 0) {
                                    break;
                                }
                                if (dialogChoice == 1) {
                                    pendingState = 32;
                                    isNewGame = false;
                                    break;
                                }
                                if (dialogChoice == 0) {
                                    pendingState = 83;
                                }
                                break;
                            case 82:
                                // With isNewGame set (pause entry 5), the world is released and
                                // loading (state 4) runs again as a reload, which ends in the main
                                // menu. Otherwise (pause entry 6) the MIDlet is destroyed.
                                if (!isNewGame) {
                                    GloftPANI.instance.destroyApp(true);
                                    break;
                                }
                                screenState = 4;
                                isNewGame = false;
                                World.renderStep = 0;
                                MapRenderer.drawArea(graphics, mapMode);
                                World.unload();
                                MapRenderer.reset();
                                showHud = true;
                                stateStep = 0;
                                subState = -1;
                                previousState = -1;
                                break;
                            case 83:
                                graphics.setClip(0, 0, 128, 160);
                                graphics.setColor(0);
                                graphics.fillRect(0, 79, 128, SpriteSet.fontHeight + 5);
                                font.drawString(graphics, GloftPANI.getText(325), 64, 80, 17, 0);
                                if (menuCounter == 1) {
                                    nextMode = 1;
                                    Ui.accessSave(true, false, false);
                                }
                                if (menuCounter > 1) {
                                    pendingState = 82;
                                }
                                break;
                            case 85:
                                // Sub-state 85 waits for the player's animation to end, then
                                // resets it and resumes free play.
                                if (playerSprite.isAnimDone()) {
                                    pendingState = 0;
                                    playerSprites[0].setAnim(0);
                                }
                                break;
                            case 91:
                                // Sub-state 91 asks (text 442) before opening the world map;
                                // accepting saves and enters state 9 with previousState 8.
                                if (redrawNeeded) {
                                    Ui.drawMenuFrame(false, true);
                                    dialogChoice = 1;
                                }
                                if (Actor.confirmText == null) {
                                    Actor.confirmText = GloftPANI.getText(442);
                                    dialogChoice = 1;
                                }
                                Ui.drawConfirmDialog(false);
                                if (!firePressed && keyStates[14] >= 0) {
                                    break;
                                }
                                if (dialogChoice == 1) {
                                    stateStep = 0;
                                    pendingState = 32;
                                    redrawNeeded = true;
                                    break;
                                }
                                if (dialogChoice == 0) {
                                    forceRedraw = true;
                                    previousState = screenState;
                                    screenState = 9;
                                    stateStep = -1;
                                    nextMode = 1;
                                    Ui.accessSave(true, false, false);
                                }
                                break;
                            case 92: {
                                // Final choice after step 44 or 45: stateStep 0 or 1 is the
                                // highlighted row, swapped by up or down and drawn at y 60 - 1 + 2
                                // × font height × row. Row 0 returns to play at quest step 55,
                                // which hides the guide arrow; row 1 shows the ending picture
                                // (state 18).
                                if (stateStep == -1) {
                                    stateStep = 0;
                                }
                                graphics.setColor(16777215);
                                graphics.drawRect(8, 60 - SpriteSet.fontHeight - 1, 111, 41);
                                graphics.setColor(4231117);
                                graphics.fillRect(9, 60 - SpriteSet.fontHeight, 110, 40);
                                graphics.setColor(5289184);
                                graphics.fillRect(9, 60 + (SpriteSet.fontHeight * stateStep << 1) - 1, 110, SpriteSet.fontHeight + 4);
                                font.drawString(graphics, GloftPANI.getText(500), 64, 60, 17, 0);
                                font.drawString(graphics, GloftPANI.getText(501), 64, 60 + (SpriteSet.fontHeight << 1), 17, 0);
                                Ui.drawSoftkeys();
                                if (keyStates[1] < 0 || keyStates[2] < 0) {
                                    stateStep = 1 - stateStep;
                                }
                                if (keyStates[14] >= 0 && !firePressed) {
                                    break;
                                }
                                if (stateStep == 0) {
                                    screenState = 8;
                                    World.questState[0] = 55;
                                    stateStep = -1;
                                    subState = 0;
                                    redrawNeeded = true;
                                    break;
                                }
                                if (stateStep == 1) {
                                    screenState = 18;
                                    forceRedraw = true;
                                    stateStep = -1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The remaining in-game overlays; sub-state -1 skips them.
                        if (subState != -1) {
                            // While the camera scrolls the map view is blanked, and scrolling ends
                            // once no sub-state switch is pending.
                            if (World.scrolling && subState != 20) {
                                graphics.setClip(0, 10, 128, 134);
                                graphics.setColor(0);
                                graphics.fillRect(0, 10, 128, 134);
                                if (pendingState == -1) {
                                    World.scrolling = false;
                                }
                            } else if (subState == 18) {
                                // Sub-states 18 and 19 play fades 0 and 1, with subFrame as
                                // elapsed ms. 18 then goes to the area build (20) and 19 to free
                                // play; a full redraw cuts the fade short.
                                if (!Ui.playFade(subFrame, 0) && !redrawNeeded) {
                                    subFrame += (int) deltaTime;
                                } else {
                                    subFrame = 0;
                                    pendingState = 20;
                                }
                            } else if (subState == 20) {
                                // Sub-state 20 builds the area over several frames: the first
                                // resets World.renderStep, and later ones call
                                // MapRenderer.drawArea for the current map until the sub-state is
                                // changed.
                                if (subFrame == 0) {
                                    World.renderStep = 0;
                                    subFrame = 1;
                                } else if (subFrame == 1) {
                                    MapRenderer.drawArea(graphics, mapMode);
                                }
                            } else if (subState == 19) {
                                if (pendingState == -1) {
                                    if (!Ui.playFade(subFrame, 1) && !redrawNeeded) {
                                        subFrame += (int) deltaTime;
                                    } else {
                                        pendingState = 0;
                                        World.refresh(graphics, true, true);
                                    }
                                }
                            } else {
                                // Sub-states that show a menu or dialog get the black soft-key
                                // strip and the status bar instead of the HUD.
                                if (subState != 3 && subState != 4 && subState != 34 && subState != 16 && subState != 32 && subState != 74
                                        && subState != 83 && subState != 35 && subState != 91 && subState != 17) {
                                    World.drawHud(graphics);
                                    World.drawStatusBar(graphics, true);
                                    needsRepaint = false;
                                } else {
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 144, 128, 16);
                                    Ui.drawSoftkeys();
                                    World.drawStatusBar(graphics, true);
                                }
                                // trackedIds[2] is an object index. Its marker sits at the
                                // object's x + 14 and y - 7 relative to the camera, moved down 10
                                // for the top band, offset by trackedIds[5] and [6], and drawn
                                // only inside x 1 to 127 and y 38 to 143.
                                if (trackedIds[2] >= 0) {
                                    short exit = trackedIds[2];
                                    int[] pos = new int[2];
                                    pos[0] = World.objects[exit][1] + 14 - World.cameraX;
                                    pos[1] = World.objects[exit][2] - 7 - World.cameraY + 10;
                                    if (pos[0] > 0 && pos[0] < 128 && pos[1] > 37 && pos[1] < 144) {
                                        Ui.drawIndicator(pos[0] + trackedIds[5], pos[1] - 12 + trackedIds[6], 56);
                                    }
                                }
                                // Arrow pointing at the current guide target, clamped to the screen border.
                                if (subState == 0 && (!dropFrame && (trackedIds[0] >= 0 || trackedIds[1] >= 0 || trackedIds[2] >= 0)
                                        && (trackedIds[0] < 0 || trackedIds[0] != World.selectedActor) && (trackedIds[1] < 0 || trackedIds[1] != World.selectedObject)
                                        && (trackedIds[2] < 0 || trackedIds[2] != World.selectedExit) && Ui.isGuideEnabled() && World.questState[0] != 55)) {
                                    // A target 200 px right of the camera gives arrowX 126 and
                                    // frame 64, with arrowY clamped to 22 to 132. A target above
                                    // the view gives arrowY 11 and frame 62, with arrowX clamped
                                    // to 11 to 117. Frame 56 is the in-view arrow, placed 17 px
                                    // below the target's camera-relative y.
                                    short guideX = trackedIds[3];
                                    short guideY = trackedIds[4];
                                    int frame = 56;
                                    int arrowY;
                                    if (guideY < World.cameraY) {
                                        arrowY = 11;
                                        frame = 62;
                                    } else if (guideY > World.cameraY + 134) {
                                        arrowY = 142;
                                    } else {
                                        arrowY = guideY - World.cameraY + 10 + 7;
                                    }
                                    int arrowX;
                                    if (guideX < World.cameraX) {
                                        arrowX = 1;
                                        frame = 63;
                                    } else if (guideX > World.cameraX + 128) {
                                        arrowX = 126;
                                        frame = 64;
                                    } else {
                                        arrowX = guideX - World.cameraX;
                                    }
                                    if (frame != 63 && frame != 64) {
                                        if (arrowX < 11) {
                                            arrowX = 11;
                                        } else if (arrowX > 117) {
                                            arrowX = 117;
                                        }
                                    } else if (arrowY < 22) {
                                        arrowY = 22;
                                    } else if (arrowY > 132) {
                                        arrowY = 132;
                                    }
                                    Ui.drawIndicator(arrowX, arrowY, frame);
                                }
                                // At quest steps 48 and 49, with no messages queued, the
                                // blinking-prompt text 421 is drawn at the bottom.
                                if (Actor.messageQueue.size() == 0 && System.currentTimeMillis() > 2000L
                                        && (World.questState[0] == 49 || World.questState[0] == 48)) {
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.fillRect(0, 142, 128, 18);
                                    font.drawString(graphics, GloftPANI.getText(421), 64, 151, 3, 0);
                                }
                                // With overlayEnabled false the rest of this frame's play work
                                // ends here, including the menuCounter count and the pendingState
                                // switch further down.
                                if (!overlayEnabled) {
                                    break;
                                }
                                // First frame of the message view redraws the map beneath the box.
                                if (subState == 17) {
                                    if (menuCounter == 0) {
                                        World.refresh(graphics, false, true);
                                    }
                                    Graphics gfx = graphics;
                                    if (Actor.messageDirty) {
                                        gfx.setClip(0, 10, 128, 134);
                                        if (Actor.messageQueue.size() > 0) {
                                            String text = (String) Actor.messageQueue.elementAt(0);
                                            if (Actor.speakers[0] == -1) {
                                                // A box without a speaker is sized from the text
                                                // length: 45 characters give (2 + 2) × 10 + 10 = 50
                                                // pixels. The text is centred vertically when it is
                                                // shorter than the box minus 3, and a marker shows
                                                // when more messages wait.
                                                int boxHeight = (text.length() / 20 + 2) * 10 + 10;
                                                Actor.fillBox(gfx, 1, 24, 126, 10, 11632793, 0, 0);
                                                Actor.fillBox(gfx, 1, 33, 126, boxHeight, 4231117, 0, 0);
                                                String wrapped = Actor.wrapText(text, 113);
                                                font.drawString(gfx, wrapped, 64, 34 + (Actor.textHeight < boxHeight - 3 ? (boxHeight - Actor.textHeight) / 2 - 1 : 0),
                                                        17, 0);
                                                if (Actor.messageQueue.size() > 1) {
                                                    uiSprites[7].sprites.drawFrame(gfx, 18, 0, 121, 33 + boxHeight - 3 - 1, 0, 0, 0);
                                                }
                                            } else {
                                                // With a speaker, that actor is made the selected
                                                // actor just long enough for Actor.drawMessage to
                                                // place the bubble, then the previous selection is
                                                // put back.
                                                int previous = World.selectedActor;
                                                int speaker;
                                                if ((speaker = World.findActor(Actor.speakers[0] != -1 ? Actor.speakers[0] : -1)) != -1) {
                                                    World.selectedActor = speaker;
                                                }
                                                gfx.setClip(0, 0, 128, 160);
                                                Actor.drawMessage(gfx, false);
                                                Actor.currentMessage = Actor.wrapText(text, 113);
                                                Actor.drawMessage(gfx, true);
                                                World.selectedActor = previous;
                                            }
                                        }
                                        Actor.messageDirty = false;
                                    }
                                }
                                if (subState != 32) {
                                    // tick runs 0 to 29. On tick 0, in sub-state 5 or on a redraw,
                                    // actors get a full draw (false) when no switch is pending; on
                                    // other frames they get the incremental draw (true).
                                    int tick = menuCounter % 30;
                                    if (redrawNeeded) {
                                        World.refresh(graphics, true, true);
                                    }
                                    Graphics gfx = graphics;
                                    if (World.notices != null && World.notices.size() > 0) {
                                        if (redrawNeeded) {
                                            Actor.idleTime = 1000L;
                                        }
                                        gfx.setClip(0, 0, 128, 160);
                                        Sprite bubble = uiSprites[7];
                                        // 16384 and 20480 are 64 and 80 in 8.8 fixed point, the
                                        // screen centre; 16128 is 63.
                                        bubble.x = 16384;
                                        bubble.y = 16128;
                                        String notice = (String) World.notices.elementAt(0);
                                        // In play a notice waits until idleTime reaches 700 ms; a
                                        // redraw sets it to 1000 so the notice shows at once. The
                                        // bubble frame is 16 for an exit, 17 for an object and 15
                                        // otherwise.
                                        if (screenState != 8 || notice != null && Actor.idleTime >= 700L) {
                                            if (World.selectedExit != -1) {
                                                bubble.setAnim(16);
                                                bubble.paint(gfx);
                                            } else if (World.selectedObject != -1) {
                                                bubble.setAnim(17);
                                                bubble.paint(gfx);
                                            } else {
                                                bubble.setAnim(15);
                                                bubble.paint(gfx);
                                            }
                                            int[] marker = bubble.getMarker(1);
                                            // The first character of a notice is not drawn; the
                                            // text is placed at marker 1 of the bubble's frame.
                                            font.drawString(gfx, notice.substring(1), marker[0], marker[1], 17, 1);
                                            bubble.getMarker(3);
                                        }
                                        bubble.x = 16384;
                                        bubble.y = 20480;
                                    } else {
                                        uiSprites[7].x = 16384;
                                        uiSprites[7].y = 20480;
                                    }
                                    World.updateSelection();
                                    if (subState != 1) {
                                        if (tick != 0 && subState != 5 && !redrawNeeded) {
                                            World.drawActors(graphics, true);
                                        } else if (pendingState < 0) {
                                            World.drawActors(graphics, false);
                                        }
                                    }
                                    // Sub-state 13 draws the actor message without its timer.
                                    // Action sub-states, the item panel with a selected actor, and
                                    // idle free play with a selection also draw it, except under
                                    // the pause and dialog sub-states.
                                    if (subState == 13) {
                                        Actor.drawMessage(graphics, false);
                                        Actor.messageTime = 0L;
                                    } else if (subState == 11 || subState == 12 || subState == 14 || subState == 7 && World.selectedActor != -1
                                            || Actor.idleTime != 0L && World.selectedActor != -1 && subState != 16 && subState != 17) {
                                        if (subState == 0
                                                || subState != 32 && subState != 91 && subState != 33 && subState != 35 && subState != 74) {
                                            Actor.drawMessage(graphics, false);
                                            if (World.exitHintPending) {
                                                World.drawExitHint(graphics, true);
                                                World.exitHintPending = false;
                                            }
                                        } else {
                                            Actor.messageTime = 0L;
                                        }
                                    }
                                    // Duration and cost bar while choosing an item.
                                    if (World.selectedObject != -1 && subState == 3 && showCostBar) {
                                        // Worked: an item whose duration is 2 shows
                                        // formatTime(120). The last entry, index
                                        // optionSelection[1] - 1, shows zero time and a blank cost
                                        // instead of "-" plus the amount plus "$".
                                        graphics.setClip(0, 10, 128, 134);
                                        Ui.drawMenuFrame(false, false);
                                        int entry;
                                        int kind = World.getItemField(entry = World.menuItems[lastSlot], 5);
                                        int duration = World.getItemInfo(World.getItemField(entry, 5), 1);
                                        int price = World.itemPrices[World.getItemInfo(kind, -1)];
                                        int cost = World.applyEffects(actors[0], World.itemEffects, price + 5, false, true);
                                        if (optionSelection[0] == optionSelection[1] - 1) {
                                            duration = 0;
                                        }
                                        Actor.fillBox(graphics, 0, 11, 64, 11, 4231117, 16777215, 0);
                                        font.drawString(graphics, World.formatTime(duration * 60L, false), 3, 13, 20, 0);
                                        Actor.fillBox(graphics, 69, 11, 57, 11, 15773840, 16777215, 0);
                                        if (optionSelection[0] != optionSelection[1] - 1 && cost > 0) {
                                            font.drawString(graphics,
                                                    new StringBuffer().append("-").append(World.formatMoney(cost)).append("$")
                                                    .toString(), 125, 13, 24, 0);
                                        } else {
                                            font.drawString(graphics, "     ", 125, 13, 24, 0);
                                        }
                                    }
                                }
                            }
                            // End of the play frame: menuCounter counts frames in the current
                            // sub-state. A pending switch is applied here and resets the count, so
                            // each sub-state's first frame sees menuCounter 0.
                            if (screenState == 8) {
                                menuCounter++;
                                if (pendingState >= 0) {
                                    subState = pendingState;
                                    pendingState = -1;
                                    menuCounter = 0;
                                }
                            }
                            // Sub-states 86 and 87 run Ui.playTransition on elapsed ms, then
                            // re-enable actions and return to free play; only 86 redraws the HUD
                            // at once.
                            if (subState == 86) {
                                if (Ui.playTransition(subFrame)) {
                                    actionsEnabled = true;
                                    showHud = true;
                                    World.drawHud(graphics);
                                    needsRepaint = true;
                                    subFrame = 0;
                                    pendingState = 0;
                                    World.mapDirty = true;
                                    World.dirtyRects.removeAllElements();
                                } else {
                                    subFrame += (int) deltaTime;
                                }
                            }
                            if (subState == 87) {
                                if (Ui.playTransition(subFrame)) {
                                    actionsEnabled = true;
                                    showHud = true;
                                    needsRepaint = true;
                                    subFrame = 0;
                                    pendingState = 0;
                                    World.mapDirty = true;
                                    World.dirtyRects.removeAllElements();
                                } else {
                                    subFrame += (int) deltaTime;
                                }
                            }
                        }
                    }
                    break;
                }
                // World map.
                case 9: {
                	// World map. Step -1 clears the screen and selects sub-state 31. Step -2 loads
                	// the map picture from entry 6 of pack "/9" into titleImage, sets stateStep to
                	// the current map and starts animations 58 and 67. Later frames pass the
                	// sprite to Ui.drawWorldMap.
                	Sprite mapSprite = uiSprites[20];
                	if (stateStep == -1) {
                		World.snapshot = null;
                		graphics.setClip(0, 0, 128, 160);
                		clearScreen(0);
                		stateStep = -2;
                		subState = 31;
                		World.refresh(graphics, false, true);
                	}
                	if (stateStep == -2) {
                		MapRenderer.reset();
                		GloftPANI.openPack("/9");
                		byte[] raw = GloftPANI.readEntry(6);
           				GloftPANI.closePack();
           				titleImage = Image.createImage(raw, 0, raw.length);
           				stateStep = mapMode;
           				mapSprite.anim = -1;
            			mapSprite.setAnim(58);
            			uiSprites[12].setAnim(67);
            		} else {
            			Ui.drawWorldMap(mapSprite);
            		}
            		menuCounter++;
                	break;
                }
                // State 10 has two pages: 24, scrolled by pageIndex up to pageCount - 1, and 25,
                // the summary. Left and right swap between them, and slot 13 leaves through
                // sub-state -1, which returns to free play with idleTime 1000 so notices show at
                // once.
                case 10: {
                	Sprite panel = uiSprites[7];
                	switch (subState) {
                	case -1:
                		screenState = 8;
                		subState = 0;
                		World.refresh(graphics, true, true);
                		Actor.idleTime = 1000L;
                		menuCounter = 0;
                		break;
                	case 24:
                		if (menuCounter == 0 || redrawNeeded || menuDirty) {
                			if (redrawNeeded) {
                				graphics.setClip(0, 0, 128, 160);
                				graphics.fillRect(0, 0, 128, 160);
                				graphics.setColor(0);
                				redrawNeeded = false;
                			}
                			panel.x = 16384;
                			panel.y = 20480;
                			panel.setAnim(8);
                			panel.paint(graphics);
                			menuDirty = false;
                		}
                		if (keyStates[13] < 0) {
                			subState = -1;
                			needsRepaint = true;
                		} else if (keyStates[1] < 0) {
                			if (pageIndex > 0) {
                				pageIndex--;
                			}
                			menuDirty = true;
                		} else if (keyStates[2] < 0) {
                			if (pageIndex < pageCount - 1) {
                				pageIndex++;
                			}
                			menuDirty = true;
                		}
                		// A scroll marker is drawn once pageIndex passes 1.
                		if (pageIndex > 1) {
                            graphics.setClip(0, 0, 128, 160);
                            Sprite arrow = uiSprites[9];
                            arrow.setAnim(9);
                            arrow.x = 16384;
                            arrow.y = 20480;
                            arrow.paint(graphics);
                            arrow.update();
                		}
                		break;
                	case 25: {
                		// On page 25, up or down moves miscCounters[0] between 0 and 5, shifting
                		// the 5×44 bar by 45 pixels (5 × 9). Reached from the creation questions
                		// (previousState 13), fire or slot 14 starts play in sub-state 20 with
                		// pendingTeleport so the first frame saves, and back does nothing there.
                		if (menuCounter == 0) {
                			miscCounters[0] = 0;
                		}
                		if (redrawNeeded) {
                			graphics.setClip(0, 0, 128, 160);
                			graphics.fillRect(0, 0, 128, 160);
                			graphics.setColor(0);
                			redrawNeeded = false;
                		}
                		panel.x = 16384;
                		panel.y = 20480;
                		panel.setAnim(10);
                		if (previousState == 13) {
                			summaryFrames++;
                		}
                		panel.paint(graphics);
                		graphics.setClip(0, 0, 128, 160);
                		Sprite scroll = uiSprites[9];
                		scroll.setAnim(11);
                		scroll.x = 16384;
                		scroll.y = 20480;
                		scroll.paint(graphics);
                		scroll.update();
                		graphics.setColor(12434932);
                		graphics.fillRect(120, (scroll.y >> 8) - 35 + miscCounters[0] * 9, 5, 44);
                		if (menuCounter > 0) {
                			if (keyStates[2] < 0 || keyStates[1] < 0) {
                				if (miscCounters[0] == 5) {
                					miscCounters[0] = 0;
                				} else {
                					miscCounters[0] = 5;
                				}
                			}
                			if (previousState == 13) {
                				if (keyStates[14] >= 0 && !firePressed) {
                					break;
                				}
                				needsRepaint = true;
                				screenState = 8;
                				subState = 20;
                				previousState = -1;
                				pendingTeleport = true;
                				break;
                			}
                			if (keyStates[13] < 0) {
                				needsRepaint = true;
                				subState = -1;
                			}
                		}
                		break;
                	}
                	default:
                		break;
                	}
                	graphics.setClip(0, 0, 128, 160);
                	// Outside play, the first frame or a redraw refreshes the screen. The header
                	// sprite's position and animation are saved and put back around the
                	// World.hoverIndex reset.
                	if (screenState != 8 && (menuCounter == 0 || redrawNeeded)) {
                		World.refresh(graphics, true, false);
                		Sprite header = uiSprites[7];
                		int savedX = header.x;
                		int savedY = header.y;
                		int savedAnim = header.anim;
                		header.x = 16384;
                		header.y = 20480;
                		World.hoverIndex = -1;
                		header.x = savedX;
                		header.y = savedY;
                		header.anim = savedAnim;
                		Ui.drawSoftkeys();
                	}
                	Ui.drawSoftkeys();
                	// From the creation summary the page header and the page-switch keys below are
                	// skipped.
                	if (previousState == 13) {
                		menuCounter++;
                		break;
                	}
                	if (screenState != 8 && subState >= 0) {
                		if (subState > 0) {
                			// Frame 3 for page 24, frame 6 for page 25.
                			int frame = 3 + 3 * (subState - 24);
                			uiSprites[8].setAnim(frame);
                			uiSprites[8].x = 16384;
                			uiSprites[8].y = 20480;
                			uiSprites[8].sprites.drawFrame(graphics, uiSprites[8].anim - 1, 0, 64, 80, 0, 0, 0);
                			uiSprites[8].paint(graphics);
                			uiSprites[8].update();
                		}
                		// Left/right switch between the two pages.
                		if ((Actor.eventFlags & 0x200) == 0 && Actor.confirmText == null) {
                			// Left on page 24 gives 23, which wraps to 25; right on page 25 gives
                			// 26, which wraps to 24. The switch waits while event flag 0x200 is
                			// set or a dialog is open.
                			if (keyStates[3] == 1 && (pendingState = (byte) (subState - 1)) < 24) {
                				pendingState = 25;
                			}
                			if (keyStates[4] == 1 && (pendingState = (byte) (subState + 1)) > 25) {
                				pendingState = 24;
                			}
                		}
                		if (pendingState >= 0) {
                			subState = pendingState;
                			pendingState = -1;
                			menuCounter = 0;
                			break;
                		}
                		menuCounter++;
                	}
                	break;
                }
                // Character creation.
                case 11: {
                    // Here a pending sub-state is applied at the start of the frame.
                    if (pendingState != -1) {
                        subState = pendingState;
                        pendingState = -1;
                    }
                    Actor hero = actors[0];
                    Sprite heroSprite = playerSprites[0];
                    Sprite panel = uiSprites[7];
                    Sprite overlay = uiSprites[8];
                    graphics.setClip(0, 0, 128, 160);
                    Actor.flags[0] = 0;
                    Actor.flags[1] = 0;
                    int gender = actors[0].stats[0];
                    int background = 2182534;
                    // Entry step -1 hides actors, gives the player the default look pairs for the
                    // current stats[0], loads look 7 + 2 × stats[0] (7 or 9), draws panel frame 19
                    // and sets the highlighted row to 0.
                    if (stateStep == -1) {
                        titleImage = null;
                        Actor.setActive(false);
                        for (int k = 2; k <= 6; k += 2) {
                            hero.stats[k] = 0;
                            hero.stats[k + 1] = 0;
                        }
                        // Default pairs for stats 2–3, 4–5 and 6–7: 0/7, 0/15, 0/12 when stats[0]
                        // is 0, and 1/7, 1/13, 2/15 when it is 1.
                        if (gender == 0) {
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
                        hero.loadLook(7 + (hero.stats[0] << 1), false);
                        if (heroTitle == null) {
                            heroTitle = GloftPANI.getText(247);
                        }
                        stateStep = 0;
                        clearScreen(background);
                        panel.paintAt(graphics, 16384, 20480, 19);
                        World.refresh(graphics, false, true);
                        break;
                    }
                    // After slot 14 a confirm dialog is open; choice 1 returns to editing. Choice
                    // 0 starts the game: map 1 is both current and target, phase 2, all actors
                    // reset, lastTarget -2, questState[1] -1 so that the first play frame starts
                    // the music, and the intro picture (12) follows with sub-state 20 ready.
                    if (Actor.confirmText != null) {
                        if (redrawNeeded) {
                            background = 2182534;
                            clearScreen(2182534);
                            panel.paintAt(graphics, 16384, 20480, 19);
                            panel.setAnim(20);
                            panel.paintAt(graphics, 16384, 20480, 20);
                            World.refresh(graphics, true, true);
                        }
                        Ui.drawConfirmDialog(false);
                        if (!firePressed && keyStates[14] >= 0) {
                            break;
                        }
                        if (dialogChoice == 1) {
                            clearScreen(background);
                            panel.paintAt(graphics, 16384, 20480, 19);
                            World.refresh(graphics, false, true);
                            break;
                        }
                        Actor.setActive(true);
                        mapMode = 1;
                        menuMode = 0;
                        Actor.targetMap = 1;
                        phase = 2;
                        Actor.resetAll();
                        lastTarget = -2;
                        World.questState[1] = -1;
                        Actor.playerName = "";
                        screenState = 12;
                        subFrame = 0;
                        isNewGame = true;
                        subState = 20;
                        pendingState = -1;
                        forceRedraw = true;
                        break;
                    }
                    int look = 7 + (hero.stats[0] << 1);
                    int set = hero.stats[0];
                    // A value of 1 is a press that arrived since the last frame; in this state
                    // updateKeys turns it negative after one frame, so each press counts once.
                    boolean left = keyStates[3] == 1;
                    boolean right = keyStates[4] == 1;
                    boolean up = keyStates[1] == 1;
                    boolean down = keyStates[2] == 1;
                    boolean fire = keyStates[5] == 1 || keyStates[5] == 1;
                    // Rows 0 to 8 wrap with up and down, and row 1 is skipped in the direction of
                    // travel: up lands on 0 and down on 2. Navigation stops while stateStep is 63.
                    if (stateStep != 63) {
                        if (up) {
                            stateStep = (stateStep - 1 + 9) % 9;
                        }
                        if (down) {
                            stateStep = (stateStep + 1) % 9;
                        }
                        if (stateStep == 1) {
                            stateStep = up ? 0 : 2;
                        }
                    }
                    boolean changed = false;
                    panel.x = 16384;
                    panel.y = 20480;
                    panel.anim = -1;
                    panel.setAnim(19);
                    int part = -1;
                    // Rows 3–4 edit part 3, rows 5–6 part 0 and rows 7–8 part 2. The part's module
                    // count divided by the number of frames that use it (animCounts from loading)
                    // goes into miscCounters[0], with the part in [1].
                    if (stateStep != 3 && stateStep != 4) {
                        if (stateStep != 5 && stateStep != 6) {
                            if (stateStep == 7 || stateStep == 8) {
                                part = 2;
                            }
                        } else {
                            part = 0;
                        }
                    } else {
                        part = 3;
                    }
                    if (part != -1) {
                        int average = imageGrid[set][part].moduleCount / animCounts[set][part];
                        miscCounters[0] = average;
                        miscCounters[1] = part;
                    }
                    int frame;
                    int[] marker;
                    if (stateStep == 0) {
                        frame = 22;
                        marker = panel.getMarker(40);
                        if (left || right) {
                            // (stats[0] + 1) & 1 flips between 0 and 1. look becomes 7 or 9 and
                            // set 0 or 1, which swaps the sprite set and restores that choice's
                            // default pairs.
                            hero.stats[0] = hero.stats[0] + 1 & 1;
                            set = ((look = 7 + (hero.stats[0] << 1)) - 7) / 2;
                            heroSprite.sprites = imageSets[set];
                            for (int k = 2; k <= 6; k += 2) {
                                hero.stats[k] = 0;
                                hero.stats[k + 1] = 0;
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
                            background = 2182534;
                        }
                        if (hero.stats[0] == 0) {
                            heroTitle = GloftPANI.getText(231);
                        } else {
                            heroTitle = GloftPANI.getText(247);
                        }
                    } else if (stateStep == 1) {
                        frame = 24;
                        marker = panel.getMarker(41);
                    } else if (stateStep == 1) {
                        frame = 24;
                        marker = panel.getMarker(41);
                    } else {
                        // Row 2 hands the player to Ui.rebuildActor on fire.
                        if (stateStep == 2) {
                            frame = 25;
                            marker = panel.getMarker(43);
                            if (fire) {
                                Ui.rebuildActor(hero, false);
                                changed = true;
                            }
                        } else {
                            // On rows 3 to 8, slot = row - 3 picks stats[slot + 2]. Even slots use
                            // frame 26 and odd slots 28, and the marker moves down 13 px plus 22
                            // per pair: slots 0–1 at +13, 2–3 at +35, 4–5 at +57. Worked: stats[3]
                            // at 0 with left gives -1, below statMinArr[1] = 0, so it wraps to
                            // levelStatMaxArr[1] = 16.
                            int slot;
                            frame = ((slot = stateStep - 3) & 1) == 0 ? 26 : 28;
                            int[] partMarker = panel.getMarker(42);
                            marker = partMarker;
                            partMarker[1] += 22 * (slot / 2) + 13;
                            if (left) {
                                hero.stats[slot + 2] -= statStepArr[slot];
                            } else if (right) {
                                hero.stats[slot + 2] += statStepArr[slot];
                            }
                            // Values wrap around between the limits.
                            if (left || right) {
                                if (hero.stats[slot + 2] < statMinArr[slot]) {
                                    hero.stats[slot + 2] = levelStatMaxArr[slot];
                                }
                                if (hero.stats[slot + 2] > levelStatMaxArr[slot]) {
                                    hero.stats[slot + 2] = statMinArr[slot];
                                }
                            }
                            changed = left || right;
                        }
                    }
                    // The base panel is repainted on navigation, on a change or on the first frame
                    // after showNotify, and cleared first on a full redraw.
                    if (stateStep != 63 && (up || down || changed || shownAgain)) {
                        shownAgain = false;
                        if (redrawNeeded) {
                            clearScreen(background);
                            World.refresh(graphics, false, true);
                        }
                        panel.paintAt(graphics, 16384, 20480, 19);
                    }
                    if (!shownAgain) {
                        shownAgain = false;
                        if (marker != null) {
                            graphics.setClip(0, 0, 128, 160);
                            panel.x = marker[0] << 8;
                            panel.y = marker[1] << 8;
                            panel.anim = -1;
                            panel.paintAt(graphics, marker[0] << 8, marker[1] << 8, frame);
                            if (frame != 24 && frame != 25) {
                                graphics.setClip(0, 0, 128, 160);
                                overlay.paintAt(graphics, panel.x, panel.y, frame + 1);
                                overlay.update();
                            }
                        }
                        graphics.setClip(0, 0, 128, 160);
                        if (changed) {
                            // When the look changed, one imageGrid part's cached image is dropped
                            // so that loadLook rebuilds it. The part comes from
                            // partSlots[stateStep / 2 - 1], so row 5 gives index 1, part 0.
                            int[] partSlots = {3, 0, 2, 2};
                            if (stateStep > 1 && imageGrid[set][partSlots[stateStep / 2 - 1]] != null) {
                                imageGrid[set][partSlots[stateStep / 2 - 1]].cache = null;
                            }
                            hero.loadLook(look, false);
                        }
                        panel.x = 16384;
                        panel.y = 20480;
                        if (frame == 26) {
                            panel.setAnim(26);
                        } else {
                            panel.setAnim(20);
                        }
                        panel.paintAt(graphics, 16384, 20480, 20);
                    }
                    // Slot 14 asks for confirmation with text 354 and resets the row to 0.
                    if (stateStep != 63 && keyStates[14] < 0) {
                        Actor.confirmText = GloftPANI.getText(354);
                        stateStep = 0;
                        forceRedraw = true;
                    }
                    // Back reloads through state 4 with isNewGame false, which ends in the main
                    // menu.
                    if (keyStates[13] < 0) {
                        forceRedraw = true;
                        screenState = 4;
                        isNewGame = false;
                        stateStep = 0;
                        subState = -1;
                    }
                    break;
                }
                case 12: {
                	// Intro picture: a redraw paints the background, the two sprites and text 473
                	// in a framed box, and the blinking prompt is redrawn each frame until fire
                	// opens the questions (13) with the first answer selected.
                	if (redrawNeeded) {
                        clearScreen(2182534);
                        redrawNeeded = false;
                        spriteSheets[2].drawFrame(graphics, -1, 0, 54, 60, 0, 0, 0);
                        playerSprites[0].sprites.drawFrame(graphics, 0, 0, 39, 50, 0, 0, 0);
                        graphics.setColor(16491797);
                        graphics.fillRect(0, 68, 128, 55);
                        graphics.setColor(16645506);
                        graphics.fillRect(2, 70, 124, 51);
                        font.drawString(graphics, GloftPANI.getText(473), 64, 75, 17, 1);
                    }
                    graphics.setColor(2182534);
                    graphics.setClip(0, 146, 128, 15);
                    graphics.fillRect(0, 146, 128, 15);
                    font.drawString(graphics, GloftPANI.getText(421), 64, 146, 17, frameCount % 10L < 5L ? 0 : 1);
                    if (firePressed) {
                        screenState = 13;
                        forceRedraw = true;
                        optionSelection[0] = 0;
                    }
                    break;
                }
                // Questions that adjust the starting stats.
                case 13: {
                	// stateStep 0 and 1 are two questions, texts 457 and 461, with three answers
                	// each (458–460 and 462–464). Each answer adds a five-value row of
                	// LEVEL_UP_TABLE to stats 16, 15, 14, 23 and 12. Steps 2 and 3 show texts 474
                	// and 475 until fire, and step 4 opens the summary page.
                	if (redrawNeeded || needsRepaint) {
                        redrawNeeded = false;
                        clearScreen(2182534);
                        spriteSheets[2].drawFrame(graphics, -1, 0, 54, 60, 0, 0, 0);
                        playerSprites[0].sprites.drawFrame(graphics, 0, 0, 39, 50, 0, 0, 0);
                        if (stateStep < 2) {
                            optionSelection[2] = 457 + (stateStep << 2);
                            selectedIndex = -1;
                            optionSelection[1] = 2;
                            optionIds[0] = optionSelection[2] + 1;
                            optionIds[1] = optionSelection[2] + 2;
                            optionIds[2] = optionSelection[2] + 3;
                        } else if (stateStep < 4) {
                            graphics.setColor(16491797);
                            graphics.fillRect(0, 68, 128, 50);
                            graphics.setColor(16645506);
                            graphics.fillRect(2, 70, 124, 46);
                            if (stateStep == 5) {
                                int textId = 476;
                                int best;
                                if ((best = actors[0].stats[16]) < actors[0].stats[15]) {
                                    best = actors[0].stats[15];
                                    textId = 477;
                                }
                                if (best < actors[0].stats[14]) {
                                    textId = 478;
                                }
                                int rank = 0;
                                if (actors[0].stats[23] < 10) {
                                    rank = 1;
                                }
                                if (actors[0].stats[12] < 10) {
                                    rank += 2;
                                }
                                int rankText = RANK_INDEXES[rank] + actors[0].stats[0];
                                font.drawString(graphics, GloftPANI.getText(textId), 20, 90, 20, 1);
                                font.drawString(graphics, GloftPANI.getText(rankText), 20, 80, 20, 1);
                            } else {
                                font.drawString(graphics, GloftPANI.getText(474 + stateStep - 2), 64, 75, 17, 1);
                            }
                        }
                        Ui.drawSoftkeys();
                        needsRepaint = false;
                    }
                    if (stateStep < 2) {
                        Ui.drawMenuFrame(false, true);
                        Ui.updateMenu(false);
                        if (!firePressed && keyStates[14] >= 0) {
                            break;
                        }
                        // Worked: the row starts at 15 × question + 5 × answer, so question 0,
                        // answer 1 starts at byte 5 and adds -1, 3, -1, 0 and 3.
                        int row = stateStep * 15 + optionSelection[0] * 5;
                        actors[0].stats[16] += LEVEL_UP_TABLE[row];
                        actors[0].stats[15] += LEVEL_UP_TABLE[row + 1];
                        actors[0].stats[14] += LEVEL_UP_TABLE[row + 2];
                        actors[0].stats[23] += LEVEL_UP_TABLE[row + 3];
                        actors[0].stats[12] += LEVEL_UP_TABLE[row + 4];
                        needsRepaint = true;
                        optionSelection[0] = 0;
                        stateStep++;
                        break;
                    }
                    if (stateStep >= 2 && stateStep <= 3) {
                        graphics.setColor(2182534);
                        graphics.setClip(0, 146, 128, 15);
                        graphics.fillRect(0, 146, 128, 15);
                        // This prompt blinks every three frames.
                        font.drawString(graphics, GloftPANI.getText(421), 64, 146, 17, frameCount % 6L < 3L ? 0 : 1);
                        if (firePressed) {
                            stateStep++;
                            needsRepaint = true;
                        }
                        break;
                    }
                    // Step 4 opens summary page 25 with previousState 13, which makes that page
                    // start play when closed.
                    if (stateStep >= 4) {
                        screenState = 10;
                        subState = 25;
                        forceRedraw = true;
                        previousState = 13;
                        summaryFrames = 0;
                    }
                    break;
                }
                // Scrolling text pages.
                case 14: {
                	// The page's top is drawn at y 160 - stateStep, moving 5 px per frame.
                	// stateStep starts at 320, past 160 + 0, so the first frame loads page 0 (text
                	// 453).
                	if (stateStep == -1) {
                        stateStep = 320;
                        subState = -1;
                        subFrame = 0;
                        menuCounter = 0;
                        Ui.drawSoftkeys();
                    }
                    clearScreen(0);
                    // Once the page has scrolled fully off the top (stateStep ≥ 160 + its height),
                    // the next of texts 453 to 456 is loaded; past 456, or on a missing text,
                    // subState 127 ends the screen.
                    if (stateStep >= 160 + menuCounter) {
                        subFrame = 0;
                        stateStep = 0;
                        subState++;
                        if (453 + subState > 456) {
                            subState = 127;
                        }
                        String text;
                        if ((text = GloftPANI.getText(453 + subState)) == null) {
                            subState = 127;
                            break;
                        }
                        wrappedText = Actor.wrapText(text, 126);
                        // Page height is the leading plus one line height and leading per newline,
                        // plus one more line. With height 10, leading 2 and three newlines that
                        // gives 2 + 36 + 12 = 50.
                        menuCounter = font.metrics[0] & 0xff;
                        int length = text.length();
                        for (int k = 0; k < length; k++) {
                            if ('\n' == text.charAt(k)) {
                                menuCounter += font.getFontHeight() + (font.metrics[0] & 0xff);
                            }
                        }
                        menuCounter += font.getFontHeight() + (font.metrics[0] & 0xff);
                    }
                    boolean paused = false;
                    // When the page's centre reaches y 80, scrolling holds while subFrame grows by
                    // 83 per frame up to 2500, about 31 frames. With a height of 40 the hold
                    // starts at stateStep 100.
                    if (subFrame < 2500 && 160 - stateStep + menuCounter / 2 <= 80) {
                        subFrame += 83;
                        stateStep = 160 + menuCounter / 2 - 80;
                        paused = true;
                    }
                    Ui.drawSoftkeys();
                    graphics.setClip(0, 0, 128, 149);
                    font.drawString(graphics, wrappedText, 64, 160 - stateStep, 17, 0);
                    if (!paused) {
                        stateStep += 5;
                    }
                    // Slot 13 or the end of the pages returns to the main menu.
                    if (keyStates[13] >= 0 && subState != 127) {
                        break;
                    }
                    wrappedText = null;
                    forceRedraw = true;
                    stateStep = -1;
                    subState = -1;
                    subFrame = -1;
                    screenState = 6;
                    break;
                }
                // Help pages.
                case 15: {
                	// Three help pages (texts 412 to 414) with an "n /3" header, redrawn only when
                	// the page changes or on a full redraw. Left goes back and right or slot 14
                	// forward, both wrapping.
                	short[] pages = {412, 413, 414};
                    if (stateStep == -1) {
                        stateStep = 0;
                        Ui.drawSoftkeys();
                    }
                    if (redrawNeeded || lastMenuSlot != stateStep) {
                        lastMenuSlot = stateStep;
                        clearScreen(0);
                        font.drawString(graphics, Actor.wrapText(GloftPANI.getText(pages[stateStep]), 102), 64, 80, 3, 0);
                        font.drawString(graphics, new StringBuffer().append(stateStep + 1).append(" /3").toString(), 64, 18, 3, 0);
                    }
                    Ui.drawSoftkeys();
                    if (keyStates[14] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[3] < 0 && --stateStep < 0) {
                            stateStep = 2;
                        }
                    } else if (++stateStep > 2) {
                        stateStep = 0;
                    }
                    // Back returns to play when help was opened from the pause menu (previousState
                    // 8), and to the main menu otherwise.
                    if (keyStates[13] < 0) {
                        lastMenuSlot = -1;
                        forceRedraw = true;
                        if (8 == previousState) {
                            World.lastCameraX = -128;
                            needsRepaint = true;
                            previousState = screenState;
                            screenState = 8;
                            break;
                        }
                        screenState = 6;
                        forceRedraw = true;
                        stateStep = -1;
                        subState = -1;
                        subFrame = -1;
                    }
                    break;
                }
                case 16: {
                	// Exit confirm with text 440 and choice 0 preselected: choice 1 returns to the
                	// menu, any other answer destroys the MIDlet.
                	if (redrawNeeded) {
                        Ui.drawTitleBackground();
                        Ui.drawMenuFrame(false, true);
                        graphics.setColor(0);
                        graphics.setClip(0, 146, 128, 14);
                        graphics.fillRect(0, 146, 128, 14);
                        graphics.setClip(0, 0, 128, 160);
                        Ui.drawSoftkeys();
                    }
                    if (Actor.confirmText == null) {
                        Actor.confirmText = GloftPANI.getText(440);
                        dialogChoice = 0;
                    }
                    Ui.drawConfirmDialog(false);
                    if (!firePressed && keyStates[14] >= 0) {
                        break;
                    }
                    if (dialogChoice == 1) {
                        screenState = 6;
                        forceRedraw = true;
                        dialogChoice = -1;
                        break;
                    }
                    GloftPANI.instance.destroyApp(true);
                    break;
                }
                case 17: {
                	// Overwrite confirm with text 448: choice 1 returns to the menu; accepting
                	// clears the game data and loads a fresh game through state 7.
                	if (redrawNeeded) {
                        Ui.drawTitleBackground();
                        Ui.drawMenuFrame(false, true);
                        Ui.drawSoftkeys();
                    }
                    if (Actor.confirmText == null) {
                        Actor.confirmText = GloftPANI.getText(448);
                        dialogChoice = 0;
                    }
                    Ui.drawConfirmDialog(false);
                    if (!firePressed && keyStates[14] >= 0) {
                        break;
                    }
                    if (dialogChoice == 1) {
                        screenState = 6;
                        forceRedraw = true;
                        dialogChoice = -1;
                        break;
                    }
                    Ui.clearGameData();
                    screenState = 7;
                    stateStep = -1;
                    break;
                }
                // Ending picture.
                case 18: {
                	// On entry the ending picture is composed once into the World.snapshot buffer:
                	// text 489, then the hero and the friend with their palettes, facing each
                	// other.
                	if (stateStep == -1) {
                        if (World.snapshot == null) {
                            World.snapshotGraphics = (World.snapshot = Image.createImage(World.bufferWidth, World.bufferHeight)).getGraphics();
                        }
                        Graphics buffer = World.snapshotGraphics;
                        buffer.setClip(0, 0, 128, 160);
                        buffer.setColor(0);
                        buffer.fillRect(0, 0, 128, 160);
                        font.drawString(buffer, GloftPANI.getText(489), 64, 32, 1, 0);
                        Actor hero = actors[0];
                        Sprite heroSprite = playerSprites[hero.info[5]];
                        heroSprite.sprites.palette = hero.info[15];
                        heroSprite.facing = 0;
                        // 15104, 20224 and 30720 are 59, 79 and 120 pixels in 8.8 fixed point.
                        heroSprite.paintAt(buffer, 15104, 30720, 19);
                        Actor friend = actors[World.findActor(Actor.friendId)];
                        Sprite friendSprite = playerSprites[friend.info[5]];
                        friendSprite.sprites.palette = friend.info[15];
                        friendSprite.facing = 1;
                        friendSprite.paintAt(buffer, 20224, 30720, 19);
                        Ui.drawSoftkeys();
                    }
                    if (redrawNeeded) {
                        clearScreen(0);
                        graphics.drawImage(World.snapshot, 0, 0, 0);
                    }
                    // stateStep counts frames. On frame 2 the world and game data are released;
                    // after frame 40, about 4 s at the loop's pace, or on fire the picture closes
                    // to the extra prompt (19) or the main menu.
                    if (stateStep == 2) {
                        World.unload();
                        MapRenderer.reset();
                        Ui.clearGameData();
                        World.areaData = null;
                        World.areaTiles = null;
                        World.areaObjects = null;
                        inNoticeMode = false;
                    } else if (stateStep > 40 || firePressed) {
                        World.snapshot = null;
                        stateStep = -2;
                        subState = -1;
                        if (hasExtraOption) {
                            screenState = 19;
                        } else {
                            screenState = 6;
                            stateStep = -2;
                            Ui.drawTitleBackground();
                            GloftPANI.playSound(0, false);
                        }
                    }
                    stateStep++;
                    break;
                }
                case 19: {
                	// Prompt for the extra screens: fire opens them through state 20 with
                	// sub-state 69.
                	graphics.fillRect(0, 0, 128, 160);
                    font.drawString(graphics, GloftPANI.getText(417), 64, 80, 3, 0);
                    font.drawString(graphics, GloftPANI.getText(421), 64, 130, 17, frameCount % 10L < 5L ? 0 : 1);
                    if (firePressed) {
                        gameMode = 1;
                        Ui.setSoftkeys(true, false);
                        stateStep = -1;
                        subState = 69;
                        screenState = 20;
                        GloftPANI.stopSound();
                    }
                    break;
                }
                case 20: {
                	// Promo screens: 69 starts Promo with text 320, 71 passes keys and paints each
                	// frame, and 70 reloads the menu images from pack "/0" and returns to the main
                	// menu.
                	graphics.setClip(0, 0, 128, 160);
                    switch (subState) {
                    case 69:
                        titleImage = null;
                        Promo.start(GloftPANI.getText(320), 0);
                        subState = 71;
                        break screen;
                    case 70: {
                        titleImage = null;
                        imageSets[0] = null;
                        GloftPANI.openPack("/0");
                        byte[] raw;
                        titleImage = Image.createImage(raw = GloftPANI.readEntry(1), 0, raw.length);
                        if (cursorImage == null) {
                            int variant;
                            if ((variant = Promo.getVariant()) == 0) {
                                raw = GloftPANI.readEntry(3);
                            } else if (variant == 1) {
                                raw = GloftPANI.readEntry(5);
                            } else if (variant == 2) {
                                raw = GloftPANI.readEntry(4);
                            }
                            cursorImage = Image.createImage(raw, 0, raw.length);
                        }
                        GloftPANI.closePack();
                        screenState = 6;
                        GloftPANI.playSound(0, false);
                        forceRedraw = true;
                        stateStep = -1;
                        break screen;
                    }
                    case 71: {
                        // Each freshly pressed slot is turned into a Promo key value: up 21, down
                        // 32, left 23, right 24, slot 14 or fire 25, slot 13 26, and 0 when
                        // nothing was pressed.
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
                        // A true result from Promo.handleKey switches to 70 on the next frame.
                        if (Promo.handleKey(key)) {
                            subState = 70;
                        }
                        Promo.paint(graphics);
                        break screen;
                    }
                    default:
                        break screen;
                    }
                }
                case 21: {
                    // Redraws the title background and enters the main menu.
                    Ui.drawTitleBackground();
                    screenState = 6;
                    break;
                }
                default:
                    break;
            }

            // In debug mode a red label is drawn over every frame.
            if (debugEnabled) {
            	d.setColor(16711680);
    			d.drawString("Enable", 20, 20, 0);
    		}
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Keys are aged after the state logic, so each state sees a press in the form the previous
        // frame left it. redrawNeeded lasts one frame unless forceRedraw asked for another, and a
        // forced redraw also clears selectedIndex.
        updateKeys();
        redrawNeeded = false;
        if(forceRedraw)
        {
            redrawNeeded = true;
            selectedIndex = -1;
            forceRedraw = false;
        }
        justShown = false;
        dropFrame = false;
        // In play, notice mode starts when Actor.timers[17] reaches 0, and it ends as soon as any
        // sub-state other than 0 runs.
        if(screenState == 8 && Actor.timers[17] == 0L)
        {
            inNoticeMode = true;
        }
        if(subState != 0)
        {
            inNoticeMode = false;
        }

        // In free play, with a condition active, notice mode on and the hint not hidden, frame 3
        // of the hint sheet is drawn about 4.7 px right of and 31 px above the player, and the
        // hint sprite about 9.4 px right of and 45.7 px above it, in 8.8 fixed point.
        if (screenState == 8 && subState == 0 && Actor.conditionType != -1 && inNoticeMode && !Actor.hintHidden) {
            graphics.setClip(0, 10, 160, 128);
            Sprite hint = uiSprites[11];
            hint.sprites.drawFrame(graphics, 3, 0, playerSprites[0].x + 1200 >> 8, -8000 + playerSprites[0].y >> 8, 0, 0, 0);
            hint.x = playerSprites[0].x + 2400;
            hint.y = -11700 + playerSprites[0].y;
            hint.paint(graphics);
            hint.update();
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Every slot is cleared first, so only the latest key is tracked. A key that is held is
        // ignored, a negative one restarts at 0, and the count then becomes 1.
        clearKeys();
        byte key = mapKeyCode(keyCode);
        if(keyStates[key] > 0)
        {
            return;
        }
        if(keyStates[key] < 0)
        {
            keyStates[key] = 0;
        }
        if(keyStates[key] < 126)
        {
            keyStates[key] = (byte)(keyStates[key] + 1);
        }
    }

    protected final void keyReleased(int keyCode)
    {
        // Negates a held count (held 5 frames gives -5), so the key reads as released until
        // updateKeys zeroes it. A key that is already 0 or negative is left alone.
        byte key = mapKeyCode(keyCode);
        if(keyStates[key] > 0)
        {
            keyStates[key] = (byte)-keyStates[key];
        }
    }

    // Maps a device key code onto one of the 15 key slots.
    private static byte mapKeyCode(int keyCode)
    {
        byte key = 0;
        switch(keyCode)
        {
        // Codes -6, -21 and 21 go to slot 14, and -7, -22 and 22 to slot 13. Codes -1 to -5 and
        // keys 2, 8, 4, 6 and 5 give up, down, left, right and fire (slots 1 to 5). The other
        // digits, * and # get slots 6 to 12, and unknown codes share slot 0.
        case -6:
        case -21:
        case 21:
            key = 14;
            break;

        case -7:
        case -22:
        case 22:
            key = 13;
            break;

        case -1:
        case KEY_NUM2:
            key = 1;
            break;

        case -2:
        case KEY_NUM8:
            key = 2;
            break;

        case -3:
        case KEY_NUM4:
            key = 3;
            break;

        case -4:
        case KEY_NUM6:
            key = 4;
            break;

        case -5:
        case KEY_NUM5:
            key = 5;
            break;

        case KEY_NUM0:
            key = 6;
            break;

        case KEY_NUM1:
            key = 7;
            break;

        case KEY_NUM3:
            key = 8;
            break;

        case KEY_NUM7:
            key = 9;
            break;

        case KEY_NUM9:
            key = 10;
            break;

        case KEY_STAR:
            key = 11;
            break;

        case KEY_POUND:
            key = 12;
            break;

        default:
            key = 0;
            break;
        }
        return key;
    }

    private static void updateKeys()
    {
        // Ages every slot once per frame: a negative value becomes 0, and a held count grows up to
        // 126. Outside free play, and for slots 13 and 14 everywhere, the new count is negated, so
        // a menu press reads 1, then -2, then 0 even while the key is still down.
        for(int k = 0; k < 15; k++)
        {
            // Slot 5 is fire. firePressed is true on the frame fire was first pressed (1), or pressed and
            // released within that frame (-1). It is never true while fire is merely held.
            if(k == 5)
            {
                firePressed = false;
                if(keyStates[k] == 1 || keyStates[k] == -1)
                {
                    firePressed = true;
                }
            }
            if(keyStates[k] == 0)
            {
                continue;
            }
            if(keyStates[k] < 0)
            {
                keyStates[k] = 0;
                continue;
            }
            if(keyStates[k] < 126)
            {
                keyStates[k] = (byte)(keyStates[k] + 1);
                // Outside free play every key press counts only once.
                if(screenState != 8 || subState != 0)
                {
                    keyStates[k] = (byte)-keyStates[k];
                } else
                {
                    if(k >= 13)
                    {
                        keyStates[k] = (byte)-keyStates[k];
                    }
                }
            }
        }

    }

    private static void clearKeys() {
		// Zeroes every slot; used on hide, show and each key press.
		for( int i = 0; i < keyStates.length; i++) {
			keyStates[i] = 0;
		}
	}

    /**
     * False while a scripted scene runs (quest steps 9 to 10). Free-play movement, fire, the pause
     * key and the info pages all need it.
     */
    static boolean actionsEnabled = true;
    /**
     * Top-level state dispatched by paint; a negative value ends run.
     */
    static int screenState;
    /**
     * Screen to return to: 8 sends help back to play and 13 marks the summary page as part of
     * creation; -1 means none.
     */
    static int previousState;
    /**
     * Step counter within the current screen; several screens use -1 or -2 to mean "initialise on
     * the next frame" and count up from there.
     */
    static int stateStep;
    static int selectedSlot;
    static int summaryFrames;
    /**
     * True for the frame that must repaint its whole background; set from forceRedraw at the end
     * of paint.
     */
    static boolean redrawNeeded;
    /**
     * Request for a full redraw on the next frame; consumed at the end of paint.
     */
    static boolean forceRedraw;
    static boolean justShown;
    static boolean hasSaveData = false;
    static Sprite playerSprites[];
    static SpriteSet imageSets[];
    static SpriteSet imageGrid[][];
    static byte animFrames[][];
    static byte animCounts[][];
    static Actor actors[];
    static Sprite effectSprites[];
    static SpriteSet spriteSheets[];
    static Sprite uiSprites[];
    static byte tileType;
    /**
     * Sub-state of play (8), the info pages (10) and the promo screens (20); as a byte it stays
     * within -128 to 127.
     */
    static byte subState;
    /**
     * Next play sub-state, applied at the end of the frame; -1 means none.
     */
    static byte pendingState;
    /**
     * Sub-state to resume after a camera jump (sub-state 1); -1 means free play.
     */
    static byte savedPending = -1;
    /**
     * Index into World.menuItems of the entry being used.
     */
    static byte lastSlot;
    static int queueSize;
    /**
     * Write position in commandQueue; reset at each fire in free play.
     */
    static int queuePos;
    /**
     * Up to three menu choices collected in sub-state 34. The action cost checks read the first
     * two bytes, and sub-state 15 reads the three bytes ending at queuePos.
     */
    static byte commandQueue[] = {
        -1, -1, -1
    };
    /**
     * Camera target for the next camera jump; starts at -1 so the first object found counts as
     * different.
     */
    static int targetX = -1;
    static int targetY = -1;
    /**
     * Area the player is in, 0 to 3; Actor.targetMap is the one the quest wants next.
     */
    static int mapMode = 0;
    static int menuMode = 0;
    static int scrollIndex = 0;
    /**
     * Offsets from the bottom edge for the title banner, one per frame: up from +5 to -55, held
     * there, then down to +15, below the screen.
     */
    static int SCROLL[] = {
        5, -5, -15, -25, -35, -45, -55, -55, -55, -55,
        -55, -55, -55, -55, -55, -55, -55, -55, -55, -55,
        -55, -55, -55, -55, -55, -55, -55, -45, -35, -25,
        -15, -5, 5, 15
    };
    static long startTime;
    /**
     * Frames since the current play sub-state began; other screens reuse it as a frame count, and
     * the text pages use it for the page height in pixels.
     */
    static int menuCounter;
    /**
     * Elapsed milliseconds for fades and transitions, or a stage flag for the area build and the
     * text-page hold.
     */
    static int subFrame;
    static SpriteSet font;
    static Image titleImage;
    static Image iconImage;
    static Image cursorImage;
    /**
     * Text ids of the current menu's entries, in display order.
     */
    static int optionIds[] = new int[16];
    static int optionFlags[] = new int[16];
    static String messageLines[] = new String[16];
    static String pendingText;
    static String wrappedText;
    /**
     * Menu values shared with Ui: [0] is read as the highlighted entry and [1] in the slot and
     * last-entry arithmetic; the others are set as parameters before a menu starts.
     */
    static int optionSelection[] = new int[6];
    static int savedSelection[] = null;
    static int phase;
    /**
     * Tells loading whether this is a first start, and tells sub-state 82 whether to restart to
     * the menu or exit.
     */
    static boolean isNewGame;
    /**
     * Player position saved before an item moves the player, restored when the item's animation
     * ends.
     */
    static int savedPosition[];
    static String heroTitle;
    static byte gameMode;
    /**
     * Page shown on info page 24, from 0 to pageCount - 1.
     */
    static byte pageIndex;
    static boolean menuDirty;
    static int pageCount;
    static int valueTable[];
    static boolean cheatToggle;
    static boolean debugEnabled;
    /**
     * Slot expected next in the debug key sequence.
     */
    static int menuIndex;
    static byte levelOrder[];
    static Image frameImage;
    static int cursorX;
    static int cursorY;
    static boolean cursorVisible;
    static boolean blinkPhase;
    static int selectedIndex;
    static int moveDirX;
    static int moveDirY;
    static int optionCount;
    static int levelStatMax;
    static int statMin;
    static int statStep;
    static int pendingActionType;
    static int pendingActionTarget;
    static boolean cutsceneDone;
    static boolean showCostBar;
    static byte nextMode;
    static final byte EMPTY_BUFFER[];
    static byte saveBuffer[];
    /**
     * Answer of the confirm dialog: states treat 0 as accept and 1 as cancel.
     */
    static int dialogChoice;
    static int lastMenuSlot;
    static boolean overlayEnabled;
    static boolean soundOn;
    static int elapsedCounter;
    static boolean needsRepaint;
    static int statBases[];
    static boolean showHud;
    static int fromState;
    static int turnIndex;
    static long lastAnimTime;
    static boolean hasTarget;
    /**
     * Guide tracking: [0] actor, [1] object and [2] exit indices (-1 when unused), [3] and [4] the
     * guide point's world position, [5] and [6] indicator offsets.
     */
    static short trackedIds[];
    static boolean dropFrame;
    /**
     * Last guide target; -2 means none yet, which skips the guide restore in play.
     */
    public static int lastTarget;
    public static boolean forcedRefreshFlag;
    /**
     * Set by the creation summary so that the first play frame saves the new game.
     */
    static boolean pendingTeleport;
    /**
     * Per creation slot, the largest value allowed for stats[slot + 2].
     */
    static int levelStatMaxArr[];
    /**
     * Per creation slot, the smallest value; going below it wraps to the maximum.
     */
    static int statMinArr[];
    /**
     * Per creation slot, how much left or right changes the value.
     */
    static int statStepArr[];
    /**
     * Five bytes per answer, added to stats 16, 15, 14, 23 and 12; question q, answer a starts at
     * byte 15q + 5a.
     */
    public static final byte LEVEL_UP_TABLE[];
    public static final int RANK_INDEXES[];
    static Graphics graphics;
    private long frameStart;
    /**
     * See the constructor: held counts, negative releases or aged presses, 0 for up.
     */
    static byte keyStates[];
    /**
     * Set while the canvas is hidden; run and paint skip drawing meanwhile.
     */
    private static boolean isHidden;
    static long frameTime;
    private boolean running = false;
    /**
     * Frames painted so far; the blinking prompts take it modulo 10 or 6.
     */
    static long frameCount;
    /**
     * Milliseconds between this paint and the previous one.
     */
    static long deltaTime;
    private static long lastFrameTime;
    /**
     * Set by showNotify; makes character creation repaint its panel once.
     */
    static boolean shownAgain;
    static boolean hasExtraOption;
    /**
     * On while free play shows condition hints; see the end of paint.
     */
    static boolean inNoticeMode;
    /**
     * True for the frame after fire was first pressed; see updateKeys.
     */
    static boolean firePressed;
    /**
     * Scratch values shared by screens: [0] is the page-25 scroll position or the creation part
     * average, [1] the creation part.
     */
    static int miscCounters[];

    static {
        savedPosition = new int[2];
        menuDirty = false;
        menuIndex = 0;
        levelOrder = new byte[] {
            3, 11, 1
        };
        pendingActionType = -1;
        pendingActionTarget = -1;
        cutsceneDone = false;
        showCostBar = true;
        nextMode = 1;
        EMPTY_BUFFER = new byte[1];
        saveBuffer = null;
        lastMenuSlot = -1;
        overlayEnabled = false;
        soundOn = true;
        needsRepaint = true;
        statBases = new int[] {
            13, 105, 100, 64, 28, 45, 16, 38
        };
        fromState = 1;
        turnIndex = 0;
        lastAnimTime = 0L;
        hasTarget = true;
        trackedIds = new short[] {
            -1, -1, -1, -1, -1, 0, 0
        };
        dropFrame = false;
        lastTarget = -2;
        forcedRefreshFlag = false;
        pendingTeleport = false;
        levelStatMaxArr = (new int[] {
            2, 16, 2, 15, 2, 15
        });
        statMinArr = (new int[] {
            0, 0, 0, 0, 0, 0
        });
        statStepArr = (new int[] {
            1, 1, 1, 1, 1, 1
        });
        // Only the first 30 bytes are reachable from the two questions with three answers each.
        LEVEL_UP_TABLE = (new byte[] {
            3, -1, -1, 3, -1, -1, 3, -1, 0, 3,
            -1, -1, 3, 3, -3, -1, -1, 3, 3, -3,
            -1, 3, -1, 0, 3, 3, -1, -1, -2, 3,
            -1, 3, -1, 0, 3, 3, -1, -1, -1, 2,
            -1, -1, 3, 1, 0, -1, -1, 3, -1, 3,
            3, -1, -1, -1, -3, -1, 3, 0, 0, -1
        });
        RANK_INDEXES = (new int[] {
            479, 481, 483, 485
        });
        graphics = null;
        isHidden = false;
        frameCount = 0L;
        deltaTime = 0L;
        lastFrameTime = 0L;
        shownAgain = false;
        hasExtraOption = false;
        inNoticeMode = false;
        miscCounters = new int[21];
    }
}
