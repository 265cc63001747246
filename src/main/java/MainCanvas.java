/*
 * Drives the game from one canvas: a worker thread ticks about FPS times per second, and each tick
 * applies any requested state change, reads input, updates the active state and forces a repaint.
 * The active state is INIT_STATE, GAME_STATE, PLAY_STATE or EXIT_STATE. It delegates update, input
 * and drawing to GameStateManager or ChainGame. Key events are folded into a bitmask, keyDownMask,
 * which the tick compares with the previous frame's mask. Visibility callbacks pause the game,
 * save and resume the music track, and may open a menu. Screen sizes are cached as plain values
 * and as 8-bit fixed-point values for the other classes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Main canvas: runs the game loop, rendering, input and the game state machine
public final class MainCanvas extends Canvas implements Runnable {
	
	public static String linkUrl = null;
	       
	/**
	 * Counted on each hideNotify call and never reset here.
	 */
	public int hideCount = 0; 

	static final byte
		
		INIT_STATE = 1,  
        GAME_STATE = 2,  
        PLAY_STATE = 3,  
        
        EXIT_STATE = 5,  
        
        FPS = 10;  

    /**
     * While true, paint draws nothing and update skips the per-state work, though input handling
     * and the state switch still run.
     */
    public static boolean paused;

    /**
     * nextState is a pending request, zero when none; update copies it into state at the start of
     * the next tick.
     */
    public static byte state, nextState;

    /**
     * Per-frame timing for run: the tick's start time and the remaining time to sleep before the
     * next tick.
     */
    public static long frameStartTime, sleepTime;
    public static int stateTicks;
    public static long lastFpsTime;
    public static int frameCounter, fps;
    public static boolean showFps;

    /** The instance of this Canvas. */
    public static MainCanvas instance;

    /**
     * Each name ending in 8 holds the same size shifted left by 8, so width 240 gives width8
     * 61440.
     */
    public static int width, halfWidth, height, halfHeight, width8, halfWidth8, height8, halfHeight8;
    /**
     * Held keys are bits in one short; prevKeys is last tick's keyDownMask, used to detect keys
     * held across ticks.
     */
    public static short prevKeys, keyDownMask, keyUpMask;
    public static boolean keysRepeated;
    public static boolean menuKeyPressed, backKeyPressed;
    public static int resizeCount = 0;

    public MainCanvas() {

    }

    public final void paint(Graphics g) {
    	try{
    		if(paused)return;
        	
        	drawState(g);
        	
            // The counter counts paint calls, so fps is frames drawn in the last full second or
            // more, not update ticks.
            if (showFps) {
                frameCounter++;
                long currentTime;
                if ((currentTime = System.currentTimeMillis()) > lastFpsTime + 1000) {
                    fps = frameCounter;
                    frameCounter = 0;
                    lastFpsTime = currentTime;
                }

                // The clip is reset because the state painter may have narrowed it; the overlay is
                // a black box a third of the screen wide.
                setClipArea(g);
                g.setColor(0x000000);
                g.fillRect(0, 0, width / 3, 20);
                g.setColor(0xffffff);
                g.drawString("FLS: " + fps, 0, 0, 0);
    

            }
    	}catch(Throwable ex) {
    	}
    	 
    }

    public final void keyPressed(int keyCode) {
        final int keyflag;
        // Numeric keys and negative device codes share bits, so 2 and -1 both set 0x2; codes -7,
        // -8, -9 and 7 share 0x2000, with -8 and -9 also setting their own flags.
        switch (keyCode) {
        case KEY_NUM2:
        case -1:
            keyflag = 0x2;
            break;
        case KEY_NUM8:
        case -2:
            keyflag = 0x8;
            break;
        case KEY_NUM4:
        case -3:
            keyflag = 0x10;
            break;
        case KEY_NUM6:
        case -4:
            keyflag = 0x4;
            break;
        case KEY_STAR:
            keyflag = 0x400;
            break;
        case KEY_POUND:
            keyflag = 0x800;
            break;
        case KEY_NUM0:
            keyflag = 0x200;
            break;
        case KEY_NUM1:
            keyflag = 0x20;
            break;
        case KEY_NUM3:
            keyflag = 0x40;
            break;
        case KEY_NUM5:
        case -5:
            keyflag = 0x1;
            break;
        case KEY_NUM7:
            keyflag = 0x80;
            break;
        case KEY_NUM9:
            keyflag = 0x100;
            break;
        case -6:
        case 6:
            keyflag = 0x1000;
            break;
        case -7:
        case -8:
        case -9:
        case 7:
            keyflag = 0x2000;
            if (keyCode == -8) {
                menuKeyPressed = true;
            }
            if (keyCode == -9) {
                backKeyPressed = true;
            }
            break;
        case -10: {
            keyflag = 0;
            break;
        }
        default:
            keyflag = 0;
            // An unmapped key clears every held bit, then ORs in zero.
            keyDownMask = 0;
            break;
        }


        // Bits accumulate until keyReleased clears them, so several keys can be held at once.
        keyDownMask |= keyflag;
    }
    
    public final void keyReleased(int keyCode) {
    	
        final int keyflag;
        switch (keyCode) {
        case KEY_NUM2:
        case -1:
            keyflag = 0x2;
            break;
        case KEY_NUM8:
        case -2:
            keyflag = 0x8;
            break;
        case KEY_NUM4:
        case -3:
            keyflag = 0x10;
            break;
        case KEY_NUM6:
        case -4:
            keyflag = 0x4;
            break;
        case KEY_STAR:
            keyflag = 0x400;
            break;
        case KEY_POUND:
            keyflag = 0x800;
            break;
        case KEY_NUM0:
            keyflag = 0x200;
            break;
        case KEY_NUM1:
            keyflag = 0x20;
            break;
        case KEY_NUM3:
            keyflag = 0x40;
            break;
        case KEY_NUM5:
        case -5:
            keyflag = 0x1;
            break;
        case KEY_NUM7:
            keyflag = 0x80;
            break;
        case KEY_NUM9:
            keyflag = 0x100;
            break;
        case -6:
        case 6:
            keyflag = 0x1000;
            break;
        case -7:
        case -8:
        case -9:
        case 7:
            // Releasing any of these four codes clears both the menu and back flags together.
            keyflag = 0x2000;
            if (menuKeyPressed){
            	menuKeyPressed = false;
            }
            if (backKeyPressed) backKeyPressed = false;
            
            break;
        case -10: {
            keyflag = 0;
            break;
        }
        default:
            keyflag = 0;
            // An unmapped key release leaves keyDownMask unchanged, since keyUpMask becomes zero.
            keyUpMask = 0;
            break;
        }
        keyUpMask |= keyflag;
        

        // Only the released key's bit is cleared from the held mask; keyUpMask is reset so it
        // never carries over to the next event.
        keyDownMask &= ~keyUpMask;
        keyUpMask = 0;
        
    }

	public final void hideNotify() {
		hideCount++; 
        paused = true;
        // The menu opens only when ChainGame is in state 3, 4 or 6, this canvas is in PLAY_STATE
        // and GameScreen.phase is not 1.
        if((ChainGame.state == 3 || 
        		ChainGame.state == 4 ||
        		ChainGame.state == 6
        		) &&
        		state == PLAY_STATE && GameScreen.phase != 1)ChainGame.showMenu(3);
       
        // The track is saved before it is stopped so showNotify can restart the same one.
        savedTrack = GameUtils.currentTrack;
        GameUtils.stopTrack();
	}

    /**
     * Starts at Integer.MAX_VALUE until the first hideNotify stores a real track.
     */
    public static int savedTrack = Integer.MAX_VALUE;
	
	public final void showNotify() {
		
		collectGarbage();
		paused = false;
		
		 // The board state's frame counter is set to 19 and the intro's is restarted at 0 when the
		 // canvas returns.
		 if (GameStateManager.currentState == GameStateManager.STATE_BOARD) { 

			 GameStateManager.stateFrames = 19;

		 } else if (GameStateManager.currentState == GameStateManager.STATE_INTRO){
			 
			 GameStateManager.stateFrames = 0;
		 }
		


		// Keys released while hidden never reach keyReleased, so held bits are cleared to avoid
		// stuck input.
		keyDownMask = 0;
		// The saved track resumes only if sound is on, the id is a music track, and neither
		// GameScreen.cursor nor GameScreen.command is 3.
		if((GameUtils.musicEnabled || GameUtils.sfxEnabled) && GameUtils.isMusicId(savedTrack) &&
				!(GameScreen.cursor == 3) && 
				!(GameScreen.command == 3))GameUtils.playTrack(savedTrack);
		
	
        if (ChainGame.state == 127 ||
        		GameStateManager.currentState == GameStateManager.STATE_IN_MENU) GameScreen.frameCount = 0;
        
	}

	public final void sizeChanged( int w, int h )
    {
        // Size is recomputed only for the displayed instance; events for the other MainCanvas
        // object are ignored.
        if ( this == instance)
        {
            resizeCount++;
            
            width = w;
            halfWidth = width >> 1;
            height = h;
            halfHeight = height >> 1;

            width8 = width << 8;
            halfWidth8 = halfWidth << 8;
            height8 = height << 8;
            halfHeight8 = halfHeight << 8;
        }
    }

    /**
     * Creates the canvas, makes it current and starts the main thread.
     */
    public static final void init() {
        instance = new MainCanvas();
        // The canvas must be current and in full-screen mode before its height and width are read,
        // or the sizes may not cover the whole screen.
        Display.getDisplay(Atlantis.sInstance).setCurrent(instance);
        instance.setFullScreenMode(true);
        height = instance.getHeight();
        width = instance.getWidth();
        halfWidth = (width >> 1);
        halfHeight = (height >> 1);
        width8 = width << 8;
        halfWidth8 = halfWidth << 8;
        height8 = height << 8;
        halfHeight8 = halfHeight << 8;

        keyDownMask = 0;
        // The loop picks this up on its first tick, so INIT_STATE runs before anything else.
        nextState = INIT_STATE;
        MainCanvas runThread = new MainCanvas();
        (new Thread(runThread)).start();
    }

    public final void run() {
        try {
        	try{
        		// Waits half a second before the first tick, then waits for init to publish
        		// instance.
        		Thread.sleep(1000/2);
        	}catch(InterruptedException ex){
        		
        	}
            //game thread
            while (instance == null) Thread.yield();

            // Each pass of the loop is one tick. Runtime errors from update or repaint are caught,
            // so the loop keeps running and only stops when state is EXIT_STATE.
            while (state != EXIT_STATE) {
                frameStartTime = System.currentTimeMillis();

                try {
                    update();
                    repaintScreen();

                   
                } catch (RuntimeException ex) {
                    // do nothing
                	
                } catch (Throwable ex) {
                	   
                }
                
                // The tick budget is 1000/FPS = 100 ms. If the work took 30 ms the thread sleeps
                // 70 ms. If it took 120 ms, sleepTime is -20 and the thread only yields.
                sleepTime = (1000 / FPS) - (System.currentTimeMillis() - frameStartTime);

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                    }
                } else {
                    Thread.yield();
                }
            }
    	}catch(Throwable ex){
    		
    	}
    	
    	try {
            // Reached once the loop ends, including after an uncaught error, so the MIDlet is
            // always shut down.
            Atlantis.sInstance.destroyApp(true);
            Atlantis.sInstance.notifyDestroyed();
        } catch (Exception e) { // nothing
        }
    }

    /**
     * Sets the clipping area to the size of the canvas.
     */
    public static final void setClipArea(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /**
     * Applies a pending state change, tracks held keys and updates the current state.
     */
	private static void update() {
	     
        // True when the same non-empty key set is held on two consecutive ticks; if 0x1 is held on
        // both ticks this is true, and if nothing is held it is false.
        keysRepeated = keyDownMask != 0 && keyDownMask == prevKeys;
        if (nextState != 0) {
        	
            state = nextState;
            nextState = 0;
 
        } 
        // Input is read only when none of the three state machines has a pending transition, so
        // key presses are not applied to a state that is about to change.
        if(nextState == 0 && GameStateManager.pendingState == 0 && ChainGame.nextState == 0){
        	
        	updateState();	
		 
        }
        if(!paused){
	        switch (state) {

	        case INIT_STATE:
	            GameStateManager.advanceState();
	            // nextState is set directly, so stateTicks is not reset for this change, and
	            // GAME_STATE begins on the next tick.
	            nextState = GAME_STATE;
	            break;

	        case GAME_STATE:
	            GameStateManager.update();
	            break;

	        case PLAY_STATE:
	            ChainGame.updateFrame();
	            break;

	        }
        }
        // This is saved after the update so that next tick's keysRepeated compares against this
        // tick's keys.
        prevKeys = keyDownMask;
        stateTicks++;
     }

    /**
     * Displays this current frame onto the Canvas.
     */
    private static void repaintScreen() {
        instance.repaint();
        // serviceRepaints blocks until paint finishes, so drawing stays in step with the update on
        // this thread.
        instance.serviceRepaints();
    }

    /**
     * Draws the canvas of the current active State.
     * 
     * @param g
     *            the Graphics object.
     */
    private static void drawState(Graphics g) {
        switch (state) {

        case GAME_STATE:
            GameStateManager.paintState(GameStateManager.currentState, g);
            break;

        case PLAY_STATE:
            ChainGame.render(g);
            break;
        // INIT_STATE, EXIT_STATE and any unknown state show the loading screen.
        default:
            drawLoading(g);
            break;

        }
    }

    /**
     * Updates the current active State.
     */
    private static void updateState() {
        
    	
        switch (state) {

        case GAME_STATE:
            GameStateManager.handleInput();
            break;

        case PLAY_STATE:
            ChainGame.handleInput();
            break;
        }
    }

    /**
     * Requests the next state and resets the state tick counter.
     */
    public static final void requestState(int newState) {
        stateTicks = 0;
        // The int is cast to a byte, so only values in byte range are kept as given.
        nextState = (byte) newState;
    }

    /**
     * Requests the exit state, which ends the main loop and destroys the MIDlet.
     */
    public static final void requestExit() {
        // Unlike requestState, this leaves stateTicks unchanged.
        nextState = EXIT_STATE;
    }
    
    private static void drawLoading(Graphics g) {
        setClipArea(g);
        g.setColor(0xC7BA86);
        g.fillRect(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.drawString("Please Wait...", width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public static final void collectGarbage() {
    	System.gc();
    }
}
