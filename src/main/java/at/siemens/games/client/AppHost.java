/*
 * Declares what a host gives a loaded application: its display and canvas, app properties, startup
 * status text, alerts that may end the app, and shutdown.
 */
package at.siemens.games.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public interface AppHost {

    Display getDisplay(); // Display.getDisplay(midlet)

    Canvas getCanvas(); // SplashScreen canvas

    String getAppProperty(String s); 

    void displayStartUpMsg(String msg);

    void showAlert(String msg, boolean exit);
    void waitForAlert();

    void destroyApp(boolean unconditional);
    void notifyAppEnd();
}
