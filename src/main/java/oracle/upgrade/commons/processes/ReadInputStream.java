/*
 * Runs one daemon reader thread per child stream, copying every line into a caller-owned
 * StringBuffer and, optionally, a file. asynchronousRead builds the runnable and starts it. run
 * loops until end of stream or interruption, then closes the file. The buffer's content is
 * complete only after the caller has joined the thread.
 */
package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Drains the output of a child process on its own thread, so the child never blocks on a full
 * pipe while the caller writes to its stdin or waits for it.
 */
public final class ReadInputStream implements Runnable {
	private static final Language lang = Language.getInstance();

	private final InputStream in;
	/**
	 * Written on the reader thread and read by the caller after the join. StringBuffer's methods
	 * are synchronized.
	 */
	private final StringBuffer out;
	private final String fileName;
	private final UpgLogger logger;

	private ReadInputStream(InputStream in, StringBuffer out, String fileName, UpgLogger logger) {
		this.in = in;
		this.out = out;
		this.fileName = fileName;
		this.logger = logger;
	}

	/**
	 * Starts a thread that reads the stream to its end. Each line is appended to out followed by
	 * Constants.NEW_LINE and, when fileName is not null, also written to that file (which is
	 * created anew). The caller joins the returned thread before using out.
	 */
	public static Thread asynchronousRead(InputStream in, StringBuffer out, String fileName, UpgLogger logger) {
		Thread reader = new Thread(new ReadInputStream(in, out, fileName, logger), "ReadInputStream");
		// A daemon thread, so a reader still blocked on an open stream does not keep the JVM alive
		// at exit.
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	@Override
	public void run() {
		Writer file = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			if (fileName != null) {
				// FileWriter truncates an existing file. Because it is opened inside the try, a
				// failure to open it lands in the IOException handler, and the reader is still
				// closed.
				file = new FileWriter(fileName);
			}
			String line;
			// Interruption is checked only between lines; a readLine blocked on the pipe keeps
			// waiting until data or end of stream arrives.
			while (!Thread.currentThread().isInterrupted() && (line = br.readLine()) != null) {
				out.append(line).append(Constants.NEW_LINE);
				if (file != null) {
					file.write(line + Constants.NEW_LINE);
					// Flushed after every line, so the file keeps up with the child while it still
					// runs.
					file.flush();
				}
			}
		} catch (IOException e) {
			// also reached when the process is destroyed while its output is being read
			logger.warn(lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage(), e,
					lang.txt("IOEXCEPTION_ERROR") + " " + fileName);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException ignored) {
					// the output already read stays in out
				}
			}
		}
	}
}
