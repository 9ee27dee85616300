/*
 * Runs the MIDlet lifecycle around one GameCore canvas: the first start creates, shows and starts
 * it, later starts show it again and resume, pause is passed on, and destroy drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPANI extends MIDlet {

    public static GloftPANI   instance = null;
    public static GameCore       game = null;
    public static Display    display = null;

    public  GloftPANI() { 

        // Kept static so CameraCapture can fetch this MIDlet's Display.
        instance = this; 
    }

    public final void startApp() {

        if (display == null) { display = Display.getDisplay(this); }

        if (game == null) { 
        
            game = new GameCore();  
            display.setCurrent(game); 
            GameCore.startGame();                
        }
        else { display.setCurrent(game); GameCore.resumeGame(); }
    }

    public final void pauseApp() {

        GameCore.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {

        if (game != null) { game = null; }
       
        notifyDestroyed();
    } 
}
