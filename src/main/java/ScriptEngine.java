/*
 * Interprets the game's byte-coded scripts and drives the menus, HUD and camera they affect, all
 * through static state held on GameCanvas and Sprite. Event records from sceneTable or headerData
 * go through runEventRecords or runScriptEntry into executeOpcode, which handles many opcodes
 * itself and hands the rest to executeOpcodeExtended; opcodes often call each other, such as 135
 * for stat changes or 133 for messages. Timed per-slot scripts are set up by initScriptObject and
 * stepped once per tick by advanceScript, which fires a step's commands on its tick and spreads
 * camera or sprite moves over the ticks between steps. Conditional opcodes keep their running
 * result in flags2[0], with flags2[1] choosing how later tests combine with it, so test opcodes
 * must run before the opcodes gated on them. changeScene records the current mode in
 * menuCounters[0], and most painting and input methods branch on that value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScriptEngine {

    /**
     * Switches to the area whose id is sceneId and starts every script slot belonging to it,
     * returning false when no scene has that id. The slots of scene index i begin after the summed
     * sizes of the scenes before it: with sceneSizes {3, 2, 4} and index 2, slots 5 to 8 are
     * started. The area is also recorded in doneList, so alreadyDone tells later scripts whether
     * the current choice has visited it before.
     */
    static boolean enterArea(int sceneId) {
        for (int sceneIndex = 0; sceneIndex < GameCanvas.sceneCount; sceneIndex++) {
            if (GameCanvas.sceneIds[sceneIndex] != sceneId) {
                continue;
            }
            int areaIndex = sceneIndex;
            // Mode 2 clears the sprite list before the area's scripts bind or create their sprites
            // in initScriptObject.
            changeScene(2);
            // forceDone is a one-shot flag set by opcode 100, so an area entered from a script
            // counts as already visited and the flag is consumed here.
            if (GameCanvas.forceDone) {
                GameCanvas.alreadyDone = true;
                GameCanvas.forceDone = false;
            } else {
                GameCanvas.alreadyDone = false;
            }
            // The key packs the current choice above the 1-based scene index, so choice 3 and
            // index 4 give 3*256+5 = 773; the +1 keeps index 0 from producing the 0 that ends the
            // list.
            int key = (GameCanvas.choice << 8) + areaIndex + 1;
            // doneList is zero-terminated with room for 128 keys; the scan stops at the first
            // empty slot or once a match sets alreadyDone.
            for (int slot = 0; slot < 128 && GameCanvas.doneList[slot] != 0 && !GameCanvas.alreadyDone; slot++) {
                if (key == GameCanvas.doneList[slot]) {
                    GameCanvas.alreadyDone = true;
                }
            }
            if (!GameCanvas.alreadyDone) {
                int freeSlot;
                // Finds the first empty slot; when all 128 are used the key is not recorded and
                // the area is treated as new on every later entry.
                for (freeSlot = 0; freeSlot < 128 && GameCanvas.doneList[freeSlot] != 0; freeSlot++) {
                }
                if (freeSlot < 128) {
                    GameCanvas.doneList[freeSlot] = (short) key;
                }
            }
            if (GameCanvas.savedPlayer == null) {
                GameCanvas.savedPlayer = Sprite.player;
            }
            GameCanvas.savedPlayer = null;
            GameCanvas.cursorSprite = null;
            // The player's per-tick step is cleared so no motion carries over into the new area.
            Sprite.stepX = 0;
            Sprite.stepY = 0;
            // pageStart is the prefix sum of sceneSizes, the same layout setAreaEnabled and
            // opcodes 101 and 115 use.
            int pageStart = 0;
            for (int group = 0; group < areaIndex; group++) {
                pageStart += GameCanvas.sceneSizes[group];
            }
            GameCanvas.pageStart = pageStart;
            GameCanvas.pageCount = GameCanvas.sceneSizes[areaIndex];
            // Each slot is started with its enabled bit (value 2 in scriptFlags) cleared, because
            // flag is false.
            for (int page = 0; page < GameCanvas.pageCount; page++) {
                initScriptObject(GameCanvas.pageStart + page, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows dialogText as a message only while a choice is active (GameCanvas.choice nonzero),
     * with speaker code -5 in menuCounters[6] and menuCounters[7] zero; otherwise the pending text
     * is discarded.
     */
    public static void showPendingDialog() {
        if (GameCanvas.choice != 0) {
            splitDialogText(GameCanvas.dialogText);
            GameCanvas.menuCounters[6] = -5;
            GameCanvas.menuCounters[7] = 0;
            // Mode 1 is the message scene; changeScene(1) also resets the stat bars when
            // statDialogMode is 1.
            changeScene(1);
            return;
        }
        GameCanvas.dialogText = "";
    }

    /**
     * Runs the current area's script through opcode 161 and stamps the area with the time and
     * trigger once its repeat interval has passed. It fires when no minimum interval is set, when
     * the area has never been stamped (-1), when the current trigger differs from the recorded
     * one, or after intervalMin+intervalRange minutes: 10 and 5 give 15*60000 = 900000 ms of
     * elapsedMillis. Nothing happens until timestamps has been allocated.
     */
    public static void checkAreaTimer() {
        if (GameCanvas.timestamps != null) {
            if (Sprite.intervalMin <= 0
                    || GameCanvas.timestamps[Sprite.areaIndex] == -1L
                    || GameCanvas.areaSeen[Sprite.areaIndex] != Sprite.currentTrigger
                    || GameCanvas.elapsedMillis
                            - GameCanvas.timestamps[Sprite.areaIndex] >= (Sprite.intervalMin
                                    + Sprite.intervalRange) * 60000) {
                executeOpcode(161, Sprite.areaScript, -1, -1, -1);
                // Recording the trigger and time after the run means the script fires again only
                // after another full interval or a trigger change.
                GameCanvas.areaSeen[Sprite.areaIndex] = Sprite.currentTrigger;
                GameCanvas.timestamps[Sprite.areaIndex] = GameCanvas.elapsedMillis;
            }
        }
    }

    /**
     * Decodes one 10-byte record of five big-endian unsigned 16-bit values and runs it, returning
     * false for opcode 0 so callers can stop at a terminating record. The offset sums
     * sceneIndex*10, entryIndex*6 and slotIndex*10, so scene 2, entry 1, slot 3 reads bytes 56 to
     * 65. Unlike runEventRecords the values are not sign-extended, so 0xFFFF arrives as 65535
     * rather than -1.
     */
    public static boolean runScriptEntry(int sceneIndex, byte[] data, int entryIndex, int slotIndex) {
        int offset = sceneIndex * 10 + entryIndex * 6 + slotIndex * 10;
        int opcode = (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
        int arg1 = (data[offset + 2] & 0xff) << 8 | (data[offset + 2 + 1] & 0xff);
        int arg2 = (data[offset + 4] & 0xff) << 8 | (data[offset + 4 + 1] & 0xff);
        int arg3 = (data[offset + 6] & 0xff) << 8 | (data[offset + 6 + 1] & 0xff);
        int arg4 = (data[offset + 8] & 0xff) << 8 | (data[offset + 8 + 1] & 0xff);
        // The record runs before the test, so opcode 0 still reaches executeOpcode, which has no
        // case for it in either of its switches.
        executeOpcode(opcode, arg1, arg2, arg3, arg4);
        if (opcode == 0) {
            return false;
        }
        return true;
    }

    /**
     * Places the player's move target 20 pixels beside target on the side the player faces and
     * starts the move with mode. Positions are in 1/16-pixel units, so 20<<4 = 320 is 20 pixels: a
     * player facing 1 aims at target.x+320, any other facing at target.x-320. When that spot is
     * blocked, prevState is put back and the map flagged for redraw; when it is free the player
     * first switches to state 3.
     */
    public static void movePlayerTo(Sprite target, int mode) {
        // The 20 stored in menuCounters[36] is the distance in pixels used below; opcode 182 later
        // resets this counter to 35 only when it has run down.
        GameCanvas.menuCounters[36] = 20;
        Sprite.player.moveTarget = null;
        // The old target array is released and a collection requested before the new one is
        // allocated, the same pattern the other reallocations in this class follow.
        System.gc();
        Sprite.player.moveTarget = new int[2];
        if (Sprite.player.facing == 1) {
            Sprite.player.moveTarget[0] = target.x + (GameCanvas.menuCounters[36] << 4);
        } else {
            Sprite.player.moveTarget[0] = target.x - (GameCanvas.menuCounters[36] << 4);
        }
        Sprite.player.moveTarget[1] = target.y;
        // The copy holds four entries, so prevState must not be longer than four.
        int[] savedFlags = new int[4];
        for (int index = 0; index < Sprite.player.prevState.length; index++) {
            savedFlags[index] = Sprite.player.prevState[index];
        }
        // prevState is restored to the values copied before this isFree test when the spot is not
        // free.
        if (!Sprite.isFree(Sprite.player.moveTarget[0], Sprite.player.moveTarget[1], true)) {
            for (int index = 0; index < Sprite.player.prevState.length; index++) {
                Sprite.player.prevState[index] = savedFlags[index];
            }
            GameCanvas.mapDirty = true;
            Sprite.player.advanceState(mode);
        } else {
            Sprite.player.setState(3);
            Sprite.player.advanceState(mode);
        }
        Sprite.player.frameCounter = 0;
        // Sprite.target is what opcodes 155 and 182 read later.
        Sprite.target = target;
    }

    /**
     * Paints the top HUD: the cash counter, the current choice's name and the clock box, redrawing
     * only what changed. The clock text is compared with the last painted text each call, and the
     * cash display steps toward cash by 11 while more than 11 away and then by 1, so 100 shown
     * against 130 goes 111, 122, 123 and on by ones up to 130. The clock box is repainted whenever
     * flags2[3] is set, which a full redraw also sets.
     */
    public static void paintHud(Graphics graphics) {
        // formatTime is compared against the cached text so the clock box is repainted only when
        // its text actually changes.
        if (GameCanvas.lastTimeText == null
                || !GameCanvas.lastTimeText.equals(GameCanvas.formatTime())) {
            GameCanvas.lastTimeText = GameCanvas.formatTime();
            GameCanvas.flags2[3] = true;
        }
        // The cash count-up is held still in the modes isMenuScene lists.
        if (!isMenuScene(GameCanvas.menuCounters[0])) {
            if (GameCanvas.displayCash < GameCanvas.cash) {
                if (Math.abs(GameCanvas.cash - GameCanvas.displayCash) > 11) {
                    GameCanvas.displayCash += 11;
                } else {
                    GameCanvas.displayCash++;
                }
                GameCanvas.dirty = true;
            } else if (GameCanvas.displayCash > GameCanvas.cash) {
                if (Math.abs(GameCanvas.cash - GameCanvas.displayCash) > 11) {
                    GameCanvas.displayCash -= 11;
                } else {
                    GameCanvas.displayCash--;
                }
                GameCanvas.dirty = true;
            }
        }
        if (GameCanvas.dirty) {
            // A full redraw passes wide as true, so paintFrame also draws the bottom label box.
            paintFrame(graphics, true);
            GameCanvas.mainFont.setStyle(0);
            GameCanvas.iconFont.drawIcon(graphics, 0, 8, 10, 0, 0, 0);
            GameCanvas.mainFont.drawString(graphics,
                    new StringBuffer().append("_").append(GameCanvas.displayCash).append("_").toString(), 17, 11,
                    6);
            GameCanvas.mainFont.setStyle(1);
            if (GameCanvas.mode == 0) {
                int choiceIndex = GameCanvas.choice;
                // Choice 7 shows the following name in choiceNames once flags[2211] is positive.
                if (GameCanvas.choice == 7 && GameCanvas.flags[2211] > 0) {
                    choiceIndex++;
                }
                GameCanvas.mainFont.drawString(graphics,
                        new StringBuffer().append("_").append(GameCanvas.getString(GameCanvas.iconData,
                                GameCanvas.choiceNames[choiceIndex])).append("_").toString(),
                        88, 9, 3);
            }
            GameCanvas.flags2[3] = true;
        }
        // The bottom bar is painted on every call, not only on full redraws, so its visibility
        // follows talkIndex and the mode each frame.
        paintBottomBar(graphics);
        if (GameCanvas.flags2[3]) {
            // The clip is set back to the full 176 by 220 area before the clock box is painted.
            GameCanvas.setClip(graphics, 0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRoundRect(139, 2, 37, 18, 9, 9);
            graphics.setColor(GameCanvas.hudFill);
            graphics.fillRoundRect(141, 4, 33, 14, 7, 7);
            graphics.setColor(16777215);
            graphics.fillRoundRect(142, 5, 31, 4, 3, 3);
            graphics.setColor(GameCanvas.hudAccent);
            graphics.fillRoundRect(142, 11, 31, 7, 3, 3);
            GameCanvas.mainFont.setStyle(1);
            GameCanvas.mainFont.drawString(graphics,
                    new StringBuffer().append("_").append(GameCanvas.formatTime()).append("_").toString(), 158, 11,
                    3);
            // Clearing the flag here means the clock box is painted once per change rather than
            // every frame.
            GameCanvas.flags2[3] = false;
        }
    }

    /**
     * Maps a script direction code 0..7 onto one of five indices and returns -1 for any other
     * value: 0 and 5 give 0, 1 and 2 give 4, 3 and 6 give 2, 4 gives 3 and 7 gives 1.
     * refreshSelection stores the result in GameCanvas.direction.
     */
    public static int toDirectionIndex(int direction) {
        int result = -1;
        switch (direction) {
            case 0:
            case 5: {
                result = 0;
                break;
            }
            case 1:
            case 2: {
                result = 4;
                break;
            }
            case 3:
            case 6: {
                result = 2;
                break;
            }
            case 4: {
                result = 3;
                break;
            }
            case 7: {
                result = 1;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Rebuilds the stored name from flags 10..29, read as up to ten 16-bit characters with the low
     * byte first. A pair of zero bytes ends the name early, so flags[10]=72 followed by four zero
     * bytes yields a one-character string with code 72; an all-zero first pair yields an empty
     * string.
     */
    public static String readStoredName() {
        String name = "";
        int done = 0;
        for (int index = 0; index < 10 && done == 0; index++) {
            if (GameCanvas.flags[10 + (index << 1)] == 0 && GameCanvas.flags[10 + (index << 1) + 1] == 0) {
                done = 1;
            } else {
                name = new StringBuffer().append(name)
                        .append((char) ((GameCanvas.flags[10 + (index << 1) + 1] & 0xff) << 8
                                | GameCanvas.flags[10 + (index << 1)] & 0xff))
                        .toString();
            }
        }
        return name;
    }

    /**
     * Returns the squared distance in whole pixels between two points given in 1/16-pixel units;
     * each difference is shifted down by 4 before squaring, so points 160 and 480 apart in x and
     * level in y give 20*20 = 400. Shifting first keeps the squares small and drops sub-pixel
     * parts, so points less than 16 units apart count as 0.
     */
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2) >> 4;
        int dy = Math.abs(y1 - y2) >> 4;
        return dx * dx + dy * dy;
    }

    /**
     * Paints the bottom bar with label string 78 and, unless cheatMode is set, an icon, and
     * records in bottomBarVisible whether it was drawn. It is shown when no sprite is being talked
     * to (talkIndex negative) or the mode is one of the listed ones, and hidden otherwise.
     */
    public static void paintBottomBar(Graphics graphics) {
        if (Sprite.talkIndex < 0 || GameCanvas.menuCounters[0] == 2
                || GameCanvas.menuCounters[0] == 4 || GameCanvas.menuCounters[0] == 9
                || GameCanvas.menuCounters[0] == 1 || GameCanvas.menuCounters[0] == 7
                || GameCanvas.menuCounters[0] == 11 || GameCanvas.menuCounters[0] == 10
                || GameCanvas.menuCounters[0] == 14 || GameCanvas.menuCounters[0] == 22
                || GameCanvas.menuCounters[0] == 26 || GameCanvas.menuCounters[0] == 13
                || GameCanvas.menuCounters[0] == 12) {
            // The background colour is reset and the scroll state cleared before the box is drawn
            // so the label sits at the fixed position 88, 210.
            GameCanvas.clearBgColor(5592405);
            drawTextBox(graphics, 39, 202, 96, 18, 7);
            GameCanvas.resetScroll();
            GameCanvas.mainFont.setStyle(0);
            GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(GameCanvas.iconData, 78), 88,
                    210, 3);
            if (!GameCanvas.cheatMode) {
                GameCanvas.bigFont.drawIcon(graphics, 44, 24, 219, 0, 0, 0);
            }
            GameCanvas.bottomBarVisible = true;
        } else {
            GameCanvas.bottomBarVisible = false;
            return;
        }
    }

    /**
     * Paints the two-row on/off list: row 0 follows soundEnabled2 and row 1 follows flags[78],
     * each showing string 121 when on and 122 when off. The frame and row titles come from
     * paintMenuItems with 4 rows when wide and 2 otherwise, but only two toggle rows are drawn.
     * The selected row, menuState2[1]+menuState2[2], is bracketed by a pair of triangles at x 112
     * and 152.
     */
    public static void paintChoiceList(Graphics graphics, boolean wide) {
        int rows = wide ? 4 : 2;
        paintMenuItems(graphics, GameCanvas.buffer, rows, 26, 116, false);
        int selected = 0;
        int currentScreen = GameCanvas.currentScreen;
        // Rows are 15 pixels high and centred about y 110, so two rows start at 110-15 = 95 and
        // four at 80.
        int top = 110 - (rows * 15 >> 1);
        for (int row = 0; row < 2; row++) {
            int rowY = top + 14 - 5 + row * 15;
            int icon = 121;
            switch (row) {
                case 0: {
                    icon = GameCanvas.soundEnabled2 ? 121 : 122;
                    break;
                }
                case 1: {
                    icon = GameCanvas.flags[78] == 1 ? 121 : 122;
                    break;
                }
                default:
                    break;
            }
            if (icon > -1) {
                if (row < 3) {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(GameCanvas.buffer, icon), 132,
                            rowY + 7 - 2, 1);
                }
                // The selection index is the window row plus the scroll offset, the same sum
                // activateMenuItem switches on.
                if (GameCanvas.menuState2[1] + GameCanvas.menuState2[2] == row && row < 3) {
                    graphics.setColor(15766544);
                    fillTriangle(graphics, 112, rowY + 4 + 3, 117, rowY + 4, 117, rowY + 8 + 2);
                    fillTriangle(graphics, 152, rowY + 4 + 3, 147, rowY + 4, 147, rowY + 8 + 2);
                }
            }
        }
    }

    /**
     * Sets bit in unlockedExtras and, the first time only, shows unlock text number bit through
     * opcode 133 mode -6; a bit already set shows nothing. The 2 passed third becomes
     * menuCounters[7] in opcode 133.
     */
    public static void setUnlockBit(int bit) {
        int mask = 1 << bit;
        if ((GameCanvas.unlockedExtras & mask) != mask) {
            GameCanvas.unlockedExtras |= 1 << bit;
            executeOpcode(133, -6, bit, 2, -1);
        }
    }

    /**
     * Paints a titled menu box and up to count rows starting at string firstItem plus the scroll
     * offset menuState2[2]. The box is drawn only on a full redraw; its packed bounds in
     * textBounds[0] are reused when only the selection changes, so selectionDirty repaints the row
     * area without the box. menuState2[1] is the highlighted row inside the window and
     * menuState2[3] the item total.
     */
    public static void paintMenuItems(Graphics graphics, byte[] data, int count, int titleIndex, int firstItem,
            boolean centered) {
        int item = firstItem + GameCanvas.menuState2[2];
        int visible;
        // visible is the smaller of the item total and the rows that fit: 6 items in a 4-row menu
        // show 4.
        if ((visible = GameCanvas.menuState2[3]) > count) {
            visible = count;
        }
        int top;
        if (GameCanvas.currentScreen == 3) {
            top = 110 - (count * 15 >> 1);
        } else {
            top = 110 - (count * 15 >> 1);
        }
        // The box grows 18 pixels per visible row on a 30-pixel base, while rows themselves are
        // placed 15 pixels apart.
        int boxHeight = 30 + visible * 18;
        // Title 15 pins the menu at y 95 whatever the row count.
        switch (titleIndex) {
            case 15:
                top = 95;
                break;
            default:
                break;
        }
        GameCanvas.mainFont.setStyle(1);
        if (GameCanvas.dirty) {
            if (titleIndex == 22) {
                graphics.drawImage(GameCanvas.images[0], 88, 0, 17);
            }
            GameCanvas.textBounds[0] = GameCanvas.drawMenuBox(graphics, 16, top - 20, 144, boxHeight,
                    GameCanvas.mainFont, GameCanvas.getString(data, titleIndex), 0, 20, 9);
        }
        // bounds are packed as x, y, width, height bytes
        int boxX = GameCanvas.textBounds[0] >> 24;
        int boxY = GameCanvas.textBounds[0] >> 16 & 0xff;
        int boxW = GameCanvas.textBounds[0] >> 8 & 0xff;
        int boxH = GameCanvas.textBounds[0] & 0xff;
        // On a selection-only change the row area inside the saved box is cleared with
        // highlightColor so stale highlight is removed before rows are redrawn.
        if (GameCanvas.selectionDirty) {
            graphics.setColor(GameCanvas.highlightColor);
            graphics.fillRect(boxX + 1, boxY, boxW - 2, boxH + 5);
        }
        for (int row = 0; row < visible; row++) {
            int textX;
            // Text is centred at x 88, or at 73 when menuState2[0] is 6 or the mode is 22.
            if (GameCanvas.menuState2[0] != 6 && GameCanvas.menuCounters[0] != 22) {
                textX = 88;
            } else {
                textX = 73;
            }
            // String 117 and 25 are always passed over and 24 is passed over while flags[2164] is
            // 0; each skip makes that row and every later row show the next string.
            if (item == 117) {
                item++;
            }
            if (item == 24 && GameCanvas.flags[2164] == 0) {
                item++;
            }
            if (item == 25) {
                item++;
            }
            // Row tops use the same 15-pixel spacing as paintChoiceList so both agree on row
            // positions.
            int itemY = top + 14 - 5 + row * 15;
            // Text is drawn in backColor on any redraw and then drawn again over the slider on the
            // selected row.
            if (GameCanvas.dirty || GameCanvas.selectionDirty) {
                graphics.setColor(GameCanvas.backColor);
                if (centered) {
                    if (item == 25 && GameCanvas.flags[114] == 0) {
                        textX = 80;
                    }
                    if (item == 25 && GameCanvas.flags[114] == 1) {
                        textX = 88;
                    }
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX, itemY + 7, 3);
                } else if (titleIndex == 0) {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX, itemY + 7, 3);
                } else {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX - 35,
                            itemY + 7, 6);
                }
            }
            // The selected row gets the slider drawn under it before its text is repainted on top.
            if (row == GameCanvas.menuState2[1]) {
                paintSlider(graphics, 27, itemY, 121, 15, GameCanvas.selectFill, GameCanvas.selectShadow,
                        GameCanvas.selectShine);
                if (centered) {
                    if (item == 25 && GameCanvas.flags[114] == 0) {
                        textX = 80;
                    }
                    if (item == 25 && GameCanvas.flags[114] == 1) {
                        textX = 88;
                    }
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX, itemY + 7, 3);
                } else if (titleIndex == 0) {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX, itemY + 7, 3);
                } else {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.getString(data, item), textX - 35,
                            itemY + 7, 6);
                }
            }
            // item advances once per row after any skips, so the visible strings stay in order.
            item++;
        }
    }

    /**
     * Paints a two-row centred menu starting at string 8 of GameCanvas.buffer under titleIndex.
     */
    public static void paintMenuPage(Graphics graphics, int titleIndex) {
        paintMenuItems(graphics, GameCanvas.buffer, 2, titleIndex, 8, true);
    }

    /**
     * Paints the window frame and the top label box, plus a matching box at y 202 when wide; when
     * not wide the play area between y 22 and 198 is filled with colorD instead.
     */
    public static void paintFrame(Graphics graphics, boolean wide) {
        paintWindowFrame(graphics, 0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.fillRoundRect(39, 1, 96, 15, 7, 7);
        if (wide) {
            graphics.fillRoundRect(39, 202, 96, 15, 7, 7);
        }
        graphics.setColor(0);
        graphics.drawRoundRect(39, 1, 96, 15, 7, 7);
        if (wide) {
            graphics.drawRoundRect(39, 202, 96, 15, 7, 7);
        } else {
            graphics.setColor(GameCanvas.colorD);
            graphics.fillRect(0, 22, 176, 176);
        }
        // The separator line at y 198 is drawn last so neither box covers it.
        graphics.setColor(16777215);
        graphics.drawLine(0, 198, 176, 198);
    }

    /**
     * Paints the top band (y 0..20) and bottom band (y 198..219) in three colours within a clip of
     * width by height, then restores the full 176 by 220 clip and draws the line at y 198.
     */
    public static void paintWindowFrame(Graphics graphics, int unusedX, int unusedY, int width, int height) {
        GameCanvas.setClip(graphics, 0, 0, width, height);
        graphics.setColor(GameCanvas.colorA);
        graphics.fillRect(0, 0, 176, 21);
        graphics.fillRect(0, 198, 176, 22);
        graphics.setColor(GameCanvas.colorB);
        graphics.fillRect(0, 18, 176, 3);
        graphics.fillRect(0, 199, 176, 3);
        graphics.setColor(GameCanvas.colorC);
        graphics.fillRect(0, 21, 176, 1);
        graphics.fillRect(0, 199, 176, 1);
        GameCanvas.setClip(graphics, 0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawLine(0, 198, 176, 198);
    }

    /**
     * Fills a small triangle about 5 pixels across centred at x,y, pointing up, right, down or
     * left for direction 0 to 3; other directions draw nothing but still set the colour.
     */
    public static void paintArrow(Graphics graphics, int x, int y, int unusedA, int direction, int unusedB, int color) {
        graphics.setColor(color);
        switch (direction) {
            case 0: {
                fillTriangle(graphics, x, y - 2, x - 2, y + 2, x + 2, y + 2);
                break;
            }
            case 1: {
                fillTriangle(graphics, x + 2, y, x - 2, y - 2, x - 2, y + 2);
                break;
            }
            case 2: {
                fillTriangle(graphics, x, y + 2, x - 2, y - 2, x + 2, y - 2);
                break;
            }
            case 3: {
                fillTriangle(graphics, x - 2, y, x + 2, y - 2, x + 2, y + 2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a side arrow at column x whose vertical extent is fixed at 106..114; direction 1
     * points right, 3 points left, and other values draw nothing.
     */
    public static void paintSideArrow(Graphics graphics, int x, int y, int unusedA, int direction, int color) {
        graphics.setColor(color);
        switch (direction) {
            case 1: {
                fillTriangle(graphics, x + 2, 110, x - 2, 106, x - 2, 114);
                break;
            }
            case 3: {
                fillTriangle(graphics, x - 2, 110, x + 2, 106, x + 2, 114);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns 1 when bit is set in status byte entry of the sprite's character record, else 0.
     * Records are 19 flag bytes from index 150, chosen by the sprite's attrs[12]; status bytes
     * start at offset 15 for entry 1, so character 2, entry 1 reads flags[150+38+15] = flags[203].
     * findSprite must find the id, since its result is used directly.
     */
    public static int hasFlag(int spriteId, int entry, int bit) {
        int mask = 1 << bit;
        int flagIndex = 150 + findSprite(spriteId).attrs[12] * 19
                + 15 + (entry - 1);
        int result = 0;
        if ((GameCanvas.flags[flagIndex] & mask) == mask) {
            result = 1;
        }
        return result;
    }

    /**
     * Draws the selection slider as three stacked rounded bars, shadow, fill and shine, reaching 7
     * pixels left of x and 15 pixels wider than width overall.
     */
    public static void paintSlider(Graphics graphics, int x, int y, int width, int unusedA, int fillColor,
            int shadowColor, int shineColor) {
        graphics.setColor(shadowColor);
        graphics.fillRoundRect(x - 7 + 1, y + 1, width + 15 - 2, 13, 4, 4);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x - 7 + 3, y + 1, width + 15 - 6, 11, 4, 4);
        graphics.setColor(shineColor);
        graphics.fillRoundRect(x - 7 + 3, y + 1, width + 15 - 6, 4, 2, 2);
    }

    /**
     * Fills a triangle by drawing one line per row or per column, and only when the edge from
     * point 2 to point 3 is horizontal or vertical; any other triangle draws nothing. Each line
     * joins the two edges running from the base ends to point 1, found by linear interpolation:
     * base y 10 from x 0 to 8 with apex (4, 14) gives a line from x 2 to 6 on row 12.
     */
    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 == y3) {
            int step = -1;
            if ((y1 - y2) > 0) {
                step = 1;
            }
            graphics.drawLine(x2, y2, x3, y3);
            // step points toward the apex so the loop ends exactly when row reaches y1; the apex
            // is then drawn as a single point.
            for (int row = y2; row != y1; row += step) {
                graphics.drawLine((row - y2) * (x1 - x2) / (y1 - y2) + x2, row,
                        (row - y3) * (x1 - x3) / (y1 - y3) + x3, row);
            }
            graphics.drawLine(x1, y1, x1, y1);
        } else if (x2 == x3) {
            int step = -1;
            if (x1 > x2) {
                step = 1;
            }
            graphics.drawLine(x2, y2, x3, y3);
            // The vertical-base case mirrors the horizontal one with rows and columns swapped.
            for (int col = x2; col != x1; col += step) {
                graphics.drawLine(col, (col - x2) * (y1 - y2) / (x1 - x2) + y2, col,
                        (col - x3) * (y1 - y3) / (x1 - x3) + y3);
            }
            graphics.drawLine(x1, y1, x1, y1);
        }
    }

    /**
     * Selects the item linked to the current choice in script table entry flags[2161]. The entry
     * is 8 bytes holding four big-endian values: an item id, a choice, a second choice and a
     * second item id; the first id is used when the first choice matches GameCanvas.choice,
     * otherwise the second id when the second choice matches. All items are deselected first, and
     * none is selected if neither matches. Screen 8 leaves selection alone, though direction is
     * still updated from the first choice.
     */
    public static void refreshSelection() {
        // Entries are 8 bytes, so entry 3 begins at byte 24.
        int entry = GameCanvas.flags[2161] << 3;
        int firstId = (GameCanvas.scriptBytes[entry] & 0xff) << 8 | GameCanvas.scriptBytes[entry + 1] & 0xff;
        int firstChoice = (GameCanvas.scriptBytes[entry + 2] & 0xff) << 8
                | (GameCanvas.scriptBytes[entry + 2 + 1] & 0xff);
        int secondChoice = (GameCanvas.scriptBytes[entry + 4] & 0xff) << 8
                | (GameCanvas.scriptBytes[entry + 4 + 1] & 0xff);
        int secondId = (GameCanvas.scriptBytes[entry + 6] & 0xff) << 8
                | (GameCanvas.scriptBytes[entry + 6 + 1] & 0xff);
        GameCanvas.direction = toDirectionIndex(firstChoice);
        if (GameCanvas.currentScreen != 8) {
            for (int item = 0; item < GameCanvas.menuCounters[3]; item++) {
                if (GameCanvas.items[item] != null) {
                    GameCanvas.items[item].selected = false;
                }
            }
            GameCanvas.selectedItem = null;
            int found = -1;
            if (firstChoice == GameCanvas.choice) {
                found = firstId;
            } else if (secondChoice == GameCanvas.choice) {
                found = secondId;
            }
            if (found != -1) {
                // clearFlag converts the stored id into an index into items before it is looked
                // up.
                GameCanvas.selectedItem = GameCanvas.items[GameCanvas.clearFlag(found)];
                GameCanvas.selectedItem.selected = true;
            }
        }
    }

    /**
     * Sets (value 1) or clears (any other value) bit in the same character status byte that
     * hasFlag reads, using the same 19-byte record layout.
     */
    public static void setStatusBit(int spriteId, int entry, int bit, int value) {
        int mask = 1 << bit;
        int flagIndex = 150 + findSprite(spriteId).attrs[12] * 19
                + 15 + (entry - 1);
        if (value == 1) {
            GameCanvas.flags[flagIndex] |= mask;
        } else {
            GameCanvas.flags[flagIndex] &= ~mask;
        }
    }

    /**
     * Switches to scene mode after mode-specific setup; the old mode is saved in menuCounters[1]
     * for every mode but 3. Mode 11 continues into mode 1's setup, and modes 12, 13, 14 and 16
     * continue into the shared menu setup below them, since those cases end without break.
     * Afterward inMenu is cleared unless the mode is one of the menu modes listed at the end, and
     * a full redraw is requested.
     */
    static void changeScene(int mode) {
        if (mode != 3) {
            GameCanvas.menuCounters[1] = GameCanvas.menuCounters[0];
        } else if (!Sprite.isFree(Sprite.player.x, Sprite.player.y, true)) {
            // search outward in growing diagonal steps for a free spot
            int radius = 0;
            int offsetX = 0;
            int offsetY = 0;
            int found = 0;
            int phase = 0;
            // Candidates are the four diagonal corners at radius pixels from the player, radius
            // rising by 5 each round: the first round tries (+5,-5), (+5,+5), (-5,+5) and (-5,-5)
            // and takes the first free one. The loop ends once radius reaches 200, after only the
            // first corner at that distance, and leaves the player where it was if nothing was
            // free.
            while (found == 0 && radius < 200) {
                if (phase == 0) {
                    radius += 5;
                    offsetX = 0 + (radius << 4);
                    offsetY = 0 - (radius << 4);
                    phase++;
                } else if (phase == 1) {
                    offsetX = 0 + (radius << 4);
                    offsetY = 0 + (radius << 4);
                    phase++;
                } else if (phase == 2) {
                    offsetX = 0 - (radius << 4);
                    offsetY = 0 + (radius << 4);
                    phase++;
                } else if (phase == 3) {
                    offsetX = 0 - (radius << 4);
                    offsetY = 0 - (radius << 4);
                    phase = 0;
                }
                int candX = offsetX + Sprite.player.x;
                int candY = offsetY + Sprite.player.y;
                if (Sprite.isFree(candX, candY, true)) {
                    found = 1;
                    Sprite.player.x = candX;
                    Sprite.player.y = candY;
                }
                // The offsets are zeroed after each try since each phase sets them afresh.
                offsetX = 0;
                offsetY = 0;
            }
        }
        switch (mode) {
            // Mode 0 places the secondary cursor at 114, 21; modes 4 to 7, 10 and the menu modes
            // use 1, 5 or nearby values.
            case 0: {
                GameCanvas.cursorX2 = 114;
                GameCanvas.cursorY2 = 21;
                break;
            }
            // Mode 11 plays sound 3 and then continues into mode 1's setup.
            case 11: {
                GameCanvas.playSound(3);
                GameCanvas.cursorX2 = -1;
                GameCanvas.cursorY2 = 2;
            }
            case 1: {
                GameCanvas.cursorX2 = -1;
                GameCanvas.cursorY2 = 2;
                // When statDialogMode is 1 the message follows a stat change: menuCounters 22, 23,
                // 24, 26 and 27 are zeroed, the stat bars reset and optionLabels dropped;
                // otherwise the message is treated as a menu with inMenu and gameOver set.
                if (GameCanvas.statDialogMode == 1) {
                    GameCanvas.menuCounters[22] = 0;
                    GameCanvas.menuCounters[23] = 0;
                    GameCanvas.menuCounters[24] = 0;
                    GameCanvas.menuCounters[26] = 0;
                    GameCanvas.menuCounters[27] = 0;
                    resetStatBars();
                    GameCanvas.optionLabels = null;
                } else {
                    GameCanvas.inMenu = true;
                    GameCanvas.gameOver = true;
                }
                break;
            }
            case 2: {
                Sprite.clearSprites();
                break;
            }
            case 4:
            case 5: {
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                break;
            }
            case 6: {
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                // optionLabels gets one more entry than optionTable, which opcodes 118 and 119
                // fill.
                GameCanvas.optionLabels = new String[GameCanvas.optionTable.length + 1];
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = true;
                break;
            }
            case 7: {
                // Mode 7 starts with a fully reset cursor, which also requests redraws.
                resetMenuCursor();
                GameCanvas.cursorX2 = 1;
                break;
            }
            case 10: {
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                // Mode 10 menus have six items.
                GameCanvas.menuState2[3] = 6;
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = true;
                break;
            }
            // These modes mark a menu and then continue into the menu setup below them.
            case 12:
            case 13:
            case 14:
            case 16: {
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = true;
            }
            case 15:
            case 18:
            case 19:
            case 21:
            case 27: {
                GameCanvas.menuState2[1] = 1;
                GameCanvas.menuState2[2] = 0;
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                GameCanvas.menuState2[3] = 2;
                // Mode 14 starts on row 0 and clears secondaryCursor, 12 and 13 clear
                // primaryCursor, and the other modes here start on row 1 of two items.
                if (mode == 14) {
                    GameCanvas.menuState2[1] = 0;
                    GameCanvas.secondaryCursor = 0;
                } else if (mode == 12 || mode == 13) {
                    GameCanvas.primaryCursor = 0;
                }
                break;
            }
            case 17: {
                GameCanvas.menuState2[1] = 0;
                GameCanvas.menuState2[2] = 0;
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                // Mode 17 offers one item only when bit 3 (value 8) of unlockedModes is set,
                // otherwise none.
                if ((GameCanvas.unlockedModes & 8) != 0) {
                    GameCanvas.menuState2[3] = 1;
                } else {
                    GameCanvas.menuState2[3] = 0;
                }
                break;
            }
            case 22:
            case 24: {
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 5;
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = true;
                break;
            }
            case 26: {
                GameCanvas.cursorX2 = 1;
                GameCanvas.cursorY2 = 2;
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = true;
                break;
            }
            default:
                break;
        }
        GameCanvas.menuCounters[0] = mode;
        // inMenu keeps the value set above only for these modes; every other mode clears it.
        if (GameCanvas.menuCounters[0] != 1 && GameCanvas.menuCounters[0] != 6 && GameCanvas.menuCounters[0] != 10
                && GameCanvas.menuCounters[0] != 24 && GameCanvas.menuCounters[0] != 22
                && GameCanvas.menuCounters[0] != 26 && GameCanvas.menuCounters[0] != 12
                && GameCanvas.menuCounters[0] != 13 && GameCanvas.menuCounters[0] != 14
                && GameCanvas.menuCounters[0] != 16 && GameCanvas.menuCounters[0] != 11) {
            GameCanvas.inMenu = false;
        }
        GameCanvas.dirty = true;
    }

    /**
     * Blends two RGB colours linearly by step out of steps, clamping step to 0..steps, and returns
     * the result with alpha forced to 0xFF. Each channel is from+(to-from)*step/steps with integer
     * division, so blue 0 to 255 at step 1 of 2 gives 127. Any alpha bits in the inputs are
     * ignored.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        if (step < 0) {
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }
        int r1 = from >> 16 & 255;
        int g1 = from >> 8 & 255;
        int b1 = from & 255;
        int r2 = to >> 16 & 255;
        int g2 = to >> 8 & 255;
        int b2 = to & 255;
        int r = r1 + (r2 - r1) * step / steps;
        int b = b1 + (b2 - b1) * step / steps;
        // Adding -16777216 sets the top byte to 0xFF since the three channel terms never reach it.
        return -16777216 + (r << 16) + (g1 + (g2 - g1) * step / steps << 8) + b;
    }

    /**
     * Finds the sprite whose attrs[14] equals id by scanning the first menuCounters[32] entries of
     * itemOrder, returning null when none matches. Ids 998 and 999 are aliases resolved first
     * through specialIds[7] and specialIds[1].
     */
    static Sprite findSprite(int id) {
        switch (id) {
            case 998: {
                id = GameCanvas.specialIds[7];
                break;
            }
            case 999: {
                id = GameCanvas.specialIds[1];
                break;
            }
            default:
                break;
        }
        for (int index = 0; index < GameCanvas.menuCounters[32]; index++) {
            if (GameCanvas.items[GameCanvas.itemOrder[index]].attrs[14] == id) {
                return GameCanvas.items[GameCanvas.itemOrder[index]];
            }
        }
        return null;
    }

    /**
     * True for the modes treated as menus when paintHud decides whether to animate the cash
     * display.
     */
    public static boolean isMenuScene(int scene) {
        if (scene == 10 || scene == 10 || scene == 12 || scene == 13 || scene == 14 || scene == 22
                || scene == 26 || scene == 31 || scene == 16) {
            return true;
        }
        return false;
    }

    /**
     * Puts the menu cursor, scroll offset and counters in menuState2[1..6] back to zero and
     * requests both a full and a selection redraw.
     */
    public static void resetMenuCursor() {
        GameCanvas.menuState2[1] = 0;
        GameCanvas.menuState2[2] = 0;
        GameCanvas.menuState2[3] = 0;
        GameCanvas.menuState2[4] = 0;
        GameCanvas.menuState2[5] = 0;
        GameCanvas.menuState2[6] = 0;
        GameCanvas.selectionDirty = true;
        GameCanvas.dirty = true;
    }

    /**
     * Moves the menu cursor for the keys held in keyState, with direction giving how many rows fit
     * on screen; a negative value does nothing. menuState2[1] is the row within the window, [2]
     * the scroll offset, [3] the item total and [7] the previous row; [5] and [6] are a separate
     * horizontal index and count that wrap at both ends. Moving up from the first item jumps to
     * the last: 6 items in 4 rows go from row 0, scroll 0 to row 3, scroll 2, which is item 5.
     * Moving down past the last resets both to 0.
     */
    public static void moveMenuCursor(int direction) {
        if (direction < 0) {
            return;
        }
        int count = GameCanvas.menuState2[3];
        if (count > direction) {
            count = direction;
        }
        // Each mask tests two key bits, so either key of a pair moves the cursor.
        if ((GameCanvas.keyState & 0x4004) > 0) {
            GameCanvas.selectionDirty = true;
            // While the cursor has room in the window only the row changes and a selection redraw
            // is enough; scrolling changes the strings shown, so it also requests a full redraw.
            if (GameCanvas.menuState2[1] > 0) {
                GameCanvas.menuState2[7] = GameCanvas.menuState2[1];
                GameCanvas.menuState2[1]--;
            } else if (GameCanvas.menuState2[2] > 0) {
                GameCanvas.dirty = true;
                GameCanvas.menuState2[2]--;
            } else {
                GameCanvas.dirty = true;
                GameCanvas.menuState2[7] = GameCanvas.menuState2[1];
                GameCanvas.menuState2[1] = (byte) (count - 1);
                GameCanvas.menuState2[2] = (byte) (GameCanvas.menuState2[3] - count);
            }
        }
        if ((GameCanvas.keyState & 0x20100) > 0) {
            GameCanvas.selectionDirty = true;
            if (GameCanvas.menuState2[1] < count - 1) {
                GameCanvas.menuState2[7] = GameCanvas.menuState2[1];
                GameCanvas.menuState2[1]++;
            } else if (GameCanvas.menuState2[2] < GameCanvas.menuState2[3] - count) {
                GameCanvas.dirty = true;
                GameCanvas.menuState2[2]++;
            } else {
                GameCanvas.dirty = true;
                GameCanvas.menuState2[7] = GameCanvas.menuState2[1];
                GameCanvas.menuState2[1] = 0;
                GameCanvas.menuState2[2] = 0;
            }
        }
        if ((GameCanvas.keyState & 0x8010) > 0) {
            GameCanvas.selectionDirty = true;
            if (GameCanvas.menuState2[5] > 0) {
                GameCanvas.menuState2[5]--;
            } else {
                // Moving left from index 0 wraps to the last of menuState2[6] entries.
                GameCanvas.menuState2[5] = (byte) (GameCanvas.menuState2[6] - 1);
            }
        }
        if ((GameCanvas.keyState & 0x10040) > 0) {
            GameCanvas.selectionDirty = true;
            if (GameCanvas.menuState2[5] < GameCanvas.menuState2[6] - 1) {
                GameCanvas.menuState2[5]++;
            } else {
                GameCanvas.menuState2[5] = 0;
            }
        }
    }

    static void splitDialogText(String text) {
        GameCanvas.textLines = null;
        System.gc();
        // The array is reallocated on each call, so lines from the previous message never survive.
        GameCanvas.textLines = new String[16];
        int line = 1;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            if (text.charAt(index) != ']') {
                if (GameCanvas.textLines[line] != null) {
                    // Characters are appended one at a time; a line still null is started from an
                    // empty string.
                    GameCanvas.textLines[line] = new StringBuffer().append(GameCanvas.textLines[line]).append(text.charAt(index)).toString();
                } else {
                    GameCanvas.textLines[line] = new StringBuffer().append("").append(text.charAt(index)).toString();
                }
            } else if (line < 15) {
                line++;
            }
        }
        GameCanvas.menuCounters[4] = line;
        GameCanvas.menuCounters[5] = 1;
    }

    /**
     * Paints a panel 47 wide and 63 high at x 69 on the offscreen buffer: the upper colour over
     * the whole panel, the lower colour over its bottom half, then six 7-pixel stripes whose
     * colour rises with the stripe number.
     */
    private static void paintPanel(int unusedX, int y, int unusedWidth, int unusedHeight, int unusedRadius,
            int upperColor, int lowerColor, int unusedE) {
        GameCanvas.offscreen.setColor(upperColor);
        GameCanvas.offscreen.fillRoundRect(69, y, 47, 63, 8, 8);
        GameCanvas.offscreen.setColor(lowerColor);
        GameCanvas.offscreen.fillRoundRect(69, y + 31, 47, 31, 8, 8);
        for (int stripe = 1; stripe < 7; stripe++) {
            GameCanvas.offscreen.setColor((80 + stripe * 6 << 16) | (148 + stripe * 8 << 8)
                    | (232 + stripe * 2));
            GameCanvas.offscreen.fillRect(69, y + stripe * 7, 47, 7);
        }
    }

    /**
     * Draws an untitled box through drawMenuBox and returns its packed bounds value.
     */
    public static int drawTextBox(Graphics graphics, int x, int y, int width, int height, int unusedA) {
        return GameCanvas.drawMenuBox(graphics, x, y, width, height, null, null, -1, -1, unusedA);
    }

    /**
     * Searches the first menuCounters[3] items for this exact object and returns its index, or -1
     * when absent.
     */
    static int indexOfSprite(Sprite sprite) {
        for (int index = 0; index < GameCanvas.menuCounters[3]; index++) {
            if (GameCanvas.items[index] == sprite) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Advances script slot by one tick and returns true only when the slot has already finished
     * (scriptPos -1), otherwise false. Slot data is little-endian: each step starts with a 2-byte
     * tick number, then a count byte and that many commands, each a code byte and its arguments.
     * scriptWait counts up from -1, so the first call makes it 0 and a step at tick 0 fires at
     * once; tick numbers are absolute from the slot's start, not relative to the previous step.
     */
    static boolean advanceScript(int slot) {
        if (GameCanvas.scriptPos[slot] == -1) {
            return true;
        }
        GameCanvas.scriptWait[slot]++;
        // delay is the tick on which the current step fires.
        short delay = (short) ((GameCanvas.scriptData[GameCanvas.scriptPos[slot] + 1] & 0xff) << 8
                | GameCanvas.scriptData[GameCanvas.scriptPos[slot]] & 0xff);
        if (GameCanvas.scriptWait[slot] == delay) {
            int pos = GameCanvas.scriptPos[slot] + 2;
            // pos walks through the commands; each case must advance it past exactly its own
            // argument bytes or every later command would be read from the wrong place.
            int commandCount = GameCanvas.scriptData[pos++] & 0xff;
            for (int command = 0; command < commandCount; command++) {
                int code;
                switch (code = GameCanvas.scriptData[pos++] & 0xff) {
                    // Code 11 pans the camera so map point (x1, y1) in pixels is at the top-left,
                    // storing the negated position in 1/16 pixels; it acts only in mode 2 and
                    // stops following cursorSprite.
                    case 11: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (GameCanvas.menuCounters[0] == 2) {
                            GameCanvas.offsetXTarget = -(x1 << 4);
                            GameCanvas.offsetYTarget = -(y1 << 4);
                            GameCanvas.cursorSprite = null;
                        }
                        break;
                    }
                    // Code 12 centres the camera on (x1, y1) by subtracting half the view before
                    // negating: x1 100 in a 176-wide view gives -(12<<4) = -192.
                    case 12: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (GameCanvas.menuCounters[0] == 2) {
                            int cx = x1 - GameCanvas.viewWidth / 2;
                            int cy = y1 - GameCanvas.viewHeight / 2;
                            GameCanvas.offsetXTarget = -(cx << 4);
                            GameCanvas.offsetYTarget = -(cy << 4);
                            GameCanvas.cursorSprite = null;
                        }
                        break;
                    }
                    // Code 13 skips one byte and then sets the camera-follow offsets that opcode
                    // 142 also sets.
                    case 13: {
                        pos++;
                        GameCanvas.cursorOffsetX = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.cursorOffsetY = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        break;
                    }
                    // Code 21 places the slot's bound sprite at (x1, y1) pixels, converted to
                    // 1/16-pixel units.
                    case 21: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.scriptSprites[slot].x = x1 << 4;
                        GameCanvas.scriptSprites[slot].y = y1 << 4;
                        break;
                    }
                    // Code 22 sets the bound sprite's action; kind 4 sprites also get attrs[28]
                    // set to 3 first.
                    case 22: {
                        int value = GameCanvas.scriptData[pos++] & 0xff;
                        if (GameCanvas.scriptSprites[slot].kind == 4) {
                            GameCanvas.scriptSprites[slot].attrs[28] = 3;
                        }
                        GameCanvas.scriptSprites[slot].setAction(value);
                        break;
                    }
                    // Codes 23 and 24 OR into or clear flagBits of the bound sprite with a 4-byte
                    // value; when bit 0x800000 is present they set locked instead and leave
                    // flagBits alone.
                    case 23: {
                        int bits = (GameCanvas.scriptData[pos + 3] & 0xff) << 24 | (GameCanvas.scriptData[pos + 2] & 0xff) << 16 | (GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff;
                        pos += 4;
                        if ((bits & 0x800000) != 0) {
                            GameCanvas.scriptSprites[slot].locked = true;
                        } else {
                            GameCanvas.scriptSprites[slot].flagBits |= bits;
                        }
                        break;
                    }
                    case 24: {
                        int bits = (GameCanvas.scriptData[pos + 3] & 0xff) << 24 | (GameCanvas.scriptData[pos + 2] & 0xff) << 16 | (GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff;
                        pos += 4;
                        if ((bits & 0x800000) != 0) {
                            GameCanvas.scriptSprites[slot].locked = true;
                        } else {
                            GameCanvas.scriptSprites[slot].flagBits &= ~bits;
                        }
                        break;
                    }
                    // Codes 31 and 32 only step over their 4 and 2 argument bytes.
                    case 31: {
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        pos += 2;
                        break;
                    }
                    // Codes 34 to 36 send a command to the sprite with spriteId x1 through
                    // sendSpriteCommand, with zero to two extra arguments padded with -1.
                    case 34: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        sendSpriteCommand(x1, y1, -1, -1);
                        break;
                    }
                    case 35: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        sendSpriteCommand(x1, y1, z1, -1);
                        break;
                    }
                    case 36: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        sendSpriteCommand(x1, y1, z1, w1);
                        break;
                    }
                    // Codes 37 to 39 and 50 run any opcode with one to four script-supplied
                    // values, padding the rest with -1.
                    case 37: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(x1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(x1, y1, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(x1, y1, z1, -1, -1);
                        break;
                    }
                    // Code 41 places the slot's own item, the one initScriptObject creates for
                    // kind 3 slots.
                    case 41: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.scriptItems[slot].x = x1 << 4;
                        GameCanvas.scriptItems[slot].y = y1 << 4;
                        break;
                    }
                    // Code 42 sets that item's action.
                    case 42: {
                        int value = GameCanvas.scriptData[pos++] & 0xff;
                        GameCanvas.scriptItems[slot].setAction(value);
                        break;
                    }
                    // Codes 43 and 44 change the item's flagBits like codes 23 and 24, except that
                    // bit 0x800000 sets locked for 43 and clears it for 44.
                    case 43: {
                        int bits = (GameCanvas.scriptData[pos + 3] & 0xff) << 24 | (GameCanvas.scriptData[pos + 2] & 0xff) << 16 | (GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff;
                        pos += 4;
                        if ((bits & 0x800000) != 0) {
                            GameCanvas.scriptItems[slot].locked = true;
                        } else {
                            GameCanvas.scriptItems[slot].flagBits |= bits;
                        }
                        break;
                    }
                    case 44: {
                        int bits = (GameCanvas.scriptData[pos + 3] & 0xff) << 24 | (GameCanvas.scriptData[pos + 2] & 0xff) << 16 | (GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff;
                        pos += 4;
                        if ((bits & 0x800000) != 0) {
                            GameCanvas.scriptItems[slot].locked = false;
                        } else {
                            GameCanvas.scriptItems[slot].flagBits &= ~bits;
                        }
                        break;
                    }
                    case 50: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(x1, y1, z1, w1, -1);
                        break;
                    }
                    // Code 51 sets facing y1 and action parameter z1 on sprite x1 through opcode
                    // 139.
                    case 51: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(139, x1, y1, z1, -1);
                        break;
                    }
                    // Code 52 stores a pending choice and queues a command through opcode 130.
                    case 52: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(130, x1, -1, -1, -1);
                        break;
                    }
                    // Code 53 sets the text delay (opcode 180) from the fourth value, then shows
                    // message y1 for speaker x1 with z1 through opcode 133; the delay goes first
                    // because 133 defaults it only when it is -1.
                    case 53: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(180, w1, -1, -1, -1);
                        executeOpcode(133, x1, y1, z1, -1);
                        break;
                    }
                    // Code 54 is the same with speaker -1, so the stored name is shown as the
                    // header.
                    case 54: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(180, z1, -1, -1, -1);
                        executeOpcode(133, -1, x1, y1, -1);
                        break;
                    }
                    // Code 55 sets a sprite's dialogue entry through opcode 132.
                    case 55: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(132, x1, y1, z1, -1);
                        break;
                    }
                    // Code 56 opens the stat screen when any stat changed, through opcode 134.
                    case 56: {
                        executeOpcode(134, -1, -1, -1, -1);
                        break;
                    }
                    // Code 57 adds x1 to cash through opcode 152, which clamps to 0..999999.
                    case 57: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(152, x1, -1, -1, -1);
                        break;
                    }
                    // Code 60 opens the talk scene for the current or last talker through opcode
                    // 108.
                    case 60: {
                        executeOpcode(108, -1, -1, -1, -1);
                        break;
                    }
                    // Code 65 snaps the camera to the trigger with id x1 through opcode 199.
                    case 65: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(199, x1, -1, -1, -1);
                        break;
                    }
                    // Code 66 starts a screen effect through opcode 181.
                    case 66: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(181, x1, y1, z1, -1);
                        break;
                    }
                    // Code 67 appends a schedule row built from an area record through opcode 186.
                    case 67: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(186, x1, y1, -1, -1);
                        break;
                    }
                    // Code 68 sets textPhase directly; codes 120 and 124 later move it from 1 to
                    // 2.
                    case 68: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.textPhase = x1;
                        break;
                    }
                    // Codes 69 and 70 change or set the byte at offset 14 of a character record
                    // through opcodes 189 and 190.
                    case 69: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(189, x1, y1, z1, -1);
                        break;
                    }
                    case 70: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(190, x1, y1, -1, -1);
                        break;
                    }
                    // Code 71 clears a sprite's dialogue entry (opcode 191) and code 72 syncs the
                    // stat counters (opcode 192).
                    case 71: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(191, x1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        executeOpcode(192, -1, -1, -1, -1);
                        break;
                    }
                    // Code 73 shows reward message x1 through opcode 138.
                    case 73: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(138, x1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(194, x1, y1, z1, -1);
                        break;
                    }
                    // Codes 75 to 77 build the random area list and enter a random area (opcodes
                    // 195 to 197); 77 needs at least one entry added by 76.
                    case 75: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(195, x1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(196, x1, -1, -1, -1);
                        break;
                    }
                    case 77: {
                        executeOpcode(197, -1, -1, -1, -1);
                        break;
                    }
                    case 78: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(143, x1, y1, -1, -1);
                        break;
                    }
                    // Code 79 sets the anchor point of item x1 through opcode 151.
                    case 79: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(151, x1, y1, -1, -1);
                        break;
                    }
                    // Code 80 sets attrs[26] of sprite x1 to y1 and zeroes attrs[27] through
                    // opcode 168.
                    case 80: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(168, x1, y1, -1, -1);
                        break;
                    }
                    // Code 81 sets attrs[28] of sprite x1 to 3 when y1 is 0 and to 0 otherwise;
                    // the sprite must exist.
                    case 81: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        Sprite sprite = findSprite(x1);
                        if (y1 == 0) {
                            sprite.attrs[28] = 3;
                        } else {
                            sprite.attrs[28] = 0;
                        }
                        break;
                    }
                    // Codes 83 and 84 build randomList, a fixed-size pool filled in order; values
                    // added past its length are dropped.
                    case 83: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.randomList = null;
                        System.gc();
                        GameCanvas.randomList = new int[x1];
                        GameCanvas.randomCount = 0;
                        break;
                    }
                    case 84: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (GameCanvas.randomCount < GameCanvas.randomList.length) {
                            GameCanvas.randomList[GameCanvas.randomCount] = x1;
                            GameCanvas.randomCount++;
                        }
                        break;
                    }
                    // Code 85 sets the text delay to z1, then picks one randomList value uniformly
                    // and shows it as message number for speaker x1 with y1; randomList needs at
                    // least one entry.
                    case 85: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        // Masking off the sign bit keeps the remainder non-negative, so pick lies
                        // in 0..randomCount-1.
                        int pick = (GameCanvas.random.nextInt() & 0x7fffffff) % GameCanvas.randomCount;
                        int picked = GameCanvas.randomList[pick];
                        executeOpcode(180, z1, -1, -1, -1);
                        executeOpcode(133, x1, picked, y1, -1);
                        break;
                    }
                    // Code 86 plays sound 2 and shows pair text x1-1 through opcode 133 mode -3;
                    // values below 1 become 1 so the index is never negative.
                    case 86: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (x1 < 1) {
                            x1 = 1;
                        }
                        GameCanvas.playSound(2);
                        executeOpcode(133, -3, x1 - 1, -1, -1);
                        break;
                    }
                    // Code 87 changes the item selection through opcode 216, and code 88 stores
                    // scriptTag.
                    case 87: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(216, x1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.scriptTag = x1;
                        break;
                    }
                    // Code 99 changes a sprite's appearance: x1 names the sprite, or the player
                    // when negative, and a value of -1 leaves that part alone. Parts y1, w1 and z1
                    // apply only to a named sprite (x1 > 0), while u1, v1, s1 and t1 also apply to
                    // the player and are copied into flags 4..7. Each layer's frame bit is a style
                    // value plus attrs[1]*16, spread over three 32-bit masks, so bit 37 sets bit 5
                    // of flagsMid. Layer bases are 36, 42, 48, 54 when attrs[0] is 0 and 60, 65,
                    // 70, 75 otherwise.
                    case 99: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short v1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short u1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short t1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short s1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        Sprite sprite = x1 < 0 ? Sprite.player : findSprite(x1);
                        if (y1 > -1 && x1 > 0) {
                            sprite.attrs[1] = y1;
                        }
                        if (w1 > -1 && x1 > 0) {
                            sprite.attrs[3] = w1;
                        }
                        if (z1 > -1 && x1 > 0) {
                            int slotA = sprite.attrs[0] == 0 ? z1 + 36 : z1 + 60;
                            sprite.attrs[2] = z1;
                            int bitA;
                            if ((bitA = sprite.attrs[3] + (sprite.attrs[1] << 4)) < 32) {
                                Sprite.flagsLow[slotA] |= 1 << bitA;
                            } else if (bitA < 64) {
                                Sprite.flagsMid[slotA] |= 1 << (bitA - 32);
                            } else {
                                Sprite.flagsHigh[slotA] |= 1 << (bitA - 64);
                            }
                            // A layer is handed to markLayer only the first time it becomes dirty.
                            if (!Sprite.dirtyLayer[slotA]) {
                                Sprite.dirtyLayer[slotA] = true;
                                Sprite.markLayer(slotA);
                            }
                        }
                        // u1 is applied before v1 so the layers v1 picks use the new attrs[5].
                        if (u1 > -1) {
                            sprite.attrs[5] = u1;
                            if (x1 < 0) {
                                GameCanvas.flags[5] = (byte) u1;
                            }
                        }
                        // v1 selects two layers at once from paired entries 2*v1 and 2*v1+1 of
                        // bTable or cTable; both take their frame from attrs[5].
                        if (v1 > -1) {
                            int slotB = sprite.attrs[0] == 0 ? 42 + GameCanvas.bTable[v1 << 1] : 65 + GameCanvas.cTable[v1 << 1];
                            int slotC = sprite.attrs[0] == 0 ? 48 + GameCanvas.bTable[(v1 << 1) + 1] : 70 + GameCanvas.cTable[(v1 << 1) + 1];
                            sprite.attrs[4] = v1;
                            if (x1 < 0) {
                                GameCanvas.flags[4] = (byte) v1;
                            }
                            int bitB;
                            if ((bitB = sprite.attrs[5] + (sprite.attrs[1] << 4)) < 32) {
                                Sprite.flagsLow[slotB] |= 1 << bitB;
                            } else if (bitB < 64) {
                                Sprite.flagsMid[slotB] |= 1 << (bitB - 32);
                            } else {
                                Sprite.flagsHigh[slotB] |= 1 << (bitB - 64);
                            }
                            int bitC;
                            if ((bitC = sprite.attrs[5] + (sprite.attrs[1] << 4)) < 32) {
                                Sprite.flagsLow[slotC] |= 1 << bitC;
                            } else if (bitC < 64) {
                                Sprite.flagsMid[slotC] |= 1 << (bitC - 32);
                            } else {
                                Sprite.flagsHigh[slotC] |= 1 << (bitC - 64);
                            }
                            if (!Sprite.dirtyLayer[slotB]) {
                                Sprite.dirtyLayer[slotB] = true;
                                Sprite.markLayer(slotB);
                            }
                            if (!Sprite.dirtyLayer[slotC]) {
                                Sprite.dirtyLayer[slotC] = true;
                                Sprite.markLayer(slotC);
                            }
                            // setTile receives the frame plus palette row frame/16 and column
                            // frame%16, so frame 37 uses row 2 and column 5.
                            Sprite.tileLayers[slotB].setTile(bitB, GameCanvas.paletteA[bitB / 16],
                                    GameCanvas.paletteB[bitB % 16]);
                            Sprite.tileLayers[slotC].setTile(bitC, GameCanvas.paletteA[bitC / 16],
                                    GameCanvas.paletteB[bitC % 16]);
                        }
                        // s1 is applied before t1 so the layer t1 picks uses the new attrs[7].
                        if (s1 > -1) {
                            sprite.attrs[7] = s1;
                            if (x1 < 0) {
                                GameCanvas.flags[7] = (byte) s1;
                            }
                        }
                        if (t1 > -1) {
                            int slotD = sprite.attrs[0] == 0 ? t1 + 54 : t1 + 75;
                            sprite.attrs[6] = t1;
                            if (x1 < 0) {
                                GameCanvas.flags[6] = (byte) t1;
                            }
                            int bitD;
                            if ((bitD = sprite.attrs[7] + (sprite.attrs[1] << 4)) < 32) {
                                Sprite.flagsLow[slotD] |= 1 << bitD;
                            } else if (bitD < 64) {
                                Sprite.flagsMid[slotD] |= 1 << (bitD - 32);
                            } else {
                                Sprite.flagsHigh[slotD] |= 1 << (bitD - 64);
                            }
                            if (!Sprite.dirtyLayer[slotD]) {
                                Sprite.dirtyLayer[slotD] = true;
                                Sprite.markLayer(slotD);
                            }
                            Sprite.tileLayers[slotD].setTile(bitD, GameCanvas.paletteA[bitD / 16],
                                    GameCanvas.paletteB[bitD % 16]);
                        }
                        // The map is refreshed once after every part has been applied.
                        GameCanvas.refreshMap();
                        break;
                    }
                    // Codes 100 and 101 both show message x1 with speaker -2 and y1 stored in
                    // menuCounters[7].
                    case 100: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(133, -2, x1, y1, -1);
                        break;
                    }
                    case 101: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(133, -2, x1, y1, -1);
                        break;
                    }
                    // Code 102 shows dialog string x1 with menuCounters[6] y1 and menuCounters[7]
                    // z1 through opcode 103.
                    case 102: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(103, x1, y1, z1, -1);
                        break;
                    }
                    // Code 103 allocates x1 schedule rows through opcode 106.
                    case 103: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(106, x1, -1, -1, -1);
                        break;
                    }
                    // Code 104 stores the fifth value in scheduleExtra before appending a row
                    // through opcode 107, which copies scheduleExtra into the row's last field.
                    case 104: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short v1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        GameCanvas.scheduleExtra = v1;
                        executeOpcode(107, x1, y1, z1, w1);
                        break;
                    }
                    // Codes 105 and 106 load the left and right compare operands (opcodes 110 and
                    // 111), 107 starts a new test (112) and 108 compares the operands (113).
                    case 105: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(110, x1, y1, -1, -1);
                        break;
                    }
                    case 106: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(111, x1, y1, -1, -1);
                        break;
                    }
                    case 107: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(112, x1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(113, x1, -1, -1, -1);
                        break;
                    }
                    // Code 109 does a whole comparison in one command: left operand from x1, y1,
                    // right operand from w1, v1, then comparison z1; the operands must be loaded
                    // before 113 runs.
                    case 109: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short v1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(110, x1, y1, -1, -1);
                        executeOpcode(111, w1, v1, -1, -1);
                        executeOpcode(113, z1, -1, -1, -1);
                        break;
                    }
                    // Code 110 enters, disables or enables an area only when the last test passed,
                    // through opcode 114.
                    case 110: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(114, x1, y1, -1, -1);
                        break;
                    }
                    // Code 111 runs opcode x1 with the other three values only when the last test
                    // passed; code 113 does so only when it failed, through opcode 128.
                    case 111: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (GameCanvas.flags2[0]) {
                            executeOpcode(x1, y1, z1, w1, -1);
                        }
                        break;
                    }
                    // Code 112 is the area action of code 110 taken only when the last test
                    // failed, through opcode 127.
                    case 112: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(127, x1, y1, -1, -1);
                        break;
                    }
                    case 113: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short w1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        if (!GameCanvas.flags2[0]) {
                            executeOpcode(128, x1, y1, z1, w1);
                        }
                        break;
                    }
                    // Code 114 allocates x1 script variables through opcode 109.
                    case 114: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(109, x1, -1, -1, -1);
                        break;
                    }
                    // Code 115 sets a script variable through opcode 117, and code 116 sets
                    // flags[32] through opcode 123.
                    case 115: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(117, x1, y1, z1, -1);
                        break;
                    }
                    case 116: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(123, x1, -1, -1, -1);
                        break;
                    }
                    // Code 117 does arithmetic on a flag, stat or mood through opcode 135, and
                    // code 118 sets a flag through opcode 125.
                    case 117: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(135, x1, y1, z1, -1);
                        break;
                    }
                    case 118: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(125, x1, y1, z1, -1);
                        break;
                    }
                    // Code 119 does arithmetic on a script variable through opcode 162, and code
                    // 120 stores the index of the largest variable through opcode 163.
                    case 119: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(162, x1, y1, z1, -1);
                        break;
                    }
                    case 120: {
                        executeOpcode(163, -1, -1, -1, -1);
                        break;
                    }
                    // Code 121 enters, disables or enables an area through opcode 100.
                    case 121: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(100, x1, y1, -1, -1);
                        break;
                    }
                    // Codes 122 and 123 start an option table and fill one of its rows through
                    // opcodes 118 and 119.
                    case 122: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(118, x1, y1, -1, -1);
                        break;
                    }
                    case 123: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(119, x1, y1, z1, -1);
                        break;
                    }
                    // Code 124 asks a choice question through opcode 120 and moves textPhase from
                    // 1 to 2, as opcode 120 does itself.
                    case 124: {
                        if (GameCanvas.textPhase == 1) {
                            GameCanvas.textPhase = 2;
                        }
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short z1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(120, x1, y1, z1, -1);
                        break;
                    }
                    // Code 125 assigns a slot through opcode 122, code 126 through opcode 165, and
                    // code 127 sets the player's facing through opcode 131.
                    case 125: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(122, x1, y1, -1, -1);
                        break;
                    }
                    case 126: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(165, x1, y1, -1, -1);
                        break;
                    }
                    case 127: {
                        short x1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        short y1 = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                        pos += 2;
                        executeOpcode(131, x1, y1, -1, -1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // The steps are cleared so nothing moves until a new per-tick rate is computed below.
            GameCanvas.scriptStepX[slot] = 0;
            GameCanvas.scriptStepY[slot] = 0;
            GameCanvas.scriptLast[slot] = GameCanvas.scriptPos[slot];
            // Reaching scriptEnd marks the slot finished, and the next call returns true at once.
            if (pos >= GameCanvas.scriptEnd[slot]) {
                GameCanvas.scriptPos[slot] = -1;
            } else {
                GameCanvas.scriptPos[slot] = pos;
                int waited = GameCanvas.scriptWait[slot];
                // target is the next step's tick; the per-tick rate is the remaining distance
                // divided by target minus the current tick.
                short target = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                // spread the next positional command over the remaining ticks
                switch (GameCanvas.scriptKind[slot]) {
                    // Kind 1 slots drive the camera and are interpolated only when no sprite is
                    // being followed and the next step's first command is 11 or 12; pos+3 is that
                    // command's code after the 2-byte tick and the count byte.
                    case 1: {
                        if (GameCanvas.cursorSprite == null) {
                            if (GameCanvas.scriptData[pos + 3] == 11) {
                                int tx = (short) ((GameCanvas.scriptData[pos + 4 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 4] & 0xff) << 4;
                                int ty = (short) ((GameCanvas.scriptData[pos + 6 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 6] & 0xff) << 4;
                                GameCanvas.scriptStepX[slot] = (-tx - GameCanvas.offsetX) / (target - waited);
                                GameCanvas.scriptStepY[slot] = (-ty - GameCanvas.offsetY) / (target - waited);
                            } else if (GameCanvas.scriptData[pos + 3] == 12) {
                                int tx = (short) ((GameCanvas.scriptData[pos + 4 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 4] & 0xff) - GameCanvas.viewWidth / 2 << 4;
                                int ty = (short) ((GameCanvas.scriptData[pos + 6 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 6] & 0xff) - GameCanvas.viewHeight / 2 << 4;
                                GameCanvas.scriptStepX[slot] = (-tx - GameCanvas.offsetX) / (target - waited);
                                GameCanvas.scriptStepY[slot] = (-ty - GameCanvas.offsetY) / (target - waited);
                            }
                        }
                        break;
                    }
                    // Kind 2 slots move their bound sprite toward the next code 21 position: from
                    // x 160 to 480 over 10 ticks gives 32 per tick, 2 pixels.
                    case 2: {
                        if (GameCanvas.scriptData[pos + 3] == 21) {
                            int tx = (short) ((GameCanvas.scriptData[pos + 4 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 4] & 0xff) << 4;
                            int ty = (short) ((GameCanvas.scriptData[pos + 6 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 6] & 0xff) << 4;
                            GameCanvas.scriptStepX[slot] = (tx - GameCanvas.scriptSprites[slot].x) / (target - waited);
                            GameCanvas.scriptStepY[slot] = (ty - GameCanvas.scriptSprites[slot].y) / (target - waited);
                        }
                        break;
                    }
                    // Kind 3 slots move their own item toward the next code 41 position in the
                    // same way.
                    case 3: {
                        if (GameCanvas.scriptData[pos + 3] == 41) {
                            int tx = (short) ((GameCanvas.scriptData[pos + 4 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 4] & 0xff) << 4;
                            int ty = (short) ((GameCanvas.scriptData[pos + 6 + 1] & 0xff) << 8 | GameCanvas.scriptData[pos + 6] & 0xff) << 4;
                            GameCanvas.scriptStepX[slot] = (tx - GameCanvas.scriptItems[slot].x) / (target - waited);
                            GameCanvas.scriptStepY[slot] = (ty - GameCanvas.scriptItems[slot].y) / (target - waited);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if ((GameCanvas.scriptFlags[slot] & 1) != 0) {
            switch (GameCanvas.scriptKind[slot]) {
                case 1: {
                    GameCanvas.offsetX += GameCanvas.scriptStepX[slot];
                    GameCanvas.offsetY += GameCanvas.scriptStepY[slot];
                    // The camera target is kept equal to the offset so camera updates do not pull
                    // the view back while the script pans it.
                    GameCanvas.offsetXTarget = GameCanvas.offsetX;
                    GameCanvas.offsetYTarget = GameCanvas.offsetY;
                    break;
                }
                case 2: {
                    GameCanvas.scriptSprites[slot].x += GameCanvas.scriptStepX[slot];
                    GameCanvas.scriptSprites[slot].y += GameCanvas.scriptStepY[slot];
                    break;
                }
                case 3: {
                    GameCanvas.scriptItems[slot].x += GameCanvas.scriptStepX[slot];
                    GameCanvas.scriptItems[slot].y += GameCanvas.scriptStepY[slot];
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs one script opcode with up to four arguments; opcodes without a case here pass to
     * executeOpcodeExtended. Callers pad unused arguments with -1.
     */
    static void executeOpcode(int opcode, int arg1, int arg2, int arg3, int arg4) {
        switch (opcode) {
            // These opcodes are sprite commands: the opcode number itself is sent as the command
            // to the sprite whose spriteId is arg1.
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                sendSpriteCommand(arg1, opcode, -1, -1);
                break;
            }
            // arg1 0 enters area arg2, freezing the player in its idle action and making the visit
            // count as already done; 1 disables and 2 enables every script slot of that area.
            case 100: {
                if (arg1 == 0) {
                    GameCanvas.forceDone = true;
                    if (Sprite.player != null) {
                        Sprite.player.frozen = true;
                        Sprite.player.setAction(0 + Sprite.player.param);
                    }
                    enterArea(arg2);
                } else if (arg1 == 1) {
                    setAreaEnabled(arg2, false);
                } else if (arg1 == 2) {
                    setAreaEnabled(arg2, true);
                }
                break;
            }
            // Makes the camera follow item arg1 in mode 2, converting the offset (arg2, arg3) to
            // 1/16 pixels relative to the view centre; in other modes the raw values are stored
            // and nothing is followed.
            case 142: {
                GameCanvas.cursorOffsetX = arg2;
                GameCanvas.cursorOffsetY = arg3;
                if (GameCanvas.menuCounters[0] == 2) {
                    GameCanvas.cursorSprite = GameCanvas.items[GameCanvas.clearFlag(arg1)];
                    GameCanvas.cursorOffsetX = GameCanvas.cursorOffsetX - GameCanvas.viewWidth / 2 << 4;
                    GameCanvas.cursorOffsetY = GameCanvas.cursorOffsetY - GameCanvas.viewHeight / 2 << 4;
                }
                break;
            }
            // Opcode 150 turns scriptToggle off for arg1 0 and on for any other value.
            case 150: {
                if (arg1 == 0) {
                    GameCanvas.scriptToggle = false;
                } else {
                    GameCanvas.scriptToggle = true;
                }
                break;
            }
            // Stores a pending event; when a talk target exists, its character record number
            // attrs[12] becomes pendingEventOwner. Opcode 156 clears the three event values.
            case 155: {
                GameCanvas.pendingEventA = arg1;
                GameCanvas.pendingEventB = arg2;
                GameCanvas.pendingEventC = arg3;
                if (Sprite.target != null && GameCanvas.items != null) {
                    Sprite sprite;
                    GameCanvas.pendingEventOwner = (sprite = GameCanvas.items[indexOfSprite(Sprite.target)]).attrs[12];
                }
                break;
            }
            case 156: {
                GameCanvas.pendingEventA = -1;
                GameCanvas.pendingEventB = -1;
                GameCanvas.pendingEventC = -1;
                break;
            }
            // Opcodes 157 and 158 set or clear bit arg2, counted 1..8 from the low end, in
            // flags[arg1], so arg2 3 uses mask 4; bit numbers outside 1..8 change nothing.
            case 157: {
                int mask;
                if (arg2 <= 8 && arg2 >= 1) {
                    mask = 1 << (arg2 - 1);
                } else {
                    mask = -1;
                }
                if (mask != -1) {
                    GameCanvas.flags[arg1] |= mask;
                }
                break;
            }
            case 158: {
                int mask;
                if (arg2 <= 8 && arg2 >= 1) {
                    mask = 1 << (arg2 - 1);
                } else {
                    mask = -1;
                }
                if (mask != -1) {
                    GameCanvas.flags[arg1] &= ~mask;
                }
                break;
            }
            // Tests bit arg2 of flags[arg1] and folds the result into flags2[0]: a set bit leaves
            // it true if it was true or OR mode (flags2[1]) is on, and a clear bit makes it false.
            // Opcode 204 is the same test with the bit's meaning inverted.
            case 159: {
                int result = 0;
                int mask;
                if (arg2 <= 8 && arg2 >= 1) {
                    mask = 1 << (arg2 - 1);
                } else {
                    mask = -1;
                }
                if (mask != -1 && (GameCanvas.flags[arg1] & mask) == mask) {
                    result = 1;
                }
                if (result == 1) {
                    if (GameCanvas.flags2[1] || GameCanvas.flags2[0]) {
                        GameCanvas.flags2[0] = true;
                    } else {
                        GameCanvas.flags2[0] = false;
                    }
                } else {
                    GameCanvas.flags2[0] = false;
                }
                break;
            }
            // Runs record group arg1 of sceneTable, whose 6-byte header entry gives the group's
            // first record index and its record count.
            case 160: {
                runEventRecords((GameCanvas.sceneTable[arg1 * 6] & 0xff) << 8
                        | GameCanvas.sceneTable[arg1 * 6 + 1] & 0xff,
                        (GameCanvas.sceneTable[arg1 * 6 + 2] & 0xff) << 8
                                | GameCanvas.sceneTable[arg1 * 6 + 2 + 1] & 0xff,
                        GameCanvas.sceneTable, GameCanvas.sceneCountB);
                break;
            }
            // Runs a record group of headerData in the same way; checkAreaTimer uses it with the
            // area's script number.
            case 161: {
                runEventRecords((GameCanvas.headerData[arg1 * 6] & 0xff) << 8
                        | GameCanvas.headerData[arg1 * 6 + 1] & 0xff,
                        (GameCanvas.headerData[arg1 * 6 + 2] & 0xff) << 8
                                | GameCanvas.headerData[arg1 * 6 + 2 + 1] & 0xff,
                        GameCanvas.headerData, GameCanvas.headerLength);
                break;
            }
            // Opcodes 171 and 173 set a single Sprite parameter when arg1 is 1 and a pair of
            // coordinates otherwise; 172 sets the animation of one of the two action animators.
            case 171: {
                if (arg1 == 1) {
                    Sprite.paramA = arg2;
                } else {
                    Sprite.targetX = arg2;
                    Sprite.targetY = arg3;
                }
                break;
            }
            case 172: {
                if (arg1 == 1) {
                    GameCanvas.actionAnimA.setAnimation(arg2);
                } else {
                    GameCanvas.actionAnimB.setAnimation(arg2);
                }
                break;
            }
            case 173: {
                if (arg1 == 1) {
                    Sprite.paramB = arg2;
                } else {
                    Sprite.sourceX = arg2;
                    Sprite.sourceY = arg3;
                }
                break;
            }
            // Opcode 175 sets scriptState on sprite arg1 when it exists.
            case 175: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.scriptState = arg2;
                }
                break;
            }
            case 183: {
                GameCanvas.playSound(arg1);
                break;
            }
            case 184: {
                GameCanvas.stopMusic();
                break;
            }
            // Opcode 188 stores the ambient id; 183 plays sound arg1 and 184 stops music.
            case 188: {
                GameCanvas.ambientId = arg1;
                break;
            }
            // Assigns slot arg1 from flags[87] unless it holds 127, 0, 5 or 6, else from flags[88]
            // unless that holds 127 or 0; otherwise the slot keeps its value.
            case 203: {
                if (GameCanvas.flags[87] != 127 && GameCanvas.flags[87] != 0 && GameCanvas.flags[87] != 5
                        && GameCanvas.flags[87] != 6) {
                    GameCanvas.slotAssignments[arg1] = GameCanvas.flags[87];
                } else if (GameCanvas.flags[88] != 127 && GameCanvas.flags[88] != 0) {
                    GameCanvas.slotAssignments[arg1] = GameCanvas.flags[88];
                }
                break;
            }
            case 204: {
                int result = 0;
                int mask;
                if (arg2 <= 8 && arg2 >= 1) {
                    mask = 1 << (arg2 - 1);
                } else {
                    mask = -1;
                }
                if (mask != -1 && (GameCanvas.flags[arg1] & mask) == mask) {
                    result = 1;
                }
                if (result == 0) {
                    if (GameCanvas.flags2[1] || GameCanvas.flags2[0]) {
                        GameCanvas.flags2[0] = true;
                    } else {
                        GameCanvas.flags2[0] = false;
                    }
                } else {
                    GameCanvas.flags2[0] = false;
                }
                break;
            }
            // Opcode 221 sets flags[112] to 0 for arg1 0 and to 1 for anything else.
            case 221: {
                if (arg1 == 0) {
                    GameCanvas.flags[112] = 0;
                } else {
                    GameCanvas.flags[112] = 1;
                }
                break;
            }
            // Increments the byte at offset 17 of the record for character flags[66] and keeps a
            // copy in flags[68]; as bytes, 127 wraps to -128.
            case 222: {
                GameCanvas.flags[68] = GameCanvas.flags[150 + GameCanvas.flags[66] * 19 + 17];
                GameCanvas.flags[68]++;
                GameCanvas.flags[150 + GameCanvas.flags[66] * 19 + 17] = GameCanvas.flags[68];
                break;
            }
            // Sets bit 2 of status entry 2 for sprite arg1 through setStatusBit.
            case 225: {
                setStatusBit(arg1, 2, 2, 1);
                break;
            }
            case 143: {
                break;
            }
            // Sends sprite arg1 toward item arg2 plus the sprite's own offset in attrs[18] and
            // attrs[19]; 8888 stands for the player's id. The mode in attrs[15] is saved to
            // attrs[16] before it becomes 3.
            case 146: {
                Sprite sprite = findSprite(arg1);
                if (arg2 == 8888) {
                    arg2 = Sprite.player.spriteId;
                }
                if (sprite != null) {
                    sprite.moveTarget = new int[2];
                    sprite.moveTarget[0] = GameCanvas.items[GameCanvas.clearFlag(arg2)].x + sprite.attrs[18];
                    sprite.moveTarget[1] = GameCanvas.items[GameCanvas.clearFlag(arg2)].y + sprite.attrs[19];
                    sprite.attrs[16] = sprite.attrs[15];
                    sprite.attrs[15] = 3;
                }
                break;
            }
            // Opcode 151 sets the anchor point of item arg1.
            case 151: {
                GameCanvas.items[GameCanvas.clearFlag(arg1)].anchorX = arg2;
                GameCanvas.items[GameCanvas.clearFlag(arg1)].anchorY = arg3;
                break;
            }
            // Adds arg1 to cash clamped to 0..999999, sets menuCounters[44] to 12 and requests a
            // redraw so paintHud starts counting toward the new value.
            case 152: {
                if ((GameCanvas.cash += arg1) < 0) {
                    GameCanvas.cash = 0;
                } else if (GameCanvas.cash > 999999) {
                    GameCanvas.cash = 999999;
                }
                GameCanvas.menuCounters[44] = 12;
                GameCanvas.dirty = true;
                break;
            }
            // Only arg1 0 acts: a flags[86] that is non-negative and not 127 is copied to slot
            // arg2, otherwise flags[86] is set to 127.
            case 165: {
                if (arg1 == 0) {
                    if (GameCanvas.flags[arg1 + 86] != 127 && GameCanvas.flags[arg1 + 86] >= 0) {
                        GameCanvas.slotAssignments[arg2] = GameCanvas.flags[arg1 + 86];
                    } else {
                        GameCanvas.flags[arg1 + 86] = 127;
                    }
                }
                break;
            }
            // Sets the sprite's action; arg3 1 also unfreezes it and switches its mode attrs[15]
            // to 6, keeping the old mode in attrs[16].
            case 166: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.setAction(arg2);
                    if (arg3 == 1) {
                        sprite.attrs[16] = sprite.attrs[15];
                        sprite.attrs[15] = 6;
                        sprite.frozen = false;
                    }
                }
                break;
            }
            // Opcodes 168 and 169 set attrs[26] or attrs[24] and reset the counter beside it; 170
            // sets attrs[23].
            case 168: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[26] = arg2;
                    sprite.attrs[27] = 0;
                }
                break;
            }
            case 169: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[24] = arg2;
                    sprite.attrs[25] = 0;
                }
                break;
            }
            case 170: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[23] = arg2;
                }
                break;
            }
            // Opcode 176 moves sprite arg1 onto the player, and 177 sets its animation.
            case 176: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.setX(Sprite.player.x);
                    sprite.setY(Sprite.player.y);
                }
                break;
            }
            case 177: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.animator.setAnimation(arg2);
                }
                break;
            }
            case 178: {
                break;
            }
            // Forces an immediate snap and recentre: updateCamera runs now even in mode 2 or 3
            // because cameraForce is set, with any pan cleared.
            case 179: {
                GameCanvas.cameraForce = 1;
                GameCanvas.cameraSnap = 1;
                GameCanvas.cameraRecenter = 1;
                GameCanvas.cameraPanX = 0;
                GameCanvas.cameraPanY = 0;
                updateCamera();
                break;
            }
            // Starts a screen effect: arg2 0 restarts effectTimer, arg1 picks the effect family,
            // families 0 and 1 take variants 0..5 from arg3 and family 2 stores arg3 as its
            // variant. Variant 4 switches the overlay on for family 0 and off for family 1 instead
            // of changing the type.
            case 181: {
                switch (arg2) {
                    case 0:
                        GameCanvas.effectTimer = 0;
                        break;
                    default:
                        break;
                }
                switch (arg1) {
                    case 0: {
                        switch (arg3) {
                            case 0:
                                GameCanvas.effectType = 0;
                                break;
                            case 1:
                                GameCanvas.effectType = 3;
                                GameCanvas.effectWidth = 10;
                                GameCanvas.effectHeight = 10;
                                break;
                            case 2:
                                GameCanvas.effectType = 5;
                                GameCanvas.effectWidth = 4;
                                GameCanvas.effectHeight = 4;
                                break;
                            case 3:
                                GameCanvas.effectType = 7;
                                break;
                            case 4:
                                GameCanvas.effectOverlay = true;
                                break;
                            case 5:
                                GameCanvas.effectType = 12;
                                GameCanvas.effectWidth = 5;
                                GameCanvas.effectHeight = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (arg3) {
                            case 0:
                                GameCanvas.effectType = 1;
                                break;
                            case 1:
                                GameCanvas.effectType = 4;
                                GameCanvas.effectWidth = 10;
                                GameCanvas.effectHeight = 10;
                                break;
                            case 2:
                                GameCanvas.effectType = 6;
                                GameCanvas.effectWidth = 4;
                                GameCanvas.effectHeight = 4;
                                break;
                            case 3:
                                GameCanvas.effectType = 8;
                                break;
                            case 4:
                                GameCanvas.effectOverlay = false;
                                break;
                            case 5:
                                GameCanvas.effectType = 13;
                                GameCanvas.effectWidth = 5;
                                GameCanvas.effectHeight = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        GameCanvas.effectType = 11;
                        GameCanvas.effectWidth = 10;
                        GameCanvas.effectHeight = 10;
                        GameCanvas.effectVariant = arg3;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Loads action step arg1 from stepTable. The table's last byte gives both the base
            // offset of its 10-byte entries and the bound for slots that have a following slot;
            // each slot byte holds the slot's first entry number, so its variant count is the gap
            // to the next slot, or 1 for slots at or past the bound. A per-slot counter for
            // character specialIds[1] picks the variant, rising with each use until it stays at
            // the count. Base 40, first entry 5 and variant 2 give offset 40+6*10 = 100.
            case 182: {
                int stepSlot = arg1;
                byte tableBase = GameCanvas.stepTable[GameCanvas.stepTable.length - 1];
                int stepSize = 1;
                if (stepSlot < GameCanvas.stepTable[GameCanvas.stepTable.length - 1] - 1) {
                    stepSize = (GameCanvas.stepTable[stepSlot + 1] & 0xff)
                            - (GameCanvas.stepTable[stepSlot] & 0xff);
                }
                byte variant;
                if (GameCanvas.specialIds[1] > -1 && stepSlot > -1) {
                    GameCanvas.variantCounts[GameCanvas.specialIds[1]][stepSlot]++;
                    if (GameCanvas.variantCounts[GameCanvas.specialIds[1]][stepSlot] >= stepSize) {
                        GameCanvas.variantCounts[GameCanvas.specialIds[1]][stepSlot] = (byte) stepSize;
                    }
                    variant = GameCanvas.variantCounts[GameCanvas.specialIds[1]][stepSlot];
                } else {
                    variant = 1;
                }
                // variant is 1-based, hence the -1.
                int entryOffset = tableBase + ((GameCanvas.stepTable[stepSlot] & 0xff) + (variant - 1)) * 10;
                Sprite.targetX = GameCanvas.stepTable[entryOffset];
                Sprite.targetY = GameCanvas.stepTable[entryOffset + 1];
                GameCanvas.actionAnimA.setAnimation(GameCanvas.stepTable[entryOffset + 2]);
                Sprite.paramB = GameCanvas.stepTable[entryOffset + 3];
                GameCanvas.actionAnimB.setAnimation(GameCanvas.stepTable[entryOffset + 4]);
                // Sprite.target must be set before this opcode runs.
                Sprite.target.attrs[34] = 3;
                Sprite.sourceX = GameCanvas.stepTable[entryOffset + 5];
                Sprite.sourceY = GameCanvas.stepTable[entryOffset + 6];
                int moodChange = GameCanvas.stepTable[entryOffset + 7];
                int combined;
                // For slot 105, a mood at or below zero that the change would make positive is
                // raised only to zero: mood -10 with change +25 becomes change +10.
                if (stepSlot == 105
                        && (combined = GameCanvas.flags[150 + GameCanvas.specialIds[2] * 19] + moodChange) > 0
                        && GameCanvas.flags[150 + GameCanvas.specialIds[2] * 19] <= 0) {
                    moodChange = -GameCanvas.flags[150 + GameCanvas.specialIds[2] * 19];
                }
                // The change goes to the mood of character specialIds[2] through opcode 135 with
                // the 9999 selector, which clamps to -100..100.
                executeOpcode(135, 0, 9999, moodChange, -1);
                Sprite.paramC = GameCanvas.stepTable[entryOffset + 9];
                // menuCounters[36] is reset to 35 only when it has run down to zero or below.
                if (GameCanvas.menuCounters[36] <= 0) {
                    GameCanvas.menuCounters[36] = 35;
                }
                break;
            }
            // Places sprite arg1 at pixel (arg2, arg3); opcode 209 does the same for the player.
            case 201: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.x = arg2 << 4;
                    sprite.y = arg3 << 4;
                }
                break;
            }
            // Adds arg1 to points, clamped to 0..9999.
            case 206: {
                if ((GameCanvas.points += arg1) < 0) {
                    GameCanvas.points = 0;
                } else if (GameCanvas.points > 9999) {
                    GameCanvas.points = 9999;
                }
                break;
            }
            case 209: {
                Sprite.player.x = arg1 << 4;
                Sprite.player.y = arg2 << 4;
                break;
            }
            // arg1 -2 reselects the current item, -1 deselects it, and any other value picks
            // script table entry arg1 and reselects through refreshSelection.
            case 216: {
                switch (arg1) {
                    case -2: {
                        if (GameCanvas.selectedItem != null && !GameCanvas.selectedItem.selected) {
                            GameCanvas.selectedItem.selected = true;
                        }
                        break;
                    }
                    case -1: {
                        if (GameCanvas.selectedItem != null) {
                            GameCanvas.selectedItem.selected = false;
                        }
                        break;
                    }
                    default: {
                        GameCanvas.flags[2161] = (byte) arg1;
                        refreshSelection();
                        break;
                    }
                }
                break;
            }
            // Links two sprites to each other through attrs[32]; both ids must exist.
            case 217: {
                Sprite first = findSprite(arg1);
                Sprite second = findSprite(arg2);
                first.attrs[32] = arg2;
                second.attrs[32] = arg1;
                break;
            }
            // Sets attrs[26] to arg2 plus a random 0..arg3-1 and zeroes attrs[27]; arg3 must be
            // positive for the modulo.
            case 226: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[26] = arg2 + (GameCanvas.random.nextInt() & 0x7fffffff) % arg3;
                    sprite.attrs[27] = 0;
                }
                break;
            }
            // Marks the area with id arg1 as visited, as enterArea does, without entering it, then
            // applies arg2 to each of its slots: 0 releases the slot, 1 pauses it and 2 resumes it
            // through scriptActive. The visit scan is skipped while alreadyDone is still true from
            // an earlier call.
            case 101: {
                for (int sceneIndex = 0; sceneIndex < GameCanvas.sceneCount; sceneIndex++) {
                    if (GameCanvas.sceneIds[sceneIndex] != arg1) {
                        continue;
                    }
                    int key = (GameCanvas.choice << 8) + sceneIndex + 1;
                    for (int slot = 0; slot < 128 && GameCanvas.doneList[slot] != 0 && !GameCanvas.alreadyDone; slot++) {
                        if (key == GameCanvas.doneList[slot]) {
                            GameCanvas.alreadyDone = true;
                        }
                    }
                    if (!GameCanvas.alreadyDone) {
                        int freeSlot;
                        for (freeSlot = 0; freeSlot < 128 && GameCanvas.doneList[freeSlot] != 0; freeSlot++) {
                        }
                        if (freeSlot < 128) {
                            GameCanvas.doneList[freeSlot] = (short) key;
                        }
                    }
                    int pageStart = 0;
                    for (int group = 0; group < sceneIndex; group++) {
                        pageStart += GameCanvas.sceneSizes[group];
                    }
                    GameCanvas.pageStart = pageStart;
                    GameCanvas.pageCount = GameCanvas.sceneSizes[sceneIndex];
                    for (int page = 0; page < GameCanvas.pageCount; page++) {
                        switch (arg2) {
                            case 0:
                                releaseScriptObject(GameCanvas.pageStart + page);
                                break;
                            case 1:
                                GameCanvas.scriptActive[GameCanvas.pageStart + page] = false;
                                break;
                            case 2:
                                GameCanvas.scriptActive[GameCanvas.pageStart + page] = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                break;
            }
            // Shows dialog string arg1 in the message scene with menuCounters[6] arg2 and
            // menuCounters[7] arg3.
            case 103: {
                splitDialogText(GameCanvas.getString(GameCanvas.dialogStrings, arg1));
                GameCanvas.menuCounters[6] = arg2;
                GameCanvas.menuCounters[7] = arg3;
                changeScene(1);
                break;
            }
            // Clears the enabled bit (value 2) of scriptFlags for every slot of area arg1, which
            // stops their between-tick movement.
            case 115: {
                for (int sceneIndex = 0; sceneIndex < GameCanvas.sceneCount; sceneIndex++) {
                    if (GameCanvas.sceneIds[sceneIndex] != arg1) {
                        continue;
                    }
                    int start = 0;
                    for (int group = 0; group < sceneIndex; group++) {
                        start += GameCanvas.sceneSizes[group];
                    }
                    for (int group = 0; group < GameCanvas.sceneSizes[sceneIndex]; group++) {
                        GameCanvas.scriptFlags[start + group] &= ~2;
                    }
                    break;
                }
                break;
            }
            // Opcode 207 puts the message scene into stat mode first and then shows the reward
            // message as opcode 138 does.
            case 207:
                GameCanvas.statDialogMode = 1;
                changeScene(1);
                // continues into the reward message handling of opcode 138
            case 138: {
                // Reward number arg1 is 1-based; it is stored 0-based in flags[109] and shown as
                // tip text through opcode 133 mode -7.
                if (arg1 >= 1) {
                    GameCanvas.menuCounters[50] = 20;
                    GameCanvas.flags[109] = (byte) (arg1 - 1);
                    executeOpcode(133, -7, arg1 - 1, -1, -1);
                }
                break;
            }
            case 144: {
                // values above 32768 are treated as negative 16-bit numbers
                if (arg1 > 32768) {
                    arg1 -= 65536;
                }
                if (arg2 > 32768) {
                    arg2 -= 65536;
                }
                // After the conversion 65535 is stored as -1 and 32769 as -32767.
                GameCanvas.menuCounters[33] = arg1;
                GameCanvas.menuCounters[34] = arg2;
                break;
            }
            // Opcode 145 sets the offset that opcode 146 adds to a sprite's move target.
            case 145: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[18] = arg2;
                    sprite.attrs[19] = arg3;
                }
                break;
            }
            // Loads area arg1's record and checks at once whether its timed script is due.
            case 218: {
                loadMapEntry(arg1);
                checkAreaTimer();
                break;
            }
            case 147: {
                break;
            }
            // Opcode 164 sets attrs[20] and attrs[21], 167 sets the player's action and 187 sets
            // attrs[31].
            case 164: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[20] = arg2;
                    sprite.attrs[21] = arg3;
                }
                break;
            }
            case 167: {
                Sprite.player.setAction(arg1);
                break;
            }
            case 187: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[31] = arg2;
                }
                break;
            }
            case 194: {
                break;
            }
            // Opcodes 195 and 196 build randomAreas like codes 83 and 84; 197 picks one uniformly
            // and enters it through opcode 100, so 196 must have added an entry first.
            case 195: {
                GameCanvas.randomAreas = null;
                System.gc();
                GameCanvas.randomAreas = new int[arg1];
                GameCanvas.randomAreaCount = 0;
                break;
            }
            case 196: {
                if (GameCanvas.randomAreaCount < GameCanvas.randomAreas.length) {
                    GameCanvas.randomAreas[GameCanvas.randomAreaCount] = arg1;
                    GameCanvas.randomAreaCount++;
                }
                break;
            }
            case 197: {
                int pick = (GameCanvas.random.nextInt() & 0x7fffffff) % GameCanvas.randomAreaCount;
                executeOpcode(100, 0, GameCanvas.randomAreas[pick], -1, -1);
                break;
            }
            // Applies outfit choice arg1: 0 restores the look saved in flags 92..95, 1..4 use
            // outfitPresets and other values use defaultLook. A non-zero choice first saves flags
            // 4..7 into 92..95 so choice 0 can bring them back. All tile layers 36..109 are then
            // reset, four layers rebuilt from flags, and the player's layer drawn onto the
            // offscreen buffer at y 528 while renderLocked is held.
            case 198: {
                int choice = arg1;
                switch (arg1) {
                    case 0: {
                        GameCanvas.outfitChoice[1] = GameCanvas.flags[1505];
                        GameCanvas.outfitChoice[2] = GameCanvas.flags[1507];
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        GameCanvas.outfitChoice[1] = GameCanvas.outfitPresets[choice][1];
                        GameCanvas.outfitChoice[2] = GameCanvas.outfitPresets[choice][3];
                        break;
                    }
                    default: {
                        GameCanvas.outfitChoice[1] = GameCanvas.defaultLook[1];
                        GameCanvas.outfitChoice[2] = GameCanvas.defaultLook[2];
                        break;
                    }
                }
                GameCanvas.flags[97] = (byte) arg1;
                if (arg1 == 0) {
                    Sprite.player.attrs[4] = GameCanvas.flags[4] = GameCanvas.flags[92];
                    Sprite.player.attrs[6] = GameCanvas.flags[6] = GameCanvas.flags[94];
                    Sprite.player.attrs[5] = GameCanvas.flags[5] = GameCanvas.flags[93];
                    Sprite.player.attrs[7] = GameCanvas.flags[7] = GameCanvas.flags[95];
                } else {
                    GameCanvas.flags[92] = GameCanvas.flags[4];
                    GameCanvas.flags[93] = GameCanvas.flags[5];
                    GameCanvas.flags[94] = GameCanvas.flags[6];
                    GameCanvas.flags[95] = GameCanvas.flags[7];
                    Sprite.player.attrs[5] = GameCanvas.flags[5] = (byte) GameCanvas.outfitChoice[1];
                    Sprite.player.attrs[7] = GameCanvas.flags[7] = (byte) GameCanvas.outfitChoice[2];
                }
                Sprite.player.attrs[2] = GameCanvas.flags[2];
                Sprite.player.attrs[3] = GameCanvas.flags[3];
                Sprite.player.attrs[4] = GameCanvas.flags[4];
                Sprite.player.attrs[5] = GameCanvas.flags[5];
                Sprite.player.attrs[6] = GameCanvas.flags[6];
                Sprite.player.attrs[7] = GameCanvas.flags[7];
                Sprite.player.attrs[9] = GameCanvas.flags[9];
                // Every layer is reset before the four current ones are rebuilt, so parts of the
                // old look do not remain.
                for (int layer = 36; layer < 110; layer++) {
                    if (Sprite.tileLayers[layer] != null) {
                        Sprite.tileLayers[layer].reset();
                    }
                }
                System.gc();
                // Frame numbers add style to attrs[1]*16 in flags[1], matching the layer bit
                // layout code 99 uses.
                setTileFrame((GameCanvas.flags[0] == 0 ? 36 : 60) + GameCanvas.flags[2],
                        GameCanvas.flags[3] + (GameCanvas.flags[1] << 4));
                setTileFrame((GameCanvas.flags[0] == 0 ? 42 : 65)
                        + (GameCanvas.flags[0] == 0 ? GameCanvas.bTable[GameCanvas.flags[4] << 1]
                                : GameCanvas.cTable[GameCanvas.flags[4] << 1]),
                        GameCanvas.flags[5] + (GameCanvas.flags[1] << 4));
                setTileFrame((GameCanvas.flags[0] == 0 ? 48 : 70)
                        + (GameCanvas.flags[0] == 0 ? GameCanvas.bTable[(GameCanvas.flags[4] << 1) + 1]
                                : GameCanvas.cTable[(GameCanvas.flags[4] << 1) + 1]),
                        GameCanvas.flags[5] + (GameCanvas.flags[1] << 4));
                setTileFrame((GameCanvas.flags[0] == 0 ? 54 : 75) + GameCanvas.flags[6],
                        GameCanvas.flags[7] + (GameCanvas.flags[1] << 4));
                GameCanvas.refreshMap();
                Font layerFont = Sprite.tileLayers[Sprite.player.animIndex];
                GameCanvas.playerAttrs = Sprite.player.attrs;
                GameCanvas.renderLocked = true;
                // drawTiles runs for rows 0 to 3 of the player's layer.
                layerFont.drawTiles(GameCanvas.offscreen, 0, 528, 0);
                layerFont.drawTiles(GameCanvas.offscreen, 1, 528, 0);
                layerFont.drawTiles(GameCanvas.offscreen, 2, 528, 0);
                layerFont.drawTiles(GameCanvas.offscreen, 3, 528, 0);
                GameCanvas.renderLocked = false;
                GameCanvas.lastPaintTime = System.currentTimeMillis();
                break;
            }
            // Snaps the camera to the trigger whose id is arg1, taking the last match if several,
            // with its top moved by 352, which is 22 pixels in 1/16-pixel units; unknown or
            // negative ids change nothing.
            case 199: {
                if (arg1 >= 0) {
                    int foundIndex = -1;
                    for (int index = 0; index < Sprite.triggerX.length; index++) {
                        if (Sprite.triggerIds[index] == arg1) {
                            foundIndex = index;
                        }
                    }
                    if (foundIndex != -1) {
                        GameCanvas.cameraTrigger = foundIndex;
                        int triggerTop;
                        setCameraPosition(-1 * Sprite.triggerX[foundIndex],
                                (triggerTop = -1 * Sprite.triggerY[foundIndex]) + 352);
                    }
                }
                break;
            }
            // Pays a reward: arg1 0 gives 300+3*(flags[44]+flags[40]) and 1 gives
            // 500+5*flags[39]+2*flags[38], so flags[39] 20 and flags[38] 10 pay 620.
            case 200: {
                if (arg1 == 0) {
                    executeOpcode(152, 300 + GameCanvas.flags[44] * 3 + GameCanvas.flags[40] * 3, -1, -1, -1);
                } else if (arg1 == 1) {
                    executeOpcode(152, 500 + 5 * GameCanvas.flags[39] + 2 * GameCanvas.flags[38], -1, -1, -1);
                }
                break;
            }
            // Sets the condition true and flags[70] to 3 once day*86400000+elapsedMillis passes
            // the deadline in the same units, and false with 4 otherwise.
            case 208: {
                if (GameCanvas.day * 86400000 + GameCanvas.elapsedMillis > GameCanvas.deadlineDay * 86400000
                        + GameCanvas.deadlineMillis) {
                    GameCanvas.flags2[0] = true;
                    GameCanvas.flags[70] = 3;
                } else {
                    GameCanvas.flags2[0] = false;
                    GameCanvas.flags[70] = 4;
                }
                break;
            }
            case 212: {
                break;
            }
            case 213: {
                break;
            }
            // Opcode 214 stores a 1-based value arg1 as flags[110] minus one and sets
            // menuCounters[50] to 20; values below 1 do nothing.
            case 214: {
                if (arg1 >= 1) {
                    GameCanvas.menuCounters[50] = 20;
                    GameCanvas.flags[110] = (byte) (arg1 - 1);
                }
                break;
            }
            // Opens the shop: saves the current outfit and look, resets the shop cursors and
            // tables, loads the shop graphics on first use and marks the base items of four
            // categories in the shop bit masks. Style 0 is always owned and styles 1..4 follow
            // bits 0..3 of flags[98]; tops and bottoms of owned presets become available, in lists
            // of 16 and 6 when flags[0] is 0 and 15 and 5 otherwise. Ends in mode 24.
            case 223: {
                GameCanvas.savedOutfit = GameCanvas.flags[97];
                GameCanvas.outfitChoice[1] = GameCanvas.flags[5];
                GameCanvas.outfitChoice[2] = GameCanvas.flags[7];
                GameCanvas.shopCategory = 1;
                GameCanvas.shopColumn = 1;
                GameCanvas.shopRow = 1;
                GameCanvas.shopTab = 0;
                GameCanvas.menuState2[1] = 0;
                GameCanvas.shopTotals = new int[3];
                GameCanvas.equippedLayers = new int[5];
                Sprite.layerUsed = new boolean[110];
                GameCanvas.layerLoaded = new boolean[110];
                for (int layer = 30; layer < 110; layer++) {
                    if (Sprite.tileLayers[layer] != null) {
                        GameCanvas.layerLoaded[layer] = true;
                    }
                }
                // Copies flags 0..9 into both previewLook and defaultLook before loadScene applies
                // the default look.
                for (int index = 0; index < 10; index++) {
                    byte[] previewLook = GameCanvas.previewLook;
                    byte[] defaultLook = GameCanvas.defaultLook;
                    byte value = GameCanvas.flags[index + 0];
                    defaultLook[index + 0] = value;
                    previewLook[index + 0] = value;
                }
                loadScene(0, GameCanvas.defaultLook);
                if (GameCanvas.shopIcons == null) {
                    GameCanvas.shopIcons = GameCanvas.loadGraphic(133, 1, false);
                }
                if (GameCanvas.shopFrames == null) {
                    GameCanvas.shopFrames = GameCanvas.loadGraphic(134, 65535, false);
                }
                if (GameCanvas.shopBackground == null) {
                    GameCanvas.shopBackground = GameCanvas.loadGraphic(135, 31, false);
                }
                GameCanvas.shopMode = 1;
                GameCanvas.shopConfirmed = false;
                // Categories 2, 4, 6 and 8 get 6, 15, 6 and 4 items marked through setSceneFlag.
                for (int index = 0; index < 6; index++) {
                    setSceneFlag(2, index, true);
                }
                for (int index = 0; index < 15; index++) {
                    setSceneFlag(4, index, true);
                }
                for (int index = 0; index < 6; index++) {
                    setSceneFlag(6, index, true);
                }
                for (int index = 0; index < 4; index++) {
                    setSceneFlag(8, index, true);
                }
                GameCanvas.ownedStyles[0] = true;
                if ((GameCanvas.flags[98] & 1) == 1) {
                    GameCanvas.ownedStyles[1] = true;
                } else {
                    GameCanvas.ownedStyles[1] = false;
                }
                if ((GameCanvas.flags[98] & 2) == 2) {
                    GameCanvas.ownedStyles[2] = true;
                } else {
                    GameCanvas.ownedStyles[2] = false;
                }
                if ((GameCanvas.flags[98] & 4) == 4) {
                    GameCanvas.ownedStyles[3] = true;
                } else {
                    GameCanvas.ownedStyles[3] = false;
                }
                if ((GameCanvas.flags[98] & 8) == 8) {
                    GameCanvas.ownedStyles[4] = true;
                } else {
                    GameCanvas.ownedStyles[4] = false;
                }
                byte gender;
                GameCanvas.availableTops = new boolean[(gender = GameCanvas.flags[0]) == 0 ? 16 : 15];
                GameCanvas.availableBottoms = new boolean[gender == 0 ? 6 : 5];
                for (int index = 0; index < 5; index++) {
                    if (GameCanvas.ownedStyles[index]) {
                        GameCanvas.availableTops[GameCanvas.outfitPresets[index][0]] = true;
                        GameCanvas.availableBottoms[GameCanvas.outfitPresets[index][2]] = true;
                    }
                }
                changeScene(24);
                break;
            }
            // Opcode 238 starts the camera shake at count 10 and 239 stops it.
            case 238: {
                GameCanvas.shakeActive = true;
                GameCanvas.shakeCounter = 10;
                break;
            }
            case 239: {
                GameCanvas.shakeActive = false;
                GameCanvas.shakeCounter = 0;
                break;
            }
            default: {
                executeOpcodeExtended(opcode, arg1, arg2, arg3, arg4);
                break;
            }
        }
    }

    /**
     * Second half of the opcode dispatcher; opcodes with no case here do nothing.
     */
    private static void executeOpcodeExtended(int opcode, int arg1, int arg2, int arg3, int arg4) {
        switch (opcode) {
            // Opcodes 104 and 105 both show message arg1 with speaker -2.
            case 104: {
                executeOpcode(133, -2, arg1, -1, -1);
                break;
            }
            case 105: {
                executeOpcode(133, -2, arg1, -1, -1);
                break;
            }
            // Allocates arg1 empty schedule rows of five ints and resets the fill count in
            // menuCounters[8].
            case 106: {
                GameCanvas.scheduleEntries = null;
                System.gc();
                GameCanvas.scheduleEntries = new int[arg1][];
                for (int index = 0; index < arg1; index++) {
                    GameCanvas.scheduleEntries[index] = new int[5];
                }
                GameCanvas.menuCounters[8] = 0;
                break;
            }
            // Appends a schedule row: [0] arg1 mod 1000, [1] arg3, [2] arg2, [3] arg4 (0 when -1)
            // and [4] scheduleExtra. When the table is full or not yet allocated the exception is
            // caught, so the row is dropped and the count left unchanged.
            case 107: {
                if (arg4 == -1) {
                    arg4 = 0;
                }
                try {
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][0] = arg1 % 1000;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][2] = arg2;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][1] = arg3;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][3] = arg4;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][4] = GameCanvas.scheduleExtra;
                    GameCanvas.menuCounters[8]++;
                } catch (Exception e) {
                }
                break;
            }
            // Opens talk mode 4 for the current talker, or the last one when none is current; kind
            // 5 sprites also copy attrs[13] into menuCounters[51]. No talker means nothing
            // happens.
            case 108: {
                int talker;
                if (Sprite.talkIndex >= 0) {
                    talker = Sprite.talkIndex;
                } else {
                    talker = Sprite.lastTalkIndex;
                }
                if (talker >= 0) {
                    GameCanvas.menuCounters[51] = 0;
                    Sprite sprite;
                    if ((sprite = GameCanvas.items[GameCanvas.clearFlag(talker)]).kind == 5) {
                        GameCanvas.menuCounters[51] = sprite.attrs[13];
                    }
                    GameCanvas.menuCounters[9] = 0;
                    changeScene(4);
                }
                break;
            }
            // Reallocates scriptVars with arg1 zeroed entries.
            case 109: {
                GameCanvas.scriptVars = null;
                System.gc();
                GameCanvas.scriptVars = new int[arg1];
                break;
            }
            // Sets scriptVars[arg3] from a source chosen by arg1: 0 or 1 literally, 2 arg2, 3
            // another variable, 4 the current test result, 5 flags[arg2], 6 the index stored by
            // opcode 163 and 7 specialIds[arg2].
            case 117: {
                if (arg1 < 2) {
                    GameCanvas.scriptVars[arg3] = arg1;
                } else if (arg1 == 2) {
                    GameCanvas.scriptVars[arg3] = arg2;
                } else if (arg1 == 3) {
                    GameCanvas.scriptVars[arg3] = GameCanvas.scriptVars[arg2];
                } else if (arg1 == 4) {
                    if (GameCanvas.flags2[0]) {
                        GameCanvas.scriptVars[arg3] = 1;
                    } else {
                        GameCanvas.scriptVars[arg3] = 0;
                    }
                } else if (arg1 == 5) {
                    GameCanvas.scriptVars[arg3] = GameCanvas.flags[arg2];
                } else if (arg1 == 6) {
                    GameCanvas.scriptVars[arg3] = GameCanvas.menuCounters[35];
                } else if (arg1 == 7) {
                    GameCanvas.scriptVars[arg3] = GameCanvas.specialIds[arg2];
                }
                break;
            }
            // Starts an option table of arg2 empty rows, storing arg1 mod 1000 in menuCounters[12]
            // and clearing the selection.
            case 118: {
                GameCanvas.optionTable = null;
                System.gc();
                GameCanvas.menuCounters[12] = arg1 % 1000;
                GameCanvas.selectedOption = -1;
                GameCanvas.optionTable = new int[arg2][];
                for (int index = 0; index < arg2; index++) {
                    GameCanvas.optionTable[index] = new int[2];
                }
                break;
            }
            // Row arg1 gets option text arg2 mod 1000 and value arg3.
            case 119: {
                GameCanvas.optionTable[arg1][0] = arg2 % 1000;
                GameCanvas.optionTable[arg1][1] = arg3;
                break;
            }
            // Builds a choice prompt whose header in textLines[0] is the speaker's name for arg1 0
            // or above (a fixed error text when the id is not found), the stored name for -1, and
            // none for -2. choiceDelay defaults to 30 when -1 and a speaker is shown; the prompt
            // opens in mode 6.
            case 120: {
                if (GameCanvas.textPhase == 1) {
                    GameCanvas.textPhase = 2;
                }
                GameCanvas.textLines = null;
                System.gc();
                GameCanvas.textLines = new String[16];
                GameCanvas.choiceDelay = arg2;
                GameCanvas.choiceTag = arg3;
                if (arg1 > -1) {
                    Sprite sprite;
                    if ((sprite = findSprite(arg1)) != null) {
                        if (GameCanvas.choiceDelay == -1) {
                            GameCanvas.choiceDelay = 30;
                        }
                        GameCanvas.choiceSpeaker = sprite.attrs[22];
                        int nameIndex;
                        // The name index is the first byte of the character's 201-byte npcData
                        // block, made unsigned, so -56 becomes 200.
                        if ((nameIndex = GameCanvas.npcData[sprite.attrs[12] * 201]) < 0) {
                            nameIndex += 256;
                        }
                        GameCanvas.textLines[0] = GameCanvas.getString(GameCanvas.npcNames, nameIndex);
                    } else {
                        GameCanvas.textLines[0] = "INVALID NPC NAME";
                    }
                } else if (arg1 == -1) {
                    if (GameCanvas.choiceDelay == -1) {
                        GameCanvas.choiceDelay = 30;
                    }
                    GameCanvas.choiceSpeaker = -1;
                    GameCanvas.textLines[0] = readStoredName();
                } else if (arg1 == -2) {
                    GameCanvas.choiceSpeaker = -2;
                }
                changeScene(6);
                break;
            }
            // 997 means the current character in flags[66].
            case 122: {
                if (arg1 == 997) {
                    GameCanvas.slotAssignments[arg2] = GameCanvas.flags[66];
                } else {
                    GameCanvas.slotAssignments[arg2] = arg1;
                }
                break;
            }
            // Opcode 123 sets flags[32] and 124 increments it.
            case 123: {
                GameCanvas.flags[32] = (byte) arg1;
                break;
            }
            case 124: {
                GameCanvas.flags[32]++;
                break;
            }
            // Sets the clock to arg1 hours and arg2 minutes in milliseconds: 9 and 30 give
            // 34200000.
            case 126: {
                GameCanvas.elapsedMillis = arg1 * 3600000 + arg2 * 60000;
                break;
            }
            // Shows a message. The text comes from arg2 7777 as special string 36; arg1 above -3
            // as dialog string arg2 mod 1000; -3 as pair text 2*arg2+1 with header 2*arg2; -4 as
            // row text; -6 as unlock text; -7 as tip text 3*arg2+1 with header 3*arg2. Text
            // resources 63, 62 and 58 are opened on first use.
            case 133: {
                if (arg2 == 7777) {
                    if (GameCanvas.extraTexts == null) {
                        GameCanvas.extraTexts = GameCanvas.openResource(63, true);
                    }
                    splitDialogText(GameCanvas.getString(GameCanvas.extraTexts, 36));
                } else if (arg1 > -3) {
                    splitDialogText(GameCanvas.getString(GameCanvas.dialogStrings, arg2 % 1000));
                } else if (arg1 == -3) {
                    int pairIndex = arg2 << 1;
                    if (GameCanvas.pairTexts == null) {
                        GameCanvas.pairTexts = GameCanvas.openResource(62, true);
                    }
                    String pairText;
                    splitDialogText(pairText = GameCanvas.getString(GameCanvas.pairTexts, pairIndex + 1));
                    GameCanvas.textLines[0] = GameCanvas.getString(GameCanvas.pairTexts, pairIndex);
                } else if (arg1 == -4) {
                    String rowText;
                    if ((rowText = GameCanvas.getString(GameCanvas.rowTexts, arg2)) != null) {
                        splitDialogText(rowText);
                    }
                } else if (arg1 == -6) {
                    if (GameCanvas.unlockTexts == null) {
                        GameCanvas.unlockTexts = GameCanvas.openResource(58, true);
                    }
                    String rowText;
                    if ((rowText = GameCanvas.getString(GameCanvas.unlockTexts, arg2)) != null) {
                        splitDialogText(rowText);
                    }
                } else if (arg1 == -7) {
                    String rowText;
                    if ((rowText = GameCanvas.getString(GameCanvas.tipStrings, arg2 * 3 + 1)) != null) {
                        splitDialogText(rowText);
                    }
                    GameCanvas.textLines[0] = GameCanvas.getString(GameCanvas.tipStrings, arg2 * 3);
                }
                // The speaker is then set from arg1: a sprite id shows its name and copies its
                // mood byte into menuCounters[30], -1 shows the stored name, and other negative
                // codes are stored in menuCounters[6] for the painter.
                if (arg1 > -1) {
                    Sprite sprite;
                    if ((sprite = findSprite(arg1)) != null) {
                        if (GameCanvas.textDelay == -1) {
                            GameCanvas.textDelay = 30;
                        }
                        GameCanvas.menuCounters[6] = sprite.attrs[22];
                        GameCanvas.menuCounters[30] = GameCanvas.flags[150 + sprite.attrs[12] * 19];
                        int nameIndex;
                        if ((nameIndex = GameCanvas.npcData[sprite.attrs[12] * 201]) < 0) {
                            nameIndex += 256;
                        }
                        GameCanvas.textLines[0] = GameCanvas.getString(GameCanvas.npcNames, nameIndex);
                    }
                } else if (arg1 == -1) {
                    if (GameCanvas.textDelay == -1) {
                        GameCanvas.textDelay = 30;
                    }
                    GameCanvas.menuCounters[6] = -1;
                    GameCanvas.textLines[0] = readStoredName();
                } else if (arg1 == -2) {
                    GameCanvas.menuCounters[6] = -2;
                } else if (arg1 == -3) {
                    GameCanvas.menuCounters[6] = -3;
                } else if (arg1 == -6) {
                    GameCanvas.menuCounters[6] = -6;
                } else if (arg1 == -7) {
                    GameCanvas.menuCounters[6] = -7;
                } else if (arg1 == -4) {
                    for (int index = 0; index < GameCanvas.menuCounters[3]; index++) {
                        Sprite sprite;
                        if ((sprite = GameCanvas.items[index]) != null && sprite.kind == 4
                                && sprite.attrs[12] == GameCanvas.flags[66]) {
                            if (GameCanvas.textDelay == -1) {
                                GameCanvas.textDelay = 30;
                            }
                            GameCanvas.menuCounters[6] = sprite.attrs[22];
                            GameCanvas.menuCounters[30] = GameCanvas.flags[150 + sprite.attrs[12] * 19];
                            int nameIndex;
                            if ((nameIndex = GameCanvas.npcData[sprite.attrs[12] * 201]) < 0) {
                                nameIndex += 256;
                            }
                            GameCanvas.textLines[0] = GameCanvas.getString(GameCanvas.npcNames, nameIndex);
                        }
                    }
                }
                // Pair texts always leave menuCounters[7] at 0; every other message takes arg3.
                if (arg1 != -3) {
                    GameCanvas.menuCounters[7] = arg3;
                } else {
                    GameCanvas.menuCounters[7] = 0;
                }
                changeScene(1);
                break;
            }
            // Sets textDelay, which messages default to 30 only when it is -1.
            case 180: {
                GameCanvas.textDelay = arg1;
                break;
            }
            // Appends a schedule row built from area arg2's 16-byte record: [2] is arg2+1000 so
            // area rows differ from those of opcode 107, [1] is the offset 2 field times 5, [3]
            // the offset 6 field and [4] the offset 0 field.
            case 186: {
                try {
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][0] = arg1 % 1000;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][2] = arg2 + 1000;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][1] = ((GameCanvas.areaData[(arg2 << 4) + 2]
                            & 0xff) << 8 | GameCanvas.areaData[(arg2 << 4) + 2 + 1] & 0xff) * 5;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][3] = (GameCanvas.areaData[(arg2 << 4) + 6]
                            & 0xff) << 8 | GameCanvas.areaData[(arg2 << 4) + 6 + 1] & 0xff;
                    GameCanvas.scheduleEntries[GameCanvas.menuCounters[8]][4] = (GameCanvas.areaData[arg2 << 4]
                            & 0xff) << 8 | GameCanvas.areaData[(arg2 << 4) + 1] & 0xff;
                    GameCanvas.menuCounters[8]++;
                } catch (Exception e) {
                }
                break;
            }
            // Opcode 193 opens mode 11, which plays sound 3 and shows the message scene.
            case 193: {
                changeScene(11);
                break;
            }
            case 205: {
                GameCanvas.scheduleExtra = arg1;
                break;
            }
            // Sets the reward display fields menuCounters 41..43 and 49; when rewardPending is 1
            // they are overwritten with fixed values and mode 11 opens. rewardPending is cleared
            // either way.
            case 210: {
                GameCanvas.menuCounters[41] = arg1;
                GameCanvas.menuCounters[42] = arg2;
                GameCanvas.menuCounters[43] = arg3;
                GameCanvas.menuCounters[49] = 1;
                updateDialogBox(false);
                if (GameCanvas.rewardPending == 1) {
                    GameCanvas.menuCounters[43] = 110;
                    GameCanvas.menuCounters[41] = -1;
                    GameCanvas.menuCounters[42] = 27;
                    GameCanvas.flags2[10] = true;
                    changeScene(11);
                }
                GameCanvas.rewardPending = 0;
                break;
            }
            // Opcode 219 saves only when flags[78] is 1, and 220 sets an unlock bit.
            case 219: {
                if (GameCanvas.flags[78] == 1) {
                    GameCanvas.markDirtyAndSave();
                }
                break;
            }
            case 220: {
                setUnlockBit(arg1);
                break;
            }
            // Loads the left compare operand menuCounters[10] with the selectors of opcode 117,
            // plus 8 for cash and 11 for points; other selectors leave it unchanged.
            case 110: {
                if (arg1 < 2) {
                    GameCanvas.menuCounters[10] = arg1;
                } else if (arg1 == 2) {
                    GameCanvas.menuCounters[10] = arg2;
                } else if (arg1 == 3) {
                    GameCanvas.menuCounters[10] = GameCanvas.scriptVars[arg2];
                } else if (arg1 == 4) {
                    if (GameCanvas.flags2[0]) {
                        GameCanvas.menuCounters[10] = 1;
                    } else {
                        GameCanvas.menuCounters[10] = 0;
                    }
                } else if (arg1 == 5) {
                    GameCanvas.menuCounters[10] = GameCanvas.flags[arg2];
                } else if (arg1 == 6) {
                    GameCanvas.menuCounters[10] = GameCanvas.menuCounters[35];
                } else if (arg1 == 7) {
                    GameCanvas.menuCounters[10] = GameCanvas.specialIds[arg2];
                } else if (arg1 == 8) {
                    GameCanvas.menuCounters[10] = GameCanvas.cash;
                } else if (arg1 == 11) {
                    GameCanvas.menuCounters[10] = GameCanvas.points;
                }
                break;
            }
            // Loads the right compare operand menuCounters[11] the same way.
            case 111: {
                if (arg1 < 2) {
                    GameCanvas.menuCounters[11] = arg1;
                } else if (arg1 == 2) {
                    GameCanvas.menuCounters[11] = arg2;
                } else if (arg1 == 3) {
                    GameCanvas.menuCounters[11] = GameCanvas.scriptVars[arg2];
                } else if (arg1 == 4) {
                    if (GameCanvas.flags2[0]) {
                        GameCanvas.menuCounters[11] = 1;
                    } else {
                        GameCanvas.menuCounters[11] = 0;
                    }
                } else if (arg1 == 5) {
                    GameCanvas.menuCounters[11] = GameCanvas.flags[arg2];
                } else if (arg1 == 6) {
                    GameCanvas.menuCounters[11] = GameCanvas.menuCounters[35];
                } else if (arg1 == 7) {
                    GameCanvas.menuCounters[11] = GameCanvas.specialIds[arg2];
                } else if (arg1 == 8) {
                    GameCanvas.menuCounters[11] = GameCanvas.cash;
                } else if (arg1 == 11) {
                    GameCanvas.menuCounters[11] = GameCanvas.points;
                }
                break;
            }
            // Opens the stat screen at animation step 1 in mode 9 only when hasStatChanged reports
            // a change.
            case 134: {
                int changed;
                if ((changed = hasStatChanged()) == 1) {
                    GameCanvas.statAnimStep = 1;
                    GameCanvas.statScreenActive = true;
                    GameCanvas.statAnimStart = 0L;
                    changeScene(9);
                }
                break;
            }
            // Arithmetic on a byte flag: arg1 0 adds, 1 subtracts, 2 multiplies and 3 divides by
            // arg3. arg2 9999 targets the mood of character specialIds[2], kept in -100..100
            // (multiplying only caps the top). Flags 34..45 are stats kept in 0..100 with
            // statChangeMarks noting the clamp; other flags simply wrap as bytes.
            case 135: {
                if (arg2 == 9999) {
                    int moodIndex = 150 + GameCanvas.specialIds[2] * 19;
                    switch (arg1) {
                        case 0: {
                            int sum;
                            if ((sum = GameCanvas.flags[moodIndex] + arg3) > 100) {
                                GameCanvas.flags[moodIndex] = 100;
                            } else if (sum < -100) {
                                GameCanvas.flags[moodIndex] = -100;
                            } else {
                                GameCanvas.flags[moodIndex] = (byte) (GameCanvas.flags[moodIndex] + arg3);
                            }
                            break;
                        }
                        case 1: {
                            int diff;
                            if ((diff = GameCanvas.flags[moodIndex] - arg3) < -100) {
                                GameCanvas.flags[moodIndex] = -100;
                            } else if (diff > 100) {
                                GameCanvas.flags[moodIndex] = 100;
                            } else {
                                GameCanvas.flags[moodIndex] = (byte) (GameCanvas.flags[moodIndex] - arg3);
                            }
                            break;
                        }
                        case 2: {
                            int prod;
                            if ((prod = GameCanvas.flags[moodIndex] * arg3) > 100) {
                                GameCanvas.flags[moodIndex] = 100;
                            } else {
                                GameCanvas.flags[moodIndex] = (byte) (GameCanvas.flags[moodIndex] * arg3);
                            }
                            break;
                        }
                        case 3: {
                            GameCanvas.flags[moodIndex] = (byte) (GameCanvas.flags[moodIndex] / arg3);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Out-of-range stat results are stored as 101 or -1 first so the checks below
                // catch them: 95 plus 10 stores 101, which then becomes 100 with mark 1.
                if (arg2 >= 34 && arg2 <= 45) {
                    switch (arg1) {
                        case 0: {
                            int sum;
                            if ((sum = GameCanvas.flags[arg2] + arg3) > 100) {
                                GameCanvas.flags[arg2] = 101;
                            } else {
                                GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] + arg3);
                            }
                            break;
                        }
                        case 1: {
                            int diff;
                            if ((diff = GameCanvas.flags[arg2] - arg3) < 0) {
                                GameCanvas.flags[arg2] = -1;
                            } else {
                                GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] - arg3);
                            }
                            break;
                        }
                        case 2: {
                            int prod;
                            if ((prod = GameCanvas.flags[arg2] * arg3) > 100) {
                                GameCanvas.flags[arg2] = 101;
                            } else {
                                GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] * arg3);
                            }
                            break;
                        }
                        case 3: {
                            GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] / arg3);
                            break;
                        }
                        default:
                            break;
                    }
                    if (GameCanvas.flags[arg2] > 100) {
                        GameCanvas.flags[arg2] = 100;
                        GameCanvas.statChangeMarks[arg2 - 34] = 1;
                    }
                    if (GameCanvas.flags[arg2] < 0) {
                        GameCanvas.flags[arg2] = 0;
                        GameCanvas.statChangeMarks[arg2 - 34] = 2;
                    }
                    // Adding 0 still marks the stat with 2, so hasStatChanged reports a change and
                    // resetStatBars animates it downward.
                    if (arg1 == 0 && arg3 == 0) {
                        GameCanvas.statChangeMarks[arg2 - 34] = 2;
                    }
                    break;
                }
                // Other flags wrap: 120 plus 10 stored as a byte becomes -126.
                switch (arg1) {
                    case 0:
                        GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] + arg3);
                        break;
                    case 1:
                        GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] - arg3);
                        break;
                    case 2:
                        GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] * arg3);
                        break;
                    case 3:
                        GameCanvas.flags[arg2] = (byte) (GameCanvas.flags[arg2] / arg3);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Arithmetic on scriptVars[arg2] with the same operators, truncating each result to a
            // byte.
            case 162: {
                switch (arg1) {
                    case 0:
                        GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] + arg3);
                        break;
                    case 1:
                        GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] - arg3);
                        break;
                    case 2:
                        GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] * arg3);
                        break;
                    case 3:
                        GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] / arg3);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Stores the index of the largest scriptVars value in menuCounters[35], keeping the
            // earliest on ties: {2, 5, 5} gives 1 and an empty array gives -1.
            case 163: {
                int bestIndex = -1;
                int bestValue = -1;
                for (int index = 0; index < GameCanvas.scriptVars.length; index++) {
                    if (bestIndex == -1 || bestValue < GameCanvas.scriptVars[index]) {
                        bestValue = GameCanvas.scriptVars[index];
                        bestIndex = index;
                    }
                }
                GameCanvas.menuCounters[35] = bestIndex;
                break;
            }
            // Applies the same arithmetic to the byte at offset 14 of sprite arg1's character
            // record; opcode 190 sets that byte directly and needs the sprite to exist.
            case 189: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    int flagIndex = 150 + sprite.attrs[12] * 19 + 14;
                    switch (arg2) {
                        case 0:
                            GameCanvas.flags[flagIndex] = (byte) (GameCanvas.flags[flagIndex] + arg3);
                            break;
                        case 1:
                            GameCanvas.flags[flagIndex] = (byte) (GameCanvas.flags[flagIndex] - arg3);
                            break;
                        case 2:
                            GameCanvas.flags[flagIndex] = (byte) (GameCanvas.flags[flagIndex] * arg3);
                            break;
                        case 3:
                            GameCanvas.flags[flagIndex] = (byte) (GameCanvas.flags[flagIndex] / arg3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 190: {
                Sprite sprite = findSprite(arg1);
                GameCanvas.flags[150 + sprite.attrs[12] * 19 + 14] = (byte) arg2;
                break;
            }
            // When any stat differs or is marked, stats 34..45 are clamped to 0..100 and changed
            // ones copied into menuCounters 18..29, so the next comparison sees no difference; the
            // highlights of the first four are cleared again before returning.
            case 192: {
                int stateChanged = hasStatChanged();
                GameCanvas.statHighlights[0] = 0;
                GameCanvas.statHighlights[1] = 0;
                GameCanvas.statHighlights[2] = 0;
                GameCanvas.statHighlights[3] = 0;
                if (stateChanged == 1) {
                    for (int index = 0; index < 12; index++) {
                        if (GameCanvas.flags[index + 34] > 100) {
                            GameCanvas.flags[index + 34] = 100;
                        } else if (GameCanvas.flags[index + 34] < 0) {
                            GameCanvas.flags[index + 34] = 0;
                        }
                        if (GameCanvas.menuCounters[index + 18] != GameCanvas.flags[index + 34]) {
                            if (index < 4) {
                                GameCanvas.statHighlights[index] = 1;
                            }
                            GameCanvas.menuCounters[index + 18] = GameCanvas.flags[index + 34];
                        }
                    }
                    GameCanvas.dialogText = "";
                    if ("" != "") {
                        showPendingDialog();
                    }
                    GameCanvas.statHighlights[0] = 0;
                    GameCanvas.statHighlights[1] = 0;
                    GameCanvas.statHighlights[2] = 0;
                    GameCanvas.statHighlights[3] = 0;
                }
                break;
            }
            // Starts a test: 0 begins AND mode with the result true, 1 begins OR mode with the
            // result false.
            case 112: {
                switch (arg1) {
                    case 0:
                        GameCanvas.flags2[0] = true;
                        GameCanvas.flags2[1] = false;
                        break;
                    case 1:
                        GameCanvas.flags2[0] = false;
                        GameCanvas.flags2[1] = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Compares menuCounters[10] with [11] by arg1: 0 equal, 1 not equal, 2 less, 3
            // greater. In OR mode a true comparison sets the result and a false one leaves it; in
            // AND mode the result stays true only if it was already true. Running 112 with 0,
            // loading 5 into both operands and 113 with 0 leaves the result true.
            case 113: {
                switch (arg1) {
                    case 0: {
                        if (GameCanvas.flags2[1]) {
                            if (GameCanvas.menuCounters[10] == GameCanvas.menuCounters[11]) {
                                GameCanvas.flags2[0] = true;
                            }
                        } else if (GameCanvas.menuCounters[10] == GameCanvas.menuCounters[11] && GameCanvas.flags2[0]) {
                            GameCanvas.flags2[0] = true;
                        } else {
                            GameCanvas.flags2[0] = false;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.flags2[1]) {
                            if (GameCanvas.menuCounters[10] != GameCanvas.menuCounters[11]) {
                                GameCanvas.flags2[0] = true;
                            }
                        } else if (GameCanvas.menuCounters[10] != GameCanvas.menuCounters[11] && GameCanvas.flags2[0]) {
                            GameCanvas.flags2[0] = true;
                        } else {
                            GameCanvas.flags2[0] = false;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.flags2[1]) {
                            if (GameCanvas.menuCounters[10] < GameCanvas.menuCounters[11]) {
                                GameCanvas.flags2[0] = true;
                            }
                        } else if (GameCanvas.menuCounters[10] < GameCanvas.menuCounters[11] && GameCanvas.flags2[0]) {
                            GameCanvas.flags2[0] = true;
                        } else {
                            GameCanvas.flags2[0] = false;
                        }
                        break;
                    }
                    case 3: {
                        if (GameCanvas.flags2[1]) {
                            if (GameCanvas.menuCounters[10] > GameCanvas.menuCounters[11]) {
                                GameCanvas.flags2[0] = true;
                            }
                        } else if (GameCanvas.menuCounters[10] > GameCanvas.menuCounters[11] && GameCanvas.flags2[0]) {
                            GameCanvas.flags2[0] = true;
                        } else {
                            GameCanvas.flags2[0] = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Opcode 114 enters, disables or enables an area like opcode 100 but only when the
            // last test passed; opcode 127 does so only when it failed.
            case 114: {
                if (GameCanvas.flags2[0]) {
                    if (arg1 == 0) {
                        Sprite.player.frozen = true;
                        Sprite.player.setAction(0 + Sprite.player.param);
                        enterArea(arg2);
                    } else if (arg1 == 1) {
                        setAreaEnabled(arg2, false);
                    } else if (arg1 == 2) {
                        setAreaEnabled(arg2, true);
                    }
                }
                break;
            }
            // Opcode 116 runs opcode arg1 only when the last test passed, and 128 only when it
            // failed; runEventRecords stops a group at either when arg1 is 148 and it would run.
            case 116: {
                if (GameCanvas.flags2[0]) {
                    executeOpcode(arg1, arg2, arg3, arg4, -1);
                }
                break;
            }
            // Sets flags[arg3] with the selectors of opcode 117 plus 8 for zero, 9 for
            // flags[arg2]+10 capped at 99 and 10 for flags[arg2]-10 floored at 1: 95 gives 99 and
            // 5 gives 1.
            case 125: {
                if (arg1 < 2) {
                    GameCanvas.flags[arg3] = (byte) arg1;
                } else if (arg1 == 2) {
                    GameCanvas.flags[arg3] = (byte) arg2;
                } else if (arg1 == 3) {
                    GameCanvas.flags[arg3] = (byte) GameCanvas.scriptVars[arg2];
                } else if (arg1 == 4) {
                    if (GameCanvas.flags2[0]) {
                        GameCanvas.flags[arg3] = 1;
                    } else {
                        GameCanvas.flags[arg3] = 0;
                    }
                } else if (arg1 == 5) {
                    GameCanvas.flags[arg3] = GameCanvas.flags[arg2];
                } else if (arg1 == 6) {
                    GameCanvas.flags[arg3] = (byte) GameCanvas.menuCounters[35];
                } else if (arg1 == 7) {
                    GameCanvas.flags[arg3] = (byte) GameCanvas.specialIds[arg2];
                } else if (arg1 == 8) {
                    GameCanvas.flags[arg3] = 0;
                } else if (arg1 == 9) {
                    int boosted;
                    if ((boosted = GameCanvas.flags[arg2] + 10) > 99) {
                        boosted = 99;
                    }
                    GameCanvas.flags[arg3] = (byte) boosted;
                } else if (arg1 == 10) {
                    int reduced;
                    if ((reduced = GameCanvas.flags[arg2] - 10) < 1) {
                        reduced = 1;
                    }
                    GameCanvas.flags[arg3] = (byte) reduced;
                }
                break;
            }
            case 127: {
                if (!GameCanvas.flags2[0]) {
                    if (arg1 == 0) {
                        Sprite.player.frozen = true;
                        Sprite.player.setAction(0 + Sprite.player.param);
                        enterArea(arg2);
                    } else if (arg1 == 1) {
                        setAreaEnabled(arg2, false);
                    } else if (arg1 == 2) {
                        setAreaEnabled(arg2, true);
                    }
                }
                break;
            }
            case 128: {
                if (!GameCanvas.flags2[0]) {
                    executeOpcode(arg1, arg2, arg3, arg4, -1);
                }
                break;
            }
            case 129: {
                GameCanvas.getString(GameCanvas.dialogStrings, arg1);
                break;
            }
            // Saves the current choice in flags[1900], stores arg1 as pendingChoice and queues
            // command 98 with 4; opcode 153 stores -1 and queues 98 with 8.
            case 130: {
                GameCanvas.flags[1900] = (byte) GameCanvas.choice;
                GameCanvas.pendingChoice = arg1;
                GameCanvas.setCommand(98, 4);
                break;
            }
            // Sets the player's facing and action parameter and restarts its idle action, when a
            // player exists.
            case 131: {
                if (Sprite.player != null) {
                    Sprite.player.facing = arg1;
                    Sprite.player.param = arg2;
                    Sprite.player.setAction(0 + Sprite.player.param);
                }
                break;
            }
            // Saves the sprite's attrs[22] into attrs[10], stores dialogue arg2 mod 1000 in
            // attrs[11] and arg3 in attrs[13]; opcode 191 sets both to -1.
            case 132: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[10] = sprite.attrs[22];
                    sprite.attrs[11] = arg2 % 1000;
                    sprite.attrs[13] = arg3;
                }
                break;
            }
            // Sets facing arg2 and parameter arg3 on sprite arg1 and restarts its idle action;
            // opcode 224 sets them without changing the action.
            case 139: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.param = arg3;
                    sprite.facing = arg2;
                    sprite.setAction(0 + sprite.param);
                }
                break;
            }
            // For the aliases 998 and 999 the found sprite's attrs[14] holds the resolved id
            // rather than arg1, so the route is not set.
            case 140: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null && sprite.attrs[14] == arg1) {
                    sprite.routeId = arg2;
                }
                break;
            }
            case 153: {
                GameCanvas.flags[1900] = -1;
                GameCanvas.setCommand(98, 8);
                break;
            }
            // Makes sprite arg1, or for -1 the current talkIndex, the talk target and opens mode
            // 5; the sprite must exist.
            case 154: {
                if (arg1 != -1) {
                    Sprite sprite;
                    Sprite.talkIndex = (sprite = GameCanvas.items[indexOfSprite(findSprite(arg1))]).spriteId;
                    Sprite.target = sprite;
                } else {
                    Sprite sprite;
                    Sprite.talkIndex = (sprite = GameCanvas.items[GameCanvas.clearFlag(Sprite.talkIndex)]).spriteId;
                    Sprite.target = sprite;
                }
                changeScene(5);
                break;
            }
            case 191: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.attrs[11] = -1;
                    sprite.attrs[13] = -1;
                }
                break;
            }
            // Unlocks mode bit arg1, saves when flags[78] is 1 and shows message 88+arg1 in mode
            // 11 through opcode 193.
            case 215: {
                GameCanvas.unlockedModes |= 1 << arg1;
                if (GameCanvas.flags[78] == 1) {
                    GameCanvas.markDirtyAndSave();
                }
                GameCanvas.menuCounters[43] = arg1 + 88;
                GameCanvas.menuCounters[41] = -1;
                GameCanvas.menuCounters[42] = 1;
                GameCanvas.menuCounters[49] = 1;
                GameCanvas.flags2[10] = true;
                executeOpcode(193, -1, -1, -1, -1);
                break;
            }
            case 224: {
                Sprite sprite;
                if ((sprite = findSprite(arg1)) != null) {
                    sprite.param = arg3;
                    sprite.facing = arg2;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Updates the camera offsets once per frame; in modes 2 and 3 it does nothing unless
     * cameraForce is set. It applies any shake, recentres on the nearest zone or the player when
     * cameraRecenter is 1, clamps the offsets and then jumps to the target. Offsets are negative
     * 1/16-pixel values, 0 at the left and top edges.
     */
    static void updateCamera() {
        if ((GameCanvas.menuCounters[0] == 2 || GameCanvas.menuCounters[0] == 3) && GameCanvas.cameraForce == 0) {
            return;
        }
        GameCanvas.cameraForce = 0;
        if (GameCanvas.shakeActive) {
            if (GameCanvas.shakeCounter > 0) {
                // The shake alternates direction as the count falls: 10 adds 80, 9 subtracts 80, 8
                // adds 64; while active it restarts at 10 after reaching 0.
                GameCanvas.offsetXTarget += GameCanvas.shakeCounter % 2 == 0 ? GameCanvas.shakeCounter << 3
                        : -(GameCanvas.shakeCounter + 1 << 3);
                GameCanvas.shakeCounter--;
            } else {
                GameCanvas.shakeCounter = 10;
            }
        }
        // minX is the offset that puts the right map edge at the view edge: a 400-pixel map and
        // 176-pixel view give -(224<<4) = -3584.
        int minX = -(GameCanvas.mapWidth - GameCanvas.viewWidth << 4);
        int minY = -(GameCanvas.mapHeight - GameCanvas.viewHeight - GameCanvas.hudHeight << 4);
        if (GameCanvas.cameraRecenter == 1 && GameCanvas.menuCounters[0] != 1) {
            if (Sprite.spriteCount >= 1) {
                int bestA = -1;
                int bestDistA = -1;
                // prefer the nearest zone of kind 0, then 1, then 2 that contains the player
                for (int index = 0; index < Sprite.spriteCount; index++) {
                    int distance = distanceSquared(Sprite.spriteX[index], Sprite.spriteY[index], Sprite.player.x,
                            Sprite.player.y);
                    int type = Sprite.spriteKind[index];
                    // A zone holds the player when the player lies within 2816 units (176 pixels)
                    // right of and 4352 units (272 pixels) below its trigger corner; among those,
                    // the nearest by sprite position is taken.
                    if ((bestA == -1 || distance < bestDistA) && type == 0
                            && Sprite.triggerX[index] + 2816 >= Sprite.player.x
                            && Sprite.triggerX[index] <= Sprite.player.x
                            && Sprite.triggerY[index] + 4352 >= Sprite.player.y
                            && Sprite.triggerY[index] <= Sprite.player.y) {
                        bestA = index;
                        bestDistA = distance;
                    }
                }
                int nearest = bestA;
                if (bestA == -1) {
                    int bestB = -1;
                    int bestDistB = -1;
                    for (int index = 0; index < Sprite.spriteCount; index++) {
                        int distance = distanceSquared(Sprite.spriteX[index], Sprite.spriteY[index], Sprite.player.x,
                                Sprite.player.y);
                        int type = Sprite.spriteKind[index];
                        if ((bestB == -1 || distance < bestDistB) && type == 1
                                && Sprite.triggerX[index] + 2816 >= Sprite.player.x
                                && Sprite.triggerX[index] <= Sprite.player.x
                                && Sprite.triggerY[index] + 4352 >= Sprite.player.y
                                && Sprite.triggerY[index] <= Sprite.player.y) {
                            bestB = index;
                            bestDistB = distance;
                        }
                    }
                    nearest = bestB;
                    if (bestB == -1) {
                        int bestC = -1;
                        int bestDistC = -1;
                        for (int index = 0; index < Sprite.spriteCount; index++) {
                            int distance = distanceSquared(Sprite.spriteX[index], Sprite.spriteY[index],
                                    Sprite.player.x, Sprite.player.y);
                            int type = Sprite.spriteKind[index];
                            if ((bestC == -1 || distance < bestDistC) && type == 2
                                    && Sprite.triggerX[index] + 2816 >= Sprite.player.x
                                    && Sprite.triggerX[index] <= Sprite.player.x
                                    && Sprite.triggerY[index] + 4352 >= Sprite.player.y
                                    && Sprite.triggerY[index] <= Sprite.player.y) {
                                bestC = index;
                                bestDistC = distance;
                            }
                        }
                        nearest = bestC;
                    }
                }
                GameCanvas.cameraTrigger = nearest;
                if (nearest != -1) {
                    GameCanvas.offsetXTarget = -1 * Sprite.triggerX[GameCanvas.cameraTrigger];
                    GameCanvas.offsetYTarget = -1 * Sprite.triggerY[GameCanvas.cameraTrigger];
                    GameCanvas.offsetYTarget += 352;
                } else {
                    centerCameraOn(Sprite.player);
                }
            } else {
                centerCameraOn(Sprite.player);
            }
            // The pan offsets are applied only when no zone was found, and then consumed.
            if (GameCanvas.cameraTrigger == -1) {
                GameCanvas.offsetXTarget += GameCanvas.cameraPanX;
                GameCanvas.offsetYTarget += GameCanvas.cameraPanY;
                GameCanvas.cameraPanX = 0;
                GameCanvas.cameraPanY = 0;
            }
        }
        GameCanvas.cameraRecenter = 0;
        // cameraMoving is set to 1 just above, so the offset is always set to the target below.
        GameCanvas.cameraMoving = 1;
        // offsetX is held within minX..0 and offsetY kept from going below minY.
        if (GameCanvas.offsetX > 0) {
            GameCanvas.offsetX = 0;
        }
        if (GameCanvas.offsetX < minX) {
            GameCanvas.offsetX = minX;
        }
        if (GameCanvas.offsetY < minY) {
            GameCanvas.offsetY = minY;
        }
        if (GameCanvas.cameraMoving == 1) {
            setCameraPosition(GameCanvas.offsetXTarget, GameCanvas.offsetYTarget);
        }
        // The one-unit allowance accepts a target reached within 1 as arrived.
        if ((GameCanvas.offsetX + 1 == GameCanvas.offsetXTarget || GameCanvas.offsetX == GameCanvas.offsetXTarget)
                && (GameCanvas.offsetY + 1 == GameCanvas.offsetYTarget
                        || GameCanvas.offsetY == GameCanvas.offsetYTarget)) {
            GameCanvas.cameraMoving = 0;
        }
        if (GameCanvas.cameraSnap == 1) {
            setCameraPosition(GameCanvas.offsetXTarget, GameCanvas.offsetYTarget);
        }
    }

    /**
     * Stores value in flags[33] and runs every sceneTable group whose header kind field equals
     * value, in table order; value 5 also sets bookingFlag first.
     */
    public static void runMapEvents(int value) {
        GameCanvas.flags[33] = (byte) value;
        for (int offset = 0; offset < GameCanvas.sceneCountB * 6; offset += 6) {
            int kind;
            if ((kind = (GameCanvas.sceneTable[offset + 4] & 0xff) << 8
                    | GameCanvas.sceneTable[offset + 4 + 1] & 0xff) == value) {
                if (value == 5) {
                    GameCanvas.bookingFlag = 1;
                }
                runEventRecords(
                        (GameCanvas.sceneTable[offset] & 0xff) << 8 | GameCanvas.sceneTable[offset + 1] & 0xff,
                        (GameCanvas.sceneTable[offset + 2] & 0xff) << 8
                                | GameCanvas.sceneTable[offset + 2 + 1] & 0xff,
                        GameCanvas.sceneTable, GameCanvas.sceneCountB);
            }
        }
    }

    /**
     * Runs recordCount 10-byte records of big-endian signed 16-bit values, starting at record
     * sceneIndex after a header of sceneOffset 6-byte entries. With a 4-entry header and start 3,
     * the first record is at 30+24 = 54.
     */
    public static void runEventRecords(int sceneIndex, int recordCount, byte[] data, int sceneOffset) {
        int baseOffset = sceneIndex * 10 + sceneOffset * 6;
        for (int record = 0; record < recordCount; record++) {
            int offset = baseOffset + record * 10;
            short opcode = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
            short arg1 = (short) ((data[offset + 2] & 0xff) << 8 | data[offset + 2 + 1] & 0xff);
            short arg2 = (short) ((data[offset + 4] & 0xff) << 8 | data[offset + 4 + 1] & 0xff);
            short arg3 = (short) ((data[offset + 6] & 0xff) << 8 | data[offset + 6 + 1] & 0xff);
            short arg4 = (short) ((data[offset + 8] & 0xff) << 8 | data[offset + 8 + 1] & 0xff);
            /**
             * Opcodes 116 and 128 with arg1 148 act as a conditional end: when they would run, the
             * rest of the group is skipped.
             */
            if (opcode == 116 && GameCanvas.flags2[0] && arg1 == 148
                    || opcode == 128 && !GameCanvas.flags2[0] && arg1 == 148) {
                break;
            }
            executeOpcode(opcode, arg1, arg2, arg3, arg4);
        }
    }

    /**
     * Sends command to the first item with the given spriteId only; no match does nothing.
     */
    static void sendSpriteCommand(int spriteId, int command, int arg1, int arg2) {
        for (int index = 0; index < GameCanvas.menuCounters[3]; index++) {
            if (GameCanvas.items[index] != null && GameCanvas.items[index].spriteId == spriteId) {
                GameCanvas.items[index].applyEffect(command, arg1, arg2);
                return;
            }
        }
    }

    /**
     * Restarts every script slot of area sceneId from its beginning, with the enabled bit set or
     * cleared by enabled.
     */
    static void setAreaEnabled(int sceneId, boolean enabled) {
        for (int sceneIndex = 0; sceneIndex < GameCanvas.sceneCount; sceneIndex++) {
            if (GameCanvas.sceneIds[sceneIndex] == sceneId) {
                int start = 0;
                for (int group = 0; group < sceneIndex; group++) {
                    start += GameCanvas.sceneSizes[group];
                }
                for (int group = 0; group < GameCanvas.sceneSizes[sceneIndex]; group++) {
                    initScriptObject(start + group, enabled);
                }
                return;
            }
        }
    }

    /**
     * Sets frame on tile layer index, marking the layer dirty and passing it to markLayer only the
     * first time.
     */
    private static void setTileFrame(int index, int frame) {
        if (Sprite.dirtyLayer[index]) {
            Sprite.tileLayers[index].setTile(
                    frame, GameCanvas.paletteA[frame / 16], GameCanvas.paletteB[frame % 16]);
        } else {
            Sprite.dirtyLayer[index] = true;
            Sprite.markLayer(index);
            Sprite.tileLayers[index].setTile(
                    frame, GameCanvas.paletteA[frame / 16], GameCanvas.paletteB[frame % 16]);
        }
    }

    /**
     * Jumps the camera to (x, y) and clears the snap, recentre, moving and force flags.
     */
    private static void setCameraPosition(int x, int y) {
        GameCanvas.offsetX = x;
        GameCanvas.offsetY = y;
        GameCanvas.cameraSnap = 0;
        GameCanvas.cameraRecenter = 0;
        GameCanvas.cameraMoving = 0;
        GameCanvas.cameraForce = 0;
    }

    /**
     * Loads area record area, 16 bytes of big-endian fields, into Sprite: offset 10 areaY, 14
     * areaSpawn, 8 areaScript, 12 areaFlag, 4 the minimum interval and 2 the interval range.
     * Interval fields are multiplied by 5 and read as minutes by checkAreaTimer, so a stored 3
     * means 15 minutes.
     */
    public static void loadMapEntry(int area) {
        Sprite.areaIndex = area;
        Sprite.areaY = ((GameCanvas.areaData[(area << 4) + 10] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 10 + 1] & 0xff);
        Sprite.areaSpawn = ((GameCanvas.areaData[(area << 4) + 14] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 14 + 1] & 0xff);
        Sprite.areaScript = ((GameCanvas.areaData[(area << 4) + 8] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 8 + 1] & 0xff);
        Sprite.areaFlag = ((GameCanvas.areaData[(area << 4) + 12] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 12 + 1] & 0xff);
        Sprite.intervalMin = (((GameCanvas.areaData[(area << 4) + 4] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 4 + 1] & 0xff)) * 5;
        Sprite.intervalRange = (((GameCanvas.areaData[(area << 4) + 2] & 0xff) << 8) | (GameCanvas.areaData[(area << 4) + 2 + 1] & 0xff)) * 5;
    }

    /**
     * For reward ids 38..45 in menuCounters[41], flags2[10] is set unless venueType is 8 or 11;
     * when wide, menuCounters[42] also becomes 42 or 47.
     */
    public static void updateDialogBox(boolean wide) {
        if (GameCanvas.menuCounters[41] >= 38 && GameCanvas.menuCounters[41] <= 45) {
            if (GameCanvas.venueType != 8 && GameCanvas.venueType != 11) {
                GameCanvas.flags2[10] = true;
                if (wide) {
                    GameCanvas.menuCounters[42] = 42;
                }
            } else {
                GameCanvas.flags2[10] = false;
                if (wide) {
                    GameCanvas.menuCounters[42] = 47;
                }
            }
        }
    }

    /**
     * Returns 1 when any of the 12 stats in flags 34..45 differs from its shown value in
     * menuCounters 18..29 or carries a change mark, else 0.
     */
    private static int hasStatChanged() {
        int changed = 0;
        for (int index = 0; index < 12; index++) {
            if (GameCanvas.flags[index + 34] != GameCanvas.menuCounters[index + 18]
                    || GameCanvas.statChangeMarks[index] > 0) {
                changed = 1;
            }
        }
        return changed;
    }

    /**
     * Opens a menu with the cursor reset and 4 items when wide, 2 otherwise.
     */
    public static void openMenu(boolean wide) {
        resetMenuCursor();
        GameCanvas.menuState2[3] = (byte) (wide ? 4 : 2);
        GameCanvas.cursorX2 = 1;
        GameCanvas.cursorY2 = 5;
        GameCanvas.dirty = true;
    }

    /**
     * Acts on the selected row: 0 toggles sound, storing it in flags[80] and stopping music when
     * off; 1 toggles flags[78] and writes flags 80 and 78 to the saved record; 2 and 3 set all 12
     * bits of unlockedModes, and 3 also queues command 98 with 8.
     */
    public static void activateMenuItem() {
        switch (GameCanvas.menuState2[1] + GameCanvas.menuState2[2]) {
            case 0:
                GameCanvas.dirty = true;
                GameCanvas.soundEnabled2 = !GameCanvas.soundEnabled2;
                GameCanvas.flags[80] = (byte) (GameCanvas.soundEnabled2 ? 1 : 0);
                if (!GameCanvas.soundEnabled2) {
                    GameCanvas.stopMusic();
                }
                break;
            case 1: {
                GameCanvas.dirty = true;
                GameCanvas.flags[78] = (byte) (GameCanvas.flags[78] == 0 ? 1 : 0);
                saveDataBytes(new int[] { 80, 78 }, GameCanvas.flags);
                break;
            }
            case 2: {
                GameCanvas.unlockedModes = 4095;
                break;
            }
            case 3: {
                GameCanvas.unlockedModes = 4095;
                GameCanvas.setCommand(98, 8);
                break;
            }
            default:
                break;
        }
    }

    public static void updateInputState() {
        // a fixed key sequence arms the secret and the next key activates it
        if ((GameCanvas.keyState & 0x80) > 0) {
            GameCanvas.secretStep = 1;
        } else if ((GameCanvas.keyState & 2) > 0) {
            if (GameCanvas.secretStep == 1) {
                GameCanvas.secretStep = 2;
            } else {
                GameCanvas.secretStep = 0;
            }
        } else if ((GameCanvas.keyState & 0x200) > 0) {
            if (GameCanvas.secretStep == 2) {
                GameCanvas.secretStep = 3;
            } else {
                GameCanvas.secretStep = 0;
            }
        } else if ((GameCanvas.keyState & 8) > 0) {
            if (GameCanvas.secretStep == 3) {
                GameCanvas.secretStep = 4;
                GameCanvas.secretUnlocked = true;
            } else {
                GameCanvas.secretStep = 0;
            }
        } else if ((GameCanvas.keyState & 0x800) > 0) {
            if (GameCanvas.secretUnlocked) {
                GameCanvas.secretActive = true;
            }
        } else if ((GameCanvas.keyState & 0x400) > 0) {
            // This key writes four fixed values into flags 2200..2203.
            GameCanvas.flags[2200] = 15;
            GameCanvas.flags[2201] = 38;
            GameCanvas.flags[2202] = 24;
            GameCanvas.flags[2203] = 50;
        }
    }

    /**
     * Draws text centred at x 88 on the offscreen buffer in style 0.
     */
    public static void drawCenteredText(String text, int y) {
        GameCanvas.mainFont.setStyle(0);
        GameCanvas.mainFont.drawString(GameCanvas.offscreen, text, 88, y, 1);
    }

    /**
     * Paints one of three info pages on a full redraw: a title, wrapped body text string
     * 106+2*selectIndex and a page counter such as "2 / 3", with side arrows; when not wide the
     * header image is drawn first.
     */
    public static void paintStatusScreen(Graphics graphics, boolean wide) {
        if (GameCanvas.dirty) {
            if (!wide) {
                graphics.drawImage(GameCanvas.images[0], 88, 0, 17);
            }
            graphics.setColor(GameCanvas.backColor);
            graphics.fillRect(0, 55, 176, 110);
            graphics.setColor(0);
            graphics.drawLine(0, 54, 176, 54);
            graphics.drawLine(0, 165, 176, 165);
            drawCenteredText(GameCanvas.getString(GameCanvas.iconData, 4), 60);
            int rowIndex = 105 + (GameCanvas.selectIndex << 1);
            GameCanvas.mainFont.setStyle(0);
            GameCanvas.mainFont.drawWrapped(graphics,
                    GameCanvas.mainFont.wrapText(GameCanvas.getString(GameCanvas.buffer, rowIndex + 1), 140), 88,
                    110, 3);
            GameCanvas.mainFont.drawWrapped(graphics,
                    GameCanvas.mainFont.wrapText(new StringBuffer().append("").append(GameCanvas.selectIndex + 1)
                            .append(" / ").append("3").toString(), 140),
                    88, 150, 3);
            paintSideArrow(graphics, 5, 110, 8, 3, 15766544);
            paintSideArrow(graphics, 171, 110, 8, 1, 15766544);
        }
    }

    /**
     * Copies flags at the given indices into the first record of the record store and writes it
     * back, returning false on any store error. The record must be at least 2213 bytes long;
     * shorter records are left unchanged and false returned. An empty store throws from
     * nextRecordId, which lands in the catch and also returns false.
     */
    public static boolean saveDataBytes(int[] indices, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("NYNights2", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextRecordId);
            // Requiring 2213 bytes means every index up to 2212 exists in the record.
            if (record.length < 2213) {
                store.closeRecordStore();
                return false;
            }
            for (int index = 0; index < indices.length; index++) {
                record[indices[index]] = data[indices[index]];
            }
            store.setRecord(nextRecordId, record, 0, record.length);
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeFailed) {
            }
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Updates each of the first menuCounters[3] items in order, then clears the sprite list in
     * every mode except 2.
     */
    public static void updateAllSprites() {
        for (int index = 0; index < GameCanvas.menuCounters[3]; index++) {
            if (GameCanvas.items[index] != null) {
                GameCanvas.items[index].update();
            }
        }
        if (GameCanvas.menuCounters[0] != 2) {
            Sprite.clearSprites();
        }
    }

    /**
     * Resets slot to the start of its script. scriptLength holds each slot's start offset, so the
     * end is the next slot's start. After a 2-byte header, kinds 2 and 3 read a 2-byte sprite id,
     * then 2 more bytes are skipped and pos points at the first step. Kind 2 binds the existing
     * item with that id, sending command 22 to kinds 1 to 4; kind 3 creates its own item. flag
     * sets or clears the enabled bit 2.
     */
    static void initScriptObject(int slot, boolean flag) {
        releaseScriptObject(slot);
        GameCanvas.scriptActive[slot] = true;
        // scriptWait starts at -1 so the first advanceScript call reaches tick 0.
        GameCanvas.scriptWait[slot] = -1;
        GameCanvas.scriptLast[slot] = -1;
        GameCanvas.scriptEnd[slot] = GameCanvas.scriptLength[slot + 1];
        GameCanvas.scriptStepX[slot] = 0;
        GameCanvas.scriptStepY[slot] = 0;
        int pos = GameCanvas.scriptLength[slot] + 2;
        switch (GameCanvas.scriptKind[slot]) {
            case 2: {
                short id = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                pos += 2;
                // Every matching item is scanned, so with duplicate ids the last one becomes the
                // bound sprite.
                for (int index = 0; index < GameCanvas.menuCounters[3]; index++) {
                    if (GameCanvas.items[index] != null && GameCanvas.items[index].spriteId == id) {
                        GameCanvas.scriptSprites[slot] = GameCanvas.items[index];
                        if (GameCanvas.items[index].kind == 1 || GameCanvas.items[index].kind == 2
                                || GameCanvas.items[index].kind == 4 || GameCanvas.items[index].kind == 3) {
                            GameCanvas.items[index].applyEffect(22, -1, -1);
                        }
                    }
                }
                break;
            }
            case 3: {
                short id = (short) ((GameCanvas.scriptData[pos + 1] & 0xff) << 8 | GameCanvas.scriptData[pos] & 0xff);
                pos += 2;
                GameCanvas.scriptItems[slot] = new Sprite(new int[] { 2, slot, 0, 0, 0, id, 0, 0, -1 }, GameCanvas.menuCounters[0]);
                break;
            }
            default:
                break;
        }
        pos += 2;
        GameCanvas.scriptPos[slot] = pos;
        if (flag) {
            GameCanvas.scriptFlags[slot] |= 2;
        } else {
            GameCanvas.scriptFlags[slot] &= ~2;
        }
    }

    /**
     * Deactivates slot and unbinds its sprite, sending it command 23 and putting kind 3 sprites
     * back in state 0; the slot's own item is dropped.
     */
    static void releaseScriptObject(int slot) {
        GameCanvas.scriptActive[slot] = false;
        Sprite sprite;
        if ((sprite = GameCanvas.scriptSprites[slot]) != null) {
            sprite.applyEffect(23, -1, -1);
            if (sprite.kind == 3) {
                sprite.setState(0);
            }
        }
        GameCanvas.scriptSprites[slot] = null;
        GameCanvas.scriptItems[slot] = null;
    }

    /**
     * Centres the view on sprite, clamps it to the map and copies the result to the targets so no
     * pan follows. A sprite at x 1600 in a 176-pixel view gives -1600+1408 = -192; null does
     * nothing.
     */
    private static void centerCameraOn(Sprite sprite) {
        if (sprite != null) {
            GameCanvas.offsetX = -sprite.x + (GameCanvas.viewWidth / 2 << 4);
            GameCanvas.offsetY = -sprite.y + (GameCanvas.viewHeight / 2 + GameCanvas.viewOffsetY << 4);
            int minX = -(GameCanvas.mapWidth - GameCanvas.viewWidth << 4);
            int minY = -(GameCanvas.mapHeight - GameCanvas.viewHeight - GameCanvas.hudHeight << 4);
            if (GameCanvas.offsetX > 0) {
                GameCanvas.offsetX = 0;
            }
            if (GameCanvas.offsetX < minX) {
                GameCanvas.offsetX = minX;
            }
            if (GameCanvas.offsetY < minY) {
                GameCanvas.offsetY = minY;
            }
            GameCanvas.offsetXTarget = GameCanvas.offsetX;
            GameCanvas.offsetYTarget = GameCanvas.offsetY;
        }
    }

    /**
     * Prepares the stat bar animation: each bar starts at x 176 with its delay and direction set
     * from how the stat changed. A shown value above the new one animates down (-1), below it up
     * (1); mark 1 animates up and mark 2 down, and unchanged bars get delay -2 and direction 0.
     */
    public static void resetStatBars() {
        GameCanvas.statsClosing = false;
        GameCanvas.statsSkipped = false;
        GameCanvas.statAnimIndex = -1;
        GameCanvas.statAnimFrame = 0;
        GameCanvas.statsRedraw = true;
        for (int index = 0; index < GameCanvas.statCount; index++) {
            if (GameCanvas.flags[index + 34] != GameCanvas.menuCounters[index + 18]) {
                GameCanvas.statBarDelay[index] = 0;
                if (GameCanvas.menuCounters[index + 18] > GameCanvas.flags[index + 34]) {
                    GameCanvas.statBarDirection[index] = -1;
                } else if (GameCanvas.menuCounters[index + 18] < GameCanvas.flags[index + 34]) {
                    GameCanvas.statBarDirection[index] = 1;
                }
            } else if (GameCanvas.statChangeMarks[index] == 1) {
                GameCanvas.statBarDelay[index] = 0;
                GameCanvas.statBarDirection[index] = 1;
            } else if (GameCanvas.statChangeMarks[index] == 2) {
                GameCanvas.statBarDelay[index] = 0;
                GameCanvas.statBarDirection[index] = -1;
            } else {
                GameCanvas.statBarDelay[index] = -2;
                GameCanvas.statBarDirection[index] = 0;
            }
            GameCanvas.statBarX[index] = 176;
            GameCanvas.statBarTime[index] = 0L;
        }
    }

    /**
     * Applies the look in data to the player and its tile layers: scene 0 sets all four layers, 1
     * only the middle pair and 2 only the last. Case 0 ends without break, so it continues into
     * case 2's layer. data[0] chooses the layer bases 36, 42, 48, 54 or 60, 65, 70, 75.
     */
    public static void loadScene(int sceneIndex, byte[] data) {
        byte firstByte;
        int layerA = ((firstByte = data[0]) == 0 ? 36 : 60) + data[2];
        int layerB = (firstByte == 0 ? 42 : 65) + (firstByte == 0 ? GameCanvas.bTable[data[4] << 1] : GameCanvas.cTable[data[4] << 1]);
        int layerC = (firstByte == 0 ? 48 : 70) + (firstByte == 0 ? GameCanvas.bTable[(data[4] << 1) + 1] : GameCanvas.cTable[(data[4] << 1) + 1]);
        int layerD = (firstByte == 0 ? 54 : 75) + data[6];
        Sprite.player.loadState(data, 0);
        switch (sceneIndex) {
            case 0:
                Sprite.setLayerTile(layerA);
                Sprite.player.attrs[2] = GameCanvas.flags[2];
                Sprite.player.attrs[3] = GameCanvas.flags[3];
                GameCanvas.equippedLayers[0] = layerA;
                Sprite.setLayerTile(layerB);
                Sprite.setLayerTile(layerC);
                Sprite.player.attrs[4] = GameCanvas.flags[4] = data[4];
                Sprite.player.attrs[5] = GameCanvas.flags[5] = data[5];
                GameCanvas.equippedLayers[1] = layerB;
                GameCanvas.equippedLayers[2] = layerC;
            case 2:
                Sprite.setLayerTile(layerD);
                Sprite.player.attrs[6] = GameCanvas.flags[6] = data[6];
                Sprite.player.attrs[7] = GameCanvas.flags[7] = data[7];
                GameCanvas.equippedLayers[3] = layerD;
                break;
            case 1:
                Sprite.setLayerTile(layerB);
                Sprite.setLayerTile(layerC);
                Sprite.player.attrs[4] = GameCanvas.flags[4] = data[4];
                Sprite.player.attrs[5] = GameCanvas.flags[5] = data[5];
                GameCanvas.equippedLayers[1] = layerB;
                GameCanvas.equippedLayers[2] = layerC;
                break;
            default:
                break;
        }
        GameCanvas.refreshMap();
    }

    /**
     * Sets the shop bit for slot in category layer: categories 2, 4, 6 and 8 start at bits 0, 15,
     * 30 and 45 across three 32-bit masks, so layer 8, slot 3 is bit 48, bit 16 of shopBitsMid.
     */
    private static void setSceneFlag(int layer, int slot, boolean flag) {
        int bitIndex = slot;
        if (layer == 4) {
            bitIndex += 15;
        }
        if (layer == 6) {
            bitIndex += 30;
        }
        if (layer == 8) {
            bitIndex += 45;
        }
        if (bitIndex < 32) {
            GameCanvas.shopBitsLow |= 1 << bitIndex;
        } else if (bitIndex < 64) {
            GameCanvas.shopBitsMid |= 1 << (bitIndex - 32);
        } else {
            GameCanvas.shopBitsHigh |= 1 << (bitIndex - 64);
        }
    }

    /**
     * Paints the side panel at y 86 when panelShifted and at y 99 otherwise.
     */
    public static void paintSidePanel() {
        if (GameCanvas.panelShifted) {
            paintPanel(69, 86, 47, 63, 8, 5281000, 8443128, 8);
        } else {
            paintPanel(69, 99, 47, 63, 8, 5281000, 8443128, 8);
        }
    }

    /**
     * Paints the label bar with string 159, highlighted when active: the shop's first tab when
     * wide, or menuCounters[3] equal to 3 otherwise. wide places it at y 59 and otherwise at 77, 7
     * lower when panelShifted.
     */
    public static void paintSelectionBar(boolean wide) {
        int rowHeight = wide ? 20 : 2;
        int active = wide ? (GameCanvas.shopTab == 0 ? 1 : 0) : (GameCanvas.menuCounters[3] == 3 ? 1 : 0);
        int y = 79 - rowHeight + (GameCanvas.panelShifted ? 7 : 0);
        GameCanvas.mainFont.setStyle(1);
        if (active != 0) {
            GameCanvas.offscreen.setColor(4486908);
        } else {
            GameCanvas.offscreen.setColor(15395050);
        }
        GameCanvas.offscreen.fillRoundRect(6, y - 7, 164, 14, 9, 9);
        GameCanvas.mainFont.drawString(GameCanvas.offscreen, GameCanvas.getLabel(GameCanvas.buffer, 159), 88, y - 2, 1);
    }
}
