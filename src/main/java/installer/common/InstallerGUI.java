package installer.common;

import java.io.File;

/**
 * The installer's user interface.
 */
public interface InstallerGUI {
    /**
     * A MATLAB installation found on this machine.
     */
    public static class MatlabInstallation {
        public final File matlabRoot;
        public final String version;

        public MatlabInstallation(File matlabRoot, String version) {
            this.matlabRoot = matlabRoot;
            this.version = version;
        }

        public String toString() {
            return "MATLAB " + version + " (" + matlabRoot.getPath() + ")";
        }
    }
}
