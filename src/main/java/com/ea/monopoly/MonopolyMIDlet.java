/*
 * Runs the game as a MIDP application. The first start sets up the platform, creates the
 * GameScreen canvas and starts its frame loop; later starts only bring the canvas back and flag it
 * shown. Pausing flags the canvas hidden, and destruction shuts the screen down before notifying
 * the platform. Errors appear in an alert that stays up until dismissed, and dismissing it ends
 * the application.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.PlatformUtil;

public class MonopolyMIDlet extends MIDlet implements CommandListener
{
  public String errorMessage;
  
  private Display display;
  private GameScreen gameScreen;
  public Alert errorAlert;

  public void startApp()
  {
    // display is null only before the first startApp, so the platform, canvas and frame loop are
    // created once.
    if( display == null )
    {
      PlatformUtil.initPlatform();
      display = Display.getDisplay(this);
      gameScreen = new GameScreen(this,display);
      
      display.setCurrent(gameScreen);
      gameScreen.startGame();
    }
    else if( gameScreen != null )
    {
      display = Display.getDisplay(this);
      display.setCurrent(gameScreen);
      GameScreen.markShown();
    }
  }

  public void pauseApp()
  {
    if( gameScreen != null )
    {
      GameScreen.markHidden();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    // Clearing gameScreen makes a repeated destroyApp skip the shutdown.
    if( gameScreen != null ) 
    {
      GameScreen.shutdown();
      gameScreen = null;
    }
    notifyDestroyed();
  }
  
  public final void showError(int errno)
  {    
    // Code 0 is a normal exit and closes at once with no alert; any other code shows errorMessage,
    // which callers set just before.
    if(errno != 0)
    {
      errorAlert = new Alert( ("Error (" + errno + ")"), ("Reboot your handset then restart the game. Error:" + errno + " " + errorMessage), null, AlertType.ERROR);
      // Alert.FOREVER keeps the alert up until dismissed, so commandAction is what closes the
      // application.
      errorAlert.setTimeout(Alert.FOREVER);
      errorAlert.setCommandListener(this);
      display.setCurrent(errorAlert);
    }
    else
    {
      destroyApp(false);
    }
  }
  
  public void commandAction(Command cmd, Displayable dsp)
  {
    // Only the dismiss command of the current error alert ends the application; other commands are
    // ignored.
    if(dsp == errorAlert && cmd == Alert.DISMISS_COMMAND)
    {
      destroyApp(false);
    }  
  }
  
  public void initApp()
  {
    errorMessage = "no error string set";
  }
}
