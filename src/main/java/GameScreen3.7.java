import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {

    private boolean confirmPending;
    private byte scrollOffset;
    public short pageIndex;
    public boolean animating;

    private Image[] icons;

    private byte scriptPos;
    private String[] chatLines;
    private short[][] script;

    private short[][] frameTable2;
    private int[][] gridTable;

    private int deltaX;
    private int deltaY;

    private byte state;

    private boolean dirty;

    private short tutorialTimer;

    private byte phase = 0;

    private void updateGrid(int selIdx)
    {
        UiNode layer = getLayer("grid");
        int x, y;
        // A selection of -1 hides all three markers and leaves their positions as they were.
        if (selIdx == -1)
        {
            ((Widget2)layer.getChild("st2")).visible = false;
            ((Widget2)layer.getChild("st3")).visible = false;
            ((Widget2)layer.getChild("st4")).visible = false;
            return;
        }
        // Positions 12 and above on the visible grid use a different base offset, frame and a
        // marker placed 67 above the cell; lower positions place it 20 below. Each row holds 4
        // cells, 43 wide and 41 tall, so position 5 sits in column 1, row 1.
        if (cursor - scrollOffset >= 12)
        {
            x = 34 + ((cursor - scrollOffset) % 4) * 43;
            y = 43 + ((cursor - scrollOffset) / 4) * 41;
            layer.getChild("st3").setFrame(1);
            layer.getChild("st3").setX(x);
            layer.getChild("st3").setY(y);
            x = 5 + ((cursor - scrollOffset) % 4) * 28;
            layer.getChild("st2").setX(x);
            layer.getChild("st2").setY(y - 67);
            layer.getChild("st4").setX(x);
            layer.getChild("st4").setY(y - 67);
        }
        else
        {
            x = 51 + ((cursor - scrollOffset) % 4) * 43;
            y = 90 + ((cursor - scrollOffset) / 4) * 41;
            layer.getChild("st3").setFrame(2);
            layer.getChild("st3").setX(x);
            layer.getChild("st3").setY(y);
            x = 5 + ((cursor - scrollOffset) % 4) * 28;
            layer.getChild("st2").setX(x);
            layer.getChild("st2").setY(y + 20);
            layer.getChild("st4").setX(x);
            layer.getChild("st4").setY(y + 20);
        }
        ((Widget2)layer.getChild("st2")).visible = true;
        ((Widget2)layer.getChild("st3")).visible = true;
        ((Widget2)layer.getChild("st4")).visible = true;
    }

    // Each page shows two entries: dresses first, then stones.
    private void showPage(short index)
    {
        UiNode layer, child;
        int i, j;
        if (icons == null)
        {
            icons = ImageLoader.loadImages("icons", 38);
        }
        layer = getLayer("book");
        // Page index doubles to the first entry index: page 3 starts at entry 6. Entries past the
        // dress count map into stones, so with 5 dresses entry 6 is stone 1.
        if ((i = index << 1) >= KartCanvas.getInstance().dresses.length)
        {
            layer.getChild("st17").setText("");
            layer.getChild("st18").setText("");
            setAltButtonsVisible(false);
            layer.getChild("st1").setPos(34, 0);
            // j is the stone index inside progress[1] and stones; the first stone entry shares a
            // page with the last dress only when the dress count is odd, and that case is handled
            // by the dress branch below.
            j = i - KartCanvas.getInstance().dresses.length;
            if ((KartCanvas.getInstance().screen.progress)[1][j] == 1)
            {
                layer.getChild("st7").setNumber(0, KartCanvas.getInstance().stones[j][3]);
                child = layer.getChild("st9").getChild(0);
                child.getChild("st0").foreColor = 0xff99;
                child.getChild("st0").backColor = 0x33ff;
                child.getChild("st0").setText("" + getString(KartCanvas.getInstance().stones[j][2]) + getString(KartCanvas.getInstance().stones[j][1]));
                child.getChild("st1").setFrames(106, "0304", 13, 13);
                child.getChild("st2").setFrames(106, "000102", 13, 13);
                child.getChild("st3").setFrames(106, "1617", 13, 13);
                // Frame sequence strings are pairs of two-digit frame numbers; each unit of
                // stones[j][5] adds one "12" frame, so a value of 3 yields "121212".
                child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setFrames(106, str, 13, 13);
            }
            else
            {
                layer.getChild("st7").setNumber(0, -1);
                child = layer.getChild("st9").getChild(0);
                child.getChild("st0").foreColor = 0xff99;
                child.getChild("st0").backColor = 0x33ff;
                child.getChild("st0").setText("？？？");
                child.getChild("st1").setFrames(106, "0304", 13, 13);
                child.getChild("st2").setFrames(106, "000102", 13, 13);
                child.getChild("st3").setFrames(106, "1617", 13, 13);
                child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setFrames(106, str, 13, 13);
            }
            // The second slot on a stone page is hidden when it runs past the end of the stone
            // list.
            j++;
            if (j < KartCanvas.getInstance().screen.progress[1].length && KartCanvas.getInstance().screen.progress[1][j] == 1)
            {
                layer.getChild("st8").setNumber(0, KartCanvas.getInstance().stones[j][3]);
                ((Widget2)layer.getChild("st10")).visible = true;
                child = layer.getChild("st10").getChild(0);
                child.getChild("st0").foreColor = 0xff99;
                child.getChild("st0").backColor = 0x33ff;
                child.getChild("st0").setText("" + getString(KartCanvas.getInstance().stones[j][2]) + getString(KartCanvas.getInstance().stones[j][1]));
                child.getChild("st1").setFrames(106, "0304", 13, 13);
                child.getChild("st2").setFrames(106, "000102", 13, 13);
                child.getChild("st3").setFrames(106, "1617", 13, 13);
                child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setFrames(106, str, 13, 13);
            }
            else if (j < KartCanvas.getInstance().screen.progress[1].length)
            {
                layer.getChild("st8").setNumber(0, -1);
                ((Widget2)layer.getChild("st10")).visible = true;
                child = layer.getChild("st10").getChild(0);
                child.getChild("st0").foreColor = 0xff99;
                child.getChild("st0").backColor = 0x33ff;
                child.getChild("st0").setText("？？？");
                child.getChild("st1").setFrames(106, "0304", 13, 13);
                child.getChild("st2").setFrames(106, "000102", 13, 13);
                child.getChild("st3").setFrames(106, "1617", 13, 13);
                child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setFrames(106, str, 13, 13);
            }
            else
            {
                layer.getChild("st8").setNumber(0, -1);
                ((Widget2)layer.getChild("st10")).visible = false;
            }
            return;
        }
        layer.getChild("st1").setPos(0, 0);
        if ((KartCanvas.getInstance().screen.progress)[0][i] == 1)
        {
            setAltButtonsVisible(true);
            layer.getChild("st7").setImage(icons[KartCanvas.getInstance().dresses[i][0]]);
            // A dress counts as equipped when it sits in either slotA or slotB; the header then
            // shows text 268 instead of 199.
            if (KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i) {
                layer.getChild("st17").foreColor = 0xff5101;
                layer.getChild("st17").backColor = 0x9a1200;
                layer.getChild("st17").setText(getString(256));
            } else {
                layer.getChild("st17").setText("");
            }
            setHeaderText((KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i)?268:199);
            child = layer.getChild("st9").getChild(0);
            child.getChild("st0").foreColor = 0xff99;
            child.getChild("st0").backColor = 0x33ff;
            child.getChild("st0").setText(getString(KartCanvas.getInstance().dresses[i][1]));
            child.getChild("st1").setFrames(106, "0304", 13, 13);
            child.getChild("st2").setFrames(106, "000102", 13, 13);
            child.getChild("st3").setFrames(106, "1617", 13, 13);
            child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setFrames(106, str, 13, 13);
        }
        else
        {
            setAltButtonsVisible(false);
            layer.getChild("st7").setNumber(0, -1);
            layer.getChild("st17").setText("");
            child = layer.getChild("st9").getChild(0);
            child.getChild("st0").foreColor = 0xff99;
            child.getChild("st0").backColor = 0x33ff;
            child.getChild("st0").setText("？？？");
            child.getChild("st1").setFrames(106, "0304", 13, 13);
            child.getChild("st2").setFrames(106, "000102", 13, 13);
            child.getChild("st3").setFrames(106, "1617", 13, 13);
            child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setFrames(106, str, 13, 13);
        }
        i++;
        // A dress page whose second entry runs past progress[0] hides the second slot rather than
        // showing a stone there.
        if (i >= KartCanvas.getInstance().screen.progress[0].length) {
            layer.getChild("st8").setNumber(0, -1);
            ((Widget2)layer.getChild("st10")).visible = false;
            layer.getChild("st18").setText("");
            return;
        }
        if (KartCanvas.getInstance().screen.progress[0][i] == 1)
        {
            layer.getChild("st8").setImage(icons[KartCanvas.getInstance().dresses[i][0]]);
            if (KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i) {
                layer.getChild("st18").foreColor = 0xff5101;
                layer.getChild("st18").backColor = 0x9a1200;
                layer.getChild("st18").setText(getString(256));
            } else {
                layer.getChild("st18").setText("");
            }
            setHeaderText((KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i)?268:199);
            ((Widget2)layer.getChild("st10")).visible = true;
            child = layer.getChild("st10").getChild(0);
            child.getChild("st0").foreColor = 0xff99;
            child.getChild("st0").backColor = 0x33ff;
            child.getChild("st0").setText(getString(KartCanvas.getInstance().dresses[i][1]));
            child.getChild("st1").setFrames(106, "0304", 13, 13);
            child.getChild("st2").setFrames(106, "000102", 13, 13);
            child.getChild("st3").setFrames(106, "1617", 13, 13);
            child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setFrames(106, str, 13, 13);
        }
        else
        {
            layer.getChild("st8").setNumber(0, -1);
            ((Widget2)layer.getChild("st10")).visible = true;
            layer.getChild("st18").setText("");
            child = layer.getChild("st10").getChild(0);
            child.getChild("st0").foreColor = 0xff99;
            child.getChild("st0").backColor = 0x33ff;
            child.getChild("st0").setText("？？？");
            child.getChild("st1").setFrames(106, "0304", 13, 13);
            child.getChild("st2").setFrames(106, "000102", 13, 13);
            child.getChild("st3").setFrames(106, "1617", 13, 13);
            child.getChild("st4").setFrames(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setFrames(106, str, 13, 13);
        }
    }

    private void openBook() {
        UiNode layer = getLayer("book");
        // State 80 means the book was just entered from outside, so the page and the turn state
        // are reset and the page buttons reset to their idle frames.
        if (defaultState == 80) {
            pageIndex = 0;
            state = 1;
            layer.getChild("st11").getChild(0).getChild("st1").setFrames(106, "080910", 13, 13);
            layer.getChild("st11").getChild(0).getChild("st2").setFrames(-1, "14", 13, 13);
            layer.getChild("st12").getChild(0).getChild("st2").setFrames(-1, "15", 13, 13);
            layer.getChild("st12").getChild(0).getChild("st1").setFrames(106, "110910", 13, 13);
        }
        cursor = 0;
        showCode("101112");
        // A forward turn starts with st14 shown; a backward turn starts with st15 raised to -84 so
        // the animation slides it down.
        if (layer != null) {
            if (state == 1) {
                ((Widget2)layer.getChild("st14")).visible = true;
            } else if (state == 3) {
                ((Widget2)layer.getChild("st15")).visible = true;
                layer.getChild("st15").setY(-84);
            }
        }
        showPage(pageIndex);
        animTick = 0;
        selectButton("book", -1);
        setLayerVisible("book", true);
    }

    // States: 1/2 turn forward, 3/4 turn back, anything else handles input.
    private void updateState(int time)
    {
        UiNode layer = getLayer("book");
        int i;
        switch (state)
        {
        case 1:
            ((Widget2)layer.getChild("st14")).visible = false;
            ((Widget2)layer.getChild("st15")).visible = true;
            state = 2;
            break;
        case 2:
            if (animTick < 250) {
                // Over 250 ms the sheet slides from y 73 up to -84, a travel of 157; at 125 ms it
                // sits at 73 - 78 = -5.
                layer.getChild("st15").setY(73 - animTick * 157 / 250);
                animTick += time;
                break;
            }
            // Holding the forward key past the end of the animation chains the next turn; at the
            // last page the index is rolled back and state stays 2.
            if (isKeyHeld(32832))
            {
                pageIndex++;
                // The last page is the one holding entry dresses + stones - 1; with 5 dresses and
                // 4 stones, page 4 is the last, as 5 * 2 = 10 is not below 9.
                if ((pageIndex << 1) >= KartCanvas.getInstance().dresses.length + KartCanvas.getInstance().stones.length) {
                    pageIndex--;
                    break;
                }
                state = 1;
                openBook();
            }
            else
            {
                layer.getChild("st15").setY(73);
                ((Widget2)layer.getChild("st15")).visible = false;
                selectButton("book", (int)cursor);
                state = 0;
            }
            break;
        case 3:
            if (animTick < 250) {
                // Backward turn runs the same 157 pixel slide in reverse, from -84 down to 73 over
                // 250 ms.
                layer.getChild("st15").setY(-84 + animTick * 157 / 250);
                animTick += time;
                break;
            }
            if (isKeyHeld(16400))
            {
                if (pageIndex > 0)
                {
                    pageIndex--;
                    state = 3;
                    openBook();
                }
            }
            else
            {
                layer.getChild("st15").setY(73);
                ((Widget2)layer.getChild("st15")).visible = false;
                ((Widget2)layer.getChild("st14")).visible = true;
                selectButton("book", (int)cursor);
                // State 4 waits one more frame before hiding st14, so the restored page is drawn
                // once with it in place.
                state = 4;
            }
            break;
        case 4:
            ((Widget2)layer.getChild("st14")).visible = false;
            state = 0;
            break;
        // States 0, 2 and 4 share this branch only for 0; 2 and 4 never reach it because each has
        // its own case. Every pass through the switch ends in drawTiles, including the breaks
        // taken mid-case.
        default:
            // The book tutorial is shown only the first time; its flag is saved at once, so
            // closing the game mid-tutorial does not show it again.
            if (KartCanvas.getInstance().screen.tutorialDone[0] == 0) {
                UiNode layer1 = getLayer("tuto");
                layer1.getChild("st0").getChild(0).getChild("st0").setSize(7);
                layer1.getChild("st0").getChild(0).getChild("st1").setSize(7);
                layer1.getChild("st0").getChild(0).getChild("st4").setSize(7);
                layer1.getChild("st0").getChild(0).getChild("st6").setFrames(4, "1516", 17, 14);
                layer1.getChild("ta3").foreColor = 6375110;
                layer1.getChild("ta3").setText(getString(234));
                ((Widget2)layer1.getChild("ta3")).visible = true;
                ((Widget2)layer1.getChild("st4")).visible = false;
                layer1.getChild("st4").foreColor = 6375110;
                layer1.getChild("st4").setText("点击此处继续");
                for (i = 0; i < 3; i++) {
                    ((Widget2)layer1.getChild("st" + (i + 1))).visible = false;
                    ((Widget2)layer1.getChild("ta" + i)).visible = false;
                }
                setLayerVisible("tuto", true);
                KartCanvas.getInstance().screen.tutorialDone[0] = 1;
                KartCanvas.getInstance().screen.save();
                tutorialTimer = -1;
                animTick = 0;
            } else {
                if (((Widget2)getLayer("tuto")).visible) {
                    // Blink the continue hint every 500 ms
                    if (tutorialTimer >= 0 && tutorialTimer < 1000) {
                        if (tutorialTimer < 1000) {
                            tutorialTimer += time;
                            if ((tutorialTimer / 500 % 2) == 1) {
                                ((Widget2)getLayer("tuto").getChild("st4")).visible = true;
                            } else {
                                ((Widget2)getLayer("tuto").getChild("st4")).visible = false;
                            }
                        }
                    } else {
                        tutorialTimer = 0;
                    }
                    if (isKeyDown(196640) || isTouchIn(49, 239, 133, 33)) {
                        ((Widget2)getLayer("tuto").getChild("ta3")).visible = false;
                        setLayerVisible("tuto", false);
                    }
                    break;
                }
                // Cursor stays within 0 and 1, the two entries of the page; the alternate buttons
                // show only for an unlocked dress.
                if (isKeyDown(4100)) {
                    if (cursor > 0)
                    {
                        cursor--;
                        selectButton("book", (int)cursor);
                        i = pageIndex * 2 + cursor;
                        if (i < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().screen.progress)[0][i] == 1) {
                            setAltButtonsVisible(true);
                            setHeaderText((KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i)?268:199);
                        } else {
                            setAltButtonsVisible(false);
                        }
                    }
                    break;
                } else if (isKeyDown(8448)) {
                    if (cursor < 1)
                    {
                        cursor++;
                        selectButton("book", (int)cursor);
                        i = pageIndex * 2 + cursor;
                        if (i < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().screen.progress)[0][i] == 1) {
                            setAltButtonsVisible(true);
                            setHeaderText((KartCanvas.getInstance().screen.slotA == i || KartCanvas.getInstance().screen.slotB == i)?268:199);
                        } else {
                            setAltButtonsVisible(false);
                        }
                    }
                    break;
                } else if (isKeyDown(32832) || isTouchIn(90, 242, 68, 48))
                {
                    pageIndex++;
                    if ((pageIndex << 1) >= KartCanvas.getInstance().dresses.length + KartCanvas.getInstance().stones.length) {
                        pageIndex--;
                        break;
                    }
                    state = 1;
                    openBook();
                } else if (isKeyDown(16400) || isTouchIn(17, 242, 68, 48))
                {
                    if (pageIndex > 0)
                    {
                        pageIndex--;
                        state = 3;
                        openBook();
                    }
                } else if (isKeyDown(196640) || isTouchIn(0, 280, 75, 40)) {
                    // Equip works only on unlocked dresses; stones are ignored here since their
                    // index is at or past the dress count.
                    short slot = (short) (pageIndex * 2 + cursor);
                    if (slot < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().screen.progress)[0][slot] == 1)
                    {
                        // Toggle the dress in its slot
                        if (KartCanvas.getInstance().screen.slotA == slot) {
                            KartCanvas.getInstance().screen.slotA = -1;
                        } else if (KartCanvas.getInstance().screen.slotB == slot) {
                            KartCanvas.getInstance().screen.slotB = -1;
                        } else if ((KartCanvas.getInstance().dresses[slot])[3] == 0) {
                            KartCanvas.getInstance().screen.slotA = slot;
                        } else {
                            KartCanvas.getInstance().screen.slotB = slot;
                        }
                        // The change is saved before the page is redrawn so the marker on the page
                        // matches the stored slots.
                        confirmPending = true;
                        KartCanvas.getInstance().screen.save();
                        showPage(pageIndex);
                        setHeaderText(2);
                    }
                } else if (isKeyDown(786432) || isTouchIn(165, 280, 75, 40)) {
                    goToState((byte) 80);
                }
            }
        }
        drawTiles();
    }

    private void loadChat(String id, byte tileID) {
        ResourceLoader li;
        li = ResourceLoader.getLoader();
        // Chat lines and the script are each loaded once and kept; a later call with another id or
        // tileID reuses the cached script while it is non-null.
        if ((this.chatLines == null) && li.open("" + names[3] + "chat", "cwa"))
        {
            this.chatLines = li.readStrings()[0];
            li.close();
        }
        if ((this.script == null))
        {
            // If the script file cannot be opened, script stays null and runScript is not reached,
            // so later calls will try the open again.
            if (!li.open("" + names[3] + id, "3d")) {
                return;
            }
            this.script = li.scripts[tileID];
            li.close();
            this.scriptPos = 0;
        }
        runScript();
    }

    private void runScript()
    {
        UiNode layer;
        int i, x;
        byte stage;
        // scriptPos equal to the script length means the script has finished; calls after that do
        // nothing.
        if (this.scriptPos == this.script.length) {
            return;
        }
        layer = getLayer("chat");
        switch (this.script[this.scriptPos][1]) {
        case 0:
            for (i = 0; i < 6; i++) {
                ((Widget2)layer.getChild("st" + i)).visible = false;
            }
            x = this.script[this.scriptPos][2];
            layer.getChild("ta0").fontColor = Palette.highlight;
            layer.getChild("ta0").setText(this.chatLines[x]);
            setLayerVisible("chat", true);
            break;
        case 5:
            for (i = 0; i < 6; i++) {
                ((Widget2)layer.getChild("st" + i)).visible = false;
            }
            x = this.script[this.scriptPos][2];
            layer.getChild("ta0").fontColor = Palette.highlight;
            layer.getChild("ta0").setText(this.chatLines[x]);
            setLayerVisible("chat", true);
            break;
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
            break;
        case 6:
            if (script[scriptPos][2] == 112) {
                KartCanvas.getInstance().screen.stage = 0;
                if (KartCanvas.getInstance().screen.energy < 100) {
                    KartCanvas.getInstance().screen.energy++;
                }
                KartCanvas.getInstance().screen.save();
            }
            // The script's third value doubles as the target state; value 112 also resets stage to
            // 0 and adds one energy, capped at 100, and saves before the state change.
            goToState((byte) script[scriptPos][2]);
            return;
        case 7:
            setLayerVisible("chat", false);
            stage = KartCanvas.getInstance().screen.stage;
            // Stage 0 maps to row 0; stage s above 0 maps to row (s - 1) * 5, e.g. stage 3 gives
            // row 10. The move then spans five rows, so frameTable2 needs at least x + 6 rows for
            // the read of row x + 5.
            x = (stage == 0)?stage:(stage - 1) * 5;
            animating = true;
            animTick = 0;
            // deltaX and deltaY hold the whole distance between the two table rows; column 1 is
            // the x value and column 2 the y value used for the move.
            deltaX = frameTable2[x + 5][1] - frameTable2[x][1];
            deltaY = frameTable2[x + 5][2] - frameTable2[x][2];
            break;
        case 8:
            // Grant the first kart not yet rewarded
            for (i = 0; KartCanvas.getInstance().screen.rewards[i] == 1; ) {
                i++;
                if (i == KartCanvas.getInstance().screen.rewards.length) {
                    break;
                }
            }
            if (i < KartCanvas.getInstance().screen.rewards.length) {
                KartCanvas.getInstance().screen.rewards[i] = 1;
                showMessageDialog(buildMessage(25, "奖励：\\" + getString(13 + i) + "卡丁车"), (byte) 0);
                return;
            }
            break;
        case 9:
            if (KartCanvas.getInstance().screen.energy < 1) {
                // With no energy left the script halts on a message and scriptPos is not advanced,
                // so the same step runs again on the next call.
                showMessageDialog(chatLines[script[scriptPos][2]], (byte) 0);
                return;
            }
            // With energy available this step is skipped at once and the next one runs in the same
            // call; a run of such steps recurses once per step.
            scriptPos++;
            runScript();
            break;
        }
    }
}
