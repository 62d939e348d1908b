/*
 * Draws a percentage on one console line, redrawn every 100 ms by run until setProgress reports
 * 100 or more. setProgress and show share progress and finished under the object's lock, so the
 * finish lines print once and never mix with a redraw.
 */
package oracle.upgrade.autoupgrade.utils.ux;

/**
 * Shows on the console how far a long task is, until it reaches 100 %, then prints the finish
 * message. The style "SPIN" adds a turning wheel. It runs as a daemon thread, so it never keeps
 * the program alive.
 */
public class ProgressBar extends Thread {
	private static final char[] WHEEL = {'|', '/', '-', '\\'};
	private static final long REFRESH_MS = 100;

	private final String finishMessage;
	private final boolean spin;
	private double progress = 0;
	private boolean finished = false;
	private int turn = 0;

	public ProgressBar(String finishMessage, String style) {
		super("ProgressBar");
		// setDaemon must come before start, so it is set here.
		setDaemon(true);
		this.finishMessage = finishMessage;
		this.spin = "SPIN".equalsIgnoreCase(style);
	}

	/**
	 * @param percent done so far, 0 to 100; at 100 the finish message is printed at once
	 */
	public synchronized void setProgress(double percent) {
		this.progress = percent;
		if (percent >= 100 && !finished) {
			finished = true;
			System.out.println("\r100%");
			System.out.println(finishMessage);
		}
	}

	@Override
	public void run() {
		while (show()) {
			try {
				Thread.sleep(REFRESH_MS);
			} catch (InterruptedException e) {
				// An interrupt ends drawing without printing the finish message.
				return;
			}
		}
	}

	private synchronized boolean show() {
		if (!finished) {
			// The value is truncated, so 42.9 shows as 42; NaN shows as 0.
			final long shown = Double.isNaN(progress) ? 0 : (long) progress;
			System.out.print("\r" + (spin ? WHEEL[turn++ % WHEEL.length] + " " : "") + shown + "%");
			System.out.flush();
		}
		return !finished;
	}
}
