package installer.common;

/**
 * A mutable holder, for carrying a value out of an inner class such
 * as a Runnable run on the event thread.
 */
public class Pointer {
    public Object object;

    public Pointer(Object object) {
        this.object = object;
    }
}
