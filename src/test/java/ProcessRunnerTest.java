/*
 * Checks ProcessRunner and MacOSXMatlabRunner against real processes. It covers input reaching the
 * child's standard input and its exit code coming back, and the errors for a program that can't
 * start or prints nothing. It also checks that a MATLAB root without a program to run is named in
 * the IOException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import installer.common.ProcessExecutionException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessRunnerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void inputReachesProcessAndExitCodeComesBack() throws Exception {
        // cat echoes the input, so LastLine returns "secret" without its newline; exit 3 comes
        // back in the result rather than being thrown.
        ProcessRunner.Result<String> r =
            ProcessRunner.run("secret\n".toCharArray(),
                              new ProcessOutputAnalyzer.LastLine(),
                              "sh", "-c", "cat; exit 3");
        assertEquals("secret", r.outputResult);
        assertEquals(3, r.processReturnResult);
    }

    @Test
    public void missingProgramAndMissingOutputThrow() {
        try {
            ProcessRunner.run(null, "no-such-program-here");
            fail("a missing program was run");
        } catch (ProcessExecutionException expected) {
        }
        try {
            // true prints nothing, so LastLine throws, and the message names the command line
            // through ProcessExecutionException.
            ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), "true");
            fail("LastLine returned a line that was never printed");
        } catch (ProcessExecutionException expected) {
            assertTrue(expected.getMessage().contains("true"));
        }
    }

    @Test
    public void missingMatlabBinaryIsNamed() throws Exception {
        // An empty folder with a MATLAB-like name, so there is nothing to run; both run and launch
        // must put the root's path in their message.
        File root = tmp.newFolder("MATLAB_R2010a.app");
        try {
            MacOSXMatlabRunner.get().run(root, "exit", null, null);
            fail("ran a MATLAB that isn't there");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains(root.getPath()));
        }
        try {
            MacOSXMatlabRunner.get().launch(root, "path", root);
            fail("launched a MATLAB that isn't there");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains(root.getPath()));
        }
    }
}
