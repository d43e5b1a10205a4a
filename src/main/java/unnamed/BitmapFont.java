/*
 * Renders text with bitmap fonts held in static per-font arrays. loadFont fills one font slot, and
 * every draw, measure and split method reads that slot through its font index. A font uses one of
 * three glyph formats: 0 cuts glyphs from a PNG strip, 1 fills small rectangles packed into
 * nibbles, and 2 fills rectangles stored one byte per field. All three formats take their
 * character order and advance widths from a .bmf metrics resource. Width measuring drives
 * alignment, scrolling and line splitting, and splitLines first hyphenates words too wide for a
 * line before breaking at spaces, newlines and tildes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance reads and writes the same font slots.
 */
public class BitmapFont {
    private static Image[] glyphImages;
    private static byte glyphRects[][];
    private static String chars[];
    private static byte charWidths[][];
    /**
     * Running sum of the widths of the characters before each one, which is its x position along
     * the unwrapped glyph strip.
     */
    private static short charOffsets[][];
    private static byte spacing[];
    private static byte spaceWidth[];
    private static byte charHeight[];
    /**
     * Width at which the glyph strip wraps onto the next row of the image, used by drawGlyph.
     */
    private static short imageWidth[];
    /**
     * 0, 1 or 2 selects drawGlyph, drawBlocks or drawRects; any other value makes the draw loops
     * skip every character.
     */
    private static byte glyphFormat[];
    /**
     * Scratch array that splitLines fills before copying out exactly the number of lines produced.
     */
    private static String splitBuffer[];

    /**
     * Allocates one slot per font; because the arrays are static, constructing again discards
     * every font loaded before.
     */
    public BitmapFont(int fontCount) {
        try {
            glyphImages = new Image[fontCount];
            glyphRects = new byte[fontCount][];
            chars = new String[fontCount];
            charWidths = new byte[fontCount][];
            charOffsets = new short[fontCount][];
            spacing = new byte[fontCount];
            spaceWidth = new byte[fontCount];
            charHeight = new byte[fontCount];
            imageWidth = new short[fontCount];
            glyphFormat = new byte[fontCount];
        } catch (Exception e) {
        }
    }

    /**
     * Format 0 loads the glyph image and formats 1 and 2 load the rectangle bytes, while metrics
     * are read for every format. Exceptions are swallowed, so a missing resource leaves the slot
     * partly filled and later calls on it may draw or measure nothing.
     */
    public void loadFont(int fontIndex, String fontName, byte charSpacing, byte spaceWidthVal, byte charHeightVal, short imageWidthVal, byte glyphFormatVal) {
        try {
            if (glyphFormatVal == 0) {
                glyphImages[fontIndex] = Image.createImage("/" + fontName + ".png");
            } else if (glyphFormatVal == 1 || glyphFormatVal == 2) {
                glyphRects[fontIndex] = readResource("/" + fontName + ".bin");
            }
            spacing[fontIndex] = charSpacing;
            spaceWidth[fontIndex] = spaceWidthVal;
            charHeight[fontIndex] = charHeightVal;
            imageWidth[fontIndex] = imageWidthVal;
            glyphFormat[fontIndex] = glyphFormatVal;
            readMetrics(fontIndex, fontName);
        } catch (Exception e) {
        }
    }

    /**
     * The .bmf stream holds a UTF string of the font's characters followed by one signed width
     * byte per character, in the same order. Example: widths 4, 6 and 5 give offsets 0, 4 and 10.
     */
    private void readMetrics(int fontIndex, String fontName) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + fontName + ".bmf");
            DataInputStream din = new DataInputStream(in);
            chars[fontIndex] = din.readUTF();
            int numChars = chars[fontIndex].length();
            charWidths[fontIndex] = new byte[numChars];
            charOffsets[fontIndex] = new short[numChars];
            short offset = 0;
            for (int i = 0; i < numChars; i++) {
                charWidths[fontIndex][i] = din.readByte();
                charOffsets[fontIndex][i] = offset;
                offset = (short) (offset + charWidths[fontIndex][i]);
            }
            try {
                din.close();
            } catch (IOException e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * x is the left edge for LEFT, the right edge for RIGHT, and for HCENTER the left edge of a
     * box width wide; any other align draws from x. Example: width 100 and a text width of 40,
     * centered, shift x by 30. Each draw method returns its advance, which moves x along.
     */
    public void drawAligned(Graphics g, String text, int x, int y, int width, int align, int fontIndex) {
        try {
            if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
                int textWidth = measureWidth(text, fontIndex);
                if (align == Graphics.HCENTER) {
                    x += width / 2 - textWidth / 2;
                } else if (align == Graphics.RIGHT) {
                    x -= textWidth;
                }
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (glyphFormat[fontIndex] == 0) {
                    x += drawGlyph(g, c, x, y, fontIndex);
                } else if (glyphFormat[fontIndex] == 1) {
                    x += drawBlocks(g, c, x, y, fontIndex);
                } else if (glyphFormat[fontIndex] == 2) {
                    x += drawRects(g, c, x, y, fontIndex);
                }
            }
        } catch (Exception e) {
        }
    }

    public void drawCentered(Graphics g, String text, int x, int y, int width, int height, int align, int fontIndex) {
        // Centers the glyph row within height and adds one pixel when the glyph height is odd:
        // height 20 and glyph height 7 give y + 6 + 1.
        int yOffset = y + (height - charHeight[fontIndex]) / 2;
        if (charHeight[fontIndex] % 2 > 0) {
            yOffset++;
        }
        try {
            if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
                int textWidth = measureWidth(text, fontIndex);
                if (align == Graphics.HCENTER) {
                    x += width / 2 - textWidth / 2;
                } else if (align == Graphics.RIGHT) {
                    x -= textWidth;
                }
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (glyphFormat[fontIndex] == 0) {
                    x += drawGlyph(g, c, x, yOffset, fontIndex);
                } else if (glyphFormat[fontIndex] == 1) {
                    x += drawBlocks(g, c, x, yOffset, fontIndex);
                } else if (glyphFormat[fontIndex] == 2) {
                    x += drawRects(g, c, x, yOffset, fontIndex);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text narrower than width is drawn normally with align. Otherwise the clip is narrowed to
     * x..x+width, keeping the old vertical clip, the text is drawn left aligned and shifted by
     * scrollOffset, and the old clip is restored afterwards.
     */
    public void drawScrolling(Graphics g, String text, int x, int y, int width, int align, int fontIndex, int scrollDistance, int gap, int scrollOffset) {
        int textWidth = measureWidth(text, fontIndex);
        if (textWidth >= width) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x, clipY, width, clipH);
            if (scrollDistance > 0) {
                // With a positive scrollDistance, two copies are drawn total pixels apart, so one
                // follows the other as the first slides out. Example: text width 150, gap 20 and
                // scrollDistance 200 shift both copies left by 200 % 170 = 30.
                int total = textWidth + gap;
                for (int i = 0; i < 2; i++) {
                    drawAligned(g, text, x + scrollOffset - scrollDistance % total + i * total, y, width, Graphics.LEFT, fontIndex);
                }
            } else {
                drawAligned(g, text, x + scrollOffset, y, width, Graphics.LEFT, fontIndex);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            drawAligned(g, text, x, y, width, align, fontIndex);
        }
    }

    /**
     * Returns the number of lines drawn: 1 when the text fits and is not preWrapped, and 0 when
     * splitting yields null, which includes text needing more than 128 lines. Lines are lineStep
     * pixels apart.
     */
    public int drawWrapped(Graphics g, String text, int x, int y, int width, int align, int fontIndex, int lineStep, boolean preWrapped) {
        int lineCount = 1;
        if (preWrapped || needsWrap(text, x, width, fontIndex)) {
            String[] lines = splitLines(text, width, fontIndex, 128);
            for (int i = 0; lines != null && i < lines.length; i++) {
                drawAligned(g, lines[i], x, y + i * lineStep, width, align, fontIndex);
            }
            lineCount = lines == null ? 0 : lines.length;
        } else {
            drawAligned(g, text, x, y, width, align, fontIndex);
        }
        return lineCount;
    }

    /**
     * Finds the character's position in the font's string and cuts its cell out of the image; the
     * strip offset wraps every imageWidth pixels onto a new row charHeight tall. Example: offset
     * 130, imageWidth 128 and height 10 give source 2, 10. Returns width plus spacing, spaceWidth
     * for blanks, or 0 for a character the font lacks.
     */
    public int drawGlyph(Graphics g, char c, int x, int y, int fontIndex) {
        if (isSpace(c)) {
            return spaceWidth[fontIndex];
        }
        int index = chars[fontIndex].indexOf(c);
        if (index >= 0) {
            int srcX = charOffsets[fontIndex][index] % imageWidth[fontIndex];
            int srcY = (charOffsets[fontIndex][index] / imageWidth[fontIndex]) * charHeight[fontIndex];
            g.drawRegion(glyphImages[fontIndex], srcX, srcY, charWidths[fontIndex][index], charHeight[fontIndex], 0, x, y, Graphics.LEFT | Graphics.TOP);
            return charWidths[fontIndex][index] + spacing[fontIndex];
        }
        return 0;
    }

    /**
     * The resource starts with a two-byte entry per character whose bytes combine as first*128 +
     * second into that glyph's data position. The data holds a count byte, one skipped byte, then
     * two bytes per rectangle.
     */
    public int drawBlocks(Graphics g, char c, int x, int y, int fontIndex) {
        if (isSpace(c)) {
            return spaceWidth[fontIndex];
        }
        int index = chars[fontIndex].indexOf(c);
        if (index >= 0) {
            int blockIndex = 2 * index;
            int blockPos = glyphRects[fontIndex][blockIndex] * 128 + glyphRects[fontIndex][blockIndex + 1];
            int blockCount = glyphRects[fontIndex][blockPos];
            for (int i = 0; i < blockCount; i++) {
                // each block takes two bytes: high nibble is the offset, low nibble the size
                int entry = blockPos + 2 + 2 * i;
                int w = glyphRects[fontIndex][entry] & 15;
                int h = glyphRects[fontIndex][entry + 1] & 15;
                // Example: bytes 0x23 and 0x14 fill a 3 by 4 rectangle at dx 2, dy 1.
                int dx = glyphRects[fontIndex][entry] >> 4 & 15;
                int dy = glyphRects[fontIndex][entry + 1] >> 4 & 15;
                g.fillRect(x + dx, y + dy, w, h);
            }
            return charWidths[fontIndex][index] + spacing[fontIndex];
        }
        return 0;
    }

    /**
     * Same lookup as drawBlocks, but the per-character table entries are four bytes apart and only
     * their first two bytes form the position. After the count byte two bytes are skipped, then
     * each rectangle takes dx, dy, width and height bytes.
     */
    public int drawRects(Graphics g, char c, int x, int y, int fontIndex) {
        if (isSpace(c)) {
            return spaceWidth[fontIndex];
        }
        int index = chars[fontIndex].indexOf(c);
        if (index >= 0) {
            int blockIndex = 4 * index;
            int blockPos = glyphRects[fontIndex][blockIndex] * 128 + glyphRects[fontIndex][blockIndex + 1];
            int blockCount = glyphRects[fontIndex][blockPos];
            for (int i = 0; i < blockCount; i++) {
                int entry = blockPos + 3 + 4 * i;
                int dx = glyphRects[fontIndex][entry];
                int dy = glyphRects[fontIndex][entry + 1];
                int w = glyphRects[fontIndex][entry + 2];
                int h = glyphRects[fontIndex][entry + 3];
                g.fillRect(dx + x, dy + y, w, h);
            }
            return charWidths[fontIndex][index] + spacing[fontIndex];
        }
        return 0;
    }

    /**
     * Sums each known character's width plus spacing and each blank's spaceWidth, then removes the
     * trailing spacing. Example: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. Unknown
     * characters count 0, an empty string gives minus spacing, and null text gives 0 through the
     * caught exception.
     */
    public int measureWidth(String text, int fontIndex) {
        int width = 0;
        try {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (isSpace(c)) {
                    width += spaceWidth[fontIndex];
                } else if (chars[fontIndex].indexOf(c) >= 0) {
                    width += charWidths[fontIndex][chars[fontIndex].indexOf(c)] + spacing[fontIndex];
                }
                i++;
            }
            width -= spacing[fontIndex];
        } catch (Exception e) {
        }
        return width;
    }

    /**
     * Words are runs between spaces, newlines and the end of text. A word at least width wide gets
     * "- " inserted after its longest prefix that still fits with the hyphen. Scanning then
     * restarts just past that word's start, so the remaining piece is checked again and split once
     * more if still too wide.
     */
    public String fixUnsplittableWords(String text, int width, int fontIndex) {
        try {
            int wordStart = 0;
            int i = 0;
            while (i <= text.length()) {
                if (i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                    if (measureWidth(text.substring(wordStart, i), fontIndex) >= width) {
                        int pos = wordStart;
                        while (measureWidth(text.substring(wordStart, pos) + "- ", fontIndex) < width) {
                            pos++;
                        }
                        // The loop stops at the first length that no longer fits, so stepping back
                        // one gives the longest fitting prefix.
                        pos--;
                        text = text.substring(0, pos) + "- " + text.substring(pos);
                        i = wordStart;
                    } else {
                        wordStart = i + 1;
                    }
                }
                i++;
            }
        } catch (Exception ex) {
            // On failure the error is logged and the text as modified so far is returned.
            GameScreen.debugLog("fixUnsplittableWords error:" + ex);
        }
        return text;
    }

    /**
     * Breaks at a space only once the text since the line start has reached width, ending the line
     * at the previous space; newline and tilde always end the line. Example: if "aa bb" fits but
     * "aa bb cc" does not, the result is "aa bb" and "cc". Returns null for null or empty text, or
     * when more than maxLines lines overflow splitBuffer.
     */
    public String[] splitLines(String text, int width, int fontIndex, int maxLines) {
        String result[] = null;
        text = fixUnsplittableWords(text, width, fontIndex);
        try {
            if (text == null || text.equals("")) {
                return null;
            }
            int lineStart = 0;
            int lastSpace = 0;
            int lineIndex = 0;
            splitBuffer = new String[maxLines];
            int i = 0;
            while (i < text.length()) {
                if ((text.charAt(i) == ' ' || text.charAt(i) == '\n') || text.charAt(i) == '~') {
                    // A plain space only records a break point, first emitting the line if it has
                    // already overflowed.
                    if (text.charAt(i) != '\n' && text.charAt(i) != '~') {
                        if (measureWidth(text.substring(lineStart, i), fontIndex) >= width) {
                            splitBuffer[lineIndex++] = text.substring(lineStart, lastSpace);
                            lineStart = lastSpace + 1;
                            lastSpace = i;
                        } else {
                            lastSpace = i;
                        }
                    } else {
                        // Before the forced break, an overflowing line is still cut at its last
                        // space.
                        if (measureWidth(text.substring(lineStart, i), fontIndex) >= width) {
                            splitBuffer[lineIndex++] = text.substring(lineStart, lastSpace);
                            lineStart = lastSpace + 1;
                        }
                        splitBuffer[lineIndex++] = text.substring(lineStart, i);
                        lineStart = i + 1;
                        lastSpace = i;
                    }
                }
                i++;
            }
            // The tail after the last break gets the same overflow check before it is emitted.
            if (measureWidth(text.substring(lineStart, text.length()), fontIndex) >= width) {
                splitBuffer[lineIndex++] = text.substring(lineStart, lastSpace);
                lineStart = lastSpace + 1;
            }
            splitBuffer[lineIndex++] = text.substring(lineStart);
            result = new String[lineIndex];
            System.arraycopy(splitBuffer, 0, result, 0, result.length);
        } catch (Exception e) {
        }
        return result;
    }

    public int getCharHeight(int fontIndex) {
        return charHeight[fontIndex];
    }

    public int countLines(String text, int width, int fontIndex) {
        String lines[] = splitLines(text, width, fontIndex, 128);
        return lines == null ? 0 : lines.length;
    }

    /**
     * Non-breaking space and tilde are drawn and measured as blanks too; the tilde also forces a
     * line break in splitLines.
     */
    private boolean isSpace(char c) {
        return (c == ' ' || c == '\u00a0' || c == '~');
    }

    /**
     * x has no effect on the result.
     */
    private boolean needsWrap(String text, int x, int width, int fontIndex) {
        return measureWidth(text, fontIndex) >= width;
    }

    /**
     * Reads the whole resource in 256-byte chunks until read returns 0 or less; returns null if
     * opening or reading fails.
     */
    private byte[] readResource(String path) {
        byte data[] = null;
        byte buffer[] = new byte[256];
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }
            in.close();
            data = bos.toByteArray();
        } catch (Exception ex) {
        }
        return data;
    }
}
