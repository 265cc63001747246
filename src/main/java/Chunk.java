import javax.microedition.lcdui.Graphics;

/**
 * A piece of a level, pooled in ChainGame.items with index equal to its slot. Track pieces are
 * linked by prev and next: the chain's track runs from the shooter to the target, the bike's
 * track along the bottom. Colour pieces (200 plus a colour) linked by next form a ring; bumpers
 * are kinds 187 and 188. Shapes are measured in track units: 256 units are 3 pixels, one grid
 * step of a level file, and a piece's shape is its offset from its corner.
 */
public final class Chunk extends BaseView {
    /** Shooters facing right, left and down; the track starts there. */
    private static final int SHOOTER_RIGHT = 160;
    private static final int SHOOTER_LEFT = 161;
    private static final int SHOOTER_DOWN = 162;
    /** Straight chain track, four grid steps long. */
    private static final int TRACK_RIGHT = 163;
    private static final int TRACK_LEFT = 164;
    private static final int TRACK_DOWN = 165;
    /** The bike's track: level, straight at 20 degrees and arcs turning 20 degrees. */
    private static final int BIKE_LEVEL = 168;
    private static final int BIKE_FALL = 169;
    private static final int BIKE_RISE = 170;
    private static final int BIKE_INTO_FALL = 171;
    private static final int BIKE_OUT_OF_FALL = 172;
    private static final int BIKE_INTO_RISE = 173;
    private static final int BIKE_OUT_OF_RISE = 174;
    // Kind 175 is the end of the chain's track, where the balls leave it; it has no length.
    /** Quarter turns of the chain track: right to down, down to left, left to down, down to right. */
    private static final int TURN_RIGHT_DOWN = 176;
    private static final int TURN_DOWN_LEFT = 177;
    private static final int TURN_LEFT_DOWN = 178;
    private static final int TURN_DOWN_RIGHT = 179;

    private static final int STRAIGHT = 1024;
    private static final int TURN_RADIUS = 512;
    /** A quarter of the circle of radius 512. */
    private static final int TURN = 804;
    private static final int BIKE_RADIUS = 2995;
    /** 20 degrees of the circle of radius 2995. */
    private static final int BIKE_ARC = 1045;
    private static final int BIKE_SLOPE = 1090;

    public byte tone = 0;
    /** 3 once hit, 4 cleared; a piece made with state 3 is cleared by its first hit. */
    public int state = 0;
    /** Set while the piece has been hit or bounced in the current pass. */
    public boolean used = false;
    /** Counts down once started; STAGE_DRAW_BG restarts a running one at 60. */
    public int timer = 0;
    /** Distance along the whole track where the piece begins, and its own length. */
    public int start = 0;
    public int length = 0;
    public Chunk prev = null;
    public Chunk next = null;

    /**
     * Makes slot index the next piece of the level. x and y are the piece's corner in pixels.
     */
    public static final void create(int kind, int index, int flags, int state, int x, int y,
            Chunk prev, Chunk next, int tone, int timer) {
        Chunk c = ChainGame.items[index];
        c.setup(kind, index, flags, x, y);
        c.state = state;
        c.used = false;
        c.timer = timer;
        c.prev = prev;
        c.next = next;
        c.tone = (byte) tone;
        c.view = ViewFactory.load(kind >= 200 ? 19 : 15);
        if (c.view != null) {
            c.view.setFrame(kind >= 200 ? kind - 200 : kind - 160);
        }
        // Colour pieces count with the chain balls of their colour until they are cleared.
        if (kind >= 200 && kind < 206) {
            ChainGame.sparkCounts[kind - 200]++;
        }
        ChainGame.itemCount++;
    }

    public final void remove() {
        super.remove();
        prev = null;
        next = null;
        ChainGame.itemCount--;
    }

    public final void draw(Graphics g) {
        if (view != null) {
            view.draw(posX, posY, g);
        }
    }

    /**
     * Empties the pool.
     */
    public static final void reset() {
        ChainGame.itemCount = 0;
        ChainGame.spawnCount = 0;
    }

    /**
     * which 0: the kind of the piece seen in a mirror; which 1: the column correction, minus the
     * piece's width in grid steps, since a piece is placed by its left edge.
     */
    public static final int mirrorValue(int kind, int which) {
        if (which == 1) {
            switch (kind) {
                case SHOOTER_RIGHT:
                case SHOOTER_LEFT:
                case TRACK_RIGHT:
                case TRACK_LEFT:
                case 188:
                    return -4;
                case TURN_RIGHT_DOWN:
                case TURN_DOWN_LEFT:
                case TURN_LEFT_DOWN:
                case TURN_DOWN_RIGHT:
                    return -2;
                case 187:
                    return -3;
            }
            return kind >= 200 ? -3 : 0;
        }
        switch (kind) {
            case SHOOTER_RIGHT:
                return SHOOTER_LEFT;
            case SHOOTER_LEFT:
                return SHOOTER_RIGHT;
            case TRACK_RIGHT:
                return TRACK_LEFT;
            case TRACK_LEFT:
                return TRACK_RIGHT;
            case TURN_RIGHT_DOWN:
                return TURN_LEFT_DOWN;
            case TURN_LEFT_DOWN:
                return TURN_RIGHT_DOWN;
            case TURN_DOWN_LEFT:
                return TURN_DOWN_RIGHT;
            case TURN_DOWN_RIGHT:
                return TURN_DOWN_LEFT;
        }
        return kind;
    }

    public static final Chunk findShooter() {
        for (int i = 0; i < ChainGame.itemCount; i++) {
            if (ChainGame.items[i].kind >= SHOOTER_RIGHT && ChainGame.items[i].kind <= SHOOTER_DOWN) {
                return ChainGame.items[i];
            }
        }
        return null;
    }

    /**
     * The last piece of the track that starts at the shooter.
     */
    public static final Chunk findTarget() {
        Chunk c = findShooter();
        while (c != null && c.next != null) {
            c = c.next;
        }
        return c;
    }

    /**
     * Slot of the first piece of the bike's track.
     */
    public static final int findStartIndex() {
        for (int i = 0; i < ChainGame.itemCount; i++) {
            if (isBikeTrack(ChainGame.items[i].kind) && ChainGame.items[i].prev == null) {
                return i;
            }
        }
        return 0;
    }

    public static final int totalLength() {
        int total = 0;
        for (int i = 0; i < ChainGame.itemCount; i++) {
            if (isBikeTrack(ChainGame.items[i].kind)) {
                total += ChainGame.items[i].length;
            }
        }
        return total;
    }

    private static boolean isBikeTrack(int kind) {
        return kind >= BIKE_LEVEL && kind <= BIKE_OUT_OF_RISE;
    }

    private static boolean isTrack(int kind) {
        return kind >= SHOOTER_RIGHT && kind <= TURN_DOWN_RIGHT;
    }

    /**
     * Gives every piece its length, then sets start along each track from its first piece.
     */
    public static final void prepareAll() {
        for (int i = 0; i < ChainGame.itemCount; i++) {
            Chunk c = ChainGame.items[i];
            c.start = 0;
            c.length = lengthOf(c.kind);
        }
        for (int i = 0; i < ChainGame.itemCount; i++) {
            Chunk c = ChainGame.items[i];
            if (isTrack(c.kind) && c.prev == null) {
                int distance = 0;
                for (; c != null; c = c.next) {
                    c.start = distance;
                    distance += c.length;
                }
            }
        }
    }

    private static int lengthOf(int kind) {
        switch (kind) {
            case SHOOTER_RIGHT:
            case SHOOTER_LEFT:
            case SHOOTER_DOWN:
            case TRACK_RIGHT:
            case TRACK_LEFT:
            case TRACK_DOWN:
            case BIKE_LEVEL:
                return STRAIGHT;
            case TURN_RIGHT_DOWN:
            case TURN_DOWN_LEFT:
            case TURN_LEFT_DOWN:
            case TURN_DOWN_RIGHT:
                return TURN;
            case BIKE_FALL:
            case BIKE_RISE:
                return BIKE_SLOPE;
            case BIKE_INTO_FALL:
            case BIKE_OUT_OF_FALL:
            case BIKE_INTO_RISE:
            case BIKE_OUT_OF_RISE:
                return BIKE_ARC;
        }
        return 0;
    }

    public static final void updateAll() {
        for (int i = 0; i < ChainGame.itemCount; i++) {
            Chunk c = ChainGame.items[i];
            if (c.timer > 0) {
                c.timer--;
            }
            if (c.view != null) {
                c.view.animate();
            }
        }
    }

    /**
     * Makes the pieces hit or bounced in the pass that just ended eligible again.
     */
    public static final void rebuild() {
        for (int i = 0; i < ChainGame.itemCount; i++) {
            ChainGame.items[i].used = false;
        }
    }

    /**
     * Offset from the corner of a piece of this kind, in track units, at offset along it; axis 0
     * is x and 1 is y. Offsets past either end continue the shape.
     */
    public static final int sample(int kind, int offset, int axis) {
        int x = 0;
        int y = 0;
        // Quarter turns: the angle turned so far, in degrees.
        int a = offset * 90 / TURN;
        int r = TURN_RADIUS;
        switch (kind) {
            case SHOOTER_RIGHT:
            case TRACK_RIGHT:
            case BIKE_LEVEL:
                x = offset;
                break;
            case SHOOTER_LEFT:
            case TRACK_LEFT:
                x = STRAIGHT - offset;
                break;
            case SHOOTER_DOWN:
            case TRACK_DOWN:
                y = offset;
                break;
            case TURN_RIGHT_DOWN:
                x = r * GameUtils.sinDegrees(a) >> 8;
                y = r - (r * GameUtils.sinDegrees(90 - a) >> 8);
                break;
            case TURN_DOWN_LEFT:
                x = r * GameUtils.sinDegrees(90 - a) >> 8;
                y = r * GameUtils.sinDegrees(a) >> 8;
                break;
            case TURN_LEFT_DOWN:
                x = r - (r * GameUtils.sinDegrees(a) >> 8);
                y = r - (r * GameUtils.sinDegrees(90 - a) >> 8);
                break;
            case TURN_DOWN_RIGHT:
                x = r - (r * GameUtils.sinDegrees(90 - a) >> 8);
                y = r * GameUtils.sinDegrees(a) >> 8;
                break;
            case BIKE_FALL:
            case BIKE_RISE:
                x = offset * GameUtils.sinDegrees(70) >> 8;
                y = offset * GameUtils.sinDegrees(20) >> 8;
                break;
            case BIKE_INTO_FALL:
            case BIKE_INTO_RISE:
                x = arcX(offset);
                y = arcY(offset);
                break;
            case BIKE_OUT_OF_FALL:
            case BIKE_OUT_OF_RISE:
                x = arcX(BIKE_ARC) - arcX(BIKE_ARC - offset);
                y = arcY(BIKE_ARC) - arcY(BIKE_ARC - offset);
                break;
        }
        // Rising pieces are the falling ones turned upward.
        if (kind == BIKE_RISE || kind == BIKE_INTO_RISE || kind == BIKE_OUT_OF_RISE) {
            y = -y;
        }
        return axis == 0 ? x : y;
    }

    /**
     * Along an arc of radius 2995 that starts level: x = R sin(s / R), y = R (1 - cos(s / R)),
     * from the first terms of their series, which are exact to a unit over 20 degrees.
     */
    private static int arcX(int s) {
        long l = s;
        return (int) (l - l * l * l / (6L * BIKE_RADIUS * BIKE_RADIUS));
    }

    private static int arcY(int s) {
        long l = s;
        return (int) (l * l / (2L * BIKE_RADIUS));
    }
}
