/**
 * Preview with two views. The idle view shows the pet sprite, owner name and pet text. The active
 * view shows the layered sprites, pet name and item text.
 */
public final class PetPreviewScreen extends LevelScene
{

    private GaugeBar	body;
    private TextField	nameLabel;
    private TextField	dataTarget;
    private AnimSprite	idleSprite;
    private AnimSprite	actionSprite;
    private AnimSprite	petSprite;
    private AnimSprite[]	sprites2;
    private int			timer;

    public PetPreviewScreen()
    {
        super(71);
        sprites2 = new AnimSprite[4];
    }

    /**
     * Needs body (event 602) to be registered first. The sprites are added hidden, and
     * enterActiveState shows them. Only slots 0 and 1 are filled, so the loops over all four slots
     * check for null.
     */
    public final void layoutSprites()
    {
        PetsApp levelapp = (PetsApp)GameApp.instance;
        int m_iType = levelapp.getStat(0);
        int m_iPetCostume = levelapp.getStat(1);
        int m_iPetGender = levelapp.getStat(2);
        int m_iCloth = levelapp.getStat(3);
        int bodyX = body.left + (body.width >> 1);
        int bodyY = body.top + (body.height >> 1);
        int clothPosX = body.zOrder;
        AnimSprite temp = new AnimSprite();
        temp.variant = CodeTables.subtractPairs[1][m_iPetCostume][0];
        temp.load(CodeTables.subtractPairs[0][m_iType][0]);

        temp.setX(clothPosX);
        temp.setSequence(levelapp.getTierFromLevel(levelapp.getHappiness()), 0, false);
        sprites2[0] = temp;
        AnimSprite temp2 = new AnimSprite();
        temp2.variant = CodeTables.subtractPairs[3][m_iCloth][0];
        temp2.load(CodeTables.subtractPairs[2][m_iType][0]);
        temp2.setX(clothPosX + 4096);
        temp2.setSequence(m_iPetGender, 0, false);

        sprites2[1] = temp2;

        for (int j = 0; j < 2; j++)
        {
            if (sprites2[j] != null)
            {
                sprites2[j].setPosition(bodyX, bodyY);
                addSprite(sprites2[j]);
                sprites2[j].visible = false;
            }
        }
    }

    public final void enterIdleState()
    {
        PetsApp levelapp = (PetsApp)GameApp.instance;
        if (actionSprite != null && idleSprite != null)
        {
            actionSprite.visible = true;
            idleSprite.visible = false;
        }
        for (int i = 0; i < 4; i++)
        {
            if (sprites2[i] != null)
            {
                sprites2[i].visible = false;
            }
        }
        if (petSprite != null)
        {
            petSprite.visible = true;
        }
        if (nameLabel != null)
        {
            nameLabel.setText(levelapp.getOwnerName(), false);
        }
        if (dataTarget != null)
        {
            byte image1[] = buildPetData();
            if (image1 != null)
            {
                dataTarget.setText(image1, true);
            }
        }
    }

    public final void enterActiveState()
    {
        PetsApp temp1 = (PetsApp)GameApp.instance;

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
            if (sprites2[i] != null)
            {
                sprites2[i].visible = true;
            }
        }
        if (nameLabel != null)
        {
            nameLabel.setText(temp1.getPetName(), false);
        }
        if (dataTarget != null)
        {
            byte image1[] = buildItemData();
            if (image1 != null)
            {
                dataTarget.setText(image1, false);
            }
        }
    }

    public final byte[] buildPetData()
    {
        PetsApp temp1 = (PetsApp)GameApp.instance;
        byte str[] = null;
        // Slots: 0 holds the owner name, 1 the active item name (only when an item is active), and
        // 2–5 one entry per record.
        byte args[][] = new byte[6][];
        int itemID = temp1.getActiveItem();
        for (int i = 1; i < 6; i++)
        {
            args[i] = null;
        }
        args[0] = temp1.getOwnerName();
        if (itemID > 0)
        {
            str = GameApp.getResourceBytes(272);
            args[1] = GameApp.getResourceBytes(itemID);
        }
        else
        {
            str = GameApp.getResourceBytes(274);
        }
        Object image = null;
        byte args1[][] = new byte[1][];
        for (int i = 0; i < 4; i++)
        {
            int tempRecordValue = temp1.getRecordValue(i);
            int m_iTmpIndex = 0;
            // index of the highest set bit in the low 16 bits
            int bitIndex = -1;
            for (int bits = tempRecordValue & 65535; bits != 0; bits >>= 1)
            {
                bitIndex++;
            }
            if (bitIndex < 0)
            {
                continue;
            }
            // The high half picks the branch column. Values 0 and 1 wrap the text in a template, 2
            // and 3 use it directly, and any other value leaves the slot null.
            switch ((tempRecordValue & ~65535) >> 16)
            {
                case 0:
                    image = GameApp.getResourceBytes(275);
                    m_iTmpIndex = CodeTables.codeTiers[bitIndex][0];
                    args1[0] = GameApp.getResourceBytes(m_iTmpIndex);
                    args[2 + i] = GameApp.formatString((byte[]) image, args1, 1);
                    break;

                case 1:
                    image = GameApp.getResourceBytes(276);
                    m_iTmpIndex = CodeTables.codeTiers[bitIndex][1];
                    args1[0] = GameApp.getResourceBytes(m_iTmpIndex);
                    args[2 + i] = GameApp.formatString((byte[]) image, args1, 1);
                    break;

                case 2:
                case 3:
                    m_iTmpIndex = CodeTables.codeTiers[bitIndex][(tempRecordValue & ~65535) >> 16];
                    args[2 + i] = GameApp.getResourceBytes(m_iTmpIndex);
                    break;
            }
        }

        return GameApp.formatString(str, args, 6);
    }

    public final byte[] buildItemData()
    {
        PetsApp temp1 = (PetsApp)GameApp.instance;
        byte args[][] = new byte[3][];
        byte img[] = null;
        int levIdx = temp1.getLevelIndex();
        int textId;
        args[0] = null;
        args[1] = null;
        if ((textId = CodeTables.valueKeys[levIdx][0]) > 0)
        {
            args[0] = GameApp.getResourceBytes(textId);
        }
        // Reads the next level's row, so levIdx + 1 must be a valid index. A text id of 0 or less
        // selects the template without a next level.
        textId = CodeTables.valueKeys[levIdx + 1][0];
        if (textId > 0)
        {
            img = GameApp.getResourceBytes(273);
            args[1] = GameApp.getResourceBytes(textId);
        }
        else
        {
            img = GameApp.getResourceBytes(202);
        }
        // XP fills slot 2 in both templates.
        args[2] = GameApp.intToBytes(temp1.getXp());
        return GameApp.formatString(img, args, 3);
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
     * waits for the timer, then goes to 50 if the pet is sleeping, otherwise to 96. From 50 it
     * climbs to 60, which lays out the sprites and jumps to 80. Value 80 builds the pet sprite and
     * moves to 96.
     */
    public final int getSpeed(int i)
    {
        int j = i;
        PetsApp temp1 = (PetsApp)GameApp.instance;
        switch (i)
        {
            default:
                j = i + 2;
                if (j > 100)
                {
                    j = 100;
                }
                break;
            case 60:
                layoutSprites();
                j = 80;
                break;

            case 0:
                timer = super.getSpeed(timer);
                if (timer >= 100)
                {
                    if (temp1.isSleeping())
                    {
                        j = 50;
                    }
                    else
                    {
                        j = 96;
                    }
                }
                break;

            case 80:
                petSprite = new AnimSprite();
                if (petSprite != null)
                {
                    int m_iCostume = temp1.getFlagValue(0);
                    int tempType = temp1.getFlagValue(1);
                    petSprite.flags = 0;

                    petSprite.variant = CodeTables.midTokens[m_iCostume][2 + tempType][0];
                    petSprite.load(CodeTables.midTokens[m_iCostume][1][0]);
                    addSprite(petSprite);
                    // Needs body. The sprite is centred horizontally and placed half its height
                    // below body centre.
                    petSprite.setPosition(body.left + (body.width >> 1), body.top + (body.height >> 1) + (petSprite.height >> 1));
                }
                j = 96;
                break;
        }
        return j;
    }

    public final boolean handleEvent(Entity entity)
    {
        boolean flag = false;
        if (entity != null)
        {
            switch (entity.health)
            {
                default:
                    break;

                case 602:
                    body = (GaugeBar) entity;
                    break;

                case 600:
                    dataTarget = (TextField) entity;
                    break;

                case 603:
                    nameLabel = (TextField) entity;
                    // enterIdleState runs at once. The data text is filled here only if dataTarget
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
        flag = super.handleEvent(entity);
        return flag;
    }

    public final void handleInput()
    {
        PetsApp temp1 = (PetsApp) GameApp.instance;
        int m_iKeyEdge = temp1.keyEdgeState;
        // Mask 393216 closes the screen.
        if ((m_iKeyEdge & 393216) != 0)
        {
            temp1.removeScene(this);
        }
        else if ((m_iKeyEdge & 4100) != 0)
        {
            // Switches to idle only from the active view. idleSprite and actionSprite must be
            // registered before input arrives, since they are read without null checks.
            if (idleSprite.visible)
            {
                enterIdleState();
            }
        }
        else if ((m_iKeyEdge & 8448) != 0 && actionSprite.visible)
        {
            enterActiveState();
        }
    }
}
