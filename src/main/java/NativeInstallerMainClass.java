import installer.common.PaneBasedInstaller;

/**
 * The entry class for the Mac OS X native installer.  It just
 * calls into {@link PaneBasedInstaller#run} to start things off.
 *
 * @see installer.common.Controller
 */
public class NativeInstallerMainClass {
    /**
     * Pairs the Mac controller with the no-op native GUI and hands both to PaneBasedInstaller.
     */
    public static void main(String[] args) {
        PaneBasedInstaller.run(new NativeController(),
                               new MacOSXNativeGUI());
    }
}
