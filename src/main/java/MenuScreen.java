/*
 * Runs the kart game's front-end screens as one state machine. processPacket builds the shared
 * background tiles, the star field and the zodiac sprite data, then enters a first state chosen
 * from the packet. After that, handleKey runs once per frame and passes its int on as elapsed
 * milliseconds to the update method chosen by defaultState; each update method reads keys and
 * taps, advances its slide animation and draws. goToState hides the current screen's layers and
 * drops its resources before enterState sets up the next screen. The fields state, animStep,
 * cursor, scrollOffset and tutorialTimer are shared by all screens, while player progress lives in
 * KartCanvas.getInstance().playerData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    /**
     * Set when a purchase or unlock fails for lack of coins. The dialog handlers of the astro,
     * shop and kart screens clear it when that message closes and move to prompt state 114. The
     * synth screen does the same once its message box closes, unless dirty takes precedence.
     */
    private boolean lowFunds;

    /**
     * Set by handleSynthInput when a recipe lacks ingredients. When that message closes, the
     * handler clears it, copies carOrder[cursor] into selectedItem and moves to state 115, whose
     * openPrompt call receives selectedItem.
     */
    private boolean dirty;

    /**
     * Per-kart frame records of five shorts each, read from zs/zs_0 to zs/zs_11 by loadZodiacData.
     * Null means not loaded yet. releaseGraphics sets it to null, so the next processPacket reads
     * the files again.
     */
    private short[][] frameTable = null;

    /**
     * Indexed as [kart][model][part * 4 + k], where k from 0 to 3 gives the frame index, x offset,
     * y offset and draw flags, in the order drawZodiacSprite reads them. The model index comes
     * from the player's sex.
     */
    private short[][][] layoutTable = null;

    /**
     * images[0] holds the twelve zs images indexed by kart, and images[1] and images[2] hold one
     * image each. drawZodiacSprite picks the row with the frame's id, so ids 1 and 2 reach the
     * single images.
     */
    private Image[][] images = null;

    // Minimum and maximum speed for each star size
    private static final int[][] starSpeedRanges = {{1, 2}, {1, 3}, {2, 4}, {2, 5}};

    /**
     * Five images from bg0. drawStars uses indices 0 to 3 as the star image for the size stored in
     * stars[i][0], and index 4 as the strip repeated across the top edge.
     */
    private Image[] bgImages;

    /**
     * Loaded by showAstro and drawn centred by drawStars whenever it is non-null, so it stays
     * behind the stars on every screen that calls drawStars until leaving state 81 clears it.
     */
    private Image backgroundImage;

    /**
     * One row per star, {size, x, y, speed}. processPacket sizes it to 100 rows, and resetStar
     * fills and refills the rows one by one.
     */
    private int[][] stars;

    /**
     * state drives updateMenu: 0 idle, 1/2 and 3/4 are the two halves of a rotation, 5 is the
     * opening slide-in and 6 the closing slide-out.
     */
    // State machine: 5=opening animation, 0=menu idle, 1/2=scroll up (select previous item), 3/4=scroll down (select next item), 6=closing animation
    private byte state;

    /**
     * Selected entry, reused by every screen with its own range: 0 to 3 in the main menu, 0 to 5
     * in the game menu, 0 to 2 in the ready panel, and list or grid positions elsewhere. Setup
     * methods often set it from the state being left, so coming back highlights the entry that was
     * chosen. In both menus, -1 during the closing animation means back.
     */
    public byte cursor;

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

    /**
     * Seven cover images. Index 0 is the backdrop, 1 to 3 are the parts moved along
     * coverPositions, 4 is a strip of 30-pixel label rows, and 5 and 6 are the arrow pieces that
     * move beside the label.
     */
    private Image[] coverImages;

    /**
     * Read as coverPositions[part][step] = {x, y}, where step is the intro counter 0 to 8 held in
     * state. Parts 0, 1 and 2 place coverImages 1, 2 and 3.
     */
    private short[][][] coverPositions;

    /**
     * Loaded once by showInfo and drawn by showTitle. Leaving state 3 drops it.
     */
    private Image warImage;

    /**
     * Description lines from the info resource, one per zodiac sign and indexed by getZodiac().
     * enterDateSetup loads them and leaving state 17 drops them.
     */
    private String[] texts;

    private int selectedIndex;

    // 粒子特效
    private Image[] particleImages;

    /**
     * Twenty falling particles stored as {frame, speed, x, y}. The frame starts at 0, 5 or 10,
     * which is the first image of one of three five-image runs among the fifteen pt images.
     */
    private int[][] particles;

    public short[] slotValues = new short[5];

    /**
     * Fourteen map images. Column 0 of mapTable picks among them, and index 13 is the marker drawn
     * at the current position.
     */
    private Image[] zodiacImages;

    /**
     * Map rows {image index, x, y} from the zodiac table. x is in map space and is shifted left by
     * scrollX when drawn, while y is used as stored.
     */
    private short[][] mapTable;

    private int offsetX;

    private int offsetY;

    private int timer;

    public boolean finished;

    /**
     * Track names from tinf, indexed by the same track number as tracks. initTrackPanel loads them
     * and leaving state 65 drops them.
     */
    private String[] trackNames;

    /**
     * Two sdx images for the astro screen. frames[0] supplies the 120x160 region drawn as the
     * flash while effectActive is set.
     */
    private Image[] frames;

    /**
     * True while paintZodiac moves the marker. runScript sets it for a step of type 7, and
     * paintZodiac clears it once both the move and the scrolling have finished.
     */
    private boolean animating;

    /**
     * Current book page. Each page shows two entries, so page p covers entries 2p and 2p + 1
     * across the dresses followed by the stones.
     */
    private short pageIndex;

    private short pageCount;

    private short itemIndex = 0;

    private short[] itemList;

    private byte tabIndex;

    /**
     * Thirty-eight item icons indexed by dresses[i][0]. showPage and openShop load them on demand,
     * and leaving the book or any grid screen drops them.
     */
    private Image[] icons;

    public short currentId;

    /**
     * Rows of the current stage's story script. Column 1 is the step type that runScript switches
     * on, column 2 is its argument, and scriptPos indexes the row being run.
     */
    private short[][] script;

    private byte scriptStep;

    private short scriptLine;

    /**
     * Text lines of the chat resource. Script steps of types 0, 5 and 9 index it with their
     * argument.
     */
    private String[] chatLines;

    /**
     * shopItems[0] is the shop table, whose column 2 holds a stone id, and shopItems[1] is the
     * dress table. The shop cursor runs over both, stones first, so cursor minus
     * shopItems[0].length is the dress index.
     */
    private short[][][] shopItems;

    private byte gridColumn;

    private byte gridRow = 0;

    /**
     * Quantity picked in the shop's quantity dialog. It is copied from selection and multiplied by
     * the stone price to give totalCost.
     */
    private byte phase = 0;

    private int elapsed = 0;

    /**
     * Stone id handed to openPrompt when state 115 is entered. handleSynthInput sets it from
     * carOrder[cursor].
     */
    private short selectedItem;

    /**
     * Stone ids offered for the selected astro hole, as returned by getStonesForType. While the
     * list is open, animStep indexes this array and scrollOffset is its first visible row.
     */
    private short[] itemIds;

    /**
     * Label codes passed to setLabel for ingredient ids. showRecipe indexes this array directly
     * with the ingredient id, so ingredient ids in recipes must stay below its sixteen entries.
     */
    private static final String[] partCodes =
            {
                    "1489", "489", "0489", "23489", "1589", "589", "0589", "23589", "1689", "689",
                    "0689", "23689", "1789", "789", "0789", "23789"
            };

    private boolean confirmed;

    private short carIndex;

    /**
     * Twelve kart images shown in grid cells 2 to 13 of the kart shop; cell i uses carImages[i -
     * 2].
     */
    private Image[] carImages;

    /**
     * Drops the background and zodiac layout references before the base class releases its own
     * graphics. Clearing frameTable is what makes loadZodiacData read the files again on the next
     * processPacket.
     */
    public final void releaseGraphics() {
        if (bgImages != null) {
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = null;
            }
            bgImages = null;
        }
        frameTable = null;
        if (layoutTable != null) {
            for (int i = 0; i < layoutTable.length; i++) {
                layoutTable[i] = null;
            }
            layoutTable = null;
        }
        super.releaseGraphics();
    }

    // Picks a random size, position and speed for a star; reset stars start further out
    private void resetStar(int index, boolean reset) {
        int rand;
        // One draw from randomInt(100) picks the size. Below 3 gives size 3, below 15 gives size
        // 2, below 50 gives size 1 and the rest give size 0, so the larger stars are the rarer
        // ones.
        if ((rand = randomInt(100)) < 3) {
            stars[index][0] = 3;
        } else if (rand < 15) {
            stars[index][0] = 2;
        } else if (rand < 50) {
            stars[index][0] = 1;
        } else {
            stars[index][0] = 0;
        }
        // A respawned star is placed half a screen further right and down; for a 240-wide screen,
        // x = 120 + randomInt(240). Stars only move up and left, and drawStars skips any star at
        // or past the right or bottom edge, so these stars drift into view instead of appearing
        // mid-screen.
        if (reset) {
            stars[index][1] = randomInt(getScreenWidth()) + (getScreenWidth() >> 1);
            stars[index][2] = randomInt(getScreenHeight()) + (getScreenHeight() >> 1);
        } else {
            stars[index][1] = randomInt(getScreenWidth());
            stars[index][2] = randomInt(getScreenHeight());
        }
        // Speed is the size's minimum plus randomInt(max - min). For size 3, with range {2, 5},
        // that is 2 + randomInt(3).
        stars[index][3] =
                randomInt(starSpeedRanges[stars[index][0]][1] - starSpeedRanges[stars[index][0]][0]) + starSpeedRanges[stars[index][0]][0];
    }

    /**
     * Prepares the screen, enters its first state from data and returns true. Tiles, stars and
     * zodiac data are set up before enterState runs, because the setup methods and the first
     * update use them.
     */
    public final boolean processPacket(byte[] data) {
        startTimer();
        // The tile grid covers the screen in 120-pixel steps with spare rows and a spare column. A
        // 240x320 screen gives 320 / 120 + 2 = 4 rows and 240 / 120 + 1 = 3 columns, for 12 tiles.
        tileRowCount = getScreenHeight() / 120 + 2;
        tileColCount = getScreenWidth() / 120 + 1;
        backgroundTiles = new int[tileRowCount * tileColCount][2];
        for (int i = 0; i < backgroundTiles.length; i++) {
            // Tile i sits at column i % tileColCount and row i / tileColCount. With 3 columns,
            // tile 4 starts at (120, 120).
            backgroundTiles[i][0] = i % tileColCount * 120;
            backgroundTiles[i][1] = i / tileColCount * 120;
        }
        // There are 100 stars, each stored as {size, x, y, speed}. drawStars relies on
        // exactly 100 rows.
        stars = new int[100][4];
        for (int i = 0; i < 100; i++) {
            resetStar(i, false);
        }
        // loadZodiacData returns early when its tables are already loaded, but loadZodiacImages
        // reloads its images on every call.
        loadZodiacData();
        loadZodiacImages();
        Cache.clear();
        Cache.init();
        bgImages = ImageLoader.loadImages("bg0", 5);
        tileImages = ImageLoader.loadImages("bg1", 2);
        // A null packet starts at the cover. Otherwise data[0] selects the entry screen. Type 3
        // also reads data[1] as subState and data[2] as track, and type 5 reads data[2] as track.
        if (data == null) {
            enterState((byte) 1);
        } else {
            switch (data[0]) {
                case 1:
                    // A player on row 0 and stage 3 who has not seen the astro tutorial goes
                    // straight to the astro screen in mode 5. flags[4] still being 0 is the
                    // tutorial check; showAstro sets it.
                    if (KartCanvas.getInstance().playerData.row == 0 &&
                            KartCanvas.getInstance().playerData.stage == 3 &&
                            KartCanvas.getInstance().playerData.flags[4] == 0) {
                        mode = 5;
                        enterState((byte) 81);
                        break;
                    }
                    enterState((byte) 32);
                    break;
                case 3:
                    subState = data[1];
                    track = data[2];
                    enterState((byte) 64);
                    break;
                case 5:
                    // A trackType of 0 sends the player to the story map. Any other value opens
                    // the ready panel on the track carried in data[2].
                    mode = 5;
                    if (KartCanvas.getInstance().playerData.trackType == 0) {
                        enterState((byte) 32);
                        break;
                    }
                    track = data[2];
                    enterState((byte) 34);
                    break;
                default:
                    // Any other packet type opens the main menu.
                    enterState((byte) 112);
                    break;
            }
        }
        // Setup loaded many images, so collection is requested before the timer stops.
        System.gc();
        stopTimer();
        return true;
    }

    /**
     * Runs one frame. commitState comes first, then the update method chosen by defaultState,
     * which reads input, moves its animation and draws; the int is forwarded to those methods as
     * elapsed milliseconds. The loader update, the message box and renderTransition come last so
     * that they draw on top of the screen.
     */
    public final void handleKey(int key) {
        commitState();
        switch (defaultState) {
            case 1:
                updateCover(key);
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
                // State 21 draws the same falling particles as state 19, plus a hint line placed
                // 10 pixels above the bottom edge.
                screenGraphics.setColor(3394815);
                screenGraphics.drawString(getString(26), 10, getScreenHeight() - getFont().getHeight() - 10, Graphics.TOP | Graphics.LEFT);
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
                handleEditorInput();
                break;
            case 80:
                updateMenuAnimation(key);
                break;
            case 81:
                updateAstro(key);
                break;
            case 82:
                updateBook(key);
                break;
            case 83:
                handleGridInput();
                break;
            case 84:
                handleSynthInput(key);
                break;
            case 85:
                updateTrophies(key);
                break;
            case 86:
                handleShopInput();
                break;
            case 96:
                handleInput();
                break;
            case 112:
                updateMenu(key);
                break;
            case 113:
                // The prompt states draw their own background first, and updateSms then handles
                // the prompt that openPrompt opened.
                drawStars();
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
        // The message box is updated only while its layer is visible. The screen handlers above
        // check the same layer so that input goes to the box first.
        ImageLoader.getInstance().update(key);
        if (getLayer("mb").visible) {
            updateDialog(key);
        }
        renderTransition(key);
    }

    /**
     * Runs the setup for newState and only afterwards stores it in defaultState. initCover,
     * initGameMenu, buildGameMenu, initReadyPanel, initFreePanel, enterDateSetup, showInfo and
     * openBook read defaultState during setup. At that point it still holds the state being left,
     * which is how they restore the cursor or choose an entry animation. Moving the assignment
     * before the switch would change all of them.
     */
    private void enterState(byte newState) {
        // tutorialPage is reset for every state; the cover and save screens use it as their
        // selection.
        tutorialPage = 0;
        switch (newState) {
            case 1:
                initCover();
                break;
            case 2:
                showAbout();
                break;
            case 3:
                showInfo();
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
            // These states have no setup of their own and are entered with whatever the previous
            // screen left.
            case 20:
            case 33:
            case 50:
            case 51:
                break;
            case 21:
                initParticles();
                break;
            case 32:
                showCarInfo();
                break;
            case 34:
            case 49:
            case 67:
                initReadyPanel();
                break;
            case 35:
                updateEditor();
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
                openShop();
                break;
            case 96:
                showKartGrid();
                break;
            case 112:
                buildGameMenu();
                break;
            case 113:
                // The four prompt states differ only in the arguments they pass to openPrompt.
                // State 115 passes selectedItem, which handleSynthInput sets before switching
                // there.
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
            default:
                // An unknown state falls back to the main menu and is stored as 112, so
                // defaultState matches the screen that was built.
                buildGameMenu();
                newState = 112;
                break;
        }
        this.defaultState = newState;
        System.gc();
    }

    /**
     * Leaves the current screen and enters nextState. The switch hides the layers belonging to
     * defaultState and drops resources that only that screen uses; enterState then sets up the
     * next screen. Without this step the old layer would stay visible under the new one.
     */
    public final void goToState(byte nextState) {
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
                particles = null;
                setHeaderText(2);
                setOtherButtonsVisible(true);
                setLayerVisible("newcar", false);
                break;
            case 21:
                particleImages = null;
                particles = null;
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
            // The main menu and the game menu share the gamemenu layer. State 112 therefore
            // releases its map and chat data and then falls through to hide that layer, as state
            // 80 does.
            case 112:
                mapTable = null;
                zodiacImages = null;
                chatLines = null;
                script = null;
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
            // The synth screen draws over the grid layer. After hiding syn it falls through to the
            // same grid cleanup as the inventory, shop and kart screens.
            case 84:
                setLayerVisible("syn", false);
            case 83:
            case 86:
            case 96:
                icons = null;
                shopItems = null;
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

    /**
     * Draws the shared star background and moves every star. Star positions change here, so any
     * screen that calls this method advances the stars by one step per call, whatever the elapsed
     * time.
     */
    private void drawStars() {
        // Counts the whole copies of the strip that fit the width; a 60-wide strip on a 240-wide
        // screen gives four copies at x = 0, 60, 120 and 180.
        int count = getScreenWidth() / bgImages[4].getWidth();
        for (int i = 0; i < count; i++) {
            screenGraphics.drawImage(bgImages[4], i * bgImages[4].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        if (backgroundImage != null) {
            // Subtraction binds tighter than the shift, so this is (width - image width) / 2;
            // widths 240 and 200 give 20.
            screenGraphics.drawImage(
                    backgroundImage, getScreenWidth() - backgroundImage.getWidth() >> 1,
                    getScreenHeight() - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT
            );
        }
        for (int i = 0; i < 100; i++) {
            // Only stars whose top-left corner is inside the right and bottom edges are drawn, so
            // stars that resetStar placed past those edges stay hidden until they move in.
            if (stars[i][1] < getScreenWidth() && stars[i][2] < getScreenHeight()) {
                screenGraphics.drawImage(
                        bgImages[stars[i][0]], stars[i][1], stars[i][2], Graphics.TOP | Graphics.LEFT
                );
            }
            // Each star moves up and left by its speed on both axes, so it travels diagonally.
            stars[i][1] -= stars[i][3];
            stars[i][2] -= stars[i][3];
            // Respawn stars that have drifted off the top or left edge
            if (stars[i][1] < -bgImages[stars[i][0]].getWidth() ||
                    stars[i][2] < -bgImages[stars[i][0]].getHeight()) {
                resetStar(i, true);
            }
        }
    }

    /**
     * Loads the cover and sets the highlighted entry from defaultState, which still holds the
     * state being left; returning from state 2 or 3 keeps the matching entry highlighted. state
     * serves as the intro counter and starts at 0.
     */
    private void initCover() {
        coverImages = ImageLoader.loadImages("cover", 7);
        ResourceLoader loader;
        // If the cover table fails to load, coverPositions keeps whatever it held before.
        if ((loader = ResourceLoader.getInstance()).load(resourcePaths[3] + "cover", "3d")) {
            coverPositions = loader.data3d;
            loader.release();
        }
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
        // animStep drives the arrow movement once the intro has finished.
        animStep = 0;
        state = 0;
    }

    /**
     * For the first eight calls only the intro counter advances. After that, keys and taps move
     * the selection over five entries with wraparound, and confirm acts on the selection. The
     * cover is drawn every call from coverPositions at the current counter, so the parts slide in
     * over steps 0 to 8.
     */
    private void updateCover(int dt) {
        if (state < 8) {
            state++;
        } else if (!isHeld(16400) && !consumePointerPress(0, 260, 58, 50)) {
            if (!isHeld(32832) && !consumePointerPress(182, 260, 58, 50)) {
                if (isHeld(196640) || consumePointerPress(58, 260, 124, 50)) {
                    // Entry 0 opens the save slots, entry 1 toggles music without leaving the
                    // cover, entries 2 and 3 open the two information screens, and entry 4 asks
                    // KartCanvas for its state 4.
                    switch (tutorialPage) {
                        case 0:
                            if (coverImages != null) {
                                coverImages = null;
                            }
                            goToState((byte) 16);
                            break;
                        case 1:
                            KartCanvas.getInstance().toggleMusic();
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
                            KartCanvas.getInstance().setState((byte) 4);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Stepping forward wraps from 4 to 0; stepping back wraps from 0 to 4.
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
            screenGraphics.drawImage(coverImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawImage(
                    coverImages[2], coverPositions[1][state][0],
                    coverPositions[1][state][1], Graphics.TOP | Graphics.LEFT
            );
            screenGraphics.drawImage(
                    coverImages[1], coverPositions[0][state][0],
                    coverPositions[0][state][1], Graphics.TOP | Graphics.LEFT
            );
            screenGraphics.drawImage(
                    coverImages[3], coverPositions[2][state][0],
                    coverPositions[2][state][1], Graphics.TOP | Graphics.LEFT
            );
            // The label is taken from coverImages[4], which holds one 30-pixel row per label.
            // Entry p normally uses row p * 30, entry 4 uses row 150, and entry 1 uses row 180
            // instead when musicLevel[0] is 0.
            if (state == 8) {
                if (tutorialPage == 4) {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, (tutorialPage + 1) * 30, 120, 30, 0, 61, 271, Graphics.TOP | Graphics.LEFT
                    );
                } else if (tutorialPage != 1 || KartCanvas.getInstance().musicLevel[0] != 0) {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, tutorialPage * 30, 120, 30, 0, 61, 271, Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    screenGraphics.drawRegion(
                            coverImages[4], 0, 180, 120, 30, 0, 61, 271, Graphics.TOP | Graphics.LEFT
                    );
                }
                // animStep wraps at 200, so offset is 0 for the first 100 ms and 1 for the next
                // 100 ms; animStep 150 gives offset 1. The arrow pieces on both sides move one
                // pixel apart and back.
                int offset = animStep / 100;
                screenGraphics.drawImage(coverImages[5], 45 + offset, 275, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(coverImages[6], 38 - offset, 282, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(coverImages[5], 183 - offset, 275, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(coverImages[6], 195 + offset, 282, Graphics.TOP | Graphics.LEFT);
                animStep += dt;
                if (animStep >= 200) {
                    animStep = 0;
                }
            }
        }
    }

    /**
     * Fills and shows the about layer, hides the alternate buttons and relabels the st5 button
     * with text 3. returnState records the state being left, because defaultState is only updated
     * after this method returns.
     */
    private void showInfo() {
        drawTiles();
        if (warImage == null) {
            warImage = ImageLoader.loadImage("cwar");
        }
        UiNode layer;
        (layer = getLayer("about")).getChild("ta0").visible = true;
        layer.getChild("ta0").color = 3394815;
        layer.getChild("ta0").outlineColor = 6724095;
        layer.getChild("ta0")
                .setText(
                        "游戏名称：3D卡丁车2011\\客服电话：010-55500000\\客服Email: support@publisher.example");
        showCode("4849");
        setAltButtonsVisible(false);
        getLayer("g0").getChild("st5").color = 13421772;
        getLayer("g0").getChild("st5").outlineColor = 3342438;
        getLayer("g0").getChild("st5").setText(getString(3));
        setLayerVisible("about", true);
        returnState = defaultState;
    }

    /**
     * Draws the info screen each frame. Back restores the alternate buttons and returns to the
     * cover, where the case for state 3 in goToState drops warImage.
     */
    private void showTitle() {
        drawTiles();
        screenGraphics.drawImage(warImage, 5, 306, Graphics.TOP | Graphics.LEFT);
        if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
            setAltButtonsVisible(true);
            goToState((byte) 1);
        }
    }

    /**
     * Builds the three save cards and starts them sliding up from below. Each card reads slots[i]
     * from KartCanvas: byte 0 is the in-use flag, byte 1 the record id given to PlayerData.load,
     * and bytes 2 and 3 the month, counted from 0, and the day.
     */
    private void showSaveData() {
        drawTiles();
        showCode("34353637");
        String[] labels = {getString(2), getString(3)};
        for (int i = 4; i < 6; i++) {
            getLayer("g0").getChild("st" + i).color = 13421772;
            getLayer("g0").getChild("st" + i).outlineColor = 3342438;
            getLayer("g0").getChild("st" + i).setText(labels[i - 4]);
        }
        UiNode layer;
        if ((layer = getLayer("savedata")) != null) {
            for (int i = 0; i < 3; i++) {
                layer.getChild("st" + i).getChild(0).getChild("st0").setAnchor(7);
                layer.getChild("st" + i).getChild(0).getChild("st1").setAnchor(7);
                layer.getChild("st" + i).getChild(0).getChild("st4").setAnchor(7);
                layer.getChild("st" + i).getChild(0).getChild("st7")
                        .setLabel(4, "10111" + (i + 2), 17, 14);
                layer.getChild("st" + i).getChild(0).getChild("st9").color = 3394815;
                layer.getChild("st" + i).getChild(0).getChild("st9").outlineColor = 6724095;
                byte[] save;
                if ((save = KartCanvas.getInstance().slots[i])[0] == 0) {
                    layer.getChild("st" + i).getChild(0).getChild("st8").visible = false;
                    layer.getChild("st" + i).getChild(0).getChild("st9").setText(getString(8));
                } else {
                    // The month is stored counting from 0, so the card shows save[2] + 1. The
                    // zodiac frame is 10 plus Zodiac.signOf for the same date.
                    String text = formatString(9, new int[]{save[2] + 1, save[3]});
                    layer.getChild("st" + i).getChild(0).getChild("st8").visible = true;
                    layer.getChild("st" + i).getChild(0).getChild("st8")
                            .setFrame(0, 10 + Zodiac.signOf(save[2], save[3]));
                    layer.getChild("st" + i).getChild(0).getChild("st9").setText(text);
                }
            }
            // State 1 is the staggered slide-in. At animStep 0 the cards sit at y 218, 238 and
            // 258, which is 196 to 236 pixels below their resting y of 22.
            state = 1;
            animStep = 0;
            layer.getChild("st0").setY((short) (218 - 196 * animStep / 500));
            layer.getChild("st1").setY((short) (238 - 216 * animStep / 700));
            layer.getChild("st2").setY((short) (258 - 236 * animStep / 900));
            // No card is highlighted while the cards are sliding.
            selectButton("savedata", -1);
        }
        setLayerVisible("savedata", true);
    }

    private int pendingSlot; // 待读取的当前选中的存档

    public short[] frameBuffer = new short[5];

    /**
     * Runs the save-slot screen. State 1 slides the cards in, state 2 slides them out and then
     * opens the chosen slot, and any other value handles input. dt is added to animStep, which
     * both slides use.
     */
    private void updateSlotSelect(int dt) {
        switch (state) {
        case 1: // 依次从下方移入
            // Each card moves at its own rate, so they arrive at different times. At animStep 250,
            // card 0 is at 218 - 196 * 250 / 500 = 120 while card 1 is at 238 - 216 * 250 / 700 =
            // 161. The later branches pin the cards that have already arrived.
            animStep += dt;
            if (animStep < 500) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                savedata.getChild("st1").setY((short) (238 - (216 * animStep) / 700));
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else if (animStep < 700) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(22);
                savedata.getChild("st1").setY((short) (238 - (216 * animStep) / 700));
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else if (animStep < 900) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(22);
                savedata.getChild("st1").setY(22);
                savedata.getChild("st2").setY((short) (258 - (236 * animStep) / 900));
            } else {
                // The slide-in has finished. Slot 0 is highlighted, and input is read from the
                // next frame on.
                tutorialPage = 0;
                animStep = 0;
                selectButton("savedata", tutorialPage);
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(22);
                savedata.getChild("st1").setY(22);
                savedata.getChild("st2").setY(22);
                state = 0;
            }
            break;
        case 2: // 依次向上移出
            // The cards leave upward in order. Each starts 200 ms after the one before it and
            // takes 500 ms to travel 236 pixels to y -214.
            animStep += dt;
            if (animStep < 500) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                if (animStep >= 200) {
                    savedata.getChild("st1").setY((short) (22 - (236 * (animStep - 200)) / 500));
                }
                if (animStep >= 400) {
                    savedata.getChild("st2").setY((short) (22 - (236 * (animStep - 400)) / 500));
                }
            } else if (animStep < 700) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(-214);
                savedata.getChild("st1").setY((short) (22 - (236 * (animStep - 200)) / 500));
                savedata.getChild("st2").setY((short) (22 - (236 * (animStep - 400)) / 500));
            } else if (animStep < 900) {
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(-214);
                savedata.getChild("st1").setY(-214);
                savedata.getChild("st2").setY((short) (22 - (236 * (animStep - 400)) / 500));
            } else {
                // The cards are put back at y 22 for the next visit before the slot opens. An
                // empty slot goes to new-player setup with pendingSlot set. A used slot gets a
                // fresh PlayerData and loads its record; if the load fails, the screen also falls
                // back to new-player setup for that slot.
                animStep = 0;
                UiNode savedata = getLayer("savedata");
                savedata.getChild("st0").setY(22);
                savedata.getChild("st1").setY(22);
                savedata.getChild("st2").setY(22);
                byte[] slot = KartCanvas.getInstance().slots[tutorialPage];
                if (slot[0] == 0) {
                    pendingSlot = tutorialPage;
                    goToState((byte) 17);
                    break;
                }
                KartCanvas.getInstance().playerData = new PlayerData();
                if (KartCanvas.getInstance().playerData.load(slot[1])) {
                    goToState((byte) 21);
                } else {
                    pendingSlot = tutorialPage;
                    goToState((byte) 17);
                }
            }
            break;
        default:
            if (getLayer("mb").visible) {
                // 消息框显示中
                if (consumePointerPress(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    // Confirming the delete clears the in-use flag and saves the config. The
                    // card's st8 child is hidden and its st9 label is set to text 8 so the card
                    // shows as empty.
                    KartCanvas.getInstance().slots[tutorialPage][0] = 0;
                    KartCanvas.getInstance().saveConfig();
                    getLayer("savedata").getChild("st" + tutorialPage).getChild(0).getChild("st8").visible = false;
                    getLayer("savedata").getChild("st" + tutorialPage).getChild(0).getChild("st9").setText(getString(8));
                    closeDialog();
                } else if (consumePointerPress(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isHeld(196640) || consumePointerPress(0, 280, 70, 40)) {
                    // 确定
                    if (isDialogConfirmed()) {
                        // The key path deletes only when isDialogConfirmed is true, and then
                        // clears the slot in the same way as the tap on yes.
                        KartCanvas.getInstance().slots[tutorialPage][0] = 0;
                        KartCanvas.getInstance().saveConfig();
                        getLayer("savedata").getChild("st" + tutorialPage).getChild(0).getChild("st8").visible = false;
                        getLayer("savedata").getChild("st" + tutorialPage).getChild(0).getChild("st9").setText(getString(8));
                    }
                    closeDialog();
                }
            } else if (consumePointerPress(0, 60, 240, 70)) {
                // A tap on a card selects it and starts the exit slide immediately. The highlight
                // is cleared for the slide.
                tutorialPage = 0;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (consumePointerPress(0, 135, 240, 70)) {
                tutorialPage = 1;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (consumePointerPress(0, 210, 240, 70)) {
                tutorialPage = 2;
                selectButton("savedata", tutorialPage);
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (isHeld(4100)) {
                // Up and down wrap around the three slots.
                tutorialPage--;
                if (tutorialPage < 0) {
                    tutorialPage = 2;
                }
                selectButton("savedata", tutorialPage);
            } else if (isHeld(8448)) {
                tutorialPage++;
                if (tutorialPage > 2) {
                    tutorialPage = 0;
                }
                selectButton("savedata", tutorialPage);
            } else if (isHeld(196640) || consumePointerPress(0, 280, 70, 40)) {// 确定按钮
                state = 2;
                animStep = 0;
                selectButton("savedata", -1);
            } else if (isHeld(786432) || consumePointerPress(170, 280, 70, 40)) {// 返回
                goToState((byte) 1);
            } else if (isHeld(1) || consumePointerPress(75, 280, 85, 40)) {// 删除存档按钮
                if (KartCanvas.getInstance().slots[tutorialPage][0] == 0) {
                    showMessageDialog("\u65e0\u5b58\u6863\u53ef\u5220\u9664", (byte) 0);
                } else {
                    showMessageDialog(getString(233), (byte) 1);
                }
            }
            break;
        }
        // Drawing comes after input, so the tiles and the hint reflect this frame. The hint is
        // centred at x = (width - text width) >> 1.
        drawTiles();
        screenGraphics.setColor(0x33CCFF);
        screenGraphics.drawString(getString(232), (getScreenWidth() - stringWidth(getString(232))) >> 1, getScreenHeight()
            - getFont().getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * delta is +1 or -1. tutorialPage chooses the field: 0 edits the month, 1 edits the day. The
     * zodiac image and description are refreshed afterwards in both cases.
     */
    private void adjustDate(int delta) {
        PlayerData playerData = KartCanvas.getInstance().playerData;
        // Month lengths indexed by the month counted from 0. February allows 29 days, so every
        // birthday can be entered.
        byte[] days = new byte[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        UiNode dateLayer = getLayer("g5");
        if (tutorialPage == 0) {
            playerData.month += delta;
            if (playerData.month < 0) {
                playerData.month = 11;
            } else if (playerData.month > 11) {
                playerData.month = 0;
            }
            // Changing the month pulls an out-of-range day down to that month's length; day 31 in
            // month 0 becomes day 29 when moved to month 1.
            if (playerData.day > days[playerData.month]) {
                // 天数超过最大值-1后改变月份将天数切换为最大值
                playerData.day = days[playerData.month];
                dateLayer.getChild("st2").setLabel(9,
                    new StringBuffer().append(playerData.day).toString(),
                    16, 20);
            }
            dateLayer.getChild("st1").setLabel(9,
                new StringBuffer().append(playerData.month < 9 ? "0" : "").append(playerData.month + 1).toString(),
                16, 20);
        } else if (tutorialPage == 1) {
            // The day wraps inside the current month. Day 30 of month 3 plus 1 becomes 1, and day
            // 1 minus 1 becomes 30.
            playerData.day += delta;

            if (playerData.day < 1) {
                playerData.day = days[playerData.month];
            } else if (playerData.day > days[playerData.month]) {
                playerData.day = 1;
            }
            dateLayer.getChild("st2").setLabel(9,
                new StringBuffer().append(playerData.day < 10 ? "0" : "").append(playerData.day).toString(),
                16, 20);
        }

        // The zodiac frame and its description are refreshed after every change, using the same
        // frame offset of 10 as the save cards.
        getLayer("newdata").getChild("st0").getChild(0).getChild("st7").setFrame(0, 10 + playerData.getZodiac());
        getLayer("newdata").getChild("ta0").setText(texts[playerData.getZodiac()]);
    }

    /**
     * Shows the new-player date screen. A missing playerData is created here so the date fields
     * exist, and the zodiac descriptions are loaded from the info resource. The slide that opens
     * the panels depends on the state being left.
     */
    private void enterDateSetup() {
        if (KartCanvas.getInstance().playerData == null) {
            KartCanvas.getInstance().playerData = new PlayerData();
        }

        ResourceLoader loader = ResourceLoader.getInstance();
        if (loader.load(resourcePaths[3] + "info", "cwa")) {
            texts = loader.getStrings()[0];
            loader.release();
        }
        showCode("52531854");
        UiNode newdata = getLayer("newdata");

        if (newdata != null) {
            PlayerData playerData = KartCanvas.getInstance().playerData;
            // Months are shown counting from 1 and padded to two digits; month 8 shows as 09 and
            // month 9 as 10. The day is also padded when below 10.
            getLayer("g5").getChild("st1").setLabel(9,
                new StringBuffer().append(playerData.month < 9 ? "0" : "").append(playerData.month + 1).toString(),
                16, 20);

            getLayer("g5").getChild("st2").setLabel(9,
                new StringBuffer().append(playerData.day < 10 ? "0" : "").append(playerData.day).toString(),
                16, 20);

            newdata.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
            newdata.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
            newdata.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
            newdata.getChild("st0").getChild(0).getChild("st6").setLabel(4, "0809", 17, 14);
            newdata.getChild("st0").getChild(0).getChild("st7").visible = true;
            newdata
                .getChild("st0").getChild(0).getChild("st7").setFrame(0, 10 + playerData.getZodiac());

            newdata.getChild("ta0").color = 16777215;
            newdata.getChild("ta0").outlineColor = 0x33CCFF;
            newdata.getChild("ta0").font = Palette.font;
            newdata.getChild("ta0").setText(texts[playerData.getZodiac()]);

            // The description stays hidden until the panels have arrived; updateDateSetup shows it
            // when the slide ends.
            newdata.getChild("ta0").visible = false;

            // Coming back from state 18, the panels start off-playerData at the top (animStep 500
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
        KartCanvas.getInstance().playMusic("menu");
    }

    /**
     * Runs the date screen. State 1 slides the panels in from below, state 2 slides them out
     * upward and then opens the sex screen, state 3 slides them back from above after a return
     * from that screen, and any other state handles input.
     */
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
                newdata.getChild("st0").setY(22);
                newdata.getChild("st1").setY(22);
                newdata.getChild("ta0").visible = true;
                state = 0;
            }
            break;
        case 2: // 向上移出
            animStep += dt;
            if (animStep < 500) {
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY((short) (22 - (236 * animStep) / 500));
                newdata.getChild("st1").setY((short) (22 - (236 * animStep) / 500));
                newdata.getChild("ta0").visible = false;
            } else {
                animStep = 0;
                UiNode newdata = getLayer("newdata");
                newdata.getChild("st0").setY(22);
                newdata.getChild("st1").setY(22);
                goToState((byte) 18);
            }
            break;

        case 3: // 从上方移回
            // animStep counts down from 500, moving the panels from y -214 back to 22. At animStep
            // 250 they are at 22 - 236 * 250 / 500 = -96.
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
                newdata.getChild("st0").setY(22);
                newdata.getChild("st1").setY(22);
                newdata.getChild("ta0").visible = true;
                state = 0;
            }
            break;

        default:
            if (getLayer("mb").visible) {
                // 消息框显示中
                if (consumePointerPress(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    // Yes on the back dialog discards the unsaved player and returns to the save
                    // slots.
                    KartCanvas.getInstance().playerData = null;
                    goToState((byte) 16);
                    closeDialog();
                } else if (consumePointerPress(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isHeld(196640) || consumePointerPress(0, 280, 70, 40)) {
                    // 确定
                    if (isDialogConfirmed()) {
                        KartCanvas.getInstance().playerData = null;
                        goToState((byte) 16);
                    }
                    closeDialog();
                }

            } else if (isHeld(16400) || consumePointerPress(84, 150, 32, 18)) {
                tutorialPage = 0;
                selectButton("newdata", tutorialPage);
            } else if (isHeld(32832) || consumePointerPress(146, 150, 32, 18)) {
                tutorialPage = 1;
                selectButton("newdata", tutorialPage);
            } else if (isHeld(4100) || (consumePointerPress(82, 105, 40, 42) && tutorialPage == 0)
                || (consumePointerPress(144, 105, 40, 42) && tutorialPage == 1)) {
                animStep = 0;
                adjustDate(-1);
            } else if (isHeld(8448) || (consumePointerPress(82, 169, 40, 42) && tutorialPage == 0)
                || (consumePointerPress(144, 169, 40, 42) && tutorialPage == 1)) {
                animStep = 0;
                adjustDate(1);
            } else if (isPressed(4100) || (isTouchedIn(82, 105, 40, 42) && tutorialPage == 0)
                || (isTouchedIn(144, 105, 40, 42) && tutorialPage == 1)) {
                // 按住时每100毫秒调整一次
                if (animStep >= 100) {
                    animStep = 0;
                    adjustDate(-1);
                }
                animStep += dt;
            } else if (isPressed(8448) || (isTouchedIn(82, 169, 40, 42) && tutorialPage == 0)
                || (isTouchedIn(144, 169, 40, 42) && tutorialPage == 1)) {
                if (animStep >= 100) {
                    animStep = 0;
                    adjustDate(1);
                }
                animStep += dt;
            } else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
                // animStep was last used as the repeat timer, so it restarts for the exit
                // animation.
                animStep = 0;
                state = 2;
                selectButton("newdata", -1);
            } else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
                // Back asks for confirmation with text 10, and the dialog branch above handles the
                // answer.
                showMessageDialog(getString(10), (byte) 1);
            }
            break;
        }
        drawTiles();
    }

    /**
     * Shows the sex choice, with all three parts starting 196 pixels below their resting y of 22,
     * 74 and 95. Frames 0x16 and 0x17 show the two values of playerData.sex.
     */
    private void enterSexSelect() {
        UiNode newsex = getLayer("newsex");

        if (newsex != null) {
            newsex.getChild("st0").getChild(0).getChild("st6").setLabel(4, "0607", 17, 14);

            // 公/母图像
            newsex.getChild("st2").setFrame(0, 0x16 + KartCanvas.getInstance().playerData.sex);

            state = 1;
            animStep = 0;
            newsex.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
            newsex.getChild("st1").setY((short) (270 - (196 * animStep) / 500));
            newsex.getChild("st2").setY((short) (291 - (196 * animStep) / 500));
        }
        setLayerVisible("newsex", true);
    }

    /**
     * Runs the sex screen with the same sub-states as the date screen. State 1 slides in, state 2
     * slides out to the starter-kart screen, state 3 slides back down and returns to the date
     * screen, and other values handle input.
     */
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
                newsex.getChild("st0").setY(22);
                newsex.getChild("st1").setY(74);
                newsex.getChild("st2").setY(95);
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
                newsex.getChild("st0").setY(22);
                newsex.getChild("st1").setY(74);
                newsex.getChild("st2").setY(95);
                goToState((byte) 19);
            }
            break;

        case 3: // 向下移出(取消功能)
            // animStep counts down from 500 to 0, moving the parts from their resting y back to
            // the start positions 196 pixels below. At 0 the date screen takes over.
            animStep -= dt;
            if (animStep > 0) {
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY((short) (218 - (196 * animStep) / 500));
                newsex.getChild("st1").setY((short) (270 - (196 * animStep) / 500));
                newsex.getChild("st2").setY((short) (291 - (196 * animStep) / 500));
            } else {
                animStep = 0;
                UiNode newsex = getLayer("newsex");
                newsex.getChild("st0").setY(22);
                newsex.getChild("st1").setY(74);
                newsex.getChild("st2").setY(95);
                goToState((byte) 17);
            }
            break;

        default:
            if (getLayer("mb").visible) {
                // 消息框显示中
                if (consumePointerPress(41, 168, 47, 28)) {
                    // 是
                    selectButton("mb", 0);
                    // Yes on the confirm dialog starts the slide-out, which then enters state 19.
                    state = 2;
                    closeDialog();
                } else if (consumePointerPress(148, 168, 49, 27)) {
                    // 取消
                    selectButton("mb", 1);
                    closeDialog();
                } else if (isHeld(196640) || consumePointerPress(0, 280, 70, 40)) {
                    // 提示确定
                    if (isDialogConfirmed()) {
                        state = 2;
                    }
                    closeDialog();
                }

            } else if (isHeld(16400) || consumePointerPress(36, 142, 55, 31)) {
                // sex has two values, so left and right both toggle it with (sex + 1) % 2.
                KartCanvas.getInstance().playerData.sex = (byte) ((KartCanvas.getInstance().playerData.sex + 1) % 2);
                // 公/母图片
                getLayer("newsex").getChild("st2").setFrame(0, 0x16 + KartCanvas.getInstance().playerData.sex);
            } else if (isHeld(32832) || consumePointerPress(148, 142, 55, 31)) {
                KartCanvas.getInstance().playerData.sex = (byte) ((KartCanvas.getInstance().playerData.sex + 1) % 2);
                // 公/母图片
                getLayer("newsex").getChild("st2").setFrame(0, 0x16 + KartCanvas.getInstance().playerData.sex);
            } else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
                // Confirm opens a yes/no question with text 11 instead of leaving at once.
                showMessageDialog(getString(11), (byte) 1);
            } else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
                // Back reuses the countdown slide of state 3, starting from 500.
                state = 3;
                animStep = 500;
            }
            break;
        }
        drawTiles();
    }

    /**
     * Reads the twelve zs layout files into frameTable and layoutTable once. A non-null frameTable
     * means the files are already loaded.
     */
    private void loadZodiacData() {
        if (frameTable != null) {
            return;
        }
        // LOAD CARTOON FILES
        frameTable = new short[12][];
        layoutTable = new short[12][][];
        byte[] buffer = null;
        {
            for (int i = 0; i < 12; i++) {
                // Each zs_i resource is read into a fixed 200-byte buffer. holder is the shared
                // read offset: readShortArray advances it, and readShortMatrix continues from there.
                buffer = new byte[200];
                int[] holder = new int[] { 0 };
                loadResourceBytes(buffer, "zs/zs_" + i, 0);
                frameTable[i] = readShortArray(buffer, frameTable[i], holder);
                layoutTable[i] = readShortMatrix(buffer, layoutTable[i], holder);
            }
        }
    }

    /**
     * Loads the images that drawZodiacSprite uses: the twelve zs images for frame id 0, and the
     * single nan and nv images for ids 1 and 2.
     */
    private void loadZodiacImages() {
        images = new Image[3][];
        images[0] = ImageLoader.loadImages("zs", 12);
        images[1] = new Image[1];
        images[2] = new Image[1];
        images[1][0] = GameUtils.loadImage((byte) 5, "nan");
        images[2][0] = GameUtils.loadImage((byte) 5, "nv");
    }

    /**
     * Creates the starting kart for the player's zodiac sign. The a<sign> table becomes
     * playerData.items, and the kart built by PlayerCar.setup is marked owned and made current.
     * updateSlot is then called for pendingSlot, and the car is stored on the player. Last, the
     * particles and the newcar layer are set up for state 19.
     */
    private void enterStarCar() {
        PlayerCar car = new PlayerCar();
        car.setup(KartCanvas.getInstance().playerData.getZodiac(), new Point3(120, 0, 280), 2);

        // 读取填表文件
        ResourceLoader loader = ResourceLoader.getInstance();
        if (loader.load(resourcePaths[3]
            + "a" + KartCanvas.getInstance().playerData.getZodiac(), "2d")) {
            KartCanvas.getInstance().playerData.items = loader.data;
            loader.release();
        }

        KartCanvas.getInstance().playerData.currentKart = car.type;
        // kartStates set to 1 marks a kart as owned. Car selection skips entries that are 0, and
        // the story reward grants the first entry that is not yet 1.
        KartCanvas.getInstance().playerData.kartStates[car.type] = 1;

        KartCanvas.getInstance().updateSlot(pendingSlot);

        KartCanvas.getInstance().playerData.car = car;

        particleImages = ImageLoader.loadImages("pt", 15);
        particles = new int[20][4];
        for (int i = 0; i < particles.length; ++i) {
            // Each particle starts on the first image of a random five-image run, with fall speed
            // 1 + randomInt(5). Its y starts between -160 and 159, so many particles begin above
            // the screen and fall into view.
            particles[i][0] = randomInt(3) * 5;
            particles[i][1] = randomInt(5) + 1;
            particles[i][2] = randomInt(240);
            particles[i][3] = randomInt(320) - 160;
        }
        UiNode selectcar;
        if ((selectcar = getLayer("newcar")) != null) {
            selectcar.getChild("ta0").color = 0xffffff;
            selectcar.getChild("ta0").outlineColor = 0x33CCFF;
            selectcar.getChild("ta0").setText(
                formatString(25, getString(13 + KartCanvas.getInstance().playerData.getZodiac())
                    + "\u5361\u4e01\u8f66\uff01\\\u8bf7\u597d\u597d\u4f7f\u7528\u5b83\u5f00\u59cb\u661f\u5ea7\u4e4b\u65c5\u5427~"));
        }
        // Header 26 and the hidden buttons last until state 19 is left; goToState then restores
        // header 2 and the buttons.
        setHeaderText(26);
        setOtherButtonsVisible(false);
        setLayerVisible("newcar", true);
    }

    /**
     * Draws the player's kart and rider at (x, y) from the zodiac layout tables. Each group of
     * four layout shorts names a frame, an offset and flags. The frame's five-short record is
     * copied into frameBuffer, and drawSprite draws it with the image chosen by the record's first
     * short.
     */
    private void drawZodiacSprite(int x, int y) {
        int partY = 0;
        int frameIndex = 0;
        int partX = 0;
        int id = 0;
        int flags = 0;

        byte kart = KartCanvas.getInstance().playerData.currentKart;
        // sex 0 selects model 1, and any other value selects model 0.
        int modelIndex = (KartCanvas.getInstance().playerData.sex == 0) ? 1 : 0;
        // The part count is the layout length shifted right by 2; a layout of 12 shorts describes
        // 3 parts.
        for (int i = 0; i < (layoutTable[kart][modelIndex].length >> 2); ++i) {
            frameIndex = layoutTable[kart][modelIndex][i << 2];
            flags = layoutTable[kart][modelIndex][(i << 2) + 3];
            // Frame records are five shorts long, so frame 2 starts at offset 10 of
            // frameTable[kart].
            System.arraycopy(frameTable[kart], frameIndex * 5, frameBuffer, 0,
                frameBuffer.length);
            id = frameBuffer[0];
            partX = x + layoutTable[kart][modelIndex][(i << 2) + 1];
            partY = y + layoutTable[kart][modelIndex][(i << 2) + 2];
            // A positive id picks the single image in images[id]. id 0 picks the zodiac image for
            // currentKart.
            if (id > 0) {
                drawSprite(screenGraphics, frameBuffer, partX, partY, flags,
                    images[id][0]);
            } else {
                drawSprite(screenGraphics, frameBuffer, partX, partY, flags,
                    images[id][kart]);
            }
        }
    }

    /**
     * Runs the starter-kart screen and the screen shown after a save loads. Each frame it draws
     * the tiles, the player's sprite at (130, 200) and the falling particles, and confirm moves on
     * to the main menu.
     */
    private void updateParticles() {
        drawTiles();
        drawZodiacSprite(130, 200);

        // 飘落特效
        for (int i = 0; i < particles.length; i++) {
            // The frame steps through its five-image run and then wraps to the run's first image;
            // a particle starting at 5 shows 6, 7, 8 and 9, and 10 is pulled back to 5.
            particles[i][0]++;
            if ((particles[i][0] % 5) == 0) {
                particles[i][0] -= 5;
            }
            // A random sideways drift of -5 + randomInt(10) is added each frame. x is not clamped,
            // so a particle can drift past the sides.
            particles[i][2] += -5 + randomInt(10);
            particles[i][3] += particles[i][1];
            // A particle below the bottom edge restarts near the top with speed 10 +
            // randomInt(10), which is faster than the starting 1 + randomInt(5).
            if (particles[i][3] > getScreenHeight()) {
                particles[i][0] = randomInt(3) * 5;
                particles[i][1] = randomInt(10) + 10;
                particles[i][2] = randomInt(240);
                particles[i][3] = randomInt(20);
            }
            screenGraphics.drawImage(particleImages[particles[i][0]],
                particles[i][2], particles[i][3], Graphics.TOP | Graphics.LEFT);
        }
        // Confirm by key or by the bottom-left tap opens the main menu.
        if (isHeld(196640) || (consumePointerPress(0, 280, 75, 40))) {
            goToState((byte) 112);
        }
    }

	// Ids passed to getString for the "st7" and "st10" captions, indexed by cursor
	private static final short[] gameNameIds = {194, 195, 196, 197, 198, 191};
	private static final short[] gameDescIds = {263, 264, 265, 266, 267, 261};

	// Frame indices for the menu slots, indexed by cursor
	private static final short[] gameBarFrames = {59, 60, 61, 62, 63, 46};
	private static final short[] gameSlotFrames = {64, 65, 66, 67, 68, 53};
	/**
	 * Marker position in map coordinates. Drawing subtracts scrollX from x, and paintZodiac adds
	 * deltaX and deltaY once a move ends.
	 */
	private int spriteX;
	private int spriteY;
	/**
	 * Horizontal map scroll. It is clamped at 0 when the marker is first placed and then moves 4
	 * pixels per frame to follow the marker.
	 */
	private int scrollX;
	/**
	 * Marker move for the current type-7 step: the map offset from the stage's row to the row five
	 * further on.
	 */
	private int deltaX;
	private int deltaY;
	/**
	 * Index of the script row being run. runScript does nothing once it equals script.length.
	 */
	private byte scriptPos;
	/**
	 * Stone ids that have a recipe, in table order, built by initSynthIds. The synth cursor and
	 * scrollOffset index into it.
	 */
	private short[] carOrder;
	private byte selectedSlot;

	/**
	 * Sets up the six-entry game menu. cursor comes from the sub-screen being left, read from
	 * defaultState before enterState updates it; returning from the astro screen highlights entry
	 * 0, and returning from the shop highlights entry 5. State 5 runs the opening spread out from
	 * the centre.
	 */
	private void initGameMenu() {
		switch (defaultState) {
		case 81:
			cursor = 0;
			break;
		case 82:
			cursor = 1;
			break;
		case 83:
			cursor = 2;
			break;
		case 84:
			cursor = 3;
			break;
		case 85:
			cursor = 4;
			break;
		case 86:
			cursor = 5;
			break;
		default:
			cursor = 0;
			break;
		}

		state = 5;
		animStep = 0;

		UiNode layer;
		if ((layer = getLayer("gamemenu")) != null) {
			showCode("0203");
			layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, gameSlotFrames[cursor]);
			layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, gameBarFrames[cursor]);
			// The highlight bar and the description stay hidden until the opening animation ends.
			layer.getChild("st0").getChild(0).getChild("st1").visible = false;
			layer.getChild("st0").setX(60);
			layer.getChild("st0").setY(76);
			// Slots 1 to 5 show the items after the cursor around a ring of six. Slot k shows item
			// (cursor + k) mod 6, so with cursor 4, slot 3 shows item 1. All five slots start
			// stacked at (91, 101).
			for (int slot = 1; slot < 6; slot++) {
				short frame;
				if (cursor + slot >= 6) {
					frame = gameSlotFrames[(cursor + slot) - 6];
				} else {
					frame = gameSlotFrames[cursor + slot];
				}
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setX(91);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setY(101);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, frame);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).visible = true;
			}
			layer.getChild("st7").color = 16777215;
			layer.getChild("st7").outlineColor = 3394815;
			layer.getChild("st7").setText(getString(gameNameIds[cursor]));
			layer.getChild("st10").outlineColor = 4533454;
			layer.getChild("st10").color = 16777215;
			layer.getChild("st10").setText(getString(gameDescIds[cursor]));
			layer.getChild("st10").visible = false;
		}
		setLayerVisible("gamemenu", true);
	}

	/**
	 * Animates and runs the six-entry game menu. Each rotation has two 250 ms halves. The first
	 * half moves the slots half a step and then swaps every frame to the new cursor; the second
	 * half moves them the rest of the way, so the ring appears to turn by one entry. A held key
	 * chains the next rotation without a stop.
	 */
	private void updateMenuAnimation(int dt) {
		switch (state) {

		case 1: {
			// states 1-2: scrolling upward (cursor decrements) 1 = start, 2 = continue
			animStep += dt;
			// Linear move from the resting layout. At animStep 125, st0 is at x = 60 - 45 * 125 /
			// 250 = 38.
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX((short) (60 - 45 * animStep / 250));
				layer.getChild("st0").setY((short) (164 - 24 * animStep / 250));
				layer.getChild("st1").setX((short) (1 + 5 * animStep / 250));
				layer.getChild("st1").setY((short) (140 - 38 * animStep / 250));
				layer.getChild("st2").setX((short) (11 + 40 * animStep / 250));
				layer.getChild("st2").setY((short) (64 - 10 * animStep / 250));
				layer.getChild("st3").setX((short) (91 + 40 * animStep / 250));
				layer.getChild("st3").setY((short) (45 + 9 * animStep / 250));
				layer.getChild("st4").setX((short) (171 + 5 * animStep / 250));
				layer.getChild("st4").setY((short) (64 + 38 * animStep / 250));
				layer.getChild("st5").setX((short) (181 - 45 * animStep / 250));
				layer.getChild("st5").setY((short) (140 + 25 * animStep / 250));
				break;
			}

			// ---------- transition complete: snap to final layout ----------
			state = 2;
			// animStep resets so the second half of the scroll again runs over its own 250 ms.
			animStep = 0;
			UiNode layer;
			(layer = getLayer("gamemenu")).getChild("st0").setX(105);
			layer.getChild("st0").setY(140);
			layer.getChild("st1").setX(46);
			layer.getChild("st1").setY(165);
			layer.getChild("st2").setX(6);
			layer.getChild("st2").setY(102);
			layer.getChild("st3").setX(51);
			layer.getChild("st3").setY(54);
			layer.getChild("st4").setX(131);
			layer.getChild("st4").setY(54);
			layer.getChild("st5").setX(176);
			layer.getChild("st5").setY(102);
			// Frames and texts switch at the halfway point, while the slots sit on the middle
			// layout, so the change of content does not show as a jump.
			layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, gameSlotFrames[cursor]);
			layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, gameBarFrames[cursor]);
			for (int slot = 1; slot < 6; slot++) {
				short frame;
				if (cursor + slot >= 6) {
					frame = gameSlotFrames[(cursor + slot) - 6];
				} else {
					frame = gameSlotFrames[cursor + slot];
				}
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, frame);
			}
			layer.getChild("st7").setText(getString(gameNameIds[cursor]));
			layer.getChild("st10").setText(getString(gameDescIds[cursor]));
			break;
		}

		case 2: {
			animStep += dt;
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX((short) (105 - 45 * animStep / 250));
				layer.getChild("st0").setY((short) (140 + 24 * animStep / 250));
				layer.getChild("st1").setX((short) (46 - 45 * animStep / 250));
				layer.getChild("st1").setY((short) (165 - 25 * animStep / 250));
				layer.getChild("st2").setX((short) (6 + 5 * animStep / 250));
				layer.getChild("st2").setY((short) (102 - 38 * animStep / 250));
				layer.getChild("st3").setX((short) (51 + 40 * animStep / 250));
				layer.getChild("st3").setY((short) (54 - 9 * animStep / 250));
				layer.getChild("st4").setX((short) (131 + 40 * animStep / 250));
				layer.getChild("st4").setY((short) (54 + 10 * animStep / 250));
				layer.getChild("st5").setX((short) (176 + 5 * animStep / 250));
				layer.getChild("st5").setY((short) (102 + 38 * animStep / 250));
				break;
			}

			UiNode layer;
			(layer = getLayer("gamemenu")).getChild("st0").setX(60);
			layer.getChild("st0").setY(164);
			layer.getChild("st1").setX(1);
			layer.getChild("st1").setY(140);
			layer.getChild("st2").setX(11);
			layer.getChild("st2").setY(64);
			layer.getChild("st3").setX(91);
			layer.getChild("st3").setY(45);
			layer.getChild("st4").setX(171);
			layer.getChild("st4").setY(64);
			layer.getChild("st5").setX(181);
			layer.getChild("st5").setY(140);
			// key still held: keep scrolling
			if (isPressed(41280)) {
				state = 1;
				animStep = 0;
				// The cursor already moved when this rotation started. Holding the key moves it
				// once more, wrapping from 0 to 5.
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
				break;
			}
			// The rotation is over, so the bar and the description come back.
			state = 0;
			animStep = 0;
			layer.getChild("st0").getChild(0).getChild("st1").visible = true;
			layer.getChild("st10").visible = true;
			break;
		}

		case 3: {
			// states 3-4: scrolling downward (cursor increments) 3 = start, 4 = continue
			animStep += dt;
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX((short) (60 + 45 * animStep / 250));
				layer.getChild("st0").setY((short) (164 - 24 * animStep / 250));
				layer.getChild("st1").setX((short) (1 + 45 * animStep / 250));
				layer.getChild("st1").setY((short) (140 + 25 * animStep / 250));
				layer.getChild("st2").setX((short) (11 - 5 * animStep / 250));
				layer.getChild("st2").setY((short) (64 + 38 * animStep / 250));
				layer.getChild("st3").setX((short) (91 - 40 * animStep / 250));
				layer.getChild("st3").setY((short) (45 + 9 * animStep / 250));
				layer.getChild("st4").setX((short) (171 - 40 * animStep / 250));
				layer.getChild("st4").setY((short) (64 - 10 * animStep / 250));
				layer.getChild("st5").setX((short) (181 - 5 * animStep / 250));
				layer.getChild("st5").setY((short) (140 - 38 * animStep / 250));
				break;
			}

			state = 4;
			animStep = 0;
			UiNode layer;
			(layer = getLayer("gamemenu")).getChild("st0").setX(15);
			layer.getChild("st0").setY(140);
			layer.getChild("st1").setX(6);
			layer.getChild("st1").setY(102);
			layer.getChild("st2").setX(51);
			layer.getChild("st2").setY(54);
			layer.getChild("st3").setX(131);
			layer.getChild("st3").setY(54);
			layer.getChild("st4").setX(176);
			layer.getChild("st4").setY(102);
			layer.getChild("st5").setX(136);
			layer.getChild("st5").setY(165);
			layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, gameSlotFrames[cursor]);
			layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, gameBarFrames[cursor]);
			for (int slot = 1; slot < 6; slot++) {
				short frame;
				if (cursor + slot >= 6) {
					frame = gameSlotFrames[(cursor + slot) - 6];
				} else {
					frame = gameSlotFrames[cursor + slot];
				}
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, frame);
			}
			layer.getChild("st7").setText(getString(gameNameIds[cursor]));
			layer.getChild("st10").setText(getString(gameDescIds[cursor]));
			break;
		}

		case 4: {
			animStep += dt;
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX((short) (15 + 45 * animStep / 250));
				layer.getChild("st0").setY((short) (140 + 24 * animStep / 250));
				layer.getChild("st1").setX((short) (6 - 5 * animStep / 250));
				layer.getChild("st1").setY((short) (102 + 38 * animStep / 250));
				layer.getChild("st2").setX((short) (51 - 40 * animStep / 250));
				layer.getChild("st2").setY((short) (54 + 10 * animStep / 250));
				layer.getChild("st3").setX((short) (131 - 40 * animStep / 250));
				layer.getChild("st3").setY((short) (54 - 9 * animStep / 250));
				layer.getChild("st4").setX((short) (176 - 5 * animStep / 250));
				layer.getChild("st4").setY((short) (102 - 38 * animStep / 250));
				layer.getChild("st5").setX((short) (136 + 45 * animStep / 250));
				layer.getChild("st5").setY((short) (165 - 25 * animStep / 250));
				break;
			}

			UiNode layer;
			(layer = getLayer("gamemenu")).getChild("st0").setX(60);
			layer.getChild("st0").setY(164);
			layer.getChild("st1").setX(1);
			layer.getChild("st1").setY(140);
			layer.getChild("st2").setX(11);
			layer.getChild("st2").setY(64);
			layer.getChild("st3").setX(91);
			layer.getChild("st3").setY(45);
			layer.getChild("st4").setX(171);
			layer.getChild("st4").setY(64);
			layer.getChild("st5").setX(181);
			layer.getChild("st5").setY(140);
			// key still held: keep scrolling
			if (isPressed(20500)) {
				state = 3;
				animStep = 0;
				cursor++;
				if (cursor == 6) {
					cursor = 0;
				}
				break;
			}
			state = 0;
			animStep = 0;
			layer.getChild("st0").getChild(0).getChild("st1").visible = true;
			layer.getChild("st10").visible = true;
			break;
		}

		case 5: {
			// opening animation: slots spread out from the centre
			animStep += dt;
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX(60);
				layer.getChild("st0").setY((short) (76 + 88 * animStep / 250));
				layer.getChild("st1").setX((short) (91 - 90 * animStep / 250));
				layer.getChild("st1").setY((short) (101 + 39 * animStep / 250));
				layer.getChild("st2").setX((short) (91 - 80 * animStep / 250));
				layer.getChild("st2").setY((short) (101 - 37 * animStep / 250));
				layer.getChild("st3").setX(91);
				layer.getChild("st3").setY((short) (101 - 56 * animStep / 250));
				layer.getChild("st4").setX((short) (91 + 80 * animStep / 250));
				layer.getChild("st4").setY((short) (101 - 37 * animStep / 250));
				layer.getChild("st5").setX((short) (91 + 90 * animStep / 250));
				layer.getChild("st5").setY((short) (101 + 39 * animStep / 250));
				break;
			}

			state = 0;
			animStep = 0;
			UiNode layer;
			(layer = getLayer("gamemenu")).getChild("st0").setX(60);
			layer.getChild("st0").setY(164);
			layer.getChild("st1").setX(1);
			layer.getChild("st1").setY(140);
			layer.getChild("st2").setX(11);
			layer.getChild("st2").setY(64);
			layer.getChild("st3").setX(91);
			layer.getChild("st3").setY(45);
			layer.getChild("st4").setX(171);
			layer.getChild("st4").setY(64);
			layer.getChild("st5").setX(181);
			layer.getChild("st5").setY(140);
			layer.getChild("st0").getChild(0).getChild("st1").visible = true;
			layer.getChild("st10").visible = true;
			break;
		}

		case 6:
			// closing animation: slots gather in the centre, then the menu is left
			animStep += dt;
			if (animStep < 250) {
				UiNode layer;
				(layer = getLayer("gamemenu")).getChild("st0").setX(60);
				layer.getChild("st0").setY((short) (164 - 88 * animStep / 250));
				layer.getChild("st1").setX((short) (1 + 90 * animStep / 250));
				layer.getChild("st1").setY((short) (140 - 39 * animStep / 250));
				layer.getChild("st2").setX((short) (11 + 80 * animStep / 250));
				layer.getChild("st2").setY((short) (64 + 37 * animStep / 250));
				layer.getChild("st3").setX(91);
				layer.getChild("st3").setY((short) (45 + 56 * animStep / 250));
				layer.getChild("st4").setX((short) (171 - 80 * animStep / 250));
				layer.getChild("st4").setY((short) (64 + 37 * animStep / 250));
				layer.getChild("st5").setX((short) (181 - 90 * animStep / 250));
				layer.getChild("st5").setY((short) (140 - 39 * animStep / 250));
				break;
			}
			state = 0;
			animStep = 0;

			// Entries 0 to 5 open screens 81 to 86. Back, marked by cursor -1, falls through to
			// the mode switch.
			switch (cursor) {
			case 0:
				goToState((byte) 81);
				break;
			case 1:
				goToState((byte) 82);
				break;
			case 2:
				goToState((byte) 83);
				break;
			case 3:
				goToState((byte) 84);
				break;
			case 4:
				goToState((byte) 85);
				break;
			case 5:
				goToState((byte) 86);
				break;
			default:
				// cursor -1: back out, target depends on the mode
				switch (mode) {
				case 1:
				case 5:
					goToState((byte) 34);
					break;
				case 2:
					goToState((byte) 49);
					break;
				case 3:
					goToState((byte) 67);
					break;
				case 4:
					goToState((byte) 112);
					break;
				default:
					break;
				}
				break;
			}
			break;

		default:
			// idle: wait for input
			if (isHeld(41280)) {
				getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
				getLayer("gamemenu").getChild("st10").visible = false;
				state = 1;
				animStep = 0;
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
				break;
			}

			if (isHeld(20500)) {
				getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
				getLayer("gamemenu").getChild("st10").visible = false;
				state = 3;
				animStep = 0;
				cursor++;
				if (cursor == 6) {
					cursor = 0;
				}
			} else {

				// Confirm and back both run the closing animation. Back marks the run with cursor
				// -1, so the closing step returns instead of opening an entry.
				if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
					getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
					getLayer("gamemenu").getChild("st10").visible = false;
					state = 6;
					animStep = 0;

				} else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
					getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
					getLayer("gamemenu").getChild("st10").visible = false;
					state = 6;
					animStep = 0;
					cursor = -1;
				}
			}
			break;
		}

		drawStars();
	}

	/**
	 * Shows the two-entry panel for story play in mode 1. Entry 0 keeps the saved stage and entry
	 * 1 resets it; the captions are texts 27 and 28.
	 */
	private void updateEditor() {
		mode = 1;
		cursor = 0;

		showCode("20212223");

		UiNode layer;
		if ((layer = getLayer("etor")) != null) {
			for (int slot = 0; slot < 2; slot++) {
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st0").setAnchor(7);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st1").setAnchor(7);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st4").setAnchor(7);
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st5").visible = false;
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st7").visible = false;
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").color = 3394815;
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").outlineColor = 6724095;
				// The two captions use consecutive text ids 27 and 28, one per slot.
				layer.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").setText(getString(27 + slot));
			}
			selectButton("etor", cursor);
		}
		setLayerVisible("etor", true);
	}

	/**
	 * Handles the story entry panel. A tap on an entry acts at once, while the keys only move the
	 * highlight and confirm acts on it. Entry 1 sets stage and row to 0 before the map opens, so
	 * the story restarts from the first stage.
	 */
	private void handleEditorInput(int dt) {
		if (consumePointerPress(42, 94, 155, 50)) {
			cursor = 0;
			selectButton("etor", cursor);
			goToState((byte) 32);
		} else if (consumePointerPress(42, 169, 155, 50)) {
			cursor = 1;
			selectButton("etor", cursor);
			KartCanvas.getInstance().playerData.stage = 0;
			KartCanvas.getInstance().playerData.row = 0;
			goToState((byte) 32);
		} else if (isHeld(4100)) {
			cursor = 0;
			selectButton("etor", cursor);
		} else if (isHeld(8448)) {
			cursor = 1;
			selectButton("etor", cursor);
		} else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
			goToState((byte) 112);
		} else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
			// the second entry starts again from the first slot
			if (cursor == 1) {
				KartCanvas.getInstance().playerData.stage = 0;
				KartCanvas.getInstance().playerData.row = 0;
			}
			goToState((byte) 32);
		}

		drawStars();
	}

	/**
	 * Opens the story map in mode 1, with track set to the saved stage. The images and the map
	 * table are loaded once. The marker and the scroll are placed only when the table is first
	 * loaded, and later visits keep their earlier values. The chat layer is then styled and the
	 * stage's script starts.
	 */
	private void showCarInfo() {
		mode = 1;
		subState = 0;
		track = KartCanvas.getInstance().playerData.stage;
		if (zodiacImages == null) {
			zodiacImages = ImageLoader.loadImages("zodiac", 14);
		}
		if (mapTable == null) {
			ResourceLoader loader;
			if ((loader = ResourceLoader.getInstance()).load(new StringBuffer().append(resourcePaths[3]).append("zodiac").toString(), "2d")) {
				mapTable = loader.data;
				loader.release();
			}
			// start the marker on the table entry of the current slot
			byte stage;
			// Stage 0 uses entry 0, and a stage s above 0 uses entry (s - 1) * 5; stage 2 starts
			// on entry 5.
			int entry = (stage = KartCanvas.getInstance().playerData.stage) == 0 ? stage : (stage - 1) * 5;
			// The marker is centred on the entry's image: its map x plus half the image width, and
			// likewise for y.
			spriteX = mapTable[entry][1] + (zodiacImages[mapTable[entry][0]].getWidth() >> 1);
			spriteY = mapTable[entry][2] + (zodiacImages[mapTable[entry][0]].getHeight() >> 1);
			// The scroll puts the entry half a screen from the left edge and is clamped at 0. An
			// entry at x 500 on a 240-wide screen gives scrollX 380.
			scrollX = mapTable[entry][1] - (getScreenWidth() >> 1);
			if (scrollX < 0) {
				scrollX = 0;
			}
		}
		animStep = 0;
		selectedSlot = KartCanvas.getInstance().playerData.stage;
		UiNode layer;
		(layer = getLayer("chat")).getChild("st2").color = 16777215;
		layer.getChild("st5").color = 16777215;
		layer.getChild("ta0").color = 16777215;
		layer.getChild("ta0").font = Palette.font;
		loadChat("story", KartCanvas.getInstance().playerData.stage);
	}

	// Draws the map; while animating, moves the marker by (deltaX, deltaY) over 1000 ms and scrolls to follow it
	private void paintZodiac(int dt) {
		drawStars();
		if (animating) {
			animStep += dt;
			if (animStep<1000) {
				// Linear interpolation over 1000 ms: with deltaX = 100 at animStep = 250 the
				// marker sits 25 pixels past spriteX.
				int markerX = spriteX + deltaX * animStep / 1000;
				int markerY = spriteY + deltaY * animStep / 1000;
				// The scroll follows the marker by 4 pixels per frame, keeping the marker's screen
				// x between 40 and half the screen width.
				if (markerX - scrollX > getScreenWidth() >> 1) {
					scrollX += 4;
				} else if (markerX - scrollX < 40) {
					scrollX -= 4;
				}
				for (int i = 0; i < mapTable.length; i++) {
					int entryX = mapTable[i][1] - scrollX;
					int entryY = mapTable[i][2];
					// Only entries that are at least partly on screen are drawn.
					if ((entryX >= -zodiacImages[mapTable[i][0]].getWidth()) && (entryX < getScreenWidth()) && (entryY >= -zodiacImages[mapTable[i][0]].getHeight()) && (entryY < getScreenHeight())) {
						screenGraphics.drawImage(zodiacImages[mapTable[i][0]],entryX,entryY,Graphics.TOP | Graphics.LEFT);
					}
				}
				// HCENTER | VCENTER centres the marker image on its point, while map entries use TOP | LEFT,
				// their top-left corner.
				screenGraphics.drawImage(zodiacImages[13],markerX - scrollX,markerY,Graphics.HCENTER | Graphics.VCENTER);
				return;
			} else {
				// After 1000 ms the marker stays at its destination. The scroll keeps moving until
				// the marker is inside the band, and only then is the move committed and the next
				// script step run.
				int markerX = spriteX + deltaX;
				int markerY = spriteY + deltaY;
				if (markerX - scrollX > getScreenWidth() >> 1) {
					scrollX += 4;
				} else if (markerX - scrollX < 40) {
					scrollX -= 4;
				} else {
					animStep = 0;
					animating = false;
					scriptPos += 1;
					runScript();
					spriteX += deltaX;
					spriteY += deltaY;
					markerX = spriteX;
					markerY = spriteY;
				}
				for (int i = 0; i < mapTable.length; i++) {
					int entryX = mapTable[i][1] - scrollX;
					int entryY = mapTable[i][2];
					if ((entryX >= -zodiacImages[mapTable[i][0]].getWidth()) && (entryX < getScreenWidth()) && (entryY >= -zodiacImages[mapTable[i][0]].getHeight()) && (entryY < getScreenHeight())) {
						screenGraphics.drawImage(zodiacImages[mapTable[i][0]],entryX,entryY,Graphics.TOP | Graphics.LEFT);
					}
				}
				screenGraphics.drawImage(zodiacImages[13],markerX - scrollX,markerY,Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
		} else {
			for (int i = 0; i < mapTable.length; i++) {
				int entryX = mapTable[i][1] - scrollX;
				int entryY = mapTable[i][2];
				if ((entryX >= -zodiacImages[mapTable[i][0]].getWidth()) && (entryX < getScreenWidth()) && (entryY >= -zodiacImages[mapTable[i][0]].getHeight()) && (entryY < getScreenHeight())) {
					screenGraphics.drawImage(zodiacImages[mapTable[i][0]],entryX,entryY,Graphics.TOP | Graphics.LEFT);
				}
			}
			screenGraphics.drawImage(zodiacImages[13],spriteX - scrollX,spriteY,Graphics.HCENTER | Graphics.VCENTER);
			if (isHeld(196640)||consumePointerPress(0,0,
					240,320)) {
				// Steps with a type below 3 advance on any tap; higher types wait until the dialog
				// layer is visible, and closing it comes first.
				if (script[scriptPos][1] < 3) {
					scriptPos += 1;
					runScript();
				} else {
					if (getLayer("mb").visible) {
						closeDialog();
						scriptPos += 1;
						runScript();
					}
				}
			}
			return;
		}
	}

  private static final short[]   readyNameIds = {190, 192, 193};
  private static final short[]   readyIconFrames = {52, 54, 55};
  private byte        menuStep = 0;

  /**
   * Shows the two-entry panel of mode 2 with captions 29 and 30. cursor starts from flag, the
   * choice saved by the last confirm.
   */
  private void initEditorPanel() {
    mode = 2;
    cursor = flag;
    showCode("08093637");
    UiNode layer;
    if ((layer = getLayer("etor")) != null) {
      for (int i = 0; i < 2; i++) {
        layer.getChild("st" + i).getChild(0).getChild("st0").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st1").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st4").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st5").visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st7").visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st9").color = 0x33CCFF;
        layer.getChild("st" + i).getChild(0).getChild("st9").outlineColor = 0x6699FF;
        layer.getChild("st" + i).getChild(0).getChild("st9").setText(getString(29 + i));
      }
      selectButton("etor", cursor);
    }
    setLayerVisible("etor", true);
  }

  /**
   * The hex masks have the same values used in decimal elsewhere: 0x1004 is 4100, 0x2100 is 8448,
   * 0xC0000 is 786432 and 0x30020 is 196640.
   */
  private void selectEditorMode() {
    if (isHeld(0x1004)) {
      cursor = 0;
      selectButton("etor", cursor);
    } else if (isHeld(0x2100)) {
      cursor = 1;
      selectButton("etor", cursor);
    } else if (isHeld(0xC0000)) {
      goToState((byte) 112);
    } else if (isHeld(0x30020)) {
      // The choice is saved in flag so that initEditorPanel restores it next time, and state 49
      // opens the ready panel for this mode.
      flag = cursor;
      goToState((byte) 49);
    }
    drawTiles();
  }

  /**
   * Shows the mode 3 panel for the current track and sub-state. How it opens depends on the state
   * being left. Back from the track browser or the ready panel slides the track card back in state
   * 2, back from the sub-state panel only puts the cursor on that entry, and any other entry
   * starts idle with all parts shown.
   */
  private void initFreePanel() {
    mode = 3;
    UiNode layer;
    if ((layer = getLayer("free")) != null) {
      showCode("24252223");
      // Frame 25 plus column 2 of the track's row picks the track preview, and frame 30 plus track
      // picks the title. The track browser and the ready panel use the same offsets.
      int trackFrame = 25 + KartCanvas.getInstance().tracks[track][2];
      layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, trackFrame);
      layer.getChild("st0").getChild(0).getChild("st3").setLabel(4, "0203", 17, 14);
      layer.getChild("st1").getChild(0).getChild("st1").setFrame(0, 57);
      layer.getChild("st1").getChild(0).getChild("st3").setLabel(4, "0001", 17, 14);
      layer.getChild("st2").getChild(0).getChild("st0").setAnchor(5);
      layer.getChild("st2").getChild(0).getChild("st1").setAnchor(5);
      layer.getChild("st3").setFrame(0, 30 + track);
      layer.getChild("st4").color = 0xFFFFFF;
      layer.getChild("st4").outlineColor = 0xFF6558;
      layer.getChild("st4").setText(getString(31 + subState));
      if (defaultState == 65 || defaultState == 67) {
        cursor = 0;
        state = 2;
        animStep = 0;
        layer.getChild("st0").setX(80);
        layer.getChild("st3").setX(90);
        layer.getChild("st1").visible = false;
        layer.getChild("st2").visible = false;
        layer.getChild("st4").visible = false;
      } else if (defaultState == 66) {
        cursor = 1;
      } else {
        cursor = 0;
        state = 0;
        animStep = 0;
        layer.getChild("st1").visible = true;
        layer.getChild("st2").visible = true;
        layer.getChild("st4").visible = true;
      }
      selectButton("free", cursor);
    }
    setLayerVisible("free", true);
  }

  /**
   * Runs the mode 3 panel. State 1 slides the track card 24 pixels right over 200 ms and then
   * opens the track browser for cursor 0 or the ready panel for cursor 2. State 2 slides the card
   * back after a return, and other values handle input.
   */
  private void updateFreeAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animStep += elapsed;
        if (animStep < 200) {
          (layer = getLayer("free")).getChild("st0").setX((short) (56 + 24 * animStep / 200));
          layer.getChild("st3").setX((short) (66 + 24 * animStep / 200));
        } else {
          animStep = 0;
          (layer = getLayer("free")).getChild("st0").setX(56);
          layer.getChild("st3").setX(66);
          if (cursor == 0) {
            goToState((byte) 65);
          } else if (cursor == 2) {
            goToState((byte) 67);
          }
        }
        break;
      case 2:
        animStep += elapsed;
        if (animStep < 200) {
          (layer = getLayer("free")).getChild("st0").setX((short) (80 - 24 * animStep / 200));
          layer.getChild("st3").setX((short) (90 - 24 * animStep / 200));
        } else {
          animStep = 0;
          (layer = getLayer("free")).getChild("st0").setX(56);
          layer.getChild("st3").setX(66);
          layer.getChild("st1").visible = true;
          layer.getChild("st2").visible = true;
          layer.getChild("st4").visible = true;
          state = 0;
        }
        break;
      default:
        // Taps and keys are checked in two separate chains, so in the same frame a tap can start a
        // slide and a key can still be read.
        if (consumePointerPress(30, 50, 174, 90)) {
          cursor = 0;
          selectButton("free", cursor);
          state = 1;
          animStep = 0;

          layer = getLayer("free");
          layer.getChild("st1").visible = false;
          layer.getChild("st2").visible = false;
          layer.getChild("st4").visible = false;

          selectButton("free", -1);
        } else if (consumePointerPress(30, 142, 174, 90)) {
          cursor = 1;
          selectButton("free", cursor);
          goToState((byte) 66);
        } else if (consumePointerPress(78, 242, 83, 33)) {
          cursor = 2;
          selectButton("free", cursor);
          state = 1;
          animStep = 0;

          layer = getLayer("free");
          layer.getChild("st1").visible = false;
          layer.getChild("st2").visible = false;
          layer.getChild("st4").visible = false;

          selectButton("free", -1);
        }
        // The cursor stops at 0 and at 2 instead of wrapping.
        if (isHeld(0x1004)) {
          if (cursor > 0) {
            --cursor;
          }
          selectButton("free", cursor);
        } else if (isHeld(0x2100)) {
          if (cursor < 2) {
            ++cursor;
          }
          selectButton("free", cursor);
        } else if (isHeld(0x30020) || consumePointerPress(0, 280, 75, 40)) {
          switch (cursor) {
            case 0:
            case 2:
              state = 1;
              animStep = 0;

              layer = getLayer("free");
              layer.getChild("st1").visible = false;
              layer.getChild("st2").visible = false;
              layer.getChild("st4").visible = false;

              selectButton("free", -1);
              break;
            case 1:
              goToState((byte) 66);
              break;
          }
          // Confirm draws and returns here, so the trailing draw is not repeated.
          drawTiles();
          return;
        } else if (isHeld(0xC0000) || consumePointerPress(165, 280, 75, 40)) {
          goToState((byte) 112);
        }
    }
    drawTiles();
  }

  private void initTrackPanel() {
    state = 0;
    // The track browser starts at the current track, so track must already be a valid index into
    // tracks.
    cursor = track;
    ResourceLoader loader;
    if ((loader = ResourceLoader.getInstance()).load(resourcePaths[3] + "tinf", "cwa")) {
      trackNames = loader.getStrings()[0];
      loader.release();
    }
    UiNode layer;
    if ((layer = getLayer("ftrack")) != null) {
      showCode("29473637");
      int trackFrame = 25 + KartCanvas.getInstance().tracks[cursor][2];
      layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, trackFrame);
      layer.getChild("st0").getChild(0).getChild("st2").visible = false;
      layer.getChild("st0").getChild(0).getChild("st3").visible = false;
      layer.getChild("st1").setFrame(0, 30 + cursor);
      layer.getChild("ta0").color = 0xFFFFFF;
      layer.getChild("ta0").outlineColor = 0x33CCFF;
      String[] parts = {getString(33 + cursor), trackNames[cursor]};
      layer.getChild("ta0").setText(formatString(239, parts));
    }
    setLayerVisible("ftrack", true);
  }

  /**
   * Runs the track browser. States 1 and 2 move to the next track: the card leaves upward to y
   * -169 and the new one rises from y 240. States 3 and 4 move to the previous track in the other
   * direction. The content is swapped at the halfway point; 125 ms into state 1, st0 is at 35 -
   * 204 * 125 / 250 = -67.
   */
  private void updateTrackAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (35 - 204 * animStep / 250));
          layer.getChild("st1").setY((short) (75 - 204 * animStep / 250));
        } else {
          state = 2;
          animStep = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(240);
          layer.getChild("st1").setY(280);
          int trackFrame = 25 + KartCanvas.getInstance().tracks[cursor][2];
          layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, trackFrame);
          layer.getChild("st1").setFrame(0, 30 + cursor);
          String[] parts = {getString(33 + cursor), trackNames[cursor]};
          layer.getChild("ta0").setText(formatString(239, parts));
        }
        break;
      case 2:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (240 - 205 * animStep / 250));
          layer.getChild("st1").setY((short) (280 - 205 * animStep / 250));
        } else if (isPressed(0x8040)) {
          state = 1;
          animStep = 0;
          // The browsed index wraps over the tracks table in both directions.
          if (++cursor == KartCanvas.getInstance().tracks.length) {
            cursor = 0;
          }
        } else {
          state = 0;
          animStep = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(35);
          layer.getChild("st1").setY(75);
          layer.getChild("st2").visible = true;
        }
        break;
      case 3:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (35 + 205 * animStep / 250));
          layer.getChild("st1").setY((short) (75 + 205 * animStep / 250));
        } else {
          state = 4;
          animStep = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(-169);
          layer.getChild("st1").setY(-129);
          int trackFrame = 25 + KartCanvas.getInstance().tracks[cursor][2];
          layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, trackFrame);
          layer.getChild("st1").setFrame(0, 30 + cursor);
          String[] parts = {getString(33 + cursor), trackNames[cursor]};
          layer.getChild("ta0").setText(formatString(239, parts));
        }
        break;
      case 4:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (-169 + 204 * animStep / 250));
          layer.getChild("st1").setY((short) (-129 + 204 * animStep / 250));
        } else if (isPressed(0x4010)) {
          state = 3;
          animStep = 0;
          if (--cursor < 0) {
            cursor = (byte) (KartCanvas.getInstance().tracks.length - 1);
          }
        } else {
          state = 0;
          animStep = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(35);
          layer.getChild("st1").setY(75);
          layer.getChild("st2").visible = true;
        }
        break;
      default:
        if (isHeld(0x8040) || consumePointerPress(192, 82, 48, 73)) {
          getLayer("ftrack").getChild("st2").visible = false;
          state = 1;
          animStep = 0;
          if (++cursor == KartCanvas.getInstance().tracks.length) {
            cursor = 0;
          }
        } else if (isHeld(0x4010) || consumePointerPress(0, 82, 48, 73)) {
          getLayer("ftrack").getChild("st2").visible = false;
          state = 3;
          animStep = 0;
          if (--cursor < 0) {
            cursor = (byte) (KartCanvas.getInstance().tracks.length - 1);
          }
        }
        // Confirm commits the browsed track into track. Back skips the assignment, so track keeps
        // its previous value. Both leave through state 64.
        if (isHeld(0x30020) || consumePointerPress(0, 280, 75, 40)) {
          track = cursor;
        } else if (!isHeld(0xC0000) && !consumePointerPress(165, 280, 75, 40)) {
          break;
        }
        goToState((byte) 64);
        break;
    }
    drawTiles();
  }

  /**
   * Shows the sub-state choice for mode 3 with captions 31 and 32, the same texts that the free
   * panel shows as 31 + subState.
   */
  private void resetEditorPanel() {
    cursor = subState;
    showCode("22233637");
    UiNode layer;
    if ((layer = getLayer("etor")) != null) {
      for (int i = 0; i < 2; i++) {
        layer.getChild("st" + i).getChild(0).getChild("st0").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st1").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st4").setAnchor(7);
        layer.getChild("st" + i).getChild(0).getChild("st5").visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st7").visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st9").color = 0x33CCFF;
        layer.getChild("st" + i).getChild(0).getChild("st9").outlineColor = 0x6699FF;
        layer.getChild("st" + i).getChild(0).getChild("st9").setText(getString(31 + i));
      }
      selectButton("etor", cursor);
    }
    setLayerVisible("etor", true);
  }

  /**
   * A tap sets subState and returns to the free panel at once. The keys move the highlight,
   * confirm stores the highlight in subState, and back returns without changing subState.
   */
  private void handleEditorInput() {
    if (consumePointerPress(41, 94, 156, 50)) {
      cursor = 0;
      selectButton("etor", cursor);
      subState = cursor;
      goToState((byte) 64);
    } else if (consumePointerPress(41, 169, 156, 50)) {
      cursor = 1;
      selectButton("etor", cursor);
      subState = cursor;
      goToState((byte) 64);
    }
    if (isHeld(0x1004)) {
      cursor = 0;
      selectButton("etor", cursor);
    } else if (isHeld(0x2100)) {
      cursor = 1;
      selectButton("etor", cursor);
    } else if (isHeld(0xC0000) || consumePointerPress(165, 280, 75, 40)) {
      goToState((byte) 64);
    } else if (isHeld(0x30020) || consumePointerPress(0, 280, 75, 40)) {
      subState = cursor;
      goToState((byte) 64);
    }
    drawTiles();
  }

  /**
   * Shows the ready panel for the current mode. cursor starts on the entry that matches the screen
   * being left: 0 after the game menu, 1 after the kart grid, and 2 otherwise. The lock2 overlay
   * is shown when saveVersion is 0.
   */
  private void initReadyPanel() {
    switch (defaultState) {
      case 80:
        cursor = 0;
        break;
      case 96:
        cursor = 1;
        break;
      default:
        cursor = 2;
        break;
    }
    state = 0;
    // In the case checked here, mode is forced to 5 and track is derived from the player's level
    // plus 3. Modes 2 and 3 keep their own track.
    if (KartCanvas.getInstance().playerData.trackType == 1) {
      if (mode != 2 && mode != 3) {
        track = (byte) (KartCanvas.getInstance().playerData.level + 3);
        mode = 5;
      }
    }
    UiNode layer;
    if ((layer = getLayer("ready")) != null) {
      showCode("29555657");
      int trackFrame;
      // Mode 2 does not index tracks with track, because the editor path has no selected track.
      if (mode == 2) {
        layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, 57);
        layer.getChild("st1").setFrame(0, -1);
      } else {
        trackFrame = 25 + KartCanvas.getInstance().tracks[track][2];
        layer.getChild("st1").setFrame(0, 30 + track);
        layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, trackFrame);
      }
      layer.getChild("st0").getChild(0).getChild("st2").visible = false;
      layer.getChild("st0").getChild(0).getChild("st3").visible = false;
      layer.getChild("st9").color = 0xFFFFFF;
      layer.getChild("st9").outlineColor = 0x33CCFF;
      layer.getChild("st9").setText(getString(33 + track));
      // three icons around the current choice, wrapping at both ends
      for (int i = 0; i < 3; ++i) {
        short icon;
        // With cursor 0, i = 0 wraps to readyIconFrames[2], and i = 1 and i = 2 give entries 0 and
        // 1. With cursor 2, i = 2 wraps to entry 0.
        if (cursor - 1 + i < 0) {
          icon = readyIconFrames[cursor + 2 + i];
        } else if (cursor - 1 + i >= 3) {
          icon = readyIconFrames[cursor - 4 + i];
        } else {
          icon = readyIconFrames[cursor - 1 + i];
        }
        // The icon id is passed as the second setFrame argument, in the same way track offsets are
        // passed elsewhere.
        layer.getChild("st" + (i + 3)).setFrame(0, icon);
      }
      layer.getChild("st7").color = 0xFFFFFF;
      layer.getChild("st7").outlineColor = 0x33CCFF;
      layer.getChild("st7").setText(getString(readyNameIds[cursor]));
    }
    setLayerVisible("ready", true);
    if (KartCanvas.getInstance().saveVersion == 0) {
      setLayerVisible("lock2", true);
    }
  }

  /**
   * Runs the ready panel. States 1 and 2 scroll the icon column up 35 pixels in two halves for the
   * next entry, and states 3 and 4 scroll it down for the previous one; the name and the icons
   * switch at the halfway point. Other values handle the dialog or input. The background is stars
   * in modes 1 and 5 and tiles otherwise.
   */
  private void updateReadyAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (22 - 35 * animStep / 250));
          layer.getChild("st4").setY((short) (92 - 35 * animStep / 250));
          layer.getChild("st5").setY((short) (162 - 35 * animStep / 250));
        } else {
          state = 2;
          animStep = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(57);
          layer.getChild("st4").setY(127);
          layer.getChild("st5").setY(197);
          layer.getChild("st7").setText(getString(readyNameIds[cursor]));
          for (int i = 0; i < 3; ++i) {
            short icon;
            if (cursor - 1 + i < 0) {
              icon = readyIconFrames[cursor + 2 + i];
            } else if (cursor - 1 + i >= 3) {
              icon = readyIconFrames[cursor - 4 + i];
            } else {
              icon = readyIconFrames[cursor - 1 + i];
            }
            layer.getChild("st" + (i + 3)).setFrame(0, icon);
          }
        }
        break;
      case 2:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (57 - 35 * animStep / 250));
          layer.getChild("st4").setY((short) (127 - 35 * animStep / 250));
          layer.getChild("st5").setY((short) (197 - 35 * animStep / 250));
        } else {
          state = 0;
          animStep = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(22);
          layer.getChild("st4").setY(92);
          layer.getChild("st5").setY(162);
          layer.getChild("st2").visible = true;
          layer.getChild("st6").visible = true;
        }
        break;
      case 3:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (22 + 35 * animStep / 250));
          layer.getChild("st4").setY((short) (92 + 35 * animStep / 250));
          layer.getChild("st5").setY((short) (162 + 35 * animStep / 250));
        } else {
          state = 4;
          animStep = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(-13);
          layer.getChild("st4").setY(57);
          layer.getChild("st5").setY(127);
          layer.getChild("st7").setText(getString(readyNameIds[cursor]));
          for (int i = 0; i < 3; ++i) {
            short icon;
            if (cursor - 1 + i < 0) {
              icon = readyIconFrames[cursor + 2 + i];
            } else if (cursor - 1 + i >= 3) {
              icon = readyIconFrames[cursor - 4 + i];
            } else {
              icon = readyIconFrames[cursor - 1 + i];
            }
            layer.getChild("st" + (i + 3)).setFrame(0, icon);
          }
        }
        break;
      case 4:
        animStep += elapsed;
        if (animStep < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (-13 + 35 * animStep / 250));
          layer.getChild("st4").setY((short) (57 + 35 * animStep / 250));
          layer.getChild("st5").setY((short) (127 + 35 * animStep / 250));
        } else {
          state = 0;
          animStep = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(22);
          layer.getChild("st4").setY(92);
          layer.getChild("st5").setY(162);
          layer.getChild("st2").visible = true;
          layer.getChild("st6").visible = true;
        }
        break;
      default:
        // The dialog here is the tutorial question. Yes starts the race in mode 5, and no opens
        // the car selection.
        if (getLayer("mb").visible) {
          if (consumePointerPress(41, 168, 47, 28)) {
            selectButton("mb", 0);
            setLayerVisible("lock2", false);
            setLayerVisible("ready", false);
            mode = 5;
            closeDialog();
            KartCanvas.getInstance().setState((byte) 13);
            closeDialog();
          } else if (consumePointerPress(148, 168, 49, 27)) {
            selectButton("mb", 1);
            closeDialog();
            goToState((byte) 36);
          } else if (isHeld(0x30020)) {
            if (isDialogConfirmed()) {
              setLayerVisible("lock2", false);
              setLayerVisible("ready", false);
              mode = 5;
              closeDialog();
              KartCanvas.getInstance().setState((byte) 13);
            } else {
              closeDialog();
              goToState((byte) 36);
            }
          } else if (isHeld(0xC0000)) {
            closeDialog();
          }
          break;
        } else if (KartCanvas.getInstance().saveVersion != 0) {
          if (isHeld(0x8040) || consumePointerPress(0, 184, 44, 64)) {
            getLayer("ready").getChild("st2").visible = false;
            getLayer("ready").getChild("st6").visible = false;
            state = 1;
            animStep = 0;
            // The ready cursor cycles through 0..2, which matches the three entries of readyNameIds
            // and readyIconFrames.
            if (++cursor == 3) {
              cursor = 0;
            }
            break;
          } else if (isHeld(0x4010) || consumePointerPress(196, 184, 44, 64)) {
            getLayer("ready").getChild("st2").visible = false;
            getLayer("ready").getChild("st6").visible = false;
            state = 3;
            animStep = 0;
            if (--cursor < 0) {
              cursor = 2;
            }
            break;
          }
        }
        // Back returns to the panel that led here, chosen by which of the three ready states is
        // active.
        if (isHeld(0xC0000) || consumePointerPress(165, 280, 75, 40)) {
          switch (defaultState) {
            case 34:
              goToState((byte) 112);
              break;
            case 49:
              goToState((byte) 48);
              break;
            case 67:
              goToState((byte) 64);
              break;
          }
          break;
        }
        if (isHeld(0x30020) || consumePointerPress(0, 280, 75, 40)) {
          // Entry 0 opens the game menu, entry 1 opens the kart grid when saveVersion allows it,
          // and entry 2 starts play.
          switch (cursor) {
            case 0:
              goToState((byte) 80);
              break;
            case 1:
              if (KartCanvas.getInstance().saveVersion != 0) {
                goToState((byte) 96);
              } else {
                showMessageDialog(getString(200), (byte) 0);
              }
              break;
            case 2:
              // In mode 2, entry 2 does nothing.
              if (mode == 2) {
                break;
              }
              // In story mode, a player with coins or above level 1 goes to the prompt when
              // saveVersion is 0 and to the car selection otherwise. A fresh player starts the
              // race at once in mode 5 when saveVersion is 0, and is otherwise asked about the
              // tutorial.
              if ((mode) == 1) {
                final PlayerData pd = KartCanvas.getInstance().playerData;
                if (pd.coins > 0 || pd.level > 1) {
                  if (KartCanvas.getInstance().saveVersion == 0) {
                    goToState((byte) 113);
                  } else {
                    goToState((byte) 36);
                  }
                } else {
                  if (KartCanvas.getInstance().saveVersion == 0) {
                    setLayerVisible("lock2", false);
                    setLayerVisible("ready", false);
                    mode = 5;
                    KartCanvas.getInstance().setState((byte) 13);
                  } else {
                    showMessageDialog("是否需要教学？", (byte) 1);
                  }
                }
              } else if (mode == 5) {
                setLayerVisible("lock2", false);
                setLayerVisible("ready", false);
                KartCanvas.getInstance().setState((byte) 13);
              } else {
                // Modes other than 1, 2 and 5 open car-selection state 68.
                goToState((byte) 68);
              }
              break;
          }
        }
    }
    if (mode != 1 && mode != 5) {
      drawTiles();
    } else {
      drawStars();
    }
  }

	private static final short[] menuNameIds = {187,
			189,
			190,
			192};
	private static final short[] menuDescIds = {257,
			259,
			260,
			262};
	/**
	 * Frames of the four-entry main menu, indexed by cursor: barFrames for the highlight bar and
	 * selectorFrames for each slot. menuNameIds and menuDescIds give the texts.
	 */
	private static final short[] barFrames = {42, 44, 45, 47};
	private static final short[] selectorFrames = {49,
			51,
			52,
			54};
	/**
	 * Pointer position on the astro screen in screen pixels. Keys move it within x 20 to width -
	 * 20 and y 60 to height - 90, and releasing them snaps it to an item.
	 */
	private short cursorX, cursorY;
	/**
	 * Blink clock for the tutorial hint. The updaters add the elapsed time while it is between 0
	 * and 999 and reset it to 0 otherwise, so the hint is hidden for 500 ms and then shown for 500
	 * ms. The value -1, set when a tutorial opens, starts the cycle on the next frame.
	 */
	private short tutorialTimer;

	/**
	 * Sets up the four-entry main menu in mode 0 and clears track. cursor comes from the screen
	 * being left: 1 after state 64, 2 after 80, 3 after 96 and 0 otherwise. st4 and st5 of the
	 * shared gamemenu layer are hidden because this ring has only four slots.
	 */
	private void buildGameMenu() {
		mode = 0;
		switch (defaultState) {
			case 64:
				cursor = 1;
				break;
			case 80:
				cursor = 2;
				break;
			case 96:
				cursor = 3;
				break;
			default:
				cursor = 0;
		}
		state = 5;
		animStep = track = 0;
		int i;
		short frame;
		UiNode layer;
		if ((layer = getLayer("gamemenu")) != null) {
			showCode("131415");
			layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, selectorFrames[cursor]);
			layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, barFrames[cursor]);
			layer.getChild("st0").getChild(0).getChild("st1").visible = false;
			layer.getChild("st0").setX(60);
			layer.getChild("st0").setY(76);
			layer.getChild("st4").visible = false;
			layer.getChild("st5").visible = false;
			// Slots 1 to 3 show the next entries around a ring of four; slot i shows entry (cursor
			// + i) mod 4.
			for (i = 1; i < 4; ++i) {
				if (cursor + i >= 4)
					frame = selectorFrames[cursor + i - 4];
				else
					frame = selectorFrames[cursor + i];
				layer.getChild("st" + i).setX(91);
				layer.getChild("st" + i).setY(101);
				layer.getChild("st" + i).setFrame(0, frame);
				layer.getChild("st" + i).visible = true;
			}
			layer.getChild("st7").color = 16777215;
			layer.getChild("st7").outlineColor = 3394815;
			layer.getChild("st7").setText(getString(menuNameIds[cursor]));
			layer.getChild("st10").outlineColor = 4533454;
			layer.getChild("st10").color = 16777215;
			layer.getChild("st10").setText(getString(menuDescIds[cursor]));
			layer.getChild("st10").visible = false;
		}
		setLayerVisible("gamemenu", true);
	}

	/**
	 * Moves the menu forward by deltaTime milliseconds. Each moving state takes 250 ms and
	 * interpolates every slot linearly. Multiplying before dividing keeps integer precision. For
	 * example, at animStep 125 in state 1, st0 is at x = 60 - 5625/250 = 38.
	 */
	private void updateMenu(int deltaTime) {
		int index;
		short frame;
		UiNode layer;
		switch (state) {
			case 1:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (60 - 45 * animStep / 250));
					layer.getChild("st0").setY((short) (164 - 29 * animStep / 250));
					layer.getChild("st1").setX((short) (1 + 20 * animStep / 250));
					layer.getChild("st1").setY((short) (110 - 40 * animStep / 250));
					layer.getChild("st2").setX((short) (92 + 45 * animStep / 250));
					layer.getChild("st2").setY((short) (36 + 20 * animStep / 250));
					layer.getChild("st3").setX((short) (182 - 20 * animStep / 250));
					layer.getChild("st3").setY((short) (110 + 40 * animStep / 250));
				} else {
					state = 2;
					animStep = 0;
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(105);
					layer.getChild("st0").setY(135);
					layer.getChild("st1").setX(21);
					layer.getChild("st1").setY(150);
					layer.getChild("st2").setX(47);
					layer.getChild("st2").setY(56);
					layer.getChild("st3").setX(162);
					layer.getChild("st3").setY(70);
					layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, selectorFrames[cursor]);
					layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, barFrames[cursor]);
					for (int i = 1; i < 4; ++i) {
						if (cursor + i >= 4)
							frame = selectorFrames[cursor + i - 4];
						else
							frame = selectorFrames[cursor + i];
						layer.getChild("st" + i).setFrame(0, frame);
					}
					layer.getChild("st7").setText(getString(menuNameIds[cursor]));
					layer.getChild("st10").setText(getString(menuDescIds[cursor]));
				}
				break;
			case 2:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (105 - 45 * animStep / 250));
					layer.getChild("st0").setY((short) (135 + 29 * animStep / 250));
					layer.getChild("st1").setX((short) (21 - 20 * animStep / 250));
					layer.getChild("st1").setY((short) (150 - 40 * animStep / 250));
					layer.getChild("st2").setX((short) (47 + 45 * animStep / 250));
					layer.getChild("st2").setY((short) (56 - 20 * animStep / 250));
					layer.getChild("st3").setX((short) (162 + 20 * animStep / 250));
					layer.getChild("st3").setY((short) (70 + 40 * animStep / 250));
				} else {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY(164);
					layer.getChild("st1").setX(1);
					layer.getChild("st1").setY(110);
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY(36);
					layer.getChild("st3").setX(182);
					layer.getChild("st3").setY(110);
					// Holding the key chains the next rotation and moves the cursor again,
					// wrapping from 0 to 3.
					if (isPressed(41280)) {
						state = 1;
						animStep = 0;
						cursor--;
						if (cursor < 0)
							cursor = 3;
					} else {
						state = 0;
						animStep = 0;
						layer.getChild("st0").getChild(0).getChild("st1").visible = true;
						layer.getChild("st10").visible = true;
					}
				}
				break;
			case 3:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (60 + 45 * animStep / 250));
					layer.getChild("st0").setY((short) (164 - 29 * animStep / 250));
					layer.getChild("st1").setX((short) (1 + 20 * animStep / 250));
					layer.getChild("st1").setY((short) (110 + 40 * animStep / 250));
					layer.getChild("st2").setX((short) (92 - 45 * animStep / 250));
					layer.getChild("st2").setY((short) (36 + 20 * animStep / 250));
					layer.getChild("st3").setX((short) (182 - 20 * animStep / 250));
					layer.getChild("st3").setY((short) (110 - 40 * animStep / 250));
				} else {
					state = 4;
					animStep = 0;
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(15);
					layer.getChild("st0").setY(135);
					layer.getChild("st1").setX(21);
					layer.getChild("st1").setY(70);
					layer.getChild("st2").setX(137);
					layer.getChild("st2").setY(56);
					layer.getChild("st3").setX(162);
					layer.getChild("st3").setY(150);
					layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, selectorFrames[cursor]);
					layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, barFrames[cursor]);
					for (int i = 1; i < 4; ++i) {
						if (cursor + i >= 4)
							frame = selectorFrames[cursor + i - 4];
						else
							frame = selectorFrames[cursor + i];
						layer.getChild("st" + i).setFrame(0, frame);
					}
					layer.getChild("st7").setText(getString(menuNameIds[cursor]));
					layer.getChild("st10").setText(getString(menuDescIds[cursor]));
				}
				break;
			case 4:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (15 + 45 * animStep / 250));
					layer.getChild("st0").setY((short) (135 + 29 * animStep / 250));
					layer.getChild("st1").setX((short) (21 - 20 * animStep / 250));
					layer.getChild("st1").setY((short) (70 + 40 * animStep / 250));
					layer.getChild("st2").setX((short) (137 - 45 * animStep / 250));
					layer.getChild("st2").setY((short) (56 - 20 * animStep / 250));
					layer.getChild("st3").setX((short) (162 + 20 * animStep / 250));
					layer.getChild("st3").setY((short) (150 - 40 * animStep / 250));
				} else {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY(164);
					layer.getChild("st1").setX(1);
					layer.getChild("st1").setY(110);
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY(36);
					layer.getChild("st3").setX(182);
					layer.getChild("st3").setY(110);
					if (isPressed(20500)) {
						state = 3;
						animStep = 0;
						cursor++;
						if (cursor == 4)
							cursor = 0;
					} else {
						state = 0;
						animStep = 0;
						layer.getChild("st0").getChild(0).getChild("st1").visible = true;
						layer.getChild("st10").visible = true;
					}
				}
				break;
			case 5:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY((short) (76 + 88 * animStep / 250));
					layer.getChild("st1").setX((short) (91 - 90 * animStep / 250));
					layer.getChild("st1").setY((short) (101 + 9 * animStep / 250));
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY((short) (101 - 65 * animStep / 250));
					layer.getChild("st3").setX((short) (91 + 90 * animStep / 250));
					layer.getChild("st3").setY((short) (101 + 9 * animStep / 250));
				} else {
					state = 0;
					animStep = 0;
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY(164);
					layer.getChild("st1").setX(1);
					layer.getChild("st1").setY(110);
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY(36);
					layer.getChild("st3").setX(182);
					layer.getChild("st3").setY(110);
					layer.getChild("st0").getChild(0).getChild("st1").visible = true;
					layer.getChild("st10").visible = true;
					// When saveVersion is 0, the lock overlay appears once the opening ends, and
					// each exit from the idle state hides it again.
					index = KartCanvas.getInstance().saveVersion;
					if (index == 0)
						setLayerVisible("lock", true);
				}
				break;
			case 6:
				animStep += deltaTime;
				if (animStep < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY((short) (164 - 88 * animStep / 250));
					layer.getChild("st1").setX((short) (1 + 90 * animStep / 250));
					layer.getChild("st1").setY((short) (110 - 9 * animStep / 250));
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY((short) (36 + 65 * animStep / 250));
					layer.getChild("st3").setX((short) (182 - 90 * animStep / 250));
					layer.getChild("st3").setY((short) (110 - 9 * animStep / 250));
				} else {
					state = 0;
					animStep = 0;
					// Entry 0 opens the map for a player on row 0 and the story panel otherwise.
					// Entries 1 and 3 need saveVersion to be non-zero and show text 200 instead.
					// Entry 2 sets mode 4 for the game menu. Back (cursor -1) drops the player and
					// returns to the cover.
					switch (cursor) {
						case 0:
							if (KartCanvas.getInstance().playerData.row == 0)
								goToState((byte) 32);
							else
								goToState((byte) 35);
							break;
						case 1:
							index = KartCanvas.getInstance().saveVersion;
							if (index != 0)
								goToState((byte) 64);
							else
								showMessageDialog(getString(200), (byte) 0);
							break;
						case 2:
							mode = 4;
							goToState((byte) 80);
							break;
						case 3:
							index = KartCanvas.getInstance().saveVersion;
							if (index != 0)
								goToState((byte) 96);
							else
								showMessageDialog(getString(200), (byte) 0);
							break;
						default:
							KartCanvas.getInstance().playerData = null;
							goToState((byte) 1);
							break;
					}
				}
				break;
			default:
				// The only dialog opened here is the back question with text 12. Yes runs the
				// closing animation with cursor -1, and no replays the opening animation. This
				// screen checks taps with isTouchedIn where the other screens use
				// consumePointerPress.
				if (getLayer("mb").visible) {
					if (isTouchedIn(41, 168, 47, 28)) {
						selectButton("mb", 0);
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
						getLayer("gamemenu").getChild("st10").visible = false;
						state = 6;
						animStep = 0;
						cursor = -1;
						closeDialog();
					} else if (isTouchedIn(148, 168, 49, 27)) {
						selectButton("mb", 1);
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						state = 5;
						animStep = 0;
						closeDialog();

					} else if (isHeld(196640) || isTouchedIn(0, 280, 70, 40)) {
						if (isDialogConfirmed()) {
							index = KartCanvas.getInstance().saveVersion;
							if (index == 0)
								setLayerVisible("lock", false);
							getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
							getLayer("gamemenu").getChild("st10").visible = false;
							state = 6;
							animStep = 0;
							cursor = -1;
						} else {
							index = KartCanvas.getInstance().saveVersion;
							if (index == 0)
								setLayerVisible("lock", false);
							state = 5;
							animStep = 0;
						}
						closeDialog();
					}
				} else {
					index = KartCanvas.getInstance().saveVersion;
					// Rotating needs a non-zero saveVersion; otherwise the cursor stays on the
					// entry chosen when the menu opened.
					if (index != 0 && isHeld(41280)) {
						getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
						getLayer("gamemenu").getChild("st10").visible = false;
						state = 1;
						animStep = 0;
						cursor--;
						if (cursor < 0)
							cursor = 3;
					} else if ((index = KartCanvas.getInstance().saveVersion) != 0 && isHeld(20500)) {
						getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
						getLayer("gamemenu").getChild("st10").visible = false;
						state = 3;
						animStep = 0;
						cursor++;
						if (cursor == 4)
							cursor = 0;
					} else if (isHeld(196640) || isTouchedIn(0, 280, 75, 40)) {
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1").visible = false;
						getLayer("gamemenu").getChild("st10").visible = false;
						state = 6;
						animStep = 0;
					} else if (isHeld(786432) || isTouchedIn(165, 280, 75, 40)) {
						showMessageDialog(getString(12), (byte) 1);
					}
				}
				break;
		}
		drawStars();
	}

	/**
	 * Sets the astro text for the selected item from its column 6. A value of -1 marks a locked
	 * hole, shown with its unlock price from column 3 through text 204. A value of -2 marks an
	 * open empty hole, described by the colour type in column 2. Any other value is the id of the
	 * stone set in the hole, described by the stone's name and effect.
	 */
	private void updateAstroInfo() {
		UiNode root = getLayer("astro");
		if (KartCanvas.getInstance().playerData.items[cursor][6] == -1)
			root.getChild("ta0").setText(formatString(204, KartCanvas.getInstance().playerData.items[cursor][3]));
		else if (KartCanvas.getInstance().playerData.items[cursor][6] == -2) {
			switch (KartCanvas.getInstance().playerData.items[cursor][2]) {
				case 0:
					root.getChild("ta0").setText("红色星孔，可镶嵌红色星石。");
					break;
				case 1:
					root.getChild("ta0").setText("黄色星孔，可镶嵌黄色星石。");
					break;
				case 2:
					root.getChild("ta0").setText("蓝色星孔，可镶嵌蓝色星石。");
					break;
				case 3:
					root.getChild("ta0").setText("绿色星孔，可镶嵌绿色星石。");
					break;
				case 4:
					root.getChild("ta0").setText("白色星孔，可镶嵌除多彩星石之外的其他星石。");
					break;
				case 5:
					root.getChild("ta0").setText("多彩星孔，可镶嵌多彩星石。");
					break;
				default:
					break;
			}
		} else {
			short index;
			String desc = "" + getString(KartCanvas.getInstance().stones[KartCanvas.getInstance().playerData.items[cursor][6]][2]) +
					getString(KartCanvas.getInstance().stones[KartCanvas.getInstance().playerData.items[cursor][6]][1]) + "，";
			// Stone column 15 is the effect text and column 14 its value. Codes 82 to 85 take the
			// name text 69 + value, code 88 takes no value, and all other codes take the number
			// itself. formatStats applies the same rule.
			if ((index = KartCanvas.getInstance().stones[KartCanvas.getInstance().playerData.items[cursor][6]][15]) >= 82 && index < 86)
				desc += formatString(index, getString(69 + KartCanvas.getInstance().stones[KartCanvas.getInstance().playerData.items[cursor][6]][14]));
			else if (index == 88)
				desc += getString(index);
			else
				desc += formatString(index, KartCanvas.getInstance().stones[KartCanvas.getInstance().playerData.items[cursor][6]][14]);
			root.getChild("ta0").setText(desc);
		}
	}

	/**
	 * Opens the astro screen. It loads its images once and puts cursor and the pointer on an item
	 * whose column 1 is -1; the loop does not stop at a match, so the last such item wins. On the
	 * first visit it shows the tutorial and saves flags[4] immediately, so the tutorial is not
	 * shown again.
	 */
	private void showAstro() {
		if (backgroundImage == null)
			backgroundImage = ImageLoader.loadImage("a0");
		if (frames == null)
			frames = ImageLoader.loadImages("sdx", 2);
		for (byte i = 0; i < KartCanvas.getInstance().playerData.items.length; ++i) {
			if (KartCanvas.getInstance().playerData.items[i][1] == -1) {
				cursor = i;
				cursorX = KartCanvas.getInstance().playerData.items[cursor][4];
				cursorY = KartCanvas.getInstance().playerData.items[cursor][5];
			}
		}
		setHeaderText(45);
		UiNode root;
		if ((root = getLayer("astro")) != null) {
			showCode("0203");
			root.getChild("st1").setLabel(106, "1617", 13, 13);
			root.getChild("st2").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
			root.getChild("ta0").color = 16777215;
			root.getChild("ta0").outlineColor = 3394815;
			root.getChild("st3").color = 16777215;
			root.getChild("st3").outlineColor = 3394815;
			root.getChild("st3").setText(getString(13 + KartCanvas.getInstance().playerData.getZodiac()));
			updateAstroInfo();
		}
		setLayerVisible("astro", true);
		if (KartCanvas.getInstance().playerData.flags[4] == 0) {
			KartCanvas.getInstance().playerData.flags[4] = 1;
			KartCanvas.getInstance().playerData.save();
			UiNode parent = getLayer("tuto");
			parent.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
			parent.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
			parent.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
			parent.getChild("st0").getChild(0).getChild("st6").setLabel(4, "1516", 17, 14);
			parent.getChild("ta3").color = 6375110;
			parent.getChild("ta3").setText(getString(227));
			parent.getChild("ta3").visible = true;
			parent.getChild("st4").visible = false;
			parent.getChild("st4").color = 6375110;
			parent.getChild("st4").setText("点击此处继续");
			for (int i = 0; i < 3; i++) {
				parent.getChild("st" + (i + 1)).visible = false;
				parent.getChild("ta" + i).visible = false;
			}
			setLayerVisible("tuto", true);
			// A value of -1 marks the tutorial as just opened for updateAstro.
			tutorialTimer = -1;
			animStep = 0;
		}
	}

    /**
     * True while the flash over the astro screen runs. animStep times the flash, which stops after
     * 500 ms.
     */
    private boolean effectActive;
    /**
     * List index saved while the replace question is open, so that cancelling returns to it.
     */
    private short pendingIndex = 0;
    /**
     * First visible row of the current list or grid. The stone list scrolls one item at a time and
     * the grids scroll by rows of four, so each of them resets this field when it opens.
     */
    private byte scrollOffset;

    /**
     * Runs the astro screen, with checks in priority order: the tutorial overlay, the stone list,
     * the message box, pointer movement, pointer release, confirm and back. Drawing follows with
     * the stars, the player's items, the pointer and the flash; no branch returns early, so every
     * frame is drawn.
     */
    private void updateAstro(int delta) {
        if (getLayer("tuto").visible) {
            if (this.tutorialTimer >= 0 && this.tutorialTimer < 1000) {
                if (this.tutorialTimer < 1000) {
                    this.tutorialTimer += delta;
                    if (this.tutorialTimer / 500 % 2 == 1) {
                        getLayer("tuto").getChild("st4").visible = true;
                    } else {
                        getLayer("tuto").getChild("st4").visible = false;
                    }
                }
            } else {
                this.tutorialTimer = 0;
            }
            if (isHeld(196640) || this.consumePointerPress(46, 250, 146, 36)) {
                // The first press turns to the second page, text 228, and marks that with animStep
                // 1; the next press closes the tutorial. The tutorial opened after a flash sets
                // animStep to 1 itself, so it closes on the first press.
                if (this.animStep == 0) {
                    getLayer("tuto").getChild("ta3").setText(getString(228));
                    this.animStep++;
                } else {
                    getLayer("tuto").getChild("ta3").visible = false;
                    setLayerVisible("tuto", false);
                }
            }
        } else if (getLayer("stse").visible) {
            // A message box over the stone list is the replace confirmation; pendingIndex holds the
            // list index chosen before it opened.
            if (getLayer("mb").visible) {
                if (this.consumePointerPress(41, 168, 47, 28)) {
                    KartCanvas.getInstance().playerData.placeItem(this.cursor,
                        this.itemIds[this.pendingIndex]);
                    this.effectActive = true;
                    this.pendingIndex = 0;
                    this.animStep = 0;
                    KartCanvas.getInstance().playerData.save();
                    setLayerVisible("stse", false);
                    setHeaderText(45);
                    this.updateAstroInfo();
                    this.closeDialog();

                } else if (this.consumePointerPress(148, 168, 49, 27)) {
                    // Cancelling the replace restores the list index saved in pendingIndex.
                    this.animStep = this.pendingIndex;
                    this.pendingIndex = 0;
                    this.closeDialog();
                } else if (isHeld(196640) || this.consumePointerPress(0, 280, 75, 40)) {
                    if (isDialogConfirmed()) {

                        KartCanvas.getInstance().playerData.placeItem(this.cursor,
                            this.itemIds[this.pendingIndex]);
                        this.effectActive = true;
                        this.pendingIndex = 0;
                        this.animStep = 0;
                        KartCanvas.getInstance().playerData.save();
                        setLayerVisible("stse", false);
                        setHeaderText(45);
                        this.updateAstroInfo();
                    } else {
                        this.animStep = this.pendingIndex;
                        this.pendingIndex = 0;
                    }
                    this.closeDialog();
                }
            } else if (isHeld(4100)) {
                // The list shows four rows starting at scrollOffset. Moving above the first
                // visible row scrolls by one row and redraws; otherwise only the highlight moves.
                if (this.animStep > this.scrollOffset) {
                    this.animStep--;
                    selectButton("stse", this.animStep - this.scrollOffset);
                }
                else if (this.scrollOffset > 0) {
                    this.animStep--;
                    this.scrollOffset--;
                    this.showStoneList(false);
                }
                String prefix = "";
                String info;
                short code;
                if ((code = KartCanvas.getInstance().stones[this.itemIds[this.animStep]][15]) >= 82
                    && code < 86) {
                    info = prefix + formatString(code, getString(69 + KartCanvas.getInstance().stones[itemIds[this.animStep]][14]));
                } else if (code == 88) {
                    info = prefix + getString(code);
                } else {
                    info = prefix + formatString(code, KartCanvas.getInstance().stones[itemIds[this.animStep]][14]);
                }
                getLayer("astro").getChild("ta0").setText(info);
            } else if (isHeld(8448)) {

                if (this.animStep < this.itemIds.length - 1) {
                    this.animStep++;
                    // When the index reaches four rows past scrollOffset, the list scrolls by one.
                    // From offset 0, moving from index 3 to 4 makes the offset 1.
                    if (animStep - this.scrollOffset == 4) {
                        this.scrollOffset++;
                        this.showStoneList(false);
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
                    info = prefix + formatString(code, getString(69 + KartCanvas.getInstance().stones[itemIds[this.animStep]][14]));
                } else if (code == 88) {
                    info = prefix + getString(code);
                } else {
                    info = prefix + formatString(code, KartCanvas.getInstance().stones[itemIds[this.animStep]][14]);
                }
                getLayer("astro").getChild("ta0").setText(info);
            } else if (isHeld(786432) || this.consumePointerPress(165, 280, 75, 40)) {
                setLayerVisible("stse", false);
                setHeaderText(45);
                this.updateAstroInfo();
            } else if (isHeld(196640) || this.consumePointerPress(0, 280, 75, 40)) {
                // A slot with a stone already set (column 6 not negative) asks before replacing;
                // the current index is saved in pendingIndex for the dialog.
                if (KartCanvas.getInstance().playerData.items[this.cursor][6] >= 0) {
                    this.pendingIndex = this.animStep;
                    showMessageDialog("替换宝石将使原宝石消失,是否替换?", (byte) 1);
                } else {
                    KartCanvas.getInstance().playerData.placeItem(this.cursor,
                        this.itemIds[this.animStep]);
                    this.effectActive = true;
                    this.animStep = 0;
                    KartCanvas.getInstance().playerData.save();
                    setLayerVisible("stse", false);
                    setHeaderText(45);
                    this.updateAstroInfo();
                }
            }
        } else if (getLayer("mb").visible) {
            // dialogType 1 means a two-button box whose buttons are tapped directly; dialogType 0
            // uses the single button checked below.
            if (this.dialogType == 1) {
                if (this.consumePointerPress(41, 168, 47, 28)) {
                    selectButton("mb", 0);
                    KartCanvas.getInstance().playerData.items[this.cursor][6] = -2;
                    KartCanvas.getInstance().playerData.coins -=
                        KartCanvas.getInstance().playerData.items[this.cursor][3];
                    KartCanvas.getInstance().playerData.save();
                    getLayer("astro")
                            .getChild("st2")
                            .setLabel(112,
                                new StringBuffer().append(
                                    KartCanvas.getInstance().playerData.coins).toString(), 7, 10);

                    this.updateAstroInfo();
                    this.effectActive = true;
                    this.animStep = 0;
                    this.closeDialog();
                    if (this.lowFunds) {
                        this.lowFunds = false;
                        this.goToState((byte) 114);
                    }
                } else if (this.consumePointerPress(148, 168, 49, 27)) {
                    selectButton("mb", 1);
                    this.closeDialog();
                    if (this.lowFunds) {
                        this.lowFunds = false;
                        this.goToState((byte) 114);
                    }
                }
            }
            // The && binds tighter than ||: the tap at 142,166 counts only when dialogType is 0,
            // while the key and the lower-left tap always count.
            if (isHeld(196640) || this.consumePointerPress(142, 166, 63, 36) && this.dialogType == 0
                || this.consumePointerPress(0, 280, 75, 40)) {
                if (this.isDialogConfirmed()) {
                    KartCanvas.getInstance().playerData.items[this.cursor][6] = -2;
                    KartCanvas.getInstance().playerData.coins -=
                        KartCanvas.getInstance().playerData.items[this.cursor][3];
                    KartCanvas.getInstance().playerData.save();
                    getLayer("astro")
                            .getChild("st2")
                            .setLabel(112,
                                new StringBuffer().append(
                                    KartCanvas.getInstance().playerData.coins).toString(), 7, 10);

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

        } else if (isPressed(62430)) {
            // While any direction is held, the pointer moves 4 pixels straight or 3 pixels on each
            // axis diagonally, staying within x 20 to width - 20 and y 60 to height - 90.
            if (isPressed(16400)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 4;
                }
            } else if (isPressed(32832)) {
                if (this.cursorX < this.getScreenWidth() - 20) {
                    this.cursorX += 4;
                }
            } else if (isPressed(4100)) {
                if (this.cursorY > 60) {
                    this.cursorY -= 4;
                }
            } else if (isPressed(8448)) {
                if (this.cursorY < this.getScreenHeight() - 90) {
                    this.cursorY += 4;
                }
            } else if (isPressed(2)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 3;
                }
                if (this.cursorY > 60) {
                    this.cursorY -= 3;
                }
            } else if (isPressed(8)) {
                if (this.cursorX < this.getScreenWidth() - 20) {
                    this.cursorX += 3;
                }
                if (this.cursorY > 60) {
                    this.cursorY -= 3;
                }
            } else if (isPressed(128)) {
                if (this.cursorX > 20) {
                    this.cursorX -= 3;
                }
                if (this.cursorY < this.getScreenHeight() - 90) {
                    this.cursorY += 3;
                }
            } else if (isPressed(512)) {
                if (this.cursorX < this.getScreenWidth() - 20) {
                    this.cursorX += 3;
                }
                if (this.cursorY < this.getScreenHeight() - 90) {
                    this.cursorY += 3;
                }
            }
        } else if (wasReleased(62430)) {
            // Releasing snaps the pointer to the nearest item, and a locked item gets header 46.
            selectNearest();
            this.cursorX = KartCanvas.getInstance().playerData.items[this.cursor][4];
            this.cursorY = KartCanvas.getInstance().playerData.items[this.cursor][5];
            if (KartCanvas.getInstance().playerData.items[this.cursor][6] == -1) {
                setHeaderText(46);
            } else {
                setHeaderText(45);
            }
            this.updateAstroInfo();
        } else if (isHeld(196640) || this.consumePointerPress(0, 280, 75, 40)) {
            // For a locked hole whose prerequisite in column 1 is itself locked, text 201 is
            // shown. Otherwise, with enough coins a yes/no question with text 238 opens; without
            // them text 202 appears and lowFunds is set, so closing the message moves to state
            // 114.
            if (KartCanvas.getInstance().playerData.items[this.cursor][6] == -1) {
                if (KartCanvas.getInstance().playerData.items[this.cursor][1] != -1
                    && KartCanvas.getInstance().playerData.items[KartCanvas.getInstance().playerData.items[this.cursor][1]][6] == -1) {
                    this.showMessageDialog(getString(201), (byte) 0);
                } else if (KartCanvas.getInstance().playerData.coins >= KartCanvas.getInstance().playerData.items[this.cursor][3]) {
                    this.showMessageDialog(getString(238), (byte) 1);
                } else {
                    this.showMessageDialog(getString(202), (byte) 0);
                    this.lowFunds = true;
                }
            } else {
                // animStep becomes the list index, so a running effect (its clock) ends here.
                this.effectActive = false;
                this.scrollOffset = 0;
                this.animStep = 0;
                this.showStoneList(true);
            }
        } else if (isHeld(786432) || this.consumePointerPress(165, 280, 75, 40)) {
            // Back returns to the main menu in mode 5, the mode that processPacket sets when it
            // opens this screen first, and to the game menu otherwise.
            if (this.mode == 5) {
                this.goToState((byte) 112);
            } else {
                this.goToState((byte) 80);
            }
        }
        this.drawStars();
        KartCanvas.getInstance().playerData.paint(this.screenGraphics);
        this.screenGraphics.drawImage(ImageLoader.getInstance().getImage(6),
            this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
        if (this.effectActive) {
            // The same 120x160 region of frames[0] is drawn into the four quarters of a 240x320
            // area, with transforms 0, 2, 3 and 1.
            this.drawImageRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 0, 0, 0);
            this.drawImageRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 2, 120, 0);
            this.drawImageRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 3, 120, 160);
            this.drawImageRegion(this.screenGraphics, this.frames[0], 0, 0, 120, 160, 1, 0, 160);
            animStep += delta;
            if (animStep > 500) {
                animStep = 0;
                effectActive = false;
            }
            // Setting a stone in a type 5 hole while flags[1] is 0 opens a one-time tutorial with
            // text 235, which is saved at once.
            if (KartCanvas.getInstance().playerData.items[this.cursor][2] == 5
                && KartCanvas.getInstance().playerData.flags[1] == 0) {
                KartCanvas.getInstance().playerData.flags[1] = 1;
                UiNode ln;
                (ln = getLayer("tuto")).getChild("st0").getChild(0).getChild("st0").setAnchor(7);
                ln.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
                ln.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
                ln.getChild("st0").getChild(0).getChild("st6")
                    .setLabel(4, "1516", 17, 14);
                ln.getChild("ta3").color = 6375110;
                ln.getChild("ta3").setText(getString(235));
                ln.getChild("ta3").visible = true;
                ln.getChild("st4").visible = false;
                ln.getChild("st4").color = 6375110;
                ln.getChild("st4").setText("点击此处继续");
                for (int i = 0; i < 3; i++) {
                    ln.getChild(new StringBuffer().append("st").append(i + 1)
                        .toString()).visible = false;
                    ln.getChild(new StringBuffer().append("ta").append(i).toString()).visible = false;
                }
                setLayerVisible("tuto", true);
                tutorialTimer = -1;
                animStep = 1;
                KartCanvas.getInstance().playerData.save();
            }
        }
    }

    /**
     * Fills the four-row stone list for the selected hole. With init true it first builds itemIds
     * and opens the list; an empty result shows text 203 and leaves the list closed. Every call
     * redraws the rows from scrollOffset, the effect text for index animStep and the highlight.
     */
    private void showStoneList(boolean init) {
        if (init) {
            itemIds = KartCanvas.getInstance().playerData.getStonesForType(KartCanvas.getInstance().playerData.items[this.cursor][2]);
            if (itemIds == null) {
                showMessageDialog(getString(203), (byte) 0);
                return;
            }
            setHeaderText(2);
            setLayerVisible("stse", true);

        }
        UiNode ln = getLayer("stse");

        for (int row = 0; row < 4; ++row) {
            // Row r uses child st(2r + 2) for the icon and st(2r + 3) for the name, so row 3 uses
            // st8 and st9.
            int rowId = row * 2 + 2;
            if (row >= itemIds.length) {
                ln.getChild(new StringBuffer().append("st")
                    .append(rowId).toString()).setFrame(0, -1);
                ln.getChild(new StringBuffer().append("st")
                    .append(rowId + 1).toString()).setText(null);
            } else {
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId).toString())
                        .setFrame(0,
                            KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][3]);
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString()).color = 0xff99;
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString()).outlineColor = 0x33ff;
                ln.getChild(new StringBuffer().append("st")
                        .append(rowId + 1).toString())
                        .setText(new StringBuffer().append(getString(KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][2]))
                            .append(getString(KartCanvas.getInstance().stones[itemIds[scrollOffset + row]][1]))
                            .toString());
            }
        }
        String prefix = "";
        String info;
        short code;
        if ((code = KartCanvas.getInstance().stones[itemIds[animStep]][15]) >= 82
            && code < 86) {
            info = prefix + formatString(code, getString(69 + KartCanvas.getInstance().stones[itemIds[animStep]][14]));
        } else if (code == 88) {
            info = prefix + getString(code);
        } else {
            info = prefix + formatString(code, KartCanvas.getInstance().stones[itemIds[animStep]][14]);
        }
        getLayer("astro").getChild("ta0").setText(info);

        selectButton("stse", this.animStep - this.scrollOffset);
    }

    // Moves the selection to the item closest to the cursor.
    private void selectNearest() {
        int nearest = 65535;
        for (byte index = 0; index < KartCanvas.getInstance().playerData.items.length; ++index) {
            int dist;
            // Distances are compared after integerSqrt. The strict less-than keeps the earlier
            // item on a tie, and the starting value 65535 is larger than any distance on the
            // screen.
            if ((dist = MathUtil.integerSqrt(
                (this.cursorX - KartCanvas.getInstance().playerData.items[index][4]) * (this.cursorX - KartCanvas.getInstance().playerData.items[index][4])
                + (this.cursorY - KartCanvas.getInstance().playerData.items[index][5]) * (this.cursorY - KartCanvas.getInstance().playerData.items[index][5])
            )) < nearest) {
                nearest = dist;
                cursor = index;
            }

        }
    }

    /**
     * Opens the inventory grid with cursor and scrollOffset at 0. A slots[0][0] of -1 means there
     * are no items, so the cursor box and the detail stay hidden. Otherwise they are placed on
     * cell 0, and the first item's stats are shown with the sell price from column 7.
     */
    private void showGrid() {
        scrollOffset = 0;
        cursor = 0;
        this.showCode("0239");
        this.setHeaderText(209);
        UiNode ln;
        if ((ln = getLayer("grid")) != null) {
            ln.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
            ln.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
            ln.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
            ((ScrollBar) ln.getChild("st0").getChild(0).getChild("sb0")).setFrame(13);
            ln.getChild("st5").setLabel(106, "1617", 13, 13);
            ln.getChild("st6").setLabel(112, new StringBuffer().append(
                KartCanvas.getInstance().playerData.coins).toString(), 7, 10);
            if (KartCanvas.getInstance().playerData.slots[0][0] == -1) {
                ln.getChild("st2").visible = false;
                ln.getChild("st3").visible = false;
                ln.getChild("st4").visible = false;
                ln.getChild("st7").visible = false;
            } else {
                // Cell c sits at x = (c % 4) * 43 + 51 and y = (c / 4) * 41 + 90, so cell 5 gives
                // (94, 131). The detail box goes 20 pixels below the row, at x = (c % 4) * 28 + 5.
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
                ln.getChild("st2").visible = true;
                ln.getChild("st3").visible = true;
                ln.getChild("st4").visible = true;
                ln.getChild("st7").visible = false;
                this.showItemStat(KartCanvas.getInstance().playerData.slots[0][0], true, (byte) 7);
            }
            this.refreshGridItems();
        }
        this.setLayerVisible("grid", true);
    }

    private void refreshGridItems() {
        UiNode ln = getLayer("grid");
        short[][] stones = KartCanvas.getInstance().stones;
        byte[][] slots = KartCanvas.getInstance().playerData.slots;
        // Twenty cells are visible. count is the number of items left from scrollOffset, capped at
        // 20, and cells past it are cleared.
        int count = KartCanvas.getInstance().playerData.itemCount - scrollOffset < 20 ? KartCanvas.getInstance().playerData.itemCount - scrollOffset : 20;
        for (int slot = 0; slot < 20; ++slot) {
            if (slot < count) {
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setImageId(stones[slots[scrollOffset + slot][0]][3]);
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).outlineColor = 6697728;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).color = 16777215;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setFrameMode(slots[scrollOffset + slot][1]);
            } else {
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).icon = null;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).badge = null;
                ((ListItem) ln.getChild("st0").getChild(0).getChild(new StringBuffer().append("sl").append(slot).toString())).setFrameMode(0);
            }
        }
    }

    /**
     * Runs the inventory grid. Keys move the cursor and scroll by a row of four when it leaves the
     * twenty visible cells, and confirm opens a quantity dialog for selling. While the message box
     * is visible, its answer is handled first.
     */
    private void handleGridInput() {
        UiNode ln = getLayer("grid");
        if (getLayer("mb").visible) {
            if (this.consumePointerPress(41, 168, 47, 28)) {
                this.selectButton("mb", 0);
                // selection is read before closeDialog, which comes next.
                byte step = super.selection;
                this.closeDialog();
                short[][] stones = KartCanvas.getInstance().stones;
                byte id = KartCanvas.getInstance().playerData.slots[cursor][0];
                // Selling removes step items and adds the stone's column 7 price for each one; 3
                // items at 20 give 60 coins. showGrid then rebuilds the grid from cell 0.
                KartCanvas.getInstance().playerData.addItem(id, -step);
                KartCanvas.getInstance().playerData.coins += stones[id][7] * step;
                KartCanvas.getInstance().playerData.save();
                this.showGrid();
            } else if (this.consumePointerPress(148, 168, 49, 27)) {
                this.selectButton("mb", 1);
                this.closeDialog();

            } else if ((isHeld(196640) || this.consumePointerPress(0, 280, 75, 40)) && isDialogConfirmed()) {
                byte step = super.selection;
                this.closeDialog();
                short[][] stones = KartCanvas.getInstance().stones;
                byte id = KartCanvas.getInstance().playerData.slots[cursor][0];
                KartCanvas.getInstance().playerData.addItem(id, -step);
                KartCanvas.getInstance().playerData.coins += stones[id][7] * step;
                KartCanvas.getInstance().playerData.save();
                this.showGrid();
            }

        } else if (isHeld(32832)) {
            if (this.cursor < KartCanvas.getInstance().playerData.itemCount - 1) {
                ++this.cursor;
            }
            // Moving past the twentieth visible cell scrolls by one row of four.
            if (this.cursor - this.scrollOffset >= 20) {
                this.scrollOffset += 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().playerData.itemCount > 0) {
                ((ScrollBar) ln.getChild("st0").getChild(0).getChild("sb0")).setScroll(this.cursor / 4);
                this.updateGrid(KartCanvas.getInstance().playerData.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().playerData.slots[cursor][0], true, (byte) 7);
            }
        } else if (isHeld(16400)) {
            if (this.cursor > 0) {
                --this.cursor;
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().playerData.itemCount > 0) {
                ((ScrollBar) ln.getChild("st0").getChild(0).getChild("sb0")).setScroll(this.cursor / 4);
                this.updateGrid(KartCanvas.getInstance().playerData.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().playerData.slots[cursor][0], true, (byte) 7);
            }
        } else if (isHeld(4100)) {
            if (this.cursor >= 4) {
                this.cursor = (byte) (this.cursor - 4);
                ((ScrollBar) ln.getChild("st0").getChild(0).getChild("sb0")).rewind();
            }
            if (this.cursor < this.scrollOffset) {
                this.scrollOffset -= 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().playerData.itemCount > 0) {
                this.updateGrid(KartCanvas.getInstance().playerData.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().playerData.slots[cursor][0], true, (byte) 7);
            }
        } else if (isHeld(8448)) {
            // Down moves a whole row only while a full row remains below, and then clamps to the
            // last item.
            if (this.cursor < KartCanvas.getInstance().playerData.itemCount - 4) {
                this.cursor = (byte) (this.cursor + 4);
                if (this.cursor >= KartCanvas.getInstance().playerData.itemCount) {
                    this.cursor = (byte) (KartCanvas.getInstance().playerData.itemCount - 1);
                }
                ((ScrollBar) ln.getChild("st0").getChild(0).getChild("sb0")).next();
            }
            if (this.cursor - this.scrollOffset >= 20) {
                this.scrollOffset += 4;
                this.refreshGridItems();
            }
            if (KartCanvas.getInstance().playerData.itemCount > 0) {
                this.updateGrid(KartCanvas.getInstance().playerData.slots[cursor][0]);
                this.showItemStat(KartCanvas.getInstance().playerData.slots[cursor][0], true, (byte) 7);
            }
        } else if (isHeld(786432) || this.consumePointerPress(165, 280, 75, 40)) {
            goToState((byte) 80);
        } else if ((isHeld(0x00020000)
            || this.consumePointerPress(0, 280, 75, 40)) && KartCanvas.getInstance().playerData.itemCount != 0) {
            showSelectDialog(1, KartCanvas.getInstance().playerData.slots[cursor][1], (byte) 2);
        }
        this.drawTiles();
    }

    /**
     * Fills the detail box for dress id: column 1 gives the name, column 7 the price, and column 6
     * the level. The level label repeats the code 12 once per level, and full also sets the
     * colours and the fixed labels.
     */
    private void showItemDetail(byte id, boolean full) {
        short[][] dresses = KartCanvas.getInstance().dresses;
        UiNode ln = getLayer("grid").getChild("st4").getChild(0);
        if (full) {
            ln.getChild("st0").color = 0xff99;
            ln.getChild("st0").outlineColor = 0x33ff;
            ln.getChild("st1").setLabel(106, "0304", 13, 13);
            ln.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        ln.getChild("st0").setText(getString(dresses[id][1]));
        String price = new StringBuffer().append("").append(dresses[id][7]).toString();
        ln.getChild("st4").setLabel(112, price, 7, 10);
        String levelLabel = "";
        for (int i = 0; i < dresses[id][6]; i++) {
            levelLabel = new StringBuffer().append(levelLabel).append("12").toString();
        }
        ln.getChild("st5").setLabel(106, levelLabel, 13, 13);
    }

    /**
     * Fills the detail box for stone id: the name from columns 2 and 1, the level from column 5,
     * and a price from column stat. Column 6 is the shop price and column 7 the sell price, while
     * stat 8 shows the fixed 200 that the synth screen charges.
     */
    private void showItemStat(byte id, boolean full, byte stat) {
        short[][] stones = KartCanvas.getInstance().stones;
        UiNode ln = getLayer("grid").getChild("st4").getChild(0);
        if (full) {
            ln.getChild("st0").color = 0xff99;
            ln.getChild("st0").outlineColor = 0x33ff;
            ln.getChild("st1").setLabel(106, "0304", 13, 13);
            ln.getChild("st3").setLabel(106, "1617", 13, 13);
        }
        ln.getChild("st0").setText(new StringBuffer().append(
            getString(stones[id][2])).append(getString(stones[id][1])).toString());
        String price = stat == 8 ? "200" : new StringBuffer().append("").append(stones[id][stat]).toString();
        ln.getChild("st4").setLabel(112, price, 7, 10);
        String levelLabel = "";
        for (int i = 0; i < stones[id][5]; i++) {
            levelLabel = new StringBuffer().append(levelLabel).append("12").toString();
        }
        ln.getChild("st5").setLabel(106, levelLabel, 13, 13);
    }

    /**
     * Moves the cursor box and the detail box to the cursor's cell, or hides them for -1. Cells in
     * the fourth visible row or later (relative index 12 and up) use mode 1 with the detail 67
     * pixels above; the others use mode 2 with the detail below. Relative index 13 gives x 77 and
     * y 166, with the detail at y 99.
     */
    private void updateGrid(int selIdx)
    {
        UiNode layer = getLayer("grid");
        int x, y;
        if (selIdx == -1)
        {
            layer.getChild("st2").visible = false;
            layer.getChild("st3").visible = false;
            layer.getChild("st4").visible = false;
            return;
        }
        if (cursor - scrollOffset >= 12)
        {
            x = 34 + ((cursor - scrollOffset) % 4) * 43;
            y = 43 + ((cursor - scrollOffset) / 4) * 41;
            layer.getChild("st3").setMode(1);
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
            layer.getChild("st3").setMode(2);
            layer.getChild("st3").setX(x);
            layer.getChild("st3").setY(y);
            x = 5 + ((cursor - scrollOffset) % 4) * 28;
            layer.getChild("st2").setX(x);
            layer.getChild("st2").setY(y + 20);
            layer.getChild("st4").setX(x);
            layer.getChild("st4").setY(y + 20);
        }
        layer.getChild("st2").visible = true;
        layer.getChild("st3").visible = true;
        layer.getChild("st4").visible = true;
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
        // dress count map into stones, so with 5 dresses entry 6 is stone 0.
        if ((i = index << 1) >= KartCanvas.getInstance().dresses.length)
        {
            layer.getChild("st17").setText("");
            layer.getChild("st18").setText("");
            setAltButtonsVisible(false);
            layer.getChild("st1").setPosition(34, 0);
            // j is the stone index inside progress[1] and stones. Stones start on the page after
            // the last dress, so an odd dress count leaves one empty entry before stone 0.
            j = i - (KartCanvas.getInstance().dresses.length + 1) / 2 * 2;
            // A known stone shows its icon and name. An unknown one shows question marks but keeps
            // its level and value.
            if ((KartCanvas.getInstance().playerData.progress)[1][j] == 1)
            {
                layer.getChild("st7").setFrame(0, KartCanvas.getInstance().stones[j][3]);
                child = layer.getChild("st9").getChild(0);
                child.getChild("st0").color = 0xff99;
                child.getChild("st0").outlineColor = 0x33ff;
                child.getChild("st0").setText("" + getString(KartCanvas.getInstance().stones[j][2]) + getString(KartCanvas.getInstance().stones[j][1]));
                child.getChild("st1").setLabel(106, "0304", 13, 13);
                child.getChild("st2").setLabel(106, "000102", 13, 13);
                child.getChild("st3").setLabel(106, "1617", 13, 13);
                child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setLabel(106, str, 13, 13);
            }
            else
            {
                layer.getChild("st7").setFrame(0, -1);
                child = layer.getChild("st9").getChild(0);
                child.getChild("st0").color = 0xff99;
                child.getChild("st0").outlineColor = 0x33ff;
                child.getChild("st0").setText("？？？");
                child.getChild("st1").setLabel(106, "0304", 13, 13);
                child.getChild("st2").setLabel(106, "000102", 13, 13);
                child.getChild("st3").setLabel(106, "1617", 13, 13);
                child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setLabel(106, str, 13, 13);
            }
            j++;
            // The second entry is shown only while j is still inside progress[1]; past the end it
            // is hidden.
            if (j < KartCanvas.getInstance().playerData.progress[1].length && KartCanvas.getInstance().playerData.progress[1][j] == 1)
            {
                layer.getChild("st8").setFrame(0, KartCanvas.getInstance().stones[j][3]);
                layer.getChild("st10").visible = true;
                child = layer.getChild("st10").getChild(0);
                child.getChild("st0").color = 0xff99;
                child.getChild("st0").outlineColor = 0x33ff;
                child.getChild("st0").setText("" + getString(KartCanvas.getInstance().stones[j][2]) + getString(KartCanvas.getInstance().stones[j][1]));
                child.getChild("st1").setLabel(106, "0304", 13, 13);
                child.getChild("st2").setLabel(106, "000102", 13, 13);
                child.getChild("st3").setLabel(106, "1617", 13, 13);
                child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setLabel(106, str, 13, 13);
            }
            else if (j < KartCanvas.getInstance().playerData.progress[1].length)
            {
                layer.getChild("st8").setFrame(0, -1);
                layer.getChild("st10").visible = true;
                child = layer.getChild("st10").getChild(0);
                child.getChild("st0").color = 0xff99;
                child.getChild("st0").outlineColor = 0x33ff;
                child.getChild("st0").setText("？？？");
                child.getChild("st1").setLabel(106, "0304", 13, 13);
                child.getChild("st2").setLabel(106, "000102", 13, 13);
                child.getChild("st3").setLabel(106, "1617", 13, 13);
                child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().stones[j][6], 7, 10);
                String str = "";
                for (int k = 0; k < KartCanvas.getInstance().stones[j][5]; k++) {
                    str += "12";
                }
                child.getChild("st5").setLabel(106, str, 13, 13);
            }
            else
            {
                layer.getChild("st8").setFrame(0, -1);
                layer.getChild("st10").visible = false;
            }
            return;
        }
        layer.getChild("st1").setPosition(0, 0);
        // Dress entries: owned ones show their icon, an equipped mark with text 256 when the dress
        // is in slot A or B, and header 268 or 199. Unowned dresses hide the icon.
        if ((KartCanvas.getInstance().playerData.progress)[0][i] == 1)
        {
            setAltButtonsVisible(true);
            layer.getChild("st7").setImage(icons[KartCanvas.getInstance().dresses[i][0]]);
            if (KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i) {
                layer.getChild("st17").color = 0xff5101;
                layer.getChild("st17").outlineColor = 0x9a1200;
                layer.getChild("st17").setText(getString(256));
            } else {
                layer.getChild("st17").setText("");
            }
            setHeaderText((KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i)?268:199);
            child = layer.getChild("st9").getChild(0);
            child.getChild("st0").color = 0xff99;
            child.getChild("st0").outlineColor = 0x33ff;
            child.getChild("st0").setText(getString(KartCanvas.getInstance().dresses[i][1]));
            child.getChild("st1").setLabel(106, "0304", 13, 13);
            child.getChild("st2").setLabel(106, "000102", 13, 13);
            child.getChild("st3").setLabel(106, "1617", 13, 13);
            child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setLabel(106, str, 13, 13);
        }
        else
        {
            setAltButtonsVisible(false);
            layer.getChild("st7").setFrame(0, -1);
            layer.getChild("st17").setText("");
            child = layer.getChild("st9").getChild(0);
            child.getChild("st0").color = 0xff99;
            child.getChild("st0").outlineColor = 0x33ff;
            child.getChild("st0").setText("？？？");
            child.getChild("st1").setLabel(106, "0304", 13, 13);
            child.getChild("st2").setLabel(106, "000102", 13, 13);
            child.getChild("st3").setLabel(106, "1617", 13, 13);
            child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setLabel(106, str, 13, 13);
        }
        i++;
        // An odd dress count leaves the second half of the last dress page empty.
        if (i >= KartCanvas.getInstance().playerData.progress[0].length) {
            layer.getChild("st8").setFrame(0, -1);
            layer.getChild("st10").visible = false;
            layer.getChild("st18").setText("");
            return;
        }
        if (KartCanvas.getInstance().playerData.progress[0][i] == 1)
        {
            layer.getChild("st8").setImage(icons[KartCanvas.getInstance().dresses[i][0]]);
            if (KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i) {
                layer.getChild("st18").color = 0xff5101;
                layer.getChild("st18").outlineColor = 0x9a1200;
                layer.getChild("st18").setText(getString(256));
            } else {
                layer.getChild("st18").setText("");
            }
            if (cursor == 1) {
                setHeaderText((KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i)?268:199);
            }
            layer.getChild("st10").visible = true;
            child = layer.getChild("st10").getChild(0);
            child.getChild("st0").color = 0xff99;
            child.getChild("st0").outlineColor = 0x33ff;
            child.getChild("st0").setText(getString(KartCanvas.getInstance().dresses[i][1]));
            child.getChild("st1").setLabel(106, "0304", 13, 13);
            child.getChild("st2").setLabel(106, "000102", 13, 13);
            child.getChild("st3").setLabel(106, "1617", 13, 13);
            child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setLabel(106, str, 13, 13);
        }
        else
        {
            layer.getChild("st8").setFrame(0, -1);
            layer.getChild("st10").visible = true;
            layer.getChild("st18").setText("");
            child = layer.getChild("st10").getChild(0);
            child.getChild("st0").color = 0xff99;
            child.getChild("st0").outlineColor = 0x33ff;
            child.getChild("st0").setText("？？？");
            child.getChild("st1").setLabel(106, "0304", 13, 13);
            child.getChild("st2").setLabel(106, "000102", 13, 13);
            child.getChild("st3").setLabel(106, "1617", 13, 13);
            child.getChild("st4").setLabel(112, "" + KartCanvas.getInstance().dresses[i][7], 7, 10);
            String str = "";
            for (int k = 0; k < KartCanvas.getInstance().dresses[i][6]; k++) {
                str += "12";
            }
            child.getChild("st5").setLabel(106, str, 13, 13);
        }
    }

    /**
     * Opens the book or turns its page. From the game menu it resets to page 0 and state 1. For a
     * page turn, updateBook sets pageIndex and state first and then calls this method again, and
     * st14 or st15 is shown as the page overlay for the turn.
     */
    private void openBook() {
        UiNode layer = getLayer("book");
        if (defaultState == 80) {
            pageIndex = 0;
            state = 1;
            layer.getChild("st11").getChild(0).getChild("st1").setLabel(106, "080910", 13, 13);
            layer.getChild("st11").getChild(0).getChild("st2").setLabel(-1, "14", 13, 13);
            layer.getChild("st12").getChild(0).getChild("st2").setLabel(-1, "15", 13, 13);
            layer.getChild("st12").getChild(0).getChild("st1").setLabel(106, "110910", 13, 13);
        }
        cursor = 0;
        showCode("101112");
        if (layer != null) {
            if (state == 1) {
                layer.getChild("st14").visible = true;
            } else if (state == 3) {
                layer.getChild("st15").visible = true;
                layer.getChild("st15").setY(-84);
            }
        }
        showPage(pageIndex);
        animStep = 0;
        selectButton("book", -1);
        setLayerVisible("book", true);
    }

    // States: 1/2 turn forward, 3/4 turn back, anything else handles input.
    private void updateBook(int time)
    {
        UiNode layer = getLayer("book");
        int i;
        switch (state)
        {
        case 1:
            layer.getChild("st14").visible = false;
            layer.getChild("st15").visible = true;
            state = 2;
            break;
        case 2:
            // The overlay slides 157 pixels over 250 ms. At animStep 125, y = 73 - 125 * 157 / 250
            // = -5.
            if (animStep < 250) {
                layer.getChild("st15").setY(73 - animStep * 157 / 250);
                animStep += time;
                break;
            }
            // After the turn, holding right turns the page again; otherwise the overlay is reset
            // and input resumes.
            if (isPressed(32832))
            {
                pageIndex++;
                // The last page holds the last stone, the dress count rounded up to even; with 5
                // dresses and 4 stones, page 4 is the last, as 5 * 2 = 10 is not below 6 + 4.
                if ((pageIndex << 1) >= (KartCanvas.getInstance().dresses.length + 1) / 2 * 2 + KartCanvas.getInstance().stones.length) {
                    pageIndex--;
                    break;
                }
                state = 1;
                openBook();
            }
            else
            {
                layer.getChild("st15").setY(73);
                layer.getChild("st15").visible = false;
                selectButton("book", cursor);
                state = 0;
            }
            break;
        case 3:
            if (animStep < 250) {
                layer.getChild("st15").setY(-84 + animStep * 157 / 250);
                animStep += time;
                break;
            }
            if (isPressed(16400))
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
                layer.getChild("st15").visible = false;
                layer.getChild("st14").visible = true;
                selectButton("book", cursor);
                state = 4;
            }
            break;
        case 4:
            layer.getChild("st14").visible = false;
            state = 0;
            break;
        default:
            // The first visit shows the book tutorial and saves flags[0] at once.
            if (KartCanvas.getInstance().playerData.flags[0] == 0) {
                UiNode tuto = getLayer("tuto");
                tuto.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
                tuto.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
                tuto.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
                tuto.getChild("st0").getChild(0).getChild("st6").setLabel(4, "1516", 17, 14);
                tuto.getChild("ta3").color = 6375110;
                tuto.getChild("ta3").setText(getString(234));
                tuto.getChild("ta3").visible = true;
                tuto.getChild("st4").visible = false;
                tuto.getChild("st4").color = 6375110;
                tuto.getChild("st4").setText("点击此处继续");
                for (i = 0; i < 3; i++) {
                    tuto.getChild("st" + (i + 1)).visible = false;
                    tuto.getChild("ta" + i).visible = false;
                }
                setLayerVisible("tuto", true);
                KartCanvas.getInstance().playerData.flags[0] = 1;
                KartCanvas.getInstance().playerData.save();
                tutorialTimer = -1;
                animStep = 0;
            } else {
                if (getLayer("tuto").visible) {
                    // Blink the continue hint every 500 ms
                    if (tutorialTimer >= 0 && tutorialTimer < 1000) {
                        if (tutorialTimer < 1000) {
                            tutorialTimer += time;
                            if ((tutorialTimer / 500 % 2) == 1) {
                                getLayer("tuto").getChild("st4").visible = true;
                            } else {
                                getLayer("tuto").getChild("st4").visible = false;
                            }
                        }
                    } else {
                        tutorialTimer = 0;
                    }
                    if (isHeld(196640) || consumePointerPress(49, 239, 133, 33)) {
                        getLayer("tuto").getChild("ta3").visible = false;
                        setLayerVisible("tuto", false);
                    }
                    break;
                }
                // Up and down pick one of the two entries on the page, and the buttons and header
                // follow whether that entry is an owned dress.
                if (isHeld(4100)) {
                    if (cursor > 0)
                    {
                        cursor--;
                        selectButton("book", cursor);
                        i = pageIndex * 2 + cursor;
                        if (i < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().playerData.progress)[0][i] == 1) {
                            setAltButtonsVisible(true);
                            setHeaderText((KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i)?268:199);
                        } else {
                            setAltButtonsVisible(false);
                        }
                    }
                    break;
                } else if (isHeld(8448)) {
                    if (cursor < 1)
                    {
                        cursor++;
                        selectButton("book", cursor);
                        i = pageIndex * 2 + cursor;
                        if (i < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().playerData.progress)[0][i] == 1) {
                            setAltButtonsVisible(true);
                            setHeaderText((KartCanvas.getInstance().playerData.slotA == i || KartCanvas.getInstance().playerData.slotB == i)?268:199);
                        } else {
                            setAltButtonsVisible(false);
                        }
                    }
                    break;
                } else if (isHeld(32832) || consumePointerPress(90, 242, 68, 48))
                {
                    pageIndex++;
                    // The last-page limit here is the same as in state 2.
                    if ((pageIndex << 1) >= (KartCanvas.getInstance().dresses.length + 1) / 2 * 2 + KartCanvas.getInstance().stones.length) {
                        pageIndex--;
                        break;
                    }
                    state = 1;
                    openBook();
                } else if (isHeld(16400) || consumePointerPress(17, 242, 68, 48))
                {
                    if (pageIndex > 0)
                    {
                        pageIndex--;
                        state = 3;
                        openBook();
                    }
                } else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
                    // Entries past the dress count are stones and cannot be equipped.
                    short slot = (short) (pageIndex * 2 + cursor);
                    if (slot < KartCanvas.getInstance().dresses.length && (KartCanvas.getInstance().playerData.progress)[0][slot] == 1)
                    {
                        // Toggle the dress in its slot
                        if (KartCanvas.getInstance().playerData.slotA == slot) {
                            KartCanvas.getInstance().playerData.slotA = -1;
                        } else if (KartCanvas.getInstance().playerData.slotB == slot) {
                            KartCanvas.getInstance().playerData.slotB = -1;
                        } else if ((KartCanvas.getInstance().dresses[slot])[3] == 0) {
                            KartCanvas.getInstance().playerData.slotA = slot;
                        } else {
                            KartCanvas.getInstance().playerData.slotB = slot;
                        }
                        KartCanvas.getInstance().playerData.save();
                        showPage(pageIndex);
                        setHeaderText(2);
                    }
                } else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
                    goToState((byte) 80);
                }
            }
        }
        drawTiles();
    }

    private void loadChat(String id, byte stage) {
        ResourceLoader loader;
        loader = ResourceLoader.getInstance();
        // Chat lines and the script are each loaded once and kept; a later call with another id or
        // stage reuses the cached script while it is non-null.
        if ((this.chatLines == null) && loader.load("" + resourcePaths[3] + "chat", "cwa"))
        {
            this.chatLines = loader.getStrings()[0];
            loader.release();
        }
        if ((this.script == null))
        {
            if (!loader.load("" + resourcePaths[3] + id, "3d")) {
                return;
            }
            this.script = loader.data3d[stage];
            loader.release();
            this.scriptPos = 0;
        }
        runScript();
    }

    /**
     * Runs script step scriptPos. Types 0 and 5 show a chat line, types 1 to 4 do nothing and wait
     * for paintZodiac, type 6 leaves for the state in column 2, type 7 starts a marker move, type
     * 8 grants a kart and type 9 checks energy. At the end of the script nothing happens.
     */
    private void runScript()
    {
        UiNode layer;
        int i, x;
        byte stage;
        if (this.scriptPos == this.script.length) {
            return;
        }
        layer = getLayer("chat");
        switch (this.script[this.scriptPos][1]) {
        case 0:
            for (i = 0; i < 6; i++) {
                layer.getChild("st" + i).visible = false;
            }
            x = this.script[this.scriptPos][2];
            layer.getChild("ta0").font = Palette.font;
            layer.getChild("ta0").setText(this.chatLines[x]);
            setLayerVisible("chat", true);
            break;
        case 5:
            for (i = 0; i < 6; i++) {
                layer.getChild("st" + i).visible = false;
            }
            x = this.script[this.scriptPos][2];
            layer.getChild("ta0").font = Palette.font;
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
            // Leaving to the main menu ends the chapter: stage goes back to 0, energy rises by one
            // up to at most 100, and the player is saved.
            if (script[scriptPos][2] == 112) {
                KartCanvas.getInstance().playerData.stage = 0;
                if (KartCanvas.getInstance().playerData.energy < 100) {
                    KartCanvas.getInstance().playerData.energy++;
                }
                KartCanvas.getInstance().playerData.save();
            }
            goToState((byte) script[scriptPos][2]);
            return;
        case 7:
            setLayerVisible("chat", false);
            stage = KartCanvas.getInstance().playerData.stage;
            // Stage 0 maps to row 0; stage s above 0 maps to row (s - 1) * 5, e.g. stage 3 gives
            // row 10. The move then spans five rows, so mapTable needs at least x + 6 rows for
            // the read of row x + 5.
            x = (stage == 0)?stage:(stage - 1) * 5;
            animating = true;
            animStep = 0;
            deltaX = mapTable[x + 5][1] - mapTable[x][1];
            deltaY = mapTable[x + 5][2] - mapTable[x][2];
            break;
        case 8:
            // Grant the first kart not yet rewarded
            for (i = 0; KartCanvas.getInstance().playerData.kartStates[i] == 1; ) {
                i++;
                if (i == KartCanvas.getInstance().playerData.kartStates.length) {
                    break;
                }
            }
            // The loop stops at the first entry that is not 1, or at the end. When every kart is
            // owned, nothing is granted and the script waits.
            if (i < KartCanvas.getInstance().playerData.kartStates.length) {
                KartCanvas.getInstance().playerData.kartStates[i] = 1;
                showMessageDialog(formatString(25, "奖励：\\" + getString(13 + i) + "卡丁车"), (byte) 0);
                return;
            }
            break;
        case 9:
            // With no energy left, the chat line is shown and the script stops here. Otherwise
            // this step passes straight on to the next one.
            if (KartCanvas.getInstance().playerData.energy < 1) {
                showMessageDialog(chatLines[script[scriptPos][2]], (byte) 0);
                return;
            }
            scriptPos++;
            runScript();
            break;
        }
    }

    private boolean confirmPending; //等待确认提示关闭
    private byte buyStep = 0; //购买步骤 0=选择数量 1=确认购买
    private int totalCost = 0; //本次花费金币
    private boolean affordable; //合成条件是否满足
    private byte purchaseStage; //购买进度 0=初始 1=已购买服装待装备

    /**
     * Fills the twenty shop cells starting at scrollOffset, with the stones from shopItems[0]
     * first and then the dresses from shopItems[1]. Owned dresses get the sold badge.
     */
    private void refreshShopGrid()
    {
        UiNode grid = this.getLayer("grid");
        short[][] stones = KartCanvas.getInstance().stones;
        // visibleCount is counted over both parts and capped at 20. It limits the cells filled
        // once scrollOffset is past the stones.
        int visibleCount = Math.min(shopItems[0].length + shopItems[1].length - scrollOffset, 20);

        for (int slot = 0; slot < 20; ++slot)
        {
            if (scrollOffset < shopItems[0].length)
            {
                if (scrollOffset + slot < shopItems[0].length)
                {
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).setImageId(stones[shopItems[0][scrollOffset + slot][2]][3]);
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = null;
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).setFrameMode(0);
                }
                else
                {
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).icon = icons[shopItems[1][scrollOffset + slot - shopItems[0].length][0]];
                    grid.getChild("st0").getChild(0).getChild("sl" + slot).color = 16777215;
                    grid.getChild("st0").getChild(0).getChild("sl" + slot).outlineColor = 6697728;

                    // progress[0] is indexed by the position in the dress table, the same index used
                    // for shopItems[1].
                    if (KartCanvas.getInstance().playerData.progress[0][scrollOffset + slot - shopItems[0].length] == 1)
                    {
                        ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = "\u5df2\u552e";
                    }
                    else
                    {
                        ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = null;
                        ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).setFrameMode(0);
                    }
                }
            }
            else if (slot < visibleCount)
            {
                ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).icon = icons[shopItems[1][scrollOffset + slot - shopItems[0].length][0]];
                grid.getChild("st0").getChild(0).getChild("sl" + slot).color = 16777215;
                grid.getChild("st0").getChild(0).getChild("sl" + slot).outlineColor = 6697728;

                if (KartCanvas.getInstance().playerData.progress[0][scrollOffset + slot - shopItems[0].length] == 1)
                {
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = "\u5df2\u552e";
                }
                else
                {
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = null;
                    ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).setFrameMode(0);
                }
            }
            else
            {
                ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).icon = null;
                ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).badge = null;
                ((ListItem)grid.getChild("st0").getChild(0).getChild("sl" + slot)).setFrameMode(0);
            }
        }
    }

    /**
     * Opens the shop grid. Both parts are filled only when the shop table loads. The cursor starts
     * on the first stone, whose stats use the buy price from column 6 and whose effect text goes
     * to st7.
     */
    private void openShop()
    {
        shopItems = new short[2][][];
        ResourceLoader table;

        if ((table = ResourceLoader.getInstance()).load(resourcePaths[3] + "shop", "2d"))
        {
            shopItems[0] = table.data;
            table.release();
            shopItems[1] = KartCanvas.getInstance().dresses;
        }

        if (icons == null)
        {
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
            grid.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
            grid.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
            grid.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
            ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).setFrame(9);
            grid.getChild("st5").setLabel(106, "1617", 13, 13);
            grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
            int cellX = (cursor - scrollOffset) % 4 * 43 + 51;
            int cellY = (cursor - scrollOffset) / 4 * 41 + 90;
            grid.getChild("st3").setMode(2);
            grid.getChild("st3").setX(cellX);
            grid.getChild("st3").setY(cellY);
            cellX = (cursor - scrollOffset) % 4 * 28 + 5;
            grid.getChild("st2").setX(cellX);
            grid.getChild("st2").setY(cellY + 20);
            grid.getChild("st4").setX(cellX);
            grid.getChild("st4").setY(cellY + 20);
            grid.getChild("st2").visible = true;
            grid.getChild("st3").visible = true;
            grid.getChild("st4").visible = true;
            this.refreshShopGrid();
            this.showItemStat((byte)shopItems[0][0][2], true, (byte)6);
            grid.getChild("st7").visible = true;
            grid.getChild("st7").outlineColor = 4533454;
            grid.getChild("st7").color = 16777215;
            grid.getChild("st7").setText(formatStats(KartCanvas.getInstance().stones[shopItems[0][0][2]][15], KartCanvas.getInstance().stones[shopItems[0][0][2]][14]));
        }

        this.setLayerVisible("grid", true);
    }

    /**
     * Runs the shop. A tapped stone purchase takes two dialogs: the quantity dialog (buyStep 0)
     * stores the count in phase along with the cost, then a yes/no showing the cost (buyStep 1)
     * makes the purchase. The key path buys stones straight from the quantity dialog. A dress is
     * bought on yes, after which a question asks whether to equip it (purchaseStage 1).
     */
    private void handleShopInput()
    {
        UiNode grid = this.getLayer("grid");

        if (confirmPending)
        {
            if (this.isHeld(983072) || this.consumePointerPress(148, 168, 49, 27) && dialogType == 0)
            {
                this.closeDialog();
                confirmPending = false;
            }
        }
        else if (this.getLayer("mb").visible)
        {
            // A one-button message (dialogType 0) has no yes button: a tap on its spot closes it
            // as its own button does.
            if (dialogType != 0 && this.consumePointerPress(41, 168, 47, 28))
            {
                this.selectButton("mb", 0);

                if (purchaseStage == 0 && cursor < shopItems[0].length)
                {
                    short[][] stones = KartCanvas.getInstance().stones;

                    if (buyStep == 0)
                    {
                        buyStep = 1;
                        phase = super.selection;
                        this.closeDialog();

                        if (phase > 0)
                        {
                            // The cost is the stone's price in column 6 times the count, so 3
                            // stones at 150 cost 450.
                            totalCost = stones[shopItems[0][cursor][2]][6] * phase;
                            this.showMessageDialog("\u82b1\u8d39" + totalCost + "\u91d1\u5e01\u8d2d\u4e70" + phase + "\u4e2a" + getString(stones[shopItems[0][cursor][2]][2]) + getString(stones[shopItems[0][cursor][2]][1]), (byte)1);
                        }
                    }
                    else if (buyStep == 1)
                    {
                        buyStep = 0;
                        this.closeDialog();

                        // Coins are checked at the final yes. If they are short, text 211 is shown
                        // and lowFunds is set.
                        if (KartCanvas.getInstance().playerData.coins >= totalCost)
                        {
                            KartCanvas.getInstance().playerData.addItem(shopItems[0][cursor][2], phase);
                            KartCanvas.getInstance().playerData.coins -= totalCost;
                            KartCanvas.getInstance().playerData.save();
                            grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
                            this.showMessageDialog(formatString(25, getString(stones[shopItems[0][cursor][2]][2]) + getString(stones[shopItems[0][cursor][2]][1])), (byte)0);
                        }
                        else
                        {
                            this.showMessageDialog(getString(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                }
                else if (purchaseStage == 0)
                {
                    this.closeDialog();
                    totalCost = shopItems[1][cursor - shopItems[0].length][7];

                    if (KartCanvas.getInstance().playerData.coins >= totalCost)
                    {
                        KartCanvas.getInstance().playerData.buyItem(shopItems[1][cursor - shopItems[0].length][0]);
                        KartCanvas.getInstance().playerData.coins -= totalCost;
                        KartCanvas.getInstance().playerData.save();
                        grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
                        this.refreshShopGrid();
                        purchaseStage = 1;
                        this.showMessageDialog(getString(269), (byte)1);
                    }
                    else
                    {
                        this.showMessageDialog(getString(211), (byte)0);
                        lowFunds = true;
                    }
                }
                else if (purchaseStage == 1)
                {
                    this.closeDialog();
                    int carIndex = cursor - shopItems[0].length;
                    // The bought dress is equipped in slot A or B by column 3, as in the book.
                    if (shopItems[1][carIndex][3] == 0) KartCanvas.getInstance().playerData.slotA = (short)carIndex; else KartCanvas.getInstance().playerData.slotB = (short)carIndex;
                    confirmPending = true;
                    purchaseStage = 0;
                    this.showMessageDialog(getString(256), (byte)0);
                    KartCanvas.getInstance().playerData.save();
                }
            }
            else if (this.consumePointerPress(148, 168, 49, 27) || this.consumePointerPress(41, 168, 47, 28))
            {
                this.selectButton("mb", 1);
                buyStep = 0;
                this.closeDialog();
                purchaseStage = 0;

                if (lowFunds)
                {
                    lowFunds = false;
                    goToState((byte)114);
                }
            }
            else if (this.isHeld(196640))
            {
                if (this.isDialogConfirmed())
                {
                    if (purchaseStage == 0 && cursor < shopItems[0].length)
                    {
                        phase = super.selection;
                        this.closeDialog();
                        short[][] stones = KartCanvas.getInstance().stones;
                        totalCost = stones[shopItems[0][cursor][2]][6] * phase;

                        if (KartCanvas.getInstance().playerData.coins >= totalCost)
                        {
                            KartCanvas.getInstance().playerData.addItem(shopItems[0][cursor][2], phase);
                            KartCanvas.getInstance().playerData.coins -= totalCost;
                            KartCanvas.getInstance().playerData.save();
                            grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
                            this.showMessageDialog(formatString(25, getString(stones[shopItems[0][cursor][2]][2]) + getString(stones[shopItems[0][cursor][2]][1])), (byte)0);
                        }
                        else
                        {
                            this.showMessageDialog(getString(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                    else if (purchaseStage == 0)
                    {
                        this.closeDialog();
                        totalCost = shopItems[1][cursor - shopItems[0].length][7];

                        if (KartCanvas.getInstance().playerData.coins >= totalCost)
                        {
                            KartCanvas.getInstance().playerData.buyItem(shopItems[1][cursor - shopItems[0].length][0]);
                            KartCanvas.getInstance().playerData.coins -= totalCost;
                            KartCanvas.getInstance().playerData.save();
                            grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
                            this.refreshShopGrid();
                            purchaseStage = 1;
                            this.showMessageDialog(getString(269), (byte)1);
                        }
                        else
                        {
                            this.showMessageDialog(getString(211), (byte)0);
                            lowFunds = true;
                        }
                    }
                    else if (purchaseStage == 1)
                    {
                        this.closeDialog();
                        int carIndex = cursor - shopItems[0].length;
                        if (shopItems[1][carIndex][3] == 0) KartCanvas.getInstance().playerData.slotA = (short)carIndex; else KartCanvas.getInstance().playerData.slotB = (short)carIndex;
                        confirmPending = true;
                        purchaseStage = 0;
                        this.showMessageDialog(getString(256), (byte)0);
                        KartCanvas.getInstance().playerData.save();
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
        else if (this.isHeld(32832))
        {
            // The cursor runs over the stones and then the dresses, and right stops at the last
            // dress.
            if (cursor < shopItems[0].length + shopItems[1].length - 1)
            {
                ++cursor;
            }

            if (cursor - scrollOffset >= 20)
            {
                scrollOffset += 4;
                this.refreshShopGrid();
            }

            ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).setScroll(cursor / 4);

            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.getChild("st7").setText(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.getChild("st7").setText(getString(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isHeld(16400))
        {
            if (cursor > 0)
            {
                --cursor;
            }

            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshShopGrid();
            }

            ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).setScroll(cursor / 4);

            if (cursor < shopItems[0].length)
            {
                this.updateGrid(shopItems[0][cursor][2]);
                this.showItemStat((byte)shopItems[0][cursor][2], true, (byte)6);
                grid.getChild("st7").setText(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.getChild("st7").setText(getString(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isHeld(4100))
        {
            if (cursor >= 4)
            {
                cursor -= 4;
                ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).rewind();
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
                grid.getChild("st7").setText(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.getChild("st7").setText(getString(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (this.isHeld(8448))
        {
            if (cursor < shopItems[0].length + shopItems[1].length - 4)
            {
                cursor += 4;
                ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).next();
            }
            else
            {
                // Down near the end jumps to the last item.
                cursor += shopItems[0].length + shopItems[1].length - cursor - 1;
                ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).next();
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
                grid.getChild("st7").setText(formatStats(KartCanvas.getInstance().stones[shopItems[0][cursor][2]][15], KartCanvas.getInstance().stones[shopItems[0][cursor][2]][14]));
            }
            else
            {
                this.updateGrid(shopItems[1][cursor - shopItems[0].length][0]);
                this.showItemDetail((byte)(cursor - shopItems[0].length), true);
                grid.getChild("st7").setText(getString(shopItems[1][cursor - shopItems[0].length][8]));
            }
        }
        else if (!this.isHeld(786432) && !this.consumePointerPress(165, 280, 75, 40))
        {
            if (this.isHeld(196640) || this.consumePointerPress(0, 280, 75, 40))
            {
                if (cursor < shopItems[0].length)
                {
                    byte count;

                    // A player can carry up to 99 of a stone, so the quantity dialog offers 99
                    // minus the current count. At 99 a notice is shown instead.
                    if ((count = KartCanvas.getInstance().playerData.getItemCount(shopItems[0][cursor][2])) < 99)
                    {
                        this.showSelectDialog(1, 99 - count, (byte)2);
                    }
                    else
                    {
                        this.showMessageDialog("\u5df2\u8fbe\u643a\u5e26\u4e0a\u9650", (byte)0);
                    }
                }
                else if (KartCanvas.getInstance().playerData.progress[0][cursor - shopItems[0].length] == 1)
                {
                    // An owned dress shows text 255; otherwise a yes/no question names the dress
                    // through text 254.
                    this.showMessageDialog(getString(255), (byte)0);
                }
                else
                {
                    this.showMessageDialog(formatString(254, getString(shopItems[1][cursor - shopItems[0].length][1])), (byte)1);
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
     * Runs the synth screen, checking the message box first, then the tutorial, the recipe panel
     * and the grid navigation. A synthesis costs 200 coins plus the recipe's ingredients.
     */
    private void handleSynthInput(int elapsed)
    {
        UiNode grid = this.getLayer("grid");

        if (this.getLayer("mb").visible)
        {
            if (this.isHeld(196640) || this.consumePointerPress(0, 280, 75, 40) || this.consumePointerPress(148, 168, 49, 27))
            {
                this.closeDialog();

                if (!this.getLayer("syn").visible)
                {
                    grid.getChild("st2").visible = true;
                    grid.getChild("st3").visible = true;
                    grid.getChild("st4").visible = true;
                }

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
        else if (this.getLayer("tuto").visible)
        {
            if (tutorialTimer >= 0 && tutorialTimer < 1000)
            {
                if (tutorialTimer < 1000)
                {
                    tutorialTimer = (short)(tutorialTimer + elapsed);

                    // blink the hint text every 500 ms
                    if (tutorialTimer / 500 % 2 == 1)
                    {
                        this.getLayer("tuto").getChild("st4").visible = true;
                    }
                    else
                    {
                        this.getLayer("tuto").getChild("st4").visible = false;
                    }
                }
            }
            else
            {
                tutorialTimer = 0;
            }

            if (this.isHeld(196640) || this.consumePointerPress(46, 250, 146, 36) || this.consumePointerPress(0, 280, 75, 40))
            {
                this.getLayer("tuto").getChild("ta3").visible = false;
                this.setLayerVisible("tuto", false);
            }
        }
        else if (this.getLayer("syn").visible)
        {
            if (this.isHeld(196640) || this.consumePointerPress(0, 280, 75, 40))
            {
                // showRecipe computes affordable, and both it and 200 coins are needed.
                if (affordable && KartCanvas.getInstance().playerData.coins >= 200)
                {
                    short[] recipe = KartCanvas.getInstance().stones[carOrder[cursor]];

                    // consume the ingredient pairs (id, amount)
                    for (int k = 16; k < 24; k += 2)
                    {
                        KartCanvas.getInstance().playerData.addItem(recipe[k], -recipe[k + 1]);
                    }

                    // One of the made stone is added after the ingredients have been taken.
                    KartCanvas.getInstance().playerData.addItem(carOrder[cursor], 1);
                    KartCanvas.getInstance().playerData.coins -= 200;
                    // counters[4] tallies completed syntheses.
                    ++KartCanvas.getInstance().playerData.counters[4];
                    KartCanvas.getInstance().playerData.save();
                    grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins, 7, 10);
                    this.setLayerVisible("syn", false);
                    this.showMessageDialog(formatString(213, getString(recipe[2]) + getString(recipe[1])), (byte)0);

                    // The first synthesis opens the tutorial with text 237 and saves flags[3].
                    if (KartCanvas.getInstance().playerData.flags[3] == 0)
                    {
                        UiNode tutorial = this.getLayer("tuto");
                        tutorial.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
                        tutorial.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
                        tutorial.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
                        tutorial.getChild("st0").getChild(0).getChild("st6").setLabel(4, "1516", 17, 14);
                        tutorial.getChild("ta3").color = 6375110;
                        tutorial.getChild("ta3").setText(getString(237));
                        tutorial.getChild("ta3").visible = true;
                        tutorial.getChild("st4").visible = false;
                        tutorial.getChild("st4").color = 6375110;
                        tutorial.getChild("st4").setText("\u70b9\u51fb\u6b64\u5904\u7ee7\u7eed");

                        for (int k = 0; k < 3; ++k)
                        {
                            tutorial.getChild("st" + (k + 1)).visible = false;
                            tutorial.getChild("ta" + k).visible = false;
                        }

                        this.setLayerVisible("tuto", true);
                        KartCanvas.getInstance().playerData.flags[3] = 1;
                        KartCanvas.getInstance().playerData.save();
                        tutorialTimer = -1;
                        animStep = 0;
                    }
                }
                else if (!affordable)
                {
                    this.showMessageDialog(getString(212), (byte)0);
                    dirty = true;
                }
                else if (KartCanvas.getInstance().playerData.coins < 200)
                {
                    this.showMessageDialog(getString(211), (byte)0);
                    lowFunds = true;
                }
            }
            else if (this.isHeld(786432) || this.consumePointerPress(165, 280, 75, 40))
            {
                // Back closes the recipe and shows the grid's cursor box and detail again, which
                // showRecipe had hidden.
                this.setLayerVisible("syn", false);
                grid = this.getLayer("grid");
                grid.getChild("st2").visible = true;
                grid.getChild("st3").visible = true;
                grid.getChild("st4").visible = true;
            }
        }
        else if (this.isHeld(32832))
        {
            // The limits 41 here and 38 for down assume the 42 entries of carOrder, so the cursor
            // stays in 0 to 41.
            if (cursor < 41)
            {
                ++cursor;
            }

            if (cursor - scrollOffset >= 20)
            {
                scrollOffset = (byte)(scrollOffset + 4);
                this.refreshSlots();
            }

            ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).setScroll(cursor / 4);
            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isHeld(16400))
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

            ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).setScroll(cursor / 4);
            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isHeld(4100))
        {
            if (cursor >= 4)
            {
                cursor -= 4;
                ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).rewind();
            }

            if (cursor < scrollOffset)
            {
                scrollOffset -= 4;
                this.refreshSlots();
            }

            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (this.isHeld(8448))
        {
            if (cursor < 38)
            {
                cursor += 4;
                ((ScrollBar)grid.getChild("st0").getChild(0).getChild("sb0")).next();
            }

            if (cursor - scrollOffset >= 20)
            {
                scrollOffset += 4;
                this.refreshSlots();
            }

            this.updateGrid((byte)carOrder[cursor]);
            this.showItemStat((byte)carOrder[cursor], true, (byte)8);
        }
        else if (!this.isHeld(786432) && !this.consumePointerPress(165, 280, 75, 40))
        {
            if (this.isHeld(196640) || this.consumePointerPress(0, 280, 75, 40))
            {
                short[][] stones = KartCanvas.getInstance().stones;

                // Column 8 is the requirement compared against getPlayerLevel(false). Below that value,
                // only message 200 is shown.
                if (stones[carOrder[cursor]][8] > KartCanvas.getInstance().playerData.getPlayerLevel(false))
                {
                    this.showMessageDialog(getString(200), (byte)0);
                }
                else
                {
                    this.showRecipe(carOrder[cursor]);
                }
            }
        }
        else
        {
            this.goToState((byte)80);
        }

        this.drawTiles();
    }

    private void initSynthIds()
    {
        // The array is fixed at 42 entries, and entries not filled stay 0.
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

    private String formatStats(short code, short value)
    {
        // Code 83 with value 2 gives formatString(83, getString(71)). Code 88 ignores the value.
        return code >= 82 && code < 86 ? formatString(code, getString(69 + value)) : code == 88 ? getString(88) : formatString(code, value);
    }

	/**
	 * Opens the synth grid with carOrder rebuilt and the cursor at 0. On the first visit it shows
	 * the tutorial with text 236 and saves flags[2].
	 */
	private void initScreen() {
		initSynthIds();
		scrollOffset = 0;
		cursor = 0;
		showCode("3858");
		setHeaderText(197);

		UiNode grid;
		if ((grid = getLayer("grid")) != null) {
			grid.getChild("st0").getChild(0)
					.getChild("st0").setAnchor(7);
			grid.getChild("st0").getChild(0)
					.getChild("st1").setAnchor(7);
			grid.getChild("st0").getChild(0)
					.getChild("st4").setAnchor(7);
			((ScrollBar) grid.getChild("st0").getChild(0)
					.getChild("sb0")).setFrame(11);
			grid.getChild("st5").setLabel(106, "1617", 13, 13);
			grid.getChild("st6").setLabel(112, "" + KartCanvas.getInstance().playerData.coins,
					7, 10);
			int x = (cursor - scrollOffset) % 4 * 43 + 51;
			int y = (cursor - scrollOffset) / 4 * 41 + 90;
			grid.getChild("st3").setMode(2);
			grid.getChild("st3").setX(x);
			grid.getChild("st3").setY(y);
			x = (cursor - scrollOffset) % 4 * 28 + 5;
			grid.getChild("st2").setX(x);
			grid.getChild("st2").setY(y + 20);
			grid.getChild("st4").setX(x);
			grid.getChild("st4").setY(y + 20);
			grid.getChild("st2").visible = true;
			grid.getChild("st3").visible = true;
			grid.getChild("st4").visible = true;
			refreshSlots();
			showItemStat((byte) carOrder[cursor], true, (byte) 8);
			grid.getChild("st7").outlineColor = 0x452CCE;
			grid.getChild("st7").color = 0xffffff;
			grid.getChild("st7").visible = false;
		}
		setLayerVisible("grid", true);

		if (KartCanvas.getInstance().playerData.flags[2] == 0) {// 教程
			UiNode tuto;
			tuto = getLayer("tuto");
			
			tuto.getChild("st0").getChild(0)
					.getChild("st0").setAnchor(7);
			tuto.getChild("st0").getChild(0)
					.getChild("st1").setAnchor(7);
			tuto.getChild("st0").getChild(0)
					.getChild("st4").setAnchor(7);
			tuto.getChild("st0").getChild(0)
					.getChild("st6").setLabel(4, "1516", 17, 14);
			tuto.getChild("ta3").color = 0x6146C6;
			tuto.getChild("ta3").setText(getString(236));
			tuto.getChild("ta3").visible = true;
			tuto.getChild("st4").visible = false;
			tuto.getChild("st4").color = 0x6146C6;
			tuto.getChild("st4").setText("点击此处继续");
			for (int i = 0; i < 3; i++) {
				tuto.getChild("st" + (1 + i)).visible = false;
				tuto.getChild("ta" + (0 + i)).visible = false;
			}
			setLayerVisible("tuto", true);
			KartCanvas.getInstance().playerData.flags[2] = 1;
			KartCanvas.getInstance().playerData.save();
			tutorialTimer = -1;
			animStep = 0;
		}

	}

	/**
	 * Fills twenty cells from scrollOffset over carOrder. Stones whose column 8 is above the
	 * player's level show image 166 instead of the stone.
	 */
	private void refreshSlots() {
		UiNode grid = getLayer("grid");
		short[][] stones = KartCanvas.getInstance().stones;
		for (int i = 0; i < 20; i++) {
			// Cells past index 41 are emptied.
			if (scrollOffset + i > 41) {
				((ListItem) grid.getChild("st0").getChild(0)
						.getChild("sl" + i)).icon = null;
			} else {
				ListItem sl = ((ListItem) grid.getChild("st0")
						.getChild(0).getChild("sl" + i));
				if (stones[carOrder[scrollOffset + i]][8] <= KartCanvas.getInstance().playerData
						.getPlayerLevel(false)) {
					sl.setImageId(stones[carOrder[scrollOffset + i]][3]);
				} else {
					sl.setImageId(166);
				}
				((ListItem) grid.getChild("st0").getChild(0)
						.getChild("sl" + i)).badge = null;
				((ListItem) grid.getChild("st0").getChild(0)
						.getChild("sl" + i)).setFrameMode(0);
			}
		}
	}

	/**
	 * Fills the recipe panel for stoneId and sets affordable to false when any ingredient is
	 * short. Ingredients are (id, amount) pairs in columns 16 to 23, and a pair with an amount of
	 * 0 or less is hidden.
	 */
	private void showRecipe(int stoneId) {
		UiNode synUi = getLayer("syn");
		affordable = true;
		short stone[] = KartCanvas.getInstance().stones[stoneId];
		synUi.getChild("st1").setFrame(0, stone[3]);
		synUi.getChild("st2").color = 0xBD00CE;
		synUi.getChild("st2").setText(
				getString(stone[2]) + getString(stone[1]));
		synUi.getChild("ta0").color = 0x35B6FF;
		synUi.getChild("ta0").font = Palette.font;
		// Ids 16 to 47 format the effect with text 69 + value; all other ids use the number
		// itself.
		if (stoneId < 16) {
			synUi.getChild("ta0").setText(
					"效果："
							+ formatString(stone[15],
									stone[14]));
		} else if (stoneId < 48) {
			synUi.getChild("ta0").setText(
					"效果："
							+ formatString(stone[15], getString(69 + stone[14])));
		} else {
			synUi.getChild("ta0").setText(
					"效果："
							+ formatString(stone[15],
									stone[14]));
		}
		for (int i = 0; i < 4; i++) {
			if (stone[17 + ((i) << 1)] <= 0) {
				synUi.getChild("st" + (4 + i)).visible = false;
				synUi.getChild("st" + (8 + i))
						.visible = false;
			} else {
				synUi.getChild("st" + (4 + i)).visible = true;
				synUi.getChild("st" + (8 + i))
						.visible = true;
				synUi.getChild("st" + (4 + i)).setLabel(133,
						partCodes[stone[16 + ((i) << 1)]],
						13, 13);
				// When short, the label shows the digits held and needed, each with prefix 0,
				// around code 20. When enough is held, it shows the amount needed twice with
				// prefix 1 around code 21.
				if (KartCanvas.getInstance().playerData.getItemCount(
						stone[16 + ((i) << 1)]) < stone[17 + ((i) << 1)]) {
					String text = toDigits(
							0,
							KartCanvas.getInstance().playerData
									.getItemCount(stone[16 + ((i) << 1)]))
							+ "20"
							+ toDigits(0, stone[17 + ((i) << 1)]);
					synUi.getChild("st" + (8 + i)).setLabel(134,
							text, 7, 11);
					affordable = false;
				} else {
					String text = toDigits(1,
							stone[17 + ((i) << 1)])
							+ "21"
							+ toDigits(1,
									stone[17 + ((i) << 1)]);
					synUi.getChild("st" + (8 + i)).setLabel(134,
							text, 7, 11);
				}
			}
		}
		setLayerVisible("syn", true);
		UiNode grid = getLayer("grid");
		grid.getChild("st2").visible = false;
		grid.getChild("st3").visible = false;
		grid.getChild("st4").visible = false;
	}

	// 每位数字前加上 prefix 作为前缀
	private String toDigits(int prefix, int num) {
		String text = "";
		// toDigits(0, 12) builds 0 + 1 and then 0 + 2, giving 0102.
		if (num < 10) {
			text += prefix + "" + num;
			return text;
		} else
			return text += toDigits(prefix, num / 10) + prefix + "" + (num % 10);
	}

	/**
	 * Uses the same particle start as the starter-kart screen.
	 */
	private void initParticles() {
		particleImages = ImageLoader.loadImages("pt", 15);
		particles = new int[20][4];

		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = randomInt(3) * 5;
			particles[i][1] = randomInt(5) + 1;// 速度
			particles[i][2] = randomInt(240);// 横坐标
			particles[i][3] = randomInt(320) - 160;// 纵坐标
		}
	}

	/**
	 * Fills the trophy labels: children from st2 onward are styled, and children from st8 onward
	 * show one counter each.
	 */
	private void showTrophies() {
		UiNode trophy = getLayer("trophy");
		short counters[] = KartCanvas.getInstance().playerData.counters;
		for (int i = 0; i < counters.length; i++) {
			trophy.getChild("st" + (2 + i)).color = 0xFF99;
			trophy.getChild("st" + (2 + i)).outlineColor = 0x33FF;

			trophy.getChild("st" + (8 + i)).color = 0xFF99;
			trophy.getChild("st" + (8 + i)).outlineColor = 0x33FF;
			// Achievement 5 is shown as a fraction of the length of progress[0]; the others show
			// the raw count.
			if (i == 5) {
				trophy.getChild("st" + (8 + i)).setText(
						counters[i]
								+ "/"
								+ KartCanvas.getInstance().playerData.progress[0].length);
			} else {
				trophy.getChild("st" + (8 + i)).setText(
						"" + counters[i]);
			}
		}
		setAltButtonsVisible(false);
		showCode("0001");
		setLayerVisible("trophy", true);
	}

	private void updateTrophies(int dt) {
		if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
			goToState((byte) 80);
		}

		drawStars();
	}

	/**
	 * Opens the kart shop. Cells 0 and 1 are two animated prompt cells, cells 2 to 13 hold the
	 * karts when extraKarts is above 0, and the rest are empty.
	 */
	private void showKartGrid() {
		scrollOffset = 0;
		cursor = 0;
		showCode("40410405");
		setHeaderText(210);

		UiNode grid;
		if ((grid = getLayer("grid")) != null) {
			grid.getChild("st0").getChild(0).getChild(
					"st0").setAnchor(7);
			grid.getChild("st0").getChild(0).getChild(
					"st1").setAnchor(7);
			grid.getChild("st0").getChild(0).getChild(
					"st4").setAnchor(7);
			((ScrollBar) grid.getChild("st0").getChild(0).getChild(
					"sb0")).setFrame(1);
			grid.getChild("st5").setLabel(106, "1617", 13, 13);
			grid.getChild("st6").setLabel(112,
					"" + KartCanvas.getInstance().playerData.coins, 7, 10);
			int x = (cursor - scrollOffset) % 4 * 43 + 51;
			int y = (cursor - scrollOffset) / 4 * 41 + 90;
			grid.getChild("st3").setMode(2);
			grid.getChild("st3").setX(x);
			grid.getChild("st3").setY(y);
			x = (cursor - scrollOffset) % 4 * 28 + 5;
			grid.getChild("st2").setX(x);
			grid.getChild("st2").setY(y + 20);
			grid.getChild("st4").setX(x);
			grid.getChild("st4").setY(y + 20);
			grid.getChild("st2").visible = true;
			grid.getChild("st3").visible = true;
			grid.getChild("st4").visible = true;
			carImages = ImageLoader.loadImages("kart", 12);
			slotFrame = 0;
			for (int i = 0; i < 20; i++) {
				((ListItem) grid.getChild("st0").getChild(0).getChild(
						"sl" + i)).color = 0xFFFFFF;
				((ListItem) grid.getChild("st0").getChild(0).getChild(
						"sl" + i)).outlineColor = 0xFF;
				switch (i) {
				case 0:
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setImageId(168);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setFrameMode(10);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).badge = null;
					continue;
				case 1:
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setImageId(176);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).badge = null;
					continue;
				}
				// The test i < 14 keeps the kart cells within carImages 0 to 11.
				if (KartCanvas.getInstance().playerData.extraKarts > 0 && i < 3 + 11) {
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).icon = carImages[i - 2];
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).badge = KartCanvas.getInstance().playerData.kartStates[i - 2] == 1 ? "已售"
							: null;
				} else {
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).icon = null;
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.getChild("st0").getChild(0).getChild(
							"sl" + i)).badge = null;
				}

			}
			showCarDetail(0, true, 2);
			grid.getChild("st7").visible = false;
		}
		setLayerVisible("grid", true);
	}

	/**
	 * Shows detail for kart cell slot. Cells 0 and 1 use texts 270 and 271, and other cells use
	 * text 11 + slot, which is the same name text as 13 + kart index.
	 */
	private void showCarDetail(int slot, boolean init, int price) {
		UiNode detail = getLayer("grid").getChild("st4").getChild(0);
		if (init)//initialization
		{
			detail.getChild("st0").color = 0xFF99;
			detail.getChild("st0").outlineColor = 0x33FF;
			detail.getChild("st1").setLabel(106, "0304", 13, 13);
			if (slot < 2)
				detail.getChild("st3").setLabel(106, "05", 13, 13);
			else
				detail.getChild("st3").setLabel(106, "1617", 13, 13);

		}
		if (slot == 0)
			detail.getChild("st0").setText(getString(270));
		else if (slot == 1)
			detail.getChild("st0").setText(getString(271));
		else
			detail.getChild("st0").setText(getString(11 + slot) + "外观");
		detail.getChild("st4").setLabel(112, "" + price, 7, 10);
		detail.getChild("st5").setLabel(106, "1212121212", 13, 13);
	}

	/**
	 * Runs the kart shop. Buying a kart costs 8000 coins and marks kartStates[cursor - 2] as
	 * owned. Cells 0 and 1 open prompt states 116 and 114.
	 */
	private void handleInput() {
		if (getLayer("mb").visible) {
			if (dialogType == 1) {// 1--buy
				if (consumePointerPress(41, 168, 47, 28)) {
					selectButton("mb", 0);
					closeDialog();
					if (KartCanvas.getInstance().playerData.coins >= 8000) {
						KartCanvas.getInstance().playerData.coins-=8000;//buy
						KartCanvas.getInstance().playerData.kartStates[cursor - 2]=1;
						KartCanvas.getInstance().playerData.save();
						getLayer("grid").getChild("st6").setLabel(112,
								"" + KartCanvas.getInstance().playerData.coins, 7, 10);
						((ListItem) getLayer("grid").getChild("st0")
								.getChild(0).getChild("sl" + cursor))
								.badge = "已售";
					} else {// 余额不足
						showMessageDialog(getString(211), (byte) 0);
						lowFunds = true;
					}
				} else if (consumePointerPress(148, 168, 49, 27)) {
					selectButton("mb", 1);
					closeDialog();
					if (lowFunds) {
						lowFunds = false;
						goToState((byte) 114);
					}
				}
			}
			if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)
					|| (consumePointerPress(148, 168, 49, 27) && dialogType == 0)) {
				if (isDialogConfirmed()) {
					closeDialog();
					if (KartCanvas.getInstance().playerData.coins >= 8000) {
						KartCanvas.getInstance().playerData.coins-=8000;
						KartCanvas.getInstance().playerData.kartStates[cursor - 2]=1;
						KartCanvas.getInstance().playerData.save();
						getLayer("grid").getChild("st6").setLabel(112,
								"" + KartCanvas.getInstance().playerData.coins, 7, 10);
						((ListItem) getLayer("grid").getChild("st0")
								.getChild(0).getChild("sl" + cursor))
								.badge = "已售";
					} else {// 余额不足
						showMessageDialog(getString(211), (byte) 0);
						lowFunds = true;
					}
				} else {
					closeDialog();
					if (lowFunds) {
						lowFunds = false;
						goToState((byte) 114);
					}
				}
			}
		} else if (isHeld(16400)) {

			if (cursor > 0) {
				cursor--;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isHeld(32832)) {
			// With extra karts the cursor can reach cell 13; without them it only reaches cells 0
			// and 1.
			int limit = KartCanvas.getInstance().playerData.extraKarts > 0 ? 3 + 10 : 1;
			if (cursor < limit) {
				cursor++;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isHeld(4100)) {
			if (cursor >= 4) {
				cursor -= 4;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isHeld(8448)) {
			// Without extra karts the limit is -3, so down never moves.
			int limit = KartCanvas.getInstance().playerData.extraKarts > 0 ? 3 + 7 : -3;
			if (cursor < limit) {
				cursor += 4;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
			if (cursor == 0)
				goToState((byte) 116);
			else if (cursor == 1)
				goToState((byte) 114);
			else if (KartCanvas.getInstance().playerData.kartStates[cursor - 2]==1) {// 已购买
				showMessageDialog(getString(255), (byte) 0);
			} else {
				showMessageDialog(formatString(254,getString(11+cursor)+"外观"), (byte) 1);
			}
		} else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
			// Back returns to the ready panel for the current mode, or to the main menu.
			switch (mode) {
			case 1:
			case 5:
				goToState((byte) 34);
				break;
			case 2:
				goToState((byte) 49);
				break;
			case 3:
				goToState((byte) 67);
				break;
			default:
				goToState((byte) 112);
				break;
			}
		}
		// The first two slots are animated every input frame: slot 0 cycles images 168 to 171 and
		// slot 1 cycles 176 to 178. slotFrame wraps at 12, a common multiple of 4 and 3, so both
		// cycles restart together.
		UiNode grid = getLayer("grid");
		((ListItem) grid.getChild("st0").getChild(0).getChild(
				"sl0")).setImageId(168 + slotFrame % 4);
		((ListItem) grid.getChild("st0").getChild(0).getChild(
				"sl1")).setImageId(176 + slotFrame % 3);
		slotFrame++;
		if (slotFrame == 12) {
			slotFrame = 0;
		}
		drawTiles();
	}

	private short slotFrame;

	/**
	 * Opens car selection on the slot of the current kart, scrolled where possible so that kart
	 * shows among the first three visible buttons. Buttons bt0 to bt4 are shown only for owned
	 * karts.
	 */
	private void showCarSelect() {
		cursor = (byte) KartCanvas.getInstance().playerData.getKartSlot();
		scrollOffset = 0;
		// The scroll grows until the cursor is at most 2 past scrollOffset, and stops when fewer
		// than two karts remain after the cursor.
		while (cursor - scrollOffset > 2 && cursor < KartCanvas.getInstance().playerData.getKartCount() - 2) {
			scrollOffset++;
		}
		selectButton("carsel", cursor - scrollOffset);
		showCode("06073637");
		UiNode carsel = getLayer("carsel");
		for (int i = 0; i < 5; i++) {
			if (i < KartCanvas.getInstance().playerData.getKartCount()) {
				carsel.getChild("bt" + i).visible = true;
			} else {
				carsel.getChild("bt" + i).visible = false;
			}
		}
		setLayerVisible("carsel", true);
	}

	/**
	 * Runs car selection. Left and right step to the previous or next owned kart, wrapping and
	 * skipping entries where kartStates is 0, and adjust the scroll so the highlight stays
	 * visible. Confirm puts the current kart on the car and starts race state 13.
	 */
	private void navigateCarSelect(int dt) {
		if (defaultState == 36) {
			drawStars();
		} else {
			drawTiles();
		}
		drawZodiacSprite(124, 200);

			if (isHeld(16400) || consumePointerPress(0, 130, 40, 54)) {
				byte kart=KartCanvas.getInstance().playerData.currentKart;
				PlayerData sd=KartCanvas.getInstance().playerData;
				do{// 向前找到下一辆可用的车
					kart--;
					if(kart<0){
						kart=(byte) (sd.kartStates.length-1);
						this.scrollOffset=(byte) (sd.getKartCount()-2);
					}
				}while(sd.kartStates[kart]==0);
				if(sd.currentKart!=kart){
					sd.currentKart=kart;
					cursor = (byte) sd.getKartSlot();
					while (cursor - 2 < scrollOffset && scrollOffset > 0) {
						scrollOffset--;
					}
					selectButton("carsel", cursor - scrollOffset);
				}
			} else if (isHeld(32832) || consumePointerPress(200, 130, 40, 54)) {
				byte kart=KartCanvas.getInstance().playerData.currentKart;
				PlayerData sd=KartCanvas.getInstance().playerData;
				do{
					kart++;
					if(kart==sd.kartStates.length){
						kart=0;
						this.scrollOffset=0;
					}
				}while(sd.kartStates[kart]==0);
				if(sd.currentKart!=kart){
					sd.currentKart=kart;
					cursor = (byte) sd.getKartSlot();
					while (cursor - scrollOffset > 2 && cursor < sd.getKartCount() - 2) {
						scrollOffset++;
					}
					selectButton("carsel", cursor - scrollOffset);
				}
			}  else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) {
				switch (defaultState) {
				case 68:
					goToState((byte) 67);
					break;
				case 52:
					goToState((byte) 49);
					break;
				case 36:
					goToState((byte) 34);
					break;
				}
			}
		// Confirm is checked even after a left or right move in the same frame.
		if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) {
			setLayerVisible("carsel", false);
			KartCanvas.getInstance().playerData.car.setKart(KartCanvas.getInstance().playerData.currentKart);
			KartCanvas.getInstance().setState((byte) 13);
		}
	}

}
