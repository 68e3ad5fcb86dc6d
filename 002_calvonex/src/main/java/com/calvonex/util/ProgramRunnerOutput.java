/*
 * Holds the result of one program run: its stdout and stderr lines, the exceptions caught, and the
 * exit code. It returns each of these as a String array, or all of them together as one labelled
 * listing.
 */
package com.calvonex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class ProgramRunnerOutput {

	public ProgramRunnerOutput(List<String> stdout, List<String> stderr,
			List<Exception> exceptions, int exitcode) {
		this.stdout = stdout;
		this.stderr = stderr;
		this.exceptions = exceptions;
		// threw() reports true exactly when the exceptions list is non-empty at construction time.
		if (exceptions.size() > 0) {
			this.threwException = true;
		}
		this.exitcode = exitcode;
	}

	/**
	 * Appends the exception's toString line, followed by one line for each stack frame.
	 */
	private void logException(Exception e, List<String> lines) {
		lines.add(e.toString());
		StackTraceElement[] stl = e.getStackTrace();
		for (int i = 0; i < stl.length; i++) {
			lines.add(stl[i].toString());
		}
	}

	public boolean threw() {
		return this.threwException;
	}

	public int get_exitcode() {
		return exitcode;
	}

	public String[] get_stdout() {
		return stdout.toArray(new String[0]);
	}

	public String[] get_stderr() {
		return stderr.toArray(new String[0]);
	}

	public String[] get_exceptions() {
		ArrayList<String> lines = new ArrayList<String>();
		ListIterator<Exception> iter = exceptions.listIterator();
		while (iter.hasNext()) {
			logException(iter.next(), lines);
		}
		return lines.toArray(new String[0]);
	}

	@Override
	public String toString() {
		List<String> all = new ArrayList<String>();
		all.add("*** STDOUT ***");
		all.addAll(stdout);
		all.add("*** STDERR ***");
		all.addAll(stderr);
		// The exception section appears only when threw() is true.
		if (threwException) {
			all.add("*** EXCEPTIONS ***");
			String[] exceptionLines = get_exceptions();
			for (int i = 0; i < exceptionLines.length; i++) {
				all.add(exceptionLines[i]);
			}
		}
		all.add("*** EXITCODE = "+exitcode+" ***");
		// Arrays.deepToString wraps all lines in brackets, separated by commas, e.g. "[*** STDOUT
		// ***, hello, *** STDERR ***, *** EXITCODE = 0 ***]".
		return Arrays.deepToString(all.toArray());
	}

	private boolean threwException = false;
	private List<String> stdout;
	private List<String> stderr;
	private List<Exception> exceptions;
	private int exitcode;

}
