import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2
{
    private boolean dirty; //提示关闭后切换到状态115
    private boolean lowFunds; //金币不足
    private boolean confirmPending; //等待确认提示关闭
    private byte buyStep = 0; //购买步骤 0=选择数量 1=确认购买
    private int totalCost = 0; //本次花费金币
    private short selectedItem; //选定的物品
    private short[] carOrder; //可合成物品编号
    private boolean affordable; //合成条件是否满足
    private byte purchaseStage; //购买进度 0=初始 1=已购买服装待装备
    private short[][][] shopItems; //商店物品列表
    private Image[] icons; //商店图标
    private byte phase = 0; //购买数量
    private byte scrollOffset; //列表滚动偏移
    private short tutorialTimer;

    /**
     * Fills the 20 visible grid slots starting at scrollOffset. The list is the shop table
     * followed by the dress table, so slot indices past the end of shopItems[0] are read from
     * shopItems[1].
     */
    private void refreshShopGrid()
    {
        UiNode grid = this.getLayer("grid");
        short[][] stones = KartCanvas.getInstance().stones;
        // Counts how many slots have an entry. For example, 30 shop rows plus 10 dresses at offset
        // 24 gives min(16, 20) = 16, and slots 16 to 19 are blanked.
        int visibleCount = Math.min(shopItems[0].length + shopItems[1].length - scrollOffset, 20);

        for (int slot = 0; slot < 20; ++slot)
        {
            // While the offset is still inside the shop table, every slot is filled from one of
            // the two tables. Blank slots are only produced once the offset has moved past the
            // shop table.
            if (scrollOffset < shopItems[0].length)
            {
                if (scrollOffset + slot < shopItems[0].length)
                {
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).setPrice(stones[shopItems[0][scrollOffset + slot][2]][3]);
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = null;
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).setState(0);
                }
                else
                {
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).icon = icons[shopItems[1][scrollOffset + slot - shopItems[0].length][0]];
                    grid.findChild("st0").getChild(0).findChild("sl" + slot).fontColor = 16777215;
                    grid.findChild("st0").getChild(0).findChild("sl" + slot).outlineColor = 6697728;

                    // owned[0] is indexed by the position in the dress table, the same index used
                    // for shopItems[1].
                    if (KartCanvas.getInstance().screen.owned[0][scrollOffset + slot - shopItems[0].length] == 1)
                    {
                        ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = "\u5df2\u552e";
                    }
                    else
                    {
                        ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = null;
                        ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).setState(0);
                    }
                }
            }
            else if (slot < visibleCount)
            {
                ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).icon = icons[shopItems[1][scrollOffset + slot - shopItems[0].length][0]];
                grid.findChild("st0").getChild(0).findChild("sl" + slot).fontColor = 16777215;
                grid.findChild("st0").getChild(0).findChild("sl" + slot).outlineColor = 6697728;

                if (KartCanvas.getInstance().screen.owned[0][scrollOffset + slot - shopItems[0].length] == 1)
                {
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = "\u5df2\u552e";
                }
                else
                {
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = null;
                    ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).setState(0);
                }
            }
            else
            {
                ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).icon = null;
                ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).text = null;
                ((GridCell)grid.findChild("st0").getChild(0).findChild("sl" + slot)).setState(0);
            }
        }
    }

    /**
     * Loads the shop table and the dress list, resets cursor, scroll and purchase stage, then
     * positions the highlight and shows the first item's stats.
     */
    private void openShop()
    {
        shopItems = new short[2][][];
        DataTable table;

        // If the table does not open, shopItems[0] stays null and the accesses below will throw.
        // The table must open and hold at least one row.
        if ((table = DataTable.getInstance()).openTable(prefixes[3] + "shop", "2d"))
        {
            shopItems[0] = table.table;
            table.close();
            shopItems[1] = KartCanvas.getInstance().dresses;
        }

        if (icons == null)
        {
            // Icons are loaded once and kept for later openings of the shop.
            icons = ImageLoader.loadImages("icons", 38);
        }

        scrollOffset = 0;
        cursor = 0;
        purchaseStage = 0;
        showCode("515905");
        setHeaderText(210);
        UiNode grid;

        if ((grid = this.getLayer("grid")) != null)
        {
            grid.findChild("st0").getChild(0).findChild("st0").setFrame(7);
            grid.findChild("st0").getChild(0).findChild("st1").setFrame(7);
            grid.findChild("st0").getChild(0).findChild("st4").setFrame(7);
            ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).setStyle(9);
            grid.findChild("st5").setText(106, "1617", 13, 13);
            grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
            // The highlight follows a grid of 4 columns, 43 px wide and 41 px tall, with its
            // origin at (51, 90). For example, cursor - scrollOffset = 5 gives x = 94 and y = 131.
            int cellX = (cursor - scrollOffset) % 4 * 43 + 51;
            int cellY = (cursor - scrollOffset) / 4 * 41 + 90;
            grid.findChild("st3").setMode(2);
            grid.findChild("st3").setX(cellX);
            grid.findChild("st3").setY(cellY);
            // The markers st2 and st4 use a 28 px column step from x = 5 and sit 20 px below the
            // highlight row. Index 5 gives x = 33.
            cellX = (cursor - scrollOffset) % 4 * 28 + 5;
            grid.findChild("st2").setX(cellX);
            grid.findChild("st2").setY(cellY + 20);
            grid.findChild("st4").setX(cellX);
            grid.findChild("st4").setY(cellY + 20);
            ((UiPanel)grid.findChild("st2")).visible = true;
            ((UiPanel)grid.findChild("st3")).visible = true;
            ((UiPanel)grid.findChild("st4")).visible = true;
            this.refreshShopGrid();
            // The first shop row is always shown on opening because cursor was just reset to 0.
            this.showItemStat((byte)shopItems[0][0][2], true, (byte)6);
            ((UiPanel)grid.findChild("st7")).visible = true;
            grid.findChild("st7").outlineColor = 4533454;
            grid.findChild("st7").fontColor = 16777215;
            grid.findChild("st7").setCaption(formatStats(KartCanvas.getInstance().stones[shopItems[0][0][2]][15], KartCanvas.getInstance().stones[shopItems[0][0][2]][14]));
        }

        this.setLayerVisible("grid", true);
    }

    /**
     * Handles one frame of shop input. A pending confirmation comes first, then an open message
     * box, then movement keys, then confirm or back.
     */
    private void handleShopInput()
    {
        UiNode grid = this.getLayer("grid");

        // While confirmPending is set, all other input is ignored until the prompt is closed.
        if (confirmPending)
        {
            // && binds tighter than ||, so the dialogType check applies only to the tap, not to
            // the key.
            if (this.isKeyDown(983072) || this.isTapped(148, 168, 49, 27) && dialogType == 0)
            {
                this.closeDialog();
                confirmPending = false;
            }
        }
        else if (((UiPanel)this.getLayer("mb")).visible)
        {
            if (this.isTapped(41, 168, 47, 28))
            {
                this.selectButton("mb", 0);

                // A cursor below shopItems[0].length points at a shop row. Any other value points
                // at dress cursor - shopItems[0].length.
                if (purchaseStage == 0 && cursor < shopItems[0].length)
                {
                    short[][] stones = KartCanvas.getInstance().stones;

                    // A tap buys in two steps. The first tap records the quantity and shows the
                    // cost, and the second tap pays.
                    if (buyStep == 0)
                    {
                        buyStep = 1;
                        phase = super.selection;
                        this.closeDialog();

                        // With a quantity of 0, no dialog is shown, yet buyStep stays 1 for the
                        // next tap.
                        if (phase > 0)
                        {
                            // The unit price is stones[item][6]. For example, 30 gold times 5
                            // items gives 150.
                            totalCost = stones[shopItems[0][cursor][2]][6] * phase;
                            this.showMessageDialog("\u82b1\u8d39" + totalCost + "\u91d1\u5e01\u8d2d\u4e70" + phase + "\u4e2a" + getLabel(stones[shopItems[0][cursor][2]][2]) + getLabel(stones[shopItems[0][cursor][2]][1]), (byte)1);
                        }
                    }
                    else if (buyStep == 1)
                    {
                        buyStep = 0;
                        this.closeDialog();

                        // Gold is checked before the deduction, so this path never leaves gold
                        // negative.
                        if (KartCanvas.getInstance().screen.gold >= totalCost)
                        {
                            // The item is added and the gold deducted before save(), so the saved
                            // state holds both changes or neither.
                            KartCanvas.getInstance().screen.addItem(shopItems[0][cursor][2], phase);
                            KartCanvas.getInstance().screen.gold -= totalCost;
                            KartCanvas.getInstance().screen.save();
                            grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
                            this.showMessageDialog(formatMessage(25, getLabel(stones[shopItems[0][cursor][2]][2]) + getLabel(stones[shopItems[0][cursor][2]][1])), (byte)0);
                        }
                        else
                        {
                            this.showMessageDialog(getLabel(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                }
                else if (purchaseStage == 0)
                {
                    this.closeDialog();
                    // A dress price is column 7 of its row, and a dress is bought singly.
                    totalCost = shopItems[1][cursor - shopItems[0].length][7];

                    if (KartCanvas.getInstance().screen.gold >= totalCost)
                    {
                        KartCanvas.getInstance().screen.buyItem(shopItems[1][cursor - shopItems[0].length][0]);
                        KartCanvas.getInstance().screen.gold -= totalCost;
                        KartCanvas.getInstance().screen.save();
                        grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
                        this.refreshShopGrid();
                        // Stage 1 makes the next confirmation equip the dress just bought instead
                        // of buying again.
                        purchaseStage = 1;
                        this.showMessageDialog(getLabel(269), (byte)1);
                    }
                    else
                    {
                        this.showMessageDialog(getLabel(211), (byte)0);
                        lowFunds = true;
                    }
                }
                else if (purchaseStage == 1)
                {
                    this.closeDialog();
                    int carIndex = cursor - shopItems[0].length;
                    // selectedCar stores the dress-table index, not the stones id.
                    KartCanvas.getInstance().screen.selectedCar = (short)carIndex;
                    confirmPending = true;
                    this.showMessageDialog(getLabel(256), (byte)0);
                    KartCanvas.getInstance().screen.save();
                }
            }
            else if (this.isTapped(148, 168, 49, 27))
            {
                this.selectButton("mb", 1);
                buyStep = 0;
                this.closeDialog();
                purchaseStage = 0;

                // After a failed purchase, closing the message leads to state 114.
                if (lowFunds)
                {
                    lowFunds = false;
                    goToState((byte)114);
                }
            }
            else if (this.isKeyDown(196640))
            {
                // The key path buys in one step, using the current selection directly without
                // buyStep.
                if (this.isDialogConfirmed())
                {
                    if (purchaseStage == 0 && cursor < shopItems[0].length)
                    {
                        phase = super.selection;
                        this.closeDialog();
                        short[][] stones = KartCanvas.getInstance().stones;
                        // This is the same cost rule as the tap path: unit price times quantity.
                        totalCost = stones[shopItems[0][cursor][2]][6] * phase;

                        if (KartCanvas.getInstance().screen.gold >= totalCost)
                        {
                            KartCanvas.getInstance().screen.addItem(shopItems[0][cursor][2], phase);
                            KartCanvas.getInstance().screen.gold -= totalCost;
                            KartCanvas.getInstance().screen.save();
                            grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
                            this.showMessageDialog(formatMessage(25, getLabel(stones[shopItems[0][cursor][2]][2]) + getLabel(stones[shopItems[0][cursor][2]][1])), (byte)0);
                        }
                        else
                        {
                            this.showMessageDialog(getLabel(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                    else if (purchaseStage == 0)
                    {
                        this.closeDialog();
                        totalCost = shopItems[1][cursor - shopItems[0].length][7];

                        if (KartCanvas.getInstance().screen.gold >= totalCost)
                        {
                            KartCanvas.getInstance().screen.buyItem(shopItems[1][cursor - shopItems[0].length][0]);
                            KartCanvas.getInstance().screen.gold -= totalCost;
                            KartCanvas.getInstance().screen.save();
                            grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
                            this.refreshShopGrid();
                            purchaseStage = 1;
                            this.showMessageDialog(getLabel(269), (byte)1);
                        }
                        else
                        {
                            this.showMessageDialog(getLabel(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                    else if (purchaseStage == 1)
                    {
                        this.closeDialog();
                        int carIndex = cursor - shopItems[0].length;
                        KartCanvas.getInstance().screen.selectedCar = (short)carIndex;
                        confirmPending = true;
                        // After equipping on this path, the purchase stage returns to 0.
                        purchaseStage = 0;
                        this.showMessageDialog(getLabel(256), (byte)0);
                        KartCanvas.getInstance().screen.save();
                    }
                }
                else
                {
                    this.closeDialog();
                    purchaseStage = 0;

                    if (lowFunds)
                    {
                        lowFunds = false;
                        goToState((byte)114);
                    }
                }
            }
        }
        else if (this.isKeyDown(32832))
        {
            // Clamps the cursor at the last entry of the combined list.
            if (cursor < shopItems[0].length + shopItems[1].length - 1)
            {
                ++cursor;
            }

            // Keeps the cursor inside the 20 visible slots, which are 5 rows of 4, by scrolling
            // one row.
            if (cursor - scrollOffset >= 20)
            {
                scrollOffset += 4;
                this.refreshShopGrid();
            }

            ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).setScroll(cursor / 4);

            // Shop rows show numeric stats from stones, while dresses show their own detail and a
            // label from column 8.
            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.findChild("st7").setCaption(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.findChild("st7").setCaption(getLabel(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isKeyDown(16400))
        {
            if (cursor > 0)
            {
                --cursor;
            }

            // Scrolls back one row when the cursor moves above the first visible slot.
            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshShopGrid();
            }

            ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).setScroll(cursor / 4);

            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.findChild("st7").setCaption(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.findChild("st7").setCaption(getLabel(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isKeyDown(4100))
        {
            // On the top row, the cursor does not move.
            if (cursor >= 4)
            {
                cursor -= 4;
                ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).rewind();
            }

            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshShopGrid();
            }

            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.findChild("st7").setCaption(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.findChild("st7").setCaption(getLabel(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isKeyDown(8448))
        {
            // Moves down one row when a full row fits below. Otherwise it jumps to the last entry.
            if (cursor < shopItems[0].length + shopItems[1].length - 4)
            {
                cursor += 4;
                ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).next();
            }
            else
            {
                // This sets the cursor to total - 1. For example, 30 entries with the cursor at 27
                // gives 29.
                cursor += shopItems[0].length + shopItems[1].length - cursor - 1;
                ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).next();
            }

            if (cursor - scrollOffset >= 20)
            {
                scrollOffset += 4;
                this.refreshShopGrid();
            }

            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.findChild("st7").setCaption(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.findChild("st7").setCaption(getLabel(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (!this.isKeyDown(786432) && !this.isTapped(165, 280, 75, 40))
        {
            if (this.isKeyDown(196640) || this.isTapped(0, 280, 75, 40))
            {
                if (cursor < shopItems[0].length)
                {
                    byte count;

                    // Holdings are capped at 99, so the dialog offers at most 99 - count. For
                    // example, holding 95 allows up to 4 more.
                    if ((count = KartCanvas.getInstance().screen.getCount(shopItems[0][cursor][2])) < 99)
                    {
                        this.showSelectDialog(1, 99 - count, (byte)2);
                    }
                    else
                    {
                        this.showMessageDialog("\u5df2\u8fbe\u643a\u5e26\u4e0a\u9650", (byte)0);
                    }
                }
                else if (KartCanvas.getInstance().screen.owned[0][cursor - shopItems[0].length] == 1)
                {
                    this.showMessageDialog(getLabel(255), (byte)0);
                }
                else
                {
                    this.showMessageDialog(formatMessage(254, getLabel(shopItems[1][cursor - shopItems[0].length][1])), (byte)1);
                }
            }
        }
        else
        {
            this.goToState((byte)80);
        }

        this.drawTiles();
    }

    /**
     * Handles synthesis-screen input in the same priority order as the shop, plus the tutorial
     * overlay. elapsed is added to the tutorial timer.
     */
    private void handleSynthInput(int elapsed)
    {
        UiNode grid = this.getLayer("grid");

        if (((UiPanel)this.getLayer("mb")).visible)
        {
            if (this.isKeyDown(196640) || this.isTapped(0, 280, 75, 40) || this.isTapped(148, 168, 49, 27))
            {
                this.closeDialog();

                if (!((UiPanel)this.getLayer("syn")).visible)
                {
                    ((UiPanel)grid.findChild("st2")).visible = true;
                    ((UiPanel)grid.findChild("st3")).visible = true;
                    ((UiPanel)grid.findChild("st4")).visible = true;
                }

                // When synthesis is refused for missing ingredients, closing the message opens
                // state 115 for the selected recipe.
                if (dirty)
                {
                    dirty = false;
                    selectedItem = carOrder[cursor];
                    this.goToState((byte)115);
                }
                else if (lowFunds)
                {
                    lowFunds = false;
                    this.goToState((byte)114);
                }
            }
        }
        else if (((UiPanel)this.getLayer("tuto")).visible)
        {
            // The timer runs from 0 to 999 and then restarts. The value -1 set after the first
            // synthesis resets it to 0 on the first frame.
            if (tutorialTimer >= 0 && tutorialTimer < 1000)
            {
                if (tutorialTimer < 1000)
                {
                    tutorialTimer = (short)(tutorialTimer + elapsed);

                    // blink the hint text every 500 ms
                    if (tutorialTimer / 500 % 2 == 1)
                    {
                        ((UiPanel)this.getLayer("tuto").findChild("st4")).visible = true;
                    }
                    else
                    {
                        ((UiPanel)this.getLayer("tuto").findChild("st4")).visible = false;
                    }
                }
            }
            else
            {
                tutorialTimer = 0;
            }

            if (this.isKeyDown(196640) || this.isTapped(46, 250, 146, 36) || this.isTapped(0, 280, 75, 40))
            {
                ((UiPanel)this.getLayer("tuto").findChild("ta3")).visible = false;
                this.setLayerVisible("tuto", false);
            }
        }
        else if (((UiPanel)this.getLayer("syn")).visible)
        {
            if (this.isKeyDown(196640) || this.isTapped(0, 280, 75, 40))
            {
                // Synthesis always costs a flat 200 gold on top of the ingredients.
                if (affordable && KartCanvas.getInstance().screen.gold >= 200)
                {
                    short[] recipe = KartCanvas.getInstance().stones[carOrder[cursor]];

                    // consume the ingredient pairs (id, amount)
                    for (int k = 16; k < 24; k += 2)
                    {
                        KartCanvas.getInstance().screen.addItem(recipe[k], -recipe[k + 1]);
                    }

                    KartCanvas.getInstance().screen.addItem(carOrder[cursor], 1);
                    KartCanvas.getInstance().screen.gold -= 200;
                    // counts[4] tallies completed syntheses.
                    ++KartCanvas.getInstance().screen.counts[4];
                    KartCanvas.getInstance().screen.save();
                    grid.findChild("st6").setText(112, "" + KartCanvas.getInstance().screen.gold, 7, 10);
                    this.setLayerVisible("syn", false);
                    this.showMessageDialog(formatMessage(213, getLabel(recipe[2]) + getLabel(recipe[1])), (byte)0);

                    // flags[3] makes the tutorial show only after the first synthesis. It is saved
                    // right away so it will not repeat.
                    if (KartCanvas.getInstance().screen.flags[3] == 0)
                    {
                        UiNode tutorial = this.getLayer("tuto");
                        tutorial.findChild("st0").getChild(0).findChild("st0").setFrame(7);
                        tutorial.findChild("st0").getChild(0).findChild("st1").setFrame(7);
                        tutorial.findChild("st0").getChild(0).findChild("st4").setFrame(7);
                        tutorial.findChild("st0").getChild(0).findChild("st6").setText(4, "1516", 17, 14);
                        tutorial.findChild("ta3").fontColor = 6375110;
                        tutorial.findChild("ta3").setCaption(getLabel(237));
                        ((UiPanel)tutorial.findChild("ta3")).visible = true;
                        ((UiPanel)tutorial.findChild("st4")).visible = false;
                        tutorial.findChild("st4").fontColor = 6375110;
                        tutorial.findChild("st4").setCaption("\u70b9\u51fb\u6b64\u5904\u7ee7\u7eed");

                        for (int k = 0; k < 3; ++k)
                        {
                            ((UiPanel)tutorial.findChild("st" + (k + 1))).visible = false;
                            ((UiPanel)tutorial.findChild("ta" + k)).visible = false;
                        }

                        this.setLayerVisible("tuto", true);
                        KartCanvas.getInstance().screen.flags[3] = 1;
                        KartCanvas.getInstance().screen.save();
                        tutorialTimer = -1;
                        animStep = 0;
                    }
                }
                else if (!affordable)
                {
                    // Missing ingredients take priority over a low-gold message when both apply.
                    this.showMessageDialog(getLabel(212), (byte)0);
                    dirty = true;
                }
                else if (KartCanvas.getInstance().screen.gold < 200)
                {
                    this.showMessageDialog(getLabel(211), (byte)0);
                    lowFunds = true;
                }
            }
            else if (this.isKeyDown(786432) || this.isTapped(165, 280, 75, 40))
            {
                this.setLayerVisible("syn", false);
                grid = this.getLayer("grid");
                ((UiPanel)grid.findChild("st2")).visible = true;
                ((UiPanel)grid.findChild("st3")).visible = true;
                ((UiPanel)grid.findChild("st4")).visible = true;
            }
        }
        else if (this.isKeyDown(32832))
        {
            // 41 is the last index of the 42-entry carOrder.
            if (cursor < 41)
            {
                ++cursor;
            }

            if (cursor - scrollOffset >= 20)
            {
                // This is a byte cast, so scrollOffset must stay below 128. With 42 entries it
                // stays at 24 or less.
                scrollOffset = (byte)(scrollOffset + 4);
                this.refreshSlots();
            }

            ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).setScroll(cursor / 4);
            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isKeyDown(16400))
        {
            if (cursor > 0)
            {
                --cursor;
            }

            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshSlots();
            }

            ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).setScroll(cursor / 4);
            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isKeyDown(4100))
        {
            if (cursor >= 4)
            {
                cursor -= 4;
                ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).rewind();
            }

            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshSlots();
            }

            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isKeyDown(8448))
        {
            // The cursor moves down only when the result stays at 41 or below.
            if (cursor < 38)
            {
                cursor += 4;
                ((ScrollBar)grid.findChild("st0").getChild(0).findChild("sb0")).next();
            }

            if (cursor - scrollOffset >= 20)
            {
                scrollOffset += 4;
                this.refreshSlots();
            }

            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (!this.isKeyDown(786432) && !this.isTapped(165, 280, 75, 40))
        {
            if (this.isKeyDown(196640) || this.isTapped(0, 280, 75, 40))
            {
                short[][] stones = KartCanvas.getInstance().stones;

                // Column 8 is the requirement compared against getTotal(false). Below that value,
                // only message 200 is shown.
                if (stones[carOrder[cursor]][8] > KartCanvas.getInstance().screen.getTotal(false))
                {
                    this.showMessageDialog(getLabel(200), (byte)0);
                }
                else
                {
                    this.showCarInfo(carOrder[cursor]);
                }
            }
        }
        else
        {
            this.goToState((byte)80);
        }

        this.drawTiles();
    }

    /**
     * Collects the ids of stones that carry a recipe, in id order.
     */
    private void initSynthIds()
    {
        // There is room for exactly 42 recipes. More than 42 would throw, and fewer leave trailing
        // entries at id 0.
        carOrder = new short[42];
        int count = 0;

        // entries longer than 16 carry a synthesis recipe
        for (short id = 0; id < KartCanvas.getInstance().stones.length; ++id)
        {
            if (KartCanvas.getInstance().stones[id].length > 16)
            {
                carOrder[count] = id;
                ++count;
            }
        }
    }
}
