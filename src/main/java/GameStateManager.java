/*
 * Runs the game's non-play screens as a byte state machine: boot, two logos, a sound question,
 * title, loading, level intro text, board map, ending, stage clear, and a menu state drawn over
 * the previous screen. Transitions are queued in pendingState by setState, advanceState, showMenu
 * or enterLoading. The next update applies the queued state, runs its one-time entry work, then
 * its per-frame work. paintState draws a state and then releases any sprite that setState flagged
 * dirty, so that sprite is still drawn in that paint. handleInput turns keyDownMask bits into menu
 * openings or transitions, depending on the state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameStateManager {
    /**
     * Holds one of the STATE_ values. Because a pendingState of 0 means nothing is queued,
     * STATE_INIT (0) can never be queued as a target.
     */
    public static byte currentState = 0;
    /**
     * This is the screen the menu was opened over; setState restores it when the menu closes, and
     * STATE_IN_MENU paints it underneath.
     */
    public static byte previousState = 0;
    public static byte pendingState = 0;

    /**
     * sprite and overlaySprite are the two loaded ViewFactory resources. The dirty flags ask
     * paintState to release them after its next draw.
     */
    public static ViewFactory sprite = null;
    public static ViewFactory overlaySprite = null;
    public static boolean spriteDirty;
    public static boolean overlayDirty;

    /**
     * In STATE_BOARD, entry and each key press set this to 19, and update adds one each frame.
     * paintState draws the map only while it is at most 20, so the map is repainted about once
     * after each of those events.
     */
    public static int stateFrames;
    public static int bootStep;

    /**
     * textId and labelId are string ids for the scrolling text and its heading; -1 means none is
     * set.
     */
    public static int textId = -1;
    public static int labelId = -1;

    /**
     * rowIndex counts wrapped rows already scrolled past the top; rowCount is the total number of
     * wrapped rows.
     */
    public static int rowIndex;
    public static int rowCount;

    /**
     * scrollY is the pixel y where drawing starts from row rowIndex. scrollVelocity is added to it
     * once per update.
     */
    public static int scrollY = MainCanvas.height;
    public static int scrollVelocity;

    public static boolean showUp;
    public static boolean showDown;

    public static boolean awaitingInput = true;

    /**
     * When true, the title shows the splash layout; when false, it shows the menu layout (see
     * paintTitle).
     */
    public static boolean introPending;

    /**
     * skipIntro sends the title straight into menu 0. skipNextPaint makes one title paint draw
     * nothing.
     */
    public static boolean skipIntro;
    public static boolean skipNextPaint;

	public static final void update() {
		if (pendingState != 0) {
			previousState = currentState;
			currentState = pendingState;
			pendingState = 0;
			// Resets the tick counter so that per-state timers such as the logo delay start from
			// zero.
			MainCanvas.stateTicks = 0;
			// In level-select play, the level comes from selectedLevel and mode is forced to 0.
			int levelIndex = ChainGame.levelSelectPlay ? ChainGame.selectedLevel : ChainGame.levelIndex;
			byte mode = ChainGame.levelSelectPlay ? 0 : ChainGame.mode;
			// The soft-key hints are string ids; UI_TEXT_OFF hides a hint. handleInput compares
			// these same fields to decide whether the right key acts.
			if (currentState == STATE_INTRO || currentState == STATE_BOARD) {
				GameScreen.leftHint = STR_BACK;
			} else {
				GameScreen.leftHint = UI_TEXT_OFF;
			}
			if (currentState == STATE_TITLE && !skipIntro) {
				GameScreen.rightHint = STR_NEXT;
			} else if (currentState == STATE_ENDING || currentState == STATE_BOARD) {
				GameScreen.rightHint = STR_VIEW;
			} else {
				GameScreen.rightHint = UI_TEXT_OFF;
			}
			switch (currentState) {
			// Resource 10 loaded here is the progress strip that paintState steps through while
			// booting.
			case STATE_BOOT:
				bootStep = 0;
				GameUtils.yieldThread();
				ViewFactory.reset();
				ViewFactory.init();
				GameUtils.loadFont();
				GameUtils.loadAssets();
				overlaySprite = ViewFactory.load(10);
				break;
			// Both logo states use resource 20 and differ only in the frame they show.
			case STATE_FIRST_LOGO:
				sprite = ViewFactory.load(20);
				if (sprite != null) {
					sprite.setFrame(1);
				}
				break;
			case STATE_SECOND_LOGO:
				sprite = ViewFactory.load(20);
				if (sprite != null) {
					sprite.setFrame(0);
				}
				break;
			case STATE_SOUND_QUESTION:
				// The return keeps this state's per-frame advanceState from running now. It runs
				// only after the menu closes and setState restores STATE_SOUND_QUESTION, which
				// then moves on to the title.
				showMenu(18);
				return;
			case STATE_TITLE:
				overlaySprite = ViewFactory.load(9);
				introPending = true;
				if (skipIntro) {
					showMenu(0);
				}
				break;
			case STATE_LOADING:
				overlaySprite = ViewFactory.load(10);
				// Starts the stage counter that the per-frame code steps until ChainGame.stage
				// reaches 6.
				ChainGame.setLevel(mode, levelIndex);
				EffectSystem.clear();
				break;
			case STATE_INTRO: {
				MainCanvas.keyDownMask = 0;
				// A negative index, such as the -1 set when a new game starts, falls back to badge
				// 0. For example, badge 2 gives textId 334 and labelId 324.
				byte badge = levelIndex < 0 ? 0 : ChainGame.levelData[levelIndex][4];
				overlaySprite = ViewFactory.load(16);
				textId = 332 + badge;
				labelId = 322 + badge;
				rowIndex = 0;
				// The wrap width matches the width-20 box that paintIntro draws, so rowCount
				// agrees with what is shown.
				rowCount = GameUtils.countLines(textId, MainCanvas.width - 20);
				scrollY = 40;
				scrollVelocity = 0;
				awaitingInput = true;
				stateFrames = 0;
				break;
			}
			case STATE_BOARD:
				// Levels 18 and above (levelIndex+1 >= 19) use map 14; lower levels use map 13.
				// paintMap makes the same split.
				sprite = levelIndex + 1 >= 19 ? ViewFactory.load(14) : ViewFactory.load(13);
				overlaySprite = ViewFactory.load(16);
				if (sprite != null) {
					sprite.setFrame(0);
				}
				// Set to 19 so that the first per-frame increment makes it 20, the value paintMap
				// treats as the finished slide.
				stateFrames = 19;
				EffectSystem.clear();
				break;
			case STATE_ENDING:
				sprite = ViewFactory.load(9);
				if (sprite != null) {
					sprite.setFrame(0);
				}
				MainCanvas.stateTicks = 0;
				textId = 343;
				rowIndex = 0;
				rowCount = GameUtils.countLines(textId, MainCanvas.width - 20);
				// The ending text starts one 9-pixel row above the bottom edge and scrolls upward.
				scrollY = MainCanvas.height - 9;
				awaitingInput = true;
				break;
			case STATE_STAGE_CLEAR:
				overlaySprite = ViewFactory.load(10);
				// Loads stage-clear content in mode 3, with argument 2 for levels past the first
				// map and 1 otherwise.
				ChainGame.setLevel(3, levelIndex + 1 >= 19 ? 2 : 1);
				EffectSystem.clear();
				break;
			default:
				break;
			}
		}
		switch (currentState) {
		case STATE_BOOT:
			// boot work is spread over several frames
			if (bootStep == 0) {
				BaseView.init();
				Ball.yieldThread();
				Chunk.reset();
				Bike.yieldThread();
				MainCanvas.collectGarbage();
			} else if (bootStep == 1) {
				ChainGame.init();
				GameScreen.init();
			} else if (bootStep == 2) {
				GameUtils.loadAudio();
				GameUtils.initDisplay();
			} else if (bootStep == 3) {
				GameUtils.loadGame(true);
			} else if (bootStep == 4) {
				GameUtils.musicEnabled = true;
				GameUtils.sfxEnabled = true;
			} else if (bootStep == 5) {
				advanceState();
			}
			bootStep++;
			return;
		case STATE_FIRST_LOGO:
			// The logo stays up until stateTicks, reset to 0 on entry, passes 15.
			if (MainCanvas.stateTicks > 15) {
				advanceState();
				return;
			}
			break;
		case STATE_SECOND_LOGO:
			if (MainCanvas.stateTicks > 15) {
				advanceState();
				return;
			}
			break;
		case STATE_SOUND_QUESTION:
			advanceState();
			return;
		case STATE_TITLE:
			// The title does nothing per frame; only handleInput leaves it.
			return;
		case STATE_LOADING:
		case STATE_STAGE_CLEAR:
			// Loading ends in a PLAY_STATE request, and stage clear ends in STATE_BOARD; both end
			// once the stage reaches 6.
			ChainGame.updateStage();
			if (ChainGame.stage >= 6) {
				advanceState();
				return;
			}
			break;
		case STATE_INTRO:
		case STATE_ENDING: {
			stateFrames++;
			// text scrolls one 9 pixel row at a time
			int scrollTop = currentState == STATE_INTRO ? 40 : -9;
			int scrollBottom = currentState == STATE_INTRO ? 40 : MainCanvas.height;
			int pageSize = (scrollBottom - scrollTop) / 9;
			if (currentState == STATE_ENDING) {
				scrollVelocity = -2;
			}
			scrollY += scrollVelocity;
			showDown = true;
			showUp = true;
			// The down arrow goes away only at the last scroll position, with the block a full row
			// above scrollTop.
			if ((rowIndex == rowCount - pageSize - 2 || rowCount <= pageSize) && scrollY <= scrollTop - 9) {
				showDown = false;
			}
			if (scrollY >= 40 && rowIndex <= 0) {
				showUp = false;
			}
			// Scrolling up past a full row trades 9 pixels for one row. In the intro at -9 per
			// frame, scrollY goes from 40 to 31, then to 22; 22 is below 31, so it becomes 31 and
			// rowIndex becomes 1.
			if (scrollVelocity < 0 && scrollY < scrollTop - 9) {
				// Only the intro stops at its last page. The ending keeps scrolling until every
				// row has gone.
				if ((rowIndex == rowCount - pageSize - 2 || rowCount <= pageSize) && currentState != STATE_ENDING) {
					scrollY = scrollTop - 9;
					return;
				}
				scrollY += 9;
				rowIndex++;
			}
			if (scrollVelocity > 0 && scrollY > scrollTop) {
				// At the first row, the intro cannot scroll further down than scrollBottom. The
				// break skips the ending check, which cannot apply in the intro.
				if (rowIndex <= 0) {
					if (scrollY > scrollBottom) {
						scrollY = scrollBottom;
						return;
					}
					break;
				}
				scrollY -= 9;
				rowIndex--;
			}
			// The ending finishes once rowIndex has passed every row, and then returns to the
			// title.
			if (currentState == STATE_ENDING && rowIndex >= rowCount) {
				advanceState();
				return;
			}
			break;
		}
		case STATE_BOARD:
			EffectSystem.update();
			stateFrames++;
			return;
		case STATE_IN_MENU:
			// Effects keep running under the menu while GameScreen updates it.
			EffectSystem.update();
			GameScreen.update();
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the state as a parameter so that STATE_IN_MENU can repaint previousState under the
	 * menu through a recursive call.
	 */
	public static final void paintState(int state, Graphics g) {
		switch (state) {
		// One loading screen serves boot, loading and stage clear. The progress frame trails
		// bootStep or stage by one.
		case STATE_BOOT:
		case STATE_LOADING:
		case STATE_STAGE_CLEAR: {
			MainCanvas.setClipArea(g);
			g.setColor(0xc7ba86);
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			// Boot shows bootStep and the others show ChainGame.stage; setFrame uses that value
			// minus one.
			int frame = currentState == STATE_BOOT ? bootStep : ChainGame.stage;
			int tipY = MainCanvas.halfHeight;
			GameUtils.drawStringById(g, 163, MainCanvas.halfWidth, tipY, 1);
			if (overlaySprite != null) {
				overlaySprite.setFrame(frame - 1);
			}
			if (overlaySprite != null) {
				// The strip is centred, 8 pixels below the string 163 drawn at half height.
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, tipY + 8, g);
			}
			break;
		}
		case STATE_FIRST_LOGO:
			MainCanvas.setClipArea(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			if (sprite != null) {
				sprite.draw(MainCanvas.halfWidth - sprite.getWidth() / 2, MainCanvas.halfHeight - sprite.getHeight() / 2, g);
			}
			break;
		case STATE_SECOND_LOGO:
			MainCanvas.setClipArea(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			if (sprite != null) {
				// The second logo is drawn 4 pixels above centre.
				sprite.draw(MainCanvas.halfWidth - sprite.getWidth() / 2, MainCanvas.halfHeight - sprite.getHeight() / 2 - 4, g);
			}
			break;
		case STATE_SOUND_QUESTION:
			MainCanvas.setClipArea(g);
			g.setColor(0xc7ba86);
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			break;
		case STATE_TITLE:
			// The skip lasts for one paint and then clears itself.
			if (skipNextPaint) {
				skipNextPaint = false;
				break;
			}
			paintTitle(g);
			break;
		case STATE_INTRO:
			paintIntro(g);
			break;
		case STATE_BOARD:
			if (stateFrames > 20) {
				break;
			}
			paintMap(g);
			EffectSystem.render(g, 1);
			break;
		case STATE_ENDING:
			paintEnding(g);
			break;
		case STATE_IN_MENU:
			// the screen underneath is only repainted when the menu needs it
			if (GameScreen.frameCount <= 1 || GameScreen.phase != 1 || GameScreen.cellKind[GameScreen.cursor] == 5 || GameScreen.cellKind[GameScreen.cursor] == 10) {
				paintState(previousState, g);
				GameScreen.draw(g);
				GameScreen.drawHints(g);
			}
			break;
		default:
			break;
		}
		// Releases run after all drawing, so a sprite flagged during this frame was still usable
		// above. Each field takes whatever ViewFactory.release returns.
		if (overlayDirty && overlaySprite != null) {
			overlaySprite = ViewFactory.release(overlaySprite);
			overlayDirty = false;
		}
		if (spriteDirty && sprite != null) {
			sprite = ViewFactory.release(sprite);
			spriteDirty = false;
		}
	}

	/**
	 * Draws the background sprite, then the text from rowIndex at scrollY. It then repaints a
	 * strip from height-10 down, so text under the hints is covered.
	 */
	private static void paintEnding(Graphics g) {
		MainCanvas.setClipArea(g);
		g.setColor(0xc7ba86);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		if (sprite != null) {
			sprite.draw(MainCanvas.halfWidth - sprite.getWidth() / 2, MainCanvas.halfHeight - sprite.getHeight() / 2, g);
		}
		GameUtils.drawTextInBox(g, textId, rowIndex, MainCanvas.halfWidth, scrollY, MainCanvas.width - 20, MainCanvas.height + 18, 1);
		MainCanvas.setClipArea(g);
		g.setColor(0xc7ba86);
		g.fillRect(0, MainCanvas.height - 8 - 2, MainCanvas.width, MainCanvas.height);
		GameScreen.drawHints(g);
	}

	private static void paintIntro(Graphics g) {
		// stateFrames is zeroed on entry and on every handled key, and update increments it. The
		// intro is therefore redrawn only for about a frame after those events.
		if (stateFrames > 1) {
			return;
		}
		MainCanvas.setClipArea(g);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		GameUtils.drawTextInBox(g, textId, rowIndex, 10, scrollY, MainCanvas.width - 20, 72, 4);
		MainCanvas.setClipArea(g);
		g.setColor(0);
		// The strips at y 31 to 40 and from y 94 down hide text outside the window that starts at
		// y 40. The heading is drawn at y 2.
		g.fillRect(0, 31, MainCanvas.width, 9);
		g.fillRect(0, 94, MainCanvas.width, MainCanvas.height);
		GameUtils.drawStringById(g, labelId, MainCanvas.halfWidth, 2, 1);
		if (showUp) {
			// Frame 31, the up arrow, sits 3 pixels above the window top. Frame 32, the down
			// arrow, is drawn at y 97.
			if (overlaySprite != null) {
				overlaySprite.setFrame(31);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, 40 - overlaySprite.getHeight() - 3, g);
			}
		}
		if (showDown) {
			if (overlaySprite != null) {
				overlaySprite.setFrame(32);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, 97, g);
			}
		}
		GameScreen.drawHints(g);
	}

	private static void paintMap(Graphics g) {
		MainCanvas.setClipArea(g);
		g.setColor(0x4b7a8e);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		int currentLevel = ChainGame.levelSelectPlay ? ChainGame.selectedLevel : ChainGame.levelIndex;
		// The second map starts at level 19, so level 18 there gives mapLevel -1. Index lookups
		// clamp that to point 0, and the next point is mapLevel+1 = 0.
		int mapLevel = currentLevel + 1 >= 19 ? currentLevel - 19 : currentLevel;
		int maxPoint = currentLevel + 1 >= 19 ? 92 : 19;
		int activePointX = ChainGame.items[mapLevel < 0 ? 0 : mapLevel].posX;
		int activePointY = ChainGame.items[mapLevel < 0 ? 0 : mapLevel].posY;
		// scroll the map up so the current point stays on screen
		int offsetY = activePointY > MainCanvas.height - 36 ? activePointY - (MainCanvas.height - 36) : 0;
		int mapY = 0 - offsetY;
		int headY = activePointY - offsetY;
		if (sprite != null) {
			sprite.draw(4, mapY, g);
		}
		int pointIndex = 0;
		while (pointIndex < maxPoint) {
			int mapIndex = currentLevel + 1 >= 19 ? 19 + pointIndex : pointIndex;
			// Marker frames depend on whether levelData column 3 is -1 and on whether the point
			// lies after mapLevel (frames 36 or 38) or not (frames 40 or 39).
			if (ChainGame.levelData[mapIndex][3] != -1) {
				if (overlaySprite != null) {
					overlaySprite.setFrame(mapLevel < pointIndex ? 36 : 40);
				}
			} else if (overlaySprite != null) {
				overlaySprite.setFrame(mapLevel < pointIndex ? 38 : 39);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(ChainGame.items[pointIndex].posX, ChainGame.items[pointIndex].posY - offsetY, g);
			}
			pointIndex++;
		}
		// This is the angle from the current point to the next one, in degrees. It is bucketed
		// into 30- and 60-degree sectors; for example, 90 picks frame 41 with the line offset
		// (-10, 0).
		int rotationIndex = GameUtils.atan2Degrees(headY - ChainGame.items[mapLevel + 1].posY + offsetY, -(activePointX - ChainGame.items[mapLevel + 1].posX));
		int headFrame = 37;
		int overlapX = 0;
		int overlapY = 0;
		if (rotationIndex >= 30 && rotationIndex < 60) {
			headFrame = 42;
		} else if (rotationIndex >= 60 && rotationIndex < 120) {
			headFrame = 41;
		} else if (rotationIndex >= 120 && rotationIndex < 150) {
			headFrame = 43;
		} else if (rotationIndex >= 150 && rotationIndex < 210) {
			headFrame = 37;
		} else if (rotationIndex >= 210 && rotationIndex < 240) {
			headFrame = 42;
		} else if (rotationIndex >= 240 && rotationIndex < 300) {
			headFrame = 44;
		} else if (rotationIndex >= 300 && rotationIndex < 330) {
			headFrame = 43;
		}
		if (headFrame == 41) {
			overlapX = -10;
			overlapY = 0;
		} else if (headFrame == 43) {
			overlapX = -7;
			overlapY = 7;
		} else if (headFrame == 37) {
			overlapX = 0;
			overlapY = 10;
		} else if (headFrame == 42) {
			overlapX = 7;
			overlapY = 7;
		} else if (headFrame == 44) {
			overlapX = 10;
			overlapY = 0;
		}
		int navX;
		int navY;
		if (stateFrames >= 20) {
			navX = ChainGame.items[mapLevel + 1].posX;
			navY = ChainGame.items[mapLevel + 1].posY - offsetY;
		} else {
			// The head slides to the next point over 20 frames. For example, from x 40 to x 80 at
			// stateFrames 10, it is at 40 + 10*40/20 = 60.
			navX = activePointX + stateFrames * (ChainGame.items[mapLevel + 1].posX - activePointX) / 20;
			navY = headY + stateFrames * (ChainGame.items[mapLevel + 1].posY - offsetY - headY) / 20;
		}
		int nameX = navX;
		int nameY = navY + 24;
		// The level name stays at least 45 pixels from each side. If it would come within 18
		// pixels of the bottom, it moves above the head.
		if (nameX - 45 < 0) {
			nameX = 45;
		} else if (nameX + 45 > MainCanvas.width) {
			nameX = MainCanvas.width - 45;
		}
		if (nameY + 18 > MainCanvas.height) {
			nameY = navY - 18 - 6;
		}
		MainCanvas.setClipArea(g);
		// The line colour cycles through Bike.colors with stateTicks.
		int bikeColor = Bike.colors[MainCanvas.stateTicks % Bike.colors.length];
		g.setColor(bikeColor);
		g.drawLine(navX + overlapX, navY + overlapY, navX, navY);
		if (overlaySprite != null) {
			overlaySprite.setFrame(headFrame);
		}
		if (overlaySprite != null) {
			overlaySprite.draw(navX + overlapX, navY + overlapY, g);
		}
		// For example, level 0 shows string 212.
		int levelName = 211 + currentLevel + 1;
		GameUtils.drawStringById(g, levelName, nameX, nameY, 1);
		GameScreen.drawHints(g);
	}

	private static void paintTitle(Graphics g) {
		// Runs a garbage collection on every title paint, before drawing.
		MainCanvas.collectGarbage();
		MainCanvas.setClipArea(g);
		g.setColor(0xc7ba86);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		ChainGame.drawBackground(g, 28, 0);
		// The logo is drawn at y 10 when the menu is open over the title after the splash has been
		// dismissed, or when skipIntro is set. Otherwise the splash layout is drawn.
		if (currentState == STATE_IN_MENU && !introPending || skipIntro) {
			if (overlaySprite != null) {
				overlaySprite.setFrame(0);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, 10, g);
			}
		} else {
			if (overlaySprite != null) {
				overlaySprite.setFrame(0);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, MainCanvas.height / 3 - overlaySprite.getHeight() / 2, g);
			}
			if (overlaySprite != null) {
				overlaySprite.setFrame(1);
			}
			if (overlaySprite != null) {
				overlaySprite.draw(MainCanvas.halfWidth - overlaySprite.getWidth() / 2, MainCanvas.height - overlaySprite.getHeight() - 4, g);
			}
			// blinking "press a key" text
			if (MainCanvas.stateTicks > 15 && MainCanvas.stateTicks % 8 < 6) {
				GameUtils.drawStringById(g, 1, MainCanvas.halfWidth, MainCanvas.height - 40, 1);
			}
		}
		GameScreen.drawHints(g);
	}

	public static final void handleInput() {
		switch (currentState) {
		case STATE_BOOT:
			return;
		case STATE_TITLE:
			// Keys are ignored while MainCanvas has a state change queued in nextState.
			if (MainCanvas.nextState == 0) {
				// Bit 1024 opens menu 13 after activate(4), and bit 2048 opens menu 14 after
				// activate(5). The board, intro and ending handle these bits the same way.
				if ((MainCanvas.keyDownMask & 1024) > 0) {
					GameScreen.activate(4);
					showMenu(13);
				} else if ((MainCanvas.keyDownMask & 2048) > 0) {
					GameScreen.activate(5);
					showMenu(14);
				} else if ((MainCanvas.keyDownMask & 8192) > 0) {
					if (GameScreen.rightHint == STR_NEXT) {
						showMenu(15);
					}
				} else if (MainCanvas.keyDownMask != 0 && !MainCanvas.menuKeyPressed && !MainCanvas.backKeyPressed) {
					introPending = false;
					showMenu(0);
				}
			}
			break;
		case STATE_INTRO:
			if (awaitingInput) {

			}
			// Velocity is cleared every input pass, so the text moves only while bit 2 (+9) or bit
			// 8 (-9) is down.
			scrollVelocity = 0;
			if ((MainCanvas.keyDownMask & 2) > 0) {
				stateFrames = 0;
				scrollVelocity = 9;
				awaitingInput = false;
			} else if ((MainCanvas.keyDownMask & 8) > 0) {
				stateFrames = 0;
				scrollVelocity = -9;
				awaitingInput = false;
			} else if ((MainCanvas.keyDownMask & 1) > 0 || (MainCanvas.keyDownMask & 4096) > 0) {
				stateFrames = 0;
				// Leaving the intro needs the back hint, which intro entry sets.
				if (GameScreen.leftHint == STR_BACK) {
					advanceState();
				}
			} else if ((MainCanvas.keyDownMask & 1024) > 0) {
				stateFrames = 0;
				GameScreen.activate(4);
				showMenu(13);
			} else if ((MainCanvas.keyDownMask & 2048) > 0) {
				stateFrames = 0;
				GameScreen.activate(5);
				showMenu(14);
			}
			break;
		case STATE_BOARD:
			if (MainCanvas.nextState == 0) {
				if ((MainCanvas.keyDownMask & 1) > 0 || (MainCanvas.keyDownMask & 4096) > 0) {
					// Setting 19 lets the next update reach 20, so the map repaints once.
					stateFrames = 19;
					GameScreen.bonusMode = false;
					// Leaving the board clears bonusMode; setState then advances the level, saves,
					// and starts loading.
					advanceState();
				} else if ((MainCanvas.keyDownMask & 8192) > 0) {
					stateFrames = 19;
					if (GameScreen.rightHint == STR_VIEW) {
						showMenu(22);
					}
				} else if ((MainCanvas.keyDownMask & 1024) > 0) {
					stateFrames = 19;
					GameScreen.activate(4);
					showMenu(13);
				} else if ((MainCanvas.keyDownMask & 2048) > 0) {
					stateFrames = 19;
					GameScreen.activate(5);
					showMenu(14);
				}
			}
			break;
		case STATE_ENDING:
			if (MainCanvas.nextState == 0) {
				if ((MainCanvas.keyDownMask & 8192) > 0) {
					if (GameScreen.rightHint == STR_VIEW) {
						GameScreen.historyDepth = 0;
						// Queues the menu directly and opens item 9 with an empty history, instead
						// of going through showMenu.
						pendingState = STATE_IN_MENU;
						GameScreen.openItem(9);
					}
				} else if ((MainCanvas.keyDownMask & 1024) > 0) {
					GameScreen.activate(4);
					showMenu(13);
				} else if ((MainCanvas.keyDownMask & 2048) > 0) {
					GameScreen.activate(5);
					showMenu(14);
				}
			}
			break;
		case STATE_IN_MENU:
			GameScreen.handleInput();
			break;
		default:
			break;
		}
	}

	public static final void advanceState() {
		// Passes currentState as menuResult. Leaving STATE_IN_MENU this way gives 127, which matches
		// no result case.
		setState(currentState);
	}

	/**
	 * Picks the state that follows the current one. menuResult is read only when leaving
	 * STATE_IN_MENU, where it is the menu's result.
	 */
	public static final void setState(int menuResult) {
		// Result 0 sets keepSprite so that closing the menu keeps both sprites for the restored
		// screen.
		boolean keepSprite = false;
		switch (currentState) {
		case STATE_INIT:
			pendingState = STATE_BOOT;
			break;
		case STATE_BOOT:
			overlayDirty = true;
			pendingState = STATE_FIRST_LOGO;
			break;
		case STATE_FIRST_LOGO:
			spriteDirty = true;
			pendingState = STATE_SECOND_LOGO;
			break;
		case STATE_SECOND_LOGO:
			spriteDirty = true;
			pendingState = STATE_SOUND_QUESTION;
			break;
		case STATE_SOUND_QUESTION:
			pendingState = STATE_TITLE;
			break;
		case STATE_LOADING:
			overlayDirty = true;
			// Loading ends by handing control to MainCanvas's PLAY_STATE instead of queuing a
			// state here.
			MainCanvas.requestState(MainCanvas.PLAY_STATE);
			break;
		case STATE_INTRO: {
			int levelIndex = ChainGame.levelSelectPlay ? ChainGame.selectedLevel : ChainGame.levelIndex;
			// Level 110 leads to the ending; every other level goes to stage clear.
			if (levelIndex == 110) {
				pendingState = STATE_ENDING;
			} else {
				pendingState = STATE_STAGE_CLEAR;
			}
			break;
		}
		case STATE_BOARD:
			ChainGame.advanceLevel();
			GameUtils.saveGame();
			enterLoading();
			break;
		case STATE_ENDING:
			pendingState = STATE_TITLE;
			spriteDirty = true;
			GameScreen.bonusMode = false;
			GameUtils.playTrack(0);
			break;
		case STATE_STAGE_CLEAR:
			overlayDirty = true;
			pendingState = STATE_BOARD;
			break;
		case STATE_IN_MENU:
			// The previous screen comes back without its entry code running again, unless a result
			// below queues a new state.
			currentState = previousState;
			if (currentState == STATE_BOARD) {
				stateFrames = 19;
			}
			switch (menuResult) {
			case 0:
				if (currentState == STATE_INTRO || currentState == STATE_BOARD) {
					GameScreen.leftHint = STR_BACK;
				} else {
					GameScreen.leftHint = UI_TEXT_OFF;
				}
				if (currentState == STATE_TITLE) {
					GameScreen.rightHint = STR_NEXT;
					introPending = true;
				} else if (currentState == STATE_ENDING || currentState == STATE_BOARD) {
					GameScreen.rightHint = STR_VIEW;
				} else {
					GameScreen.rightHint = UI_TEXT_OFF;
				}
				keepSprite = true;
				break;
			case 1:
				ChainGame.levelSelectPlay = false;
				overlayDirty = true;
				GameUtils.resetProgress();
				// The new game starts at -1, so the intro's badge lookup falls back to 0 and
				// setState later advances from there.
				ChainGame.levelIndex = -1;
				MainCanvas.requestState(MainCanvas.GAME_STATE);
				pendingState = STATE_INTRO;
				skipNextPaint = true;
				break;
			case 2:
				overlayDirty = true;
				ChainGame.levelSelectPlay = false;
				GameUtils.loadGame(true);
				enterLoading();
				skipNextPaint = true;
				break;
			case 4:
				pendingState = STATE_TITLE;
				// Going back to the title releases the board's two sprites or the ending's
				// background.
				if (previousState == STATE_BOARD) {
					overlayDirty = true;
					spriteDirty = true;
				}
				if (previousState == STATE_ENDING) {
					spriteDirty = true;
				}
				break;
			case 5:
				ChainGame.levelIndex = 0;
				ChainGame.mode = 1;
				enterLoading();
				break;
			case 6:
				overlayDirty = true;
				ChainGame.levelSelectPlay = true;
				ChainGame.mode = 0;
				enterLoading();
				skipNextPaint = true;
				break;
			// An unknown result queues nothing, so the restored screen simply continues.
			default:
				break;
			}
			break;
		default:
			break;
		}
		// A sprite that is not flagged dirty is released at once unless keepSprite is set. A
		// flagged sprite is released at the end of paintState instead.
		if (!overlayDirty && overlaySprite != null && !keepSprite) {
			overlaySprite = ViewFactory.release(overlaySprite);
			overlayDirty = false;
		}
		if (!spriteDirty && sprite != null && !keepSprite) {
			sprite = ViewFactory.release(sprite);
			spriteDirty = false;
		}
		// Clearing the mask stops the key that caused this change from being handled again by the
		// next state.
		MainCanvas.keyDownMask = 0;
	}

	public static final int STATE_INIT = 0;
	public static final int STATE_BOOT = 1;
	public static final int STATE_FIRST_LOGO = 2;
	public static final int STATE_SECOND_LOGO = 3;
	public static final int STATE_SOUND_QUESTION = 4;
	public static final int STATE_TITLE = 5;
	public static final int STATE_LOADING = 6;
	public static final int STATE_INTRO = 7;
	public static final int STATE_BOARD = 8;
	public static final int STATE_ENDING = 9;
	public static final int STATE_STAGE_CLEAR = 10;
	/**
	 * 127 is the largest value a byte holds, so every state fits the byte fields.
	 */
	public static final int STATE_IN_MENU = 127;
	/**
	 * These are string ids for soft-key hints, compared by value with the GameScreen hint fields.
	 */
	private static final int STR_BACK = 172;
	private static final int STR_NEXT = 183;
	private static final int STR_VIEW = 177;
	private static final int UI_TEXT_OFF = -1;

	private static void showMenu(int menuId) {
		// debug message, built but never used
		new StringBuffer().append("calling menu: ").append(menuId).toString();
		// The state current when this runs becomes previousState when update applies the menu.
		pendingState = STATE_IN_MENU;
		GameScreen.start(menuId);
	}

	public static final void enterLoading() {
		// Queues the loading screen and asks MainCanvas for its GAME_STATE, where these screens
		// run.
		pendingState = STATE_LOADING;
		MainCanvas.requestState(MainCanvas.GAME_STATE);
	}
}
