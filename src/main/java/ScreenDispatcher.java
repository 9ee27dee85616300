/*
 * Runs three game screens as phase-driven state machines over static fields shared in Game: a
 * loading screen, a character creation menu and a world map where a place is picked. runLoader,
 * runMenuState and runWorldState each take a phase number: 0 sets the screen up, 1 handles the
 * keys in Game.keyState, 2 paints onto Game.screenGraphics, and in the two menu methods 3 drops
 * the screen's arrays and 8 performs one resource step chosen by Game.nextState. The loading
 * screen's phase 1 repeatedly calls Game.sendStateMessage(commandArg, 8) and advances
 * Game.nextState, the counter those phase-8 branches switch on, then calls Game.changeState once
 * every step is done. Inside the menus Game.menuState[0] selects the sub-screen, Game.dirty asks
 * for a full repaint, and smaller flags ask for partial repaints that the paint phase clears after
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenDispatcher {

    /**
     * Loading screen phases. Phase 0 picks a random hint and reads its text; phase 1 runs the
     * target screen's load steps within a time budget and switches to it when all are done; phase
     * 2 draws the hint, a progress bar and, once loading has finished while gameRunning is set, a
     * blinking key prompt. Other phase values do nothing.
     */
    public static void runLoader(int n) {
      switch (n) {
        case 0:
          Game.releaseResources();
          Game.resetInput();
          // Masking with 2147483647 clears the sign bit, so the remainder is 0 to 14; a negative
          // nextInt would otherwise give a negative index.
          Game.messageIndex = (Game.random.nextInt() & 2147483647) % 15;
          Game.updateSprites();
          // buttonData holds section 46 only long enough to read the hint, string 50 +
          // messageIndex (50 to 64), and is set to null straight after.
          Game.buttonData = Game.readSection(46, true);
          Game.promptText = Game.readStringFromTable(Game.buttonData, Game.messageIndex + 50);
          Game.buttonData = null;
          return;
        case 1:
          // needsUpdate set means every load step is done. With gameRunning the screen waits for a
          // key in mask 0x40020 before switching to commandArg; without it the switch happens on
          // the first such frame.
          if (Game.needsUpdate)
          {
            if (Game.gameRunning)
            {
              if ((Game.keyState & 0x40020) > 0)
                Game.changeState(Game.commandArg, 0);
            }
            else
              Game.changeState(Game.commandArg, 0);
          }
          else if (Game.nextState >= 0)
          {
            // Run load steps for at most about 500 ms per frame
            int lastStep = Game.nextState + Game.screenState / 3;
            // lastStep caps one frame at screenState / 3 + 1 steps, on top of the 500 ms budget.
            // Example: screenState 9 and nextState 0 give lastStep 3, so steps 0 to 3 can run this
            // frame.
            long startTime = System.currentTimeMillis();
            long elapsed = 0L;
            while ((Game.nextState <= lastStep) && (Game.nextState < Game.screenState) && (elapsed < 500L))
            {
              // Each message asks the target screen to perform step nextState; nextState only
              // advances when needsUpdate is still false afterwards.
              Game.sendStateMessage(Game.commandArg, 8);
              if (!Game.needsUpdate)
              {
                Game.nextState = (1 + Game.nextState);
                // Reaching screenState marks loading done, so the next frame takes the needsUpdate
                // branch and switches screens; System.gc runs once, after the last step.
                if (Game.nextState >= Game.screenState)
                {
                  Game.needsUpdate = true;
                  System.gc();
                }
              }
              // Once nextState passes screenState - 5 the loop stops after each step, so the final
              // steps run one per frame. With screenState 9 that holds from nextState 5 on.
              if (Game.nextState > Game.screenState - 5)
                break;
              // Taking the absolute value keeps a clock that moved backwards from giving a
              // negative elapsed time that could never reach the 500 ms limit.
              elapsed = System.currentTimeMillis() - startTime;
              if (elapsed < 0L)
                elapsed = -elapsed;
            }
          }
          else
            Game.nextState = 0;

          return;
        case 2: {
          Graphics graphics = Game.screenGraphics;
          // Nothing is drawn while bit 1 of blinkState is set.
          if ((Game.blinkState & 0x2) == 0)
          {
            if (Game.redrawScreen)
            {
              Game.setClip(graphics, 0, 0, 176, 220);
              // Both flags together clear the whole 176x220 screen; redrawHud alone clears only
              // the band from y 180 down, where the prompt and bar sit.
              if ((Game.redrawHud) && (Game.paintPending))
              {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
              }
              else if (Game.redrawHud)
              {
                graphics.setColor(0);
                graphics.fillRect(0, 180, 176, 40);
              }
              graphics.setColor(16777215);
              Game.mainFont.setStyle(0);
              // The title (iconData string 25) and the hint wrapped at 160 px are drawn once;
              // clearing paintPending keeps later frames from drawing them again.
              if ((Game.gameRunning) && (Game.paintPending))
              {
                Game.mainFont.drawText(graphics, Game.readStringFromTable(Game.iconData, 25), 88, 40, 1);
                Game.mainFont.drawWrapped(graphics, Game.promptText, 88, 90, 160, 3);
                Game.paintPending = false;
              }
              // After loading, with gameRunning set, the prompt (iconData string 75) shows while
              // blinkTimer % 10 is 5 to 9 and its area is blacked out while it is 0 to 4.
              if ((Game.needsUpdate) && (Game.gameRunning))
              {
                // Blinking "press key" prompt
                if (Game.blinkTimer % 10 > 4)
                  Game.mainFont.drawText(graphics, Game.readStringFromTable(Game.iconData, 75), 88, 200, 1);
                else
                {
                  graphics.setColor(0);
                  graphics.fillRect(48, 180, 80, 40);
                }
              }
              else if (Game.redrawScreen)
              {
                // Progress bar
                Game.setClip(graphics, 0, 0, 20 + (176 * Game.nextState / Game.screenState - 1), 220);
                // The bar is a full-width fill clipped to 20 + (176 * nextState / screenState - 1)
                // pixels. Example: nextState 5 of 10 gives 20 + 87 = 107 px; at 0 it is 19 px, and
                // from step 9 of 10 it covers the whole width.
                graphics.setColor(8421568);
                graphics.fillRect(0, 200, 176, 5);
                // The full clip is restored before the label (iconData string 74) is drawn, so the
                // bar's clip does not cut the label.
                Game.setClip(graphics, 0, 0, 176, 220);
                Game.mainFont.drawText(graphics, Game.readRawString(Game.iconData, 74), 88, 188, 1);
              }
            }
          }
          return;
        }
      }
    }

    /**
     * Fills the shared themeColor fields for appearance type c, which callers take from
     * saveData[0]. Values other than 0 and 1 change nothing, leaving the previous palette.
     * themeColor15 to 18 and 20 get the same values in both cases, and themeColor19 is not set
     * here.
     */
    public static void applyPalette(int c) {
      switch(c) {
        case 0:
          Game.themeColor0 = 10408182; Game.themeColor1 = 16512; Game.themeColor2 = 4718584; Game.themeColor3 = 3661025; Game.themeColor4 = 3121383;
          Game.themeColor5 = 1390454; Game.themeColor6 = 14084602; Game.themeColor7 = 2628744; Game.themeColor8 = 4739272; Game.themeColor9 = 5281000;
          Game.themeColor10 = 2182534; Game.themeColor11 = 3327730; Game.themeColor12 = 3637217; Game.themeColor13 = 3171017; Game.themeColor14 = 2248381;
          Game.themeColor15 = 16777215; Game.themeColor16 = 16175395; Game.themeColor17 = 15771417; Game.themeColor18 = 15893554; Game.themeColor20 =
            5255504; return;
        case 1:
          Game.themeColor2 = 16756209; Game.themeColor3 = 15238360; Game.themeColor4 = 15282938; Game.themeColor5 = 6428000; Game.themeColor6 = 16439510;
          // Order matters here: themeColor0, 1 and 11 copy themeColor8, 10 and 3, so each copy
          // must follow the assignment of its source in this case; moved earlier it would copy the
          // previous palette's value.
          Game.themeColor7 = 15708079; Game.themeColor8 = 14384555; Game.themeColor0 = Game.themeColor8; Game.themeColor9 = 13387174; Game.themeColor10 = 5657991; Game.themeColor1 = Game.themeColor10; Game.themeColor11 =
            Game.themeColor3; Game.themeColor12 = 14564523; Game.themeColor13 = 10889402; Game.themeColor14 = 9770921; Game.themeColor15 = 16777215; Game.themeColor16 = 16175395;
          Game.themeColor17 = 15771417; Game.themeColor18 = 15893554; Game.themeColor20 = 5255504; return; }
    }

    /**
     * Character creation menu. Phase 0 wipes and saves the save data and applies palette 0; phase
     * 1 handles keys for the sub-screen in menuState[0] (0 editing rows, 11 rebuilding the preview
     * and then editing, 12 and 1 a confirm menu, 31 acting on its choice); phase 2 repaints; phase
     * 3 drops the arrays; phase 8 builds its tables in two load steps.
     */
    public static void runMenuState(int param) {
      switch (param)
      {
      case 0:
        // resetFlags clears saveData from index 32 up and saves before initDefaults writes the
        // new-game values, so the defaults are not wiped afterwards.
        resetFlags();
        initDefaults();
        Game.softkeyLeft = 1;
        Game.softkeyRight = 111;
        applyPalette(0);

        return;
      case 1:
        switch (Game.menuState[0])
        {
        // State 11 rebuilds the preview sprite from the current appearance and then falls through
        // into state 0, so input is still handled on the same frame.
        case 11:
          // pendingLoad is set by phase 3 and by starting a game; while it is set, the appearance
          // is reset to preset 0 before the rebuild.
          if (Game.pendingLoad == 1)
          {
            // Reset the appearance to the first preset
            Game.selectedIndex = 0;
            // presetTable holds rows of 11 bytes, two rows per preset: the even row for appearance
            // type 0, the odd row for type 1. Example: selectedIndex 0 with saveData[0] 1 gives
            // presetRow 11. Row bytes 2 to 10 fill saveData[1..9], and the odd save slots 1, 3, 5,
            // 7, 9 are mirrored in slotValues[0..4]; row bytes 0 and 1 are not read.
            int presetRow = (1 + (Game.selectedIndex << 1)) * 11;
            if (Game.saveData[0] == 0)
              presetRow = (Game.selectedIndex << 1) * 11;
            Game.slotValues[0] = (Game.saveData[1] = Game.presetTable[(presetRow + 2)]);
            Game.saveData[2] = Game.presetTable[(presetRow + 3)];
            Game.slotValues[1] = (Game.saveData[3] = Game.presetTable[(presetRow + 4)]);
            Game.saveData[4] = Game.presetTable[(presetRow + 5)];
            Game.slotValues[2] = (Game.saveData[5] = Game.presetTable[(presetRow + 6)]);
            Game.saveData[6] = Game.presetTable[(presetRow + 7)];
            Game.slotValues[3] = (Game.saveData[7] = Game.presetTable[(presetRow + 8)]);
            Game.saveData[8] = Game.presetTable[(presetRow + 9)];
            Game.slotValues[4] = (Game.saveData[9] = Game.presetTable[(presetRow + 10)]);
            Game.dirty = true;
            Game.menuState[0] = 11;

            Game.itemListDirty = 1;
            Game.itemListReset = 1;
            Game.valueChanged = 1;
            Game.pendingLoad = 0;
          }
          // The sprite set is cleared and reinitialised and the player sprite recreated before its
          // pose is restored.
          Sprite.clearSprites();

          Sprite.initSprites();
          Game.player = new Sprite(new int[] { 3, 0, 93, 151, 0, 3, 0, 1 }, 0);
          // Releases sprite ids 30 to 79, fifty in all.
          for (int k = 30; k < 80; k++)
            Sprite.releaseSprite(k);

          Game.updateSprites();
          // menuCounters[15] packs frame * 2 + mirror, and menuCounters[13] and [14] hold the y
          // and x that updateMap wrote back on the last paint, so the rebuilt sprite keeps its
          // pose and place.
          Game.player.setFrame(Game.menuCounters[15] >> 1);
          Game.player.y = Game.menuCounters[13];
          Game.player.x = Game.menuCounters[14];

          // Set to 0 before falling through to case 0 without a break, so the next frame does not
          // rebuild again.
          Game.menuState[0] = 0;
        case 0:
          // menuCounters[9] flags name entry for drawTextRow; it is cleared each frame and set
          // again only while inputMode is 1 on row 1.
          Game.menuCounters[9] = 0;
          // menuCounters[3] is the highlighted row, 0 to 10; row 1 is the name row.
          if (Game.menuCounters[3] == 1)
          {
            if (Game.inputMode == 1)
            {
              // Name entry: keys 2-9 cycle through letters
              Game.menuCounters[9] = 1;
              // Setting the literal "" makes the later reference tests against "" treat the typed
              // inputText as the name instead of nameA or nameB.
              Game.currentText = "";
              // menuCounters[10] counts milliseconds since the last letter key. It grows while a
              // letter is pending (menuCounters[6] holds a key group and charState is 0), or right
              // after a delete at position 0.
              if ((Game.menuCounters[6] != -1) && ((Game.charState == 0) || ((Game.menuCounters[6] == -2) && (Game.menuCounters[8] == 0))))
              {
                Game.menuCounters[10] = (int)(Game.menuCounters[10] + Game.frameDelta);
              }
              // After 1000 ms the pending letter is committed (charState 1). While it stays
              // committed, each frame moves the cursor menuCounters[8] right if the character
              // under it is not '-', so it stops on the first '-' or at position 7.
              if (Game.menuCounters[10] >= 1000)
              {
                Game.charState = 1;

                if (Game.menuCounters[8] < 7)
                {
                  if (Game.inputText.charAt(Game.menuCounters[8]) != '-')
                  {
                    Game.menuCounters[8]++;
                  }
                }
              }
              else Game.charState = 0;
              int group = -1;
              // The switch needs exact values, so only a single key bit matches: 4 to 512 pick
              // letter groups 0 to 7 of charSet, 4096 and 262144 confirm the name with sound 7,
              // 8192 deletes. Any other value, two keys at once included, leaves group at -1.
              switch (Game.keyState)
              {
              case 4:
                group = 0;
                break;
              case 8:
                group = 1;
                break;
              case 16:
                group = 2;
                break;
              case 32:
                group = 3;
                break;
              case 64:
                group = 4;
                break;
              case 128:
                group = 5;
                break;
              case 256:
                group = 6;
                break;
              case 512:
                group = 7;
                break;
              case 4096:
              case 262144:
                Game.playSound(7);
                group = -3;
                break;
              case 8192:
                group = -2;
                break;
              default:
                break;
              }

              if (group > -1)
              {
                Game.menuCounters[5] = group;

                if (Game.charState == 0)
                {
                  // The same key again cycles menuCounters[7] through its group, wrapping at the
                  // group's end or at '!'. Example: group 0 holds A, B, C, '!', so from C the
                  // index becomes 3, hits '!' and returns to 0 (A); group 5 holds four letters, so
                  // from S it wraps at the length.
                  if ((Game.menuCounters[5] == Game.menuCounters[6]) && (group != 8))
                  {
                    Game.menuCounters[7]++;
                    if ((Game.menuCounters[7] >= Game.charSet[Game.menuCounters[5]].length) || (Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]] == '!'))
                    {
                      Game.menuCounters[7] = 0;
                    }
                    Game.menuCounters[10] = 0;

                    if (Game.menuCounters[8] < 8)
                    {
                      // While editing, inputText stays eight characters: the letter replaces the
                      // one at the cursor and the rest is kept.
                      Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]] + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));
                    }
                    else
                    {
                      Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]]);
                    }
                  }
                  else if ((Game.menuCounters[8] == 0) && (Game.menuCounters[6] < 0))
                  {
                    Game.menuCounters[10] = 0;
                    if (Game.menuCounters[8] < 8)
                    {
                      Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]] + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));
                    }
                    else
                    {
                      Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]]);
                    }

                  }
                  else if (Game.menuCounters[8] < 8)
                  {
                    if (Game.menuCounters[8] < 7) { Game.menuCounters[8]++; }
                    Game.menuCounters[10] = 0;
                    Game.menuCounters[7] = 0;

                    Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]] + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));
                  }

                }
                else if ((Game.charState == 1) && (Game.menuCounters[8] < 8))
                {
                  Game.menuCounters[10] = 0;
                  Game.menuCounters[7] = 0;

                  Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + Game.charSet[Game.menuCounters[5]][Game.menuCounters[7]] + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));

                  Game.charState = 0;
                }

                // Remembering the group is what lets the next press of the same key cycle letters
                // instead of advancing.
                Game.menuCounters[6] = Game.menuCounters[5];
              }

              if (group == -2)
              {
                // Delete the current character
                char c = Game.inputText.charAt(Game.menuCounters[8]);
                // Deleting on a '-' first steps back and blanks that place; the character at the
                // cursor is then blanked and the cursor steps back once more if it can. Example:
                // "AB------" with the cursor on B gives "A-------" with the cursor at 0; a second
                // delete there cannot step back and resets the text to "?-------".
                if ((c == '-') && (Game.menuCounters[8] > 0))
                {
                  Game.menuCounters[8] = (Game.menuCounters[8] - 1);
                  Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + "-" + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));
                }
                if (Game.menuCounters[8] < 8)
                {
                  Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8]) + "-" + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length()));
                }
                else
                {
                  Game.inputText = (Game.inputText.substring(0, Game.menuCounters[8] - 1) + "-");
                }
                Game.menuCounters[10] = 0;
                Game.menuCounters[7] = 0;
                Game.charState = 0;
                boolean movedBack = false;
                if (Game.menuCounters[8] > 0)
                {
                  Game.menuCounters[8] = (Game.menuCounters[8] - 1);
                  movedBack = true;
                }
                // -2 marks a delete. The cursor now rests on the last kept letter, so the next key
                // advances past it; at position 0 the next key writes in place.
                Game.menuCounters[6] = -2;

                if ((Game.menuCounters[8] == 0) && (!movedBack))
                {
                  Game.inputText = "?-------";
                  Game.menuCounters[6] = -1;
                }
              }

              if (group == -3)
              {
                // Confirm the entered name
                Game.inputMode = 0;
                // nameEdited makes the paint phase redraw the name row once. A text still starting
                // with '?' or '-' counts as no name and the current type's default is shown;
                // otherwise inputText is cut after the last letter. Example: "ABC-----" with the
                // cursor on C, or on the '-' after it, becomes "ABC".
                Game.nameEdited = 1;
                if ((Game.inputText.compareTo("?-------") == 0) || (Game.inputText.charAt(0) == '?') || (Game.inputText.charAt(0) == '-'))
                {
                  if (Game.saveData[0] == 0) {
                    Game.currentText = Game.nameA;
                  }
                  else
                  {
                    Game.currentText = Game.nameB;
                  }
                }

                else if (Game.menuCounters[8] <= 7)
                {
                  if (Game.inputText.charAt(Game.menuCounters[8]) != '-')
                  {
                    Game.inputText = Game.inputText.substring(0, Game.menuCounters[8] + 1);
                  }
                  else
                  {
                    Game.inputText = Game.inputText.substring(0, Game.menuCounters[8]);
                  }
                }
                Game.softkeyLeft = 1;
                Game.softkeyRight = 111;
                Game.dirty = true;

                // The entry counters return to their idle values, so the next edit starts at
                // position 0 with no remembered group.
                Game.menuCounters[6] = -1;
                Game.menuCounters[10] = 0;
                Game.menuCounters[8] = 0;
                Game.menuCounters[7] = 0;
                Game.menuCounters[9] = 0;
                Game.menuCounters[10] = 0;
              }
            }
            else
            {
              // Mask 0x40020 on the name row starts editing from the blank text "?-------" and
              // switches the softkeys.
              if ((Game.keyState & 0x40020) > 0)
              {
                Game.inputMode = 1;
                Game.inputText = "?-------";
                Game.softkeyLeft = 13;
                Game.softkeyRight = 3;
                Game.dirty = true;
              }
              // 0x1000 opens the confirm menu (state 12) and stores 31 in menuState[8] as the
              // state its select key leads to.
              if ((Game.keyState & 0x1000) > 0)
              {
                Game.playSound(7);
                Game.menuState[0] = 12;
                Game.menuState[8] = 31;
                Game.menuCounters[0] = 17;
                Game.menuCounters[1] = 20;
                Game.dirty = true;
              }
              else if ((Game.keyState & 0x2000) > 0)
              {
                // 0x2000 leaves the menu with changeState(98, 3).
                Game.soundOn = true;
                Game.changeState(98, 3);
              }
            }
          }
          else
          {
            if ((Game.keyState & 0x1000) > 0)
            {
              Game.playSound(7);
              Game.menuState[0] = 12;
              Game.menuState[8] = 31;
              Game.menuCounters[0] = 17;
              Game.menuCounters[1] = 20;
              Game.dirty = true;
            }
            if ((Game.keyState & 0x2000) > 0)
            {
              Game.soundOn = true;
              // Unlike on the name row, palette 0 is applied before leaving from the other rows.
              applyPalette(0);

              Game.changeState(98, 3);
            }
          }

          // Fire on row 3 rolls a random appearance.
          if (((Game.keyState & 0x40020) > 0) && (Game.inputMode == 0))
          {
            switch (Game.menuCounters[3])
            {
            case 3:
              randomizeBoard();
              break;
            default:
              break;
            }

          }

          if (((Game.keyState & 0x4004) > 0) && (Game.inputMode == 0))
          {
            Game.cursorMoved = 1;
            // menuCounters[4] keeps the row being left so the paint phase can repaint it; up wraps
            // from row 0 to row 10.
            Game.menuCounters[4] = Game.menuCounters[3];
            Game.menuCounters[3] = (Game.menuCounters[3] - 1);

            if (Game.menuCounters[3] < 0) {
              Game.menuCounters[3] = 10;
            }
            Game.dirty = true;
          }
          else if (((Game.keyState & 0x20100) > 0) && (Game.inputMode == 0))
          {
            Game.cursorMoved = 1;
            Game.menuCounters[4] = Game.menuCounters[3];
            Game.menuCounters[3] = (Game.menuCounters[3] + 1);
            // Down wraps from row 10 to row 0.
            if (Game.menuCounters[3] > 10)
              Game.menuCounters[3] = 0;
            Game.dirty = true;
          }

          // Left lowers and right raises the value on the current row; rows 1 and 3 ignore both.
          // Every handled row ends with menuState[0] = 11, so the next frame rebuilds the preview
          // sprite.
          if (((Game.keyState & 0x8010) > 0) && (Game.inputMode == 0))
          {
            // valueChanged asks the paint phase to redraw the changed row; it is left unset when
            // menuCounters[4], the last row left, is the name row.
            if (Game.menuCounters[4] != 1)
              Game.valueChanged = 1;

            switch (Game.menuCounters[3])
            {
            case 0:
              {
                // Row 0 switches the appearance type saveData[0] between 0 and 1, swaps a shown
                // default name for the other type's default, reloads preset 0 for the new type and
                // applies that type's palette.
                if (Game.saveData[0] == 0)
                {
                  Game.saveData[0] = 1;
                  if (Game.currentText != "")
                    Game.currentText = Game.nameB;
                }
                else
                {
                  Game.saveData[0] = 0;
                  if (Game.currentText != "") {
                    Game.currentText = Game.nameA;
                  }
                }
                Game.selectedIndex = 0;
                if (Game.selectedIndex < 0) {
                  Game.selectedIndex = ((Game.presetTable.length / 11 >> 1) - 1);
                }
                int presetRow = (1 + (Game.selectedIndex << 1)) * 11;
                if (Game.saveData[0] == 0)
                {
                  presetRow = (Game.selectedIndex << 1) * 11;
                }
                Game.slotValues[0] = (Game.saveData[1] = Game.presetTable[(presetRow + 2)]);
                Game.saveData[2] = Game.presetTable[(presetRow + 3)];
                Game.slotValues[1] = (Game.saveData[3] = Game.presetTable[(presetRow + 4)]);
                Game.saveData[4] = Game.presetTable[(presetRow + 5)];
                Game.slotValues[2] = (Game.saveData[5] = Game.presetTable[(presetRow + 6)]);
                Game.saveData[6] = Game.presetTable[(presetRow + 7)];
                Game.slotValues[3] = (Game.saveData[7] = Game.presetTable[(presetRow + 8)]);
                Game.saveData[8] = Game.presetTable[(presetRow + 9)];
                Game.slotValues[4] = (Game.saveData[9] = Game.presetTable[(presetRow + 10)]);

                applyPalette(Game.saveData[0]);
                Game.dirty = true;
                Game.menuState[0] = 11;

                break;
              }
            case 2:
              {
                // Row 2 steps through presets, wrapping to the last; the count is
                // presetTable.length / 11 / 2. Example: 88 bytes hold 8 rows, so presets 0 to 3.
                if (--Game.selectedIndex < 0) {
                  Game.selectedIndex = ((Game.presetTable.length / 11 >> 1) - 1);
                }
                int presetRow = (1 + (Game.selectedIndex << 1)) * 11;
                if (Game.saveData[0] == 0)
                {
                  presetRow = (Game.selectedIndex << 1) * 11;
                }
                Game.slotValues[0] = (Game.saveData[1] = Game.presetTable[(presetRow + 2)]);
                Game.saveData[2] = Game.presetTable[(presetRow + 3)];
                Game.slotValues[1] = (Game.saveData[3] = Game.presetTable[(presetRow + 4)]);
                Game.saveData[4] = Game.presetTable[(presetRow + 5)];
                Game.slotValues[2] = (Game.saveData[5] = Game.presetTable[(presetRow + 6)]);
                Game.saveData[6] = Game.presetTable[(presetRow + 7)];
                Game.slotValues[3] = (Game.saveData[7] = Game.presetTable[(presetRow + 8)]);
                Game.saveData[8] = Game.presetTable[(presetRow + 9)];
                Game.slotValues[4] = (Game.saveData[9] = Game.presetTable[(presetRow + 10)]);
                Game.dirty = true;
                Game.menuState[0] = 11;

                break;
              }
            case 4:
              // Row 4 cycles slotValues[0] through 0 to 4 and mirrors it into saveData[1].
              Game.slotValues[0] = (Game.slotValues[0] - 1);

              if (Game.slotValues[0] < 0) {
                Game.slotValues[0] = 4;
              }
              Game.saveData[1] = (byte)Game.slotValues[0];
              Game.menuState[0] = 11;

              break;
            case 5:
              // Row 5 steps saveData[2] down, skipping 3 always and 4 for type 0, so type 0 cycles
              // through 0, 1, 2, 5 and type 1 through 0, 1, 2, 4; the increment and randomizeBoard
              // keep the same sets.
              Game.saveData[2] = (byte)(Game.saveData[2] - 1);
              if ((Game.saveData[2] == 4) && (Game.saveData[0] == 0))
                Game.saveData[2] = (byte)(Game.saveData[2] - 1);
              if (Game.saveData[2] == 3)
                Game.saveData[2] = (byte)(Game.saveData[2] - 1);
              if (Game.saveData[2] < 0)
              {
                if (Game.saveData[0] == 0)
                {
                  Game.saveData[2] = 5;
                }
                else if (Game.saveData[0] == 1)
                {
                  Game.saveData[2] = 4;
                }
              }
              Game.menuState[0] = 11;

              break;
            case 6:
              // Rows 6, 8 and 10 cycle slotValues[1..3] through 0 to 15, mirrored into
              // saveData[3], [5] and [7].
              Game.slotValues[1] = (Game.slotValues[1] - 1);
              if (Game.slotValues[1] < 0) {
                Game.slotValues[1] = 15;
              }
              Game.saveData[3] = (byte)Game.slotValues[1];
              Game.menuState[0] = 11;

              break;
            case 7:
              // Row 7 steps saveData[4] through 0 to 14, skipping 4 for type 0.
              Game.saveData[4] = (byte)(Game.saveData[4] - 1);
              if ((Game.saveData[4] == 4) && (Game.saveData[0] == 0))
                Game.saveData[4] = (byte)(Game.saveData[4] - 1);
              if (Game.saveData[4] < 0)
                Game.saveData[4] = 14;
              Game.menuState[0] = 11;

              break;
            case 8:
              Game.slotValues[2] = (Game.slotValues[2] - 1);
              if (Game.slotValues[2] < 0) {
                Game.slotValues[2] = 15;
              }
              Game.saveData[5] = (byte)Game.slotValues[2];
              Game.menuState[0] = 11;

              break;
            case 9:
              // Row 9 steps saveData[6], skipping 4 for type 0: type 0 uses 0 to 3 and 5, type 1
              // uses 0 to 4.
              Game.saveData[6] = (byte)(Game.saveData[6] - 1);
              if ((Game.saveData[6] == 4) && (Game.saveData[0] == 0))
                Game.saveData[6] = (byte)(Game.saveData[6] - 1);
              if (Game.saveData[6] < 0)
              {
                if (Game.saveData[0] == 0)
                {
                  Game.saveData[6] = 5;
                }
                else if (Game.saveData[0] == 1)
                {
                  Game.saveData[6] = 4;
                }
              }
              Game.menuState[0] = 11;

              break;
            case 10:
              Game.slotValues[3] = (Game.slotValues[3] - 1);
              if (Game.slotValues[3] < 0) {
                Game.slotValues[3] = 15;
              }
              Game.saveData[7] = (byte)Game.slotValues[3];
              Game.menuState[0] = 11;

              break;
            default:
              break;
            }

          }
          else if (((Game.keyState & 0x10040) > 0) && (Game.inputMode == 0))
          {
            if (Game.menuCounters[4] != 1)
              Game.valueChanged = 1;

            switch (Game.menuCounters[3])
            {
            case 0:
              {
                if (Game.saveData[0] == 0)
                {
                  Game.saveData[0] = 1;
                  if (Game.currentText != "")
                    Game.currentText = Game.nameB;
                }
                else
                {
                  Game.saveData[0] = 0;
                  if (Game.currentText != "") {
                    Game.currentText = Game.nameA;
                  }
                }
                Game.selectedIndex = 0;
                if (Game.selectedIndex < 0) {
                  Game.selectedIndex = ((Game.presetTable.length / 11 >> 1) - 1);
                }
                int presetRow = (1 + (Game.selectedIndex << 1)) * 11;
                if (Game.saveData[0] == 0)
                {
                  presetRow = (Game.selectedIndex << 1) * 11;
                }
                Game.slotValues[0] = (Game.saveData[1] = Game.presetTable[(presetRow + 2)]);
                Game.saveData[2] = Game.presetTable[(presetRow + 3)];
                Game.slotValues[1] = (Game.saveData[3] = Game.presetTable[(presetRow + 4)]);
                Game.saveData[4] = Game.presetTable[(presetRow + 5)];
                Game.slotValues[2] = (Game.saveData[5] = Game.presetTable[(presetRow + 6)]);
                Game.saveData[6] = Game.presetTable[(presetRow + 7)];
                Game.slotValues[3] = (Game.saveData[7] = Game.presetTable[(presetRow + 8)]);
                Game.saveData[8] = Game.presetTable[(presetRow + 9)];
                Game.slotValues[4] = (Game.saveData[9] = Game.presetTable[(presetRow + 10)]);

                applyPalette(Game.saveData[0]);
                Game.dirty = true;
                Game.menuState[0] = 11;

                break;
              }
            case 2:
              {
                // Right on row 2 wraps from the last preset back to 0.
                if (++Game.selectedIndex > (Game.presetTable.length / 11 >> 1) - 1) {
                  Game.selectedIndex = 0;
                }
                int presetRow = (1 + (Game.selectedIndex << 1)) * 11;
                if (Game.saveData[0] == 0)
                {
                  presetRow = (Game.selectedIndex << 1) * 11;
                }
                Game.slotValues[0] = (Game.saveData[1] = Game.presetTable[(presetRow + 2)]);
                Game.saveData[2] = Game.presetTable[(presetRow + 3)];
                Game.slotValues[1] = (Game.saveData[3] = Game.presetTable[(presetRow + 4)]);
                Game.saveData[4] = Game.presetTable[(presetRow + 5)];
                Game.slotValues[2] = (Game.saveData[5] = Game.presetTable[(presetRow + 6)]);
                Game.saveData[6] = Game.presetTable[(presetRow + 7)];
                Game.slotValues[3] = (Game.saveData[7] = Game.presetTable[(presetRow + 8)]);
                Game.saveData[8] = Game.presetTable[(presetRow + 9)];
                Game.slotValues[4] = (Game.saveData[9] = Game.presetTable[(presetRow + 10)]);
                Game.dirty = true;
                Game.menuState[0] = 11;

                break;
              }
            case 4:
              Game.slotValues[0] = (Game.slotValues[0] + 1);

              if (Game.slotValues[0] >= 5) {
                Game.slotValues[0] = 0;
              }
              Game.saveData[1] = (byte)Game.slotValues[0];
              Game.menuState[0] = 11;

              break;
            case 5:
              // Same value sets as the decrement: from 2, type 0 skips 3 and 4 to reach 5, and 5 +
              // 1 = 6 wraps to 0; type 1 skips only 3 and wraps at 5.
              Game.saveData[2] = (byte)(Game.saveData[2] + 1);

              if (Game.saveData[2] == 3)
                Game.saveData[2] = (byte)(Game.saveData[2] + 1);
              if ((Game.saveData[2] == 4) && (Game.saveData[0] == 0))
                Game.saveData[2] = (byte)(Game.saveData[2] + 1);
              if (Game.saveData[2] >= (Game.saveData[0] == 0 ? 6 : 5))
              {
                Game.saveData[2] = 0;
              }
              Game.menuState[0] = 11;

              break;
            case 6:
              Game.slotValues[1] = (Game.slotValues[1] + 1);

              if (Game.slotValues[1] >= 16) {
                Game.slotValues[1] = 0;
              }
              Game.saveData[3] = (byte)Game.slotValues[1];
              Game.menuState[0] = 11;

              break;
            case 7:
              Game.saveData[4] = (byte)(Game.saveData[4] + 1);

              if ((Game.saveData[4] == 4) && (Game.saveData[0] == 0)) {
                Game.saveData[4] = (byte)(Game.saveData[4] + 1);
              }
              if (Game.saveData[4] >= 15)
                Game.saveData[4] = 0;
              Game.menuState[0] = 11;

              break;
            case 8:
              Game.slotValues[2] = (Game.slotValues[2] + 1);

              if (Game.slotValues[2] >= 16) {
                Game.slotValues[2] = 0;
              }
              Game.saveData[5] = (byte)Game.slotValues[2];
              Game.menuState[0] = 11;

              break;
            case 9:
              Game.saveData[6] = (byte)(Game.saveData[6] + 1);

              if ((Game.saveData[6] == 4) && (Game.saveData[0] == 0)) {
                Game.saveData[6] = (byte)(Game.saveData[6] + 1);
              }
              if (Game.saveData[6] >= (Game.saveData[0] == 0 ? 6 : 5))
              {
                Game.saveData[6] = 0;
              }
              Game.menuState[0] = 11;

              break;
            case 10:
              Game.slotValues[3] = (Game.slotValues[3] + 1);
              if (Game.slotValues[3] >= 16) {
                Game.slotValues[3] = 0;
              }
              Game.saveData[7] = (byte)Game.slotValues[3];
              Game.menuState[0] = 11;

              break;
            default:
              break;
            }

          }

          return;
        // State 12 prepares a menu of menuState[3] = 2 entries with menuState[1] = 1, then falls
        // through to state 1 to handle this frame's keys.
        case 12:
          Game.softkeyLeft = 1;
          Game.softkeyRight = 5;
          ScriptEngine.resetMenuCursor();
          Game.menuState[3] = 2;
          Game.menuState[1] = 1;
          Game.menuState[0] = 1;
          Game.dirty = true;
        case 1:
          {
            // dirty is saved around moveMenuCursor and restored, so any change that call makes to
            // it is undone.
            boolean wasDirty = Game.dirty;
            ScriptEngine.moveMenuCursor(Game.menuCursor);
            Game.dirty = wasDirty;
            // Select (mask 0x41020) goes to the state stored in menuState[8], 31 when opened from
            // the editor; 0x2000 returns to the editor. When both masks are present, the later
            // 0x2000 test wins.
            if ((Game.keyState & 0x41020) > 0)
            {
              Game.dirty = true;
              Game.menuState[0] = Game.menuState[8];
              Game.softkeyLeft = 1;
              Game.softkeyRight = 12;
              Game.playSound(7);
            }

            if ((Game.keyState & 0x2000) <= 0) return;
            Game.menuState[0] = 0;
            Game.softkeyLeft = 1;
            Game.softkeyRight = 12;
            Game.dirty = true;
            return;
          }
        case 31:
          // menuState[1] holds the confirm menu's choice: 0 starts the game, 1 returns to the
          // preview, any other value only repaints.
          switch (Game.menuState[1])
          {
          case 0:
            {
              // Start a new game with the chosen name and appearance
              resetFlags();
              // The preceding resetFlags keeps saveData[0..31], so the appearance bytes 0 to 9 and
              // name bytes 10 to 29 survive until they are rewritten below.
              initDefaults();
              String name;
              // The reference test against "" picks the typed inputText when name entry left
              // currentText at the literal; otherwise the current type's default name is stored.
              if (Game.currentText == "")
                name = Game.inputText;
              else if (Game.saveData[0] == 0)
                name = Game.nameA;
              else
                name = Game.nameB;

              // Name bytes 10 to 29 are cleared, then each character is stored as two bytes, low
              // byte first, so up to 10 characters fit. Example: "AB" gives 65, 0, 66, 0 at
              // indices 10 to 13.
              for (int i = 0; i < 20; i++)
                Game.saveData[(i + 10)] = 0;

              for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                Game.saveData[(10 + (i << 1))] = (byte)c;
                Game.saveData[(10 + (i << 1) + 1)] = (byte)(c >> 8);
              }

              // Any exception in these writes is swallowed and the game still starts below. The
              // appearance is copied twice: bytes 2 to 7 and 9 to indices 90 to 96, and all of
              // bytes 0 to 9 to 1500 to 1509.
              try {
                Game.cash = 250;
                Game.cashCopy = 250;
                Game.soul = 0;
                Game.counter = 0;
                Game.saveData[86] = 127;
                Game.pendingLoad = 1;
                Game.choice = 0;

                Game.saveData[90] = Game.saveData[2];
                Game.saveData[91] = Game.saveData[3];
                Game.saveData[92] = Game.saveData[4];
                Game.saveData[93] = Game.saveData[5];
                Game.saveData[94] = Game.saveData[6];
                Game.saveData[95] = Game.saveData[7];
                Game.saveData[96] = Game.saveData[9];

                Game.saveData[1500] = Game.saveData[0];
                Game.saveData[1501] = Game.saveData[1];
                Game.saveData[1502] = Game.saveData[2];
                Game.saveData[1503] = Game.saveData[3];
                Game.saveData[1504] = Game.saveData[4];
                Game.saveData[1505] = Game.saveData[5];
                Game.saveData[1506] = Game.saveData[6];
                Game.saveData[1507] = Game.saveData[7];
                Game.saveData[1508] = Game.saveData[8];
                Game.saveData[1509] = Game.saveData[9];
              }
              catch (Exception e) {
              }
              // saveData[78] survives resetFlags, so this setting carries over into the new game.
              if (Game.saveData[78] == 1)
                Game.applySettings();
              Game.choice = 0;
              Game.changeState(98, 4);
              break;
            }
          case 1:
            // Entry 1 returns to state 11, which rebuilds the preview and then resumes editing.
            Game.menuState[0] = 11;
            break;
          default:
            break;
          }
          Game.dirty = true;
          return;
        default:
          break;
        }
        return;
      // Phase 2 repaints. In state 0 a dirty screen is drawn whole; otherwise only the rows named
      // by the change flags are redrawn, and the arrows, the player sprite and the current row's
      // animation are drawn every frame. dirty is cleared only after states 0 and 1.
      case 2:
        switch (Game.menuState[0])
        {
        case 0:

          if (Game.dirty)
          {
            drawScreen();

            drawCursorArrows();
          }
          else
          {
            if (Game.inputMode == 1)
            {
              drawTextRow();
            }

            if (Game.nameEdited == 1)
            {
              drawTextRow();

              Game.nameEdited = 0;
            }

            // A cursor move repaints both the new row (menuCounters[3]) and the old one
            // (menuCounters[4]) so the highlight moves between them.
            if (Game.cursorMoved == 1)
            {
              Game.cursorMoved = 0;

              switch (Game.menuCounters[3])
              {
              case 0:
                drawToggleRow();
                break;
              case 1:
                drawTextRow();
                break;
              case 2:
                drawNumberRow();
                break;
              case 3:
                ScriptEngine.paintSelectionBar(false);
                break;
              default:
                break;
              }

              switch (Game.menuCounters[4])
              {
              case 0:
                drawToggleRow();
                break;
              case 1:
                drawTextRow();
                break;
              case 2:
                drawNumberRow();
                break;
              case 3:
                ScriptEngine.paintSelectionBar(false);
                break;
              default:
                break;
              }

            }

            if (Game.valueChanged == 1)
            {
              Game.valueChanged = 0;
              // Rows 4 to 10 hand the change to drawItemList: rows 4, 6, 8 and 10 name one swatch
              // line through changedSlot 0 to 3, while rows 5, 7 and 9 ask for every line through
              // slotRowsDirty.
              switch (Game.menuCounters[3])
              {
              case 0:
                drawToggleRow();
                break;
              case 1:
                drawTextRow();
                break;
              case 2:
                drawNumberRow();
                break;
              case 3:
                ScriptEngine.paintSelectionBar(false);
                break;
              case 4:
                Game.changedSlot = 0;
                break;
              case 5:
              case 7:
              case 9:
                Game.slotRowsDirty = 1;
                break;
              case 6:
                Game.changedSlot = 1;
                break;
              case 8:
                Game.changedSlot = 2;
                break;
              case 10:
                Game.changedSlot = 3;
                break;
              default:
                break;
              }

              Game.itemListDirty = 1;
            }

            if (Game.itemListDirty == 1)
            {
              Game.itemListDirty = 0;
              drawItemList();
            }
          }

          // Arrows and the player sprite are drawn every frame, over whatever was repainted above.
          drawCursorArrows();

          updateMap();

          switch (Game.menuCounters[3])
          {
          case 0:
            drawToggleRow();

            // The icon index cycles 206 to 210 with blinkTimer % 5.
            Game.iconSheet.drawIcon(Game.screenGraphics, 206 + Game.blinkTimer % 5, 140, 31, 0, 0, 0);

            break;
          case 1:
            drawTextRow();
            if (Game.inputMode != 1)
            {
              // Alternates icons 7 and 8 every 6 ticks of blinkTimer while the name is not being
              // edited.
              Game.bigFont.drawIcon(Game.screenGraphics, 7 + Game.blinkTimer / 6 % 2, 155, 59, 0, 0, 0);
            }
            break;
          case 2:
            {
              drawNumberRow();
              // wobbleTable[blinkTimer % 8] moves the two icons in opposite vertical directions
              // around the row.
              int wobble = Game.wobbleTable[(Game.blinkTimer % 8)];
              Game.iconSheet.drawIcon(Game.screenGraphics, 355, 76 - wobble, 64, 0, 0, 0);
              Game.iconSheet.drawIcon(Game.screenGraphics, 355, 108 + wobble, 64, 1, 0, 0);

              break;
            }
          case 3:
            ScriptEngine.paintSelectionBar(false);
            break;
          default:
            break;
          }
          break;
        case 1:
          if (Game.dirty)
          {
            drawScreen();

            updateMap();
          }

          ScriptEngine.paintMenuPage(Game.screenGraphics, 17);

          break;
        default:
          return;
        }

        // Only states 0 and 1 get here; any other state returned above and keeps dirty set.
        Game.dirty = false;
        return;

      case 3:
        // Phase 3 drops the editor's tables and sets pendingLoad, so the next entry into state 11
        // resets the appearance to preset 0.
        Game.slotValues = null;
        Game.rowY = null;
        Game.charSet = null;
        Game.pendingLoad = 1;

        return;

      case 8:
        // Load step 0 allocates the arrays; step 1 builds the letter table and row positions and
        // starts in state 11; other steps do nothing.
        switch (Game.nextState)
        {
        case 0:
          Game.actors = new Font[3];
          Game.menuState = new byte[9];
          // menuCounters holds the row state ([3] current, [4] previous), the name entry state
          // ([5] key group, [6] previous group or -1/-2, [7] letter in group, [8] cursor, [9]
          // editing flag, [10] and [11] timers) and the player's y, x and packed frame in [13] to
          // [15].
          Game.menuCounters = new int[16];
          Game.actors[0] = Game.buildMask(133, 1, false);
          Game.actors[1] = Game.buildMask(134, 65535, false);
          Game.actors[2] = Game.buildMask(135, 31, false);
          // 6 packs frame 3, not mirrored (6 >> 1 = 3, 6 % 2 = 0).
          Game.menuCounters[15] = 6;
          Game.offsetX = 0;
          Game.offsetY = 0;
          Game.cursorX = 0;
          Game.cursorY = 0;
          Game.scrollMode = 0;
          Game.scrollStep = 0;
          Game.mapData = null;

          return;
        case 1:
          Game.saveData[112] = 0;
          Game.slotValues = new int[5];
          // Letters per number key; '!' ends a shorter group
          Game.charSet = new char[9][4];
          // Groups 0 to 7 match the eight letter keys; charSet[8] holds only a space.
          Game.charSet[0][0] = 'A';
          Game.charSet[0][1] = 'B';
          Game.charSet[0][2] = 'C';
          Game.charSet[0][3] = '!';
          Game.charSet[1][0] = 'D';
          Game.charSet[1][1] = 'E';
          Game.charSet[1][2] = 'F';
          Game.charSet[1][3] = '!';
          Game.charSet[2][0] = 'G';
          Game.charSet[2][1] = 'H';
          Game.charSet[2][2] = 'I';
          Game.charSet[2][3] = '!';
          Game.charSet[3][0] = 'J';
          Game.charSet[3][1] = 'K';
          Game.charSet[3][2] = 'L';
          Game.charSet[3][3] = '!';
          Game.charSet[4][0] = 'M';
          Game.charSet[4][1] = 'N';
          Game.charSet[4][2] = 'O';
          Game.charSet[4][3] = '!';
          Game.charSet[5][0] = 'P';
          Game.charSet[5][1] = 'Q';
          Game.charSet[5][2] = 'R';
          Game.charSet[5][3] = 'S';
          Game.charSet[6][0] = 'T';
          Game.charSet[6][1] = 'U';
          Game.charSet[6][2] = 'V';
          Game.charSet[6][3] = '!';
          Game.charSet[7][0] = 'W';
          Game.charSet[7][1] = 'X';
          Game.charSet[7][2] = 'Y';
          Game.charSet[7][3] = 'Z';
          Game.charSet[8][0] = ' ';
          Game.rowY = new int[11];
          Game.rowY[0] = -1;
          Game.rowY[3] = -1;
          Game.rowY[2] = 52;
          for (int o = 4; o <= 10; o++)
          {
            // Rows 4 to 10 get y = 102 + (row - 3) * 9, so row 4 is 111 and row 10 is 165; rows 0,
            // 1 and 3 are -1 and row 2 is 52. drawCursorArrows places its arrows relative to these
            // values.
            Game.rowY[o] = (100 + ((o - 3) * 9 + 1) + 1);
          }
          Game.rowY[1] = -1;

          Game.menuState[0] = 11;
          // currentText starts as the type 0 default name (buffer string 163), matching
          // saveData[0] = 0 below.
          Game.currentText = Game.readRawString(Game.buffer, 163);
          Game.nameA = Game.readRawString(Game.buffer, 163);
          Game.nameB = Game.readRawString(Game.buffer, 164);

          Game.menuCounters[6] = -1;
          Game.saveData[0] = 0;
          Game.menuState[0] = 11;
          Game.dirty = true;
          return;
        default:
          return;
        }
      default:
        return;
      }
    }

  /**
   * World map. Phase 0 marks unlocked places and puts the cursor on the last chosen place; phase 1
   * moves a cursor over a three-by-three grid and either opens a place's sub menu or leaves with
   * changeState(98, 4); phase 2 paints; phase 3 drops the unlock arrays; phase 8 loads the map in
   * three steps.
   */
  public static void runWorldState(int n) {
    switch (n) {
    case 0 :
      Game.softkeyLeft = 1;
      Game.softkeyRight = 5;
      ScriptEngine.resetMenuCursor();

      Game.menuState[0] = 0;
      Game.dirty = true;

      Game.itemSlots = null;
      Game.itemSlots = new int[8];
      Game.unlockedB = null;
      Game.unlockedB = new int[8];
      // Slots 6 and 7 are always open. The other places open by bits of Game.timer: 0x2 slot 0,
      // 0x4 slot 1, 0x10 slot 2, 0x8 slot 3, 0x1 slot 4; slot 5 stays 0. unlockedB takes the same
      // bits from timer2.
      Game.itemSlots[6] = (Game.itemSlots[7] = 1);
      Game.unlockedB[6] = (Game.unlockedB[7] = 1);
      if ((Game.timer & 0x2) != 0) {
        Game.itemSlots[0] = 1;
      }
      if ((Game.timer & 0x4) != 0) {
        Game.itemSlots[1] = 1;
      }
      if ((Game.timer & 0x8) != 0) {
        Game.itemSlots[3] = 1;
      }
      if ((Game.timer & 0x10) != 0) {
        Game.itemSlots[2] = 1;
      }
      if ((Game.timer & 0x1) != 0) {
        Game.itemSlots[4] = 1;
      }
      if ((Game.timer2 & 0x2) != 0) {
        Game.unlockedB[0] = 1;
      }
      if ((Game.timer2 & 0x4) != 0) {
        Game.unlockedB[1] = 1;
      }
      if ((Game.timer2 & 0x8) != 0) {
        Game.unlockedB[3] = 1;
      }
      if ((Game.timer2 & 0x10) != 0) {
        Game.unlockedB[2] = 1;
      }
      if ((Game.timer2 & 0x1) != 0) {
        Game.unlockedB[4] = 1;
      }

      // The last choice becomes a place index, then a grid cell: places 0 to 2 are the columns of
      // row 0, place 3 is column 1 of row 1, higher places are column 0 of row 2.
      Game.selectedSlot = ScriptEngine.toDirectionIndex(Game.choice);
      Game.menuState[7] = (byte)Game.selectedSlot;
      if (Game.menuState[7] < 3)
      {
        Game.menuState[2] = (byte)(Game.menuState[7] % 3);

        Game.menuState[5] = 0;
      }
      else if (Game.menuState[7] == 3)
      {
        Game.menuState[2] = 1;
        Game.menuState[5] = 1;
      }
      else
      {
        Game.menuState[2] = 0;
        Game.menuState[5] = 2;
      }

      // moveCursor(1) maps that cell back through moveTable and steps forward past locked places.
      moveCursor(1);

      ScriptEngine.refreshSelection();

      return;

    case 1:
      switch (Game.menuState[0])
      {
      case 0:
        {
          // The place before this frame's keys; a change sets dirty at the end.
          byte previousSlot = Game.menuState[7];
          // menuState[2] is the column and menuState[5] the row of the grid cell. Left from rows 1
          // or 2 goes to column 0 of the row above; on row 0 it moves one column left, and from
          // the first cell it jumps to row 2. moveCursor(-1) then skips locked places backwards.
          if ((Game.keyState & 0x8010) > 0)
          {
            Game.blinkA = true;
            if ((Game.menuState[5] == 1) || (Game.menuState[5] == 2))
            {
              Game.menuState[2] = 0;
              Game.menuState[5] = (byte)(Game.menuState[5] - 1);
            }
            else if ((Game.menuState[5] == 0) && (Game.menuState[2] > 0))
            {
              Game.menuState[2] = (byte)(Game.menuState[2] - 1);
            }
            else if (Game.menuState[5] > 0)
            {
              Game.menuState[5] = (byte)(Game.menuState[5] - 1);
            }
            else {
              Game.menuState[5] = 2;
            }

            moveCursor(-1);
          }

          if ((Game.keyState & 0x10040) > 0)
          {
            Game.blinkA = true;
            // Right from the last cell of row 0 jumps to column 0 of row 2; moveCursor(0) maps
            // that cell and moveCursor(1) then skips locked places. Otherwise right steps down one
            // row, wrapping from row 2 to row 0.
            if ((Game.menuState[5] == 0) && (Game.menuState[2] == 2))
            {
              Game.menuState[5] = 2;
              Game.menuState[2] = 0;
              moveCursor(0);
            }
            else if (Game.menuState[5] < 2)
            {
              Game.menuState[5] = (byte)(Game.menuState[5] + 1);
            }
            else {
              Game.menuState[5] = 0;
            }

            moveCursor(1);
          }

          if ((Game.keyState & 0x20100) > 0)
          {
            Game.blinkA = true;
            // Up from rows 1 or 2 returns to the first cell of row 0; on row 0 it moves one column
            // left, wrapping from 0 to 2.
            if ((Game.menuState[5] == 1) || (Game.menuState[5] == 2))
            {
              Game.menuState[5] = 0;
              Game.menuState[2] = 0;
              moveCursor(0);
            }
            else if (Game.menuState[2] > 0)
            {
              Game.menuState[2] = (byte)(Game.menuState[2] - 1);
            }
            else {
              Game.menuState[2] = 2;
            }

            moveCursor(-1);
          }

          if ((Game.keyState & 0x4004) > 0)
          {
            Game.blinkA = true;
            // Down from rows 1 or 2 goes to the last cell of row 0; on row 0 it moves one column
            // right, wrapping from 2 to 0.
            if ((Game.menuState[5] == 1) || (Game.menuState[5] == 2))
            {
              Game.menuState[5] = 0;
              Game.menuState[2] = 2;
            }
            else if (Game.menuState[2] < 2)
            {
              Game.menuState[2] = (byte)(Game.menuState[2] + 1);
            }
            else {
              Game.menuState[2] = 0;
            }

            moveCursor(1);
          }

          if ((Game.keyState & 0x2000) > 0)
          {
            Game.soundOn = true;
            // Back restores the choice kept at saveData[2150] and leaves.
            Game.choice = Game.saveData[2150];
            Game.changeState(98, 4);
          }
          else if ((Game.keyState & 0x41020) > 0)
          {
            // itemTable holds four ints per place: its string id, its sub menu entry count, and
            // its icon x and y.
            int entryCount = Game.itemTable[((Game.menuState[7] << 2) + 1)];
            boolean unlocked = false;

            // Places with several entries open a sub menu once unlocked
            if (entryCount > 1)
            {
              // A place with more than one entry opens its sub menu only when the timer bit tied
              // to its string id is set; place 7 always opens it.
              switch (Game.itemTable[(Game.menuState[7] << 2)])
              {
              case 31:
                if ((Game.timer & 0x2) != 0)
                  unlocked = true;
                break;
              case 41:
                if ((Game.timer & 0x10) != 0)
                  unlocked = true;
                break;
              case 50:
                if ((Game.timer & 0x20) != 0)
                  unlocked = true;
                break;
              case 59:
                if ((Game.timer & 0x40) != 0)
                  unlocked = true;
                break;
              case 63:
                if ((Game.timer & 0x80) != 0) {
                  unlocked = true;
                }
                break;
              default:
                break;
              }
            }
            if ((unlocked) || (Game.menuState[7] == 7))
            {
              // menuState[9] remembers the place and menuState[10] its grid cell as column + row *
              // 3, so cancelling the sub menu can restore the cursor. Example: column 1, row 1 is
              // stored as 4.
              Game.menuState[9] = Game.menuState[7];
              Game.menuState[10] = (byte)(Game.menuState[2] + Game.menuState[5] * 3);

              ScriptEngine.resetMenuCursor();
              Game.menuState[3] = (byte)entryCount;
              Game.menuState[0] = 1;
              Game.dirty = true;
            }
            else
              switch (Game.itemTable[(Game.menuState[7] << 2)])
              {
              // Without a sub menu each listed string id maps to a fixed choice value before
              // leaving; any other id ignores the key.
              case 31:
                Game.choice = 1;
                Game.changeState(98, 4);

                break;
              case 41:
                Game.choice = 4;
                Game.changeState(98, 4);

                break;
              case 50:
                Game.choice = 5;
                Game.changeState(98, 4);

                break;
              case 59:
                Game.choice = 6;
                Game.changeState(98, 4);

                break;
              case 63:
                Game.choice = 7;
                Game.changeState(98, 4);

                break;
              default:
                break;
              }
          }

          if (previousSlot != Game.menuState[7])
          {
            Game.dirty = true;
          }
          return;
        }
      case 1:
        // dirty is set every frame in the sub menu, so phase 2 repaints its items each frame.
        Game.dirty = true;

        ScriptEngine.moveMenuCursor(Game.menuState[3]);

        if ((Game.keyState & 0x2000) > 0)
        {
          Game.menuState[0] = 0;

          ScriptEngine.resetMenuCursor();
          Game.menuState[0] = 0;
          // Cancel splits menuState[10] back into column (% 3) and row (/ 3).
          Game.menuState[2] = (byte)(Game.menuState[10] % 3);
          Game.menuState[5] = (byte)(Game.menuState[10] / 3);
        }

        // Select adds menuState[1] + 1 to the place's string id, the id that entry was painted
        // with, and maps it to a choice as on the direct path. Example: string id 40 with entry 0
        // gives 41 and choice 4. Music stops even when no id matches.
        if ((Game.keyState & 0x41020) > 0)
        {
          Game.stopMusic();
          int placeText = Game.itemTable[(Game.menuState[9] << 2)];
          switch (placeText + Game.menuState[1] + 1)
          {
          case 31:
            Game.choice = 1;
            Game.changeState(98, 4);

            break;
          case 41:
            Game.choice = 4;
            Game.changeState(98, 4);

            break;
          case 50:
            Game.choice = 5;
            Game.changeState(98, 4);

            break;
          case 59:
            Game.choice = 6;
            Game.changeState(98, 4);

            break;
          case 63:
            Game.choice = 7;
            Game.changeState(98, 4);

            break;
          default:
            break;
          }
        }

        break;
      default:
        break;
      }
      return;
    case 2:
      // The whole map is painted in every state but 1; in the sub menu only the item list is
      // redrawn, and only while dirty.
      if (Game.menuState[0] != 1)
      {
        ScriptEngine.paintFrame(Game.screenGraphics, false);

        Game.mainFont.setStyle(1);
        Game.drawTitle(Game.screenGraphics, Game.readRawString(Game.buffer, 33), Game.mainFont, 88, 10, 89, true, 3);

        if (Game.menuState[0] == 0)
        {
          Game.screenGraphics.setColor(16777215);
          // In the cursor state, a white rounded label at the bottom shows the selected place's
          // string.
          Game.screenGraphics.fillRoundRect(44, 200, 88, 15, 7, 7);
          Game.screenGraphics.setColor(0);
          Game.screenGraphics.drawRoundRect(44, 200, 88, 15, 7, 7);

          Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.buffer, Game.itemTable[(Game.menuState[7] << 2)]), 88, 207, 3);
        }

        if (Game.menuState[0] == 1)
        {
          ScriptEngine.paintMenuItems(Game.screenGraphics, Game.buffer, Game.itemTable[((Game.menuState[9] << 2) + 1)], Game.itemTable[(Game.menuState[9] << 2)], Game.itemTable[(Game.menuState[9] << 2)] + 1, true);
        }

        Game.paintOverlay(Game.screenGraphics);
        // The map image is clipped to y 22 to 198 and drawn at y -18 with anchor 20 (TOP | LEFT),
        // so only its part inside the clip appears.
        Game.setClip(Game.screenGraphics, 0, 22, 176, 176);

        Game.screenGraphics.drawImage(Game.images[0], 0, -18, 20);

        Game.setClip(Game.screenGraphics, 0, 0, 176, 220);
        // The marker of the selected place (or of the place whose sub menu is open) blinks, shown
        // for 6 ticks and hidden for 6.
        if ((Game.menuState[0] == 0) && (Game.blinkTimer / 6 % 2 == 0))
        {
          Game.actors[0].drawIcon(Game.screenGraphics, Game.menuState[7], 88, 80, 0, 0, 0);
        }
        else if ((Game.menuState[0] == 1) && (Game.blinkTimer / 6 % 2 == 0))
        {
          Game.actors[0].drawIcon(Game.screenGraphics, Game.menuState[9], 88, 80, 0, 0, 0);
        }

        // itemTable has four ints per place. Locked places get icon 286, the selected slot icon
        // 321 offset by 10, 5, and the place in lastSelected a five-frame animation while
        // saveData[1854] is 0.
        int places = Game.itemTable.length >> 2;

        Game.iconSheet.drawIcon(Game.screenGraphics, 287, 151, 102, 0, 0, 0);
        for (int place = 0; place < places; place++) {
          int iconX = Game.itemTable[(2 + (place << 2))];
          int iconY = Game.itemTable[(3 + (place << 2))];
          if (Game.itemSlots[place] == 0) {
            Game.iconSheet.drawIcon(Game.screenGraphics, 286, iconX, iconY, 0, 0, 0);
          }

          if (place == Game.selectedSlot) {
            Game.iconSheet.drawIcon(Game.screenGraphics, 321, 10 + iconX, 5 + iconY, 0, 0, 0);
          }

          if ((place == Game.lastSelected) && (Game.saveData[1854] == 0))
          {
            Game.bigFont.drawIcon(Game.screenGraphics, 9 + Game.blinkTimer % 5, iconX, -16 + iconY + 16, 0, 0, 0);
          }
        }

      }

      if ((Game.dirty) && (Game.menuState[0] == 1))
      {
        ScriptEngine.paintMenuItems(Game.screenGraphics, Game.buffer, Game.itemTable[((Game.menuState[9] << 2) + 1)], Game.itemTable[(Game.menuState[9] << 2)], Game.itemTable[(Game.menuState[9] << 2)] + 1, true);
      }

      Game.dirty = false;

      return;

    case 3:
      Game.itemSlots = null;
      Game.unlockedB = null;
      return;
    case 8:
      switch (Game.nextState)
      {
      case 0:
        // Step 0 allocates the arrays (menuState needs 11 bytes for indices 9 and 10), step 1
        // loads the map image, step 2 builds two masks.
        Game.actors = new Font[2];
        Game.images = new Image[1];
        Game.menuState = new byte[11];
        Game.menuCounters = new int[1];

        return;
      case 1:
        try
        {
          // A failed load is swallowed and leaves images[0] null.
          Game.images[0] = Image.createImage("/worldMap.png");
        }
        catch (Exception e) {
        }
        return;
      case 2:
        Game.actors[0] = Game.buildMask(65, 1, false);
        Game.actors[1] = Game.buildMask(66, 1, true);

        return;
      default:
        return;
      }
    default:
      return;
    }
  }

  /**
   * Zeroes saveData indices 32 to 2212 except 78, 80, 114 and 1511, then saves with
   * writeSave(true); indices 0 to 31 are kept.
   */
  private static void resetFlags() {
    int i = 32; for (int j = 2213; i < j; i++) {
      if ((i == 114) || (i == 78) || (i == 80) || (i == 1511))
        continue;
      Game.saveData[i] = 0;
    }
    Game.writeSave(true);
  }

  /**
   * Writes new-game values into saveData and a few Game fields after resetFlags has cleared them,
   * saving again only when saveData[78] is 1.
   */
  private static void initDefaults() {
    Game.saveData[34] = 50;
    Game.saveData[35] = 50;
    Game.saveData[36] = 40;
    Game.saveData[37] = 50;
    Game.saveData[38] = 5;
    Game.saveData[39] = 5;
    Game.saveData[40] = 5;
    Game.saveData[41] = 5;
    Game.saveData[42] = 0;
    Game.saveData[43] = 5;
    Game.saveData[44] = 5;
    Game.saveData[45] = 0;

    Game.elapsedMillis = 32100000;
    Game.saveData[169] = 50;
    Game.saveData[188] = 50;
    Game.saveData[86] = 127;
    Game.saveData[2159] = 1;
    Game.saveData[87] = 127;
    Game.saveData[88] = 127;
    Game.saveData[109] = 0;
    Game.saveData[110] = 127;

    // One 19-byte block per 201-byte record
    int i = Game.recordTable.length / 201;
    // Example: a 603-byte recordTable gives three records, setting indices 164, 183 and 202 to 50.
    for (int j = 0; j < i; j++) {
      Game.saveData[(150 + j * 19 + 14)] = 50;
    }
    Game.saveData[97] = 0;
    Game.saveData[99] = 0;
    Game.saveData[100] = 0;
    Game.timer = 1;
    Game.saveData[98] = 0;
    Game.saveData[2150] = 0;
    if (Game.saveData[78] == 1)
      Game.writeSave(true);
  }

  /**
   * Rolls a random appearance keeping the skips the arrow keys use, then asks for a full item-list
   * repaint and a preview rebuild through menuState[0] = 11.
   */
  private static void randomizeBoard()
  {
    Game.itemListDirty = 1;
    Game.itemListReset = 1;
    int i = 0;

    // Clearing the sign bit keeps each remainder non-negative: slotValues[0] gets 0 to 4 and
    // slotValues[1..4] get 0 to 15, mirrored into saveData[1], [3], [5], [7] and [9].
    i = (Game.random.nextInt() & 0x7FFFFFFF) % 5; Game.slotValues[0] = i;

    for (int j = 1; j < 5; j++) {
      i = (Game.random.nextInt() & 0x7FFFFFFF) % 16; Game.slotValues[j] = i;
    }

    Game.saveData[1] = (byte)Game.slotValues[0];
    Game.saveData[3] = (byte)Game.slotValues[1];
    Game.saveData[5] = (byte)Game.slotValues[2];
    Game.saveData[7] = (byte)Game.slotValues[3];
    Game.saveData[9] = (byte)Game.slotValues[4];

    int k = 0;
    // saveData[2]: a roll of 3 becomes 4, and for type 0 a 4 becomes 5, so type 0 gets 0, 1, 2, 5
    // and type 1 gets 0, 1, 2, 4.
    k = (Game.random.nextInt() & 0x7FFFFFFF) % (Game.saveData[0] == 0 ? 6 : 5);
    if (k == 3) k++;
    if ((Game.saveData[0] == 0) && (k == 4)) k++;
    Game.saveData[2] = (byte)k;

    // saveData[4]: type 0 rolls 0 to 14 with 4 moved to 5; type 1 rolls 0 to 13.
    k = (Game.random.nextInt() & 0x7FFFFFFF) % (Game.saveData[0] == 0 ? 15 : 14);
    if ((Game.saveData[0] == 0) && (k == 4)) k++;
    Game.saveData[4] = (byte)k;

    // saveData[6]: type 0 rolls 0 to 5 with 4 moved to 5; type 1 rolls 0 to 4.
    k = (Game.random.nextInt() & 0x7FFFFFFF) % (Game.saveData[0] == 0 ? 6 : 5);
    if ((Game.saveData[0] == 0) && (k == 4)) k++;
    Game.saveData[6] = (byte)k;

    Game.menuState[0] = 11;
  }

  /**
   * Draws row 0, highlighted when it is the current row, with label string 156, the type's name
   * string (iconData 20 or 21) and icon 128 or 127.
   */
  private static void drawToggleRow() {
    Game.mainFont.setStyle(1);
    if (Game.menuCounters[3] == 0) {
      Game.screenGraphics.setColor(4486908);
    }
    else {
      Game.screenGraphics.setColor(15395050);
    }

    Game.screenGraphics.fillRoundRect(6, 25, 164, 13, 9, 9);

    Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.buffer, 156), 30, 29, 4);

    if (Game.saveData[0] == 0) {
      Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.iconData, 20), 80, 29, 4);

      Game.iconSheet.drawIcon(Game.screenGraphics, 128, 140, 33, 0, 0, 0);
    } else {
      Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.iconData, 21), 80, 29, 4);

      Game.iconSheet.drawIcon(Game.screenGraphics, 127, 140, 33, 0, 0, 0);
    }
  }

  /**
   * Draws row 2, highlighted when current, with the preset number selectedIndex and label string
   * 158.
   */
  private static void drawNumberRow() {
    Game.mainFont.setStyle(1);
    if (Game.menuCounters[3] == 2)
      Game.screenGraphics.setColor(4486908);
    else {
      Game.screenGraphics.setColor(15395050);
    }
    Game.screenGraphics.fillRoundRect(6, 58, 164, 13, 9, 9);

    Game.mainFont.drawText(Game.screenGraphics, "" + Game.selectedIndex, 92, 62, 1);

    Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.buffer, 158), 44, 62, 1);
  }

  private static void drawItemList() {
    int line;
    switch (Game.menuCounters[3]) {
    case 4:
      line = 0;
      break;
    case 5:
    case 6:
      line = 1;
      break;
    case 7:
    case 8:
      line = 2;
      break;
    case 9:
    case 10:
      line = 3;
      break;
    default:
      line = -1;
      break;
    }

    String[] labels = { Game.readRawString(Game.buffer, 160), Game.readRawString(Game.buffer, 161), Game.readRawString(Game.buffer, 162), Game.readRawString(Game.buffer, 131), Game.readRawString(Game.buffer, 132) };

    Game.mainFont.setStyle(1);

    if ((Game.dirty) || (Game.slotRowsDirty == 1) || (Game.itemListReset == 1)) {
      // Rectangle packed as x, y, width, height bytes
      int rectX = Game.buttonRects[0] >> 24;
      // Example: 0x0358AA59 unpacks to x 3, y 88, width 170, height 89.
      int rectY = Game.buttonRects[0] >> 16 & 0xFF;
      int rectW = Game.buttonRects[0] >> 8 & 0xFF;
      int rectH = Game.buttonRects[0] & 0xFF;
      Game.screenGraphics.setColor(15395050);
      Game.screenGraphics.fillRect(rectX, rectY, rectW, rectH);

      if (line >= 0) {
        Game.screenGraphics.setColor(4486908);
        Game.screenGraphics.fillRoundRect(6, 94 + line * 18, 164, 16, 9, 9);
      }

      for (int row = 0; row < 4; row++) {
        if (row == 0) {
          Game.mainFont.drawText(Game.screenGraphics, labels[0], 10, 99, 20);

          int color = Game.paletteA[Game.slotValues[0]][0] & 0xFFFFFF;

          Game.drawSwatch(Game.screenGraphics, 137, 97, 20, 11, color);
        } else {
          Game.mainFont.drawText(Game.screenGraphics, labels[row], 10, 100 + row * 18 - 1, 20);

          int color = Game.paletteB[Game.slotValues[row]][1] & 0xFFFFFF;

          Game.drawSwatch(Game.screenGraphics, 137, 97 + row * 18, 20, 11, color);
        }
      }
    }

    if (Game.changedSlot != -1) {
      if (line >= 0) {
        Game.screenGraphics.setColor(4486908);
        Game.screenGraphics.fillRoundRect(6, 94 + line * 18, 164, 16, 9, 9);
      }

      int slot = Game.changedSlot;
      int color = 0;

      if (slot == 0) {
        color = Game.paletteA[Game.slotValues[slot]][0] & 0xFFFFFF;

        Game.drawSwatch(Game.screenGraphics, 137, 97 + slot * 18, 20, 11, color);

        Game.mainFont.drawText(Game.screenGraphics, labels[slot], 10, 99, 20);
      } else {
        color = Game.paletteB[Game.slotValues[slot]][1] & 0xFFFFFF;

        Game.drawSwatch(Game.screenGraphics, 137, 97 + slot * 18, 20, 11, color);

        Game.mainFont.drawText(Game.screenGraphics, labels[slot], 10, 100 + slot * 18 - 1, 20);
      }

    }

    // Resetting changedSlot to -1 and clearing both flags means each request is drawn only once.
    Game.changedSlot = -1;
    Game.itemListReset = 0;
    Game.slotRowsDirty = 0;
  }

  /**
   * Draws row 1 with label string 157 and either currentText or the name being typed;
   * menuCounters[11] accumulates frame time for the cursor blink.
   */
  private static void drawTextRow() {
    Game.mainFont.setStyle(1);
    if (Game.menuCounters[3] == 1)
      Game.screenGraphics.setColor(4486908);
    else {
      Game.screenGraphics.setColor(15395050);
    }
    Game.screenGraphics.fillRoundRect(6, 38, 164, 15, 9, 9);

    Game.mainFont.drawText(Game.screenGraphics, Game.readRawString(Game.buffer, 157), 30, 42, 4);

    Game.menuCounters[11] = (int)(Game.menuCounters[11] + Game.frameDelta);

    // A currentText other than the literal "" (a reference test) holds a default name and is drawn
    // as it is.
    if (Game.currentText != "") {
      Game.mainFont.drawText(Game.screenGraphics, Game.currentText, 80, 42, 4);
      return;
    }

    if (Game.menuCounters[9] == 1) {
      // Blink the cursor position while a letter is pending
      if ((Game.menuCounters[11] < 500) && (Game.charState == 1)) {
        // For the first 500 ms of each cycle the character at the cursor shows as '?'. Example:
        // "AB------" with the cursor at 2 draws "AB?-----". At position 7 only the first seven
        // characters are drawn. The cycle restarts once the counter passes 1000.
        String str = "";
        if (Game.menuCounters[8] < 8) {
          if (Game.menuCounters[8] < 7) {
            str = Game.inputText.substring(0, Game.menuCounters[8]);
            str = str + "?";
            str = str + Game.inputText.substring(Game.menuCounters[8] + 1, Game.inputText.length());
          }
          else if (Game.menuCounters[8] == 7) {
            str = Game.inputText.substring(0, Game.menuCounters[8]);
          }
          else {
            str = Game.inputText;
          }
        }
        Game.mainFont.drawText(Game.screenGraphics, str, 80, 42, 4);
      }
      else {
        Game.mainFont.drawText(Game.screenGraphics, Game.inputText, 80, 42, 4);
      }

      if (Game.menuCounters[11] > 1000) {
        Game.menuCounters[11] = 0;
      }

    }
    else
      Game.mainFont.drawText(Game.screenGraphics, Game.inputText, 80, 42, 4);
  }

  /**
   * For rows 4 to 10, draws a highlighted arrow pair on the row's screen line: even rows at x 127
   * to 168 using rowY[row], odd rows at x 60 to 125 using rowY[row + 1], so rows 5 and 6 share one
   * line. wobbleTable[blinkTimer % 4] shifts the left arrow left and the right arrow right by the
   * same amount.
   */
  private static void drawCursorArrows()
  {
    int i = Game.wobbleTable[(Game.blinkTimer % 4)];

    if (Game.menuCounters[3] >= 4)
    {
      Game.screenGraphics.setColor(4486908);
      if (Game.menuCounters[3] % 2 == 0) {
        Game.screenGraphics.fillRect(127, Game.rowY[Game.menuCounters[3]] - 14, 9, 10);
        Game.screenGraphics.fillRect(159, Game.rowY[Game.menuCounters[3]] - 14, 9, 10);
        ScriptEngine.paintArrow(Game.screenGraphics, 133 - i, Game.rowY[Game.menuCounters[3]] - 9, 9, 3, 4, 15766544);
        ScriptEngine.paintArrow(Game.screenGraphics, 162 + i, Game.rowY[Game.menuCounters[3]] - 9, 9, 1, 4, 15766544); return;
      }
      if (Game.menuCounters[3] % 2 != 1) return;
      Game.screenGraphics.fillRect(60, Game.rowY[(Game.menuCounters[3] + 1)] - 14, 9, 10);
      Game.screenGraphics.fillRect(116, Game.rowY[(Game.menuCounters[3] + 1)] - 14, 9, 10);
      ScriptEngine.paintArrow(Game.screenGraphics, 66 - i, Game.rowY[(Game.menuCounters[3] + 1)] - 9, 9, 3, 4, 15766544);
      ScriptEngine.paintArrow(Game.screenGraphics, 119 + i, Game.rowY[(Game.menuCounters[3] + 1)] - 9, 9, 1, 4, 15766544);
    }
  }

  /**
   * Paints the player with frame menuCounters[15] >> 1 and mirror menuCounters[15] % 2 (7 gives
   * frame 3, mirrored), then stores its x and y back into menuCounters[14] and [13], which the
   * state 11 rebuild restores.
   */
  private static void updateMap()
  {
    ScriptEngine.updateDialogBox();
    Game.player.setFrame(Game.menuCounters[15] >> 1);
    Game.player.mirror = (Game.menuCounters[15] % 2);
    Game.player.paint(Game.screenGraphics);
    Game.menuCounters[14] = Game.player.x;
    Game.menuCounters[13] = Game.player.y;
  }

  /**
   * Turns the grid cell (column menuState[2], row menuState[5]) into a place through
   * moveTable[column + row * 3], wraps it into 0 to 4, steps by direction past places whose
   * itemSlots entry is not 1, and sets the cell from directionTable for the place reached. With
   * direction 0 the skip loop cannot move; callers follow such a call with one using 1.
   */
  private static void moveCursor(int direction)
  {
    if (Game.menuState[2] < 0) {
      Game.menuState[2] = 0;
    }
    Game.menuState[7] = Game.moveTable[(Game.menuState[2] + Game.menuState[5] * 3)];

    if (Game.menuState[7] < 0)
    {
      Game.menuState[7] = 4;
    }
    else if (Game.menuState[7] > 4)
    {
      Game.menuState[7] = 0;
    }

    // Skip locked places, at most six steps
    int i = 0;

    // Six steps of one place each visit all five places, so any open place is found.
    while ((Game.itemSlots[Game.menuState[7]] != 1) && (i < 6))
    {
      i++;
      Game.menuState[7] = (byte)(Game.menuState[7] + direction);
      if (Game.menuState[7] < 0) {
        Game.menuState[7] = 4;
      }
      else if (Game.menuState[7] > 4)
      {
        Game.menuState[7] = 0;
      }

    }

    Game.menuState[5] = Game.directionTable[Game.menuState[7]][0];

    Game.menuState[2] = Game.directionTable[Game.menuState[7]][1];
  }

  /**
   * Full repaint of the editor: frame, title string 17, three boxes, then every row. The last
   * box's return value is stored in buttonRects[0] before drawItemList runs, because drawItemList
   * unpacks it to clear the list area.
   */
  private static void drawScreen() {
    Graphics graphics = Game.screenGraphics;
    ScriptEngine.paintFrame(graphics, false);

    Game.mainFont.setStyle(1);

    Game.mainFont.drawText(graphics, Game.readRawString(Game.buffer, 17), 88, 5, 1);

    ScriptEngine.drawTextBox(Game.screenGraphics, 3, 22, 170, 34, 9);
    ScriptEngine.drawTextBox(Game.screenGraphics, 3, 55, 170, 32, 9);
    Game.buttonRects[0] = ScriptEngine.drawTextBox(Game.screenGraphics, 3, 88, 170, 89, 9);

    drawToggleRow();

    ScriptEngine.paintSelectionBar(false);

    drawNumberRow();

    drawItemList();

    drawTextRow();

    Game.paintOverlay(Game.screenGraphics);
  }
}
