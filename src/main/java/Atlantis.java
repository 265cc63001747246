import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the canvas and its game thread once and listens to every sound player.
 */
public final class Atlantis extends MIDlet implements PlayerListener {
    public static Atlantis sInstance = null;
    public static String sAppName = "";
    public static String sAppVersion = "";

    private boolean started = false;

    protected void startApp() {
        sInstance = this;
        // A start after pauseApp resumes: the canvas and its thread already run, and the canvas
        // is shown again.
        if (started) {
            MainCanvas.instance.showNotify();
            return;
        }
        started = true;
        sAppName = property("MIDlet-Name");
        sAppVersion = property("MIDlet-Version");
        MainCanvas.init();
    }

    private String property(String key) {
        String value = getAppProperty(key);
        return value == null ? "" : value;
    }

    /**
     * The game pauses, and in play opens its menu, when the canvas is hidden; a pause of the
     * MIDlet hides it too.
     */
    protected void pauseApp() {
        MainCanvas.instance.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameUtils.releasePlayer();
        MainCanvas.requestExit();
    }

    /**
     * Music and effects share one player. When an effect ends, the music it interrupted plays
     * again; otherwise the player is freed so that the next effect can start.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && player == GameUtils.currentPlayer &&
                !GameUtils.isMusicId(GameUtils.currentTrack)) {
            if (GameUtils.isMusicId(GameUtils.lastTrack)) {
                GameUtils.resumeTrack();
            } else {
                GameUtils.releasePlayer();
            }
        }
    }
}
