/**
 * Base of the pooled game objects (Ball, Bike and Chunk): what kind of object it is, its slot in
 * its pool, its flag bits, its position and the view that draws it. A removed object has kind -1.
 */
public class BaseView {
    public int kind = -1;
    public int index = 0;
    public int flags = 0;
    public int posX = 0;
    public int posY = 0;
    public ViewFactory view = null;
    /**
     * Size in 1/256: 256 is the normal size. The bike's wheels trade it when they swap.
     */
    public int scale = 256;

    /**
     * Runs once at boot. The objects keep no shared state, so there is nothing to prepare yet.
     */
    public static final void init() {
    }

    public final void setup(int kind, int index, int flags, int x, int y) {
        this.kind = kind;
        this.index = index;
        this.flags = flags;
        this.posX = x;
        this.posY = y;
        this.scale = 256;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /**
     * Marks the object free and gives its view back. Subclasses that keep a pool count lower it
     * themselves.
     */
    public void remove() {
        kind = -1;
        flags = 0;
        view = ViewFactory.release(view);
    }
}
