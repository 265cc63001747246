/*
 * Drives the game's menu screens: a table of 27 menu cells, each listing entries from a table of
 * 71 items, shown one cell at a time with a slide out and a slide in. init fills the tables and
 * packs each cell's entries into slotItems, indexed by rowStart. openCell and goBack only stage
 * the next cell in command and pendingPhase. update then steps through phases 3, 2 and 1 a frame
 * at a time, copies the staged cell into cursor and sets its layout and soft key labels, and
 * handleInput acts only in phase 1. Leaving a cell writes its item values back into game state
 * through flushCell, and entering one refreshes them from game state through onCellEnter.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	/**
	 * Phase that update applies at the start of its next call and then clears; 0 means no change
	 * is pending.
	 */
	public static byte pendingPhase = 0;
	/**
	 * Sound setting stepped by item 4: refreshStat maps music on to 2, only effects on to 1 and
	 * both off to 0, and applyEffect maps it back to the GameUtils flags.
	 */
	public static byte mode = 2;
	/**
	 * Current transition phase: 3 slides the old cell out, 2 slides the new one in, 1 accepts
	 * input, and reset sets 0 when the menu closes.
	 */
	public static byte phase = 0;

	/**
	 * Index of the cell on screen, or -1 when none is shown; it changes in phase 2 of update, or
	 * directly when handleInput switches between cells 13 and 14.
	 */
	public static int cursor = -1;
	/**
	 * cursorOffset is the selected entry's position within the cell and scrollTop is the first
	 * visible entry; slotItems[rowStart[cursor] + cursorOffset] is the selected item.
	 */
	public static int cursorOffset = 0;
	public static int scrollTop = 0;

	/**
	 * Per-cell tables: layout kind, title text id, and a parameter that handleInput reads as the
	 * next cell for most kinds and as an item to activate in kind 9 cells.
	 */
	public static byte[] cellKind = new byte[27];
	public static short[] cellSprite = new short[27];
	public static int[] cellParam = new int[27];

	// start index of each menu's entries in slotItems
	public static byte[] rowStart = new byte[27];
	/**
	 * Per-item tables. The kind picks how an item is drawn and how it reacts, and sprite is its
	 * text id. value, count and extra differ by kind: target cell and confirmation title for kinds
	 * 0 and 1, maximum and current level for kinds 6 and 8, scroll line and line count for kind 9.
	 */
	public static byte[] itemKind = new byte[71];
	public static short[] itemSprite = new short[71];
	public static int[] itemValue = new int[71];
	public static int[] itemCount = new int[71];
	public static int[] itemExtra = new int[71];
	/**
	 * Entries of every cell packed back to back; cell i owns the slots from rowStart[i] up to but
	 * not including rowStart[i + 1], so 25 is the last cell that can own entries.
	 */
	public static byte[] slotItems = new byte[142];
	/**
	 * Number of used slots; insertSlot and removeSlot keep it and rowStart in step.
	 */
	public static int slotCount = 0;
	// navigation history: menu, selection and scroll position
	public static byte[] historyCell = new byte[8];
	public static byte[] historyOffset = new byte[8];
	public static byte[] historyScroll = new byte[8];
	public static byte historyDepth = 0;
	/**
	 * Text ids of the left and right soft key labels, or -1 for no label. handleInput also decides
	 * what each soft key does from these ids, so changing a label changes the action.
	 */
	public static int leftHint = -1;
	public static int rightHint = -1;
	/**
	 * Item waiting for confirmation in cell 8, set by openItem; while it isn't -1, activate skips
	 * the confirmation step for kinds 0 and 1.
	 */
	public static int pendingIndex = -1;
	/**
	 * Scene number handed to GameStateManager or ChainGame when reset closes the menu.
	 */
	public static byte nextScene = 0;
	/**
	 * Set when cell 3 is entered, so that sound changes made there don't restart music in mode 2;
	 * the actions that leave that cell or close the menu clear it.
	 */
	public static boolean refreshPending = false;
	/**
	 * Set when the level list is opened through item 44 and cleared by item 0; it picks the
	 * results list in cell 5 and the level whose text item 12 shows.
	 */
	public static boolean fromLevelSelect = false;
	/**
	 * Frames since the current phase began; update zeroes it on each phase change, and handleInput
	 * zeroes it for each key it handles.
	 */
	public static int frameCount = 0;
	/**
	 * Set when a kind 8 purchase can't be paid, so the shop shows text 0xab in place of the
	 * entry's description; cleared on each phase 1 input pass.
	 */
	public static boolean insufficientFunds = false;
	public static ViewFactory smallFont = null;
	public static ViewFactory iconFont = null;
	/**
	 * When set, sound mode changes play track 2 instead of the track picked from game state; items
	 * 9 and 43 clear it.
	 */
	public static boolean bonusMode = false;
	/**
	 * Level number of the first button on the level list page, kept a multiple of 8 by the page
	 * keys and by item 44.
	 */
	public static int pageOffset = 0;
	/**
	 * Cell to show next, with its saved offset and scroll in commandOffset and commandScroll. These
	 * are copied into cursor, cursorOffset and scrollTop when phase 2 starts. -2 closes the menu.
	 */
	public static int command = 0;
	public static int commandOffset = 0;

	/**
	 * Geometry chosen by applyLayout for the current cell kind. layoutMode 0 moves a highlighted
	 * selection, 1 only scrolls the list, and 2 does neither.
	 */
	public static int layoutMode = 0;
	/**
	 * Rows shown at once. rowHeight is the step between rows, and for kind 9 text, rowHeight / 9
	 * is the number of text lines that fit.
	 */
	public static int visibleRows = 0;
	public static int rowHeight = 0;
	public static int rowGapTop = 0;
	public static int rowGapBottom = 0;
	/**
	 * listY is the top of the cell; the title is drawn at listY + rowGapTop and the first entry at
	 * listY + rowGapBottom.
	 */
	public static int listY = 0;
	public static int headerFrame = 0;
	public static int itemWidth = 0;
	/**
	 * Horizontal offset added to the centre x while sliding: 0, then minus the screen width in
	 * phase 3, and the width, then 0 in phase 2.
	 */
	public static int slideShift = 0;
	public static int commandScroll = 0;

	/**
	 * Clears the slot tables, loads the two sprite fonts, fills the cell and item tables and
	 * appends each cell's entries in display order. onCellEnter later replaces the entries of
	 * cells 5 and 20 that are set up here.
	 */
	public static final void init() {
		clearCells();
		smallFont = ViewFactory.load(8);
		iconFont = ViewFactory.load(16);
		// Arguments are cell, layout kind, title text id and parameter. For cells whose selection
		// follows the parameter, -1 goes back and -2 closes the menu.
		setCellInfo(0, 5, -1, -1);
		setCellInfo(1, 5, -1, -1);
		setCellInfo(2, 5, -1, -1);
		setCellInfo(3, 0, -1, -1);
		setCellInfo(0x11, 1, 0x1b, -1);
		setCellInfo(5, 6, 6, -2);
		setCellInfo(7, 7, -1, -2);
		setCellInfo(8, 4, -1, -1);
		setCellInfo(9, 3, -1, -1);
		setCellInfo(0xa, 0xb, -1, -1);
		setCellInfo(0xc, 2, -1, -1);
		setCellInfo(0xd, 7, -1, -1);
		setCellInfo(0xe, 7, -1, -1);
		setCellInfo(0x12, 1, 0x1c, -1);
		setCellInfo(0xf, 9, 0x1a, 0x2a);
		setCellInfo(0x13, 9, 0x1e, -1);
		setCellInfo(0x14, 0xc, -1, -1);
		setCellInfo(0x15, 7, 31, -1);
		setCellInfo(0x16, 9, 0x31, 0x2b);
		setCellInfo(0x17, 7, 0x22, -1);
		setCellInfo(0x19, 9, 0x46, -1);
		// Arguments are item, kind, text id, value, count and extra. A kind 1 item with count -1
		// acts at once; any other count is the title of a confirmation in cell 8, as with item 1.
		setItemInfo(0, 1, 0x23, 1, -1, 0);
		setItemInfo(1, 1, 0x24, -1, 0x25, 0);
		setItemInfo(2, 1, 0x26, -1, -1, 0);
		setItemInfo(3, 1, 0x27, 2, -1, 0);
		setItemInfo(6, 1, 0x2b, -1, -1, 0);
		setItemInfo(7, 1, 0x2c, -1, 0x2d, 0);
		setItemInfo(4, 1, 0x28, -1, -1, 0);
		setItemInfo(5, 1, 0x29, -1, -1, 0);
		setItemInfo(8, 1, 0x2f, 15, -1, 0);
		setItemInfo(9, 1, 0x30, -1, 0x31, 0);
		setItemInfo(10, 1, 0x32, -1, -1, 0);
		setItemInfo(42, 1, -1, -1, -1, 0);
		setItemInfo(43, 1, -1, -1, -1, 0);
		setItemInfo(13, 2, 0x34, 10, 0, -1);
		setItemInfo(14, 2, 0x35, 4, 0, -1);
		setItemInfo(15, 3, 0x36, 3, 0, 0);
		setItemInfo(16, 2, 0x37, 3, 0, -1);
		setItemInfo(17, 2, 0x38, 3, 0, -1);
		setItemInfo(18, 3, 0x39, 3, 0, 0);
		setItemInfo(19, 3, 0x3a, 3, 0, 0);
		setItemInfo(20, 2, 0x3b, 3, 0, -1);
		setItemInfo(22, 1, 0x33, 0x11, -1, 0);
		setItemInfo(23, 10, 0xc3, 0xc4, -1, 0);
		setItemInfo(24, 10, 0xc5, 0xc6, -1, 0);
		setItemInfo(25, 10, 0xc7, 0xc8, -1, 0);
		setItemInfo(26, 10, 0xc9, 0xca, -1, 0);
		setItemInfo(27, 10, 0xcb, 0xcc, -1, 0);
		setItemInfo(28, 10, 0xcd, 0xce, -1, 0);
		setItemInfo(29, 10, 0xcf, 0xd0, -1, 0);
		setItemInfo(30, 10, 0xd1, 210, -1, 0);
		setItemInfo(31, 10, 0x156, 0x157, -1, 0);
		setItemInfo(32, 1, 0x87, -1, -1, 0);
		setItemInfo(33, 1, 0x86, -1, -1, 0);
		setItemInfo(34, 1, 0x88, -1, -1, 0);
		setItemInfo(11, 2, 0x99, 2, 0, -1);
		setItemInfo(12, 1, -1, -1, -1, 0);
		setItemInfo(21, 9, -1, 0, 0, -1);
		setItemInfo(35, 8, 0x3c, 5, 0, -1);
		setItemInfo(36, 8, 0x3d, 5, 0, -1);
		setItemInfo(37, 8, 0x3e, 5, 0, -1);
		setItemInfo(38, 8, 0x3f, 5, 0, -1);
		setItemInfo(39, 8, 64, 5, 0, -1);
		setItemInfo(40, 1, 65, 12, -1, 0);
		setItemInfo(44, 1, 0x45, 20, -1, 0);
		setItemInfo(58, 1, 0x46, -1, 0x46, 0);
		// Items 45 to 54 are kind 11 level buttons, labelled per page by refreshStat; a page uses
		// at most eight of them.
		int i = 0; 
		for (; i < 10; i++) {
			setItemInfo(45 + i, 11, 0x99, 1 + i, -1, 0);
		}
		try {
			// The link entry, item 55, exists only when this application property is present and
			// at least four characters long; an exception while reading it is swallowed.
			MainCanvas.linkUrl = Atlantis.sInstance.getAppProperty("NAMCO-AD-URL0");
			if (MainCanvas.linkUrl != null && MainCanvas.linkUrl.length() < 4) {
				MainCanvas.linkUrl = null;
			}
			if (MainCanvas.linkUrl != null) {
				setItemInfo(55, 1, 0x42, -1, 0x43, -1);
			}
		} catch (Exception ex) {

		}
		setItemInfo(57, 0xc, -1, -1, -1, 0);
		// insertSlot appends to the end of a cell, so the order of these calls is the order the
		// entries appear in.
		insertSlot(0, 0);
		insertSlot(0, 44);
		insertSlot(0, 3);
		insertSlot(0, 22);
		if (MainCanvas.linkUrl != null) {
			insertSlot(0, 55);
		}
		insertSlot(0, 8);
		insertSlot(1, 2);
		insertSlot(1, 1);
		insertSlot(2, 4);
		insertSlot(2, 5);
		insertSlot(3, 6);
		insertSlot(3, 7);
		insertSlot(3, 4);
		insertSlot(3, 5);
		insertSlot(3, 22);
		insertSlot(3, 9);
		insertSlot(0x11, 0x17);
		insertSlot(0x11, 0x18);
		insertSlot(0x11, 0x19);
		insertSlot(0x11, 0x1a);
		insertSlot(0x11, 0x1b);
		insertSlot(0x11, 0x1c);
		insertSlot(0x11, 0x1d);
		insertSlot(0x11, 0x1e);
		insertSlot(0x11, 0x1f);
		insertSlot(0x12, 0x39);
		insertSlot(0x12, 0x22);
		insertSlot(0x12, 0x20);
		insertSlot(0x12, 0x21);
		insertSlot(5, 0xd);
		insertSlot(5, 0xe);
		insertSlot(5, 0xf);
		insertSlot(5, 0x10);
		insertSlot(5, 0x11);
		insertSlot(7, 0xc);
		insertSlot(9, 0x15);
		insertSlot(0xa, 0x15);
		insertSlot(0xd, 4);
		insertSlot(0xe, 5);
		insertSlot(0xc, 0x23);
		insertSlot(0xc, 0x24);
		insertSlot(0xc, 0x25);
		insertSlot(0xc, 0x26);
		insertSlot(0xc, 0x27);
		// The level list starts with ten buttons, but onCellEnter replaces them with a single page
		// of at most eight.
		for (i = 0; i < 10; i++) {
			insertSlot(0x14, 0x2d + i);
		}
		refreshPending = false;
		MainCanvas.collectGarbage();
	}

	/**
	 * Zero counts are enough to empty the slots: with every rowStart at 0, no cell owns any
	 * entries.
	 */
	private static final void clearCells() {
		slotCount = 0;
		for (int i = 0; i < 27; i++) {
			rowStart[i] = 0;
		}
	}

	/**
	 * Records the cell being left, with its selection and scroll, before the target of openCell
	 * becomes current; the stack holds eight and ignores pushes past that.
	 */
	private static final void pushHistory() {
		if (historyDepth >= 8) {
			return;
		} else if (cursor == -1) {
			return;
		} else if (command == 0xd || command == 0xe || cellKind[cursor] != 4 && (cellKind[cursor] != 7 || cursor == 7)) {
			// The same cell isn't pushed twice in a row, so reopening the current cell adds no
			// step.
			if (historyDepth - 1 < 0 || cursor != historyCell[historyDepth - 1]) {
				historyCell[historyDepth] = (byte)cursor;
				historyOffset[historyDepth] = (byte)cursorOffset;
				historyScroll[historyDepth] = (byte)scrollTop;
				historyDepth++;
			}
		}
	}

	/**
	 * Only stages the return; the cell actually changes when phase 2 copies command,
	 * commandOffset and commandScroll.
	 */
	private static final void popHistory() {
		if (historyDepth <= 0) {
			return;
		}
		historyDepth--;
		command = historyCell[historyDepth];
		commandOffset = historyOffset[historyDepth];
		commandScroll = historyScroll[historyDepth];
	}

	/**
	 * Opens a cell as the first menu screen: history is cleared and phase 2 is staged directly, so
	 * the cell slides in with no slide out.
	 */
	public static final void start(int cellIndex) {
		openCell(cellIndex);
		historyDepth = 0;
		pendingPhase = 2;
		nextScene = 0;
	}

	/**
	 * Stages a move to a cell, or a close for -2. The current cell's values are written back, the
	 * target goes into command, the cell being left is pushed to history, and the target's entries
	 * are refreshed. The cell on screen changes only in update, after the phase 3 slide out.
	 */
	private static final void openCell(int cellIndex) {
		if (cursor != -1) {
			flushCell(cursor);
		}
		command = (byte)cellIndex;
		commandOffset = 0;
		commandScroll = 0;
		pendingPhase = 3;
		pushHistory();
		onCellEnter(cellIndex);
		// Clearing the mask means the later key checks in handleInput see no keys for the rest of
		// this frame.
		MainCanvas.keyDownMask = 0;
	}

	/**
	 * Stages a return to the last cell in history. With no history, a menu opened during play goes
	 * to cell 15 instead of closing, unless the cell is 0, 13 or 14 or the previous game state is
	 * the ending, title or board screen; otherwise the menu closes with scene 0.
	 */
	private static final void goBack() {
		if (historyDepth <= 0) {
			if (MainCanvas.state == MainCanvas.GAME_STATE && GameStateManager.previousState != GameStateManager.STATE_ENDING && GameStateManager.previousState != GameStateManager.STATE_TITLE && GameStateManager.previousState != GameStateManager.STATE_BOARD && cursor != 13 && cursor != 14 && cursor != 0) {
				openCell(15);
			} else {
				command = -2;
				commandOffset = 0;
				commandScroll = 0;
				nextScene = 0;
			}
		} else {
			popHistory();
		}
		// A pending confirmation is kept only while moving between cells 13 and 14.
		if (cursor != 13 && cursor != 14) {
			pendingIndex = -1;
		}
		// popHistory only loads command, so the slide out is staged here for both branches.
		pendingPhase = 3;
		if (cursor != -1) {
			flushCell(cursor);
		}
		MainCanvas.keyDownMask = 0;
	}

	/**
	 * Closes the menu and hands nextScene to whichever state machine is running. With cursor -1
	 * and phase 0, draw and handleInput do nothing until a cell is staged again.
	 */
	private static final void reset() {
		cursor = -1;
		cursorOffset = -1;
		command = -1;
		scrollTop = command;
		commandScroll = command;
		commandOffset = command;
		phase = 0;
		historyDepth = 0;
		MainCanvas.keyDownMask = 0;
		if (MainCanvas.state == MainCanvas.GAME_STATE) {
			GameStateManager.setState(nextScene);
		} else if (MainCanvas.state == MainCanvas.PLAY_STATE) {
			ChainGame.changeState(nextScene);
		}
	}

	/**
	 * Copies the previous cell's start, so a cell defined before any insertSlot owns no entries.
	 */
	private static final void setCellInfo(int index, int kind, int sprite, int param) {
		cellKind[index] = (byte)kind;
		cellSprite[index] = (short)sprite;
		cellParam[index] = param;
		int v = index == 0 ? 0 : rowStart[index - 1];
		rowStart[index] = (byte)v;
	}

	private static final void setItemInfo(int index, int kind, int sprite, int value, int count, int extra) {
		itemKind[index] = (byte)kind;
		itemSprite[index] = (short)sprite;
		itemValue[index] = value;
		itemCount[index] = count;
		itemExtra[index] = extra;
	}

	/**
	 * Appends item to the end of cell row's entries: the slots from the next cell's start onward
	 * move up one, and each later rowStart grows by one.
	 */
	private static final void insertSlot(int row, int item) {
		// Example: rowStart[3] 4, rowStart[4] 10 and slotCount 12. The item goes into slot 10, old
		// slots 10 and 11 move to 11 and 12, rowStart[4] becomes 11, and each later start also
		// grows by one.
		int t = rowStart[row + 1];
		int i = slotCount;
		for (; i > t; i--) {
			slotItems[i] = slotItems[i - 1];
		}
		for (i = row + 1; i < 27; i++) {
			rowStart[i] = (byte)(rowStart[i] + 1);
		}
		slotItems[t] = (byte)item;
		slotCount++;
	}

	/**
	 * Removes all of cell row's entries at once. t is the cell's entry count, the following slots
	 * move down by t and each later rowStart drops by t. Cells 5 and 20 call this before they
	 * refill themselves.
	 */
	private static final void removeSlot(int row) {
		final int t = rowStart[row + 1] - rowStart[row];
		for (int i = rowStart[row]; i + t < slotCount; i++) {
			slotItems[i] = slotItems[i + t];
		}
		slotCount -= t;
		final int i = row + 1;
		for (int j = i; j < 27; j++) {
			rowStart[j] -= t;
		}
	}

	/**
	 * Called once per frame. A staged phase takes effect at the start of the call with frameCount
	 * 0. Phases 3 and 2 each take three calls: two that move slideShift, and a third that stages
	 * the next phase.
	 */
	public static final void update() {
		if (pendingPhase != 0) {
			phase = pendingPhase;
			pendingPhase = 0;
			frameCount = 0;
			switch (phase) {
				case 2:
					cursor = command;
					cursorOffset = commandOffset;
					scrollTop = commandScroll;
					// A staged -2 closes the menu here instead of laying out a cell.
					if (cursor == -2) {
						reset();
					} else {
						applyLayout(cursor);
					}
					break;
			}
		}
		switch (phase) {
			case 1:
				slideShift = 0;
				// Cell 23 exits the application once it has been interactive for two frames.
				if (frameCount >= 2 && cursor == 23) {
					MainCanvas.requestExit();
				}
				break;
			case 2:
				// On the third call of phase 2 the soft key labels are chosen from the cell: kind
				// 9 cells get 0xb3 and 0xb4, cell 12 gets 0xb0 and 0xb1, and most others get 0xac
				// and 0xad.
				if (frameCount > 1) {
					pendingPhase = 1;
					if (cursor == 0 && GameStateManager.skipIntro) {
						GameStateManager.skipIntro = false;
						GameStateManager.introPending = false;
					}
					if (cellKind[cursor] == 9) {
						leftHint = 0xb3;
					} else if (cursor == 12) {
						leftHint = 0xb0;
					} else if ((cellKind[cursor] != 6 || ChainGame.prevState == 7) && cellKind[cursor] != 11 && cursor != 24 && cursor != 23) {
						leftHint = 0xac;
					} else {
						leftHint = -1;
					}
					if (cellKind[cursor] == 9) {
						rightHint = 0xb4;
					} else if (cellKind[cursor] == 8 || cellKind[cursor] == 7) {
						rightHint = -1;
					} else if (cursor == 12 || cellKind[cursor] == 6 && ChainGame.prevState == 7) {
						rightHint = 0xb1;
					} else if (cursor == 18) {
						rightHint = 0xb7;
					} else if (cellKind[cursor] == 3) {
						if (!ChainGame.levelSelectPlay) {
							rightHint = 0xb5;
						} else {
							rightHint = -1;
						}
					} else if (cellKind[cursor] != 6 || ChainGame.prevState != 7) {
						rightHint = 0xad;
					}
				} else {
					// Frame 0 puts the cell one screen width to the right and frame 1 puts it in
					// place.
					slideShift = MainCanvas.width - frameCount * MainCanvas.width;
				}
				break;
			case 3:
				// With no cell shown there is nothing to slide out, so phase 2 is staged at once.
				if (cursor == -1) {
					frameCount = 2;
				}
				if (frameCount > 1) {
					pendingPhase = 2;
				} else {
					slideShift = -frameCount * MainCanvas.width;
				}
				break;
		}
		frameCount++;
	}

	/**
	 * Handles one frame of key bits while the cell is interactive, with v as the selected item.
	 * Bits 0x2 and 0x8 move or scroll, 0x10 and 0x4 adjust or change page, 0x1 and 0x1000 follow
	 * leftHint, 0x2000 follows rightHint, and 0x400 and 0x800 change sound and vibration.
	 */
	public static final void handleInput() {
		if (phase != 1 || cursor < 0) {
			return;
		}
		int v = slotItems[rowStart[cursor] + cursorOffset];
		// Held keys repeat only for kind 9 text, so long text can be scrolled without one press
		// per line.
		if (MainCanvas.keysRepeated && itemKind[v] != 9) {
			return;
		}
		insufficientFunds = false;
		if ((MainCanvas.keyDownMask & 0x2) > 0) {
			frameCount = 0;
			// In kind 3 and 11 cells the single entry is text, so up and down scroll it instead of
			// moving a selection.
			if (cellKind[cursor] == 3 || cellKind[cursor] == 11) {
				adjustLeft(v);
			} else {
				moveUp();
				// Kind 12 entries can't be selected, so the move goes on past them in the same
				// direction.
				if (itemKind[slotItems[rowStart[cursor] + cursorOffset]] == 12) {
					while (itemKind[slotItems[rowStart[cursor] + cursorOffset]] == 12) {
						moveUp();
					}
				}
				// Cell 20 is the level list: the 1-based label of the entry becomes the 0-based
				// selectedLevel.
				if (cursor == 20) {
					ChainGame.selectedLevel = itemValue[slotItems[rowStart[cursor] + cursorOffset]] - 1;
				}
			}
		}
		if ((MainCanvas.keyDownMask & 0x8) > 0) {
			frameCount = 0;
			if (cellKind[cursor] == 3 || cellKind[cursor] == 11) {
				adjustRight(v);
			} else {
				moveDown();
				if (itemKind[slotItems[rowStart[cursor] + cursorOffset]] == 12) {
					while (itemKind[slotItems[rowStart[cursor] + cursorOffset]] == 12) {
						moveDown();
					}
				}
				if (cursor == 20) {
					ChainGame.selectedLevel = itemValue[slotItems[rowStart[cursor] + cursorOffset]] - 1;
				}
			}
		}
		if ((MainCanvas.keyDownMask & 0x10) > 0) {
			frameCount = 0;
			if (cellKind[cursor] == 12) {
				// Page changes rebuild cell 20 in place with no transition; cursorOffset comes
				// from the clamped commandOffset.
				if (pageOffset - 8 >= 0) {
					pageOffset -= 8;
					onCellEnter(cursor);
					cursorOffset = commandOffset;
					ChainGame.selectedLevel = itemValue[slotItems[rowStart[cursor] + cursorOffset]] - 1;
				}
			} else if (layoutMode == 0) {
				adjustLeft(v);
			}
		}
		if ((MainCanvas.keyDownMask & 0x4) > 0) {
			frameCount = 0;
			if (cellKind[cursor] == 12) {
				// Example: levelIndex 10, pageOffset 0, cursorOffset 5 and selectedLevel not 0.
				// Since 8 <= 10, the page becomes 8 and holds levels 9 to 11, the offset is
				// clamped to 2, and the entry labelled 11 sets selectedLevel to 10.
				if (pageOffset + 8 <= ChainGame.levelIndex) {
					pageOffset += 8;
					onCellEnter(cursor);
					cursorOffset = commandOffset;
					ChainGame.selectedLevel = itemValue[slotItems[rowStart[cursor] + cursorOffset]] - 1;
				}
			} else if (layoutMode == 0) {
				adjustRight(v);
			}
		}
		// Left soft key or select: the action comes from leftHint, and nothing happens while it is
		// -1.
		if ((MainCanvas.keyDownMask & 0x1) > 0 || (MainCanvas.keyDownMask & 0x1000) > 0) {
			frameCount = 0;
			if (leftHint != -1) {
				if (leftHint == 0xb0) {
					leftHint = -1;
					rightHint = -1;
					goBack();
				} else if (leftHint == 0xb3) {
					// Cells 19 and 25 run fixed actions; other kind 9 cells activate the item held
					// in cellParam.
					if (cursor == 19) {
						runAction(7);
					} else if (cursor == 25) {
						runAction(58);
					} else {
						activate(cellParam[cursor]);
					}
				} else if (leftHint == 0xac || leftHint == 0xb6) {
					// The tutorial message is shown, and history is cleared so back can't return
					// to cell 7.
					if (cursor == 7 && ChainGame.isTutorial && ChainGame.mode == 1) {
						openMessage(193);
						historyDepth = 0;
					} else if (fromLevelSelect && cursor == 5 && ChainGame.selectedLevel + 1 > ChainGame.levelIndex && ChainGame.selectedLevel != 110) {
						openCell(21);
						historyDepth = 0;
					} else if (cursor == 21) {
						activate(43);
					} else if (cellKind[cursor] == 4) {
						activate(pendingIndex);
						pendingIndex = -1;
					} else if (cellKind[cursor] != 1 && cellKind[cursor] != 0 && cellKind[cursor] != 5 && cellKind[cursor] != 12) {
						if (cellParam[cursor] != -1) {
							openCell(cellParam[cursor]);
						} else {
							goBack();
						}
					} else {
						// Returning skips the remaining key checks for this frame.
						activate(v);
						return;
					}
				}
			}
		}
		if ((MainCanvas.keyDownMask & 0x2000) > 0) {
			frameCount = 0;
			if (rightHint != -1) {
				if (rightHint == 0xad) {
					// Leaving cell 3 restores the saved track if it is music and any sound is
					// enabled.
					if (cursor == 3) {
						refreshPending = false;
						nextScene = 0;
						GameUtils.releasePlayer();
						if (GameUtils.isMusicId(MainCanvas.savedTrack) && (GameUtils.musicEnabled || GameUtils.sfxEnabled)) {
							GameUtils.playTrack(MainCanvas.savedTrack);
						}
					}
					goBack();
				} else if (rightHint == 0xb1) {
					openItem(9);
				} else if (rightHint == 0xb7) {
					openCell(15);
				} else if (rightHint == 0xb4) {
					if (cursor == 15 || cursor == 25 || cursor == 22) {
						goBack();
					} else if (cursor == 19) {
						openItem(9);
					}
				} else if (rightHint == 0xb5) {
					openCell(25);
				}
			}
		}
		// Outside cell 18, these two keys change sound or vibration at once and show cell 13 or 14
		// to match. Switching between those two cells sets cursor directly, with no transition and
		// no history entry.
		if ((MainCanvas.keyDownMask & 0x400) > 0 && cursor != 18) {
			frameCount = 0;
			activate(4);
			if (cursor == 14) {
				cursor = 13;
			} else if (cursor != 13) {
				openCell(13);
			}
		}
		if ((MainCanvas.keyDownMask & 0x800) > 0 && cursor != 18) {
			frameCount = 0;
			activate(5);
			if (cursor == 13) {
				cursor = 14;
			} else if (cursor != 14) {
				openCell(14);
			}
		}
	}

	/**
	 * In layoutMode 0 the selection wraps from the first entry to the last. Example: 7 entries and
	 * visibleRows 5 give cursorOffset 6 and scrollTop 2, showing entries 2 to 6. In layoutMode 1
	 * only the view moves, and it stops at 0.
	 */
	private static void moveUp() {
		int count = rowStart[cursor + 1] - rowStart[cursor];
		switch (layoutMode) {
		case 0:
			cursorOffset--;
			if (cursorOffset < 0) {
				cursorOffset = count - 1;
				scrollTop = count - visibleRows <= 0 ? 0 : count - visibleRows;
			}
			if (cursorOffset < scrollTop) {
				scrollTop = cursorOffset;
			}
			break;
		case 1:
			if (scrollTop > 0) {
				scrollTop--;
			}
			break;
		}
	}

	/**
	 * Wraps from the last entry to the first, then scrolls to keep the selection on screen.
	 * Example: visibleRows 5, scrollTop 0 and cursorOffset 4 going to 5 give scrollTop 1. In
	 * layoutMode 1 the view stops once the last entry is visible.
	 */
	private static void moveDown() {
		int count = rowStart[cursor + 1] - rowStart[cursor];
		switch (layoutMode) {
		case 0:
			cursorOffset++;
			if (cursorOffset >= count) {
				cursorOffset = 0;
				scrollTop = 0;
			}
			if (cursorOffset >= scrollTop + visibleRows) {
				scrollTop = cursorOffset - visibleRows + 1;
			}
			break;
		case 1:
			if (scrollTop < count - visibleRows) {
				scrollTop++;
			}
			break;
		}
	}

	/**
	 * Runs an item. Kinds 0 and 1 open their target cell or ask for confirmation first, kind 7
	 * flips between 0 and 1, kind 9 goes back outside kind 11 cells, and kind 10 opens its help
	 * text.
	 */
	public static final void activate(int item) {
		switch (itemKind[item]) {
			case 0:
			case 1:
				// Items with a confirmation title go through cell 8 first. openItem returns
				// without the action, so the action runs only when the confirmation activates the
				// item again.
				if (itemCount[item] == -1 || pendingIndex != -1) {
					if (itemValue[item] != -1) {
						openCell(itemValue[item]);
					}
				} else {
					openItem(item);
					return;
				}
				break;
			case 7:
				itemValue[item] = (itemValue[item] + 1) % 2;
				break;
			case 9:
				if (cellKind[cursor] != 11) {
					goBack();
				}
				break;
			case 10:
				if (itemValue[item] != -1) {
					openHelpPage(itemValue[item]);
				}
				break;
		}
		// Runs after any cell opened above and may replace it; for example, item 0 opens cell 1,
		// and runAction(0) may then close the menu instead.
		runAction(item);
	}

	/**
	 * Kind 8: each step costs upgradePrices[current count] from itemCount[14]. Example: count 2
	 * pays upgradePrices[2] and becomes 3. adjustLeft refunds the same entry, so a step up then
	 * down is even.
	 */
	private static final void adjustRight(int item) {
		switch (itemKind[item]) {
			case 6:
				if (itemCount[item] < itemValue[item]) {
					itemCount[item]++;
				}
				break;
			case 7:
				activate(item);
				break;
			case 8:
				if (itemCount[item] >= itemValue[item]) {
					break;
				}
				if (itemCount[0xe] < ChainGame.upgradePrices[itemCount[item]]) {
					insufficientFunds = true;
					break;
				}
				itemCount[0xe] -= ChainGame.upgradePrices[itemCount[item]];
				itemCount[item]++;
				break;
			case 9:
				// Limits scrolling so the last position shows the final lines. Example: rowHeight
				// 80 gives 8 lines, so 20 lines allow values 0 to 12.
				int t = rowHeight / 9;
				if (itemValue[item] < itemCount[item] - t) {
					itemValue[item]++;
				}
				break;
		}
		// Items 4 and 5 apply their change through runAction, which steps the sound mode or flips
		// vibration.
		if (item == 4 || item == 5) {
			runAction(item);
		}
	}

	private static final void adjustLeft(int item) {
		switch (itemKind[item]) {
			case 6:
				if (itemCount[item] > 0) {
					itemCount[item]--;
				}
				break;
			case 7:
				activate(item);
				break;
			case 8:
				if (itemCount[item] <= 0) {
					break;
				}
				itemCount[item]--;
				itemCount[0xe] += ChainGame.upgradePrices[itemCount[item]];
				break;
			case 9:
				if (itemValue[item] > 0) {
					itemValue[item]--;
				}
				break;
		}
		// runAction adds one more, so left on the sound item is a net +2 modulo 3, one step back.
		// Example: mode 2 becomes 3 here, then 4 % 3 = 1 in runAction.
		if (item == 4) {
			mode++;
		}
		if (item == 4 || item == 5) {
			runAction(item);
		}
	}

	/**
	 * Opens confirmation cell 8 for item. Its title becomes the item's count field, read as a text
	 * id, and pendingIndex keeps the item for the confirm key.
	 */
	public static final void openItem(int item) {
		pendingIndex = item;
		cellSprite[8] = (short)itemCount[item];
		openCell(8);
	}

	/**
	 * Shows text textId as scrollable item 21 in cell 9, with lines counted at width 100, the item
	 * width of that cell's kind 3 layout.
	 */
	public static final void openMessage(int textId) {
		itemSprite[21] = (short)textId;
		itemValue[21] = 0;
		itemCount[21] = GameUtils.countLines(textId, 100);
		openCell(9);
	}

	/**
	 * Like openMessage, but for help cell 10, whose kind 11 layout has an item width of 97.
	 */
	private static final void openHelpPage(int textId) {
		itemSprite[21] = (short)textId;
		itemValue[21] = 0;
		itemCount[21] = GameUtils.countLines(textId, 97);
		openCell(10);
	}

	public static final void draw(Graphics g) {
		if (cursor != -1) {
			drawCell(g, cursor);
		}
	}

	/**
	 * Draws the cell at its slide position: header sprite, title text, visible entries and scroll
	 * arrows, then extras chosen by cell kind or index.
	 */
	private static final void drawCell(Graphics g, int row) {
		int cx = MainCanvas.halfWidth + slideShift;
		int y = listY;
		if (headerFrame >= 0) {
			smallFont.setFrame(headerFrame);
			smallFont.draw(cx - smallFont.getWidth() / 2, y, g);
		}
		int count = rowStart[row + 1] - rowStart[row];
		int visible = count > visibleRows ? visibleRows : count;
		int startIndex = rowStart[row] + scrollTop;
		y = listY + rowGapTop;
		int lineW = itemWidth;
		GameUtils.resetBuffer();
		GameUtils.appendText(cellSprite[row]);
		GameUtils.drawWrappedText(g, cx, y, lineW, 1);
		y = listY + rowGapBottom;
		for (int i = 0; i < visible; i++) {
			drawItem(g, slotItems[startIndex + i], cx, y);
			y += rowHeight;
		}
		// Scroll arrows are hidden while sliding; the lower one shows while entries lie below the
		// last visible row.
		if (phase != 2 && phase != 3) {
			int ay;
			if (scrollTop > 0) {
				ay = listY + rowGapBottom;
				iconFont.setFrame(31);
				iconFont.draw(cx - iconFont.getWidth() / 2, ay - iconFont.getHeight() - 6, g);
			}
			if (scrollTop < count - visibleRows) {
				ay = listY + rowGapBottom + (visibleRows - 1) * rowHeight;
				iconFont.setFrame(32);
				iconFont.draw(cx - iconFont.getWidth() / 2, ay + 6, g);
			}
		}
		int y2;
		// Shop layout: the balance item 14 and column labels, and below the list the description
		// 166 + cursorOffset of the selected entry, or text 0xab after a failed purchase.
		if (cellKind[row] == 2) {
			y = listY + rowGapTop;
			cx -= itemWidth / 2;
			GameUtils.drawStringById(g, 8, cx + 12, y, 4);
			drawItem(g, 14, cx + 0x44 + GameUtils.textWidth(itemSprite[14]) - 12, y + 4);
			y2 = listY + rowGapBottom - 9 - 4;
			GameUtils.drawStringById(g, 0xa1, cx + 46, y2, 4);
			GameUtils.drawStringById(g, 0xa2, cx + 68, y2, 4);

			// The box is centred on listY + 130 at 9 pixels per line. Example: 3 lines give w 27,
			// so y is listY + 117.
			y2 = GameUtils.countLines(166 + cursorOffset, 130);
			int w = y2 * 9;
			GameUtils.drawTextInBox(g, insufficientFunds ? 0xab : 166 + cursorOffset, 0, cx + itemWidth / 2, listY + 105 + 25 - w / 2, 130, 50, 1);
		}
		// Cell 7 adds the level number item 11 when ChainGame.mode is 0 or during level-select
		// play.
		if (row == 7 && (ChainGame.mode == 0 || ChainGame.levelSelectPlay)) {
			drawItem(g, 11, cx + 4, listY + rowGapTop + 4);
		}
		// Level list header: the page's level range, with arrows when an earlier or a later page
		// exists.
		if (cellKind[row] == 12) {
			y = listY + rowGapTop;
			// end is the last level number on the page. Example: levelIndex 10 and pageOffset 8
			// give end 11, so the range reads 9 to 11; a page with one level shows a single
			// number.
			int end = ChainGame.levelIndex < pageOffset + 8 ? ChainGame.levelIndex + 1 : pageOffset + 8;
			GameUtils.resetBuffer();
			GameUtils.appendText(153);
			if (pageOffset + 1 != end) {
				GameUtils.appendText(165);
			}
			GameUtils.appendText(159);
			GameUtils.appendInt(pageOffset + 1);
			if (pageOffset + 1 != end) {
				GameUtils.appendText(157);
				GameUtils.appendInt(end);
			}
			GameUtils.appendText(164);
			GameUtils.appendInt(111);
			GameUtils.drawWrappedText(g, cx, y, lineW, 1);
			if (pageOffset > 0) {
				iconFont.setFrame(33);
				iconFont.draw(cx - GameUtils.bufferWidth() / 2 - iconFont.getWidth() - 6 + 2, y, g);
			}
			if (end < ChainGame.levelIndex + 1) {
				iconFont.setFrame(34);
				iconFont.draw(cx + GameUtils.bufferWidth() / 2 + 6 - 2, y, g);
			}
		}
	}

	/**
	 * Draws one item centred on x at row y. The selected entry gets a filled highlight in
	 * layoutMode 0, and the rest depends on the item's kind.
	 */
	private static final void drawItem(Graphics g, int index, int x, int y) {
		int selected = slotItems[rowStart[cursor] + cursorOffset];
		if (index == selected && layoutMode == 0) {
			MainCanvas.setClipArea(g);
			g.setColor(11386493);
			g.fillRect(x - itemWidth / 2, y - rowHeight / 2, itemWidth, rowHeight);
		}
		int barX;
		switch (itemKind[index]) {
			// Other kinds draw their text; items 4 and 5 also get arrows on both sides when
			// selected and not sliding.
			default:
				GameUtils.drawStringById(g, itemSprite[index], x, y - 4, 0x1);
				if (index == 4 || index == 5) {
					if (index == selected && layoutMode == 0 && phase != 2 && phase != 3) {
						iconFont.setFrame(0x21);
						iconFont.draw(x - GameUtils.textWidth(itemSprite[index]) / 2 - iconFont.getWidth() / 2 - 6, y - iconFont.getHeight() / 2, g);
						iconFont.setFrame(0x22);
						iconFont.draw(x + GameUtils.textWidth(itemSprite[index]) / 2 - iconFont.getWidth() / 2 + 6, y - iconFont.getHeight() / 2, g);
						break;
					}
				}
				break;
			// Kind 2 draws the label, then count at a digit width of itemValue, with x moving on 4
			// pixels per digit, then the text itemExtra.
			case 2:
				GameUtils.drawStringById(g, itemSprite[index], x, y - 4, 0x8);
				x += 6;
				GameUtils.drawNumber(g, x, y - 4, itemCount[index], itemValue[index]);
				x += itemValue[index] * 4 + 6;
				GameUtils.drawStringById(g, itemExtra[index], x, y - 4, 0x4);
				break;
			// Kind 3 draws count and extra with text 0x9c between them, both at the same digit
			// width.
			case 3:
				GameUtils.drawStringById(g, itemSprite[index], x, y - 4, 0x8);
				x += 6;
				GameUtils.drawNumber(g, x, y - 4, itemCount[index], itemValue[index]);
				x += (itemValue[index] * 4 + 6);
				GameUtils.drawStringById(g, 0x9c, x, y - 4, 0x4);
				x += (GameUtils.textWidth(0x9c) + 6);
				GameUtils.drawNumber(g, x, y - 4, itemExtra[index], itemValue[index]);
				break;
			// Kind 8 draws its name at the row's left and the price of its next level, then falls
			// through to draw the kind 6 level bar 0x44 pixels further right.
			case 8:
				x -= itemWidth / 2;
				GameUtils.drawStringById(g, itemSprite[index], x + 4, y - 4, 0x4);
				GameUtils.drawNumber(g, x + 46, y - 4, ChainGame.upgradePrices[itemCount[index]], 0x4);
				x += 0x44;
			case 6:
				if (itemKind[index] != 8) {
					GameUtils.drawStringById(g, itemSprite[index], x - 6, y - 4, 0x8);
				}
				iconFont.setFrame(0x19);
				if (index == selected) {
					iconFont.draw(x, y - iconFont.getHeight() / 2, g);
				}
				x += iconFont.getWidth();
				GameUtils.drawBar(g, x, y - 4, itemCount[index], itemValue[index]);
				x += itemValue[index] * 4;
				iconFont.setFrame(0x18);
				if (index == selected) {
					iconFont.draw(x, y - iconFont.getHeight() / 2, g);
				}
				break;
			// Kind 9 is a text box scrolled to line itemValue, with arrows when lines lie above or
			// below the visible ones.
			case 9:
				int t = rowHeight / 9;
				if (cellKind[cursor] == 11 && itemCount[index] > t) {
					x--;
				}
				// Text 0x157 is placed at x as given; other text starts half an item width to its
				// left.
				if (itemSprite[index] == 0x157) {
					GameUtils.drawTextInBox(g, itemSprite[index], itemValue[index], x, y, itemWidth, rowHeight, 1);
				} else {
					GameUtils.drawTextInBox(g, itemSprite[index], itemValue[index], x - itemWidth / 2, y, itemWidth, rowHeight, 4);
				}
				if (itemValue[index] > 0) {
					y = listY + rowGapBottom;
					iconFont.setFrame(0x1f);
					iconFont.draw(x - iconFont.getWidth() / 2, y - iconFont.getHeight() / 2 - 6, g);
				}
				if (itemValue[index] < itemCount[index] - t) {
					y = listY + rowGapBottom + rowHeight;
					iconFont.setFrame(0x20);
					iconFont.draw(x - iconFont.getWidth() / 2, y, g);
				}
				// The scroll bar is drawn only in kind 11 cells whose text has more lines than
				// fit.
				if (cellKind[cursor] != 11 || itemCount[index] <= t) {
					break;
				}
				// scroll bar beside the text
				y = listY + rowGapBottom;
				MainCanvas.setClipArea(g);
				g.setColor(8947848);
				g.fillRect(x + itemWidth / 2, y - 1, 3, rowHeight + 1);
				g.setColor(3096580);
				g.fillRect(x + itemWidth / 2, y, 2, rowHeight);
				// Thumb length and position scale with the text. Example: rowHeight 80 (8 lines)
				// and 20 lines give a 32 pixel thumb, and itemValue 12, the last position, puts it
				// 48 pixels down, at the bottom of the track.
				t = rowHeight * t / itemCount[index];
				barX = y + itemValue[index] * (rowHeight - t) / (itemCount[index] - (rowHeight / 9));
				g.setColor(12303291);
				g.fillRect(x + itemWidth / 2, barX, 2, t);
				g.setColor(12044422);
				g.fillRect(x + itemWidth / 2 + 1, barX, 1, t - 1);
				break;
			// Kind 11 is a level button: its text, then text 159 and the level number from
			// itemValue.
			case 11:
				GameUtils.resetBuffer();
				GameUtils.appendText(itemSprite[index]);
				GameUtils.appendText(159);
				GameUtils.appendInt(itemValue[index]);
				GameUtils.drawTextAt(g, x, y - 4, 1);
				break;
		}
	}

	/**
	 * Draws the soft key labels in the bottom corners, hidden while sliding.
	 */
	public static final void drawHints(Graphics g) {
		if (phase == 2 || phase == 3) {
			return;
		}
		if (leftHint != -1) {
			GameUtils.drawStringById(g, leftHint, 1, MainCanvas.height - 8 - 1, 0x0);
		}
		if (rightHint != -1) {
			GameUtils.drawStringById(g, rightHint, MainCanvas.width - 1, MainCanvas.height - 8 - 1, 0x8);
		}
	}

	/**
	 * headerFrame is the smallFont frame drawn above the cell, and -1 draws none. Kind 11 keeps
	 * the previous listY.
	 */
	private static final void applyLayout(int row) {
		// Kinds 3 and 11 use layoutMode 2 with a single tall row of scrolling text; kinds 4, 6, 7
		// and 9 only scroll; the other kinds move a selection.
		switch (cellKind[row]) {
			case 0:
				layoutMode = 0;
				listY = 4;
				headerFrame = 4;
				itemWidth = 80;
				rowHeight = 10;
				visibleRows = 5;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
			case 1:
				layoutMode = 0;
				listY = 4;
				headerFrame = 2;
				itemWidth = 107;
				rowHeight = 10;
				visibleRows = 5;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
			case 2:
				layoutMode = 0;
				listY = 0;
				headerFrame = 1;
				itemWidth = 110;
				rowHeight = 10;
				visibleRows = 5;
				rowGapBottom = 38;
				rowGapTop = 12;
				break;
			case 3:
				layoutMode = 2;
				listY = 4;
				headerFrame = 2;
				itemWidth = 100;
				rowHeight = 0x46;
				visibleRows = 1;
				rowGapBottom = 20;
				rowGapTop = 0;
				break;
			case 4:
				layoutMode = 1;
				listY = 4;
				headerFrame = 2;
				itemWidth = 107;
				rowHeight = 10;
				visibleRows = 1;
				rowGapBottom = 35;
				rowGapTop = 35;
				break;
			case 5:
				layoutMode = 0;
				listY = 0x32;
				headerFrame = -1;
				itemWidth = MainCanvas.width;
				rowHeight = 10;
				visibleRows = 3;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
			case 6:
				layoutMode = 1;
				listY = 4;
				headerFrame = 2;
				itemWidth = 107;
				rowHeight = 10;
				visibleRows = 5;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
			case 7:
				layoutMode = 1;
				listY = 12;
				headerFrame = 0;
				itemWidth = 77;
				rowHeight = 10;
				visibleRows = 2;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
			case 9:
				layoutMode = 1;
				listY = 4;
				headerFrame = 2;
				itemWidth = 107;
				rowHeight = 10;
				visibleRows = 1;
				rowGapBottom = 35;
				rowGapTop = 35;
				break;
			case 11:
				layoutMode = 2;
				headerFrame = 5;
				itemWidth = 97;
				rowHeight = 0x50;
				visibleRows = 1;
				rowGapBottom = 0x1e;
				rowGapTop = 12;
				break;
			case 12:
				layoutMode = 0;
				listY = 0;
				headerFrame = 5;
				itemWidth = 110;
				rowHeight = 10;
				visibleRows = 8;
				rowGapBottom = 35;
				rowGapTop = 12;
				break;
		}
	}

	/**
	 * Prepares a cell's entries before it becomes current: a few cells rebuild their entries or
	 * reset state first, then each entry is refreshed from game state. Negative indexes, such as
	 * the close request -2, are ignored.
	 */
	private static final void onCellEnter(int row) {
		if (row < 0) {
			return;
		}
		switch (row) {
			// Entering the sound cell stops playback and sets refreshPending, so sound changes
			// made here don't restart music in mode 2.
			case 3:
				if (GameUtils.sfxEnabled) {
					GameUtils.releasePlayer();
				} else {
					GameUtils.stopTrack();
				}
				refreshPending = true;
				break;
			// The results list is rebuilt: items 13 to 17 when ChainGame.mode is 0 or the level
			// came from the level list, otherwise items 13, 14 and 18 to 20, with the title to
			// match; title 0xa0 replaces it unless prevState is 5.
			case 5:
				removeSlot(row);
				if (ChainGame.mode == 0 || fromLevelSelect) {
					cellSprite[row] = 6;
					insertSlot(5, 0xd);
					insertSlot(5, 0xe);
					insertSlot(5, 0xf);
					insertSlot(5, 0x10);
					insertSlot(5, 0x11);
				} else {
					cellSprite[row] = 7;
					insertSlot(5, 0xd);
					insertSlot(5, 0xe);
					insertSlot(5, 0x12);
					insertSlot(5, 0x13);
					insertSlot(5, 0x14);
				}
				if (ChainGame.prevState != 5) {
					cellSprite[row] = 0xa0;
				}
				break;
			case 7:
				if (ChainGame.mode == 0 || ChainGame.levelSelectPlay) {
					refreshStat(11);
				}
				break;
			case 12:
				refreshStat(0xe);
				break;
			case 18:
				// openCell has just zeroed commandOffset, so this starts the selection past item 57, a
				// kind 12 entry that can't be selected.
				commandOffset++;
				break;
			// Rebuilds one page of the level list: up to eight buttons from item 45, for levels
			// pageOffset + 1 onward, stopping after level levelIndex + 1. Example: levelIndex 3
			// and pageOffset 0 give four buttons.
			case 20:
				removeSlot(row);
				if (ChainGame.levelIndex < 1) {
					ChainGame.levelIndex = 0;
				}
				// Keeps the previous selection position, clamped to the page's last button, unless
				// selectedLevel or levelIndex is 0, in which case the selection starts at the
				// first button.
				if (ChainGame.selectedLevel != 0 && ChainGame.levelIndex != 0) {
					for (int i = 0; i < 8 && pageOffset + i <= ChainGame.levelIndex; i++) {
						insertSlot(0x14, 0x2d + i);
					}
					commandOffset = pageOffset + cursorOffset > ChainGame.levelIndex ? ChainGame.levelIndex - pageOffset : cursorOffset;
				} else {
					commandOffset = 0;
					for (int i = 0; i < 8 && pageOffset + i <= ChainGame.levelIndex; i++) {
						insertSlot(0x14, 0x2d + i);
					}
				}
				break;
		}
		// Each entry of the cell, including those just inserted, takes its value from game state.
		int count = rowStart[row + 1] - rowStart[row];
		for (int i = 0; i < count; i++) {
			refreshStat(slotItems[rowStart[row] + i]);
		}
	}

	/**
	 * Copies one game value into an item's fields so the menu shows current state; items without a
	 * case are left as they are.
	 */
	private static final void refreshStat(int item) {
		// Level numbers come from levelIndex, or from selectedLevel during level-select play.
		int level = ChainGame.levelSelectPlay ? ChainGame.selectedLevel : ChainGame.levelIndex;
		switch (item) {
			case 4:
				if (GameUtils.musicEnabled) {
					mode = 2;
				} else if (GameUtils.sfxEnabled) {
					mode = 1;
				} else {
					mode = 0;
				}
				if (mode == 2) {
					itemSprite[4] = 0x86;
				} else if (mode == 1) {
					itemSprite[4] = 0x87;
				} else {
					itemSprite[4] = 0x88;
				}
				break;
			case 5:
				itemSprite[5] = (short)(GameUtils.vibrationEnabled ? 0x29 : 0x2a);
				break;
			case 11:
				// itemValue is the digit width drawItem uses. Example: level 99 shows 100 with 3
				// digits, and level 98 shows 99 with 2.
				itemValue[item] = level + 1 > 99 ? 3 : 2;
				itemCount[item] = level + 1;
				break;
			case 12:
				if (fromLevelSelect) {
					itemSprite[item] = (short)(0xd3 + ChainGame.selectedLevel);
				} else {
					itemSprite[item] = (short)(ChainGame.mode == 0 ? 0xd3 + level : 133);
				}
				break;
			case 13:
				itemCount[item] = ChainGame.totalScore;
				break;
			case 14:
				itemCount[item] = ChainGame.player.bonus;
				break;
			case 15:
			case 19:
				itemCount[item] = ChainGame.itemsCaught;
				itemExtra[item] = ChainGame.itemsDropped;
				break;
			case 16:
				itemCount[item] = ChainGame.roundMoves;
				break;
			case 17:
				itemCount[item] = ChainGame.maxChain;
				break;
			case 18:
				itemCount[item] = ChainGame.enemiesPopped;
				itemExtra[item] = ChainGame.pathStats[ChainGame.levelData[ChainGame.levelIndex][3]][0] * 7;
				break;
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				// Button labels follow the page: item 45 shows pageOffset + 1, so with pageOffset
				// 8 items 45 to 47 read 9 to 11.
				itemValue[item] = (item - 45) + pageOffset + 1;
				break;
			case 20:
				itemCount[item] = ChainGame.bombCount;
				break;
			case 0x23:
				itemCount[item] = ChainGame.player.trailLevel;
				break;
			case 0x24:
				itemCount[item] = ChainGame.player.shotLevel;
				break;
			case 0x25:
				itemCount[item] = ChainGame.player.magnetLevel;
				break;
			case 0x26:
				itemCount[item] = ChainGame.player.pushBackLevel;
				break;
			case 0x27:
				itemCount[item] = ChainGame.player.lives;
				break;
		}
	}

	/**
	 * Writes a cell's items back into game state when the cell is left, and saves once if any item
	 * reports a change.
	 */
	private static final void flushCell(int row) {
		boolean changed = false;
		int count = rowStart[row + 1] - rowStart[row];
		for (int i = 0; i < count; i++) {
			changed |= applyEffect(slotItems[rowStart[row] + i]);
		}
		// The shop balance, item 14, isn't an entry of the shop cell, so it is written back
		// separately.
		if (cellKind[row] == 2) {
			changed |= applyEffect(0xe);
		}
		if (changed) {
			GameUtils.saveGame();
		}
	}

	/**
	 * Applies one item's value to game state and returns whether that needs a save; items without
	 * a case return false.
	 */
	private static final boolean applyEffect(int item) {
		boolean changed = true;
		switch (item) {
			case 4:
				if (mode == 2) {
					GameUtils.musicEnabled = true;
					GameUtils.sfxEnabled = false;
					// In mode 2, music restarts only when refreshPending is clear, with the track
					// picked from bonusMode and the game and menu states.
					if (!refreshPending) {
						if (bonusMode) {
							GameUtils.playTrack(2);
							GameUtils.resumeTrack();
						} else if (ChainGame.state == 0x7f && GameStateManager.currentState != GameStateManager.STATE_LOADING || GameStateManager.currentState == GameStateManager.STATE_IN_MENU || GameStateManager.currentState == GameStateManager.STATE_TITLE) {
							GameUtils.playTrack(0);
							GameUtils.resumeTrack();
						} else if ((ChainGame.prevState == 3 || ChainGame.prevState == 4) && ChainGame.mode == 0) {
							GameUtils.playTrack(1);
							GameUtils.resumeTrack();
						} else if (ChainGame.prevState == 3 && ChainGame.mode == 1 && GameStateManager.currentState != GameStateManager.STATE_IN_MENU && cursor != 0) {
							GameUtils.playTrack(3);
							GameUtils.resumeTrack();
						}
					}
				} else if (mode == 1) {
					GameUtils.musicEnabled = false;
					GameUtils.sfxEnabled = true;
					if (bonusMode) {
						GameUtils.playTrack(2);
						GameUtils.resumeTrack();
					} else if (ChainGame.state == 0x7f && GameStateManager.currentState != GameStateManager.STATE_LOADING || GameStateManager.currentState == GameStateManager.STATE_IN_MENU || GameStateManager.currentState == GameStateManager.STATE_TITLE) {
						GameUtils.playTrack(0);
						GameUtils.resumeTrack();
					}
				} else {
					GameUtils.musicEnabled = false;
					GameUtils.sfxEnabled = false;
					GameUtils.releasePlayer();
				}
				// Sound and vibration changes never ask for a save here.
				changed = false;
				break;
			case 5:
				changed = false;
				break;
			case 0xe:
				ChainGame.player.bonus = itemCount[item];
				// The bonus balance asks for a save only when prevState is 5.
				if (ChainGame.prevState != 5) {
					changed = false;
				}
				break;
			case 0x23:
				ChainGame.player.trailLevel = itemCount[item];
				break;
			case 0x24:
				ChainGame.player.shotLevel = itemCount[item];
				break;
			case 0x25:
				ChainGame.player.magnetLevel = itemCount[item];
				break;
			case 0x26:
				ChainGame.player.pushBackLevel = itemCount[item];
				break;
			case 0x27:
				if (ChainGame.maxLife > 0) {
					// In 8-bit fixed point, divides out the factor for the old lives, then
					// multiplies in the new one. The old value must be read before the line
					// below overwrites it. Example: ballSpeed 100, maxLife 40, lives 1 → 3 gives
					// 25600/60 = 426, then 426*100 >> 8 = 166.
					ChainGame.ballSpeed = (ChainGame.ballSpeed << 8) / (ChainGame.maxLife + ChainGame.player.lives * 20);
					ChainGame.ballSpeed = ChainGame.ballSpeed * (ChainGame.maxLife + itemCount[item] * 20) >> 8;
				}
				ChainGame.player.lives = itemCount[item];
				break;
			default:
				changed = false;
		}
		return changed;
	}

	/**
	 * Applies an item's own effect after activate or an adjustment. Many cases set nextScene and
	 * close the menu with openCell(-2), replacing any cell activate had just staged, and the key
	 * mask is cleared at the end so the press isn't handled again.
	 */
	private static final void runAction(int item) {
		switch (item) {
			case 1:
				nextScene = 1;
				openCell(-2);
				break;
			case 2:
				nextScene = 2;
				openCell(-2);
				break;
			// Steps the sound mode through 0, 1, 2 and back to 0, applies it and updates item 4's
			// text.
			case 4:
				mode += 1;
				mode %= 3;
				applyEffect(item);
				refreshStat(item);
				break;
			case 5:
				GameUtils.vibrationEnabled = !GameUtils.vibrationEnabled;
				if (GameUtils.vibrationEnabled) {
					GameUtils.vibrate(200);
				}
				applyEffect(item);
				refreshStat(item);
				break;
			case 6:
				refreshPending = false;
				nextScene = 0;
				GameUtils.releasePlayer();
				if (GameUtils.isMusicId(MainCanvas.savedTrack) && (GameUtils.musicEnabled || GameUtils.sfxEnabled)) {
					GameUtils.playTrack(MainCanvas.savedTrack);
				}
				openCell(-2);
				break;
			case 32:
			case 33:
			case 34:
				// Each of items 32, 33 and 34 sets a fixed sound mode and closes the menu, leaving
				// the switch through its own break.
				if (item == 32) {
					mode = 1;
					applyEffect(4);
					openCell(-2);
					break;
				} else if (item == 33) {
					mode = 2;
					applyEffect(4);
					openCell(-2);
					break;
				} else if (item == 34) {
					mode = 0;
					applyEffect(4);
					openCell(-2);
					break;
				}
			case 7:
				refreshPending = false;
				nextScene = 3;
				openCell(-2);
				GameUtils.releasePlayer();
				break;
			case 9:
			case 43:
				nextScene = 4;
				leftHint = -1;
				rightHint = -1;
				bonusMode = false;
				refreshPending = false;
				GameUtils.releasePlayer();
				GameUtils.playTrack(0);
				GameStateManager.skipIntro = true;
				openCell(-2);
				break;
			case 10:
				nextScene = 5;
				openCell(-2);
				break;
			// Items 23 to 31 set the title of help cell 10 to the item's own text id.
			case 23:
				cellSprite[0xa] = 0xc3;
				break;
			case 24:
				cellSprite[0xa] = 0xc5;
				break;
			case 25:
				cellSprite[0xa] = 0xc7;
				break;
			case 26:
				cellSprite[0xa] = 0xc9;
				break;
			case 27:
				cellSprite[0xa] = 0xcb;
				break;
			case 28:
				cellSprite[0xa] = 0xcd;
				break;
			case 29:
				cellSprite[0xa] = 0xcf;
				break;
			case 30:
				cellSprite[0xa] = 0xd1;
				break;
			case 31:
				cellSprite[0xa] = 0x156;
				break;
			// activate has already staged cell 1 for item 0; with no save, or with a save at
			// levelIndex 0 and ChainGame.mode 0, the menu closes to scene 1 instead.
			case 0:
				fromLevelSelect = false;
				if (GameUtils.hasSave() && (ChainGame.levelIndex > 0 || ChainGame.mode != 0)) {
					break;
				}
				nextScene = 1;
				openCell(-2);
				break;
			case 42:
				GameUtils.saveGame();
				openCell(0x17);
				break;
			// activate has already opened cell 20 with the old pageOffset, so the list is rebuilt
			// here from the first page.
			case 44:
				fromLevelSelect = true;
				ChainGame.selectedLevel = 0;
				// selectedLevel is 0 here, so page and selection both start at 0. This commandOffset, set
				// after openCell, is what phase 2 applies.
				pageOffset = ChainGame.selectedLevel / 8;
				commandOffset = ChainGame.selectedLevel % 8;
				onCellEnter(0x14);
				break;
			// Shows cell 0, asks the platform to open the link, waits briefly and ends the
			// application; any exception is ignored.
			case 55:
				if (MainCanvas.linkUrl != null) {
					openCell(0);
					try {
						Atlantis.sInstance.platformRequest(MainCanvas.linkUrl);
						Thread.sleep(100L);
						Atlantis.sInstance.destroyApp(true);
						Atlantis.sInstance.notifyDestroyed();
					} catch (Exception ex) {
					}
				}
				break;
			// Advances ChainGame to the next level, saves and enters the loading state.
			case 58:
				ChainGame.advanceLevel();
				GameUtils.saveGame();
				GameStateManager.enterLoading();
				break;
			// Level buttons close the menu to scene 6; moving through the list has already stored
			// the chosen level in selectedLevel.
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				nextScene = 6;
				openCell(-2);
				break;
		}
		MainCanvas.keyDownMask = 0;
	}
}
