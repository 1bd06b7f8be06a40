import installer.common.Controller;
import installer.common.InstallerGUI;
import installer.common.NoSuperuserPasswordException;
import installer.common.Pointer;
import installer.common.ProcessExecutionException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;
import installer.common.ResourceNotFoundException;

import java.awt.EventQueue;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Implementation of Controller for use in the Mac OS X native
 * installer.
 *
 * @see Controller
 */
class NativeController extends Controller {
    /**
     * File resource containing a list of resource names, one per
     * line, of the i386-specific native library files.
     */
    static final String nativeI386BinaryListFileName =
        "native-lib-files-i386.txt";

    /**
     * File resource containing a list of resource names, one per
     * line, of the x86_64-specific native library files.
     */
    static final String nativeX86_64BinaryListFileName =
        "native-lib-files-x86_64.txt";

    /**
     * File resource containing a list of resource names, one per
     * line, of the PowerPC-specific native library files.
     */
    static final String nativePPCBinaryListFileName =
        "native-lib-files-ppc.txt";

    /**
     * File resource containing a single line with the resource name
     * of the PowerPC-specific withtty binary.
     */
    static final String withttyPPCNameFileName =
        "withtty-ppc-name.txt";

    /**
     * File resource containing a single line with the resource name
     * of the i386-specific withtty binary.
     */
    static final String withttyI386NameFileName =
        "withtty-i386-name.txt";

    /**
     * File resource containing a single line with the resource name
     * of the x86_64-specific withtty binary.
     */
    static final String withttyX86_64NameFileName =
        "withtty-x86_64-name.txt";

    /**
     * A String containing the location of su, as reported by
     * "which", if it could be located.
     */
    private String suPath = null;

    /**
     * A String containing the location of sudo, as reported by
     * "which", if it could be located.
     */
    private String sudoPath = null;

    /**
     * A String containing the file name of the withtty helper
     * application for the current architecture.
     */
    private String withttyName = null;

    /**
     * A File instance pointing to the withtty helper application for
     * the current architecture.
     */
    private File withttyPath = null;

    /**
     * A boolean indicating whether or not native-specific files have
     * been copied to the output location.
     */
    private boolean nativeSpecificFilesCopied = false;

    public NativeController() {
    }

    /**
     * Loops until cp returns 0 or the user declines to retry, and throws IOException if the loop
     * ends without a copy. A failure to start cp is rethrown as IOException carrying only the
     * message.
     */
    protected void copyFile(File srcFile, File destFile)
        throws IOException, NoSuperuserPasswordException
    {
        // Copy by running cp; on failure, ask the user whether to retry.
        String[] cmdLine = new String[] {
            "cp",
            srcFile.getAbsolutePath(),
            destFile.getAbsolutePath()
        };

        // This is set only on the success path, so every other way out of the loop ends in the
        // IOException below.
        boolean doneCopying = false;
        while (true) {
            ProcessRunner.Result<Object> r = null;
            try {
                r = ProcessRunner.run(null, cmdLine);
            } catch (ProcessExecutionException pee) {
                throw new IOException(pee.getMessage());
            }

            if (r.processReturnResult == 0) {
                // success
                doneCopying = true;
                logger.info("Copied " + srcFile.getAbsolutePath() +
                            " to " + destFile.getAbsolutePath() +
                            " successfully.\n");
                break;
            } else {
                // failure
                final Pointer okToTryAgain =
                    new Pointer(Boolean.valueOf(true));
                logger.info("Tried to copy " + srcFile.getAbsolutePath() +
                            " to " + destFile.getAbsolutePath() +
                            ", but failed.\n");
                try {
                    // The dialog runs on the event dispatch thread while this thread waits for the
                    // user's choice.
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            int res = JOptionPane.showConfirmDialog
                                (null, "The installation needs to copy \n" +
                                 srcFile.getAbsolutePath() + " \n" +
                                 "to " + destFile.getAbsolutePath() + "\n" +
                                 "but is not able to do so; this is " +
                                 "most likely because of a lack of " +
                                 "proper permission.\n" +
                                 "Please make the file accessible " +
                                 "(non-read-only, and writeable by " +
                                 "your user account) and then click " +
                                 "\"OK\" to try again.\n" +
                                 "If you choose to cancel, " +
                                 "installation for this version of " +
                                 "MATLAB will not be completed.",
                                 "Error Copying Files",
                                 JOptionPane.OK_CANCEL_OPTION);
                            okToTryAgain.object = Boolean.valueOf
                                (res == JOptionPane.OK_OPTION);
                        }
                    });
                } catch (InterruptedException ie) {
                    // can't do anything about it -- quit
                    okToTryAgain.object = Boolean.valueOf(false);
                } catch (InvocationTargetException ite) {
                    // can't do anything about it -- quit
                    okToTryAgain.object = Boolean.valueOf(false);
                }
                // An interrupted wait or an exception inside the dialog leaves false here and
                // counts as Cancel.
                if (((Boolean) okToTryAgain.object).booleanValue()) {
                    continue;
                } else {
                    break;
                }
            }
        }
        if (!doneCopying) {
            throw new IOException("Unable to copy " +
                                  srcFile.getAbsolutePath() + " to " +
                                  destFile.getAbsolutePath());
        }
    }

    /**
     * Copies the withtty helper for the given arch into the active config directory and makes it
     * executable. Once this succeeds, later calls return immediately whatever arch they pass. An
     * unknown arch raises IOException.
     */
    protected void copyNativeSpecificFilesFromPackageToHost(String arch)
        throws IOException, ProcessExecutionException,
               ResourceNotFoundException
    {
        if (this.nativeSpecificFilesCopied) {
            return;
        }

        // Copy the 'withtty' executable for the given architecture
        Set<String> s = null;
        if (arch.equals("i386")) {
            s = getResourceNamesFromTextFileResource(withttyI386NameFileName);
        } else if (arch.equals("ppc")) {
            s = getResourceNamesFromTextFileResource(withttyPPCNameFileName);
        } else if (arch.equals("x86_64")) {
            s = getResourceNamesFromTextFileResource(withttyX86_64NameFileName);
        } else {
            throw new IOException("unavailable arch. requested for withtty: "
                                  + arch);
        }
        // Each withtty name file holds a single line, so exactly one resource name is expected.
        assert(s.size() == 1);
        withttyName = s.iterator().next();

        // The name is localized only for the destination path; the resource lookup uses it
        // unchanged.
        this.withttyPath = new File(this.getActiveConfigDirectory(),
                                    localizeRelativePath(withttyName));
        copyResourceToLocalFile(withttyName, withttyPath);
        makeFileExecutable(this.withttyPath);
        // This is set only after the copy and chmod succeed, so a failure lets a later call try
        // again.
        this.nativeSpecificFilesCopied = true;
    }

    /**
     * Collects every entry of /Applications whose name starts with "MATLAB". Whether each entry is
     * a real installation is checked by the caller.
     */
    private Set<File> findMatlabPaths() {
        File dir = new File("/Applications");
        String[] children = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("MATLAB");
                }
            });
        Set<File> s = new HashSet<File>();
        for (String child : children) {
            s.add(new File(dir, child));
        }
        return s;
    }

    /**
     * Candidates that fail verification are logged and left out, so the map can be empty.
     */
    public Map<File, InstallerGUI.MatlabInstallation>
        findMatlabPathsAndVersions()
    {
        logger.info("Looking for MATLAB paths...\n");
        Set<File> possiblePaths = findMatlabPaths();
        Map<File, InstallerGUI.MatlabInstallation> rv =
            new HashMap<File, InstallerGUI.MatlabInstallation>();
        for (File f : possiblePaths) {
            InstallerGUI.MatlabInstallation i = verifyMatlabPathAndGetVersion(f);
            if (i == null) {
                logger.severe("Unable to verify MATLAB " +
                              "installation in " + f.getAbsolutePath() + "\n");
            } else {
                rv.put(f, i);
            }
        }
        return rv;
    }

    /**
     * {@inheritDoc}
     *
     * The Mac version needs the location of su and sudo for later
     * use.
     */
    protected boolean gatherPlatformDependentConfigurationInformation
        (List<String> msgs)
    {
        // Both lookups are attempted even if the first fails, so msgs can receive two errors.
        // Resetting the paths first keeps stale values from surviving a failed lookup.
        boolean rv = true;

        this.suPath = null;
        this.sudoPath = null;

        try {
            // LastLine keeps the final output line of "which", which is the path.
            this.suPath = ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(),
                                            new String[] {
                                                "which", "su"
                                            }).outputResult;
        } catch (ProcessExecutionException pee) {
            rv = false;
            msgs.add("Unable to get location of su: " + pee.getMessage());
        }

        try {
            this.sudoPath =
                ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(),
                                  new String[] {
                                      "which", "sudo"
                                  }).outputResult;
        } catch (ProcessExecutionException pee) {
            rv = false;
            msgs.add("Unable to get location of sudo: " + pee.getMessage());
        }

        return rv;
    }

    protected File getMatlabUserpathGuess() {
        // just use <user home>/matlab
        return new File(getUserHomeDirectory(), "matlab");
    }

    /**
     * The accepted arch strings are the same three that isSupportedArch allows; anything else
     * raises IOException.
     */
    protected Set<String> getNativeBinaryFileNames(final String arch)
        throws IOException
    {
        if (arch.equals("ppc")) {
            return getResourceNamesFromTextFileResource
                (nativePPCBinaryListFileName);
        } else if (arch.equals("i386")) {
            return getResourceNamesFromTextFileResource
                (nativeI386BinaryListFileName);
        } else if (arch.equals("x86_64")) {
            return getResourceNamesFromTextFileResource
                (nativeX86_64BinaryListFileName);
        } else {
            throw new IOException("Unsupported arch. libs. requested " +
                                  "(this is a bug!)");
        }
    }

    /**
     * Always false; setFileReadOnly likewise does nothing.
     */
    protected boolean isFileReadOnly(File path)
        throws IOException
    {
        return false;
    }

    protected boolean isSupportedArch(String arch) {
        return (arch.equals("ppc") ||
                arch.equals("i386") ||
                arch.equals("x86_64"));
    }

    protected boolean isSupportedMatlabVersion(String version) {
        // every MATLAB version is accepted
        return true;
    }

    /**
     * Starts MATLAB with its desktop and returns without waiting for it.
     */
    protected void launchMatlabWithCommand(File matlabRoot,
                                           String command,
                                           File workingDirectory)
        throws IOException
    {
        MacOSXMatlabRunner.get().launch(matlabRoot, command, workingDirectory);
    }

    /**
     * Runs chmod +x; a nonzero exit becomes a ProcessExecutionException.
     */
    private void makeFileExecutable(File f)
        throws ProcessExecutionException
    {
        String[] cmdLine = new String[] {
            "chmod", "+x", f.getAbsolutePath()
        };
        ProcessRunner.Result<Object> r = ProcessRunner.run(null, cmdLine);
        if (r.processReturnResult != 0) {
            throw new ProcessExecutionException(cmdLine,
                                                "chmod didn't return 0");
        }
    }

    /**
     * Runs the given command as superuser by using either su or sudo,
     * depending on the chosen authentication method.
     *
     * The command is run through the "withtty" helper program, which
     * was copied to the active configuration directory, so that the
     * password can be fed to su/sudo via standard input.
     *
     * @param outputAnalyzer The ProcessOutputAnalyzer used to process
     * the output of running the given command with superuser
     * privileges.
     *
     * @param cmdLine The command line + arguments to execute with
     * superuser privileges. We assume that all are non-null.
     *
     * @throws ProcessExecutionException If the given command line
     * could not be executed for any reason.
     */
    private <OutputType> ProcessRunner.Result<OutputType>
        runAsRoot(ProcessOutputAnalyzer<OutputType> outputAnalyzer,
                  String ... cmdLine)
        throws ProcessExecutionException
    {
        String[] superCmdLine = null;

        // This requires copyNativeSpecificFilesFromPackageToHost to have run first, because
        // withttyPath and withttyName are null until then.
        if (!this.withttyPath.exists()) {
            this.withttyPath = new File(this.getActiveConfigDirectory(),
                                        withttyName);
        }

        switch (this.getSuperuserPassword().authenticationMethod) {
        case SU:
            // Seven fixed slots come first, then the caller's arguments. With 2 arguments the
            // array has 9 elements and the su script ends in " $1 $2".
            superCmdLine = new String[7 + cmdLine.length];

            // withtty <program> <prompt>
            superCmdLine[0] = this.withttyPath.getAbsolutePath();
            superCmdLine[1] = "su";
            superCmdLine[2] = "DUMMY_PROMPT";

            // /bin/sh -c '<su> -s /bin/sh -c " $1 ... $N"' su arg1 ... argN
            superCmdLine[3] = "/bin/sh";
            superCmdLine[4] = "-c";
            superCmdLine[5] = this.suPath + " -s /bin/sh -c \"";
            for (int i = 1; i <= cmdLine.length; ++i) {
                superCmdLine[5] += (" $" + i);
            }

            superCmdLine[5] += "\"";
            // This becomes $0 of the outer /bin/sh, so the caller's arguments are $1..$N.
            superCmdLine[6] = "su";
            for (int i = 0; i < cmdLine.length; ++i) {
                superCmdLine[7 + i] = cmdLine[i];
            }
            break;

        case SUDO:
            superCmdLine = new String[7 + cmdLine.length];

            // withtty <program> <prompt>
            superCmdLine[0] = this.withttyPath.getAbsolutePath();
            superCmdLine[1] = "sudo";
            // Must match the prompt passed to sudo -p below, so that withtty and sudo name the
            // same prompt.
            superCmdLine[2] = "WSM_INSTALL_SUDO_PROMPT";

            // /bin/sh -c '<sudo> -K; <sudo> -p <prompt> $1 ... $N'
            //     sudo arg1 ... argN
            // "-K" drops cached credentials so the password is always
            // asked for with the known prompt.
            superCmdLine[3] = "/bin/sh";
            superCmdLine[4] = "-c";
            superCmdLine[5] = sudoPath + " -K; " +
                sudoPath + " -p WSM_INSTALL_SUDO_PROMPT";
            for (int i = 1; i <= cmdLine.length; ++i) {
                superCmdLine[5] += (" $" + i);
            }
            // This becomes $0 of the outer /bin/sh, so the caller's arguments are $1..$N.
            superCmdLine[6] = "sudo";

            for (int i = 0; i < cmdLine.length; ++i) {
                superCmdLine[7 + i] = cmdLine[i];
            }

            break;
        }

        // the password is written to the process' standard input
        return ProcessRunner.run((this.getSuperuserPassword().passwordText +
                                  "\n").toCharArray(),
                                 outputAnalyzer,
                                 superCmdLine);
    }

    /**
     * Delegates to the shared runner, which runs MATLAB headless.
     */
    public <ResultType> ResultType
        runMatlabCommand(File matlabRoot,
                         String command,
                         File logFile,
                         ProcessOutputAnalyzer<ResultType> outputAnalyzer)
        throws IOException, ProcessExecutionException
    {
        return MacOSXMatlabRunner.get().run(matlabRoot,
                                            command,
                                            logFile,
                                            outputAnalyzer);
    }

    protected void setFileReadOnly(File path, boolean readOnly)
        throws IOException
    {
        // do nothing
    }

    protected boolean verifySuperuserPassword(Password pwd) {
        // Verification is not implemented; always reports failure.
        return false;
    }
}
