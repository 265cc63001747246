import javax.microedition.lcdui.Graphics;

// Player bike that rides along track chunks and carries two wheel balls.
public final class Bike extends BaseView {

    public static final int[] colors   = { 0xffffdd, 0xccccaa, 0x999977, 0xccccaa };
    public static final byte[] bounds  = {    0,         5,       30,       20    };
    public static final Ball[] trail   = new Ball[ 1 ];

    public Ball frontWheel  = null, rearWheel = null;
    public int  speed       = 0,    acceleration = 0;
    public int  offset      = 0;     // position along current chunk
    public int  angle       = 90;    // heading in degrees
    public int  bonus       = 0,    trailLevel = 0;
    public int  shotLevel   = 0,    magnetLevel = 0, pushBackLevel = 0;
    public int  lives       = 0;
    public Chunk segment    = null; // active chunk

    public final void attach( Chunk chunk, int startAngle ) {
        segment = chunk;
        super.setup( 0, 0, 2, segment.posX, segment.posY );
        posX = segment.posX;
        posY = segment.posY;

        // Initialize dummy balls for trail rendering
        for ( int i = 0; i < 1; i++ ) {
            Ball.spawn( -1, ChainGame.ballCount, 2048, 0, 0, 2 );
            // This relies on spawn placing the new ball at ChainGame.ballCount - 1.
            trail[ 0 ] = ChainGame.balls[ ChainGame.ballCount - 1 ];
        }

        // Pick wheels based on mode
        switch ( ChainGame.mode ) {
            case 0:
                Ball.spawn( pickWheelKind(), ChainGame.ballCount, 256, 0, 0, 2 );
                // pickWheelKind reads ChainGame.player.rearWheel, so the rear wheel is assigned
                // before the front is picked.
                rearWheel = ChainGame.balls[ ChainGame.ballCount - 1 ];

                Ball.spawn( pickWheelKind(), ChainGame.ballCount, 256, 0, 0, 2 );
                frontWheel = ChainGame.balls[ ChainGame.ballCount - 1 ];
                break;

            case 1:
                Ball.spawn( 17, ChainGame.ballCount, 256, 0, 0, 2 );
                frontWheel = ChainGame.balls[ ChainGame.ballCount - 1 ];

                Ball.spawn( 17, ChainGame.ballCount, 256, 0, 0, 2 );
                rearWheel = ChainGame.balls[ ChainGame.ballCount - 1 ];
                break;
        }

        speed       = 0;
        acceleration = 0;
        // The bike starts at the middle of the total track length.
        offset      = Chunk.totalLength() / 2;
        angle       = startAngle;

        view = ViewFactory.load(18);
    }

    // Random ball type for wheel assignment
    public static int pickWheelKind() {
        // Near the end, eligibility comes from flagCounts, while the weights in total still come
        // from sparkCounts.
        int total  = 0, eligible = 0, fallback = 0, lastKind = 0;

        if ( ChainGame.chainNearEnd ) {
            for ( int i = 0; i < 6; i++ ) {
                total += ChainGame.sparkCounts[ i ];
                if ( ChainGame.flagCounts[ i ] > 0 ) {
                    eligible++;
                    lastKind = i;
                    if ( i != ChainGame.player.rearWheel.kind ) {
                        fallback = i;
                    }
                }
            }
            
        } else {
            for ( int i = 0; i < 6; i++ ) {
                total += ChainGame.sparkCounts[ i ];
                if ( ChainGame.sparkCounts[ i ] > 0 ) {
                    eligible++;
                    lastKind = i;
                    if ( i != ChainGame.player.rearWheel.kind ) {
                        fallback = i;
                    }
                }
            }
        }

        // With no eligible kind the rear's kind is kept. A single eligible kind is returned even
        // if it matches the rear.
        if ( eligible == 0 )     return ChainGame.player.rearWheel.kind;
        if ( eligible == 1 )     return lastKind;
        // With exactly two kinds, fallback is the later one not matching the rear. Near the end,
        // this consumes one flag of that kind and sets flagCounts[6] to 2.
        if ( eligible == 2 ) {
            if ( ChainGame.chainNearEnd ) {
                ChainGame.flagCounts[ fallback ]--;
                ChainGame.flagCounts[ 6 ] = 2;
            }
            return fallback;
        }
        if ( total == 0 )        return GameUtils.randomBelow( 3 );

        int idx = GameUtils.randomBelow( total );

        if ( ChainGame.chainNearEnd ) {
            int f;
            // This is reached only with three or more eligible kinds, so at least one flagged kind
            // differs from the rear. The loop ends as long as randomBelow(6) can yield each of 0
            // to 5.
            do { f = GameUtils.randomBelow( 6 ); }
            while ( ChainGame.player.rearWheel.kind == f || ChainGame.flagCounts[ f ] == 0 );

            ChainGame.flagCounts[ f ]--;
            ChainGame.flagCounts[ 6 ]--;
            return f;
        }

        // This is a weighted pick by sparkCounts. With counts {2, 0, 3, ...}, idx 0 to 1 gives
        // kind 0 and idx 2 to 4 gives kind 2. A hit on the rear's kind yields fallback, an
        // eligible kind other than the rear's.
        for ( int i = 0; i < 6; i++ ) {
            if ( idx >= ChainGame.sparkCounts[ i ] ) {
                idx -= ChainGame.sparkCounts[ i ];
                continue;
            }
            return ( i == ChainGame.player.rearWheel.kind ) ? fallback : i;
        }

        return 0;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    public final void update() {
        if ( view == null )  new StringBuffer().append( "View is null for: " ).append( toString() ).toString();
        else                 view.animate();

        // Move along current chunk
        offset += speed;
        speed  += acceleration;
        // Speed stays within plus or minus 1152. From 192 with acceleration 192 it reaches the cap
        // after five updates.
        speed   = GameUtils.clamp( speed, -1152, 1152 );

        // Advance to next/prev chunk if needed
        if ( offset < 0 )
            do {
                // A missing chunk or one of kind -1 ends the track, and the bike stops at offset
                // 0.
                if ( segment.prev == null || segment.prev.kind == -1 ) {
                    speed  = 0;  offset = 0;  break;
                }
                segment = segment.prev;
                // The negative remainder carries into earlier chunks, possibly across several of
                // them.
                offset += segment.length;
            } while ( offset < 0 );

        if ( offset > segment.length )
            do {
                // The far end stops the same way, pinned to this chunk's length.
                if ( segment.next == null || segment.next.kind == -1 ) {
                    speed  = 0;  offset = segment.length;  break;
                }
                offset -= segment.length;
                segment = segment.next;
            } while ( offset >= segment.length );

        // Compute position
        posX = ( segment.posX << 8 ) + Chunk.sample( segment.kind, offset, 0 ) * 3;
        posY = ( segment.posY << 8 ) + Chunk.sample( segment.kind, offset, 1 ) * 3 + 1024;
        angle = calcAngle();

        // Position wheels around player based on heading
        int baseAngle = 90;
        int ca = ChainGame.player.angle;
        // The wheel axis tilts to 115 or 65 degrees when the heading leaves 80 to 100. The wheels
        // sit on opposite sides of the centre along that axis.
        if ( ca > 100 )       baseAngle = 115;
        else if ( ca < 80 )   baseAngle = 65;

        frontWheel.posX = posX - 4 * GameUtils.cosDegrees( baseAngle );
        frontWheel.posY = posY - 4 * GameUtils.sinDegrees( baseAngle );
        rearWheel.posX  = posX - 4 * GameUtils.cosDegrees( baseAngle + 180 );
        rearWheel.posY  = posY - 4 * GameUtils.sinDegrees( baseAngle + 180 );

        Ball.assignTargets();
    }

    public final void paint( Graphics g ) {
        if ( view == null ) {
            new StringBuffer().append( "View is null for: " ).append( toString() ).toString();
            return;
        }

        drawTrail( g );

        // Behind body part
        view.setFrame( spriteFrame( 1 ) );
        view.draw( ( posX >> 8 ) - ( view.getWidth()  >> 1 ),
                   ( posY >> 8 ) - ( view.getHeight() >> 1 ), g );

        // Wheels
        frontWheel.draw( g );
        rearWheel.draw( g );

        // Front body part
        view.setFrame( spriteFrame( 0 ) );
        view.draw( ( posX >> 8 ) - ( view.getWidth()  >> 1 ),
                   ( posY >> 8 ) - ( view.getHeight() >> 1 ), g );
    }

    // Sprite frame from angle + part offset
    private int spriteFrame( int part ) {
        // Frames 0-1 are level (80 to 100 degrees), 2-3 are below 80 and 4-5 above 100. part adds
        // 0 for the front layer and 1 for the back.
        if ( angle >= 80 && angle <= 100 )  return 0 + part;
        if ( angle < 80 )                   return 2 + part;
        return 4 + part;
    }

    // Heading angle from path position and current chunk
    private int calcAngle() {
        // h grows about 1 per 52 units of offset. For example, offset 1046 gives 1046 * 92160 /
        // 4815960 = 20, so kind 171 would head at 70 degrees.
        int h = ( offset * 360 << 8 ) / ( 1608 * 2995 );
        switch ( segment.kind ) {
            case 169: return 70  + 0;
            case 170: return 110 + 0;
            case 171: return 90  - h;
            case 172: return 70  + h;
            case 173: return 90  + h;
            case 174: return 110 - h;
        }
        return 90;
    }

    // Process button input
    public final void handleInput() {
        // Swap wheels
        if ( ( MainCanvas.keyDownMask & 8 ) > 0 && !MainCanvas.keysRepeated )
            swapWheels();

        // Fire front wheel
        if ( ( ( MainCanvas.keyDownMask & 2 ) > 0 || ( MainCanvas.keyDownMask & 1 ) > 0 )
                && !MainCanvas.keysRepeated )
            fireFrontWheel();

        // Steer: one direction brakes, the other accelerates
        if   ( ( MainCanvas.keyDownMask & 16 ) > 0 && ( MainCanvas.keyDownMask & 4 ) == 0 )
            brake();
        else if ( ( MainCanvas.keyDownMask & 4 ) > 0 && ( MainCanvas.keyDownMask & 16 ) == 0 )
            pedalForward();
        else {
            // Both steering keys pressed, or neither, means coast.
            coast();
        }
    }

    // Accelerate forward on the track
    private void pedalForward() {
        // Reverse speed is quartered rather than zeroed, so a change of direction takes several
        // frames.
        if   ( speed < 0 )		speed /= 4;		// damp reverse speed
        else if ( speed < 192 )	speed  = 192;	// build forward speed
        acceleration = 192;
    }

    // Decelerate / accelerate in reverse on the track
    private void brake() {
        if   ( speed > 0 )		speed /= 4;		// damp forward speed
        else if ( speed > -192 )speed  = -192;	// build backward speed
        acceleration = -192;
    }

    // Bleed off velocity (friction)
    private void coast() {
        acceleration = 0;
        // Integer division truncates toward zero, so 1152 becomes 288, 72, 18, 4, 1, then 0 over
        // successive calls.
        speed /= 4;
    }

    // Swap front and rear wheel kinds and scales
    private void swapWheels() {
        // Swapping is ignored while shots are in flight. Kind and scale move together so each
        // wheel keeps its size.
        if ( ChainGame.shotsInFlight > 0 )  return;
        int k    = frontWheel.kind;
        frontWheel.kind = rearWheel.kind;
        rearWheel.kind  = k;
        int s = frontWheel.scale;
        frontWheel.scale = rearWheel.scale;
        rearWheel.scale = s;
        frontWheel.view.setFrame( frontWheel.kind );
        rearWheel.view.setFrame(  rearWheel.kind  );
    }

    // Fire front wheel as a projectile
    private static void fireFrontWheel() {
        if ( ChainGame.shotsInFlight > 0 )                return;
        if ( ChainGame.player.frontWheel.kind == -1 )     return;  // no wheel to fire

        if ( ChainGame.player.frontWheel.kind == 17 )    GameUtils.playTrack( 14 );

        // For example, level 2 gives 1920 + 1344 = 3264. An active spread timer or kind 17
        // overrides this value.
        int speed = 1920 + 672 * ChainGame.player.shotLevel;

        if ( ChainGame.fastShotTimer > 0 )         speed = 4608;
        if ( ChainGame.player.frontWheel.kind == 17 )     speed = ChainGame.mode == 0 ? 12800 : 5376;

        // Flag 512 fires four balls: one straight, two at plus and minus 15 degrees, and one 30
        // degrees off, its sign set by which half of the screen the player is on. The flag is
        // spent by the shot.
        if ( ChainGame.player.frontWheel.hasFlag( 512 ) ) {
            Ball.spawnFull( ChainGame.player.frontWheel.kind, ChainGame.ballCount, 1024,
                           ChainGame.player.posX, ChainGame.player.posY, 2, speed, 0, ChainGame.player.angle, true );
            Ball.spawnFull( ChainGame.player.frontWheel.kind, ChainGame.ballCount, 1024,
                           ChainGame.player.posX, ChainGame.player.posY, 2, speed, 0, ChainGame.player.angle + 15, true );
            Ball.spawnFull( ChainGame.player.frontWheel.kind, ChainGame.ballCount, 1024,
                           ChainGame.player.posX, ChainGame.player.posY, 2, speed, 0, ChainGame.player.angle - 15, true );
            Ball.spawnFull( ChainGame.player.frontWheel.kind, ChainGame.ballCount, 1024,
                           ChainGame.player.posX, ChainGame.player.posY, 2, speed, 0,
                           ChainGame.player.angle + ( ChainGame.player.posX < MainCanvas.halfWidth8 ? -30 : 30 ), true );
            ChainGame.player.frontWheel.clearFlag( 512 );
        } else {
            Ball.spawnFull( ChainGame.player.frontWheel.kind, ChainGame.ballCount, 1024,
                           ChainGame.player.posX, ChainGame.player.posY, 2, speed, 0, ChainGame.player.angle, true );
        }
        // Kind -1 marks an empty front slot, and further fire presses return early on it. A later
        // reloadWheels moves the rear kind into it.
        ChainGame.player.frontWheel.kind = -1;
        ChainGame.shotsFired++;
    }

    // Move rear wheel to the front and pick a new rear wheel
    public static final void reloadWheels() {
        // Special kinds 15 to 17 stay in front until fired, so a switch is refused while one is
        // loaded.
        if ( ChainGame.player.frontWheel.kind >= 15 && ChainGame.player.frontWheel.kind < 18 )  return;
        if ( ChainGame.shotsInFlight > 0 )     return;
        if ( ChainGame.state != 3 )              return;

        // The rear kind must move forward before pickWheelKind runs, since pickWheelKind compares
        // against rearWheel.kind.
        ChainGame.player.frontWheel.kind = ChainGame.player.rearWheel.kind;
        ChainGame.player.frontWheel.scale = ChainGame.player.rearWheel.scale;
        // rearWheel.kind still holds the kind just copied to the front, so pickWheelKind steers the
        // new rear away from repeating it.
        ChainGame.player.rearWheel.kind = ChainGame.mode == 1 ? 17 : pickWheelKind();
        ChainGame.player.rearWheel.scale = 256;
        ChainGame.player.frontWheel.view.setFrame( ChainGame.player.frontWheel.kind );
        ChainGame.player.rearWheel.view.setFrame(  ChainGame.player.rearWheel.kind  );
    }

    // Apply the effect of an event by type
    public final void handleEvent( int type ) {
        // Effects appear 20 pixels above the bike, since 5120 >> 8 is 20.
        int x = posX, y = posY - 5120;

        switch ( type ) {
            case 21:
                ChainGame.rowWarnStart = 0;
                EffectSystem.spawnWithParam( 49, 0, x, y, 147 );
                break;

            case 22:  // Force wheel 15
                frontWheel.kind = 15;
                frontWheel.view.setFrame( frontWheel.kind );
                // Cases 22 and 30 set flag 512, so the next shot spreads into four balls; cases 27
                // and 29 do not.
                frontWheel.setFlag( 512 );
                EffectSystem.spawnWithParam( 49, 0, x, y, 139 );
                break;

            case 23:
                ChainGame.fastShotTimer += 50;
                EffectSystem.spawnWithParam( 49, 0, x, y, 143 );
                break;

            case 24:
                ChainGame.setTimer( 0 );
                EffectSystem.spawnWithParam( 49, 0, x, y, 146 );
                break;

            case 25:
                ChainGame.trailTimer += 50;
                EffectSystem.spawnWithParam( 49, 0, x, y, 142 );
                Ball.assignTargets();
                break;

            case 26:
                ChainGame.setTimer( -102 );
                EffectSystem.spawnWithParam( 49, 0, x, y, 144 );
                break;

            case 27:  // Force wheel 16
                frontWheel.kind = 16;
                frontWheel.view.setFrame( frontWheel.kind );
                EffectSystem.spawnWithParam( 49, 0, x, y, 140 );
                break;

            case 28:
                ChainGame.setTimer( 19 );
                EffectSystem.spawnWithParam( 49, 0, x, y, 145 );
                break;

            case 29:  // Force wheel 15
                frontWheel.kind = 15;
                frontWheel.view.setFrame( frontWheel.kind );
                EffectSystem.spawnWithParam( 49, 0, x, y, 138 );
                break;

            case 30:  // Force wheel 16
                frontWheel.kind = 16;
                frontWheel.view.setFrame( frontWheel.kind );
                frontWheel.setFlag( 512 );
                EffectSystem.spawnWithParam( 49, 0, x, y, 141 );
                break;

            case 31:  // Force wheel 17
                frontWheel.kind = 17;
                frontWheel.view.setFrame( frontWheel.kind );
                EffectSystem.spawnWithParam( 49, 0, x, y, 137 );
                break;

            case 32:
                ChainGame.columnWarnStart = 0;
                EffectSystem.spawnWithParam( 49, 0, x, y, 148 );
                break;

            case 33:  // +1,000 point bonus
                GameUtils.playTrack( 12 );
                bonus++;
                ChainGame.totalScore += 1000;
                EffectSystem.spawnWithParam( 59, 0, x, y, 1 );
                EffectSystem.spawnWithParam( 50, 0, x, y, 1000 );
                break;

            case 34:  // +5,000 point bonus
                GameUtils.playTrack( 12 );
                bonus += 5;
                ChainGame.totalScore += 5000;
                EffectSystem.spawnWithParam( 59, 0, x, y, 5 );
                EffectSystem.spawnWithParam( 50, 0, x, y, 5000 );
                break;
        }

        // These counters run for every type, including ones no case matches.
        ChainGame.itemsCaught++;
        ChainGame.totalItemsCaught++;
    }

    // Draw trail line from player to trail ball
    private void drawTrail( Graphics g ) {
        // The trail shows only while trailLevel is set or trailTimer is positive, and never in mode
        // 1.
        if ( trailLevel == 0 && ChainGame.trailTimer <= 0 ) return;
        if ( ChainGame.mode == 1 ) return;

        MainCanvas.setClipArea( g );

        for ( int i = 0; i < 1; i++ ) {
            int x1 = posX >> 8;
            int y1 = posY >> 8;
            int x2 = trail[ 0 ].posX >> 8;
            int y2 = trail[ 0 ].posY >> 8;

            for ( int s = 0; s < 1; s++ ) {
                // The colour cycles through the four entries of colors, one step per state tick.
                g.setColor( colors[ MainCanvas.stateTicks % colors.length ] );
                g.drawLine( x1, y1, x2, y2 );
            }
        }
    }
}
