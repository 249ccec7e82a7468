/*
 * Sink for debug text, exceptions and profiling output, switchable by mute and unmute.
 */
package at.siemens.games.net;

public interface Logger {
	public void debug(Object o);
	public void error(Exception e);

	public void profile(Object o);

	public void unmute();
	public void mute();

}
