/*
 * Starts MATLAB on Mac OS X from bin/matlab under a given MATLAB root, either as a detached
 * desktop session or as a headless run whose output is analyzed. One shared instance is handed out
 * by get(). Both entry points first check that the binary exists and throw IOException if it does
 * not, then build an argument list ending in "-r" and the command.
 */
import installer.common.MatlabRunner;
import installer.common.ProcessExecutionException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * @see installer.common.MatlabRunner
 */
public class MacOSXMatlabRunner extends MatlabRunner {
    /**
     * Created eagerly as the only instance; the private constructor keeps callers from making
     * others.
     */
    private static final MacOSXMatlabRunner runner = new MacOSXMatlabRunner();

    private MacOSXMatlabRunner() {}

    public static MacOSXMatlabRunner get() {
        return runner;
    }

    public void launch(File matlabRoot, String command, File workingDirectory)
        throws IOException
    {
        File matlabBinary = new File(new File(matlabRoot, "bin"), "matlab");
        if (!matlabBinary.exists()) {
            throw new IOException("Expected MATLAB binary " +
                                  matlabBinary.getAbsolutePath() + " " +
                                  "does not exist");
        }
        String[] args = new String[] { matlabBinary.getAbsolutePath(),
                                       "-desktop",
                                       "-r",
                                       command };
        // The process is started but not waited on, and its streams are not read here; a null
        // environment makes it inherit this process's environment.
        Runtime.getRuntime().exec(args, null, workingDirectory);
    }

    public <ResultType> ResultType run(File matlabRoot,
                                       String command,
                                       File logFile,
                                       ProcessOutputAnalyzer<ResultType> outputAnalyzer)
        throws IOException, ProcessExecutionException
    {
        Logger logger = Logger.getLogger("controller");
        File matlabBinary = new File(new File(matlabRoot, "bin"), "matlab");
        if (!matlabBinary.exists()) {
            throw new IOException("Expected MATLAB binary " +
                                  matlabBinary.getAbsolutePath() + " " +
                                  "does not exist");
        }
        Vector<String> argV = new Vector<String>();
        argV.add(matlabBinary.getAbsolutePath());
        argV.add("-nodesktop");
        argV.add("-nodisplay");
        argV.add("-nosplash");
        // The -logfile pair is added only for a non-null logFile, so a null logFile runs MATLAB
        // without a log.
        if (logFile != null) {
            argV.add("-logfile");
            argV.add(logFile.getAbsolutePath());
        }
        argV.add("-r");
        argV.add(command);
        logger.info("Running MATLAB (" + matlabBinary.getAbsolutePath() +
                    ") " + "with " +
                    (logFile != null ?
                     ("log file " + logFile.getAbsolutePath() + " and ") :
                     ("")) +
                    "command: " + command + " ...\n");
        // ProcessRunner runs MATLAB and passes its output to outputAnalyzer; only the analyzer's
        // result is returned, and the process exit code is not examined.
        ProcessRunner.Result<ResultType> result =
            ProcessRunner.run(outputAnalyzer, argV.toArray(new String[0]));
        logger.info("MATLAB finished running.\n");
        return result.outputResult;
    }
}
