/*
 * Static drawing and timekeeping helpers for a 176x220 MIDP screen, working on static state held
 * in GameCanvas, Sprite and ScriptEngine rather than on instance fields. Draw routines set colors
 * and clips on the Graphics they are given, and each clipped draw ends by restoring the
 * full-screen clip. advanceClock moves a millisecond clock that wraps once per day into the
 * counter GameCanvas.lives, applies hourly gains to flags 34 to 37, and runs map events each time
 * a new five-minute slot starts. syncClock walks that clock toward a saved time in steps.
 * drawMessageList and drawMainMenu paint menus from cached labels and from dirty flags.
 */
import javax.microedition.lcdui.Graphics;

public final class GameRenderer {

	public static void clearScreen(Graphics g) {
		g.setColor(0);
		// 176x220 is the whole drawing area, and the same rectangle restores the clip after
		// clipped draws below.
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Draws four lines that shrink from 7 px to 1 px while moving one pixel per line, giving a
	 * small triangle. The tip points up for 0, right for 1, down for 2 and left for 3; any other
	 * direction only sets the color.
	 */
	public static void drawDirectionArrow(Graphics g, int x, int y, int size, int color, int direction) {
		int i = 3;
		g.setColor(color);
		switch (direction) {
			case 0 :
				for (; i >= 0; i--) {
					g.drawLine(x - i, y, x + i, y);
					y--;
				}
				break;

			case 1 :
				for (; i >= 0; i--) {
					g.drawLine(x, y - i, x, y + i);
					x++;
				}
				break;

			case 2 :
				for (; i >= 0; i--) {
					g.drawLine(x - i, y, x + i, y);
					y++;
				}
				break;

			case 3 :
				for (; i >= 0; i--) {
					g.drawLine(x, y - i, x, y + i);
					x--;
				}
				break;
		}
	}

	/**
	 * Stacks a dark drop shadow, a border, a shadow fill and a light outline, then draws an inner
	 * bar whose look depends on pressed.
	 */
	public static void drawSlotButton(Graphics g, int x, int y, int width, int height, int borderColor, int borderLightColor, int shadowColor, int highlightColor, boolean pressed) {
		g.setColor(0);
		g.fillRoundRect(48, y + 4, width - 2, 22, 10, 10);
		g.setColor(borderColor);
		g.fillRoundRect(45, y + 1, width - 2, 22, 10, 10);
		g.setColor(shadowColor);
		g.fillRoundRect(47, y + 3, width - 6, 18, 8, 8);
		g.setColor(borderLightColor);
		g.drawRoundRect(47, y + 3, width - 6, 18, 8, 8);

		if (pressed) {
			g.setColor(5008116);
			g.fillRoundRect(50, y + 6, width - 11, 13, 4, 4);

			g.setColor(borderLightColor);
			g.drawRoundRect(50, y + 6, width - 11, 13, 4, 4);

			// The clip holds the two offset lighter layers inside the inner bar, so they read as a
			// sheen rather than spilling past it.
			GameCanvas.setClip(g, 50, y + 6, width - 12, 12);

			g.setColor(6060788);
			g.fillRoundRect(50 + 4, y + 6 + 4, width - 11, 13, 4, 4);
			g.setColor(9742068);
			g.fillRoundRect(50 + 4 + 4, y + 6 + 4 + 4, width - 11, 13, 4, 4);

			GameCanvas.setClip(g, 0, 0, 176, 220);
		} else {
			// The fill color is still borderLightColor, the last color set above.
			g.fillRoundRect(50, y + 6, width - 11, 13, 4, 4);
			GameCanvas.setClip(g, 50, y + 6, width - 13, 11);

			g.setColor(highlightColor);
			g.fillRoundRect(50 + 10, y + 6 + 3, width - 12, 12, 4, 4);
			GameCanvas.setClip(g, 0, 0, 176, 220);
		}
	}

	/**
	 * millis may be negative. Each call wraps at most one day forward or backward, and moves lives
	 * as the day count.
	 */
	public static void advanceClock(int millis) {
		GameCanvas.elapsedMillis += millis;

		// one in-game day in milliseconds
		if (GameCanvas.elapsedMillis > 24 * 60 * 60 * 1000) {
			GameCanvas.elapsedMillis -= 24 * 60 * 60 * 1000;
			GameCanvas.lives++;

			// On day rollover, state 2 of flag 2051 drops back to 1 and state 4 drops back to 3.
			if (GameCanvas.flags[2051] == 2) {
				GameCanvas.flags[2051] = 1;
			}
			if (GameCanvas.flags[2051] == 4) {
				GameCanvas.flags[2051] = 3;
			}
		}

		if (GameCanvas.elapsedMillis < 0) {
			GameCanvas.elapsedMillis += 24 * 60 * 60 * 1000;
			GameCanvas.lives--;
		}

		// Hourly gains apply only while flag 2160 is positive and menu counter 0 is not 9.
		if ((GameCanvas.flags[2160] > 0) && GameCanvas.menuCounters[0] != 9) {
			int points = 0;
			int val = 0;

			// Scores when the minute within the hour is 0. hourMarker blocks a second score until
			// the minute moves past 0.
			if (((GameCanvas.elapsedMillis % 3600000) / 60000 == 0) && (GameCanvas.hourMarker == 0)) {
				points++;
				GameCanvas.hourMarker = 1;
			} else if ((GameCanvas.hourMarker == 1) && (((GameCanvas.elapsedMillis % 3600000) / 60000) >= 1)) {
				GameCanvas.hourMarker = 0;
			}

			// Minute of the previous time plus the minutes in this step. A sum above 60 means an
			// hour boundary was crossed, for example 55 + 11 = 66.
			val += ((GameCanvas.elapsedMillis - millis) % 3600000) / 60000 + (millis % 3600000) / 60000;

			if (val > 60) {
				points++;
			}
			if (points > 0) {
				if (points > 5) {
					points = 5;
				}
				// Flags 34 to 37 each gain 2 per point. Flag 35 gets an extra point when flag 34
				// is already at least 70, and flag 36 does when flag 37 is. Both checks are made
				// before any flag is updated.
				int gain34 = 2 * points;
				int gain35 = 2 * points;
				int gain36 = 2 * points;
				int gain37 = 2 * points;

				if (GameCanvas.flags[37] >= 70) {
					gain36 += points;
				}
				if (GameCanvas.flags[34] >= 70) {
					gain35 += points;
				}

				GameCanvas.flags[35] += gain35;
				GameCanvas.flags[34] += gain34;
				GameCanvas.flags[36] += gain36;
				GameCanvas.flags[37] += gain37;

				// Clamps each value to 0..100 and mirrors it into menu counters 18 to 21.
				for (int a = 0; a < 4; a++) {
					if (GameCanvas.flags[a + 34] > 100) {
						GameCanvas.flags[a + 34] = 100;
					} else if (GameCanvas.flags[a + 34] < 0) {
						GameCanvas.flags[a + 34] = 0;
					}

					GameCanvas.menuCounters[a + 18] = GameCanvas.flags[a + 34];
				}

				GameCanvas.selectedLabel = "";

				// Later indices overwrite earlier ones, so the label comes from the highest flag
				// at or above 70. It stays empty when none qualifies.
				for (int p = 0; p < 4; p++) {
					if (GameCanvas.flags[p + 34] >= 70) {
						GameCanvas.selectedLabel = GameCanvas.readStringFromTable( GameCanvas.volumeData, p);
					}
				}

				GameCanvas.pendingGains[0] = 0;
				GameCanvas.pendingGains[1] = 0;
				GameCanvas.pendingGains[2] = 0;
				GameCanvas.pendingGains[3] = 0;
			}
		}

		// Five-minute slot index: for example 610000 ms gives slot 2. Map events run once each
		// time the slot changes.
		int slot = GameCanvas.elapsedMillis / 300000;
		
		if (GameCanvas.menuCounters[31] != slot) {
			GameCanvas.menuCounters[31] = slot;
			ScriptEngine.runMapEvents(0);
		}
	}

	static void refreshItems() {
		Sprite.spriteSheet.setFrame(23, -1, -1);
		// Releases the script objects from pageStart through pageStart+pageCount-1 before
		// switching to scene 3.
		for (int i = 0; i<GameCanvas.pageCount; i++) {
			ScriptEngine.releaseScriptObject(GameCanvas.pageStart+i);
		}
		ScriptEngine.changeScene(3);
	}

	/**
	 * Drops cached texts, the overlay and card selection. Scene 0 reloads unless skipSceneLoad is
	 * set, and that load happens before unused images are freed.
	 */
	public static void resetGameState() {
		Sprite.cacheValid = false;
		GameCanvas.dialogText = null;
		GameCanvas.choiceText = null;
		GameCanvas.pendingText = null;
		GameCanvas.overlayOpen = false;
		if (GameCanvas.skipSceneLoad == false) {
			ScriptEngine.loadScene(0, GameCanvas.sceneData);
		}
		releaseUnusedImages();
		GameCanvas.sceneRecords = null;
		GameCanvas.overlayData = null;
		GameCanvas.selectedCard = 0;
		GameCanvas.cardScroll = 0;
	}

	public static void releaseUnusedImages() {
		// Only cache slots 30 to 109 are considered. A slot is kept if it is marked in use or is
		// any of the five active images.
		for (int i = 30; i < 110; i++) {
			if (GameCanvas.imageInUse[i] == false && GameCanvas.activeImages[0] != i && GameCanvas.activeImages[1] != i && GameCanvas.activeImages[2] != i && GameCanvas.activeImages[3] != i && GameCanvas.activeImages[4] != i && Sprite.cache[i] != null) {
				Sprite.cache[i] = null;
			}
		}
		// Only a hint to the VM to reclaim the dropped images.
		System.gc();
	}

	/**
	 * Positive percent draws five 10 px segments, and negative percent draws its magnitude in a
	 * second style. Bit 0 of field 15 in the type's 19-entry block of flags selects the alternate
	 * frame pair.
	 */
	public static void drawHealthBar(Graphics g, int x, int y, int percent, int type) {
		int value = percent;
		int direction = 0;
		if (percent < 0) {
			value = -percent;
			direction = 1;
		}

		int filled = 0;

		// Whole 20-point segments. This value is used only in the negative branch, because the
		// positive branch overwrites limit per segment.
		int limit = value / 20;

		// Empty segment frames go first so the fill frames draw over them.
		for (int i = 0; i < 5; i++) {
			if (direction == 0) {
				if ((GameCanvas.flags[150 + type * 19 + 15] & 1) == 1) {
					GameCanvas.iconFont.drawFrame(g, 137, x + i * 10, y, 0, 0, 0);
				} else {
					GameCanvas.iconFont.drawFrame(g, 135, x + i * 10, y, 0, 0, 0);
				}
			} else {
				GameCanvas.iconFont.drawFrame(g, 139, x + i * 10, y, 0, 0, 0);
			}
		}

		for (int i = 0; i < 5; i++) {
			if (direction == 0) {
				boolean full = false;
				
				// Segments cover 0-10, 10-30, 30-50, 50-70 and 70-100. For value 40, segments 0
				// and 1 are full, segment 2 has filled 10 of limit 20 and is clipped to 10*9/20 =
				// 4 px, and segment 3 draws nothing.
				switch (i) {
					case 0:
						limit = 10;
						if (value > 9) {
							full = true;
						} else {
							filled = value;
						}
						break;
					case 1:
						limit = 20;
						if (value > 29) {
							full = true;
						} else {
							filled = value - 10;
							// Values of 17 and 18 in segment 1 both clip to 17*9/20 = 7 px.
							if (filled >= 17 && filled < 19) {
								filled = 17;
							}
						}
						break;
					case 2:
						limit = 20;
						if (value > 49) {
							full = true;
						} else {
							filled = value - 30;
						}
						break;
					case 3:
						limit = 20;
						if (value > 69) {
							full = true;
						} else {
							filled = value - 50;
						}
						break;
					case 4:
						limit = 30;
						if (value == 100) {
							full = true;
						} else {
							filled = value - 70;
						}
						break;
				}

				if (full) {
					if ((GameCanvas.flags[150 + type * 19 + 15] & 1) == 1) {
						GameCanvas.iconFont.drawFrame(g, 136, x + i * 10, y, 0, 0, 0);
					}else{
						GameCanvas.iconFont.drawFrame(g, 134, x + i * 10, y, 0, 0, 0);
					}
				} else {
					if (filled > 0) {
						// partially filled segment: clip to the filled width
						GameCanvas.setClip(g, x + i * 10, y, filled * 9 / limit, 16);
						if ((GameCanvas.flags[150 + type * 19 + 15] & 1) == 1) {
							GameCanvas.iconFont.drawFrame(g, 136, x + i * 10, y, 0, 0, 0);
						} else {
							GameCanvas.iconFont.drawFrame(g, 134, x + i * 10, y, 0, 0, 0);
						}
						GameCanvas.setClip(g, 0, 0, 176, 220);
					}
				}
			} else {
				// For -50, limit is 2, so segments 0 and 1 are full. Segment 2 clips to 10*15/20 =
				// 7 px, and segment 3 clamps to zero width.
				filled = value - i * 20;

				if (i < limit) {
					GameCanvas.iconFont.drawFrame(g, 138, x + i * 10, y, 0, 0, 0);
				} else {
					if (filled < 0) {
						filled = 0;
					}
					GameCanvas.setClip(g, x + i * 10, y, filled * 15 / 20, 16);
					GameCanvas.iconFont.drawFrame(g, 138, x + i * 10, y, 0, 0, 0);
					GameCanvas.setClip(g, 0, 0, 176, 220);
				}

			}
		}
	}

	static void drawGradient(Graphics g, int endColor, int startColor, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		for (int i = 0; i < height; i++) {
			// Scales the row position to 0..16, so the inset narrows from 16 px at the top toward
			// 0 at the bottom. For height 32 and row 16: 50 becomes 800/100 = 8, giving an inset
			// of 8.
			int percent = i * 100 / height;
			percent = (percent << 4) / 100;
			int inset = 16 - percent;
			g.setColor(ScriptEngine.blendColor(startColor, endColor, i, height));
			g.drawLine(x + inset, y + i, ((x + width) - inset), (y + i));
		}

		g.setColor(startColor);
		// Rounds off the bottom with a 32 px high cap in startColor that starts 16 px above the
		// last row.
		g.fillRoundRect(x, y + height - 16, width, 32, width, 32);
	}

	public static void drawMessageList(Graphics g) {
		// Labels are re-read only when the page index changes. Slot 0 holds the title, and slot
		// i+1 holds row i.
		if (GameCanvas.lastPageIndex != GameCanvas.menuCounters[12]) {
			GameCanvas.itemLabels[0] = GameCanvas.readStringFromTable( GameCanvas.stringTable, GameCanvas.menuCounters[12]);
			for (int i = 0; i < GameCanvas.menuRows.length; i++) {
				GameCanvas.itemLabels[i + 1] = GameCanvas.readStringFromTable( GameCanvas.stringTable, GameCanvas.menuRows[i][0]);
			}
		}

		if (GameCanvas.itemLabels[0] == null) {
			return;
		}

		int lines = 0;
		String title = GameCanvas.itemLabels[0];
		title = GameCanvas.mainFont.truncateText( title, 128);
		// countLines returns breaks, not lines. These steps make lines at least 3: 0 or 1 break
		// gives 3, and 2 breaks also gives 3.
		lines = countLines( title);

		if (lines == 0) {
			lines++;
		}
		if (lines < 2) {
			lines++;
		}
		lines++;

		int y = 110;
		// Vertical centre per menu type. Type 0 grows 25 px per row beyond three, type 2 grows 25
		// px per row beyond one, and other types use 110.
		switch (GameCanvas.menuType) {
			case 0:
				y = 68;
				if (GameCanvas.menuRows.length > 3) {
					y += (GameCanvas.menuRows.length - 3) * 25;
				}
				break;
			case 1:
				y = 27;
				break;
			case 2:
				y = 165;
				if (GameCanvas.menuRows.length > 1) {
					y += (GameCanvas.menuRows.length - 1) * 25;
				}
				break;
		}

		// The panel and header repaint only on a page change, when dirty, or when soundEnabled.
		// Storing lastPageIndex at the end lets later frames skip this part.
		if ((GameCanvas.lastPageIndex != GameCanvas.menuCounters[12] || GameCanvas.dirty) || GameCanvas.soundEnabled) {
			// The accent color is set only for the panel draw and reset to -1 straight after.
			GameCanvas.accentColor = 4224248;
			GameCanvas.drawPanel(g, 4, y - (lines * 15 >> 1), 168, 15 * (lines + 1) + GameCanvas.menuRows.length * 25, null, null, -1, 13, 8);
			
			GameCanvas.accentColor = -1;
			// -2 hides the header contents. -1 shows the player sprite, and an index shows that
			// item's health bar, plus its icon for kind 4.
			if (GameCanvas.selectedItem > -2) {
				GameCanvas.rowTexts[0].length();

				if (GameCanvas.selectedItem != -1) {
					drawHealthBar( g, 113, (y - (lines * 15 >> 1)) - 15 + 18, GameCanvas.menuCounters[30], GameCanvas.items[GameCanvas.selectedItem].stats[12]);
				}

				GameCanvas.mainFont.setFontVariant(0);
				GameCanvas.mainFont.drawText(g, GameCanvas.rowTexts[0], 36, ((y - (lines * 15 >> 1)) - 7) + 13, 36);

				GameCanvas.setClip(g, 0, y - (lines * 15 >> 1) - 10, GameCanvas.panelWidth, 24);
				if (GameCanvas.selectedItem > -1) {
					if (GameCanvas.items[GameCanvas.selectedItem].kind == 4) {
						GameCanvas.items[GameCanvas.selectedItem].drawIcon( g, GameCanvas.iconId, GameCanvas.helpText[GameCanvas.items[GameCanvas.selectedItem].stats[12] * 201 + 1], 19, ((y - (lines * 15 >> 1)) - 7) + 40);
					}
				} else if (GameCanvas.selectedItem ==-1){
					Sprite.spriteSheet.drawSprite(g, GameCanvas.playerFrame, GameCanvas.flags[0], 19, ((y - (lines * 15 >> 1)) - 7) + 40);
				}

				if (GameCanvas.showItemIcon){
					GameCanvas.setClip(g, 0, GameCanvas.frameDelay, GameCanvas.panelWidth, GameCanvas.panelHeight);
				}
			}

			GameCanvas.mainFont.setFontVariant(1);
			GameCanvas.mainFont.drawTextCentered( g, title, 24, y - (lines * 15 >> 1) + 7 + 14 + 3, 20);
			GameCanvas.lastPageIndex = GameCanvas.menuCounters[12];
		}

		// Rows start 37 px below the centre and are spaced 25 px apart.
		y += 21;
		y += 16;
		for (int i = 0; i < GameCanvas.menuRows.length; i++) {
			lines = GameCanvas.mainFont.wrappedLineCount( GameCanvas.itemLabels[i + 1], 130);
			GameCanvas.mainFont.setFontVariant(1);
			
			if (i == GameCanvas.menuCounters[13]) {
				// selected row: scroll multi-line text
				if (lines > 1) {
					// For a selected row that wraps, the offset grows every other blink tick and
					// wraps to minus two thirds of lines*8. For 3 lines, past 24 it restarts at
					// -16.
					int scrollHeight = lines << 3;

					if ((GameCanvas.blinkTimer % 2) == 0) {
						GameCanvas.scrollOffset++;
						if (GameCanvas.scrollOffset > scrollHeight) {
							GameCanvas.scrollOffset = (-(scrollHeight) << 1)/3;
						}
					}
				} else {
					GameCanvas.scrollOffset = 0;
				}

				GameCanvas.mainFont.setFontVariant(0);

				GameCanvas.setBgColor(4486908);
				ScriptEngine.drawTextBox( g, 12, y - 2, 152, 24, 8);

				// The 14 px clip shows one line at a time while the text scrolls.
				GameCanvas.setClip(g, 18, y + 8 - 3, 152, 14);
				GameCanvas.mainFont.drawWrappedText( g, GameCanvas.itemLabels[i + 1], 18, (y + 8) - GameCanvas.scrollOffset, 130, 20);
				GameCanvas.setClip(g, 0, 0, 176, 220);
				GameCanvas.clearBgColor();
			} else {
				ScriptEngine.drawTextBox( g, 12, y - 2, 152, 24, 8);

				// Unselected rows draw the wrapped text without scrolling, and "..." marks a row
				// that wraps to more than one line.
				GameCanvas.mainFont.drawWrappedTextRange( g, GameCanvas.itemLabels[i + 1], 18, y + 8, 130, 20, 0, lines);

				if (lines > 1) {
					GameCanvas.mainFont.drawText(g, "...", 148, y + 8, 20);
				}

			}
			y += 25;
		}
	}

	public static void drawSoundIcon(int x, int y) {
		// flags[0] picks palette 1 when it equals 1 and palette 0 otherwise. Frame 1 is always
		// drawn to the screen graphics.
		if (GameCanvas.flags[0] == 1) {
			GameCanvas.iconSprite.setPaletteIndex(1);
			GameCanvas.iconSprite.drawFrame( GameCanvas.screenGraphics, 1, x, y, 0, 0, 0);
		} else {
			GameCanvas.iconSprite.setPaletteIndex(0);
			GameCanvas.iconSprite.drawFrame( GameCanvas.screenGraphics, 1, x, y, 0, 0, 0);
		}
	}

	public static void drawTabButton(Graphics g, int x, int y, int width, int height, int type) {
		int colorA = GameCanvas.colorA;
		int colorB = GameCanvas.colorB;
		int colorShade = GameCanvas.colorShade;
		int colorC = GameCanvas.colorC;

		// Type 0, 1 and 2 pick a color set, and type 2 uses the border color as its fourth color.
		// Other types keep the default set.
		switch(type) {
			case 0:
				colorA = GameCanvas.altColorA;
				colorB = GameCanvas.altColorB;
				colorShade = GameCanvas.altColorShade;
				colorC = GameCanvas.altColorC;
				break;
			case 1:
				colorA = GameCanvas.hiColorA;
				colorB = GameCanvas.hiColorB;
				colorShade = GameCanvas.hiColorShade;
				colorC = GameCanvas.hiColorC;
				break;
			case 2:
				colorA = GameCanvas.lowColorA;
				colorB = GameCanvas.lowColorB;
				colorShade = GameCanvas.lowColorShade;
				colorC = GameCanvas.borderColor;
				break;
		}

		if(GameCanvas.flags2[8]){
			// Triangle pulse over a 10-tick cycle: 0,1,2,3,4 then 5,4,3,2,1. For example, tick 7
			// gives 3.
			int pulse = GameCanvas.blinkTimer % 10;
			if(pulse > 4) {
				pulse = 10 - pulse;
			}
			g.setColor(ScriptEngine.blendColor(colorA, colorShade, pulse, 5));
		}else{
			g.setColor(colorA);
		}
		g.fillRect(x, y, width, height);

		if(GameCanvas.flags2[8] == true){
			int pulse = GameCanvas.blinkTimer % 10;
			if(pulse > 4) {
				pulse = 10 - pulse;
			}
			g.setColor(ScriptEngine.blendColor(colorB, colorA, pulse, 5));
		}else{
			g.setColor(colorB);
		}
		
		// A second fill covers the lower half, inset 2 px from the left.
		g.fillRect(x + 2, y + (height >> 1), width - 2, height >> 1);

		g.setColor(colorShade);
		g.drawLine(x + 2, y + 1, x + width - 2, y + 1);

		g.setColor(GameCanvas.borderColor);
		g.drawRect(x, y, width, height);

		// Types below 2 get an inner bottom line, and the rest get a drop shadow under the tab.
		if (type < 2) {
			g.setColor(colorC);
			g.drawLine(x + 1, y + height - 1, (x + width) - 2, y + height - 1);
		} else {
			g.setColor(GameCanvas.shadowColor);
			g.fillRect(x + 4, y + height + 1, width - 2, 2);
		}

		g.setColor(GameCanvas.shadowColor);
		g.fillRect(x + width + 1, y, 2, height + 2);

	}

	static int countLines(String line) {
		int value = 0;
		int len = line.length();
		int i = 0;
		while (i < len) {
			// Counts '|', a real newline, and a backslash followed by n or N. The i != len-1 test
			// keeps charAt(i+1) in range. For example "a|b" returns 1.
			if ((line.charAt(i) == '|') ||(i != len-1 && (line.charAt(i) == '\\' && (line.charAt(i+1) == 'n' || line.charAt(i+1) == 'N'))) ||(line.charAt(i) == '\n')) {
				value++;
			}
			i++;
		}
		return value;
	}
	
	/**
	 * Marks the first entry after pendingIndex whose state is 1 as state 2 and makes it current.
	 * If none is found, nothing changes.
	 */
	public static void markNextPending() {
		if (GameCanvas.pendingIndex+1 >= GameCanvas.pendingCount) {
			return;
		}
		for (int i = GameCanvas.pendingIndex+1; i < GameCanvas.pendingCount; i++) {
			if (GameCanvas.pendingState[i] == 1) {
				GameCanvas.pendingState[i] = 2;
				GameCanvas.pendingIndex = i;
				return;
			}
		}
	}
	
	public static void syncClock() {
		// move the clock forward toward the saved time in steps, then snap to it; a saved time
		// behind the clock is snapped to at once
		int time = GameCanvas.savedMillis+(GameCanvas.savedDays*(1000*60*60*24)) - (GameCanvas.elapsedMillis+(GameCanvas.lives*(1000*60*60*24)));
		if (GameCanvas.clockSyncing) {
			// Steps of 11 minutes, then 1 minute, stay under an hour, so the hour-crossing check
			// in advanceClock sees each hour passed. Map events also run for each five-minute slot
			// reached.
			if (time > 660000) {
				advanceClock(660000);
			} else if (time > 60000) {
				advanceClock(60000);
			} else {
				GameCanvas.elapsedMillis = GameCanvas.savedMillis;
				GameCanvas.lives = GameCanvas.savedDays;
				GameCanvas.clockSyncing = false;
			}
		}
	}
	
	public static void drawMainMenu(Graphics graphics) {
		// A fresh five-entry array replaces cardSlots on every call. Only entries 2 and 3 are set
		// from flags, and both are read for the color swatches.
		int slots[] = new int[5];
		GameCanvas.cardSlots = slots;
		
		slots[2] = GameCanvas.flags[5];
		slots[3] = GameCanvas.flags[7];
		GameCanvas.overlayOpen = true;
		
		if (GameCanvas.dirty == true) {
			ScriptEngine.paintFrame(graphics, false);
			GameCanvas.mainFont.setFontVariant(1);
			GameCanvas.mainFont.drawText(graphics, GameCanvas.readStringFromTable( GameCanvas.iconData, 22), 86, 5, 1);
		}	

		// The boxes are drawn only when dirty, whatever selectedCard is.
		if ((GameCanvas.selectedCard == 0) || ((GameCanvas.dirty == true))) {
			if ((GameCanvas.dirty == true)) {
				ScriptEngine.drawTextBox( graphics, 3, 55, 170, 22, 9);
				ScriptEngine.drawTextBox( graphics, 3, 80, 170, 75, 9);
			}
		}

		ScriptEngine.paintSelectionBar(true);

		GameCanvas.mainFont.setFontVariant(1);
		// Arrow offset cycles through eight frames of arrowFrames, so the arrows sway.
		int arrowOffset = GameCanvas.arrowFrames[GameCanvas.blinkTimer % 8];
		
		String labels[] = {
				GameCanvas.readStringFromTable(GameCanvas.buffer, 162),
				GameCanvas.readStringFromTable(GameCanvas.buffer, 131)
		};
		
		for (int i = 0; i < 2; i++) {
			graphics.setColor(4486908);
			// selectedCard 1 or 2 highlights row 0 or 1. A value of 0 highlights nothing.
			if (GameCanvas.selectedCard > 0 && GameCanvas.selectedCard - 1 == i) {
				graphics.fillRect(6, 112+(i*18), 164, 16);
				ScriptEngine.paintArrow( graphics, 128 - arrowOffset, 112 + (i * 18) + 8, 9, 3, 4, 0xf09410);
				ScriptEngine.paintArrow( graphics, 159 + arrowOffset, 112 + (i * 18) + 8, 9, 1, 4, 0xf09410);
			}

			// The mask keeps only the 24-bit RGB part of the palette entry.
			GameCanvas.fillColorRect(graphics, 133, 115 + (i * 18), 20, 11, GameCanvas.paletteB[GameCanvas.cardSlots[i+2]][1] & 0xffffff);
			GameCanvas.mainFont.drawText(graphics, labels[i], 10, 112 + (i * 18) + 8, 6);
		}
		ScriptEngine.paintSidePanel();
		Sprite.spriteSheet.drawSprite( graphics, GameCanvas.cardFrame, GameCanvas.flags[0], 92, 140);
		GameCanvas.resetClip(graphics);
		
	}

}
