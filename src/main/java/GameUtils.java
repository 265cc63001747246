/*
 * Static helpers shared across a MIDP game: integer and 8.8 fixed-point maths, MMAPI audio on one
 * shared Player, binary resource readers, a bitmap-font text system, an RMS save record, HUD
 * number and bar drawing, and vibration. All state lives in static fields, so setup calls must
 * come first: loadAudio before playTrack, loadAssets before any text call, loadFont before glyphs
 * are drawn, and initDisplay before vibrate. Text goes from the resource read by loadTextData into
 * textData, is copied or composed into textBuffer, and is then measured, wrapped and drawn glyph
 * by glyph from one font strip image. Saving writes fourteen comma-terminated fields to record 1
 * of a record store, and loading reads them back in the same order.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameUtils {

    /**
     * Seeded from the clock, so sequences differ between runs; every random helper here draws from
     * this one generator.
     */
    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * Reduces the magnitude of a random int modulo upperExclusive; upperExclusive must be
     * positive, and zero throws ArithmeticException from the modulo.
     */
    public static final int randomBelow(int upperExclusive) {
        return abs(random.nextInt()) % upperExclusive;
    }

    /**
     * lo is inclusive and hi exclusive, so randomRange(3, 7) yields 3 to 6; hi must exceed lo
     * because the difference becomes the modulus.
     */
    public static final int randomRange(int lo, int hi) {
        return randomBelow(hi - lo) + lo;
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static final int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    // Fixed-point approximation of sqrt(x*x + y*y)
    public static final int approxDistance(int x, int y) {
        // Works on magnitudes only, then orders them so mx is the larger component and mn the
        // smaller.
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int mn = x < y ? x : y;
        int mx = x < y ? y : x;
        // The shift terms sum to 246·mx + 102·mn, about 0.96·max + 0.40·min once divided by 256;
        // for (3, 4) that is 984 + 306 = 1290.
        int approx = ( mx << 8 ) + ( mx << 3 ) - ( mx << 4 ) - ( mx << 1 )
                           + ( mn << 7 ) - ( mn << 5 ) + ( mn << 3 ) - ( mn << 1 );
        // Dropping the 8 fraction bits gives the distance in the units of x and y, rounded down:
        // 1290 >> 8 is 5.
        return approx >> 8;
    }

    /**
     * Integer square root rounded down, deciding one result bit at a time from bit 15 downwards
     * and reducing value as each bit is accepted. For 10, bits 2 and then 1 are accepted, giving
     * 3; for 16 the remainder hits exactly zero at bit 2 and 4 is returned at once. Zero or
     * negative input gives 0.
     */
    private static int isqrt(int value) {
        int sqrt = 0, approx = 0, b = 16;
        while (b > 0) {
            int rem = value - (approx << b);
            b--;
            if (rem > 0) {
                int b2 = 1 << b;
                int x = rem - (b2 << b);
                if (x > 0) {
                    value = x;
                    approx |= b2;
                } else if (x == 0) {
                    return approx | b2;
                }
            }
        }
        return approx;
    }

    /**
     * Intersects the segment from (x, y) to (x1, y1) with the circle of the given radius centred
     * on (x2, y2). Points on the segment are (x, y) + t·(x1 − x, y1 − y), and a, b and c are the
     * coefficients of the quadratic in t whose roots are the crossings.
     */
    public static final int intersectCircle( int x, int y, int x1, int y1, int x2, int y2, int radius ) {
        int d1x = x1 - x;
        int d1y = y1 - y;
        int a = d1x * d1x + d1y * d1y;
        int b = 2 * (d1x * (x - x2) + d1y * (y - y2));
        int c  = (x - x2) * (x - x2) + (y - y2) * (y - y2) - radius * radius;
        // A negative discriminant means the line misses the circle, and a zero-length segment
        // gives a = 0; both lead to -1.
        int disc = b * b - 4 * a * c;
        // Roots are computed with t scaled by 256 and the one nearer t = 0 is kept. For the
        // segment (0,0) to (10,0) and a circle at (10,0) of radius 5: a = 100, b = −200, c = 75,
        // disc = 10000, roots 384 and 128, so 128 (halfway, at (5,0)) is chosen.
        int sln = a > 0 && disc >= 0 ? (disc == 0 ? -(b << 8) / (2 * a) : abs(
                (-b + isqrt(disc) << 8) / (2 * a)) < abs(
                (-b - isqrt(disc) << 8) / (2 * a)) ? (-b + isqrt(disc) << 8) / (2 * a) : (-b - isqrt(disc) << 8) / (2 * a)) : -1;
        // Only that nearer root is tested, and it must lie on the segment, 0 to 256 in scaled
        // units, or -1 is returned.
        return sln >= 0 && sln <= 256 ? sln : -1;
    }

    /**
     * Arctangent in whole degrees of a non-negative tangent in 8.8 fixed point (256 means 1).
     * Below 256 it uses z/(1 + 0.28z²), with 14668/256 ≈ 57.3 turning radians into degrees and
     * 72/256 ≈ 0.28; from 256 up it uses 90 − z/(z² + 0.28). Tangent 128 (z = 0.5) gives 26 and
     * 256 gives 45.
     */
    private static final int atanApprox(int value) {
        // a only picks the branch: for non-negative input it is positive from 256 upwards and zero
        // or negative below, so the a <= 1 test sends tangents under 1 to the first formula.
        int a = (value >> 8) > 0 ? value : -value;
        return a <= 1 ? ( ( ( value * 14668 >> 8 ) / ( 256 + ( 72 * ( ( value * value ) >> 8 ) >> 8 ) ) ) ) :
                ( 23040 - ( value * 14668 / ( ( ( value * value ) >> 8 ) + 72 ) ) >> 8 );
    }

    /**
     * Each quadrant is folded to the positive ratio |y|·256/|x| for atanApprox, and the angle is
     * then placed at 180 minus it when only x is negative, 180 plus it when both are, and 360
     * minus it when only y is. For y = 1, x = −1 the ratio is 256, atanApprox gives 45 and the
     * result is 135.
     */
    public static final int atan2Degrees(int y, int x) {
        // Returns 0..360, with positive y at 90 (a tiny negative y gives 360). Axis cases are
        // handled first so the divisions never see a zero divisor.
        return y == 0 && x == 0 ? 0 : y == 0 ? ( x > 0 ? 0 : 180 ) : x == 0 ? ( y > 0 ? 90 : 270 ) : y < 0 && x < 0 ?
                 180 + atanApprox( ( -y << 8 ) / ( -x ) ) : y > 0 && x < 0 ?
                 180 - atanApprox( ( y << 8 ) / ( -x ) ) : y < 0 && x > 0 ?
                 360 - atanApprox( ( -y << 8 ) / x ) : atanApprox( ( y << 8 ) / x );
    }

    /**
     * Sine in 8.8 fixed point for any whole-degree angle: negative angles are raised by 360 until
     * non-negative, reduced to 0 to 359, and each quadrant is mirrored onto the 0 to 90 table, so
     * sin 150 reads entry 30 (128) and sin 210 returns −128.
     */
    public static final int sinDegrees(int degrees) {
        while (degrees < 0) degrees += 360;
        int d = degrees % 360;
        // In the last quadrant 360 − d runs from 90 down to 1, so every index stays inside the
        // 91-entry table.
        return d >= 0 && d < 90 ? sineTable[d] : d >= 90 && d < 180 ? sineTable[( 180 - d )] : d >= 180 && d < 270 ? -sineTable[( d - 180 )] : -sineTable[( 360 - d )];
    }

    /**
     * Evaluates the sine table at a − 90 degrees, with the same wrapping into 0 to 359 and the
     * same quadrant mirroring as sinDegrees.
     */
    public static final int cosDegrees(int a) {
        int d = a - 90;
        while (d < 0) {
            d += 360;
        }
        int b = d % 360;
        return b >= 0 && b < 90 ? sineTable[b] : b >= 90 && b < 180 ? sineTable[( 180 - b )] : b >= 180 && b < 270 ? -sineTable[( b - 180 )] : -sineTable[( 360 - b )];
    }

    /**
     * Builds one MMAPI Player per available MIDI resource, each reporting events to
     * Atlantis.sInstance, then fills the effect priority table. The resource number equals the
     * track id: music 0 to 3 comes from /0.mid to /3.mid and effects from /10.mid upwards.
     */
    public static final void loadAudio() {

        sfxPlayers = new Player[ 10 ];
        sfxStreams = new InputStream[ 10 ];
        musicPlayers = new Player[ 4 ];
        musicStreams = new InputStream[ 4 ];
        int aux = 0;

        try {
            // Each music track has its own try, so a missing or unplayable file leaves only its
            // own slot null.
            for ( int i = 0; i < 4; i++ ) {
                try {
                    int sid = aux + i;
                    musicStreams[ i ] = openResource( "/" + sid + ".mid" );
                    // A missing resource gives a null stream, so no player is made and later
                    // requests for that id play nothing.
                    if ( musicStreams[ i ] != null ) {
                        musicPlayers[ i ] = Manager.createPlayer( musicStreams[ i ], "audio/midi" );
                        musicPlayers[ i ].addPlayerListener( Atlantis.sInstance );
                    }
                } catch ( Exception e ) {}
            }
            // Only effect slots 0, 1, 2, 4 and 9 (ids 10, 11, 12, 14, 19) get players and the rest
            // stay null; these share the outer try, so one failure skips every later effect.
            sfxStreams[ 0 ] = openResource( "/" + ( aux + 10 ) + ".mid" );
            sfxPlayers[ 0 ] = Manager.createPlayer( sfxStreams[ 0 ], "audio/midi" );
            sfxPlayers[ 0 ].addPlayerListener( Atlantis.sInstance );
            sfxStreams[ 1 ] = openResource( "/" + ( aux + 11 ) + ".mid" );
            sfxPlayers[ 1 ] = Manager.createPlayer( sfxStreams[ 1 ], "audio/midi" );
            sfxPlayers[ 1 ].addPlayerListener( Atlantis.sInstance );
            sfxStreams[ 2 ] = openResource( "/" + ( aux + 12 ) + ".mid" );
            sfxPlayers[ 2 ] = Manager.createPlayer( sfxStreams[ 2 ], "audio/midi" );
            sfxPlayers[ 2 ].addPlayerListener( Atlantis.sInstance );
            sfxStreams[ 4 ] = openResource( "/" + ( aux + 14 ) + ".mid" );
            sfxPlayers[ 4 ] = Manager.createPlayer( sfxStreams[ 4 ], "audio/midi" );
            sfxPlayers[ 4 ].addPlayerListener( Atlantis.sInstance );
            sfxStreams[ 9 ] = openResource( "/" + ( aux + 19 ) + ".mid" );
            sfxPlayers[ 9 ] = Manager.createPlayer( sfxStreams[ 9 ], "audio/midi" );
            sfxPlayers[ 9 ].addPlayerListener( Atlantis.sInstance );
        } catch ( Exception e ) {
            String exep = "Audio Loading Error: " + e.toString();
        }

        // Runs even when loading failed. Indexed by effect id minus 10: playTrack drops a new
        // effect whose value is lower than the playing effect's, equal values may interrupt each
        // other, and while effects are enabled any effect replaces music.
        trackPriority[ 8 ] = 0;
        trackPriority[ 0 ] = 1;
        trackPriority[ 1 ] = 1;
        trackPriority[ 2 ] = 1;
        trackPriority[ 6 ] = 2;
        trackPriority[ 3 ] = 3;
        trackPriority[ 4 ] = 4;
        trackPriority[ 5 ] = 4;
        trackPriority[ 7 ] = 2;
        trackPriority[ 9 ] = 1;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    /**
     * Both start off, so playTrack stays silent until one is switched on.
     */
    public static boolean sfxEnabled = false;
    public static boolean musicEnabled = false;
    /**
     * Integer.MAX_VALUE means nothing loaded; otherwise the id whose start last succeeded.
     * currentPlayer is null only while this is Integer.MAX_VALUE.
     */
    public static int currentTrack = Integer.MAX_VALUE;
    /**
     * Music and effects share this single player, so starting a different track releases whatever
     * was playing.
     */
    public static Player currentPlayer = null;
    public static Player[] sfxPlayers = null;
    public static Player[] musicPlayers = null;
    public static InputStream[] sfxStreams = null;
    public static InputStream[] musicStreams = null;
    public static int[] trackPriority = new int[10];
    /**
     * Track for resumeTrack to replay; -1 until something has been started or stopped.
     */
    public static int lastTrack = -1;

    /**
     * Points currentPlayer at the slot for the id (music slot, or effect slot id − 10) and
     * realizes and prefetches it before playTrack starts it. An id in neither range leaves
     * currentPlayer as it was, which after releasePlayer is null. Errors are swallowed.
     */
    private static void loadTrack( int track ) {
        if ( currentTrack != Integer.MAX_VALUE && ( track == currentTrack &&
                ( currentPlayer.getState() != Player.STARTED && isSfxId( currentTrack ) ) ) ) {
            return;
        }
        try {
            if ( isMusicId( track ) ) {
                currentPlayer = musicPlayers[ track ];
            } else if ( isSfxId( track ) ) {
                currentPlayer = sfxPlayers[ track - 10 ];
            }
            if ( currentPlayer != null ) {
                currentPlayer.realize();
                currentPlayer.prefetch();
            }
            return;
        } catch ( Exception e ) {
            String s = "" + "Couldn't load MMAPI audio " + track + ". ";
            return;
        }
    }

    /**
     * Starts a track on the shared player, looping music without end and playing effects once.
     * Checks run in order and the first match drops the request: all sound off; an effect while
     * effects are off; music 1 or 3 while music is off (0 and 2 are not held back); the same track
     * 0 to 4 already playing; an effect outranked by the current one.
     */
    public static final void playTrack( int newTrack ) {
        boolean musicNew = isMusicId( newTrack );
        boolean sfxNew = isSfxId( newTrack );
        if ( !sfxEnabled && !musicEnabled ) {
            return;
        } else if ( sfxNew && !sfxEnabled ) {
            return;
        } else if ( musicNew && ( !musicEnabled && isLevelMusic( newTrack ) ) ) {
            return;
        } else if ( newTrack >= 0 && newTrack <= 4 &&
                currentTrack == newTrack && currentPlayer.getState() == Player.STARTED ) {
            return;
        } else if ( !musicNew && ( currentTrack != Integer.MAX_VALUE && ( !sfxEnabled || !isMusicId( currentTrack ) ) &&
                currentPlayer != null &&
                ( newTrack != currentTrack &&
                      trackPriority[ newTrack - 10 ] < trackPriority[ currentTrack - 10 ] ) ) ) {
            return;
        } else {
            // Replaying the loaded track reuses its player, which is how resumeTrack restarts a
            // track left by stopTrack.
            if ( currentTrack != newTrack || currentPlayer == null ) {
                releasePlayer();
                loadTrack( newTrack );
            }
            try {
                if ( musicNew ) {
                    currentPlayer.setLoopCount( -1 );
                }
                if ( sfxNew ) {
                    currentPlayer.setLoopCount( 1 );
                }
                // Takes currentTrack as it stands here, which is Integer.MAX_VALUE right after a
                // player swap.
                lastTrack = currentTrack;
                currentPlayer.start();
                // Set only after start succeeds; a null slot or failing start is caught below and
                // nothing plays.
                currentTrack = newTrack;
            } catch ( Exception de ) {
                String s2 = "" + "Couldn't play MMAPI audio " + newTrack + ". ";
            }
            return;
        }
    }

    /**
     * Stops and frees the player's resources but keeps currentPlayer and currentTrack, unlike
     * releasePlayer, so a later playTrack of the same id reuses the player and start prefetches it
     * again.
     */
    public static final void stopTrack() {
        if ( currentTrack != Integer.MAX_VALUE ) {
            lastTrack = currentTrack;
        }
        if ( currentPlayer == null ) {
            return;
        }
        try {
            currentPlayer.stop();
            currentPlayer.deallocate();
        } catch ( Exception e ) {
            return;
        }
    }

    /**
     * Falls back to currentTrack when no track has been recorded; every playTrack gate still
     * applies.
     */
    public static final void resumeTrack() {
        if ( ( lastTrack == -1 || lastTrack == Integer.MAX_VALUE ) ) {
            lastTrack = currentTrack;
        }
        playTrack( lastTrack );
    }

    /**
     * Players stay in their arrays, stopped and deallocated but not closed, so loadTrack can
     * prefetch them again.
     */
    public static final void releasePlayer() {
        if ( currentPlayer == null ) {
            return;
        }
        try {
            currentPlayer.stop();
            currentPlayer.deallocate();
        } catch ( Exception e ) {}
        // Integer.MAX_VALUE marks that no track is loaded.
        currentTrack = Integer.MAX_VALUE;
        currentPlayer = null;
    }

    /**
     * Ids 0 to 3 are music and 10 to 19 effects; 4 to 9 belong to neither.
     */
    public static final boolean isMusicId( int track ) {
        return track >= 0 && track < 4;
    }

    /**
     * The only music ids that musicEnabled being off blocks.
     */
    private static boolean isLevelMusic( int track ) {
        return track == 1 || track == 3;
    }

    private static boolean isSfxId( int track ) {
        return track >= 10 && track < 20;
    }

    /**
     * Looked up through the MIDlet's class, so paths starting with / resolve from the JAR root.
     */
    private static InputStream openResource( String resource ) {
        return Atlantis.sInstance.getClass().getResourceAsStream( resource );
    }

    public static final DataInputStream openDataStream( String resource ) {
        return new DataInputStream( Atlantis.sInstance.getClass().getResourceAsStream( resource ) );
    }

    /**
     * Reads count values into dest from offset, adding base to each. width selects the encoding: 0
     * signed byte, 1 signed short, 2 int, 3 unsigned byte, anything else unsigned short; width 3
     * with base 1 turns bytes 0 and 255 into 1 and 256. A read error ends the loop silently and
     * leaves the rest of dest untouched.
     */
    public static final void readIntArray( int[] dest, int offset, int count, int width, DataInputStream in, int base ) {
        try {
            int end = offset + count;
            for ( int i = offset; i < end; i++ ) {
                int v = width == 0 ? in.readByte() : width == 1 ? in.readShort() : width == 2 ? in.readInt() : width == 3 ? in.readUnsignedByte() : in.readUnsignedShort();
                dest[ i ] = v + base;
            }
        } catch ( Exception e ) {}
    }

    /**
     * Decodes like readIntArray, but each sum is narrowed to a short, so values outside −32768 to
     * 32767 wrap.
     */
    public static final void readShortArray( short[] dest, int offset, int count, int width, DataInputStream in, int base ) {
        try {
            int end = offset + count;
            for ( int i = offset; i < end; i++ ) {
                int v = width == 0 ? in.readByte() : width == 1 ? in.readShort() : width == 2 ? in.readInt() : width == 3 ? in.readUnsignedByte() : in.readUnsignedShort();
                dest[ i ] = ( short ) ( v + base );
            }
        } catch ( Exception e ) {}
    }

    /**
     * Big-endian read; only the first byte is left unmasked, and its sign bits are shifted out
     * past bit 31.
     */
    public static final int readInt( byte[] data, int offset ) {
        return ( ( ( ( data[ offset ] << 8 ) | ( data[ offset + 1 ] & 0xff ) ) << 8 ) | ( data[ offset + 2 ] & 0xff ) ) << 8 | ( data[ offset + 3 ] & 0xff );
    }

    /**
     * Writes big-endian and returns the index just past the value so calls can be chained:
     * writeInt(buf, 0, 258) stores 0, 0, 1, 2 and returns 4.
     */
    public static final int writeInt( byte[] buf, int offset, int value ) {
        buf[ offset++ ] = ( byte ) ( 0xFF & value >> 24 );
        buf[ offset++ ] = ( byte ) ( 0xFF & value >> 16 );
        buf[ offset++ ] = ( byte ) ( 0xFF & value >> 8 );
        buf[ offset++ ] = ( byte ) ( 0xFF & value );
        return offset;
    }
    /**
     * Sine of 0 to 90 degrees, one entry per degree (91 in all), scaled so 1 is 256; entry 30 is
     * 128.
     */
    public static final short[] sineTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53,
                                               58, 62, 66, 71, 75, 79, 83, 88, 91, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132,
                                               136, 139, 143, 147, 150, 154, 157, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190,
                                               193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232,
                                               234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254,
                                               254, 255, 255, 255, 256, 256, 256, 256 };

    /**
     * Left edge of each glyph in the font strip, indexed by font code; a glyph's width is the next
     * entry minus its own, so code 0 is 3 pixels wide. The 140 entries cover codes 0 to 138 plus a
     * closing edge.
     */
    public static final short[] glyphOffsets = { 0, 3, 8, 15, 21, 26, 32, 35, 39, 43, 50, 54, 60, 63, 68, 73, 78, 83,
                                                 88, 93, 98, 103, 108, 113, 118, 121, 125, 130, 139, 145, 151, 156, 161, 167, 173, 178,
                                                 184, 187, 191, 197, 202, 209, 215, 220, 225, 230, 236, 240, 245, 250, 255, 262, 267,
                                                 272, 277, 283, 289, 295, 300, 305, 311, 317, 322, 328, 331, 335, 341, 346, 353, 359,
                                                 364, 369, 374, 380, 384, 389, 394, 399, 406, 411, 416, 421, 424, 429, 437, 443, 451,
                                                 456, 464, 469, 474, 479, 484, 489, 494, 499, 504, 509, 514, 518, 522, 527, 532, 537,
                                                 541, 546, 551, 556, 561, 566, 571, 576, 581, 586, 591, 596, 601, 606, 611, 616, 621,
                                                 626, 629, 633, 638, 643, 648, 653, 658, 663, 668, 673, 678, 683, 688, 694, 700, 705,
                                                 714, 725 };
    public static Image fontImage;

    public static final void loadFont() {
        fontImage = ViewFactory.loadImage( 31 );
    }

    /**
     * Bytes are read as unsigned codes 0 to 255. Codes 139 to 146 have no glyph: 139 (space, from
     * encodeChar) and 143 advance 4, the others 1, including newline 146 and padding 141; every
     * other code advances by its glyph width.
     */
    private static int charAdvance( int ch ) {
        switch ( ch + ( ch < 0 ? 256 : 0 ) ) {
            case 139:
            case 143:
                return 4;
            case 140:
            case 141:
            case 142:
            case 144:
            case 145:
            case 146:
                return 1;
        }
        return glyphOffsets[ ch + ( ch < 0 ? 256 : 0 ) + 1 ] - glyphOffsets[ ch + ( ch < 0 ? 256 : 0 ) ];
    }

    /**
     * Each character adds its advance minus 1, since neighbouring glyphs share a column, and 1 is
     * added back for the final column: glyphs 3 and 5 wide measure 2 + 4 + 1 = 7, and an empty
     * range measures 1.
     */
    private static int measureText( byte[] txt, int s, int e ) {
        int w = 0;
        for ( int i = s; i < e; i++ ) {
            w += charAdvance( txt[ i ] ) - 1;
        }
        return w - -1;
    }

    /**
     * Clips to the glyph's 8-pixel-high rectangle and draws the whole strip shifted left by its
     * offset so only that glyph shows. Codes 139 and up draw nothing. The clip stays narrowed
     * afterwards.
     */
    private static void drawGlyph( Graphics g, int ch, int x, int y ) {
        int ci = ch + ( ch < 0 ? 256 : 0 );
        if ( ci >= 139 ) {
            return;
        }
        short srcX = glyphOffsets[ ci ];
        g.setClip( x, y, glyphOffsets[ ci + 1 ] - srcX, 8 );
        g.drawImage( fontImage, x - srcX, y - 0, 0 );
    }

    /**
     * align uses MIDP anchor bits: 1 (HCENTER) centres the text on x, 8 (RIGHT) ends it at x,
     * anything else starts it at x. Steps match measureText, advance minus one per glyph.
     */
    private static void drawTextLine( Graphics g, byte[] txt, int s, int e, int x, int y, int align ) {
        int w = measureText( txt, s, e );
        if ( ( align & 1 ) == 1 ) {
            x -= w / 2;
        } else if ( ( align & 8 ) == 8 ) {
            x -= w;
        }
        for ( int i = s; i < e; i++ ) {
            drawGlyph( g, txt[ i ], x, y );
            x += charAdvance( txt[ i ] ) - 1;
        }
    }

    /**
     * Deletes the save store, ignoring any failure such as it not existing, and zeroes every
     * progress field saveGame writes; vibrationEnabled keeps its value.
     */
    public static final void resetProgress() {

        // Clean/delete RMS data
        try {
            RecordStore.deleteRecordStore( "ASPstore" );
        } catch ( Exception e ) {}

        // Restore default game state values
        ChainGame.totalScore = 0;
        ChainGame.levelIndex = 0;
        ChainGame.mode = 0;
        ChainGame.player.bonus = 0;
        ChainGame.player.trailLevel = 0;
        ChainGame.player.shotLevel = 0;
        ChainGame.player.magnetLevel = 0;
        ChainGame.player.pushBackLevel = 0;
        ChainGame.player.lives = 0;
        ChainGame.totalItemsCaught = 0;
        ChainGame.totalChains = 0;
        ChainGame.shotsFired = 0;
        ChainGame.tick = 0;
    }

    /**
     * listRecordStores returns null when the MIDlet owns no store, which counts as no save.
     */
    public static final boolean hasSave() {
        String[] recordStores = RecordStore.listRecordStores();
        if ( recordStores == null ) {
            return false;
        }
        for ( int i = 0; i < recordStores.length; i++ ) {
            if ( "ASPstore".equals( recordStores[ i ] ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the store, creating it if absent, and returns record 1; any failure, including an
     * empty store, yields null. If opening failed, the close in finally throws and is ignored.
     */
    private static byte[] readSaveRecord() {
        RecordStore rs = null;
        byte[] buf = null;
        try {
            rs = RecordStore.openRecordStore( "ASPstore", true );
            buf = rs.getRecord( 1 );
        } catch ( Exception re ) {
        } finally {
            try { rs.closeRecordStore(); } catch ( Exception ce ) {}
        }
        return buf;
    }
    public static String saveText;

    /**
     * Restores the progress fields in the order saveGame wrote them. A missing record makes new
     * String(null) throw, which is caught and leaves saveText null so nothing is parsed; a
     * malformed number throws NumberFormatException out of this method.
     */
    public static final void loadGame(boolean restoreStats) {
        if ( hasSave() ) {
            saveText = null;
            try {
                saveText = new String( readSaveRecord() );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            if ( saveText != null ) {
                // Cursor 0 tells the readers to start at the first character.
                saveCursor = 0;
                ChainGame.totalScore = nextSaveInt();
                ChainGame.levelIndex = nextSaveInt();
                ChainGame.mode = ( byte ) nextSaveInt();
                ChainGame.player.bonus = nextSaveInt();
                ChainGame.player.trailLevel = nextSaveInt();
                ChainGame.player.shotLevel = nextSaveInt();
                ChainGame.player.magnetLevel = nextSaveInt();
                ChainGame.player.pushBackLevel = nextSaveInt();
                ChainGame.player.lives = nextSaveInt();
                ChainGame.totalItemsCaught = nextSaveInt();
                // Always read so the cursor moves past it, but applied only while the game is in
                // its boot state.
                boolean v = nextSaveBoolean();
                if ( GameStateManager.currentState == GameStateManager.STATE_BOOT ) {
                    vibrationEnabled = v;
                }
                // The last three fields are restored only when restoreStats is true.
                if ( restoreStats ) {
                    ChainGame.totalChains = nextSaveInt();
                    ChainGame.shotsFired = nextSaveInt();
                    ChainGame.tick = nextSaveInt();
                }
            }
            // Level-select play resets mode to 0 whether or not a record was parsed.
            if ( ChainGame.levelSelectPlay ) {
                ChainGame.mode = 0;
            }
            saveText = null;
            MainCanvas.collectGarbage();
        }
    }

    /**
     * saveCursor holds the index of the comma (character 44) that ended the previous field, or 0
     * before the first, which cannot clash because the first field is a number. For "120,3," the
     * first call parses 120 and leaves the cursor at 3, the next parses 3. Each field needs its
     * closing comma, which saveGame always writes.
     */
    private static int nextSaveInt() {
        int s = saveCursor == 0 ? 0 : saveCursor + 1;
        saveCursor = saveText.indexOf( 44, s );
        return Integer.parseInt( saveText.substring( s, saveCursor ) );
    }

    /**
     * Splits fields like nextSaveInt; only the exact text true gives true.
     */
    private static boolean nextSaveBoolean() {
        int s = saveCursor == 0 ? 0 : saveCursor + 1;
        saveCursor = saveText.indexOf( 44, s );
        return saveText.substring( s, saveCursor ).equals( "true" );
    }
    public static int saveCursor;

    /**
     * Writes fourteen comma-terminated fields in the order loadGame reads them; nothing is saved
     * in level-select play. A fresh store gets the record through addRecord, whose first id is 1,
     * and later saves overwrite record 1. Errors are printed and the store is closed in finally.
     */
    public static final void saveGame() {
        if ( ChainGame.levelSelectPlay ) {
            return;
        }
        saveText = ChainGame.totalScore + "," + ChainGame.levelIndex + "," + ChainGame.mode + "," + ChainGame.player.bonus + "," + ChainGame.player.trailLevel + "," + ChainGame.player.shotLevel + "," + ChainGame.player.magnetLevel + "," + ChainGame.player.pushBackLevel + "," + ChainGame.player.lives + "," + ChainGame.totalItemsCaught + "," + vibrationEnabled + "," + ChainGame.totalChains + "," + ChainGame.shotsFired + "," + ChainGame.tick + ",";
        // Default encoding; the text holds only digits, minus signs, commas and true or false.
        byte[] rec = saveText.getBytes();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( "ASPstore", true );
            if ( rs.getNumRecords() == 0 ) {
                rs.addRecord( rec, 0, rec.length );
            } else {
                rs.setRecord( 1, rec, 0, rec.length );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            try { rs.closeRecordStore(); } catch ( Exception ce ) {}
        }
    }

    /**
     * Loads all text plus the icon sprite and digit image that drawNumber uses.
     */
    public static final void loadAssets() {
        loadTextData( "e" );
        iconFont = ViewFactory.load( 16 );

        digitImage = ViewFactory.loadImage( 33 );
    }
    /**
     * All strings back to back as font codes; string i runs from textOffsets[i] up to
     * textOffsets[i + 1].
     */
    public static byte[] textData = null;
    public static int[] textOffsets = null;
    /**
     * Where text is composed before measuring and drawing; appendText and appendNumber write at
     * bufferLength, so composed text must stay within 256 bytes.
     */
    public static byte[] textBuffer = new byte[ 256 ];
    public static byte[] lineBuffer = new byte[ 256 ];
    /**
     * drawWrappedText can raise this when it inserts a line break.
     */
    public static int bufferLength = 0;
    public static ViewFactory iconFont = null;
    public static Image digitImage;

    /**
     * Reads an int total byte count, a short string count, one length per string, then the text
     * bytes. textOffsets has one entry more than there are strings, so each string ends where the
     * next starts. Version and app name are then written into the text; any failure is swallowed,
     * leaving the arrays null or partly filled.
     */
    private static void loadTextData( String file ) {
        textOffsets = null;
        textData = null;
        try {
            DataInputStream in = new DataInputStream( Atlantis.sInstance.getClass().getResourceAsStream( file ) );
            int totalSize = in.readInt();
            short offsetLen = in.readShort();
            textData = new byte[ totalSize ];
            textOffsets = new int[ offsetLen + 1 ];
            int cursor = 0;
            textOffsets[ 0 ] = 0;

            // Offsets are stored as deltas; a negative first byte marks a two-byte delta
            for ( int i = 1; i < textOffsets.length; i++ ) {
                int val = in.readByte();
                // A negative first byte b starts a two-byte length equal to −((b << 8) | next
                // byte): bytes −1 and 44 give −(−256 | 44) = 212.
                if ( val < 0 ) {
                    val = ( val << 8 );
                    val |= in.readUnsignedByte();
                    val = -val;
                }
                cursor += val;
                textOffsets[ i ] = cursor;
            }

            in.readFully( textData, 0, totalSize );
            in.close();

            // Write the app version and centred app name into their text slots
            int vPos = textOffsets[ 344 ] - 6;
            int vLen = Atlantis.sAppVersion.length();
            for ( int i = 0; i < 6; i++ ) {
                textData[ vPos + i ] = ( byte ) (
                        ( i < vLen ) ? encodeChar( Atlantis.sAppVersion.charAt( i ) ) : -115 );
            }

            // The first 32 bytes of string 343 hold the app name centred on position 16 and padded
            // the same way; a 10-character name has nOff 11 and fills positions 11 to 20.
            int nPos = textOffsets[ 343 ];
            int nLen = Atlantis.sAppName.length();
            int nOff = 16 - ( nLen / 2 );
            for ( int i = 0; i < 32; i++ ) {
                textData[ nPos + i ] = ( byte ) (
                        ( i >= nOff && i < nOff + nLen ) ?
                        encodeChar( Atlantis.sAppName.charAt( i - nOff ) ) : -115 );
            }

        } catch ( Exception e ) {}
    }

    public static final void resetBuffer() {
        bufferLength = 0;
    }

    /**
     * Negative ids append nothing.
     */
    public static final void appendText( int textId ) {
        if ( textId < 0 ) {
            return;
        }
        int from = textOffsets[ textId ];
        int to = textOffsets[ textId + 1 ];
        for ( int i = from; i < to; i++ ) {
            textBuffer[ bufferLength ] = textData[ i ];
            bufferLength++;
        }
    }

    /**
     * Maps a character to the font code used in the text resource: letters, digits and common
     * punctuation by offset ranges, accented letters and a few symbols one by one. 'A' is 28, 'a'
     * 55, '0' 14 and '-' 11, the codes appendNumber writes; space is 139 and newline 146 read as
     * unsigned. Unlisted characters give 0, the same code as '!'.
     */
    private static byte encodeChar( char c ) {
        byte r = 0;
        if ( c >= 'a' && c <= 'z' ) {
            r = ( byte ) ( c - 97 + 55 );
        } else if ( c >= 'A' && c <= 'Z' ) {
            r = ( byte ) ( c - 65 + 28 );
        } else if ( c >= '+' && c <= ';' ) {
            r = ( byte ) ( c - 43 + 9 );
        } else if ( c >= '!' && c <= ')' ) {
            r = ( byte ) ( c - 33 );
        } else if ( c >= '\u00c7' && c <= '\u00cf' ) {
            r = ( byte ) ( c - 199 + 93 );
        } else if ( c >= '\u00e7' && c <= '\u00ef' ) {
            r = ( byte ) ( c - 231 + 116 );
        } else if ( c == '\n' ) {
            r = ( byte ) -110;
        } else if ( c == ' ' ) {
            r = ( byte ) -117;
        } else if ( c == '?' ) {
            r = 26;
        } else if ( c == '@' ) {
            r = 27;
        } else if ( c == '_' ) {
            r = 54;
        } else if ( c == '\u00a1' ) {
            r = 81;
        } else if ( c == '\u00a3' ) {
            r = 82;
        } else if ( c == '\u00a9' ) {
            r = 83;
        } else if ( c == '\u00aa' ) {
            r = 84;
        } else if ( c == '\u00ab' ) {
            r = 85;
        } else if ( c == '\u00ae' ) {
            r = ( byte ) -119;
        } else if ( c == '\u00ba' ) {
            r = 86;
        } else if ( c == '\u00bb' ) {
            r = 87;
        } else if ( c == '\u00bf' ) {
            r = 88;
        } else if ( c == '\u00c0' ) {
            r = 89;
        } else if ( c == '\u00c1' ) {
            r = 90;
        } else if ( c == '\u00c2' ) {
            r = 91;
        } else if ( c == '\u00c4' ) {
            r = 92;
        } else if ( c == '\u00d1' ) {
            r = 102;
        } else if ( c == '\u00d2' ) {
            r = 103;
        } else if ( c == '\u00d3' ) {
            r = 104;
        } else if ( c == '\u00d4' ) {
            r = 105;
        } else if ( c == '\u00d6' ) {
            r = 106;
        } else if ( c == '\u00d9' ) {
            r = 107;
        } else if ( c == '\u00da' ) {
            r = 108;
        } else if ( c == '\u00db' ) {
            r = 109;
        } else if ( c == '\u00dc' ) {
            r = 110;
        } else if ( c == '\u00df' ) {
            r = 111;
        } else if ( c == '\u00e0' ) {
            r = 112;
        } else if ( c == '\u00e1' ) {
            r = 113;
        } else if ( c == '\u00e2' ) {
            r = 114;
        } else if ( c == '\u00e4' ) {
            r = 115;
        } else if ( c == '\u00f1' ) {
            r = 125;
        } else if ( c == '\u00f2' ) {
            r = 126;
        } else if ( c == '\u00f3' ) {
            r = 127;
        } else if ( c == '\u00f4' ) {
            r = ( byte ) -128;
        } else if ( c == '\u00f6' ) {
            r = ( byte ) -127;
        } else if ( c == '\u00f9' ) {
            r = ( byte ) -126;
        } else if ( c == '\u00fa' ) {
            r = ( byte ) -125;
        } else if ( c == '\u00fb' ) {
            r = ( byte ) -124;
        } else if ( c == '\u00fc' ) {
            r = ( byte ) -123;
        } else if ( c == '\u201c' ) {
            r = ( byte ) -122;
        } else if ( c == '\u201e' ) {
            r = ( byte ) -121;
        } else if ( c == '\u20ac' ) {
            r = ( byte ) -120;
        } else if ( c == '\u2122' ) {
            r = ( byte ) -118;
        }
        return r;
    }

    public static final void appendInt(int n) {
        appendNumber(n, 0);
    }

    /**
     * Writes a minus sign (code 11) for negatives, then digits from the right as code 14 plus the
     * digit. A positive align fixes the width: short numbers get leading zeros and longer ones
     * fill every slot with 23 (the digit 9), so 7 with align 3 gives 007 and 1234 gives 999.
     */
    private static void appendNumber( int n, int align ) {
        if ( n < 0 ) {
            n = -n;
            textBuffer[ bufferLength ] = 11;
            bufferLength++;
        }

        int len = 1;
        int tmp = n;
        while ( ( tmp /= 10 ) > 0 ) {
            len++;
        }

        boolean error = align > 0 && len > align;
        if ( align <= 0 ) {
            align = len;
        }

        for ( int i = align - 1; i >= 0; i-- ) {
            textBuffer[ bufferLength + i ] = error ? ( byte ) 23 : ( byte ) ( 42 - 28 + ( n % 10 ) );
            n /= 10;
        }
        bufferLength += align;
    }

    public static final int bufferWidth() {
        return measureText( textBuffer, 0, bufferLength );
    }

    /**
     * Copies the string into lineBuffer and measures it there, so it must fit in 256 bytes.
     */
    public static final int textWidth(int textId) {
        int from = textOffsets[ textId ];
        int to = textOffsets[ textId + 1 ];
        for ( int i = from; i < to; i++ ) {
            lineBuffer[ i - from ] = textData[ i ];
        }
        return measureText( lineBuffer, 0, to - from );
    }

    public static final void drawTextAt( Graphics g, int x, int y, int align ) {
        drawWrappedText( g, x, y, MainCanvas.width, align );
    }

    public static final void drawWrappedText( Graphics g, int x, int y, int maxWidth, int align ) {
        int sLine = 0;
        int eLastWord = 0;
        int sLastWord = 0;
        for ( int i = 0; i < bufferLength; i++ ) {
            int ch = textBuffer[ i ] + ( ( textBuffer[ i ] < 0 ) ? 256 : 0 );
            // When the run since the last break alone exceeds maxWidth, the word cannot fit any
            // line: a 146 is inserted before the current character, the buffer grows by one and
            // the scan resumes at that newline, splitting the word.
            if ( measureText( textBuffer, eLastWord, i + 1 ) > maxWidth ) {
                eLastWord = i - 1;
                bufferLength++;
                for ( int k = bufferLength; k > eLastWord; k-- ) {
                    textBuffer[ k ] = textBuffer[ k - 1 ];
                }
                textBuffer[ eLastWord ] = -110;
                sLastWord = eLastWord;
                i = eLastWord - 1;
            } else {
                if ( ( ch == 139 || ch == 140 || ch == 142 || ch == 144 ||
                        ( i == bufferLength - 1 ) ) ) {
                    // If the line from sLine still fits through this break it becomes the latest
                    // break; otherwise the previous break becomes a newline and the scan steps
                    // back so that newline is reached next.
                    if ( measureText( textBuffer, sLine, i + 1 ) <= maxWidth ) {
                        eLastWord = i;
                    } else {
                        textBuffer[ eLastWord ] = -110;
                        sLastWord = eLastWord;
                        i = eLastWord - 1;
                        ch = textBuffer[ i ] + ( ( textBuffer[ i ] < 0 ) ? 256 : 0 );
                    }
                }
                // sLine moves onto the newline itself, which draws nothing and adds 1 pixel at the
                // start of the next line.
                if ( ch == 146 || i == bufferLength - 1 ) {
                    drawTextLine( g, textBuffer, sLine, i + 1, x, y, align );
                    sLine = i;
                    y += 9;
                }
            }
        }
    }

    /**
     * Overwrites whatever textBuffer held; negative ids draw nothing.
     */
    public static final void drawStringById( Graphics g, int textId, int x, int y, int align ) {
        if ( textId < 0 ) {
            return;
        }
        resetBuffer();
        appendText( textId );
        drawTextAt( g, x, y, align );
    }

    /**
     * Counts the lines drawTextInBox would produce for string textId at width maxW, by the same
     * break rules but without changing textData. When a line overflows at a break, one line ending
     * at the previous break is counted and the scan restarts just after it.
     */
    public static final int countLines(int textId, int maxW) {
        int result = 0;
        int from = textOffsets[ textId ];
        int to = textOffsets[ textId + 1 ];
        int sLine = from;
        int eLastWord = 0;
        int sLastWord = 0;
        for ( int i = from; i < to; i++ ) {
            int ch = textData[ i ] + ( ( textData[ i ] < 0 ) ? 256 : 0 );
            if ( ch == 139 || ch == 140 || ch == 142 || ch == 144 || ch == 146 || ( i == to - 1 ) ) {
                if ( measureText( textData, sLine, i + 1 ) > maxW ) {
                    result += 1;
                    i = eLastWord;
                    sLastWord = eLastWord + 1;
                    sLine = sLastWord;
                    continue;
                }
                eLastWord = i;
            }
            if ( ch == 146 || i == to - 1 ) {
                result += 1;
                sLastWord = i;
                sLine = sLastWord;
            }
        }
        return result;
    }

    /**
     * firstLine is a scroll offset in lines, not a limit: lines before it are laid out but not
     * drawn. At most height / 9 lines are drawn after that. For example, height 45 and firstLine 2
     * draw lines 2 to 6.
     */
    public static final void drawTextInBox( Graphics g, int textId, int firstLine, int x, int y, int maxW, int height, int align ) {
        int visibleLines = height / 9;
        int from = textOffsets[ textId ];
        int to = textOffsets[ textId + 1 ];
        int sLine = from;
        int curLine = 0;
        int sLastWord = 0;
        int eLastWord = 0;
        for ( int i = from; i < to; i++ ) {
            int ch = textData[ i ] + ( ( textData[ i ] < 0 ) ? 256 : 0 );
            // An overflowing line is drawn only up to the previous break, leaving that break
            // character off, and the scan restarts just after it.
            if ( ch == 146 || ch == 139 || ch == 140 || ch == 142 || ch == 144 || ( i == to - 1 ) ) {
                if ( measureText( textData, sLine, i + 1 ) > maxW ) {
                    if ( curLine >= firstLine ) {
                        drawTextLine( g, textData, sLine, eLastWord, x, y, align );
                        y += 9;
                    }
                    curLine++;
                    i = eLastWord;
                    sLastWord = eLastWord + 1;
                    sLine = sLastWord;
                    continue;
                }
                eLastWord = i;
            }
            if ( ch == 146 || i == to - 1 ) {
                if ( curLine >= firstLine ) {
                    drawTextLine( g, textData, sLine, i + 1, x, y, align );
                    y += 9;
                }
                curLine++;
                sLastWord = i;
                sLine = sLastWord;
            }

            // Stops once the last visible line is counted, so later text is never measured.
            if ( curLine >= visibleLines + firstLine ) {
                break;
            }
        }
    }

    /**
     * Draws icon frame 21 at x, frame 20 where the last digit goes, then cap digits 4 pixels apart
     * cut from digitImage, where digit d sits at d·4. cap is at least 2; numbers are zero-padded,
     * longer ones show only their lowest cap digits, and negatives show 0. For n = 7, cap 3, the
     * digits 0, 0, 7 go at x, x + 4, x + 8; the clip stays on the last one.
     */
    public static final void drawNumber( Graphics g, int x, int y, int n, int cap ) {
        int x2 = x;
        int y2 = y;
        iconFont.setFrame( 21 );
        iconFont.draw( x2, y2, g );
        if ( n < 0 ) {
            n = 0;
        }
        if ( cap < 2 ) {
            cap = 2;
        }
        int len = 1;
        int tmp = n;
        while ( ( tmp /= 10 ) > 0 ) {
            len++;
        }

        if ( cap <= 0 ) {
            cap = len;
        }
        iconFont.setFrame( 20 );
        iconFont.draw( ( x + 0 ) + ( ( cap - 1 ) * 4 ), y2, g );
        x2 += 0 + ( cap - 1 ) * 4;
        for ( int i = cap - 1; i >= 0; i-- ) {
            g.setClip( x2, y2, 4, 9 );
            g.drawImage( digitImage, x2 - ( ( n % 10 ) ) * 4, y2 - 0, 0 );
            x2 -= 4;
            n /= 10;
        }
    }

    /**
     * Draws total cells, each 4 pixels wide and 8 high: a background and a stripe in rows 3 to 5,
     * the first 4·progress pixels in their own two colours, an outline and a divider at each
     * cell's left edge. The clip is reset first because glyph and digit drawing leave it narrowed.
     * Total 10 and progress 4 give a 40-pixel bar with 16 filled.
     */
    public static final void drawBar(Graphics g, int x, int y, int progress, int total) {
        g.setClip( 0, 0, MainCanvas.width, MainCanvas.height );
        g.setColor( 11106132 );
        g.fillRect( x, y, 4 * total, 8 );
        g.setColor( 12559225 );
        g.fillRect( x, y + 3, 4 * total, 3 );
        g.setColor( 237432 );
        g.fillRect( x, y, 4 * progress, 8 );
        g.setColor( 1243071 );
        g.fillRect( x, y + 3, 4 * progress, 3 );
        g.setColor( 6243630 );
        g.drawRect( x, y, 4 * total, 8 );
        for ( int i = 0; i < total; i++ ) {
            g.drawLine( x + ( 4 * i ), y, x + ( 4 * i ), y + 8 );
        }
    }
    /**
     * Saved with the game; vibrate does nothing while it is false.
     */
    public static boolean vibrationEnabled = true;
    public static Display display = null;

    /**
     * Must run before vibrate, since display starts null.
     */
    public static final void initDisplay() {
        display = Display.getDisplay( Atlantis.sInstance );
    }

    public static final void vibrate( int millis ) {
        if ( vibrationEnabled ) {
            display.vibrate( millis );
        }
    }
}
