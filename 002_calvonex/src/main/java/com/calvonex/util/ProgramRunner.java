/*
 * Runs an external program on its own thread under a time limit and gathers its standard output,
 * standard error, exit code and caught exceptions into a ProgramRunnerOutput. exec gives a Worker
 * to a FutureTask on a new thread and waits up to timeout_secs for it. The Worker starts the
 * process and reads stdout itself, while an InputStreamDrainerThread reads stderr; it then waits
 * for the exit code. If the wait times out or fails, exec cancels the task and calls terminate,
 * which destroys the process once the exec attempt has finished.
 */
package com.calvonex.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ProgramRunner {

	/**
	 * Reads a stream line by line into output until end of stream; any exception ends the loop and
	 * is kept in exceptions instead of being thrown.
	 */
	private static class InputStreamDrainerThread extends Thread {
		private InputStream fInputStream;

		public InputStreamDrainerThread(InputStream inputStream) {
			fInputStream = inputStream;
		}

		@Override
		public void run() {
			try {
				InputStreamReader inComingRawChars =
					new InputStreamReader(fInputStream);
				BufferedReader inComingChars =
					new BufferedReader(inComingRawChars);
				String line;
				while ((line = inComingChars.readLine()) != null)
					output.add(line);
			} catch (Exception e) {
				exceptions.add(e);
			}
		}

		/**
		 * Filled only by the drainer thread; callers read these lists after join, which makes the
		 * thread's writes visible to them.
		 */
		public List<String> output = new ArrayList<String>();
		public List<Exception> exceptions = new ArrayList<Exception>();
	}

	private static class Worker implements Callable<ProgramRunnerOutput> {
		/**
		 * volatile because terminate reads it on the thread that called exec, while call sets it
		 * on the worker thread.
		 */
		private volatile boolean fExecCalled;
		/**
		 * Either a String[] of program and arguments or a single command String; any other type
		 * fails the String cast in call.
		 */
		private Object fArgs;

		private Object envp;
		private boolean throwsOnError;

		public Worker(Object args, Object envp, boolean throwsOnError) {
			this.fArgs = args;
			this.envp = envp;
			this.throwsOnError = throwsOnError;
		}

		@Override
		public ProgramRunnerOutput call() throws Exception {
			List<String> stdout;
			List<Exception> exceptions = new ArrayList<Exception>();
			int exitcode = -1;

			try {
				// Tell the process to run
				// This will throw if there is an error, e.g. the program does
				// not exist
				if (fArgs instanceof String[]) {
					if (envp == null) {
						fProcess = Runtime.getRuntime().exec((String[]) fArgs);
					} else {
						fProcess =
							Runtime.getRuntime().exec((String[]) fArgs,
									(String[]) envp);
					}
				} else {
					if (envp == null) {
						fProcess = Runtime.getRuntime().exec((String) fArgs);
					} else {
						fProcess =
							Runtime.getRuntime().exec((String) fArgs,
									(String[]) envp);
					}
				}
			} catch (Exception e) {
				if (throwsOnError) {
					throw e;
				} else {
					exceptions.add(e);
				}
				return new ProgramRunnerOutput(new ArrayList<String>(),
						new ArrayList<String>(), exceptions, -1);
			} finally {
				// Set even when exec throws, so terminate stops spinning once the attempt is over,
				// whether or not a process was created.
				fExecCalled = true;
			}

			// Stderr is read on a second thread so that a program which fills its stderr pipe
			// cannot stall while this thread blocks on stdout.
			InputStreamDrainerThread errorStreamDrainer =
				new InputStreamDrainerThread(fProcess.getErrorStream());
			errorStreamDrainer.start();

			// Read out the stdout until nothing is left
			BufferedReader inComingRawChars =
				new BufferedReader(new InputStreamReader(
							fProcess.getInputStream()));
			stdout = new ArrayList<String>();
			try {
				String line;
				while ((line = inComingRawChars.readLine()) != null)
					stdout.add(line);

				// With throwsOnError false, a failure while reading or waiting leaves exitcode at
				// -1, and the result reports that value.
				exitcode = fProcess.waitFor();
			} catch (Exception e) {
				if (throwsOnError) {
					throw e;
				} else {
					exceptions.add(e);
				}
			}
			// The join must come before errorStreamDrainer's output and exceptions lists are read
			// below.
			errorStreamDrainer.join();
			fProcess.getOutputStream().close();
			inComingRawChars.close();
			fProcess.getErrorStream().close();
			// Checked before the drainer's exceptions are merged, so with throwsOnError a nonzero
			// exit becomes this exception and no result is returned.
			if (exitcode != 0 && throwsOnError) {
				throw new Exception("Process exited with error "+exitcode);
			}
			exceptions.addAll(errorStreamDrainer.exceptions);
			return new ProgramRunnerOutput(stdout,
							errorStreamDrainer.output, exceptions, exitcode);
		}

		/**
		 * Spins until exec has been attempted, so a process that starts just after a timeout is
		 * still destroyed; or until the worker thread ends, for a task cancelled before call() ran.
		 */
		void terminate(Thread worker) {
			while (!fExecCalled && worker.isAlive())
				Thread.yield();

			if (fProcess != null)
				fProcess.destroy();
		}

		private Process fProcess = null;
	}

	/**
	 * Returns only the stdout lines; throwsOnError is true, so a failed start, a read error or a
	 * nonzero exit throws instead.
	 */
	public static String[] outputLines(Object args, int timeout_secs) throws Exception {
		return exec(args, null, timeout_secs, true).get_stdout();
	}

	// Exec the program and wait for its completion
	public static ProgramRunnerOutput exec(Object args, Object envp, int timeout_secs, boolean throwsOnError)
	throws Exception {

		Worker runner = new Worker(args, envp, throwsOnError);
		FutureTask<ProgramRunnerOutput> task = new FutureTask<ProgramRunnerOutput>(runner);
		Thread t = new Thread(task);
		t.start();
		try {
			// A TimeoutException after timeout_secs (for example, 5) lands in the catch below, as
			// does an ExecutionException wrapping whatever call threw.
			return task.get(timeout_secs, TimeUnit.SECONDS);
		} catch (Exception e) {
			// cancel(true) interrupts the worker thread; terminate then destroys any process that
			// was started, and only then is the exception rethrown to the caller.
			task.cancel(true);
			runner.terminate(t);
			throw e;
		}
	}
}
