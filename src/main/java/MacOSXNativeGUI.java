import installer.common.Controller;
import installer.common.NativeGUI;

/**
 * Dummy implementation since we don't need any native GUI here
 * @see installer.common.NativeGUI
 */
public class MacOSXNativeGUI implements NativeGUI {
    /**
     * Always returns null, because no native password prompt is offered on this platform.
     */
    public Controller.Password showRootPasswordPrompt() {
        return null;
    }
}
