/**
 * Preview with two views. The idle view shows the pet sprite, owner name and pet text. The active
 * view shows the layered sprites, pet name and level text.
 */
public final class PetPreviewScreen extends LevelScene
{

    /**
     * Box registered by handleEvent under tag 602. Its centre anchors both the layered sprites and
     * the pet sprite, so it must be registered before load steps 60 and 80 run.
     */
    private GaugeBar	portraitBox;
    /**
     * Label registered under tag 603. It shows the owner name in the idle view and the pet name in
     * the active view.
     */
    private TextField	nameLabel;
    /**
     * Text field registered under tag 600. It holds the text from buildPetData in the idle view
     * and from buildLevelData in the active view.
     */
    private TextField	profileText;
    /**
     * Registered under tag 605. It is hidden in the idle view and shown in the active view, the
     * reverse of actionSprite; handleInput reads this visibility to tell which view is current.
     */
    private AnimSprite	idleSprite;
    /**
     * Registered under tag 606 and made visible at once, which matches the idle view.
     */
    private AnimSprite	actionSprite;
    /**
     * Created at load step 80 and shown only in the idle view.
     */
    private AnimSprite	petSprite;
    private AnimSprite[]	layers;
    /**
     * Progress of the base class loader. It is kept apart from the step passed to loadStep, which
     * stays at 0 while this value climbs to 100.
     */
    private int			progress;

    public PetPreviewScreen()
    {
        super(71);
        layers = new AnimSprite[4];
    }

    /**
     * Needs portraitBox (event 602) to be registered first. The sprites are added hidden, and
     * enterActiveState shows them. Only slots 0 and 1 are filled, so the loops over all four slots
     * check for null.
     */
    public final void layoutSprites()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        // Stat 0 picks the row in appearanceOptions tables 0 and 2, stats 1 and 3 pick the variant
        // rows in tables 1 and 3, and stat 2 is used directly as the front layer's sequence.
        int type = app.getStat(0);
        int costume = app.getStat(1);
        int gender = app.getStat(2);
        int cloth = app.getStat(3);
        // Shifting right by one halves the size, giving the box centre; for example left 20 and
        // width 40 give centreX 40.
        int centerX = portraitBox.left + (portraitBox.width >> 1);
        int centerY = portraitBox.top + (portraitBox.height >> 1);
        int baseZ = portraitBox.zOrder;
        AnimSprite backSprite = new AnimSprite();
        backSprite.variant = CodeTables.appearanceOptions[1][costume][0];
        backSprite.load(CodeTables.appearanceOptions[0][type][0]);

        backSprite.setZOrder(baseZ);
        // The back layer's sequence is the tier derived from the current happiness value.
        backSprite.setSequence(app.getHappinessTier(app.getHappiness()), 0, false);
        layers[0] = backSprite;
        AnimSprite frontSprite = new AnimSprite();
        frontSprite.variant = CodeTables.appearanceOptions[3][cloth][0];
        frontSprite.load(CodeTables.appearanceOptions[2][type][0]);
        // Adding 4096 to the box's z order keeps the front layer drawn above the back layer, which
        // sits at the box's own z order.
        frontSprite.setZOrder(baseZ + 4096);
        frontSprite.setSequence(gender, 0, false);

        layers[1] = frontSprite;

        for (int j = 0; j < 2; j++)
        {
            if (layers[j] != null)
            {
                layers[j].setPosition(centerX, centerY);
                addSprite(layers[j]);
                // Hidden right after adding, so the layers stay out of the idle view until
                // enterActiveState shows them.
                layers[j].visible = false;
            }
        }
    }

    public final void enterIdleState()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        // The two sprites swap only as a pair; if either is unregistered, neither is touched.
        if (actionSprite != null && idleSprite != null)
        {
            actionSprite.visible = true;
            idleSprite.visible = false;
        }
        for (int i = 0; i < 4; i++)
        {
            if (layers[i] != null)
            {
                layers[i].visible = false;
            }
        }
        if (petSprite != null)
        {
            petSprite.visible = true;
        }
        if (nameLabel != null)
        {
            nameLabel.setText(app.getOwnerName(), false);
        }
        if (profileText != null)
        {
            // The data text is rebuilt on each entry into the idle view, so it follows the current
            // owner name, active item and records.
            byte text[] = buildPetData();
            if (text != null)
            {
                profileText.setText(text, true);
            }
        }
    }

    public final void enterActiveState()
    {
        PetsApp app = (PetsApp)GameApp.instance;

        if (actionSprite != null && idleSprite != null)
        {
            actionSprite.visible = false;
            idleSprite.visible = true;
        }
        if (petSprite != null)
        {
            petSprite.visible = false;
        }
        for (int i = 0; i < 4; i++)
        {
            if (layers[i] != null)
            {
                layers[i].visible = true;
            }
        }
        if (nameLabel != null)
        {
            nameLabel.setText(app.getPetName(), false);
        }
        if (profileText != null)
        {
            byte text[] = buildLevelData();
            if (text != null)
            {
                profileText.setText(text, false);
            }
        }
    }

    /**
     * Fills a template with six arguments. Slot 0 is the owner name. Slot 1 is the active item's
     * text, set only when the item id is above 0, which also selects template 272 over 274. Slots
     * 2 to 5 hold one line each for records 0 to 3. A record whose low 16 bits are zero, or whose
     * high part is not 0 to 3, leaves its slot null. For record 0x0002000C the low bits 1100 give
     * bitIndex 3, and the high part 2 takes codeTiers[3][2] as is.
     */
    public final byte[] buildPetData()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        byte template[] = null;
        byte args[][] = new byte[6][];
        int itemID = app.getActiveItem();
        // Slots 1 to 5 start null so that unused arguments stay empty; slot 0 is set just below.
        for (int i = 1; i < 6; i++)
        {
            args[i] = null;
        }
        args[0] = app.getOwnerName();
        if (itemID > 0)
        {
            template = GameApp.getStringBytes(272);
            args[1] = GameApp.getStringBytes(itemID);
        }
        else
        {
            template = GameApp.getStringBytes(274);
        }
        byte lineTemplate[] = null;
        byte lineArgs[][] = new byte[1][];
        for (int i = 0; i < 4; i++)
        {
            int record = app.getRecordValue(i);
            int textId = 0;
            // index of the highest set bit in the low 16 bits
            int bitIndex = -1;
            for (int bits = record & 65535; bits != 0; bits >>= 1)
            {
                bitIndex++;
            }
            if (bitIndex < 0)
            {
                continue;
            }
            // The high 16 bits choose the form. Values 0 and 1 wrap the tier text in line template
            // 275 or 276, while 2 and 3 use the text from that column of codeTiers directly.
            switch ((record & ~65535) >> 16)
            {
                case 0:
                    lineTemplate = GameApp.getStringBytes(275);
                    textId = CodeTables.codeTiers[bitIndex][0];
                    lineArgs[0] = GameApp.getStringBytes(textId);
                    args[2 + i] = GameApp.formatString(lineTemplate, lineArgs, 1);
                    break;

                case 1:
                    lineTemplate = GameApp.getStringBytes(276);
                    textId = CodeTables.codeTiers[bitIndex][1];
                    lineArgs[0] = GameApp.getStringBytes(textId);
                    args[2 + i] = GameApp.formatString(lineTemplate, lineArgs, 1);
                    break;

                case 2:
                case 3:
                    textId = CodeTables.codeTiers[bitIndex][(record & ~65535) >> 16];
                    args[2 + i] = GameApp.getStringBytes(textId);
                    break;
            }
        }

        return GameApp.formatString(template, args, 6);
    }

    /**
     * Fills a three-argument template. Slot 0 is the current level's text, slot 1 the next level's
     * text and slot 2 the XP as digits. When the next level's text id is 0 or less, template 202
     * replaces 273 and slot 1 stays null. levelSpecs needs a row at levIdx + 1 for any level this
     * runs on.
     */
    public final byte[] buildLevelData()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        byte args[][] = new byte[3][];
        byte template[] = null;
        int levIdx = app.getLevelIndex();
        int textId;
        args[0] = null;
        args[1] = null;
        if ((textId = CodeTables.levelSpecs[levIdx][0]) > 0)
        {
            args[0] = GameApp.getStringBytes(textId);
        }
        textId = CodeTables.levelSpecs[levIdx + 1][0];
        if (textId > 0)
        {
            template = GameApp.getStringBytes(273);
            args[1] = GameApp.getStringBytes(textId);
        }
        else
        {
            template = GameApp.getStringBytes(202);
        }
        args[2] = GameApp.intToBytes(app.getXp());
        return GameApp.formatString(template, args, 3);
    }

    public final int update()
    {
        return super.update();
    }

    public final int dispose()
    {
        return super.dispose();
    }

    /**
     * Steps the screen's progress value. Ordinary values rise by 2 up to a cap of 100. Value 0
     * waits for the base loader, then goes to 50 if the pet is sleeping, otherwise to 96. From 50 it
     * climbs to 60, which lays out the sprites and jumps to 80. Value 80 builds the pet sprite and
     * moves to 96.
     */
    public final int loadStep(int step)
    {
        // next starts equal to step, so step 0 returns 0 until the base loader finishes. From 50
        // the default branch counts 52, 54 and so on up to 60. From 96 it gives 98, then 100,
        // where it stays.
        int next = step;
        PetsApp app = (PetsApp)GameApp.instance;
        switch (step)
        {
            default:
                next = step + 2;
                if (next > 100)
                {
                    next = 100;
                }
                break;
            case 60:
                layoutSprites();
                next = 80;
                break;

            case 0:
                // Each call at step 0 advances the base loader by one of its own steps.
                progress = super.loadStep(progress);
                if (progress >= 100)
                {
                    if (app.isSleeping())
                    {
                        next = 50;
                    }
                    else
                    {
                        next = 96;
                    }
                }
                break;

            case 80:
                petSprite = new AnimSprite();
                if (petSprite != null)
                {
                    // Flag 0 picks the midTokens group. Row 1 of that group names the resource to
                    // load, and flag 1, offset by 2, picks the variant row.
                    int column = app.getFlagValue(0);
                    int row = app.getFlagValue(1);
                    petSprite.imageFilter = 0;

                    petSprite.variant = CodeTables.midTokens[column][2 + row][0];
                    petSprite.load(CodeTables.midTokens[column][1][0]);
                    addSprite(petSprite);
                    // Needs portraitBox. The sprite is centred horizontally and placed half its
                    // height below portraitBox centre.
                    petSprite.setPosition(portraitBox.left + (portraitBox.width >> 1), portraitBox.top + (portraitBox.height >> 1) + (petSprite.height >> 1));
                }
                next = 96;
                break;
        }
        return next;
    }

    /**
     * Keeps typed references to child entities by tag. Each entity, including a null one, is still
     * passed to the base class afterwards.
     */
    public final boolean handleEvent(Entity entity)
    {
        if (entity != null)
        {
            switch (entity.tag)
            {
                default:
                    break;

                case 602:
                    portraitBox = (GaugeBar) entity;
                    break;

                case 600:
                    profileText = (TextField) entity;
                    break;

                case 603:
                    nameLabel = (TextField) entity;
                    // enterIdleState runs at once. The data text is filled here only if profileText
                    // (600) was registered earlier; otherwise it waits for the next view switch.
                    enterIdleState();
                    break;

                case 605:
                    idleSprite = (AnimSprite) entity;
                    break;

                case 606:
                    actionSprite = (AnimSprite) entity;
                    actionSprite.visible = true;
                    break;

                case 607:
                    ((GaugeBar) entity).style = 5;
                    break;
            }
        }
        return super.handleEvent(entity);
    }

    /**
     * Only one branch acts per call, checked in this order. The second mask enters the idle view
     * only while idleSprite is visible, that is, from the active view. The third enters the active
     * view only while actionSprite is visible, that is, from the idle view.
     */
    public final void handleInput()
    {
        GameApp app = GameApp.instance;
        int keyEdge = app.keyEdgeState;
        if ((keyEdge & 393216) != 0)
        {
            // Any key in mask 393216 closes the screen.
            app.removeScene(this);
        }
        else if ((keyEdge & 4100) != 0)
        {
            if (idleSprite.visible)
            {
                enterIdleState();
            }
        }
        else if ((keyEdge & 8448) != 0 && actionSprite.visible)
        {
            enterActiveState();
        }
    }
}
