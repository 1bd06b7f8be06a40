package installer.common;

import java.util.Arrays;

/**
 * Thrown when an outside program can't be run, or its run or output
 * shows that it failed.
 */
public class ProcessExecutionException extends Exception {
    /**
     * @param cmdLine The command line that was run.
     * @param message Why it failed.
     */
    public ProcessExecutionException(String[] cmdLine, String message) {
        super("Running " + Arrays.toString(cmdLine) + " failed: " + message);
    }
}
