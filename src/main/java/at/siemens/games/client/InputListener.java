/*
 * Callback for key codes and pointer events (0 press, 1 drag, 2 release).
 */
package at.siemens.games.client;

public interface InputListener {
	public void processUserInput(int keyCode);
	public void processPointerInput(int x, int y, int event);
}
