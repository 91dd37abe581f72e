/*
 * Runs the game's top-level canvas as a singleton state machine keyed by the byte `state`. Startup
 * goes through these states in order: locale strings (3), logo (8), splash (7), blinking prompt
 * (5), sound choice (6), and blocking resource load with a progress bar (9). Control then passes
 * between menu (12) and race (13) screens, which run under state 10. `renderFrame` draws each
 * state and advances its timer, while `updateState` does the heavy transitions that build screens
 * and load data. Music is one looping MIDI `Player` whose volume follows `musicLevel`. Settings,
 * three save slots and a slot counter are serialized into record 1 of an RMS store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class KartCanvas extends BaseCanvas
{
    /**
     * Logo shown in state 8; state 8 sets it to null once its time is up so the image can be
     * collected.
     */
    private static Image     dangleImage;

    /**
     * Profile updated by `updateSlot` and reset when a menu is entered with `skipIntro` set.
     */
    public PlayerData        playerData;

    /**
     * One-element array where 0 means music off and 1 means on; `playMusic` sets volume to this
     * value times 70, so 70 when on.
     */
    public byte[]            musicLevel;

    /**
     * Eight bytes, written right after the version byte in the config record.
     */
    public byte[]            settings;

    /**
     * Three slots of four bytes each: [0] is set to 1 when used, [1] is the slot number, [2] is
     * the month and [3] is the day, all taken from `playerData` on save.
     */
    public byte[][]          slots;

    /**
     * Slot number that the next unassigned slot receives; it is saved as the last byte of the
     * record.
     */
    public byte              nextSlot;

    public boolean           skipIntro;

    private Player           player;

    private VolumeControl    volumeControl;

    /**
     * Current state code. `setState` ignores any value of 15 or more.
     */
    public byte              state;

    /**
     * State before the last `setState`; `pauseGame` and `resumeGame` use it to return to the
     * screen that was paused.
     */
    private byte             previousState;

    /**
     * Holds `previousState` from before the pause, so both levels can be restored on resume.
     */
    private byte             pausedState;

    public BaseScreen        gameState;

    /**
     * Milliseconds accumulated from render ticks in the current state; `setState` resets it to
     * zero.
     */
    private int              stateTimer;

    private Image            splashImage;

    private Image            overlayImage;

    private Image            iconImage;

    public short[][]         tracks;

    public short[][]         stones;

    public short[][]         dresses;

    /**
     * Counts finished table loads during state 9 for the progress bar, then cycles 0..7 in
     * `drawState`.
     */
    private byte             frame;
    /**
     * Denominator of the loading progress, set to 216 by `initLocale` before state 9 runs.
     */
    private int              loadTotal;
    private String           loadingText;

    /**
     * Music level captured by `pauseMusic` and restored by `resumeMusic`.
     */
    private byte             savedMusicLevel;

    /**
     * Name of the last requested tune, recorded even when music is off so a resume can restart it.
     */
    public String            currentTrack;

    public byte              saveVersion;

    private static KartCanvas instance;

    /**
     * Loads the logo only while it is null; if the load fails it stays null, and state 8 then
     * draws nothing until its timer expires.
     */
    private static void loadDangleImage()
    {
        if (KartCanvas.dangleImage == null)
        {
            try
            {
                KartCanvas.dangleImage = Image.createImage("/dangle.png");
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call reloads the logo if it was cleared, so any later call, including the one inside
     * `playMusic`, can load it again.
     */
    public static KartCanvas getInstance()
    {
        KartCanvas.loadDangleImage();
        if (KartCanvas.instance == null)
        {
            KartCanvas.instance = new KartCanvas();
        }
        return KartCanvas.instance;
    }

    /**
     * `settings`, `slots` and the data tables stay null until `loadResources` and `loadConfig`
     * fill them.
     */
    private KartCanvas()
    {
        musicLevel = new byte[] { 0 };
        state = 0x0;
        saveVersion = 0x0;
        savedMusicLevel = 0x0;
        currentTrack = null;
    }

    /**
     * Drops the current screen's images and reference, then picks a new tip and requests garbage
     * collection before the next screen is built.
     */
    private void releaseState()
    {
        if (gameState != null)
        {
            gameState.releaseGraphics();
            gameState = null;
        }
        BaseScreen.pickTip();
        System.gc();
    }

    @Override
    public final void updateState()
    {
        switch (state)
        {
            case 9:
                // A `FrameTask` scheduled every 66 ms after a 10 ms delay runs while the blocking
                // load below executes, and is cancelled as soon as the load returns.
                final Timer timer = new Timer();
                final TimerTask task = new FrameTask();
                timer.schedule(task, 10L, 66L);
                if (!loadResources())
                {
                    hideGame();
                }
                task.cancel();
                timer.cancel();
                setState((byte) 12);
                break;

            case 12:
                // hand the current screen's state over to the next screen
                byte[] packet = null;
                if (gameState != null)
                {
                    // Four bytes carry mode, sub-state, track and flag from the outgoing screen;
                    // with no previous screen the packet stays null.
                    packet = new byte[4];
                    packet[0] = gameState.mode;
                    packet[1] = gameState.subState;
                    packet[2] = gameState.track;
                    packet[3] = gameState.flag;
                }
                releaseState();
                gameState = new MenuScreen();
                if (gameState.processPacket(packet))
                {
                    if (skipIntro)
                    {
                        playerData.reset();
                    }
                    setChild(gameState);
                    // State 10 makes `renderFrame` hand the graphics and tick to this screen each
                    // frame.
                    setState((byte) 10);
                    playMusic("menu");
                }
                else
                {
                    hideGame();
                }
                break;

            case 13:
                // The same four-byte hand-over is used for the race; the race music below reads
                // track from byte 2.
                byte[] racePacket = null;
                if (gameState != null)
                {
                    racePacket = new byte[4];
                    racePacket[0] = gameState.mode;
                    racePacket[1] = gameState.subState;
                    racePacket[2] = gameState.track;
                    racePacket[3] = gameState.flag;
                }
                releaseState();
                gameState = new RaceScreen();
                if (gameState.processPacket(racePacket))
                {
                    setChild(gameState);
                    setState((byte) 10);
                    // The race music name is track / 3, so track 7 plays "2.mid".
                    playMusic(new StringBuffer().append("").append(
                            racePacket[2] / 3).toString());
                }
                else
                {
                    hideGame();
                }
                break;
        }
    }

    @Override
    public final void renderFrame(final int tick, final Graphics g)
    {
        // While inactive nothing is drawn and no state timer advances, so timed states pause.
        if (!active)
        {
            return;
        }
        // Applies any pending state change, then clears the screen to black before each state
        // draws over it.
        commitState();
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.setFont(getFont());
        switch (state)
        {
            case 12:
            case 13:
                drawState(g);
                break;

            case 9:
                // Percentage of completed table loads plus loaded images over `loadTotal`; for
                // example frame 3 and 105 images out of 216 give 108*100/216 = 50%.
                final int p = ((frame + ImageLoader.getInstance().loadedCount) * 100)
                        / loadTotal;
                g.setColor(16777215);

                // wrap the loading tip at 10 characters per line
                int line = 0;
                // Cuts the tip into 10-character pieces, 25 pixels apart from y 140. A
                // 23-character tip draws lines of 10, 10 and 3 characters at y 140, 165 and 190.
                String text = loadingText;
                while (text.length() > 10)
                {
                    final String sub = text.substring(0, 10);
                    // Subtraction binds tighter than `>>`, so x is (screen width minus text width)
                    // / 2, which centres the text.
                    g.drawString(sub,
                            getScreenWidth() - stringWidth(sub) >> 1,
                            140 + line * 25, Graphics.TOP | Graphics.LEFT);
                    text = text.substring(10);
                    line++;
                }
                g.drawString(text, getScreenWidth() - stringWidth(text) >> 1,
                        140 + line * 25, Graphics.TOP | Graphics.LEFT);

                g.setColor(16763904);
                final String pText = new StringBuffer().append(p).append("%")
                        .toString();
                g
                        .drawString(pText, getScreenWidth()
                                - getFont().stringWidth(pText) >> 1, getScreenHeight()
                                - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                // Progress bar 3 pixels high whose width uses the same ratio; at 108 of 216 on a
                // 240-pixel screen it is 120 pixels wide.
                g.fillRect(0, getScreenHeight() - 8, ((frame + ImageLoader
                        .getInstance().loadedCount)
                        * getScreenWidth())
                        / loadTotal, 3);
                return;

            case 8:
                // After more than 1500 ms the logo is dropped, the next splash loaded and state 7
                // entered; the image null check below then skips drawing.
                stateTimer += tick;
                if (stateTimer > 1500)
                {
                    KartCanvas.dangleImage = null;
                    splashImage = ImageLoader.loadImage("cwa");
                    setState((byte) 7);
                }
                if (KartCanvas.dangleImage != null)
                {
                    g.setColor(16777215);
                    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    g
                            .drawImage(KartCanvas.dangleImage, getScreenWidth()
                                    - KartCanvas.dangleImage.getWidth() >> 1, 120,
                                    Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 3:
                // A failed string load shuts the game down; otherwise the logo sequence begins.
                if (!initLocale())
                {
                    hideGame();
                }
                else
                {
                    setState((byte) 8);
                }
                break;

            case 7:
                // Shows the splash for 1500 ms, then loads the prompt image and moves to state 5.
                stateTimer += tick;
                if (stateTimer > 1500)
                {
                    splashImage = null;
                    overlayImage = ImageLoader.loadImage("caution");
                    setState((byte) 5);
                }
                if (splashImage != null)
                {
                    g
                            .drawImage(splashImage, getScreenWidth()
                                    - splashImage.getWidth() >> 1, 120, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 5:
                // The timer wraps every 1000 ms, which drives the half-second blink below.
                stateTimer = (stateTimer + tick) % 1000;
                // Key code 1, or a touch in the 240x44 area at (0,246), continues to the sound
                // choice.
                if (isHeld(1) || consumePointerPress(0, 246, 240, 44))
                {
                    overlayImage = null;
                    iconImage = ImageLoader.loadImage("sound");
                    setState((byte) 6);
                }
                if (overlayImage != null)
                {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    // blink: cover the prompt for half of each second
                    if (stateTimer < 500)
                    {
                        g.fillRect(50, 240, 140, 45);
                        return;
                    }
                }
                break;

            case 6:
                // The prompt image can still be set on entry, so it is released here before the
                // sound screen draws.
                if (overlayImage != null)
                {
                    overlayImage = null;
                    System.gc();
                }
                // Key code 0x20000, or a touch in the 50x50 box at (0,270), turns music on; key
                // code 0x40000, or the box at (190,270), turns it off. The first test wins if both
                // hold.
                if (isHeld(0x20000) || consumePointerPress(0, 270, 50, 50))
                {
                    setMusicLevel(1);
                    // Chooses a random tip to show during loading; the loading screen wraps it for
                    // display.
                    this.loadingText = BaseScreen.tips[randomInt(BaseScreen.tips.length)]
                            .substring(0);
                    setState((byte) 9);
                }
                else if (isHeld(0x40000) || consumePointerPress(190, 270, 50, 50))
                {
                    setMusicLevel(0);
                    iconImage = null;
                    this.loadingText = BaseScreen.tips[randomInt(BaseScreen.tips.length)]
                            .substring(0);
                    setState((byte) 9);
                }
                if (iconImage != null)
                {
                    g.drawImage(iconImage, 0, 110, Graphics.TOP | Graphics.LEFT);
                    g.setColor(13421772);
                    g.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawString(getString(5), getScreenWidth() - 10 - getStringWidth(5), 
                            getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 10:
                // The active screen gets the graphics context before `handleKey` so it draws into
                // this frame.
                gameState.screenGraphics = g;
                gameState.handleKey(tick);
                break;

            case 14:
                // Tears down the current screen and goes back to the menu; state 12 then builds it
                // with a null packet.
                gameState.releaseGraphics();
                gameState = null;
                System.gc();
                setState((byte) 12);
                break;

            case 2:
                // Pause screen: key code 0x40000 or the box at (190,270) restarts music before
                // restoring the paused state.
                if (isHeld(0x40000) || consumePointerPress(190, 270, 50, 50))
                {
                    resumeMusic();
                    resumeGame();
                }
                g.setColor(16757760);
                g.drawString(getString(1), getScreenWidth() - getStringWidth(1) >> 1, 150,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(16704523);
                g.drawString(getString(3), getScreenWidth() - 10 - getStringWidth(3), getScreenHeight()
                        - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                // Exit question: key code 0x20000 or the box at (0,270) shuts down; key code
                // 0x40000 or the box at (190,270) returns to the previous state.
                if (isHeld(0x20000) || consumePointerPress(0, 270, 50, 50))
                {
                    hideGame();
                }
                else if (isHeld(0x40000) || consumePointerPress(190, 270, 50, 50))
                {
                    resumeGame();
                }
                g.setColor(16757760);
                g.drawString(getString(6), getScreenWidth() - getStringWidth(6) >> 1, 150, Graphics.TOP | Graphics.LEFT);
                g.setColor(16704523);
                g.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString(getString(5), getScreenWidth() - 10 - getStringWidth(5), getScreenHeight()
                        - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Each valid change restarts the per-state timer and remembers the outgoing state; codes of 15
     * or more are dropped silently.
     */
    public final void setState(final byte newState)
    {
        if (newState >= 15)
        {
            return;
        }
        stateTimer = 0;
        previousState = state;
        state = newState;
    }

    @Override
    public final void onVisibilityChanged(final boolean show)
    {
        if (show)
        {
            showGame();
        }
        else
        {
            hideGame();
        }
    }

    /**
     * Becoming visible always restarts at state 3, so strings are reloaded and the splash sequence
     * runs again.
     */
    private void showGame()
    {
        setState((byte) 3);
        super.onVisibilityChanged(true);
    }

    /**
     * Frees the screen and all loaded images, then parks the machine in state 1.
     */
    private void hideGame()
    {
        releaseState();
        ImageLoader.getInstance().clear();
        super.onVisibilityChanged(false);
        setState((byte) 1);
    }

    /**
     * Example: in state 10 entered from 12, pausing sets `pausedState` to 12, `previousState` to
     * 10 and `state` to 2; a repeat call while already paused does nothing.
     */
    public final void pauseGame()
    {
        if (state != 2)
        {
            pauseMusic();
            pausedState = previousState;
            setState((byte) 2);
        }
    }

    private void resumeGame()
    {
        // This assigns state directly instead of calling setState, so stateTimer is not reset.
        // previousState gets back the state under the paused one, for the exit question's "no".
        state = previousState;
        previousState = pausedState;
        onResume();
    }

    /**
     * Flips the level between 0 and 1. When it becomes 1, the menu tune or the race tune for the
     * current track restarts.
     */
    public final void toggleMusic()
    {
        musicLevel[0] = (byte) ((musicLevel[0] + 1) % 2);
        if (musicLevel[0] == 0)
        {
            stopMusic();
        }
        else if (gameState instanceof MenuScreen)
        {
            playMusic("0");
        }
        else
        {
            playMusic(new StringBuffer().append("").append(
                    gameState.track / 3).toString());
        }
    }

    private void setMusicLevel(final int level)
    {
        musicLevel[0] = (byte) level;
    }

    /**
     * Any existing player is stopped first, so at most one tune plays. With music off the name is
     * still stored and nothing plays.
     */
    public final void playMusic(final String name)
    {
        currentTrack = name;
        if (player != null)
        {
            stopMusic();
        }
        if (musicLevel[0] == 0)
        {
            return;
        }
        try
        {
            // Builds the resource path from `resourcePaths[4]`, then the name and ".mid".
            final InputStream is = KartCanvas.getInstance().getClass()
                    .getResourceAsStream(
                            new StringBuffer().append(resourcePaths[4]).append(
                                    name).append(".mid").toString());
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            volumeControl = (VolumeControl) player
                    .getControl("VolumeControl");
            // Level 1 gives volume 70; loop count -1 makes the tune repeat until it is stopped.
            volumeControl.setLevel(musicLevel[0] * 70);
            player.prefetch();
            player.setLoopCount(-1);
            is.close();
            player.start();
        }
        catch (MediaException e)
        {
            logError(e, "startMusic");
        }
        catch (Exception e)
        {
            logError(e, new StringBuffer().append(resourcePaths[4])
                    .append(name).append(".mid").toString());
        }
    }

    /**
     * Stops and closes the player unless it is already closed, then clears both references so
     * `playMusic` builds a fresh one.
     */
    private void stopMusic()
    {
        try
        {
            if (player == null)
            {
                return;
            }
            if (player.getState() != Player.CLOSED)
            {
                player.stop();
                player.close();
            }
            player = null;
            volumeControl = null;
        }
        catch (MediaException e)
        {
            logError(e, "stopMusic");
        }
    }

    /**
     * Records the level and closes the player only when music is on; the reference stays non-null
     * so `resumeMusic` does not return early.
     */
    private void pauseMusic()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            savedMusicLevel = musicLevel[0];
            if (musicLevel[0] == 1 && player.getState() != Player.CLOSED)
            {
                player.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores the saved level and, when music is on, plays `currentTrack` again through
     * `playMusic`, which replaces the closed player.
     */
    private void resumeMusic()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            musicLevel[0] = savedMusicLevel;
            if (musicLevel[0] != 1)
            {
                return;
            }
            if (currentTrack == null)
            {
                player.start();
            }
            else
            {
                playMusic(currentTrack);
            }
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A slot whose byte [1] is 0 is unassigned: `playerData` uses `nextSlot` + 1 and the slot
     * records `nextSlot`; `nextSlot` itself is not changed here. Either way the date is stamped
     * and the config saved.
     */
    public final void updateSlot(final int index)
    {
        if (slots[index][1] == 0)
        {
            playerData.useSlot(nextSlot + 1);
            slots[index][0] = 1;
            slots[index][1] = nextSlot;
        }
        else
        {
            playerData.useSlot(slots[index][1]);
            slots[index][0] = 1;
        }
        slots[index][2] = playerData.month;
        slots[index][3] = playerData.day;
        saveConfig();
    }

    /**
     * Writes the version byte, the settings, the slots row by row and `nextSlot`, which is 1 + 8 +
     * 12 + 1 = 22 bytes with the sizes set by `loadConfig`. The layout must match the read order
     * in `loadConfig`.
     */
    public final void saveConfig()
    {
        RecordStore rms = null;
        byte[] data = null;
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(saveVersion);
            for (int i = 0; i < settings.length; ++i)
            {
                dos.writeByte(settings[i]);
            }
            for (int i = 0; i < slots.length; ++i)
            {
                for (int j = 0; j < slots[i].length; ++j)
                {
                    dos.writeByte(slots[i][j]);
                }
            }
            dos.writeByte(nextSlot);
            dos.close();
            data = baos.toByteArray();
            rms = RecordStore.openRecordStore("kart2D_config", true);
            rms.setRecord(1, data, 0, data.length);
            rms.closeRecordStore();
        }
        catch (InvalidRecordIDException rmse)
        {
            // first save: the record does not exist yet
            try
            {
                rms.addRecord(data, 0, data.length);
                rms.closeRecordStore();
            }
            catch (Exception e)
            {
                logError(e, "");
            }
        }
        catch (Exception e2)
        {
            logError(e2, "");
        }
    }

    /**
     * Reads fields in the same order `saveConfig` writes them, with sizes fixed at 8 settings and
     * 3x4 slots. With no store, defaults are set and saved, which creates it.
     */
    private void loadConfig()
    {
        DataInputStream dis = null;
        try
        {
            final RecordStore rms = RecordStore.openRecordStore(
                    "kart2D_config", false);
            dis = openRecordStream(rms, 1);
            saveVersion = dis.readByte();
            settings = new byte[8];
            for (int i = 0; i < settings.length; ++i)
            {
                settings[i] = dis.readByte();
            }
            slots = new byte[3][4];
            for (int j = 0; j < slots.length; ++j)
            {
                for (int k = 0; k < slots[j].length; ++k)
                {
                    slots[j][k] = dis.readByte();
                }
            }
            nextSlot = dis.readByte();
            dis.close();
            rms.closeRecordStore();
        }
        catch (RecordStoreNotFoundException e)
        {
            saveVersion = 0;
            settings = new byte[8];
            slots = new byte[3][4];
            nextSlot = 0;
            saveConfig();
        }
        catch (Exception e2)
        {
            logError(e2, "");
        }
    }

    /**
     * Wraps the record's bytes in a stream. It returns null for a null store or when reading
     * fails, after logging the error.
     */
    public static DataInputStream openRecordStream(
            final RecordStore recordStore, final int recordID)
    {
        if (recordStore == null)
        {
            return null;
        }
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(recordStore
                    .getRecord(recordID)));
        }
        catch (RecordStoreNotOpenException e)
        {
            logError(e, "");
        }
        catch (InvalidRecordIDException e)
        {
            // A missing record id is logged with this fixed message and no exception object.
            logError(null, "\u8fd9\u4e2a\u5b58\u6863\u4f4d\u662f\u7a7a\u7684\uff01");
        }
        catch (RecordStoreException e)
        {
            logError(e, "");
        }
        return dis;
    }

    /**
     * Creating the loader instance comes first; if the "chs" strings fail to load, the caller
     * shuts the game down.
     */
    private boolean initLocale()
    {
        ResourceLoader.getInstance();
        if (!loadStrings("chs"))
        {
            return false;
        }
        loadTotal = 216;
        return true;
    }

    /**
     * Loads the track, stone and dress tables in turn, bumping `frame` after each for the progress
     * bar even when a load fails, which leaves that field unchanged. It then loads the "ui" image
     * group by the names in the first string row, and loads the config last.
     */
    private boolean loadResources()
    {
        final ResourceLoader loader = ResourceLoader.getInstance();
        if (loader.load(
                new StringBuffer().append(resourcePaths[3]).append("tracks")
                        .toString(), "2d"))
        {
            tracks = loader.data;
            loader.release();
        }
        ++frame;
        if (loader.load(
                new StringBuffer().append(resourcePaths[3]).append("stone").toString(),
                "2d"))
        {
            stones = loader.data;
            loader.release();
        }
        ++frame;
        if (loader.load(
                new StringBuffer().append(resourcePaths[3]).append("dress").toString(),
                "2d"))
        {
            dresses = loader.data;
            loader.release();
        }
        ++frame;
        ImageLoader.getInstance().prepareGroup("ui", 185);
        if (loader.load(new StringBuffer().append(resourcePaths[3]).append("ui")
                .toString(), "cwa"))
        {
            final String[][] items = loader.getStrings();
            loader.release();
            ImageLoader.getInstance().loadGroup("ui", items[0]);
        }
        loadConfig();
        return true;
    }

    private void drawState(final Graphics g)
    {
        // After loading, `frame` is reused as a counter that cycles 0..7 on each drawn frame.
        frame = (byte) ((frame + 1) % 8);
        if (gameState != null)
        {
            gameState.drawMessage(g);
        }
    }
}
