package installer.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs outside programs, feeding their standard input and handing
 * their standard output to a ProcessOutputAnalyzer.  Their standard
 * error goes to the installer's own.
 */
public class ProcessRunner {
    /**
     * What a run gave: the process's exit code and the analyzer's
     * result (null when no analyzer was given).
     */
    public static class Result<OutputType> {
        public int processReturnResult;
        public OutputType outputResult;
    }

    /**
     * Runs the command line with empty standard input.
     */
    public static <OutputType> Result<OutputType>
        run(ProcessOutputAnalyzer<OutputType> analyzer, String... cmdLine)
        throws ProcessExecutionException
    {
        return run(null, analyzer, cmdLine);
    }

    /**
     * Runs the command line, writes input (if not null) to its
     * standard input and waits for it to end.  A nonzero exit code is
     * returned, not thrown.
     *
     * @param analyzer Reads the standard output; when null, the
     * output is read and dropped.
     *
     * @throws ProcessExecutionException If the command can't be
     * started, its streams fail, the analyzer rejects its output or
     * the wait is interrupted.
     */
    public static <OutputType> Result<OutputType>
        run(char[] input,
            ProcessOutputAnalyzer<OutputType> analyzer,
            String... cmdLine)
        throws ProcessExecutionException
    {
        Result<OutputType> result = new Result<OutputType>();
        try {
            Process process = new ProcessBuilder(cmdLine)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
            Writer stdin = new OutputStreamWriter(process.getOutputStream());
            if (input != null) {
                stdin.write(input);
            }
            stdin.close();
            InputStream stdout = process.getInputStream();
            if (analyzer != null) {
                result.outputResult = analyzer.analyzeOutput(cmdLine, stdout);
            }
            byte[] buffer = new byte[4096];
            while (stdout.read(buffer) != -1) {
                // drop what the analyzer left
            }
            result.processReturnResult = process.waitFor();
        } catch (IOException ioe) {
            throw new ProcessExecutionException(cmdLine, ioe.getMessage());
        } catch (InterruptedException ie) {
            throw new ProcessExecutionException(cmdLine, "interrupted");
        }
        return result;
    }
}
