import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class BitmapFont {
    // Text layout helpers
    static int clipStart = -1;
    static int clipEnd = -1;
    static int[] lineBreaks = new int[50];
    static int maxWidth;
    private static int textHeight;
    private static boolean boldActive = false;

    public static byte[] charMap;
    private int leading = 5;
    private int charSpacing = 1;
    private static int[] workBuffer = new int[5120];

    // Metadata
    private int formatFlags;
    private int glyphCount;
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    private byte[] glyphWidth;
    byte[] glyphHeight;
    private byte[] groupSizeBytes;
    private short[] groupSizes;
    private short[] charIndex;
    private byte[] anchorData;
    private byte[] anchorExtra;
    private int entryCount;
    private byte[] entryTable;
    private byte[] frameIdBytes;
    private short[] frameIds;
    public short[] frameStarts;
    private int frameRecordCount;
    public byte[] frameRecords;

    // Pixel data
    public int frameCount;
    private short[][] palettes;
    private short[][] activePalettes;
    private int currentPalette;
    private boolean transparent;
    private short pixelFormat;
    private byte[] pixelData;
    private short[] pixelOffsets;
    public short[][][] cachedFrames;
    private static boolean rendering = false;
    public boolean cacheDisabled = false;

    final int measureWidth(String text) {
        maxWidth = 0;
        textHeight = glyphHeight[0] & 255;
        int width = 0;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();

        for (int idx = start; idx < end; idx++) {
            int ch;
            if ((ch = text.charAt(idx)) == 32) {
                width += charSpacing + (glyphWidth[0] & 255) + entryTable[1];
            } else {
                if (ch == 92 && idx + 1 < end) {
                    idx++;
                    if ((ch = text.charAt(idx)) == 110 || ch == 78) {
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                        width = 0;
                        if (idx + 1 < end) {
                            textHeight += leading + (glyphHeight[0] & 255);
                        }
                        continue;
                    }
                    if (ch == 112 || ch == 80) {
                        idx++;
                        continue;
                    }
                    if (ch == 98 || ch == 66) {
                        continue;
                    }
                } else if (ch > 32) {
                    if (ch == 8230) {
                        ch = 59;
                    } else if (ch >= charMap.length) {
                        ch = 10;
                    } else {
                        ch = charMap[ch] & 255;
                    }
                }
                int entry = charIndex[ch] << 2;
                width += charSpacing + entryTable[entry + 1] + glyphWidth[entryTable[entry]];
            }
        }

        if (width > maxWidth) {
            maxWidth = width;
        }
        if (maxWidth > 0) {
            maxWidth -= entryTable[1];
        }
        return maxWidth;
    }

    final void drawText(Graphics graphics, String text, int x, int y, int flags) {
        if ((flags & 0x2B) != 0) {
            measureWidth(text);
            if ((flags & 0x08) != 0) {
                x -= maxWidth;
            } else if ((flags & 0x01) != 0) {
                x -= maxWidth >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= textHeight;
            } else if ((flags & 0x02) != 0) {
                y -= textHeight >> 1;
            }
        }

        int penX = x;
        int penY = y;
        int savedPalette = currentPalette;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();

        for (int idx = start; idx < end; idx++) {
            int ch;
            if ((ch = text.charAt(idx)) == 32) {
                penX += charSpacing + (glyphWidth[0] & 255) + entryTable[1];
            } else {
                if (ch == 92) {
                    idx++;
                    if ((ch = text.charAt(idx)) == 110 || ch == 78) {
                        penX = x;
                        penY += leading + (glyphHeight[0] & 255);
                        continue;
                    }
                    if (ch == 112 || ch == 80) {
                        idx++;
                        currentPalette = text.charAt(idx) - 48;
                        continue;
                    }
                    if (ch == 98 || ch == 66) {
                        if (boldActive) {
                            boldActive = false;
                            continue;
                        }
                        boldActive = true;
                        continue;
                    }
                } else if (ch > 32) {
                    if (ch == 8230) {
                        ch = 59;
                    } else if (ch == 8217) {
                        ch = 7;
                    } else if (ch >= charMap.length) {
                        ch = 10;
                    } else {
                        ch = charMap[ch] & 255;
                    }
                }
                drawComposite(graphics, ch, penX, penY, 0, 0, 0);
                int entry = charIndex[ch] << 2;
                penX += charSpacing + entryTable[entry + 1] + glyphWidth[entryTable[entry]];
            }
        }
        currentPalette = savedPalette;
        clipStart = -1;
        clipEnd = -1;
    }

    final int wrapLines(String text, int limit) {
        int width = 0;
        int widthAtBreak = 0;
        int breakCount = 0;
        int length = text.length();
        lineBreaks[0] = -1;

        for (int idx = 0; idx < length; idx++) {
            int ch;
            if ((ch = text.charAt(idx)) == 32) {
                int nextChar = -999;
                if (idx + 1 < length) {
                    nextChar = text.charAt(idx + 1);
                }
                if (nextChar == 46 || nextChar == 44 || nextChar == 33 || nextChar == 63 || nextChar == 59 || nextChar == 58) {
                    nextChar = -999;
                }
                if (nextChar != -999) {
                    widthAtBreak = width;
                    lineBreaks[breakCount] = idx;
                }
                width += charSpacing + (glyphWidth[0] & 255) + entryTable[1];
            } else {
                if (ch == 92) {
                    idx++;
                    if ((ch = text.charAt(idx)) == 110 || ch == 78) {
                        width = 0;
                        widthAtBreak = 0;
                        lineBreaks[breakCount++] = idx + 1;
                        lineBreaks[breakCount] = -1;
                        continue;
                    }
                    if (ch == 112 || ch == 80) {
                        idx++;
                        continue;
                    }
                    if (ch == 98 || ch == 66) {
                        continue;
                    }
                } else if (ch > 32) {
                    if (ch == 8230) {
                        ch = 59;
                    } else if (ch >= charMap.length) {
                        ch = 10;
                    } else {
                        ch = charMap[ch] & 255;
                    }
                }
                int entry = charIndex[ch] << 2;
                if ((width += charSpacing + entryTable[entry + 1] + glyphWidth[entryTable[entry]]) > limit && lineBreaks[breakCount] >= 0) {
                    width = width - widthAtBreak - charSpacing;
                    widthAtBreak = 0;
                    breakCount++;
                    lineBreaks[breakCount] = -1;
                }
            }
        }
        lineBreaks[breakCount++] = length;
        return breakCount;
    }

    final boolean drawLineAt(Graphics graphics, String text, int x, int y, int width, int flags, int line, int lines) {
        boolean result = true;
        int lineHeight = leading + (glyphHeight[0] & 255);

        if ((flags & 0x20) != 0) {
            y -= lineHeight * (lines - 1);
        } else if ((flags & 0x02) != 0) {
            y -= lineHeight * (lines - 1) >> 1;
        } else if ((flags & 0x01) != 0) {
            x += width >> 1;
        }

        clipStart = line > 0 ? lineBreaks[line - 1] : 0;
        clipEnd = lineBreaks[line];
        drawText(graphics, text, x, y, flags);

        if (y + line * lineHeight > -10) {
            result = false;
        }
        clipStart = -1;
        clipEnd = -1;
        return result;
    }

    final void drawWrappedText(Graphics graphics, String text, int x, int y, int wrapWidth, int flags) {
        int lines = wrapLines(text, wrapWidth);
        int lineHeight = leading + (glyphHeight[0] & 255);
        for (int line = 0; line < lines; line++) {
            drawLineAt(graphics, text, x, y + line * lineHeight, wrapWidth, flags, line, lines);
        }
    }

    final boolean drawMultiline(Graphics graphics, String text, int x, int y, int flags) {
        boolean result = true;
        int count = 0;
        int length = text.length();
        int[] breaks = new int[100];

        for (int idx = 0; idx < length; idx++) {
            if (text.charAt(idx) == '|') {
                breaks[count++] = idx;
            }
        }
        breaks[count++] = length;

        int lineHeight = leading + (glyphHeight[0] & 255);
        if ((flags & 0x20) != 0) {
            y -= lineHeight * (count - 1);
        } else if ((flags & 0x02) != 0) {
            y -= lineHeight * (count - 1) >> 1;
        }

        for (int line = 0; line < count; line++) {
            clipStart = line > 0 ? breaks[line - 1] + 1 : 0;
            clipEnd = breaks[line];
            drawText(graphics, text, x, y + line * lineHeight, flags);
            if (y + line * lineHeight > -10) {
                result = false;
            }
        }
        clipStart = -1;
        clipEnd = -1;
        return result;
    }

    /**
     * Expands escape sequences (\M, \F, \X, \R.., \L.., \T, \V, \E, \I, \D, \O)
     * based on current game state.
     */
    static String expandTokens(String text) {
        String slot1 = "";
        String slot2 = "";
        int index;
        String value;

        if (GameConfig.gameState[86] != 127 && GameConfig.gameState[86] > 0) {
            if ((index = GameConfig.recordData[GameConfig.gameState[86] * 201]) < 0) {
                index += 256;
            }
            slot1 = GameConfig.lookupText(GameConfig.mainTexts, index);
        }

        if (GameConfig.gameState[87] != 127 && GameConfig.gameState[87] != 0 && GameConfig.gameState[87] != 5 && GameConfig.gameState[87] != 6) {
            if ((index = GameConfig.recordData[GameConfig.gameState[87] * 201]) < 0) {
                index += 256;
            }
            slot2 = GameConfig.lookupText(GameConfig.mainTexts, index);
        } else if (GameConfig.gameState[88] != 127 && GameConfig.gameState[88] != 0) {
            if ((index = GameConfig.recordData[GameConfig.gameState[88] * 201]) < 0) {
                index += 256;
            }
            slot2 = GameConfig.lookupText(GameConfig.mainTexts, index);
        }

        try {
            int length;
            if ((length = text.length()) == 0) {
                return "";
            }
            char[] chars = new char[length + 256];
            int outLen = 0;
            int flagOne = -1;
            int flagTwo = -1;
            int flagThree = -1;
            byte slotVal1 = -1;
            byte slotVal2 = -1;

            try {
                if (GameConfig.gameState[86] != 127 && GameConfig.gameState[86] != 0) {
                    slotVal1 = GameConfig.recordData[GameConfig.gameState[86] * 201 + 1];
                }
                if (GameConfig.gameState[87] != 127 && GameConfig.gameState[87] != 0) {
                    slotVal2 = GameConfig.recordData[GameConfig.gameState[87] * 201 + 1];
                } else if (GameConfig.gameState[88] != 127 && GameConfig.gameState[88] != 0) {
                    slotVal2 = GameConfig.recordData[GameConfig.gameState[88] * 201 + 1];
                }
            } catch (Exception ignored) { }

            byte currentMode = GameConfig.gameState[0];

            for (int idx = 0; idx < length; idx++) {
                char[] piece = null;
                int pos = 0 + idx;
                if (text.charAt(pos) == '\\') {
                    pos++;
                    idx++;
                    if (text.charAt(pos) == 'M') {
                        flagOne = flagOne >= 0 ? -1 : 0;
                        continue;
                    }
                    if (text.charAt(pos) == 'F') {
                        flagOne = flagOne >= 0 ? -1 : 1;
                        continue;
                    }
                    if (text.charAt(pos) == 'X') {
                        piece = new char[(value = GameConfig.getTextForX()).length()];
                        value.getChars(0, piece.length, piece, 0);
                    } else if (text.charAt(pos) == 'R') {
                        idx++;
                        pos++;
                        if (text.charAt(pos) == 'M') {
                            flagTwo = flagTwo >= 0 ? -1 : 0;
                            continue;
                        }
                        if (text.charAt(pos) == 'F') {
                            flagTwo = flagTwo >= 0 ? -1 : 1;
                            continue;
                        }
                        if (text.charAt(pos) == 'N') {
                            if (slot1 != "") {
                                piece = slot1.toCharArray();
                            } else {
                                (piece = new char[1])[0] = '\u0000';
                            }
                        }
                    } else if (text.charAt(pos) == 'L') {
                        idx++;
                        pos++;
                        if (text.charAt(pos) == 'M') {
                            flagThree = flagThree >= 0 ? -1 : 0;
                            continue;
                        }
                        if (text.charAt(pos) == 'F') {
                            flagThree = flagThree >= 0 ? -1 : 1;
                            continue;
                        }
                        if (text.charAt(pos) == 'N') {
                            if (slot2 != "") {
                                piece = slot2.toCharArray();
                            } else {
                                (piece = new char[1])[0] = '\u0000';
                            }
                        }
                    } else if (text.charAt(pos) == 'T') {
                        piece = new char[(value = GameConfig.getTextForT()).length()];
                        for (int code = 0; code < value.length(); code++) {
                            piece[code] = value.charAt(code);
                        }
                    } else if (text.charAt(pos) == 'V') {
                        if ((value = ((MIDlet) GloftPANI.instance).getAppProperty("MIDlet-Version")) != null) {
                            piece = new char[value.length()];
                            for (int code = 0; code < value.length(); code++) {
                                piece[code] = value.charAt(code);
                            }
                        }
                    } else if (text.charAt(pos) == 'E') {
                        int code = GameConfig.gameState[2208];
                        if (GameConfig.gameState[0] == 0) {
                            switch (code) {
                                case 1:
                                    code = 166;
                                    break;
                                case 2:
                                    code = 168;
                                    break;
                            }
                        } else if (GameConfig.gameState[0] == 1) {
                            switch (code) {
                                case 1:
                                    code = 59;
                                    break;
                                case 2:
                                    code = 61;
                                    break;
                            }
                        }
                        piece = new char[(value = GameConfig.getText(GameConfig.mainTexts, code)).length()];
                        for (int k = 0; k < value.length(); k++) {
                            piece[k] = value.charAt(k);
                        }
                    } else if (text.charAt(pos) == 'I') {
                        if ((index = GameConfig.recordData[GameFonts.currentActor.attributes[12] * 201]) < 0) {
                            index += 256;
                        }
                        piece = new char[(value = GameConfig.getText(GameConfig.mainTexts, index)).length()];
                        for (int k = 0; k < value.length(); k++) {
                            piece[k] = value.charAt(k);
                        }
                    } else if (text.charAt(pos) == 'D') {
                        if ((index = GameConfig.recordData[GameConfig.gameState[66] * 201]) < 0) {
                            index += 256;
                        }
                        piece = new char[(value = GameConfig.getText(GameConfig.mainTexts, index)).length()];
                        for (int k = 0; k < value.length(); k++) {
                            piece[k] = value.charAt(k);
                        }
                    } else if (text.charAt(pos) == 'O') {
                        piece = new char[(value = GameConfig.getText(GameConfig.extraTexts, 7)).length()];
                        for (int code = 0; code < value.length(); code++) {
                            piece[code] = value.charAt(code);
                        }
                    } else {
                        idx--;
                        pos--;
                        (piece = new char[1])[0] = text.charAt(pos);
                    }
                } else {
                    if (flagOne >= 0 && flagOne != currentMode || flagTwo >= 0 && flagTwo != slotVal1 || flagThree >= 0 && flagThree != slotVal2) {
                        continue;
                    }
                    chars[outLen++] = text.charAt(pos);
                }
                if (piece != null) {
                    System.arraycopy(piece, 0, chars, outLen, piece.length);
                    outLen += piece.length;
                }
            }
            return new String(chars, 0, outLen);
        } catch (Exception ex) {
            return null;
        }
    }

    final String insertLineBreaks(String text, int limit) {
        int lineStart = 0;
        int pos = 1;
        String result = "";

        while (true) {
            if (text.charAt(pos) == '\n') {
                result = new StringBuffer().append(result).append(text.substring(lineStart, pos - 1)).append("|").toString();
                pos = (lineStart = pos + 1) + 1;
                continue;
            }
            if (text.charAt(pos) == '\\' && text.charAt(pos + 1) == 'N') {
                result = new StringBuffer().append(result).append(text.substring(lineStart, pos - 1)).append("|").toString();
                pos = (lineStart = pos + 2) + 1;
                continue;
            }
            measureWidth(text.substring(lineStart, pos));
            if (maxWidth >= limit) {
                if (text.charAt(pos) == ' ') {
                    pos--;
                }
                for (; pos >= 0 && text.charAt(pos) != ' ' && text.charAt(pos) != '\n' && text.charAt(pos) != ';'; pos--) { }
                result = new StringBuffer().append(result).append(text.substring(lineStart, pos)).append("|").toString();
                pos = (lineStart = pos + 1) + 1;
            } else {
                pos++;
            }
            if (pos >= text.length()) {
                String tail;
                return tail = new StringBuffer().append(result).append(text.substring(lineStart, text.length())).toString();
            }
        }
    }

    public BitmapFont(byte[] data, int offset) {
        parseData(data, 0);
    }

    private void parseData(byte[] data, int pos) {
        try {
            short magic;
            if ((magic = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) != 991) {
                return;
            }
            formatFlags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);

            if ((formatFlags & 1) != 0) {
                glyphCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (glyphCount > 0) {
                    if ((formatFlags & 2) != 0) {
                        glyphOffsetX = new byte[glyphCount];
                        glyphOffsetY = new byte[glyphCount];
                    }
                    glyphWidth = new byte[glyphCount];
                    glyphHeight = new byte[glyphCount];

                    for (int glyph = 0; glyph < glyphCount; glyph++) {
                        if ((data[pos] & 255) == 255) {
                            pos += 7;
                        } else {
                            if ((formatFlags & 2) != 0) {
                                glyphOffsetX[glyph] = data[pos++];
                                glyphOffsetY[glyph] = data[pos++];
                            }
                            glyphWidth[glyph] = data[pos++];
                            glyphHeight[glyph] = data[pos++];
                        }
                    }
                }
            }

            if ((formatFlags & 256) != 0) {
                entryCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (entryCount > 0) {
                    if ((formatFlags & 1024) != 0) {
                        entryTable = new byte[entryCount * 6];
                    } else {
                        entryTable = new byte[entryCount << 2];
                    }
                    System.arraycopy(data, pos, entryTable, 0, entryTable.length);
                    pos += entryTable.length;
                }

                int groupCount;
                if ((groupCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                    if ((formatFlags & 2048) != 0) {
                        groupSizeBytes = new byte[groupCount];
                        charIndex = new short[groupCount];
                        for (int group = 0; group < groupCount; group++) {
                            groupSizeBytes[group] = data[pos++];
                            charIndex[group] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        groupSizes = new short[groupCount];
                        charIndex = new short[groupCount];
                        for (int group = 0; group < groupCount; group++) {
                            groupSizes[group] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            charIndex[group] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    }
                    if ((formatFlags & 4096) == 0) {
                        anchorData = new byte[groupCount << 2];
                        System.arraycopy(data, pos, anchorData, 0, anchorData.length);
                        pos += anchorData.length;
                    }
                    if ((formatFlags & 8192) != 0) {
                        anchorExtra = new byte[groupCount << 2];
                        System.arraycopy(data, pos, anchorExtra, 0, anchorExtra.length);
                        pos += anchorExtra.length;
                    }
                }
            }

            if ((formatFlags & 65536) != 0) {
                frameRecordCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (frameRecordCount > 0) {
                    frameRecords = new byte[frameRecordCount * 5];
                    System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                    pos += frameRecords.length;
                }

                int frameIdCount;
                if ((frameIdCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                    if ((formatFlags & 524288) != 0) {
                        frameIdBytes = new byte[frameIdCount];
                        frameStarts = new short[frameIdCount];
                        for (int index = 0; index < frameIdCount; index++) {
                            frameIdBytes[index] = data[pos++];
                            frameStarts[index] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        frameIds = new short[frameIdCount];
                        frameStarts = new short[frameIdCount];
                        for (int index = 0; index < frameIdCount; index++) {
                            frameIds[index] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            frameStarts[index] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    }
                }
            }

            if (glyphCount <= 0) {
                return;
            }

            short paletteKind = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            frameCount = data[pos++] & 255;
            int entriesPerPalette;
            if ((entriesPerPalette = data[pos++] & 255) == 0) {
                entriesPerPalette = 256;
            }

            palettes = new short[frameCount][];
            for (int palette = 0; palette < frameCount; palette++) {
                palettes[palette] = new short[entriesPerPalette];
                if (paletteKind == -30584) {
                } else if (paletteKind == 17476) {
                    for (int entry = 0; entry < entriesPerPalette; entry++) {
                        int lo;
                        int color;
                        if (((color = (lo = data[pos++] & 255) + ((data[pos++] & 255) << 8)) & 61440) != 61440) {
                            transparent = true;
                        }
                        palettes[palette][entry] = (short) color;
                    }
                }
            }

            pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));

            if (glyphCount > 0) {
                pixelOffsets = new short[glyphCount];
                int total = 0;
                int scan = pos;

                for (int k = 0; k < glyphCount; k++) {
                    int len = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                    pixelOffsets[k] = (short) total;
                    scan += len;
                    total += len;
                }

                pixelData = new byte[total];
                for (int k = 0; k < glyphCount; k++) {
                    int len = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    System.arraycopy(data, pos, pixelData, pixelOffsets[k] & 65535, len);
                    pos += len;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    public final void releasePalettes() {
        palettes = null;
        pixelData = null;
        pixelOffsets = null;
    }

    public final void updatePalette(int index, int[] rgbA, int[] rgbB) {
        if (palettes == null) {
            return;
        }
        if (activePalettes == null) {
            activePalettes = new short[80][];
        }
        activePalettes[index] = new short[palettes[0].length];
        System.arraycopy(palettes[0], 0, activePalettes[index], 0, palettes[0].length);

        for (int slot = 0; slot < 3 && activePalettes[index].length > slot + 5; slot++) {
            if (slot == 0) {
                int value = ((rgbA[2] & 240) >> 4) + ((rgbA[2] & 61440) >> 8) + ((rgbA[2] & 15728640) >> 12) + ((rgbA[2] & 0xF0000000) >> 16);
                activePalettes[index][5] = (short) value;
            }
            if (slot == 1) {
                int value = ((rgbA[0] & 240) >> 4) + ((rgbA[0] & 61440) >> 8) + ((rgbA[0] & 15728640) >> 12) + ((rgbA[0] & 0xF0000000) >> 16);
                activePalettes[index][6] = (short) value;
            }
            if (slot == 2) {
                int value = ((rgbA[1] & 240) >> 4) + ((rgbA[1] & 61440) >> 8) + ((rgbA[1] & 15728640) >> 12) + ((rgbA[1] & 0xF0000000) >> 16);
                activePalettes[index][7] = (short) value;
            }
        }

        for (int slot = 0; slot < 3 && activePalettes[index].length > slot + 2; slot++) {
            if (slot == 0) {
                int value = ((rgbB[slot + 1] & 240) >> 4) + ((rgbB[slot + 1] & 61440) >> 8) + ((rgbB[slot + 1] & 15728640) >> 12) + ((rgbB[slot + 1] & 0xF0000000) >> 16);
                activePalettes[index][slot + 2] = (short) value;
            }
            if (slot == 1) {
                int value = ((rgbB[slot + 1] & 240) >> 4) + ((rgbB[slot + 1] & 61440) >> 8) + ((rgbB[slot + 1] & 15728640) >> 12) + ((rgbB[slot + 1] & 0xF0000000) >> 16);
                activePalettes[index][slot + 2] = (short) value;
            }
            if (slot == 2) {
                int value = ((rgbB[slot - 2] & 240) >> 4) + ((rgbB[slot - 2] & 61440) >> 8) + ((rgbB[slot - 2] & 15728640) >> 12) + ((rgbB[slot - 2] & 0xF0000000) >> 16);
                activePalettes[index][slot + 2] = (short) value;
            }
        }
        GameConfig.customPalette = activePalettes[index];
    }

    private short[] decodeFrame(int glyph, int flags) {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = glyphWidth[glyph] & 255;
        int height = glyphHeight[glyph] & 255;
        short[] out = new short[width * height + 100];
        short[] palette;

        if ((flags & 512) != 0) {
            palette = GameConfig.customPalette;
        } else if (activePalettes != null) {
            palette = activePalettes[currentPalette];
        } else {
            palette = palettes[currentPalette];
        }
        if (palette == null) {
            return null;
        }

        int pos;
        byte[] pixels = pixelData;
        int pixelPos = pixelOffsets[glyph] & 65535;
        int outPos = 0;
        int total = width * height;

        if (pixelFormat == 10225) {
            // run-length encoded: a byte above 127 repeats the next palette index
            while (outPos < total) {
                if ((pos = pixels[pixelPos++] & 255) > 127) {
                    short color = palette[pixels[pixelPos++] & 255];
                    pos -= 128;
                    while (pos-- > 0) {
                        out[outPos++] = color;
                    }
                    continue;
                }
                out[outPos++] = palette[pos];
            }
        } else if (pixelFormat == 5632) {
            if ((flags & 1) != 0) {
                if ((flags & 2) != 0) {
                    while (outPos < total) {
                        out[(height - 1 - outPos / width) * width + (width - 1 - outPos % width)] = palette[pixels[pixelPos] >> 4 & 15];
                        if (++outPos >= total) {
                            break;
                        }
                        out[(height - 1 - outPos / width) * width + (width - 1 - outPos % width)] = palette[pixels[pixelPos] & 15];
                        outPos++;
                        pixelPos++;
                    }
                } else {
                    while (outPos < total) {
                        out[(outPos / width) * width + (width - 1 - outPos % width)] = palette[pixels[pixelPos] >> 4 & 15];
                        outPos++;
                        out[(outPos / width) * width + (width - 1 - outPos % width)] = palette[pixels[pixelPos] & 15];
                        outPos++;
                        pixelPos++;
                    }
                }
            } else if ((flags & 2) != 0) {
                while (outPos < total) {
                    out[(height - 1 - outPos / width) * width + outPos % width] = palette[pixels[pixelPos] >> 4 & 15];
                    if (++outPos >= total) {
                        break;
                    }
                    out[(height - 1 - outPos / width) * width + outPos % width] = palette[pixels[pixelPos] & 15];
                    outPos++;
                    pixelPos++;
                }
            } else {
                while (outPos < total) {
                    out[outPos++] = palette[pixels[pixelPos] >> 4 & 15];
                    out[outPos++] = palette[pixels[pixelPos] & 15];
                    pixelPos++;
                }
            }
        } else if (pixelFormat == 1024) {
            while (outPos < total) {
                out[outPos++] = palette[pixels[pixelPos] >> 6 & 3];
                out[outPos++] = palette[pixels[pixelPos] >> 4 & 3];
                out[outPos++] = palette[pixels[pixelPos] >> 2 & 3];
                out[outPos++] = palette[pixels[pixelPos] & 3];
                pixelPos++;
            }
        } else if (pixelFormat == 512) {
            while (outPos < total) {
                out[outPos++] = palette[pixels[pixelPos] >> 7 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 6 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 5 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 4 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 3 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 2 & 1];
                out[outPos++] = palette[pixels[pixelPos] >> 1 & 1];
                out[outPos++] = palette[pixels[pixelPos] & 1];
                pixelPos++;
            }
        } else if (pixelFormat == 22018) {
            while (outPos < total) {
                out[outPos++] = palette[pixels[pixelPos++] & 255];
            }
        }
        return out;
    }

    public final void cacheFrames(int palette, int unused1, int unused2, int unused3) {
        cacheFrameRange(palette, 0, -1, -1, 0);
    }

    public final void cacheFrameRange(int palette, int first, int last, int source, int unused) {
        if (glyphCount == 0) {
            return;
        }
        if (last == -1) {
            last = glyphCount - 1;
        }
        if (cachedFrames == null) {
            cachedFrames = new short[frameCount][][];
        }
        if (cachedFrames[palette] == null) {
            cachedFrames[palette] = new short[glyphCount][];
        }
        if (workBuffer == null) {
            workBuffer = new int[5120];
        }

        if (source >= 0) {
            for (int k = first; k <= last; k++) {
                cachedFrames[palette][k] = cachedFrames[source][k];
            }
            return;
        }

        int savedPalette = currentPalette;
        currentPalette = palette;

        for (int k = first; k <= last; k++) {
            int width;
            int height;
            short[] pixels;
            if ((width = glyphWidth[k] & 255) > 0 && (height = glyphHeight[k] & 255) > 0) {
                if ((pixels = decodeFrame(k, 0)) != null) {
                    cachedFrames[palette][k] = pixels;
                }
            }
        }
        currentPalette = savedPalette;
    }

    public final int getFrameId(int glyph) {
        if ((formatFlags & 524288) != 0) {
            return frameIdBytes[glyph] & 255;
        }
        return frameIds[glyph] & 65535;
    }

    public final void drawComposite(Graphics graphics, int group, int baseX, int baseY, int flags, int unused1, int unused2) {
        int count;
        if ((formatFlags & 2048) != 0) {
            count = groupSizeBytes[group] & 255;
        } else {
            count = groupSizes[group] & 65535;
        }

        for (int member = 0; member < count; member++) {
            int entryOff;
            int attr;
            if ((formatFlags & 1024) != 0) {
                entryOff = (charIndex[group] + member) * 6;
                attr = entryTable[entryOff + 5] & 255;
            } else {
                entryOff = charIndex[group] + member << 2;
                attr = entryTable[entryOff + 3] & 255;
            }

            int glyphId = (entryTable[entryOff] & 255) | (attr & 192) << 2;
            int px;
            int py;
            if ((formatFlags & 1024) != 0) {
                if ((flags & 1) != 0) {
                    px = baseX - (short) ((entryTable[entryOff + 1] & 255) + ((entryTable[entryOff + 2] & 255) << 8));
                } else {
                    px = baseX + (short) ((entryTable[entryOff + 1] & 255) + ((entryTable[entryOff + 2] & 255) << 8));
                }
                if ((flags & 2) != 0) {
                    py = baseY - (short) ((entryTable[entryOff + 3] & 255) + ((entryTable[entryOff + 4] & 255) << 8));
                } else {
                    py = baseY + (short) ((entryTable[entryOff + 3] & 255) + ((entryTable[entryOff + 4] & 255) << 8));
                }
            } else {
                if ((flags & 1) != 0) {
                    px = baseX - entryTable[entryOff + 1];
                } else {
                    px = baseX + entryTable[entryOff + 1];
                }
                if ((flags & 2) != 0) {
                    py = baseY - entryTable[entryOff + 2];
                } else {
                    py = baseY + entryTable[entryOff + 2];
                }
            }

            if ((flags & 1) != 0) {
                px -= glyphWidth[glyphId] & 255;
            }
            if ((flags & 2) != 0) {
                py -= glyphHeight[glyphId] & 255;
            }

            if (GameConfig.layeredMode) {
                int paletteBase = GameConfig.appearance[1] << 4;
                if (GameConfig.appearance[0] == 0) {
                    if (glyphId >= 0 && glyphId < 3) {
                        BitmapFont partFont = GameFonts.sprites[36 + GameConfig.appearance[2]];
                        partFont.currentPalette = GameConfig.appearance[3] + paletteBase;
                        GameFonts.sprites[36 + GameConfig.appearance[2]].drawFrame(graphics, glyphId, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 3 && glyphId < 6) {
                        BitmapFont partFont = GameFonts.sprites[42 + GameConfig.partMapMain[GameConfig.appearance[4] << 1]];
                        partFont.currentPalette = GameConfig.appearance[5] + paletteBase;
                        GameFonts.sprites[42 + GameConfig.partMapMain[GameConfig.appearance[4] << 1]].drawFrame(graphics, glyphId - 3, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 6 && glyphId < 19) {
                        BitmapFont partFont = GameFonts.sprites[48 + GameConfig.partMapMain[(GameConfig.appearance[4] << 1) + 1]];
                        partFont.currentPalette = GameConfig.appearance[5] + paletteBase;
                        GameFonts.sprites[48 + GameConfig.partMapMain[(GameConfig.appearance[4] << 1) + 1]].drawFrame(graphics, glyphId - 6, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 19 && glyphId < 27) {
                        BitmapFont partFont = GameFonts.sprites[54 + GameConfig.appearance[6]];
                        partFont.currentPalette = GameConfig.appearance[7] + paletteBase;
                        GameFonts.sprites[54 + GameConfig.appearance[6]].drawFrame(graphics, glyphId - 19, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 27 && glyphId < 31) {
                        BitmapFont partFont = GameFonts.sprites[32];
                        partFont.currentPalette = paletteBase;
                        GameFonts.sprites[32].drawFrame(graphics, glyphId - 27, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 31) {
                        if (glyphId == 63) {
                            GameFonts.sprites[9].drawFrame(graphics, 0, px, py, flags ^ attr & 15);
                        } else {
                            GameFonts.sprites[33].drawFrame(graphics, glyphId - 31, px, py, flags ^ attr & 15);
                        }
                    }
                } else {
                    if (glyphId >= 0 && glyphId < 3) {
                        BitmapFont partFont = GameFonts.sprites[60 + GameConfig.appearance[2]];
                        partFont.currentPalette = GameConfig.appearance[3] + paletteBase;
                        GameFonts.sprites[60 + GameConfig.appearance[2]].drawFrame(graphics, glyphId, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 3 && glyphId < 7) {
                        BitmapFont partFont = GameFonts.sprites[65 + GameConfig.partMapAlt[GameConfig.appearance[4] << 1]];
                        partFont.currentPalette = GameConfig.appearance[5] + paletteBase;
                        GameFonts.sprites[65 + GameConfig.partMapAlt[GameConfig.appearance[4] << 1]].drawFrame(graphics, glyphId - 3, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 7 && glyphId < 20) {
                        BitmapFont partFont = GameFonts.sprites[70 + GameConfig.partMapAlt[(GameConfig.appearance[4] << 1) + 1]];
                        partFont.currentPalette = GameConfig.appearance[5] + paletteBase;
                        GameFonts.sprites[70 + GameConfig.partMapAlt[(GameConfig.appearance[4] << 1) + 1]].drawFrame(graphics, glyphId - 7, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 20 && glyphId < 29) {
                        BitmapFont partFont = GameFonts.sprites[75 + GameConfig.appearance[6]];
                        partFont.currentPalette = GameConfig.appearance[7] + paletteBase;
                        GameFonts.sprites[75 + GameConfig.appearance[6]].drawFrame(graphics, glyphId - 20, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 29 && glyphId < 33) {
                        BitmapFont partFont = GameFonts.sprites[34];
                        partFont.currentPalette = paletteBase;
                        GameFonts.sprites[34].drawFrame(graphics, glyphId - 29, px, py, flags ^ attr & 15);
                    } else if (glyphId >= 33) {
                        if (glyphId == 69) {
                            GameFonts.sprites[9].drawFrame(graphics, 0, px, py, flags ^ attr & 15);
                        } else {
                            GameFonts.sprites[35].drawFrame(graphics, glyphId - 33, px, py, flags ^ attr & 15);
                        }
                    }
                }
            } else {
                drawFrame(graphics, glyphId, px, py, flags ^ attr & 15);
            }
        }
    }

    public final void drawFrameRecords(Graphics graphics, int frame, int unused1, int unused2) {
        boolean savedCacheDisabled = cacheDisabled;
        cacheDisabled = false;
        rendering = true;

        for (int member = 0; member < getFrameId(frame); member++) {
            int baseY = 0;
            int baseX = 528;
            int recordPos = (frameStarts[frame] + member) * 5;
            int lowByte = (frameRecords[recordPos] & 255) | (frameRecords[recordPos + 4] & 192) << 2;
            int negX = 0 - frameRecords[recordPos + 2];
            int negY = 0 - frameRecords[recordPos + 3];
            drawComposite(graphics, lowByte, baseX - negX, baseY - negY, 0 ^ frameRecords[recordPos + 4] & 15, negX, negY);
        }

        rendering = false;
        cacheDisabled = savedCacheDisabled;
    }

    public final void drawFrame(Graphics graphics, int glyph, int x, int y, int flags) {
        int width = glyphWidth[glyph] & 255;
        int height = glyphHeight[glyph] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }

        short[] pixels = null;

        if (cachedFrames != null && cachedFrames[currentPalette] != null) {
            pixels = cachedFrames[currentPalette][glyph];
        }

        if (pixels == null) {
            if (cacheDisabled || !rendering && GameConfig.appearance == GameFonts.previewActor.attributes) {
                short[] decoded;
                if ((decoded = decodeFrame(glyph, flags)) == null) {
                    return;
                }
                DirectUtils.getDirectGraphics(graphics).drawPixels(decoded, true, 0, width, x, y, width, height, 0, 4444);
                return;
            }

            short[] decoded;
            if ((decoded = decodeFrame(glyph, 0)) == null) {
                return;
            }

            if (cachedFrames == null) {
                cachedFrames = new short[activePalettes != null ? activePalettes.length : palettes.length][][];
            }
            if (cachedFrames[currentPalette] == null) {
                cachedFrames[currentPalette] = new short[glyphCount][];
            }
            pixels = decoded;
        }

        int transform;
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                if ((flags & 4) != 0) {
                    transform = 90;
                } else {
                    transform = 180;
                }
            } else if ((flags & 4) != 0) {
                transform = 8282;
            } else {
                transform = 8192;
            }
        } else if ((flags & 2) != 0) {
            if ((flags & 4) != 0) {
                transform = 8462;
            } else {
                transform = 16384;
            }
        } else if ((flags & 4) != 0) {
            transform = 270;
        } else {
            transform = 0;
        }

        try {
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, transparent, 0, width, x, y, width, height, transform, 4444);
        } catch (Exception ex) {
            return;
        }
    }

    public final void setCurrentPalette(int palette) {
        currentPalette = palette;
    }

    public final int getCurrentPalette() {
        return currentPalette;
    }

    public final void dispose() {
        releasePalettes();
        if (cachedFrames != null) {
            for (int frame = 0; frame < cachedFrames.length; frame++) {
                if (cachedFrames[frame] != null) {
                    for (int sub = 0; sub < cachedFrames[frame].length; sub++) {
                        cachedFrames[frame][sub] = null;
                    }
                }
            }
        }
        glyphOffsetX = null;
        glyphOffsetY = null;
        glyphWidth = null;
        glyphHeight = null;
        groupSizeBytes = null;
        groupSizes = null;
        charIndex = null;
        anchorData = null;
        anchorExtra = null;
        entryTable = null;
        frameIdBytes = null;
        frameIds = null;
        frameStarts = null;
        frameRecords = null;
    }

    public final void getGlyphBounds(int[] bounds, int glyph, int x, int y) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((glyphWidth[glyph] & 255) << 8);
        bounds[3] = y + ((glyphHeight[glyph] & 255) << 8);
    }

    public final void computeAnchorBounds(int[] bounds, int anchor, int x, int y, int flags, int unused1, int unused2) {
        int offset = anchor << 2;
        byte anchorX = anchorData[offset++];
        byte anchorY = anchorData[offset++];
        int w = anchorData[offset++] & 255;
        int h = anchorData[offset] & 255;

        int dx;
        if ((flags & 1) != 0) {
            dx = 0 + (anchorX + w);
        } else {
            dx = 0 - anchorX;
        }

        int dy;
        if ((flags & 2) != 0) {
            dy = 0 + (anchorY + h);
        } else {
            dy = 0 - anchorY;
        }

        bounds[0] = x - (dx << 8);
        bounds[1] = y - (dy << 8);
        bounds[2] = bounds[0] + (w << 8);
        bounds[3] = bounds[1] + (h << 8);
    }

    public static void computeViewBounds(int[] bounds, int x, int y) {
        bounds[0] = x - 2560;
        bounds[1] = y - 12800;
        bounds[2] = bounds[0] + 5120;
        bounds[3] = bounds[1] + 14080;
    }

    public final void clearCache() {
        cachedFrames = null;
    }
}
