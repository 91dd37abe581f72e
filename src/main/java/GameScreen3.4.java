public final class GameScreen3 extends GameScreen2 {

  private int[][]     gridTable;
  private byte        state;
  private static final short[]   iconIdsA = {190, 192, 193};
  private static final short[]   iconIdsB = {52, 54, 55};
  private String[]    trackNames;
  private byte        menuStep = 0;

  private void initEditorPanel() {
    mode = 2;
    cursor = flag;
    showCode("08093637");
    UiNode layer;
    if ((layer = getLayer("etor")) != null) {
      for (int i = 0; i < 2; i++) {
        layer.getChild("st" + i).getChild(0).getChild("st0").setFrame(7);
        layer.getChild("st" + i).getChild(0).getChild("st1").setFrame(7);
        layer.getChild("st" + i).getChild(0).getChild("st4").setFrame(7);
        ((UiElement) layer.getChild("st" + i).getChild(0).getChild("st5")).visible = false;
        ((UiElement) layer.getChild("st" + i).getChild(0).getChild("st7")).visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st9").textColor = 0x33CCFF;
        layer.getChild("st" + i).getChild(0).getChild("st9").outlineColor = 0x6699FF;
        layer.getChild("st" + i).getChild(0).getChild("st9").setText(getText(29 + i));
      }
      selectButton("etor", cursor);
    }
    setLayerVisible("etor", true);
  }

  private void selectEditorMode() {
    // Key masks are shared across panels. 0x1004 and 0x2100 move the cursor, 0x30020 confirms, and
    // 0xC0000 goes back.
    if (isKeyPressed(0x1004)) {
      cursor = 0;
      selectButton("etor", cursor);
    } else if (isKeyPressed(0x2100)) {
      cursor = 1;
      selectButton("etor", cursor);
    } else if (isKeyPressed(0xC0000)) {
      goToState((byte) 112);
    } else if (isKeyPressed(0x30020)) {
      // The chosen cursor is kept in flag, so initEditorPanel restores the same selection on the
      // next entry.
      flag = cursor;
      goToState((byte) 49);
    }
    drawTiles();
  }

  private void initFreePanel() {
    mode = 3;
    UiNode layer;
    if ((layer = getLayer("free")) != null) {
      showCode("24252223");
      int offsetY = 25 + KartCanvas.getInstance().tracks[tick][2];
      layer.getChild("st0").getChild(0).getChild("st1").setPos(0, offsetY);
      layer.getChild("st0").getChild(0).getChild("st3").setFrames(4, "0203", 17, 14);
      layer.getChild("st1").getChild(0).getChild("st1").setPos(0, 57);
      layer.getChild("st1").getChild(0).getChild("st3").setFrames(4, "0001", 17, 14);
      layer.getChild("st2").getChild(0).getChild("st0").setFrame(5);
      layer.getChild("st2").getChild(0).getChild("st1").setFrame(5);
      layer.getChild("st3").setPos(0, 30 + tick);
      layer.getChild("st4").textColor = 0xFFFFFF;
      layer.getChild("st4").outlineColor = 0xFF6558;
      layer.getChild("st4").setText(getText(31 + subState));
      // When returning from states 65 or 67, the panel starts in the shifted-out pose with state
      // 2, so the slide-in animation plays on entry.
      if (defaultState == 65 || defaultState == 67) {
        cursor = 0;
        state = 2;
        animTick = 0;
        layer.getChild("st0").setX(80);
        layer.getChild("st3").setX(90);
        ((UiElement) layer.getChild("st1")).visible = false;
        ((UiElement) layer.getChild("st2")).visible = false;
        ((UiElement) layer.getChild("st4")).visible = false;
      } else if (defaultState == 66) {
        cursor = 1;
      } else {
        cursor = 0;
        state = 0;
        animTick = 0;
        ((UiElement) layer.getChild("st1")).visible = true;
        ((UiElement) layer.getChild("st2")).visible = true;
        ((UiElement) layer.getChild("st4")).visible = true;
      }
      selectButton("free", cursor);
    }
    setLayerVisible("free", true);
  }

  private void updateFreeAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animTick += elapsed;
        if (animTick < 200) {
          (layer = getLayer("free")).getChild("st0").setX((short) (56 + 24 * animTick / 200));
          layer.getChild("st3").setX((short) (66 + 24 * animTick / 200));
        } else {
          animTick = 0;
          (layer = getLayer("free")).getChild("st0").setX(56);
          layer.getChild("st3").setX(66);
          // The panel is left only once the slide ends. Cursor 1 never sets state 1, so it has no
          // branch here.
          if (cursor == 0) {
            goToState((byte) 65);
          } else if (cursor == 2) {
            goToState((byte) 67);
          }
        }
        break;
      case 2:
        animTick += elapsed;
        if (animTick < 200) {
          (layer = getLayer("free")).getChild("st0").setX((short) (80 - 24 * animTick / 200));
          layer.getChild("st3").setX((short) (90 - 24 * animTick / 200));
        } else {
          animTick = 0;
          (layer = getLayer("free")).getChild("st0").setX(56);
          layer.getChild("st3").setX(66);
          ((UiElement) layer.getChild("st1")).visible = true;
          ((UiElement) layer.getChild("st2")).visible = true;
          ((UiElement) layer.getChild("st4")).visible = true;
          state = 0;
        }
        break;
      default:
        // Taps are checked before keys. A tap and a confirm key in the same frame can therefore
        // both act on the updated cursor.
        if (isTapped(30, 50, 174, 90)) {
          cursor = 0;
          selectButton("free", cursor);
          state = 1;
          animTick = 0;

          layer = getLayer("free");
          ((UiElement) layer.getChild("st1")).visible = false;
          ((UiElement) layer.getChild("st2")).visible = false;
          ((UiElement) layer.getChild("st4")).visible = false;

          // Passing -1 appears to clear the button highlight while the panel animates away.
          selectButton("free", -1);
        } else if (isTapped(30, 142, 174, 90)) {
          cursor = 1;
          selectButton("free", cursor);
          goToState((byte) 66);
        } else if (isTapped(78, 242, 83, 33)) {
          cursor = 2;
          selectButton("free", cursor);
          state = 1;
          animTick = 0;

          layer = getLayer("free");
          ((UiElement) layer.getChild("st1")).visible = false;
          ((UiElement) layer.getChild("st2")).visible = false;
          ((UiElement) layer.getChild("st4")).visible = false;

          selectButton("free", -1);
        }
        if (isKeyPressed(0x1004)) {
          if (cursor > 0) {
            --cursor;
          }
          selectButton("free", cursor);
        } else if (isKeyPressed(0x2100)) {
          if (cursor < 2) {
            ++cursor;
          }
          selectButton("free", cursor);
        } else if (isKeyPressed(0x30020) || isTapped(0, 280, 75, 40)) {
          switch (cursor) {
            case 0:
            case 2:
              state = 1;
              animTick = 0;

              layer = getLayer("free");
              ((UiElement) layer.getChild("st1")).visible = false;
              ((UiElement) layer.getChild("st2")).visible = false;
              ((UiElement) layer.getChild("st4")).visible = false;

              selectButton("free", -1);
              break;
            case 1:
              goToState((byte) 66);
              break;
          }
          // The early return avoids a second drawTiles call at the end of the method.
          drawTiles();
          return;
        } else if (isKeyPressed(0xC0000) || isTapped(165, 280, 75, 40)) {
          goToState((byte) 112);
        }
    }
    drawTiles();
  }

  private void initTrackPanel() {
    state = 0;
    // The track browser starts at the current tick, so tick must already be a valid index into
    // tracks.
    cursor = tick;
    ResourceLoader loader;
    // If the stream fails to open, trackNames keeps any earlier value. It may still be null on
    // first use, and then indexing it below fails.
    if ((loader = ResourceLoader.getInstance()).openStream(prefixes[3] + "tinf", "cwa")) {
      trackNames = loader.readData()[0];
      loader.close();
    }
    UiNode layer;
    if ((layer = getLayer("ftrack")) != null) {
      showCode("29473637");
      int offsetY = 25 + KartCanvas.getInstance().tracks[cursor][2];
      layer.getChild("st0").getChild(0).getChild("st1").setPos(0, offsetY);
      ((UiElement) layer.getChild("st0").getChild(0).getChild("st2")).visible = false;
      ((UiElement) layer.getChild("st0").getChild(0).getChild("st3")).visible = false;
      layer.getChild("st1").setPos(0, 30 + cursor);
      layer.getChild("ta0").textColor = 0xFFFFFF;
      layer.getChild("ta0").outlineColor = 0x33CCFF;
      String[] parts = {getText(33 + cursor), trackNames[cursor]};
      layer.getChild("ta0").setText(formatText(239, parts));
    }
    setLayerVisible("ftrack", true);
  }

  private void updateTrackAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (35 - 204 * animTick / 250));
          layer.getChild("st1").setY((short) (75 - 204 * animTick / 250));
        } else {
          state = 2;
          animTick = 0;
          layer = getLayer("ftrack");
          // The card is moved off the bottom before the new track's data is loaded, so the content
          // swap is never visible.
          layer.getChild("st0").setY(240);
          layer.getChild("st1").setY(280);
          int offsetY = 25 + KartCanvas.getInstance().tracks[cursor][2];
          layer.getChild("st0").getChild(0).getChild("st1").setPos(0, offsetY);
          layer.getChild("st1").setPos(0, 30 + cursor);
          String[] parts = {getText(33 + cursor), trackNames[cursor]};
          layer.getChild("ta0").setText(formatText(239, parts));
        }
        break;
      case 2:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (240 - 205 * animTick / 250));
          layer.getChild("st1").setY((short) (280 - 205 * animTick / 250));
        } else if (isKeyHeld(0x8040)) {
          state = 1;
          animTick = 0;
          // The track cursor wraps forward past the last entry of tracks back to 0. Holding the
          // key in state 2 chains another state-1 slide without returning to idle.
          if (++cursor == KartCanvas.getInstance().tracks.length) {
            cursor = 0;
          }
        } else {
          state = 0;
          animTick = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(35);
          layer.getChild("st1").setY(75);
          ((UiElement) layer.getChild("st2")).visible = true;
        }
        break;
      case 3:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (35 + 205 * animTick / 250));
          layer.getChild("st1").setY((short) (75 + 205 * animTick / 250));
        } else {
          state = 4;
          animTick = 0;
          layer = getLayer("ftrack");
          // States 3 and 4 mirror 1 and 2. The card leaves downward to 240 and re-enters from -169
          // with the new track.
          layer.getChild("st0").setY(-169);
          layer.getChild("st1").setY(-129);
          int offsetY = 25 + KartCanvas.getInstance().tracks[cursor][2];
          layer.getChild("st0").getChild(0).getChild("st1").setPos(0, offsetY);
          layer.getChild("st1").setPos(0, 30 + cursor);
          String[] parts = {getText(33 + cursor), trackNames[cursor]};
          layer.getChild("ta0").setText(formatText(239, parts));
        }
        break;
      case 4:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ftrack")).getChild("st0").setY((short) (-169 + 204 * animTick / 250));
          layer.getChild("st1").setY((short) (-129 + 204 * animTick / 250));
        } else if (isKeyHeld(0x4010)) {
          state = 3;
          animTick = 0;
          // This wraps backward to the last track index. The byte cast assumes tracks has no more
          // than 128 entries.
          if (--cursor < 0) {
            cursor = (byte) (KartCanvas.getInstance().tracks.length - 1);
          }
        } else {
          state = 0;
          animTick = 0;
          layer = getLayer("ftrack");
          layer.getChild("st0").setY(35);
          layer.getChild("st1").setY(75);
          ((UiElement) layer.getChild("st2")).visible = true;
        }
        break;
      default:
        if (isKeyPressed(0x8040) || isTapped(192, 82, 48, 73)) {
          ((UiElement) getLayer("ftrack").getChild("st2")).visible = false;
          state = 1;
          animTick = 0;
          if (++cursor == KartCanvas.getInstance().tracks.length) {
            cursor = 0;
          }
        } else if (isKeyPressed(0x4010) || isTapped(0, 82, 48, 73)) {
          ((UiElement) getLayer("ftrack").getChild("st2")).visible = false;
          state = 3;
          animTick = 0;
          if (--cursor < 0) {
            cursor = (byte) (KartCanvas.getInstance().tracks.length - 1);
          }
        }
        // Confirm commits the browsed track into tick. Back skips the assignment, so tick keeps
        // its previous value. Both leave through state 64.
        if (isKeyPressed(0x30020) || isTapped(0, 280, 75, 40)) {
          tick = cursor;
        } else if (!isKeyPressed(0xC0000) && !isTapped(165, 280, 75, 40)) {
          break;
        }
        goToState((byte) 64);
        break;
    }
    drawTiles();
  }

  private void resetEditorPanel() {
    // The cursor is restored from subState. handleEditorInput writes subState only on confirm or
    // on a direct tap.
    cursor = subState;
    showCode("22233637");
    UiNode layer;
    if ((layer = getLayer("etor")) != null) {
      for (int i = 0; i < 2; i++) {
        layer.getChild("st" + i).getChild(0).getChild("st0").setFrame(7);
        layer.getChild("st" + i).getChild(0).getChild("st1").setFrame(7);
        layer.getChild("st" + i).getChild(0).getChild("st4").setFrame(7);
        ((UiElement) layer.getChild("st" + i).getChild(0).getChild("st5")).visible = false;
        ((UiElement) layer.getChild("st" + i).getChild(0).getChild("st7")).visible = false;
        layer.getChild("st" + i).getChild(0).getChild("st9").textColor = 0x33CCFF;
        layer.getChild("st" + i).getChild(0).getChild("st9").outlineColor = 0x6699FF;
        layer.getChild("st" + i).getChild(0).getChild("st9").setText(getText(31 + i));
      }
      selectButton("etor", cursor);
    }
    setLayerVisible("etor", true);
  }

  private void handleEditorInput() {
    // A direct tap selects and leaves at once. Key presses below can still run in the same frame.
    if (isTapped(41, 94, 156, 50)) {
      cursor = 0;
      selectButton("etor", cursor);
      subState = cursor;
      goToState((byte) 64);
    } else if (isTapped(41, 169, 156, 50)) {
      cursor = 1;
      selectButton("etor", cursor);
      subState = cursor;
      goToState((byte) 64);
    }
    if (isKeyPressed(0x1004)) {
      cursor = 0;
      selectButton("etor", cursor);
    } else if (isKeyPressed(0x2100)) {
      cursor = 1;
      selectButton("etor", cursor);
    } else if (isKeyPressed(0xC0000) || isTapped(165, 280, 75, 40)) {
      goToState((byte) 64);
    } else if (isKeyPressed(0x30020) || isTapped(0, 280, 75, 40)) {
      subState = cursor;
      goToState((byte) 64);
    }
    drawTiles();
  }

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
    // In the case checked here, mode is forced to 5 and tick is derived from the player's level
    // plus 3. Modes 2 and 3 keep their own tick.
    if (KartCanvas.getInstance().screen.state == 1) {
      if (mode != 2 && mode != 3) {
        tick = (byte) (KartCanvas.getInstance().screen.level + 3);
        mode = 5;
      }
    }
    UiNode layer;
    if ((layer = getLayer("ready")) != null) {
      showCode("29555657");
      int offsetY;
      // Mode 2 does not index tracks with tick, because the editor path has no selected track.
      if (mode == 2) {
        layer.getChild("st0").getChild(0).getChild("st1").setPos(0, 57);
        layer.getChild("st1").setPos(0, -1);
      } else {
        offsetY = 25 + KartCanvas.getInstance().tracks[tick][2];
        layer.getChild("st1").setPos(0, 30 + tick);
        layer.getChild("st0").getChild(0).getChild("st1").setPos(0, offsetY);
      }
      ((UiElement) layer.getChild("st0").getChild(0).getChild("st2")).visible = false;
      ((UiElement) layer.getChild("st0").getChild(0).getChild("st3")).visible = false;
      layer.getChild("st9").textColor = 0xFFFFFF;
      layer.getChild("st9").outlineColor = 0x33CCFF;
      layer.getChild("st9").setText(getText(33 + tick));
      // three icons around the current choice, wrapping at both ends
      for (offsetY = 0; offsetY < 3; ++offsetY) {
        short icon;
        // The wrap maps the window cursor-1..cursor+1 onto indices 0..2. Example: cursor 0 gives
        // indices 2, 0, 1, and cursor 2 gives 1, 2, 0. This holds only while cursor stays in 0..2.
        if (cursor - 1 + offsetY < 0) {
          icon = iconIdsB[cursor + 2 + offsetY];
        } else if (cursor - 1 + offsetY >= 3) {
          icon = iconIdsB[cursor - 4 + offsetY];
        } else {
          icon = iconIdsB[cursor - 1 + offsetY];
        }
        // The icon id is passed as the second setPos argument, in the same way track offsets are
        // passed elsewhere.
        layer.getChild("st" + (offsetY + 3)).setPos(0, icon);
      }
      layer.getChild("st7").textColor = 0xFFFFFF;
      layer.getChild("st7").outlineColor = 0x33CCFF;
      layer.getChild("st7").setText(getText(iconIdsA[cursor]));
    }
    setLayerVisible("ready", true);
    if (KartCanvas.getInstance().saveVersion == 0) {
      setLayerVisible("lock2", true);
    }
  }

  private void updateReadyAnim(int elapsed) {
    UiNode layer;
    switch (state) {
      case 1:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (22 - 35 * animTick / 250));
          layer.getChild("st4").setY((short) (92 - 35 * animTick / 250));
          layer.getChild("st5").setY((short) (162 - 35 * animTick / 250));
        } else {
          state = 2;
          animTick = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(57);
          layer.getChild("st4").setY(127);
          layer.getChild("st5").setY(197);
          layer.getChild("st7").setText(getText(iconIdsA[cursor]));
          // This rebuilds the three icons for the new cursor while the column is parked off-screen
          // at 57/127/197. The next phase then slides it back up to 22/92/162.
          for (int i = 0; i < 3; ++i) {
            short stringID;
            if (cursor - 1 + i < 0) {
              stringID = iconIdsB[cursor + 2 + i];
            } else if (cursor - 1 + i >= 3) {
              stringID = iconIdsB[cursor - 4 + i];
            } else {
              stringID = iconIdsB[cursor - 1 + i];
            }
            layer.getChild("st" + (i + 3)).setPos(0, stringID);
          }
        }
        break;
      case 2:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (57 - 35 * animTick / 250));
          layer.getChild("st4").setY((short) (127 - 35 * animTick / 250));
          layer.getChild("st5").setY((short) (197 - 35 * animTick / 250));
        } else {
          state = 0;
          animTick = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(22);
          layer.getChild("st4").setY(92);
          layer.getChild("st5").setY(162);
          ((UiElement) layer.getChild("st2")).visible = true;
          ((UiElement) layer.getChild("st6")).visible = true;
        }
        break;
      case 3:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (22 + 35 * animTick / 250));
          layer.getChild("st4").setY((short) (92 + 35 * animTick / 250));
          layer.getChild("st5").setY((short) (162 + 35 * animTick / 250));
        } else {
          state = 4;
          animTick = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(-13);
          layer.getChild("st4").setY(57);
          layer.getChild("st5").setY(127);
          layer.getChild("st7").setText(getText(iconIdsA[cursor]));
          // This is the mirror of the state-1 rebuild. The column jumps to -13/57/127 so the slide
          // in state 4 ends at the rest positions 22/92/162.
          for (int i = 0; i < 3; ++i) {
            short stringID;
            if (cursor - 1 + i < 0) {
              stringID = iconIdsB[cursor + 2 + i];
            } else if (cursor - 1 + i >= 3) {
              stringID = iconIdsB[cursor - 4 + i];
            } else {
              stringID = iconIdsB[cursor - 1 + i];
            }
            layer.getChild("st" + (i + 3)).setPos(0, stringID);
          }
        }
        break;
      case 4:
        animTick += elapsed;
        if (animTick < 250) {
          (layer = getLayer("ready")).getChild("st3").setY((short) (-13 + 35 * animTick / 250));
          layer.getChild("st4").setY((short) (57 + 35 * animTick / 250));
          layer.getChild("st5").setY((short) (127 + 35 * animTick / 250));
        } else {
          state = 0;
          animTick = 0;
          layer = getLayer("ready");
          layer.getChild("st3").setY(22);
          layer.getChild("st4").setY(92);
          layer.getChild("st5").setY(162);
          ((UiElement) layer.getChild("st2")).visible = true;
          ((UiElement) layer.getChild("st6")).visible = true;
        }
        break;
      default:
        // While the dialog layer "mb" is visible it takes all input, and the break keeps the icon
        // carousel and the confirm and back handling inactive.
        if (((UiElement) getLayer("mb")).visible) {
          if (isTapped(41, 168, 47, 28)) {
            selectButton("mb", 0);
            setLayerVisible("lock2", false);
            setLayerVisible("ready", false);
            mode = 5;
            // closeDialog is called both before and after setState(13). Keep this order if the
            // state change reopens the dialog.
            closeDialog();
            KartCanvas.getInstance().setState((byte) 13);
            closeDialog();
          } else if (isTapped(148, 168, 49, 27)) {
            selectButton("mb", 1);
            closeDialog();
            goToState((byte) 36);
          } else if (isKeyPressed(0x30020)) {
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
          } else if (isKeyPressed(0xC0000)) {
            closeDialog();
          }
          break;
        } else if (KartCanvas.getInstance().saveVersion != 0) {
          if (isKeyPressed(0x8040) || isTapped(0, 184, 44, 64)) {
            ((UiElement) getLayer("ready").getChild("st2")).visible = false;
            ((UiElement) getLayer("ready").getChild("st6")).visible = false;
            state = 1;
            animTick = 0;
            // The ready cursor cycles through 0..2, which matches the three entries of iconIdsA
            // and iconIdsB.
            if (++cursor == 3) {
              cursor = 0;
            }
            break;
          } else if (isKeyPressed(0x4010) || isTapped(196, 184, 44, 64)) {
            ((UiElement) getLayer("ready").getChild("st2")).visible = false;
            ((UiElement) getLayer("ready").getChild("st6")).visible = false;
            state = 3;
            animTick = 0;
            if (--cursor < 0) {
              cursor = 2;
            }
            break;
          }
        }
        if (isKeyPressed(0xC0000) || isTapped(165, 280, 75, 40)) {
          // A back press from any defaultState other than 34, 49 or 67 does nothing, but the break
          // still consumes the frame.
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
        if (isKeyPressed(0x30020) || isTapped(0, 280, 75, 40)) {
          switch (cursor) {
            case 0:
              goToState((byte) 80);
              break;
            case 1:
              if (KartCanvas.getInstance().saveVersion != 0) {
                goToState((byte) 96);
              } else {
                showMessageDialog(getText(200), (byte) 0);
              }
              break;
            case 2:
              // In mode 2 the third choice does nothing on confirm.
              if (mode == 2) {
                break;
              }
              if ((mode) == 1) {
                final PlayerData pd = KartCanvas.getInstance().screen;
                // In mode 1 a player with coins or a level above 1 skips the tutorial prompt. A
                // fresh player is either sent straight to state 13 when saveVersion is 0, or asked
                // through a yes/no dialog.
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
                goToState((byte) 68);
              }
              break;
          }
        }
    }
    // Modes 1 and 5 draw the tutorial page instead of the tile grid.
    if (mode != 1 && mode != 5) {
      drawTiles();
    } else {
      showTutorialPage();
    }
  }
}
