/**
 * Two-level shop: tab 0 lists categories, and tab 1 lists entries of the chosen category. state is
 * 0 for browsing, 1 for a message, 2 for quantity entry and 3 for yes/no. dialogBox is shared by
 * states 1–3.
 */
public final class ShopScreen extends MenuScreen
{

    /**
     * Registered under tag 3000. It shows the current XP prefixed by byte 126 and a space, and is
     * visible only in tab 1.
     */
    private TextField	xpLabel;
    /**
     * Arrows from tags 2102 and 2103. rebuildList shows them only when more than one row is
     * listed.
     */
    private Entity		prevArrow;
    private Entity		nextArrow;
    /**
     * Visible only in tab 1, like messageLabel and xpLabel.
     */
    private Entity		listBackground;
    /**
     * Registered under tag 2501. In tab 1 it shows template 113 filled with the current row's
     * price and name, or text 167 when the list is empty.
     */
    private TextField	messageLabel;
    /**
     * Registered under tag 4000. setMessageMode, setQuantityMode and setConfirmMode each set its
     * visibility, so whichever ran last decides whether it shows.
     */
    private Entity		dialogBox;
    private TextField	dialogText;
    private TextField	okButton;
    private Entity		countBox;
    private Entity		plusButton;
    private Entity		minusButton;
    private Entity		maxButton;
    private TextField	countLabel;
    /**
     * Registered under tag 4106, which also sets its value to 3264000.
     */
    private GaugeBar	quantityHighlight;
    private TextField	xpHeldLabel;
    private TextField	costValue;
    private TextField	moneyLeftLabel;
    private Entity		confirmHint;
    private Entity		cancelHint;
    private Entity		yesNoBox;
    private TextField	yesLabel;
    private TextField	noLabel;
    /**
     * Slot widgets, six of each, indexed by tag minus the group's base tag.
     */
    private AnimSprite[]	itemIcons;
    private GaugeBar[]	itemBoxes;
    private TextField[]	itemNames;
    private TextField[]	itemPrices;
    /**
     * One more than the highest slot index registered in any slot group; registering tag 1003
     * makes it at least 4. It serves as the page height when scrolling.
     */
    private int			visibleCount;
    /**
     * Listed rows, at most 23. Column 0 is the name text id, column 1 the icon sequence or -1 for
     * none, and column 2 the category value in tab 0 or the entryRules index in tab 1.
     */
    private int[][]		m_iItems;
    private int			itemCount;
    private int			tab;
    /**
     * Per tab, the cursor position within the shown page. The listed row under the cursor is
     * pageIndex plus this value.
     */
    private int[]		m_iCurItem;
    /**
     * Per tab, the first listed row shown in slot 0. It moves one row at a time, not a whole page.
     */
    private int[]		pageIndex;
    /**
     * Only slot 1 is used. It holds the category chosen in tab 0, which is matched against column
     * 1 of entryRules.
     */
    private int[]		categoryFilter;
    /**
     * Set from the result of useEquipment after a purchase. Once true, rebuildList drops every
     * flag-type entry that has an equipment code, and purchases stop calling useEquipment.
     */
    private boolean		unlockedAll;
    private int			state;
    private int			selectedItem;
    /**
     * Price per unit, taken from column 2 of the chosen entryRules row.
     */
    private int			unitPrice;
    /**
     * Highest quantity allowed: 1 for flag-type entries, otherwise XP divided by unitPrice.
     */
    private int			maxQuantity;
    private int			quantity;
    /**
     * XP captured when quantity entry starts; remaining is measured against this snapshot.
     */
    private int			money;
    private int			totalCost;
    private int			remaining;
    /**
     * True while yes is highlighted in the confirm dialog.
     */
    private boolean		confirmYes;

    public ShopScreen(int id)
    {
        super(id);
        itemIcons	= new AnimSprite[6];
        itemBoxes	= new GaugeBar[6];
        itemNames	= new TextField[6];
        itemPrices	= new TextField[6];
        m_iItems	= new int[23][3];

        m_iCurItem	= new int[2];
        pageIndex	= new int[2];
        categoryFilter	= new int[2];
    }

    /**
     * Rows past the 23rd are dropped silently. The parameter order differs from the column order:
     * name goes to column 0 and icon to column 1.
     */
    private final void addItem(int icon, int name, int entryIdx)
    {
        if (itemCount >= 23)
        {
            return;
        }
        m_iItems[itemCount][0] = name;
        m_iItems[itemCount][1] = icon;
        m_iItems[itemCount][2] = entryIdx;
        itemCount++;
    }

    private final void rebuildList()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        itemCount = 0;
        if (tab == 0)
        {
            // Tab 0 lists at most four groups and stops at the first group whose icon is negative.
            // The group's column 1 serves as both the name and the category value.
            for (int i = 0; i < 4; i++)
            {
                if (CodeTables.itemGroups[i][0] < 0)
                {
                    break;
                }
                addItem(CodeTables.itemGroups[i][0], CodeTables.itemGroups[i][1], CodeTables.itemGroups[i][1]);
            }
            if (listBackground != null)
            {
                listBackground.visible = false;
            }
            if (messageLabel != null)
            {
                messageLabel.visible = false;
            }
            if (xpLabel != null)
            {
                xpLabel.visible = false;
            }
        }
        else
        {
            // An entry is listed when its category matches and its price column is non-zero.
            // Flag-type entries (column 4 non-zero) are hidden once that flag is owned. They are
            // also hidden when they carry an equipment code and either unlockedAll is set or that
            // code is not yet contained. Other entries get icon 8 when at least one of the item in
            // column 5 is held; flag-type entries never get an icon.
            for (int i = 0; i < 23; i++)
            {
                if (CodeTables.entryRules[i][1] != categoryFilter[tab])
                {
                    continue;
                }
                if (CodeTables.entryRules[i][2] == 0)
                {
                    continue;
                }
                int icon = -1;
                if (CodeTables.entryRules[i][4] != 0)
                {
                    if (app.hasItemFlag(CodeTables.entryRules[i][4]))
                    {
                        continue;
                    }
                    int equipCode;
                    if ((equipCode = CodeTables.entryRules[i][7]) != 0 &&
                            (unlockedAll || !app.containsEquipped(equipCode)))
                    {
                        continue;
                    }
                }
                else if (app.getItemCount(CodeTables.entryRules[i][5]) > 0)
                {
                    icon = 8;
                }
                addItem(icon, CodeTables.entryRules[i][0], i);
            }

            if (listBackground != null)
            {
                listBackground.visible = true;
            }
            if (messageLabel != null)
            {
                messageLabel.visible = true;
            }
            if (xpLabel != null)
            {
                xpLabel.visible = true;
            }
        }
        // A list that shrank keeps its page and cursor on rows that are still listed.
        int lastPage = Math.max(0, itemCount - visibleCount);
        if (pageIndex[tab] > lastPage)
        {
            pageIndex[tab] = lastPage;
        }
        // Example: with 5 rows and 6 slots, lastPage is 0, and a cursor left on slot 5 moves to
        // slot 4. An empty list ends at page 0 and cursor 0.
        if (pageIndex[tab] + m_iCurItem[tab] >= itemCount)
        {
            m_iCurItem[tab] = Math.max(0, itemCount - pageIndex[tab] - 1);
        }
        refreshSlots();
        selected = null;
        // The base menu's item at the cursor slot becomes selected, and refreshSelection then
        // moves the frame and message to it.
        if (items != null && m_iCurItem[tab] >= 0)
        {
            selected = (Entity) items.items[m_iCurItem[tab]];
        }
        refreshSelection();
        if (prevArrow != null)
        {
            prevArrow.visible = itemCount > 1;
        }
        if (nextArrow != null)
        {
            nextArrow.visible = itemCount > 1;
        }
    }

    /**
     * Slot i shows listed row pageIndex + i, and slots past the end are hidden. Icons show only
     * for rows with a non-negative icon, and prices only in tab 1.
     */
    private final void refreshSlots()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        int xp = app.getXp();
        for (int i = 0; i < visibleCount; i++)
        {
            if (itemIcons[i] != null)
            {
                if (pageIndex[tab] + i < itemCount && m_iItems[pageIndex[tab] + i][1] >= 0)
                {
                    itemIcons[i].setSequence(m_iItems[pageIndex[tab] + i][1], 0, false);
                    itemIcons[i].visible = true;
                }
                else
                {
                    itemIcons[i].visible = false;
                }
            }
            if (itemNames[i] != null)
            {
                if (pageIndex[tab] + i < itemCount)
                {
                    itemNames[i].setTextId(m_iItems[pageIndex[tab] + i][0]);
                    itemNames[i].visible = true;
                }
                else
                {
                    itemNames[i].visible = false;
                }
            }
            if (itemBoxes[i] != null)
            {
                if (pageIndex[tab] + i < itemCount)
                {
                    itemBoxes[i].visible = true;
                }
                else
                {
                    itemBoxes[i].visible = false;
                }
            }
            if (itemPrices[i] != null)
            {
                if (tab == 1 && pageIndex[tab] + i < itemCount)
                {
                    int idx = m_iItems[pageIndex[tab] + i][2];
                    // The price is shown as an absolute value. Inserting byte 32 and then byte 126
                    // at position 0 leaves byte 126, a space, then the number.
                    itemPrices[i].setNumberFormatted(GameApp.abs(CodeTables.entryRules[idx][2]),true);
                    itemPrices[i].insertChar(0, (byte)32);
                    itemPrices[i].insertChar(0, (byte)126);
                    itemPrices[i].visible = true;
                }
                else
                {
                    itemPrices[i].visible = false;
                }
            }
        }
        if (xpLabel != null)
        {
            xpLabel.setNumberFormatted(xp, true);
            xpLabel.insertChar(0, (byte)32);
            xpLabel.insertChar(0, (byte)126);
        }
    }

    private final void onSelect()
    {
        PetsApp app = (PetsApp) GameApp.instance;
        // The listed row under the cursor, counted from the top of the whole list.
        int row = m_iCurItem[tab] + pageIndex[tab];
        if (tab == 0)
        {
            // Entering tab 1 always starts at its first row, using the chosen row's category value
            // as the filter.
            tab++;
            m_iCurItem[tab] = 0;
            pageIndex[tab] = 0;
            categoryFilter[tab] = m_iItems[row][2];
            rebuildList();
        }
        else if (items != null && row < itemCount)
        {
            selectedItem = m_iItems[row][2];
            // Checks run in order: an owned flag gives text 93, a price of 0 or less gives 186,
            // and XP below the price gives 94. rebuildList already drops price 0, so 186 is
            // reached by negative prices, which the list shows by absolute value.
            if (CodeTables.entryRules[selectedItem][4] != 0 && app.hasItemFlag(CodeTables.entryRules[selectedItem][4]))
            {
                showMessageById(93);
            }
            else
            {
                unitPrice = CodeTables.entryRules[selectedItem][2];
                if (unitPrice <= 0)
                {
                    showMessageById(186);
                }
                else if (app.getXp() < unitPrice)
                {
                    showMessageById(94);
                }
                else
                {
                    maxQuantity = 1;
                    if (CodeTables.entryRules[selectedItem][4] == 0)
                    {
                        // Example: 250 XP at price 60 allows 4 units.
                        maxQuantity = app.getXp() / unitPrice;
                    }
                    quantity = 1;
                    // Flag-type entries skip quantity entry and go straight to yes/no with
                    // quantity 1.
                    if (CodeTables.entryRules[selectedItem][4] != 0)
                    {
                        enterConfirm();
                    }
                    else
                    {
                        beginQuantity();
                    }
                }
            }
        }
    }

    private final void setMessageMode(boolean flag)
    {
        // Shows or hides the message widgets and sets state to 1, or back to 0.
        if (flag)
        {
            state = 1;
        }
        else
        {
            state = 0;
        }
        if (dialogText != null)
        {
            dialogText.visible = flag;
        }
        if (okButton != null)
        {
            okButton.visible = flag;
        }
        if (dialogBox != null)
        {
            dialogBox.visible = flag;
        }
    }

    private final void showMessage(byte msg[])
    {
        // A null message leaves the state and widgets unchanged.
        if (msg != null)
        {
            setMessageMode(true);
            if (dialogText != null)
            {
                dialogText.setText(msg, true);
            }
        }
    }

    private final void showMessageById(int textId)
    {
        showMessage(GameApp.getStringBytes(textId));
    }

    private final void setQuantityMode(boolean flag)
    {
        if (flag)
        {
            state = 2;
        }
        else
        {
            state = 0;
        }
        if (countBox != null)
        {
            countBox.visible = flag;
        }
        if (plusButton != null)
        {
            plusButton.visible = flag;
        }
        if (minusButton != null)
        {
            minusButton.visible = flag;
        }
        if (dialogBox != null)
        {
            dialogBox.visible = flag;
        }
        if (maxButton != null)
        {
            maxButton.visible = flag;
        }
        if (countLabel != null)
        {
            countLabel.visible = flag;
        }
        if (quantityHighlight != null)
        {
            quantityHighlight.visible = flag;
        }
        if (xpHeldLabel != null)
        {
            xpHeldLabel.visible = flag;
        }
        if (costValue != null)
        {
            costValue.visible = flag;
        }
        if (moneyLeftLabel != null)
        {
            moneyLeftLabel.visible = flag;
        }
        if (confirmHint != null)
        {
            confirmHint.visible = flag;
        }
        if (cancelHint != null)
        {
            cancelHint.visible = flag;
        }
    }

    private final void beginQuantity()
    {
        // XP is captured into money before the labels are filled, so the held, cost and remaining
        // figures all use one value.
        money = ((PetsApp)GameApp.instance).getXp();
        setQuantityMode(true);
        if (xpHeldLabel != null)
        {
            xpHeldLabel.setNumberFormatted(money, true);
        }
        updateQuantity();
    }

    private final void updateQuantity()
    {
        if (countLabel != null)
        {
            countLabel.setNumberFormatted(quantity, false);
        }
        // Example: quantity 3 at price 60 with 250 held gives a cost of 180 and 70 remaining. Plus
        // hides at maxQuantity and minus hides at 1, the same limits handleInput keeps.
        totalCost = quantity * unitPrice;
        remaining = money - totalCost;
        if (costValue != null)
        {
            costValue.setNumberFormatted(totalCost, true);
        }
        if (moneyLeftLabel != null)
        {
            moneyLeftLabel.setNumberFormatted(remaining, true);
        }
        if (plusButton != null)
        {
            plusButton.visible = quantity < maxQuantity;
        }
        if (minusButton != null)
        {
            minusButton.visible = quantity > 1;
        }
    }

    private final void setConfirmMode(boolean flag)
    {
        if (flag)
        {
            state = 3;
        }
        else
        {
            state = 0;
        }
        if (yesNoBox != null)
        {
            yesNoBox.visible = flag;
        }
        if (yesLabel != null)
        {
            yesLabel.visible = flag;
        }
        if (noLabel != null)
        {
            noLabel.visible = flag;
        }
        if (dialogBox != null)
        {
            dialogBox.visible = flag;
        }
    }

    private final void enterConfirm()
    {
        setConfirmMode(true);
        // Yes is highlighted first each time the dialog opens.
        confirmYes = true;
        updateYesNo();
    }

    private final void updateYesNo()
    {
        if (yesLabel != null)
        {
            // The highlighted choice gets the backdrop and the other choice loses it.
            yesLabel.hasBackdrop = confirmYes;
        }
        if (noLabel != null)
        {
            noLabel.hasBackdrop = !confirmYes;
        }
    }

    /**
     * Moves the cursor down one row and returns the menu item now under it, or null when there are
     * no slots or no rows. Past the bottom slot the page scrolls by one row and the cursor stays
     * on the bottom slot; on the last page it wraps to page 0, slot 0. With 8 rows and 6 slots,
     * page 0 slot 5 goes to page 1 slot 5, then page 2 slot 5, then page 0 slot 0. With fewer rows
     * than slots, moving past the last row wraps to slot 0.
     */
    @Override
    public final Entity selectNext()
    {
        selected = null;
        if (visibleCount <= 0)
        {
            return selected;
        }
        if (itemCount <= 0)
        {
            return selected;
        }
        int sel = m_iCurItem[tab] + 1;
        if (sel >= visibleCount)
        {
            if (pageIndex[tab] < itemCount - visibleCount)
            {
                pageIndex[tab]++;
                sel = m_iCurItem[tab];
            }
            else
            {
                pageIndex[tab] = 0;
                sel = 0;
            }
            refreshSlots();
        }
        else if (sel >= itemCount)
        {
            sel = 0;
        }
        m_iCurItem[tab] = sel;
        if (items != null && m_iCurItem[tab] >= 0)
        {
            selected = (Entity) items.items[m_iCurItem[tab]];
        }
        return selected;
    }

    /**
     * Mirrors selectNext. From slot 0 it scrolls up one row when the page is not the first. On the
     * first page with more rows than slots it jumps to the last page and bottom slot; with 8 rows
     * and 6 slots that is page 2, slot 5. Otherwise it goes to the last row.
     */
    @Override
    public final Entity selectPrevious()
    {
        selected = null;
        if (visibleCount <= 0)
        {
            return selected;
        }
        if (itemCount <= 0)
        {
            return selected;
        }
        int sel = m_iCurItem[tab] - 1;
        if (sel < 0)
        {
            if (pageIndex[tab] > 0)
            {
                pageIndex[tab]--;
                sel = m_iCurItem[tab];
                refreshSlots();
            }
            else if (itemCount > visibleCount)
            {
                pageIndex[tab] = itemCount - visibleCount;
                sel = visibleCount - 1;
                refreshSlots();
            }
            else
            {
                sel = itemCount - 1;
            }
        }
        m_iCurItem[tab] = sel;
        if (items != null && m_iCurItem[tab] >= 0)
        {
            selected = (Entity) items.items[m_iCurItem[tab]];
        }
        return selected;
    }

    @Override
    public final void refreshSelection()
    {
        super.refreshSelection();
        Entity firstItem = (Entity) items.items[0];
        Entity secondItem = (Entity) items.items[1];
        if (firstItem != null)
        {
            int x = firstItem.posX;
            // The frame steps down from the first menu item by the gap between items 0 and 1 times
            // the cursor; with items at y 40 and 60 and cursor 3, it lands at y 100.
            int y = firstItem.posY + (secondItem.posY - firstItem.posY) * m_iCurItem[tab];
            if (frame != null)
            {
                frame.setPosition(x, y);
            }
        }
        if (itemCount > 0)
        {
            if (messageLabel != null && tab == 1)
            {
                int row = m_iCurItem[tab] + pageIndex[tab];
                byte msg[] = GameApp.getStringBytes(113);
                byte args[][] = new byte[2][];
                // The message uses the absolute price, as the slot prices do.
                args[0] = GameApp.intToBytes(GameApp.abs(CodeTables.entryRules[m_iItems[row][2]][2]));
                args[1] = GameApp.getStringBytes(m_iItems[row][0]);
                msg = GameApp.formatString(msg, args, 2);
                messageLabel.setText(msg, true);
            }
        }
        else if (messageLabel != null)
        {
            messageLabel.setTextId(167);
        }
    }

    public final void onReset()
    {
        // Redraws the slot contents from the current list without rebuilding it.
        refreshSlots();
    }

    public final int update()
    {
        // The list is rebuilt on every update before the base update, so it follows changes to XP,
        // flags and held items.
        rebuildList();
        return super.update();
    }

    @Override
    public final boolean handleEvent(Entity entity)
    {
        // The entity must be non-null, because its tag is read first. Every entity is still passed
        // on to the base class.
        int id = entity.tag;
        if (id == 3000)
        {
            xpLabel = (TextField)entity;
        }
        else if (id == 2102)
        {
            prevArrow = entity;
        }
        else if (id == 2103)
        {
            nextArrow = entity;
        }
        else if (id == 2500)
        {
            listBackground = entity;
        }
        else if (id == 2501)
        {
            messageLabel = (TextField) entity;
        }
        else if (id == 4000)
        {
            dialogBox = entity;
        }
        else if (id == 4001)
        {
            dialogText = (TextField) entity;
        }
        else if (id == 4002)
        {
            okButton = (TextField) entity;
            okButton.showEdgeMarks = true;
            okButton.hasBackdrop = true;
        }
        else if (id == 4101)
        {
            countBox = entity;
        }
        else if (id == 4102)
        {
            plusButton = entity;
        }
        else if (id == 4103)
        {
            minusButton = entity;
        }
        else if (id == 4104)
        {
            maxButton = entity;
        }
        else if (id == 4105)
        {
            countLabel = (TextField) entity;
        }
        else if (id == 4106)
        {
            quantityHighlight = (GaugeBar) entity;
            quantityHighlight.value = 3264000;
        }
        else if (id == 4107)
        {
            xpHeldLabel = (TextField) entity;
        }
        else if (id == 4108)
        {
            costValue = (TextField) entity;
        }
        else if (id == 4109)
        {
            moneyLeftLabel = (TextField) entity;
        }
        else if (id == 4110)
        {
            confirmHint = entity;
        }
        else if (id == 4111)
        {
            cancelHint = entity;
        }
        else if (id == 4201)
        {
            yesNoBox = entity;
        }
        else if (id == 4202)
        {
            yesLabel = (TextField) entity;
            yesLabel.showEdgeMarks = true;
        }
        else if (id == 4203)
        {
            noLabel = (TextField) entity;
            noLabel.showEdgeMarks = true;
        }
        else if (1000 <= id && id < 1006)
        {
            id -= 1000;
            itemIcons[id] = (AnimSprite) entity;
            // Each slot group widens visibleCount to cover its highest registered index.
            if (++id > visibleCount)
            {
                visibleCount = id;
            }
        }
        else if (1100 <= id && id < 1106)
        {
            id -= 1100;
            ((GaugeBar) entity).style = 6;
            ((GaugeBar) entity).value = 5463451;
            // Item boxes also get style 6 and value 5463451 when they are registered.
            itemBoxes[id] = (GaugeBar) entity;
            if (++id > visibleCount)
            {
                visibleCount = id;
            }
        }
        else if (1500 <= id && id < 1506)
        {
            id -= 1500;
            itemNames[id] = (TextField) entity;
            if (++id > visibleCount)
            {
                visibleCount = id;
            }
        }
        else if (2000 <= id && id < 2006)
        {
            id -= 2000;
            itemPrices[id] = (TextField) entity;
            if (++id > visibleCount)
            {
                visibleCount = id;
            }
        }
        else if (id == 5000 || id == 5001 || id == 5002)
        {
            ((GaugeBar) entity).style = 5;
        }
        // Tags 5000 to 5002 only get style 5 and are not kept.
        return super.handleEvent(entity);
    }

    @Override
    public final void handleInput()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        int keyEdge = app.keyEdgeState;
        // Each dialog state handles the key and returns, so the list never reacts while a dialog
        // is open. Mask 589856 confirms in states 2 and 3 and selects while browsing, and only one
        // of these acts per call.
        switch (state)
        {
            case 0:
                break;

            case 1:
                // Any key in mask 983072 closes the message.
                if ((keyEdge & 983072) != 0)
                {
                    setMessageMode(false);
                }
                return;

            case 2:
                if ((keyEdge & 4100) != 0)
                {
                    if (quantity < maxQuantity)
                    {
                        quantity++;
                        updateQuantity();
                    }
                }
                else if ((keyEdge & 8448) != 0)
                {
                    if (quantity > 1)
                    {
                        quantity--;
                        updateQuantity();
                    }
                }
                else if ((keyEdge & 589856) != 0)
                {
                    // Quantity mode is closed first because that resets state and hides the shared
                    // dialogBox; enterConfirm then sets state 3 and shows the box again. In the
                    // reverse order the dialog would end hidden with state 0.
                    setQuantityMode(false);
                    enterConfirm();
                }
                else if ((keyEdge & 393216) != 0)
                {
                    setQuantityMode(false);
                }
                return;

            case 3:
                if ((keyEdge & 49232) != 0)
                {
                    confirmYes = !confirmYes;
                    updateYesNo();
                }
                else if ((keyEdge & 589856) != 0)
                {
                    if (confirmYes)
                    {
                        // Applies the entry once per unit, leaving quantity at 0.
                        while (quantity > 0)
                        {
                            app.useItem(selectedItem);
                            quantity--;
                        }
                        // Entries with a code in column 7 apply it after the purchase. The result
                        // may set unlockedAll, after which codes are no longer applied.
                        if (!unlockedAll)
                        {
                            int equipCode;
                            if ((equipCode = CodeTables.entryRules[selectedItem][7]) != 0)
                            {
                                unlockedAll = app.useEquipment(equipCode);
                            }
                        }
                        // Rebuilt so that owned flags and new counts show at once.
                        rebuildList();
                    }
                    // Closes the dialog whether yes or no was chosen.
                    setConfirmMode(false);
                }
                else if ((keyEdge & 393216) != 0)
                {
                    setConfirmMode(false);
                }
                return;

            default:
                // An unknown state resets to browsing and falls through to the browse keys below.
                state = 0;
                break;
        }
        if ((keyEdge & 589856) != 0)
        {
            onSelect();
            return;
        }
        if ((keyEdge & 393216) != 0 && tab > 0)
        {
            // Going back to tab 0 keeps tab 0's own cursor and page.
            tab--;
            rebuildList();
            return;
        }
        // Any other key goes to the base menu's input handling.
        super.handleInput();
    }
}
