/*
 * Holds a zero-terminated byte string, set from a string id, a caller buffer or a number, and
 * draws it through the shared TextRenderer with optional backdrop, frame and highlight.
 * insertChar, replaceChar and deleteChar keep the text terminated and track its capacity in
 * textLength. handleKey builds multi-tap entry on them: a character stays pending at cursorIndex
 * while lastKey is set, and update(dt) commits it when repeatTimer runs out. Every edit resets
 * textId to -1, so onFinish never reloads resource text over typed text.
 */
import javax.microedition.lcdui.Graphics;

public final class TextField extends Entity {
    public TextRenderer textRenderer;
    public byte[] text;
    /**
     * Capacity counted as measured length plus terminator. It is set by setText and setTextId and
     * raised when insertChar grows the array, and in-place inserts need length + 2 to fit within
     * it.
     */
    public int textLength;
    public int textId;
    public boolean hasBackdrop;
    public int backColor;
    public boolean hasFrame;
    public int frameColor;
    public boolean highlighted;
    public int highlightColor;
    public int alignment;
    public int style;
    public int textColor;
    public boolean acceptsInput;
    /**
     * Position where the next character goes. setCursor clamps it between 0 and the text length.
     */
    public int cursorIndex;
    /**
     * Limit for multi-tap insertion only. Zero or less means no limit.
     */
    public int maxLength;
    /**
     * Adds round ends to the backdrop and suppresses the frame.
     */
    public boolean showEdgeMarks;
    /**
     * Single key bit of the pending multi-tap character, or 0 when nothing is pending.
     */
    public int lastKey;
    public int keyIndex;
    /**
     * Time left before the pending character is committed, counted down by update(dt).
     */
    public int repeatTimer;

    public TextField() {
        this.textRenderer = GameApp.instance.textRenderer;
        // -1 marks text that did not come from a string id.
        this.textId = -1;
    }

    private final void clearText() {
        if (this.text != null) {
            this.text = null;
        }

        this.textId = -1;
        this.textLength = 0;
    }

    // Fills a disc of the given diameter row by row, using 20.12 fixed point.
    private final void drawDisc(Graphics g, int x, int y, int size) {
        // Radius is (size - 1) / 2 in 20.12. For a size of 5, the radius is 2.0, rows run from y
        // to y + 4 around a center at y + 2, and the top and bottom rows get a half width of 0, so
        // each is a single pixel.
        int radius = size - 1 << 11;
        int radiusSquared = GameApp.mulFixed(radius, radius);
        int centerX = (x << 12) + 2048;
        int startY = (y << 12) + 2048;
        int centerY = startY + radius;
        int endY = startY + (size - 1 << 12);

        for (int rowY = startY; rowY <= endY; rowY += 4096) {
            int dy = centerY - rowY;
            int halfWidth = GameApp.sqrtFixed(radiusSquared - GameApp.mulFixed(dy, dy));
            int row = rowY >> 12;
            g.drawLine(centerX - halfWidth >> 12, row, centerX + halfWidth >> 12, row);
        }

    }

    /**
     * Sets width and height in 20.12 from the renderer's last measured run. Both stay 0 without
     * text or renderer.
     */
    public final void layoutText() {
        this.width = 0;
        this.height = 0;
        if (this.text != null && this.textRenderer != null) {
            int flags;
            switch (this.alignment) {
                case 1:
                    flags = 4;
                    break;

                case 2:
                    flags = 2;
                    break;

                default:
                    flags = 1;
            }

            switch (this.style) {
                case 1:
                    flags |= 16;
                    break;
            }

            // Measured against the full screen at 0,0 with the same flags as draw. Only lastWidth
            // and lastHeight are taken from the renderer.
            this.textRenderer.drawTextRun(GameApp.instance.getGraphics(), 0, 0, GameApp.instance.screenWidth, GameApp.instance.screenHeight, flags | 256, this.text, 0, 0, -1, true);
            this.width = this.textRenderer.lastWidth << 12;
            this.height = this.textRenderer.lastHeight << 12;
        }
    }

    public final int measure(byte[] bytes) {
        // Counts bytes before the first 0 or the array end. A null or empty array gives 0.
        int length = 0;
        if (bytes != null && bytes.length != 0) {
            while (length < bytes.length && bytes[length] != 0) {
                ++length;
            }

            return length;
        } else {
            return length;
        }
    }

    public final int getTextLength() {
        return this.text != null ? this.measure(this.text) : 0;
    }

    public final void setTextId(int textId) {
        this.clearText();
        // textId is stored even when negative. textLength then counts the visible bytes plus the
        // terminator.
        if (textId > -1) {
            this.text = GameApp.getStringBytes(textId);
        }

        this.textId = textId;
        if (this.text != null) {
            this.textLength = this.measure(this.text) + 1;
        }

    }

    public final void setText(byte[] data, boolean keepReference) {
        this.clearText();
        // With keepReference the caller's array is shared, so later edits change it in place.
        // Otherwise a copy is made.
        if (keepReference || data == null) {
            this.text = data;
        } else {
            this.text = GameApp.copyCString(data);
        }

        if (this.text != null) {
            this.textLength = this.measure(this.text) + 1;
        } else {
            this.textLength = 0;
        }

    }

    public final void setNumber(int number) {
        this.setNumberFormatted(number, false);
    }

    public final void setNumberFormatted(int number, boolean groupDigits) {
        // For example, 1234567 gives textLength 8: commas go in at positions 4 and then 1 for
        // 1,234,567. For -1234, firstDigit 1 leaves one comma at 2, giving -1,234.
        this.setText(GameApp.intToBytes(number), true);
        if (groupDigits) {
            int firstDigit = number < 0 ? 1 : 0;
            int position = this.textLength - 1;

            // insert a ',' every three digits from the right
            while (true) {
                position -= 3;
                if (position <= firstDigit) {
                    break;
                }

                this.insertChar(position, (byte) 44);
            }
        }

    }

    public final void setCursor(int index) {
        int length = 0;
        this.cursorIndex = index;
        // A negative index becomes 0, and anything past the text length becomes the length.
        if (this.cursorIndex < 0) {
            this.cursorIndex = 0;
            return;
        }

        if (this.text != null) {
            length = this.measure(this.text);
        }

        if (this.cursorIndex > length) {
            this.cursorIndex = length;
        }

    }

    public final void insertChar(int index, byte ch) {
        // The text no longer matches a resource string once edited.
        this.textId = -1;
        if (this.text != null) {
            int length = this.measure(this.text);
            if (index < 0) {
                index = 0;
            }

            if (index > length) {
                index = length;
            }

            int i;
            // Example: for "ab" with capacity 3, length 2 needs 4, so a new 4-byte array is built
            // around the character. With enough room, the bytes from the terminator down to index
            // shift up by one.
            if (length + 2 > this.textLength) {
                byte[] grown = GameApp.newByteArray(length + 2);
                if (index > 0) {
                    System.arraycopy(this.text, 0, grown, 0, index);
                }

                grown[index] = ch;
                grown[index + 1] = 0;
                if (index < length) {
                    System.arraycopy(this.text, index, grown, index + 1, length - index);
                }

                this.text = grown;
                this.textLength = length + 2;
            } else {
                for (i = length; i >= index; --i) {
                    this.text[i + 1] = this.text[i];
                }

                this.text[index] = ch;
            }

        } else {
            // With no text yet, the field becomes the single character plus a terminator.
            this.text = GameApp.newByteArray(2);
            this.text[0] = ch;
            this.text[1] = 0;
            this.textLength = 2;
        }
    }

    public final void replaceChar(int index, byte ch) {
        this.textId = -1;
        if (this.text != null) {
            int length = this.measure(this.text);
            if (index < 0) {
                index = 0;
            }

            // The index is clamped to the last character. On empty text it becomes -1 and nothing
            // is written.
            if (index >= length) {
                index = length - 1;
            }

            if (index >= 0) {
                this.text[index] = ch;
            }
        }

    }

    public final void deleteChar(int index) {
        this.textId = -1;
        if (this.text != null) {
            int length;
            // One character or none leaves an empty string.
            if ((length = this.measure(this.text)) <= 1) {
                this.text[0] = 0;
                return;
            }

            if (index < 0) {
                index = 0;
            }

            if (index >= length) {
                index = length - 1;
            }

            int i;
            // Example: "abc" with index 1 shifts 'c' down and terminates, giving "ac".
            for (i = index + 1; i < length; ++i) {
                this.text[i - 1] = this.text[i];
            }

            this.text[i - 1] = 0;
        }

    }

    /**
     * Multi-tap editor. Key bits 0 to 9 and 11 pick character sets keyChars 0 to 10, lowest bit
     * first. keys is cut down to that single bit so a repeated press can be recognised. A pending
     * character sits at cursorIndex until a different key, a timeout or a non-character key
     * commits it by moving the cursor past it.
     */
    public final void handleKey(int keys) {
        // Nothing happens unless acceptsInput is set. Only the lowest matching bit among those
        // checked is acted on.
        if (this.acceptsInput) {
            GameApp game = GameApp.instance;
            byte[] chars = null;
            int charCount = 0;
            int length = 0;
            if ((keys & 1) != 0) {
                chars = game.keyChars[0];
                keys = 1;
            } else if ((keys & 1 << 1) != 0) {
                chars = game.keyChars[1];
                keys = 1 << 1;
            } else if ((keys & 1 << 2) != 0) {
                chars = game.keyChars[2];
                keys = 1 << 2;
            } else if ((keys & 1 << 3) != 0) {
                chars = game.keyChars[3];
                keys = 1 << 3;
            } else if ((keys & 1 << 4) != 0) {
                chars = game.keyChars[4];
                keys = 1 << 4;
            } else if ((keys & 1 << 5) != 0) {
                chars = game.keyChars[5];
                keys = 1 << 5;
            } else if ((keys & 1 << 6) != 0) {
                chars = game.keyChars[6];
                keys = 1 << 6;
            } else if ((keys & 1 << 7) != 0) {
                chars = game.keyChars[7];
                keys = 1 << 7;
            } else if ((keys & 1 << 8) != 0) {
                chars = game.keyChars[8];
                keys = 1 << 8;
            } else if ((keys & 1 << 9) != 0) {
                chars = game.keyChars[9];
                keys = 1 << 9;
            } else if ((keys & 1 << 11) != 0) {
                chars = game.keyChars[10];
                keys = 1 << 11;
            } else if ((keys & 1 << 17) != 0) {
                // A pending character is committed first, so the delete below removes it.
                if (this.repeatTimer > 0) {
                    this.setCursor(this.cursorIndex + 1);
                    this.lastKey = 0;
                    this.keyIndex = 0;
                    this.repeatTimer = 0;
                }

                if (this.cursorIndex > 0) {
                    this.setCursor(this.cursorIndex - 1);
                    this.deleteChar(this.cursorIndex);
                }

                keys = 1 << 17;
            } else if ((keys & 1 << 12) != 0) {
                // Bits 12 and 13 select no characters, so they only commit the pending character
                // below.
                keys = 4096;
            } else if ((keys & 1 << 13) != 0) {
                keys = 8192;
            } else if ((keys & 1 << 14) != 0) {
                // Cursor moves also drop the pending state so the next key starts a new character.
                this.setCursor(this.cursorIndex - 1);
                this.lastKey = 0;
                this.keyIndex = 0;
                this.repeatTimer = 0;
                keys = 1 << 14;
            } else if ((keys & 1 << 15) != 0) {
                this.setCursor(this.cursorIndex + 1);
                this.lastKey = 0;
                this.keyIndex = 0;
                this.repeatTimer = 0;
                keys = 1 << 15;
            }

            if (chars != null) {
                charCount = this.measure(chars);
            }

            if (this.text != null) {
                length = this.measure(this.text);
            }

            if (charCount > 0) {
                // multi-tap: a new key inserts its first character, repeating it cycles
                if (this.lastKey != keys) {
                    // A new key commits the previous pending character by moving past it, then
                    // inserts the first character of its set at the cursor. A full field inserts
                    // nothing.
                    if (this.maxLength <= 0 || length < this.maxLength) {
                        if (this.lastKey != 0) {
                            this.setCursor(this.cursorIndex + 1);
                        }

                        this.lastKey = keys;
                        this.keyIndex = 0;
                        this.insertChar(this.cursorIndex, chars[this.keyIndex]);
                        this.setCursor(this.cursorIndex);
                    }
                } else {
                    // The same key cycles through its set. With a 3-character set, the fourth
                    // press wraps back to the first.
                    ++this.keyIndex;
                    if (this.keyIndex >= charCount) {
                        this.keyIndex = 0;
                    }

                    this.replaceChar(this.cursorIndex, chars[this.keyIndex]);
                }

                // 2000 units of dt pass before the pending character is committed. A full field
                // took no character, so nothing is pending.
                if (this.lastKey != 0) {
                    this.repeatTimer = 2000;
                }
            } else {
                // Keys with no characters commit the pending character by moving the cursor past
                // it.
                if (this.lastKey != 0) {
                    this.setCursor(this.cursorIndex + 1);
                }

                this.lastKey = 0;
                this.keyIndex = 0;
                this.repeatTimer = 0;
            }
        }

    }

    public final void release() {
        this.clearText();
    }

    public final void onFinish() {
        // Reloads the text from textId when it is above 0, while edited text keeps -1 and is not
        // reloaded.
        if (this.textId > 0) {
            this.setTextId(this.textId);
        }

    }

    public final void update(int dt) {
        if (this.repeatTimer > 0) {
            this.repeatTimer -= dt;
            // Expiry commits the pending character the same way a new key does.
            if (this.repeatTimer <= 0) {
                this.setCursor(this.cursorIndex + 1);
                this.lastKey = 0;
                this.keyIndex = 0;
                this.repeatTimer = 0;
            }
        }

    }

    public final void draw(Graphics g, int x, int y, int srcW, int srcH, int offsetX, int offsetY) {
        // Converts 20.12 edges to pixels, then shifts by the viewport position when there is one.
        int drawX = this.left >> 12;
        int drawY = this.top >> 12;
        int drawW = this.width >> 12;
        int drawH = this.height >> 12;
        if (this.viewport != null) {
            drawX -= this.viewport.posX >> 12;
            drawY -= this.viewport.posY >> 12;
        }

        if (this.hasBackdrop) {
            g.setColor(this.backColor);
            if (this.showEdgeMarks) {
                this.drawDisc(g, drawX + 1, drawY - 2, drawH);
                this.drawDisc(g, drawX + drawW - 1, drawY - 2, drawH);
            }

            // The backdrop is drawn 2 pixels above the frame's top edge.
            g.fillRect(drawX, drawY - 2, drawW, drawH);
        }

        if (this.hasFrame && !this.showEdgeMarks) {
            g.setColor(this.frameColor);
            g.drawRect(drawX, drawY, drawW - 1, drawH - 1);
            if (this.highlighted) {
                g.setColor(this.highlightColor);
                // With highlight, rectangles inside and outside the frame make a border 3 pixels
                // thick.
                g.drawRect(drawX + 1, drawY + 1, drawW - 3, drawH - 3);
                g.drawRect(drawX - 1, drawY - 1, drawW + 1, drawH + 1);
            }
        }

        if (this.textRenderer != null) {
            int flags;
            switch (this.alignment) {
                case 1:
                    flags = 4;
                    break;

                case 2:
                    // While drawingMirrored is set, the flags for alignment 2 and the default
                    // alignment swap.
                    flags = GameApp.instance.drawingMirrored ? 1 : 2;
                    break;

                default:
                    flags = GameApp.instance.drawingMirrored ? 2 : 1;
            }

            switch (this.style) {
                case 1:
                    flags |= 16;
                    break;
            }

            this.textRenderer.drawTextRun(g, drawX, drawY, drawW, drawH, flags | 256, this.text, 0, 0, -1, false);
            // Cursor bar at the renderer's last drawn position, shown only for editable fields inside
            // a viewport.
            if (this.acceptsInput && this.viewport != null) {
                // textColor is used here for the cursor bar.
                g.setColor(this.textColor);
                int cursorX = this.textRenderer.lastX - 1;
                int cursorY = this.textRenderer.lastY;
                g.drawLine(cursorX, cursorY - 1, cursorX, cursorY + this.textRenderer.lineHeight);
            }
        }

        // The base entity draw runs after the text, so it paints on top.
        super.draw(g, x, y, srcW, srcH, offsetX, offsetY);
    }
}
