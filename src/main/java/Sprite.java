/*
 * Loads a sprite resource from a byte array and turns its frames into Images. load parses a
 * little-endian stream whose flag word picks the tables that follow: frame sizes, part records
 * grouped into sets, animation records grouped into sets, and palettes with packed pixels. A
 * second layout instead holds one complete image whose palette can be swapped. cacheFrame and
 * drawPart decode a frame into the shared pixelBuffer with decodeFrame, wrap it as an
 * indexed-color PNG built by hand in the shared pngBuffer, and cache the Image per palette, frame
 * and orientation. drawSequence places an animation's parts and drawPart draws one; measureText
 * and drawText use the part table as a bitmap font. The static buffers and encoder state are
 * shared by every instance, and cacheFrame's mirror step relies on pngBuffer still holding the
 * last encodeImage output.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is filled by load; tables whose flag bit is absent stay null, so the draw methods
 * depend on the matching bits having been set.
 */
final class Sprite
{
    /**
     * Number of frames, read from bytes 6 and 7 when flag 0x1 or the whole-image flag is set and
     * otherwise left at 0. A count of 0 makes the pixel steps of load and all of cacheFrame do
     * nothing.
     */
    int                   frameCount;

    /**
     * Unsigned heights, read with & 0xFF. Frames whose width byte was negative get 0. In the
     * whole-image layout, width and height give the visible rectangle of the frame.
     */
    byte[]                frameHeights;
    /**
     * Flag word from bytes 2..5. Bits used here: 0x1 frame table, 0x2 per-frame offsets, 0x100,
     * 0x400, 0x1000 and 0x10000 for whole-image tables, 0x4000 five-byte part records, 0x1000000
     * palettes and pixels, 0x40000000 frame types, 0x20000000 whole-image layout.
     */
    private int           flags;
    /**
     * Palette index used when decoding and as the first index into imageCache. cacheFrame changes
     * it only for its own loop, drawText sets it to the text style, and drawPart's marker code
     * sets it on an actor's sprite.
     */
    public int            currentPalette;
    /**
     * ORs together every a_flags value passed to cacheFrame.
     */
    int                   drawFlags      = 0;
    /**
     * Whole-image layout only: paletteCount blocks, each paletteSize*3+4 color bytes followed by
     * paletteSize+4 alpha bytes. cacheFrame copies one block into pixelData to swap palettes.
     */
    private byte[]        paletteData;
    /**
     * Entries per palette in the whole-image layout; a stored 0 means 256.
     */
    private int           paletteSize;
    /**
     * Pixel packing code read after the palettes. -1 selects run-length data decoded with
     * decodeMask and decodeShift, 5632 two 4-bit indices per byte, and 512 eight 1-bit indices per
     * byte. decodeFrame writes nothing for any other value.
     */
    private short         compression;
    /**
     * frameCount + 1 start offsets into pixelData, stored as short and read back with & 0xffff, so
     * totals up to 65535 bytes index correctly.
     */
    private short[]       frameIndices;

    /**
     * Six bytes per frame, kept only when load gets a_unp true, for frames whose width byte was
     * negative. drawPart reads byte 2 as red, byte 1 as green, byte 0 as blue, and bytes 4 and 5
     * as width and height.
     */
    private byte[]        extraData;
    /**
     * Set by flag 0x4000. Part records are then 5 bytes, with a palette index at byte 3 and flags
     * at byte 4, instead of 4 bytes with flags at byte 3.
     */
    private boolean       longRecords;
    /**
     * Position of the part being drawn within its set. drawSequence sets it just before each
     * drawPart, and drawPart's marker code uses it as the UI element number.
     */
    private int           partIndex;
    private int           decodeMask;                // Máscara del índice de color en datos RLE
    private int           decodeShift;               // Desplazamiento del contador de repeticiones en datos RLE
    /**
     * Decode target shared by every sprite and allocated lazily at 64*64 bytes. Each decodeFrame
     * call overwrites it, so a frame may hold at most 4096 pixels and must be encoded before the
     * next decode.
     */
    static byte[]         pixelBuffer     = null;
    /**
     * Images indexed by palette slot, frame and orientation (0 normal, 1 mirrored). The
     * whole-image layout uses only [slot][0][0].
     */
    Image[][][]           imageCache;
    /**
     * Optional per-frame byte (flag 0x40000000) that tells cacheFrame which orientations to build:
     * 0 none, 3 both, otherwise normal when it equals a_flags and mirrored when it does not.
     */
    private byte[]        frameTypes;
    /**
     * Starts at 0 and becomes 3 once setLoaded runs; getState returns it.
     */
    private int           state          = 0;
    /**
     * Offset in pngBuffer of the first row's filter byte in the last encoded image. cacheFrame
     * rewrites the rows from here to build the mirrored copy.
     */
    private static int    scanStart;
    /**
     * Fixed bytes copied by offset. The 4-byte chunk types sit at 0, 4, 8 and 12, five header
     * bytes at 20, the 8 leading file bytes at 25, and the 12 trailing bytes at 33.
     */
    private static byte[] pngTemplate    = { 73, 72, 68, 82, 80, 76, 84, 69, 
                                                                    116, 82, 78, 83, 73, 68, 65, 84,
                                                                    73, 69, 78, 68, 8, 3, 0, 0, 0, -119,
                                                                    80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0,
                                                                    73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Shared encoding buffer. Each image must fit in its 3072 bytes from first byte to trailer,
     * and the next encodeImage call reuses its contents when the size or palette repeats.
     */
    static byte[]              pngBuffer       = new byte[3072];
    /**
     * Write cursor into pngBuffer, reset to 0 by each encodeImage call.
     */
    private static int    pngPos;
    /**
     * Offset of the current chunk's type bytes. Each CRC runs from here to pngPos, so it covers
     * type and data but not the length.
     */
    private static int    chunkStart;
    /**
     * Width and height of the last encoded image. Together with lastPalette they let encodeImage
     * skip rewriting the 33-byte header.
     */
    private static int    lastWidth;
    private static int    lastHeight;
    /**
     * Byte length of the palette chunk, plus the transparency chunk when one was written.
     * encodeImage skips this many bytes when the same palette array is reused.
     */
    private static int    paletteChunkLen;
    /**
     * CRC-32 lookup table built by the first load call; crc32 needs it to exist.
     */
    private static int[]  crcTable = null;
    /**
     * Palette array of the last encoding, compared by reference, not by content. Changing entries
     * in that same array does not refresh the palette bytes held in pngBuffer.
     */
    private static int[]  lastPalette;
    /**
     * Four bytes per part set: signed x and y offsets, then unsigned width and height, read by
     * computeBox.
     */
    byte[]              frameBoxes;
    /**
     * When non-negative, textStart and textEnd limit the characters measured and drawn; at -1 the
     * whole string is used.
     */
    private static int              textStart    = -1;
    private static int              textEnd    = -1;
    
    /**
     * Parses one sprite resource. The flag word and frame count come from the fixed bytes 2..7 of
     * a_data, while the other tables start at a_offs + 6, or 2 bytes later when flag 0x1 is set.
     * The whole-image layout always starts at byte 8. An a_slot other than -1 sets the number of
     * palette rows, and a_unp keeps extraData. Any exception, such as reading past the end,
     * silently ends parsing and keeps the fields set so far.
     */
    final void load(byte[] a_data, int a_offs, int a_slot, boolean a_unp)
    {
        // Builds the reflected CRC-32 table for polynomial 0xEDB88320 once; every sprite shares
        // it.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int j = i;
                for (int k = 8; k > 0; k--) {
                    if ((j & 1) == 1) j = j >>> 1 ^ 0xedb88320;
                    else j >>>= 1;
                }
                crcTable[i] = j;
            }
        }
        try { 
            // Los flags se leen siempre de los bytes 2..5 del buffer
            int i = a_offs + 6;
            flags = (a_data[2] & 0xff) + ((a_data[3] & 0xff) << 8)
                    + ((a_data[4] & 0xff) << 16) + ((a_data[5] & 0xff) << 24);
            
            // Whole-image layout. This block always returns, so none of the code below runs for
            // such sprites.
            if ((flags & 0x20000000) != 0) {
                // Imagen PNG con paletas intercambiables, leída desde el byte 6
                try {
                    // Positions here are absolute; a_offs is ignored in this layout.
                    int pos = 8;
                    frameCount = (a_data[6] & 0xff)
                            + ((a_data[7] & 0xff) << 8);
                    if ((flags & 0x1) != 0 && frameCount > 0) {
                        if ((flags & 0x2) != 0) {
                            offsetX = new byte[frameCount];
                            offsetY = new byte[frameCount];
                        }
                        frameWidths = new byte[frameCount];
                        frameHeights = new byte[frameCount];
                        for (int k = 0; k < frameCount; k++) {
                            // A first byte of 255 marks a frame with no size data. Its 7 bytes are
                            // skipped, and its width and height stay 0.
                            if ((a_data[pos] & 0xff) == 255) {
                                pos += 7;
                            } else {
                                if ((flags & 0x2) != 0) {
                                    offsetX[k] = a_data[pos++];
                                    offsetY[k] = a_data[pos++];
                                }
                                frameWidths[k] = a_data[pos++];
                                frameHeights[k] = a_data[pos++];
                            }
                        }
                    }

                    // Part records are 6 bytes each with flag 0x400, else 4.
                    if ((flags & 0x100) != 0) {
                        int k = (a_data[pos++] & 0xFF)
                                + ((a_data[pos++] & 0xFF) << 8);
                        if (k > 0) {
                            if ((flags & 0x400) != 0) {
                                partData = new byte[k * 6];
                            } else {
                                partData = new byte[k << 2];
                            }
                            System.arraycopy(a_data, pos, partData,
                                    0, partData.length);
                            pos += partData.length;
                        }
                        // Each part set takes 4 bytes: a count, one ignored byte and a 16-bit
                        // starting record index. Frame boxes follow unless flag 0x1000 is set.
                        k = (a_data[pos++] & 0xff)
                                + ((a_data[pos++] & 0xff) << 8);
                        if (k > 0) {
                            partCounts = new byte[k];
                            partOffsets = new short[k];
                            for (int m = 0; m < k; m++) {
                                partCounts[m] = a_data[pos++];
                                pos++;
                                partOffsets[m] = (short) ((a_data[pos++] & 0xff) + ((a_data[pos++] & 0xff) << 8));
                            }
                            if ((flags & 0x1000) == 0) {
                                frameBoxes = new byte[k << 2];
                                System.arraycopy(a_data, pos, frameBoxes,
                                        0, frameBoxes.length);
                                pos += frameBoxes.length;
                            }
                        }
                    }

                    // Animation records of 5 bytes each, then animation sets in the same 4-byte
                    // form as part sets.
                    if ((flags & 0x10000) != 0) {
                        int k = (a_data[pos++] & 0xff)
                                + ((a_data[pos++] & 0xff) << 8);
                        if (k > 0) {
                            animFrameData = new byte[k * 5];
                            System.arraycopy(a_data, pos, animFrameData, 0,
                                    animFrameData.length);
                            pos += animFrameData.length;
                        }
                        k = (a_data[pos++] & 0xff) + ((a_data[pos++] & 0xff) << 8);
                        if (k > 0) {
                            animFrameCounts = new byte[k];
                            animFrameOffsets = new short[k];
                            for (int m = 0; m < k; m++) {
                                animFrameCounts[m] = a_data[pos++];
                                pos++;
                                animFrameOffsets[m] = (short) ((a_data[pos++] & 0xff) + ((a_data[pos++] & 0xff) << 8));
                            }
                        }
                        
                    }
                    if (frameCount <= 0) {
                            return;
                        }
                        if ((flags & 0x20000000) != 0) {
                            // The image blob has a 16-bit length prefix and is followed by the
                            // palette count and palette size.
                            int k = (a_data[pos++] & 0xff)
                                    + ((a_data[pos++] & 0xff) << 8);
                            pixelData = new byte[k];
                            System.arraycopy(a_data, pos,
                                    pixelData, 0, k);
                            pos += k;
                            paletteCount = a_data[pos++] & 255;
                            paletteSize = a_data[pos++] & 255;
                            if (paletteSize == 0)
                                paletteSize = 256;
                     
                            // Each palette block is colors*3+4 bytes followed by colors+4 bytes.
                            // For 16 colors that is 52 + 20 = 72 bytes per palette.
                            k = (paletteSize * 3 + 4) + paletteSize + 4;
                            paletteData = new byte[paletteCount * k];
                            System.arraycopy(a_data, pos,
                                    paletteData, 0,
                                    paletteCount * k);
                    }
                    return;
                } catch (Exception exception) {
                    return;
                }
            }
            // Packed layout from here on; i walks forward from a_offs + 6.
            longRecords = (flags & 0x4000) != 0;
            if ((flags & 0x1) != 0) {
                // Skips the two frame-count bytes, which are read from the fixed offsets 6 and 7.
                i += 2;
                frameCount = (a_data[6] & 0xff) + ((a_data[7] & 0xff) << 8);
                if (frameCount > 0) {
                    if ((flags & 0x2) != 0) {
                        offsetX = new byte[frameCount];
                        offsetY = new byte[frameCount];
                    }
                    frameWidths = new byte[frameCount];
                    frameHeights = new byte[frameCount];
                    if (a_unp) {
                        extraData = new byte[frameCount * 6];
                    }
                    for (int k = 0; k < frameCount; k++) {
                        if ((flags & 0x2) != 0) {
                            offsetX[k] = a_data[i++];
                            offsetY[k] = a_data[i++];
                        }
                        frameWidths[k] = a_data[i++];
                        if ((flags & 0x20000000) != 0) {
                            frameHeights[k] = a_data[i++];
                        }
                        // A negative width byte (stored value 128 or more) marks a frame with no
                        // pixels. Six extra bytes follow, kept only when a_unp is true. The frame
                        // gets size 0, so drawPart takes its rectangle or marker branch for it.
                        if (frameWidths[k] < 0) {
                            if (a_unp) {
                                extraData[k * 6] = a_data[i++];
                                extraData[k * 6 + 1] = a_data[i++];
                                extraData[k * 6 + 2] = a_data[i++];
                                extraData[k * 6 + 3] = a_data[i++];
                                extraData[k * 6 + 4] = a_data[i++];
                                extraData[k * 6 + 5] = a_data[i++];
                            } else {
                                i += 6;
                            }
                            frameWidths[k] = 0;
                            frameHeights[k] = 0;
                        } else {
                            frameHeights[k] = a_data[i++];
                        }
                    }
                }
            }
            // Part record count. The records are copied raw, 5 bytes each when longRecords is set,
            // else 4.
            int j = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
            if (j > 0) {
                if (longRecords) {
                    partData = new byte[j * 5];
                } else {
                    partData = new byte[j << 2];
                }
                System.arraycopy(a_data, i, partData, 0, partData.length);
                i += partData.length;
            }
            // Part sets store only counts here; the starting indices are rebuilt as running sums,
            // so counts 3, 2, 4 give offsets 0, 3, 5. A 4-byte box per set follows the counts.
            j = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
            if (j > 0) {
                partCounts = new byte[j];
                partOffsets = new short[j];
                short k = 0;
                for (int m = 0; m < j; m++) {
                    partCounts[m] = a_data[i++];
                    partOffsets[m] = k;
                    k = (short) (k + partCounts[m]);
                }
                int m = j << 2;
                frameBoxes = new byte[m];
                for (int n = 0; n < m; n++) {
                    frameBoxes[n] = a_data[i++];
                }
            }
            // Animation records of 5 bytes each, then animation set counts turned into offsets in
            // the same way.
            j = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
            if (j > 0) {
                animFrameData = new byte[j * 5];
                System.arraycopy(a_data, i, animFrameData, 0, animFrameData.length);
                i += animFrameData.length;
            }
            j = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
            if (j > 0) {
                animFrameCounts = new byte[j];
                animFrameOffsets = new short[j];
                short k = 0;
                for (int m = 0; m < j; m++) {
                    animFrameCounts[m] = a_data[i++];
                    animFrameOffsets[m] = k;
                    k = (short) (k + animFrameCounts[m]);
                }
            }

            // Palettes and pixels are present only when the sprite has frames.
            if (frameCount <= 0) {
                return;
            }
            if ((flags & 0x1000000) != 0) {
                // Palette format code, palette count and colors per palette; a colors byte of 0
                // means 256.
                short format = (short) ((a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8));
                paletteCount = a_data[i++] & 0xff;
                int colors = a_data[i++] & 0xff;
                if (colors == 0) colors = 256;
                if (a_slot == -1) {
                    palettes = new int[paletteCount][];
                } else {
                    palettes = new int[a_slot][];
                }
                for (int n = 0; n < paletteCount; n++) {
                    palettes[n] = new int[colors];
                    // Entry 0 is always 0, which is fully transparent in ARGB, and its two stored
                    // bytes are skipped. This format keeps each 16-bit value as a sign-extended
                    // short.
                    if (format == 17476) {
                        palettes[n][0] = 0;
                        i += 2;
                        for (int entry = 1; entry < colors; entry++) {
                            palettes[n][entry] = (short) ((a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8));
                        }
                    } else if (format == 21781) {
                        palettes[n][0] = 0;
                        i += 2;
                        for (int entry = 1; entry < colors; entry++) {
                            int color = (a_data[i++] & 0xff)
                                     + ((a_data[i++] & 0xff) << 8);
                            palettes[n][entry] = 0xff000000 | ((color & 31744) << 9)
                                             | ((color & 992) << 6) | ((color & 31) << 3);
                        }

                    }
                }
                // For run-length data, decodeMask becomes the smallest all-ones mask that covers
                // colors - 1, and decodeShift its bit count. With 16 colors, 15 halves four times,
                // the mask goes from 1 to 16, minus 1 gives 15, and the shift is 4. With 256
                // colors the mask is 255 and the shift 8, so every byte is one pixel.
                compression = (short) ((a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8));
                if (compression == -1) {
                    colors--;
                    decodeMask = 1;
                    while (colors != 0) {
                        colors >>= 1;
                        decodeMask <<= 1;
                    }
                    decodeMask--;
                    while ((decodeMask & 1 << decodeShift) != 0) {
                        decodeShift++;
                    }
                }
                // Two passes over the same bytes. The first uses scan only to sum frame lengths so
                // pixelData is allocated once; the second copies. frameIndices gets frameCount + 1
                // entries so a frame's length is the next entry minus its own.
                if (frameCount > 0) {
                    frameIndices = new short[frameCount + 1];
                    int total = 0;
                    int scan = i;
                    for (int frame = 0; frame < frameCount; frame++) {
                        int length = (a_data[scan++] & 0xff) + ((a_data[scan++] & 0xff) << 8);
                        frameIndices[frame] = (short) total;
                        scan += length;
                        total += length;
                    }
                    frameIndices[frameCount] = (short) total;
                    pixelData = new byte[total];
                    for (int frame = 0; frame < frameCount; frame++) {
                        int length = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
                        // Copies each frame to its precomputed start, skipping its 2-byte length
                        // prefix.
                        System.arraycopy(a_data, i, pixelData, frameIndices[frame] & 0xffff, length);
                        i += length;
                    }
                }
                // Frame types follow the pixel data, one byte per frame.
                if ((flags & 0x40000000) != 0) {
                    frameTypes = new byte[frameCount];
                    System.arraycopy(a_data, i, frameTypes, 0, frameCount);
                }
            }

            if ((flags & 0x20000000) != 0) {
                j = (a_data[i++] & 0xff) + ((a_data[i++] & 0xff) << 8);
                pixelData = new byte[j];
                System.arraycopy(a_data, i, pixelData, 0, j);
                i += j;
                paletteCount = a_data[i++] & 0xff;
                paletteSize = a_data[i++] & 0xff;
                if (paletteSize == 0) paletteSize = 256;
         
                j = (paletteSize * 3 + 4) + paletteSize + 4;
                paletteData = new byte[paletteCount * j];
                System.arraycopy(a_data, i, paletteData, 0,
                        paletteCount * j);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Builds and caches images for frames a_fL..a_fR under palette slot a_slot; an a_fR of -1
     * means the last frame. a_pal picks the palette unless frame-to-palette data exists. a_flags
     * picks orientations: with frameTypes it is compared to each type, and without them bit 2 adds
     * mirrored copies. In the whole-image layout it instead patches palette a_slot into the stored
     * image and decodes it once.
     */
    final void cacheFrame(int a_pal, int a_fL, int a_fR, int a_fB, int a_slot,
                          int a_flags)
    {
        drawFlags |= a_flags;
        if (frameCount == 0) return;
        if (a_fR == -1) a_fR = frameCount - 1;
        if (imageCache == null) {
            // The first dimension has paletteCount slots, so a_slot must be below paletteCount.
            imageCache = new Image[paletteCount][][];
        }
        if ((flags & 0x1000000) != 0) {
            int i;
            int j;
            // With 5-byte records, byte 0 of each record is a frame index and byte 3 its palette.
            // They are gathered once into frameToPalette, and a_pal is then ignored.
            if (longRecords) {
               i = partData.length;
                if (frameToPalette == null) {
                    frameToPalette = new short[frameCount];
                    for (j = 0; j < i; j += 5) {
                        int k = partData[j] & 0xff;
                        frameToPalette[k] = (short) partData[j + 3];
                    }
                }
            }
            if (imageCache[a_slot] == null) {
                imageCache[a_slot] = new Image[frameCount][2];
            }
            if (longRecords) {
                a_pal = 0;
            }
            // The whole range uses the palette mapped to a_fL. The previous currentPalette is
            // saved here and put back after the loop.
            int k = currentPalette;
            if (frameToPalette != null) {
                currentPalette = frameToPalette[a_fL];
            } else {
                currentPalette = a_pal;
            }
            for (j = a_fL; j <= a_fR; j++) {
                i = frameWidths[j] & 0xFf;
                int l = frameHeights[j] & 0xFf;
                if (i > 0 && l > 0) {
                    if (frameTypes != null) {

                        // Frames of type 0 are never cached.
                        if (frameTypes[j] == 0) continue;
                        boolean drawNormal = false;
                        boolean drawMirrored = false;
                        // Type 3, or a request of 3, builds both orientations. Otherwise the
                        // normal image is built when the type equals a_flags, and only the
                        // mirrored one when it does not.
                        if (frameTypes[j] == 3 || a_flags == 3) drawNormal = drawMirrored = true;
                        else {
                            if (frameTypes[j] == a_flags) drawNormal = true;
                            else drawMirrored = true;
                        }
                        // Decodes only when a requested orientation is not yet cached. For
                        // example, a mirrored-only request whose slot 1 already holds an image is
                        // skipped.
                        if (!(drawNormal && drawMirrored == false && imageCache[a_slot][j][0] != null) && (!(drawMirrored && drawNormal == false && imageCache[a_slot][j][1] != null)) && (drawMirrored == false || drawNormal == false || imageCache[a_slot][j][1] == null || imageCache[a_slot][j][0] == null)) {
                            decodeFrame(j);
                            if (drawNormal) {
                                imageCache[a_slot][j][0] = encodeImage(palettes[currentPalette], pixelBuffer, i, l, 0);
                            }

                            if (drawMirrored) {
                                imageCache[a_slot][j][1] = encodeImage(palettes[currentPalette], pixelBuffer, i, l, 1);
                            }

                        }
                    } else {
                        // Without frame types, the normal image is always rebuilt.
                        decodeFrame(j);
                        imageCache[a_slot][j][0] = encodeImage(palettes[currentPalette], pixelBuffer, i, l, 0);
                        if ((a_flags & 2) != 0) {
                            // Reutiliza la cabecera PNG anterior y solo reescribe los píxeles espejados
                            pngPos = scanStart;
                            // Reversed rows are written straight after the header and palette that
                            // encodeImage has just left in pngBuffer. Each row is read from its
                            // end backwards.
                            int offs = i;
                            int pos;
                            int m;
                            for (m = 0; m < l; m++) {
                                pos = offs;
                                pngBuffer[pngPos++] = 0;
                                for (int write = 0; write < i; write++)
                                  pngBuffer[pngPos++] = pixelBuffer[--pos];
                                offs += i;
                            }
                            pos = scanStart;
                            // offs ends at w*(h+1), so offs - w + h equals w*h + h, the same byte
                            // count encodeImage checksums. For width 8 and height 4 that is 40 - 8
                            // + 4 = 36.
                            writeInt((int) adler32(pngBuffer, pos, offs - i + l));
                            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                            // Steps over the 12 trailing bytes, which are still in place because
                            // the image size has not changed.
                            pngPos += 12;
                            imageCache[a_slot][j][1] = Image.createImage(pngBuffer, 0, pngPos);
                        }
                    }
                }
            }
            currentPalette = k;
        }
        // Whole-image layout. Palette block a_slot's color bytes are copied to offset 41 of the
        // stored image and its alpha bytes 8 bytes after them, then the whole image is decoded
        // once. Any failure leaves the cache slot as it was.
        if ((flags & 0x20000000) != 0) {
            try {
                if (imageCache[a_slot] == null) {
                    imageCache[a_slot] = new Image[1][1];
                }
                int paletteLength = paletteSize * 3 + 4;
                int alphaLength = paletteSize + 4;
                System.arraycopy(paletteData, a_slot * (paletteLength + alphaLength), pixelData, 41, paletteLength);
                System.arraycopy(paletteData, a_slot * (paletteLength + alphaLength) + paletteLength, pixelData, 41 + paletteLength + 8, alphaLength);
                imageCache[a_slot][0][0] = Image.createImage(pixelData, 0,
                                                              pixelData.length);
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Appends a big-endian 32-bit value, the byte order that chunk lengths and checksums use.
     */
    private static void writeInt(int a_in)
    {
        pngBuffer[pngPos++] = (byte) (a_in >> 24);
        pngBuffer[pngPos++] = (byte) (a_in >> 16);
        pngBuffer[pngPos++] = (byte) (a_in >> 8);
        pngBuffer[pngPos++] = (byte) a_in;
    }

    /**
     * Starts a chunk: its length, then the 4 type bytes taken from pngTemplate at a_in.
     */
    private static void writeChunk(int a_in, int a_cLen)
    {
        writeInt(a_cLen);
        chunkStart = pngPos;
        System.arraycopy(pngTemplate, a_in, pngBuffer, pngPos, 4);
        pngPos += 4;
    }

    /**
     * Builds an 8-bit indexed PNG of a_w by a_h pixels from a_pix in pngBuffer and returns the
     * decoded Image. The pixels go out as a single stored, uncompressed deflate block, so no
     * compressor is needed. An a_flags of 1 mirrors each row and 0 copies rows as they are. Header
     * and palette bytes left by the previous call are reused when the palette and size match.
     */
    private static Image encodeImage(int[] a_pal, byte[] a_pix, int a_w,
                                     int a_h, int a_flags)
    {
        pngPos = 0;
        //Write the header
        if (a_pal == lastPalette && lastWidth == a_w && lastHeight == a_h) {
            pngPos += 33;
        } else {
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
            pngPos += 8;
            writeChunk(0, 13);
            writeInt(a_w);
            writeInt(a_h);
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
            pngPos += 5;
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }

        //Write the palette (but only if it changed)
        if (a_pal != lastPalette) {
            // The palette chunk stores RGB triples, while the alpha bytes are collected to decide
            // whether a transparency chunk is needed.
            paletteChunkLen = pngPos;
            writeChunk(4, a_pal.length * 3);
            boolean hasAlpha = false;
            byte[] alphaPal = new byte[a_pal.length];
            for (int alphaPos = 0; alphaPos < a_pal.length; alphaPos++) {
                int color = a_pal[alphaPos];
                pngBuffer[pngPos++] = (byte) (color >> 16);
                pngBuffer[pngPos++] = (byte) (color >> 8);
                pngBuffer[pngPos++] = (byte) color;
                alphaPal[alphaPos] = (byte) (color >> 24);
                // An alpha byte reads as non-negative only when it is below 128. Any entry with
                // alpha under 128, such as entry 0 of a loaded palette, therefore adds the
                // transparency chunk.
                if (alphaPal[alphaPos] >= 0) hasAlpha = true;
            }
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            if (hasAlpha == true) {
                writeChunk(8, a_pal.length);
                System.arraycopy(alphaPal, 0, pngBuffer, pngPos, alphaPal.length);
                pngPos += alphaPal.length;
                writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            }
            // Records the combined size of both chunks so the next call with the same palette can
            // skip them.
            paletteChunkLen = pngPos - paletteChunkLen;
            lastPalette = a_pal;
        } else {
            pngPos += paletteChunkLen;
        }

        //Write the compressed and filtered pixels
        int compWritten = a_h * a_w + a_h;
        writeChunk(12, compWritten + 11);
        // zlib header, then a final stored block whose 16-bit length and its one's complement
        // follow in little-endian order.
        pngBuffer[pngPos++] = (byte) 0x78;
        pngBuffer[pngPos++] = (byte) 0xDA;
        pngBuffer[pngPos++] = (byte) 1;
        pngBuffer[pngPos++] = (byte) compWritten;
        pngBuffer[pngPos++] = (byte) (compWritten >>> 8);
        pngBuffer[pngPos++] = (byte) ~compWritten;
        pngBuffer[pngPos++] = (byte) (~compWritten >>> 8);
        // Marks where the Adler-32 input begins; cacheFrame reuses this position for mirrored
        // rows.
        scanStart = pngPos;
        switch (a_flags) {
            case 0:
                for (int row = 0, offs = 0; row < a_h; row++, offs += a_w) {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(a_pix, offs, pngBuffer, pngPos, a_w);
                    pngPos += a_w;
                }
                break;
            case 1:
                // Mirrored rows: offs points one past the end of the row and pos walks back, so
                // source pixels w-1..0 are written in that order.
                for (int row = 0, offs = a_w; row < a_h; row++, offs += a_w) {
                    int pos = offs;
                    pngBuffer[pngPos++] = 0;
                    for (int flip = 0; flip < a_w; flip++)
                      pngBuffer[pngPos++] = a_pix[--pos];
                }
                break;
            default:
                break;
        }
        lastWidth = a_w;
        lastHeight = a_h;
        writeInt((int) adler32(pngBuffer, scanStart, compWritten));
        writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));

        //Write the footer
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
        pngPos += 12;
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Standard CRC-32 over a_len bytes from a_pos: start with all ones, take one table step per
     * byte, and invert at the end. Needs crcTable from load.
     */
    private static int crc32(byte[] a_bytes, int a_pos, int a_len, int a_j)
    {
        int crc32 = -1;
        while (a_len-- != 0) {
            crc32 = crcTable[(crc32 ^ a_bytes[a_pos++]) & 0xff] ^ crc32 >>> 8;
        }
        return ~crc32;
    }

    /**
     * Adler-32 as zlib defines it. adH sums the bytes starting from 1, adL sums the running adH,
     * both are taken modulo 65521, and the result packs adL into the high 16 bits. Reducing at
     * every step keeps both values below 65521.
     */
    private static long adler32(byte[] a_byte, int a_pos, int a_len)
    {
        long adH = 1;
        long adL = 0;
        while (a_len-- > 0) {
            adH += a_byte[a_pos++] & 0xff;
            adL += adH;
            adH %= 65521L;
            adL %= 65521L;
        }
        return adL << 16 | adH;
    }

    /**
     * Expands the stored pixels of frame a_frame into the shared pixelBuffer, one palette index
     * per byte, row by row, and returns that buffer. Returns null once the pixel data has been
     * released.
     */
    private byte[] decodeFrame(int a_frame)
    {
        if (pixelBuffer == null) pixelBuffer = new byte[64 * 64];
        if (pngBuffer == null) pngBuffer = new byte[16 * 64 * 3];

        if (pixelData == null || frameIndices == null) return null;
        int frameW = frameWidths[a_frame] & 0xFF;
        int frameH = frameHeights[a_frame] & 0xFF;
        byte[] out = pixelBuffer;
        byte[] pData = pixelData;
        int pos = frameIndices[a_frame] & 0xffff;
        int offs = 0;
        int dataSize = frameW * frameH;
        // A frame with zero stored bytes is blank, so every pixel becomes index 0.
        if (frameIndices[a_frame + 1] - frameIndices[a_frame] == 0) {
            for (int num = 0; num < dataSize; num++) {
                out[num] = 0;
            }
            return out;
        }

        if (compression == -1) {
            // Run-length data: the low bits hold the index and the bits from decodeShift up hold
            // the repeat count minus one. With mask 15 and shift 4, byte 0x23 writes index 3 three
            // times, as times goes 2, 1, 0.
            while (offs < dataSize) {
                int chunk = pData[pos++] & 0xff;
                int num = chunk & decodeMask;
                int times = chunk >> decodeShift;
                while (times-- >= 0) {
                    out[offs++] = (byte) num;
                }
            }
        } else if (compression == 5632) {
            // Two 4-bit indices per byte, high nibble first.
            while (offs < dataSize) {
                out[offs++] = (byte) (pData[pos] >> 4 & 0x0f);
                out[offs++] = (byte) (pData[pos] & 0x0f);
                pos++;
            }
        } else if (compression == 512) {
            // Eight 1-bit indices per byte, most significant bit first.
            while (offs < dataSize) {
                out[offs++] = (byte) (pData[pos] >> 7 & 1);
                out[offs++] = (byte) (pData[pos] >> 6 & 1);
                out[offs++] = (byte) (pData[pos] >> 5 & 1);
                out[offs++] = (byte) (pData[pos] >> 4 & 1);
                out[offs++] = (byte) (pData[pos] >> 3 & 1);
                out[offs++] = (byte) (pData[pos] >> 2 & 1);
                out[offs++] = (byte) (pData[pos] >> 1 & 1);
                out[offs++] = (byte) (pData[pos] & 1);
                pos++;
            }
        }

        return out;
    }

    final int getPartAttr(int a_set, int a_part)
    {
        // Byte 1 of record a_part of animation set a_set, returned as 0..255.
        return animFrameData[(animFrameOffsets[a_set] + a_part) * 5 + 1] & 0xFF;
    }

    /**
     * Writes the box of part set a_frame into a_out as left, top, right, bottom. a_x and a_y are
     * used as given, while the box offsets, sizes, a_dX and a_dY are shifted left by 8, so the
     * results share the units of a_x and a_y. Bit 1 of a_flags mirrors the box. Example: x offset
     * -4, width 10, unmirrored, a_dX 0; a_dX becomes 4, left is a_x - 1024, and right is left +
     * 2560.
     */
    final void computeBox(int[] a_out, int a_frame, int a_x, int a_y, int a_flags,
                          int a_dX, int a_dY)
    {
        int offs = a_frame << 2;
        int offsX = frameBoxes[offs++];
        int offsY = frameBoxes[offs++];
        int w = frameBoxes[offs++] & 0xFF;
        int h = frameBoxes[offs] & 0xFF;
        if ((a_flags & 0x1) != 0) {
            a_dX += offsX + w;
        } else {
            a_dX -= offsX;
        }
        a_dY = a_dY - offsY;
        a_out[0] = a_x - (a_dX << 8);
        a_out[1] = a_y - (a_dY << 8);
        a_out[2] = a_out[0] + (w << 8);
        a_out[3] = a_out[1] + (h << 8);
    }

    /**
     * Draws frame a_seq of animation set a_set at (a_x, a_y). With a_set of -1 it draws part set
     * a_seq directly. An animation record gives a part set (byte 0), an x shift (byte 2, negated
     * when bit 1 of a_mD is set), a y shift (byte 3), and flags whose low four bits are XORed into
     * a_mD. Every part of the set is then drawn, with partIndex holding its position.
     */
    final void drawSequence(Graphics a_g, int a_set, int a_seq, int a_x, int a_y, int a_mD,
                            int a_pI, int a_fI)
    {
        int subSeqCount = 0;
        int subX = 0;
        int subY = 0;
        if (a_set != -1) {
            int offs = (animFrameOffsets[a_set] + a_seq) * 5;
            subSeqCount = animFrameData[offs] & 0xFF;
            if ((a_mD & 0x1) != 0) subX += animFrameData[offs + 2];
            else subX -= animFrameData[offs + 2];
            subY -= animFrameData[offs + 3];
            a_mD ^= animFrameData[offs + 4] & 0xf;
            // Example: unmirrored with byte 2 equal to 5, subX is -5, so a_x grows by 5.
            a_x -= subX;
            a_y -= subY;
        } else {
            subSeqCount = a_seq;
        }
        int subCount = partCounts[subSeqCount] & 0xff;
        for (int subSeq = 0; subSeq < subCount; subSeq++) {
            partIndex = subSeq;
            drawPart(a_g, subSeqCount, subSeq, a_x, a_y, a_mD);
        }
    }

    /**
     * Draws part a_part of part set a_set, or frame a_part directly when a_set is -1. A record
     * holds a frame index (byte 0), x and y offsets (bytes 1 and 2), and a flag byte. The flag
     * byte's top two bits extend the index and its low four bits are XORed into a_mD. Frames of
     * width 0 draw a colored rectangle, or a UI element when the rectangle is at most 1 by 1;
     * other frames draw a cached or freshly encoded image.
     */
    final void drawPart(Graphics a_g, int a_set, int a_part, int a_x, int a_y,
                        int a_mD)
    {
        int offs, pI;
        if (a_set != -1) {
            if (longRecords) {
                offs = (partOffsets[a_set] + a_part) * 5;
            } else {
                int partC = partOffsets[a_set] + a_part;
                offs = partC << 2;
            }
            int flags = partData[offs + (longRecords ? 4 : 3)] & 0xff;
            pI = partData[offs] & 0xff;
            // Flag bits 0xC0 become index bits 8 and 9. A byte 0 of 5 with flags 0x40 gives frame
            // 5 | 0x100 = 261.
            pI = pI | (flags & 0xc0) << 2;
            if ((a_mD & 0x1) != 0) {
                // Mirrored parts are placed at minus the offset minus the frame width, so the
                // layout flips around a_x.
                a_x = a_x - partData[offs + 1] - (frameWidths[pI] & 0xff);
            } else {
                a_x += partData[offs + 1];
            }
            a_y += partData[offs + 2];
            a_mD = a_mD ^ flags & 0xf;
        } else {
            pI = a_part;
        }
        int mirror = a_mD & 0x1;
        if (mirror > 1) return;
        int w = frameWidths[pI] & 0xff;
        int h = frameHeights[pI] & 0xff;
        // Frames of size 0 are the negative-width entries from load and have no pixels.
        if (w <= 0) {
            if (extraData != null) {
                int rect = pI * 6;
                int rectW = extraData[rect + 4] & 0xFF;
                int rectH = extraData[rect + 5] & 0xFF;
                if (rectW <= 1 && rectH <= 1) {
                    // Marcador: dibuja un elemento dinámico de la interfaz en esta posición
                    try {
                        // partIndex is the part's position in the set that drawSequence is
                        // drawing, and serves as the element number.
                        int element = partIndex;
                        int markerB = extraData[rect + 2] & 0xff;
                        int markerR = extraData[rect] & 0xff;
                        int textY = a_y;
                        int textX = a_x;
                        int seq = -1;
                        int strId = -1;
                        String text = null;
                        int menuId = Game.menus[7].id;
                        int textStyle = 0;
                        int anchor;
                        // A 255 in byte 2, or else in byte 0, of the extra data picks one of the
                        // three text anchors.
                        if (markerB == 255) {
                            anchor = 17;
                        } else if (markerR == 255) {
                            anchor = 24;
                        } else {
                            anchor = 20;
                        }
                        // The clip is reset to 128 by 128 before any element is drawn.
                        a_g.setClip(0, 0, 128, 128);
                        // Element 2 draws sequence 7 under menu 16 and sequence 8 under menus 15
                        // and 17. Every other case goes through the state switch.
                        if (menuId == 16 && element == 2) {
                            seq = 7;
                        } else if (menuId != 17 && menuId != 15 || element != 2) {
                            switch (Game.state) {
                                case 10: {
                                    Entity entity = Game.entities[0];
                                    switch (Game.subState) {
                                        case 24:
                                            // Under menu 8, elements 8, 9 and 10 show a string, a
                                            // string joined to a kind name, and the current name
                                            // fitted to the width left after the text's x position
                                            // on both sides.
                                            if (menuId == 8) {
                                                int kind = Entity.kind & 0xff;
                                                switch (element) {
                                                    case 8:
                                                        strId = 347;
                                                        break;
                                                    case 9:
                                                        textStyle = 1;
                                                        text = GloftPANI.getString(348) + " " + GloftPANI.getString(275 + kind);
                                                        break;
                                                    case 10:
                                                        textStyle = 1;
                                                        text = Entity.fitText(Entity.currentName, 128 - (textX << 1) - 5);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        case 25: {
                                            // Primera pasada cuenta las estadísticas visibles, la segunda las guarda
                                            if (Game.statList == null) {
                                                int count = 0;
                                                for (int pass = 0; pass < 2; pass++) {
                                                    for (int stat = 0; stat < entity.stats.length; stat++) {
                                                        if ((Entity.getStatInfo(stat, 1) & 1) != 1) {
                                                            if (pass == 1) {
                                                                Game.statList[count] = stat;
                                                            }
                                                            count++;
                                                        }
                                                    }
                                                    if (pass == 0) {
                                                        Game.statList = new int[count];
                                                        count = 0;
                                                    }
                                                }
                                            }
                                            // Element 19 is a heading. Elements from 20 form a
                                            // grid five rows high: (element - 20) % 5 plus the
                                            // scroll offset Game.selection[0] picks the row, and
                                            // (element - 20) / 5 the column. Element 27 is row 2
                                            // of column 1, which draws nothing.
                                            if (element == 19) {
                                                strId = 314;
                                                break;
                                            }
                                            int row = (element - 20) % 5 + Game.selection[0];
                                            int stat = Game.statList[row];
                                            int column = (element - 20) / 5;
                                            if (row < Game.statList.length) {
                                                if (column == 0) {
                                                    // Column 0 labels the row with string 119 plus the
                                                    // stat number.
                                                    strId = 119 + Game.statList[row];
                                                } else if (column != 1) {
                                                    // Later columns draw a 50-pixel bar; value 30 of
                                                    // maximum 120 gives 50 * 30 / 120 = 12 pixels. The
                                                    // value and maximum are then drawn as text 60 pixels
                                                    // further right.
                                                    int max = Entity.getStatInfo(stat, 3);
                                                    int value = Game.entities[0].stats[stat];
                                                    // In mode 13 the shown value is capped at
                                                    // Game.statLimit.
                                                    if (Game.mode == 13) {
                                                        value = Game.statLimit <= value ? Game.statLimit : value;
                                                    }
                                                    int barW = 50 * Math.abs(value) / max;
                                                    a_g.setColor(12434932);
                                                    a_g.fillRect(textX, textY, 50, 5);
                                                    // Below a quarter of the maximum uses the low color,
                                                    // below half a middle color, and otherwise the high
                                                    // color. Stats 17..21 swap the low and high colors.
                                                    int lowColor = stat >= 17 && stat <= 21 ? 65463 : 16736856;
                                                    int highColor = lowColor == 65463 ? 16736856 : 65463;
                                                    if (value < max / 4) {
                                                        a_g.setColor(lowColor);
                                                    } else if (value < max / 2) {
                                                        a_g.setColor(16773251);
                                                    } else {
                                                        a_g.setColor(highColor);
                                                    }
                                                    a_g.fillRect(textX, textY, barW, 5);
                                                    textX += 60;
                                                    a_g.setClip(textX, textY - 1, 100, 15);
                                                    Game.font.drawText(a_g,
                                                            String.valueOf(value) + " / " + String.valueOf(max),
                                                            textX, textY - 2, 0, 1);
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 11: {
                                    Entity entity = Game.entities[0];
                                    int species = (7 + (entity.stats[0] << 1) - 7) / 2;
                                    int part = Game.selection[1];
                                    // Menu 19 lists labels, values shown as the stored stat plus
                                    // one, a sequence chosen by stat 0, and color swatches.
                                    if (menuId == 19) {
                                        textStyle = 1;
                                        switch (element) {
                                            case 22:
                                                strId = 318;
                                                break;
                                            case 23:
                                                text = "" + (entity.stats[2] + 1);
                                                break;
                                            case 24:
                                                text = "" + (entity.stats[4] + 1);
                                                break;
                                            case 25:
                                                text = "" + (entity.stats[6] + 1);
                                                break;
                                            case 26:
                                                strId = 119;
                                                break;
                                            case 28:
                                                seq = 54 + entity.stats[0];
                                                break;
                                            case 30:
                                                strId = 452;
                                                break;
                                            case 31:
                                                // Swatch: a 15 by 9 black frame behind a 13 by 7
                                                // fill whose color is one entry of another sprite's
                                                // palette, chosen by a stat.
                                                a_g.setColor(0);
                                                a_g.fillRect(textX - 1, textY - 1, 15, 9);
                                                a_g.setColor(Game.partSprites[species][3].palettes[entity.stats[3]][2]);
                                                a_g.fillRect(textX, textY, 13, 7);
                                                break;
                                            case 32:
                                                a_g.setColor(0);
                                                a_g.fillRect(textX - 1, textY - 1, 15, 9);
                                                a_g.setColor(Game.partSprites[species][0].palettes[entity.stats[5]][5]);
                                                a_g.fillRect(textX, textY, 13, 7);
                                                break;
                                            case 33:
                                                a_g.setColor(0);
                                                a_g.fillRect(textX - 1, textY - 1, 15, 9);
                                                a_g.setColor(Game.partSprites[species][2].palettes[entity.stats[7]][5]);
                                                a_g.fillRect(textX, textY, 13, 7);
                                                break;
                                            case 34:
                                                strId = 449;
                                                break;
                                            case 35:
                                                strId = 450;
                                                break;
                                            case 36:
                                                strId = 451;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (menuId == 20 && element == 0) {
                                        Actor actor;
                                        (actor = Game.actors[0]).sprite.currentPalette = entity.attributes[15];
                                        actor.draw(a_g, textX << 8, textY << 8, 0);
                                    } else if (menuId == 25 && element == 1) {
                                        strId = 452;
                                        textStyle = 1;
                                    } else if (menuId == 26 && element == 1) {
                                        if (Game.cursor == 3) {
                                            strId = 449;
                                        }
                                        if (Game.cursor == 5) {
                                            strId = 450;
                                        }
                                        if (Game.cursor == 7) {
                                            strId = 451;
                                        }
                                        textStyle = 1;
                                    } else if (menuId == 26 && element == 2) {
                                        if (Game.cursor == 3) {
                                            text = "" + (entity.stats[2] + 1);
                                        }
                                        if (Game.cursor == 5) {
                                            text = "" + (entity.stats[4] + 1);
                                        }
                                        if (Game.cursor == 7) {
                                            text = "" + (entity.stats[6] + 1);
                                        }
                                        textStyle = 1;
                                    } else if (menuId == 28 && element == 1) {
                                        a_g.setColor(0);
                                        a_g.fillRect(textX - 1, textY - 1, 15, 9);
                                        if (Game.cursor == 4) {
                                            a_g.setColor(Game.partSprites[species][3].palettes[entity.stats[3]][2]);
                                            a_g.fillRect(textX, textY, 13, 7);
                                        }
                                        if (Game.cursor == 6) {
                                            a_g.setColor(Game.partSprites[species][0].palettes[entity.stats[5]][5]);
                                            a_g.fillRect(textX, textY, 13, 7);
                                        }
                                        if (Game.cursor == 8) {
                                            a_g.setColor(Game.partSprites[species][2].palettes[entity.stats[7]][5]);
                                            a_g.fillRect(textX, textY, 13, 7);
                                        }
                                    } else if (Game.cursor == 0) {
                                        textStyle = 1;
                                        if (element == 2) {
                                            strId = 119;
                                        } else if (element == 3) {
                                            seq = 54 + entity.stats[0];
                                        }
                                    } else if (Game.cursor == 1) {
                                        textStyle = 1;
                                        if (element == 2) {
                                            strId = 120;
                                        } else if (element == 3) {
                                            if (entity.stats[0] == 0) {
                                                Game.placeholderText = GloftPANI.getString(231);
                                            } else if (entity.stats[0] == 1) {
                                                Game.placeholderText = GloftPANI.getString(247);
                                            }
                                            text = Game.placeholderText;
                                        }
                                    }
                                    // Only cursor values 3..8 reach the shared swatch and value
                                    // elements below.
                                    if (Game.cursor != 3 && Game.cursor != 4 && Game.cursor != 5
                                            && Game.cursor != 6 && Game.cursor != 7 && Game.cursor != 8) {
                                        break;
                                    }
                                    // option maps cursors 3, 5 and 7 to 0, 1 and 2, and cursors 4,
                                    // 6 and 8 to 1, 2 and 3. Element 4 fills a swatch from palette
                                    // stats[2*option + 3], using entry 2 for option 0 and entry 5
                                    // otherwise. Element 5 shows stats[2*option + 2] + 1.
                                    int option = (Game.cursor - 2) / 2;
                                    if (element == 4) {
                                        a_g.setColor(Game.partSprites[species][part].palettes[entity.stats[(option + 1 << 1) + 1]][option == 0
                                                ? 2 : 5]);
                                        a_g.fillRect(textX, textY, 13, 7);
                                        break;
                                    }
                                    if (element == 5) {
                                        textStyle = 1;
                                        text = String.valueOf(entity.stats[2 * (option + 1)] + 1);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            seq = 8;
                        }
                        // A string id set in any branch above replaces text.
                        if (strId >= 0) {
                            text = GloftPANI.getString(strId);
                        }
                        if (text != null) {
                            Game.font.drawText(a_g, text, textX, textY, anchor, textStyle);
                        }
                        // Draws frame 0 of animation set seq from Game.sprites[1].
                        if (seq >= 0) {
                            Game.sprites[1].drawSequence(a_g, seq, 0, textX, textY, 0, 0, 0);
                        }
                        // Markers never fall through to the rectangle fill, and exceptions here
                        // are swallowed.
                        return;
                    } catch (Exception exception) {
                        return;
                    }
                }
                // Negative positions are moved up by 256 before the rectangle is filled.
                if (a_x < 0) a_x += 256;
                if (a_y < 0) a_y += 256;
                a_g.setColor(extraData[rect + 2] & 0xFF,
                            extraData[rect + 1] & 0xff,
                            extraData[rect] & 0xFF);
                a_g.fillRect(a_x, a_y, rectW, rectH);
            }
            return;
        }
        Image img = null;
        // Paletted layout: the image is looked up by currentPalette, frame and mirror bit. A miss
        // is decoded, encoded and stored.
        if ((flags & 0x1000000) != 0) {
            if (imageCache != null) img = imageCache[currentPalette][pI][mirror];
            if (img == null) {
                decodeFrame(pI);
                img = frameWidths[pI] > 0 && frameHeights[pI] > 0
                        ? encodeImage(palettes[currentPalette], pixelBuffer,
                                     frameWidths[pI], frameHeights[pI], mirror)
                        : null;
                if (img == null) return;
                imageCache[currentPalette][pI][mirror] = img;
            }
            a_g.drawImage(img, a_x, a_y, 0);
        }
        // Whole-image layout: clips to the part's w by h rectangle and draws the full image
        // shifted back by the frame's offsets. With offsets 32 and 16, image pixel (32, 16) lands
        // on (a_x, a_y). The caller's clip is restored afterwards.
        if ((flags & 0x20000000) != 0) {
            if (imageCache == null || imageCache[currentPalette] == null) return;
            Image alphaImg = imageCache[currentPalette][0][0];
            int clipX = a_g.getClipX();
            int clipY = a_g.getClipY();
            int clipW = a_g.getClipWidth();
            int clipH = a_g.getClipHeight();
            a_g.clipRect(a_x, a_y, w, h);
            a_g.drawImage(alphaImg, a_x - (offsetX[pI] & 0xff), a_y - (offsetY[pI] & 0xff), 0);
            a_g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Drops the packed pixels. Images already in imageCache still draw, but decodeFrame returns
     * null from then on.
     */
    final void releaseData()
    {
        pixelData = null;
        frameIndices = null;
    }

    /**
     * Clears each palette row, then the array. Encoding uses palettes, so frames must be cached
     * before this is called.
     */
    final void releasePalettes()
    {
        if (palettes != null) {
            int i = 0;
            for (; i < palettes.length; i++) {
                if (palettes[i] != null) palettes[i] = null;
            }
            palettes = null;
        }
    }

    final int getState()
    {
        return state;
    }

    final void setLoaded()
    {
        // 3 is the only value other than the initial 0 that state is given here.
        state = 3;
    }

    /**
     * Measures a_txt using this sprite as a font and leaves the result in the static textWidth and
     * textHeight. Frame 0's width is the space width and its height the line height. Each glyph
     * advances by its frame width, its record's x offset, the global spacing partData[1], and 1
     * more while '^' mode is on. Returns true when the '^' marks leave that mode on at the end.
     */
    final boolean measureText(String a_txt)
    {
        int gapSm = 0;
        int startX = 0;
        boolean italic = false;
        int length = frameWidths[0] & 0xff;
        textWidth = 0;
        textHeight = frameHeights[0] & 0xff;
        int character;
        // Every '}' (code 125) is replaced by Game.placeholderText while one is set.
        while (Game.placeholderText != null && (character = a_txt.indexOf(125)) != -1) {
            a_txt = a_txt.substring(0, character) + Game.placeholderText + a_txt.substring(character + 1, a_txt.length());
        }
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : a_txt.length();
        for (int i = start; i < end; i++) {
            character = a_txt.charAt(i);
            if (character == 94) {
                italic = !italic;
            } else {
                if (character == 95) {
                    continue;
                }
                // '\n' or ';' ends a line: the widest line is kept and the height grows by
                // Entity.lineSpacing, with ';' adding one more line height.
                if ((character == 10) || (character == 59)) {
                    int k = frameHeights[0] & 0xff;
                    if (startX > textWidth) textWidth = startX;
                    startX = 0;
                    textHeight += Entity.lineSpacing;
                    if (character == 59) {
                        textHeight += k;
                    }
                } else if (character <= 32) {
                    if (character == 32) {
                        startX += length;
                    } else if (character == 9) {
                        startX += length << 3;
                    }
                } else {
                    if (character > 255) {
                        // Los caracteres Unicode se buscan por pares en la tabla de equivalencias
                        for (int k = 0; k < UnicodeMap.codes.length; k++, k++) {
                            if (character == UnicodeMap.codes[k]) {
                                // UnicodeMap.codes holds character codes at even indices. A match
                                // at index k maps to glyph 230 + k / 2, so k = 4 gives 232.
                                // Characters with no match use glyph 0.
                                character = 230 + k / 2;
                                break;
                            }
                        }
                        if (character > 255) character = 0;
                    }
                    // charMap gives a part number, and partData is indexed as 4-byte records from
                    // its start.
                    gapSm = charMap[character] & 0xff;
                    int d = partData[gapSm << 2] & 0xff;
                    startX += (frameWidths[d] & 0xff) + partData[(gapSm << 2) + 1] + partData[1] + (italic ? 1 : 0);
                }
            }
        }
        if (startX > textWidth) textWidth = startX;
        // Removes the spacing added after the last glyph.
        if (textWidth > 0) textWidth -= partData[1];
        boolean result = false;
        if (italic == true) result = true;
        else result = false;
        return result;
    }

    /**
     * Draws a_txt with this sprite's glyphs at (a_x, a_y) in palette a_txtStyle. Bit 8 of a_p
     * right-aligns, 32 bottom-aligns and 2 centers vertically, all through measureText; bit 1
     * centers each line on a_x. A '+' at the start of a line centers that line on x 64 instead.
     * '^' toggles drawing each glyph twice, one pixel apart, '_' is skipped, and '\n' and ';'
     * break lines.
     */
    final void drawText(Graphics a_g, String a_txt, int a_x, int a_y, int a_p,
                        int a_txtStyle)
    {
        int gapSm = 0;
        int curY = 0;
        boolean newP = false;
        int length = frameWidths[0] & 0xff;
        if (a_txt == null) return;
        currentPalette = a_txtStyle;
        // The first record's y offset shifts the baseline for every glyph.
        curY = a_y - partData[2];
        // In state 14, only the first '%' is replaced with Game.percentText.
        if (Game.state == 14) {
            int idx = a_txt.indexOf('%');
            if (idx != -1) {
                a_txt = a_txt.substring(0, idx) + Game.percentText + a_txt.substring(idx + 1, a_txt.length());
            }
        }
        int curPos;
        while (Game.placeholderText != null && (curPos = a_txt.indexOf(125)) != -1) {
            a_txt = a_txt.substring(0, curPos) + Game.placeholderText + a_txt.substring(curPos + 1, a_txt.length());
        }
        int fullText = 0;
        // Bits 2, 8 and 32 (mask 42) need the text size, so measureText runs first.
        if ((a_p & 42) != 0) {
            measureText(a_txt);
            if ((a_p & 8) != 0) a_x -= textWidth;
            if ((a_p & 32) != 0) curY -= textHeight;
            else if ((a_p & 2) != 0) {
                curY -= textHeight >> 1;
            }
        }
        int xDB;
        xDB = a_x;
        int savedPalette = currentPalette;
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : a_txt.length();
        for (int i = start; i < end; i++) {
            curPos = a_txt.charAt(i);
            // fullText is 0 at the start of each line, so centering is decided once per line.
            if ((fullText == 0) && (((a_p & 1) != 0) || (curPos == 43))) {
                fullText = 1;
                newP = false;
                // A '+' counts only at the very start or right after '\n'. It is then skipped and
                // x is set to 64.
                if ((curPos == 43) && ((i == 0) || (a_txt.charAt(i - 1) == '\n'))) {
                    newP = true;
                    i++;
                    xDB = 64;
                }
                if ((!newP) && (curPos == 43)) {}
                else {
                    // Centra la línea midiendo su ancho hasta el siguiente salto
                    int nextPos = a_txt.indexOf(10, i);
                    // The line ends at the first '\n' or ';'. An active '^' is prefixed so the
                    // measured width includes the extra pixel per glyph.
                    int nextPosSemiPos = a_txt.indexOf(59, i);
                    if ((nextPosSemiPos != -1) && ((nextPos == -1) || (nextPosSemiPos < nextPos))) {
                        nextPos = nextPosSemiPos;
                    }
                    String str = a_txt.substring(i, nextPos != -1 ? nextPos : a_txt.length());
                    if (gapSm == 1) {
                        str = "^" + str;
                    }
                    // This overwrites the static textWidth and textHeight for each centered line.
                    measureText(str);
                    xDB -= (textWidth >> 1);
                }
                curPos = a_txt.charAt(i);
            }
            if (curPos == 94) {
                gapSm = 1 - gapSm;
            } else {
                if (curPos == 95) {
                    continue;
                }
                // Line break: x goes back to a_x and y moves down by Entity.lineSpacing plus the
                // line height, twice the height for ';'. Centering is armed again for the next
                // line.
                if ((curPos == 10) || (curPos == 59)) {
                    curY += Entity.lineSpacing;
                    fullText = 0;
                    int l = frameHeights[0] & 0xff;
                    xDB = a_x;
                    curY += l;
                    if (curPos == 59) {
                        curY += l;
                    }
                } else if (curPos <= 32) {
                    if (curPos == 32) {
                        xDB += length;
                    } else if (curPos == 9) {
                        xDB += length << 3;
                    }
                } else {
                    if (curPos > 255) {
                        for (int code = 0; code < UnicodeMap.codes.length; code++, code++) {
                            if (curPos == UnicodeMap.codes[code]) {
                                curPos = 230 + code / 2;
                                break;
                            }
                        }
                        if (curPos > 255) curPos = 0;
                    }
                    // Same glyph lookup as measureText. Set 0 is drawn through drawPart, so the
                    // part offsets and flags apply.
                    int shift = charMap[curPos] & 0xff;
                    int d = partData[shift << 2] & 0xff;
                    drawPart(a_g, 0, shift, xDB, curY, 0);
                    if (gapSm == 1) {
                        drawPart(a_g, 0, shift, xDB + 1, curY, 0);
                    }
                    // The advance matches measureText's formula, so measured and drawn widths
                    // agree.
                    xDB += (frameWidths[d] & 0xff) + (partData[(shift << 2) + 1]) + (partData[1]) + gapSm;
                }
            }
        }
        currentPalette = savedPalette;
    }

    /**
     * Outputs of measureText, shared by every sprite and read by drawText right after it measures.
     */
    static int              textWidth;
    static int              textHeight;
    /**
     * Number of part records in each part set.
     */
    byte[]              partCounts;
    /**
     * Index of each part set's first record in partData.
     */
    short[]             partOffsets;
    /**
     * Part records of 4 or 5 bytes. For a font, record 0's bytes 1 and 2 also serve as letter
     * spacing and baseline shift.
     */
    byte[]              partData;
    /**
     * Number of animation records in each animation set.
     */
    byte[]              animFrameCounts;
    /**
     * Index of each animation set's first 5-byte record in animFrameData.
     */
    short[]             animFrameOffsets;
    /**
     * Five-byte animation records: part set, an attribute byte read by getPartAttr, x shift, y
     * shift and flags.
     */
    byte[]              animFrameData;
    /**
     * Signed per-frame offsets when flag 0x2 is set. In the whole-image layout, drawPart reads
     * them unsigned as the frame's position in the image.
     */
    private byte[]            offsetX;
    private byte[]            offsetY;
    /**
     * Frame widths, read unsigned with & 0xff; 0 for frames without pixels.
     */
    byte[]              frameWidths;
    /**
     * Packed frame pixels, or in the whole-image layout a complete image file that cacheFrame
     * patches and decodes.
     */
    private byte[]            pixelData;
    /**
     * Maps character codes 0..255 to glyph part numbers; load does not set it.
     */
    byte[]              charMap;
    /**
     * ARGB colors for each palette. Entry 0 of every palette that load fills is 0.
     */
    int[][]             palettes;
    /**
     * Number of palettes stored in the resource; it also sizes imageCache.
     */
    int                 paletteCount;
    /**
     * Palette for each frame, built by cacheFrame from 5-byte part records.
     */
    private short[]           frameToPalette = null;
}
