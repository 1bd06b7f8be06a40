package installer.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads what a process prints on its standard output and turns it
 * into a result.
 *
 * @see ProcessRunner
 */
public interface ProcessOutputAnalyzer<ResultType> {
    /**
     * Reads the process's standard output to its end.
     *
     * @param cmdLine The command line that printed the output, for
     * naming it in an error.
     */
    ResultType analyzeOutput(String[] cmdLine, InputStream output)
        throws IOException, ProcessExecutionException;

    /**
     * Returns the last non-empty line printed, such as the path that
     * "which" prints; no line at all is an error.
     */
    public static class LastLine implements ProcessOutputAnalyzer<String> {
        public String analyzeOutput(String[] cmdLine, InputStream output)
            throws IOException, ProcessExecutionException
        {
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(output));
            String lastLine = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lastLine = line;
                }
            }
            if (lastLine == null) {
                throw new ProcessExecutionException(cmdLine,
                                                    "it printed no line");
            }
            return lastLine;
        }
    }
}
