/*
 * Runs the chain, shots, blasts, free-flying balls and falling items as one pool of Ball objects
 * in ChainGame.balls. Slots below ChainGame.ballCount are live, and removed balls are parked just
 * past them for reuse. The spawn methods fill a slot, and update walks the live balls each frame,
 * dispatching on their flag bits. remove closes the gap while keeping update's loop in step. Track
 * balls keep a segment and trackPos, which moveAlongTrack turns into a screen position; slot order
 * follows track order toward the end, and positions carry 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball extends BaseView
{
    /**
     * Set from nearby segment tones by updateTones and insertBall; updateTones treats 3 as 0 when
     * comparing, and a segment tone of 2 becomes 3 on the ball.
     */
    public byte tone = 0;
    /**
     * Signed speed along the track for balls with flag 1, added to trackPos each frame; for free
     * balls it is the step length that offsetX and offsetY split by heading.
     */
    public int velocity = 0;
    /**
     * Speed that velocity eases toward by 76 per frame in update; both are clamped there to plus
     * or minus 1536.
     */
    public int targetVelocity = 0;
    /**
     * Offset inside segment; update can push it below 0 or past the segment length, and
     * moveAlongTrack then walks to the neighbouring segment.
     */
    public int trackPos = 0;
    /**
     * Direction in degrees for offsetX and offsetY; spawnWithFlags passes -1.
     */
    public short heading = 0;
    /**
     * Track segment the ball rides; null for balls off the track, which gives them sortKey
     * Integer.MAX_VALUE.
     */
    public Chunk segment = null;
    /**
     * Contact point written as a side effect by findNearestTarget and findNearestLink; the second
     * search overwrites the first, so callers copy it right after each call.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Slot of the head (flag 2) of this ball's chain, set by updateChains; spawnFull starts it at
     * the ball's own index for a head and at -1 otherwise.
     */
    public byte chainHead = 0;
    /**
     * Absolute track position, segment.start plus trackPos, from updateSortKeys; compared against
     * ChainGame.target.start and between neighbours.
     */
    public int sortKey = 0;

    /**
     * Spawns a counted ball at rest with heading 0.
     */
    public static final void spawn(int kind, int index, int flags, int posX, int posY, int tone)
    {
        spawnFull(kind, index, flags, posX, posY, tone, 0, 0, 0, true);
    }

    /**
     * Spawns a counted ball at trackPos 0 with the given speed and heading -1; update uses it to
     * drop items upward with flag 0x1000 and to place blasts with speed 0.
     */
    public static final void spawnWithSpeed(int kind, int index, int flags, int posX, int posY, int tone, int velocity)
    {
        spawnWithFlags(kind, index, flags, posX, posY, tone, velocity, 0, true);
    }

    public static final void spawnWithFlags(int kind,
                                            int index,
                                            int flags,
                                            int posX,
                                            int posY,
                                            int tone,
                                            int velocity,
                                            int trackPos,
                                            boolean incCount)
    {
        spawnFull(kind, index, flags, posX, posY, tone, velocity, trackPos, -1, incCount);
    }

    /**
     * Puts a ball in a pool slot with its kind, flags, position, tone and motion, and picks its
     * view; the counters raised from flags here are the ones remove lowers.
     */
    public static final void spawnFull(int kind,
                                       int index,
                                       int flags,
                                       int posX,
                                       int posY,
                                       int tone,
                                       int velocity,
                                       int trackPos,
                                       int heading,
                                       boolean incCount)
    {
        // A counting spawn takes the next free pool slot, ballCount, and the index argument only
        // goes to setup. With incCount false, the slot at index is overwritten in place and
        // ballCount is left alone, so the caller must already have made room there, as insertBall
        // does with insertBalls.
        Ball b = ChainGame.balls[incCount ? ChainGame.ballCount : index];
        // setup runs before the checks below, which read b.kind and the ball's flags.
        b.setup(kind, index, flags, posX, posY);

        // sparkCounts and shotsInFlight raised here are lowered again in remove().
        if (b.hasFlag(1) && b.kind <= 6)
            ChainGame.sparkCounts[b.kind]++;

        if (b.hasFlag(4096))
            ChainGame.itemsDropped++;

        if (b.hasFlag(1024))
            ChainGame.shotsInFlight++;

        b.tone = (byte)tone;

        b.velocity = velocity;
        b.targetVelocity = velocity;
        b.trackPos = trackPos;
        b.heading = (short)heading;
        // A head marks itself as its own chain head until updateChains recomputes chainHead.
        b.chainHead = (byte)(b.hasFlag(2) ? index : -1);

        // On-track colour kinds 0 to 5 use view 2 + kind, so kind 3 gets view 5; draw skips them
        // and update does not animate them. Kinds from 35 share view 12 at frame kind - 35, so
        // kind 37 shows frame 2, and the rest use view 17 at frame kind.
        if (kind >= 0 && kind < 6 && (flags & 1) != 0)
            b.view = ViewFactory.load(2 + kind);
        else
        {
            b.view = (kind >= 35 ? ViewFactory.load(12) : ViewFactory.load(17));
            b.view.setFrame(kind >= 35 ? (b.kind - 35) : b.kind);
        }

        // Raised last so the slot read above is the first free one.
        if (incCount)
            ChainGame.ballCount++;
    }

    /**
     * Spawns a free-flying ball (flag 0x4000) at a random position, moving at ChainGame.ballSpeed
     * on a heading of 22 plus a multiple of 45, so a draw of 3 gives 157.
     */
    public static final void launch(int kind)
    {
        int heading = 22 + 45 * GameUtils.randomBelow(8);
        int posX = GameUtils.randomBelow(MainCanvas.width8);
        int posY = GameUtils.randomBelow(MainCanvas.height8);

        // In state 3 each coordinate snaps to -2048 or 2048 by the half of the screen it fell in,
        // so an x below half the width becomes -2048.
        if (ChainGame.state == 3)
        {
            posX = posX < MainCanvas.halfWidth8 ? -2048 : (2048);
            posY = posY < MainCanvas.halfHeight8 ? -2048 : (2048);
        }

        spawnFull(kind, ChainGame.ballCount, 0x4000, posX, posY, 2, ChainGame.ballSpeed, 0, heading, true);

        // Kind 35 balls are left out of enemiesLaunched.
        if (kind != 35)
            ChainGame.enemiesLaunched++;
    }

    /**
     * Walks the slots from the top down, so each on-track ball gets the slot of the nearest head
     * at or above it; on-track balls above the topmost head get 0. Balls without flag 1 keep their
     * old chainHead.
     */
    public static final void updateChains()
    {
        int head = 0;
        for (int i = ChainGame.ballCount - 1; i >= 0; i--)
        {
            Ball b = ChainGame.balls[i];
            if ((b.flags & 0x01) != 0)
            {
                if ((b.flags & 0x02) != 0)
                    head = i;

                b.chainHead = (byte)head;
            }
        }
    }

    /**
     * Gives live balls their absolute track position; a null segment, or one of kind -1, yields
     * Integer.MAX_VALUE. Example: start 5000 and trackPos 300 give 5300.
     */
    private static void updateSortKeys()
    {
        for (int i = 0; i < ChainGame.ballCount; i++)
        {
            Ball b = ChainGame.balls[i];
            b.sortKey = (b.segment != null && b.segment.kind != -1
                             ? (b.segment.start + b.trackPos)
                             : Integer.MAX_VALUE);
        }
    }

    /**
     * Takes this ball out of the live pool. It undoes the spawn counters, shifts later slots down
     * and parks this object at the first free slot, where spawnFull can reuse it.
     */
    public final void remove()
    {
        int i = this.index;
        boolean updateRefill = false;

        // update() keeps updateSlot equal to the slot it is processing. Removing a ball at or
        // before that slot slides the next ball into a slot already visited, so removedBehind tells
        // update() to step its loop back once per such removal, and updateSlot follows the shift.
        if (this.index <= ChainGame.updateSlot)
        {
            ChainGame.removedBehind++;
            ChainGame.updateSlot--;
        }

        if (this.hasFlag(0x400))
        {
            // shotsInFlight counts live balls with 0x400; when the last one goes, the wheels are
            // reloaded and the chunks are rebuilt.
            ChainGame.shotsInFlight--;
            if (ChainGame.shotsInFlight <= 0)
            {
                Bike.reloadWheels();
                Chunk.rebuild();
            }
        }

        // spawnFull counted on-track balls of kind up to 6 in sparkCounts; lowering the count may
        // leave a wheel kind with no balls, which renewWheelKinds handles after the shift.
        if (this.hasFlag(1) && this.kind <= 6)
        {
            ChainGame.sparkCounts[this.kind]--;
            updateRefill = true;
        }

        // In the tutorial, losing a kind-34 ball within the first two moves of mode 0, outside
        // state 4, shows message 187.
        if (this.kind == 34 && ChainGame.state != 4 && ChainGame.isTutorial && ChainGame.roundMoves <= 2 && ChainGame.mode == 0)
            ChainGame.showMessage(187);

        super.remove();

        this.velocity = 0;
        this.targetVelocity = 0;
        this.trackPos = 0;
        this.segment = null;

        // Close the gap and park this ball in the first free slot
        for (int j = i; j < ChainGame.ballCount - 1; j++)
        {
            ChainGame.balls[j] = ChainGame.balls[j + 1];
            ChainGame.balls[j].index = j;
        }
        // Example: removing slot 2 of 5 live balls moves slots 3 and 4 down to 2 and 3, leaves
        // ballCount at 4 and parks this ball in slot 4.
        ChainGame.ballCount--;
        ChainGame.balls[ChainGame.ballCount] = this;

        // Runs only when a counted colour ball left, and only after the pool is consistent again.
        if (updateRefill)
            Ball.renewWheelKinds();
    }

    /**
     * In state 3, replaces a player wheel kind (0 to 5) that has no sparks left. Effect 46 marks
     * the old kind at the wheel, then Bike.pickWheelKind chooses the new kind and the wheel's
     * frame follows it.
     */
    private static void renewWheelKinds()
    {
        if (ChainGame.state != 3)
            return;

        if (ChainGame.player.frontWheel.kind >= 0 &&
            ChainGame.player.frontWheel.kind < 6 &&
            ChainGame.sparkCounts[ChainGame.player.frontWheel.kind] <= 0)
        {
            EffectSystem.spawnWithParam(46,
                                        1,
                                        ChainGame.player.frontWheel.posX,
                                        ChainGame.player.frontWheel.posY,
                                        ChainGame.player.frontWheel.kind);

            ChainGame.player.frontWheel.kind = Bike.pickWheelKind();
            ChainGame.player.frontWheel.view.setFrame(ChainGame.player.frontWheel.kind);
        }

        if (ChainGame.player.rearWheel.kind >= 0 &&
            ChainGame.player.rearWheel.kind < 6 &&
            ChainGame.sparkCounts[ChainGame.player.rearWheel.kind] <= 0)
        {
            EffectSystem.spawnWithParam(46,
                                        1,
                                        ChainGame.player.rearWheel.posX,
                                        ChainGame.player.rearWheel.posY,
                                        ChainGame.player.rearWheel.kind);

            ChainGame.player.rearWheel.kind = Bike.pickWheelKind();
            ChainGame.player.rearWheel.view.setFrame(ChainGame.player.rearWheel.kind);
        }
    }

    /**
     * Hands the processor to other threads through Thread.yield; it touches no game state.
     */
    public static final void yieldThread()
    {
        Thread.yield();
    }

    /**
     * Advances the pool one frame. After animating a ball, update handles its flag bits lowest
     * first: 1 for track speed, 2 for head contact and matching, 8 for the end of a push, 0x400
     * for shots, 0x1000 for falling items, 0x2000 for blasts and 0x4000 for free flight.
     * Positions, sort keys and tones are then rebuilt from trackPos.
     */
    public static final void update()
    {
        // removedBehind counts removals at or before the current slot; remove raises it and the
        // loop below consumes it.
        ChainGame.removedBehind = 0;
        // Chain heads and sort keys must be fresh before the loop, because speed control and head
        // contact read them.
        Ball.updateChains();
        Ball.updateSortKeys();

        for (int i = 0; i < ChainGame.ballCount; i++)
        {
            // remove compares its slot against updateSlot.
            ChainGame.updateSlot = i;
            Ball b = ChainGame.balls[i];

            if (b.view == null)
                new StringBuffer().append("View is null for: ").append(b.toString()).toString();
            else if (b.kind < 0 || b.kind >= 6 || (b.flags & 0x01) == 0)
                b.view.animate();

            byte head = b.chainHead;
            // The slot after b is read even for the last live ball, so the array needs at least
            // one slot past ballCount; prev is null only at slot 0.
            byte nextHead = ChainGame.balls[b.index + 1].chainHead;
            Ball next = ChainGame.balls[b.index + 1];
            Ball prev = b.index > 0 ? ChainGame.balls[b.index - 1] : null;

            // Masks without a case do nothing; case 1 runs before case 2, so a head has moved
            // before its contact check.
            for (int mask = 1; mask <= 0x4000; mask <<= 1)
            {
                if ((b.flags & mask) != 0)
                {
                    switch (mask)
                    {
                        case 1:
                        {
                            // An aimDirection of -1 lets the head's distance to the end decide the
                            // speed; any other value becomes the target speed directly.
                            if (ChainGame.aimDirection == -1)
                            {
                                int targetSpeed = ChainGame.ballSpeed;
                                int headKey = (b.flags & 2) != 0 ? b.sortKey : ChainGame.balls[head].sortKey;

                                // Slow down as the chain head nears the end of the track
                                if (headKey + 3840 > ChainGame.target.start)
                                    targetSpeed = 12 + (ChainGame.target.start - headKey) * (ChainGame.ballSpeed / 2 - 12) / 3840;

                                b.targetVelocity = targetSpeed;
                            }
                            else
                                b.targetVelocity = ChainGame.aimDirection;

                            // A kind-12 ball that is being pulled back (0x40) and is not in slot 0
                            // stops. It loses 0x40 and 8 and gains 0x10, and the ball behind it
                            // stops being a chain start and becomes a head.
                            if (b.kind == 12 && b.index > 0 && (b.flags & 0x40) != 0)
                            {
                                b.clearFlag(0x40);
                                b.clearFlag(8);
                                b.setFlag(16);
                                prev.clearFlag(4);
                                prev.setFlag(2);
                            }

                            // Flag 0x10 holds the ball still, though flags 8, 0x20 and 0x40 below
                            // can still shift the target.
                            if ((b.flags & 0x10) != 0)
                                b.targetVelocity = 0;

                            // Flag 8 adds to velocity before easing, so a pushed ball keeps
                            // speeding up, by 307 - 76 = 231 per frame once past its target, until
                            // the 1536 clamp.
                            if ((b.flags & 0x08) != 0)
                            {
                                b.velocity += 307;
                                b.targetVelocity += 307;
                            }

                            // Flags 0x20 and 0x40 nudge the speed by 153 in opposite directions.
                            if ((b.flags & 0x20) != 0)
                            {
                                b.velocity += 153;
                                b.targetVelocity += 153;
                            }

                            if ((b.flags & 0x40) != 0)
                            {
                                b.velocity -= 153;
                                b.targetVelocity -= 153;
                            }

                            // The clamp comes before the push-back and kind-14 overrides below,
                            // which set the target directly.
                            if (b.velocity < -1536)
                                b.velocity = -1536;
                            if (b.velocity > 1536)
                                b.velocity = 1536;
                            if (b.targetVelocity < -1536)
                                b.targetVelocity = -1536;
                            if (b.targetVelocity > 1536)
                                b.targetVelocity = 1536;

                            // While player.pushBackLevel is positive, a front kind-12 ball (slot 0,
                            // or right after a head) is driven back at pushBackLevel * 9. Example:
                            // level 20 gives -180.
                            if (ChainGame.player.pushBackLevel > 0 && b.kind == 12 && (b.index == 0 || prev.hasFlag(2)) &&
                                ChainGame.state != 4)
                                b.targetVelocity = ChainGame.player.pushBackLevel * -9;

                            // Kind 14 runs backward at -384. On frames where frameCount % 3 is 1,
                            // and its segment is neither of kinds 183 to 186 nor tone 3, it drops
                            // a kind-34 item from its position.
                            if (b.kind == 14)
                            {
                                b.targetVelocity = -384;
                                if (ChainGame.frameCount % 3 == 1 &&
                                    b.segment.kind != 183 &&
                                    b.segment.kind != 184 &&
                                    b.segment.kind != 185 &&
                                    b.segment.kind != 186 &&
                                    b.segment.tone != 3)
                                    Ball.spawnWithSpeed(34, ChainGame.ballCount, 0x1000, b.posX, b.posY, 2, -2560);
                            }

                            // Example: velocity 300 and target 100 give 224, then 148, then 100 by
                            // the snap.
                            if (b.velocity > b.targetVelocity)
                            {
                                b.velocity -= 76;
                                if (b.velocity <= b.targetVelocity)
                                    b.velocity = b.targetVelocity;
                            }
                            else if (b.velocity < b.targetVelocity)
                            {
                                b.velocity += 76;
                                if (b.velocity >= b.targetVelocity)
                                    b.velocity = b.targetVelocity;
                            }

                            // trackPos may now lie outside the segment; moveAlongTrack resolves it
                            // after the loop.
                            b.trackPos += b.velocity;
                            break;
                        }

                        case 2:
                        {
                            if (b.kind == 12 && b.index > 0)
                            {
                                // This is the zone where the ball in the slot before this kind-12
                                // ball is within 3840 units of target.start. On entry chainNearEnd
                                // latches, flagCounts[0..6] count the kinds of up to five slots
                                // before this ball, and flagCounts[6] is set to 5.
                                if (prev.sortKey + 3840 > ChainGame.target.start)
                                {
                                    if (!ChainGame.chainNearEnd)
                                    {
                                        ChainGame.chainNearEnd = true;
                                        if (ChainGame.isTutorial && !ChainGame.dangerHintShown)
                                            ChainGame.showMessage(189);
                                        ChainGame.dangerHintShown = true;

                                        for (int l = b.index - 1; l > b.index - 6 && l >= 0; l--)
                                            if (ChainGame.balls[l].kind <= 6)
                                                ChainGame.flagCounts[ChainGame.balls[l].kind]++;

                                        ChainGame.flagCounts[6] = 5;
                                        if (ChainGame.isTutorial && !ChainGame.dangerHintShown)
                                            ChainGame.showMessage(189);
                                        ChainGame.dangerHintShown = true;
                                    }
                                    if (ChainGame.flagCounts[6] < 3)
                                    {
                                        for (int l = 0; l < 6; l++)
                                            ChainGame.flagCounts[l] = 0;
                                        for (int l = b.index - 1; l > b.index - 6 && l >= 0; l--)
                                            if (ChainGame.balls[l].kind <= 6)
                                                ChainGame.flagCounts[ChainGame.balls[l].kind]++;
                                        ChainGame.flagCounts[6] = 5;
                                    }
                                }
                                else if (ChainGame.chainNearEnd)
                                {
                                    ChainGame.chainNearEnd = false;
                                    for (int l = 0; l < 6; l++)
                                        ChainGame.flagCounts[l] = 0;
                                }
                            }

                            // b is a head and next is the rear ball of the chain ahead. If next
                            // matches b's kind, or is kind 16, or b is kind 13, that chain loses
                            // 0x10 and gains 0x40 and is pulled back toward b. If instead b itself
                            // is pulled back, that chain stops.
                            if ((next.flags & 0x01) != 0 && (next.kind == b.kind || next.kind == 16 || b.kind == 13))
                            {
                                Ball.clearFlagRange(0x10, b.index + 1, nextHead);
                                Ball.setFlagRange(0x40, b.index + 1, nextHead);
                            }
                            else if ((b.flags & 0x40) != 0 && next.kind != 13)
                            {
                                Ball.clearFlagRange(0x40, b.index + 1, nextHead);
                                Ball.setFlagRange(0x10, b.index + 1, nextHead);
                            }

                            // 682 is the spacing lineUpBalls uses, so a gap below it means this
                            // head touches the next chain. distanceAhead gives Integer.MAX_VALUE
                            // when next is off the track, so no contact is seen.
                            if (b.distanceAhead(b.index + 1) < 682)
                            {
                                // The chain ahead first loses its own stop, then takes on this
                                // chain's stop (0x10) and push (8).
                                if ((next.flags & 0x10) != 0)
                                    Ball.clearFlagRange(0x10, b.index + 1, nextHead);
                                if ((b.flags & 0x10) != 0)
                                    Ball.setFlagRange(0x10, b.index + 1, nextHead);
                                if ((b.flags & 0x08) != 0)
                                    Ball.setFlagRange(0x08, b.index + 1, nextHead);

                                // A kind-13 ball at the rear of the chain ahead is consumed: that
                                // chain stops, the ball is removed, and the ball now after b
                                // becomes a chain start if it is on the track.
                                if (next.kind == 13)
                                {
                                    Ball.setFlagRange(0x10, next.index, nextHead);
                                    next.remove();
                                    next = ChainGame.balls[b.index + 1];
                                    if (next.hasFlag(1))
                                        next.setFlag(4);
                                    break;
                                }

                                // A kind-14 ball ahead destroys both. Removing next first keeps
                                // b's slot valid; next lies after updateSlot and leaves
                                // removedBehind alone, while b's own removal raises it, so the
                                // loop revisits slot i.
                                if (next.kind == 14)
                                {
                                    EffectSystem.spawnWithParam(46, 1, b.posX, b.posY, b.kind);
                                    next.remove();
                                    next = ChainGame.balls[b.index + 1];
                                    b.remove();
                                    break;
                                }

                                // Otherwise the chains join: b stops being a head and a start, and
                                // updateChains files b under the head of the chain ahead.
                                b.clearFlag(2);
                                b.clearFlag(4);
                                Ball.updateChains();
                                head = b.chainHead;

                                // b becomes a start again if it is kind 13, sits in slot 0, or the
                                // ball behind it is a head, which means b's chain began at b.
                                if (b.kind == 13 || b.index == 0 || prev.hasFlag(2))
                                    b.setFlag(4);

                                // The rear ball ahead stops being a start, as it now lies inside
                                // the joined chain.
                                if (!next.hasFlag(2) && next.hasFlag(1))
                                {
                                    next.clearFlag(2);
                                    next.clearFlag(4);
                                    Ball.updateChains();
                                }

                                // findChainStart is read after the flag changes, so the ranges
                                // span the joined chain up to its head.
                                Ball.clearFlagRange(0x20, b.findChainStart(), head);
                                Ball.clearFlagRange(0x40, b.findChainStart(), head);

                                // Unless b is pushed, the joined chain moves at three quarters of
                                // the summed speeds: next at 100 and b at 300 give 300.
                                // copyVelocity also spreads next's unchanged targetVelocity.
                                if ((b.flags & 0x08) == 0)
                                {
                                    next.velocity = (next.velocity + b.velocity) * 3 / 4;
                                    next.copyVelocity(b.findChainStart(), head);
                                }

                                // Re-spaces the joined chain from its start, 682 apart.
                                Ball.lineUpBalls(b.findChainStart(), head);

                                int runStart = Ball.findRunStart(b.index);
                                int runEnd = Ball.findRunEnd(b.index);

                                // findRunStart returns b.index + 1 on a kind-13 ball and
                                // findRunEnd returns b.index - 1 on a kind-12 ball, so a run only
                                // counts when it spans b. A run of three or more, such as slots 4
                                // to 6, is removed.
                                if (runStart <= b.index && runEnd > b.index)
                                {
                                    int runLength = runEnd + 1 - runStart;
                                    if (runLength >= 3)
                                        ChainGame.removeBalls(runStart, runEnd);
                                }
                            }
                            break;
                        }

                        case 8:
                        {
                            // At slot 0 there is nothing behind, so the push ends and the chain
                            // stops.
                            if (prev == null)
                            {
                                Ball.clearFlagRange(8, b.index, head);
                                Ball.setFlagRange(0x10, b.index, head);
                            }
                            else if ((prev.flags & 0x08) == 0 && -b.distanceAhead(b.index - 1) >= 512)
                            {
                                Ball.clearFlagRange(8, b.index, head);
                                byte prevHead = prev.chainHead;
                                prev.copyVelocity(b.findChainStart(), prevHead);
                                Ball.lineUpBalls(b.findChainStart(), prevHead);
                            }
                            break;
                        }

                        case 0x4000:
                        {
                            // With no shot in flight, free balls lose 0x80.
                            if (ChainGame.shotsInFlight == 0)
                                b.clearFlag(0x80);

                            b.move();
                            break;
                        }

                        case 0x1000:
                        {
                            int oldX = b.posX;
                            int oldY = b.posY;

                            // Item speed is vertical only and grows by 384 per frame. The kind-14
                            // drop at -2560 keeps rising for 7 frames, reaching 128 on the
                            // seventh, before the checks below apply.
                            b.posY += b.velocity;
                            b.velocity += 384;

                            if (b.kind == 33 || b.kind == 34)
                                EffectSystem.spawnAt(47, 2, b.posX, b.posY);

                            // While an item is still rising it cannot be pulled in, leave the
                            // screen or be caught.
                            if (b.velocity < 0)
                                break;

                            if (ChainGame.player.magnetLevel > 0)
                            {
                                int dist = GameUtils.approxDistance(b.posX - ChainGame.player.posX, b.posY - ChainGame.player.posY);
                                // The pull range is two thirds of height8 at magnet level 5 and
                                // half of it otherwise.
                                if (dist <
                                    (ChainGame.player.magnetLevel == 5 ? MainCanvas.height8 * 2 / 3 : MainCanvas.height8 / 2))
                                {
                                    // This pulls the item toward the player by player.magnetLevel *
                                    // 1152 units along the unit direction to the player.
                                    // Example: level 2 moves it 2304 units, 9 pixels.
                                    b.posX -= ChainGame.player.magnetLevel * 1152 * (b.posX - ChainGame.player.posX) / dist;
                                    b.posY -= ChainGame.player.magnetLevel * 1152 * (b.posY - ChainGame.player.posY) / dist;
                                }
                            }

                            // posY is compared with the screen height in 8-bit fixed point; items
                            // that fall past the bottom are removed.
                            if (b.posY > MainCanvas.height << 8)
                            {
                                b.remove();
                                break;
                            }

                            // In state 6 items fall without being caught.
                            if (ChainGame.state == 6)
                                break;

                            int newX = b.posX;
                            int newY = b.posY;
                            int minX = ChainGame.player.posX - (Bike.bounds[2] << 8) / 2 - 1023;
                            int maxX = ChainGame.player.posX + (Bike.bounds[2] << 8) / 2 + 1023;
                            int minY = ChainGame.player.posY - (Bike.bounds[3] << 8) / 2 - 1023;
                            int maxY = ChainGame.player.posY + (Bike.bounds[3] << 8) / 2 + 1023;

                            // This rejects only when the old and new positions are both past the
                            // same side of the pickup box, so an item that crosses the box within
                            // one frame still counts as caught. The box is the player size from
                            // Bike.bounds[2] and [3] in pixels, plus 1023 units on each side.
                            if ((oldX < minX && newX < minX) ||
                                (oldX > maxX && newX > maxX) ||
                                (oldY < minY && newY < minY) ||
                                (oldY > maxY && newY > maxY))
                                break;

                            // The player reacts to the item kind, then the item is removed.
                            ChainGame.player.handleEvent(b.kind);
                            b.remove();
                            break;
                        }

                        case 0x2000:
                        {
                            // A kind-17 ball that the shot code below has turned into a blast is
                            // just removed.
                            if (b.kind == 17)
                            {
                                b.remove();
                                break;
                            }

                            // The target is found before any link is hit. Each loop searches again
                            // after every hit and ends only when a search comes back empty.
                            int target = Ball.findNearestTarget(b.index);
                            for (int link = Ball.findNearestLink(b.index); link != -1; link = Ball.findNearestLink(b.index))
                                Ball.hitBall(b.index, link);
                            for (; target != -1; target = Ball.findNearestTarget(b.index))
                                Ball.hitTarget(b.index, target);

                            Chunk.rebuild();

                            if (b.kind == 35)
                                EffectSystem.spawnAt(51, 1, b.posX, b.posY);
                            else
                                EffectSystem.spawnAt(52, 1, b.posX, b.posY);

                            ChainGame.addShake(3, 4);
                            b.remove();
                            break;
                        }

                        case 1024:
                        {
                            // Both searches write b.targetX and b.targetY, so each contact point
                            // is copied right after its own search.
                            int target = Ball.findNearestTarget(b.index);
                            int targetX = b.targetX;
                            int targetY = b.targetY;
                            int link = Ball.findNearestLink(b.index);
                            int linkX = b.targetX;
                            int linkY = b.targetY;

                            // A kind-17 shot pierces, hitting items in turn. At an item with flags
                            // 0 it stops at that contact point, becomes a blast (0x2000) and skips
                            // ball hits. Otherwise it also hits the balls along its step and moves
                            // on.
                            if (b.kind == 17)
                            {
                                while (target != -1)
                                {
                                    Ball.hitTarget(b.index, target);
                                    if (ChainGame.items[target].flags != 0)
                                        target = Ball.findNearestTarget(b.index);
                                    else
                                    {
                                        b.posX = b.targetX;
                                        b.posY = b.targetY;
                                        b.setFlag(0x2000);
                                        link = -1;
                                        break;
                                    }
                                }

                                Chunk.rebuild();

                                for (; link != -1; link = Ball.findNearestLink(b.index))
                                    Ball.hitBall(b.index, link);

                                b.move();
                            }
                            else
                            {
                                // Other shots take whichever contact lies nearer the player. A
                                // tie, including both searches missing, drops the item; with
                                // neither found, the shot keeps moving.
                                int targetDist = Integer.MAX_VALUE;
                                int linkDist = Integer.MAX_VALUE;

                                if (target != -1)
                                    targetDist = GameUtils.approxDistance(ChainGame.player.posX - targetX, ChainGame.player.posY - targetY);

                                if (link != -1)
                                    linkDist = GameUtils.approxDistance(ChainGame.player.posX - linkX, ChainGame.player.posY - linkY);

                                if (targetDist < linkDist)
                                    link = -1;
                                else
                                    target = -1;

                                if (link != -1)
                                {
                                    Ball.hitBall(b.index, link);
                                    b.remove();
                                }
                                else if (target != -1)
                                {
                                    Ball.hitTarget(b.index, target);
                                    // hitTarget marks the item used; the shot clears that mark so
                                    // later searches can find the item again.
                                    ChainGame.items[target].used = false;
                                    b.remove();
                                }
                                else
                                    b.move();
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }

            // Example: in slot 5 a ball removes itself and then slot 2, so removedBehind is 2 and
            // i becomes 3. The loop's i++ then visits slot 4, which holds the ball that was in
            // slot 6.
            if (ChainGame.removedBehind > 0)
            {
                i -= ChainGame.removedBehind;
                ChainGame.removedBehind = 0;
            }

            // i is clamped so that the slot index stays in range.
            if (i < 0)
            {
                new StringBuffer().append("cleared too many balls?? j=").append(i).toString();
                i = 0;
            }
        }

        // After the loop, trackPos is turned into segments and positions; sort keys are recomputed
        // for the new segments, and updateTones reads them.
        Ball.moveAlongTrack();
        Ball.updateSortKeys();
        Ball.updateTones();
    }

    /**
     * Casts the player's trail ball one step along the player's angle and parks it at the nearer
     * contact, an item or a chain ball, without applying a hit. When nothing is touched it sits at
     * the end of the step.
     */
    public static final void assignTargets()
    {
        // The speed grows with trailLevel: 1 gives 2048, 2 gives 3712, 4 gives 7040. trailLevel 5
        // or a running trailTimer gives 12032. trailLevel 0 with no running trailTimer stops here.
        int speed = 2048 + (ChainGame.player.trailLevel - 1) * 1664;

        if (ChainGame.player.trailLevel == 5)
            speed = 12032;

        if (ChainGame.player.trailLevel == 0 && ChainGame.trailTimer <= 0)
            speed = 0;

        if (speed == 0)
            return;

        if (ChainGame.trailTimer > 0)
            speed = 12032;

        int angle = ChainGame.player.angle;

        // Only trail slot 0 is handled, and not in mode 1.
        for (int i = 0; i < 1 && ChainGame.mode != 1; i++)
        {
            Ball b = Bike.trail[i];

            // The ball starts at the player, with the player's angle and the cast speed, so the
            // searches test one step from there.
            b.posX = i == 0 ? ChainGame.player.posX : Bike.trail[i - 1].posX;
            b.posY = i == 0 ? ChainGame.player.posY : Bike.trail[i - 1].posY;
            b.heading = (short)angle;
            b.velocity = speed;

            int target = Ball.findNearestTarget(b.index);
            int targetDist = Integer.MAX_VALUE;
            // targetX is copied before findNearestLink overwrites it.
            int targetX = b.targetX;
            int targetY = b.targetY;
            if (target != -1)
                targetDist = GameUtils.approxDistance(ChainGame.player.posX - targetX, ChainGame.player.posY - targetY);

            int link = Ball.findNearestLink(b.index);
            int linkDist = Integer.MAX_VALUE;
            int linkX = b.targetX;
            int linkY = b.targetY;
            if (link != -1)
                linkDist = GameUtils.approxDistance(ChainGame.player.posX - linkX, ChainGame.player.posY - linkY);

            // Whichever contact lies nearer the player wins; when no item is found, a link is
            // taken if one exists.
            if (targetDist < linkDist)
            {
                b.posX = targetX;
                b.posY = targetY;

                // An unused bumper (kind 187 or 188) is marked used here, so searches pass it
                // until the Chunk.rebuild below.
                if ((ChainGame.items[target].kind == 188 || ChainGame.items[target].kind == 187) && !ChainGame.items[target].used)
                {
                    ChainGame.items[target].used = true;
                    speed -= targetDist / 3;

                    int radius = (ChainGame.items[target].kind == 188 ? 512 : 384);
                    radius *= 3;
                    int centerX = (ChainGame.items[target].posX << 8) + radius;
                    int centerY = (ChainGame.items[target].posY << 8) + radius;
                    int bearing = GameUtils.atan2Degrees(centerY - targetY >> 8, -centerX + targetX >> 8);
                    angle = (bearing + (180 - angle + bearing)) % 360;
                }
                else
                    speed = 0;
            }
            else if (link != -1)
            {
                b.posX = linkX;
                b.posY = linkY;
                speed = 0;
            }
            else
            {
                // With no contact, the ball sits at the end of the step: three times offsetX and
                // offsetY back from the player.
                b.posX -= b.offsetX() * 3;
                b.posY -= b.offsetY() * 3;
                speed = 0;
            }
        }

        Chunk.rebuild();
    }

    /**
     * Applies a shot or blast in slot indexA to the ball in slot indexB.
     */
    private static void hitBall(int indexA, int indexB)
    {
        Ball ball = ChainGame.balls[indexA];
        BaseView other = ChainGame.balls[indexB];

        // comboAccum starts at 0 and becomes -1 only when the inserted ball completes a run.
        ChainGame.comboAccum = 0;

        // Kind 17 destroys just the hit ball: a free-flying one is popped, and a chain ball is
        // removed as a run of one.
        if (ball.kind == 17)
        {
            if (other.hasFlag(0x4000))
                ChainGame.popBall(indexB);
            else
                ChainGame.removeBalls(indexB, indexB);

            return;
        }

        // Kinds 15 and 35 explode instead of joining. A ball whose flags are exactly 0x2000 is a
        // blast and pops or matches the hit ball. A shot instead spawns a kind-15 blast there with
        // a 500 vibration; the blast takes slot ballCount, so the running update loop reaches it
        // later in the same pass.
        if (ball.kind == 15 || ball.kind == 35)
        {
            if (ball.flags == 0x2000)
            {
                if (other.hasFlag(0x4000))
                    ChainGame.popBallEffect(indexB, true);
                else
                    ChainGame.matchBalls(indexB, indexB, true);
            }
            else
            {
                Ball.spawnWithSpeed(15, ChainGame.ballCount, 0x2000, other.posX, other.posY, ball.tone, 0);
                GameUtils.vibrate(500);
            }
            return;
        }

        // The shot jumps to its contact point, so chooseSide measures from there.
        ball.posX = ball.targetX;
        ball.posY = ball.targetY;

        int side = ball.chooseSide(indexB);

        Ball.insertBall(ball, indexB, side);

        // Example: hitting slot 7 ahead (side 0) puts the new ball in slot 8; behind (side 1) puts
        // it in slot 7 and moves the hit ball to 8.
        int inserted = side == 0 ? indexB + 1 : indexB;

        int runStart = Ball.findRunStart(inserted);
        int runEnd = Ball.findRunEnd(inserted);

        int runLength = runEnd + 1 - runStart;
        // A run of three or more around the new ball is removed at once.
        if (runLength >= 3)
        {
            ChainGame.comboAccum = -1;
            ChainGame.removeBalls(runStart, runEnd);
        }
        else
        {
            // With no match, the combo, chain length and bonus tier reset and track 10 plays.
            ChainGame.comboCount = 0;
            ChainGame.chainLength = 0;
            ChainGame.bestBonusTier = 0;
            GameUtils.playTrack(10);

            // If the new ball is not a head, the balls after it up to their head get pushed (flag
            // 8) and share that ball's speed plus 76.
            if (inserted + 1 <= ChainGame.ballCount && !ChainGame.balls[inserted].hasFlag(2))
            {
                Ball.setFlagRange(8, inserted + 1, ChainGame.balls[inserted + 1].chainHead);
                ChainGame.balls[inserted + 1].velocity += 76;
                ChainGame.balls[inserted + 1].copyVelocity(inserted + 1, ChainGame.balls[inserted + 1].chainHead);
            }
        }
    }

    /**
     * Applies a ball's contact with item itemIndex. Bumpers (kinds 187 and 188) bounce a copy of
     * the ball. Other items react to a colour match, where the item's colour is kind - 200 and
     * ball kinds 15, 16 and 17 match any. A matched item goes from state 3 to the cleared state 4.
     */
    public static final void hitTarget(int ballIndex, int itemIndex)
    {
        Ball ball = ChainGame.balls[ballIndex];
        Chunk item = ChainGame.items[itemIndex];
        boolean allCleared = true;

        if ((item.kind == 187 || item.kind == 188) && !item.used)
        {
            // The bumper is marked used at once, so later searches skip it until Chunk.rebuild; a
            // kind-17 ball passes through without a bounce.
            item.used = true;

            if (ball.kind == 17)
                return;

            // Bounce off the bumper: reflect the heading around the bearing to its centre
            int radius = (item.kind == 188 ? 512 : 384);
            radius *= 3;
            int centerX = (item.posX << 8) + radius;
            int centerY = (item.posY << 8) + radius;
            int bearing = GameUtils.atan2Degrees(centerY - ball.targetY >> 8, -centerX + ball.targetX >> 8);

            // Reflects the heading about the bearing: bearing 90 and heading 30 give (90 + 180 -
            // 30 + 90) % 360 = 330.
            int bounceHeading = (bearing + (180 - ball.heading + bearing)) % 360;

            // The copy starts at the contact point as a shot (1024), with the bounce heading and
            // full speed, and moves one step at once; the original ball is not removed here.
            Ball.spawnFull(ball.kind,
                           ChainGame.ballCount,
                           1024,
                           ball.targetX,
                           ball.targetY,
                           ball.tone,
                           ball.velocity,
                           ball.trackPos,
                           bounceHeading,
                           true);
            ball.velocity /= 4;
            ChainGame.balls[ChainGame.ballCount - 1].move();
            ball.velocity *= 4;
        }
        else
        {
            // The hit point is the item centre, 1152 units (4.5 pixels) in from its origin.
            int hitX = (item.posX << 8) + 1152;
            int hitY = (item.posY << 8) + 1152;

            if (ball.kind != item.kind - 200 &&
                ball.kind != 17 &&
                ball.kind != 15 &&
                ball.kind != 16 ||
                item.state == 4 ||
                item.used)
            {
                // A miss resets the combo, plays track 19 and spawns effect 61 in the ball's kind.
                ChainGame.comboCount = 0;
                ChainGame.chainLength = 0;
                ChainGame.bestBonusTier = 0;
                GameUtils.playTrack(19);
                // Marked until Chunk.rebuild, so that a blast's search goes on past it.
                item.used = true;

                EffectSystem.spawnWithParam(61, 1, hitX, hitY, ball.kind);
            }
            else
            {
                // A matching ball on an item with flags 0 only gets a sound and an effect; kind 15
                // goes on past this check.
                if (item.flags == 0 && ball.kind != 15)
                {
                    GameUtils.playTrack(19);
                    EffectSystem.spawnWithParam(61, 1, hitX, hitY, ball.kind);
                    return;
                }

                // Scoring gives points = 100 * combo + 300, at least 500, so combos 1 and 2 give
                // 500 and combo 4 gives 700. Kinds 15 and 17, and balls with 0x100, do not score.
                if (ball.kind != 15 && ball.kind != 17 && !ball.hasFlag(0x100))
                {
                    ChainGame.comboCount++;

                    if (ChainGame.comboCount > ChainGame.bestCombo)
                        ChainGame.bestCombo = ChainGame.comboCount;

                    if (ChainGame.comboCount >= 3)
                        EffectSystem.spawnWithParam(58, 0, hitX, hitY, ChainGame.comboCount);

                    int points = ChainGame.comboCount * 100 + 300;
                    if (points < 500)
                        points = 500;

                    ChainGame.totalScore += points;

                    EffectSystem.spawnWithParam(50, 0, hitX, hitY, points);
                }

                // Any matching hit that gets this far extends the chain, scoring or not.
                ChainGame.chainLength++;
                if (ChainGame.chainLength > ChainGame.maxChain)
                    ChainGame.maxChain = ChainGame.chainLength;

                // A kind-15 shot that is not yet a blast spawns a blast at the item centre and
                // leaves the item state alone.
                if (ball.kind == 15 && ball.flags != 0x2000)
                {
                    Ball.spawnWithSpeed(15, ChainGame.ballCount, 0x2000, hitX, hitY, ball.tone, 0);
                    GameUtils.playTrack(11);
                    GameUtils.vibrate(500);
                }
                else if (item.state != 3)
                {
                    item.state = 3;
                    item.view.setFrame(item.kind - 200 + 6);
                    item.view.draw(item.posX, item.posY, ChainGame.backGraphics);

                    if (item.flags == 0)
                        item.view.setFrame(19);

                    item.used = true;
                    GameUtils.playTrack(11);
                    EffectSystem.spawnWithParam(46, 1, hitX, hitY, item.kind - 200);
                }
                else
                {
                    // The second hit clears the item and lowers the spark count for its kind,
                    // which may let renewWheelKinds replace a wheel kind.
                    item.state = 4;
                    item.view.setFrame(20);
                    item.view.draw(item.posX, item.posY, ChainGame.backGraphics);
                    ChainGame.sparkCounts[item.kind - 200]--;

                    Ball.renewWheelKinds();

                    Chunk link = item;

                    // Check whether every item in this ring has been cleared
                    if (item.next != null)
                        do
                            if ((link = link.next).state != 4)
                                allCleared = false;
                        while (item != link && allCleared);

                    // A cleared ring adds a 500 vibration to the sound.
                    if (allCleared)
                    {
                        GameUtils.playTrack(11);
                        GameUtils.vibrate(500);
                    }
                    else
                        GameUtils.playTrack(11);
                    EffectSystem.spawnWithParam(46, 1, hitX, hitY, item.kind - 200);
                }
            }
        }
    }

    /**
     * Draws the ball centred on its position. It skips balls without a view, kind -1, on-track
     * colour balls 0 to 5, and balls more than 2048 units (8 pixels) off screen. Example: posX
     * 25600 is pixel 100, so a 16-pixel view is drawn from x 92.
     */
    public final void draw(Graphics g)
    {
        if (this.view == null)
            return;
        if (this.kind == -1)
            return;

        if (this.posX < -2048 || this.posX > MainCanvas.width8 + 2048 - 0 || this.posY < -2048)
            return;
        if (this.posY > MainCanvas.height8 + 2048)
            return;
        if (this.kind >= 0 && this.kind < 6 && (this.flags & 1) != 0)
            return;

        this.view.draw((this.posX >> 8) - (this.view.getWidth() >> 1),
                       (this.posY >> 8) - (this.view.getHeight() >> 1),
                       g);
    }

    /**
     * Moves a free ball one step, subtracting three times offsetX and offsetY from its position;
     * kind 17 leaves an effect-48 trail.
     */
    private void move()
    {
        int dx = offsetX() * 3;
        int dy = offsetY() * 3;

        if (this.kind == 17)
            EffectSystem.spawnByKind(48, 1, this.posX, this.posY, dx, dy, 0);

        this.posX -= dx;
        this.posY -= dy;

        // The border is 8 pixels, widened for shots by their step length in pixels. Shifts bind
        // after + and unary minus, so the bounds are (-margin) << 8 and (height + margin) << 8.
        int margin = 8 + (hasFlag(1024) ? GameUtils.approxDistance(dx, dy) >> 8 : 0);

        if (this.posY < -margin << 8 ||
            this.posY > MainCanvas.height + margin << 8 ||
            this.posX < -margin << 8 ||
            this.posX > MainCanvas.width + margin << 8)
        {
            // Free-flying balls wrap around the screen, shots are removed
            if (hasFlag(0x4000))
            {
                // Example: with width 176 and margin 8, a ball at -9 pixels moves by 192 to 183,
                // inside the right border.
                this.posX += this.posX < -margin << 8 ? MainCanvas.width + 2 * margin << 8 : 0;
                this.posY += this.posY < -margin << 8 ? MainCanvas.height + 2 * margin << 8 : 0;
                this.posX -= this.posX > MainCanvas.width + margin << 8 ? MainCanvas.width + 2 * margin << 8 : 0;
                this.posY -= this.posY > MainCanvas.height + margin << 8 ? MainCanvas.height + 2 * margin << 8 : 0;
            }
            else if (hasFlag(0x400))
                remove();
        }
    }

    /**
     * Resolves trackPos against segment lengths for on-track balls, then places them on the
     * screen.
     */
    private static void moveAlongTrack()
    {
        for (int i = 0; i < ChainGame.ballCount; i++)
        {
            Ball b = ChainGame.balls[i];
            if ((b.flags & 0x01) != 0)
            {
                // A ball with no segment is parked at twice the screen size, and the return leaves
                // later balls unplaced this frame.
                if (b.segment == null)
                {
                    new StringBuffer().append(Ball.debugTag()).append(" has null chunk!!!").toString();
                    b.posX = 2 * MainCanvas.width << 8;
                    b.posY = 2 * MainCanvas.height << 8;
                    return;
                }

                // Walking back adds the lengths of the segments it backs into; at the first
                // segment (no prev, or prev of kind -1) trackPos stays negative.
                if (b.trackPos < 0)
                {
                    do
                    {
                        if (b.segment.prev == null || b.segment.prev.kind == -1)
                            break;

                        b.segment = b.segment.prev;
                        b.trackPos += b.segment.length;
                    } while (b.trackPos < 0);
                }
                else if (b.trackPos > b.segment.length)
                {
                    // Example: trackPos 1300 on a segment of length 1000 moves to the next segment
                    // at 300.
                    do
                    {
                        if (b.segment.next == null || b.segment.next.kind == -1)
                        {
                            // At the end of the track the ball leaves. If it was a head, the ball
                            // before it takes over, and in state 3 the game is over (event 1).
                            // The return leaves later balls unplaced until the next frame.
                            if ((b.flags & 0x02) != 0 && b.index - 1 >= 0)
                                ChainGame.balls[b.index - 1].setFlag(0x02);

                            b.remove();
                            Ball.updateChains();
                            if (ChainGame.state == 3)
                                ChainGame.changeState(1);
                            return;
                        }

                        b.trackPos -= b.segment.length;
                        b.segment = b.segment.next;
                    } while (b.trackPos >= b.segment.length);
                }

                // The position is the segment origin in pixels, shifted to units, plus three times
                // Chunk.sample at trackPos, with axis 0 for x and 1 for y.
                b.posX = (b.segment.posX << 8) + Chunk.sample(b.segment.kind, b.trackPos, 0) * 3;
                b.posY = (b.segment.posY << 8) + Chunk.sample(b.segment.kind, b.trackPos, 1) * 3;

                // Balls on tone-3 segments get 0x80, which hides them from findNearestLink except
                // for blasts; -129 is ~0x80, so the else branch clears it.
                if (b.segment.tone == 3)
                    b.flags |= 0x80;
                else
                    b.flags &= -129;
            }
        }
    }

    /**
     * Updates the tone of on-track balls from their segment and its neighbours, using 341 (half
     * the ball spacing) as the zone around a segment boundary. Comparisons treat tone 3 as 0, and
     * a neighbour's tone 2 is applied as 3. Tone 1 on the ball's own segment, or on a neighbour
     * within 341, overrides the rest.
     */
    private static void updateTones()
    {
        for (int i = 0; i < ChainGame.ballCount; i++)
        {
            Ball ball = ChainGame.balls[i];

            if ((ball.flags & 0x01) != 0)
            {
                byte ownTone = ball.segment.tone == 3 ? (byte)0 : ball.segment.tone;
                byte nextTone = ball.segment.next == null || ball.segment.next.tone == 3 ? 0 : ball.segment.next.tone;
                byte prevTone = ball.segment.prev == null || ball.segment.prev.tone == 3 ? 0 : ball.segment.prev.tone;
                int key = ball.sortKey;
                int nextStart = ball.segment.next == null ? Integer.MAX_VALUE : ball.segment.next.start;
                int start = ball.segment.start;
                int nextRawTone = ball.segment.next == null ? 0 : ball.segment.next.tone;
                int prevRawTone = ball.segment.prev == null ? 0 : ball.segment.prev.tone;
                int ballTone = ball.tone == 3 ? 0 : ball.tone;

                // Very short segments: look one segment further in each direction
                if (ball.segment.length < 341)
                {
                    start = ball.segment.prev == null ? 0 : ball.segment.prev.start;

                    if (ball.segment.next != null)
                    {
                        nextTone = ball.segment.next.next == null || ball.segment.next.next.tone == 3
                            ? 0
                            : ball.segment.next.next.tone;
                        nextRawTone = ball.segment.next.next == null ? 0 : ball.segment.next.next.tone;
                        nextStart = ball.segment.next.next == null ? Integer.MAX_VALUE : ball.segment.next.next.start;
                    }

                    if (ball.segment.prev != null)
                    {
                        prevTone = ball.segment.prev.prev == null || ball.segment.prev.prev.tone == 3
                            ? 0
                            : ball.segment.prev.prev.tone;
                        prevRawTone = ball.segment.prev.prev == null ? 0 : ball.segment.prev.prev.tone;
                    }
                }

                // A neighbour's tone 2 is applied to the ball as 3.
                if (nextRawTone == 2)
                    nextRawTone = 3;
                if (prevRawTone == 2)
                    prevRawTone = 3;

                // Well inside its segment the ball takes the segment tone, with 2 turning into 3.
                // Example: start 1000, next start 3000 and sortKey 2000 pass, since 1659 > 1000
                // and 2341 < 3000.
                if (key - 341 > start && key + 341 < nextStart)
                    ball.tone = ball.segment.tone == 2 ? (byte)3 : ball.segment.tone;

                // Moving forward, a ball near the next boundary takes the next segment's raw tone
                // when that segment or its own outranks the ball. Otherwise, past the start zone,
                // a ball ranked above its own segment falls back to the segment tone. A ball
                // moving backward or at rest mirrors this with the previous segment.
                if (ball.velocity > 0)
                {
                    if (key + 341 >= nextStart && (nextTone > ballTone || ownTone > ballTone))
                        ball.tone = (byte)nextRawTone;
                    else if (key - 341 >= start && ballTone > ownTone && ballTone != nextTone)
                        ball.tone = ball.segment.tone;
                }
                else if (key - 341 <= start && (prevTone > ballTone || ownTone > ballTone))
                    ball.tone = (byte)prevRawTone;
                else if (key + 341 <= nextStart && ballTone > ownTone && ballTone != prevTone)
                    ball.tone = ball.segment.tone;

                if (ball.segment.next != null && ball.segment.next.start < ball.sortKey + 341 && ball.segment.next.tone == 1)
                    ball.tone = 1;

                if (ball.segment.prev != null && ball.sortKey - 341 < ball.segment.start && ball.segment.prev.tone == 1)
                    ball.tone = 1;

                if (ball.segment.tone == 1)
                    ball.tone = 1;
            }
        }
    }

    /**
     * Track distance from this ball to slot i, positive when slot i is ahead, or Integer.MAX_VALUE
     * if slot i is off the track. Example: sortKeys 5000 and 5600 give 600, under the 682 spacing.
     */
    private int distanceAhead(int i)
    {
        return !ChainGame.balls[i].hasFlag(0x01) ? Integer.MAX_VALUE : (ChainGame.balls[i].sortKey - this.sortKey);
    }

    /**
     * Walks down from this slot to the nearest ball with flag 4, or to slot 0 if there is none.
     */
    private int findChainStart()
    {
        int i = this.index;
        while (((ChainGame.balls[i].flags & 0x04) == 0) && i > 0)
            i--;
        return i;
    }

    /**
     * Walks down to the lowest slot of the same-kind run through slot i, with kind 16 as a
     * wildcard that takes the kind of the ball below it. It stops at a different kind, at slot 0
     * or at a chain start (flag 4); on reaching a kind-13 ball it returns the slot above. Example:
     * kinds 0, 2, 2, 16, 2 in slots 2 to 6, starting from slot 6, give 3.
     */
    public static final int findRunStart(int i)
    {
        int j = i;
        int runKind = ChainGame.balls[i].kind;

        if (runKind == 16 && ChainGame.balls[j - 1].kind < 6)
            runKind = ChainGame.balls[j - 1].kind;

        for (; ChainGame.balls[j].kind != 13; j--)
        {
            if (ChainGame.balls[j].kind == 16 && j > 0)
                runKind = ChainGame.balls[j - 1].kind;

            if (j <= 0 ||
                (ChainGame.balls[j - 1].kind != runKind && ChainGame.balls[j - 1].kind != 16) ||
                (ChainGame.balls[j].flags & 0x04) != 0)
                return j;
        }

        return j + 1;
    }

    /**
     * Mirror of findRunStart walking up: it stops at a different kind, at the last live slot or at
     * a head (flag 2), and a kind-12 ball ends the run just below it.
     */
    public static final int findRunEnd(int i)
    {
        int j = i;
        int runKind = ChainGame.balls[i].kind;

        if (runKind == 16 && ChainGame.balls[j + 1].kind < 6)
            runKind = ChainGame.balls[j + 1].kind;

        for (; ChainGame.balls[j].kind != 12; j++)
        {
            if (ChainGame.balls[j].kind == 16 && j < ChainGame.ballCount - 1)
                runKind = ChainGame.balls[j + 1].kind;

            if (j >= ChainGame.ballCount - 1 ||
                (ChainGame.balls[j + 1].kind != runKind && ChainGame.balls[j + 1].kind != 16) ||
                (ChainGame.balls[j].flags & 0x02) != 0)
                return j;
        }

        return j - 1;
    }

    /**
     * Sets flag on the on-track balls in slots from to to inclusive; from > to does nothing.
     */
    public static final void setFlagRange(int flag, int from, int to)
    {
        for (int n = from; n <= to; n++)
        {
            if ((ChainGame.balls[n].flags & 0x01) != 0)
                ChainGame.balls[n].setFlag(flag);
        }
    }

    /**
     * Clears flag on the on-track balls in slots from to to inclusive; from > to does nothing.
     */
    private static void clearFlagRange(int flag, int from, int to)
    {
        for (int n = from; n <= to; n++)
        {
            if ((ChainGame.balls[n].flags & 0x01) != 0)
                ChainGame.balls[n].clearFlag(flag);
        }
    }

    /**
     * Lays balls out 682 apart on the same segment. If from <= to, slots from + 1 to to go ahead
     * of from. Otherwise slots from - 1 down to max(to, 0) go behind it. trackPos may end outside
     * the segment until moveAlongTrack moves it.
     */
    public static final void lineUpBalls(int from, int to)
    {
        if (from > to)
        {
            if (to < 0)
                to = 0;

            for (int n = from - 1; n >= to; n--)
            {
                ChainGame.balls[n].segment = ChainGame.balls[n + 1].segment;
                ChainGame.balls[n].trackPos = ChainGame.balls[n + 1].trackPos - 682;
            }
        }
        else
        {
            // Example: from 4 to 6, with slot 4 at trackPos 1000, gives 1682 and 2364.
            for (int n = from + 1; n <= to; n++)
            {
                ChainGame.balls[n].segment = ChainGame.balls[n - 1].segment;
                ChainGame.balls[n].trackPos = ChainGame.balls[n - 1].trackPos + 682;
            }
        }
    }

    /**
     * Copies this ball's velocity and target onto the on-track balls in slots from to to
     * inclusive.
     */
    public final void copyVelocity(int from, int to)
    {
        for (int n = from; n <= to; n++)
        {
            if ((ChainGame.balls[n].flags & 0x01) != 0)
            {
                ChainGame.balls[n].targetVelocity = this.targetVelocity;
                ChainGame.balls[n].velocity = this.velocity;
            }
        }
    }

    /**
     * Finds the spawnList item nearest this ball's position that its next step touches, and
     * returns the item's index field or -1. Cleared (state 4) and used items are skipped. A shot
     * tests its step against a circle of item radius plus 1023; a blast (0x2000) tests only
     * distance, with reach 6144, and ignores bumpers. The contact point goes to targetX and
     * targetY.
     */
    private static int findNearestTarget(int ballIndex)
    {
        Ball b = ChainGame.balls[ballIndex];

        int startX = b.posX;
        int startY = b.posY;
        int endX = b.posX - b.offsetX() * 3;
        int endY = b.posY - b.offsetY() * 3;
        int bestDist = Integer.MAX_VALUE;
        int best = -1;

        int reach = 1023;
        boolean ranged = false;
        if ((b.flags & 0x2000) != 0)
            ranged = true;
        if (ranged)
            reach = 6144;

        int hitPos = -1;

        for (int i = 0; i < ChainGame.spawnCount; i++)
        {
            Chunk c = ChainGame.items[ChainGame.spawnList[i]];

            if (c.state != 4 && !c.used && !(ranged && (c.kind == 0xbc || c.kind == 0xbb)))
            {
                // Kind 0xbc gets a radius of 1536 units and other kinds 1152; the centre lies one
                // radius in from the item origin.
                int radius = (c.kind == 0xbc ? 512 : 384);
                radius *= 3;
                int range = reach + radius;
                int centerX = (c.posX << 8) + radius;
                int centerY = (c.posY << 8) + radius;

                int minX = startX < endX ? startX : endX;
                int maxX = minX == startX ? endX : startX;
                int minY = startY < endY ? startY : endY;
                int maxY = minY == startY ? endY : startY;

                // A cheap box test over the step's extent comes before the exact test.
                if (maxX < centerX - range ||
                    minX > centerX + range ||
                    maxY < centerY - range ||
                    minY > centerY + range)
                    continue;

                if ((ranged ? GameUtils.approxDistance(startX - centerX, startY - centerY) <= range : (hitPos =
                        GameUtils.intersectCircle(startX >> 8,
                                                  startY >> 8,
                                                  endX >> 8,
                                                  endY >> 8,
                                                  centerX >> 8,
                                                  centerY >> 8,
                                                  range >> 8)) != -1))
                {
                    int dist = GameUtils.approxDistance(startX - centerX, startY - centerY);

                    // Slightly prefer items matching the ball's kind
                    if (c.kind - 200 == b.kind)
                        dist -= 4;

                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        best = c.index;
                        // hitPos scales the step in 256ths, so 128 places the contact halfway; for
                        // a blast hitPos stays -1.
                        b.targetX = b.posX - (hitPos * b.offsetX() * 3 >> 8);
                        b.targetY = b.posY - (hitPos * b.offsetY() * 3 >> 8);
                    }
                }
            }
        }

        return best;
    }

    /**
     * Finds the nearest live ball that this ball's step touches and returns its slot or -1.
     * Candidates must be on the track or free-flying, must not be falling items, and must not be
     * kinds 12, 13 or 14; balls with 0x80 count only for blasts. Shots use reach 2046 around a
     * ball; blasts test distance with 6144 for kind 15, 10752 for kind 35 and 2046 otherwise.
     */
    private static int findNearestLink(int ballIndex)
    {
        Ball b = ChainGame.balls[ballIndex];

        int startX = b.posX;
        int startY = b.posY;
        int endX = b.posX - b.offsetX() * 3;
        int endY = b.posY - b.offsetY() * 3;
        int bestDist = Integer.MAX_VALUE;
        int best = -1;

        int reach = 2046;
        boolean ranged = false;

        if ((b.flags & 0x2000) != 0)
            ranged = true;

        if (ranged && b.kind == 15)
            reach = 6144;
        else if (ranged && b.kind == 35)
            reach = 10752;

        int hitPos = -1;

        for (int j1 = 0; j1 < ChainGame.ballCount; j1++)
        {
            Ball other = ChainGame.balls[j1];

            if ((other.flags & 0x1000) == 0 &&
                ((other.flags & 0x01) != 0 || (other.flags & 0x4000) != 0) &&
                ((other.flags & 0x80) == 0 || (b.flags & 0x2000) != 0))
            {
                if (other.kind == 13 || other.kind == 12 || other.kind == 14)
                    continue;

                int minX = startX < endX ? startX : endX;
                int maxX = minX == startX ? endX : startX;
                int minY = startY < endY ? startY : endY;
                int maxY = minY == startY ? endY : startY;

                if (maxX < other.posX - reach ||
                    minX > other.posX + reach ||
                    maxY < other.posY - reach ||
                    minY > other.posY + reach)
                    continue;

                if (ranged ? GameUtils.approxDistance(startX - other.posX, startY - other.posY) <= reach : (hitPos =
                        GameUtils.intersectCircle(startX >> 8,
                                                  startY >> 8,
                                                  endX >> 8,
                                                  endY >> 8,
                                                  other.posX >> 8,
                                                  other.posY >> 8,
                                                  reach >> 8)) != -1)
                {
                    int dist;
                    if ((dist = GameUtils.approxDistance(startX - other.posX, startY - other.posY)) < bestDist)
                    {
                        bestDist = dist;
                        best = j1;
                        b.targetX = b.posX - (hitPos * b.offsetX() * 3 >> 8);
                        b.targetY = b.posY - (hitPos * b.offsetY() * 3 >> 8);
                    }
                }
            }
        }

        return best;
    }

    /**
     * Returns 0 when this ball is nearer the point one spacing ahead of ball i on its segment than
     * the point one spacing behind, and 1 otherwise; ties go ahead.
     */
    private int chooseSide(int i)
    {
        Ball ball = ChainGame.balls[i];

        int aheadX = (ball.segment.posX << 8) + Chunk.sample(ball.segment.kind, ball.trackPos + 682, 0) * 3;
        int aheadY = (ball.segment.posY << 8) + Chunk.sample(ball.segment.kind, ball.trackPos + 682, 1) * 3;
        int behindX = (ball.segment.posX << 8) + Chunk.sample(ball.segment.kind, ball.trackPos - 682, 0) * 3;
        int behindY = (ball.segment.posY << 8) + Chunk.sample(ball.segment.kind, ball.trackPos - 682, 1) * 3;

        return (GameUtils.approxDistance(aheadX - this.posX, aheadY - this.posY) <= GameUtils.approxDistance(behindX - this.posX, behindY - this.posY)
                ? 0
                : 1);
    }

    /**
     * Puts the ball at a segment's origin without changing trackPos.
     */
    public final void setChunk(Chunk chunk)
    {
        this.segment = chunk;
        this.posX = this.segment.posX << 8;
        this.posY = this.segment.posY << 8;
    }

    /**
     * Step components: velocity times the heading's cosine or sine from GameUtils, shifted down 8
     * bits; move and the searches subtract three times these.
     */
    private int offsetX()
    {
        return this.velocity * GameUtils.cosDegrees(this.heading) >> 8;
    }

    private int offsetY()
    {
        return this.velocity * GameUtils.sinDegrees(this.heading) >> 8;
    }

    /**
     * Inserts a ball of ball's kind into the chain next to slot i, ahead for side 0 and behind for
     * side 1, copying motion from the hit ball; it does nothing in state 6.
     */
    private static void insertBall(Ball ball, int i, int side)
    {
        if (ChainGame.state == 6)
            return;

        if (side == 0)
            i++;

        // Inserting ahead of a head moves the head flag to the new ball; inserting behind a chain
        // start moves the start flag.
        boolean movesHead = side == 0 && ChainGame.balls[i - 1].hasFlag(0x02);
        boolean movesStart = ChainGame.balls[i].hasFlag(0x04) && side == 1;

        if (movesHead)
            ChainGame.balls[i - 1].clearFlag(2);
        else if (movesStart)
            ChainGame.balls[i].clearFlag(4);

        ChainGame.insertBalls(i, 1);
        // With incCount false, spawnFull fills the slot that insertBalls just opened without
        // counting it itself.
        Ball.spawnFull(ball.kind, i, 1, 0, 0, 0, 0, 0, 0, false);

        // source is the hit ball: slot i + 1 after the shift for side 1, slot i - 1 for side 0.
        int source = side == 1 ? i + 1 : i - 1;

        // Both neighbours take the tone of the source's segment.
        if (i > 0 && ChainGame.balls[i - 1].tone != ChainGame.balls[source].segment.tone)
            ChainGame.balls[i - 1].tone = ChainGame.balls[source].segment.tone;
        if (ChainGame.balls[i + 1].tone != ChainGame.balls[source].segment.tone)
            ChainGame.balls[i + 1].tone = ChainGame.balls[source].segment.tone;

        ChainGame.balls[i].flags = ChainGame.balls[source].flags;
        ChainGame.balls[i].segment = ChainGame.balls[source].segment;
        ChainGame.balls[i].posX = ChainGame.balls[source].posX;
        ChainGame.balls[i].posY = ChainGame.balls[source].posY;
        ChainGame.balls[i].velocity = ChainGame.balls[source].velocity;
        ChainGame.balls[i].targetVelocity = ChainGame.balls[source].targetVelocity;
        ChainGame.balls[i].trackPos = ChainGame.balls[source].trackPos;
        ChainGame.balls[i].tone = ChainGame.balls[i].segment.tone;

        // Ahead means one ball spacing further along the segment.
        if (side == 0)
            ChainGame.balls[i].trackPos += 682;

        if (movesHead)
            ChainGame.balls[i].setFlag(2);
        else if (movesStart)
            ChainGame.balls[i].setFlag(4);
        else
        {
            ChainGame.balls[i].clearFlag(2);
            ChainGame.balls[i].clearFlag(4);
        }

        Ball.updateChains();
        Ball.updateTones();
        // Balls from slot i + 2 up to the head are re-spaced from slot i + 1 and take its speed.
        Ball.lineUpBalls(i + 1, ChainGame.balls[i + 1].chainHead);
        ChainGame.balls[i + 1].copyVelocity(i + 1, ChainGame.balls[i + 1].chainHead);
    }

    private static String debugTag()
    {
        return "NO-DEBUG-STRING";
    }
}
