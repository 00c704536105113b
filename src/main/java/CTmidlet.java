import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
   
  static RaceCanvas screen = null;
  static CTmidlet midlet = null;
  
  public final void startApp() { // called when the midlet becomes active
    // The first activation makes the canvas; a later one (a resume after pauseApp) wakes the game
    // thread. The canvas stays current while paused; setting it current again would make
    // MicroEmulator hide it once more after showing it.
    if (midlet == null || midlet == this) {
      midlet = this;
      if (screen == null) {
        screen = new RaceCanvas(midlet, Display.getDisplay(midlet));
      } else {
        if (screen!=null)
            screen.showNotify();
      }
    }
  }
  
  public final void pauseApp() { // called when the midlet becomes inactive
    if (screen!=null)
        screen.hideNotify();
  }
  
  final void shutdown() { // called when the midlet terminates
    // Dropping the static reference lets System.gc reclaim the canvas before notifyDestroyed.
    screen = null;
    System.gc();
    try {Thread.sleep(1000); } catch (Exception e) {}
    notifyDestroyed();
  }
  
  public final void destroyApp(boolean unconditional) { 
      //called when the midlet is being shut down
    if (screen!=null)
        RaceCanvas.instance.quitting=true;
  }
         
       
}
