package installer.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The installer's steps, common to all platforms: checking the
 * machine, copying the package's native files to the host and
 * registering them with MATLAB.  Each platform fills in the hooks.
 *
 * @see PaneBasedInstaller
 */
public abstract class Controller {
    protected static final Logger logger = Logger.getLogger("controller");

    /**
     * A superuser password and the way it is to be used.
     */
    public static class Password {
        public enum AuthenticationMethod { SU, SUDO }

        public AuthenticationMethod authenticationMethod;
        public String passwordText;
    }

    /**
     * Asked for the superuser password; set by PaneBasedInstaller.run.
     */
    NativeGUI nativeGUI;

    private boolean superuserPasswordAsked = false;

    private Password superuserPassword = null;

    private File activeConfigDirectory = null;

    /**
     * Copies srcFile to destFile, replacing it.
     */
    protected abstract void copyFile(File srcFile, File destFile)
        throws IOException, NoSuperuserPasswordException;

    /**
     * Copies the files that the installer itself needs on the host
     * for the given arch into the active config directory.
     */
    protected abstract void copyNativeSpecificFilesFromPackageToHost
        (String arch)
        throws IOException, ProcessExecutionException,
               ResourceNotFoundException;

    public abstract Map<File, InstallerGUI.MatlabInstallation>
        findMatlabPathsAndVersions();

    /**
     * Checks what the platform needs, adding a message to msgs for
     * each problem.
     */
    protected abstract boolean gatherPlatformDependentConfigurationInformation
        (List<String> msgs);

    /**
     * The user's MATLAB folder, where the native libraries go.
     */
    protected abstract File getMatlabUserpathGuess();

    /**
     * The resource names of the native libraries for the given arch.
     */
    protected abstract Set<String> getNativeBinaryFileNames(String arch)
        throws IOException;

    protected abstract boolean isFileReadOnly(File path)
        throws IOException;

    protected abstract boolean isSupportedArch(String arch);

    protected abstract boolean isSupportedMatlabVersion(String version);

    /**
     * Starts MATLAB's desktop running command in workingDirectory.
     */
    protected abstract void launchMatlabWithCommand(File matlabRoot,
                                                    String command,
                                                    File workingDirectory)
        throws IOException;

    /**
     * Runs command in a headless MATLAB and returns what
     * outputAnalyzer made of its output.
     */
    public abstract <ResultType> ResultType
        runMatlabCommand(File matlabRoot,
                         String command,
                         File logFile,
                         ProcessOutputAnalyzer<ResultType> outputAnalyzer)
        throws IOException, ProcessExecutionException;

    protected abstract void setFileReadOnly(File path, boolean readOnly)
        throws IOException;

    protected abstract boolean verifySuperuserPassword(Password pwd);

    /**
     * Checks that the installer can run here, adding a message to msgs
     * for each problem.
     */
    public boolean gatherConfigurationInformation(List<String> msgs) {
        String arch = System.getProperty("os.arch");
        boolean rv = isSupportedArch(arch);
        if (!rv) {
            msgs.add("Unsupported architecture: " + arch);
        }
        return gatherPlatformDependentConfigurationInformation(msgs) && rv;
    }

    /**
     * Copies the native libraries into the user's MATLAB folder and
     * adds their folders to the search path of the given MATLAB.
     */
    public void install(InstallerGUI.MatlabInstallation installation)
        throws IOException, ProcessExecutionException
    {
        String arch = System.getProperty("os.arch");
        copyNativeSpecificFilesFromPackageToHost(arch);
        Set<File> folders = new LinkedHashSet<File>();
        for (String name : getNativeBinaryFileNames(arch)) {
            File localFile = new File(getMatlabUserpathGuess(),
                                      localizeRelativePath(name));
            copyResourceToLocalFile(name, localFile);
            folders.add(localFile.getParentFile());
        }
        StringBuilder command = new StringBuilder("addpath(");
        String separator = "";
        for (File folder : folders) {
            command.append(separator)
                .append('\'').append(folder.getAbsolutePath()).append('\'');
            separator = ", ";
        }
        command.append("); savepath; exit");
        runMatlabCommand(installation.matlabRoot, command.toString(),
                         new File(getActiveConfigDirectory(), "matlab.log"),
                         null);
    }

    /**
     * Starts MATLAB's desktop in the user's MATLAB folder, showing its
     * search path.
     */
    public void launchMatlab(InstallerGUI.MatlabInstallation installation)
        throws IOException
    {
        launchMatlabWithCommand(installation.matlabRoot, "path",
                                getMatlabUserpathGuess());
    }

    protected File getUserHomeDirectory() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Turns a '/'-separated relative resource name into a relative
     * path on this platform.
     */
    protected String localizeRelativePath(String path) {
        return path.replace('/', File.separatorChar);
    }

    /**
     * The installer's own working folder for this run, made on first
     * use.
     */
    protected File getActiveConfigDirectory() {
        if (activeConfigDirectory == null) {
            try {
                activeConfigDirectory =
                    Files.createTempDirectory("installer").toFile();
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        }
        return activeConfigDirectory;
    }

    private InputStream openResource(String name)
        throws ResourceNotFoundException
    {
        InputStream in = Controller.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new ResourceNotFoundException(name);
        }
        return in;
    }

    /**
     * Reads a text resource and returns its non-blank lines, trimmed.
     */
    protected Set<String> getResourceNamesFromTextFileResource(String name)
        throws IOException
    {
        Set<String> names = new LinkedHashSet<String>();
        try (BufferedReader reader = new BufferedReader
                 (new InputStreamReader(openResource(name), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
        }
        return names;
    }

    /**
     * Copies a resource to localFile through copyFile, making its
     * folders and clearing read-only on a file already there.
     */
    protected void copyResourceToLocalFile(String resourceName,
                                           File localFile)
        throws IOException, ResourceNotFoundException
    {
        File temp = File.createTempFile("resource", null);
        try {
            try (InputStream in = openResource(resourceName)) {
                Files.copy(in, temp.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
            }
            localFile.getParentFile().mkdirs();
            if (localFile.exists() && isFileReadOnly(localFile)) {
                setFileReadOnly(localFile, false);
            }
            copyFile(temp, localFile);
        } finally {
            temp.delete();
        }
    }

    /**
     * Asks the NativeGUI for the superuser password on the first call;
     * returns it when verifySuperuserPassword accepted it, else null.
     */
    protected Password getSuperuserPassword() {
        if (!superuserPasswordAsked) {
            superuserPasswordAsked = true;
            Password pwd = nativeGUI.showRootPasswordPrompt();
            if (verifySuperuserPassword(pwd)) {
                superuserPassword = pwd;
            }
        }
        return superuserPassword;
    }

    /**
     * Asks MATLAB in matlabRoot for its version; null, with the reason
     * logged, when it can't be run.
     */
    protected InstallerGUI.MatlabInstallation
        verifyMatlabPathAndGetVersion(File matlabRoot)
    {
        try {
            String version =
                runMatlabCommand(matlabRoot, "disp(version); exit", null,
                                 new ProcessOutputAnalyzer.LastLine());
            return new InstallerGUI.MatlabInstallation(matlabRoot, version);
        } catch (IOException | ProcessExecutionException e) {
            logger.warning("Unable to run MATLAB in " + matlabRoot + ": " +
                           e.getMessage() + "\n");
            return null;
        }
    }
}
