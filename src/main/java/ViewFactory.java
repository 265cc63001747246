import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites. Sprite id n is the image /n.png in the jar, cut into frames of the size the frame
 * table below gives for it: frames run from left to right, animation phases from top to bottom.
 * An image is loaded once and shared by every view of its id until releaseAll.
 */
public final class ViewFactory {
    /**
     * Width and height of one frame per sprite id; 0 takes the whole image.
     */
    private static final short[] FRAME_WIDTH = {
        0, 0, 8, 8, 8, 8, 8, 8, 64, 120, 48, 0, 12, 0, 0, 12, 8, 8, 16, 9, 96,
        0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0 };
    private static final short[] FRAME_HEIGHT = {
        0, 0, 8, 8, 8, 8, 8, 8, 8, 48, 8, 0, 12, 0, 0, 12, 8, 8, 12, 9, 48,
        0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0 };

    /**
     * The loaded image of each sprite id, or null.
     */
    public static Image[] images = new Image[FRAME_WIDTH.length];

    /**
     * Frame to draw; a negative frame draws nothing.
     */
    public int frame = 0;
    private final Image image;
    private final int width;
    private final int height;
    private int phase = 0;

    private ViewFactory(Image image, int id) {
        this.image = image;
        width = FRAME_WIDTH[id] > 0 ? FRAME_WIDTH[id] : image.getWidth();
        height = FRAME_HEIGHT[id] > 0 ? FRAME_HEIGHT[id] : image.getHeight();
    }

    /**
     * A new view of sprite id, or null when its image cannot be loaded.
     */
    public static final ViewFactory load(int id) {
        try {
            if (images[id] == null) {
                images[id] = Image.createImage("/" + id + ".png");
            }
            return new ViewFactory(images[id], id);
        } catch (Exception e) {
            return null;
        }
    }

    public static final Image loadImage(int id) {
        ViewFactory v = load(id);
        return v == null ? null : v.image;
    }

    /**
     * Views hold nothing but a shared image, so giving one back only drops the reference: the
     * caller assigns the null this returns.
     */
    public static final ViewFactory release(ViewFactory view) {
        return null;
    }

    /**
     * Drops every loaded image; views in use keep theirs, later loads read the file again.
     */
    public static final void releaseAll() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public static final void reset() {
        releaseAll();
    }

    /**
     * Loads the chain-ball images 2 to 7, which ChainGame.drawItems draws straight from images.
     */
    public static final void init() {
        for (int i = 2; i < 8; i++) {
            load(i);
        }
    }

    public final void setFrame(int n) {
        frame = n;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Steps to the next animation phase, the next row of frames in the image.
     */
    public final void animate() {
        phase = (phase + 1) % (image.getHeight() / height);
    }

    /**
     * Draws the current frame with its top-left corner at x, y.
     */
    public final void draw(int x, int y, Graphics g) {
        if (frame < 0 || (frame + 1) * width > image.getWidth()) {
            return;
        }
        g.drawRegion(image, frame * width, phase * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
