/*
 * Checks the helpers in com.calvonex.util: capturing the output and exit code of a program run,
 * time limits, failed and missing programs, expanding ${NAME} variables, and encoding paths in
 * URLs.
 */
package com.calvonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.calvonex.util.ProgramRunner;
import com.calvonex.util.ProgramRunnerOutput;
import com.calvonex.util.ShellSupport;

/** com.calvonex.util, as the actions call it. */
public class UtilTest {
	@Test
	public void runsAProgramAndCapturesItsOutput() throws Exception {
		String[] env = ShellSupport.getenv().toArray(new String[0]);
		// The shell writes one line to each stream and exits with 3. Each stream is captured
		// separately, with one array element per line.
		ProgramRunnerOutput output = ProgramRunner.exec(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" },
			env, 10, false);
		assertArrayEquals(new String[] { "out" }, output.get_stdout());
		assertArrayEquals(new String[] { "err" }, output.get_stderr());
		assertEquals(3, output.get_exitcode());
		// The pattern holds literal backslash-n pairs, which printf turns into newlines, giving
		// the lines a and b.
		assertArrayEquals(new String[] { "a", "b" }, ProgramRunner.outputLines(new String[] { "printf", "a\\nb\\n" }, 10));
	}

	@Test(timeout = 30000)
	public void failuresOfAProgramRun() throws Exception {
		// A limit of 0 seconds must also time out, so zero does not mean unlimited.
		for (int seconds : new int[] { 1, 0 }) {
			try {
				ProgramRunner.exec(new String[] { "sleep", "10" }, null, seconds, false);
				fail("no time limit");
			} catch (TimeoutException e) {
			}
		}
		try {
			ProgramRunner.outputLines("false", 10);
			fail("a non-zero exit passed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Process exited with error 1"));
		}
		// A program that cannot start does not throw. Instead the result reports threw() as true
		// and an exit code of -1.
		ProgramRunnerOutput missing = ProgramRunner.exec(new String[] { "/no/such/program" }, null, 10, false);
		assertTrue(missing.threw());
		assertEquals(-1, missing.get_exitcode());
	}

	@Test
	public void shellSupport() throws Exception {
		// The unset B becomes empty, while the unclosed "${c" is left as it stands.
		assertEquals("a=1, b=, c=${c", ShellSupport.ExpandVars("a=${A}, b=${B}, c=${c", Map.of("A", "1")));
		// A space becomes "+" and "#" becomes "%23", while an existing "%20" is not encoded a
		// second time.
		assertEquals("file:/a+b/c%23d", ShellSupport.URLEncodePath("file:/a b/c#d", "UTF-8"));
		assertEquals("file:/a%20b", ShellSupport.URLEncodePath("file:/a%20b", "UTF-8"));
	}
}
