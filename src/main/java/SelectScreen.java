import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////////
/** Class SelectScreen handles the selection of an item and a name.
 */
public final class SelectScreen extends LevelScene {
    /** AnimSprite array of navigation buttons. */
    private AnimSprite[] navButtons = new AnimSprite[4];
    /** 4x2 array of items that can be selected. */
    private AnimSprite[][] cells = new AnimSprite[2][4];
    /** Tip. */
    private AnimSprite tip;
    /** Positions of the tip for each level. */
    private AnimSprite[] hints = new AnimSprite[2];

    /** Text that shows the current level. */
    private TextField levelHeader;
    /** Text for the item name and the name input. */
    private TextField panel;
    /** Item center position. */
    private int centerX, centerY;

    /** Bounds of the item area. */
    private int[] rect = new int[4];

    /** Minimum level. */
    private int baseLevel;
    /** Current level. */
    private int level;
    /** Pending update flag. */
    private int dirty;

    /** Selected item at each level. */
    private int[] selection = new int[2];
    /** Name text kept between edits. */
    private byte[] savedName;
    private TextField hintText;
    private GaugeBar hintBox;
    private int progress;

    //////////////////////////////////////////////////////////////////
    /** Creates a new SelectScreen scene.
     */
    public SelectScreen() {
        super(69);
	this.loadingText = GameApp.getStringBytes(19);
	this.level = this.baseLevel;
    }

    //////////////////////////////////////////////////////////////////
    /** Moves the cursor to the next item.
     */
    private final void moveNext() {
        int  index, column, tries;
	column = this.selection[0];
	index = this.selection[this.level];
	switch (this.level) {
	case 0:
	    // Move the cursor horizontally.
	    index++;
	    // Level 0 has two columns and wraps, so 1 goes to 0.
	    if (2 <= index) {
		index = 0;
	    }
	    // If the new column has no entry (-1) for the current second-level pick, that pick falls
	    // back to row 0.
	    if (CodeTables.midTokens[index][2+this.selection[1]][0] == -1) {
		// If this item is unknown, rewind to #0.
		this.selection[1] = 0;
	    }
	    break;
	case 1:
	    // Move the 2nd level item.
	    for (tries = 0; tries < 4; tries++) {
		index++;
		if (4 <= index) {
		    index = 0;
		}
		if (CodeTables.midTokens[column][2+index][0] != -1) break;
	    }
	    break;
        default:
	    break;
	}
	this.selection[this.level] = index;

	this.refresh();
    }

    //////////////////////////////////////////////////////////////////
    /** Moves the cursor to the previous item.
     */
    private final void movePrev() {
        int  index, column, tries;
        column = this.selection[0];
	index = this.selection[this.level];
	switch (this.level) {
	case 0:
	    // Move the cursor horizontally.
	    index--;
	    if (index < 0) {
		index = 1;
	    }
	    if (CodeTables.midTokens[index][2+this.selection[1]][0] == -1) {
		// If this item is unknown, rewind to #0.
		this.selection[1] = 0;
	    }
	    break;
	case 1:
	    // Move the 2nd level item.
	    for (tries = 0; tries < 4; tries++) {
		index--;
		if (index < 0) {
		    index = 3;
		}
		if (CodeTables.midTokens[column][2+index][0] != -1) break;
	    }
	    break;
        default:
	    break;
	}
	this.selection[this.level] = index;

	this.refresh();
    }

    //////////////////////////////////////////////////////////////////
    /** Moves the cursor to the next level.
     */
    private final void levelUp() {
	if (this.level < 1) {
	    this.level++;
	    this.refresh();  // UI変更に追従。
	}
    }

    //////////////////////////////////////////////////////////////////
    /** Moves the cursor to the previous level.
     */
    private final void levelDown() {
	if (this.baseLevel < this.level) {
	    if (this.level == 2 && this.panel.text != null) {
	        // Update the preserved value.
	        this.savedName = GameApp.copyCString(this.panel.text);
	    }
	    this.level--;
	    this.refresh();  // UI変更に追従。
	}
    }

    //////////////////////////////////////////////////////////////////
    /** Updates the entity according to the cursor position.
     */
    private final void refresh() {
	int textId = -1;
	// levelHeader.param caches the shown text id, so the text is set only when the level changes.
	// This matters because refresh runs on every update.
	if (this.levelHeader != null && this.levelHeader.param != CodeTables.levelHeaderIds[this.level]) {
	    this.levelHeader.setTextId(CodeTables.levelHeaderIds[this.level]);
	    this.levelHeader.param = CodeTables.levelHeaderIds[this.level];
	}

        switch (this.level) {
        case 0:
	    // midTokens[col][0][1] is the column's text id and [col][2+row][1] is that row's.
	    // [col][2+row][0] is -1 when the row does not exist.
	    textId = CodeTables.midTokens[this.selection[0]][0][1];
	    break;
        case 1:
	    textId = CodeTables.midTokens[this.selection[0]][2+this.selection[1]][1];
	    break;
        case 2:
	    break;
        default:
	    break;
        }

        if (textId != -1 && this.panel != null) {
            this.panel.setTextId(textId);
        }
        if (this.tip != null) {
	    // hints is indexed from baseLevel. A level without a hint hides the tip.
	    int index = this.level-this.baseLevel;
	    if (this.hints[index] != null) {
		this.tip.setPosition(this.hints[index].posX, this.hints[index].posY);
		this.tip.visible = true;
	    } else {
		this.tip.visible = false;
	    }
        }

	// Update the cells.
	int col, row;
	for (col = 0; col < 2; col++) {
	    for (row = 0; row < 4; row++) {
		if (this.cells[col][row] == null) continue;
		// Only the selected cell is shown; the others stay created but hidden.
		this.cells[col][row].visible = (col == this.selection[0] && row == this.selection[1]);
	    }
	}

	// Update the navigation buttons.
        if (this.navButtons[0] != null) {
            this.navButtons[0].visible = (this.level != 2);
        }
        if (this.navButtons[2] != null) {
            this.navButtons[2].visible = (this.level != 2);
        }
        if (this.navButtons[1] != null) {
            // Button 1 shows only when a lower level is reachable, and button 3 only when a higher
            // one is.
            this.navButtons[1].visible = (this.baseLevel < this.level);
        }
        if (this.navButtons[3] != null) {
            this.navButtons[3].visible = (this.level < 1);
        }

        // Start text input for level:2.
        if (this.level == 2) {
            this.setPanel(true);  // Enable the text input panel.
        } else {
            this.setPanel(false);  // Disable the text input panel.
        }

        // Asks update(int) to create the selected cell on the next tick. handleInput ignores keys
        // until then.
        this.dirty = 1;
    }

    //////////////////////////////////////////////////////////////////
    /** Creates a cell on the specified position.
     * @param col  Column number.
     * @param row  Row number.
     */
    private final void ensureCell(int col, int row) {
	AnimSprite cell = null;
	// Each cell is created once per position. A row or texture id below zero leaves the slot null,
	// and a later call tries again.
	if (this.cells[col][row] != null) return;

	// If not, make one now.
	int variant = CodeTables.midTokens[col][2+row][0];
	int texId = CodeTables.midTokens[col][1][0];
	if (0 <= variant && 0 <= texId) {
	    cell = new AnimSprite();
	    cell.imageFilter = 0;
	    cell.variant = variant;
	    cell.load(texId);
	    this.addSprite(cell);
	    // The cell is placed at the center of the item area, shifted down by half the sprite's
	    // height.
	    cell.setPosition(this.centerX, this.centerY+(cell.height>>1));
	    this.cells[col][row] = cell;
	}
    }

    //////////////////////////////////////////////////////////////////
    /** Sets the text input entity.
     * @param flag  Whether to start the text input.
     */
    private final void setPanel(boolean flag) {
        if (flag) {
            if (this.panel != null) {
                this.panel.acceptsInput = true;
                this.panel.textColor = 0xffffff;
                this.panel.hasBackdrop = true;
                this.panel.hasFrame = true;
                this.panel.highlighted = true;
                this.panel.backColor = 0x000000;
                this.panel.frameColor = 0x4d8c;
                this.panel.highlightColor = 0x4d8c;
                // Ten characters, matching the 10-byte name buffer used on confirm.
                this.panel.maxLength = 10;
                this.panel.setText(this.savedName, true);
                if (0 < this.panel.getTextLength()) {
                    this.panel.setCursor(this.panel.getTextLength());
                }
            }
        } else {
            if (this.panel != null) {
                this.panel.acceptsInput = false;
                this.panel.hasBackdrop = false;
                this.panel.hasFrame = false;
                this.panel.highlighted = false;
            }
            if (this.hintText != null) {
                this.hintText.visible = false;
            }
            if (this.hintBox != null) {
                this.hintBox.visible = false;
            }
        }                
    }

    //////////////////////////////////////////////////////////////////
    /** Callback: Handles the input event.
     */
    public final boolean handleEvent(Entity obj) {
	int eventId, i;
	if (obj != null) {
	    switch (eventId = obj.tag) {
	    case 200:
		((TextField)obj).setTextId(19);
		break;
	    case 201:
		this.levelHeader = (TextField)obj;
		break;
	    case 300: 
	    case 301:
		// Ids 300 to 303 map to navButtons[0] to navButtons[3].
		this.navButtons[eventId-300] = (AnimSprite)obj;
		break;
	    case 302:
	    case 303:
		this.navButtons[eventId-300] = (AnimSprite)obj;
		break;
	    case 100: 
		this.centerX = (obj.left+obj.right)>>1;
		this.centerY = (obj.top+obj.bottom)>>1;
		GaugeBar gauge = (GaugeBar)obj;
		gauge.style = 5;
		gauge.setZOrder(gauge.zOrder-1);
		break;						
	    case 101: 
		this.rect[0] = obj.left;
		this.rect[1] = obj.top;
		this.rect[2] = obj.right;
		this.rect[3] = obj.bottom;
		gauge = (GaugeBar)obj;
		gauge.style = 5;
		break;						
	    case 102: 
		gauge = (GaugeBar)obj;
		gauge.style = 5;
		break;						
	    case 103: 
		gauge = (GaugeBar)obj;
		gauge.style = 5;
		break;						
	    case 304: 
		this.tip = (AnimSprite)obj;
		break;
	    case 3001:
	        this.hintText = (TextField)obj;
	        this.hintText.visible = false;
	        break;
	    case 3002:
	        this.hintBox = (GaugeBar)obj;
	        // Style 2 falls through to GaugeBar's default branch, which fills the box with value
	        // as a color.
	        this.hintBox.style = 2;
	        this.hintBox.visible = false;
	        break;
	    case 202: 
		this.panel = (TextField)obj;
		break;
	    default:
		if (310 <= eventId && eventId < 320) {
		    i = eventId-310;
		    // Only indices below 2-baseLevel are stored, which keeps i inside the two-entry hints
		    // array while baseLevel is not negative. Other indices are hidden.
		    if (2-this.baseLevel <= i) {
			obj.visible = false;
			obj.markedForRemoval = true;
		    } else {
			this.hints[i] = (AnimSprite)obj;
		    }
		} else if (320 <= eventId && eventId < 330) {
		    i = eventId-320;
		    if (2-this.baseLevel <= i) {
			obj.visible = false;
			obj.markedForRemoval = true;
		    }
		}
		break;
	    }
        }
	return super.handleEvent(obj);
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Updates the UI entities.
     * 
     * @param elapsed	Elapsed time.
     */
    public final void update(int elapsed) {
	if (this.dirty != 0) {
	    switch (this.dirty) {
	    case 1:
		// Update the cell.
		this.ensureCell(this.selection[0], this.selection[1]);
		this.dirty = 0;
		break;
	    default:
		break;
	    }
	}
	super.update(elapsed);
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Handles the input event.
     */
    public final void handleInput() {
        PetsApp app = (PetsApp)GameApp.instance;
        int status = app.keyEdgeState;
        boolean valid = true;

	if (this.dirty != 0) return;
	if (this.level == 2 && this.panel != null) {
	    // With text present, the back key edits the text rather than leaving level 2.
	    if ((0x60000 & status) != 0 && 0 < this.panel.getTextLength()) {
		valid = false;
	    }
	    if ((0x40000 & status) != 0) {
                this.panel.handleKey(0x20000);
	    } else {
	        // Forward the input.
                this.panel.handleKey(status);
	    }
	    if (this.hintText != null) {
	        app.updateKeyHint(this.panel, this.hintText);
	    }
	    // Keep the typed keys from moving the cursor.
	    status &= ~0x3ff;
	}

        // Handle system keys.
        if (valid && (0x60000 & status) != 0) {
            // Go back one level.
	    if (this.level <= this.baseLevel) {
	        // Leave this screen.
	        app.clearScenes();
	        app.pendingAction = 1;
	        // Returning here keeps the rest of this method from acting after the scenes are
	        // cleared.
	        return;
	    }
	    this.levelDown();
	}
	if ((0x90020 & status) != 0) {
	    if (this.level == 1) {
		// OK button pushed.
		byte[] name = null;
		byte[] buf = GameApp.getStringBytes(375);
		// The copy assumes resource 375 is at most 10 bytes. The name must be non-empty to start.
		name = new byte[10];
                for (int i = 0; i < buf.length; i++) {
		    name[i] = buf[i];
		}
		if (0 < GameApp.byteStringLength(name)) {
		    for (int i = 0; i < 2; i++) {
			// The chosen column and row are stored as flag values 0 and 1 before the pet is reset.
			app.flagValues[i] = this.selection[i];
		    }
		    // Store the name and start.
		    app.ownerNameSource = GameApp.copyCString(name);
		    app.startNewGame();
		    app.onCommand(0, 61);
		} else {
		    // Show a message instead.
		    LevelScreen notice = new LevelScreen(161, 161, null);
		    notice.addSlot(13, -1);
		    notice.leftKeyTextId = 13;
		    notice.rightKeyTextId = -1;
		    app.pushScene(notice);
		}
	    } else {
		this.levelUp();
	    }
	} else if ((0x1004 & status) != 0) {
	    this.levelDown();
	} else if ((0x2100 & status) != 0) {
	    this.levelUp();
	} else if (this.level != 2) {
	    // Move the cursor.
	    if ((0x4010 & status) != 0) {
		this.movePrev();
	    } else if ((0x8040 & status) != 0) {
		this.moveNext();
	    }
        }
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Updates the entity.
     */
    public final int update() {
	// Update the cursor and buttons.
	this.refresh();
	return super.update();
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Returns the animation progress.
     */
    public final int loadStep(int step) {
	int firstCell, endCell, from, to;
        switch (step) {
	case 0: // Advance the base loading.
	    this.progress = super.loadStep(this.progress);
	    // Once progress reaches 100 the method returns 9, the point where cell creation begins.
	    if (100 <= this.progress) {
		step = 9;
	    }
	    break;
	default:
	    // Create the cells for this step.
	    from = step;
	    to = from+10;
	    if (100 < to) {
		to = 100;
	    }
	    // Maps progress 9..100 onto cell indices 0..7, one step covering 10 points. From 29 to 39
	    // gives indices 1 to 2, so only cell 1 is made.
	    firstCell = (from-9)*7/90;
	    endCell = (to-9)*7/90;
	    // When firstCell reaches 7, endCell is forced to 8 so cell 7 is created. With to capped at
	    // 100, (100-9)*7/90 is only 7.
	    if (8 <= firstCell+1) {
		endCell = 8;
	    }
	    for (int j = firstCell; j < endCell; j++) {
		// j covers column 0's four rows first, then column 1's.
		this.ensureCell(j/4, j%4);
	    }
	    step = to;
	    break;
	}
	return step;
    }

    //////////////////////////////////////////////////////////////////
    /** Paints the scene using the specified graphics.
     */
    public final void paintLoading(Graphics g, int loadProgress) {
	PetsApp app = (PetsApp)GameApp.instance;
        app.drawScene(g, loadProgress, 32767);
    }

    //////////////////////////////////////////////////////////////////
    /** Paints the entity using the specified graphics.
     */
    public final void paintSprites(Graphics g) {
        if (this.hintText != null) {
            // The hint shows only after a key has been typed, and hintBox always mirrors it.
            if (this.panel == null || this.panel.lastKey == 0) {
                this.hintText.visible = false;
            }
            if (this.hintBox != null) {
                this.hintBox.visible = this.hintText.visible;
            }
        }
        super.paintSprites(g);
    }

}
