/*
 * Runs one race from setup to payout. processPacket reads the packet's mode, subState and track,
 * loads the stage, pickup and coin tables, builds the player, rivals, pickups and the off-screen
 * frame buffer, then enters the tutorial state. handleKey is the per-frame entry: it dispatches on
 * defaultState to the update method for the current sub state, then refreshes the HUD and toast
 * timers, the dialog and the transition. The usual path is tutorial, countdown, racing, then
 * finished or timeout, and after a finish ranking, recount and prize. Pause, help and purchase
 * branch off racing. Cars, pickups, rankings and the spawn cursors live in static fields that
 * processPacket fills and releaseGraphics clears, so a race must be set up before the first frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends BaseScreen{
	// sub states
	private static final byte STATE_TUTORIAL        = 0;
	private static final byte STATE_RACING          = 1;
	private static final byte STATE_FINISHED        = 2;
	private static final byte STATE_COUNTDOWN       = 3;
	private static final byte STATE_TIMEOUT         = 4;
	/**
	 * Order matters: handleKey refreshes the HUD and toasts only while defaultState <
	 * STATE_RANKING, so tutorial, racing, finished, countdown and timeout (0 to 4) get HUD updates
	 * and the later screens do not.
	 */
	private static final byte STATE_RANKING         = 5;
	private static final byte STATE_PRIZE           = 6;
	private static final byte STATE_PAUSE           = 7;
	private static final byte STATE_HELP            = 9;
	private static final byte STATE_RECOUNT         = 10;
	private static final byte STATE_PURCHASE        = 11;
	
	/**
	 * Set to 1 for subState 1 and to 5 otherwise. The same number is the player's id in rankings,
	 * so car ids 0..rivalCount-1 are rivals and id rivalCount is the player.
	 */
	public static byte rivalCount;
    public int elapsedTime;
    public byte totalLaps;
    /**
     * Computed each racing frame as player distance divided by one lap length (pattern length ×
     * 207) and clamped to totalLaps. Reaching totalLaps ends the race.
     */
    public static byte currentLap;
    /**
     * rivalCount+1 rows of {car id, distance}. After sortRankings, row 0 is the leader, and
     * updates and draws walk the rows in that order.
     */
    public static short[][] rankings;
	private Image[] spareImages;
	public Image[] itemImages,smokeImages,carImages,boostImages;
	public Image[] snowImages;
    private Image cloudImage, markerImage;
    /**
     * Added one entry per frame to shakeOffset while shaking is set. The six values sum to zero.
     */
    private short[] shakeSteps = new short[]{-20, 20, -15,15,-5, 5};
	private static boolean shaking = false;
	/**
	 * -1 means no shake is running. updateRace increments it before use, so the first step read is
	 * index 0.
	 */
	private short shakeIndex = -1;
    /**
     * Vertical offset used when the frame buffer is copied to the screen, so the whole race view
     * jumps during a shake.
     */
    private short shakeOffset = 0;
    public static PlayerCar player = null;
    public static RivalCar[] rivals = null;
    public static Pickup[] coins = null;
    public static Pickup[] effects = null;
    /**
     * Ten rows of {x, y}. addPopup uses at most effects.length of them, and popupCount is the
     * number in use.
     */
    public int[][] popups;
    public byte popupCount;
    /**
     * While smokeTimer is positive, paintWorld renders through renderAll and overlays smoke.
     * updateRace counts it down by the frame time.
     */
    public short smokeTimer, eventFlag = 0, eventValue = 0;
	/**
	 * Per-track coin rows. Each row is read as packed triples, one per coin, that spawnCoin copies
	 * out at slot*3. Element 1 of a row is also the track offset that updateSpawning compares to
	 * trigger the row.
	 */
	public static short[][][] coinLayouts;
	/**
	 * activeCoins holds the rows of the current track whose first value is 1. coinCollected has
	 * one flag per coin of each row, and a 1 there stops spawnCoin from placing that coin.
	 */
	public static short[][] activeCoins = null, coinCollected;
    public short[][] pickupData; 
    private Image frameBuffer = null;
    private Graphics bufferGraphics = null;
    /**
     * spawnIndex is the first layout row updateSpawning still scans. spawnCount counts coins
     * placed from the row being scanned and returns to 0 after each row.
     */
    public static int spawnIndex = 0, spawnCount = 0;
    /**
     * timerValue is the toast timer in ms shared by the ta0 and st27 toasts. cycleIndex steps 0..3
     * to animate item slot 2.
     */
    private short timerValue, cycleIndex;
	/**
	 * finishing goes true the first time sortRankings sees a rival reach full race distance.
	 * finishCountdown then gives the player 10000 ms before the race times out.
	 */
	private boolean finishing = false;
	private int finishCountdown = 0;
    /**
     * Progress of the mode 5 item hints: 0 before the first slot hint, 1 after it, 2 after the
     * second, so each hint shows once.
     */
    private byte messageStep;
    /**
     * The player's mode, saved before a dialog freezes the car with goToState(0), and put back
     * when the dialog closes.
     */
    public byte savedState = 0; 
    /**
     * Index 0..7 into snowPositions. paintWorld advances it once per drawn frame while the snow
     * effect is active.
     */
    private byte snowFrame;
	/**
	 * Two tracks of eight {x, y} screen positions, one per snow image. Both are indexed by the
	 * same snowFrame, so the two flakes move together.
	 */
	private short[][][] snowPositions = new short[][][]{
		{ { -30, -8 }, { 10, 35 }, { 4, 59 }, { 8, 82 }, { 97, 103 }, { 126, 149 }, { 139, 195 }, { 240, 0 } },
		{ { 110, -4 }, { 67, 41 }, { 81, 65 }, { 75, 100 }, { -16, 108 }, { -22, 130 }, { 4, 156 }, { 240, 0 } }
    };

    /**
     * Runs after a race. The player's syncWithOpponent and drawLayers run, and each rival's
     * drawLayers runs, before their references are dropped. The static collections are nulled, and
     * the images, the scene and the base screen are released last.
     */
    public final void releaseGraphics() {
        player.syncWithOpponent();
        player.drawLayers();
        snowFrame = 0;
        // Resetting the spawn cursors makes the next race scan coin rows from row 0 again.
        spawnCount = 0;
        spawnIndex = 0;
        player = null;
        for (int idx = 0; idx < rivals.length; idx ++) {
            if (rivals[idx] != null) {
                rivals[idx].drawLayers();
                rivals[idx] = null;
            }
            if (effects[idx] != null) {
                effects[idx] = null;
            }
        }
        for (int idx = 0; idx < coins.length; idx ++) {
            if (coins[idx] != null) {
                coins[idx] = null;
            }
        }
        for (int idx = 0; idx < popups.length; idx ++) {
            if (popups[idx] != null) {
                popups[idx] = null;
            }
        }
        popups = null;
        rivals = null;
        effects = null;
        coins = null;
        coinLayouts = null;
        coinCollected = null;
        frameBuffer = null;
        bufferGraphics = null;
        releaseImages();
        ForestScene.getInstance().release();
        super.releaseGraphics();
    }

	/**
	 * Builds a zeroed collected-flag table with one row per layout row and one flag per coin
	 * triple. For example, a row of 9 shorts gives 3 flags, and a row of 10 also gives 3 because
	 * the remainder is dropped.
	 */
	private static short[][] buildEmptyCoinMap(short[][] src) {
        short[][] map = new short[src.length][];
        for (int row = 0; row < src.length; row ++) {
            map[row] = new short[src[row].length / 3];
            for (int col = 0; col < src[row].length / 3; col ++) {
                map[row][col] = 0;
            }
        }
        return map;
    }

	/**
	 * Keeps, in order, the rows of one track whose first value is 1, and copies them into a fresh
	 * array. If no row matches, the result is a zero-length array.
	 */
	private static void filterActiveCoins(int level) {
		Vector vector;
		vector = new Vector();
		for (int row = 0; row < coinLayouts[level].length; row ++) {
			if (coinLayouts[level][row][0] == 1) {
				vector.addElement(coinLayouts[level][row]);
			}
		}
		activeCoins = new short[vector.size()][];
		vector.copyInto(activeCoins);
	}

	/**
	 * The packet needs at least 3 bytes: mode, subState and track. Each load is bracketed by
	 * release, and startTimer and stopTimer bracket the whole setup. The method returns true in
	 * every case, even when a table fails to load.
	 */
	public final boolean processPacket(byte[] packet) {
		ResourceLoader loader;
		startTimer();
		mode = packet[0];
		subState = packet[1];
		track = packet[2];
		loader = ResourceLoader.getInstance();
		// The stage table row for the track supplies the rival setup flag from column 3, 4 or 5.
		// showPrize reads its base prize from column 0 and its prize tier from column 2. If the
		// load fails, flag and totalLaps keep their previous values.
		if( loader.load(resourcePaths[3] + "stage", "2d") ){
			// Mode 5 uses a fixed flag of 1 and two laps. The item bonus is seeded with 10 only
			// when saveVersion is 0.
			if (mode == 5) {
				flag = 1;
				totalLaps = 2;
				if (KartCanvas.getInstance().saveVersion == 0) {
					KartCanvas.getInstance().playerData.bonus = 10;
				}
			} else {
				if (mode == 1) {
					if (KartCanvas.getInstance().playerData.raceCount > 0) {
						flag = (byte)loader.data[track][4];
					} else {
						flag = (byte)loader.data[track][3];
					}
				} else {
					flag = (byte)loader.data[track][5];
				}
				// Every third stage (track 2, 5, ...) has 2 laps and the rest have 3.
				totalLaps = (byte)((track +1)%3 == 0 ? 2: 3);
			}
			loader.release();
		}
		// subState 1 is the head-to-head race with one rival and the pkitem table. Any other
		// subState races five rivals and uses the gain table.
		if (subState == 1) { // 对战
			rivalCount = 1;
			if (loader.load(resourcePaths[3] + "pkitem", "2d") ){
				pickupData = loader.data;
				loader.release();
			}
		} else {
			rivalCount = 5;
			if (loader.load(resourcePaths[3] + "gain", "2d") ){
				pickupData = loader.data;
				loader.release();
			}
		}
		// The level must be loaded before the cars are set up, because ForestScene.trackLayer
		// supplies the pattern length that lap counting and finish detection use.
		ForestScene.getInstance().loadLevel(track);
		if( loader.load(resourcePaths[3] + "gold", "3d") ){
			coinLayouts = loader.data3d;
			loader.release();
		}
		// Both calls index coinLayouts[track], so the gold table has to be loaded just above.
		filterActiveCoins(track);
        coinCollected = buildEmptyCoinMap(coinLayouts[track]);
		// This fresh car is replaced at once by the player data's car, so the player state comes
		// from the shared player data.
		player = new PlayerCar();
        player = KartCanvas.getInstance().playerData.car;
        player.lapTotal = KartCanvas.getInstance().playerData.lapCount;
        player.init();
        // Pre-owned pickups marked 1 in pickupSlots are moved into the player's item slots, which
        // updateHud then shows.
        if (player.pickupSlots != null) {
        	byte count = 0;
        	 for (int idx = 0; idx < player.pickupSlots.length; idx ++) {
                 if (player.pickupSlots[idx][0] == 1) {
                     // Each found slot fills the next slotData row. slotIndex ends as the index of
                     // the last slot found.
                     player.slotData[count][0] = (short)player.pickupSlots[idx][1];
                     player.slotData[count][1] = 1;
                     player.slotIndex = count;
                     count++;
                 }
             }
        }
       
        int poolSize, rndSlot;
        // Pool of five layout ids. Each rival takes a random one, and the pool is shifted left to
        // drop it, so no two rivals share a layout. For example, from {3,4,7,8,10} with rndSlot 1
        // the rival gets 4 and the pool becomes {3,7,8,10}. With five rivals the pool ends empty.
        int[] oppLayouts = new int[]{3, 4, 7, 8, 10};
        poolSize = 5;
        rivals = new RivalCar[rivalCount];
        for (int idx = 0; idx < rivalCount; idx++) {
			rivals[idx] = new RivalCar();
			rndSlot = randomInt(poolSize);
			rivals[idx].opponent = player;
			// Even-index rivals start at x 90 and odd ones at x 150. z is 220 - (rivalCount - idx)
			// * 26, so with five rivals idx 0 starts at z 90 and idx 4 at z 194. In mode 5 the
			// shared flag field alternates 1 and 2, and keeps the last value written.
			if (idx % 2 == 0) {
				if (mode == 5) {
					flag = 1;
				}
				rivals[idx].setup(oppLayouts[rndSlot], new Point3(90,0, 220 - (rivalCount - idx) * 26), flag);
			} else {
				if (mode == 5) {
					flag = 2;
				}
				rivals[idx].setup(oppLayouts[rndSlot], new Point3(150,0, 220 - (rivalCount - idx) * 26), flag);
			}
			// Closes the gap left by the chosen id. Entries past the new poolSize are never read
			// again.
			for (int shift = rndSlot; shift < poolSize - 1; shift++) {
				oppLayouts[shift] = oppLayouts[shift + 1];
			}
			poolSize--;
		}
		// Six coin pickups are created now and reused by updateSpawning. The five effect slots
		// stay null until addPopup fills them.
		Pickup.resetAll();
		coins = new Pickup[6];
		effects = new Pickup[5];
		for (int idx = 0; idx < coins.length; idx++) {
			coins[idx] = new Pickup();
		}
		// sortRankings below rewrites every row from the rivals in index order plus the player, so
		// after setup the table is already sorted by distance.
		rankings = new short[rivalCount + 1][2];
		for (short idx = 0; idx < rivalCount; idx++) {
			rankings[idx][0] = idx;
			rankings[idx][1] = rivals[rivalCount - 1 - idx].distance;
		}
		rankings[rivalCount][0] = rivalCount;
		rankings[rivalCount][1] = player.distance;
		popups = new int[10][2];
		sortRankings();
		itemImages = ImageLoader.loadImages("g" + 'e', 3);
		ImageLoader.loadImage("t" + track);
		ImageLoader.loadImage("minicar");
		boostImages = ImageLoader.loadImages("n"+'2'+'o', 3);
		cloudImage = ImageLoader.loadImage("d");
		carImages = ImageLoader.loadImages("sd" + 'x', 2);
		smokeImages = ImageLoader.loadImages("l", 2);
		markerImage = ImageLoader.loadImage("f");
		snowImages = ImageLoader.loadImages("snow", 2);
		// paintWorld draws into this screen-sized buffer. handleKey and renderFrame then copy it
		// to the screen shifted down by shakeOffset.
		frameBuffer = Image.createImage(getScreenWidth(), getScreenHeight());
		bufferGraphics = frameBuffer.getGraphics();
		// The HUD reset reads player, rivals and rankings, so it must come after they are built.
		updateHud(true);
		setLayerVisible("match", true);
		// Counts races started, [0] for the normal race and [2] for head-to-head. showPrize counts
		// wins in [1] and [3].
		if (subState == 0) {
			KartCanvas.getInstance().playerData.counters[0] += 1;
		} else if (subState == 1) {
			KartCanvas.getInstance().playerData.counters[2] += 1;
		}
		// Every race enters through the tutorial state. updateTutorial moves on to the countdown
		// at once unless mode 5 has a page for this track.
		goToState(STATE_TUTORIAL);
		stopTimer();
		return true;
	}

	/**
	 * Nulls every entry and then the array itself for each image set, including the cloud and
	 * marker images.
	 */
	private void releaseImages() {
        cloudImage = markerImage = null;
        if (spareImages != null) {
            for (int idx = 0; idx < spareImages.length; idx++) {
                spareImages[idx] = null;
            }
            spareImages = null;
        }
        if (itemImages != null) {
            for (int idx = 0; idx < itemImages.length; idx++) {
                itemImages[idx] = null;
            }
            itemImages = null;
        }
		if (smokeImages != null) {
			for (int idx = 0; idx < smokeImages.length; idx++) {
				smokeImages[idx] = null;
			}
			smokeImages = null;
		}
		if (carImages != null) {
			for (int idx = 0; idx < carImages.length; idx++) {
				carImages[idx] = null;
			}
			carImages = null;
		}
		if (boostImages != null) {
			for (int idx = 0; idx < boostImages.length; idx++) {
				boostImages[idx] = null;
			}
			boostImages = null;
		}
    	if (snowImages != null) {
			for (int idx = 0; idx < snowImages.length; idx++) {
				snowImages[idx] = null;
			}
			snowImages = null;
		}
	}

	/**
	 * Places one coin, unless coinCollected marks it as taken. The three shorts at slot*3 of the
	 * layout row become the coin data, with kind first. The (row, slot) pair goes to the pickup as
	 * its position key.
	 */
	private void spawnCoin(int slot, int row, int index) {
		if (coinCollected[row][slot] == 1) {
            return;
        }
		short[] coin = new short[3];
        short[] coinPos = new short[2];
        // The copy reads exactly coin.length (3) shorts starting at slot*3, so the row must be at
        // least slot*3+3 long.
        System.arraycopy(coinLayouts[track][row], slot * 3, coin, 0, coin.length);
        // In mode 5, on track 0 with trackType 0, kind-1 coins are suppressed.
        if (KartCanvas.getInstance().gameState.mode ==5 && coin[0] == 1 && KartCanvas.getInstance().gameState.track == 0 
							&& KartCanvas.getInstance().playerData.trackType == 0) {
        	return;
		}
        // Row first, then slot, matching the coinCollected[row][slot] lookup above.
        coinPos[0] = (short)row;
        coinPos[1] = (short)slot;
		coins[index].setup(coin, coinPos);
	}

	/**
	 * Kind-1 coins whose elapsed flag is 1 count their lifetime down by the frame time. At zero or
	 * below they reactivate with a fresh 3000 ms. For example, with 50 ms frames a full lifetime
	 * lasts 60 frames.
	 */
	private static void updateRespawns(int elapsed) {
		for (int idx = 0; idx < coins.length; idx++) {
			if (coins[idx].kind == 1 && coins[idx].elapsed == 1) {
				coins[idx].lifetime -= elapsed;
				if (coins[idx].lifetime <= 0) {
					coins[idx].elapsed = 0;
					coins[idx].lifetime = 3000;
					coins[idx].setActive(true);
				}
			}
		}
	}

	/**
	 * Each frame scans rows from spawnIndex on. Once the track offset reaches a row's trigger
	 * value, its coins fill inactive pickups, at most one per pickup index. Coins of a triggered
	 * row that find no free pickup in that pass are not tried again, because spawnIndex has moved
	 * past the row.
	 */
	private void updateSpawning(int elapsed) {
		for (int row = spawnIndex; row < coinLayouts[track].length; row++) {
			for (int idx = 0; idx < 6; idx++) {
				// The spawnCount bound stops after the row's last triple. For example, a 9-short
				// row places at most 3 coins.
				if (ForestScene.trackLayer.getOffset() >= coinLayouts[track][row][1] && spawnCount < coinLayouts[track][row].length / 3 ) {
					if (!coins[idx].active) {
						spawnCoin(spawnCount, row, idx);
						spawnCount++;
					}
					// Set whenever the trigger is met, even if the pickup at idx was busy, so the
					// row is not scanned again on later frames.
					spawnIndex = row + 1;
				}
			}
			// Resets the per-row coin counter so the next row's coins start at slot 0.
			spawnCount = 0;
		}
		updateRespawns(elapsed);
		// When the lap transition reports finished, the cursor goes back to row 0 so the layout
		// spawns again on the new lap. The flag is cleared so this happens once per transition.
		if (LapTransition.isFinished()) {
			spawnIndex = 0;
			LapTransition.setFinished(false);
		}
	}

	/**
	 * With reset true, the HUD is laid out once for a new race. Every call then refreshes the rank
	 * column, race time, lap label, item slots, boost gauge, finish countdown and start and end
	 * banners. Nothing happens if the match layer is missing.
	 */
	private void updateHud(boolean reset) {
		UiNode widget;
        UiNode root;
        if ((root = getLayer("match")) != null) {
            if (reset) {
            	// The label is "120" followed by the field size, for example "1206" with five
            	// rivals and "1202" head to head.
            	String lapText = new StringBuffer().append("120").append(rivalCount + 1).toString();
                root.getChild("st9").setLabel(147, lapText, 14, 14);
                widget = root.getChild("st11");
                widget.visible = false;
                // The rank rows st3..st8 each place their st1 child at 14 × (idx-2), giving x 14,
                // 28, …, 84.
                for (int idx = 3; idx < 9; idx++) { //排行栏
                    root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st1").setPosition(14 * (idx - 2), 0);
                }
                // In head-to-head only st3 and st4 stay visible, one row per car.
                for (int idx = 5; idx < 9; idx++) {
                	widget = root.getChild(new StringBuffer().append("st").append(idx).toString());
                	widget.visible = (subState != 1);
                }
                for (int idx = 0; idx < 3; idx++) {  //道具栏
                    ((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).color = 16777215;
                    ((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).outlineColor = 255;
                }
                ((ProgressBar)root.getChild("gu0")).direction = 2;
                ((ProgressBar)root.getChild("gu0")).maxProgress = player.getMaxProgress();
                // st17 is the full-gauge indicator, and this sets its frame delay. The visibility
                // logic below switches between st17 and st16.
                root.getChild("st17").frameDelay = 60;
                root.getChild("st18").setPosition(98, 0);
                root.getChild("st19").setPosition(70, 0);
                root.getChild("st20").setPosition(126, 0);
                widget = root.getChild("st23");
                widget.visible = false;
                widget = root.getChild("st24");
                widget.visible = false;
                widget = root.getChild("st25");
                widget.visible = false;
                root.getChild("ta0").color = 3394815;
                root.getChild("ta0").setText("");
                widget = root.getChild("ta0");
                widget.visible = false;
                widget = root.getChild("st26");
                widget.visible = false;
                root.getChild("st27").color = 16777215;
                widget = root.getChild("st27");
                widget.visible = false;
                widget = root.getChild("st28");
                widget.visible = false;
                timerValue = 0;
            }
            // Row st(3+place) shows the car ranked at that place. The player's row uses frame 104
            // and its kart icon 135+currentKart, and rivals use frame 103 and 135+type. The place
            // is also written back into each car's rank. For example, with five rivals this covers
            // st3..st8.
            for (int idx = 3; idx < 4 + rivalCount; idx ++) {
                if (rankings[idx - 3][0] == rivalCount) {
                    root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st0").setFrame(0, 104);
                	root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st2").setFrame(0, 135 + KartCanvas.getInstance().playerData.currentKart);
                    player.rank = (byte)(idx - 3);
                } else {
                	root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st0").setFrame(0, 103);
                	root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st2").setFrame(0, 135 + rivals[rankings[idx - 3][0]].type);
                    rivals[rankings[idx - 3][0]].rank = (byte)(idx - 3);
                }
            }
            showTime(root.getChild("st1").getChild(0), elapsedTime);
            // The label is updated only while laps remain. For example, lap index 0 of 3 gives "0"
            // + "1" + "120" + "3" = "011203".
            if (currentLap < totalLaps) {
                root.getChild("st2").setLabel(147, new StringBuffer().append("0").append(currentLap + 1).append("120").append(totalLaps).toString(), 14, 14);
            }
            // Moves st10 to x (rank+1) × 30, for example 30 for the leader and 90 for third place.
            root.getChild("st10").setPosition((player.rank + 1) * 30, 0);
            // A positive bonus fills slot 2 with kind 9 and uses the bonus as its count.
            if(KartCanvas.getInstance().playerData.bonus >0 ){
                player.slotData[2][0] = 9;
                player.slotData[2][1] = KartCanvas.getInstance().playerData.bonus ;
            }
            // A slot whose kind is negative is empty. Filled slots 0 and 1 show image 148+kind.
            // Filled slot 2 cycles images 168..171 one step per call. A count above 1 is passed to
            // setFrameMode, and otherwise 0.
            for (int idx = 0; idx < 3; idx++) {
                if (player.slotData[idx][0] >= 0) {
                	if (idx == 2) {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setImageId(168 + cycleIndex);
                        // Advances the slot-2 animation and wraps after 3 back to 0.
                        cycleIndex++;
                        if (cycleIndex > 3) {
                        	cycleIndex = 0;
                        }
                	} else {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setImageId(148 + player.slotData[idx][0]);
                	}
                	if (player.slotData[idx][1] > 1) {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setFrameMode(player.slotData[idx][1]);
                	} else {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setFrameMode(0);
                	}
                } else {
                	if (idx == 2) {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setImageId(167);
                	} else {
                		((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setImageId(-1);
                	}
                	((ListItem)root.getChild(new StringBuffer().append("sl").append(idx).toString())).setFrameMode(0);
                }
            }
            root.getChild("st15").setLabel(99, new StringBuffer().append("").append(player.getProgress()).toString(), 12, 20);
            ((ProgressBar)root.getChild("gu0")).setProgress(player.getProgress());
            // The gauge marker st16 climbs as progress fills, and st17 replaces it once progress
            // reaches the maximum.
            if (player.getProgress() < player.getMaxProgress()) {
                root.getChild("st17").visible = false;
                root.getChild("st16").visible = true;
                // y = screen height - 50 - 75 × progress / max. For example, height 320 with
                // progress 50 of 100 gives 320 - 50 - 37 = 233.
                root.getChild("st16").setY(getScreenHeight() - 50 - 75 * player.getProgress() / player.getMaxProgress());
            } else {
                root.getChild("st17").visible = true;
                root.getChild("st16").visible = false;
            }
            // The finish countdown shows only while finishing has time left. Otherwise st22 is
            // hidden during racing, and left alone in other states so the race-start countdown can
            // use it.
            if (finishing && finishCountdown > 0) {
                // Rounds up to whole seconds: 9001 ms shows 10, 1000 ms shows 1, and 1 ms shows 1.
                int seconds = (finishCountdown + 999) / 1000;
                root.getChild("st22").setLabel(105, new StringBuffer().append("").append(seconds).toString(), 30, 32);
                widget = root.getChild("st22");
                widget.visible = true;
            } else if (defaultState == STATE_RACING) {
        		root.getChild("st22").visible = false;
            }
            // Finished and timeout show their own st21 banner and return, so the start-banner
            // logic below cannot hide it.
            if (defaultState == STATE_FINISHED) {
        		root.getChild("st22").visible = false;
        	    root.getChild("st21").visible = true;
        	    root.getChild("st21").setLabel(161, "34", 51, 48);
        	    return;
        	}
            if (defaultState == STATE_TIMEOUT) {
        		root.getChild("st22").visible = false;
        	    root.getChild("st21").visible = true;
        	    root.getChild("st21").setLabel(161, "234", 51, 48);
        	    return;
        	}
            // During the first second of racing time, st21 keeps showing the label updateCountdown
            // set on it.
            if (elapsedTime > 0 && elapsedTime < 1000) {
 				root.getChild("st21").visible = true;
 				return;
        	}
        	root.getChild("st21").visible = false;
        }
	}

	/**
	 * Draws one frame of the race world in layers: track (with renderAll while smoke is active),
	 * coins, effects, cars in ranking order, then overlays. A player in mode 12 gets no overlays.
	 */
	private void paintWorld(Graphics g, int elapsed) {
		if (smokeTimer > 0) {
            ForestScene.getInstance().renderAll(g, elapsed);
            paintSmoke(g);
        } else {
            ForestScene.getInstance().render(g, elapsed);
        }
		// Coins are drawn unconditionally. Each pickup is expected to handle its own inactive
		// state.
		for (int idx = 0; idx < coins.length; idx++) {
			coins[idx].draw(g);
		}
		for (int idx = 0; idx < effects.length; idx++) {
			if (effects[idx] != null) {
				effects[idx].draw(g);
			}
		}
		// The leader is drawn first, so trailing cars are painted over it. The player's part 11 is
		// drawn just before the player.
		for (int idx = 0; idx < rankings.length; idx ++) {
			if (rankings[idx][0] == rivalCount) {
				player.parts[11].draw(g);
				player.draw(g);
			} else {
				rivals[rankings[idx][0]].draw(g);
			}
		}
		// Mode 12 is the state sortRankings and goToState put cars in at the finish. In that state
		// smoke, clouds, flags, marker, items and screen effects are skipped.
		if (player.mode == 12) {
			return;
		}
		if (smokeTimer > 0) {
            paintSmoke(g);
        }
		if (player.cloudX > 0) {
			paintClouds(player.cloudX, g);
		}
		ForestScene.getInstance().renderFlags(g);
		if (player.getCount(1) > 0) {
            // The marker jitters each frame, x by randomSigned(10) and y by randomInt(20). It is
            // centred horizontally on the car and raised 1.5 marker heights, in screen space after
            // removing the scroll and base offsets.
            int dx = randomSigned(10), dy = randomInt(20);
            int x = player.position.x + dx, y = player.position.z + dy;
			g.drawImage(markerImage, x - ForestScene.scrollOffset - markerImage.getWidth() / 2, y - markerImage.getHeight() * 3 / 2 - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
		}
		// Each drawItems entry is a short triple {image index into itemImages, x, y}.
		for (int idx = 0; idx < player.drawItems.size(); idx++) {
            short[] item = (short[])player.drawItems.elementAt(idx);
            g.drawImage(itemImages[item[0]], item[1], item[2], Graphics.TOP | Graphics.LEFT);
        }
        // In mode 1 with a full gauge, animStep cycles 0..19 and the overlay flashes on every
        // fourth value.
        if (player.mode == 1) {
            if (player.getProgress() == player.getMaxProgress()) {
                // Four 120×160 copies of the image go to (0,0), (120,0), (120,160) and (0,160)
                // with transform arguments 0, 2, 3 and 1, tiling a 240×320 area.
                if(animStep%4 == 0){
                    drawImageRegion(g, carImages[1], 0, 0, 120, 160, 0, 0, 0);
                    drawImageRegion(g, carImages[1], 0, 0, 120, 160, 2, 120, 0);
                    drawImageRegion(g, carImages[1], 0, 0, 120, 160, 3, 120, 160);
                    drawImageRegion(g, carImages[1], 0, 0, 120, 160, 1, 0, 160);
                }
                animStep++;
                if (animStep >= 20) {
                    animStep = 0;
                }
            }
        }
		if (player.mode == 7) { //加速
			// During boost, animStep cycles 0..5. The car overlay alternates between two images
			// and the boost flame cycles three frames under the car's position.
			drawImageRegion(g, carImages[animStep % 2], 0, 0, 120, 160, 0, 0, 0);
			drawImageRegion(g, carImages[animStep % 2], 0, 0, 120, 160, 2, 120, 0);
			drawImageRegion(g, carImages[animStep % 2], 0, 0, 120, 160, 3, 120, 160);
			drawImageRegion(g, carImages[animStep % 2], 0, 0, 120, 160, 1, 0, 160);
			g.drawImage(boostImages[animStep % 3], player.position.x - boostImages[animStep % 3].getWidth() / 2 - ForestScene.scrollOffset, player.position.z - boostImages[animStep % 3].getHeight() - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
			animStep++;
			if (animStep >= 6) {
				animStep = 0;
			}
		}
		// Only the 0 < cooldown < 2000 part of this test matters. updateRace raises cooldown by
		// the frame time, so the snow shows for about two seconds after it turns positive.
		if (Character.cooldown >= -1000 && Character.cooldown < 2000 && Character.cooldown > 0) {
			g.drawImage(snowImages[0], snowPositions[0][snowFrame][0], snowPositions[0][snowFrame][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(snowImages[1], snowPositions[1][snowFrame][0], snowPositions[1][snowFrame][1], Graphics.TOP | Graphics.LEFT);
			snowFrame++;
			if (snowFrame == 8) {
				snowFrame = 0;
			}
		}
	}

	/**
	 * The two clouds cross as cloudX falls. At 4000 the first is at x -203 and the second at 240.
	 * At 2000 they are at 18 and 19, because 2000 × 443 / 4000 truncates to 221. At 0 they have
	 * swapped sides.
	 */
	private void paintClouds(int cloudX, Graphics graphics) {
		graphics.drawImage(cloudImage, -203 + (4000 - cloudX) * 443 / 4000 - ForestScene.scrollOffset, 30 - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(cloudImage, 240 + (cloudX - 4000) * 443 / 4000 - ForestScene.scrollOffset, 100 - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each smoke image is drawn on its own coin flip per frame, which gives the flicker.
	 */
	private void paintSmoke(Graphics g) {
		if (smokeTimer <= 0) {
            return;
		}
		if(randomInt(20) < 10){
			g.drawImage(smokeImages[1], 20 - ForestScene.scrollOffset, 0 - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
		}
		if(randomInt(20) < 10){
			g.drawImage(smokeImages[0], 10 - ForestScene.scrollOffset, 0 - ForestScene.baseOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shifts every later {x, y} row in popups down one place and decrements popupCount. The
	 * effects array is not shifted.
	 */
	public final void removePopup(int index) {
		for (int idx = index; idx < popups.length - 1; idx++) {
			popups[idx][0] = popups[idx + 1][0];
			popups[idx][1] = popups[idx + 1][1];
		}
		popupCount--;
	}

	/**
	 * Only 5 effects exist, so once all are in use the oldest entry is dropped and the last
	 * effect is replaced.
	 */
	public final void addPopup(int x, int y) {
		// drop the oldest entry when the list is full
		if (popupCount == effects.length) {
			removePopup(0);
		}
		effects[popupCount] = new Pickup();
		// The effect is kind 6 with a random offset from -2..2 in its third value, set up with no
		// position key.
		byte[] offsets = {-2, -1, 0, 1, 2};
		short[] effect = {6, 0, offsets[randomInt(5)]};
		effects[popupCount].setup(effect, null);
		popups[popupCount][0] = x;
		popups[popupCount][1] = y;
		popupCount++;
	}

	/**
	 * Runs the entry action for the new state and only then stores it in defaultState, so entry
	 * actions still see the previous state. States without a case, such as the countdown, only set
	 * defaultState.
	 */
	public final void goToState(byte state) {
		switch (state) {
		case STATE_TUTORIAL:
			showTutorial();
			break;
		case STATE_RACING:
			setChild(player);
			player.goToState((byte) 1);
			setLayerVisible("match", true);
			break;
		case STATE_FINISHED:
			animStep = 0;
			// Rivals still racing get a projected finish time of elapsedTime + gap × 86000 /
			// speed. For example, a distance gap of 10 at speed 43 adds 20000 ms. All active parts
			// are turned off so nothing keeps moving on the result screens.
			for (int idx = 0; idx < rivalCount; idx++) {
				if (rivals[idx].finishTime == 0) {
					// The gap is player distance minus rival distance, so a rival that is behind
					// gets a later time than the player.
					rivals[idx].finishTime = elapsedTime + (player.distance - rivals[idx].distance) * 86000 / rivals[idx].speed;
				}
				for (int part = 0; part < rivals[idx].parts.length; part++) {
					if (rivals[idx].parts[part] != null && rivals[idx].parts[part].active) {
						rivals[idx].parts[part].setActive(false);
					}
				}
			}
			player.goToState((byte) 12);
			player.setAction((byte) 0);
			for (int part = 0; part < player.parts.length; part++) {
				if (player.parts[part] != null && player.parts[part].active) {
					player.parts[part].setActive(false);
				}
			}
			break;
		// Like the finished state, except rivals are also moved to mode 12 and the player's action
		// is not reset.
		case STATE_TIMEOUT:
			animStep = 0;
			for (int idx = 0; idx < rivalCount; idx++) {
				rivals[idx].goToState((byte) 12);
				if (rivals[idx].finishTime == 0) {
					rivals[idx].finishTime = elapsedTime + (player.distance - rivals[idx].distance) * 86000 / rivals[idx].speed;
				}
				for (int part = 0; part < rivals[idx].parts.length; part++) {
					if (rivals[idx].parts[part] != null && rivals[idx].parts[part].active) {
						rivals[idx].parts[part].setActive(false);
					}
				}
			}
			player.goToState((byte) 12);
			for (int part = 0; part < player.parts.length; part++) {
				if (player.parts[part] != null && player.parts[part].active) {
					player.parts[part].setActive(false);
				}
			}
			break;
		case STATE_RANKING:
			showRanking();
			break;
		case STATE_PRIZE:
			showPrize();
			break;
		case STATE_PAUSE:
			showPause();
			break;
		case STATE_HELP:
			showAbout();
			break;
		case STATE_RECOUNT:
			showRecount();
			break;
		case STATE_PURCHASE:
			setLayerVisible("match", false);
			// Background tile grid at 120 px spacing, two extra rows and one extra column. For
			// example, 240×320 gives 4 rows × 3 columns = 12 tiles.
			tileRowCount = getScreenHeight() / 120 + 2;
			tileColCount = getScreenWidth() / 120 + 1;
			backgroundTiles = new int[tileRowCount * tileColCount][2];
			for (int idx = 0; idx < backgroundTiles.length; idx++) {
				backgroundTiles[idx][0] = idx % tileColCount * 120;
				backgroundTiles[idx][1] = idx / tileColCount * 120;
			}
			tileImages = ImageLoader.loadImages("bg1", 2);
			openPrompt(3, 2, 1, 252, 0);
			break;
		default:
			break;
		}
		// Stored after the switch on purpose, see the note on this method.
		defaultState = state;
	}

	/**
	 * Starts or stops the shake. updateRace plays one shake through shakeSteps and clears the flag
	 * itself when it ends.
	 */
	public static void setShaking(boolean shaking) {
		RaceScreen.shaking = shaking;
	}

	/**
	 * Steps the whole race for one frame: cars in ranking order, then coins, effects and the
	 * scene.
	 */
	private static void updateAll(int elapsed) {
		for (int idx = 0; idx < rivalCount + 1; idx ++) {
			if (rankings[idx][0] == rivalCount) {
				player.update(elapsed);
			} else {
				rivals[rankings[idx][0]].update(elapsed);
			}
		}
		for (int idx = 0; idx < coins.length; idx ++) {
			coins[idx].update(elapsed);
		}
		for (int idx = 0; idx < effects.length; idx++) {
			if (effects[idx] != null) {
				effects[idx].update(elapsed);
			}
		}
		ForestScene.getInstance().update(elapsed);
	}

	/**
	 * Frame used by the non-racing states. The world keeps moving under the finish, result and
	 * dialog screens, but is frozen while paused or in the tutorial. It is still drawn each time.
	 */
	private void renderFrame(int elapsed) {
		// Skipping updateAll here is what freezes the world in pause and tutorial while they keep
		// painting it.
		if (defaultState != STATE_PAUSE && defaultState != STATE_TUTORIAL) {
			updateAll(elapsed);
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		paintWorld(bufferGraphics, elapsed);
		if (frameBuffer != null) {
			screenGraphics.drawImage(frameBuffer, 0, shakeOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

    /**
     * Per-frame entry. commitState runs first, then the handler for defaultState, then the HUD and
     * toasts for states below ranking, then loader animation, dialog and transition.
     */
    public final void handleKey(int elapsed) {
        commitState();
		switch (defaultState){
		case STATE_TUTORIAL:
			updateTutorial(elapsed);
			break;

		case STATE_RACING:
			updateRace(elapsed);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			paintWorld(bufferGraphics, elapsed);
			if (frameBuffer != null) {
				screenGraphics.drawImage(frameBuffer, 0, shakeOffset, Graphics.TOP | Graphics.LEFT);
			}
			break;
		
		case STATE_FINISHED:
		case STATE_TIMEOUT:
			updateFinish(elapsed);
			break;
		
		// The countdown paints straight to the screen without clearing or using the frame buffer,
		// so no shake offset applies to it.
		case STATE_COUNTDOWN:
			updateCountdown(elapsed);
			paintWorld(screenGraphics, elapsed);
			break;

		case STATE_RANKING:
			updateRanking(elapsed);
			break;

		case STATE_PRIZE:
			updatePrize(elapsed);
			break;

		case STATE_PAUSE:
			updatePause(elapsed);
			break;

		case STATE_HELP:
			updateAbout();
			break;

		case STATE_RECOUNT:
			updateRecount(elapsed);
			break;
			
		case STATE_PURCHASE:
			drawTiles();
			updateSms();
			break;

		default:
			break;
		}
		// The HUD refresh reads the ranking and car state, so it runs only while those screens are
		// current.
		if (defaultState < STATE_RANKING) {
			updateHud(false);
			UiNode root;
			// Toast timers: ta0 stays up for 3000 ms and st27 for 1500 ms. A timerValue of 0 means
			// "start"; a negative value, set once the time is used up, means "hide and reset".
			if ((root = getLayer("match")).getChild("ta0").visible && timerValue == 0) {
				timerValue = 3000;
			} else if (root.getChild("ta0").visible && timerValue < 0) {
				root.getChild("st23").visible = false;
				root.getChild("st24").visible = false;
				root.getChild("st25").visible = false;
				root.getChild("ta0").visible = false;
				timerValue = 0;
			} else if (root.getChild("ta0").visible) {
				// Counts down by the frame time and turns into -1 instead of reaching 0. For
				// example, 3000 ms at 50 ms per frame reaches -1 on the 60th frame, and the toast
				// is hidden on the next.
				timerValue = (short) (timerValue > elapsed ? timerValue - elapsed : -1);
			} else if (root.getChild("st27").visible && timerValue == 0) {
				timerValue = 1500;
			} else if (root.getChild("st27").visible && timerValue < 0) {
				root.getChild("st26").visible = false;
				root.getChild("st27").visible = false;
				root.getChild("st28").visible = false;
				timerValue = 0;
			} else if (root.getChild("st27").visible) {
				// While the st27 toast is up, st28 jitters by up to 4 px inside 137..141 ×
				// 257..261.
				root.getChild("st28").setX(137 + randomInt(5));
				root.getChild("st28").setY(257 + randomInt(5));
				timerValue = (short) (timerValue > elapsed ? timerValue - elapsed : -1);
			}
		}
		// Runs in every state after the state handler, so dialogs and transitions still animate on
		// the result screens.
		ImageLoader.getInstance().update(elapsed);
		if (getLayer("mb").visible) {
			updateDialog(elapsed);
		}
		renderTransition(elapsed);
	}
    
	/**
	 * animStep -1 tells updateTutorial the page has not started. Icons and texts are set only for
	 * the three track and trackType pairs that have pages. The continue prompt text reads "tap
	 * here to continue".
	 */
	private void showTutorial() {
		animStep = -1;
		UiNode root = getLayer("tuto");
        root.getChild("st0").getChild(0).getChild("st0").setAnchor(7);
        root.getChild("st0").getChild(0).getChild("st1").setAnchor(7);
        root.getChild("st0").getChild(0).getChild("st4").setAnchor(7);
        root.getChild("st0").getChild(0).getChild("st6").setLabel(4, "1516", 17, 14);
        root.getChild("ta3").visible = false;
        root.getChild("st4").visible = false;
        root.getChild("st4").color = 6375110;
        // st4 is hidden here and blinked later by updateTutorial.
        root.getChild("st4").setText("点击此处继续");
        for(int idx = 0; idx < 3; idx++ ){
            root.getChild(new StringBuffer().append("st").append(idx+1).toString()).visible = true;
            root.getChild(new StringBuffer().append("ta").append(idx).toString()).visible = true;
        }
        // For any other track, the pages keep whatever they held before. updateTutorial never
        // shows them in that case.
        if (track == 3 && KartCanvas.getInstance().playerData.trackType == 1) {
        	root.getChild("st1").setFrame(0, 149);
        	root.getChild("ta0").color = 6375110;
        	root.getChild("ta0").setText(getString(218));
        	root.getChild("st2").setFrame(0, 151);
        	root.getChild("ta1").color = 6375110;
        	root.getChild("ta1").setText(getString(220));
        	root.getChild("st3").setFrame(0, 153);
        	root.getChild("ta2").color = 6375110;
        	root.getChild("ta2").setText(getString(222));
        } else if (track == 1 && KartCanvas.getInstance().playerData.trackType == 0) {
        	root.getChild("st1").setFrame(0, 148);
        	root.getChild("ta0").color = 6375110;
        	root.getChild("ta0").setText(getString(217));
        	root.getChild("st2").setFrame(0, 152);
        	root.getChild("ta1").color = 6375110;
        	root.getChild("ta1").setText(getString(221));
        	root.getChild("st3").setFrame(0, 155);
        	root.getChild("ta2").color = 6375110;
        	root.getChild("ta2").setText(getString(224));
        } else if (track == 4 && KartCanvas.getInstance().playerData.trackType == 1) {
        	root.getChild("st1").setFrame(0, 156);
        	root.getChild("ta0").color = 6375110;
        	root.getChild("ta0").setText(getString(225));
        	root.getChild("st2").setFrame(0, 150);
        	root.getChild("ta1").color = 6375110;
        	root.getChild("ta1").setText(getString(219));
        	root.getChild("st3").setFrame(0, 154);
        	root.getChild("ta2").color = 6375110;
        	root.getChild("ta2").setText(getString(223));
        }
    }

	/**
	 * Mode 5 may hold on a tutorial page. Every other mode, and every mode 5 stage without a page,
	 * goes to the countdown on the first frame with animStep reset to -1.
	 */
	private void updateTutorial(int elapsed) {
		renderFrame(elapsed);
		if (mode == 5) {
			// animStep counts 0..999 ms and then starts over at 0. From animStep -1 the first
			// frame only sets it to 0.
			if (animStep >= 0 && animStep < 1000) {
				if ( animStep < 1000) {
					animStep += elapsed;
					// st4 is visible while animStep is between 500 and 999, a 1-second blink.
					if (animStep / 500 % 2 == 1) {
						getLayer("tuto").getChild("st4").visible = true;
					} else {
						getLayer("tuto").getChild("st4").visible = false;
					}
				}
			} else {
				animStep = 0;
			}
			if (track == 3 && KartCanvas.getInstance().playerData.trackType == 1) {
				setLayerVisible("tuto", true);
			} else if (track == 1 && KartCanvas.getInstance().playerData.trackType == 0) {
				setLayerVisible("tuto", true);
			} else if (track == 4 && KartCanvas.getInstance().playerData.trackType == 1) {
				setLayerVisible("tuto", true);
			} else {
				animStep = -1;
				goToState(STATE_COUNTDOWN);
			}
			// Tutorial pages only exist for the three listed track/trackType pairs. Any other stage
			// goes straight to the countdown.
			if (isHeld(196640) || consumePointerPress(46, 250, 146, 36)) {
				animStep = -1;
				setLayerVisible("tuto", false);
				goToState(STATE_COUNTDOWN);
			}
		} else {
			animStep = -1;
			goToState(STATE_COUNTDOWN);
		}
	}

	/**
	 * st22 shows at x 90, 60 and 30 during seconds one to three. After 3000 ms it hides, st21
	 * shows "01", the player gets input focus and racing starts.
	 */
	private void updateCountdown(int elapsed) {

		UiNode root = getLayer("match");
		if (animStep < 1000) {
			root.getChild("st21").visible = false;
			root.getChild("st22").visible = true;
		    root.getChild("st22").setPosition(90, 0);

		} else if (animStep < 2000) {
		    root.getChild("st22").setPosition(60, 0);

		} else if (animStep < 3000) {
		    root.getChild("st22").setPosition(30, 0);

		} else {
			root.getChild("st22").visible = false;
		    root.getChild("st21").visible = true;
		    root.getChild("st21").setLabel(161, "01", 51, 48);
		    setChild(player);
			goToState(STATE_RACING);
		}
		// Coming in with -1 from the tutorial, the first frame only sets 0, so the count starts on
		// the next frame.
		if (animStep < 0) {
			animStep = 0;
		} else {
			animStep += elapsed;
		}
	}

	/**
	 * Refills rankings from the rivals in index order plus the player, records finishes, then
	 * sorts. It must run after every distance change so that ranks, update order and draw order
	 * stay right.
	 */
	private void sortRankings() {
		for (short idx = 0; idx < rivalCount; idx++) {
			rankings[idx][0] = idx;
			rankings[idx][1] = rivals[idx].distance;
			// A car finishes only when its distance equals laps × lap length exactly. For example,
			// pattern length 10 over 3 laps gives 10 × 207 × 3 = 6210.
			if (rivals[idx].distance == ForestScene.trackLayer.getPatternLength() * 207 * totalLaps) {
				if (rivals[idx].mode != 12) {
					rivals[idx].finishTime = elapsedTime;
					rivals[idx].goToState((byte) 12);
				}
				// Only the first rival to finish starts the 10000 ms window, and later finishers
				// do not restart it.
				if (!finishing) {
					finishing = true;
					finishCountdown = 10000;
				}
			}
		}
		rankings[rivalCount][0] = rivalCount;
		rankings[rivalCount][1] = RaceScreen.player.distance;
		// The player's finish time is written on every call while the distance stays at the finish
		// value.
		if (RaceScreen.player.distance == ForestScene.trackLayer.getPatternLength() * 207 * totalLaps) {
			RaceScreen.player.finishTime = elapsedTime;
			RaceScreen.player.goToState((byte) 12);
		}
		// Selection-style sort, descending by distance, so rankings[0] is the leader. On equal
		// distance the entry with the larger position.z moves later, so the smaller z ranks ahead.
		for (int outer = 0; outer < rivalCount; outer++) {
			for (int inner = outer + 1; inner <= rivalCount; inner++) {
				if (rankings[outer][1] < rankings[inner][1]) {
					short tmpId = rankings[outer][0];
					short tmpDist = rankings[outer][1];
					rankings[outer][0] = rankings[inner][0];
					rankings[outer][1] = rankings[inner][1];
					rankings[inner][0] = tmpId;
					rankings[inner][1] = tmpDist;
				} else if (rankings[outer][1] == rankings[inner][1]) {
					Character first;
					Character second;
					if (rankings[outer][0] == rivalCount) {
						first = RaceScreen.player;
					} else {
						first = rivals[rankings[outer][0]];
					}
					if (rankings[inner][0] == rivalCount) {
						second = RaceScreen.player;
					} else {
						second = rivals[rankings[inner][0]];
					}
					if (first.position.z > second.position.z) {
						short tmpId = rankings[outer][0];
						short tmpDist = rankings[outer][1];
						rankings[outer][0] = rankings[inner][0];
						rankings[outer][1] = rankings[inner][1];
						rankings[inner][0] = tmpId;
						rankings[inner][1] = tmpDist;
					}
				}
			}
		}
	}

	/**
	 * One racing frame: mode 5 hints, then either the open dialog's input or the full simulation
	 * with end checks and race keys. Shake, smoke, snow cooldown and elapsedTime advance either
	 * way, so race time keeps counting while a dialog is open.
	 */
	private void updateRace(int elapsed) {
		
		UiNode root;
		if (mode == 5) {
			root = getLayer("match");
			// On the first tutorial stage the hint shows while the player's distance is exactly 1.
			// On other mode 5 stages each filled item slot gets a one-time hint, naming item kind
			// 0 as nitro boost and other kinds by getString(69+kind).
			if (track == 0 && KartCanvas.getInstance().playerData.trackType == 0) {
				if (player.distance == 1) {
        			root.getChild("st23").visible = true;
					root.getChild("st24").visible = true;
					root.getChild("st25").visible = true;
					root.getChild("ta0").color = 6375110;
					root.getChild("ta0").setText(getString(214));
					root.getChild("ta0").visible = true;
        		} 
			} else if (player.slotData[0][0] != -1 && messageStep == 0) {
    		    messageStep++;
    		    root.getChild("st23").visible = true;
				root.getChild("st24").visible = true;
				root.getChild("st25").visible = true;
				root.getChild("ta0").color = 6375110;
    		    if (player.slotData[0][0] != 0) {
    		    	root.getChild("ta0").setText(formatString(215, getString(69 + player.slotData[0][0])));
				} else {
					root.getChild("ta0").setText(formatString(215, "氮气加速"));
				}
				root.getChild("ta0").visible = true;
			} else if (player.slotData[1][0] != -1 && messageStep == 1) {
        		messageStep++;
        		root.getChild("st23").visible = true;
				root.getChild("st24").visible = true;
				root.getChild("st25").visible = true;
				root.getChild("ta0").color = 6375110;
				if (player.slotData[1][0] != 0) {
					root.getChild("ta0").setText(formatString(216, getString(69 + player.slotData[1][0])));
				} else {
					root.getChild("ta0").setText(formatString(216, "氮气加速"));
				}
				root.getChild("ta0").visible = true;
			}
		}
		// While the dialog layer is up, cars, coins and the scene are not updated.
		if (getLayer("mb").visible) {
			// Dialog type 1 is the buy-nitro prompt. The left button buys through the canvas's
			// gameState, the right button cancels, and both close the dialog and give the car back
			// its saved mode.
			if (dialogType == 1) {
				if (consumePointerPress(41, 168, 47, 28)) {
					selectButton("mb", 0);
					KartCanvas.getInstance().gameState.goToState(STATE_PURCHASE);
					closeDialog();
					player.goToState(savedState);
				} else if (consumePointerPress(148, 168, 49, 27)) {
					selectButton("mb", 1);
					closeDialog();
					player.goToState(savedState);
				} else if (isHeld(0xF0020)) {
					// back cancels as 否 does, so the car gets its state again
					if (isDialogConfirmed() && !isHeld(0xC0000)) {
						KartCanvas.getInstance().gameState.goToState(STATE_PURCHASE);
					}
					closeDialog();
					player.goToState(savedState);
				}
			} else if (dialogType == 0) {
				if (consumePointerPress(148, 168, 49, 27)) {
					closeDialog();
					player.goToState(savedState);
				} else if (isHeld(196640)) {
					closeDialog();
					player.goToState(savedState);
				}
			}
		} else {
			// RivalCar.boostTimer is shared by all rivals and counted down here once per frame.
			if (RivalCar.boostTimer > 0) {
				RivalCar.boostTimer -= elapsed;
			}
        	// Spawning runs before the updates, so new coins update in the same frame.
        	updateSpawning(elapsed);
        	for (int idx = 0; idx < coins.length; idx++) {
    			coins[idx].update(elapsed);
    		}
    		for (int idx = 0; idx < effects.length; idx++) {
    			if (effects[idx] != null) {
    				effects[idx].update(elapsed);
    			}
    		}
    		for (int idx = 0; idx < rankings.length; idx++) {
    			if (rankings[idx][0] == rivalCount) {
    				player.update(elapsed);
    			} else {
    				rivals[rankings[idx][0]].update(elapsed);
    			}
    		}
    		ForestScene.getInstance().update(elapsed);
    		// Whole laps done. For example, with lap length 2070, distance 4500 gives lap 2.
    		currentLap = (byte)(player.distance / (ForestScene.trackLayer.getPatternLength() * 207));
    		// Track scroll speed is set from the unclamped lap, so it is 1 on the first lap and
    		// rises each lap.
    		ForestScene.trackLayer.speed = currentLap + 1;
    		if (currentLap > totalLaps) {
    			currentLap = totalLaps;
    		}
    		sortRankings();
    		// End checks in order: all laps gives finished; an expired window gives timeout;
    		// otherwise the window counts down. The countdown is clamped at 0, so timeout fires on
    		// the frame after it reaches 0.
    		if (currentLap == totalLaps) {
    			setChild(null);
    			goToState(STATE_FINISHED);
    		} else if (finishing && finishCountdown == 0) {
    			setChild(null);
    			goToState(STATE_TIMEOUT);
    		} else if (finishing) {
    			finishCountdown -= elapsed;
    			if (finishCountdown < 0) {
    				finishCountdown = 0;
    			}
    		} else if (isHeld(0x20000) || consumePointerPress(0, 280, 40, 40)) {  // 暂停
    			goToState(STATE_PAUSE);
    		} else if (isHeld(0xC0000) || consumePointerPress(185, 290, 55, 30)) {
    			// The car is frozen with mode 0 while the buy prompt is open. The prompt asks to
    			// confirm buying nitro when saveVersion is 1, and otherwise says the feature is
    			// not enabled.
    			savedState = player.mode;
				player.goToState((byte)0);
				if (KartCanvas.getInstance().saveVersion == 1) {
					showMessageDialog("是否确定购买氮气？", (byte) 1);
				} else {
					showMessageDialog("此功能未开启", (byte) 0);
				}
    		} else if (isHeld(1)) {
    			goToState(STATE_FINISHED);
    		}
        }
		if(shaking) {
			shakeIndex += 1;
			// Adds the next of the six shake steps each frame. They sum to zero, so the shake
			// ends back at its start.
			shakeOffset += shakeSteps[shakeIndex];
			if (shakeIndex >= shakeSteps.length - 1) {
				setShaking(false);
				shakeIndex = -1;
			}
		}
		// Smoke fades by the frame time and may go below zero. paintWorld treats any value of 0 or
		// less as off.
		if (smokeTimer > 0) {
			smokeTimer -= elapsed;
		}
		// cooldown grows while it is in -1000..1999 and stops once it reaches 2000. Outside that
		// range the snow animation restarts from frame 0.
		if (Character.cooldown >= -1000 && Character.cooldown < 2000) {
			Character.cooldown += elapsed;
		} else {
			snowFrame = 0;
		}
		// Race time in ms. The HUD clock, finish times and projected rival times all use it.
		elapsedTime += elapsed;
	}

	/**
	 * Shared by finished and timeout. Both wait until animStep passes 5000 ms or the skip key or a
	 * touch anywhere on the 240×320 screen is seen, then leave.
	 */
	private void updateFinish(int elapsed) {
		renderFrame(elapsed);
		// Because of short-circuiting, the touch is consumed only when the key is not held and
		// time remains.
		if (!isHeld(196640) && animStep <= 5000 && !consumePointerPress(0, 0, 240, 320)) {
			animStep += elapsed;
		} else {
			KartCanvas.getInstance().skipIntro = true;
			if (defaultState == STATE_FINISHED) {
				// A finish in mode 1 advances the stage. In mode 5 trackType goes 0, 1, and then
				// back to 0 with the stage advanced, so each stage is run twice.
				if (mode == 1) {
					KartCanvas.getInstance().playerData.stage += 1;
                } else if (mode == 5){
					// For example, trackType 1 becomes 2, which is folded to 0 and the stage goes
					// up by 1.
					KartCanvas.getInstance().playerData.trackType += 1;
					if (KartCanvas.getInstance().playerData.trackType == 2) {
						KartCanvas.getInstance().playerData.trackType = 0;
						KartCanvas.getInstance().playerData.stage += 1;
					}
				}
				goToState(STATE_RANKING);
			} else if (defaultState == STATE_TIMEOUT) {
				setLayerVisible("match", false);
				KartCanvas.getInstance().setState((byte) 12);
			}
		}
	}

	/**
	 * data is {value, parameter, target}. Arrays shorter than 3 are ignored. Target -2 hits every
	 * car ranked behind place slot, -1 hits every car except place slot, and 0 or more hits the
	 * car at that place. The value and flag are kept in eventValue and eventFlag.
	 */
	public final void applyEvent(int slot, short[] data, byte flag) {
		if (data.length < 3) {
			return;
		}
		eventValue = data[0];
		eventFlag = flag;
		// Targets are places in rankings, not car ids, so rankings must be sorted first.
		switch (data[2]) {
		// For example, slot 2 with six cars hits places 3, 4 and 5.
		case -2:
			for (int idx = slot + 1; idx < rankings.length; idx++) {
				if (rankings[idx][0] == rivalCount) {
					player.applyEvent(data[0], data[1], flag);
				} else {
					rivals[rankings[idx][0]].applyEvent(data[0], data[1], flag);
				}
			}
			break;
        // Place slot itself is skipped, so the event hits every other car.
        case -1:
        	for (int idx = 0; idx < rankings.length; idx++) {
        		if (idx != slot) {
        			if (rankings[idx][0] == rivalCount) {
        				player.applyEvent(data[0], data[1], flag);
        			} else {
        				rivals[rankings[idx][0]].applyEvent(data[0], data[1], flag);
        			}
        		}
        	}
            break;
        // A target of 0 or more names a place directly and must be below rankings.length.
        default:
        	if (rankings[data[2]][0] == rivalCount) {
				player.applyEvent(data[0], data[1], flag);
			} else {
				rivals[rankings[data[2]][0]].applyEvent(data[0], data[1], flag);
			}
            break;
        }
	}

	/**
	 * Fills rows st0..st5 with place number, car name (getString(13+type)), finish time and icon
	 * (135+type). Rows past the field size are hidden, so head-to-head shows two. The player's
	 * place is highlighted.
	 */
	private void showRanking() {
		UiNode root = getLayer("rs");
		selectButton("rs", player.rank);
		// The loop runs over six rows, and only idx ≤ rivalCount reads rankings.
		for (int idx = 0; idx < 6; idx ++) {
			if (idx > rivalCount) {
				root.getChild(new StringBuffer().append("st").append(idx).toString()).visible = false;
			} else {
				root.getChild(new StringBuffer().append("st").append(idx).toString()).visible = true;
				UiNode entry;
				entry = root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0);
				entry.getChild("st0").setLabel(105, new StringBuffer().append("").append(idx + 1).toString(), 30, 32);
				short rankId;
				// Place idx is read from the final rankings. The player's finish time comes from
				// sortRankings and the rivals' from sortRankings or the projection in goToState.
				if ((rankId = rankings[idx][0]) == rivalCount) {
					entry.getChild("st1").color = 4763647;
					entry.getChild("st1").outlineColor = 16777215;
					entry.getChild("st1").setText(getString(13 + player.type));
					showTime(entry.getChild("st2").getChild(0), player.finishTime);
					entry.getChild("st3").setFrame(0, 135 + player.type);
				} else {
					entry.getChild("st1").color = 4763647;
					entry.getChild("st1").outlineColor = 16777215;
					entry.getChild("st1").setText(getString(13 + rivals[rankId].type));
					showTime(entry.getChild("st2").getChild(0), rivals[rankId].finishTime);
					entry.getChild("st3").setFrame(0, 135 + rivals[rankId].type);
				}
			}
		}
		animStep = 0;
		setLayerVisible("match", false);
		setLayerVisible("rs", true);
	}

	/**
	 * Same exit rule as updateFinish: about 5000 ms or a skip input, then the recount screen.
	 */
	private void updateRanking(int elapsed) {
		renderFrame(elapsed);
		if (!isHeld(196640) && animStep <= 5000 && !consumePointerPress(0, 0, 240, 320)) {
			animStep += elapsed;
		} else {
			goToState(STATE_RECOUNT);
		}
	}

	/**
	 * Shows two done/total pairs from the player as "done/total" text in st3 and st5. st6 and st7
	 * are only styled here.
	 */
	private void showRecount() {
		UiNode root;
		root = getLayer("recount");
		root.getChild("st3").color = 4763647;
		root.getChild("st3").outlineColor = 16777215;
		// For example, lapsDone[0] 2 and lapsTotal[0] 3 show as "2/3".
		root.getChild("st3").setText(new StringBuffer().append(player.lapsDone[0]).append("/").append(player.lapsTotal[0]).toString());
		root.getChild("st5").color = 4763647;
		root.getChild("st5").outlineColor = 16777215;
		root.getChild("st5").setText(new StringBuffer().append(player.lapsDone[1]).append("/").append(player.lapsTotal[1]).toString());
		root.getChild("st6").color = 4763647;
		root.getChild("st6").outlineColor = 16777215;
		root.getChild("st7").color = 4763647;
		root.getChild("st7").outlineColor = 16777215;
		animStep = 0;
		setLayerVisible("rs", false);
		setLayerVisible("recount", true);
	}

	private void updateRecount(int elapsed) {
		renderFrame(elapsed);
		if (!isHeld(196640) && animStep <= 5000 && !consumePointerPress(0, 0, 240, 320)) {
			animStep += elapsed;
		} else {
			goToState(STATE_PRIZE);
		}
	}

	/**
	 * Computes and pays the race reward: coins scaled by place, and an item. In mode 5 the item
	 * comes from the player's item list on track 4. In other modes it is a random stone whose tier
	 * comes from the stage table. The layers switch to the prize screen even if the table fails to
	 * load.
	 */
	private void showPrize() {
		int[] rates;
		String coinName;
		UiNode root;
		ResourceLoader loader;
		root = getLayer("prize");		
		root.getChild("ta0").color = 4763647;
		root.getChild("ta0").outlineColor = 16777215;
		// Only columns 0 (base prize) and 2 (tier) of the track's row are read here.
		if (( loader = ResourceLoader.getInstance()).load(resourcePaths[3] + "stage", "2d") ) {
			short[][] table;
			table = loader.data;
			loader.release();
			rates = new int[]{10, 8, 7, 5, 3, 1};
			int prize;
			// Prize scales by finishing place: first gets 10/10, sixth gets 1/10. For example, 100
			// base in 3rd gives 70. Mode 5 and subState 1 each halve it.
			prize = table[track][0] * rates[player.rank] / 10;
			int coinIndex;
			coinIndex = -1; 
			coinName = "";
			// Mode 5 halves the prize. On track 4 every item whose second value is -1 awards the
			// stone at index item[2] × 4, and the text and icon show the last one awarded. On
			// other mode 5 tracks the icon is cleared.
			if (mode == 5) { 
				prize >>= 1;
				if (track == 4) {
					// Awards can repeat across items, and each call to addItem adds one.
					for (byte slot = 0; slot < KartCanvas.getInstance().playerData.items.length; slot ++) {
						if (KartCanvas.getInstance().playerData.items[slot][1] == -1) {
							int pos;
							pos = KartCanvas.getInstance().playerData.items[slot][2] * 4;
							KartCanvas.getInstance().playerData.addItem(pos, 1);
							coinName = new StringBuffer().append(getString(KartCanvas.getInstance().stones[pos][2])).append(getString(KartCanvas.getInstance().stones[pos][1])).toString();
							root.getChild("st2").setFrame(0, KartCanvas.getInstance().stones[pos][3]);
						}
					}
				} else {
					// Frame -1 hides the item icon because no item is won.
					root.getChild("st2").setFrame(0, -1);
				}
			} else {
				// The tier picks the stone pool. Tier 0 uses pickStoneIndex(2) when randomInt(100)
				// is below 90, and otherwise 3. Tier 1 uses 3 or 4 with the same split. Tier 2
				// uses 3 when randomInt(100) is below 50, and otherwise 4. Any other tier awards
				// no stone.
				switch (table[track][2]) {
				case 0:
					coinIndex = randomInt(100) < 90 ? pickStoneIndex(2): pickStoneIndex(3);
					break;
				case 1:
					coinIndex = randomInt(100) < 90 ? pickStoneIndex(3): pickStoneIndex(4);
					break;
				case 2:
					coinIndex = randomInt(100) < 50 ? pickStoneIndex(3): pickStoneIndex(4);
					break;
				}
				// The name is stones[i][2] then stones[i][1] as strings, and stones[i][3] is the
				// icon frame.
				if (coinIndex != -1) {
					KartCanvas.getInstance().playerData.addItem(coinIndex, 1);
					coinName = new StringBuffer().append(getString(KartCanvas.getInstance().stones[coinIndex][2])).append(getString(KartCanvas.getInstance().stones[coinIndex][1])).toString();
					root.getChild("st2").setFrame(0, KartCanvas.getInstance().stones[coinIndex][3]);
				} 
			}
			// For example, base 75 in second place gives 75 × 8 / 10 = 60, which a head-to-head
			// race halves to 30.
			if (subState == 1) {
				prize >>= 1;
			} 
			// Wins are counted as [1] for a normal race and [3] for head-to-head, pairing with the
			// starts counted in processPacket.
			if (player.rank == 0) { 
				if (subState == 0) {
					KartCanvas.getInstance().playerData.counters[1] += 1;
				} else if (subState == 1){
					KartCanvas.getInstance().playerData.counters[3] += 1;
				}
			}
			// The reward is added to the saved coin total. The message fills format 186 with the
			// item name and the amount.
			KartCanvas.getInstance().playerData.coins += prize;
			String[] prizeArgs = {coinName, new StringBuffer().append("").append(prize).toString()};
			root.getChild("ta0").setText(formatString(186, prizeArgs));
		}
		animStep = 0;
		setLayerVisible("recount", false);
		setLayerVisible("prize", true);
	}
    
	/**
	 * Same exit rule as the other result screens. Once dismissed, the race hands control to canvas
	 * state 12.
	 */
	private void updatePrize(int elapsed) {
		renderFrame(elapsed);
		if (!isHeld(196640) && animStep <= 5000 && !consumePointerPress(0, 0, 240, 320)) {
			animStep += elapsed;
		} else {
			setLayerVisible("prize", false);
			KartCanvas.getInstance().setState((byte) 12);
		}
	}

	/**
	 * The pause menu, or the abandon dialog on top of it. The world is drawn frozen, and
	 * tutorialPage holds the highlighted row 0..3.
	 */
	private void updatePause(int elapsed) {
		renderFrame(elapsed);
		// Abandon dialog: the right button and a non-confirmed key give the car its saved mode.
		// The left button and a confirmed key quit to canvas state 12, clearing the player's
		// drawItems and turning mode 5 into mode 1.
		if (getLayer("mb").visible) {
			// The car resumes, but defaultState stays paused, so the pause menu remains.
			if (consumePointerPress(148, 168, 49, 27)) {
				player.goToState(savedState);
				closeDialog();
			} else if (consumePointerPress(41, 168, 47, 28)) {
				setLayerVisible("pause", false);
				if (player.drawItems != null) {
                    player.drawItems.removeAllElements();
                }
				if (mode == 5) {
					mode = 1;
				}
				KartCanvas.getInstance().setState((byte) 12);
				closeDialog();
			} else if (isHeld(196640)) {
				if (isDialogConfirmed()) {
					setLayerVisible("pause", false);
					if (player.drawItems != null) {
                        player.drawItems.removeAllElements();
                    }
					if (mode == 5) {
						mode = 1;
					}
					KartCanvas.getInstance().setState((byte) 12);
				} else {
					player.goToState(savedState);
				}
				closeDialog();
			}
		} else {
			// Four touch buttons 156×50 at y 50, 104, 159 and 214: continue, music, help and
			// abandon race. Each also moves the highlight to its row.
			if (consumePointerPress(41, 50, 156, 50)) { //继续
				tutorialPage = 0;
				selectButton("pause", tutorialPage);
				setLayerVisible("pause", false);
				setLayerVisible("match", true);
				goToState(STATE_RACING);
			} else if (consumePointerPress(41, 104, 156, 50)) { //音乐
				tutorialPage = 1;
				selectButton("pause", tutorialPage);
				KartCanvas.getInstance().toggleMusic();
				String soundText;
				soundText = KartCanvas.getInstance().musicLevel[0] == 0 ? "关": "开";
				getLayer("pause").getChild("st1").getChild(0).getChild("st9").setText(formatString(206, soundText));
			} else if (consumePointerPress(41, 159, 156, 50)) { //帮助
				tutorialPage = 2;
				selectButton("pause", tutorialPage);
				goToState(STATE_HELP);
			} else if (consumePointerPress(41, 214, 156, 50)) { //放弃比赛
				tutorialPage = 3;
				selectButton("pause", tutorialPage);
				savedState = player.mode;
				player.goToState((byte)0);
				showMessageDialog("放弃比赛将使本次比赛成绩无效，是否确定放弃？", (byte) 1);
			} else if (isHeld(4100)) { //上
				if (tutorialPage > 0) {
                    --tutorialPage;
                }
				selectButton("pause", tutorialPage);
			} else if (isHeld(8448)) { //下
				if (tutorialPage < 3) {
                    ++tutorialPage;
                }
				selectButton("pause", tutorialPage);
			} else if (isHeld(196640) || consumePointerPress(0, 280, 75, 40)) { //选择
				switch (tutorialPage) {
				case 0: 
					setLayerVisible("pause", false);
					setLayerVisible("match", true);
					goToState(STATE_RACING);
					break;
		        case 1: 
		        	KartCanvas.getInstance().toggleMusic();
		        	String soundText;
		        	soundText = KartCanvas.getInstance().musicLevel[0] == 0 ? "关": "开";
					getLayer("pause").getChild("st1").getChild(0).getChild("st9").setText(formatString(206, soundText));
		        	break;
		        case 2: 
		        	goToState(STATE_HELP);
		        	break;
		        case 3: 
		        	savedState = player.mode;
		        	player.goToState((byte)0);
		        	showMessageDialog("放弃比赛将使本次比赛成绩无效，是否确定放弃？", (byte) 1);
		        		break;
		        }
				return;
			} else if (isHeld(786432) || consumePointerPress(165, 280, 75, 40)) { //返回
				setLayerVisible("pause", false);
				setLayerVisible("match", true);
				goToState(STATE_RACING);
			}
		}
	}
	
	/**
	 * Entered from racing. It drops any tile background left from purchase or help, resets the
	 * highlight to row 0 and detaches the player from input. Each row is styled, and its label is
	 * formatted with string 205+row and the current music on/off word.
	 */
	private void showPause() {
		// Releasing these lets the help and purchase screens rebuild them on their next entry.
		tileImages = null;
		backgroundTiles = null;
		tutorialPage = 0;
		// The player is detached here, and STATE_RACING reattaches it with setChild(player).
		setChild(null);
		UiNode root;
        if ((root = getLayer("pause")) != null) {
        	for (int idx = 0; idx < 4; idx ++) {
        		root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st0").setAnchor(7);
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st1").setAnchor(7);
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st4").setAnchor(7);
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st5").visible = false;
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st7").visible = false;
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st9").color = 3394815;
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st9").outlineColor = 6724095;
                String soundText;
                soundText =  KartCanvas.getInstance().musicLevel[0] == 0 ? "关": "开";
                // Only row 1's format presumably uses the on/off word. All four get it so one call
                // shape fits every row.
                root.getChild(new StringBuffer().append("st").append(idx).toString()).getChild(0).getChild("st9").setText(formatString(205 + idx, soundText));
        	}
            selectButton("pause", tutorialPage);
            setLayerVisible("match", false);
            setLayerVisible("pause", true);
        }
        
    }

	/**
	 * Help screen: hides the pause menu and lays out the tiled bg1 background before the base help
	 * screen runs.
	 */
	public final void showAbout() {
		setLayerVisible("pause", false);
		// Same grid as purchase. For example, 240×320 gives 4 rows × 3 columns, and tile 5 sits at
		// (240, 120).
		tileRowCount = getScreenHeight() / 120 + 2;
		tileColCount = getScreenWidth() / 120 + 1;
		backgroundTiles = new int[tileRowCount * tileColCount][2];
		for (int idx = 0; idx < backgroundTiles.length; idx++) {
			backgroundTiles[idx][0] = idx % tileColCount * 120;
			backgroundTiles[idx][1] = idx / tileColCount * 120;
		}
		tileImages = ImageLoader.loadImages("bg1", 2);
		super.showAbout();
	}
}
