/*
 * Menu screen that captures its layout widgets by tag as they pass through handleEvent and changes
 * what it shows by the app's isSleeping state. loadStep runs a staged load in which step 0 repeats
 * until the superclass reports 100, and the fixed steps 29 and 59 add the portrait and token
 * sprites only while sleeping. Each update shows or hides the name labels by that state, and
 * paintSprites draws the title image on top only while not sleeping.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleMenuScreen
        extends MenuScreen {
    /**
     * Set from event tag 200; addPortraitSprites centres both sprites on its box.
     */
    private GaugeBar anchor;
    private GaugeBar tokenAnchor;
    private TextField ownerNameLabel;
    private TextField captionLabel;
    private TextField petNameLabel;
    /**
     * Progress of the superclass load, fed back into each loadStep(0) call.
     */
    private int progress;

    public TitleMenuScreen() {
        super(70);
    }

    /**
     * Names are refreshed only when enabling. petNameLabel gets its text but its visibility is
     * left unchanged.
     */
    private final void setPanelsEnabled(boolean enabled) {
        PetsApp app = (PetsApp) GameApp.instance;
        if (enabled) {
            if (this.ownerNameLabel != null) {
                this.ownerNameLabel.setText(app.getOwnerName(), false);
            }
            if (this.petNameLabel != null) {
                this.petNameLabel.setText(app.getPetName(), false);
            }
        }
        // Labels are null until their events arrive, hence the checks.
        if (this.ownerNameLabel != null) {
            this.ownerNameLabel.visible = enabled;
        }
        if (this.captionLabel != null) {
            this.captionLabel.visible = enabled;
        }
    }

    /**
     * Needs anchor, captured from event id 200 in handleEvent(). Both sprites start at the
     * anchor's centre, and the second one gets a zOrder 4096 above the first.
     */
    private final void addPortraitSprites() {
        PetsApp app = (PetsApp) GameApp.instance;
        AnimSprite[] portraitSprites = new AnimSprite[4];
        // Rows 0 and 2 of appearanceOptions pick each sprite by type, rows 1 and 3 pick its
        // variant by costume and cloth.
        int type = app.getStat(0);
        int costume = app.getStat(1);
        int gender = app.getStat(2);
        int cloth = app.getStat(3);
        int centerX = this.anchor.left + (this.anchor.width >> 1);
        int centerY = this.anchor.top + (this.anchor.height >> 1);
        int baseZ = this.anchor.zOrder;
        AnimSprite sprite = new AnimSprite();
        sprite.variant = CodeTables.appearanceOptions[1][costume][0];
        sprite.load(CodeTables.appearanceOptions[0][type][0]);
        sprite.setZOrder(baseZ);
        sprite.setSequence(2, 0, false);
        portraitSprites[0] = sprite;
        sprite = new AnimSprite();
        sprite.variant = CodeTables.appearanceOptions[3][cloth][0];
        sprite.load(CodeTables.appearanceOptions[2][type][0]);
        sprite.setZOrder(baseZ + 4096);
        // The gender stat selects the second sprite's sequence, while the first always plays
        // sequence 2.
        sprite.setSequence(gender, 0, false);
        portraitSprites[1] = sprite;
        for (int k = 0; k < 2; ++k) {
            if (portraitSprites[k] == null) continue;
            portraitSprites[k].setPosition(centerX, centerY);
            this.addSprite(portraitSprites[k]);
        }
    }

    /**
     * Widgets are captured by their id in tag. Every event is still passed to the superclass.
     */
    public final boolean handleEvent(Entity event) {
        PetsApp app = (PetsApp) GameApp.instance;
        switch (event.tag) {
            case 200: {
                this.anchor = (GaugeBar) event;
                break;
            }
            case 201: {
                this.tokenAnchor = (GaugeBar) event;
                break;
            }
            case 202: {
                ((GaugeBar) event).style = 8;
                // Widget 202 is shown only while sleeping and widget 400 only while not, so the
                // two swap with that state.
                event.visible = app.isSleeping();
                break;
            }
            case 300: {
                this.ownerNameLabel = (TextField) event;
                break;
            }
            case 301: {
                this.captionLabel = (TextField) event;
                break;
            }
            case 302: {
                this.petNameLabel = (TextField) event;
                break;
            }
            case 400: {
                event.visible = !app.isSleeping();
            }
        }
        return super.handleEvent(event);
    }

    /**
     * Returns the next step: after step 0 yields 9, other steps add 5 up to 100, so the walk is 9,
     * 14 up to 29, jumping to 39, then up to 59, jumping to 69, then up to 99, and 104 is capped
     * to 100, which stays at 100.
     */
    public final int loadStep(int step) {
        PetsApp app = (PetsApp) GameApp.instance;
        int result = step;
        switch (step) {
            case 0: {
                // The step stays 0 until the superclass progress reaches 100.
                this.progress = super.loadStep(this.progress);
                if (this.progress < 100) break;
                result = 9;
                break;
            }
            case 29: {
                if (app.isSleeping()) {
                    this.addPortraitSprites();
                }
                result = 39;
                break;
            }
            case 59: {
                if (app.isSleeping()) {
                    AnimSprite sprite = new AnimSprite();
                    // The first flag picks the midTokens entry; its slot 1 gives the sprite to
                    // load and slot 2 plus the second flag gives its variant.
                    int column = app.getFlagValue(0);
                    int row = app.getFlagValue(1);
                    sprite.imageFilter = 0;
                    sprite.variant = CodeTables.midTokens[column][2 + row][0];
                    sprite.load(CodeTables.midTokens[column][1][0]);
                    this.addSprite(sprite);
                    sprite.setSequence(1, 0, false);
                    // Needs tokenAnchor, captured from event id 201. The sprite is placed at its
                    // bottom centre.
                    sprite.setPosition(this.tokenAnchor.posX + (this.tokenAnchor.width >> 1), this.tokenAnchor.posY + this.tokenAnchor.height);
                }
                result = 69;
                break;
            }
            default: {
                result += 5;
                if (result <= 100) break;
                result = 100;
            }
        }
        return result;
    }

    public final int update() {
        // Runs on each update, so label visibility follows the sleeping state as it changes.
        this.setPanelsEnabled(((PetsApp) GameApp.instance).isSleeping());
        return super.update();
    }

    public final void paintLoading(Graphics g, int loadProgress) {
        ((PetsApp) GameApp.instance).drawScene(g, loadProgress, Short.MAX_VALUE);
    }

    public final void paintSprites(Graphics g) {
        super.paintSprites(g);
        if (!((PetsApp) GameApp.instance).isSleeping()) {
            // Drawn after the sprites, at the fixed point (67, 20) with anchor 0.
            g.drawImage(PetsApp.titleImage, 67, 20, 0);
        }
    }
}
