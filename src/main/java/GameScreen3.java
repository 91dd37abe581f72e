import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {

    private boolean lowFunds;

    private boolean dirty;

    private short[][] frameTable = (short[][]) null;

    private short[][][] layoutTable = (short[][][]) null;

    private Image[][] images = (Image[][]) null;

    // Minimum and maximum speed for each star size
    private static final int[][] spriteRanges = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};

    private Image[] bgImages;

    private Image backgroundImage;

    private int[][] gridTable;

    private byte state;

    private static final short[] nameIds = {187, 189, 190, 192};

    private static final short[] descIds = {257, 259, 260, 262};

    private static final short[] imageIds = {42, 44, 45, 47};

    private static final short[] altImageIds = {49, 51, 52, 54};

    private static final short[] shortNameIds = {190, 192, 193};

    private static final short[] shortImageIds = {52, 54, 55};

    private static final short[] extraNameIds = {194, 195, 196, 197, 198, 191};

    private static final short[] extraDescIds = {263, 264, 265, 266, 267, 261};

    private static final short[] extraImageIds = {59, 60, 61, 62, 63, 46};

    private static final short[] extraAltImageIds = {64, 65, 66, 67, 68, 53};

    private boolean overlayVisible;

    private Image[] coverImages;

    private short[][][] coverPositions;

    private Image warImage;

    private String[] texts;

    private int selectedIndex;

    private Image[] particleImages;

    private int[][] particles;

    public short[] slotValues = new short[5];

    private Image[] zodiacImages;

    private short[][] frameTable2;

    private int offsetX;

    private int offsetY;

    private int timer;

    public boolean finished;

    private int cursorX;

    private int cursorY;

    private String[] trackNames;

    private Image[] frames;

    private boolean animating;

    private short pageIndex;

    private short pageCount;

    private short itemIndex = 0;

    private short[] itemList;

    private byte tabIndex;

    private Image[] icons;

    public short currentId;

    private short[][] script;

    private byte scriptStep;

    private short scriptLine;

    private String[] chatLines;

    private short[][][] shopItems;

    private byte gridColumn;

    private byte gridRow = 0;

    private byte phase = 0;

    private int elapsed = 0;

    private short selectedItem;

    private short[] itemIds;

    private static final String[] partCodes =
            {
                    "1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689",
                    "0689", "23689", "1789", "789", "0789", "23789"
            };

    private boolean confirmed;

    private short carIndex;

    private Image[] carImages;

    public final void releaseGraphics() {
        if (bgImages != null) {
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = null;
            }
            bgImages = null;
        }
        frameTable = (short[][]) null;
        if (layoutTable != null) {
            for (int i = 0; i < layoutTable.length; i++) {
                layoutTable[i] = (short[][]) null;
            }
            layoutTable = (short[][][]) null;
        }
        super.releaseGraphics();
    }

    // Picks a random size, position and speed for a star; reset stars start further out
    private void resetStar(int index, boolean reset) {
        int rand;
        if ((rand = random(100)) < 3) {
            gridTable[index][0] = 3;
        } else if (rand < 15) {
            gridTable[index][0] = 2;
        } else if (rand < 50) {
            gridTable[index][0] = 1;
        } else {
            gridTable[index][0] = 0;
        }
        if (reset) {
            gridTable[index][1] = random(screenWidth()) + (screenWidth() >> 1);
            gridTable[index][2] = random(screenHeight()) + (screenHeight() >> 1);
        } else {
            gridTable[index][1] = random(screenWidth());
            gridTable[index][2] = random(screenHeight());
        }
        // Speed is the size's minimum plus random(max - min). For size 3 that is 2 + random(3).
        gridTable[index][3] =
                random(spriteRanges[gridTable[index][0]][1] - spriteRanges[gridTable[index][0]][0]) + spriteRanges[gridTable[index][0]][0];
    }

    public final boolean processPacket(byte[] data) {
        startTimer();
        // Tiles are 120 px square. One extra row and column cover the remainder; one more row
        // covers scrolling. For example, 240x320 gives 4 rows, 3 columns and 12 tiles.
        tileRowCount = screenHeight() / 120 + 2;
        tileColCount = screenWidth() / 120 + 1;
        backgroundTiles = new int[tileRowCount * tileColCount][2];
        for (int i = 0; i < backgroundTiles.length; i++) {
            // Tile i sits at column i % cols and row i / cols, each step being 120 px.
            backgroundTiles[i][0] = i % tileColCount * 120;
            backgroundTiles[i][1] = i / tileColCount * 120;
        }
        // There are 100 stars, each stored as {size, x, y, speed}. showTutorialPage relies on
        // exactly 100 rows.
        gridTable = new int[100][4];
        for (int i = 0; i < 100; i++) {
            resetStar(i, false);
        }
        loadZodiacData();
        loadZodiacImages();
        Cache.clear();
        Cache.init();
        bgImages = Resources.loadImages("bg0", 5);
        tileImages = Resources.loadImages("bg1", 2);
        // A null packet opens the cover screen (state 1). Otherwise data[0] selects the entry
        // state, and any unknown command goes to the game menu.
        if (data == null) {
            enterState((byte) 1);
        } else {
            byte cmd;
            switch (cmd = data[0]) {
                case 1:
                    // Only this progress/stage/flag combination diverts to state 81 with mode 5
                    // instead of the story.
                    if (Game.getInstance().screen.progress == 0 &&
                            Game.getInstance().screen.stage == 3 &&
                            Game.getInstance().screen.flags[4] == 0) {
                        mode = 5;
                        enterState((byte) 81);
                        break;
                    }
                    enterState((byte) 32);
                    break;
                case 3:
                    // Case 3 needs at least three bytes, and case 5 needs at least three bytes
                    // unless it returns to the story.
                    subState = data[1];
                    tick = data[2];
                    enterState((byte) 64);
                    break;
                case 5:
                    mode = 5;
                    if (Game.getInstance().screen.step == 0) {
                        enterState((byte) 32);
                        break;
                    }
                    tick = data[2];
                    enterState((byte) 34);
                    break;
                default:
                    enterState((byte) 112);
                    break;
            }
        }
        System.gc();
        onLoaded();
        return true;
    }

    public final void handleKey(int key) {
        // This dispatches on the current state's per-frame handler. The shared resource update,
        // the dialog and the transition are drawn after it, so they stay on top.
        prepareFrame();
        switch (defaultState) {
            case 1:
                openForm(key);
                break;
            case 2:
                updateAbout();
                break;
            case 3:
                showTitle();
                break;
            case 16:
                updateSlotSelect(key);
                break;
            case 17:
                updateDateSetup(key);
                break;
            case 18:
                updateSexSelect(key);
                break;
            case 19:
                updateParticles();
                break;
            case 21:
                updateParticles();
                screenGraphics.setColor(3394815);
                screenGraphics.drawString(getText(26), 10, screenHeight() - getFont().getHeight() - 10, 20);
                break;
            case 32:
                paintZodiac(key);
                break;
            case 34:
            case 49:
            case 67:
                updateReadyAnim(key);
                break;
            case 35:
                handleEditorInput(key);
                break;
            case 36:
            case 52:
            case 68:
                navigateCarSelect(key);
                break;
            case 48:
                selectEditorMode();
                break;
            case 64:
                updateFreeAnim(key);
                break;
            case 65:
                updateTrackAnim(key);
                break;
            case 66:
                updateEditorPanel();
                break;
            case 80:
                updateMenuAnimation(key);
                break;
            case 81:
                update(key);
                break;
            case 82:
                updateState(key);
                break;
            case 83:
                handleGridInput();
                break;
            case 84:
                handleSynthInput(key);
                break;
            case 85:
                handleFire(key);
                break;
            case 86:
                handleSecondGridInput();
                break;
            case 96:
                handleInput();
                break;
            case 112:
                updateMenu(key);
                break;
            case 113:
                showTutorialPage();
                updateSms();
                break;
            case 114:
            case 115:
            case 116:
                drawTiles();
                updateSms();
                break;
            default:
                break;
        }
        Resources.getInstance().update(key);
        // The dialog only takes input while the "mb" layer is visible.
        if (((Widget) getLayer("mb")).visible) {
            updateDialog(key);
        }
        renderTransition(key);
    }

    private void enterState(byte newState) {
        // tutorialPage is cleared before the init runs. defaultState still holds the previous
        // state here, which initCover reads to choose its starting page.
        tutorialPage = 0;
        switch (newState) {
            case 1:
                initCover();
                break;
            case 2:
                showAbout();
                break;
            case 3:
                showAbout2();
                break;
            case 16:
                showSaveData();
                break;
            case 17:
                enterDateSetup();
                break;
            case 18:
                enterSexSelect();
                break;
            case 19:
                enterStarCar();
                break;
            case 20:
            case 33:
            case 50:
            case 51:
                break;
            case 21:
                initParticles();
                break;
            case 32:
                initStory();
                break;
            case 34:
            case 49:
            case 67:
                initReadyPanel();
                break;
            case 35:
                initEditor();
                break;
            case 36:
            case 52:
            case 68:
                showCarSelect();
                break;
            case 48:
                initEditorPanel();
                break;
            case 64:
                initFreePanel();
                break;
            case 65:
                initTrackPanel();
                break;
            case 66:
                resetEditorPanel();
                break;
            case 80:
                initGameMenu();
                break;
            case 81:
                showAstro();
                break;
            case 82:
                openBook();
                break;
            case 83:
                showGrid();
                break;
            case 84:
                initScreen();
                break;
            case 85:
                showTrophies();
                break;
            case 86:
                goToState2();
                break;
            case 96:
                showKartGrid();
                break;
            case 112:
                buildGameMenu();
                break;
            case 113:
                openPrompt(0, 4, 2, 185, 0);
                break;
            case 114:
                openPrompt(1, 2, 1, 246, 0);
                break;
            case 115:
                openPrompt(2, 1, 1, 248, selectedItem);
                break;
            case 116:
                openPrompt(3, 2, 1, 252, 0);
                break;
            // Unknown states build the game menu and are recorded as 112, so defaultState always
            // matches a handled state.
            default:
                buildGameMenu();
                newState = 112;
                break;
        }
        // defaultState is assigned only after the init, so inits can still see the state being
        // left.
        this.defaultState = newState;
        System.gc();
    }

    public final void goToState(byte nextState) {
        // This tears down whatever the current state loaded, then enters the next one.
        switch (defaultState) {
            case 1:
                coverImages = null;
                break;
            case 3:
                warImage = null;
                setAltButtonsVisible(true);
                setLayerVisible("about", false);
                break;
            case 16:
                setLayerVisible("savedata", false);
                break;
            case 17:
                texts = null;
                setLayerVisible("newdata", false);
                break;
            case 18:
                setLayerVisible("newsex", false);
                break;
            case 19:
                particleImages = null;
                particles = (int[][]) null;
                setHeaderText(2);
                setOtherButtonsVisible(true);
                setLayerVisible("newcar", false);
                break;
            case 21:
                particleImages = null;
                particles = (int[][]) null;
                break;
            case 32:
                setLayerVisible("chat", false);
                System.gc();
                break;
            case 34:
            case 49:
            case 67:
                setLayerVisible("ready", false);
                setLayerVisible("lock2", false);
                break;
            case 35:
            case 48:
            case 66:
                setLayerVisible("etor", false);
                break;
            case 36:
            case 52:
            case 68:
                setLayerVisible("carsel", false);
                break;
            case 64:
                setLayerVisible("free", false);
                break;
            case 65:
                trackNames = null;
                setLayerVisible("ftrack", false);
                break;
            // This falls through on purpose: leaving 112 also hides the "gamemenu" layer, like
            // leaving 80.
            case 112:
                frameTable2 = (short[][]) null;
                zodiacImages = null;
                chatLines = null;
                script = (short[][]) null;
                setLayerVisible("lock", false);
            case 80:
                setLayerVisible("gamemenu", false);
                break;
            case 81:
                setHeaderText(2);
                setLayerVisible("astro", false);
                frames = null;
                backgroundImage = null;
                System.gc();
                break;
            case 82:
                icons = null;
                setLayerVisible("book", false);
                setAltButtonsVisible(true);
                setHeaderText(2);
                break;
            // This falls through on purpose: leaving 84 also runs the grid cleanup.
            case 84:
                setLayerVisible("syn", false);
            case 83:
            case 86:
            case 96:
                icons = null;
                shopItems = (short[][][]) null;
                setHeaderText(2);
                setLayerVisible("grid", false);
                break;
            case 85:
                setLayerVisible("trophy", false);
                setAltButtonsVisible(true);
                break;
            default:
                break;
        }
        enterState(nextState);
    }

    private void showTutorialPage() {
        // Integer division, so a partial last strip is not drawn.
        int count = screenWidth() / bgImages[4].getWidth();
        for (int i = 0; i < count; i++) {
            screenGraphics.drawImage(bgImages[4], i * bgImages[4].getWidth(), 0, 20);
        }
        if (backgroundImage != null) {
            screenGraphics.drawImage(
                    backgroundImage, screenWidth() - backgroundImage.getWidth() >> 1,
                    screenHeight() - backgroundImage.getHeight() >> 1, 20
            );
        }
        for (int i = 0; i < 100; i++) {
            // Stars beyond the right or bottom edge still move but are not drawn until they enter
            // the screen.
            if (gridTable[i][1] < screenWidth() && gridTable[i][2] < screenHeight()) {
                screenGraphics.drawImage(
                        bgImages[gridTable[i][0]], gridTable[i][1], gridTable[i][2], 20
                );
            }
            // All stars move diagonally up and left, one speed step on each axis per frame.
            gridTable[i][1] -= gridTable[i][3];
            gridTable[i][2] -= gridTable[i][3];
            // Respawn stars that have drifted off the top or left edge
            if (gridTable[i][1] < -bgImages[gridTable[i][0]].getWidth() ||
                    gridTable[i][2] < -bgImages[gridTable[i][0]].getHeight()) {
                resetStar(i, true);
            }
        }
    }

    private void initCover() {
        coverImages = Resources.loadImages("cover", 7);
        DataFile loader;
        // If the load fails, coverPositions keeps its previous value.
        if ((loader = DataFile.getInstance()).load(resourcePaths[3] + "cover", "3d")) {
            coverPositions = loader.data;
            loader.close();
        }
        // The cover reopens on the menu entry matching the screen it came back from. States 2 to 4
        // map to the same page number, and anything else maps to page 0.
        switch (defaultState) {
            case 2:
                tutorialPage = 2;
                break;
            case 3:
                tutorialPage = 3;
                break;
            case 4:
                tutorialPage = 4;
                break;
            case 112:
                tutorialPage = 0;
                break;
            default:
                tutorialPage = 0;
                break;
        }
        // state counts the 0..8 intro frames and indexes coverPositions[k][state], so each
        // position table needs 9 entries.
        animStep = 0;
        state = 0;
    }

    private void openForm(int step) {
        // Input is ignored until the intro animation reaches frame 8.
        if (state < 8) {
            state++;
        } else if (!isKeyPressed(16400) && !isTouched(0, 260, 58, 50)) {
            if (!isKeyPressed(32832) && !isTouched(182, 260, 58, 50)) {
                // Confirm acts on the current page. Pages 1 and 4 act in place without leaving the
                // cover screen.
                if (isKeyPressed(196640) || isTouched(58, 260, 124, 50)) {
                    switch (tutorialPage) {
                        case 0:
                            if (coverImages != null) {
                                coverImages = null;
                            }
                            goToState((byte) 16);
                            break;
                        case 1:
                            Game.getInstance().toggleMusic();
                            break;
                        case 2:
                            if (coverImages != null) {
                                coverImages = null;
                            }
                            goToState((byte) 2);
                            break;
                        case 3:
                            if (coverImages != null) {
                                coverImages = null;
                            }
                            goToState((byte) 3);
                            break;
                        case 4:
                            Game.getInstance().setState((byte) 4);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Pages wrap in the range 0..4 in both directions.
                tutorialPage++;
                if (tutorialPage == 5) {
                    tutorialPage = 0;
                }
            }
        } else {
            tutorialPage--;
            if (tutorialPage < 0) {
                tutorialPage = 4;
            }
        }
        if (coverImages != null) {
            screenGraphics.drawImage(coverImages[0], 0, 0, 20);
            screenGraphics.drawImage(
                    coverImages[2], coverPositions[1][state][0],
                    coverPositions[1][state][1], 20
            );
            screenGraphics.drawImage(
                    coverImages[1], coverPositions[0][state][0],
                    coverPositions[0][state][1], 20
            );
            screenGraphics.drawImage(
                    coverImages[3], coverPositions[2][state][0],
                    coverPositions[2][state][1], 20
            );
            // Labels are 30 px rows in coverImages[4]. Page 4 uses row 5, and page 1 uses row 6 (y
            // 180) when musicLevel[0] is 0.
            if (state == 8) {
                if (tutorialPage == 4) {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, (tutorialPage + 1) * 30, 120, 30, 0, 61, 271, 20
                    );
                } else if (tutorialPage != 1 || Game.getInstance().musicLevel[0] != 0) {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, tutorialPage * 30, 120, 30, 0, 61, 271, 20
                    );
                } else {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, 180, 120, 30, 0, 61, 271, 20
                    );
                }
                // animStep wraps at 200, so offset is only 0 or 1 and the arrows shift by one
                // pixel back and forth.
                int offset = animStep / 100;
                screenGraphics.drawImage(coverImages[5], 45 + offset, 275, 20);
                screenGraphics.drawImage(coverImages[6], 38 - offset, 282, 20);
                screenGraphics.drawImage(coverImages[5], 183 - offset, 275, 20);
                screenGraphics.drawImage(coverImages[6], 195 + offset, 282, 20);
                animStep += step;
                if (animStep >= 200) {
                    animStep = 0;
                }
            }
        }
    }

    private void showAbout2() {
        drawTiles();
        if (warImage == null) {
            warImage = Resources.loadImage("cwar");
        }
        UiNode layer;
        ((Widget) (layer = getLayer("about")).findChild("ta0")).visible = true;
        layer.findChild("ta0").textColor = 3394815;
        layer.findChild("ta0").outlineColor = 6724095;
        layer.findChild("ta0")
                .setText(
                        "游戏名称：3D卡丁车2011\\客服电话：010-55500000\\客服Email: support@publisher.example");
        showCode("4849");
        setAltButtonsVisible(false);
        getLayer("g0").findChild("st5").textColor = 13421772;
        getLayer("g0").findChild("st5").outlineColor = 3342438;
        getLayer("g0").findChild("st5").setText(getText(3));
        setLayerVisible("about", true);
        // returnState records the screen to return to after the about page closes.
        returnState = defaultState;
    }

    private void showTitle() {
        drawTiles();
        screenGraphics.drawImage(warImage, 5, 306, 20);
        // Back closes the about page and returns to the cover.
        if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
            setAltButtonsVisible(true);
            goToState((byte) 1);
        }
    }

    private void showSaveData() {
        drawTiles();
        showCode("34353637");
        String[] labels = {getText(2), getText(3)};
        for (int i = 4; i < 6; i++) {
            getLayer("g0").findChild("st" + i).textColor = 13421772;
            getLayer("g0").findChild("st" + i).outlineColor = 3342438;
            getLayer("g0").findChild("st" + i).setText(labels[i - 4]);
        }
        UiNode layer;
        if ((layer = getLayer("savedata")) != null) {
            for (int i = 0; i < 3; i++) {
                layer.findChild("st" + i).getChild(0).findChild("st0").setStyle(7);
                layer.findChild("st" + i).getChild(0).findChild("st1").setStyle(7);
                layer.findChild("st" + i).getChild(0).findChild("st4").setStyle(7);
                layer.findChild("st" + i).getChild(0).findChild("st7")
                        .setNumber(4, "10111" + (i + 2), 17, 14);
                layer.findChild("st" + i).getChild(0).findChild("st9").textColor = 3394815;
                layer.findChild("st" + i).getChild(0).findChild("st9").outlineColor = 6724095;
                byte[] save;
                // A slot whose first byte is 0 is empty and shows only the placeholder text.
                if ((save = Game.getInstance().slots[i])[0] == 0) {
                    ((Widget) layer.findChild("st" + i).getChild(0).findChild("st8")).visible = false;
                    layer.findChild("st" + i).getChild(0).findChild("st9").setText(getText(8));
                } else {
                    // The label is formatted from save[2] + 1 and save[3]. The icon frame is 10
                    // plus Zodiac.signOf of the same two bytes.
                    String text = formatText(9, new int[]{save[2] + 1, save[3]});
                    ((Widget) layer.findChild("st" + i).getChild(0).findChild("st8")).visible = true;
                    layer.findChild("st" + i).getChild(0).findChild("st8")
                            .setFrame(0, 10 + Zodiac.signOf(save[2], save[3]));
                    layer.findChild("st" + i).getChild(0).findChild("st9").setText(text);
                }
            }
            state = 1;
            // animStep is 0 here, so the three slots start at y 218, 238 and 258. The formulas
            // below give their positions as animStep grows.
            animStep = 0;
            layer.findChild("st0").setY((short) (218 - 196 * animStep / 500));
            layer.findChild("st1").setY((short) (238 - 216 * animStep / 700));
            layer.findChild("st2").setY((short) (258 - 236 * animStep / 900));
            setLayerMode("savedata", -1);
        }
        setLayerVisible("savedata", true);
    }

}
