/*
 * Drives a whole installation through a Controller with Swing option panes, each shown modally on
 * the calling thread. run first hands the controller its NativeGUI and checks the machine. It then
 * keeps the found MATLAB installations whose version is supported and asks until the user picks at
 * least one. It installs into each chosen one while building a text report, and finally offers to
 * start the first that succeeded. Every path ends in System.exit: status 1 when the checks fail or
 * no supported MATLAB is found, 0 otherwise, even when every install failed.
 */
package installer.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The installer's user interface: a sequence of option panes, shown on
 * the calling thread, that leads the user from the checks of this
 * machine to the installation into the chosen MATLAB installations.
 *
 * @see Controller
 */
public class PaneBasedInstaller implements InstallerGUI {
    private static final String title = "MATLAB Native Library Installer";

    /**
     * Runs the whole installation with the given controller and exits
     * the program at its end.
     */
    public static void run(Controller controller, NativeGUI nativeGUI) {
        // This must be set before any install, since Controller.getSuperuserPassword asks this
        // field for the password.
        controller.nativeGUI = nativeGUI;

        List<String> msgs = new ArrayList<String>();
        // gatherConfigurationInformation runs the platform checks even when the arch check fails,
        // so msgs can hold several reasons, all joined into this one dialog.
        if (!controller.gatherConfigurationInformation(msgs)) {
            JOptionPane.showMessageDialog
                (null, "The installer can't run on this machine:\n" +
                 String.join("\n", msgs), title, JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        List<MatlabInstallation> found = new ArrayList<MatlabInstallation>();
        // Only the map's values are used, since each MatlabInstallation carries its own root.
        for (MatlabInstallation i :
                 controller.findMatlabPathsAndVersions().values()) {
            if (controller.isSupportedMatlabVersion(i.version)) {
                found.add(i);
            }
        }
        if (found.isEmpty()) {
            JOptionPane.showMessageDialog
                (null, "No MATLAB installation was found in /Applications.",
                 title, JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // JList defaults to multiple-interval selection, so several installations can be chosen;
        // nothing starts selected, which is why an empty choice is caught below.
        JList<MatlabInstallation> list = new JList<MatlabInstallation>
            (found.toArray(new MatlabInstallation[0]));
        List<MatlabInstallation> chosen;
        while (true) {
            int res = JOptionPane.showConfirmDialog
                (null, new Object[] {
                    "Install into these MATLAB installations:",
                    new JScrollPane(list)
                }, title, JOptionPane.OK_CANCEL_OPTION,
                 JOptionPane.PLAIN_MESSAGE);
            // Cancel and closing the dialog both end the run here with status 0, before anything
            // is installed.
            if (res != JOptionPane.OK_OPTION) {
                System.exit(0);
            }
            chosen = list.getSelectedValuesList();
            if (!chosen.isEmpty()) {
                break;
            }
            JOptionPane.showMessageDialog
                (null, "No MATLAB installation is selected.", title,
                 JOptionPane.WARNING_MESSAGE);
        }

        String report = "";
        MatlabInstallation installed = null;
        // One failure doesn't stop the loop: its message goes into the report and the next
        // installation is tried. With two chosen and the first failing, installed becomes the
        // second.
        for (MatlabInstallation i : chosen) {
            try {
                controller.install(i);
                report += "Installed into " + i + ".\n";
                if (installed == null) {
                    installed = i;
                }
            } catch (IOException | ProcessExecutionException e) {
                report += "Failed to install into " + i + ": " +
                    e.getMessage() + "\n";
            }
        }

        // When none succeeded, only the report is shown, as an error, and no launch is offered.
        if (installed == null) {
            JOptionPane.showMessageDialog(null, report, title,
                                          JOptionPane.ERROR_MESSAGE);
        } else if (JOptionPane.showConfirmDialog
                   (null, report + "\nStart " + installed + " now?", title,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                controller.launchMatlab(installed);
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog
                    (null, "Unable to start MATLAB: " + ioe.getMessage(),
                     title, JOptionPane.ERROR_MESSAGE);
            }
        }
        System.exit(0);
    }
}
