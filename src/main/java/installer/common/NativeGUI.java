package installer.common;

/**
 * The parts of the installer's user interface that each platform
 * provides itself.
 */
public interface NativeGUI {
    /**
     * Asks the user for the superuser password; null when none is
     * given.
     */
    Controller.Password showRootPasswordPrompt();
}
