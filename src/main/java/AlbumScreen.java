/*
 * Shows a text resource one page at a time inside the box entity tagged 7001, with previous/next
 * arrows and a title label picked up from the tagged entities in handleEvent. update loads the
 * bytes and measures the first page; measurePage lays out from the start offset at
 * history[historyIndex] and stores where that page ends in pageEnd. Paging forward pushes pageEnd
 * as the next start offset, and paging back just steps historyIndex down, so paintSprites and
 * updateArrows always work from that stack.
 */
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
    private int titleTextId;

    private TextRenderer textRenderer;
    private byte[] textData;
    /**
     * Start offsets of pages already reached; entry 0 is always 0, the start of the text.
     */
    private int[] history = new int[16];
    private int historyIndex;
    /**
     * Count of recorded history entries; paging back leaves it unchanged, so it only grows.
     */
    private int historyLength;

    private AnimSprite nextPageArrow;
    private AnimSprite prevPageArrow;

    /**
     * Total text length
     */
    private int textLength;

    /**
     * Text position after the current page
     */
    private int pageEnd;

    /**
     * Title sprite
     */
    private TextField titleLabel;

    /**
     * Used as text preview container
     */
    private GaugeBar textBox;

    /**
     * Begins on page 0 with start offset 0 recorded; text and renderer are fetched later in
     * update.
     */
    public AlbumScreen(int resourceId, int titleTextId) {
        super(75);
        this.resourceId = resourceId;
        this.titleTextId = titleTextId;
        textLength = 0;
        pageEnd = 0;
        historyIndex = 0;
        history[historyIndex] = 0;
        historyLength = 1;
    }

    /**
     * Displays/hides navigation arrows.
     */
    private final void updateArrows() {
        if (nextPageArrow != null) {
            // nextPageArrow shows while text remains after this page; prevPageArrow shows when an
            // earlier page exists.
            if (pageEnd < textLength) {
                nextPageArrow.visible = true;
            } else {
                nextPageArrow.visible = false;
            }
        }
        if (prevPageArrow != null) {
            if (historyIndex > 0) {
                prevPageArrow.visible = true;
                return;
            }
            prevPageArrow.visible = false;
        }
    }

    /**
     * Lays out the current page and records where it ends.
     */
    private final void measurePage() {
        if (textRenderer != null && textBox != null && textData != null) {
            // Same layout call as paintSprites but with no Graphics and the last flag true, so
            // nothing is drawn and only the returned end position is kept.
            pageEnd = textRenderer.drawTextRun(null, textBox.left >> 12, textBox.top >> 12, textBox.width >> 12, textBox.height >> 12,
                    257, textData, history[historyIndex], 0, -1, true);
        }
    }

    public final boolean handleEvent(Entity le) {
        int tag = le.tag;
        boolean bHandled = super.handleEvent(le);
        if (tag == 7000) {    // title
            titleLabel = (TextField) le;
            titleLabel.setTextId(titleTextId);
            titleLabel.visible = true;
        } else if (tag == 7001) {    // text preview
            textBox = (GaugeBar) le;
            textBox.visible = false;    // drawn in paintSprites
        } else if (tag == 7005) {
            nextPageArrow = (AnimSprite) le;
        } else if (tag == 7004) {
            prevPageArrow = (AnimSprite) le;
        }
        return bHandled;
    }

    public final void handleInput() {
        GameApp game = GameApp.instance;
        int state = game.keyEdgeState;
        // 0x60000 closes the viewer, 0x1004 pages back and 0x2100 pages forward, the same masks
        // MenuScreen uses for previous and next.
        if ((state & 0x60000) != 0) {
            game.removeScene(this);    // destroy after finishing
        } else if ((state & 0x1004) != 0) {
            if (historyIndex != 0) {
                historyIndex--;
                measurePage();
                updateArrows();
            }
        } else if ((state & 0x2100) != 0) {
            // Paging forward stops once the current page reaches the end of the text.
            if (pageEnd != textLength) {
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
                // The next page starts where this one ended, for example a first page ending at
                // offset 120 makes history[1] = 120.
                history[historyIndex] = pageEnd;
                measurePage();
                updateArrows();
            }
        }
    }

    public final void paintSprites(Graphics g) {
        super.paintSprites(g);
        if (textRenderer != null && textData != null && textBox != null) {
            textRenderer.drawTextRun(g, textBox.left >> 12, textBox.top >> 12, textBox.width >> 12, textBox.height >> 12,
                    257, textData, history[historyIndex], 0, -1, false);
        }
    }

    public final int update() {
        GameApp game = GameApp.instance;
        // Text and renderer are fetched here rather than in the constructor, and measuring needs
        // the box entity from handleEvent to be set.
        textData = GameApp.getStringBytes(resourceId);
        textRenderer = game.textRenderer;
        if (textData != null) {
            textLength = GameApp.byteStringLength(textData);
            measurePage();
            if (pageEnd < textLength) {
                // A first page that does not hold the whole text means at least a second page
                // exists.
                historyLength = 2;
            }
        }
        updateArrows();
        return super.update();
    }
}
