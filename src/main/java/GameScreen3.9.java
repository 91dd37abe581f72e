import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {
	private boolean lowFunds;
	private boolean dirty;

	private Image[] particleImages;
	private int[][] particles;
	private byte scrollOffset;
	private short tuto_step;
	private short[] carOrder;
	private boolean affordable;

	private void initScreen() {
		initSynthIds();
		scrollOffset = 0;
		cursor = 0;
		showCode("3858");
		setTitle(197);

		UiNode grid;
		if ((grid = getLayer("grid")) != null) {
			grid.findChildById("st0").childAt(0)
					.findChildById("st0").setFlags(7);
			grid.findChildById("st0").childAt(0)
					.findChildById("st1").setFlags(7);
			grid.findChildById("st0").childAt(0)
					.findChildById("st4").setFlags(7);
			((AnimatedSprite) grid.findChildById("st0").childAt(0)
					.findChildById("sb0")).setFrame(11);
			grid.findChildById("st5").setSpriteText(106, "1617", 13, 13);
			grid.findChildById("st6").setSpriteText(112, "" + KartCanvas.getInstance().sd.money,
					7, 10);
			// Grid cells are 43 by 41 pixels with origin (51, 90), 4 per row. For example cursor 5
			// gives x = 1*43+51 = 94 and y = 1*41+90 = 131. Both init methods set cursor and
			// scrollOffset to 0 first, so here this is always (51, 90).
			int x = (cursor - scrollOffset) % 4 * 43 + 51;
			int y = (cursor - scrollOffset) / 4 * 41 + 90;
			grid.findChildById("st3").setAnimation(2);
			grid.findChildById("st3").setX(x);
			grid.findChildById("st3").setY(y);
			// The second column uses a 28-pixel pitch from x = 5. Markers st2 and st4 sit 20
			// pixels below the cell row.
			x = (cursor - scrollOffset) % 4 * 28 + 5;
			grid.findChildById("st2").setX(x);
			grid.findChildById("st2").setY(y + 20);
			grid.findChildById("st4").setX(x);
			grid.findChildById("st4").setY(y + 20);
			((Widget2) grid.findChildById("st2")).visible = true;
			((Widget2) grid.findChildById("st3")).visible = true;
			((Widget2) grid.findChildById("st4")).visible = true;
			refreshSlots();
			showStoneDetail((byte) carOrder[cursor], true, (byte) 8);
			grid.findChildById("st7").borderColor = 0x452CCE;
			grid.findChildById("st7").textColor = 0xffffff;
			((Widget2) grid.findChildById("st7")).visible = false;
		}
		setLayerVisible("grid", true);

		if (KartCanvas.getInstance().sd.tutorialFlags[2] == 0) {// 教程
			UiNode tuto;
			tuto = getLayer("tuto");
			
			tuto.findChildById("st0").childAt(0)
					.findChildById("st0").setFlags(7);
			tuto.findChildById("st0").childAt(0)
					.findChildById("st1").setFlags(7);
			tuto.findChildById("st0").childAt(0)
					.findChildById("st4").setFlags(7);
			tuto.findChildById("st0").childAt(0)
					.findChildById("st6").setSpriteText(4, "1516", 17, 14);
			tuto.findChildById("ta3").textColor = 0x6146C6;
			tuto.findChildById("ta3").setText(getString(236));
			((Widget2) tuto.findChildById("ta3")).visible = true;
			((Widget2) tuto.findChildById("st4")).visible = false;
			tuto.findChildById("st4").textColor = 0x6146C6;
			tuto.findChildById("st4").setText("点击此处继续");
			for (int i = 0; i < 3; i++) {
				((Widget2) tuto.findChildById("st" + (1 + i))).visible = false;
				((Widget2) tuto.findChildById("ta" + (0 + i))).visible = false;
			}
			setLayerVisible("tuto", true);
			// The tutorial flag is saved before the tutorial plays, so it shows only once even if
			// it is left early.
			KartCanvas.getInstance().sd.tutorialFlags[2] = 1;
			KartCanvas.getInstance().sd.save();
			tuto_step = -1;
			animTick = 0;
		}

	}

	private void refreshSlots() {
		UiNode grid = getLayer("grid");
		short[][] stones = KartCanvas.getInstance().stones;
		for (int i = 0; i < 20; i++) {
			// Only 42 stone entries (indices 0 to 41 of carOrder) exist, so slots past that have
			// their icon cleared rather than reading beyond carOrder.
			if (scrollOffset + i > 41) {
				((ListItem) grid.findChildById("st0").childAt(0)
						.findChildById("sl" + i)).icon = null;
			} else {
				ListItem sl = ((ListItem) grid.findChildById("st0")
						.childAt(0).findChildById("sl" + i));
				// Column 8 is compared with the player level. Stones above the level show
				// placeholder image 166 in place of their own image, column 3.
				if (stones[carOrder[scrollOffset + i]][8] <= KartCanvas.getInstance().sd
						.getPlayerLevel(false)) {
					sl.setImageId(stones[carOrder[scrollOffset + i]][3]);
				} else {
					sl.setImageId(166);
				}
				((ListItem) grid.findChildById("st0").childAt(0)
						.findChildById("sl" + i)).badge = null;
				((ListItem) grid.findChildById("st0").childAt(0)
						.findChildById("sl" + i)).setFrameMode(0);
			}
		}
	}

	private static final String partCodes[] = { "1489", "489", "0489", "23489", "1589", "589",
			"0589", "23589", "1689", "689", "0689", "23689", "1789", "789",
			"0789", "23789" };

	private void updateInfo(int cursor) {
		UiNode synUi = getLayer("syn");
		affordable = true;
		short stone[] = KartCanvas.getInstance().stones[cursor];
		synUi.findChildById("st1").setImage(0, stone[3]);
		synUi.findChildById("st2").textColor = 0xBD00CE;
		synUi.findChildById("st2").setText(
				getString((int) stone[2]) + getString((int) stone[1]));
		synUi.findChildById("ta0").textColor = 0x35B6FF;
		synUi.findChildById("ta0").shadowColor = Palette.SHADOW;
		// The effect text format depends on the stone index: below 16 and from 48 up use a numeric
		// value, while 16 to 47 insert the string at 69 + stone[14].
		if (cursor < 16) {
			synUi.findChildById("ta0").setText(
					"效果："
							+ getStringWithValue((int) stone[15],
									(int) stone[14]));
		} else if (cursor < 48) {
			synUi.findChildById("ta0").setText(
					"效果："
							+ getStringWithText(stone[15], getString(69 + stone[14])));
		} else {
			synUi.findChildById("ta0").setText(
					"效果："
							+ getStringWithValue((int) stone[15],
									(int) stone[14]));
		}
		for (int i = 0; i < 4; i++) {
			// Each of the 4 requirement pairs sits at columns 16+2i (item id) and 17+2i (needed
			// count). A count of 0 or less hides the row.
			if (stone[17 + ((i) << 1)] <= 0) {
				((Widget2) synUi.findChildById("st" + (4 + i))).visible = false;
				((Widget2) synUi.findChildById("st" + (8 + i)))
						.visible = false;
			} else {
				((Widget2) synUi.findChildById("st" + (4 + i))).visible = true;
				((Widget2) synUi.findChildById("st" + (8 + i)))
						.visible = true;
				synUi.findChildById("st" + (4 + i)).setSpriteText(133,
						partCodes[stone[16 + ((i) << 1)]],
						13, 13);
				// If the owned count is too low, the cost uses digit prefix 0 with separator "20"
				// and clears affordable. Otherwise prefix 1 and "21" show needed/needed.
				// affordable stays true only if every shown requirement is met.
				if (KartCanvas.getInstance().sd.getItemCount(
						stone[16 + ((i) << 1)]) < stone[17 + ((i) << 1)]) {
					String text = toDigits(
							0,
							KartCanvas.getInstance().sd
									.getItemCount(stone[16 + ((i) << 1)]))
							+ "20"
							+ toDigits(0, stone[17 + ((i) << 1)]);
					synUi.findChildById("st" + (8 + i)).setSpriteText(134,
							text, 7, 11);
					affordable = false;
				} else {
					String text = toDigits(1,
							stone[17 + ((i) << 1)])
							+ "21"
							+ toDigits(1,
									stone[17 + ((i) << 1)]);
					synUi.findChildById("st" + (8 + i)).setSpriteText(134,
							text, 7, 11);
				}
			}
		}
		setLayerVisible("syn", true);
		UiNode grid = getLayer("grid");
		((Widget2) grid.findChildById("st2")).visible = false;
		((Widget2) grid.findChildById("st3")).visible = false;
		((Widget2) grid.findChildById("st4")).visible = false;
	}

	// 每位数字前加上 dir 作为前缀
	private String toDigits(int dir, int num) {
		String text = "";
		if (num < 10) {
			text += dir + "" + num;
			return text;
		} else
			return text += toDigits(dir, num / 10) + dir + "" + (num % 10);
	}

	private void initParticles() {
		particleImages = ImageLoader.loadImages("pt", 15);
		particles = new int[20][4];

		for (int i = 0; i < particles.length; i++) {
			// Column 0 is 0, 5 or 10. Start y from -160 to 159 lets particles begin above the
			// 320-pixel screen.
			particles[i][0] = random(3) * 5;
			particles[i][1] = random(5) + 1;// 速度
			particles[i][2] = random(240);// 横坐标
			particles[i][3] = random(320) - 160;// 纵坐标
		}
	}

	private void showTrophies() {
		UiNode trophy = getLayer("trophy");
		short ac[] = KartCanvas.getInstance().sd.achievements;
		for (int i = 0; i < ac.length; i++) {
			trophy.findChildById("st" + (2 + i)).textColor = 0xFF99;
			trophy.findChildById("st" + (2 + i)).borderColor = 0x33FF;

			trophy.findChildById("st" + (8 + i)).textColor = 0xFF99;
			trophy.findChildById("st" + (8 + i)).borderColor = 0x33FF;
			// Achievement 5 is shown as a fraction of the length of records[0]; the others show
			// the raw count.
			if (i == 5) {
				trophy.findChildById("st" + (8 + i)).setText(
						ac[i]
								+ "/"
								+ KartCanvas.getInstance().sd.records[0].length);
			} else {
				trophy.findChildById("st" + (8 + i)).setText(
						"" + ac[i]);
			}
		}
		setAltButtonsVisible(false);
		showCode("0001");
		setLayerVisible("trophy", true);
	}

	private void handleFire(int handle) {
		if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
			goToState((byte) 80);
		}

		showTutorialPage();
	}

	private byte phase = 0;

	private void showKartGrid() {
		scrollOffset = 0;
		cursor = 0;
		showCode("40410405");
		setTitle(210);

		UiNode grid;
		if ((grid = getLayer("grid")) != null) {
			grid.findChildById("st0").childAt(0).findChildById(
					"st0").setFlags(7);
			grid.findChildById("st0").childAt(0).findChildById(
					"st1").setFlags(7);
			grid.findChildById("st0").childAt(0).findChildById(
					"st4").setFlags(7);
			((AnimatedSprite) grid.findChildById("st0").childAt(0).findChildById(
					"sb0")).setFrame(1);
			grid.findChildById("st5").setSpriteText(106, "1617", 13, 13);
			grid.findChildById("st6").setSpriteText(112,
					"" + KartCanvas.getInstance().sd.money, 7, 10);
			int x = (cursor - scrollOffset) % 4 * 43 + 51;
			int y = (cursor - scrollOffset) / 4 * 41 + 90;
			grid.findChildById("st3").setAnimation(2);
			grid.findChildById("st3").setX(x);
			grid.findChildById("st3").setY(y);
			x = (cursor - scrollOffset) % 4 * 28 + 5;
			grid.findChildById("st2").setX(x);
			grid.findChildById("st2").setY(y + 20);
			grid.findChildById("st4").setX(x);
			grid.findChildById("st4").setY(y + 20);
			((Widget2) grid.findChildById("st2")).visible = true;
			((Widget2) grid.findChildById("st3")).visible = true;
			((Widget2) grid.findChildById("st4")).visible = true;
			carImages = ImageLoader.loadImages("kart", 12);
			car_frame = 0;
			for (int i = 0; i < 20; i++) {
				((ListItem) grid.findChildById("st0").childAt(0).findChildById(
						"sl" + i)).textColor = 0xFFFFFF;
				((ListItem) grid.findChildById("st0").childAt(0).findChildById(
						"sl" + i)).borderColor = 0xFF;
				switch (i) {
				case 0:
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setImageId(168);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setFrameMode(10);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).badge = null;
					continue;
				case 1:
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setImageId(176);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).badge = null;
					continue;
				}
				// Slots 2 to 13 show carImages[i - 2], so slot i maps to kart index i - 2; later
				// slots stay empty.
				if (KartCanvas.getInstance().sd.extraKarts > 0 && i < 3 + 11) {
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).icon = carImages[i - 2];
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).badge = KartCanvas.getInstance().sd.kartStates[i - 2] == 1 ? "已售"
							: null;
				} else {
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).icon = null;
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).setFrameMode(0);
					((ListItem) grid.findChildById("st0").childAt(0).findChildById(
							"sl" + i)).badge = null;
				}

			}
			showCarDetail(0, true, 2);
			((Widget2) grid.findChildById("st7")).visible = false;
		}
		setLayerVisible("grid", true);
	}

	private void showCarDetail(int i, boolean b, int price) {
		UiNode grid = getLayer("grid");
		grid = grid.findChildById("st4").childAt(0);
		if (b)//initialization
		{
			grid.findChildById("st0").textColor = 0xFF99;
			grid.findChildById("st0").borderColor = 0x33FF;
			grid.findChildById("st1").setSpriteText(106, "0304", 13, 13);
			// The first two slots get a different cost label sprite than the buyable karts.
			if (i < 2)
				grid.findChildById("st3").setSpriteText(106, "05", 13, 13);
			else
				grid.findChildById("st3").setSpriteText(106, "1617", 13, 13);

		}
		if (i == 0)
			grid.findChildById("st0").setText(getString(270));
		else if (i == 1)
			grid.findChildById("st0").setText(getString(271));
		else
			grid.findChildById("st0").setText(getString(11 + i) + "外观");
		grid.findChildById("st4").setSpriteText(112, "" + price, 7, 10);
		grid.findChildById("st5").setSpriteText(106, "1212121212", 13, 13);
	}

	private void handleInput() {
		if (((Widget2) getLayer("mb")).visible) {
			if (dialog_type == 1) {// 1--buy
				if (isTouched(41, 168, 47, 28)) {
					selectButton("mb", 0);
					closeDialog();
					// The purchase path is repeated for keypad confirm below; changes to price or
					// save order must be made in both places.
					if (KartCanvas.getInstance().sd.money >= 8000) {
						KartCanvas.getInstance().sd.money-=8000;//buy
						// cursor - 2 turns the grid slot into a kart index, since slots 0 and 1
						// are not karts. The price 8000 is also used in the detail text.
						KartCanvas.getInstance().sd.kartStates[cursor - 2]=1;
						KartCanvas.getInstance().sd.save();
						((UiNode) getLayer("grid")).findChildById("st6").setSpriteText(112,
								"" + KartCanvas.getInstance().sd.money, 7, 10);
						((ListItem) getLayer("grid").findChildById("st0")
								.childAt(0).findChildById("sl" + cursor))
								.badge = "已售";
					} else {// 余额不足
						showMessageDialog(getString(211), (byte) 0);
						// Marks that the message shown is the low-funds one, so closing it moves
						// to state 114 rather than just closing.
						lowFunds = true;
					}
					closeDialog();
				} else if (isTouched(148, 168, 49, 27)) {
					selectButton("mb", 1);
					closeDialog();
					if (lowFunds) {
						lowFunds = false;
						goToState((byte) 114);
					}
				}
			}
			if (isKeyPressed(196640) || isTouched(0, 280, 75, 40)
					|| (isTouched(148, 168, 49, 27) && dialog_type == 0)) {
				// isDialogConfirmed decides between buy and cancel for the keypad and left-soft
				// paths; the touch buttons above handle dialog type 1 on their own.
				if (isDialogConfirmed()) {
					closeDialog();
					if (KartCanvas.getInstance().sd.money >= 8000) {
						KartCanvas.getInstance().sd.money-=8000;
						KartCanvas.getInstance().sd.kartStates[cursor - 2]=1;
						KartCanvas.getInstance().sd.save();
						((UiNode) getLayer("grid")).findChildById("st6").setSpriteText(112,
								"" + KartCanvas.getInstance().sd.money, 7, 10);
						((ListItem) getLayer("grid").findChildById("st0")
								.childAt(0).findChildById("sl" + cursor))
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
		} else if (isKeyPressed(16400)) {

			if (cursor > 0) {
				cursor--;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isKeyPressed(32832)) {
			// Right movement caps the cursor at 13, which covers slot 0, slot 1 and karts 2 to 13
			// (12 kart images). Without extra karts the cap is 1, so only the first two slots can
			// be reached.
			int limit = KartCanvas.getInstance().sd.extraKarts > 0 ? 3 + 10 : 1;
			if (cursor < limit) {
				cursor++;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isKeyPressed(4100)) {
			if (cursor >= 4) {
				cursor -= 4;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isKeyPressed(8448)) {
			// Down moves a row of 4, so the cursor must be below 10 to land at 13 or less; -3
			// turns off moving down when there are no extra karts.
			int limit = KartCanvas.getInstance().sd.extraKarts > 0 ? 3 + 7 : -3;
			if (cursor < limit) {
				cursor += 4;
				updateGrid(cursor);
				if (cursor < 2)
					showCarDetail(cursor, true, 2);
				else
					showCarDetail(cursor, true, 8000);
			}

		} else if (isKeyPressed(196640) || isTouched(0, 280, 75, 40)) {
			if (cursor == 0)
				goToState((byte) 116);
			else if (cursor == 1)
				goToState((byte) 114);
			else if (KartCanvas.getInstance().sd.kartStates[cursor - 2]==1) {// 已购买
				showMessageDialog(getString(255), (byte) 0);
			} else {
				showMessageDialog(getStringWithText(254,getString(11+cursor)+"外观"), (byte) 1);
			}
		} else if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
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
		// slot 1 cycles 176 to 178. car_frame wraps at 12, a common multiple of 4 and 3, so both
		// cycles restart together.
		UiNode grid = getLayer("grid");
		((ListItem) grid.findChildById("st0").childAt(0).findChildById(
				"sl0")).setImageId(168 + car_frame % 4);
		((ListItem) grid.findChildById("st0").childAt(0).findChildById(
				"sl1")).setImageId(176 + car_frame % 3);
		car_frame++;
		if (car_frame == 12) {
			car_frame = 0;
		}
		drawTiles();
	}

	private Image[] carImages;
	private short car_frame;

	private void showCarSelect() {
		cursor = KartCanvas.getInstance().sd.getKartSlot();
		scrollOffset = 0;
		// Advances scrollOffset until the selected kart sits at most two rows below the first
		// visible button, but stops once the window reaches the last kart slots, so a cursor near
		// the end of the list stays in place rather than scrolling past it.
		while (cursor - scrollOffset > 2 && cursor < KartCanvas.getInstance().sd.getKartCount() - 2) {
			scrollOffset++;
		}
		selectButton("carsel", cursor - scrollOffset);
		showCode("06073637");
		UiNode carsel = getLayer("carsel");
		for (int i = 0; i < 5; i++) {
			if (i < KartCanvas.getInstance().sd.getKartCount()) {
				((Widget2) carsel.findChildById("bt" + i)).visible = true;
			} else {
				((Widget2) carsel.findChildById("bt" + i)).visible = false;
			}
		}
		setLayerVisible("carsel", true);
	}

	private void navigateCarSelect(int dir) {
		if (state2 == 36) {
			showTutorialPage();
		} else {
			drawTiles();
		}
		drawZodiacSprite(124, 200);

			if (isKeyPressed(16400) || isTouched(0, 130, 40, 54)) {
				byte kart=KartCanvas.getInstance().sd.currentKart;
				PlayerData sd=KartCanvas.getInstance().sd;
				// Steps backward and wraps from index 0 to the last kart; states equal to 0 are
				// skipped, so the loop only ends on an owned kart. If no state is nonzero it never
				// terminates, so kartStates must hold at least one owned kart.
				do{// 向前找到下一辆可用的车
					kart--;
					if(kart<0){
						kart=(byte) (sd.kartStates.length-1);
						// On wrap to the last kart the window is jumped to its final position,
						// getKartCount() - 2, before the cursor is recomputed below.
						this.scrollOffset=(byte) (sd.getKartCount()-2);
					}
				}while(sd.kartStates[kart]==0);
				if(sd.currentKart!=kart){
					sd.currentKart=kart;
					cursor = sd.getKartSlot();
					// Scrolls back until the cursor is no more than two slots ahead of the window
					// start, never below 0.
					while (cursor - 2 < scrollOffset && scrollOffset > 0) {
						scrollOffset--;
					}
					selectButton("carsel", cursor - scrollOffset);
				}
			} else if (isKeyPressed(32832) || isTouched(200, 130, 40, 54)) {
				byte kart=KartCanvas.getInstance().sd.currentKart;
				PlayerData sd=KartCanvas.getInstance().sd;
				// Forward search mirrors the backward one: wraps to 0 and resets the window, and
				// it also needs at least one nonzero state to end.
				do{
					kart++;
					if(kart==sd.kartStates.length){
						kart=0;
						this.scrollOffset=0;
					}
				}while(sd.kartStates[kart]==0);
				if(sd.currentKart!=kart){
					sd.currentKart=kart;
					cursor = sd.getKartSlot();
					while (cursor - scrollOffset > 2 && cursor < sd.getKartCount() - 2) {
						scrollOffset++;
					}
					selectButton("carsel", cursor - scrollOffset);
				}
			}  else if (isKeyPressed(786432) || isTouched(165, 280, 75, 40)) {
				switch (state2) {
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
		// Confirm is checked apart from the chain above, so in one frame it can apply right after
		// a left or right step and commits the kart just chosen.
		if (isKeyPressed(196640) || isTouched(0, 280, 75, 40)) {
			setLayerVisible("carsel", false);
			KartCanvas.getInstance().sd.racer.setKart(KartCanvas.getInstance().sd.currentKart);
			KartCanvas.getInstance().setState((byte) 13);
		}
	}

}
