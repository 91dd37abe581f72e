import javax.microedition.lcdui.Image;

/**
 * Menu screen for the game hub and the astro panel. The rotating menu always has four entries, and
 * each frame table below holds one value per entry, indexed by cursor 0..3.
 */
public final class GameScreen3 extends GameScreen2 {

	private static final short[] iconFrames = {187,
			189,
			190,
			192};
	private static final short[] labelFrames = {257,
			259,
			260,
			262};
	private static final short[] barFrames = {42, 44, 45, 47};
	private static final short[] selectorFrames = {49,
			51,
			52,
			54};
	/**
	 * state drives updateMenu: 0 idle, 1/2 and 3/4 are the two halves of a rotation, 5 is the
	 * opening slide-in and 6 the closing slide-out.
	 */
	private byte phase = 0;
	private short cursorX, cursorY;
	private short tutorialTimer;
	private byte state;
	private Image backgroundImage;
	private Image[] frames;
	private int[][] gridTable;

	/**
	 * Sets up the rotating menu so the entry for the last state is in front. Leaving ends in state
	 * 5, so the first updateMenu calls play the slide-in from these positions.
	 */
	private void buildGameMenu() {
		mode = 0;
		// A state not listed falls back to entry 0.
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
		tick = animTick = 0;
		int i;
		short s;
		UiNode gameMenuRoot = getLayer("gamemenu");
		UiNode tempRootPtr;
		Widget2 temp;
		if ((tempRootPtr = gameMenuRoot) != null) {
			showCode("131415");
			// The front slot (st0) shows the current entry, and the highlight bar st1 stays hidden
			// until the slide-in ends.
			tempRootPtr.getChild("st0").getChild(0).getChild("st0").setFrame(0, selectorFrames[cursor]);
			tempRootPtr.getChild("st0").getChild(0).getChild("st1").setFrame(0, barFrames[cursor]);
			temp = (Widget2) tempRootPtr.getChild("st0").getChild(0).getChild("st1");
			temp.visible = false;
			// 60,76 is where state 5 starts st0. The other slots are stacked at 91,101, the start
			// point of their state 5 moves.
			tempRootPtr.getChild("st0").setX(60);
			tempRootPtr.getChild("st0").setY(76);
			temp = (Widget2) tempRootPtr.getChild("st4");
			temp.visible = false;
			temp = (Widget2) tempRootPtr.getChild("st5");
			temp.visible = false;
			// The three back slots show the entries after cursor, wrapping modulo 4. For example,
			// cursor 2 gives entries 3, 0 and 1.
			for (i = 1; i < 4; ++i) {
				if (cursor + i >= 4)
					s = selectorFrames[cursor + i - 4];
				else
					s = selectorFrames[cursor + i];
				tempRootPtr.getChild("st" + i).setX(91);
				tempRootPtr.getChild("st" + i).setY(101);
				tempRootPtr.getChild("st" + i).setFrame(0, s);
				temp = (Widget2) tempRootPtr.getChild("st" + i);
				temp.visible = true;
			}
			tempRootPtr.getChild("st7").fillColor = 16777215;
			tempRootPtr.getChild("st7").outlineColor = 3394815;
			tempRootPtr.getChild("st7").setText(getText(iconFrames[cursor]));
			tempRootPtr.getChild("st10").outlineColor = 4533454;
			tempRootPtr.getChild("st10").fillColor = 16777215;
			tempRootPtr.getChild("st10").setText(getText(labelFrames[cursor]));
			temp = (Widget2) tempRootPtr.getChild("st10");
			temp.visible = false;
		}
		setLayerVisible("gamemenu", true);
	}

	/**
	 * Moves the menu forward by deltaTime milliseconds. Each moving state takes 250 ms and
	 * interpolates every slot linearly. Multiplying before dividing keeps integer precision. For
	 * example, at animTick 125 in state 1, st0 is at x = 60 - 5625/250 = 38.
	 */
	private void updateMenu(int deltaTime) {
		int index;
		short state2;
		UiNode layer, parent;
		switch (state) {
			// First half of a rotation toward a lower cursor. The slots slide from rest to a
			// midpoint, the frames are swapped, then state 2 slides back to rest.
			case 1:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (60 - 45 * animTick / 250));
					layer.getChild("st0").setY((short) (164 - 29 * animTick / 250));
					layer.getChild("st1").setX((short) (1 + 20 * animTick / 250));
					layer.getChild("st1").setY((short) (110 - 40 * animTick / 250));
					layer.getChild("st2").setX((short) (92 + 45 * animTick / 250));
					layer.getChild("st2").setY((short) (36 + 20 * animTick / 250));
					layer.getChild("st3").setX((short) (182 - 20 * animTick / 250));
					layer.getChild("st3").setY((short) (110 + 40 * animTick / 250));
				} else {
					state = 2;
					animTick = 0;
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(105);
					layer.getChild("st0").setY(135);
					layer.getChild("st1").setX(21);
					layer.getChild("st1").setY(150);
					layer.getChild("st2").setX(47);
					layer.getChild("st2").setY(56);
					layer.getChild("st3").setX(162);
					layer.getChild("st3").setY(70);
					// cursor has already changed, so the frames are refreshed at the midpoint,
					// where the swap is hidden by the motion.
					layer.getChild("st0").getChild(0).getChild("st0").setFrame(0, selectorFrames[cursor]);
					layer.getChild("st0").getChild(0).getChild("st1").setFrame(0, barFrames[cursor]);
					for (int i = 1; i < 4; ++i) {
						if (cursor + i >= 4)
							state2 = selectorFrames[cursor + i - 4];
						else
							state2 = selectorFrames[cursor + i];
						layer.getChild("st" + i).setFrame(0, state2);
					}
					layer.getChild("st7").setText(getText(iconFrames[cursor]));
					layer.getChild("st10").setText(getText(labelFrames[cursor]));
				}
				break;
			case 2:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (105 - 45 * animTick / 250));
					layer.getChild("st0").setY((short) (135 + 29 * animTick / 250));
					layer.getChild("st1").setX((short) (21 - 20 * animTick / 250));
					layer.getChild("st1").setY((short) (150 - 40 * animTick / 250));
					layer.getChild("st2").setX((short) (47 + 45 * animTick / 250));
					layer.getChild("st2").setY((short) (56 - 20 * animTick / 250));
					layer.getChild("st3").setX((short) (162 + 20 * animTick / 250));
					layer.getChild("st3").setY((short) (70 + 40 * animTick / 250));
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
					// Holding the key chains another rotation without a stop at idle. The
					// highlight and the label reappear only once the menu stops.
					if (isKeyHeld(41280)) {
						state = 1;
						animTick = 0;
						cursor--;
						// Wraps from 0 back to 3.
						if (cursor < 0)
							cursor = 3;
					} else {
						state = 0;
						animTick = 0;
						((Widget2) layer.getChild("st0").getChild(0).getChild("st1")).visible = true;
						((Widget2) layer.getChild("st10")).visible = true;
					}
				}
				break;
			// Mirror of states 1/2 for a rotation toward a higher cursor.
			case 3:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (60 + 45 * animTick / 250));
					layer.getChild("st0").setY((short) (164 - 29 * animTick / 250));
					layer.getChild("st1").setX((short) (1 + 20 * animTick / 250));
					layer.getChild("st1").setY((short) (110 + 40 * animTick / 250));
					layer.getChild("st2").setX((short) (92 - 45 * animTick / 250));
					layer.getChild("st2").setY((short) (36 + 20 * animTick / 250));
					layer.getChild("st3").setX((short) (182 - 20 * animTick / 250));
					layer.getChild("st3").setY((short) (110 - 40 * animTick / 250));
				} else {
					state = 4;
					animTick = 0;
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
							state2 = selectorFrames[cursor + i - 4];
						else
							state2 = selectorFrames[cursor + i];
						layer.getChild("st" + i).setFrame(0, state2);
					}
					layer.getChild("st7").setText(getText(iconFrames[cursor]));
					layer.getChild("st10").setText(getText(labelFrames[cursor]));
				}
				break;
			case 4:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX((short) (15 + 45 * animTick / 250));
					layer.getChild("st0").setY((short) (135 + 29 * animTick / 250));
					layer.getChild("st1").setX((short) (21 - 20 * animTick / 250));
					layer.getChild("st1").setY((short) (70 + 40 * animTick / 250));
					layer.getChild("st2").setX((short) (137 - 45 * animTick / 250));
					layer.getChild("st2").setY((short) (56 - 20 * animTick / 250));
					layer.getChild("st3").setX((short) (162 + 20 * animTick / 250));
					layer.getChild("st3").setY((short) (150 - 40 * animTick / 250));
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
					if (isKeyHeld(20500)) {
						state = 3;
						animTick = 0;
						cursor++;
						// Wraps from 3 back to 0.
						if (cursor == 4)
							cursor = 0;
					} else {
						state = 0;
						animTick = 0;
						((Widget2) layer.getChild("st0").getChild(0).getChild("st1")).visible = true;
						((Widget2) layer.getChild("st10")).visible = true;
					}
				}
				break;
			// Slide-in from the stacked layout set up by buildGameMenu to the rest layout.
			case 5:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY((short) (76 + 88 * animTick / 250));
					layer.getChild("st1").setX((short) (91 - 90 * animTick / 250));
					layer.getChild("st1").setY((short) (101 + 9 * animTick / 250));
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY((short) (101 - 65 * animTick / 250));
					layer.getChild("st3").setX((short) (91 + 90 * animTick / 250));
					layer.getChild("st3").setY((short) (101 + 9 * animTick / 250));
				} else {
					state = 0;
					animTick = 0;
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY(164);
					layer.getChild("st1").setX(1);
					layer.getChild("st1").setY(110);
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY(36);
					layer.getChild("st3").setX(182);
					layer.getChild("st3").setY(110);
					((Widget2) layer.getChild("st0").getChild(0).getChild("st1")).visible = true;
					((Widget2) layer.getChild("st10")).visible = true;
					// With saveVersion 0, only entry 0 can be picked, so the lock overlay goes up
					// once the menu is at rest.
					index = KartCanvas.getInstance().saveVersion;
					if (index == 0)
						setLayerVisible("lock", true);
				}
				break;
			// Slide-out in reverse. When it ends, the screen picked by cursor opens.
			case 6:
				animTick += deltaTime;
				if (animTick < 250) {
					layer = getLayer("gamemenu");
					layer.getChild("st0").setX(60);
					layer.getChild("st0").setY((short) (164 - 88 * animTick / 250));
					layer.getChild("st1").setX((short) (1 + 90 * animTick / 250));
					layer.getChild("st1").setY((short) (110 - 9 * animTick / 250));
					layer.getChild("st2").setX(92);
					layer.getChild("st2").setY((short) (36 + 65 * animTick / 250));
					layer.getChild("st3").setX((short) (182 - 90 * animTick / 250));
					layer.getChild("st3").setY((short) (110 - 9 * animTick / 250));
				} else {
					state = 0;
					animTick = 0;
					switch (cursor) {
						case 0:
							// A progress of 0 sends entry 0 to a different state than a saved game
							// does.
							if (KartCanvas.getInstance().screen.progress == 0)
								goToState((byte) 32);
							else
								goToState((byte) 35);
							break;
						case 1:
							index = KartCanvas.getInstance().saveVersion;
							if (index != 0)
								goToState((byte) 64);
							else
								showMessageDialog(getText(200), (byte) 0);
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
								showMessageDialog(getText(200), (byte) 0);
							break;
						// cursor is -1 only after the back message is confirmed. Then the screen
						// object is dropped before going back to state 1.
						default:
							KartCanvas.getInstance().screen = null;
							goToState((byte) 1);
							break;
					}
				}
				break;
			default:
				// While the message box is visible, input goes only to it, so the menu cannot
				// rotate behind it.
				if (((Widget2) getLayer("mb")).visible) {
					if (isTouchedIn(41, 168, 47, 28)) {
						selectButton("mb", 0);
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						parent = getLayer("gamemenu");
						Widget2 temp = (Widget2) parent.getChild("st0").getChild(0).getChild("st1");
						temp.visible = false;
						parent = getLayer("gamemenu");
						temp = (Widget2) parent.getChild("st10");
						temp.visible = false;
						state = 6;
						animTick = 0;
						// Setting -1 routes the slide-out to the default branch of the cursor
						// switch.
						cursor = -1;
						onMessageBoxClosed();
					} else if (isTouchedIn(148, 168, 49, 27)) {
						selectButton("mb", 1);
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						// Declining replays the slide-in, which brings the highlight back and,
						// with saveVersion 0, the lock.
						state = 5;
						animTick = 0;
						onMessageBoxClosed();

					} else if (isKeyPressed(196640) || isTouchedIn(0, 280, 70, 40)) {
						if (isDialogConfirmed()) {
							index = KartCanvas.getInstance().saveVersion;
							if (index == 0)
								setLayerVisible("lock", false);
							parent = getLayer("gamemenu");
							Widget2 temp = (Widget2) parent.getChild("st0").getChild(0).getChild("st1");
							temp.visible = false;
							parent = getLayer("gamemenu");
							temp = (Widget2) parent.getChild("st10");
							temp.visible = false;
							state = 6;
							animTick = 0;
							cursor = -1;
						} else {
							index = KartCanvas.getInstance().saveVersion;
							if (index == 0)
								setLayerVisible("lock", false);
							state = 5;
							animTick = 0;
						}
						onMessageBoxClosed();
					}
				} else {
					index = KartCanvas.getInstance().saveVersion;
					// Rotation is allowed only with a nonzero saveVersion.
					if (index != 0 && isKeyPressed(41280)) {
						parent = getLayer("gamemenu");
						Widget2 temp = (Widget2) parent.getChild("st0").getChild(0).getChild("st1");
						temp.visible = false;
						parent = getLayer("gamemenu");
						temp = (Widget2) parent.getChild("st10");
						temp.visible = false;
						state = 1;
						animTick = 0;
						cursor--;
						if (cursor < 0)
							cursor = 3;
					} else if ((index = KartCanvas.getInstance().saveVersion) != 0 && isKeyPressed(20500)) {
						parent = getLayer("gamemenu");
						Widget2 temp = (Widget2) parent.getChild("st0").getChild(0).getChild("st1");
						temp.visible = false;
						parent = getLayer("gamemenu");
						temp = (Widget2) parent.getChild("st10");
						temp.visible = false;
						state = 3;
						animTick = 0;
						cursor++;
						if (cursor == 4)
							cursor = 0;
					} else if (isKeyPressed(196640) || isTouchedIn(0, 280, 75, 40)) {
						index = KartCanvas.getInstance().saveVersion;
						if (index == 0)
							setLayerVisible("lock", false);
						parent = getLayer("gamemenu");
						Widget2 temp = (Widget2) parent.getChild("st0").getChild(0).getChild("st1");
						temp.visible = false;
						parent = getLayer("gamemenu");
						temp = (Widget2) parent.getChild("st10");
						temp.visible = false;
						state = 6;
						animTick = 0;
					} else if (isKeyPressed(786432) || isTouchedIn(165, 280, 75, 40)) {
						showMessageDialog(getText(12), (byte) 1);
					}
				}
				break;
		}
		// Runs every frame, whatever the state.
		showTutorialPage();
	}

	/**
	 * Fills ta0 for the astro slot at cursor. Column 6 is -1, -2, or a row index into stones.
	 */
	private void updateAstroInfo() {
		UiNode root = getLayer("astro");
		// A value of -1 formats text 204 with column 3 of the slot.
		if (KartCanvas.getInstance().screen.astros[cursor][6] == -1)
			root.getChild("ta0").setText(getText(204, KartCanvas.getInstance().screen.astros[cursor][3]));
		else if (KartCanvas.getInstance().screen.astros[cursor][6] == -2) {
			// A value of -2 picks a fixed line by column 2, from 0 to 5. Other values leave ta0
			// unchanged.
			switch (KartCanvas.getInstance().screen.astros[cursor][2]) {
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
			// Two text ids from the stone row, then a separator.
			String desc = "" + getText((int) KartCanvas.getInstance().stones[KartCanvas.getInstance().screen.astros[cursor][6]][2]) +
					getText((int) KartCanvas.getInstance().stones[KartCanvas.getInstance().screen.astros[cursor][6]][1]) + "，";
			// Column 15 is a text template id. Ids 82..85 take another text, 69 plus column 14. Id
			// 88 takes no argument. All others take column 14 as a number.
			if ((index = KartCanvas.getInstance().stones[KartCanvas.getInstance().screen.astros[cursor][6]][15]) >= 82 && index < 86)
				desc += getText(index, getText(69 + KartCanvas.getInstance().stones[KartCanvas.getInstance().screen.astros[cursor][6]][14]));
			else if (index == 88)
				desc += getText((int) index);
			else
				desc += getText((int) index, (int) KartCanvas.getInstance().stones[KartCanvas.getInstance().screen.astros[cursor][6]][14]);
			root.getChild("ta0").setText(desc);
		}
	}

	/**
	 * Opens the astro panel. The images are loaded once and kept for later calls.
	 */
	private void showAstro() {
		if (backgroundImage == null)
			backgroundImage = ImageLoader.getImage("a0");
		if (frames == null)
			frames = ImageLoader.getImages("sdx", 2);
		// Every slot with column 1 equal to -1 moves cursor, so the last such slot wins. If none
		// matches, cursor keeps its previous value, which must still be a valid slot.
		for (byte i = 0; i < KartCanvas.getInstance().screen.astros.length; ++i) {
			if (KartCanvas.getInstance().screen.astros[i][1] == -1) {
				cursor = i;
				cursorX = KartCanvas.getInstance().screen.astros[cursor][4];
				cursorY = KartCanvas.getInstance().screen.astros[cursor][5];
			}
		}
		setHeaderText(45);
		UiNode root;
		if ((root = getLayer("astro")) != null) {
			showCode("0203");
			root.getChild("st1").setImage(106, "1617", 13, 13);
			root.getChild("st2").setImage(112, "" + KartCanvas.getInstance().screen.count, 7, 10);
			root.getChild("ta0").fillColor = 16777215;
			root.getChild("ta0").outlineColor = 3394815;
			root.getChild("st3").fillColor = 16777215;
			root.getChild("st3").outlineColor = 3394815;
			root.getChild("st3").setText(getText(13 + KartCanvas.getInstance().screen.countItems()));
			updateAstroInfo();
		}
		setLayerVisible("astro", true);
		// The tutorial shows only the first time. The flag is saved before the tutorial is drawn,
		// so it does not come back after a restart even if the tutorial is not finished.
		if (KartCanvas.getInstance().screen.flags[4] == 0) {
			KartCanvas.getInstance().screen.flags[4] = 1;
			KartCanvas.getInstance().screen.saveProgress();
			UiNode parent = getLayer("tuto");
			parent.getChild("st0").getChild(0).getChild("st0").setAlign(7);
			parent.getChild("st0").getChild(0).getChild("st1").setAlign(7);
			parent.getChild("st0").getChild(0).getChild("st4").setAlign(7);
			parent.getChild("st0").getChild(0).getChild("st6").setImage(4, "1516", 17, 14);
			parent.getChild("ta3").fillColor = 6375110;
			parent.getChild("ta3").setText(getText(227));
			Widget2 temp2 = (Widget2) parent.getChild("ta3");
			temp2.visible = true;
			temp2 = (Widget2) parent.getChild("st4");
			temp2.visible = false;
			parent.getChild("st4").fillColor = 6375110;
			parent.getChild("st4").setText("点击此处继续");
			// Only ta3 is left visible among the tutorial texts. st4 is set up now but stays
			// hidden.
			for (int i = 0; i < 3; i++) {
				temp2 = (Widget2) parent.getChild("st" + (i + 1));
				temp2.visible = false;
				temp2 = (Widget2) parent.getChild("ta" + i);
				temp2.visible = false;
			}
			setLayerVisible("tuto", true);
			// A value of -1 marks the tutorial as just opened for showTutorialPage.
			tutorialTimer = -1;
			animTick = 0;
		}
	}

}
