/*
 * Runs the main pet play screen. It loads a GameScene world and a layout whose elements
 * handleEvent stores by tag, then each frame updates the world, gauges, markers and pet sprites
 * and answers key presses. One mode field links both halves: setMode stores it, relabels the soft
 * keys and recomputes the idle state, update(int) runs the timers for the current mode, and
 * handleInput reads keys by the same value. The list menu, item view, equipment pages, choice
 * slots and key-sequence games each keep their own arrays and cursors, and each hides its elements
 * before going back to mode 0. Loading goes through loadStep, and update() then builds the probe
 * fields and resets the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class PetScreen extends LevelScene {

	/**
	 * Set by updateBalanceIndicator to sequence 0, 1 or 2 from pet.netBalance. It stays null when
	 * the layout has no element tagged 6002.
	 */
	public AnimSprite warning;
	/**
	 * Power gauge shown in mode 6. chargeGauge ramps its value, and handleInput launches the
	 * throwable with that value as the power.
	 */
	public GaugeBar gauge;
	/**
	 * Track for the wheel in mode 5. Its value holds pet.skillLevel, which sets how wide the hit
	 * zone is when the wheel is stopped.
	 */
	public GaugeBar rotaryGauge;
	public AnimSprite wheelSprite;
	public GaugeBar timerGauge;
	/**
	 * Layout element 2135. buildPetSprites centres both pet sprites on it and takes its zOrder as
	 * their base depth.
	 */
	public Entity rootEntity;
	public Entity hintEntity;
	public AnimSprite popupSprite;
	/**
	 * When this is null, showItemPopup returns false without showing anything. showPopup and
	 * hidePopup both hide it.
	 */
	public TextField overlay;
	public TextField textLabel;
	/**
	 * Index 0 is the body, whose sequence follows the happiness tier or the hint action. Index 1
	 * is layered one 4096 z step above it, and its sequence comes from the gender stat. Both are
	 * filled by buildPetSprites at load step 98.
	 */
	public AnimSprite petSprites[] = new AnimSprite[2];
	public TextField dialogLabel;
	public TextField messageBox;
	/**
	 * Holds every element tagged 2120, 2121 or 2122. It is created at load step 79 so that it
	 * exists before step 80 loads the layout and handleEvent adds to it.
	 */
	public ObjectList messageBoxParts;
	public AnimSprite targetSprite;
	public AnimSprite leftArrow;
	public AnimSprite rightArrow;
	public AnimSprite iconSprite;
	public AnimSprite bubbleSprite;
	public TextField hintField;
	public GaugeBar sideGauge;
	/**
	 * Created at load step 0 and loaded through its own loadStep. paintSprites draws it directly
	 * before the clipped layout layer.
	 */
	public GameScene world;
	/**
	 * Refreshed from world.petController in update() and read almost everywhere. handleInput does
	 * nothing while it is null.
	 */
	public PetController pet;

	/**
	 * Both start at -1 so that advanceCamera computes them once, on its first call. Only scaleX
	 * feeds the scroll speed.
	 */
	public int scaleX;
	public int scaleY;
	/**
	 * All three arrays use the order left, top, right, bottom. worldBounds comes from layout
	 * element 2002, clampBounds starts as a copy of it, and viewBounds starts as the rectangle of
	 * the target sprite.
	 */
	public int worldBounds[] = new int[4];
	public int clampBounds[] = new int[4];
	/**
	 * advanceCamera moves all four values by the same x and y, so the rectangle keeps its size
	 * while it slides inside clampBounds.
	 */
	public int viewBounds[] = new int[4];
	/**
	 * Counts down in advanceCamera, and the target sprite is hidden when it reaches 0.
	 * setTargetSpriteVisible sets it to 5000 only when the sprite is shown in mode 0.
	 */
	public int hideTimer;
	public int particleTimer;
	/**
	 * While it is above 0, update(int) animates petSprites[0] and returns early. When it runs out,
	 * hidePopup is called and pendingAction is carried out.
	 */
	public int popupTimer;
	/**
	 * -1 means nothing is pending. Otherwise it holds 1, 2 or 3 from the slot choice in mode 0, or
	 * an item id from the equipment pages. update(int) consumes it when the popup ends.
	 */
	public int pendingAction;
	public int wheelAngle;
	/**
	 * hintTimer counts down in update(int). While hintAction is not -1, updateHintFrame drives the
	 * body frame and the happiness frame is not applied.
	 */
	public int hintTimer;
	public int hintAction;
	/**
	 * The mode that was active before the message box opened. The confirm key in mode 18 restores
	 * it.
	 */
	public int savedMode;
	public int idleTimer;

	/**
	 * When true, update(int) adds the frame length to idleTimer. After 30000 of idle time the pet
	 * is sent to the visitor.
	 */
	public boolean idleFlag;
	/**
	 * Set when the pet becomes locked while idling. From then on updateIdleState keeps idleFlag
	 * false.
	 */
	public boolean cancelled;
	/**
	 * Set when the second choice slot is confirmed. updateSelection consumes it once to call
	 * pet.chooseRandomActivity.
	 */
	public boolean pendingFlag;
	/**
	 * Set by the confirm key in mode 0 and consumed once by updateHintFrame, which then starts a
	 * 4000 hint with action 0 (flag A) or action 3 (flag B).
	 */
	public boolean queuedFlagA;
	public boolean queuedFlagB;
	/**
	 * Set by onPause while this screen is still loading. update(int) keeps trying showMainMenu
	 * until that call returns true.
	 */
	public boolean mainMenuPending;
	/**
	 * Holds the result of showMainMenu. onCovered consumes it once, clearing it instead of closing
	 * the menus.
	 */
	public boolean resumeFlag;

	private boolean loaded;
	private int loadProgress;
	/**
	 * Values used in this code: 0 free, 2 list menu, 3 item view, 4 equipment levels, 5 wheel, 6
	 * power gauge, 7 random key sequence, 8 item key sequence, 9 waiting for the special action,
	 * 10 waiting for the popup, 11 item in use, 15 two-slot choice, 16 equipment pages, 17
	 * failed-sequence pause, 18 message box. All changes go through setMode, except
	 * onSequenceStep, which sets 17 directly.
	 */
	private int mode;
	/**
	 * Cached from leftKeyLabel and rightKeyLabel in update(). setMode assigns them back each time
	 * and may then clear leftKeyLabel to hide the left soft key.
	 */
	private TextField leftSoftKey;
	private TextField rightSoftKey;
	private GaugeBar gaugeSlots[] = new GaugeBar[5];
	private GaugeBar statBars[] = new GaugeBar[5];
	private Actor focusTarget;
	/**
	 * Starts at 3000 when the pet reports a marker icon or bubble. update(int) shows the markers
	 * while it counts down and clears them when it drops below 0.
	 */
	private int autoTimer;
	/**
	 * Records the key bits pressed since the keys last changed. accumulator grows by length/8 per
	 * frame while any of those bits stays held, and it speeds up the camera.
	 */
	private int heldKeys;
	private int accumulator;
	/**
	 * Hidden text fields created in update(). Their param fields serve as scratch storage for the
	 * ids that pet.reportCollisions reports through onSlotEvent. slotCount is the fill position
	 * and is reset to 0 after each use.
	 */
	private TextField probes[] = new TextField[27];
	private int slotCount;

	/**
	 * Slots 0 and 1 make up the choice in modes 9 and 15. Slots 2 and 3 make up the timed choice
	 * in updateChoiceView. A choiceMarks entry at the same index is shown and hidden with its
	 * slot.
	 */
	private AnimSprite choiceSlots[] = new AnimSprite[4];
	private AnimSprite choiceMarks[] = new AnimSprite[4];

	/**
	 * Two pages of up to 10 cells each, filled by layout tags 2210 to 2229 (icons) and 2310 to
	 * 2329 (backgrounds). updateSelection also uses the icon at the cursor as the marker of the
	 * item in use.
	 */
	private AnimSprite cellsA[][] = new AnimSprite[2][10];
	private AnimSprite cellsB[][] = new AnimSprite[2][10];
	private Entity cellMarkA[] = new Entity[2];
	private Entity cellMarkB[] = new Entity[2];
	private AnimSprite slotCursor;
	/**
	 * For each page, the highest registered cell index plus one, taken over both the icon and the
	 * background cells.
	 */
	private int cellCounts[] = new int[2];
	/**
	 * Item ids per page, collected by openPage. cellsAvail counts them and scrollOffsets holds the
	 * first id shown in cell 0.
	 */
	private int cellIds[][] = new int[2][32];
	private int cellsAvail[] = new int[2];
	/**
	 * Index of the visible cell, not of the item id. The id is found at cursorIndex +
	 * scrollOffsets[activeBank].
	 */
	private int cursorIndex;
	private int activeBank;
	private int scrollOffsets[] = new int[2];
	/**
	 * chosenSlot is where the player put the cursor, and activeSlot is the slot that
	 * updateChoiceView lays out first. When the two differ on confirm, pendingAction becomes 2.
	 * resetSlots sets activeSlot to -1.
	 */
	private int chosenSlot;
	private int activeSlot;

	private AnimSprite seqSprites[] = new AnimSprite[5];
	/**
	 * Taken from the position of each sequence sprite as it registers, so the last one loaded
	 * wins. Both sequence rows are centred on this point.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Step keys ending with a -1 terminator. seqParams holds each step's value, which
	 * onSequenceStep passes on.
	 */
	private int seqIds[] = new int[5];
	private int seqParams[] = new int[5];
	private int seqIndex;
	private int seqTimer;
	/**
	 * Set when the chosen equipment page was page 1. It makes the end of the popup start that
	 * item's key sequence instead of a command.
	 */
	private boolean sequencePending;
	/**
	 * Number of correct keys in the random sequence. On failure it is passed to
	 * world.resolveAction.
	 */
	private int seqCount;

	private GaugeBar menuPanel;
	private TextField listLabel;
	private Entity listCursor;
	private Entity listLeftBtn;
	private Entity listRightBtn;
	private Entity listLeftArrow;
	private Entity listRightArrow;
	private AnimSprite listSlots[] = new AnimSprite[10];
	private GaugeBar listBars[] = new GaugeBar[10];
	private TextField listTexts[] = new TextField[10];
	/**
	 * The highest registered list slot, bar or text index plus one. The menu scrolls once it holds
	 * more entries than this.
	 */
	private int listVisible;
	/**
	 * Each row holds textId, frame, itemId and count. A count of -1 hides the number.
	 */
	private int listEntries[][] = new int[32][4];
	private int listCount;
	/**
	 * Indexed by listDepth, so each menu level keeps its own cursor, scroll and mode.
	 */
	private int listSelection[] = new int[4];
	private int listScroll[] = new int[4];
	private int listRootModes[] = new int[4];
	private int listModes[] = new int[4];
	private int listDepth;
	/**
	 * Used by list mode 112. listPicks holds which owned item of each group is shown, and
	 * listCounts holds how many options exist. rebuildList adds exactly one entry per group, so
	 * the entry index equals the group index here.
	 */
	private int listPicks[] = new int[32];
	private int listCounts[] = new int[32];

	private GaugeBar itemsBar;
	private Entity itemMarker;
	private Entity itemScrollUp;
	private Entity itemScrollDown;
	private AnimSprite itemSlots[] = new AnimSprite[10];
	private GaugeBar itemBars[] = new GaugeBar[10];
	private TextField itemTexts[] = new TextField[10];
	private GaugeBar itemCounts[] = new GaugeBar[10];
	/**
	 * The highest registered item slot, bar, text or counter index plus one.
	 */
	private int itemVisible;
	private int itemEntries[][] = new int[32][4];
	private int itemCount;
	private int itemIndex;
	private int itemScroll;
	/**
	 * Menu mode 2, 3 or 4 that suspendMenu closed, or 0 for none. resumePending reopens it and
	 * clears it.
	 */
	private int pendingMode;

	public PetScreen() {
		super(74);

		// initiate variables
		this.scaleX = -1;
		this.scaleY = -1;
		this.drawsBackground = false;
		this.pendingAction = -1;
		this.hintTimer = 0;
		this.hintAction = -1;
	}

	/*
	 * Loads sprites for pet and golem and sets their position
	 */
	private final void buildPetSprites() {

		// get stats
		PetsApp app = (PetsApp) GameApp.instance;
		// Stats 0 to 3 are row indexes into the appearance tables: type picks the resource,
		// costume and cloth pick the variants, and gender picks the second sprite's sequence.
		int type = app.getStat(0);
		int costume = app.getStat(1);
		int gender = app.getStat(2);
		int cloth = app.getStat(3);

		// get pet coords
		int x = rootEntity.left + (rootEntity.width >> 1);
		// The centre of rootEntity. Both sprites are placed there.
		int y = rootEntity.top + (rootEntity.height >> 1);

		int entityDepth = rootEntity.zOrder;

		// initiate and configure animation sprite
		AnimSprite animSprite = new AnimSprite();

		// get sprite variant and animation variant
		animSprite.variant = CodeTables.appearanceOptions[1][costume][0];
		// The variant is set before load is called.
		animSprite.load(CodeTables.appearanceOptions[0][type][0]);

		// configure sprite
		animSprite.setZOrder(entityDepth);
		animSprite.setSequence(2, 0, false);

		petSprites[0] = animSprite;

		// initiate and configure animation sprite - second robot
		animSprite = new AnimSprite();

		// get sprite variant and animation variant
		animSprite.variant = CodeTables.appearanceOptions[3][cloth][0];
		animSprite.load(CodeTables.appearanceOptions[2][type][0]);

		// configure sprite
		animSprite.setZOrder(entityDepth + 4096);
		animSprite.setSequence(gender, 0, false);

		petSprites[1] = animSprite;

		// update golem positions
		for (int i = 0; i < 2; i++) {
			if (petSprites[i] != null) {

				// move golem
				petSprites[i].setPosition(x, y);
				addSprite(petSprites[i]);
			}
		}
	}

	/*
	 * Finishes the pet's special action and sends its result
	 */
	private final void finishSpecialAction() {

		PetsApp app = (PetsApp) GameApp.instance;

		// The pet is unlocked first, so updateHintFrame stops forcing hint action 3 on the next
		// frame.
		pet.isLocked = false;

		// Event 403 is sent when the pet holds an actor, which is hidden first; otherwise event
		// 407 is sent.
		if (pet.heldActor != null) {
			pet.heldActor.visible = false;
			pet.onEvent(null, 403, null, 0);
		} else {
			pet.onEvent(null, 407, null, 0);
		}

		// The pet goes home and the screen returns to mode 0 before the message is sent.
		pet.returnHome();
		setMode(0);

		int messageId = -1;
		int equipment = -1;

		// Each visitor type picks a message id, and types 0, 2 and 3 also pick an equipment id.
		switch (pet.visitorType) {
		case 0:
			messageId = 260;
			equipment = 196610;
			break;

		case 1:
			messageId = 261;
			break;

		case 2:
			messageId = 367;
			equipment = 196612;
			break;

		case 3:
			messageId = 59;
			equipment = 196616;
			break;

		default:
			break;
		}

		// The two arguments must go between startNegatedMessage and commitMessage. Special type 1
		// sends a message without equipment, and unknown types send nothing.
		if (messageId != -1) {
			app.startNegatedMessage(31);
			app.appendArgument(2001);
			app.appendArgument(messageId);
			app.commitMessage();
		}

		if (equipment != -1) {
			// The equipment is used after the message has been committed.
			app.useEquipment(equipment);
		}
	}

	// ********************************************************************
	// reset idle timer
	// ********************************************************************
	private final void resetIdleTimer() {
		// The timer is cleared only while idling is active.
		if (idleFlag) {
			idleTimer = 0;
		}
	}

	/*
	 * Updates idleFlag
	 */
	private final void updateIdleState(boolean canIdle) {

		PetsApp app = (PetsApp) GameApp.instance;

		// Idling is allowed only when the caller allows it, no lock has cancelled it, and getAge
		// returns 1.
		if (canIdle && !cancelled && app.getAge() == 1) {

			idleFlag = true;

			// no idling while one of these actors is visible
			Entity toy = world.findPetOfType(0);
			Entity throwable = world.findPetOfType(3);

			if (toy != null && toy.visible || throwable != null
					&& throwable.visible) {
				idleFlag = false;
				return;
			}
		} else {
			idleFlag = false;
		}
	}

	/*
	 * Scrolls camera by keyboard input and syncs the target sprite
	 */
	public final void advanceCamera(int length) {
		// The label is hidden on every call and shown again further down only in the non-sequence
		// branch when the target sprite is visible.
		if (dialogLabel != null) {
			dialogLabel.visible = false;
		}

		if (targetSprite == null) {
			return;
		}

		// Example: with hideTimer 100 and length 150, it drops to -50, is clamped to 0, and the
		// target sprite is hidden.
		if (hideTimer > 0) {
			hideTimer -= length;
			if (hideTimer <= 0) {
				hideTimer = 0;
				targetSprite.visible = false;
			}
		}

		GameApp app = GameApp.instance;

		int x = 0;
		int y = 0;
		int keysInput = app.keyState;

		// scroll multiplier
		if (scaleX == -1 || scaleY == -1) {
			// Computed from the screen and world widths on the first call, then reused.
			scaleX = width / 5000;
			scaleY = world.width / 4500;
		}

		// Example: with scaleX 2 and length 50, the base speed is 100.
		int scrollSpeed = scaleX * length;

		// speed up while the same keys stay held
		if ((heldKeys & keysInput) != 0) {
			// The bonus is capped at three times the base speed. With speed 100 and accumulator 5,
			// it adds min(300, 500) = 300, for 400 in total.
			accumulator += length >> 3;
			scrollSpeed += GameApp.min(3 * scrollSpeed, scrollSpeed
					* accumulator);
		} else {
			// Changing keys drops the acceleration back to the base speed.
			heldKeys = 0;
			accumulator = 0;
		}

		heldKeys |= keysInput;

		// vertical scroll
		if ((keysInput & 0x1004) != 0) {
			// The up bits are checked before the down bits, so holding both scrolls up.
			y = 0 - scrollSpeed;

		} else if ((keysInput & 0x2100) != 0) {
			y = 0 + scrollSpeed;
		}

		// horizontal scroll
		if ((keysInput & 0x4010) != 0) {
			x = 0 - scrollSpeed;

		} else if ((keysInput & 0x8040) != 0) {
			x = 0 + scrollSpeed;
		}

		// clamp x
		if (viewBounds[0] + x < clampBounds[0]) {
			// The step is cut to the remaining distance. Example: with viewBounds[0] 1000,
			// clampBounds[0] 800 and x -300, x becomes -200, so the left edge lands exactly on
			// 800.
			x = clampBounds[0] - viewBounds[0];

		} else if (viewBounds[2] + x >= clampBounds[2]) {
			x = clampBounds[2] - viewBounds[2];
		}

		// clamp y
		if (viewBounds[1] + y < clampBounds[1]) {
			y = clampBounds[1] - viewBounds[1];

		} else if (viewBounds[3] + y >= clampBounds[3]) {
			y = clampBounds[3] - viewBounds[3];
		}

		// Both edges move by the same amount, so the view rectangle keeps its width and height.
		viewBounds[0] += x;
		viewBounds[2] += x;
		viewBounds[1] += y;
		viewBounds[3] += y;

		// sync sprite
		if (mode == 7) {

			if (world.selected == pet) {

				// switch pet action
				switch (pet.scoredActionKind) {

				case 2:
					if (targetSprite.sequenceId != 3) {
						targetSprite.setSequence(3, 0, false);
						return;
					}
					break;

				case 3:
					if (targetSprite.sequenceId != 4) {
						targetSprite.setSequence(4, 0, false);
					}

					if (particleTimer <= 0) {
						// Setting particleTimer makes update(int) spawn an effect at the sprite
						// every 200 while it is visible.
						particleTimer = 200;
						return;
					}
					break;

				default:
					if (targetSprite.sequenceId != 2) {
						targetSprite.setSequence(2, 0, false);
						return;
					}
					break;
				}

			} else {

				if (world.selected != null) {
					if (targetSprite.sequenceId != 1) {
						targetSprite.setSequence(1, 0, false);
					}
				} else if (targetSprite.sequenceId != 0) {
					targetSprite.setSequence(0, 0, false);
				}

				if (pet.statRates[2] != -352) {
					// applyStatRate is called for rates 2 and 4 whenever they differ from the
					// values checked here.
					pet.applyStatRate(2);
				}

				if (pet.statRates[4] != -409) {
					pet.applyStatRate(4);
					return;
				}
			}
		} else {

			// sync position
			int pos[] = new int[3];
			int limits[] = this.worldBounds;
			// computeFocusPos writes x and y into pos[0] and pos[1]; pos[2] is not read here.
			computeFocusPos(pos, limits);
			targetSprite.setPosition(pos[0], pos[1]);

			// place the dialog label above the target sprite
			if (dialogLabel != null && targetSprite.visible) {
				pos[0] -= dialogLabel.width >> 1;

				// Centres the label over the target, then pushes it back inside worldBounds on
				// whichever side it crosses.
				if (pos[0] < limits[0]) {
					pos[0] += limits[0] - pos[0];

				} else {
					int maxX = limits[2] - dialogLabel.width;
					if (pos[0] >= maxX) {
						pos[0] += maxX - pos[0];
					}
				}

				// The label's bottom ends up 4096 above the top half of the target sprite.
				pos[1] -= targetSprite.height >> 1;
				pos[1] -= 4096;
				pos[1] -= dialogLabel.height;

				dialogLabel.setPosition(pos[0], pos[1]);
				dialogLabel.visible = true;
			}
		}
	}

	/*
	 * Calculates position of the focused actor for screen alignment
	 */
	public final void computeFocusPos(int pos[], int limits[]) {

		if (targetSprite != null) {

			// With nothing selected, the result is the top-left of viewBounds.
			pos[0] = viewBounds[0];
			pos[1] = viewBounds[1];
			pos[2] = 0;

			if (world.selected != null) {

				int w = targetSprite.width;
				int h = targetSprite.height;

				// align with focused actor
				int x = world.selected.getLocalX() + world.selected.getLocalRight() >> 1;
				int y = world.selected.getLocalY() - (h >> 1);
				pos[0] = x;
				pos[1] = y;

				int offsetX = 0;
				int offsetY = 0;
				// minY leaves room for the sprite above the actor and, when there is a label, for
				// a 4096 gap plus the label's height. Example: with limits[1] 0, h 8192 and label
				// height 12288, minY is 24576, and a pos[1] of 10000 gets offsetY 14576.
				int minY = limits[1] + h;

				// add dialog label height to minY
				if (dialogLabel != null) {
					minY += 4096;
					minY += dialogLabel.height;
				}

				// check left bound
				if (pos[0] < limits[0]) {
					offsetX = limits[0] - pos[0];
				}

				// check right bound
				else if (pos[0] + w >= limits[2]) {
					offsetX = limits[2] - (pos[0] + w);
				}

				// check up bound
				if (pos[1] < minY) {
					offsetY = minY - pos[1];
				}

				// check down bound
				else if (pos[1] + h >= limits[3]) {
					offsetY = limits[3] - (pos[1] + h);
				}

				pos[0] += offsetX;
				pos[1] += offsetY;
			}
		}
	}

	/**
	 * Switches modes for what is displayed on screen
	 */
	public final void setMode(int newMode) {

		PetsApp app = (PetsApp) GameApp.instance;

		boolean canIdle = false;

		// set mode
		this.mode = newMode;

		if (leftSoftKey != null && rightSoftKey != null) {

			// Both labels are restored on every call. Individual cases then clear leftKeyLabel to
			// hide the left key.
			leftKeyLabel = leftSoftKey;
			rightKeyLabel = rightSoftKey;

			// configure soft keys for mode
			switch (this.mode) {

			case 2:
				// Mode 2 sends an event and then gets the same keys as mode 3.
				app.triggerEvent(131072);
				leftSoftKey.setTextId(166);
				rightSoftKey.setTextId(14);
				canIdle = true;
				break;

			case 3:
				leftSoftKey.setTextId(166);
				rightSoftKey.setTextId(14);
				canIdle = true;
				break;

			case 4:
				leftKeyLabel = null;
				rightSoftKey.setTextId(14);
				canIdle = true;
				break;

			case 5:
				// Mode 5 sends an event and then falls through to the soft keys of mode 6.
				app.triggerEvent(-2147483136);
			case 6:
				leftKeyLabel = null;
				rightSoftKey.setTextId(9);
				break;

			case 7:
			case 8:
				leftKeyLabel = null;
				rightSoftKey.setTextId(9);
				break;

			case 9:
			case 10:
			case 11:
				leftKeyLabel = null;
				rightSoftKey.setTextId(35);
				break;

			case 15:
			case 16:

				// queue event
				if (this.mode == 16) {
					// Each page mode queues two events before the shared key setup.
					app.triggerEvent(8);
					app.triggerEvent(16);

				} else if (this.mode == 15) {
					app.triggerEvent(4);
					app.triggerEvent(2);
				}

				leftSoftKey.setTextId(166);
				rightSoftKey.setTextId(9);
				break;

			case 18:
				leftSoftKey.setTextId(13);
				rightSoftKey.setTextId(35);
				break;

			default:
				// In modes without their own case, the left key stays hidden while the pet is
				// busy, a menu waits to reopen, or the pet is bubbling, focused or boosting.
				if (pet.busyTimer > 0 || pendingMode > 0 || pet.isBubbling
						|| pet.focusStat != -1 || pet.isBoosting) {
					leftKeyLabel = null;
				}
				leftSoftKey.setTextId(158);
				rightSoftKey.setTextId(35);
				canIdle = true;
				break;
			}
		}

		// The idle time restarts with a busy mode, before updateIdleState clears idleFlag.
		if (!canIdle) {
			resetIdleTimer();
		}

		updateIdleState(canIdle);

		// Every mode change hides the target sprite and stops its countdown.
		setTargetSpriteVisible(false);
	}

	/*
	 * Shows or hides targetSprite
	 */
	public final void setTargetSpriteVisible(boolean show) {

		if (targetSprite != null) {

			if (show) {

				hideTimer = 0;

				switch (mode) {

				case 0:
					// Mode 0 adds a 5000 hide countdown and then falls through to the mode 11
					// reset of the sprite to sequence 0. Other modes show the sprite with no
					// countdown.
					hideTimer = 5000;
				case 11:
					if (targetSprite.sequenceId != 0) {
						targetSprite.setSequence(0, 0, false);
					}
					break;

				default:
					break;
				}

				targetSprite.visible = true;
				return;
			}

			hideTimer = 0;
			targetSprite.visible = false;
		}
	}

	/*
	 * Updates warning sprite from the pet's balance
	 */
	public final void updateBalanceIndicator() {

		if (warning != null) {

			int balance = pet.netBalance;

			// Example: a balance of 307200 or more gives sequence 2, 0 to 307199 gives 1, and a
			// negative balance gives 0.
			if (balance >= 307200) {
				warning.setSequence(2, 0, false);
				return;
			}

			if (balance >= 0) {
				warning.setSequence(1, 0, false);
				return;
			}

			warning.setSequence(0, 0, false);
		}
	}

	/**
	 * Sets the pet sprite frame from the pet's happiness tier
	 */
	public final void updateHappinessFrame() {

		PetsApp app = (PetsApp) GameApp.instance;

		int petState = app.getHappinessTier(app.getHappiness());

		// popup shown
		if (popupTimer > 0) {
			// An active popup overrides the tier with frame 4.
			petState = 4;
		}

		// set pet animation
		if (petSprites[0] != null && petState != petSprites[0].sequenceId) {
			petSprites[0].setSequence(petState, 0, false);
		}
	}

	/*
	 * Handle pet anims
	 */
	public final void updateHintFrame() {

		PetsApp app = (PetsApp) GameApp.instance;

		// Each check below overwrites hintAction and restarts a 4000 timer, so when several fire
		// in one call the last one wins, with bonusHintPending last.
		if (pet.sequenceId == 17) {
			if (app.getAge() == 0) {
				hintAction = 0;
				hintTimer = 4000;

			} else {
				hintAction = 4;
				hintTimer = 4000;
			}
		}

		// check pet action
		if (pet.currentActivity == 12) {
			hintAction = 3;
			hintTimer = 4000;
		}

		if (pet.isLocked) {
			hintAction = 3;
			hintTimer = 4000;
		}

		// check queued request flag A
		if (queuedFlagA) {
			// The queued flags are one-shot and are cleared as they are read.
			queuedFlagA = false;
			hintAction = 0;
			hintTimer = 4000;
		}

		// check queued request flag B
		if (queuedFlagB) {
			queuedFlagB = false;
			hintAction = 3;
			hintTimer = 4000;
		}

		if (pet.bonusHintPending) {
			pet.bonusHintPending = false;
			hintAction = 0;
			hintTimer = 4000;
		}

		// set frame
		if (hintAction != -1) {
			// Actions 0 and 1 map to frame 0, 2 to 2, and 3 and 4 to 3. Any other value keeps
			// frame 0.
			int frame = 0;

			switch (hintAction) {

			case 0:
			case 1:
				frame = 0;
				break;

			case 2:
				frame = 2;
				break;

			case 3:
			case 4:
				frame = 3;
				break;

			default:
				break;
			}

			if (petSprites[0] != null && frame != petSprites[0].sequenceId) {
				petSprites[0].setSequence(frame, 0, false);
			}
		}
	}

	/*
	 * Positions the selected cell and the tool sprite while the pet uses an
	 * item
	 */
	public final void updateSelection() {

		// The marker is the equipment cell under the cursor. It is moved next to the pet while the
		// item is in use and put back afterwards.
		AnimSprite marker = cellsA[activeBank][cursorIndex];
		if (marker != null && iconSprite != null) {

			// A displayedLevel of 0 or more keeps the item in use. A negative level ends it in the
			// block further down.
			if (pet.displayedLevel >= 0) {

				// check flag
				if (pendingFlag) {
					pendingFlag = false;
					pet.chooseRandomActivity();
				}

				// check tool
				if (pet.nextItemId == 13) {
					// Item 13 and item 22 each get their own marker sequence. Item 22 also clears
					// the pet's marker frames and stops the marker countdown.
					marker.setSequence(17, 0, false);

				} else if (pet.nextItemId == 22) {
					marker.setSequence(18, 0, false);

					pet.setMarkerFrames(-1, -1);
					autoTimer = 0;

					if (bubbleSprite != null) {
						bubbleSprite.visible = false;
					}
				}

				// show marker
				marker.visible = true;
				// The shift applies to the whole sum, so y is (top + bottom - marker height) / 2.
				marker.setPosition(pet.getLocalRight() + (marker.width >> 1),
						pet.getLocalY() + pet.getLocalBottom() - marker.height >> 1);

				// align tool
				iconSprite.setSequence(3, 0, false);
				iconSprite.visible = true;
				iconSprite.setPosition(marker.right
						+ (iconSprite.width >> 2), pet.getLocalY()
						+ pet.getLocalBottom() - marker.height >> 1);
				// The icon sits one z step above the marker.
				iconSprite.setZOrder(marker.zOrder + 4096);
				return;
			}

			// The item is finished: the marker goes back to its background cell, both sprites are
			// hidden, the screen returns to mode 0, and the pet goes home.
			marker.visible = false;

			// put the marker back into its cell
			if (cellsB[activeBank][cursorIndex] != null) {
				marker.setPosition(cellsB[activeBank][cursorIndex].posX,
						cellsB[activeBank][cursorIndex].posY);
			}

			iconSprite.visible = false;
			bubbleSprite.visible = false;

			setMode(0);
			refreshSelection();
			pet.returnHome();
			setTargetSpriteVisible(false);
		}
	}

	/**
	 * Determines whether side markers are visible or not, positions side
	 * markers, and adjusts positions as required
	 */
	public final void updateSideMarkers(int frame) {

		if (leftArrow != null && rightArrow != null) {

			// hide markers
			if (frame < 0) {
				// A negative frame hides both arrows. Only rightArrow ever takes a sequence from
				// the frame.
				leftArrow.visible = false;
				rightArrow.visible = false;
				return;
			}

			// set marker frame
			if (frame != rightArrow.sequenceId) {
				rightArrow.setSequence(frame, 0, false);
			}

			// show marker
			leftArrow.visible = true;
			rightArrow.visible = true;

			// leftArrow is placed first only to read its edges. Its overshoot past worldBounds then
			// shifts both arrows together.
			int x = pet.getLocalRight() + (leftArrow.width >> 1);
			int y = pet.getLocalY() - (leftArrow.height >> 1);

			// align marker
			leftArrow.setPosition(x, y);

			// check top
			if (leftArrow.top < worldBounds[1]) {
				// Example: with leftArrow.top at -2000 and worldBounds[1] at 0, y grows by 2000.
				// Only one vertical and one horizontal correction is applied.
				y += worldBounds[1] - leftArrow.top;
			}
			// check bottom
			else if (leftArrow.bottom > worldBounds[3]) {
				y += worldBounds[3] - leftArrow.bottom;
			}

			// check right
			if (leftArrow.right > worldBounds[2]) {
				x += worldBounds[2] - leftArrow.right;
			}
			// check left
			else if (leftArrow.left < worldBounds[0]) {
				x += worldBounds[0] - leftArrow.left;
			}

			// align markers
			leftArrow.setPosition(x, y);
			rightArrow.setPosition(x, y);
		}
	}

	/*
	 * Determines whether second markers are visible or not, positions them,
	 * and adjusts position as required
	 */
	public final void updateMarkers(int bubbleFrame, int iconFrame) {

		if (iconSprite != null && bubbleSprite != null) {

			// Both frames must be 0 or more. Otherwise both sprites are hidden.
			if (iconFrame >= 0 && bubbleFrame >= 0) {

				// set frames
				if (iconFrame != iconSprite.sequenceId) {
					iconSprite.setSequence(iconFrame, 0, false);
				}
				if (bubbleFrame != bubbleSprite.sequenceId) {
					bubbleSprite.setSequence(bubbleFrame, 0, false);
				}

				iconSprite.visible = true;
				bubbleSprite.visible = true;

				// The shift applies to the sum, so x is the midpoint of the pet's left and right
				// edges. Only the top edge is checked vertically.
				int x = pet.getLocalRight() + pet.getLocalX() >> 1;
				int y = pet.getLocalY() - (bubbleSprite.height >> 1);

				// The right edge is tested on iconSprite because it sits right of bubbleSprite. The
				// second pair of setPosition calls reads bubbleSprite.right after the move.
				bubbleSprite.setPosition(x, y);
				iconSprite.setPosition(bubbleSprite.right, y);

				// check y
				if (bubbleSprite.top < worldBounds[1]) {
					y += worldBounds[1] - bubbleSprite.top;
				}

				// check x
				if (iconSprite.right > worldBounds[2]) {
					x += worldBounds[2] - iconSprite.right;
				} else if (bubbleSprite.left < worldBounds[0]) {
					x += worldBounds[0] - bubbleSprite.left;
				}

				bubbleSprite.setPosition(x, y);
				iconSprite.setPosition(bubbleSprite.right, y);
				return;
			}

			// hide markers
			iconSprite.visible = false;
			bubbleSprite.visible = false;
		}
	}

	/*
	 * Moves the wheel sprite back and forth across the rotary gauge
	 */
	public final void rotateWheel(int length) {

		// The angle grows by length * 2. Example: a frame length of 50 adds 100, so 0 to 4096
		// takes 2048 time units.
		wheelAngle += length * 4096 >> 11;

		// bounce back at the end
		if (wheelAngle > 4096) {
			// Example: an angle of 4100 is cut to 4096 and then negated to -4096. The abs below
			// makes the offset shrink back towards the gauge's left edge and then grow again.
			wheelAngle -= wheelAngle - 4096;
			wheelAngle = -wheelAngle;
		}

		int offset = GameApp.abs(GameApp.mulFixed(wheelAngle,
				rotaryGauge.width));

		wheelSprite.setPosition(rotaryGauge.left + offset, wheelSprite.posY);
	}

	/*
	 * Increases the gauge value, wrapping it to the negative side
	 */
	public final void chargeGauge(int length) {

		// The value rises at the same rate as the wheel.
		int value = gauge.value + (length * 4096 >> 11);

		if (value > 4096) {
			// Any value past 4096 becomes -4096. Example: 4090 plus 20 gives 4110, which becomes
			// -4096, and the ramp starts again.
			value = -(value - (value - 4096));
		}

		gauge.value = value;
	}

	/*
	 * Updates timer bar and toggles choice slots while the pet waits for a
	 * choice
	 */
	public final void updateChoiceView() {

		int timer = pet.busyTimer;
		if (mode == 11) {
			// In mode 11 the timer counts as expired. So a confirmed choice hides the gauge on the
			// next frame, calls pet.setActivity(9) and resets the slots.
			timer = -1;
		}

		if (timer > 0) {

			// An open list or item menu is closed and remembered for as long as the choice timer
			// runs.
			suspendMenu();

			if (timerGauge != null) {

				// The slot layout is set up only when the gauge first becomes visible, not on
				// every frame.
				if (!timerGauge.visible) {

					timerGauge.visible = true;

					int type = -1;
					slotCount = 0;

					pet.reportCollisions(this);
					// reportCollisions calls back onSlotEvent once per probe, refilling tags from
					// index 0. The first probe tagged 1 or 3 decides the layout; type stays -1 if
					// none does.
					for (int i = 0; i < slotCount; i++) {
						if (probes[i] != null) {
							if ((type = probes[i].param) == 1 || type == 3) {
								break;
							}
							type = -1;
						}
					}

					slotCount = 0;

					Entity first;
					Entity firstMark;
					int other;

					// Type 3 makes slot 2 the active slot and starts the cursor on slot 3. Any
					// other type does the reverse. Either way the cursor starts on the slot that
					// is not active.
					if (type == 3) {
						first = choiceSlots[2];
						firstMark = choiceMarks[2];
						activeSlot = 2;
						chosenSlot = 3;
						other = 3;
					} else {
						first = choiceSlots[3];
						firstMark = choiceMarks[3];
						activeSlot = 3;
						chosenSlot = 2;
						other = 2;
					}

					first.visible = true;
					if (firstMark != null) {
						firstMark.visible = true;
					}

					Entity second = choiceSlots[other];
					Entity secondMark = choiceMarks[other];
					second.visible = true;
					if (secondMark != null) {
						secondMark.visible = true;
					}

					if (slotCursor != null) {
						slotCursor.setPosition(second.posX, second.posY);
						slotCursor.visible = true;
					}
				}

				// The remaining time as a fraction of 30000, scaled to 4096. Example: a timer of
				// 15000 gives 2048.
				timerGauge.value = (timer << 12) / 30000;
				return;
			}

		} else if (timerGauge != null && timerGauge.visible) {

			timerGauge.visible = false;

			// On expiry, mode 11 starts activity 9, and any other mode except 8 and 18 starts a
			// boost when slot 3 was the active slot.
			switch (mode) {

			case 8:
			case 18:
				break;

			case 11:
				pet.setActivity(9);
				break;

			default:
				if (activeSlot == 3) {
					pet.startBoost();
				}
				break;
			}

			resetSlots();
		}
	}

	// ********************************************************************
	// show the popup of an equipment item
	// ********************************************************************
	public final boolean showItemPopup(int itemId) {

		if (overlay == null) {
			// Without the overlay nothing is shown and false is returned. An unknown id still
			// returns true with no popup.
			return false;
		}

		// The table ends at the first row with a negative key. The popup frame comes from
		// sizeAdjustments indexed by the item id, not by the table row.
		for (int i = 0; CodeTables.keyedCodes[i][0] >= 0; i++) {
			if (itemId == CodeTables.keyedCodes[i][0]) {
				showPopup(CodeTables.sizeAdjustments[itemId][0]);
				break;
			}
		}

		return true;
	}

	/*
	 * Updates and shows popup. Updates popup timer
	 */
	public final void showPopup(int frame) {

		if (popupSprite == null) {
			return;
		}

		popupSprite.setSequence(frame, 0, false);
		popupSprite.visible = true;

		if (hintEntity != null) {
			hintEntity.visible = true;
		}

		if (overlay != null) {
			// The overlay is hidden and the hint entity shown while the popup runs.
			overlay.visible = false;
		}

		// initiate popup timer
		popupTimer = 3000;
	}

	public final void hidePopup() {

		// clear timer
		popupTimer = 0;

		if (overlay != null) {
			overlay.visible = false;
		}

		if (hintEntity != null) {
			hintEntity.visible = false;
		}

		if (popupSprite != null) {
			popupSprite.visible = false;
		}
	}

	// ********************************************************************
	// refresh the selection
	// ********************************************************************
	public final void refreshSelection() {

		// focused actor
		if (world.selected != null) {
			// A selected actor shows its own label. Otherwise the label is set to text id -1.
			setSelectionText(world.selected.label);
			return;
		}

		setSelection(-1);
	}

	/*
	 * Sets selection text
	 */
	public final void setSelectionText(byte text[]) {

		if (dialogLabel != null) {
			dialogLabel.setText(text, false);
			dialogLabel.layoutText();
		}
	}

	/*
	 * Sets selection text
	 */
	public final void setSelection(int textId) {

		if (dialogLabel != null) {
			dialogLabel.setTextId(textId);
			dialogLabel.layoutText();
		}
	}

	/*
	 * Retrieves a queued message and shows it in the message box
	 */
	public final void showQueuedMessage() {

		PetsApp app = (PetsApp) GameApp.instance;
		// Positive messages open in the message box. update(int) pushes negative ones as separate
		// screens.
		byte text[] = app.dequeuePositive();

		if (text != null && messageBox != null) {

			messageBox.setText(text, true);

			int i = messageBoxParts.size;
			while (--i >= 0) {
				Entity entity = (Entity) messageBoxParts.items[i];
				entity.visible = true;
			}

			// switch to the message box
			savedMode = mode;
			setMode(18);
		}
	}

	/*
	 * Hides message box elements
	 */
	public final void hideMessageBox() {

		int i = messageBoxParts.size;
		while (--i >= 0) {
			Entity entity = (Entity) messageBoxParts.items[i];
			entity.visible = false;
		}
	}

	/*
	 * Called when focused actor is changed
	 */
	public final void onTargetChanged(Actor actor) {

		if (actor != null) {

			if (world != null) {
				// The actor is selected before its kind is checked.
				world.trySelect(actor);
			}

			// The throwable opens the power gauge (mode 6) starting from 0. The toy opens the wheel
			// (mode 5) only if the pet can reach it. Any other target is detached with no mode
			// change.
			if (actor == world.findPetOfType(3)) {

				gauge.visible = true;
				gauge.value = 0;
				focusTarget = actor;
				setMode(6);
				return;
			}

			if (actor == world.findPetOfType(0) && world.isInLimits(pet)) {

				rotaryGauge.visible = true;
				// The hit zone width in handleInput is step * value, so the skill level sets it.
				rotaryGauge.value = pet.skillLevel;
				wheelSprite.visible = true;

				focusTarget = actor;

				// The player spot gets this value, and the pet is switched to target mode 2 before
				// the wheel starts.
				world.findPetOfType(2).value = 405504;
				pet.switchTarget(2, 0, null);
				setMode(5);
				return;
			}

		} else {

			// reset config
			gauge.visible = false;
			rotaryGauge.visible = false;
			wheelSprite.visible = false;

			focusTarget = null;
			wheelAngle = 0;
			setMode(0);

			setTargetSpriteVisible(false);
		}
	}

	/**
	 * Called back for each probe while the pet collects them
	 */
	public final void onSlotEvent(int unused, int id) {
		// The first argument is ignored.
		queueSlot(null, id);
	}

	/*
	 * Stores the next probe value
	 */
	public final void queueSlot(byte text[], int id) {

		// check limit
		if (slotCount >= 27) {
			// Ids past the 27th are dropped.
			return;
		}

		if (probes[slotCount] != null) {
			// The count advances even when the probe slot is null, so ids stay at the index they
			// were reported in.
			probes[slotCount].param = id;
		}

		slotCount++;
	}

	/*
	 * Hides all choice slots
	 */
	public final void resetSlots() {

		for (int i = 0; i < 4; i++) {

			if (choiceSlots[i] != null) {
				choiceSlots[i].visible = false;
			}

			if (choiceMarks[i] != null) {
				choiceMarks[i].visible = false;
			}
		}

		if (slotCursor != null) {
			slotCursor.visible = false;
		}

		PetActor throwable;
		// The throwable's value is zeroed only while it is visible.
		if ((throwable = world.findPetOfType(3)) != null && throwable.visible) {
			throwable.value = 0;
		}

		// Clearing activeSlot stops a later expiry of the choice timer from starting a boost.
		activeSlot = -1;
	}

	/*
	 * Resets and cancels select menu
	 */
	public final void cancelSelection() {
		resetSlots();
		setMode(0);
	}

	/*
	 * Hides both pages
	 */
	public final void closePages() {

		for (int i = 0; i < 2; i++) {

			// Only the cells registered by handleEvent are touched.
			for (int idx = 0; idx < cellCounts[i]; idx++) {

				if (cellsA[i][idx] != null) {
					cellsA[i][idx].visible = false;
				}

				if (cellsB[i][idx] != null) {
					cellsB[i][idx].visible = false;
				}
			}

			// disable arrows
			if (cellMarkA[i] != null) {
				cellMarkA[i].visible = false;
			}

			if (cellMarkB[i] != null) {
				cellMarkB[i].visible = false;
			}
		}

		if (slotCursor != null) {
			slotCursor.visible = false;
		}

		// Closing the pages always returns the screen to mode 0.
		setMode(0);
	}

	/*
	 * Selects next slot
	 */
	public final void moveSelectionNext() {

		// With no cells or no items on the active page, the cursor stays where it is.
		if (cellCounts[activeBank] <= 0) {
			return;
		}

		if (cellsAvail[activeBank] <= 0) {
			return;
		}

		int next = cursorIndex + 1;
		// Example: with 4 cells and 6 items, moving past cell 3 at offset 0 scrolls to offset 1
		// and keeps the cursor on cell 3. At offset 2 the page wraps to offset 0 and cell 0.
		if (next >= cellCounts[activeBank]) {

			// scroll page
			if (scrollOffsets[activeBank] < cellsAvail[activeBank]
					- cellCounts[activeBank]) {
				scrollOffsets[activeBank]++;
				next = cursorIndex;

			} else {
				scrollOffsets[activeBank] = 0;
				next = 0;
			}

			refreshVisibleSlots();

		} else if (next >= cellsAvail[activeBank]) {
			// When the page has fewer items than cells, the cursor wraps before reaching an empty
			// cell.
			next = 0;
		}

		cursorIndex = next;
		updateCursorPos();
	}

	/*
	 * Selects previous slot
	 */
	public final void moveSelectionPrev() {

		if (cellCounts[activeBank] <= 0) {
			return;
		}

		if (cellsAvail[activeBank] <= 0) {
			return;
		}

		// This mirrors moveSelectionNext: it scrolls back first, then jumps to the end of a
		// scrolling page, and otherwise wraps to the last item.
		int prev = cursorIndex - 1;
		if (prev < 0) {

			// scroll back
			if (scrollOffsets[activeBank] > 0) {
				scrollOffsets[activeBank]--;
				prev = cursorIndex;
				refreshVisibleSlots();

			}
			// scroll to last position
			else if (cellsAvail[activeBank] > cellCounts[activeBank]) {
				scrollOffsets[activeBank] = cellsAvail[activeBank]
						- cellCounts[activeBank];
				prev = cellCounts[activeBank] - 1;
				refreshVisibleSlots();
			}
			// select last slot
			else {
				prev = cellsAvail[activeBank] - 1;
			}
		}

		cursorIndex = prev;
		updateCursorPos();
	}

	/*
	 * Opens the equipment pages, split by item level
	 */
	public final void openPage() {

		// Already on the pages, so the item lists are not rebuilt.
		if (mode == 16) {
			return;
		}

		cellsAvail[0] = 0;
		cellsAvail[1] = 0;
		scrollOffsets[0] = 0;
		scrollOffsets[1] = 0;
		slotCount = 0;

		// reportCollisions fills the probes through onSlotEvent, starting from slotCount 0.
		pet.reportCollisions(this);
		for (int i = 0; i < slotCount; i++) {

			if (probes[i] != null) {

				int id = probes[i].param;

				// Only ids listed in keyedCodes make it onto a page.
				for (int idx = 0; CodeTables.keyedCodes[idx][0] >= 0; idx++) {

					if (id == CodeTables.keyedCodes[idx][0]) {

						// Items whose count is below 409600 go to page 1, and the rest go to page
						// 0.
						if (pet.itemCounts[id] < 409600) {
							cellIds[1][cellsAvail[1]] = id;
							cellsAvail[1]++;
						} else {
							cellIds[0][cellsAvail[0]] = id;
							cellsAvail[0]++;
						}
					}
				}
			}
		}

		slotCount = 0;

		// set active bank
		if (cellsAvail[0] > 0) {
			activeBank = 0;
		} else {
			activeBank = 1;
		}

		cursorIndex = 0;
		refreshVisibleSlots();
		updateCursorPos();

		// display next/previous page flags
		for (int i = 0; i < 2; i++) {

			// The page arrows show only when a page holds more items than it has cells.
			boolean canShow = cellsAvail[i] > cellCounts[i];

			if (cellMarkA[i] != null) {
				cellMarkA[i].visible = canShow;
			}

			if (cellMarkB[i] != null) {
				cellMarkB[i].visible = canShow;
			}
		}

		setMode(16);
	}

	/*
	 * Displays the visible slots of both pages
	 */
	public final void refreshVisibleSlots() {

		for (int i = 0; i < 2; i++) {

			for (int idx = 0; idx < cellCounts[i]; idx++) {

				if (cellsA[i][idx] != null) {

					// Each cell shows the item at its index plus the page offset. Cells past the
					// end of the list are hidden along with their backgrounds.
					if (scrollOffsets[i] + idx < cellsAvail[i]) {

						int itemId = cellIds[i][scrollOffsets[i] + idx];

						cellsA[i][idx].setSequence(
								CodeTables.sizeAdjustments[itemId][0], 0,
								false);
						// The cell's tag holds the item id.
						cellsA[i][idx].tag = itemId;
						cellsA[i][idx].visible = true;

						if (cellsB[i][idx] != null) {
							cellsB[i][idx].visible = true;
						}

					} else {
						cellsA[i][idx].visible = false;

						if (cellsB[i][idx] != null) {
							cellsB[i][idx].visible = false;
						}
					}
				}
			}
		}
	}

	/*
	 * Updates cursor on items menu
	 */
	public final void updateCursorPos() {

		Entity slot = cellsA[activeBank][cursorIndex];
		if (slot != null && slotCursor != null) {
			slotCursor.setPosition(slot.posX, slot.posY);
			slotCursor.visible = true;
		}
	}

	/*
	 * Shows the key sequence for an equipment item
	 */
	public final void startSequence(int itemId) {

		// len stays -1 when no table row matches the id.
		int len = -1;
		int xPos = this.centerX;
		int yPos = this.centerY;
		seqIndex = -1;
		seqIds[0] = -1;

		for (int i = 0; CodeTables.keyedCodes[i][0] >= 0; i++) {

			if (itemId != CodeTables.keyedCodes[i][0]) {
				continue;
			}

			// copy the sequence up to its -1 terminator
			do {
				seqIndex++;
				seqIds[seqIndex] = CodeTables.baseGates[i][seqIndex];
				seqParams[seqIndex] = CodeTables.leafGates[i][seqIndex];
			} while (seqIds[seqIndex] >= 0);

			len = seqIndex;
			// The copied terminator sits at seqIds[len]. The last real step's parameter is
			// replaced by the item id, which onSequenceStep passes to world.handleCommand once that
			// step matches. The five-slot arrays hold at most four steps plus the terminator. When
			// no table row has the id, len stays -1 and no sprite is shown.
			seqParams[len - 1] = itemId;
			break;
		}

		// center the row
		int x = xPos - ((len - 1) * 102400 >> 1);

		for (int i = 0; i < len; i++) {

			if (seqSprites[i] != null) {
				seqSprites[i].setSequence(seqIds[i], 0, false);
				seqSprites[i].setPosition(x, yPos);
				seqSprites[i].visible = true;
			}

			x += 102400;
		}

		// The player always starts at step 0, with 5000 to finish in mode 8.
		seqIndex = 0;
		seqTimer = 5000;
		setMode(8);

		PetsApp app = (PetsApp) GameApp.instance;
		app.triggerEvent(64);
		app.triggerEvent(-2143289344);
		app.triggerEvent(128);
	}

	/*
	 * Reacts to a key press during the item sequence
	 */
	public final void onSequenceStep(int step) {

		// A correct key either completes the sequence or hides that step's sprite and moves on.
		if (step == seqIds[seqIndex]) {

			// last step done
			if (seqIds[seqIndex + 1] < 0) {
				clearSequenceSprites();
				world.handleCommand(seqParams[seqIndex]);
				setMode(0);
				leftKeyLabel = null;
				return;
			}

			// The step's value goes to the pet and isAnnoyed is set. handleInput ignores sequence
			// keys in mode 8 while pet.isAnnoyed is true.
			pet.isAnnoyed = true;
			pet.pendingAction = seqParams[seqIndex];

			if (seqSprites[seqIndex] != null) {
				seqSprites[seqIndex].visible = false;
			}

			seqIndex++;
			return;
		}

		// A timeout (-1) and a wrong key send different events. Back (4) instead abandons the
		// sequence and sends the pet home.
		if (step == -1) {
			PetsApp app = (PetsApp) GameApp.instance;
			app.triggerEvent(256);
		} else {

			if (step == 4) {
				clearSequenceSprites();
				pet.returnHome();
				setMode(0);
				return;
			}

			PetsApp app = (PetsApp) GameApp.instance;
			app.triggerEvent(4096);
		}

		// show the failed frame
		if (seqSprites[seqIndex] != null) {
			int anim = seqSprites[seqIndex].sequenceId;
			// The failed frame is the step's sequence plus 4.
			anim += 4;
			seqSprites[seqIndex].setSequence(anim, 0, false);
		}

		seqTimer = 750;
		// mode is set directly rather than through setMode, so the soft keys and idle state stay
		// as they were. update(int) ends mode 17 after 750 with a boost and sends the pet home.
		mode = 17;
	}

	public final void clearSequenceSprites() {

		for (int i = 0; i < 5; i++) {
			if (seqSprites[i] != null) {
				seqSprites[i].visible = false;
			}
		}

		if (timerGauge != null) {
			timerGauge.visible = false;
		}
	}

	/*
	 * Builds a random sequence of four keys
	 */
	public final void startRandomSequence() {

		int xPos = this.centerX;
		int yPos = this.centerY;
		int rand = GameApp.nextRandom();

		// each key may be picked twice
		int pool[] = new int[8];
		for (int i = 0; i < 8; i++) {
			pool[i] = 1;
		}

		seqIndex = -1;
		seqCount = 0;
		seqIds[0] = -1;

		for (int i = 0; i < 4; i++) {

			int pick = rand & 7;
			rand >>= 3;

			// Example: picks of 2, 2 and 3 take slots 2, 3 and 4, giving keys 0, 0 and 2.
			while (pool[pick] == 0) {
				if (++pick >= 8) {
					pick = 0;
				}
			}
			pool[pick]--;

			// The key numbers match handleInput in mode 7: 0 up, 1 right, 2 down and 3 left.
			switch (pick) {

			case 0:
			case 1:
				seqIds[i] = 3;
				break;

			case 2:
			case 3:
				seqIds[i] = 0;
				break;

			case 4:
			case 5:
				seqIds[i] = 2;
				break;

			case 6:
			case 7:
				seqIds[i] = 1;
				break;

			default:
				break;
			}
		}

		seqIds[4] = -1;

		// center the row
		int x = xPos - (3 * 102400 >> 1);

		for (int i = 0; i < 4; i++) {

			if (seqSprites[i] != null) {
				seqSprites[i].setSequence(seqIds[i], 0, false);
				seqSprites[i].setPosition(x, yPos);
				seqSprites[i].visible = true;
			}

			x += 102400;
		}

		seqIndex = 0;
		seqTimer = 5000;
		setMode(7);

		// The hint sprite starts at the top centre of the pet.
		if (targetSprite != null) {
			int cx = pet.getLocalX() + (pet.width >> 1);
			int cy = pet.getLocalY();
			targetSprite.setPosition(cx, cy);
		}
	}

	/*
	 * Reacts to a key press during the random sequence
	 */
	public final void onRandomStep(int step) {

		PetsApp app = (PetsApp) GameApp.instance;

		// A complete sequence resolves with a score of 4. Any miss, timeout or back key resolves
		// with the number of keys got right so far.
		if (step == seqIds[seqIndex]) {

			// last step done
			if (seqIds[seqIndex + 1] < 0) {
				app.triggerEvent(512);
				clearSequenceSprites();
				world.resolveAction(4);
				setMode(0);
				return;
			}

			if (seqSprites[seqIndex] != null) {
				seqSprites[seqIndex].visible = false;
			}

			seqIndex++;
			seqCount++;

			if (targetSprite != null) {

				int xPos = targetSprite.posX;
				int yPos = targetSprite.posY;

				// The hint sprite moves to the side of the pet that matches the key just pressed.
				switch (step) {
				case 0:
					xPos = pet.getLocalX() + (pet.width >> 1);
					yPos = pet.getLocalY();
					break;
				case 1:
					xPos = pet.getLocalRight();
					yPos = pet.getLocalY() + (pet.height >> 1);
					break;
				case 2:
					xPos = pet.getLocalX() + (pet.width >> 1);
					yPos = pet.getLocalBottom();
					break;
				case 3:
					xPos = pet.getLocalX();
					yPos = pet.getLocalY() + (pet.height >> 1);
					break;
				default:
					break;
				}

				targetSprite.setPosition(xPos, yPos);
				setTargetSpriteVisible(true);
				return;
			}

		} else {

			if (step == -1) {
				app.triggerEvent(256);
			} else if (step != 4) {
				app.triggerEvent(4096);
			}

			clearSequenceSprites();
			world.resolveAction(seqCount);
			setMode(0);
		}
	}

	/*
	 * Fills the list for the current menu level
	 */
	private final void rebuildList() {

		PetsApp app = (PetsApp) GameApp.instance;
		listCount = 0;

		// The list modes are the same ids that the home menu stores as item ids, so confirming an
		// entry can open its submenu.
		switch (listModes[listDepth]) {

		case 112:
			for (int i = 0; i < 4; i++) {

				int idx = 0;
				boolean found = false;

				// Only the first 23 rows of entryRules are scanned. Column 1 holds the group,
				// column 4 an unlock flag (0 for none), column 5 the count index, and column 0 the
				// text.
				for (int j = 0; j < 23; j++) {

					if (CodeTables.entryRules[j][1] == CodeTables.itemGroups[i][1]) {

						if (CodeTables.entryRules[j][4] != 0) {

							if (app.hasItemFlag(CodeTables.entryRules[j][4])) {
								if (idx == listPicks[i]) {
									addListItem(
											findGroupIcon(CodeTables.entryRules[j][1]),
											CodeTables.entryRules[j][0], j, -1);
									found = true;
								}
								idx++;
							}

						} else {

							int count;
							// Items without a flag are listed only while their count is above
							// zero, and the count is shown.
							if ((count = app.getItemCount(CodeTables.entryRules[j][5])) > 0) {
								if (idx == listPicks[i]) {
									addListItem(
											findGroupIcon(CodeTables.entryRules[j][1]),
											CodeTables.entryRules[j][0], j, count);
									found = true;
								}
								idx++;
							}
						}
					}
				}

				// idx has counted every owned item of the group: the options that left and right
				// cycle through.
				listCounts[i] = idx;

				// add default
				if (!found) {
					// When no owned item sits at the pick, a default entry is added whose id is
					// the group id, and confirmListEntry checks these ids before any entryRules lookup.
					addListItem(CodeTables.itemGroups[i][0],
							CodeTables.itemGroups[i][1],
							CodeTables.itemGroups[i][1], -1);
				}
			}
			break;

		// equipment levels
		case 122:
			for (int i = 0; CodeTables.keyedCodes[i][0] >= 0; i++) {
				int level = pet.itemCounts[CodeTables.keyedCodes[i][0]];
				// The shown level is the stored count shifted down by 12.
				addListItem(0, CodeTables.keyedCodes[i][1], 0, level >> 12);
			}
			break;

		// home menu
		case 158:
			// Besides the fixed entries, a sideBlocks row is added when its index differs from
			// getAge. With exactly one such row, index 2 is the item entry (112) and index 4 is
			// the equipment entry (122).
			addListItem(2, 91, 91, -1);

			for (int i = 0; i < 2; i++) {
				if (app.getAge() != i) {
					addListItem(CodeTables.sideBlocks[i][0],
							CodeTables.sideBlocks[i][1],
							CodeTables.sideBlocks[i][1], -1);
				}
			}

			addListItem(1, 112, 112, -1);
			addListItem(6, 169, 169, -1);
			addListItem(0, 99, 122, -1);
			break;

		// information menu
		case 173:
			for (int i = 0; i < 2; i++) {
				if (app.getAge() != i) {
					addListItem(CodeTables.sideBlocks[i][0],
							CodeTables.sideBlocks[i][1],
							CodeTables.sideBlocks[i][1], -1);
				}
			}
			break;

		default:
			break;
		}

		refreshListSlots();

		// An empty list hides the cursor and shows text 167 in the label.
		if (listCount > 0) {
			updateListCursor();
		} else {

			if (listCursor != null) {
				listCursor.visible = false;
			}

			if (listLabel != null) {
				listLabel.setTextId(167);
			}
		}

		updateListArrows();
	}

	/*
	 * Sets list slot sprite visibility and sets frames
	 */
	private final void refreshListSlots() {

		for (int i = 0; i < listVisible; i++) {

			if (listSlots[i] != null) {

				// Slots past the end of the list are hidden with their text and bar.
				if (listScroll[listDepth] + i < listCount) {

					listSlots[i].setSequence(
							listEntries[listScroll[listDepth] + i][1], 0,
							false);
					listSlots[i].tag = listEntries[listScroll[listDepth] + i][2];
					listSlots[i].visible = true;

					if (listTexts[i] != null) {

						int count;
						if ((count = listEntries[listScroll[listDepth] + i][3]) >= 0) {
							listTexts[i].setNumber(count);
							listTexts[i].visible = true;
						} else {
							listTexts[i].visible = false;
						}
					}

					if (listBars[i] != null) {
						listBars[i].visible = true;
					}

				} else {

					listSlots[i].visible = false;

					if (listTexts[i] != null) {
						listTexts[i].visible = false;
					}

					if (listBars[i] != null) {
						listBars[i].visible = false;
					}
				}
			}
		}

		// The scroll buttons are only ever shown here; closeListMenu hides them.
		if (listCount > 0) {

			if (listLeftBtn != null) {
				listLeftBtn.visible = true;
			}

			if (listRightBtn != null) {
				listRightBtn.visible = true;
			}
		}
	}

	/*
	 * Updates cursor and label on list
	 */
	private final void updateListCursor() {

		Entity slot;
		// The cursor uses the visible slot index, while the label uses the entry index including
		// the scroll.
		if ((slot = listSlots[listSelection[listDepth]]) != null) {

			if (listCursor != null) {
				listCursor.setPosition(slot.posX, slot.posY);
				listCursor.visible = true;
			}

			if (listLabel != null) {
				int entry = listSelection[listDepth] + listScroll[listDepth];
				listLabel.setTextId(listEntries[entry][0]);
			}
		}
	}

	/*
	 * Shows the arrows beside the selected entry when it has options
	 */
	private final void updateListArrows() {

		if (listLeftArrow != null) {
			listLeftArrow.visible = false;
		}

		if (listRightArrow != null) {
			listRightArrow.visible = false;
		}

		// The option arrows show only in mode 112 for a group with more than one owned item.
		if (listModes[listDepth] == 112) {

			int entry = listSelection[listDepth] + listScroll[listDepth];
			Entity bar;

			if (listCounts[entry] > 1
					&& (bar = listBars[listSelection[listDepth]]) != null) {

				// The arrows sit at the bar's vertical middle, 4096 outside each edge, pushed out
				// by half their own width.
				int y = bar.top + bar.bottom >> 1;

				if (listLeftArrow != null) {
					int x = bar.left;
					x -= 4096;
					int arrowX = x - (listLeftArrow.width >> 1);
					listLeftArrow.setPosition(arrowX, y);
					listLeftArrow.visible = true;
				}

				if (listRightArrow != null) {
					int x = bar.right;
					x += 4096;
					int arrowX = x + (listRightArrow.width >> 1);
					listRightArrow.setPosition(arrowX, y);
					listRightArrow.visible = true;
				}
			}
		}
	}

	/*
	 * Selects next list entry
	 */
	private final void moveListDown() {

		if (listVisible <= 0) {
			return;
		}

		if (listCount <= 0) {
			return;
		}

		// This follows the page scheme of moveSelectionNext: it scrolls while more entries follow,
		// then wraps to the top.
		int next = listSelection[listDepth] + 1;
		if (next >= listVisible) {

			// scroll page
			if (listScroll[listDepth] < listCount - listVisible) {
				listScroll[listDepth]++;
				next = listSelection[listDepth];

			} else {
				listScroll[listDepth] = 0;
				next = 0;
			}

			refreshListSlots();

		} else if (next >= listCount) {
			next = 0;
		}

		listSelection[listDepth] = next;
		updateListCursor();
		updateListArrows();
	}

	/*
	 * Selects previous list entry
	 */
	private final void moveListUp() {

		if (listVisible <= 0) {
			return;
		}

		if (listCount <= 0) {
			return;
		}

		// This mirrors moveListDown, so moving up from the first row lands on the last entry of
		// the list.
		int prev = listSelection[listDepth] - 1;
		if (prev < 0) {

			// scroll back
			if (listScroll[listDepth] > 0) {
				listScroll[listDepth]--;
				prev = listSelection[listDepth];
				refreshListSlots();

			}
			// scroll to last position
			else if (listCount > listVisible) {
				listScroll[listDepth] = listCount - listVisible;
				prev = listVisible - 1;
				refreshListSlots();
			}
			// select last entry
			else {
				prev = listCount - 1;
			}
		}

		listSelection[listDepth] = prev;
		updateListCursor();
		updateListArrows();
	}

	private final void increaseValue() {

		if (listModes[listDepth] == 112) {

			int entry = listSelection[listDepth] + listScroll[listDepth];
			if (listCounts[entry] > 1) {

				// The pick wraps around. Example: with 3 options, pick 2 goes to 0, and the list
				// is rebuilt to show the new item.
				listPicks[entry]++;
				if (listPicks[entry] >= listCounts[entry]) {
					listPicks[entry] = 0;
				}

				rebuildList();
			}
		}
	}

	private final void decreaseValue() {

		if (listModes[listDepth] == 112) {

			int entry = listSelection[listDepth] + listScroll[listDepth];
			if (listCounts[entry] > 1) {

				// Example: with 3 options, pick 0 wraps to 2.
				listPicks[entry]--;
				if (listPicks[entry] < 0) {
					listPicks[entry] = listCounts[entry] - 1;
				}

				rebuildList();
			}
		}
	}

	/*
	 * Displays the home menu
	 */
	private final void openStartMenu() {

		// Already open, so the current menu state is kept.
		if (mode == 2) {
			return;
		}

		listDepth = 0;
		// The cursor opens on index 2, which holds the item entry when one sideBlocks row was
		// added.
		listSelection[listDepth] = 2;
		listScroll[listDepth] = 0;
		listRootModes[listDepth] = 158;
		listModes[listDepth] = 158;
		rebuildList();

		if (menuPanel != null) {
			menuPanel.visible = true;
		}

		if (listLabel != null) {
			listLabel.visible = true;
		}

		setMode(2);
	}

	/*
	 * Hides the list menu
	 */
	private final void closeListMenu() {

		if (listLeftBtn != null) {
			listLeftBtn.visible = false;
		}

		if (listRightBtn != null) {
			listRightBtn.visible = false;
		}

		if (listLeftArrow != null) {
			listLeftArrow.visible = false;
		}

		if (listRightArrow != null) {
			listRightArrow.visible = false;
		}

		if (menuPanel != null) {
			menuPanel.visible = false;
		}

		if (listLabel != null) {
			listLabel.visible = false;
		}

		if (listCursor != null) {
			listCursor.visible = false;
		}

		for (int i = 0; i < listVisible; i++) {

			if (listSlots[i] != null) {
				listSlots[i].visible = false;
			}

			if (listTexts[i] != null) {
				listTexts[i].visible = false;
			}

			if (listBars[i] != null) {
				listBars[i].visible = false;
			}
		}

		// Closing the list always returns the screen to mode 0.
		setMode(0);
	}

	/*
	 * Called when a list entry is confirmed
	 */
	private final void confirmListEntry() {

		if (listCount <= 0) {
			return;
		}

		PetsApp app = (PetsApp) GameApp.instance;
		int entry = listSelection[listDepth] + listScroll[listDepth];

		switch (listModes[listDepth]) {

		case 112: {
			int itemIdx;
			// Ids 163, 164, 165 and 206 come from the default entries of empty groups. Only 163
			// reports anything.
			switch (itemIdx = listEntries[entry][2]) {

			case 163:
				app.queueMessage(97);
				return;

			case 164:
				return;

			case 165:
			case 206:
				return;

			default:
				// A flagged item whose flag is set is used and the menu closes. A count item only
				// closes the menu. A flagged item whose flag is not set does nothing.
				if (CodeTables.entryRules[itemIdx][4] != 0
						&& app.hasItemFlag(CodeTables.entryRules[itemIdx][4])) {
					world.handleAction(itemIdx);
					refreshSelection();
					closeListMenu();
					return;
				}

				if (CodeTables.entryRules[itemIdx][4] == 0) {
					refreshSelection();
					closeListMenu();
				}
				return;
			}
		}

		// home menu
		case 158:
			switch (listEntries[entry][2]) {

			case 91:
				app.pushScene(new ShopScreen(78));
				break;

			case 112:
				openItemView();
				break;

			case 122:
				openOptionView();
				break;

			case 169:
				app.pushScene(new PetPreviewScreen());
				break;

			// open sub menu
			case 173:
				// The submenu is pushed as a new level with its own cursor. The back key pops it
				// in handleInput.
				listDepth++;
				listSelection[listDepth] = 0;
				listScroll[listDepth] = 0;
				listRootModes[listDepth] = listEntries[entry][2];
				listModes[listDepth] = listEntries[entry][2];
				rebuildList();
				break;

			case 175:
			case 176:
				app.onCommand(listEntries[entry][2], 35);
				break;

			case 193:
				closeListMenu();
				break;

			default:
				break;
			}
			return;

		// information menu
		case 173:
			switch (listEntries[entry][2]) {

			case 175:
			case 176:
				app.onCommand(listEntries[entry][2], 35);
				break;

			default:
				break;
			}
			return;

		default:
			break;
		}
	}

	/*
	 * Adds an entry to the list menu
	 */
	private final void addListItem(int frame, int textId, int itemId, int count) {

		// Rows past 32 are dropped.
		if (listCount >= 32) {
			return;
		}

		listEntries[listCount][0] = textId;
		listEntries[listCount][1] = frame;
		listEntries[listCount][2] = itemId;
		listEntries[listCount][3] = count;
		listCount++;
	}

	/*
	 * Closes the open menu and remembers it
	 */
	private final void suspendMenu() {

		switch (mode) {

		// closeItemView switches to mode 2 and closeListMenu then switches to mode 0, so the
		// screen always ends in mode 0.
		case 2:
		case 3:
		case 4:
			pendingMode = mode;
			closeItemView();
			closeListMenu();
			break;

		default:
			break;
		}
	}

	/*
	 * Reopens the remembered menu
	 */
	private final void resumePending() {

		switch (pendingMode) {

		case 2:
			openStartMenu();
			break;

		case 3:
			openStartMenu();
			openItemView();
			break;

		case 4:
			openStartMenu();
			// Index 4 is set after openStartMenu has rebuilt the list, so the cursor lands on the
			// equipment entry before it opens.
			listSelection[listDepth] = 4;
			updateListCursor();
			openOptionView();
			break;

		default:
			break;
		}

		pendingMode = 0;
	}

	/*
	 * Adds an entry to the item view
	 */
	private final void addEntry(int frame, int textId, int itemId, int count) {

		// Rows past 32 are dropped.
		if (itemCount >= 32) {
			return;
		}

		itemEntries[itemCount][0] = textId;
		itemEntries[itemCount][1] = frame;
		itemEntries[itemCount][2] = itemId;
		itemEntries[itemCount][3] = count;
		itemCount++;
	}

	/*
	 * Hides item view
	 */
	private final void closeItemView() {

		if (itemScrollUp != null) {
			itemScrollUp.visible = false;
		}

		if (itemScrollDown != null) {
			itemScrollDown.visible = false;
		}

		if (itemsBar != null) {
			itemsBar.visible = false;
		}

		if (itemMarker != null) {
			itemMarker.visible = false;
		}

		for (int i = 0; i < itemVisible; i++) {

			if (itemSlots[i] != null) {
				itemSlots[i].visible = false;
			}

			if (itemTexts[i] != null) {
				itemTexts[i].visible = false;
			}

			if (itemCounts[i] != null) {
				itemCounts[i].visible = false;
			}

			if (itemBars[i] != null) {
				itemBars[i].visible = false;
			}
		}

		// Closing the item view returns to the list menu, which is still open.
		setMode(2);
	}

	/*
	 * Moves the marker to the selected item
	 */
	private final void updateItemMarker() {

		Entity slot;
		if ((slot = itemSlots[itemIndex]) != null && itemMarker != null) {
			itemMarker.setPosition(slot.posX, slot.posY);
			itemMarker.visible = true;
		}
	}

	/*
	 * Finds the icon of a group
	 */
	private final int findGroupIcon(int group) {

		// Only four group rows are scanned, and an id of -1 ends the scan early. -1 is returned
		// when nothing matches.
		for (int idx = 0; idx < 4 && CodeTables.itemGroups[idx][1] != -1; idx++) {
			if (CodeTables.itemGroups[idx][1] == group) {
				return CodeTables.itemGroups[idx][0];
			}
		}

		return -1;
	}

	// ********************************************************************
	// collect the usable items of a group
	// ********************************************************************
	private final void collectItems(int group) {

		// No collecting happens while the item view is already shown.
		if (mode == 3) {
			return;
		}

		PetsApp app = (PetsApp) GameApp.instance;

		int icon;
		if ((icon = findGroupIcon(group)) < 0) {
			return;
		}

		int ageMask;
		// Ages 0 and 1 map to mask bits 1 and 2. Column 6 of a rule holds the ages it allows, and
		// -1 allows any age.
		switch (app.getAge()) {
		case 0:
			ageMask = 1;
			break;
		case 1:
			ageMask = 2;
			break;
		default:
			ageMask = 0;
			break;
		}

		for (int i = 0; i < 23; i++) {

			int ages;
			if (CodeTables.entryRules[i][1] == group
					&& CodeTables.entryRules[i][3] != 0
					&& ((ages = CodeTables.entryRules[i][6]) == -1 || (ageMask & ages) != 0)) {

				if (CodeTables.entryRules[i][4] != 0) {

					if (app.hasItemFlag(CodeTables.entryRules[i][4])) {
						addEntry(icon, CodeTables.entryRules[i][0], i, -1);
					}

				} else {

					int count;
					// Row 0 is listed even when its count is zero.
					if ((count = app.getItemCount(CodeTables.entryRules[i][5])) > 0
							|| i == 0) {
						addEntry(icon, CodeTables.entryRules[i][0], i, count);
					}
				}
			}
		}
	}

	/*
	 * Collects the usable items and shows them
	 */
	private final void layoutItemList() {

		// stretch labels to the count columns
		for (int i = 0; i < itemVisible; i++) {

			if (itemTexts[i] != null && itemCounts[i] != null) {
				// Each label reaches to the right edge of its counter column.
				itemTexts[i].width = itemCounts[i].right - itemTexts[i].left;
			}
		}

		itemCount = 0;
		// Groups are collected in the order 163, 206, 164, 165. A final entry with id 1000 ends
		// the list, and confirmItemChoice treats it separately.
		collectItems(163);
		collectItems(206);
		collectItems(164);
		collectItems(165);
		addEntry(9, 152, 1000, -1);
		refreshItemList();

		if (itemCount > 0) {
			updateItemMarker();
			return;
		}

		if (itemMarker != null) {
			itemMarker.visible = false;
		}
	}

	/*
	 * Displays the visible items
	 */
	private final void refreshItemList() {

		PetsApp app = (PetsApp) GameApp.instance;

		for (int i = 0; i < itemVisible; i++) {

			if (itemSlots[i] != null) {

				if (itemScroll + i < itemCount) {

					itemSlots[i].setSequence(itemEntries[itemScroll + i][1],
							0, false);
					itemSlots[i].tag = itemEntries[itemScroll + i][2];
					itemSlots[i].visible = true;

					if (itemTexts[i] != null) {

						int textId = itemEntries[itemScroll + i][0];
						int count;

						// A count of 0 or more is built into the message. Otherwise only the text
						// id is shown.
						if ((count = itemEntries[itemScroll + i][3]) >= 0) {
							itemTexts[i].setText(app.buildMessageFor(textId, count),
									true);
						} else {
							itemTexts[i].setTextId(textId);
						}

						itemTexts[i].visible = true;
					}

					if (itemBars[i] != null) {
						itemBars[i].visible = true;
					}

				} else {

					itemSlots[i].visible = false;

					if (itemTexts[i] != null) {
						itemTexts[i].visible = false;
					}

					if (itemBars[i] != null) {
						itemBars[i].visible = false;
					}
				}
			}
		}

		if (itemCount > 0) {

			if (itemScrollUp != null) {
				itemScrollUp.visible = true;
			}

			if (itemScrollDown != null) {
				itemScrollDown.visible = true;
			}
		}
	}

	/*
	 * Selects next item
	 */
	private final void moveItemNext() {

		if (itemVisible <= 0) {
			return;
		}

		if (itemCount <= 0) {
			return;
		}

		// This uses the same scroll-then-wrap scheme as moveListDown, on the item list.
		int next = itemIndex + 1;
		if (next >= itemVisible) {

			// scroll page
			if (itemScroll < itemCount - itemVisible) {
				itemScroll++;
				next = itemIndex;

			} else {
				itemScroll = 0;
				next = 0;
			}

			refreshItemList();

		} else if (next >= itemCount) {
			next = 0;
		}

		itemIndex = next;
		updateItemMarker();
	}

	/*
	 * Selects previous item
	 */
	private final void moveItemPrev() {

		if (itemVisible <= 0) {
			return;
		}

		if (itemCount <= 0) {
			return;
		}

		// Moving up from the first visible item scrolls back, jumps to the end of a scrolling
		// list, or wraps to the last item.
		int prev = itemIndex - 1;
		if (prev < 0) {

			// scroll back
			if (itemScroll > 0) {
				itemScroll--;
				prev = itemIndex;
				refreshItemList();

			}
			// scroll to last position
			else if (itemCount > itemVisible) {
				itemScroll = itemCount - itemVisible;
				prev = itemVisible - 1;
				refreshItemList();
			}
			// select last item
			else {
				prev = itemCount - 1;
			}
		}

		itemIndex = prev;
		updateItemMarker();
	}

	/*
	 * Displays items menu
	 */
	private final void openItemView() {

		// Already open, so the cursor and scroll are kept.
		if (mode == 3) {
			return;
		}

		itemIndex = 0;
		itemScroll = 0;

		layoutItemList();

		if (itemsBar != null) {
			itemsBar.visible = true;
		}

		setMode(3);
	}

	/*
	 * Uses the selected item
	 */
	private final void confirmItemChoice() {

		if (itemCount <= 0) {
			return;
		}

		PetsApp app = (PetsApp) GameApp.instance;
		int entry = itemIndex + itemScroll;

		int itemId;
		// Entry 1000 cancels everything: the held actor is hidden, the pet goes home, dead actors
		// are removed, the pet is selected, and the type-9 actor goes back to sequence 0.
		if ((itemId = itemEntries[entry][2]) == 1000) {

			closeItemView();
			closeListMenu();

			if (pet.heldActor != null) {
				pet.heldActor.visible = false;
			}

			pet.returnHome();
			world.removeDead();
			world.trySelect(pet);

			AnimSprite ball;
			if ((ball = world.findPetOfType(9)) != null) {
				ball.setSequence(0, 0, false);
			}

			setMode(0);
			refreshSelection();
			return;
		}

		// Flagged items need their flag. Item 10 and items 19 and 20 run fixed commands, and other
		// flagged items go to world.handleAction.
		if (CodeTables.entryRules[itemId][4] != 0
				&& app.hasItemFlag(CodeTables.entryRules[itemId][4])) {

			closeItemView();
			closeListMenu();

			switch (itemId) {

			case 10:
				world.handleCommand(2500);
				return;

			case 19:
			case 20: {
				Actor playerSpot;
				// A pet out of range first walks to the player spot's anchor and the view recentres,
				// before the key sequence starts.
				if (!world.isInBounds(pet)
						&& (playerSpot = world.findPetOfType(2)) != null) {
					pet.setPosition(playerSpot.worldX, playerSpot.worldY, pet.posZ);
					world.resetCamera();
				}

				startRandomSequence();
				world.handleAction(itemId);

				if (itemId == 19) {
					world.handleCommand(2200);
					return;
				}

				world.handleCommand(2300);
				return;
			}

			default:
				world.handleAction(itemId);
				refreshSelection();
				return;
			}
		}

		if (CodeTables.entryRules[itemId][4] == 0) {

			if (app.getItemCount(CodeTables.entryRules[itemId][5]) > 0) {

				closeItemView();
				closeListMenu();

				// Count index 0 to 6 selects a command. Index 7 runs the same key sequence as item
				// 20.
				switch (CodeTables.entryRules[itemId][5]) {
				case 0:
					world.handleCommand(1300);
					break;
				case 1:
					world.handleCommand(1400);
					break;
				case 2:
					world.handleCommand(1500);
					break;
				case 3:
					world.handleCommand(1600);
					break;
				case 4:
					world.handleCommand(1700);
					break;
				case 5:
					world.handleCommand(1800);
					break;
				case 6:
					world.handleCommand(2400);
					break;
				case 7: {
					Actor playerSpot;
					if (!world.isInBounds(pet)
							&& (playerSpot = world.findPetOfType(2)) != null) {
						pet.setPosition(playerSpot.worldX, playerSpot.worldY, pet.posZ);
						world.resetCamera();
					}

					startRandomSequence();
					world.handleAction(20);
					world.handleCommand(2300);
					break;
				}
				default:
					break;
				}

				refreshSelection();
				return;
			}

			// A count item with none left shows message 97 and keeps the view open.
			app.queueMessage(97);
		}
	}

	/*
	 * Lists the equipment levels
	 */
	private final void layoutOptions() {

		// Already showing the levels, so nothing is rebuilt.
		if (mode == 4) {
			return;
		}

		// size labels to the gauge columns
		for (int i = 0; i < itemVisible; i++) {

			if (itemTexts[i] != null && itemCounts[i] != null) {
				int w = itemCounts[i].left - itemTexts[i].left;
				// Labels end 16384 before their counter column.
				w -= 16384;
				itemTexts[i].width = w;
			}
		}

		itemCount = 0;
		for (int i = 0; CodeTables.keyedCodes[i][0] >= 0; i++) {
			// Each level is the item count shifted down by 12.
			int level = pet.itemCounts[CodeTables.keyedCodes[i][0]];
			addEntry(8, CodeTables.keyedCodes[i][1], CodeTables.keyedCodes[i][0],
					level >> 12);
		}

		refreshOptionSlots();
	}

	/*
	 * Displays the visible equipment levels
	 */
	private final void refreshOptionSlots() {

		for (int i = 0; i < itemVisible; i++) {

			AnimSprite slot;
			if ((slot = itemSlots[i]) != null) {

				if (itemScroll + i < itemCount) {

					// This level is pet.itemCounts >> 12, so its threshold of 100 matches the 409600
					// page split in openPage.
					int level = itemEntries[itemScroll + i][3];
					slot.tag = itemEntries[itemScroll + i][2];

					// the icon shows from level 100 on
					if (level >= 100) {
						slot.setSequence(itemEntries[itemScroll + i][1], 0,
								false);
						slot.visible = true;
					} else {
						slot.visible = false;
					}

					if (itemTexts[i] != null) {
						itemTexts[i].setTextId(itemEntries[itemScroll + i][0]);
						itemTexts[i].visible = true;
					}

					GaugeBar counter;
					if ((counter = itemCounts[i]) != null) {
						counter.value = level;
						counter.visible = true;
					}

					if (itemBars[i] != null) {
						itemBars[i].visible = true;
					}

				} else {

					slot.visible = false;

					if (itemTexts[i] != null) {
						itemTexts[i].visible = false;
					}

					Entity counter;
					if ((counter = itemCounts[i]) != null) {
						counter.visible = false;
					}

					Entity bar;
					if ((bar = itemBars[i]) != null) {
						bar.visible = false;
					}
				}
			}
		}

		// page arrows
		if (itemCount > itemVisible) {

			if (itemScrollUp != null) {
				if (itemScroll > 0) {
					itemScrollUp.visible = true;
				} else {
					itemScrollUp.visible = false;
				}
			}

			if (itemScrollDown != null) {
				if (itemScroll < itemCount - itemVisible) {
					itemScrollDown.visible = true;
					return;
				}
				itemScrollDown.visible = false;
				return;
			}

		} else {

			if (itemScrollUp != null) {
				itemScrollUp.visible = false;
			}

			if (itemScrollDown != null) {
				itemScrollDown.visible = false;
			}
		}
	}

	/*
	 * Scrolls down a page
	 */
	private final void pageDown() {

		// Pages move by whole screens. Example: with 5 visible and 12 rows, the scroll goes 0, 5,
		// 10 and stops there because 10 is not below 7.
		if (itemScroll < itemCount - itemVisible) {
			itemScroll += itemVisible;
			refreshOptionSlots();
		}
	}

	/*
	 * Scrolls up a page
	 */
	private final void pageUp() {

		// Going back from 10 with 5 visible gives 5 and then 0.
		if (itemScroll > 0) {
			itemScroll -= itemVisible;
			refreshOptionSlots();
		}
	}

	/*
	 * Displays option menu
	 */
	private final void openOptionView() {

		// Already open, so the page is not reset.
		if (mode == 4) {
			return;
		}

		itemIndex = 0;
		itemScroll = 0;

		layoutOptions();

		if (itemsBar != null) {
			itemsBar.visible = true;
		}

		setMode(4);
	}

	/**
	 * Called when the screen is covered or the app pauses. Cleans up open menus
	 */
	public final void onCovered() {

		// resumeFlag marks that this call follows the main menu. It is consumed here once and
		// nothing is closed.
		if (!resumeFlag) {

			// The message box keeps everything as it is.
			if (mode != 18) {

				PetsApp app = (PetsApp) GameApp.instance;
				AnimSprite bed;

				// The type-4 actor switches to sequence 1 when the flag of entryRules row 7 is
				// set.
				if (app.hasItemFlag(CodeTables.entryRules[7][4])
						&& (bed = world.findPetOfType(4)) != null) {
					bed.setSequence(1, 0, false);
				}

				if (mode != 0) {

					switch (mode) {

					case 3:
						closeItemView();
						closeListMenu();
						break;

					case 4:
						closeItemView();
						closeListMenu();
						break;

					case 7:
						// A running random sequence fails, as on a timeout.
						onRandomStep(-1);
						break;

					default:
						break;
					}

					return;
				}
			}
		} else {
			resumeFlag = false;
		}
	}

	/**
	 * Called when application is paused
	 */
	public final void onPause() {

		PetsApp app = (PetsApp) GameApp.instance;

		// A pause while this screen is about to be shown defers the main menu to update through
		// mainMenuPending.
		if (app.loadingScene == this) {
			mainMenuPending = true;
			return;
		}

		if (app.getCurrentScene() == this) {
			// The result is kept so that the next onCovered call skips its clean-up.
			resumeFlag = app.showMainMenu();
		}
	}

	public final int update() {

		// get current pet
		pet = world.petController;
		world.update();

		// get reference to soft keys
		leftSoftKey = (TextField) leftKeyLabel;
		rightSoftKey = (TextField) rightKeyLabel;

		// handleEvent fills worldBounds for id 2002 during layout loading, so that must happen first.
		// The camera clamp starts as a copy of it.
		clampBounds[0] = worldBounds[0];
		clampBounds[2] = worldBounds[2];
		clampBounds[1] = worldBounds[1];
		clampBounds[3] = worldBounds[3];

		// The overlay gets edge marks and a backdrop only when no hint entity was loaded.
		if (overlay != null && hintEntity == null) {
			overlay.showEdgeMarks = true;
			overlay.hasBackdrop = true;
		}

		refreshSelection();

		int probeDepth = 0;
		if (targetSprite != null) {
			// Probes sit one z step above the target sprite.
			probeDepth = targetSprite.zOrder + 4096;
		}

		// create hidden probe fields
		for (int i = 0; i < 27; i++) {

			probes[i] = new TextField();

			if (probes[i] != null) {
				probes[i].visible = false;
				probes[i].showEdgeMarks = true;
				probes[i].hasBackdrop = true;
				probes[i].backColor = 5463451;
				probes[i].alignment = 1;
				probes[i].style = 1;
				probes[i].setZOrder(probeDepth);
				addSprite(probes[i]);
			}
		}

		// The list menu and both marker sets start hidden, and the camera is reset.
		closeListMenu();
		updateSideMarkers(-1);
		updateMarkers(-1, -1);
		world.resetCamera();

		return super.update();
	}

	/**
	 * Frees resources
	 */
	public final int dispose() {

		PetsApp app = (PetsApp) GameApp.instance;
		// The world is released before the save is written.
		world.dispose();

		if (messageBoxParts != null) {
			messageBoxParts = null;
		}

		app.writeSave();

		return super.dispose();
	}

	/**
	 * Stores and configures the layout elements by their ids
	 */
	public final boolean handleEvent(Entity element) {

		GaugeBar bar;
		int id = element.tag;
		// The base class handles the element first, and its result is returned unchanged.
		boolean added = super.handleEvent(element);

		if (id == 2000) {
			bar = (GaugeBar) element;
			bar.style = 5;

		} else if (id >= 2010 && id < 2015) {

			// Tags 2010 to 2014 become gauge slots 0 to 4.
			id -= 2010;
			bar = (GaugeBar) element;
			bar.style = 6;
			bar.value = 5925821;
			gaugeSlots[id] = bar;

		} else if (id == 2002) {

			worldBounds[0] = element.left;
			worldBounds[1] = element.top;
			worldBounds[2] = element.right;
			worldBounds[3] = element.bottom;
			// The world receives the same bounds that the camera clamp copies in update().
			world.setBounds(worldBounds[0], worldBounds[1], worldBounds[2], worldBounds[3]);

		} else if (id == 6002) {
			warning = (AnimSprite) element;

		} else if (id == 2100) {
			textLabel = (TextField) element;
			element.param = -1;

		} else if (id == 2110) {
			dialogLabel = (TextField) element;

		} else if (id == 2120) {
			messageBox = (TextField) element;
			messageBoxParts.add(element);

		} else if (id == 2121) {
			messageBoxParts.add(element);

		} else if (id == 2122) {
			messageBoxParts.add(element);
			bar = (GaugeBar) element;
			bar.style = 12;

		} else if (id == 2130) {
			overlay = (TextField) element;

		} else if (id == 2133) {
			hintEntity = element;
			if (hintEntity.param == 10) {
				bar = (GaugeBar) hintEntity;
				bar.style = 13;
			}

		} else if (id == 2136) {
			popupSprite = (AnimSprite) element;

		} else if (id == 2135) {
			rootEntity = element;
			bar = (GaugeBar) element;
			bar.style = 12;

		} else if (id >= 4001 && id < 4006) {

			id -= 4001;
			bar = (GaugeBar) element;
			bar.style = 1;
			statBars[id] = bar;

		} else if (id == 4200) {

			// The target sprite's rectangle becomes the starting camera view.
			targetSprite = (AnimSprite) element;
			viewBounds[0] = targetSprite.left;
			viewBounds[2] = targetSprite.right;
			viewBounds[1] = targetSprite.top;
			viewBounds[3] = targetSprite.bottom;

		} else if (id == 4202) {
			gauge = (GaugeBar) element;
			gauge.style = 4;

		} else if (id == 4204) {
			rotaryGauge = (GaugeBar) element;
			rotaryGauge.style = 11;

		} else if (id == 4205) {
			wheelSprite = (AnimSprite) element;

		} else if (id == 7001) {
			leftArrow = (AnimSprite) element;

		} else if (id == 7002) {
			rightArrow = (AnimSprite) element;

		} else if (id == 8002) {
			iconSprite = (AnimSprite) element;

		} else if (id == 8001) {
			bubbleSprite = (AnimSprite) element;

		} else if (id == 8003) {
			hintField = (TextField) element;
			hintField.showEdgeMarks = true;
			hintField.hasBackdrop = true;

		} else if (id == 8004) {
			sideGauge = (GaugeBar) element;
			sideGauge.style = 9;

		} else if (id == 6007) {
			timerGauge = (GaugeBar) element;
			timerGauge.style = 15;

		} else if (id >= 2200 && id < 2204) {

			id -= 2200;
			choiceSlots[id] = (AnimSprite) element;

		} else if (id >= 2300 && id < 2304) {

			id -= 2300;
			choiceMarks[id] = (AnimSprite) element;

		} else if (id >= 2210 && id < 2220) {

			id -= 2210;
			cellsA[0][id] = (AnimSprite) element;
			// A cell count becomes the highest index plus one from either cell list. Example: tags
			// 2210 and 2313 give page 0 a count of 4.
			id++;
			if (id > cellCounts[0]) {
				cellCounts[0] = id;
			}

		} else if (id >= 2310 && id < 2320) {

			id -= 2310;
			cellsB[0][id] = (AnimSprite) element;
			id++;
			if (id > cellCounts[0]) {
				cellCounts[0] = id;
			}

		} else if (id >= 2220 && id < 2230) {

			id -= 2220;
			cellsA[1][id] = (AnimSprite) element;
			id++;
			if (id > cellCounts[1]) {
				cellCounts[1] = id;
			}

		} else if (id >= 2320 && id < 2330) {

			id -= 2320;
			cellsB[1][id] = (AnimSprite) element;
			id++;
			if (id > cellCounts[1]) {
				cellCounts[1] = id;
			}

		} else if (id == 2701) {
			cellMarkA[0] = element;
		} else if (id == 2702) {
			cellMarkB[0] = element;
		} else if (id == 2703) {
			cellMarkA[1] = element;
		} else if (id == 2704) {
			cellMarkB[1] = element;
		} else if (id == 2400) {
			slotCursor = (AnimSprite) element;

		} else if (id >= 2230 && id < 2235) {

			id -= 2230;
			seqSprites[id] = (AnimSprite) element;
			// The row centre is taken from each sequence sprite as it registers, so the last one
			// wins.
			centerX = seqSprites[id].posX;
			centerY = seqSprites[id].posY;

		} else if (id == 2500) {
			menuPanel = (GaugeBar) element;
			menuPanel.style = 5;

		} else if (id == 2501) {
			listLabel = (TextField) element;
		} else if (id == 2502) {
			listLeftBtn = element;
		} else if (id == 2503) {
			listRightBtn = element;
		} else if (id == 2504) {
			listLeftArrow = element;
		} else if (id == 2505) {
			listRightArrow = element;
		} else if (id == 2506) {
			listCursor = element;

		} else if (id >= 2510 && id < 2520) {

			id -= 2510;
			listSlots[id] = (AnimSprite) element;
			// listVisible grows to the highest slot, bar or text index plus one.
			id++;
			if (id > listVisible) {
				listVisible = id;
			}

		} else if (id >= 2520 && id < 2530) {

			id -= 2520;
			bar = (GaugeBar) element;
			bar.style = 6;
			bar.value = 5463451;
			listBars[id] = bar;
			id++;
			if (id > listVisible) {
				listVisible = id;
			}

		} else if (id >= 2530 && id < 2540) {

			id -= 2530;
			listTexts[id] = (TextField) element;
			id++;
			if (id > listVisible) {
				listVisible = id;
			}

		} else if (id == 2600) {
			itemsBar = (GaugeBar) element;
			itemsBar.style = 5;

		} else if (id == 2602) {
			itemScrollUp = element;
		} else if (id == 2603) {
			itemScrollDown = element;
		} else if (id == 2606) {
			itemMarker = element;

		} else if (id >= 2610 && id < 2620) {

			id -= 2610;
			itemSlots[id] = (AnimSprite) element;
			id++;
			if (id > itemVisible) {
				itemVisible = id;
			}

		} else if (id >= 2620 && id < 2630) {

			id -= 2620;
			bar = (GaugeBar) element;
			bar.style = 6;
			bar.value = 5463451;
			itemBars[id] = bar;
			id++;
			if (id > itemVisible) {
				itemVisible = id;
			}

		} else if (id >= 2630 && id < 2640) {

			id -= 2630;
			itemTexts[id] = (TextField) element;
			id++;
			if (id > itemVisible) {
				itemVisible = id;
			}

		} else if (id >= 2640 && id < 2650) {

			id -= 2640;
			bar = (GaugeBar) element;
			bar.style = 7;
			itemCounts[id] = bar;
			id++;
			if (id > itemVisible) {
				itemVisible = id;
			}
		}

		return added;
	}

	/**
	 * Draws the scene background for the given load level
	 */
	public final void paintLoading(Graphics graphics, int level) {

		PetsApp app = (PetsApp) GameApp.instance;

		if (!loaded) {
			// Before the world is loaded, the level is scaled through mulFixed. Once loaded, level
			// 80 adds a share of the layout progress, capped at 98.
			level = GameApp.mulFixed(level << 12, 3276) >> 12;

		} else if (level == 80
				&& (level += GameApp.mulFixed(loadProgress << 12, 819) >> 12) > 98) {
			level = 98;
		}

		app.drawScene(graphics, level, 32767);
	}

	/**
	 * Runs one loading step and returns the next one
	 */
	public final int loadStep(int step) {

		// Step 0 creates the world, and world.loadStep then drives the step until it reports 100 or
		// more. That call returns 79 without running the branch below. Step 79 creates
		// messageBoxParts, 80 repeats until the layout loader reaches 100 and then jumps to 98, 98
		// builds the pet sprites, and 99 returns 100.
		if (step == 0) {

			world = new GameScene();

			// updateIdleState runs right after the world is created, before the world is loaded.
			updateIdleState(true);
			addSprite(world);
			world.setZOrder(-1);
			// The world is added as a hidden sprite at depth -1. paintSprites draws it by calling
			// its paintSprites directly.
			world.visible = false;
		}

		if (!loaded) {

			// load the scene first
			if ((step = world.loadStep(step)) >= 100) {
				loaded = true;
				step = 79;
			}

		} else {

			if (step == 79) {
				messageBoxParts = new ObjectList();

			} else {

				if (step == 80) {
					loadProgress = super.loadStep(loadProgress);
					if (loadProgress < 100) {
						return step;
					}
					return 98;
				}

				if (step == 98) {
					buildPetSprites();
				}
			}

			step++;
		}

		return step;
	}

	/**
	 * Apply logics to the current space in each cycle
	 */
	public final void update(int length) {

		PetsApp app = (PetsApp) GameApp.instance;
		// The pet's marker values are sampled once here. Code further down may clear them before
		// they are drawn.
		int sideMarker = pet.focusStat;
		int markerIcon = pet.markerIcon;
		int markerBubble = pet.markerBubble;

		if (mainMenuPending) {

			// The screen waits on each frame until the main menu can be shown, then skips that
			// frame.
			resumeFlag = app.showMainMenu();
			if (resumeFlag) {
				mainMenuPending = false;
				return;
			}
		}

		// The marker countdown starts only when the pet has a marker and no countdown is running.
		if ((markerIcon != -1 || markerBubble != -1) && autoTimer == 0) {
			autoTimer = 3000;
		}

		// update target sprite
		if (targetSprite != null) {

			targetSprite.update(length);

			if (particleTimer > 0) {

				if (targetSprite.visible) {
					particleTimer -= length;

					if (particleTimer <= 0) {
						// Effects spawn at the sprite's top-left plus the world offset. When the
						// sprite is hidden, the timer is cleared.
						int x = targetSprite.left + world.posX;
						int y = targetSprite.top + world.posY;
						world.spawnEffectAt(x, y);
						particleTimer = 200;
					}
				} else {
					particleTimer = 0;
				}
			}
		}

		// The message box (18) freezes the world.
		if (mode != 18) {
			world.update(length);
		}

		// update stat bars
		for (int i = 0; i < 5; i++) {
			if (statBars[i] != null) {
				statBars[i].value = pet.stats[i];
			}
		}

		// re-generate the title
		if (textLabel != null && textLabel.param != app.getXp()) {
			// The number is rebuilt only when the XP changes. Two characters are then inserted at
			// index 0, and the later insert ends up first.
			textLabel.param = app.getXp();
			textLabel.setNumberFormatted(textLabel.param, true);
			textLabel.insertChar(0, (byte) 32);
			textLabel.insertChar(0, (byte) 126);
		}

		updateBalanceIndicator();

		// While a hint runs, the happiness frame is not applied, so the hint frame wins.
		if (hintTimer > 0 && hintAction != -1) {
			hintTimer -= length;
			if (hintTimer <= 0) {
				hintTimer = 0;
				hintAction = -1;
			}

		} else {
			updateHappinessFrame();
		}

		// update pet animations
		updateHintFrame();

		if (idleFlag) {
			idleTimer += length;

			if (pet.isLocked) {
				// Becoming locked while idling cancels idling and closes any open menu.
				cancelled = true;
				updateIdleState(false);
				suspendMenu();

			} else if (idleTimer > 30000) {

				// After 30000 of idling the pet heads for the visitor, unless it is already on the
				// player spot, and the idle timer restarts.
				Actor visitor = world.findPetOfType(8);

				// When the pet's current actor is missing or not of kind 2, the pet is switched to
				// the visitor.
				if (pet.currentActor == null || pet.currentActor.kind != 2) {
					pet.switchTarget(0, 0, visitor);
				}

				if (pet.currentActivity == 0) {
					pet.setActivity(9);
				}

				visitor.value = 409600;
				idleTimer = 0;
			}
		}

		if (mode != 7) {
			// Mode 7 keeps the timed choice frozen.
			updateChoiceView();
		}

		// The side markers are hidden before the camera step and shown again with sideMarker near
		// the end of the frame.
		updateSideMarkers(-1);
		advanceCamera(length);

		if (popupTimer > 0) {

			popupTimer -= length;

			if (petSprites[0] != null) {
				petSprites[0].update(length);
			}

			if (popupTimer <= 0) {

				hidePopup();

				// A popup with nothing pending simply ends.
				if (pendingAction >= 0) {

					// sequencePending marks an item from page 1, whose key sequence starts now. Action
					// 2 means the confirmed slot was not the active one.
					if (sequencePending) {
						startSequence(pendingAction);
						sequencePending = false;

					} else if (pendingAction == 2) {
						pet.reduceTimer();
						pet.startBoost();
						setMode(0);
						refreshSelection();
						setTargetSpriteVisible(false);

					} else {
						world.handleCommand(pendingAction);
					}

					pendingAction = -1;
				}
			}
			// While a popup runs, everything below is skipped for that frame: the per-mode logic,
			// the message box check, marker updates and the negative message queue.
			return;
		}

		switch (mode) {

		case 0:

			// Queued positive messages open only when the pet is free and no side marker is up.
			if (messageBox != null && !messageBox.visible && pet.busyTimer <= 0
					&& sideMarker < 0) {
				showQueuedMessage();
			}

			// restore the menu soft key when the pet is free
			if (leftKeyLabel == null && mode == 0 && pet.focusStat == -1
					&& !pet.isBubbling && !pet.isBoosting && pet.focusStat == -1
					&& pet.busyTimer <= 0 && pet.currentActivity != 12) {
				leftKeyLabel = leftSoftKey;
			}

			// A list menu closed by suspendMenu reopens once no choice, marker, message box or work
			// is pending.
			if (pendingMode > 0 && messageBox != null && !messageBox.visible
					&& pet.busyTimer <= 0 && sideMarker < 0 && !pet.isLocked) {
				resumePending();
				break;
			}

			// A locked pet moves the screen to mode 9, where finishSpecialAction or the slot
			// choice follows.
			if (pet.isLocked) {
				setMode(9);
			}
			break;

		case 5:
			rotateWheel(length);
			break;

		case 6:
			chargeGauge(length);
			break;

		case 7:
			seqTimer -= length;
			if (seqTimer <= 0) {
				// A timeout fails the sequence with the keys got right so far.
				onRandomStep(-1);
				break;
			}

			if (timerGauge != null) {
				if (!timerGauge.visible && app.queueCount <= 0) {
					timerGauge.visible = true;
				}
				// Example: 2500 left of 5000 shows 2048. The gauge appears only once no app
				// messages are queued.
				timerGauge.value = (seqTimer << 12) / 5000;
			}
			break;

		case 8:
			seqTimer -= length;
			if (seqTimer <= 0) {
				clearSequenceSprites();
				// When the item sequence times out, the pet gets a boost and the screen returns to
				// mode 0.
				pet.startBoost();
				setMode(0);
				break;
			}

			if (timerGauge != null) {
				if (!timerGauge.visible && app.queueCount <= 0) {
					timerGauge.visible = true;
				}
				timerGauge.value = (seqTimer << 12) / 5000;
			}
			break;

		case 9:
			sideMarker = -1;
			// The pet must have an index above 0 before the choice can open.
			if (pet.index > 0) {

				if (pet.isLocked) {
					finishSpecialAction();
					break;
				}

				choiceSlots[1].visible = true;
				if (choiceMarks[1] != null) {
					choiceMarks[1].visible = true;
				}

				if (slotCursor != null) {
					slotCursor.setPosition(choiceSlots[1].posX, choiceSlots[1].posY);
					slotCursor.visible = true;
				}

				cursorIndex = 1;

				// The cursor ends on slot 0, because the later setPosition and assignment override
				// those made for slot 1.
				choiceSlots[0].visible = true;
				if (choiceMarks[0] != null) {
					choiceMarks[0].visible = true;
				}

				if (slotCursor != null) {
					slotCursor.setPosition(choiceSlots[0].posX, choiceSlots[0].posY);
					slotCursor.visible = true;
				}

				cursorIndex = 0;
				setMode(15);
			}
			break;

		case 10:
			// Waits only while nothing is pending and sequencePending is still set; otherwise it
			// returns to mode 0.
			if (pet.busyTimer <= 0 && sideMarker < 0 && sequencePending) {
				break;
			}
			sequencePending = false;
			setMode(0);
			break;

		case 11:
			updateSelection();
			sideMarker = -1;
			break;

		case 15:
			// Leaving the player spot cancels the pick. The back key in handleInput causes this by sending
			// the pet away.
			if (pet.currentActor != world.findPetOfType(2)) {
				// Leaving the player spot cancels the pick.
				cancelSelection();
			}
			break;

		case 16:
			if (pet.currentActor != world.findPetOfType(2)) {
				// The equipment pages close the same way when the pet leaves the player spot.
				closePages();
			}
			break;

		case 17:
			seqTimer -= length;
			if (seqTimer <= 0) {
				clearSequenceSprites();
				pet.startBoost();
				pet.returnHome();
				setMode(0);
			}
			break;

		default:
			break;
		}

		if (mode != 18 && mode != 0) {
			// Queued positive messages also open in the other modes.
			showQueuedMessage();
		}

		if (world.selected != pet) {
			// Markers are shown only for the pet when it is selected.
			sideMarker = -1;
			markerIcon = -1;
			markerBubble = -1;
		}

		updateSideMarkers(sideMarker);

		if (autoTimer > 0) {
			autoTimer -= length;
			// The markers are re-placed on every frame of the countdown and cleared once it drops
			// below zero.
			updateMarkers(markerBubble, markerIcon);

			if (autoTimer < 0) {
				autoTimer = 0;
				pet.setMarkerFrames(-1, -1);
				updateMarkers(-1, -1);
			}
		}

		byte payload[];
		// Queued messages open as a modal screen, but never over the message box.
		if (mode != 18 && (payload = app.dequeueNegative()) != null) {
			LevelScreen screen = new LevelScreen(2000, 0, payload);
			screen.fullscreen = true;
			app.pushScene(screen);
		}
	}

	public final void onFinish() {

		byte text[];

		if (mode == 18 && messageBox != null
				&& (text = ((PetsApp) GameApp.instance).buildCurrentMessage()) != null) {
			// In the message box, the text is rebuilt before the base class finishes.
			messageBox.setText(text, true);
		}

		super.onFinish();
	}

	/**
	 * Handles the pressed keys for the current mode
	 */
	public final void handleInput() {

		PetsApp app = (PetsApp) GameApp.instance;
		// Edge bits are set only for keys newly pressed in this frame.
		int keys = app.keyEdgeState;

		if (pet != null && world != null) {

			boolean allowBack = false;

			switch (mode) {

			case 0:
				if ((keys & 0x10020) != 0) {

					if (pet.busyTimer > 0) {

						// confirm the highlighted choice
						if (chosenSlot == 2) {
							// Choosing slot 2 gives popup 3 and action 3. The other slot gives
							// popup 2 and action 1. Choosing a slot other than the active one
							// replaces the action with 2.
							showPopup(3);
							app.playRandomSound(90);
							pendingAction = 3;
							queuedFlagA = true;
						} else {
							showPopup(2);
							app.playRandomSound(92);
							pendingAction = 1;
							queuedFlagB = true;
							pendingFlag = true;
						}

						if (chosenSlot != activeSlot) {
							pendingAction = 2;
						}

						setMode(11);
						setSelection(67);

						if (popupTimer <= 0) {
							// Without a running popup, the command goes out at once. Otherwise
							// update(int) sends pendingAction when the popup ends.
							world.handleCommand(pendingAction);
						}

						// The confirm key is used up, so the menu check below does not see it.
						keys = 0;

					} else {

						PetActor toy = world.findPetOfType(0);
						boolean walkAway = true;

						if (toy != null && toy.visible) {

							walkAway = false;

							// A still, reachable toy opens the wheel. A still toy that the pet
							// cannot reach shows a message with the pet's label instead.
							if (pet.heldActor == null && !toy.isMoving()
									&& world.isInBounds(toy)
									&& world.isInLimits(pet)) {
								onTargetChanged(toy);
								break;
							}

							if (!toy.isMoving() && pet.heldActor == null
									&& world.isInBounds(toy)) {

								// tell the player the pet can't reach it
								byte args[][] = new byte[1][];
								args[0] = pet.label;
								byte message[] = GameApp.formatString(
										GameApp.getStringBytes(242), args, 1);
								LevelScreen screen = new LevelScreen(242, 0,
										message);
								screen.fullscreen = true;
								app.pushScene(screen);
								break;
							}
						}

						PetActor throwable;
						if ((throwable = world.findPetOfType(3)) != null
								&& throwable.visible) {

							walkAway = false;

							// A still throwable opens the power gauge when the pet holds nothing.
							// While the pet holds something, confirm sends it walking instead.
							if (!throwable.isMoving() && world.isInBounds(throwable)
									&& pet.heldActor == null) {
								onTargetChanged(throwable);
								break;
							}

							if (pet.heldActor != null) {
								walkAway = true;
							}
						}

						if (pet.focusStat > -1) {
							walkAway = false;
						}

						if (walkAway
								&& pet.currentActivity != 12
								&& (pet.currentActor == null || pet.currentActor != null
										&& pet.currentActor.kind != 2)) {

							// Holding the throwable sends the pet to the player spot. Otherwise
							// the pet runs onRoomEntered.
							if (pet.sequenceId != 10) {
								if (pet.heldActor == world.findPetOfType(3)) {
									PetActor playerSpot = world.findPetOfType(2);
									playerSpot.value = 409600;
									pet.switchTarget(0, 0, playerSpot);
								} else {
									pet.onRoomEntered();
								}
							}

							if (!world.isInBounds(pet)) {
								showPopup(8);
								app.playRandomSound(91);
							}

							// Mode 9 is skipped when the pet holds the throwable.
							if (pet.sequenceId != 10) {
								if (pet.heldActor != world.findPetOfType(3)) {
									setMode(9);
								}
							}
							break;
						}
					}

				} else if (pet.busyTimer > 0) {

					if ((keys & 0x4010) != 0) {

						// pick the left one of both slots
						int best = 2;
						// Whichever slot lies further left wins, so the left key always picks the
						// slot on the left.
						if (choiceSlots[3].posX < choiceSlots[2].posX) {
							best = 3;
						}

						if (best != cursorIndex) {
							if (slotCursor != null) {
								Entity slot = choiceSlots[best];
								slotCursor.setPosition(slot.posX, slot.posY);
							}
							chosenSlot = best;
						}

						keys = 0;

					} else if ((keys & 0x8040) != 0) {

						// pick the right one of both slots
						int best = 2;
						if (choiceSlots[3].posX > choiceSlots[2].posX) {
							best = 3;
						}

						if (best != cursorIndex) {
							if (slotCursor != null) {
								Entity slot = choiceSlots[best];
								slotCursor.setPosition(slot.posX, slot.posY);
							}
							chosenSlot = best;
						}

						keys = 0;
					}
				}

				// The start menu opens only while the left soft key is shown. Mode 0 then falls
				// through to default, so back opens the main menu.
				if ((keys & 0x80000) != 0 && leftKeyLabel != null) {
					openStartMenu();
					break;
				}

			default:
				allowBack = true;
				break;

			case 2:
				// In the list the up and down keys change the option value, and the left and right
				// keys move through the entries.
				if ((keys & 0x1004) != 0) {
					decreaseValue();
					break;
				}
				if ((keys & 0x2100) != 0) {
					increaseValue();
					break;
				}
				if ((keys & 0x4010) != 0) {
					moveListUp();
					break;
				}
				if ((keys & 0x8040) != 0) {
					moveListDown();
					break;
				}
				if ((keys & 0x90020) != 0) {
					confirmListEntry();
					break;
				}
				if ((keys & 0x60000) != 0) {

					// back to the previous menu level
					if (listDepth > 0) {
						listDepth--;
						rebuildList();
						break;
					}

					closeListMenu();
				}
				break;

			case 3:
				if ((keys & 0x1004) != 0) {
					moveItemPrev();
					break;
				}
				if ((keys & 0x2100) != 0) {
					moveItemNext();
					break;
				}
				if ((keys & 0x90020) != 0) {
					confirmItemChoice();
					break;
				}
				if ((keys & 0x60000) != 0) {
					closeItemView();
				}
				break;

			case 4:
				if ((keys & 0x1004) != 0) {
					pageUp();
					break;
				}
				if ((keys & 0x2100) != 0) {
					pageDown();
					break;
				}
				if ((keys & 0x60000) != 0) {
					closeItemView();
				}
				break;

			case 5:
				if ((keys & 0x70020) != 0) {

					// Any key that ends the wheel sets the target's value. Only confirm also
					// throws it.
					focusTarget.value = 409600;

					if ((keys & 0x10020) != 0) {

						// check whether the wheel stopped on the target
						int offset = GameApp.abs(GameApp.mulFixed(wheelAngle,
								rotaryGauge.width));
						int wheelX = rotaryGauge.left + offset;
						int step = rotaryGauge.width * 8 / 100;
						int center = wheelSprite.left + (wheelSprite.width >> 1);

						// A hit needs the wheel sprite's centre to lie between wheelX and wheelX
						// plus step * value. Each skill point (value was set from pet.skillLevel)
						// widens the zone by 8% of the gauge width.
						if (wheelX <= center
								&& wheelX + step * rotaryGauge.value >= center) {
							pet.hasFullStomach = true;
						} else {
							pet.hasFullStomach = false;
						}

						world.trySelect(focusTarget);
						// The target is thrown towards the pet with a fixed power of 7600.
						world.launchTowards(focusTarget, pet.worldX, pet.worldY, 7600);
					}

					onTargetChanged(null);
				}
				break;

			case 6:
				if ((keys & 0x70020) != 0) {

					if ((keys & 0x10020) != 0) {
						// The gauge value at the moment of the key press is used as the throw
						// power.
						world.launchTowards(focusTarget, world.focusX, world.focusY,
								gauge.value);
					}

					onTargetChanged(null);
				}
				break;

			case 7:
				// Back sends step 4 and fails the sequence. The four direction masks give steps 0
				// to 3.
				if ((keys & 0x60000) != 0) {
					onRandomStep(4);
					break;
				}
				if ((keys & 0x1004) != 0) {
					onRandomStep(0);
					break;
				}
				if ((keys & 0x2100) != 0) {
					onRandomStep(2);
					break;
				}
				if ((keys & 0x4010) != 0) {
					onRandomStep(3);
					break;
				}
				if ((keys & 0x8040) != 0) {
					onRandomStep(1);
				}
				break;

			case 8:
				// Keys are ignored until the pet clears isAnnoyed after a correct step.
				if (!pet.isAnnoyed) {
					if ((keys & 0x60000) != 0) {
						onSequenceStep(4);
						break;
					}
					if ((keys & 0x1004) != 0) {
						onSequenceStep(0);
						break;
					}
					if ((keys & 0x2100) != 0) {
						onSequenceStep(2);
						break;
					}
					if ((keys & 0x4010) != 0) {
						onSequenceStep(3);
						break;
					}
					if ((keys & 0x8040) != 0) {
						onSequenceStep(1);
					}
				}
				break;

			case 15:
				if ((keys & 0x90020) != 0) {

					// Cursor 0 starts the random key sequence. Cursor 1 opens the equipment pages,
					// unless pet.needsStat() cancels the choice.
					if (cursorIndex == 0) {
						resetSlots();
						startRandomSequence();
						world.handleCommand(0);
						break;
					}

					if (pet.needsStat()) {
						cancelSelection();
						app.triggerEvent(-2147483644);
						break;
					}

					resetSlots();
					openPage();
					break;
				}

				if ((keys & 0x60000) != 0) {
					// Back clears the player spot's value and switches the pet to target mode 1.
					// update(int) then closes the choice once the pet has left.
					world.findPetOfType(2).value = 0;
					pet.switchTarget(1, 0, null);
					break;
				}

				if ((keys & 0x4010) != 0) {
					if (cursorIndex != 0) {
						if (slotCursor != null) {
							slotCursor.setPosition(choiceSlots[0].posX, choiceSlots[0].posY);
						}
						cursorIndex = 0;
					}
					break;
				}

				if ((keys & 0x8040) != 0 && cursorIndex != 1) {
					if (slotCursor != null) {
						slotCursor.setPosition(choiceSlots[1].posX, choiceSlots[1].posY);
					}
					cursorIndex = 1;
				}
				break;

			case 16:
				// Any key keeps the player spot's value topped up while the page is open.
				if (keys != 0) {
					world.findPetOfType(2).value = 409600;
				}

				if ((keys & 0x90020) != 0) {

					// cellIds is indexed by visible cell plus page scroll. Page 1 items are below
					// level 100 and set sequencePending, so the end of the popup starts their key
					// sequence. Page 0 items start their event directly.
					int itemId = cellIds[activeBank][cursorIndex
							+ scrollOffsets[activeBank]];
					closePages();
					showItemPopup(itemId);
					// A page with no popup still gets a popupTimer of 1, so update(int) carries
					// out pendingAction on the next frame. Mode 10 waits meanwhile.
					pendingAction = itemId;
					sequencePending = activeBank == 1;
					setMode(10);

					if (popupTimer <= 0) {
						popupTimer = 1;
					}
					break;
				}

				if ((keys & 0x60000) != 0) {
					world.findPetOfType(2).value = 0;
					pet.switchTarget(1, 0, null);
					break;
				}

				if ((keys & 0x1004) != 0) {
					moveSelectionPrev();
					break;
				}

				if ((keys & 0x2100) != 0) {
					moveSelectionNext();
					break;
				}

				if ((keys & 0x4010) != 0) {
					// Switching pages keeps the cursor cell, clamped to the new page's cells and
					// items.
					if (activeBank != 0 && cellsAvail[0] > 0) {

						// switch page
						activeBank = 0;

						if (cursorIndex >= cellCounts[activeBank]) {
							cursorIndex = cellCounts[activeBank] - 1;
						}

						if (cursorIndex >= cellsAvail[0]) {
							cursorIndex = cellsAvail[0] - 1;
						}

						updateCursorPos();
					}
					break;
				}

				if ((keys & 0x8040) != 0 && activeBank != 1
						&& cellsAvail[1] > 0) {

					// switch page
					activeBank = 1;

					if (cursorIndex >= cellCounts[activeBank]) {
						cursorIndex = cellCounts[activeBank] - 1;
					}

					if (cursorIndex >= cellsAvail[1]) {
						cursorIndex = cellsAvail[1] - 1;
					}

					updateCursorPos();
				}
				break;

			case 17:
				break;

			case 18:
				if ((keys & 0x90020) != 0) {

					if (messageBox != null && messageBox.visible) {
						hideMessageBox();
					}

					// The 5000 timer is restored when the message box interrupted a key sequence.
					pet.setFocus(-1);

					if (savedMode == 8) {
						seqTimer = 5000;
					} else if (savedMode == 7) {
						seqTimer = 5000;
					}

					setMode(savedMode);
					break;
				}

				allowBack = true;
				break;
			}

			// open the main menu
			if (allowBack && (keys & 0x60000) != 0) {
				// The main menu's result is stored so that onCovered can tell the screen is
				// returning from it.
				resumeFlag = app.showMainMenu();
				if (resumeFlag) {
					mainMenuPending = false;
				}
			}
		}
	}

	/**
	 * Draws the scene and then the screen elements inside the view
	 */
	public final void paintSprites(Graphics graphics) {

		world.paintSprites(graphics);

		// The bounds are shifted down by 12 bits before clipping, so the layout drawn by the base
		// class stays inside them.
		graphics.setClip(bounds[0] >> 12, bounds[1] >> 12,
				boundsWidth >> 12, boundsHeight >> 12);

		super.paintSprites(graphics);
	}
}
