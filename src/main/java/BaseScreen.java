/*
 * Shared base for the game's screens. It runs a modal dialog on the "mb" layer, an about page with
 * three tutorial pages, a purchase panel on the "sms" layer that grants rewards, fade overlays, a
 * scrolling tiled background and a loading tip redrawn while a repeating timer runs. Subclasses
 * supply packet handling, key handling and goToState, which every exit path here calls with
 * returnState. The dialog needs showMessageDialog or showSelectDialog first, then one updateDialog
 * per frame, and isDialogConfirmed read before closeDialog. The purchase flow goes openPrompt,
 * then updateSms, then openForm, then completeSms, with progress held in panelState.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends BaseCanvas {
    /**
     * Pool of loading tips; pickTip copies one into currentTip, and drawMessage wraps it while the
     * timer runs.
     */
    public static final String[] tips = {"红色炸弹可以跟踪并攻击离你最近的目标。", "紫色炸弹直接攻击当前排名第一的对手。", "无敌护盾可以抵消一切敌对攻击。", "氮气加速能瞬间提高你的卡丁车速度。", "扔出的炸弹能炸飞踩中的车手。", "迷眼云雾能让车手看不清前进的道路。", "反向诅咒能让对手的操作左右相反。", "减速闪电能让所有对手速度降低。", "冰冻炸弹能让其它所有对手被原地冻住。", "无敌护盾可以解除反向诅咒效果。", "读取存档后开始新游戏金钱和星石保留。", "小星石可以合成普通星石。", "普通星石可以合成大星石。", "大星石可以合成极品星石。", "多彩星石的属性非常好，值得合成。"};
    public byte defaultState;
    public Graphics screenGraphics;
    public byte returnState;
    public byte tutorialPage;
    private static String currentTip = "";
    private boolean timerRunning;
    /**
     * The task and timer are created together, and stopTimer drops both, so the next startTimer
     * builds a fresh pair.
     */
    private TimerTask timerTask;
    private Timer timer;
    public byte animPhase;
    public short animStep;
    private byte maxSelection;
    public byte selection;
    public byte mode;
    public byte subState;
    public byte track;
    public byte flag;
    /**
     * Target width of the "mb" dialog that updateDialog grows toward: 200 for the selection
     * dialog, 180 to 220 for a message.
     */
    private int dialogWidth;
    /**
     * Static, so one dialog type is shared by every screen; -1 after closeDialog means no dialog,
     * which makes isDialogConfirmed return false.
     */
    public static byte dialogType;
    public byte renderMode;
    public short maxFade;
    public int itemType;
    public byte gridCols;
    public byte gridRows;
    public byte progress;
    public byte panelState;
    public short titleIndex;
    public short rewardAmount;
    /**
     * Each row holds the x,y origin of one 120px block that drawTiles draws and moves every call.
     */
    public int[][] backgroundTiles;
    public int tileRowCount;
    public int tileColCount;
    public Image[] tileImages;
    /**
     * promptTexts, promptIcons, promptTitles and promptCodes are parallel tables indexed by the
     * prompt type 0 to 3 that openForm receives.
     */
    public String[][] promptTexts = {{"尊敬的用户，您将获得关卡激活，"}, {"尊敬的用户，您将获得购买金钱，"}, {"尊敬的用户，您将获得特殊技能，"}, {"尊敬的用户，您将获得特殊道具，"}};
    public int[] promptIcons = {4, 2, 2, 2};
    public String[] promptTitles = {"关卡激活", "购买金钱", "特殊技能", "特殊道具"};
    public String[] promptCodes = {"01", "02", "03", "04"};
    public PromptScreen promptForm;

    public static void pickTip() {
        currentTip = null;
        // The index comes from randomInt over the tip count, so every tip can be picked the same
        // way.
        currentTip = tips[randomInt(tips.length)];
    }

    public abstract boolean processPacket(byte[] data);

    public abstract void handleKey(int elapsed);

    public void releaseGraphics() {
        this.screenGraphics = null;
        // The collection runs after the reference is dropped, so the canvas graphics can be
        // reclaimed; screenGraphics must be set again before any draw helper here is used.
        System.gc();
    }

    public static void showTime(UiNode layer, int elapsed) {
        int ms = 0;
        String min = "0";
        String sec = "00";
        String millis = "000";
        // An elapsed value of zero or less keeps the defaults "0", "00", "000". For example, 65432
        // gives ms 432, total seconds 65, seconds 5 and minutes 1, shown as "1", "05", "432".
        if (elapsed > 0) {
            ms = elapsed % 1000;
            int totalSeconds = elapsed / 1000;
            int seconds = totalSeconds % 60;
            int mm = totalSeconds / 60;
            // Milliseconds are padded to three digits and seconds to two; minutes are not padded.
            if (ms < 10) {
                millis = "00" + ms;
            } else if (ms < 100) {
                millis = "0" + ms;
            } else {
                millis = "" + ms;
            }
            if (seconds < 10) {
                sec = "0" + seconds;
            } else {
                sec = "" + seconds;
            }
            min = "" + mm;
        }
        layer.getChild("st1").setLabel(147, min, 14, 14);
        layer.getChild("st1").setMode(1);
        layer.getChild("st2").setLabel(147, sec, 14, 14);
        layer.getChild("st2").setMode(1);
        layer.getChild("st3").setLabel(147, millis, 14, 14);
        layer.getChild("st3").setMode(1);
    }

    public final void drawMessage(Graphics g) {
        // Draws nothing unless the timer is running, so the tip shows only between startTimer and
        // stopTimer.
        if (this.timerRunning) {
            g.setColor(8413216);
            g.drawString(getString(7), (getScreenWidth() - getStringWidth(7)) >> 1, 120, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            String tip = currentTip;
            int ln = 0;
            // wrap the tip every 10 characters
            while (tip.length() > 10) {
                String line = tip.substring(0, 10);
                // Each line is centred and placed 25px below the one before. A 23-character tip
                // draws 10, 10 and then 3 characters at y 140, 165 and 190.
                g.drawString(line, (getScreenWidth() - stringWidth(line)) >> 1, 140 + (25 * ln), Graphics.TOP | Graphics.LEFT);
                tip = tip.substring(10);
                ln++;
            }
            g.drawString(tip, (getScreenWidth() - stringWidth(tip)) >> 1, 140 + (25 * ln), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void startTimer() {
        // A second call while running would schedule the same task twice, so it returns at once.
        if (this.timerRunning) {
            return;
        }
        if (this.timer == null || this.timerTask == null) {
            this.timer = new Timer();
            this.timerTask = new FrameTask();
        }
        // FrameTask first runs after 10 ms and then every 100 ms.
        this.timer.schedule(this.timerTask, 10L, 100L);
        this.timerRunning = true;
    }

    public final void stopTimer() {
        // Clearing the flag first makes drawMessage stop drawing the tip at once. This method
        // needs a previous startTimer, because it cancels and drops the task and timer that
        // startTimer made.
        this.timerRunning = false;
        this.timerTask.cancel();
        this.timerTask = null;
        this.timer.cancel();
        this.timer = null;
        System.gc();
    }

    public final void renderTransition(int dt) {
        // The loaded layers are always drawn first; the overlay, if any, goes on top of them.
        ImageLoader.getInstance().draw(this.screenGraphics);
        // renderMode 1 draws an overlay that goes from opaque black to clear, 2 one that goes from
        // clear to black, and any other value draws no overlay.
        if (this.renderMode == 1) {
            drawFadeOut(dt);
        } else if (this.renderMode == 2) {
            drawFadeIn(dt);
        }
    }

    public static UiNode getLayer(String name) {
        return ImageLoader.getInstance().getLayer(name);
    }

    public static void setLayerVisible(String name, boolean visible) {
        ImageLoader.getInstance().setLayerVisible(name, visible);
    }

    public final void selectButton(String layerName, int index) {
        UiNode dialog = getLayer(layerName);
        if (dialog != null) {
            // Every button "bt0", "bt1" and so on up to childCount(1) is set, so only the one at
            // index is selected; an index of -1 clears them all.
            for (int i = 0; i < dialog.childCount(1); i++) {
                if (i == index) {
                    dialog.getChild("bt" + i).setSelected(true);
                } else {
                    dialog.getChild("bt" + i).setSelected(false);
                }
            }
        }
    }

    public final void showSelectDialog(int sel, int max, byte type) {
        // Only type 2 is handled; any other type returns with no state changed.
        if (type != 2) {
            return;
        }
        this.selection = (byte) sel;
        this.maxSelection = (byte) max;
        this.dialogWidth = 200;
        this.dialogType = type;
        // animPhase 1 with animStep 0 starts the grow animation in updateDialog. The dialog starts
        // 7px wide and centred, with its content hidden until that animation ends.
        this.animStep = (short) 0;
        this.animPhase = (byte) 1;
        UiNode dialog = getLayer("mb");
        dialog.visible = true;
        dialog.getChild("st0").setAnchor(7);
        dialog.getChild("st1").setAnchor(7);
        dialog.getChild("st4").setAnchor(7);
        dialog.getChild("st6").setLabel(4, "1516", 17, 14);
        dialog.getChild("ta0").visible = false;
        dialog.setX((short) ((getScreenWidth() - 7) >> 1));
        dialog.setY((short) ((getScreenHeight() - 100) >> 1));
        dialog.setWidth(7);
        dialog.setHeight(87);
        dialog.getChild("st7").visible = false;
        dialog.getChild("st8").visible = false;
        dialog.getChild("st9").visible = false;
        dialog.getChild("st10").visible = false;
        // st10 shows the current number, which updateDialog later changes within 1 to
        // maxSelection.
        dialog.getChild("st10").setLabel(99, this.selection + "", 12, 20);
        selectButton("mb", -1);
        setLayerVisible("mb", true);
    }

    public final void showMessageDialog(String text, byte type) {
        // The width is clamped to 160 to 200 and then given 20px of margin. For example, text
        // 120px wide becomes 160 and then 180.
        this.dialogWidth = getFont().stringWidth(text);
        if (this.dialogWidth > 200) {
            this.dialogWidth = 200;
        }
        if (this.dialogWidth < 160) {
            this.dialogWidth = 160;
        }
        this.dialogWidth += 20;
        this.dialogType = type;
        this.selection = (byte) 1;
        this.animStep = (short) 0;
        this.animPhase = (byte) 1;
        UiNode dialog = getLayer("mb");
        dialog.visible = true;
        dialog.getChild("st0").setAnchor(7);
        dialog.getChild("st1").setAnchor(7);
        dialog.getChild("st4").setAnchor(7);
        dialog.getChild("st6").setLabel(4, "1516", 17, 14);
        dialog.getChild("ta0").color = 13421772;
        dialog.getChild("ta0").outlineColor = 3342438;
        dialog.getChild("ta0").font = Palette.font;
        dialog.getChild("ta0").setText(text);
        // The text is stored now but kept hidden; updateDialog shows it once the dialog reaches
        // full width.
        dialog.getChild("ta0").visible = false;
        dialog.setX((short) ((getScreenWidth() - 7) >> 1));
        dialog.setY((short) ((getScreenHeight() - 100) >> 1));
        dialog.setWidth(7);
        dialog.setHeight(87);
        dialog.getChild("st7").visible = false;
        dialog.getChild("st8").visible = false;
        dialog.getChild("st9").visible = false;
        dialog.getChild("st10").visible = false;
        selectButton("mb", -1);
        setLayerVisible("mb", true);
    }

    public final void updateDialog(int dt) {
        UiNode dialog = getLayer("mb");
        switch (this.animPhase) {
            case 1:
                // the dialog grows horizontally over 250 ms before its content is shown
                this.animStep = (short) (this.animStep + dt);
                // Width grows in proportion to elapsed time and stays centred. With dialogWidth
                // 180 and animStep 125, the width is 90 and x is (screenWidth - 90) / 2.
                if (this.animStep < 250) {
                    dialog.setX((short) ((getScreenWidth() - ((this.dialogWidth * this.animStep) / 250)) >> 1));
                    dialog.setWidth((short) ((this.dialogWidth * this.animStep) / 250));
                    return;
                }
                dialog.setX((short) ((getScreenWidth() - this.dialogWidth) >> 1));
                dialog.setWidth((short) this.dialogWidth);
                // Type 0 shows only the st8 button with bt1 selected; types 1 and 2 show two
                // buttons with bt0 selected, and type 2 also shows st9 and st10 for the number
                // picker.
                switch (dialogType) {
                    case 0:
                        dialog.getChild("ta0").setText(dialog.getChild("ta0").text);
                        dialog.getChild("ta0").visible = true;
                        dialog.getChild("st7").visible = false;
                        dialog.getChild("st8").visible = true;
                        dialog.getChild("st8").getChild(0).getChild("st0").setAnchor(7);
                        dialog.getChild("st8").getChild(0).getChild("st1").setLabel(69, "23", 13, 14);
                        selectButton("mb", 1);
                        break;
                    case 1:
                        dialog.getChild("ta0").setText(dialog.getChild("ta0").text);
                        dialog.getChild("ta0").visible = true;
                        dialog.getChild("st7").visible = true;
                        dialog.getChild("st8").visible = true;
                        dialog.getChild("st7").getChild(0).getChild("st0").setAnchor(7);
                        dialog.getChild("st8").getChild(0).getChild("st0").setAnchor(7);
                        dialog.getChild("st8").getChild(0).getChild("st1").setLabel(69, "1", 13, 14);
                        selectButton("mb", 0);
                        break;
                    case 2:
                        dialog.getChild("st7").visible = true;
                        dialog.getChild("st8").visible = true;
                        dialog.getChild("st9").visible = true;
                        dialog.getChild("st10").visible = true;
                        dialog.getChild("st7").getChild(0).getChild("st0").setAnchor(7);
                        dialog.getChild("st8").getChild(0).getChild("st0").setAnchor(7);
                        dialog.getChild("st8").getChild(0).getChild("st1").setLabel(69, "1", 13, 14);
                        selectButton("mb", 0);
                        break;
                }
                // Phase 0 hands later frames to the input handling below.
                this.animPhase = (byte) 0;
                return;
            default:
                // Type 0 has no input handling here, so the caller must close it.
                switch (dialogType) {
                    case 0:
                        return;
                    case 1:
                        // The first input moves the selection to bt0 and the second to bt1; the
                        // third input closes the dialog, and isDialogConfirmed then reads which
                        // button was selected.
                        if (isHeld(16400) || consumePointerPress(41, 168, 47, 28)) {
                            selectButton("mb", 0);
                            return;
                        } else if (isHeld(32832) || consumePointerPress(148, 168, 49, 27)) {
                            selectButton("mb", 1);
                            return;
                        } else if (!isHeld(786432) && !consumePointerPress(170, 280, 70, 40)) {
                            return;
                        } else {
                            closeDialog();
                            return;
                        }
                    case 2:
                        if (isHeld(16400) || consumePointerPress(41, 168, 47, 28)) {
                            selectButton("mb", 0);
                            return;
                        } else if (isHeld(32832) || consumePointerPress(148, 168, 49, 27)) {
                            selectButton("mb", 1);
                            return;
                        } else if (!isPressed(4100) && !isTouchedIn(98, 88, 43, 54)) {
                            if (!isPressed(8448) && !isTouchedIn(98, 164, 43, 54)) {
                                if (!isHeld(4100) && !consumePointerPress(98, 88, 43, 54)) {
                                    if (!isHeld(8448) && !consumePointerPress(98, 164, 43, 54)) {
                                        if (!isHeld(786432) && !consumePointerPress(170, 280, 70, 40)) {
                                            return;
                                        }
                                        closeDialog();
                                        return;
                                    }
                                    this.selection = (byte) (this.selection - 1);
                                    if (this.selection == 0) {
                                        this.selection = this.maxSelection;
                                    }
                                    dialog.getChild("st10").setLabel(99, this.selection + "", 12, 20);
                                    return;
                                }
                                this.selection = (byte) (this.selection + 1);
                                if (this.selection > this.maxSelection) {
                                    this.selection = (byte) 1;
                                }
                                dialog.getChild("st10").setLabel(99, this.selection + "", 12, 20);
                                return;
                            }
                            this.selection = (byte) (this.selection - 1);
                            if (this.selection == 0) {
                                this.selection = this.maxSelection;
                            }
                            dialog.getChild("st10").setLabel(99, this.selection + "", 12, 20);
                            return;
                        } else {
                            this.selection = (byte) (this.selection + 1);
                            if (this.selection > this.maxSelection) {
                                this.selection = (byte) 1;
                            }
                            dialog.getChild("st10").setLabel(99, this.selection + "", 12, 20);
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    public final void closeDialog() {
        getLayer("mb");
        setLayerVisible("mb", false);
        // After this, isDialogConfirmed returns false, so callers must read the result before
        // closing.
        this.dialogType = (byte) -1;
    }

    public final boolean isDialogConfirmed() {
        if (this.dialogType == 1 || this.dialogType == 2) {
            // True when bt0 is the selected button, which updateDialog sets when the dialog opens
            // and which follows the player's moves.
            return getLayer("mb").getChild("bt0").selected;
        }
        return false;
    }

    public abstract void goToState(byte nextState);

    public void showAbout() {
        // Page 1 is the about text in "about"/ta0. The tutorial layer is set up here but stays
        // hidden until updateAbout moves to page 2 or later.
        drawTiles();
        UiNode about = getLayer("about");
        about.getChild("ta0").color = 3394815;
        about.getChild("ta0").outlineColor = 6724095;
        about.getChild("ta0").visible = true;
        about.getChild("ta0").setText(getString(226));
        showCode("1617");
        setAltButtonsVisible(false);
        getLayer("g0").getChild("st5").color = 13421772;
        getLayer("g0").getChild("st5").outlineColor = 3342438;
        getLayer("g0").getChild("st5").setText(getString(3));
        setLayerVisible("about", true);
        UiNode tuto = getLayer("tuto");
        tuto.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
        tuto.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
        tuto.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
        tuto.getChild("st0").getChild(0).getChild("st6").setLabel(4, "1516", 17, 14);
        tuto.getChild("ta3").visible = false;
        for (int i = 0; i < 3; i++) {
            tuto.getChild("st" + (i + 1)).visible = true;
            tuto.getChild("ta" + i).visible = true;
        }
        this.tutorialPage = (byte) 1;
        // The about view goes back to whatever state the screen was in by default when it opened.
        this.returnState = this.defaultState;
    }

    private void showTutorialPage() {
        UiNode tuto = getLayer("tuto");
        for (int i = 0; i < 3; i++) {
            // Pages 2 to 4 each use three frames and three strings. Page 3 uses frames 151 to 153
            // and strings 220 to 222. updateAbout calls this only for pages of 2 or more.
            tuto.getChild("st" + (i + 1)).setFrame(0, 148 + ((this.tutorialPage - 2) * 3) + i);
            tuto.getChild("ta" + i).color = 6375110;
            tuto.getChild("ta" + i).setText(getString(217 + ((this.tutorialPage - 2) * 3) + i));
        }
        tuto.getChild("st4").visible = false;
        setLayerVisible("tuto", true);
    }

    public final void updateAbout() {
        if (isHeld(16400)) {
            // Paging is limited to 1 to 4; going back to page 1 hides the tutorial layer and shows
            // the about text again.
            if (this.tutorialPage > 1) {
                this.tutorialPage = (byte) (this.tutorialPage - 1);
                if (this.tutorialPage == 1) {
                    getLayer("about").getChild("ta0").visible = true;
                    setLayerVisible("tuto", false);
                } else {
                    getLayer("about").getChild("ta0").visible = false;
                    showTutorialPage();
                }
            }
        } else if (isHeld(32832)) {
            if (this.tutorialPage < 4) {
                this.tutorialPage = (byte) (this.tutorialPage + 1);
                getLayer("about").getChild("ta0").visible = false;
                showTutorialPage();
            }
        } else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
            setLayerVisible("tuto", false);
            getLayer("about").getChild("ta0").visible = true;
            setLayerVisible("about", false);
            setAltButtonsVisible(true);
            goToState(this.returnState);
        }
        // Tiles are drawn after input handling on every call, so the background keeps scrolling;
        // the "< p/4 >" counter is centred 10px above the bottom edge.
        drawTiles();
        this.screenGraphics.setColor(3394815);
        this.screenGraphics.drawString("< " + this.tutorialPage + "/4 >", (getScreenWidth() - getFont().stringWidth("< " + this.tutorialPage + "/4 >")) >> 1, (getScreenHeight() - getFont().getHeight()) - 10, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFadeIn(int dt) {
        Image screenShot = Image.createImage(getScreenWidth(), getScreenHeight());
        Graphics g = screenShot.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        // The buffer is filled from a solid black image, so every pixel has zero colour bits.
        int[] buffer = new int[getScreenWidth() + (getScreenHeight() * getScreenWidth())];
        screenShot.getRGB(buffer, 0, getScreenWidth(), 0, 0, getScreenWidth(), getScreenHeight());
        // black overlay whose alpha grows with animStep
        int alpha = (this.animStep * 255) / this.maxFade;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = buffer[i] & (alpha << 24);
        }
        Image image = Image.createRGBImage(buffer, getScreenWidth(), getScreenHeight(), true);
        this.screenGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // animStep moves forward after the draw and stops at maxFade, so the last frame stays
        // fully opaque.
        this.animStep = (short) (this.animStep + dt);
        if (this.animStep > this.maxFade) {
            this.animStep = this.maxFade;
        }
    }

    public final void drawFadeOut(int dt) {
        Image screenShot = Image.createImage(getScreenWidth(), getScreenHeight());
        Graphics g = screenShot.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        int[] buffer = new int[getScreenWidth() + (getScreenHeight() * getScreenWidth())];
        screenShot.getRGB(buffer, 0, getScreenWidth(), 0, 0, getScreenWidth(), getScreenHeight());
        // black overlay whose alpha shrinks with animStep
        int alpha = ((this.maxFade - this.animStep) * 255) / this.maxFade;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = buffer[i] & (alpha << 24);
        }
        Image image = Image.createRGBImage(buffer, getScreenWidth(), getScreenHeight(), true);
        this.screenGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.animStep = (short) (this.animStep + dt);
        if (this.animStep > this.maxFade) {
            this.animStep = this.maxFade;
        }
    }

    public final void setHeaderText(int index) {
        getLayer("g0").getChild("st4").setText(getString(index));
    }

    public final void setAltButtonsVisible(boolean visible) {
        // st1 and st4 of "g0" are shown and hidden together; showAbout and updateSms hide them,
        // and the exit paths show them again.
        getLayer("g0").getChild("st1").visible = visible;
        getLayer("g0").getChild("st4").visible = visible;
    }

    public final void setOtherButtonsVisible(boolean visible) {
        getLayer("g0").getChild("st2").visible = visible;
        getLayer("g0").getChild("st5").visible = visible;
    }

    public final void showCode(String code) {
        getLayer("g0").getChild("st3").setLabel(163, code, 25, 25);
    }

    public final void openPrompt(int itemType, int cols, int rows, int titleIndex, int rewardAmount) {
        this.itemType = (byte) itemType;
        this.gridCols = (byte) cols;
        this.gridRows = (byte) rows;
        // progress is the stored setting for this item type, taken modulo gridRows, so gridRows
        // must be nonzero. It stays below gridRows, which the check in updateSms depends on.
        this.progress = (byte) (KartCanvas.getInstance().settings[this.itemType] % this.gridRows);
        this.panelState = (byte) 1;
        this.titleIndex = (short) titleIndex;
        this.rewardAmount = (short) rewardAmount;
        this.returnState = this.defaultState;
        // Only types 0 and 1 set a code in st3; other types leave the code already shown.
        switch (this.itemType) {
            case 0:
                showCode("30313233");
                break;
            case 1:
                showCode("43444546");
                break;
        }
        UiNode panel = getLayer("sms");
        // Format arguments are the total, rows and columns. With 2 columns and 3 rows they are {6,
        // 3, 2}.
        int[] args = {this.gridCols * this.gridRows, this.gridRows, this.gridCols};
        panel.getChild("ta0").color = 16777215;
        panel.getChild("ta0").outlineColor = 6724095;
        panel.getChild("ta0").font = Palette.font;
        panel.getChild("ta0").setText(getString(this.titleIndex) + formatString(179, args) + getString(180));
        setLayerVisible("sms", true);
    }

    public final void updateSms() {
        if (isHeld(131072) || consumePointerPress(0, 280, 75, 40)) {
            // panelState 2 means the purchase form is pending, and both inputs are ignored until
            // completeSms ends it.
            if (this.panelState == 2) {
                return;
            }
            switch (this.panelState) {
                case 1:
                    openForm(this.itemType);
                    return;
                case 2:
                    return;
                case 3:
                    // progress is always below gridRows after openPrompt, so this path shows
                    // string 181, hides the header buttons and calls completeSms(true) at once,
                    // which grants the reward again.
                    if (this.progress < this.gridRows) {
                        int[] args = {this.gridCols * this.gridRows, this.gridRows, this.gridCols};
                        getLayer("sms").getChild("ta0").setText(getString(181));
                        setAltButtonsVisible(false);
                        setOtherButtonsVisible(false);
                        this.panelState = (byte) 2;
                        completeSms(true);
                        return;
                    }
                    setLayerVisible("sms", false);
                    goToState(this.returnState);
                    return;
                case 4:
                    setLayerVisible("sms", false);
                    goToState(this.returnState);
                    return;
                default:
                    return;
            }
        } else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
            if (this.panelState == 2) {
                return;
            }
            setLayerVisible("sms", false);
            // For item type 0 this goes to state 112, unless the panel is in state 3 with progress
            // equal to gridRows; every other case returns to returnState.
            if ((this.panelState != 3 || this.progress != this.gridRows) && this.itemType == 0) {
                goToState((byte) 112);
                return;
            }
            goToState(this.returnState);
        }
    }

    public final void completeSms(boolean success) {
        // Acts only while the form is pending, so a second result after the first is ignored.
        if (this.panelState != 2) {
            return;
        }
        int[] args = {this.gridCols * this.gridRows, this.gridRows, this.gridCols};
        if (success) {
            // Type 0 sets saveVersion to 1, adds 5000 coins and saves the config too. Type 1 adds
            // 10000 coins, type 2 adds one of item rewardAmount, and type 3 adds 10 bonus. Each
            // type saves the player data.
            switch (this.itemType) {
                case 0:
                    KartCanvas.getInstance().saveVersion = 1;
                    KartCanvas.getInstance().playerData.coins += 5000;
                    KartCanvas.getInstance().playerData.save();
                    KartCanvas.getInstance().saveConfig();
                    break;
                case 1:
                    KartCanvas.getInstance().playerData.coins += 10000;
                    KartCanvas.getInstance().playerData.save();
                    break;
                case 2:
                    KartCanvas.getInstance().playerData.addItem(this.rewardAmount, 1);
                    KartCanvas.getInstance().playerData.save();
                    break;
                case 3:
                    KartCanvas.getInstance().playerData.bonus += 10;
                    KartCanvas.getInstance().playerData.save();
                    break;
            }
            // State 3 marks success and state 4 failure; both hide the panel and return. The
            // header buttons hidden in updateSms are shown again either way.
            this.panelState = (byte) 3;
            setLayerVisible("sms", false);
            goToState(this.returnState);
        } else {
            this.panelState = (byte) 4;
            setLayerVisible("sms", false);
            goToState(this.returnState);
        }
        setAltButtonsVisible(true);
        setOtherButtonsVisible(true);
    }

    public static int pickStoneIndex(int maxLevel) {
        int count = 0;
        int[] candidates = new int[KartCanvas.getInstance().stones.length];
        for (int i = 0; i < KartCanvas.getInstance().stones.length; i++) {
            // Keeps the index of every stone row whose value at index 5 is at most maxLevel, then
            // picks one of the kept indexes with randomInt. With no match it returns -1, which
            // callers must check before using the index.
            if (KartCanvas.getInstance().stones[i][5] <= maxLevel) {
                candidates[count] = i;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        return candidates[randomInt(count)];
    }

    public final void drawTiles() {
        if (this.backgroundTiles == null) {
            return;
        }
        // each tile is a 2x2 checker of 60px images scrolling diagonally and wrapping around
        for (int i = 0; i < this.backgroundTiles.length; i++) {
            // tileImages[1] sits at the top-left and bottom-right of each 120px block and
            // tileImages[0] at the other two corners, so neighbouring blocks line up as a checker.
            this.screenGraphics.drawImage(this.tileImages[1], this.backgroundTiles[i][0], this.backgroundTiles[i][1], Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawImage(this.tileImages[0], this.backgroundTiles[i][0] + 60, this.backgroundTiles[i][1], Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawImage(this.tileImages[0], this.backgroundTiles[i][0], this.backgroundTiles[i][1] + 60, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawImage(this.tileImages[1], this.backgroundTiles[i][0] + 60, this.backgroundTiles[i][1] + 60, Graphics.TOP | Graphics.LEFT);
            // Each block moves 1px up and left per call. Once it passes -120 it jumps forward by
            // the full grid span; with tileColCount 3, x goes from -121 to 239.
            this.backgroundTiles[i][0]--;
            if (this.backgroundTiles[i][0] < -120) {
                this.backgroundTiles[i][0] += this.tileColCount * 120;
            }
            this.backgroundTiles[i][1]--;
            if (this.backgroundTiles[i][1] < -120) {
                this.backgroundTiles[i][1] += this.tileRowCount * 120;
            }
        }
    }

    private void openForm(int type) {
        // State 2 is set before the form is shown, so updateSms ignores input until completeSms
        // reports the result.
        this.panelState = 2;
        this.itemType = type;
        this.promptForm = new PromptScreen(GameScreen.getCurrent().midlet, GameScreen.getCurrent(), "406", "100", this.promptCodes[type], null, this.promptIcons[type], this.promptTitles[type], this.promptTexts[type][0], "000-00000000");
        this.promptForm.codeSender = new CodeSender();
        // The display switches away from this canvas to the prompt form, which holds a CodeSender
        // that it gets before being shown.
        Display.getDisplay(GameScreen.getCurrent().midlet).setCurrent(this.promptForm);
    }
}
