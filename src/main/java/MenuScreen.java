import javax.microedition.lcdui.Graphics;

/**
 * Menu scene. Items are entities with a positive param, and that param is the command id passed to
 * handleCommand.
 */
public class MenuScreen extends LevelScene {

	/** 选择框 */
	public AnimSprite	frame;

	/** 菜单项集合 */
	public ObjectList	items;

	/** 当前选中项 */
	public Entity		selected;

	private TextField	leftSoftKey;		// 左软键文本
	private TextField	rightSoftKey;		// 右软键文本

	public MenuScreen (int nID) {
		super(nID);
	}

	/**
	 * Called once per loaded entity and sorts it by its fields. The selection is reset to the
	 * first item on every call, so after loading it rests on the first item.
	 */
	public boolean handleEvent (Entity le) {
		boolean bHandled = super.handleEvent(le);
		if (le.param > 0) {	// insert in item list
			insertSorted(le);
		}
		// Tag 100 marks the selection frame sprite.
		if (le.tag == 100) {	// selection frame
			frame = (AnimSprite) le;
		}
		if (items != null && items.size > 0) {	// select 1st item
			selected = (Entity) items.items[0];
		} else {
			selected = null;
		}
		// Only scene 79 has soft key labels: tag 200 is the left one and 201 the right one.
		if (sceneId == 79) {
			if (le.tag == 200) {
				leftSoftKey = (TextField) le;
			} else if (le.tag == 201) {
				rightSoftKey = (TextField) le;
			}
		}
		return bHandled;
	}

	public void handleInput () {
		PetsApp game = (PetsApp) GameApp.instance;
		int state = game.keyEdgeState;
		// Key masks: 0x1004 moves up, 0x2100 moves down, 0x90020 confirms and 0x60000 goes back.
		if ((state & 0x1004) != 0) {
			selectPrevious();
			refreshSelection();
		} else if ((state & 0x2100) != 0) {
			selectNext();
			refreshSelection();
		} else if ((state & 0x90020) != 0) {
			if (selected != null) {
				handleCommand(selected.param);
			} else if (sceneId != 72) {
				handleCommand(-1);	// destroy after finishing
			}
		} else if ((state & 0x60000) != 0) {
			// Scene 70 never closes on back; it shows notice 37 instead.
			if (sceneId == 70) {
				game.showDialog(37);
				return;
			}
			game.removeScene(this);
		}
	}

	public int update () {
		PetsApp game = (PetsApp) GameApp.instance;
		int nRemoveCmd = -1;
		int nLastIcon = -1;	// last icon id shifted up with the removed item
		if (sceneId == 70) {
			if (!game.isSleeping()) nRemoveCmd = 2;
			game.playHappySound();
		} else if (sceneId == 76) {
			if (!game.fullScreen) {
				nRemoveCmd = 2;
				nLastIcon = 5;
			}
		} else if (sceneId == 79) {
			int nSavedLanguage = game.getSavedLanguage();
			if (nSavedLanguage == 0 && rightKeyLabel != null) {
				((TextField) rightKeyLabel).setTextId(5);
			}
			int count = (items == null ? 0 : items.size);
			for (int i = 0; i < count; i++) {
				Entity le = (Entity) items.items[i];
				if (le == null || le.param != game.language) continue;
				selected = le;
				break;
			}
		}
		if (nRemoveCmd > -1) {	// remove an item and shift the following ones up
			Entity le = null;
			int index = -1;
			// Offset is the gap between the removed item and the one above it, so the items below
			// move up by that gap. For example, removed at posY 40 with the previous at 20 gives
			// offset 20.
			int offset = 0;
			int count = (items == null ? 0 : items.size);
			for (int i = 0; i < count; i++) {	// find item
				// Once a match is found the remaining entries are skipped, so only the first item
				// with that command is removed.
				if (le != null) continue;
				Entity item = (Entity) items.items[i];
				if (item == null || item.param != nRemoveCmd) continue;
				le = item;
				index = i;
			}
			if (le != null) {
				le.visible = false;
				items.removeAt(index);
				// The first item has none above it: the gap is then the one to the item below,
				// which has moved into its place.
				Entity before = (Entity) items.items[index > 0 ? index - 1 : index];
				if (before != null) {
					offset = index > 0 ? le.posY - before.posY : before.posY - le.posY;
				}
				for (int i = index; i < items.size; i++) {
					Entity item = (Entity) items.items[i];
					if (item == null) continue;
					item.setPosition(item.posX, item.posY - offset);
				}
				// Only scene 76 sets nLastIcon. Icons (param 0) with tag equal to the command
				// are hidden, and icons with tag in (nRemoveCmd, nLastIcon] move up with the
				// items.
				if (nLastIcon > -1) {
					for (int i = 0; i < sprites.size; i++) {
						Entity icon = (Entity) sprites.items[i];
						if (icon == null) continue;
						if (icon.tag == nRemoveCmd && icon.param == 0) {
							icon.visible = false;
						} else if (icon.tag > nRemoveCmd && icon.tag <= nLastIcon && icon.param == 0) {
							icon.setPosition(icon.posX, icon.posY - offset);
						}
					}
				}
			}
		}
		// In moreGamesMode 0 the entry with command 6 is taken out of the list.
		if (PetsApp.moreGamesMode == 0) {
			int count = (items == null ? 0 : items.size);
			for (int i = 0; i < count; i++) {	// remove item 6
				Entity le = (Entity) items.items[i];
				if (le == null || le.param != 6) continue;
				le.visible = false;
				items.removeAt(i);
				break;
			}
			for (int i = 0; i < sprites.size; i++) {	// hide icon
				Entity le = (Entity) sprites.items[i];
				if (le == null || le.tag != 6 || le.param != 0) continue;
				le.visible = false;
			}
		}
		refreshSelection();
		return super.update();
	}

	/**
	 * The frame stays hidden until the next update(dt) makes it visible again.
	 */
	public final void onCovered () {	// hide cursor
		if (frame != null) {
			frame.visible = false;
		}
	}

	public void update (int dt) {
		if (frame != null) {
			frame.visible = true;
		}
		super.update(dt);
	}

	public void refreshSelection () {
		Entity le = selected;
		System.out.println("ininin");
		if (le != null) {
			int x = le.posX;
			int y = le.posY;
			if (frame != null) {	// move cursor
				frame.setPosition(x, y);
			}
		}
		if (sceneId == 79) {
			int left = -1;
			int right = -1;
			// Commands 1 to 5 map to soft key text ids; any other command passes -1 to both
			// labels.
			switch (selected.param) {
			case 1:
				left = 348;
				right = 343;
				break;
			case 2:
				left = 349;
				right = 344;
				break;
			case 3:
				left = 350;
				right = 345;
				break;
			case 4:
				left = 351;
				right = 346;
				break;
			case 5:
				left = 352;
				right = 347;
				break;
			default:
				break;
			}
			if (leftSoftKey != null) {
				leftSoftKey.setTextId(left);
			}
			if (rightSoftKey != null) {
				rightSoftKey.setTextId(right);
			}
		}
	}

	/** 将Entity插入链表 */
	public final void insertSorted (Entity le) {
		if (items == null) {
			items = new ObjectList();
		}
		int count = items.size;
		for (int i = 0; i < count; i++) {
			Entity item = (Entity) items.items[i];
			if (item.tag > le.tag) {	// insert before the first larger one
				items.add(le);
				System.arraycopy(items.items, i, items.items, i + 1, count - i);
				items.items[i] = le;
				return;
			}
		}
		items.add(le);
	}

	/** 选中下一项 */
	public Entity selectNext () {
		if (items != null) {
			if (items.size <= 0) return null;
			int index = items.indexOf(selected) + 1;
			// Stepping past the last item wraps to the first.
			if (index == items.size) {
				index = 0;
			}
			selected = (Entity) items.items[index];
		}
		return selected;
	}

	/** 选中上一项 */
	public Entity selectPrevious () {
		if (items != null) {
			if (items.size <= 0) return null;
			int index = items.indexOf(selected) - 1;
			// Stepping before the first item wraps to the last.
			if (index <= -1) {
				index = items.size - 1;
			}
			selected = (Entity) items.items[index];
		}
		return selected;
	}

	/**
	 * Only scenes 70, 73 and 79 build a follow-up screen. Command -1 removes this scene before any
	 * follow-up is pushed.
	 */
	public void handleCommand (int cmd) {
		GameApp game = GameApp.instance;
		SpriteGroup next = null;
		switch (sceneId) {
		case 70:
			next = buildNextScreen(cmd);
			break;
		case 73:
			next = buildHelpScreen(cmd);
			break;
		case 79:
			next = selectLanguage(cmd);
			break;
		default:
			break;
		}
		if (cmd == -1) {	// destroy after finishing
			game.removeScene(this);
		}
		if (next != null) {
			game.pushScene(next);
		}
	}

	/** 主菜单命令 */
	public final SpriteGroup buildNextScreen (int command) {
		PetsApp game = (PetsApp) GameApp.instance;
		SpriteGroup screen = null;
		switch (command) {
		case 1:
			if (game.isSleeping()) {
				game.showDialog(362);
			} else {
				game.onCommand(38, 362);
			}
			break;
		case 2:
			game.onCommand(0, 61);
			break;
		case 3:
			screen = new ChoiceScreen(76);
			break;
		case 4:
			screen = new MenuScreen(73);
			break;
		case 5:
			screen = new AlbumScreen(264, 11);	// text resource, title text id
			break;
		case 6:
			if (PetsApp.moreGamesMode == 2) {
				game.writeSave();
				game.showDialog(373);
			} else {
				game.loadMoreGamesConfig();
			}
			break;
		default:
			break;
		}
		return screen;
	}

	/** 帮助命令 */
	public final SpriteGroup buildHelpScreen (int command) {
		SpriteGroup screen = null;
		switch (command) {
		case 1:
			screen = new AlbumScreen(262, 123);	// text resource, title text id
			break;
		case 2:
			screen = new AlbumScreen(263, 10);	// text resource, title text id
			break;
		case 3:
			screen = new MenuScreen(72);
			break;
		default:
			break;
		}
		return screen;
	}

	/** 设置语言并关闭菜单 */
	public final SpriteGroup selectLanguage (int language) {
		int nSavedLanguage = -1;
		PetsApp game = (PetsApp) GameApp.instance;
		SpriteGroup next = null;
		// The saved language is read before setLanguage, so initGame runs only when no language had
		// been saved. This method always returns null.
		nSavedLanguage = game.getSavedLanguage();
		game.setLanguage(language);
		if (nSavedLanguage == 0) {	// nothing saved yet
			game.initGame();
		}
		GameApp.instance.removeScene(this);
		return next;
	}

	public void paintSprites (Graphics g) {
		super.paintSprites(g);
		if (sceneId == 73) {
			// Scene 73 draws the title image at pixel 67,20; anchor 0 is treated as top-left.
			g.drawImage(PetsApp.titleImage, 67, 20, 0);
		}
	}
}
