/*
 * Exercises NativeController through the calls the program makes, against a MATLAB tree under
 * stubs/. Before each test, user.home points at a temporary folder and os.arch is set to x86_64.
 * The tests cover the arch check, finding installations under /Applications, installing and
 * registering the libraries, and launching the desktop. They also cover the exceptions for a
 * failed copy, an unknown arch and an absent resource. Probe opens Controller's protected working
 * folder and resource copy to the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import installer.common.InstallerGUI;
import installer.common.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's jobs, through NativeController as the program uses
 * it, with the stand-in MATLAB in stubs/.
 */
public class NativeControllerTest {
    /**
     * Reaches what Controller keeps protected.
     */
    static class Probe extends NativeController {
        /**
         * getActiveConfigDirectory makes its temporary directory once per controller, so this is
         * the folder install wrote withtty and matlab.log into.
         */
        File workingFolder() {
            return getActiveConfigDirectory();
        }

        void copyResource(String name, File localFile) throws IOException {
            copyResourceToLocalFile(name, localFile);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File stubMatlab =
        new File("stubs/MATLAB.app").getAbsoluteFile();

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh Probe and its own
     * working folder.
     */
    private final Probe controller = new Probe();

    private File home;

    @Before
    public void setUp() {
        home = tmp.getRoot();
        // Controller reads user.home and os.arch when its methods are called, not when it is
        // built, so these settings apply to the controller above. This also undoes
        // configurationChecksArch's change to os.arch.
        System.setProperty("user.home", home.getPath());
        System.setProperty("os.arch", "x86_64");
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void configurationChecksArch() {
        List<String> msgs = new ArrayList<String>();
        // msgs is the failure message, so the reasons show if the check fails.
        assertTrue(msgs.toString(),
                   controller.gatherConfigurationInformation(msgs));
        // The same list is reused; the amd64 message is appended after any earlier ones, so
        // contains still finds it.
        System.setProperty("os.arch", "amd64");
        assertFalse(controller.gatherConfigurationInformation(msgs));
        assertTrue(msgs.toString().contains("amd64"));
    }

    @Test
    public void findsMatlabInstallationsInApplications() throws Exception {
        // This uses the real /Applications folder, not the temporary one; the finally block
        // removes the links and folder the test made there.
        File apps = new File("/Applications");
        apps.mkdirs();
        File r2011b = new File(apps, "MATLAB_R2011b.app");
        File r2012a = new File(apps, "MATLAB_R2012a.app");
        // A folder with no MATLAB in it, which findMatlabPathsAndVersions is expected to leave out
        // of its map.
        File broken = new File(apps, "MATLAB_Broken.app");
        try {
            Files.createSymbolicLink(r2011b.toPath(), stubMatlab.toPath());
            Files.createSymbolicLink(r2012a.toPath(), stubMatlab.toPath());
            broken.mkdir();
            Map<File, InstallerGUI.MatlabInstallation> found =
                controller.findMatlabPathsAndVersions();
            assertEquals("R2011b", found.get(r2011b).version);
            assertEquals("R2012a", found.get(r2012a).version);
            assertFalse(found.containsKey(broken));
        } finally {
            r2011b.delete();
            r2012a.delete();
            broken.delete();
        }
    }

    @Test
    public void installCopiesFilesAndRegistersThem() throws Exception {
        controller.install
            (new InstallerGUI.MatlabInstallation(stubMatlab, "R2010a"));
        // With user.home at the temporary root, the x86_64 libraries are expected in
        // home/matlab/x86_64. The addpath call logged to matlab.log must name exactly this folder.
        File libFolder = new File(home, "matlab/x86_64");
        assertTrue(new File(libFolder, "libnative.jnilib").isFile());
        assertTrue(new File(controller.workingFolder(), "x86_64/withtty")
                   .canExecute());
        assertTrue(read(new File(controller.workingFolder(), "matlab.log"))
                   .contains("addpath('" + libFolder.getPath() + "')"));
    }

    @Test
    public void launchStartsMatlabInUserFolder() throws Exception {
        File log = new File(home, "matlab/matlab-desktop.log");
        log.getParentFile().mkdirs();
        controller.launchMatlab
            (new InstallerGUI.MatlabInstallation(stubMatlab, "R2010a"));
        // launchMatlab returns without waiting, so the test polls up to 100 times at 50 ms, about
        // five seconds, for the log to appear.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(50);
        }
        // The launch command is path, so the log should hold exactly that one line.
        assertEquals("path\n", read(log));
    }

    @Test
    public void failedCopyEndsInIOException() throws Exception {
        try {
            controller.copyFile(new File(home, "missing"),
                                new File(home, "copy"));
            fail("copied a file that isn't there");
        } catch (IOException expected) {
        }
    }

    @Test
    public void unknownArchAndMissingResourceThrow() throws Exception {
        try {
            // amd64 is not an arch the controller supports, so both lookups for it are expected to
            // fail with an IOException.
            controller.getNativeBinaryFileNames("amd64");
            fail("found libraries for amd64");
        } catch (IOException expected) {
        }
        try {
            controller.copyNativeSpecificFilesFromPackageToHost("amd64");
            fail("found withtty for amd64");
        } catch (IOException expected) {
        }
        try {
            controller.copyResource("no-such-resource",
                                    new File(home, "copy"));
            fail("copied a resource that isn't there");
        } catch (ResourceNotFoundException expected) {
        }
    }
}
