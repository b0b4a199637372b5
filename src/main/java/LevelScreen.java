import javax.microedition.lcdui.Graphics;

/**
 * Displays uneditable text lines in a MenuScreen.
 */
public final class LevelScreen extends MenuScreen {

    /**
     * Id passed along with selected commands
     */
    public int levelId;

    /**
     * When set, keys only close the screen
     */
    public boolean fullscreen;

    /**
     * The header text field
     */
    public TextField header;

    /**
     * The text labels are fixed & predefined
     */
    public TextField[] slots = new TextField[16];

    /**
     * Number of added lines
     */
    public int slotCount;

    /**
     * Text ids of the lines
     */
    public int[] slotTextIds = new int[16];

    /**
     * Command ids of the lines
     */
    public int[] slotCommands = new int[16];

    /**
     * Raw header text
     */
    public byte[] data;

    /**
     * Lines skipped by the selection
     */
    public boolean[] locked = new boolean[16];

    /**
     * Text resource ID
     */
    public int headerTextId;

    /**
     * Line height plus padding in fixed-point format
     */
    public int rowHeight;

    /**
     * Widest line width in fixed-point format
     */
    public int maxWidth;

    /**
     * Index of the initially selected item
     */
    public int initialIndex;

    /**
     * Left soft key label text id, negative drops that label
     */
    public int leftKeyTextId;
    /**
     * Right soft key label text id, negative drops that label
     */
    public int rightKeyTextId;

    public LevelScreen(int levelId, int textId, byte[] data) {
        super(77);
        GameApp game = (PetsApp) GameApp.instance;
        this.levelId = levelId;
        this.data = data;
        headerTextId = textId;    // text resource id
        // Sizes use 12 fractional bits. For example, lineHeight 14 gives (14 + 2) << 12 = 65536.
        rowHeight = (game.textRenderer.lineHeight + 2) << 12;
        leftKeyTextId = -1;
        rightKeyTextId = 0;
        drawsBackground = false;
    }

    /**
     * Adds a text label having predefined content.
     *
     * @param textId the content text resource id
     * @param commandId the command id of the line
     */
    public final void addSlot(int textId, int commandId) {
        // The arrays hold 16 entries, so at most 16 lines can be added.
        slotTextIds[slotCount] = textId;
        slotCommands[slotCount] = commandId;
        slotCount++;
        // Zero keeps the left label but leaves its text unchanged.
        leftKeyTextId = 0;
    }

    public final void paintSprites(Graphics g) {
        PetsApp game = (PetsApp) GameApp.instance;
        // The frame reaches 3 pixels outside the bounds on each side, so width and height grow by
        // 6.
        int x = (bounds[0] >> 12) - 3;
        int y = (bounds[1] >> 12) - 3;
        int w = (boundsWidth >> 12) + 6;
        int h = (boundsHeight >> 12) + 6;
        game.drawFrame(g, x, y, w, h);
        super.paintSprites(g);
    }

    public final void handleCommand(int cmd) {
        PetsApp game = (PetsApp) GameApp.instance;
        // Real commands go to the game along with levelId and leave this screen open; only -1
        // reaches the closing path in MenuScreen.
        if (cmd != -1) {
            game.onCommand(cmd, levelId);
            return;
        }
        super.handleCommand(cmd);
    }

    public final boolean handleEvent(Entity entity) {
        if (entity == null) return true;
        boolean bHandled = super.handleEvent(entity);
        // The selection frame is not a TextField, so it returns before the cast.
        if (entity.tag == 100) return bHandled;
        TextField tf = (TextField) entity;
        int tag = tf.tag;
        boolean measured = false;
        if (tag == 50) {
            header = tf;
            measured = true;
            if (data != null) {
                tf.setText(data, false);
            } else {
                tf.setTextId(headerTextId);
            }
        } else if (tag > 0 && tag <= 16) {
            int index = tag - 1;
            if (slotTextIds[index] > 0) {
                slots[index] = tf;
                measured = true;
                tf.param = slotCommands[index];
                tf.setTextId(slotTextIds[index]);
            } else {
                bHandled = false;
            }
        }
        // Only the header and filled slots count toward the widest line.
        if (measured && tf.width > maxWidth) {    // update max total width
            maxWidth = tf.width;
        }
        return bHandled;
    }

    public final void onFinish() {
        // Level 2000 rebuilds the header text on finish, but only when the header was given raw
        // data.
        if (levelId == 2000 && header != null && data != null) {
            data = ((PetsApp) GameApp.instance).buildCurrentMessage();
            if (data != null) {
                header.setText(data, false);
            }
        }
        super.onFinish();
    }

    public final void handleInput() {
        PetsApp game = (PetsApp) GameApp.instance;
        int state = game.keyEdgeState;
        if (fullscreen) {
            // In fullscreen, back opens the main menu before closing, while confirm only closes.
            if ((state & 0x60000) != 0) {
                game.showMainMenu();
                GameApp.instance.removeScene(this);
            } else if ((state & 0x90020) != 0) {
                GameApp.instance.removeScene(this);
            }
            return;
        }
        super.handleInput();
    }

    public final int update() {
        GameApp game = (PetsApp) GameApp.instance;
        int offsetY = 0;
        // 0x4000 is 4 pixels in 12-bit fixed point.
        maxWidth += 0x4000;    // add right padding
        if (header != null) {
            header.setPosition(0, 0);
            header.width = maxWidth;
            if (fullscreen) {
                // 319488 is 78 << 12, a 78 pixel header.
                header.height = 319488;
            } else {
                // A normal header is three line heights tall.
                header.height = 3 * rowHeight;
            }
            offsetY += header.height;
        }
        if (fullscreen) {
            leftKeyTextId = 13;
            rightKeyTextId = 35;
        }
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                slots[i].setPosition(0, offsetY);
                slots[i].width = maxWidth;
                offsetY += slots[i].height + 2;
            }
        }
        offsetY += 0x4000;
        // Centers the box on screen. For example, screen 176 px and width 100 px give posX -(76 /
        // 2) = -38 px. The shift binds after the subtraction.
        this.setPosition(-((game.screenWidth << 12) - maxWidth >> 1), -((game.screenHeight << 12) - offsetY >> 1));
        this.setBounds(-this.posX, -this.posY, -this.posX + maxWidth, -this.posY + offsetY);
        if (items != null && items.size > 0) {
            // initialIndex picks the first selection; an empty entry there falls back to item 0.
            selected = (Entity) items.items[initialIndex];
            if (selected == null) selected = (Entity) items.items[0];
            refreshSelection();
        }
        if (this.leftKeyLabel != null) {
            // A negative leftKeyTextId drops the label, a positive one sets its text and zero
            // leaves it.
            if (leftKeyTextId < 0) {
                this.leftKeyLabel = null;
            } else if (leftKeyTextId > 0) {
                ((TextField) this.leftKeyLabel).setTextId(leftKeyTextId);
            }
        }
        if (rightKeyLabel != null) {
            if (rightKeyTextId < 0) {
                rightKeyLabel = null;
            } else if (rightKeyTextId > 0) {
                ((TextField) rightKeyLabel).setTextId(rightKeyTextId);
            }
        }
        return 0;
    }

    public final int dispose() {
        if (data != null) data = null;
        slotCount = 0;
        return super.dispose();
    }

    public final Entity selectNext() {
        // Wraps to item 0 after the last slot and skips locked lines. The loop stops on returning
        // to the start, so all-locked lines cannot spin forever.
        int index = items.indexOf(selected), newIndex;
        do {
            if (items.indexOf(selected) >= slotCount - 1) {
                selected = (Entity) items.items[0];
            } else {
                super.selectNext();
            }
            newIndex = items.indexOf(selected);
        } while (newIndex != index && locked[newIndex]);
        return selected;
    }

    public final Entity selectPrevious() {
        int index = items.indexOf(selected), newIndex;
        do {
            // Wraps to the last slot only when the list holds more items than slots; otherwise the
            // parent's wrap applies.
            if (items.indexOf(selected) == 0 && items.size > slotCount) {
                selected = (Entity) items.items[slotCount - 1];
            } else {
                super.selectPrevious();
            }
            newIndex = items.indexOf(selected);
        } while (newIndex != index && locked[newIndex]);
        return selected;
    }
}
