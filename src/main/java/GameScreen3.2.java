import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {

    private boolean dirty;

    private short[][] frameTable = null;
    private short[][][] layoutTable = null;
    private Image[][] images = null;
    private int[][] gridTable;
    private byte state;
    private String[] texts; // 星座的介绍信息
    private int pendingSlot; // 待读取的当前选中的存档

    // 粒子特效
    private Image[] particleImages;
    private int[][] particles;
    public short[] frameBuffer = new short[5];

    private byte phase = 0;

    private void updateSlotSelect(int dt) {
        switch (state) {
        case 1: // 依次从下方移入
            animStep += dt;
            if (animStep < 500) {
                UiNode savedata = getLayer("savedata");
                // The three cards slide in staggered: st0 takes 500 ms, st1 700 ms and st2 900 ms
                // to rise from their start heights to y = 22. For example, at animStep 350 st1 is
                // at 238 - 216*350/700 = 130.
                savedata.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                // 238 - 216 reaches 22 exactly when animStep = 700, so st1 meets the resting row
                // at the end of its own duration.
                savedata.getChild("st1").setY((short) (238 - (216 * animStep) / 700));
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else if (animStep < 700) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) 22);
                savedata.getChild("st1").setY((short) (238 - (216 * animStep) / 700));
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else if (animStep < 900) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) 22);
                savedata.getChild("st1").setY((short) 22);
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else {
                // Once all cards are in place, selection resets to the first slot and state 0
                // starts taking input.
                tutorialPage = 0;
                animStep = 0;
                selectButton("savedata", tutorialPage);
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) 22);
                savedata.getChild("st1").setY((short) 22);
                savedata.getChild("st2").setY((short) 22);
                state = 0;
            }
            break;
        case 2: // 依次向上移出
            animStep += dt;
            if (animStep < 500) {
                UiNode savedata = getLayer("savedata");
                // The cards slide out upward over 500 ms each, with st1 starting 200 ms and st2
                // starting 400 ms after st0. A card at 22 - 236 = -214 is fully off the top.
                savedata.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                if (animStep >= 200) {
                    savedata.getChild("st1").setY((short) (22 - (236 * (animStep - 200)) / 500));
                }
                if (animStep >= 400) {
                    savedata.getChild("st2").setY((short) (22 - (236 * (animStep - 400)) / 500));
                }
            } else if (animStep < 700) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) -214);
                savedata.getChild("st1").setY((short) (22 - (236 * (animStep - 200)) / 500));
                savedata.getChild("st2").setY((short) (22 - (236 * (animStep - 400)) / 500));
            } else if (animStep < 900) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) -214);
                savedata.getChild("st1").setY((short) -214);
                // This branch uses a 900 ms divisor for st2, not the 400 ms offset used above, so
                // st2's height jumps when animStep crosses 700.
                savedata.getChild("st2").setY((short) (22 - (236 * animStep) / 900));
            } else {
                animStep = 0;
                UiNode savedata = getLayer("savedata");
                // The cards are put back at y = 22 before leaving, so the layer is already laid
                // out if this screen is entered again.
                savedata.getChild("st0").setY((short) 22);
                savedata.getChild("st1").setY((short) 22);
                savedata.getChild("st2").setY((short) 22);
                byte[] slot = Game.getInstance().slots[tutorialPage];
                // slots[n][0] == 0 marks an empty slot. The slot index is kept in pendingSlot and
                // the flow goes to state 17 to create new data.
                if (slot[0] == 0) {
                    pendingSlot = tutorialPage;
                    goToState((byte) 17);
                    break;
                }
                Game.getInstance().screen = new PlayerData();
                // slot[1] is passed to load. If loading fails, the slot is treated as empty and
                // new data is created in the same slot.
                if (Game.getInstance().screen.load(slot[1])) {
                    goToState((byte) 21);
                } else {
                    pendingSlot = tutorialPage;
                    goToState((byte) 17);
                }
            }
            break;
        default:
            if (((Widget2) getLayer("mb")).visible) {
                // 消息框显示中
                if (isTouched(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    // Confirming the delete only clears the in-use flag. The card's st8 child is
                    // hidden and its st9 label is set to text 8 so the card shows as empty.
                    Game.getInstance().slots[tutorialPage][0] = 0;
                    ((Widget2) getLayer("savedata").getChild("st" + tutorialPage).getChildAt(0).getChild("st8")).visible = false;
                    getLayer("savedata").getChild("st" + tutorialPage).getChildAt(0).getChild("st9").setText(getText(8));
                    closeDialog();
                } else if (isTouched(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isKeyPressed(196640) || isTouched(0, 280, 70, 40)) {
                    // 确定
                    if (isDialogConfirmed()) {
                        Game.getInstance().slots[tutorialPage][0] = 0;
                        ((Widget2) getLayer("savedata").getChild("st" + tutorialPage).getChildAt(0).getChild("st8")).visible = false;
                        getLayer("savedata").getChild("st" + tutorialPage).getChildAt(0).getChild("st9").setText(getText(8));
                    }
                    closeDialog();
                }
            } else if (isTouched(0, 60, 240, 70)) {
                tutorialPage = 0;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                // The -1 call clears the highlight during the exit animation, after the slot has
                // already been stored in tutorialPage.
                selectButton("savedata", -1);
            } else if (isTouched(0, 135, 240, 70)) {
                tutorialPage = 1;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (isTouched(0, 210, 240, 70)) {
                tutorialPage = 2;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (isKeyPressed(4100)) {
                // Up and down keys move through slots 0..2 and wrap at both ends.
                tutorialPage--;
                if (tutorialPage < 0) {
                    tutorialPage = 2;
                }
                selectButton("savedata", tutorialPage);
            } else if (isKeyPressed(8448)) {
                tutorialPage++;
                if (tutorialPage > 2) {
                    tutorialPage = 0;
                }
                selectButton("savedata", tutorialPage);
            } else if (isKeyPressed(196640) || isTouched(0, 280, 70, 40)) {// 确定按钮
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (isKeyPressed(786432) || isTouched(170, 280, 70, 40)) {// 返回
                goToState((byte) 1);
            } else if (isKeyPressed(1) || isTouched(75, 280, 85, 40)) {// 删除存档按钮
                // Deleting an empty slot only shows a notice (dialog type 0). An occupied slot
                // gets a yes/cancel prompt (type 1), which the branch above handles.
                if (Game.getInstance().slots[tutorialPage][0] == 0) {
                    showMessageDialog("\u65e0\u5b58\u6863\u53ef\u5220\u9664", (byte) 0);
                } else {
                    showMessageDialog(getText(233), (byte) 1);
                }
            }
            break;
        }
        drawTiles();
        screenGraphics.setColor(0x33CCFF);
        // Centres the hint text horizontally and places it 10 pixels above the bottom edge,
        // measured from the current font height.
        screenGraphics.drawString(getText(232), (getScreenWidth() - stringWidth(getText(232))) >> 1, getScreenHeight()
            - getFont().getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * key is +1 or -1. tutorialPage chooses the field: 0 edits the month, 1 edits the day. The
     * zodiac image and description are refreshed afterwards in both cases.
     */
    private void adjustDate(int key) {
        PlayerData screen = Game.getInstance().screen;
        // February allows 29 days, so a leap-day date can always be chosen and no year is
        // involved.
        byte[] days = new byte[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        UiNode dateLayer = getLayer("g5");
        if (tutorialPage == 0) {
            screen.month += key;
            // month is zero-based (0..11) and wraps at both ends.
            if (screen.month < 0) {
                screen.month = 11;
            } else if (screen.month > 11) {
                screen.month = 0;
            }
            // If the new month is shorter than the current day, the day is clamped. For example,
            // 31 with a switch to April becomes 30.
            if (screen.day > days[screen.month]) {
                // 天数超过最大值-1后改变月份将天数切换为最大值
                screen.day = days[screen.month];
                StringBuffer strPeriod0;
                dateLayer.getChild("st2").setDigits(9,
                    (strPeriod0 = new StringBuffer()).append(screen.day).toString(),
                    16, 20);
            }
            StringBuffer strPeriod;
            // The display shows month+1 with two digits. Month index 8 shows as "09", index 9 as
            // "10".
            dateLayer.getChild("st1").setDigits(9,
                ((strPeriod = new StringBuffer()).append(screen.month < 9 ? "0" : "").append(screen.month + 1)).toString(),
                16, 20);
        } else if (tutorialPage == 1) {
            screen.day += key;

            // The day wraps within the current month: below 1 it goes to the month's last day,
            // past the last day it goes back to 1.
            if (screen.day < 1) {
                screen.day = days[screen.month];
            } else if (screen.day > days[screen.month]) {
                screen.day = 1;
            }
            StringBuffer strPeriod;
            dateLayer.getChild("st2").setDigits(9,
                ((strPeriod = new StringBuffer()).append(screen.day < 10 ? "0" : "").append(screen.day)).toString(),
                16, 20);
        }

        // Zodiac frames start at 10 in the st7 image strip, one frame per sign.
        getLayer("newdata").getChild("st0").getChildAt(0).getChild("st7").setFrame(0, 10 + screen.getZodiac());
        getLayer("newdata").getChild("ta0").setText(texts[screen.getZodiac()]);
    }

    private void enterDateSetup() {
        if (Game.getInstance().screen == null) {
            Game.getInstance().screen = new PlayerData();
        }

        ResourceLoader loader = ResourceLoader.getInstance();
        // texts is only set if the resource opens, and it is indexed by getZodiac() below.
        if (loader.open(resourcePaths[3] + "info", "cwa")) {
            texts = loader.getStrings()[0];
            loader.release();
        }
        showCode("52531854");
        UiNode newdata = getLayer("newdata");

        if (newdata != null) {
            PlayerData screen = Game.getInstance().screen;
            StringBuffer strPeriod1;
            StringBuffer strPeriod0;
            getLayer("g5").getChild("st1").setDigits(9,
                (strPeriod1 = new StringBuffer()).append(screen.month < 9 ? "0" : "").append(screen.month + 1).toString(),
                16, 20);

            getLayer("g5").getChild("st2").setDigits(9,
                (strPeriod0 = new StringBuffer()).append(screen.day < 10 ? "0" : "").append(screen.day).toString(),
                16, 20);

            newdata.getChild("st0").getChildAt(0).getChild("st0").setStyle(7);
            newdata.getChild("st0").getChildAt(0).getChild("st1").setStyle(7);
            newdata.getChild("st0").getChildAt(0).getChild("st4").setStyle(7);
            newdata.getChild("st0").getChildAt(0).getChild("st6").setDigits(4, "0809", 17, 14);
            ((Widget2) newdata.getChild("st0").getChildAt(0).getChild("st7")).visible = true;
            newdata
                .getChild("st0").getChildAt(0).getChild("st7").setFrame(0, 10 + screen.getZodiac());

            newdata.getChild("ta0").textColor = 16777215;
            newdata.getChild("ta0").highlightColor = 0x33CCFF;
            newdata.getChild("ta0").textStyle = Palette.defaultStyle;
            newdata.getChild("ta0").setText(texts[screen.getZodiac()]);

            ((Widget2) newdata.getChild("ta0")).visible = false;

            // Coming back from state 18, the panels start off-screen at the top (animStep 500
            // gives y = -214). State 3 then counts down to bring them back. Otherwise they rise
            // from below in state 1.
            if (defaultState == 18) {
                state = 3;
                animStep = 500;
                newdata.getChild("st0").setY((short) (22 - (236 * animStep / 500)));
                newdata.getChild("st1").setY((short) (22 - (236 * animStep / 500)));
            } else {
                state = 1;
                animStep = 0;
                newdata.getChild("st0").setY((short) (218 - (196 * animStep / 500)));
                newdata.getChild("st1").setY((short) (218 - (196 * animStep / 500)));
            }
            selectButton("newdata", -1);
        }
        setLayerVisible("newdata", true);

        // 播放菜单音乐
        Game.getInstance().playMusic("menu");
    }

    private void updateDateSetup(int dt) {
        switch (state) {
        case 1: // 从下方移入
            animStep += dt;
            if (animStep < 500) {
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                newdata.getChild("st1").setY((short) (218 - (196 * animStep) / 500));
            } else {
                tutorialPage = 0;
                animStep = 0;
                selectButton("newdata", tutorialPage);
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) 22);
                newdata.getChild("st1").setY((short) 22);
                ((Widget2) newdata.getChild("ta0")).visible = true;
                state = 0;
            }
            break;
        case 2: // 向上移出
            animStep += dt;
            if (animStep < 500) {
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                newdata.getChild("st1").setY((short) (22 - (236 * animStep) / 500));
                ((Widget2) newdata.getChild("ta0")).visible = false;
            } else {
                animStep = 0;
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) 22);
                newdata.getChild("st1").setY((short) 22);
                goToState((byte) 18);
            }
            break;

        case 3: // 从上方移回
            // animStep counts down from 500 here, reversing the exit motion of state 2.
            animStep -= dt;
            if (animStep > 0) {
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                newdata.getChild("st1").setY((short) (22 - (236 * animStep) / 500));
            } else {
                tutorialPage = 0;
                animStep = 0;
                selectButton("newdata", tutorialPage);
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) 22);
                newdata.getChild("st1").setY((short) 22);
                ((Widget2) newdata.getChild("ta0")).visible = true;
                state = 0;
            }
            break;

        default:
            if (((Widget2) getLayer("mb")).visible) {
                // 消息框显示中
                if (isTouched(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    // Cancelling the new-data setup drops the player data before returning to
                    // state 16.
                    Game.getInstance().screen = null;
                    goToState((byte) 16);
                    closeDialog();
                } else if (isTouched(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isKeyPressed(196640) || isTouched(0, 280, 70, 40)) {
                    // 确定
                    if (isDialogConfirmed()) {
                        Game.getInstance().screen = null;
                        goToState((byte) 16);
                    }
                    closeDialog();
                }

            } else if (isKeyPressed(16400) || isTouched(84, 150, 32, 18)) {
                tutorialPage = 0;
                selectButton("newdata", tutorialPage);
            } else if (isKeyPressed(32832) || isTouched(146, 150, 32, 18)) {
                tutorialPage = 1;
                selectButton("newdata", tutorialPage);
            } else if (isKeyPressed(4100) || (isTouchStarted(82, 105, 40, 42) && tutorialPage == 0)
                || (isTouchStarted(144, 105, 40, 42) && tutorialPage == 1)) {
                // A fresh press changes the value once and resets animStep. animStep is reused
                // here as the auto-repeat timer, so holding only repeats after 100 ms.
                animStep = 0;
                adjustDate(-1);
            } else if (isKeyPressed(8448) || (isTouchStarted(82, 169, 40, 42) && tutorialPage == 0)
                || (isTouchStarted(144, 169, 40, 42) && tutorialPage == 1)) {
                animStep = 0;
                adjustDate(1);
            } else if (isKeyHeld(4100) || (isTouched(82, 105, 40, 42) && tutorialPage == 0)
                || (isTouched(144, 105, 40, 42) && tutorialPage == 1)) {
                // 按住时每100毫秒调整一次
                if (animStep >= 100) {
                    animStep = 0;
                    adjustDate(-1);
                }
                // The timer grows while held. At 100 ms or more the value changes again and the
                // timer restarts, about ten steps per second.
                animStep += dt;
            } else if (isKeyHeld(8448) || (isTouched(82, 169, 40, 42) && tutorialPage == 0)
                || (isTouched(144, 169, 40, 42) && tutorialPage == 1)) {
                if (animStep >= 100) {
                    animStep = 0;
                    adjustDate(1);
                }
                animStep += dt;
            } else if (isKeyPressed(196640) || isTouched(0, 280, 75, 40)) {
                // animStep is not reset here. It was last used as the repeat timer, so any
                // leftover time shortens the exit animation.
                state = 2;
                selectButton("newdata", -1);
            } else if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
                showMessageDialog(getText(10), (byte) 1);
            }
            break;
        }
        drawTiles();
    }

    private void enterSexSelect() {
        UiNode newsex = getLayer("newsex");

        if (newsex != null) {
            newsex.getChild("st0").getChildAt(0).getChild("st6").setDigits(4, "0607", 17, 14);

            // 公/母图像
            newsex.getChild("st2").setFrame(0, 0x16 + Game.getInstance().screen.sex);

            state = 1;
            animStep = 0;
            newsex.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
            // The three parts each move 196 pixels over 500 ms and end at 22, 74 and 95, which
            // keeps their spacing.
            newsex.getChild("st1").setY((short) (270 - (196 * animStep) / 500));
            newsex.getChild("st2").setY((short) (291 - (196 * animStep) / 500));
        }
        setLayerVisible("newsex", true);
    }

    private void updateSexSelect(int dt) {
        switch (state) {
        case 1: // 从下方移入
            animStep += dt;
            if (animStep < 500) {
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                newsex.getChild("st1").setY((short) (270 - (196 * animStep) / 500));
                newsex.getChild("st2").setY((short) (291 - (196 * animStep) / 500));
            } else {
                animStep = 0;
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) 22);
                newsex.getChild("st1").setY((short) 74);
                newsex.getChild("st2").setY((short) 95);
                state = 0;
            }
            break;
        case 2: // 向上移出
            animStep += dt;
            if (animStep < 500) {
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                newsex.getChild("st1").setY((short) (74 - (236 * animStep) / 500));
                newsex.getChild("st2").setY((short) (95 - (236 * animStep) / 500));

            } else {
                animStep = 0;
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) 22);
                newsex.getChild("st1").setY((short) 74);
                newsex.getChild("st2").setY((short) 95);
                goToState((byte) 19);
            }
            break;

        case 3: // 向下移出(取消功能)
            animStep -= dt;
            if (animStep > 0) {
                UiNode newsex = getLayer("newsex");
                // Cancel plays the slide-in backwards from animStep 500 down to 0, so the panels
                // drop back below before returning to state 17.
                newsex.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                newsex.getChild("st1").setY((short) (270 - (196 * animStep) / 500));
                newsex.getChild("st2").setY((short) (291 - (196 * animStep) / 500));
            } else {
                animStep = 0;
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) 22);
                newsex.getChild("st1").setY((short) 74);
                newsex.getChild("st2").setY((short) 95);
                goToState((byte) 17);
            }
            break;

        default:
            if (((Widget2) getLayer("mb")).visible) {
                // 消息框显示中
                if (isTouched(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    state = 2;
                    closeDialog();
                } else if (isTouched(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isKeyPressed(196640) || isTouched(0, 280, 70, 40)) {
                    // 提示确定
                    if (isDialogConfirmed()) {
                        state = 2;
                    }
                    closeDialog();
                }

            } else if (isKeyPressed(16400) || isTouched(36, 142, 55, 31)) {
                // Both arrow buttons just toggle sex between 0 and 1.
                Game.getInstance().screen.sex = (byte) ((Game.getInstance().screen.sex + 1) % 2);
                // 公/母图片
                getLayer("newsex").getChild("st2").setFrame(0, 0x16 + Game.getInstance().screen.sex);
            } else if (isKeyPressed(32832) || isTouched(148, 142, 55, 31)) {
                Game.getInstance().screen.sex = (byte) ((Game.getInstance().screen.sex + 1) % 2);
                // 公/母图片
                getLayer("newsex").getChild("st2").setFrame(0, 0x16 + Game.getInstance().screen.sex);
            } else if (isKeyPressed(196640) || isTouched(0, 280, 75, 40)) {
                showMessageDialog(getText(11), (byte) 1);
            } else if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
                state = 3;
                animStep = 500;
            }
            break;
        }
        drawTiles();
    }

    private void loadZodiacData() {
        // Loads only once. A non-null frameTable means all twelve entries are already filled.
        if (frameTable != null) {
            return;
        }
        // LOAD CARTOON FILES
        frameTable = new short[12][];
        layoutTable = new short[12][][];
        byte[] bs = null;
        {
            for (int i = 0; i < 12; i++) {
                // Each zs_i resource is read into a fixed 200-byte buffer. holder is the shared
                // read offset: readShorts advances it, and readShortTable continues from there.
                bs = new byte[200];
                int[] holder = new int[] { 0 };
                readResource(bs, "zs/zs_" + i, 0);
                frameTable[i] = readShorts(bs, frameTable[i], holder);
                layoutTable[i] = readShortTable(bs, layoutTable[i], holder);
            }
        }
    }

    private void loadZodiacImages() {
        images = new Image[3][];
        // Slot 0 holds the twelve zodiac images, indexed by type. Slots 1 and 2 each hold one
        // image.
        images[0] = ImageLoader.loadSequence("zs", 12);
        images[1] = new Image[1];
        images[2] = new Image[1];
        images[1][0] = GameUtils.loadImage((byte) 5, "nan");
        images[2][0] = GameUtils.loadImage((byte) 5, "nv");
    }

    private void enterStarCar() {
        Cursor cursor = new Cursor();
        cursor.setup(Game.getInstance().screen.getZodiac(), new Vec3(120, 0, 280), 2);

        // 读取填表文件
        ResourceLoader loader = ResourceLoader.getInstance();
        if (loader.open(resourcePaths[3]
            + "a" + Game.getInstance().screen.getZodiac(), "2d")) {
            Game.getInstance().screen.tableData = loader.data;
            loader.release();
        }

        Game.getInstance().screen.currentType = cursor.type;
        // The starting type is recorded as both current and unlocked, and the slot chosen earlier
        // (pendingSlot) is then updated.
        Game.getInstance().screen.unlockedTypes[cursor.type] = 1;

        Game.getInstance().updateSlot(pendingSlot);

        Game.getInstance().screen.cursor = cursor;

        particleImages = ImageLoader.loadSequence("pt", 15);
        particles = new int[20][4];
        for (int i = 0; i < particles.length; ++i) {
            // Particle fields are: [0] image index (0, 5 or 10 to start a 5-frame group), [1] fall
            // speed, [2] x, [3] y. Starting y runs from -160 to 159, so the particles enter spread
            // out rather than all at once.
            particles[i][0] = random(3) * 5;
            particles[i][1] = random(5) + 1;
            particles[i][2] = random(240);
            particles[i][3] = random(320) - 160;
        }
        UiNode selectcar;
        if ((selectcar = getLayer("newcar")) != null) {
            selectcar.getChild("ta0").textColor = 0xffffff;
            selectcar.getChild("ta0").highlightColor = 0x33CCFF;
            selectcar.getChild("ta0").setText(
                formatText(25, getText(13 + Game.getInstance().screen.getZodiac())
                    + "\u5361\u4e01\u8f66\uff01\\\u8bf7\u597d\u597d\u4f7f\u7528\u5b83\u5f00\u59cb\u661f\u5ea7\u4e4b\u65c5\u5427~"));
        }
        setHeaderText(26);
        setOtherButtonsVisible(false);
        setLayerVisible("newcar", true);
    }

    private void drawZodiacSprite(int x, int y) {
        int schematicId = 0;
        int frameIndex = 0;
        int elementIndex = 0;
        int id = 0;
        int flags = 0;

        byte schematicIndex = Game.getInstance().screen.currentType;
        // sex 0 uses layout row 1 and any other value uses row 0.
        int modelIndex = (Game.getInstance().screen.sex == 0) ? 1 : 0;
        // Each layout entry is 4 shorts: frame index, x offset, y offset, draw flags. length >> 2
        // gives the entry count.
        for (int i = 0; i < (layoutTable[schematicIndex][modelIndex].length >> 2); ++i) {
            frameIndex = layoutTable[schematicIndex][modelIndex][i << 2];
            flags = layoutTable[schematicIndex][modelIndex][(i << 2) + 3];
            // A frame is 5 shorts starting at frameIndex*5. Its first short chooses the image set.
            System.arraycopy(frameTable[schematicIndex], frameIndex * 5, frameBuffer, 0,
                frameBuffer.length);
            id = frameBuffer[0];
            elementIndex = x + layoutTable[schematicIndex][modelIndex][(i << 2) + 1];
            schematicId = y + layoutTable[schematicIndex][modelIndex][(i << 2) + 2];
            // A positive id picks the single image in images[id]. id 0 picks the zodiac image for
            // currentType.
            if (id > 0) {
                drawFrame(screenGraphics, frameBuffer, elementIndex, schematicId, flags,
                    images[id][0]);
            } else {
                drawFrame(screenGraphics, frameBuffer, elementIndex, schematicId, flags,
                    images[id][schematicIndex]);
            }
        }
    }

    private void updateParticles() {
        drawTiles();
        drawZodiacSprite(130, 200);

        // 飘落特效
        for (int i = 0; i < particles.length; i++) {
            // The image index steps through its 5-frame group and wraps inside it. For example, 4
            // becomes 5, which is a multiple of 5, so it drops back to 0.
            particles[i][0]++;
            if ((particles[i][0] % 5) == 0) {
                particles[i][0] -= 5;
            }
            // Horizontal drift is a random step from -5 to +4 pixels per frame.
            particles[i][2] += -5 + random(10);
            particles[i][3] += particles[i][1];
            // A particle that falls past the bottom respawns near the top (y 0..19), faster than
            // at start (speed 10..19), in a random image group.
            if (particles[i][3] > getScreenHeight()) {
                particles[i][0] = random(3) * 5;
                particles[i][1] = random(10) + 10;
                particles[i][2] = random(240);
                particles[i][3] = random(20);
            }
            screenGraphics.drawImage(particleImages[particles[i][0]],
                particles[i][2], particles[i][3], Graphics.TOP | Graphics.LEFT);
        }
        if (isKeyPressed(196640) || (isTouched(0, 280, 75, 40))) {
            goToState((byte) 112);
        }
    }

}
