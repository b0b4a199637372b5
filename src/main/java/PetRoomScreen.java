/*
 * Runs the pet setup screen on level scene 69. Pages 0 to 3 each cycle through options, and the
 * choices pick which one of up to 8 cached portrait sprites and 8 clothes sprites is visible.
 * Loading first completes the level through LevelScene.loadStep, then creates the 16 sprite slots
 * in step with the progress value. Every selection or page change goes through refresh, which
 * updates texts, visibility and the page marker, and sets stage so update(dt) creates any missing
 * sprite over the next two frames, with input ignored meanwhile. Confirming on page 3 stores the
 * choices in the game and ends the scene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pet setup scene. Pages 0 to 3 each choose one option, and together the choices pick which cached
 * portrait sprite and clothes sprite is shown.
 */
public final class PetRoomScreen extends LevelScene {
    /**
     * Filled from tags 300 to 303. refresh shows 0 and 2 except on page 4, shows 1 only after page
     * 0, and shows 3 only before page 3.
     */
    private AnimSprite[] navButtons;
    /**
     * Indexed by the page 0 choice and the page 1 choice. A slot stays null until created, and for
     * good when its table entry is negative.
     */
    private AnimSprite[][] portraitSprites;
    private AnimSprite markerHighlight;
    /**
     * Indexed by the page 0 choice and the page 3 choice, with the same null rules as
     * portraitSprites.
     */
    private AnimSprite[][] clothesSprites;
    /**
     * Current page. nextPage and prevPage keep it between 0 and 3.
     */
    private int page;
    private TextField pageTitle;
    private TextField nameLabel;
    /**
     * Edges of the tag 101 entity, captured as it is loaded.
     */
    private int[] savedBounds;
    /**
     * Midpoint of the tag 100 entity. Every created portrait and clothes sprite is placed here.
     */
    private int centerX;
    private int centerY;
    /**
     * Selected option per page. Page 0 has 2 options and page 2 has 3. Pages 1 and 3 have 4 each,
     * and entries whose appearanceOptions value is -1 are skipped.
     */
    private int[] choices;
    /**
     * Deferred sprite creation. 1 creates the portrait on the next update and 2 the clothes.
     * Input is ignored until this is back at 0.
     */
    private int stage;
    /**
     * Copy of the game's petNameSource, handed to nameLabel by reference when the panel is shown.
     */
    private byte[] savedName;
    /**
     * Filled from tags 310 to 314, one per page. The highlight is moved onto the marker of the
     * current page.
     */
    private AnimSprite[] pageMarkers;
    private TextField hintText;
    private GaugeBar hintBox;
    /**
     * LevelScene's own step counter, kept apart so the outer loadStep state can stay 0 until level
     * loading ends.
     */
    private int progress;

    public PetRoomScreen() {
        // Scene id 69 picks the level resource and gives the loading text 268.
        super(69);
        this.navButtons = new AnimSprite[4];
        this.portraitSprites = new AnimSprite[2][4];
        this.clothesSprites = new AnimSprite[2][4];
        this.pageMarkers = new AnimSprite[5];
        this.savedBounds = new int[4];
        this.choices = new int[4];
    }

    private final void selectNext() {
        // Wraps around: page 0 over 2 options, page 2 over 3, and pages 1 and 3 over 4 while
        // skipping unavailable ones. For example, on page 1 at index 3 with entry 0 set to -1, the
        // index goes 3, 0 (skipped), then 1.
        int index = this.choices[this.page];

        switch (this.page) {
            case 0:
                ++index;
                if (index >= 2) {
                    index = 0;
                }
                break;

            case 1:
            case 3:
                // skip entries that are not available in the table
                do {
                    ++index;
                    if (index >= 4) {
                        index = 0;
                    }
                } while (CodeTables.appearanceOptions[this.page][index][0] == -1);
                break;

            case 2:
                ++index;
                if (index >= 3) {
                    index = 0;
                }
                break;

            default:
                break;
        }

        this.choices[this.page] = index;
        this.refresh();
    }

    private final void selectPrevious() {
        // Mirror of selectNext. For example, on page 3 at index 0, the index wraps to 3, or lower
        // if 3 is unavailable.
        int index = this.choices[this.page];

        switch (this.page) {
            case 0:
                --index;
                if (index < 0) {
                    index = 1;
                }
                break;

            case 1:
            case 3:
                // skip entries that are not available in the table
                do {
                    --index;
                    if (index < 0) {
                        index = 3;
                    }
                } while (CodeTables.appearanceOptions[this.page][index][0] == -1);
                break;

            case 2:
                --index;
                if (index < 0) {
                    index = 2;
                }
                break;

            default:
                break;
        }

        this.choices[this.page] = index;
        this.refresh();
    }

    private final void nextPage() {
        if (this.page < 3) {
            ++this.page;
            this.refresh();
        }

    }

    private final void prevPage() {
        if (this.page > 0) {
            --this.page;
            this.refresh();
        }

    }

    private final void refresh() {
        // No sprite is created here. Setting stage to 1 at the end defers creation to update(dt).
        int textId = -1;
        if (this.page != 4) {
            // The label text is the second column of the chosen entry. The first column is the
            // variant or animation id used by the create methods.
            textId = CodeTables.appearanceOptions[this.page][this.choices[this.page]][1];
        }

        // pageTitle.param holds the kind id last shown, so the text is reloaded only when the page
        // kind changes.
        if (this.pageTitle != null && this.pageTitle.param != CodeTables.pageHeaderIds[this.page]) {
            this.pageTitle.setTextId(CodeTables.pageHeaderIds[this.page]);
            this.pageTitle.param = CodeTables.pageHeaderIds[this.page];
        }

        if (textId > -1 && this.nameLabel != null) {
            this.nameLabel.setTextId(textId);
        }

        // Visits both rows so only the one matching portrait and clothes combination stays
        // visible.
        int row = 0;

        while (true) {
            if (row < 2) {
                for (int col = 0; col < 4; ++col) {
                    if (this.portraitSprites[row][col] != null) {
                        // Only the portrait picked by page 0 (row) and page 1 (column) is shown.
                        // Every other cached portrait is hidden.
                        this.portraitSprites[row][col].visible = row == this.choices[0] && col == this.choices[1];
                    }

                    if (this.clothesSprites[row][col] != null) {
                        // The clothes are picked by pages 0 and 3, and page 2's choice becomes its
                        // animation sequence.
                        if (row == this.choices[0] && col == this.choices[3]) {
                            this.clothesSprites[row][col].visible = true;
                            this.clothesSprites[row][col].setSequence(this.choices[2], 0, false);
                        } else {
                            this.clothesSprites[row][col].visible = false;
                        }
                    }
                }

                ++row;
                continue;
            }

            // The highlight hides on a page that has no marker entity.
            if (this.markerHighlight != null) {
                if (this.pageMarkers[this.page] != null) {
                    this.markerHighlight.setPosition(this.pageMarkers[this.page].posX, this.pageMarkers[this.page].posY);
                    this.markerHighlight.visible = true;
                } else {
                    this.markerHighlight.visible = false;
                }
            }

            if (this.navButtons[0] != null) {
                this.navButtons[0].visible = this.page != 4;
            }

            if (this.navButtons[2] != null) {
                this.navButtons[2].visible = this.page != 4;
            }

            if (this.navButtons[1] != null) {
                this.navButtons[1].visible = this.page > 0;
            }

            if (this.navButtons[3] != null) {
                this.navButtons[3].visible = this.page < 3;
            }

            // Every refresh turns the name panel back into a plain label and hides the hint before
            // scheduling sprite creation.
            this.setPanelVisible(false);
            this.stage = 1;
            return;
        }
    }

    /**
     * Creates each portrait sprite at most once. A combination whose table entry is negative gets
     * no sprite, so refresh has nothing to show for it.
     */
    private final void createPortraitSprite(int rowIdx, int colIdx) {
        AnimSprite sprite = null;
        if (this.portraitSprites[rowIdx][colIdx] == null) {
            // The column picks the variant from page 1's table and the row picks the animation
            // from page 0's table.
            int variant = CodeTables.appearanceOptions[1][colIdx][0];
            int animId = CodeTables.appearanceOptions[0][rowIdx][0];
            if (variant < 0 || animId < 0) {
                return;
            }

            sprite = new AnimSprite();
            sprite.variant = variant;
            sprite.load(animId);
            this.addSprite(sprite);
            // Portraits always start at sequence 2 and are placed at the tag 100 center.
            sprite.setSequence(2, 0, false);
            sprite.setPosition(this.centerX, this.centerY);
            this.portraitSprites[rowIdx][colIdx] = sprite;
        }

    }

    /**
     * Same as createPortraitSprite for the clothes, with the variant taken from page 3 and the
     * animation from page 2.
     */
    private final void createClothesSprite(int rowIdx, int colIdx) {
        AnimSprite sprite = null;
        if (this.clothesSprites[rowIdx][colIdx] == null) {
            // The variant comes from page 3's table and the animation from page 2's table, indexed
            // here by the page 0 row.
            int variant = CodeTables.appearanceOptions[3][colIdx][0];
            int animId = CodeTables.appearanceOptions[2][rowIdx][0];
            if (variant < 0 || animId < 0) {
                return;
            }

            sprite = new AnimSprite();
            sprite.variant = variant;
            sprite.load(animId);
            this.addSprite(sprite);
            sprite.setSequence(this.choices[2], 0, false);
            sprite.setPosition(this.centerX, this.centerY);
            // Only clothes sprites get an explicit z order of 5, and portraits keep whatever load
            // gives them.
            sprite.setZOrder(5);
            this.clothesSprites[rowIdx][colIdx] = sprite;
        }

    }

    private final void setPanelVisible(boolean show) {
        // true makes nameLabel an editable, framed field with room for 10 characters and the
        // cursor at the end. false makes it plain and hides the hint text and box.
        if (show) {
            if (this.nameLabel != null) {
                this.nameLabel.acceptsInput = true;
                this.nameLabel.textColor = 16777215;
                this.nameLabel.hasBackdrop = true;
                this.nameLabel.hasFrame = true;
                this.nameLabel.highlighted = true;
                this.nameLabel.backColor = 0;
                this.nameLabel.frameColor = 19852;
                this.nameLabel.highlightColor = 19852;
                // Caps multi-tap insertion in TextField.handleKey at 10 characters.
                this.nameLabel.maxLength = 10;
                // The label keeps savedName itself, so edits that fit its capacity change savedName
                // in place.
                this.nameLabel.setText(this.savedName, true);
                if (this.nameLabel.getTextLength() > 0) {
                    this.nameLabel.setCursor(this.nameLabel.getTextLength());
                    return;
                }
            }
        } else {
            if (this.nameLabel != null) {
                this.nameLabel.acceptsInput = false;
                this.nameLabel.hasBackdrop = false;
                this.nameLabel.hasFrame = false;
                this.nameLabel.highlighted = false;
            }

            if (this.hintText != null) {
                this.hintText.visible = false;
            }

            if (this.hintBox != null) {
                this.hintBox.visible = false;
            }
        }

    }

    /**
     * Entity tag values act as role tags from the level data. Unmatched tags are left
     * unchanged, and every entity still reaches the base handler.
     */
    public final boolean handleEvent(Entity entity) {
        // The level data must give each tag below an entity of the cast type, or the cast throws.
        if (entity != null) {
            switch (entity.tag) {
                case 100: {
                    // >> binds after +, so this is the midpoint of the left and right edges.
                    this.centerX = entity.left + entity.right >> 1;
                    this.centerY = entity.top + entity.bottom >> 1;
                    GaugeBar gauge = (GaugeBar) entity;
                    gauge.style = 5;
                    // Lowers the entity's own z order by one.
                    gauge.setZOrder(gauge.zOrder - 1);
                    break;
                }

                default:
                    break;

                case 101: {
                    this.savedBounds[0] = entity.left;
                    this.savedBounds[1] = entity.top;
                    this.savedBounds[2] = entity.right;
                    this.savedBounds[3] = entity.bottom;
                    ((GaugeBar) entity).style = 5;
                    break;
                }

                case 102: {
                    ((GaugeBar) entity).style = 5;
                    break;
                }

                case 103: {
                    ((GaugeBar) entity).style = 5;
                    break;
                }

                case 200: {
                    ((TextField) entity).setTextId(268);
                    break;
                }

                case 201:
                    this.pageTitle = (TextField) entity;
                    break;

                case 202:
                    this.nameLabel = (TextField) entity;
                    break;

                case 300:
                case 301:
                case 302:
                case 303:
                    // Tag minus 300 gives slots 0 to 3.
                    this.navButtons[entity.tag - 300] = (AnimSprite) entity;
                    break;

                case 304:
                    this.markerHighlight = (AnimSprite) entity;
                    break;

                case 310:
                case 311:
                case 312:
                case 313:
                case 314:
                    this.pageMarkers[entity.tag - 310] = (AnimSprite) entity;
                    break;

                case 3001:
                    // Both hint entities start hidden and only show once a multi-tap key is
                    // pending.
                    this.hintText = (TextField) entity;
                    this.hintText.visible = false;
                    break;

                case 3002:
                    this.hintBox = (GaugeBar) entity;
                    this.hintBox.style = 2;
                    this.hintBox.visible = false;
            }
        }

        // Acceptance is decided by the base handler, which in LevelScene accepts every entity.
        return super.handleEvent(entity);
    }

    public final void update(int dt) {
        // sprites for the current selection are created over two frames
        if (this.stage != 0) {
            if (this.stage == 1) {
                this.createPortraitSprite(this.choices[0], this.choices[1]);
                ++this.stage;
            } else if (this.stage == 2) {
                this.createClothesSprite(this.choices[0], this.choices[3]);
                // Re-sorting waits for the second frame, once both sprites for the selection
                // exist.
                this.sortIfNeeded();
                this.stage = 0;
            }
        }

        super.update(dt);
    }

    public final void handleInput() {
        PetsApp game = (PetsApp) GameApp.instance;
        // Checks run in order, and each branch that acts returns, except the back path, which
        // falls through.
        int keyEdge = game.keyEdgeState;
        boolean allowNav = true;
        if (this.stage != 0) {
            return;
        }

        if (this.page == 4 && this.nameLabel != null) {
            // With text present, the back mask edits the name instead of leaving the page.
            if ((keyEdge & 0x60000) != 0 && this.nameLabel.getTextLength() > 0) {
                allowNav = false;
            }

            if ((keyEdge & 0x40000) != 0) {
                // 0x40000 is passed on as bit 17, which TextField.handleKey treats as delete.
                // Every other key goes through unchanged.
                this.nameLabel.handleKey(131072);
            } else {
                this.nameLabel.handleKey(keyEdge);
            }

            if (this.hintText != null) {
                game.updateKeyHint(this.nameLabel, this.hintText);
            }

            // Clearing bits 0 to 9 keeps keys used for typing from also navigating below.
            keyEdge &= -1024;
        }

        if (allowNav && (keyEdge & 0x60000) != 0) {
            // On page 0, back leaves the setup with pendingAction 0. On other pages, it steps back
            // one page.
            if (this.page == 0) {
                game.clearScenes();
                game.pendingAction = 0;
                return;
            }

            this.prevPage();
        }

        if ((keyEdge & 0x90020) != 0) {
            if (this.page == 3) {
                // The name tested and stored is built from string 374, copied into a 10-byte
                // zero-filled buffer.
                byte[] raw = GameApp.getStringBytes(374);
                byte[] nameBuf = new byte[10];

                for (int i = 0; i < raw.length; ++i) {
                    nameBuf[i] = raw[i];
                }

                if (GameApp.byteStringLength(nameBuf) > 0) {
                    // The four choices go to statValues, which update() reads back the next time
                    // the screen opens.
                    for (int i = 0; i < 4; ++i) {
                        game.statValues[i] = this.choices[i];
                    }

                    game.petNameSource = GameApp.copyCString(nameBuf);
                    if (game.ownerNameSource != null) {
                        game.ownerNameSource = null;
                    }

                    for (int i = 0; i < 2; ++i) {
                        game.flagValues[i] = 0;
                    }

                    game.clearScenes();
                    game.pendingAction = 2;
                    return;
                }

                // Without a name, a dialog built from text 161 with a single slot is pushed and
                // this scene stays.
                LevelScreen dialog = new LevelScreen(161, 161, null);
                dialog.addSlot(13, -1);
                dialog.leftKeyTextId = 13;
                dialog.rightKeyTextId = -1;
                game.pushScene(dialog);
                return;
            }

            this.nextPage();
            return;
        }

        // nextPage and prevPage clamp at 3 and 0, so these do nothing at the ends.
        if ((keyEdge & 0x1004) != 0) {
            this.prevPage();
            return;
        }

        if ((keyEdge & 0x2100) != 0) {
            this.nextPage();
            return;
        }

        // Page 4 has no options to cycle.
        if (this.page == 4) {
            return;
        }

        if ((keyEdge & 0x4010) != 0) {
            this.selectPrevious();
        } else if ((keyEdge & 0x8040) != 0) {
            this.selectNext();
        }

    }

    public final int update() {
        PetsApp game;
        // When the game already holds a pet name, the name and all four choices are restored
        // before refresh.
        if ((game = (PetsApp) GameApp.instance).petNameSource != null) {
            this.savedName = GameApp.copyCString(game.petNameSource);

            for (int i = 0; i < 4; ++i) {
                this.choices[i] = game.statValues[i];
            }
        }

        this.refresh();
        return super.update();
    }

    public final int loadStep(int state) {
        // State 0 runs LevelScene loading on progress. When that reaches 100, state jumps to 9,
        // and every further call adds 10, capped at 100, and creates the sprite slots that the new
        // range covers.
        int next = state;
        switch (state) {
            case 0:
                this.progress = super.loadStep(this.progress);
                if (this.progress >= 100) {
                    next = 9;
                }
                break;

            default:
                next += 10;
                if (next > 100) {
                    next = 100;
                }

                // spread the creation of the 16 sprites over the loading progress
                int from = (state - 9) * 15 / 90;
                int to = (next - 9) * 15 / 90;
                // From 99 to 100 both bounds come out as 15, so to is forced to 16 to create the
                // last slot. Repeat calls are harmless because the create methods skip existing
                // slots.
                if (from + 1 >= 16) {
                    to = 16;
                }

                // Steps 0 to 7 create clothes in rows 0 and 1, and steps 8 to 15 create portraits
                // in rows 0 and 1.
                for (int step = from; step < to; ++step) {
                    int rowIdx = step / 4;
                    int colIdx = step % 4;
                    // For example, step 9 is row 2, column 1, which becomes portrait row 0, column
                    // 1.
                    if (rowIdx >= 2) {
                        rowIdx -= 2;
                        this.createPortraitSprite(rowIdx, colIdx);
                    } else {
                        this.createClothesSprite(rowIdx, colIdx);
                    }
                }
        }

        return next;
    }

    public final void paintLoading(Graphics g, int loadProgress) {
        ((PetsApp) GameApp.instance).drawScene(g, loadProgress, 32767);
    }

    /**
     * The hint shows only while a multi-tap key is pending, and the hint box follows it.
     */
    public final void paintSprites(Graphics g) {
        // The hint box copies the hint text's visibility even when the hint is shown by other
        // code.
        if (this.hintText != null) {
            if (this.nameLabel == null || this.nameLabel.lastKey == 0) {
                this.hintText.visible = false;
            }

            if (this.hintBox != null) {
                this.hintBox.visible = this.hintText.visible;
            }
        }

        super.paintSprites(g);
    }
}
