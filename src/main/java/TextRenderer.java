/*
 * Lays out and draws byte strings in one small system font with a one-pixel shadow. drawTextRun
 * splits the bytes into lines at '|', a zero byte or the data end, measures each line with font
 * widths, and stores its position and slice in a pooled Glyph record; it then either draws the
 * visible records through drawUtf8Lines, which decodes UTF-8 and calls drawShadowedText, or stores
 * the laid-out size. init must succeed first, since it creates the pooled records and loads the
 * sprite whose first sequence pivot is used for vertical centring.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int lineHeight;
    private AnimSprite glyphs;
    private byte[] glyphBuffer = new byte[1536];
    /**
     * One record per laid-out line, created by init and refilled on each drawTextRun call.
     */
    private Glyph[] entries = new Glyph[128];
    /**
     * drawTextRun advances by a third of this width per non-ASCII byte, so a three-byte UTF-8 CJK character
     * advances one full width. A width of 12 gives 4 per byte.
     */
    public int cjkWidth = font.stringWidth("\u597d");
    /**
     * lastX and lastY are set only for empty input, lastWidth and lastHeight only in measure-only
     * mode.
     */
    public int lastX;
    public int lastY;
    public int lastWidth;
    public int lastHeight;

    /**
     * Returns 1 on success and 0 when the sprite fails to load, leaving lineHeight and the records
     * unset.
     */
    public final int init(int id) {
        this.glyphs = new AnimSprite();
        if (this.glyphs == null || !this.glyphs.load(id)) {
            return 0;
        }
        this.lineHeight = font.getHeight();
        for (int k = 0; k < 128; ++k) {
            this.entries[k] = new Glyph();
        }
        return 1;
    }

    /**
     * The white copy is drawn shadowOffset px up and left of the black one, so a shadowOffset of 1
     * lets the shadow fall down and right, and -1 up and left.
     */
    public final void drawShadowedText(Graphics g, String s, int x, int y, int shadowOffset) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x - shadowOffset, y - shadowOffset, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawUtf8Lines(Graphics g, int x, int y, byte[] data, int offset, int length, int shadowOffset, int flags) {
        if (length == 0) {
            return;
        }
        // The clip is saved here and restored at the end so the caller's clip is left as it was.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        // If decoding throws, this initial text is what gets drawn.
        String text = "oo";
        try {
            byte[] bytes = new byte[length];
            for (int k = offset; k < offset + length; ++k) {
                bytes[k - offset] = data[k];
            }
            text = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int pos = 0;
        int dx = 0;
        // Each '|'-separated piece is drawn at the same x and y, since dx stays 0.
        while ((pos = text.indexOf("|")) >= 0) {
            this.drawShadowedText(g, text.substring(0, pos), x + dx, y, shadowOffset);
            dx += 0;
            text = text.substring(pos + 1);
        }
        this.drawShadowedText(g, text, x + dx, y, shadowOffset);
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Counts bytes from offset up to the first zero or the array end: {65, 66, 0} from offset 0
     * gives 2; null data gives 0.
     */
    private static final int measureCString(byte[] data, int offset) {
        if (data == null) {
            return 0;
        }
        int len = data.length;
        int end = offset;
        while (end < len && data[end] != 0) {
            ++end;
        }
        return end - offset;
    }

    // Splits the text at '|' into lines and draws them unless measureOnly is set;
    // returns the offset where layout stopped.
    public final int drawTextRun(Graphics g, int x, int y, int width, int height, int mode, byte[] data, int offset, int lineSpacing, int charCount, boolean measureOnly) {
        int shadowOffset = 1;
        // A negative count is replaced by the measured length; otherwise it becomes count +
        // offset, so with offset 5 a count of 0 becomes 5 and layout still runs. The count only
        // decides the empty branch below; scanning itself stops at a zero byte, the data end or
        // the height limit.
        if (charCount < 0) {
            charCount = TextRenderer.measureCString(data, offset);
        } else {
            charCount += offset;
        }
        int alignMode = 0;
        // Mode flag 4 centres and flag 2 right-aligns, with 4 winning when both are set; otherwise
        // lines start at x.
        if ((mode & 4) != 0) {
            alignMode = 1;
        } else if ((mode & 2) != 0) {
            alignMode = 2;
        }
        int startX = x;
        int startY = y;
        int right = x + width;
        int bottom = y + height;
        int originalWidth = width;
        int totalHeight = 0;
        int lineWidth = 0;
        int lineHeightWithSpacing = this.lineHeight + lineSpacing;
        // The mask keeps flags 1, 2, 4, 0x10 and 0x100; 0x100 reverses the shadow direction and
        // 0x10 requests vertical centring.
        if (((mode &= 0x117) & 0x100) != 0) {
            shadowOffset = -1;
        }
        if (data == null || charCount <= 0) {
            this.lastX = startX - shadowOffset;
            this.lastY = startY;
            if ((mode & 4) != 0) {
                this.lastX += originalWidth >> 1;
            } else if ((mode & 2) != 0) {
                this.lastX += originalWidth;
            }
            if ((mode & 0x10) != 0) {
                // The shift applies to the whole sum. With height 40, spacing line 14, lineHeight
                // 12 and pivot y 10, this gives (40 - 14 + 2) >> 1 = 14.
                this.lastY += height - lineHeightWithSpacing + (this.lineHeight - this.glyphs.data.sequences[0].pivotY) >> 1;
            }
            return 0;
        }
        Glyph[] linePool = this.entries;
        int lineCount = 0;
        int lineStart = offset;
        int charCur = offset;
        int dataLen = data.length;
        int glyphIndex = 0;
        int code = data[offset] & 0xFF;
        int nextCode = code;
        // One pass per line, which ends once the next line would start at or below bottom.
        while (lineStart < dataLen && code != 0 && y + totalHeight < bottom) {
            while (true) {
                if (charCur >= dataLen) break;
                code = nextCode;
                if (charCur < dataLen - 1) {
                    nextCode = data[charCur + 1] & 0xFF;
                }
                // Byte 124 is '|': it ends the line and is consumed, so the next line starts after
                // it; a zero byte ends the line without being consumed.
                if (code == 124) {
                    ++charCur;
                    break;
                }
                if (code == 0) break;
                glyphIndex = 0;
                if (code == 160) {
                    code = 32;
                }
                glyphIndex = code - 32;
                if (glyphIndex < 0 || glyphIndex >= 10000) {
                    glyphIndex = 0;
                }
                lineWidth += code < 128 ? font.charWidth((char) code) : this.cjkWidth / 3;
                ++charCur;
            }
            // Reaching the data end is treated like a '|' so the last line is still recorded.
            if (charCur >= dataLen) {
                charCur = dataLen;
                code = 124;
            }
            if (code != 124 && code != 0) continue;
            int drawY = startY;
            // lineW first holds the measured width less the shadow and is then reused as the
            // line's x. Centred with x 10, width 100 and a measured 41: lineW 40, x = 10 + (60 >>
            // 1) = 40; right-aligned it is 110 - 40 = 70.
            int lineW = lineWidth - shadowOffset;
            switch (alignMode) {
                case 0: {
                    lineW = x;
                    break;
                }
                case 1: {
                    lineW = x + (originalWidth - lineW >> 1);
                    break;
                }
                case 2: {
                    lineW = right - lineW;
                }
            }
            Glyph entry = linePool[lineCount];
            entry.x = lineW;
            entry.y = drawY;
            entry.text = data;
            entry.start = lineStart;
            entry.length = charCur - lineStart;
            ++lineCount;
            startY += lineHeightWithSpacing;
            totalHeight += lineHeightWithSpacing;
            lineWidth = 0;
            lineStart = charCur;
        }
        if (!measureOnly) {
            // x is reused as the vertical offset added to every line; it stays 0 without flag
            // 0x10.
            x = 0;
            if ((mode & 0x10) != 0) {
                // code and x are reused here for the vertical centring offset.
                code = totalHeight - (this.lineHeight - this.glyphs.data.sequences[0].pivotY);
                x = height - code >> 1;
            }
            for (int i = 0; i < lineCount; ++i) {
                // Lines lying wholly above the screen or starting at or below its height are
                // skipped.
                if (linePool[i].y + x < -this.lineHeight || linePool[i].y + x >= GameApp.instance.screenHeight) continue;
                this.drawUtf8Lines(g, linePool[i].x, linePool[i].y + x, linePool[i].text, linePool[i].start, linePool[i].length, shadowOffset, mode);
            }
            // charCur is where layout stopped, which is the start of the first unlaid line when
            // the height limit cut the text short.
            return charCur;
        }
        // The stored width is the box width passed in, not the widest line.
        this.lastWidth = originalWidth;
        this.lastHeight = totalHeight;
        return charCur;
    }

    private static final class Glyph {
        public int x;
        public int y;
        public byte[] text;
        public int start;
        public int length;
    }
}
