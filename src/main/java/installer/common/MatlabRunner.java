package installer.common;

import java.io.File;
import java.io.IOException;

/**
 * Starts a MATLAB installation, either with its desktop or headless
 * to run a command.
 */
public abstract class MatlabRunner {
    /**
     * Starts MATLAB's desktop in workingDirectory, running command,
     * and returns without waiting for it.
     */
    public abstract void launch(File matlabRoot,
                                String command,
                                File workingDirectory)
        throws IOException;

    /**
     * Runs command in a headless MATLAB, logging to logFile when it
     * is not null, and returns what outputAnalyzer made of the output.
     */
    public abstract <ResultType> ResultType
        run(File matlabRoot,
            String command,
            File logFile,
            ProcessOutputAnalyzer<ResultType> outputAnalyzer)
        throws IOException, ProcessExecutionException;
}
