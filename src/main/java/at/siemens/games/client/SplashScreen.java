package at.siemens.games.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends MIDlet implements AppHost{

    private Image splash;
    private String statusText;
    private SplashCanvas canvas;

    public SplashScreen() {
        splash=null;
        statusText=null;
        canvas=null;

        try {
            // If the image cannot be loaded, splash stays null and paint draws no image.
            splash=Image.createImage("/images/splash.png");
        } catch (Throwable th){

        }
        statusText="loading...";
        canvas= new SplashCanvas(this);
    }

    public void pauseApp(){
    }


    Application app=null;
    private Thread loader=null;
    // when app is in foreground
    public void startApp() 	{
        // On a resume after pauseApp the application is already loaded and keeps its screen.
        if (loader!=null)
            return;
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);

        // The class named by the AppClass property needs a public no-argument constructor and must
        // implement Application. It is loaded on its own thread so startApp returns and the canvas
        // can paint meanwhile. The thread starts once the canvas is current, so no alert the
        // application shows is replaced by it.
        loader = new Thread(){
            public void run(){
                try {
                    app=(Application) Class.forName(getAppProperty("AppClass")).newInstance();
                    app.init(SplashScreen.this, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//run
        };
        display.callSerially(new Runnable(){
            public void run(){
                loader.start();
            }
        });
    }

    public void destroyApp(boolean unconditional){
    }


    // interface methods
    Alert alert=null;
    public void showAlert(String msg, boolean exit){
        System.out.println("msg:"+msg);
        if (alert==null)
            alert= new Alert("Message", "", null, AlertType.ERROR);

        alert.setString(msg);
        alert.setTimeout(Alert.FOREVER);
        // The alert returns to the current screen, or to the splash canvas when nothing is shown
        // yet. An alert that is already shown just takes the new text and keeps its return screen.
        Displayable dp=getDisplay().getCurrent();
        if (dp==null)
            dp=canvas;
        if (dp!=alert)
            getDisplay().setCurrent(alert, dp);

        if (exit){
            statusText="aborting...";
            // Polls every 200 ms, first until the alert appears and then until it is dismissed,
            // before ending the MIDlet.
            new Thread(){
                public void run(){
                    try {
                        while (!alert.isShown()){
                            Thread.sleep(200);
                        }
                        while (alert.isShown()){
                            Thread.sleep(200);
                        }
                    } catch (Throwable th){}
                    // alert dismissed: end the application
                    destroyApp(true);
                    notifyDestroyed();
                }
            }.start();
            return;
        }
    }

    /**
     * If no alert was ever created, the NullPointerException is caught and the method returns at
     * once.
     */
    public void waitForAlert(){
        try {
            while (alert.isShown()){
                Thread.sleep(200);
            }
        } catch (Throwable th){ return; }
    }

    public void notifyAppEnd(){
        notifyDestroyed();
    }


    public Canvas getCanvas(){
        return canvas;
    }


    // use for printing something during startup process
    public void displayStartUpMsg(String str){
        System.out.println("status:"+str);
        statusText=str;
        canvas.repaint();
    }

    public Display getDisplay(){
        return Display.getDisplay(this);
    }

    static class SplashCanvas extends Canvas {
        private Font font;
        private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
        private int textHeight;

        private final SplashScreen screen;

        SplashCanvas(SplashScreen screen) {
            this.screen = screen;
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_SMALL);
            textHeight=-1;
        }

        protected void paint(Graphics g){
            g.setColor(16777215);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x0);

            // draw image in the center of the screen
            if (screen.splash != null) {
                // Centers the image, e.g. a 128x160 screen and a 100x40 image give x=14, y=60.
                int x = (getWidth() - screen.splash.getWidth()) / 2;
                int y = (getHeight() - screen.splash.getHeight()) / 2;
                g.drawImage(screen.splash, x, y, ANCHOR);
            }

            g.drawRect(0,0, getWidth()-1, getHeight()-1);
            // The font height is measured once, on the first paint. Each paint gets a fresh
            // Graphics, so the font is set every time.
            if (textHeight==-1){
                textHeight=font.getHeight();
            }
            g.setFont(font);

            if (screen.statusText!=""){
                // The bar is textHeight+4 high at the bottom edge. With height 160 and textHeight
                // 13 it spans y=143..159, and text starts at y=144.
                g.fillRect(0, getHeight()-textHeight-4,getWidth(),textHeight+4);
                g.setColor(16777215);
                g.drawString(screen.statusText, 5, (getHeight()-textHeight-3), ANCHOR);
            }
        }

        protected void keyPressed(int keyCode) {
            if (keyCode==-12)
                screen.notifyAppEnd();
        }
    }




}
