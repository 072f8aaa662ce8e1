/*
 * Starts the game: the constructor creates the canvas, applies the language from the
 * "default-lang" application property, shows the canvas and forces a first paint. It then calls
 * loadStage for stages 0 and 1 and runs the canvas on its own thread. A missing or non-numeric
 * property keeps the canvas's default, and a negative one becomes 0.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class USoccer extends MIDlet
{

   private TournamentCanvas gameScreen;//implements the run method
   private Thread gameThread = null;
   
   
   public USoccer()
   {
	   gameScreen = new TournamentCanvas(this);   
	    try
	    {
	    	String originalLang = getAppProperty("default-lang");
	    	gameScreen.pendingLanguage = Integer.parseInt(originalLang);
	    	if(gameScreen.pendingLanguage < 0)
	    	{
	    		gameScreen.pendingLanguage = 0;
	    	}
	    }
	    catch(Exception e)
	    {
	    	
	    }
	    
	 	Display.getDisplay(this).setCurrent(gameScreen);
	 	
	 	gameScreen.repaint();
	 	// Blocks until the first frame is painted, so the screen is drawn before loadStage runs.
	 	gameScreen.serviceRepaints();
	 	
		gameScreen.loadStage(0);
		
		
		gameScreen.loadStage(1);
	    gameThread = new Thread(gameScreen);
	    gameThread.start();
	         
   }
   
   public void startApp()
   {  	
   }
   

    public void pauseApp()
    {
	    // The game thread reads this flag; the MIDlet does not clear it again here.
	    gameScreen.paused = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
      Display.getDisplay(this).setCurrent(null);//tell the display that we need no more drawings
     notifyDestroyed();
      gameScreen.sprites.removeAllElements();
    }
    
    
}
