/*
 * Drawing goes off-screen into an image through the public graphics field, and paint copies the
 * whole image at once. Key presses and pointer events go to an InputListener that can be swapped
 * at any time.
 */
package at.siemens.games.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BufferedCanvas extends Canvas {
    private Image buffer;
    public Graphics graphics;
    
    private InputListener listener;
    
    // anchor for drawing
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

    public BufferedCanvas(InputListener listener) {
        this.listener=listener;
        // The buffer is sized once, from the canvas size at construction.
        buffer=Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
    }

    public void clearBuffer(){
        // 16777215 is 0xFFFFFF, white, and that color stays set on the shared graphics afterwards.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    
    public void setListener(InputListener listener){
        this.listener=listener;
    }


    protected void paint(Graphics g){
        g.drawImage(buffer, 0, 0, ANCHOR);
    }

    protected void keyPressed(int keyCode) {
        listener.processUserInput(keyCode);
    }


    /**
     * Repeats are dropped, so a held key gives one processUserInput call.
     */
    protected void keyRepeated(int keyCode){
    }

    // pointer events: 0 = pressed, 1 = dragged, 2 = released
    protected void pointerPressed(int x, int y){
        listener.processPointerInput(x,y, 0);
    }

    protected void pointerDragged(int x, int y){
        listener.processPointerInput(x,y, 1);
    }

    protected void pointerReleased(int x, int y){
        listener.processPointerInput(x,y, 2);
    }



}
