import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GameScreen2 {

	private boolean dirty;

	private int[][] gridTable;
	// State machine: 5=opening animation, 0=menu idle, 1/2=scroll up (select previous item), 3/4=scroll down (select next item), 6=closing animation
	private byte state;

	// Ids passed to loadImage for the "st7" and "st10" captions, indexed by cursor
	private static final short[] startOffsets = {194, 195, 196, 197, 198, 191};
	private static final short[] optionOffsets = {263, 264, 265, 266, 267, 261};

	// Frame indices for the menu slots, indexed by cursor
	private static final short[] cursorRows = {59, 60, 61, 62, 63, 46};
	private static final short[] cursorCols = {64, 65, 66, 67, 68, 53};
	private Image[] zodiacImages;
	private short[][] frameTable2;
	private int spriteX;
	private int spriteY;
	private int scrollX;
	public boolean animating;
	private int deltaX;
	private int deltaY;
	private short[][] script;
	private byte scriptPos;
	private byte phase = 0;
	private short[] carOrder;

	private void initGameMenu() {
		// State ids 81 to 86 map to cursor 0 to 5, so reopening the menu after an item restores
		// that item; any other id starts at 0.
		switch (state2) {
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
		animTick = 0;

		UiNode _node;
		if ((_node = getLayer("gamemenu")) != null) {
			showCode("0203");
			_node.getChild("st0").getChild(0).getChild("st0").setFrame(0, cursorCols[cursor]);
			_node.getChild("st0").getChild(0).getChild("st1").setFrame(0, cursorRows[cursor]);
			((Widget2) _node.getChild("st0").getChild(0).getChild("st1")).enabled = false;
			// All slots start bunched at the centre, which the opening animation (state 5) spreads
			// out from.
			_node.getChild("st0").setX(60);
			_node.getChild("st0").setY(76);
			for (int slot = 1; slot < 6; slot++) {
				short _col;
				// Slots show the items that follow the cursor, wrapping past 5: with cursor 4,
				// slots 1 to 5 show items 5, 0, 1, 2 and 3.
				if (cursor + slot >= 6) {
					_col = cursorCols[(cursor + slot) - 6];
				} else {
					_col = cursorCols[cursor + slot];
				}
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setX(91);
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setY(101);
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, _col);
				((Widget2) _node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString())).enabled = true;
			}
			_node.getChild("st7").fgColor = 16777215;
			_node.getChild("st7").bgColor = 3394815;
			_node.getChild("st7").setImage(loadImage((int) startOffsets[cursor]));
			_node.getChild("st10").bgColor = 4533454;
			_node.getChild("st10").fgColor = 16777215;
			_node.getChild("st10").setImage(loadImage((int) optionOffsets[cursor]));
			((Widget2) _node.getChild("st10")).enabled = false;
		}
		setLayerVisible("gamemenu", true);
	}

	private void updateMenuAnimation(int _deltaMs) {
		switch (state) {

		case 1: {
			// states 1-2: scrolling upward (cursor decrements) 1 = start, 2 = continue
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX((short) (60 - 45 * animTick / 250));
				_node.getChild("st0").setY((short) (164 - 24 * animTick / 250));
				_node.getChild("st1").setX((short) (1 + 5 * animTick / 250));
				_node.getChild("st1").setY((short) (140 - 38 * animTick / 250));
				_node.getChild("st2").setX((short) (11 + 40 * animTick / 250));
				_node.getChild("st2").setY((short) (64 - 10 * animTick / 250));
				_node.getChild("st3").setX((short) (91 + 40 * animTick / 250));
				_node.getChild("st3").setY((short) (45 + 9 * animTick / 250));
				_node.getChild("st4").setX((short) (171 + 5 * animTick / 250));
				_node.getChild("st4").setY((short) (64 + 38 * animTick / 250));
				_node.getChild("st5").setX((short) (181 - 45 * animTick / 250));
				_node.getChild("st5").setY((short) (140 + 25 * animTick / 250));
				break;
			}

			// ---------- transition complete: snap to final layout ----------
			state = 2;
			// animTick resets so the second half of the scroll again runs over its own 250 ms.
			animTick = 0;
			UiNode _node;
			(_node = getLayer("gamemenu")).getChild("st0").setX(105);
			_node.getChild("st0").setY(140);
			_node.getChild("st1").setX(46);
			_node.getChild("st1").setY(165);
			_node.getChild("st2").setX(6);
			_node.getChild("st2").setY(102);
			_node.getChild("st3").setX(51);
			_node.getChild("st3").setY(54);
			_node.getChild("st4").setX(131);
			_node.getChild("st4").setY(54);
			_node.getChild("st5").setX(176);
			_node.getChild("st5").setY(102);
			_node.getChild("st0").getChild(0).getChild("st0").setFrame(0, cursorCols[cursor]);
			_node.getChild("st0").getChild(0).getChild("st1").setFrame(0, cursorRows[cursor]);
			for (int slot = 1; slot < 6; slot++) {
				short _col;
				if (cursor + slot >= 6) {
					_col = cursorCols[(cursor + slot) - 6];
				} else {
					_col = cursorCols[cursor + slot];
				}
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, _col);
			}
			_node.getChild("st7").setImage(loadImage((int) startOffsets[cursor]));
			_node.getChild("st10").setImage(loadImage((int) optionOffsets[cursor]));
			break;
		}

		case 2: {
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX((short) (105 - 45 * animTick / 250));
				_node.getChild("st0").setY((short) (140 + 24 * animTick / 250));
				_node.getChild("st1").setX((short) (46 - 45 * animTick / 250));
				_node.getChild("st1").setY((short) (165 - 25 * animTick / 250));
				_node.getChild("st2").setX((short) (6 + 5 * animTick / 250));
				_node.getChild("st2").setY((short) (102 - 38 * animTick / 250));
				_node.getChild("st3").setX((short) (51 + 40 * animTick / 250));
				_node.getChild("st3").setY((short) (54 - 9 * animTick / 250));
				_node.getChild("st4").setX((short) (131 + 40 * animTick / 250));
				_node.getChild("st4").setY((short) (54 + 10 * animTick / 250));
				_node.getChild("st5").setX((short) (176 + 5 * animTick / 250));
				_node.getChild("st5").setY((short) (102 + 38 * animTick / 250));
				break;
			}

			UiNode _node;
			(_node = getLayer("gamemenu")).getChild("st0").setX(60);
			_node.getChild("st0").setY(164);
			_node.getChild("st1").setX(1);
			_node.getChild("st1").setY(140);
			_node.getChild("st2").setX(11);
			_node.getChild("st2").setY(64);
			_node.getChild("st3").setX(91);
			_node.getChild("st3").setY(45);
			_node.getChild("st4").setX(171);
			_node.getChild("st4").setY(64);
			_node.getChild("st5").setX(181);
			_node.getChild("st5").setY(140);
			// key still held: keep scrolling
			if (isKeyPressed(41280)) {
				state = 1;
				animTick = 0;
				// The cursor moves at the start of the next step, not when it ends; cursor 0 wraps
				// to 5.
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
				break;
			}
			state = 0;
			animTick = 0;
			((Widget2) _node.getChild("st0").getChild(0).getChild("st1")).enabled = true;
			((Widget2) _node.getChild("st10")).enabled = true;
			break;
		}

		case 3: {
			// states 3-4: scrolling downward (cursor increments) 3 = start, 4 = continue
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX((short) (60 + 45 * animTick / 250));
				_node.getChild("st0").setY((short) (164 - 24 * animTick / 250));
				_node.getChild("st1").setX((short) (1 + 45 * animTick / 250));
				_node.getChild("st1").setY((short) (140 + 25 * animTick / 250));
				_node.getChild("st2").setX((short) (11 - 5 * animTick / 250));
				_node.getChild("st2").setY((short) (64 + 38 * animTick / 250));
				_node.getChild("st3").setX((short) (91 - 40 * animTick / 250));
				_node.getChild("st3").setY((short) (45 + 9 * animTick / 250));
				_node.getChild("st4").setX((short) (171 - 40 * animTick / 250));
				_node.getChild("st4").setY((short) (64 - 10 * animTick / 250));
				_node.getChild("st5").setX((short) (181 - 5 * animTick / 250));
				_node.getChild("st5").setY((short) (140 - 38 * animTick / 250));
				break;
			}

			state = 4;
			animTick = 0;
			UiNode _node;
			(_node = getLayer("gamemenu")).getChild("st0").setX(15);
			_node.getChild("st0").setY(140);
			_node.getChild("st1").setX(6);
			_node.getChild("st1").setY(102);
			_node.getChild("st2").setX(51);
			_node.getChild("st2").setY(54);
			_node.getChild("st3").setX(131);
			_node.getChild("st3").setY(54);
			_node.getChild("st4").setX(176);
			_node.getChild("st4").setY(102);
			_node.getChild("st5").setX(136);
			_node.getChild("st5").setY(165);
			_node.getChild("st0").getChild(0).getChild("st0").setFrame(0, cursorCols[cursor]);
			_node.getChild("st0").getChild(0).getChild("st1").setFrame(0, cursorRows[cursor]);
			for (int slot = 1; slot < 6; slot++) {
				short _col;
				if (cursor + slot >= 6) {
					_col = cursorCols[(cursor + slot) - 6];
				} else {
					_col = cursorCols[cursor + slot];
				}
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).setFrame(0, _col);
			}
			_node.getChild("st7").setImage(loadImage((int) startOffsets[cursor]));
			_node.getChild("st10").setImage(loadImage((int) optionOffsets[cursor]));
			break;
		}

		case 4: {
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX((short) (15 + 45 * animTick / 250));
				_node.getChild("st0").setY((short) (140 + 24 * animTick / 250));
				_node.getChild("st1").setX((short) (6 - 5 * animTick / 250));
				_node.getChild("st1").setY((short) (102 + 38 * animTick / 250));
				_node.getChild("st2").setX((short) (51 - 40 * animTick / 250));
				_node.getChild("st2").setY((short) (54 + 10 * animTick / 250));
				_node.getChild("st3").setX((short) (131 - 40 * animTick / 250));
				_node.getChild("st3").setY((short) (54 - 9 * animTick / 250));
				_node.getChild("st4").setX((short) (176 - 5 * animTick / 250));
				_node.getChild("st4").setY((short) (102 - 38 * animTick / 250));
				_node.getChild("st5").setX((short) (136 + 45 * animTick / 250));
				_node.getChild("st5").setY((short) (165 - 25 * animTick / 250));
				break;
			}

			UiNode _node;
			(_node = getLayer("gamemenu")).getChild("st0").setX(60);
			_node.getChild("st0").setY(164);
			_node.getChild("st1").setX(1);
			_node.getChild("st1").setY(140);
			_node.getChild("st2").setX(11);
			_node.getChild("st2").setY(64);
			_node.getChild("st3").setX(91);
			_node.getChild("st3").setY(45);
			_node.getChild("st4").setX(171);
			_node.getChild("st4").setY(64);
			_node.getChild("st5").setX(181);
			_node.getChild("st5").setY(140);
			// key still held: keep scrolling
			if (isKeyPressed(20500)) {
				state = 3;
				animTick = 0;
				cursor++;
				// The upper bound wraps to 0 here because cursor only ever increments by one.
				if (cursor == 6) {
					cursor = 0;
				}
				break;
			}
			state = 0;
			animTick = 0;
			((Widget2) _node.getChild("st0").getChild(0).getChild("st1")).enabled = true;
			((Widget2) _node.getChild("st10")).enabled = true;
			break;
		}

		case 5: {
			// opening animation: slots spread out from the centre
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX(60);
				_node.getChild("st0").setY((short) (76 + 88 * animTick / 250));
				_node.getChild("st1").setX((short) (91 - 90 * animTick / 250));
				_node.getChild("st1").setY((short) (101 + 39 * animTick / 250));
				_node.getChild("st2").setX((short) (91 - 80 * animTick / 250));
				_node.getChild("st2").setY((short) (101 - 37 * animTick / 250));
				_node.getChild("st3").setX(91);
				_node.getChild("st3").setY((short) (101 - 56 * animTick / 250));
				_node.getChild("st4").setX((short) (91 + 80 * animTick / 250));
				_node.getChild("st4").setY((short) (101 - 37 * animTick / 250));
				_node.getChild("st5").setX((short) (91 + 90 * animTick / 250));
				_node.getChild("st5").setY((short) (101 + 39 * animTick / 250));
				break;
			}

			state = 0;
			animTick = 0;
			UiNode _node;
			(_node = getLayer("gamemenu")).getChild("st0").setX(60);
			_node.getChild("st0").setY(164);
			_node.getChild("st1").setX(1);
			_node.getChild("st1").setY(140);
			_node.getChild("st2").setX(11);
			_node.getChild("st2").setY(64);
			_node.getChild("st3").setX(91);
			_node.getChild("st3").setY(45);
			_node.getChild("st4").setX(171);
			_node.getChild("st4").setY(64);
			_node.getChild("st5").setX(181);
			_node.getChild("st5").setY(140);
			((Widget2) _node.getChild("st0").getChild(0).getChild("st1")).enabled = true;
			((Widget2) _node.getChild("st10")).enabled = true;
			break;
		}

		case 6:
			// closing animation: slots gather in the centre, then the menu is left
			animTick += _deltaMs;
			if (animTick < 250) {
				UiNode _node;
				(_node = getLayer("gamemenu")).getChild("st0").setX(60);
				_node.getChild("st0").setY((short) (164 - 88 * animTick / 250));
				_node.getChild("st1").setX((short) (1 + 90 * animTick / 250));
				_node.getChild("st1").setY((short) (140 - 39 * animTick / 250));
				_node.getChild("st2").setX((short) (11 + 80 * animTick / 250));
				_node.getChild("st2").setY((short) (64 + 37 * animTick / 250));
				_node.getChild("st3").setX(91);
				_node.getChild("st3").setY((short) (45 + 56 * animTick / 250));
				_node.getChild("st4").setX((short) (171 - 80 * animTick / 250));
				_node.getChild("st4").setY((short) (64 + 37 * animTick / 250));
				_node.getChild("st5").setX((short) (181 - 90 * animTick / 250));
				_node.getChild("st5").setY((short) (140 - 39 * animTick / 250));
				break;
			}
			// The state resets before goToState so a later return to this menu does not resume the
			// closing animation.
			state = 0;
			animTick = 0;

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
			// Cursor -1 is set only by the back key or back area; mode decides the screen returned
			// to, and an unlisted mode leaves the state unchanged.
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
			if (isKeyDown(41280)) {
				((Widget2) getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1")).enabled = false;
				((Widget2) getLayer("gamemenu").getChild("st10")).enabled = false;
				state = 1;
				animTick = 0;
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
				break;
			}

			if (isKeyDown(20500)) {
				((Widget2) getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1")).enabled = false;
				((Widget2) getLayer("gamemenu").getChild("st10")).enabled = false;
				state = 3;
				animTick = 0;
				cursor++;
				if (cursor == 6) {
					cursor = 0;
				}
			} else {

				// The select key or the bottom-left area confirms the current cursor; the
				// bottom-right area backs out through cursor -1.
				if (isKeyDown(196640) || isInArea(0, 280, 75, 40)) {
					((Widget2) getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1")).enabled = false;
					((Widget2) getLayer("gamemenu").getChild("st10")).enabled = false;
					state = 6;
					animTick = 0;

				} else if (isKeyDown(786432) || isInArea(165, 280, 75, 40)) {
					((Widget2) getLayer("gamemenu").getChild("st0").getChild(0).getChild("st1")).enabled = false;
					((Widget2) getLayer("gamemenu").getChild("st10")).enabled = false;
					state = 6;
					animTick = 0;
					cursor = -1;
				}
			}
			break;
		}

		// This runs every frame, including frames that end early in an animation branch.
		showTutorialPage();
	}

	private void updateEditor() {
		// Entering the editor always resets to the first entry, whatever was picked before.
		mode = 1;
		cursor = 0;

		showCode("20212223");

		UiNode _node;
		if ((_node = getLayer("etor")) != null) {
			for (int slot = 0; slot < 2; slot++) {
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st0").setAnimSpeed(7);
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st1").setAnimSpeed(7);
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st4").setAnimSpeed(7);
				((Widget2) _node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st5")).enabled = false;
				((Widget2) _node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st7")).enabled = false;
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").fgColor = 3394815;
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").bgColor = 6724095;
				// The two captions use consecutive image ids 27 and 28, one per slot.
				_node.getChild(new StringBuffer()
						.append("st")
						.append((slot))
						.toString()).getChild(0).getChild("st9").setImage(loadImage(27 + slot));
			}
			selectButton("etor", (int) cursor);
		}
		setLayerVisible("etor", true);
	}

	private void handleEditorInput(int _deltaMs) {
		// Tapping an entry both selects it and confirms at once, unlike the keys, which only move
		// the selection.
		if (isInArea(42, 94, 155, 50)) {
			cursor = 0;
			selectButton("etor", (int) cursor);
			goToState((byte) 32);
		} else if (isInArea(42, 169, 155, 50)) {
			cursor = 1;
			selectButton("etor", (int) cursor);
			// Choosing the second entry resets slot and row to 0 before leaving, whether chosen by
			// tap or by confirm key.
			KartCanvas.getInstance().screen.slot = 0;
			KartCanvas.getInstance().screen.row = 0;
			goToState((byte) 32);
		} else if (isKeyDown(4100)) {
			cursor = 0;
			selectButton("etor", (int) cursor);
		} else if (isKeyDown(8448)) {
			cursor = 1;
			selectButton("etor", (int) cursor);
		} else if (isKeyDown(786432) || isInArea(165, 280, 75, 40)) {
			goToState((byte) 112);
		} else if (isKeyDown(196640) || isInArea(0, 280, 75, 40)) {
			// the second entry starts again from the first slot
			if (cursor == 1) {
				KartCanvas.getInstance().screen.slot = 0;
				KartCanvas.getInstance().screen.row = 0;
			}
			goToState((byte) 32);
		}

		showTutorialPage();
	}

	private void showCarInfo() {
		mode = 1;
		subState = 0;
		// Images and table are loaded lazily and kept, so returning to this screen does not reload
		// them.
		if (zodiacImages == null) {
			zodiacImages = ImageStrip.loadFrames("zodiac", 14);
		}
		// The marker position and scroll are set up only on the first load of the table; later
		// entries keep the position left by the last scripted move.
		if (frameTable2 == null) {
			DataFile _file;
			if ((_file = DataFile.getInstance()).open(new StringBuffer().append(resourcePaths[3]).append("zodiac").toString(), "2d")) {
				frameTable2 = _file.shortTable;
				_file.close();
			}
			// start the marker on the table entry of the current slot
			byte _slot;
			// The first slot maps to table entry 0 and any other slot s maps to entry (s - 1) * 5,
			// so slot 1 also starts at entry 0 and slot 3 starts at entry 10.
			int _entry = (_slot = KartCanvas.getInstance().screen.slot) == 0 ? (int) _slot : (_slot - 1) * 5;
			spriteX = frameTable2[_entry][1] + (zodiacImages[frameTable2[_entry][0]].getWidth() >> 1);
			spriteY = frameTable2[_entry][2] + (zodiacImages[frameTable2[_entry][0]].getHeight() >> 1);
			// The view starts with the entry's left edge centred; a negative result is clamped so
			// the map never scrolls past its left edge.
			scrollX = frameTable2[_entry][1] - (viewWidth() >> 1);
			if (scrollX < 0) {
				scrollX = 0;
			}
		}
		animTick = 0;
		// selectedSlot records the slot on entry, read before the story page for that slot is
		// shown.
		selectedSlot = KartCanvas.getInstance().screen.slot;
		UiNode _node;
		(_node = getLayer("chat")).getChild("st2").fgColor = 16777215;
		_node.getChild("st5").fgColor = 16777215;
		_node.getChild("ta0").fgColor = 16777215;
		_node.getChild("ta0").textStyle = FontStyle.standard;
		showLayerPage("story", KartCanvas.getInstance().screen.slot);
	}

	// Draws the map; while animating, moves the marker by (deltaX, deltaY) over 1000 ms and scrolls to follow it
	private void updateDateSetup(int _deltaMs) {
		showTutorialPage();
		if (animating) {
			animTick += _deltaMs;
			if (animTick<1000) {
				// Linear interpolation over 1000 ms: with deltaX = 100 at animTick = 250 the
				// marker sits 25 pixels past spriteX.
				int _fx = spriteX + deltaX * animTick / 1000;
				int _fy = spriteY + deltaY * animTick / 1000;
				// While the marker is in the right half of the view the map scrolls 4 pixels per
				// frame, and within 40 pixels of the left edge it scrolls back; the speed is per
				// frame, not per elapsed time.
				if (_fx - scrollX > viewWidth() >> 1) {
					scrollX += 4;
				} else if (_fx - scrollX < 40) {
					scrollX -= 4;
				}
				for (int _i = 0; _i < frameTable2.length; _i++) {
					int _cx = frameTable2[_i][1] - scrollX;
					int _cy = frameTable2[_i][2];
					// Only entries whose image overlaps the view are drawn; entries are never
					// scrolled vertically, so the y test uses the raw table value.
					if ((_cx >= -zodiacImages[frameTable2[_i][0]].getWidth()) && (_cx < viewWidth()) && (_cy >= -zodiacImages[frameTable2[_i][0]].getHeight()) && (_cy < viewHeight())) {
						screenGraphics.drawImage(zodiacImages[frameTable2[_i][0]],_cx,_cy,20);
					}
				}
				// Anchor 3 centres the marker image on its point, while map entries use anchor 20,
				// their top-left corner.
				screenGraphics.drawImage(zodiacImages[13],_fx - scrollX,_fy,3);
				return;
			} else {
				int _fx = spriteX + deltaX;
				int _fy = spriteY + deltaY;
				// When the time is up the move completes only once the marker is inside the scroll
				// band, so the map may keep scrolling for extra frames before the script advances.
				if (_fx - scrollX > viewWidth() >> 1) {
					scrollX += 4;
				} else if (_fx - scrollX < 40) {
					scrollX -= 4;
				} else {
					animTick = 0;
					animating = false;
					// The script step must advance before spriteX and spriteY take the delta,
					// because runScript may set a new deltaX and deltaY for the next move.
					scriptPos += 1;
					runScript();
					spriteX += deltaX;
					spriteY += deltaY;
					_fx = spriteX;
					_fy = spriteY;
				}
				for (int _i = 0; _i < frameTable2.length; _i++) {
					int _cx = frameTable2[_i][1] - scrollX;
					int _cy = frameTable2[_i][2];
					if ((_cx >= -zodiacImages[frameTable2[_i][0]].getWidth()) && (_cx < viewWidth()) && (_cy >= -zodiacImages[frameTable2[_i][0]].getHeight()) && (_cy < viewHeight())) {
						screenGraphics.drawImage(zodiacImages[frameTable2[_i][0]],_cx,_cy,20);
					}
				}
				screenGraphics.drawImage(zodiacImages[13],_fx - scrollX,_fy,3);
				return;
			}
		} else {
			for (int _i = 0; _i < frameTable2.length; _i++) {
				int _cx = frameTable2[_i][1] - scrollX;
				int _cy = frameTable2[_i][2];
				if ((_cx >= -zodiacImages[frameTable2[_i][0]].getWidth()) && (_cx < viewWidth()) && (_cy >= -zodiacImages[frameTable2[_i][0]].getHeight()) && (_cy < viewHeight())) {
					screenGraphics.drawImage(zodiacImages[frameTable2[_i][0]],_cx,_cy,20);
				}
			}
			screenGraphics.drawImage(zodiacImages[13],spriteX - scrollX,spriteY,3);
			if (isKeyDown(196640)||isInArea(0,0,
					240,320)) {
				// Steps with a type below 3 advance on any tap; higher types wait until the dialog
				// layer is enabled, and closing it comes first.
				if (script[scriptPos][1] < 3) {
					scriptPos += 1;
					runScript();
				} else {
					if (((Widget2) getLayer("mb")).enabled) {
						closeDialog();
						scriptPos += 1;
						runScript();
					}
				}
			}
			return;
		}
	}
}
