import javax.microedition.lcdui.Graphics;

/**
 * Paged text viewer.
 */
public final class AlbumScreen extends LevelScene {

    /**
     * Resource id
     */
    private int resourceId;

    /**
     * Title text resource id
     */
    private int variant;

    private TextRenderer sheet;
    private byte[] sheetData;
    /**
     * history holds page start offsets into the text, historyIndex is the shown page, and
     * historyLength is the pages seen.
     */
    private int[] history = new int[16];
    private int historyIndex;
    private int historyLength;

    private AnimSprite leftArrow;
    private AnimSprite rightArrow;

    /**
     * Total text length
     */
    private int totalCount;

    /**
     * Text position after the current page
     */
    private int currentIndex;

    /**
     * Title sprite
     */
    private TextField frame;

    /**
     * Used as text preview container
     */
    private GaugeBar cursorSprite;

    public AlbumScreen(int resourceId, int variant) {
        super(75);
        this.resourceId = resourceId;
        this.variant = variant;
        totalCount = 0;
        currentIndex = 0;
        historyIndex = 0;
        history[historyIndex] = 0;
        historyLength = 1;
    }

    /**
     * Displays/hides navigation arrows.
     */
    private final void updateArrows() {
        if (leftArrow != null) {
            // leftArrow shows while text remains after this page; rightArrow shows when an earlier
            // page exists.
            if (currentIndex < totalCount) {
                leftArrow.visible = true;
            } else {
                leftArrow.visible = false;
            }
        }
        if (rightArrow != null) {
            if (historyIndex > 0) {
                rightArrow.visible = true;
                return;
            }
            rightArrow.visible = false;
        }
    }

    /**
     * Lays out the current page and records where it ends.
     */
    private final void redrawPreview() {
        if (sheet != null && cursorSprite != null && sheetData != null) {
            // A null Graphics with the final true only measures, returning the offset where the
            // page ends.
            currentIndex = sheet.drawTextRun(null, cursorSprite.left >> 12, cursorSprite.top >> 12, cursorSprite.width >> 12, cursorSprite.height >> 12,
                    257, sheetData, history[historyIndex], 0, -1, true);
        }
    }

    public final boolean handleEvent(Entity le) {
        int health = le.health;
        boolean bHandled = super.handleEvent(le);
        if (health == 7000) {    // title
            frame = (TextField) le;
            frame.setTextId(variant);
            frame.visible = true;
        } else if (health == 7001) {    // text preview
            cursorSprite = (GaugeBar) le;
            cursorSprite.visible = false;    // drawn in paintSprites
        } else if (health == 7005) {
            leftArrow = (AnimSprite) le;
        } else if (health == 7004) {
            rightArrow = (AnimSprite) le;
        }
        return bHandled;
    }

    public final void handleInput() {
        GameApp game = GameApp.instance;
        int state = game.keyEdgeState;
        if ((state & 0x60000) != 0) {
            game.removeScene(this);    // destroy after finishing
        } else if ((state & 0x1004) != 0) {
            if (historyIndex != 0) {
                historyIndex--;
                redrawPreview();
                updateArrows();
            }
        } else if ((state & 0x2100) != 0) {
            if (currentIndex != totalCount) {
                historyIndex++;
                // A text longer than the history so far doubles it, keeping the pages seen.
                if (historyIndex == history.length) {
                    int[] longer = new int[history.length * 2];
                    System.arraycopy(history, 0, longer, 0, history.length);
                    history = longer;
                }
                if (historyIndex > historyLength - 1) {
                    historyLength = historyIndex + 1;
                }
                // The next page starts where the current one ended.
                history[historyIndex] = currentIndex;
                redrawPreview();
                updateArrows();
            }
        }
    }

    public final void paintSprites(Graphics g) {
        super.paintSprites(g);
        if (sheet != null && sheetData != null && cursorSprite != null) {
            sheet.drawTextRun(g, cursorSprite.left >> 12, cursorSprite.top >> 12, cursorSprite.width >> 12, cursorSprite.height >> 12,
                    257, sheetData, history[historyIndex], 0, -1, false);
        }
    }

    public final int update() {
        PetsApp game = (PetsApp) GameApp.instance;
        // Reloads the text and lays out the page at history[historyIndex] again.
        sheetData = GameApp.getResourceBytes(resourceId);
        sheet = game.gameData;
        if (sheetData != null) {
            totalCount = GameApp.byteStringLength(sheetData);
            redrawPreview();
            // A length of 2 records that a second page exists.
            if (currentIndex < totalCount) {
                historyLength = 2;
            }
        }
        updateArrows();
        return super.update();
    }
}
