/*
 * Runs one level of a ball-chain game on a MIDP canvas. It holds the level, enemy and path tables,
 * builds a level from a data stream, steps a per-frame state machine and draws the board. All
 * state is static and shared: items and balls are fixed pools filled once by init, and itemCount
 * and ballCount mark the live front of each. init must run first; after it, setLevel and repeated
 * updateStage calls (one loading stage per call) come before updateFrame, render and handleInput
 * run each frame. changeState, showMenu and showMessage queue state changes in nextState, and the
 * next updateFrame applies each one and runs the entry actions for the new state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class acts as a single shared game session rather than as objects
 * created per level.
 */
public final class ChainGame {
    /* constants */
    private static final int MAX_BALLS = 100;
    /**
     * Size of the items pool. Piece records in level files link to other pieces by slot index into
     * this pool, and spawnList is sized to match.
     */
    private static final int MAX_ITEMS = 128;

    /**
     * nextState == STATE_INIT (0) means no pending change in updateFrame, so 0 is both the
     * starting state and the "nothing queued" marker. Values 1 and 2 have no name here, but render
     * still draws in those states.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_READY = 3;
    private static final int STATE_BOSS_CLEAR = 4;
    private static final int STATE_CLEAR_ALL = 5;
    private static final int STATE_GAME_OVER = 6;
    private static final int STATE_RESULTS = 7;
    private static final int STATE_OVERLAY = 127;

    /**
     * updateStage handles exactly one of these per call and then increments stage. Once STAGE_DONE
     * has run, stage is 6 and further calls do nothing until setLevel resets it.
     */
    private static final int STAGE_INIT = 0;
    private static final int STAGE_LOAD = 1;
    private static final int STAGE_PREPARE = 2;
    private static final int STAGE_DRAW_BG = 3;
    private static final int STAGE_SPAWN = 4;
    private static final int STAGE_DONE = 5;

    /**
     * levelType uses the same numbers, plus 3 for levels read from streams named "m" followed by
     * the level number.
     */
    private static final int MODE_CLASSIC = 0;
    private static final int MODE_STORY = 1;
    private static final int MODE_BONUS = 2;

    /**
     * Number of rows in levelData; advanceLevel wraps levelIndex modulo this count.
     */
    private static final int LEVEL_COUNT = 111;

    /* core objects */
    public static final Chunk[] items = new Chunk[MAX_ITEMS];
    /**
     * Pre-allocated by init. insertBalls swaps objects within this array instead of creating new
     * ones, so a slot's object can change between frames and must not be cached by index.
     */
    public static final Ball[] balls = new Ball[MAX_BALLS];
    /**
     * resetLevel clears these counters at the start of each level.
     */
    public static final int[] sparkCounts = new int[6];
    public static final int[] flagCounts = new int[7];
    /**
     * Holds the item slot indices of pieces whose kind is 200 or more, 188 or 187. STAGE_PREPARE
     * collects them, and the first spawnCount entries are valid.
     */
    public static final int[] spawnList = new int[MAX_ITEMS];

    /**
     * Each warning line cycles through four shades, indexed by (stateTicks + k) mod 4, so the two
     * lines of a warning band flicker one shade apart.
     */
    public static final int[] warnColorsRed = {16711680, 13369344, 10027008, 13369344};
    public static final int[] warnColorsBlue = {16777181, 13421738, 10066295, 13421738};
    public static final int[] upgradePrices = {100, 300, 500, 700, 900, 0};

    /**
     * Columns, as written by setLevelEntry: 0 level file number, 1 enemyStats row, 2 type (above 0
     * mirrors classic pieces), 3 pathStats row or -1 for none, 4 a flag that is -1 except in row
     * 110.
     */
    public static byte[][] levelData = new byte[LEVEL_COUNT][5];
    /**
     * Columns: 0 speed (ballSpeed is 256 * speed / 200), 1 life (maxLife is life * 10), 2 colour
     * count (size of colorPool), 3 and 4 select magnetEnd and magnetStart for every piece that
     * STAGE_LOAD creates.
     */
    public static byte[][] enemyStats = new byte[10][5];
    /**
     * Columns: 0 enemy count for the round, 1 bomb count, 2 speed.
     */
    public static byte[][] pathStats = new byte[16][3];

    /* state */
    public static byte state = 0;
    /**
     * Holds the state that was active when STATE_OVERLAY was entered; changeState restores it when
     * the overlay closes.
     */
    public static byte prevState = 0;
    /**
     * Pending state, applied at the top of the next updateFrame. Setting it more than once in a
     * frame keeps only the last value.
     */
    public static byte nextState = 0;
    /**
     * Selects the branch set in updateFrame and is cycled by advanceLevel; level-select play
     * overrides it with classic for the update logic.
     */
    public static byte mode = 0;

    /**
     * Progress through levelData outside level-select play. A negative value makes advanceLevel
     * restart at classic level 0.
     */
    public static int levelIndex = 0;
    /**
     * Row used by level-select play; advanceLevel increments it instead of levelIndex while
     * levelSelectPlay is set.
     */
    public static int selectedLevel = 0;
    /**
     * True only for classic levels whose levelData row has a path entry; advanceLevel uses it to
     * insert a story round.
     */
    public static boolean hasStoryRound = false;
    public static boolean isTutorial = false;
    public static boolean levelSelectPlay = false;

    /**
     * Alters the lifeBar countdown in STATE_READY: 19 slows it, -102 refills it, 0 freezes it and
     * any other value (the usual -1) counts down every frame. setTimer sets it, and aimTimer
     * resets it to -1 when it runs out.
     */
    public static int aimDirection = 0;
    public static int aimTimer = 0;
    public static int fastShotTimer = 0;
    public static int trailTimer = 0;
    public static int lastNote = 0;
    public static int frameCount = 0;
    /**
     * Row where the next two-row sweep of processRowWarning starts, or -1 when idle. Each frame
     * adds 2 and stops after passing row 50.
     */
    public static int rowWarnStart = -1;
    /**
     * Same sweep scheme for processColumnWarning; it too stays -1 while idle.
     */
    public static int columnWarnStart = -1;
    public static boolean chainNearEnd = false;
    public static boolean dangerHintShown = false;
    public static boolean introShown = false;
    public static boolean boardCleared = false;
    /**
     * updateStage clears it when the player is attached, and fireShot and STATE_BOSS_CLEAR set it
     * to 2.
     */
    public static int shotsInFlight = 0;
    public static int enemiesLaunched = 0;

    /**
     * Colours that classic levels may use, built in STAGE_LOAD as 0 up to the colour count minus
     * 1. spawnRow and pieces with random colours draw from it.
     */
    public static int[] colorPool = null;

    public static int itemCount = 0;
    public static int spawnCount = 0;
    public static int ballCount = 0;

    public static int removedBehind = 0;
    public static int updateSlot = 0;

    public static Bike player = null;
    public static Chunk shooter = null;
    public static Chunk target = null;

    /**
     * Fixed-point speed taken from the enemy or path table. For example, a table speed of 90 gives
     * 256 * 90 / 200 = 115.
     */
    public static int ballSpeed = 0;
    /**
     * Counts down to the next spawnRow in classic STATE_READY and refills to maxLife +
     * player.lives * 20 after each row. drawLifeBar shows it as a fraction of that same total.
     */
    public static int lifeBar = 0;
    public static int maxLife = 0;
    public static int spawnRate = 0;
    public static int difficulty = 0;

    /* buffers */
    public static Image backBuffer = null;
    /**
     * Graphics for backBuffer. STAGE_DRAW_BG paints the background and every tone-0 piece into it
     * once, and render copies it to the screen each frame.
     */
    public static Graphics backGraphics = null;

    /**
     * 21 to 27 are flat colours in drawBackground; other values load a tile.
     */
    public static int backgroundId = 0;
    public static int backgroundFrame = 0;

    /**
     * Centres a board 120 pixels wide (10 * 12) horizontally; on a 176-pixel-wide screen this
     * gives (176 - 120) / 2 = 28.
     */
    public static int offsetX = 0;
    public static int offsetTop = 0;

    /**
     * Shake runs while shakeTime > 0. updateShake picks shakeX and shakeY within about plus or
     * minus shakeAmp, and render translates the board by that offset.
     */
    public static int shakeTime = 0;
    public static int shakeAmp = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;

    /**
     * Chooses how STAGE_LOAD opens and reads the level stream (see the MODE_ constants and type
     * 3).
     */
    public static byte levelType = 0;
    public static int levelNumber = 0;
    /**
     * Current loading stage of updateStage; one of the STAGE_ values, or 6 once loading has
     * finished.
     */
    public static byte stage = 0;

    public static int totalScore = 0;
    public static int totalChains = 0;
    public static int shotsFired = 0;
    public static int tick = 0;
    public static int totalItemsCaught = 0;

    public static int itemsDropped = 0;
    public static int itemsCaught = 0;
    public static int roundMoves = 0;
    public static int maxChain = 0;
    public static int chainLength = 0;
    public static int enemiesPopped = 0;
    public static int bombCount = 0;
    public static int comboCount = 0;
    public static int bestCombo = 0;
    public static int comboAccum = 0;
    public static int bestBonusTier = 0;
    public static int spawnTick = 0;
    public static int lastColor = -1;

    /**
     * Set when the overlay returns to STATE_RESULTS; render skips one frame and then clears the
     * flag.
     */
    public static boolean skipRender = false;

    /**
     * Allocates the back buffer and fills both pools with objects, so later code can index items
     * and balls without null checks. It must run before setLevel, updateStage or any per-frame
     * call; for example, setLevel writes player.bonus. It also fills the three tables. offsetX
     * depends on MainCanvas.width, so the canvas size has to be known by now.
     */
    public static final void init() {
        backBuffer = Image.createImage(MainCanvas.width, MainCanvas.height);
        backGraphics = backBuffer.getGraphics();

        offsetX = (MainCanvas.width - 10 * 12) / 2;
        offsetTop = 12;

        itemCount = 0;
        spawnCount = 0;
        ballCount = 0;

        for (int i = 0; i < MAX_ITEMS; i++) {
            items[i] = new Chunk();
        }
        for (int i = 0; i < MAX_BALLS; i++) {
            balls[i] = new Ball();
        }
        player = new Bike();
        player.frontWheel = new Ball();
        player.rearWheel = new Ball();

        loadEnemyTable();
        loadLevelTable();
        loadPathTable();
        ViewFactory.load(16);
        MainCanvas.collectGarbage();
    }

    /**
     * Rows 0 to 27 use level files 0 to 27 unmirrored. Rows 28 to 54 and 82 to 108 reuse files 1
     * to 27 with type 1, so their pieces are mirrored, while rows 55 to 81 and 109 reuse them
     * unmirrored. Row 110 uses file 28. Sixteen rows carry path entries 0 to 15, one for each
     * pathStats row, and row 110 is the only one whose last column is not -1.
     */
    private static void loadLevelTable() {
        setLevelEntry(0, 0, 0, 0, -1, -1);
        setLevelEntry(1, 1, 0, 1, -1, -1);
        setLevelEntry(2, 2, 0, 1, 0, -1);
        setLevelEntry(3, 3, 0, 1, -1, -1);
        setLevelEntry(4, 4, 0, 1, -1, -1);
        setLevelEntry(5, 5, 0, 1, 1, -1);
        setLevelEntry(6, 6, 0, 1, -1, -1);
        setLevelEntry(7, 7, 0, 1, -1, -1);
        setLevelEntry(8, 8, 0, 1, -1, -1);
        setLevelEntry(9, 9, 0, 1, 2, -1);
        setLevelEntry(10, 10, 0, 2, -1, -1);
        setLevelEntry(11, 11, 0, 2, -1, -1);
        setLevelEntry(12, 12, 0, 2, -1, -1);
        setLevelEntry(13, 13, 0, 2, 3, -1);
        setLevelEntry(14, 14, 0, 2, -1, -1);
        setLevelEntry(15, 15, 0, 2, -1, -1);
        setLevelEntry(16, 16, 0, 2, -1, -1);
        setLevelEntry(17, 17, 0, 2, -1, -1);
        setLevelEntry(18, 18, 0, 2, 4, -1);
        setLevelEntry(19, 19, 0, 2, -1, -1);
        setLevelEntry(20, 20, 0, 3, -1, -1);
        setLevelEntry(21, 21, 0, 3, -1, -1);
        setLevelEntry(22, 22, 0, 3, -1, -1);
        setLevelEntry(23, 23, 0, 3, 5, -1);
        setLevelEntry(24, 24, 0, 3, -1, -1);
        setLevelEntry(25, 25, 0, 3, -1, -1);
        setLevelEntry(26, 26, 0, 3, -1, -1);
        setLevelEntry(27, 27, 0, 3, -1, -1);
        setLevelEntry(28, 1, 1, 4, -1, -1);
        setLevelEntry(29, 2, 1, 4, 6, -1);
        setLevelEntry(30, 3, 1, 4, -1, -1);
        setLevelEntry(31, 4, 1, 4, -1, -1);
        setLevelEntry(32, 5, 1, 4, -1, -1);
        setLevelEntry(33, 6, 1, 4, -1, -1);
        setLevelEntry(34, 7, 1, 4, -1, -1);
        setLevelEntry(35, 8, 1, 4, 7, -1);
        setLevelEntry(36, 9, 1, 4, -1, -1);
        setLevelEntry(37, 10, 1, 4, -1, -1);
        setLevelEntry(38, 11, 1, 4, -1, -1);
        setLevelEntry(39, 12, 1, 5, -1, -1);
        setLevelEntry(40, 13, 1, 5, -1, -1);
        setLevelEntry(41, 14, 1, 5, 8, -1);
        setLevelEntry(42, 15, 1, 5, -1, -1);
        setLevelEntry(43, 16, 1, 5, -1, -1);
        setLevelEntry(44, 17, 1, 5, -1, -1);
        setLevelEntry(45, 18, 1, 5, -1, -1);
        setLevelEntry(46, 19, 1, 5, -1, -1);
        setLevelEntry(47, 20, 1, 5, 9, -1);
        setLevelEntry(48, 21, 1, 5, -1, -1);
        setLevelEntry(49, 22, 1, 5, -1, -1);
        setLevelEntry(50, 23, 1, 5, -1, -1);
        setLevelEntry(51, 24, 1, 5, -1, -1);
        setLevelEntry(52, 25, 1, 5, -1, -1);
        setLevelEntry(53, 26, 1, 5, -1, -1);
        setLevelEntry(54, 27, 1, 5, 10, -1);
        setLevelEntry(55, 1, 0, 6, -1, -1);
        setLevelEntry(56, 2, 0, 6, -1, -1);
        setLevelEntry(57, 3, 0, 6, -1, -1);
        setLevelEntry(58, 4, 0, 6, -1, -1);
        setLevelEntry(59, 5, 0, 6, -1, -1);
        setLevelEntry(60, 6, 0, 6, -1, -1);
        setLevelEntry(61, 7, 0, 6, 11, -1);
        setLevelEntry(62, 8, 0, 6, -1, -1);
        setLevelEntry(63, 9, 0, 6, -1, -1);
        setLevelEntry(64, 10, 0, 6, -1, -1);
        setLevelEntry(65, 11, 0, 6, -1, -1);
        setLevelEntry(66, 12, 0, 6, -1, -1);
        setLevelEntry(67, 13, 0, 6, -1, -1);
        setLevelEntry(68, 14, 0, 6, 12, -1);
        setLevelEntry(69, 15, 0, 7, -1, -1);
        setLevelEntry(70, 16, 0, 7, -1, -1);
        setLevelEntry(71, 17, 0, 7, -1, -1);
        setLevelEntry(72, 18, 0, 7, -1, -1);
        setLevelEntry(73, 19, 0, 7, -1, -1);
        setLevelEntry(74, 20, 0, 7, -1, -1);
        setLevelEntry(75, 21, 0, 7, 13, -1);
        setLevelEntry(76, 22, 0, 7, -1, -1);
        setLevelEntry(77, 23, 0, 7, -1, -1);
        setLevelEntry(78, 24, 0, 7, -1, -1);
        setLevelEntry(79, 25, 0, 7, -1, -1);
        setLevelEntry(80, 26, 0, 7, -1, -1);
        setLevelEntry(81, 27, 0, 7, -1, -1);
        setLevelEntry(82, 1, 1, 8, -1, -1);
        setLevelEntry(83, 2, 1, 8, 14, -1);
        setLevelEntry(84, 3, 1, 8, -1, -1);
        setLevelEntry(85, 4, 1, 8, -1, -1);
        setLevelEntry(86, 5, 1, 8, -1, -1);
        setLevelEntry(87, 6, 1, 8, -1, -1);
        setLevelEntry(88, 7, 1, 8, -1, -1);
        setLevelEntry(89, 8, 1, 8, -1, -1);
        setLevelEntry(90, 9, 1, 8, -1, -1);
        setLevelEntry(91, 10, 1, 8, 15, -1);
        setLevelEntry(92, 11, 1, 8, -1, -1);
        setLevelEntry(93, 12, 1, 8, -1, -1);
        setLevelEntry(94, 13, 1, 8, -1, -1);
        setLevelEntry(95, 14, 1, 8, -1, -1);
        setLevelEntry(96, 15, 1, 8, -1, -1);
        setLevelEntry(97, 16, 1, 8, -1, -1);
        setLevelEntry(98, 17, 1, 8, -1, -1);
        setLevelEntry(99, 18, 1, 9, -1, -1);
        setLevelEntry(100, 19, 1, 9, -1, -1);
        setLevelEntry(101, 20, 1, 9, -1, -1);
        setLevelEntry(102, 21, 1, 9, -1, -1);
        setLevelEntry(103, 22, 1, 9, -1, -1);
        setLevelEntry(104, 23, 1, 9, -1, -1);
        setLevelEntry(105, 24, 1, 9, -1, -1);
        setLevelEntry(106, 25, 1, 9, -1, -1);
        setLevelEntry(107, 26, 1, 9, -1, -1);
        setLevelEntry(108, 27, 1, 9, -1, -1);
        setLevelEntry(109, 1, 0, 9, -1, -1);
        setLevelEntry(110, 28, 0, 9, -1, 9);
    }

    /**
     * One row per story round, as indexed by levelData column 3. Speeds go from 0x5A (90, giving a
     * ballSpeed of 115) up to 0xA5 (165, giving 211), and enemy counts go from 4 to 10, although
     * at most three start on the board.
     */
    private static void loadPathTable() {
        setPathEntry(0, 4, 1, 0x005A);
        setPathEntry(1, 4, 1, 0x005A);
        setPathEntry(2, 4, 1, 0x0069);
        setPathEntry(3, 5, 1, 0x0069);
        setPathEntry(4, 5, 2, 0x0078);
        setPathEntry(5, 6, 2, 0x0078);
        setPathEntry(6, 6, 2, 0x0087);
        setPathEntry(7, 7, 2, 0x0087);
        setPathEntry(8, 7, 2, 0x0096);
        setPathEntry(9, 8, 3, 0x0096);
        setPathEntry(10, 9, 3, 0x0096);
        setPathEntry(11, 9, 4, 0x0096);
        setPathEntry(12, 9, 4, 0x00A5);
        setPathEntry(13, 0x000A, 4, 0x00A5);
        setPathEntry(14, 0x000A, 4, 0x00A5);
        setPathEntry(15, 0x000A, 5, 0x00A5);
    }

    /**
     * Ten rows, indexed by levelData column 1. Row 0 gives a ballSpeed of 256 * 36 / 200 = 46, a
     * maxLife of 420 and three colours; the last rows allow six colours and set both columns 3 and
     * 4.
     */
    private static void loadEnemyTable() {
        setEnemyEntry(0, 0x0024, 42, 3, 0, 0);
        setEnemyEntry(1, 40, 40, 3, 0, 0);
        setEnemyEntry(2, 46, 37, 4, 0, 0);
        setEnemyEntry(3, 48, 37, 4, 0, 0);
        setEnemyEntry(4, 50, 35, 5, 0, 0);
        setEnemyEntry(5, 50, 35, 5, 1, 0);
        setEnemyEntry(6, 0x0036, 30, 5, 1, 0);
        setEnemyEntry(7, 0x0036, 30, 6, 1, 1);
        setEnemyEntry(8, 0x003C, 27, 6, 1, 1);
        setEnemyEntry(9, 0x003C, 25, 6, 1, 1);
    }

    /**
     * The argument order (file, type, id) differs from the column order: id is stored in column 1
     * and type in column 2.
     */
    private static void setLevelEntry(int level, int file, int type, int id, int path,
            int flag) {
        levelData[level][0] = (byte) file;
        levelData[level][1] = (byte) id;
        levelData[level][2] = (byte) type;
        levelData[level][3] = (byte) path;
        levelData[level][4] = (byte) flag;
    }

    private static void setPathEntry(int level, int length, int enemies, int speed) {
        pathStats[level][0] = (byte) length;
        pathStats[level][1] = (byte) enemies;
        pathStats[level][2] = (byte) speed;
    }

    private static void setEnemyEntry(int idx, int speed, int life, int colors, int modeFlag,
            int strict) {
        enemyStats[idx][0] = (byte) speed;
        enemyStats[idx][1] = (byte) life;
        enemyStats[idx][2] = (byte) colors;
        enemyStats[idx][3] = (byte) modeFlag;
        enemyStats[idx][4] = (byte) strict;
    }

    /**
     * Sets stage to STAGE_INIT so the next updateStage call starts loading from the beginning. In
     * level-select play, the score and player.bonus are also cleared for each level, and player
     * must already exist.
     */
    public static final void setLevel(int type, int level) {
        levelType = (byte) type;
        levelNumber = level;
        stage = STAGE_INIT;
        if (levelSelectPlay) {
            totalScore = 0;
            player.bonus = 0;
        }
    }

    /* level loading is spread over several calls, one stage per call */
    public static final void updateStage() {
        // First stage: resets the state machine and empties both pools through resetLevel, then
        // clears every per-level timer and warning. Only classic level 0 is marked as a tutorial
        // here; STAGE_LOAD adds story rounds that use path row 0.
        if (stage == STAGE_INIT) {
            resetLevel();
            ViewFactory.releaseAll();
            MainCanvas.collectGarbage();
            clearShake();
            aimDirection = -1;
            aimTimer = 0;
            fastShotTimer = 0;
            trailTimer = 0;
            frameCount = 0;
            rowWarnStart = -1;
            columnWarnStart = -1;
            chainNearEnd = false;
            dangerHintShown = false;
            introShown = false;
            boardCleared = false;
            isTutorial = false;
            spawnTick = 0;
            if (levelNumber == 0 && levelType == MODE_CLASSIC) {
                isTutorial = true;
            }
            stage++;
            return;
        }
        if (stage == STAGE_LOAD) {
            // The stream is read in a fixed order: piece count, two header bytes, background, one
            // more byte, then six bytes per piece. Every branch reads or skips the same header
            // bytes so the piece records stay aligned.
            DataInputStream in = null;
            int r = 0;
            int c = 0;
            int start = 0;
            int oy = 0;
            int offx = 0;
            int colNum = 0;
            int dataLen = 0;
            int comp = 0;
            int offset = 0;
            int dist = 0;
            byte enemyIdx = 0;
            int segCount = 0;
            // Any exception while opening or reading is caught with no further action, and stage
            // still advances. A failed load leaves whatever pieces had been created by then.
            try {
                MainCanvas.collectGarbage();
                // The classic stream name is levelData column 0 as a decimal string. For example,
                // row 30 opens "3", while story and bonus levels share stream "b".
                if (levelType == MODE_CLASSIC) {
                    in = GameUtils.openDataStream(new StringBuffer().append("")
                                                        .append(levelData[levelNumber][0])
                                                        .toString());
                } else if (levelType == MODE_STORY) {
                    in = GameUtils.openDataStream("b");
                } else if (levelType == MODE_BONUS) {
                    in = GameUtils.openDataStream("b");
                } else if (levelType == 3) {
                    in = GameUtils.openDataStream(new StringBuffer().append("m").append(levelNumber)
                                                          .toString());
                }
                MainCanvas.collectGarbage();
                // Number of six-byte piece records that follow the header.
                int count = in.readUnsignedByte();
                // Only classic levels with a path entry get a story round after them, so the flag
                // is cleared for every other type.
                hasStoryRound = levelData[levelNumber][3] != -1;
                if (levelType != MODE_CLASSIC) {
                    hasStoryRound = false;
                }
                // Fills colorPool with colours 0 to n-1, where n is the enemy row's colour count.
                // For example, a count of 4 gives {0, 1, 2, 3}. The variable c is used as the fill
                // index here and reused as the column number later.
                if (levelType == MODE_CLASSIC) {
                    enemyIdx = levelData[levelNumber][1];
                    byte colorNum;
                    colorPool = new int[colorNum = enemyStats[enemyIdx][2]];
                    if (colorNum >= 1) {
                        colorPool[c++] = 0;
                    }
                    if (colorNum >= 2) {
                        colorPool[c++] = 1;
                    }
                    if (colorNum >= 3) {
                        colorPool[c++] = 2;
                    }
                    if (colorNum >= 4) {
                        colorPool[c++] = 3;
                    }
                    if (colorNum >= 5) {
                        colorPool[c++] = 4;
                    }
                    if (colorNum >= 6) {
                        colorPool[c] = 5;
                    }
                    // For enemy row 0: ballSpeed = 256 * 36 / 200 = 46 and maxLife = 42 * 10 =
                    // 420. lifeBar starts at 0 so the first row spawns almost at once.
                    ballSpeed = 256 * enemyStats[enemyIdx][0] / 200;
                    maxLife = enemyStats[enemyIdx][1] * 10;
                    spawnRate = in.readUnsignedByte();
                    lifeBar = 0;
                    difficulty = in.readUnsignedByte();
                    lastNote = 0;
                } else if (levelType == MODE_STORY) {
                    byte pathIdx;
                    // Path row 0 is treated as the story tutorial.
                    if ((pathIdx = levelData[levelNumber][3]) == 0) {
                        isTutorial = true;
                    }
                    // These two header bytes are only meaningful for classic levels and are
                    // skipped here to keep the stream aligned.
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    lastNote = 0;
                    ballSpeed = 256 * pathStats[pathIdx][2] / 200;
                    enemiesLaunched = 0;
                    // Column 0 is the total enemy count for the round and column 1 the bomb count;
                    // all bombs are launched at once.
                    byte enemies = pathStats[pathIdx][0];
                    byte bombs = pathStats[pathIdx][1];
                    // At most three enemies start on the board; popBallEffect launches more
                    // while fewer than three remain.
                    if (enemies > 3) {
                        enemies = 3;
                    }
                    for (int k = 0; k < enemies; k++) {
                        // Enemy kinds are 36 to 40, chosen at random.
                        Ball.launch(36 + GameUtils.randomBelow(5));
                    }
                    for (int k = 0; k < bombs; k++) {
                        // Kind 35 is the bomb kind that popBallEffect treats separately.
                        Ball.launch(35);
                    }
                } else {
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                }
                // The background id is 21 plus the stored byte and selects the background in
                // drawBackground. Story and bonus levels fix it at 26 and 28.
                backgroundId = in.readUnsignedByte() + 21;
                if (levelType == MODE_STORY) {
                    backgroundId = 26;
                }
                if (levelType == MODE_BONUS) {
                    backgroundId = 28;
                }
                // One more header byte, skipped for every level type.
                in.readUnsignedByte();
                // enemyIdx stays 0 for non-classic types, so those levels take both values from
                // enemy row 0. A nonzero column 4 lowers magnetStart from 3 to 2, and a nonzero
                // column 3 raises magnetEnd from 0 to 1.
                int magnetStart = enemyStats[enemyIdx][4] == 0 ? 3 : 2;
                int magnetEnd = enemyStats[enemyIdx][3] == 0 ? 0 : 1;
                MainCanvas.collectGarbage();
                // Record fields: r kind, c column, start row, offx, colNum and dataLen (links to
                // other item slots). In classic levels, a kind of 200 or more is replaced by 200
                // plus a random pool colour, and offx is forced to 0 for such pieces.
                for (int i = 0; i < count; i++) {
                    if ((r = in.readUnsignedByte()) >= 200 && levelType == MODE_CLASSIC) {
                        r = colorPool[GameUtils.randomBelow(colorPool.length)] + 200;
                    }
                    c = in.readUnsignedByte();
                    start = in.readUnsignedByte();
                    offx = in.readUnsignedByte();
                    if (r >= 200) {
                        offx = 0;
                    }
                    colNum = in.readUnsignedByte();
                    dataLen = in.readUnsignedByte();
                    // mirrored levels flip the column and swap the piece type
                    if (levelData[levelNumber][2] > 0 && levelType == MODE_CLASSIC &&
                            (r < 168 || r >= 175)) {
                        // Kinds 168 to 174 keep their column and kind; every other piece on a
                        // level of type above 0 is reflected around column 40 and gets the kind
                        // mirrorValue returns.
                        c = -c + 40 + Chunk.mirrorValue(r, 1);
                        r = Chunk.mirrorValue(r, 0);
                    }
                    // Type 3 shifts each piece one column right, and its start row ends up 3 lower
                    // in net after the -4 below.
                    if (levelType == 3) {
                        c++;
                        start++;
                    }
                    // Kinds 168 to 174 are placed 5 rows further down.
                    if (r >= 168 && r < 175) {
                        start += 5;
                    }
                    if (levelType == 3) {
                        start -= 4;
                    }
                    // A stored 255 means no link. It is mapped to 127, and 127 becomes null in the
                    // create call, so slot 127 itself can never be linked.
                    if (dataLen == 255) {
                        dataLen = 127;
                    }
                    if (colNum == 255) {
                        colNum = 127;
                    }
                    // Pieces are placed on a 3-pixel grid: column 10, row 4, offsetX 28 and
                    // offsetTop 12 give (58, 24). Type 3 uses 2 pixels per row (start * 3 * 2 /
                    // 3). Links may point to slots created later in the loop, which works because
                    // init already filled every slot.
                    Chunk.create(r, i, 1, magnetStart, c * 3 + offsetX,
                            (levelType == 3 ? start * 3 * 2 / 3 : start * 3) + offsetTop,
                            dataLen == 127 ? null : items[dataLen],
                            colNum == 127 ? null : items[colNum], offx, magnetEnd);
                }
                MainCanvas.collectGarbage();
                in.close();
            } catch (Exception error) {
            }
            stage++;
            return;
        }
        if (stage == STAGE_PREPARE) {
            // shooter and target are looked up only for classic levels; spawnRow, fireShot and
            // showBossSpawn read them later.
            if (levelType == MODE_CLASSIC) {
                shooter = Chunk.findShooter();
                target = Chunk.findTarget();
            }
            Chunk.prepareAll();
            // Records the slots of coloured (200+) pieces and kinds 187 and 188 so other code can
            // walk them through spawnList.
            for (int i = 0; i < itemCount; i++) {
                BaseView obj;
                if ((obj = items[i]).kind >= 200 || obj.kind == 188 || obj.kind == 187) {
                    spawnList[spawnCount] = i;
                    spawnCount++;
                }
            }
            stage++;
            return;
        }
        if (stage == STAGE_DRAW_BG) {
            // Tone-0 pieces are baked into backBuffer here, and drawItems skips them later unless
            // they are coloured pieces showing frame 18 or 19. Anything that changes a tone-0
            // piece's look after this stage is not shown.
            drawBackground(backGraphics, backgroundId, backgroundFrame);
            if (levelType == MODE_CLASSIC) {
                for (int i = 0; i < itemCount; i++) {
                    Chunk obj;
                    if ((obj = items[i]).tone == 0) {
                        obj.view.draw(obj.posX, obj.posY, backGraphics);
                        // Coloured pieces are set to frame 18 after being baked, so drawItems
                        // still draws them live. A nonzero timer is reset to 60.
                        if (obj.kind >= 200) {
                            obj.view.setFrame(18);
                            if (obj.timer != 0) {
                                obj.timer = 60;
                            }
                        }
                    }
                }
            }
            stage++;
            return;
        }
        if (stage == STAGE_SPAWN) {
            if (levelType == MODE_CLASSIC || levelType == MODE_STORY) {
                // Classic and story levels attach the player to the start chunk with the value 90;
                // bonus levels leave the player unattached.
                int chunkIdx = Chunk.findStartIndex();
                player.attach(items[chunkIdx], 90);
                shotsInFlight = 0;
            }
            stage++;
            return;
        }
        if (stage == STAGE_DONE) {
            // Per-round statistics are cleared last, after every piece and ball has been created.
            itemsDropped = 0;
            itemsCaught = 0;
            roundMoves = 0;
            maxChain = 0;
            chainLength = 0;
            enemiesPopped = 0;
            bombCount = 0;
            comboCount = 0;
            bestCombo = 0;
            comboAccum = 0;
            bestBonusTier = 0;
            ViewFactory.releaseAll();
            MainCanvas.collectGarbage();
            stage++;
        }
    }

    /**
     * The loops end only when remove lowers itemCount and ballCount to zero, since they always
     * remove slot 0. flagCounts has 7 entries but only the first 6 are cleared.
     */
    private static void resetLevel() {
        nextState = STATE_INIT;
        prevState = STATE_INIT;
        state = STATE_INIT;
        while (itemCount > 0) {
            items[0].remove();
        }
        while (ballCount > 0) {
            balls[0].remove();
        }
        spawnCount = 0;
        for (int i = 0; i < 6; i++) {
            sparkCounts[i] = 0;
            flagCounts[i] = 0;
        }
    }

    /**
     * Runs in two steps: first it applies any queued state with its entry actions for the current
     * mode, then it runs that state's per-frame logic. An entry that returns early skips the
     * per-frame logic for that frame.
     */
    public static final void updateFrame() {
        EffectSystem.update();
        // In level-select play, every state runs the classic-mode branches, whatever the mode.
        byte runMode = levelSelectPlay ? MODE_CLASSIC : mode;
        // stateTicks restarts at 0 on every transition; several checks below and the render gate
        // compare against it.
        if (nextState != STATE_INIT) {
            prevState = state;
            state = nextState;
            nextState = STATE_INIT;
            MainCanvas.stateTicks = 0;
            switch (runMode) {
                case MODE_CLASSIC:
                    switch (state) {
                        // READY opens an overlay at once (a tutorial message or menu 7). The next
                        // frame therefore moves to STATE_OVERLAY with prevState READY, and play
                        // starts when the overlay closes.
                        case STATE_READY:
                            if (GameUtils.musicEnabled) {
                                GameUtils.playTrack(1);
                            } else {
                                GameUtils.releasePlayer();
                            }
                            if (isTutorial) {
                                showMessage(0x00B8);
                            } else {
                                showMenu(7);
                            }
                            break;
                        // Entering BOSS_CLEAR fires the finishing shot from the lead kind-12 ball
                        // at the target chunk.
                        case STATE_BOSS_CLEAR:
                            if (isTutorial) {
                                showMessage(0x00BF);
                            }
                            fireShot();
                            break;
                        case STATE_CLEAR_ALL:
                            if (isTutorial) {
                                showMessage(0x00C0);
                            }
                            return;
                        case STATE_GAME_OVER:
                            // Sets aimDirection to 768 for 50 frames; the countdown still runs in
                            // this state even though the lifeBar code does not.
                            setTimer(768);
                            if (isTutorial) {
                                showMessage(0x00BE);
                            }
                            break;
                        case STATE_RESULTS:
                            // Results switch GameScreen to bonus mode and open menu 5 without
                            // running the per-frame step.
                            GameUtils.playTrack(2);
                            GameScreen.bonusMode = true;
                            showMenu(5);
                            return;
                        default:
                            break;
                    }
                    break;
                case MODE_STORY:
                    switch (state) {
                        case STATE_READY:
                            if (GameScreen.bonusMode) {
                                GameScreen.bonusMode = false;
                            }
                            if (GameUtils.musicEnabled) {
                                GameUtils.playTrack(3);
                            } else if (GameUtils.currentTrack != Integer.MAX_VALUE) {
                                GameUtils.releasePlayer();
                            }
                            showMenu(7);
                            break;
                        case STATE_RESULTS:
                            GameUtils.playTrack(2);
                            GameScreen.bonusMode = true;
                            showMenu(5);
                            return;
                        default:
                            break;
                    }
                    break;
                case MODE_BONUS:
                    switch (state) {
                        case STATE_READY:
                            // Track 2 is started only if bonus mode was not already on, so the
                            // music carries on from the results screen.
                            if (!GameScreen.bonusMode) {
                                GameUtils.playTrack(2);
                            }
                            GameScreen.bonusMode = true;
                            showMenu(12);
                            return;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // In the classic and story branches, a plain break reaches the return that follows, so
        // break dispatch and break both end the call.
        dispatch:
        switch (runMode) {
            case MODE_CLASSIC:
                switch (state) {
                    case STATE_INIT:
                        // From STATE_INIT, changeState queues STATE_READY whatever event it is
                        // given.
                        advanceState();
                        break dispatch;
                    case STATE_READY:
                        player.update();
                        // Vibrates on every 30th tick while chainNearEnd is set.
                        if (chainNearEnd && MainCanvas.stateTicks % 30 == 0) {
                            GameUtils.vibrate(200);
                        }
                        if (aimTimer > 0) {
                            aimTimer--;
                            if (aimTimer == 0) {
                                aimDirection = -1;
                            }
                        }
                        if (fastShotTimer > 0) {
                            fastShotTimer--;
                        }
                        if (trailTimer > 0) {
                            trailTimer--;
                        }
                        if (rowWarnStart != -1) {
                            processRowWarning();
                        }
                        if (columnWarnStart != -1) {
                            processColumnWarning();
                        }
                        // Once every coloured piece has reached state 4, boardCleared is set and
                        // stays set for the level, which stops row spawning and shows the boss
                        // effect once.
                        if (allSettled() && !boardCleared) {
                            boardCleared = true;
                            showBossSpawn();
                            if (isTutorial) {
                                showMessage(0x00BC);
                            }
                        }
                        // With no flag-1 ball left other than kind 12, lifeBar drops to 0, so the
                        // next frame spawns a row unless the board is already cleared.
                        if (boardClear()) {
                            lifeBar = 0;
                        }
                        // With maxLife 420 and three lives this is 480, so at the default rate a
                        // new row arrives every 480 frames.
                        int speedLimit = maxLife + player.lives * 20;
                        if (isTutorial && roundMoves == 1 &&
                                MainCanvas.stateTicks == 20 &&
                                !introShown) {
                            introShown = true;
                            showMessage(0x00B9);
                        }
                        if (!boardCleared) {
                            // The stateTicks > 1 check keeps a row from spawning on the first tick
                            // after a transition or after the tutorial resets stateTicks to 1.
                            if (lifeBar <= 0 && MainCanvas.stateTicks > 1) {
                                spawnRow();
                                // If both wheels now show the same kind, reloadWheels is called.
                                if (player.frontWheel.kind == player.rearWheel.kind) {
                                    Bike.reloadWheels();
                                }
                                lifeBar = speedLimit;
                            } else if (aimDirection != 0) {
                                // 19 lowers lifeBar once every 3 ticks, -102 raises it once every
                                // 3 ticks up to speedLimit, and 0 leaves it unchanged.
                                if (aimDirection == 19) {
                                    if (MainCanvas.stateTicks % 3 == 0) {
                                        lifeBar--;
                                    }
                                } else if (aimDirection == -102) {
                                    if (MainCanvas.stateTicks % 3 == 0 && lifeBar < speedLimit) {
                                        lifeBar++;
                                    }
                                } else {
                                    lifeBar--;
                                }
                            }
                        }
                        Chunk.updateAll();
                        Ball.update();
                        updateShake();
                        // Event 2 moves to STATE_BOSS_CLEAR once the pieces are settled and no
                        // flag-1 balls other than kind 12 remain.
                        if (boardCleared && boardClear()) {
                            changeState(2);
                        }
                        // tick advances once every 10 frames, on frames where spawnTick % 10 == 1;
                        // both exits end the call.
                        if (spawnTick++ % 10 == 1) {
                            tick++;
                            break dispatch;
                        }
                        break;
                    case STATE_BOSS_CLEAR:
                        // Kept at 2 each frame while the finishing shot plays out.
                        shotsInFlight = 2;
                        player.update();
                        Chunk.updateAll();
                        Ball.update();
                        updateShake();
                        // Waits for every flag 0x1000 ball to go and for text effects to finish
                        // before STATE_CLEAR_ALL.
                        if (noSpecialBalls() && EffectSystem.noTextEffects()) {
                            changeState(0);
                        }
                        frameCount++;
                        break dispatch;
                    case STATE_CLEAR_ALL:
                        advanceState();
                        break dispatch;
                    case STATE_GAME_OVER:
                        Ball.update();
                        // Game over waits until no ball has flag 1 or 0x1000 and no enemy kind 36
                        // to 50 remains. changeState then reloads and saves the game and opens
                        // menu 0x13.
                        if (boardEmpty()) {
                            advanceState();
                            break dispatch;
                        }
                        break;
                    case STATE_RESULTS:
                        // Outside level-select play, changeState from RESULTS calls advanceLevel,
                        // saves and starts loading the next level.
                        if (!levelSelectPlay) {
                            advanceState();
                            break dispatch;
                        }
                        // Level-select play walks selectedLevel, not levelIndex. Setting state first
                        // picks the changeState branch. Under STATE_OVERLAY, event 4 leads to
                        // pending state 5. Under STATE_READY, event 3 leads to pending state 10
                        // and event 4 to pending state 7. Row 110 is the last level and always
                        // takes the READY route.
                        if (selectedLevel != 110 && selectedLevel + 1 > levelIndex) {
                            state = STATE_OVERLAY;
                            changeState(4);
                            break dispatch;
                        }
                        state = STATE_READY;
                        if (levelData[selectedLevel][4] == -1) {
                            changeState(3);
                            break dispatch;
                        }
                        changeState(4);
                        break dispatch;
                    case STATE_OVERLAY:
                        GameScreen.update();
                        break;
                    default:
                        break;
                }
                return;
            case MODE_STORY:
                switch (state) {
                    case STATE_INIT:
                        advanceState();
                        break dispatch;
                    // Story rounds have no lifeBar. When the last enemy kind is gone, every 0x4000
                    // ball is turned into kind-34 balls, and the round clears (event 0) once the
                    // board is empty, text effects are done and the shake has ended.
                    case STATE_READY:
                        player.update();
                        Ball.update();
                        updateShake();
                        if (noEnemyBalls()) {
                            removeBallsAfterLaunch();
                        }
                        if (boardEmpty() && EffectSystem.noTextEffects() && shakeTime <= 0) {
                            clearShake();
                            changeState(0);
                        }
                        if (spawnTick++ % 10 == 1) {
                            tick++;
                            break dispatch;
                        }
                        break;
                    case STATE_CLEAR_ALL:
                        advanceState();
                        break dispatch;
                    case STATE_GAME_OVER:
                        advanceState();
                        break dispatch;
                    case STATE_RESULTS:
                        // Story results go through changeState to advanceLevel, which moves on to
                        // the bonus round.
                        advanceState();
                        break dispatch;
                    case STATE_OVERLAY:
                        GameScreen.update();
                        break;
                    default:
                        break;
                }
                return;
            case MODE_BONUS:
                switch (state) {
                    case STATE_INIT:
                        // Bonus INIT queues READY, whose entry action opens menu 12; the READY
                        // step below only runs once that overlay has closed.
                        advanceState();
                        return;
                    case STATE_READY:
                        // Same routing as level-select classic STATE_RESULTS, keyed on levelIndex.
                        if (levelData[levelIndex][4] == -1) {
                            changeState(3);
                            return;
                        }
                        changeState(4);
                        return;
                    case STATE_OVERLAY:
                        GameScreen.update();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the board only in states 1 to 7 and the overlay. The order is backBuffer, live pieces
     * and balls by layer, effect layers 3 and 2, tone-2 balls, warning lines, life bar, player and
     * effect layer 1, all offset by the shake. Then the offset is undone, and effect layer 0, the
     * overlay and the hints are drawn unshaken.
     */
    public static final void render(Graphics g) {
        if (skipRender) {
            skipRender = false;
            return;
        }
        switch (state) {
            case 1:
            case 2:
            case STATE_READY:
            case STATE_BOSS_CLEAR:
            case STATE_CLEAR_ALL:
            case STATE_GAME_OVER:
            case STATE_RESULTS:
            case STATE_OVERLAY: {
                int ox2 = 0;
                int shakeOx = 0;
                int shakeOy = 0;
                // While an overlay in phase 1 has its cursor on a cell whose kind is not 5 or 10,
                // the board is not redrawn at all.
                if (state == STATE_OVERLAY && GameScreen.frameCount > 1 &&
                        GameScreen.phase == 1 &&
                        GameScreen.cellKind[GameScreen.cursor] != 5 &&
                        GameScreen.cellKind[GameScreen.cursor] != 10) {
                    return;
                }
                // Nothing is drawn on the first two ticks after a transition (stateTicks 0 and 1).
                if (MainCanvas.stateTicks <= 1) {
                    return;
                }
                if (shakeTime > 0) {
                    g.translate(shakeX, shakeY);
                    ox2 = 1;
                    shakeOx = shakeX;
                    shakeOy = shakeY;
                }
                MainCanvas.setClipArea(g);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(backBuffer, 0, 0, 20);
                drawItems(g);
                EffectSystem.render(g, 3);
                EffectSystem.render(g, 2);
                drawOverBalls(g);
                drawWarnLines(g);
                int ly = 0;
                // The life bar sits 7 pixels above the bottom and is centred: on a 176x208 screen
                // it starts at (76, 201) and is 24 pixels wide.
                int px = MainCanvas.height - 4 - 1;
                int lx = MainCanvas.width / 2 - 12;
                px -= 2;
                if (mode == MODE_CLASSIC || levelSelectPlay) {
                    drawLifeBar(g, lx, px);
                }
                // Bonus rounds outside level-select play draw no player.
                if (mode != MODE_BONUS || levelSelectPlay) {
                    player.paint(g);
                }
                EffectSystem.render(g, 1);
                if (ox2 != 0) {
                    g.translate(-shakeOx, -shakeOy);
                }
                EffectSystem.render(g, 0);
                if (state == STATE_OVERLAY) {
                    GameScreen.draw(g);
                }
                GameScreen.drawHints(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keys count only in READY, BOSS_CLEAR and GAME_OVER, and never in bonus mode; player input is
     * skipped in GAME_OVER. Each menu key calls showMenu, so when several are down in one frame,
     * the last GameScreen.start call decides which menu opens. Keys 0x2000 and 0x1000 work only
     * while the hint ids set by changeState are showing.
     */
    public static final void handleInput() {
        switch (state) {
            case STATE_READY:
            case STATE_BOSS_CLEAR:
            case STATE_GAME_OVER:
                if (mode == MODE_BONUS) {
                    return;
                }
                if (state != STATE_GAME_OVER) {
                    player.handleInput();
                }
                if ((MainCanvas.keyDownMask & 0x400) > 0) {
                    GameScreen.activate(4);
                    showMenu(0x000D);
                }
                if ((MainCanvas.keyDownMask & 0x800) > 0) {
                    GameScreen.activate(5);
                    showMenu(0x000E);
                }
                if ((MainCanvas.keyDownMask & 0x2000) > 0 &&
                        GameScreen.leftHint == 0x00AF) {
                    // The current track is stored before menu 3 opens, but only when it is a music
                    // id.
                    if (GameUtils.isMusicId(GameUtils.currentTrack)) {
                        MainCanvas.savedTrack = GameUtils.currentTrack;
                    }
                    showMenu(3);
                }
                if ((MainCanvas.keyDownMask & 0x1000) > 0 &&
                        GameScreen.rightHint == 0x00B2) {
                    showMenu(5);
                    return;
                }
                break;
            case STATE_OVERLAY:
                GameScreen.handleInput();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the current state as the event. Every caller runs in a state other than READY or
     * OVERLAY, and those two are the only branches that read the event, so it has no effect.
     */
    private static void advanceState() {
        changeState(state);
    }

    /**
     * The event is read only in READY (0 clear, 1 game over, 2 boss clear, 3 and 4 hand over to
     * GameStateManager) and in OVERLAY. Other states move along a fixed path: INIT to READY,
     * BOSS_CLEAR to CLEAR_ALL, CLEAR_ALL to RESULTS, and GAME_OVER and RESULTS leave through save
     * and load. keyDownMask is cleared at the end so the key that caused the change does not act
     * again.
     */
    public static final void changeState(int event) {
        switch (state) {
            case STATE_INIT:
                nextState = STATE_READY;
                break;
            case STATE_READY:
                switch (event) {
                    case 0:
                        nextState = STATE_CLEAR_ALL;
                        break;
                    case 1:
                        nextState = STATE_GAME_OVER;
                        break;
                    case 2:
                        nextState = STATE_BOSS_CLEAR;
                        break;
                    case 3:
                        // Events 3 and 4 leave this class's state machine: the canvas switches to
                        // the game state, and GameStateManager continues with stage clear or
                        // intro.
                        MainCanvas.requestState(MainCanvas.GAME_STATE);
                        GameStateManager.pendingState = GameStateManager.STATE_STAGE_CLEAR;
                        break;
                    case 4:
                        MainCanvas.requestState(MainCanvas.GAME_STATE);
                        GameStateManager.pendingState = GameStateManager.STATE_INTRO;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_BOSS_CLEAR:
                nextState = STATE_CLEAR_ALL;
                break;
            case STATE_CLEAR_ALL:
                nextState = STATE_RESULTS;
                break;
            case STATE_GAME_OVER:
                // The saved game is loaded before saving, so the stored progress is kept in place
                // of this attempt.
                GameUtils.loadGame(false);
                GameUtils.saveGame();
                showMenu(0x0013);
                break;
            case STATE_RESULTS:
                // advanceLevel runs before saveGame so the stored progress already points at the
                // next round.
                advanceLevel();
                GameUtils.saveGame();
                GameStateManager.enterLoading();
                break;
            // Closing the overlay returns to prevState first, so the event below is handled for
            // that state. Returning to STATE_RESULTS suppresses the next render.
            case STATE_OVERLAY:
                state = prevState;
                if (state == STATE_RESULTS) {
                    skipRender = true;
                }
                switch (event) {
                    case 0:
                        // In the tutorial, stateTicks is set back to 1, so the render gate and the
                        // tick checks in updateFrame treat the state as just entered.
                        if (isTutorial) {
                            MainCanvas.stateTicks = 1;
                        }
                        // Clearing both key masks here keeps the key that closed the overlay from
                        // acting in the restored state.
                        if (state != STATE_RESULTS && mode != MODE_BONUS) {
                            if (state == STATE_CLEAR_ALL) {
                                GameScreen.rightHint = -1;
                                GameScreen.leftHint = -1;
                            } else if (state == STATE_READY || state == STATE_BOSS_CLEAR ||
                                    state == STATE_GAME_OVER) {
                                // These are the hint ids handleInput checks before it accepts keys
                                // 0x2000 and 0x1000.
                                GameScreen.rightHint = 0x00B2;
                                GameScreen.leftHint = 0x00AF;
                            }
                            MainCanvas.keyDownMask = 0;
                            MainCanvas.keyUpMask = 0;
                        }
                        break;
                    case 3: {
                        // loadGame replaces settings too, so the vibration choice made during play
                        // is saved across it and put back.
                        boolean savedVibration = GameUtils.vibrationEnabled;
                        GameUtils.loadGame(false);
                        GameUtils.vibrationEnabled = savedVibration;
                        GameUtils.saveGame();
                        GameStateManager.enterLoading();
                        break;
                    }
                    case 4:
                        // Normal play saves progress before going back to the title, as the next
                        // level from results or the reloaded save otherwise; level-select play
                        // only turns off its flag.
                        if (!levelSelectPlay) {
                            if (state == STATE_RESULTS) {
                                advanceLevel();
                                GameUtils.saveGame();
                            } else {
                                GameUtils.loadGame(false);
                                GameUtils.saveGame();
                            }
                        } else {
                            levelSelectPlay = false;
                        }
                        MainCanvas.requestState(MainCanvas.GAME_STATE);
                        GameStateManager.pendingState = GameStateManager.STATE_TITLE;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        MainCanvas.keyDownMask = 0;
    }

    /**
     * Outside level-select play the order is: classic, then story if the level has a path row, then
     * bonus, then the next classic level. Levels wrap after 111. A story level is followed by
     * bonus because updateStage clears hasStoryRound for non-classic levels. A negative levelIndex
     * restarts at classic level 0. Level-select play only counts selectedLevel up.
     */
    public static final void advanceLevel() {
        if (!levelSelectPlay) {
            if (levelIndex < 0) {
                mode = MODE_CLASSIC;
                levelIndex = 0;
                return;
            } else if (hasStoryRound) {
                mode = MODE_STORY;
                return;
            } else if (mode == MODE_BONUS) {
                mode = MODE_CLASSIC;
                // For example, a bonus round after level 110 leads back to classic level 0.
                levelIndex = (levelIndex + 1) % LEVEL_COUNT;
                return;
            } else {
                mode = MODE_BONUS;
                return;
            }
        }
        selectedLevel++;
    }

    /**
     * Each frame picks offsets from randomBelow(2 * amp) - amp and cuts the amplitude by a
     * quarter, rounded down. Starting from 8, it goes 8, 6, 5, 4, 3 and then stays at 3, because 3
     * / 4 is 0. Only shakeTime ends the shake.
     */
    private static void updateShake() {
        if (shakeTime <= 0) {
            return;
        }
        shakeX = GameUtils.randomBelow(2 * shakeAmp) - shakeAmp;
        shakeY = GameUtils.randomBelow(2 * shakeAmp) - shakeAmp;
        shakeTime--;
        shakeAmp -= shakeAmp / 4;
    }

    /**
     * Calls add up, so overlapping shakes last longer and start stronger.
     */
    public static final void addShake(int duration, int amount) {
        shakeTime += duration;
        shakeAmp += amount;
    }

    private static void clearShake() {
        shakeTime = 0;
        shakeAmp = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Finds the first kind-12 ball, or slot 0 if there is none, and inserts a kind-14 ball right
     * after it at the target chunk with speed -384. All balls of kinds 21 to 32 turn into kind 34,
     * and every timer and warning is cleared. If the lead ball's sortKey is already past
     * target.start - 682, the new ball is removed at once with a burst effect.
     */
    private static void fireShot() {
        int bossIdx = 0;
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].kind == 12) {
                bossIdx = i;
                break;
            }
        }
        insertBalls(bossIdx + 1, 1);
        Ball.spawnWithFlags(14, bossIdx + 1, 3, target.posX, target.posY, 0, -384, 0, false);
        balls[bossIdx + 1].setChunk(target);
        balls[bossIdx].clearFlag(64);
        balls[bossIdx].setFlag(16);
        rowWarnStart = -1;
        columnWarnStart = -1;
        aimDirection = -1;
        aimTimer = 0;
        fastShotTimer = 0;
        trailTimer = 0;
        frameCount = 0;
        shotsInFlight = 2;
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].kind >= 21 && balls[i].kind < 33) {
                balls[i].kind = 34;
                balls[i].view.setFrame(34);
            }
        }
        if (balls[bossIdx].sortKey > target.start - 682) {
            EffectSystem.spawnWithParam(46, 1, balls[bossIdx].posX,
                                        balls[bossIdx].posY, balls[bossIdx + 1].kind);
            balls[bossIdx + 1].remove();
        }
    }

    /**
     * The first sweep captures the front wheel's colour in lastColor, and later sweeps keep using
     * it. Pieces of colour 200 plus lastColor in the two current rows are hit unless in state 4.
     * Matching flag-1 balls are removed through matchBalls with no score, and i is stepped back
     * because that removal shifts later balls into slot i. From row 0 the sweep takes 26 frames.
     */
    private static void processRowWarning() {
        if (rowWarnStart == 0) {
            lastColor = player.frontWheel.kind;
        }
        for (int i = 0; i < itemCount; i++) {
            int row;
            if ((row = items[i].posY / 3) >= rowWarnStart && row < rowWarnStart + 2 &&
                       items[i].kind - 200 == lastColor &&
                       items[i].state != 4) {
                Ball.hitTarget(player.frontWheel.index, i);
                items[i].used = false;
            }
        }
        for (int i = 0; i < ballCount; i++) {
            int row;
            if ((row = balls[i].posY / 3 >> 8) >= rowWarnStart && row < rowWarnStart + 2 &&
                       balls[i].hasFlag(1) && balls[i].kind == lastColor) {
                matchBalls(i, i, true);
                GameUtils.playTrack(11);
                i--;
            }
        }
        rowWarnStart += 2;
        if (rowWarnStart > 50) {
            rowWarnStart = -1;
        }
    }

    /**
     * Uses the same two-row band on posY as the row sweep. Each flag-1 ball in the band has its
     * colour run measured with findRunStart and findRunEnd, and runs of three or more are removed
     * without score.
     */
    private static void processColumnWarning() {
        for (int i = 0; i < ballCount; i++) {
            int col;
            if ((col = balls[i].posY / 3 >> 8) >= columnWarnStart && col < columnWarnStart + 2 &&
                       balls[i].hasFlag(1)) {
                int loBall = Ball.findRunStart(i);
                int hiBall = Ball.findRunEnd(i);
                int chainLen = hiBall + 1 - loBall;
                if (chainLen >= 3) {
                    matchBalls(loBall, hiBall, true);
                }
            }
        }
        columnWarnStart += 2;
        if (columnWarnStart > 50) {
            columnWarnStart = -1;
        }
    }

    /**
     * Backgrounds 21..27 are flat colours. Any other value, such as 28 for bonus levels, names a
     * ViewFactory tile shown at that frame and repeated over the screen. No tile means nothing is
     * drawn.
     */
    public static final void drawBackground(Graphics g, int background, int frame) {
        int bgColor = -1;
        switch (background) {
            case 21:
                bgColor = 7764076;
                break;
            case 22:
                bgColor = 10982987;
                break;
            case 23:
                bgColor = 11880766;
                break;
            case 24:
                bgColor = 12032397;
                break;
            case 25:
                bgColor = 7571887;
                break;
            case 26:
                bgColor = 2510443;
                break;
            case 27:
                bgColor = 7571887;
                break;
            default:
                break;
        }
        if (bgColor != -1) {
            MainCanvas.setClipArea(g);
            g.setColor(bgColor);
            g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            return;
        }
        // Any other id loads a tile, draws it across the screen column by column with the row
        // counter reset for each column, and releases it afterwards.
        ViewFactory tile = ViewFactory.load(background);
        if (tile == null) {
            return;
        }
        tile.setFrame(frame);
        int tw = tile.getWidth();
        int th = tile.getHeight();
        for (int py = 0, px = 0; px < MainCanvas.width; px += tw) {
            for (; py < MainCanvas.height; py += th) {
                tile.draw(px, py, g);
            }
            py = 0;
        }
        ViewFactory.release(tile);
    }

    /**
     * Draws three layers. Within each layer, live pieces come first, then plain coloured balls
     * (kinds 0 to 5 with flag 1) as pooled images, then every other ball through its own draw.
     * Layer 0 also takes tone 3. Balls of tone 2 are left out here and drawn by drawOverBalls.
     */
    private static void drawItems(Graphics g) {
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < itemCount; i++) {
                Chunk it;
                // Tone-0 pieces are already in backBuffer, so only those showing frame 18 or 19
                // are drawn again.
                if (((it = items[i]).tone != 0 || it.kind >= 200 &&
                                        (it.kind < 200 ||
                                        it.view.frame == 18 ||
                                        it.view.frame == 19)) &&
                                       (it.tone == layer ||
                                        layer == 0 && it.tone == 3)) {
                    it.draw(g);
                }
            }
            // Resets the clip that piece drawing may have changed, before balls are blitted.
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            for (int i = 0; i < ballCount; i++) {
                Ball b = balls[i];
                if (b.kind >= 0 && b.kind < 6 && (b.flags & 1) != 0 &&
                                       (b.tone == layer && layer != 2 ||
                                        layer == 0 && b.tone == 3)) {
                    // Positions are fixed point with 8 fractional bits: 2048 lets a ball sit up to
                    // 8 pixels off screen, and 5376 up to 21 pixels from its segment, before it is
                    // skipped. The -4 centres the image on the ball.
                    if (b.posX >= -2048 && b.posX <= MainCanvas.width8 + 2048 &&
                            b.posY >= -2048 && b.posY <= MainCanvas.height8 + 2048) {
                        if (b.posX >= (b.segment.posX << 8) - 5376 &&
                                b.posX <= (b.segment.posX << 8) + 5376 &&
                                b.posY >= (b.segment.posY << 8) - 5376 &&
                                b.posY <= (b.segment.posY << 8) + 5376) {
                            g.drawImage(ViewFactory.images[2 + b.kind],
                                        (b.posX >> 8) - 4,
                                        (b.posY >> 8) - 4, 0);
                        } else {
                            new StringBuffer().append("Ball ")
                                    .append(i).append("is way off chunk!").toString();
                        }
                    }
                }
            }
            for (int i = 0; i < ballCount; i++) {
                Ball b;
                if (((b = balls[i]).tone == layer && layer != 2 ||
                                        layer == 0 && b.tone == 3) &&
                                       (b.kind < 0 || b.kind >= 6 || (b.flags & 1) == 0)) {
                    b.draw(g);
                }
            }
        }
    }

    /**
     * Tone-2 balls are drawn after effect layers 2 and 3 and so appear above them; flag 0x100
     * hides a ball from this pass.
     */
    private static void drawOverBalls(Graphics g) {
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].tone == 2 && (balls[i].flags & 0x100) == 0) {
                balls[i].draw(g);
            }
        }
    }

    /**
     * Draws a 26x6 frame and a 24x4 trough, then a fill 24 * lifeBar / total pixels wide, computed
     * with 8 extra bits. For example, lifeBar 240 of 480 gives 24 * 61440 / 480 >> 8 = 12 pixels.
     */
    private static void drawLifeBar(Graphics g, int x, int y) {
        int ox2 = 0;
        int lx = x;
        int py = y;
        MainCanvas.setClipArea(g);
        g.setColor(3486508);
        g.fillRect(lx - 1, py - 1, 26, 6);
        g.setColor(4735532);
        g.fillRect(lx, py, 24, 4);
        int len = maxLife + player.lives * 20;
        int w = 24 * (lifeBar << 8) / len >> 8;
        g.setColor(4759185);
        g.fillRect(lx, py, w, 4);
    }

    /**
     * Each active warning draws two lines, one pixel above and at its start row, with shades
     * offset by one so they flicker.
     */
    private static void drawWarnLines(Graphics g) {
        MainCanvas.setClipArea(g);
        int b = 0;
        for (int k = 0; k < 2; k++) {
            if (rowWarnStart >= 0) {
                int py = offsetTop + rowWarnStart * 3;
                g.setColor(warnColorsRed[(MainCanvas.stateTicks + k) %
                                warnColorsRed.length]);
                g.drawLine(0, py + k - 1, MainCanvas.width, py + k - 1);
            }
            if (columnWarnStart >= 0) {
                int py = offsetTop + columnWarnStart * 3;
                g.setColor(warnColorsBlue[(MainCanvas.stateTicks + k) %
                                warnColorsBlue.length]);
                g.drawLine(0, py + k - 1, MainCanvas.width, py + k - 1);
            }
        }
    }

    /**
     * Inserts a row of count new balls (7 to 10, from randomRange) at the front of the pool, or
     * does nothing if the pool would overflow. The highest new slot sits at the shooter and is
     * kind 12 if no kind-12 ball exists yet. The rest trail behind at trackPos steps of -682, with
     * slot 0 given kind 13 and flag 4. With count 8, slot 6 gets -682 and slot 0 gets -4774.
     */
    private static void spawnRow() {
        int count = GameUtils.randomRange(0x0007, 10);
        int spawn = count;
        if (ballCount - 1 + count >= MAX_BALLS) {
            return;
        }
        insertBalls(0, count);
        int storeStart = 0;
        int lastRandType = 0;
        int lastRand = Integer.MAX_VALUE;
        int repeatBudget = 0;
        while (count > 0) {
            int idx = count - 1;
            // A new colour must differ from the previous pick and is then repeated up to
            // randomBelow(3) more times, giving runs of one to three balls.
            if (repeatBudget <= 0) {
                while ((lastRandType = colorPool[GameUtils.randomBelow(colorPool.length)]) ==
                        lastRand) {
                }
                lastRand = lastRandType;
                repeatBudget = GameUtils.randomBelow(3);
            } else {
                repeatBudget--;
            }
            if (count == spawn) {
                Ball.spawnFull(hasBossBall() ? lastRandType : 12, idx, 3,
                                shooter.posX, shooter.posY, 0, 1024, 0, 0, false);
                balls[idx].setChunk(shooter);
            } else {
                Ball.spawnFull(idx == 0 ? 13 : lastRandType, idx, 1, 0, 0, 0, 1024, 0, 0,
                                false);
                if (idx == 0) {
                    balls[idx].setFlag(4);
                }
                balls[idx].setChunk(shooter);
                balls[idx].trackPos = -(spawn - count) * 2 * 341;
            }
            count--;
        }
        roundMoves++;
        totalChains++;
        // The shooter's frame is set from its kind minus 160.
        shooter.view.setFrame(shooter.kind - 160);
    }

    /**
     * Makes room for count balls at start by swapping objects. With ballCount 5, start 0 and count
     * 3, slots 0 to 4 move to 3 to 7, their index fields rise by 3, and the spare objects from
     * slots 5 to 7 land in 0 to 2. Nothing happens when ballCount + count would exceed MAX_BALLS.
     */
    public static final void insertBalls(int start, int count) {
        if (ballCount - 1 + count < MAX_BALLS) {
            for (int i = ballCount + count - 1; i >= start + count; i--) {
                Ball b = balls[i];
                balls[i] = balls[i - count];
                balls[i - count] = b;
                balls[i].index += count;
            }
            ballCount += count;
        }
    }

    /**
     * Calls matchBalls with skipPoint false, so runs of three or more score and count toward
     * combos.
     */
    public static final void removeBalls(int loBall, int hiBall) {
        matchBalls(loBall, hiBall, false);
    }

    /**
     * Removes balls loBall to hiBall and, for runs of three or more that score, awards chain +
     * length + combo points. With size 4, comboCount 1 and comboAccum 1, that is 300 + 100 + 400 =
     * 800. It then handles a kind-13 ball next to kind 12 or 13, may drop a random bonus ball, and
     * rejoins the chain across the gap.
     */
    public static final void matchBalls(int loBall, int hiBall, boolean skipPoint) {
        int size = hiBall - loBall + 1;
        boolean stop = false;
        int comboPoints = 0;
        int point = 0;
        int cx = balls[(loBall + hiBall) / 2].posX;
        int cy = balls[(loBall + hiBall) / 2].posY;
        if (size >= 3) {
            GameUtils.playTrack(11);
        }
        if (size >= 3 && !skipPoint) {
            comboCount++;
            comboAccum++;
            if (comboCount > bestCombo) {
                bestCombo = comboCount;
            }
            // The chain bonus is 300 until the third combo, then comboCount * 100 + 100, so the
            // fourth combo gives 500.
            int chain = comboCount < 3 ? 300 : comboCount * 100 + 100;
            int len = (size - 3) * 100;
            comboPoints = size * comboAccum * 100;
            point = 0 + (chain + len + comboPoints);
            if (comboAccum >= 1) {
                EffectSystem.spawnWithParam(57, 0, cx, cy, comboAccum);
            } else if (comboCount >= 3) {
                EffectSystem.spawnWithParam(58, 0, cx, cy, comboCount);
            }
        }
        chainLength += size;
        if (chainLength > maxChain) {
            maxChain = chainLength;
        }
        // Each pass removes whatever is at loBall, so it expects later balls to move into that
        // slot. Flag 2 passes to the ball before and flag 4 to the ball after. The loop stops
        // early when the next ball lacks flag 1.
        for (int k = 0; k < size && balls[loBall + 1].hasFlag(1); k++) {
            if (balls[loBall].hasFlag(2)) {
                balls[loBall - 1].clearFlag(4);
                balls[loBall - 1].setFlag(2);
            } else if (balls[loBall].hasFlag(4) && !balls[loBall + 1].hasFlag(2)) {
                balls[loBall + 1].setFlag(4);
            }
            EffectSystem.spawnWithParam(46, 1, balls[loBall].posX, balls[loBall].posY, balls[loBall].kind);
            balls[loBall].remove();
        }
        Ball.updateChains();
        // A kind-13 ball just before the gap, followed by kind 12 or 13, is replaced by a kind-34
        // ball, and the kind-12 ball gets flag 16. The score gains comboPoints + 100, and the rest
        // of the method, including bonus drops and rejoining, is skipped.
        if (balls[loBall - 1].kind == 13 &&
                   (balls[loBall].kind == 12 || balls[loBall].kind == 13)) {
            if (balls[loBall].kind == 12) {
                balls[loBall].setFlag(16);
            }
            point += comboPoints + 100;
            Ball.spawnWithSpeed(34, ballCount, 4096, balls[loBall - 1].posX,
                                 balls[loBall - 1].posY, 2, -2560);
            balls[loBall - 1].remove();
            if (isTutorial && roundMoves == 1) {
                showMessage(0x00BA);
            }
            stop = true;
        }
        if (!skipPoint && size >= 3) {
            totalScore += point;
            EffectSystem.spawnWithParam(50, 0, cx, cy, point);
        }
        if (stop) {
            return;
        }
        int newTier;
        // A bonus ball is dropped whenever point / 900 beats the best tier of the round; for
        // example, 1900 points gives tier 2. The kind is one of 21 to 33, picked uniformly from 13
        // cases.
        if ((newTier = point / 900) > bestBonusTier && !skipPoint && size >= 3) {
            bestBonusTier = newTier;
            int bonusType;
            switch (bonusType = GameUtils.randomBelow(13)) {
                case 0:
                    bonusType = 24;
                    break;
                case 1:
                    bonusType = 26;
                    break;
                case 2:
                    bonusType = 28;
                    break;
                case 3:
                    bonusType = 31;
                    break;
                case 4:
                    bonusType = 29;
                    break;
                case 5:
                    bonusType = 27;
                    break;
                case 6:
                    bonusType = 22;
                    break;
                case 7:
                    bonusType = 30;
                    break;
                case 8:
                    bonusType = 25;
                    break;
                case 9:
                    bonusType = 23;
                    break;
                case 10:
                    bonusType = 21;
                    break;
                case 11:
                    bonusType = 32;
                    break;
                case 12:
                    bonusType = 33;
                    break;
                default:
                    break;
            }
            Ball.spawnWithSpeed(bonusType, ballCount, 4096, balls[loBall - 1].posX,
                                 balls[loBall - 1].posY, 2, -2560);
        }
        if (balls[loBall].kind == 13) {
            return;
        }
        if (!balls[loBall].hasFlag(1)) {
            return;
        }
        // The chain is rejoined when the ball now at loBall has flag 1 and is not kind 13: the
        // ball before gets flag 2, this ball gets flag 4, flag 16 is set over the range toward
        // chainHead, and the balls are lined up with matching velocity.
        balls[loBall - 1].clearFlag(4);
        balls[loBall - 1].setFlag(2);
        if (!balls[loBall].hasFlag(2) && balls[loBall].hasFlag(1)) {
            balls[loBall].clearFlag(2);
            balls[loBall].setFlag(4);
        }
        Ball.updateChains();
        byte direction = balls[loBall].chainHead;
        Ball.setFlagRange(16, loBall, direction);
        Ball.lineUpBalls(loBall, direction);
        balls[loBall].copyVelocity(loBall, direction);
    }

    public static final void popBall(int index) {
        popBallEffect(index, false);
    }

    /**
     * Bombs (kind 35) create a faster kind-35 ball, count toward bombCount and vibrate. Unless
     * fake is set, a kind below 46 splits into two balls of kind + 5 at heading minus and plus 45,
     * and kinds 46 to 50 become a kind-34 ball. So an enemy of kind 36 goes through 41 and 46
     * before becoming kind 34. The popped ball is then removed.
     */
    public static final void popBallEffect(int index, boolean fake) {
        Ball b;
        if ((b = balls[index]).kind == 35) {
            Ball.spawnWithSpeed(35, ballCount, 8192, b.posX, b.posY, 2, 0);
            bombCount++;
            GameUtils.vibrate(500);
        } else if (!fake) {
            if (b.kind + 5 < 51) {
                Ball.spawnFull(b.kind + 5, ballCount, 0x4080, b.posX, b.posY, 2, ballSpeed, 0,
                                b.heading - 45, true);
                Ball.spawnFull(b.kind + 5, ballCount, 0x4080, b.posX, b.posY, 2, ballSpeed, 0,
                                b.heading + 45, true);
                enemiesPopped++;
            } else if (b.kind >= 46) {
                Ball.spawnWithSpeed(34, ballCount, 4096, b.posX, b.posY, 2, -2560);
                enemiesPopped++;
            }
        }
        EffectSystem.spawnWithParam(46, 1, balls[index].posX, balls[index].posY,
                                    (balls[index].kind - 36) % 5);
        balls[index].remove();
        // Keeps the field topped up. While fewer than three enemies remain (flag 0x4000, bombs
        // excluded) and enemiesLaunched is below the path row's first column, another enemy of
        // type 36 + randomBelow(5) is launched.
        int enemyCount = 0;
        // The cap comes from levelIndex's path row, not from levelNumber.
        byte remaining = pathStats[levelData[levelIndex][3]][0];
        for (int i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x4000) != 0 && balls[i].kind != 35) {
                enemyCount++;
            }
        }
        if (enemyCount < 3 && enemiesLaunched < remaining) {
            Ball.launch(36 + GameUtils.randomBelow(5));
        }
    }

    /**
     * Each 0x4000 ball becomes a kind-34 ball at its position, and a bomb adds two more within 4
     * pixels on each side. i is stepped back because removing the ball shifts later ones into slot
     * i.
     */
    private static void removeBallsAfterLaunch() {
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].hasFlag(0x4000)) {
                Ball.spawnWithSpeed(34, ballCount, 4096, balls[i].posX,
                                     balls[i].posY, 2, -2560);
                if (balls[i].kind == 35) {
                    Ball.spawnWithSpeed(34, ballCount, 4096,
                                         balls[i].posX + (4 - GameUtils.randomBelow(8) << 8),
                                         balls[i].posY + (GameUtils.randomBelow(4) << 8), 2, -2560);
                    Ball.spawnWithSpeed(34, ballCount, 4096,
                                         balls[i].posX + (4 - GameUtils.randomBelow(8) << 8),
                                         balls[i].posY - (GameUtils.randomBelow(4) << 8), 2, -2560);
                }
                balls[i--].remove();
            }
        }
    }

    /**
     * True once every coloured piece (kind 200 or more) is in state 4; a level with no such piece
     * counts as settled.
     */
    private static boolean allSettled() {
        for (int i = 0; i < itemCount; i++) {
            Chunk b;
            if ((b = items[i]).kind >= 200 && b.state != 4) {
                return false;
            }
        }
        return true;
    }

    private static void showBossSpawn() {
        EffectSystem.spawnWithParam(51, 1, (shooter.posX << 8) + 1152, (shooter.posY << 8) + 1152, 0);
    }

    /**
     * True when the only flag-1 balls left, if any, are kind 12.
     */
    private static boolean boardClear() {
        for (int i = 0; i < ballCount; i++) {
            BaseView b;
            if ((b = balls[i]).hasFlag(1) && b.kind != 12) {
                return false;
            }
        }
        return true;
    }

    /**
     * False while any ball has flag 1 or flag 0x1000 or is an enemy kind 36 to 50.
     */
    private static boolean boardEmpty() {
        for (int i = 0; i < ballCount; i++) {
            BaseView b;
            if (((b = balls[i]).flags & 1) != 0 || b.kind >= 36 && b.kind < 51 ||
                    (b.flags & 0x1000) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no ball carries flag 0x1000; STATE_BOSS_CLEAR waits for this.
     */
    private static boolean noSpecialBalls() {
        for (int i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x1000) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no enemy of kind 36 to 50 remains; story READY then clears the launched balls.
     */
    private static boolean noEnemyBalls() {
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].kind >= 36 && balls[i].kind < 51) {
                return false;
            }
        }
        return true;
    }

    /**
     * spawnRow uses this to place a kind-12 lead ball only while none exists.
     */
    private static boolean hasBossBall() {
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].kind == 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * aimDirection holds this chain speed for 50 frames; updateFrame then resets it to -1.
     */
    public static final void setTimer(int speed) {
        aimDirection = speed;
        aimTimer = 50;
    }

    /**
     * Both this and showMessage enter STATE_OVERLAY. updateFrame keeps the state being left in
     * prevState, and closing the overlay returns to it.
     */
    public static final void showMenu(int menuId) {
        nextState = STATE_OVERLAY;
        GameScreen.start(menuId);
    }

    /**
     * Loads the text first and then starts screen 9, which presumably shows it.
     */
    public static final void showMessage(int textId) {
        nextState = STATE_OVERLAY;
        GameScreen.openMessage(textId);
        GameScreen.start(9);
    }
}
