//////////////////////////////////////////////////////////////////////
/** Class ChoiceScreen represents a choice dialog.
 */
public final class ChoiceScreen extends MenuScreen {
    /** TextField array for on/off indicators. */
    private TextField[] onOffLabels = new TextField[2];


    //////////////////////////////////////////////////////////////////
    /** Creates a new ChoiceScreen.
     * @param id  Scene ID.
     */
    public ChoiceScreen(int id) {
        super(id);
    }

    //////////////////////////////////////////////////////////////////
    /** Runs the action of the selected item.
     */
    private final void runSelectedItem() {
        PetsApp app = (PetsApp)GameApp.instance;
        // selected.param holds the item number, 1 to 5. Item 3 has no action.
        switch (this.selected.param) {
        case 0x01:
            // 0-th item.
            if (app.hasFlag(1)) {
                this.onOffLabels[0].setTextId(17);
                app.clearFlag(1);
                // Switching flag 1 off pauses the music; switching it on plays a sound instead.
                app.pauseMusic();
            } else {
                this.onOffLabels[0].setTextId(16);
                app.setFlag(1);
                if (app.inTutorial) {
                    app.playHappySound();
                } else {
                    app.playRandomSound(0);
                }
            }
            break;
        case 0x02:
            // 1-th item.
            if (app.hasFlag(2)) {
                this.onOffLabels[1].setTextId(17);
                app.clearFlag(2);
            } else {
                this.onOffLabels[1].setTextId(16);
                app.setFlag(2);
                app.vibrate();
            }
            break;
        case 0x03:
            break;
        case 0x04:
            // Open the language menu.
            app.pushScene(new MenuScreen(79));
            break;
        case 0x05:
            // Close this screen.
            app.removeScene(this);
            break;
        default:
            break;
        }
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Updates the screen state.
     *  @param  elapsed    elapsed time.
     */
    public final void update(int elapsed) {
        super.update(elapsed);
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Handles the input event.
     */
    public final boolean handleEvent(Entity obj) {
        if (obj != null) {
            int tag = obj.tag;
            PetsApp app = (PetsApp)GameApp.instance;
            // The labels are bound only for scene 76. Tags 2001 and 2002 pick the label, and 100
            // picks the frame.
            if (this.sceneId == 76) {
                if (tag == 2001) {
                    this.onOffLabels[0] = (TextField)obj;
                    this.onOffLabels[0].setTextId(
                        17-((app.hasFlag(1))? 1:0));
                }
                if (tag == 2002) {
                    this.onOffLabels[1] = (TextField)obj;
                    this.onOffLabels[1].setTextId(
                        17-((app.hasFlag(2))? 1:0));
                    // The second option stays hidden unless the app is in full-screen mode.
                    if (!app.fullScreen) {
                        this.onOffLabels[1].visible = false;
                    }
                }
                if (obj.tag == 100) {
                    this.frame = (AnimSprite)obj;
                }
            }
        }
        return super.handleEvent(obj);
    }

    //////////////////////////////////////////////////////////////////
    /** callback: Handles the key event.
     */
    public final void handleInput() {
        GameApp app = GameApp.instance;
        int status = app.keyEdgeState;
        // All three key groups run the selected item's action. It runs before super.handleInput
        // sees the same key.
        if ((0x90020 & status) != 0) {
            this.runSelectedItem();
        } else if ((0x4010 & status) != 0) {
            this.runSelectedItem();
        } else if ((0x8040 & status) != 0) {
            this.runSelectedItem();
        }

        super.handleInput();
    }
}
