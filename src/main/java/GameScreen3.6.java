import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {

    private boolean lowFunds;
    private boolean dirty;
    private int[][] gridTable;
    private Image[] frames;
    private boolean effectActive;
    private short cursorX;
    private short cursorY;
    private short pageStart = 0;
    private short[] itemIds;
    private byte scrollOffset;
    private short tutorialTimer;
    private byte phase = 0;
    private short[] carOrder;

    private void update(int delta) {
        if (((Widget2) getLayer("tuto")).visible) {
            // The blink timer runs only while in 0..999; a negative value (set to -1 when the
            // tutorial opens) or one that reaches 1000 is reset to 0 on this frame, so the blink
            // restarts.
            if (this.tutorialTimer >= 0 && this.tutorialTimer < 1000) {
                if (this.tutorialTimer < 1000) {
                    this.tutorialTimer += delta;
                    // With 500 ms halves, "st4" is hidden for 0..499 and shown for 500..999,
                    // giving a one-second blink cycle.
                    if (this.tutorialTimer / 500 % 2 == 1) {
                        ((Widget2) getLayer("tuto").getChild("st4")).visible = true;
                    } else {
                        ((Widget2) getLayer("tuto").getChild("st4")).visible = false;
                    }
                }
            } else {
                this.tutorialTimer = 0;
            }
            // A confirm press or tap on the tutorial button first swaps the text to the next page;
            // a second one hides the text and the layer, so the tutorial has exactly two steps.
            if (isKeyPressed(196640) || this.hit(46, 250, 146, 36)) {
                // animStep doubles as the tutorial page counter here; it is set to 1 when the
                // tutorial opens from the effect code, so that path goes straight to hiding.
                if (this.animStep == 0) {
                    getLayer("tuto").getChild("ta3").setText(text(228));
                    this.animStep++;
                } else {
                    ((Widget2) getLayer("tuto").getChild("ta3")).visible = false;
                    setLayerVisible("tuto", false);
                }
            }
        } else if (((Widget2) getLayer("stse")).visible) {
            // A message box over the stone list is the replace confirmation; pageStart holds the
            // list index chosen before it opened.
            if (((Widget2) getLayer("mb")).visible) {
                if (this.hit(41, 168, 47, 28)) {
                    // Places the stone chosen before the dialog opened, not the one under the
                    // current highlight.
                    KartCanvas.getInstance().screen.placeItem((int) this.cursor,
                        this.itemIds[this.pageStart]);
                    this.effectActive = true;
                    this.pageStart = 0;
                    this.animStep = 0;
                    KartCanvas.getInstance().screen.refresh();
                    setLayerVisible("stse", false);
                    setHeaderText(45);
                    this.updateAstroInfo();
                    this.closeDialog();

                } else if (this.hit(148, 168, 49, 27)) {
                    // Cancelling puts the list highlight back on the stone that was chosen, then
                    // clears the saved index.
                    this.animStep = this.pageStart;
                    this.pageStart = 0;
                    this.closeDialog();
                } else if (isKeyPressed(196640) || this.hit(0, 280, 75, 40)) {
                    this.confirmSelection();
                    if (isDialogConfirmed()) {

                        KartCanvas.getInstance().screen.placeItem((int) this.cursor,
                            this.itemIds[this.pageStart]);
                        this.effectActive = true;
                        this.pageStart = 0;
                        this.animStep = 0;
                        KartCanvas.getInstance().screen.refresh();
                        setLayerVisible("stse", false);
                        setHeaderText(45);
                        this.updateAstroInfo();
                    } else {
                        this.animStep = this.pageStart;
                        this.pageStart = 0;
                    }
                    this.closeDialog();
                }
            } else if (isKeyPressed(4100)) {
                // Moving up inside the visible window only moves the highlight; at the top row
                // with rows hidden above, the window scrolls up one and the rows are redrawn.
                if (this.animStep > this.scrollOffset) {
                    this.animStep--;
                    selectButton("stse", this.animStep - this.scrollOffset);
                }
                else if (this.scrollOffset > 0) {
                    this.animStep--;
                    this.scrollOffset--;
                    this.initStage(false);
                }
                String prefix = "";
                String info;
                short code;
                // Stat codes 82..85 take a text entry picked by column 14 (offset from 69), code
                // 88 is shown by its own text alone, and any other code shows column 14 as a
                // number.
                if ((code = KartCanvas.getInstance().stones[this.itemIds[this.animStep]][15]) >= 82
                    && code < 86) {
                    info = prefix + statText(code, text(69 + KartCanvas.getInstance().stones[itemIds[this.animStep]][14]));
                } else if (code == 88) {
                    info = prefix + text((int) code);
                } else {
                    info = prefix + statText((int) code, (int) KartCanvas.getInstance().stones[itemIds[this.animStep]][14]);
                }
                getLayer("astro").getChild("ta0").setText(info);
            } else if (isKeyPressed(8448)) {

                if (this.animStep < this.itemIds.length - 1) {
                    this.animStep++;
                    // The list shows four rows, so reaching row 4 relative to the window scrolls
                    // it down one row instead of moving the highlight.
                    if (animStep - this.scrollOffset == 4) {
                        this.scrollOffset++;
                        this.initStage(false);
                    }
                    else {
                        selectButton("stse", this.animStep - this.scrollOffset);
                    }
                }
                selectButton("stse", this.animStep - this.scrollOffset);
                String prefix = "";
                String info;
                short code;
                if ((code = KartCanvas.getInstance().stones[this.itemIds[this.animStep]][15]) >= 82
                    && code < 86) {
                    info = prefix + statText(code, text(69 + KartCanvas.getInstance().stones[itemIds[this.animStep]][14]));
                } else if (code == 88) {
                    info = prefix + text((int) code);
                } else {
                    info = prefix + statText((int) code, (int) KartCanvas.getInstance().stones[itemIds[this.animStep]][14]);
                }
                getLayer("astro").getChild("ta0").setText(info);
            } else if (isKeyPressed(786432) || this.hit(165, 280, 75, 40)) {
                setLayerVisible("stse", false);
                setHeaderText(45);
                this.updateAstroInfo();
            } else if (isKeyPressed(196640) || this.hit(0, 280, 75, 40)) {
                // A slot with a stone already set (column 6 not negative) asks before replacing;
                // the current index is saved in pageStart for the dialog.
                if (KartCanvas.getInstance().screen.items[this.cursor][6] >= 0) {
                    this.pageStart = this.animStep;
                    showMessageDialog("替换宝石将使原宝石消失,是否替换?", (byte) 1);
                } else {
                    KartCanvas.getInstance().screen.placeItem((int) this.cursor,
                        this.itemIds[this.animStep]);
                    this.effectActive = true;
                    this.animStep = 0;
                    KartCanvas.getInstance().screen.refresh();
                    setLayerVisible("stse", false);
                    setHeaderText(45);
                    this.updateAstroInfo();
                }
            }
        } else if (((Widget2) getLayer("mb")).visible) {
            // selection 1 means a two-button box whose buttons are tapped directly; selection 0
            // uses the single button checked below.
            if (this.selection == 1) {
                if (this.hit(41, 168, 47, 28)) {
                    selectButton("mb", 0);
                    // Column 6 is set to -2 on purchase and the price in column 3 is taken from
                    // coins; -1 is the value the code treats as not yet bought.
                    KartCanvas.getInstance().screen.items[this.cursor][6] = -2;
                    KartCanvas.getInstance().screen.coins -=
                        KartCanvas.getInstance().screen.items[this.cursor][3];
                    KartCanvas.getInstance().screen.refresh();
                    getLayer("astro")
                            .getChild("st2")
                            .setLabel(112,
                                new StringBuffer().append(
                                    KartCanvas.getInstance().screen.coins).toString(), 7, 10);

                    this.updateAstroInfo();
                    this.effectActive = true;
                    this.animStep = 0;
                    this.closeDialog();
                    // lowFunds is set when the not-enough-coins message was shown, so closing that
                    // message leaves for state 114.
                    if (this.lowFunds) {
                        this.lowFunds = false;
                        this.goToState((byte) 114);
                    }
                } else if (this.hit(148, 168, 49, 27)) {
                    selectButton("mb", 1);
                    this.closeDialog();
                    if (this.lowFunds) {
                        this.lowFunds = false;
                        this.goToState((byte) 114);
                    }
                }
            }
            // The && binds tighter than ||: the tap at 142,166 counts only when selection is 0,
            // while the key and the lower-left tap always count.
            if (isKeyPressed(196640) || this.hit(142, 166, 63, 36) && this.selection == 0
                || this.hit(0, 280, 75, 40)) {
                if (this.isDialogConfirmed()) {
                    KartCanvas.getInstance().screen.items[this.cursor][6] = -2;
                    KartCanvas.getInstance().screen.coins -=
                        KartCanvas.getInstance().screen.items[this.cursor][3];
                    KartCanvas.getInstance().screen.refresh();
                    getLayer("astro")
                            .getChild("st2")
                            .setLabel(112,
                                new StringBuffer().append(
                                    KartCanvas.getInstance().screen.coins).toString(), 7, 10);

                    this.updateAstroInfo();
                    this.effectActive = true;
                    this.animStep = 0;
                }
                this.closeDialog();
                if (this.lowFunds) {
                    this.lowFunds = false;
                    this.goToState((byte) 114);
                }
            }

        } else if (isKeyHeld(62430)) {
            // Only one direction is applied per frame; straight moves step 4 pixels and diagonals
            // step 3 on each axis, all clamped to a 20 px side margin, 60 px top and 90 px bottom
            // margin.
            if (isKeyHeld(16400)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 4;
                }
            } else if (isKeyHeld(32832)) {
                if (this.cursorX < this.maxX() - 20) {
                    this.cursorX += 4;
                }
            } else if (isKeyHeld(4100)) {
                if (this.cursorY > 60) {
                    this.cursorY -= 4;
                }
            } else if (isKeyHeld(8448)) {
                if (this.cursorY < this.maxY() - 90) {
                    this.cursorY += 4;
                }
            } else if (isKeyHeld(2)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 3;
                }
                if (this.cursorY > 60) {
                    this.cursorY -= 3;
                }
            } else if (isKeyHeld(8)) {
                if (this.cursorX < this.maxX() - 20) {
                    this.cursorX += 3;
                }
                if (this.cursorY > 60) {
                    this.cursorY -= 3;
                }
            } else if (isKeyHeld(128)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 3;
                }
                if (this.cursorY < this.maxY() - 90) {
                    this.cursorY += 3;
                }
            } else if (isKeyHeld(512)) {
                if (this.cursorX < this.maxX() - 20) {
                    this.cursorX += 3;
                }
                if (this.cursorY < this.maxY() - 90) {
                    this.cursorY += 3;
                }
            }
        } else if (wasKeyPressed(62430)) {
            // On releasing the direction keys the cursor snaps to the nearest slot's position in
            // columns 4 and 5.
            selectNearest();
            this.cursorX = KartCanvas.getInstance().screen.items[this.cursor][4];
            this.cursorY = KartCanvas.getInstance().screen.items[this.cursor][5];
            if (KartCanvas.getInstance().screen.items[this.cursor][6] == -1) {
                setHeaderText(46);
            } else {
                setHeaderText(45);
            }
            this.updateAstroInfo();
        } else if (isKeyPressed(196640) || this.hit(0, 280, 75, 40)) {
            if (KartCanvas.getInstance().screen.items[this.cursor][6] == -1) {
                // Column 1 names a prerequisite slot; if it is still unbought (-1) this slot
                // cannot be bought yet.
                if (KartCanvas.getInstance().screen.items[this.cursor][1] != -1
                    && KartCanvas.getInstance().screen.items[KartCanvas.getInstance().screen.items[this.cursor][1]][6] == -1) {
                    this.showMessageDialog(text(201), (byte) 0);
                } else if (KartCanvas.getInstance().screen.coins >= KartCanvas.getInstance().screen.items[this.cursor][3]) {
                    this.showMessageDialog(text(238), (byte) 1);
                } else {
                    this.showMessageDialog(text(202), (byte) 0);
                    this.lowFunds = true;
                }
            } else {
                this.scrollOffset = 0;
                this.animStep = 0;
                this.initStage(true);
            }
        } else if (isKeyPressed(786432) || this.hit(165, 280, 75, 40)) {
            // Back returns to state 112 when opened from 5, otherwise to state 80.
            if (this.openedFrom == 5) {
                this.goToState((byte) 112);
            } else {
                this.goToState((byte) 80);
            }
        }
        this.showTutorialPage();
        KartCanvas.getInstance().screen.paint(this.screenGraphics);
        this.screenGraphics.drawImage(ImageCache.getInstance().getImage(6),
            this.cursorX, this.cursorY, 20);
        // The effect draws one 120x160 frame four times with different transforms to fill a
        // 240x320 area, and runs for about 500 ms using animStep as its clock.
        if (this.effectActive) {
            this.drawRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 0, 0, 0);
            this.drawRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 2, 120, 0);
            this.drawRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 3, 120, 160);
            this.drawRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 1, 0, 160);
            animStep += delta;
            if (animStep > 500) {
                animStep = 0;
                effectActive = false;
            }
            // Flag 1 makes this tutorial appear only once, the first time a slot of type 5
            // finishes its effect.
            if (KartCanvas.getInstance().screen.items[this.cursor][2] == 5
                && KartCanvas.getInstance().screen.flags[1] == 0) {
                KartCanvas.getInstance().screen.flags[1] = 1;
                UiNode ln;
                (ln = getLayer("tuto")).getChild("st0").getChild(0).getChild("st0").setFrame(7);
                ln.getChild("st0").getChild(0).getChild("st1").setFrame(7);
                ln.getChild("st0").getChild(0).getChild("st4").setFrame(7);
                ln.getChild("st0").getChild(0).getChild("st6")
                    .setLabel(4, "1516", 17, 14);
                ln.getChild("ta3").textColor = 6375110;
                ln.getChild("ta3").setText(text(235));
                ((Widget2) ln.getChild("ta3")).visible = true;
                ((Widget2) ln.getChild("st4")).visible = false;
                ln.getChild("st4").textColor = 6375110;
                ln.getChild("st4").setText("点击此处继续");
                for (int i = 0; i < 3; i++) {
                    ((Widget2) ln.getChild(new StringBuffer().append("st").append(i + 1)
                        .toString())).visible = false;
                    ((Widget2) ln.getChild(new StringBuffer().append("ta").append(i).toString())).visible = false;
                }
                setLayerVisible("tuto", true);
                // -1 makes the blink timer reset to 0 on the next frame; animStep 1 makes the next
                // confirm close the tutorial.
                tutorialTimer = -1;
                animStep = 1;
                KartCanvas.getInstance().screen.refresh();
            }
        }
    }

    /**
     * With init true the stone list for the slot's type is fetched and the list opened; with false
     * only the four visible rows and the info text are redrawn for the current scrollOffset.
     */
    private void initStage(boolean init) {
        if (init) {
            itemIds = KartCanvas.getInstance().screen.getStonesForType(KartCanvas.getInstance().screen.items[this.cursor][2]);
            // A null list means no stone fits this slot, so a message is shown and the list is not
            // opened.
            if (itemIds == null) {
                showMessageDialog(text(203), (byte) 0);
                return;
            }
            setHeaderText(2);
            setLayerVisible("stse", true);

        }
        UiNode ln = getLayer("stse");

        for (int row = 0; row < 4; ++row) {
            // Row r uses widgets "st(2r+2)" for the icon and "st(2r+3)" for the name, e.g. row 1
            // uses st4 and st5.
            int rowId = row * 2 + 2;
            // The empty-row check compares the row, not scrollOffset plus row, with the list
            // length; when a list is longer than four, scrolling keeps all four rows filled.
            if (row >= itemIds.length) {
                ln.getChild(new StringBuffer().append("st")
                    .append(rowId).toString()).setValue(0, -1);
                ln.getChild(new StringBuffer().append("st")
                    .append(rowId + 1).toString()).setText(null);
            } else {
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId).toString())
                        .setValue(0,
                            KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][3]);
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString()).textColor = 0xff99;
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString()).bgColor = 0x33ff;
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString())
                        .setText(new StringBuffer().append(text((int) KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][2]))
                            .append(text((int) KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][1]))
                            .toString());
            }
        }
        String prefix = "";
        String info;
        short code;
        if ((code = KartCanvas.getInstance().stones[itemIds[animStep]][15]) >= 82
            && code < 86) {
            info = prefix + statText(code, text(69 + KartCanvas.getInstance().stones[itemIds[animStep]][14]));
        } else if (code == 88) {
            info = prefix + text((int) code);
        } else {
            info = prefix + statText((int) code, (int) KartCanvas.getInstance().stones[itemIds[animStep]][14]);
        }
        getLayer("astro").getChild("ta0").setText(info);

        selectButton("stse", this.animStep - this.scrollOffset);
    }

    // Moves the selection to the item closest to the cursor.
    private void selectNearest() {
        // 65535 is above any distance on the screen, so the first slot always wins the first
        // comparison.
        int nearest = 65535;
        // The byte index limits this loop to 127 slots.
        for (byte index = 0; index < KartCanvas.getInstance().screen.items.length; ++index) {
            int dist;
            if ((dist = MathUtil.integerSqrt(
                (this.cursorX - KartCanvas.getInstance().screen.items[index][4]) * (this.cursorX - KartCanvas.getInstance().screen.items[index][4])
                + (this.cursorY - KartCanvas.getInstance().screen.items[index][5]) * (this.cursorY - KartCanvas.getInstance().screen.items[index][5])
            )) < nearest) {
                nearest = dist;
                cursor = index;
            }

        }
    }

    private void showGrid() {
        scrollOffset = 0;
        cursor = 0;
        this.playMusic("0239");
        this.setHeaderText(209);
        UiNode ln;
        if ((ln = getLayer("grid")) != null) {
            ln.getChild("st0").getChild(0).getChild("st0").setFrame(7);
            ln.getChild("st0").getChild(0).getChild("st1").setFrame(7);
            ln.getChild("st0").getChild(0).getChild("st4").setFrame(7);
            ((AnimatedSprite) ln.getChild("st0").getChild(0).getChild("sb0")).setSpeed(13);
            ln.getChild("st5").setLabel(106, "1617", 13, 13);
            ln.getChild("st6").setLabel(112, new StringBuffer().append(
                KartCanvas.getInstance().screen.coins).toString(), 7, 10);
            if (KartCanvas.getInstance().screen.slots[0][0] == -1) {
                ((Widget2) ln.getChild("st2")).visible = false;
                ((Widget2) ln.getChild("st3")).visible = false;
                ((Widget2) ln.getChild("st4")).visible = false;
                ((Widget2) ln.getChild("st7")).visible = false;
            } else {
                // Grid cells are 43 px wide and 41 px tall, four per row, from 51,90; e.g. cell 5
                // lands at x 94, y 131.
                int x = (this.cursor - this.scrollOffset) % 4 * 43 + 51;
                int py = (this.cursor - this.scrollOffset) / 4 * 41 + 90;
                ln.getChild("st3").setMode(2);
                ln.getChild("st3").setX(x);
                ln.getChild("st3").setY(py);
                int sx = (this.cursor - scrollOffset) % 4 * 28 + 5;
                ln.getChild("st2").setX(sx);
                ln.getChild("st2").setY(py + 20);
                ln.getChild("st4").setX(sx);
                ln.getChild("st4").setY(py + 20);
                ((Widget2) ln.getChild("st2")).visible = true;
                ((Widget2) ln.getChild("st3")).visible = true;
                ((Widget2) ln.getChild("st4")).visible = true;
                ((Widget2) ln.getChild("st7")).visible = false;
                this.showItemStat(KartCanvas.getInstance().screen.slots[0][0], true, (byte) 7);
            }
            this.refreshGridItems();
        }
        this.setLayerVisible("grid", true);
    }

    private void refreshGridItems() {
        UiNode ln = getLayer("grid");
        short[][] stones = KartCanvas.getInstance().stones;
        byte[][] slots = KartCanvas.getInstance().screen.slots;
        // The grid shows at most 20 cells (five rows of four) starting at scrollOffset; cells past
        // the item count are blanked.
        int count = KartCanvas.getInstance().screen.itemCount - scrollOffset < 20 ? KartCanvas.getInstance().screen.itemCount - scrollOffset : 20;
        for (int slot = 0; slot < 20; ++slot) {
            if (slot < count) {
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setCount(stones[slots[scrollOffset + slot][0]][3]);
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).bgColor = 6697728;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).textColor = 16777215;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setValue(slots[scrollOffset + slot][1]);
            } else {
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).icon = null;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).image = null;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setValue(0);
            }
        }
    }

    private void handleGridInput() {
        UiNode ln = getLayer("grid");
        if (((Widget2) getLayer("mb")).visible) {
            if (this.hit(41, 168, 47, 28)) {
                this.selectButton("mb", 0);
                // quantity is read before closeDialog, which comes next.
                byte step = super.quantity;
                this.closeDialog();
                short[][] stones = KartCanvas.getInstance().stones;
                byte[][] slots;
                byte id = (slots = KartCanvas.getInstance().screen.slots)[cursor][0];
                KartCanvas.getInstance().screen.adjustItem(id, -step);
                // Selling pays column 7 of the stone per unit, e.g. price 30 times 3 units adds 90
                // coins.
                KartCanvas.getInstance().screen.coins += stones[id][7] * step;
                KartCanvas.getInstance().screen.refresh();
                this.showGrid();
            } else if (this.hit(148, 168, 49, 27)) {
                this.selectButton("mb", 1);
                this.closeDialog();

            } else if ((isKeyPressed(196640) || this.hit(0, 280, 75, 40)) && isDialogConfirmed()) {
                byte step = super.quantity;
                this.closeDialog();
                short[][] stones = KartCanvas.getInstance().stones;
                byte[][] slots;
                byte id = (slots = KartCanvas.getInstance().screen.slots)[cursor][0];
                KartCanvas.getInstance().screen.adjustItem(id, -step);
                KartCanvas.getInstance().screen.coins += stones[id][7] * step;
                KartCanvas.getInstance().screen.refresh();
                this.showGrid();
            }

        } else if (isKeyPressed(32832)) {
            if (this.cursor < KartCanvas.getInstance().screen.itemCount - 1) {
                ++this.cursor;
            }
            // Scrolling is by whole rows of four so the 20-cell window stays aligned to the grid
            // rows.
            if (this.cursor - this.scrollOffset >= 20) {
                this.scrollOffset += 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().screen.itemCount > 0) {
                ((AnimatedSprite) ln.getChild("st0").getChild(0).getChild("sb0")).setIndex(this.cursor / 4);
                this.updateGrid(KartCanvas.getInstance().screen.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().screen.slots[cursor][0], true, (byte) 7);
            }
        } else if (isKeyPressed(16400)) {
            if (this.cursor > 0) {
                --this.cursor;
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().screen.itemCount > 0) {
                ((AnimatedSprite) ln.getChild("st0").getChild(0).getChild("sb0")).setIndex(this.cursor / 4);
                this.updateGrid(KartCanvas.getInstance().screen.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().screen.slots[cursor][0], true, (byte) 7);
            }
        } else if (isKeyPressed(4100)) {
            if (this.cursor >= 4) {
                this.cursor = (byte) (this.cursor - 4);
                ((AnimatedSprite) ln.getChild("st0").getChild(0).getChild("sb0")).reset();
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().screen.itemCount > 0) {
                this.updateGrid(KartCanvas.getInstance().screen.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().screen.slots[cursor][0], true, (byte) 7);
            }
        } else if (isKeyPressed(8448)) {
            // Moving down a row only when a full row lies below; landing past the end is clamped
            // to the last item.
            if (this.cursor < KartCanvas.getInstance().screen.itemCount - 4) {
                this.cursor = (byte) (this.cursor + 4);
                if (this.cursor >= KartCanvas.getInstance().screen.itemCount) {
                    this.cursor = (byte) (KartCanvas.getInstance().screen.itemCount - 1);
                }
                ((AnimatedSprite) ln.getChild("st0").getChild(0).getChild("sb0")).advance();
            }
            if (this.cursor - this.scrollOffset >= 20) {
                this.scrollOffset += 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().screen.itemCount > 0) {
                this.updateGrid(KartCanvas.getInstance().screen.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().screen.slots[cursor][0], true, (byte) 7);
            }
        } else if (isKeyPressed(786432) || this.hit(165, 280, 75, 40)) {
            goToState((byte) 80);
        } else if ((isKeyPressed(0x00020000)
            || this.hit(0, 280, 75, 40)) && KartCanvas.getInstance().screen.itemCount != 0) {
            showItemBar(1, KartCanvas.getInstance().screen.slots[cursor][1], (byte) 2);
        }
        this.drawTiles();
    }

    private void showItemDetail(byte id, boolean full) {
        short[][] dresses = KartCanvas.getInstance().dresses;
        UiNode ln = getLayer("grid").getChild("st4").getChild(0);
        if (full) {
            ln.getChild("st0").textColor = 0xff99;
            ln.getChild("st0").bgColor = 0x33ff;
            ln.getChild("st1").setLabel(106, "0304", 13, 13);
            ln.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        ln.getChild("st0").setText(text((int) dresses[id][1]));
        String s = new StringBuffer().append("").append(dresses[id][7]).toString();
        ln.getChild("st4").setLabel(112, s, 7, 10);
        String s1 = "";
        // Each level in column 6 adds one "12" pair to the label.
        for (int i = 0; i < dresses[id][6]; i++) {
            s1 = new StringBuffer().append(s1).append("12").toString();
        }
        ln.getChild("st5").setLabel(106, s1, 13, 13);
    }

    private void showItemStat(byte id, boolean full, byte stat) {
        short[][] stones = KartCanvas.getInstance().stones;
        UiNode ln = getLayer("grid").getChild("st4").getChild(0);
        if (full) {
            ln.getChild("st0").textColor = 0xff99;
            ln.getChild("st0").bgColor = 0x33ff;
            ln.getChild("st1").setLabel(106, "0304", 13, 13);
            ln.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        ln.getChild("st0").setText(new StringBuffer().append(
            text((int) stones[id][2])).append(text((int) stones[id][1])).toString());
        // Stat 8 always shows 200 instead of a column value.
        String s = stat == 8 ? "200" : new StringBuffer().append("").append(stones[id][stat]).toString();
        ln.getChild("st4").setLabel(112, s, 7, 10);
        String s1 = "";
        for (int i = 0; i < stones[id][5]; i++) {
            s1 = new StringBuffer().append(s1).append("12").toString();
        }
        ln.getChild("st5").setLabel(106, s1, 13, 13);
    }
}
