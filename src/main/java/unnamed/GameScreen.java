/*
 * Runs the game as a full-screen canvas whose frame loop is driven by Display.callSerially. Each
 * run pass applies pending show or hide requests, drains queued keys into the engine, and advances
 * either the engine or a staged class preload. It then draws and schedules the next pass. Key
 * events from the UI thread reach that loop through a synchronized 16-slot ring buffer, and
 * visibility changes arrive as pendingShow and pendingHide flags that run turns into pause and
 * resume calls. Most state is static, with the instance stored by the constructor backing the
 * helpers for screen size, repainting and the accelerometer. Settings and saved games are stored
 * as records with a signature and version header, and accelerometer readings set the shakeDetected
 * flag.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameScreen extends GameCanvas implements Runnable, DataListener
{
  private static Display display;
  public static MonopolyMIDlet midlet;
  public static int screenWidth;
  public static int screenHeight;
  public static GameScreen instance;
  
  // Accelerometer shake detection
  private SensorConnection sensorConnection = null;
  /**
   * Latest reading per channel, kept so that a batch carrying only some channels still passes full
   * x, y and z values on.
   */
  private int[] sensorValues = new int[3];
  /**
   * Filled only from a sensor with exactly three channels; dataReceived matches incoming data to
   * these names.
   */
  private String[] channelNames = new String[3];
  private String sensorUrl;
  
  //Shake Detection
  public static int moveThreshold = 72;
  
  public static int tiltThreshold = 120;
  
  public static int shakeThreshold = 200;
  
  public static boolean shakeDetected = false;
  
  
  /**
   * suspended is the applied paused state; pendingHide and pendingShow are requests from platform
   * callbacks that run consumes on the event thread.
   */
  private static boolean suspended;
  private static boolean pendingHide;
  private static boolean pendingShow;
  /**
   * Set by shutdown; once true, run returns without scheduling another pass, which ends the frame
   * loop.
   */
  private static boolean exited;
  
  /**
   * Absolute accelerations of the previous reading, compared with the next one by
   * updateAcceleration.
   */
  public int lastX;
  public int lastY;
  public int lastZ;
  
  public static Renderer renderer = null;
  private static Graphics canvasGraphics = null;
  
  /**
   * Ring buffer of key events: keyHead is the oldest slot and keyCount the number waiting, all
   * guarded by the array's lock.
   */
  private static int[] keyBuffer = new int[16];
  private static int keyHead;
  private static int keyCount;
  
  private static int languageCount;
  private static TextItem[] texts;
  
  /**
   * Stages 0 to 8 preload one class per frame and stage 9 creates the engine; stage is also the
   * progress bar's numerator.
   */
  public static int stage = 0;
  private static boolean loadError = false;
  
  private static ProgressBar progressBar = new ProgressBar();
  private static FontData[] fonts = new FontData[3];
  
  private static boolean soundEnabled;
  private static GameEngine game;
  private static GameData gameData;
  
  private static boolean vibrateEnabled;
  private static int vibrateDuration;
  /**
   * Start time of the current timed vibration, 0 when none is timed.
   */
  private static int vibrateStart;
  
  public static int gamesPlayed;
  public static int gamesWon;
  /**
   * Persisted statistics and options, written and read in a fixed order by saveSettings and
   * loadSettings.
   */
  public static int[] playerCash = new int[3];
  public static int[] playerTurns = new int[3];
  public static boolean[] options = new boolean[8];
  public static int language;

  public GameScreen(MonopolyMIDlet midlet, Display display)
  {
    super(false);
    
    // When several accelerometers are found, the last one's URL remains, with channel names from
    // the last three-channel one.
    SensorInfo[] sensorInfos = SensorManager.findSensors("acceleration", "user");
    SensorInfo sensorInfo;
    ChannelInfo[] channelInfos;
    for (int i = 0; i < sensorInfos.length; i++)
    {
      sensorInfo = sensorInfos[i];
      sensorUrl = sensorInfo.getUrl();

      sensorInfo.getPropertyNames();

      channelInfos = sensorInfo.getChannelInfos();
      if (channelInfos.length == 3)
      {
        for (int channelIndex = 0; channelIndex < channelInfos.length; channelIndex++)
        {
          channelNames[channelIndex] = channelInfos[channelIndex].getName();
        }
      }
    }
    
    // Static references let the static helpers reach the MIDlet, display and this canvas; a later
    // construction would replace them.
    GameScreen.midlet = midlet;
    GameScreen.display = display;
    GameScreen.instance = this;
    
    setFullScreenMode(true);
    GameScreen.screenWidth = this.getScreenWidth();
    GameScreen.screenHeight = this.getScreenHeight();
  }

  public final void startGame()
  {
    PlatformUtil.setTimeLimit(65000);
    
    try{
      // If the settings are missing or unreadable, loadSettings resets them to defaults and they
      // are written back, so the next start finds a valid file.
      if(!loadSettings())
      {
        saveSettings();
      }

      loadCount();
      repaintRegion(null);
    
      // Schedules the first run pass; each pass schedules the next.
      display.callSerially(this);
    }catch(OutOfMemoryError outOfMemory){
      midlet.errorMessage = "onStart " + outOfMemory.getClass().getName();
      midlet.showError(2);
    }catch(Throwable onStartException){
      midlet.errorMessage = "onStart " + onStartException.getClass().getName();
      midlet.showError(1);
    }
  }
  
  public final void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost)
  {
    // Each item's first integer sample is stored by channel name; an item whose lookup throws is
    // skipped, so the rest of the batch is still read.
    for (int index = 0; index < data.length; index++)
    {
      try
      {
        if (data[index].getChannelInfo().getName().compareTo(channelNames[0]) == 0)
        {
          sensorValues[0] = data[index].getIntValues()[0];
        }
        else if (data[index].getChannelInfo().getName().compareTo(channelNames[1]) == 0)
        {
          sensorValues[1] = data[index].getIntValues()[0];
        }
        else
        {
          if (data[index].getChannelInfo().getName().compareTo(channelNames[2]) == 0)
          {
            sensorValues[2] = data[index].getIntValues()[0];
          }
        }
      }
      catch (Exception e)
      {
      }
    }
    if (data[0].getChannelInfo().getName().compareTo(channelNames[0]) == 0)
    {
      sensorValues[0] = data[0].getIntValues()[0];
    }
    // The three stored values go on together, so a channel absent from this batch keeps its
    // previous reading.
    updateAcceleration(sensorValues[0], sensorValues[1], sensorValues[2]);
  }
  
  
  private void updateAcceleration(int accelerationX, int accelerationY, int accelerationZ)
  {
    // A shake needs all three magnitudes to fall by more than moveThreshold: with previous values
    // 300, 300, 300 and new 200, 200, 200, each drop is 100 > 72, so the flag is set. A rise never
    // triggers it.
    if (lastX - Math.abs(accelerationX) > moveThreshold && lastY - Math.abs(accelerationY) > moveThreshold && lastZ - Math.abs(accelerationZ) > moveThreshold)
    {
      lastX = Math.abs(accelerationX);
      lastY = Math.abs(accelerationY);
      lastZ = Math.abs(accelerationZ);
      shakeDetected = true;
    }
    else
    {
      // The last values are updated in both branches, so each comparison is against the
      // immediately preceding reading; this method sets the flag but never clears it.
      lastX = Math.abs(accelerationX);
      lastY = Math.abs(accelerationY);
      lastZ = Math.abs(accelerationZ);
    }
  }
  
  public final void openSensor()
  {
    // The connection is opened once and reused; if opening fails it stays null and no listener is
    // registered.
    if (sensorConnection == null)
    {
      try
      {
        sensorConnection = (SensorConnection)Connector.open(sensorUrl);
      }
      catch (Exception exc)
      {
      }
    }
    try
    {
      // Removes any listener already on the connection before this one is added.
      closeSensor();
    }
    catch (Exception exc)
    {
    }
    if (sensorConnection != null)
    {
      // A buffer size of 1 delivers each reading to dataReceived as it arrives.
      sensorConnection.setDataListener(this, 1);
    }
  }
  
  /**
   * Stops callbacks but keeps the connection open for a later openSensor; shutdown closes it.
   */
  public final void closeSensor()
  {
    if (sensorConnection != null)
    {
      try
      {
        sensorConnection.removeDataListener();
      }
      catch (Exception exc) { }
    }
  }
  
  /**
   * Saves settings and stops sound, vibration and the sensor before exited ends the frame loop.
   */
  public static void shutdown()
  {
    saveSettings();
    stopMedia();
    vibrate(0);
    if (instance != null && instance.sensorConnection != null)
    {
      try
      {
        instance.sensorConnection.close();
      }
      catch (Exception exc) { }
    }
    exited = true;
  }
  
  /**
   * These only record the request; run applies it on its next pass on the event thread.
   */
  public static void markShown()
  {
    pendingShow = true;
  }
  
  public static void markHidden()
  {
    pendingHide = true;
  }
  
  public final void hideNotify()
  {
    markHidden();
  }
  
  public final void showNotify()
  {
    markShown();
  }
  
  private static void pauseGame() throws java.io.IOException
  {
    // The request is consumed even when already suspended, so repeated hides pause the engine
    // once.
    pendingHide = false;
    if (!suspended)
    {
      suspended = true;
      PlatformUtil.pause();
      if (game != null) 
      {
        game.pause();
      }
    }
  }
  
  private static void resumeGame() throws java.io.IOException
  {
    pendingShow = false;
    if (suspended)
    {
      suspended = false;
      if (game != null) 
      {
        // pauseDelay is set before resume is called, so resume sees the 3000 value.
        game.pauseDelay = 3000;
      }
      if (game != null) 
      {
        game.resume();
      }
    }
  }

  public final void run()
  {
    if( exited )
    {
      return;
    }
    // While suspended with nothing pending, a pass only reschedules itself, keeping the loop alive
    // to notice a later show request.
    if( suspended && !pendingShow && !pendingHide )
    {
      display.callSerially(this);
      return;
    }
    else if( !suspended && !isShown() )
    {
      // A canvas that stops being shown without a hideNotify is marked hidden and paused on this
      // same pass.
      markHidden();
    }
    try 
    {
      // Hide wins when both are pending: this pass pauses and draws nothing, and a pending show
      // resumes the game on the next pass.
      if( pendingHide )
      {
        pauseGame();
        display.callSerially(this);
        return;
      }
      else if( pendingShow )
      {
        resumeGame();
      }
    
      // Input is polled and queued keys are dispatched before the stage update, so the update and
      // the frame drawn after it see this frame's keys.
      PlatformUtil.pollInput();
    
      processKeys();
    
      updateStage();
    
      // If exited was set during the update, the frame is neither drawn nor rescheduled.
      if( exited )
      {
        return;
      }
    
      drawFrame(getGraphics());
      flushGraphics();
    
      display.callSerially(this);
    }
    catch(OutOfMemoryError outOfMemory)
    {
      // An error stops the loop, as no further pass is scheduled, and shows an alert: code 2 for
      // out of memory, 1 otherwise.
      midlet.errorMessage = "run " + outOfMemory.getClass().getName();
      midlet.showError(2);
    }
    catch(Throwable onRunException)
    {
      midlet.errorMessage = "run " + onRunException.getClass().getName();
      midlet.showError(1);
    }
  }

  private static void repaintRegion(ProgressBar pb)
  {
    if( pb == null )
    {
      instance.repaint();
    }
    else
    {
      instance.repaint( pb.x, pb.y, pb.width, pb.height );
    }
  }

  public final void paint(javax.microedition.lcdui.Graphics graphics)
  {
    super.paint( graphics );
  }
  
  private static void drawFrame(Graphics g)
  {
    // The Renderer is rebuilt when none exists, when a different Graphics object is passed in, or
    // when the screen height no longer matches its own.
    if( renderer == null || canvasGraphics != g || instance.getScreenHeight() != renderer.height )
    {
      renderer = null;
      canvasGraphics = g;
      renderer = new Renderer( g, instance.getScreenWidth(), instance.getScreenHeight() );
    }
    renderer.setClip( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
    renderer.render();
    
    drawGameOrProgress();
  }
  
  public final void sizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
    repaintRegion( null );
  }
  
  public static int getScreenWidth()
  {
    return instance.getWidth();
  }
  
  public static int getScreenHeight()
  {
    return instance.getHeight();
  }
  
  public final void keyPressed(int keyCode)
  {
    // Keys arriving while suspended are dropped, not kept for after resume.
    if( suspended )
    {
      return;
    }
    queueKey( PlatformUtil.translateKey(keyCode) );
  }
  
  public final void keyReleased(int keyCode)
  {
    if( suspended )
    {
      return;
    }
    // Bit 31 marks a release; processKeys strips it again. With the bit set, the release of an
    // unmapped key (translated to 0) is queued and passed on as code 0, not dropped as a press is.
    queueKey( PlatformUtil.translateKey(keyCode) | 0x80000000 );
  }
  
  private static void queueKey(int k)
  {
    synchronized( keyBuffer )
    {
      // With 16 events waiting, new ones are discarded. The slot wraps: keyHead 14 and keyCount 3
      // write to (14 + 3) % 16 = 1.
      if( keyCount < 16 )
      {
        keyBuffer[ (keyHead + keyCount) % 16 ] = k;
        ++keyCount;
      }
    }
  }
  
  public static void clearKeys()
  {
    synchronized( keyBuffer )
    {
      // Slot contents are left as they are but become unreachable once keyCount is 0.
      keyHead = 0;
      keyCount = 0;
    }
  }
  
  private static void processKeys() throws java.io.IOException
  {
    while( true )
    {
      int k = 0;
      // Each event is taken under the lock but dispatched outside it, so key callbacks can keep
      // queueing while the engine handles a key.
      synchronized( keyBuffer )
      {
        if( keyCount > 0 )
        {
          k = keyBuffer[ keyHead ];
          --keyCount;
          ++keyHead;
          if( keyHead == 16 )
          {
            keyHead = 0;
          }
        }
      }
      // 0 ends the drain both when the queue is empty and when a zero press was queued; in that
      // case later events wait for the next frame.
      if( k == 0 )
      {
        break;
      }
      if( ( k & 0x80000000 ) == 0 )
      {
        dispatchKeyPress( k );
      }
      else 
      {
        dispatchKeyRelease( k & 0x7FFFFFFF );
      }
    }
  }
  
  private static void dispatchKeyPress( int k ) throws java.io.IOException
  {
    // The upper 16 bits carry a key kind and the lower 16 a code: 0x00020035 gives kind 2, code
    // 0x35.
    int kind = (k >> 16) & 0xFFFF;
    int code = k & 0xFFFF;
    if( game != null ) 
    {
      game.handleKey(kind, code);
    }
  }
  
  private static void dispatchKeyRelease( int k ) throws java.io.IOException
  {
    // A release hands the engine only the lower 16 bits; the kind is dropped.
    int code = k & 0xFFFF;
    if( game != null )
    {
      game.handleKeyRelease(code);
    }
  }

  public final void exitGame()
  {
    midlet.errorMessage = "exit No Error";
    // Code 0 makes showError destroy the application without an alert.
    midlet.showError(0);
  }

  private static void initGame() throws java.io.IOException
  {
    // Reached once, when loading gets to stage 9; from then on game is non-null and each frame
    // goes to game.update.
    gameData = new GameData();
    game = new GameEngine(instance,gameData);
    game.start();
  }

  public static boolean initLanguage() throws java.io.IOException
  {
    TextStore.init(midlet);
    boolean changed = false;
    // A negative result flags a change and is decoded as -1 - lang, so -3 gives language 2 with
    // changed true; language itself is left as it was.
    int lang = TextStore.readLanguage(language);
    new StringBuffer().append("initLanguage lang = ").append(lang).toString();
    if(lang <= -1)
    {
      lang = -1 - lang;
      changed = true;
    }
    else
    {
      language = lang;
    }
    // One TextItem is read per language, so loadCount must have set languageCount first, as
    // startGame does.
    texts = new TextItem[languageCount];
    for(byte index = 0; index < languageCount; index++)
    {
      texts[index] = TextStore.readText(index, 0, null);
    }

    // With at most one language there is no choice: the decoded value is taken and no change is
    // reported.
    if(languageCount <= 1)
    {
      language = lang;
      changed = false;
    }
    new StringBuffer().append("initLanguage - Check 4.  count: ").append(languageCount).append(" lang: ").append(lang).toString();

    TextStore.setLanguage(lang);

    return changed;
  }

  public static boolean setLanguage(int lang) throws java.io.IOException
  {
    new StringBuffer().append("setLanguage(").append(lang).append(")").toString();
    int before = TextStore.getRevision();
    boolean changed;
    // Fonts switch to the new language's font set only when the store accepts the language.
    if(changed = TextStore.setLanguage(lang))
    {
      language = lang;
      setFontsDataIndex(TextStore.getFontIndex(language));
    }
    // A change counts only if the text revision moved, even when TextStore.setLanguage reports success.
    if(TextStore.getRevision() == before)
    {
      changed = false;
    }
    return changed;
  }
  
  public static int getLanguageCount()
  {
    return languageCount;
  }
  
  /**
   * index is a language index, as texts holds one entry per language.
   */
  public static TextItem getText(int index)
  {
    return texts[index];
  }
  
  private static void loadCount() throws java.io.IOException
  {
    languageCount = TextStore.parseCount(PlatformUtil.readResource(519));
    new StringBuffer().append("count is: ").append(languageCount).toString();
  }
  
  public static TextItem loadText(int id)
  {
    return TextStore.readText(id, null);
  }
  
  public static TextItem loadTextInto(int id, TextItem reuse)
  {
    return TextStore.readText(id, reuse);
  }
  
  public static boolean textsEqual(TextItem first, TextItem second)
  {
    // The same object, including two nulls, is equal; a single null is not. Otherwise lengths and
    // then each char are compared.
    if( first == second )
    {
      return true;
    }
    else if( first == null || second == null )
    {
      return false;
    }
    else if( first.length != second.length )
    {
      return false;
    }
    short length = first.length;
    for( int i = 0; i < length; i++ )
    {
      if( first.charAt( i ) != second.charAt( i ) )
      {
        return false;
      }
    }
    return true;
  }

  public static int indexOfText( TextItem haystack, TextItem needle )
  {
    if( haystack == null || needle == null )
    {
      return -1;
    }
    if( haystack == needle )
    {
      return 0;
    }
    else if( haystack.length < needle.length )
    {
      return -1;
    }
    // Tries every start position up to max: for haystack ABCAB and needle CA, max is 3 and start 2
    // is returned.
    int max = haystack.length - needle.length;
    for( int start = 0; start <= max; ++start )
    {
      // Matching the first char first skips most start positions before the full comparison.
      if( haystack.charAt( start ) == needle.charAt( 0 ) )
      {
        boolean match = true;
        for( int offset = 0; offset < needle.length; ++offset )
        {
          if( haystack.charAt( start + offset ) != needle.charAt( offset ) )
          {
            match = false;
            break;
          }
        }
        if( match )
        {
          return start;
        }
      }
    }
    return -1;
  }
  
  public static void initFonts() throws java.io.IOException
  {
    // Fonts 0 and 1 share their second resource; all three must be loaded before setFontsDataIndex
    // or getFont is used.
    fonts[2] = new FontData(2);
    fonts[2].load(516, 517, 2, false);
    
    fonts[1] = new FontData(1);
    fonts[1].load(513, 514, 2, false);
    
    fonts[0] = new FontData(0);
    fonts[0].load(512, 514, 2, false);
  }
  
  
  public static void setFontsDataIndex(int index)
  {
      new StringBuffer().append("!!! setAllFontsDataIndex to ").append(index).toString();
      
      for(int i = 0; i < 3; i++)
      {
          if(fonts != null)
          {
              fonts[i].setDataIndex(index);
          }
      }
  }
  
  public static FontData getFont(int type)
  {
    return fonts[type];
  }
  
  private static void updateStage() throws java.io.IOException
  {
    PlatformUtil.getTime();
    // The polled key state reaches only the engine; during loading it is read and not used.
    int heldKeys = PlatformUtil.pollKey();
    if( game != null )
    {
      game.update(heldKeys);
    }
    else if( stage == 9 )
    {
      // stage is not advanced here, so from the next frame the engine branch runs.
      initGame();
    }
    else
    {
      // Preload one class per frame while the progress bar is shown
      try
      {
        // One class per frame lets the progress bar redraw between loads; a missing class only
        // sets loadError and loading goes on.
        if( stage == 0 )
        {
          Class.forName("n");
        }
        else if( stage == 1 )
        {
          Class.forName("l");
        }
        else if( stage == 2 )
        {
          Class.forName("p");
        }
        else if( stage == 3 )
        {
          Class.forName("g");
        }
        else if( stage == 4 )
        {
          Class.forName("h");
        }
        else if( stage == 5 )
        {
          Class.forName("d");
        }
        else if( stage == 6 )
        {
          Class.forName("j");
        }
        else if( stage == 7 )
        {
          Class.forName("i");
        }
        else if( stage == 8 )
        {
          Class.forName("q");
        }
      } catch (ClassNotFoundException e) {
        loadError = true;
      }
      // stage advances after a failed load too, so a missing class does not stall the sequence.
      ++stage;
    }
    // Runs every frame, loading or not, so a timed vibration is stopped when its time is up.
    checkVibrateStop();
    repaintRegion(null);
  }

  public static void drawProgress(Renderer r, int stage, int max)
  {
    r.fillArea(null, 0xDAF0E0);
    progressBar.setBounds(2, getScreenHeight() >> 1, getScreenWidth() - 4, 10);
    r.drawBar(progressBar, 0xFF0000);
    // Integer scaling by stage / max: on a 240-pixel screen the outline is 236 wide, so stage 4 of
    // 22 fills 236 * 4 / 22 = 42 pixels; multiplying first keeps the result from rounding to 0.
    progressBar.width = progressBar.width * stage / max;
    r.fillArea(progressBar, (loadError) ? 0xFF0000 : 0x0000FF );
  }

  private static void drawGameOrProgress()
  {
    if( game != null )
    {
      game.draw(renderer);
    }
    else
    {
      drawProgress( renderer, stage, 22 );
    }
  }
  
  public static void setSoundEnabled(boolean soundOn)
  {
    soundEnabled = soundOn;
    PlatformUtil.setSound(soundOn);
    // Turning sound off also stops whatever is playing.
    if( !soundEnabled )
    {
      stopAudio();
    }
  }
  
  public static void playTone(int tenths, int note) throws java.io.IOException
  {
    // Callers give the duration first, while PlatformUtil.playTone takes the note first.
    PlatformUtil.playTone( note, tenths, 0 );
  }
  
  public static boolean isKeyMapped(int keyCode)
  {
    return PlatformUtil.isMapped(keyCode);
  }
  
  public static void mapKey(int keyCode, int kind)
  {
    PlatformUtil.mapKey( keyCode, kind );
  }
  
  public static void stopAudio()
  {
    PlatformUtil.stopSound();
  }
  
  private static void stopMedia()
  {
    PlatformUtil.stopAll();
  }
  
  public static void setVibrateEnabled(boolean vibrateOn)
  {
    vibrateEnabled = vibrateOn;
  }
  
  public static void vibrate(int duration)
  {
    // While vibration is disabled nothing happens, including a stop request with 0.
    if( vibrateEnabled )
    {
      display.vibrate(duration);
      if( duration > 0 )
      {
        vibrateStart = PlatformUtil.getTime();
      }
      vibrateDuration = duration;
    }
  }
  
  private static void checkVibrateStop()
  {
    // With a start at 1000 and a duration of 500, the first frame at 1501 or later stops the
    // vibration. A start time of 0 counts as no timer.
    if( vibrateStart > 0 && PlatformUtil.getTime() - vibrateStart > vibrateDuration )
    {
      vibrate(0);
      vibrateStart = 0;
    }
  }

  public static void readInts(int[] dest, int count, int resId) throws java.io.IOException
  {
    // dest must have room for count values, read in order from the resource.
    DataInputStream input = PlatformUtil.openStream(resId);
    for(int index = 0; index < count; index++)
    {
      dest[index] = input.readInt();
    }
  }

  public static void readIntGrid(int[][] dest, int rows, int columns, int resId) throws java.io.IOException
  {
    // The resource must hold rows * columns ints in row-major order.
    DataInputStream input = PlatformUtil.openStream(resId);
    for(int row = 0; row < rows; row++)
    {
      for(int column = 0; column < columns; column++)
      {
        dest[row][column] = input.readInt();
      }
    }
  }
  
  public static boolean saveGame() throws java.io.IOException
  {
    boolean success = false;
    DataOutputStream dataOutputStream = null;
    try
    {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      
      // Header that loadGame checks: a signature, then format version 8, followed by the game
      // data.
      dataOutputStream.writeInt(4387);
      dataOutputStream.writeInt(8);
      
      GameData.write(dataOutputStream);
      
      // Only a return of 1 from writeFile counts as saved; any exception also gives false.
      if(PlatformUtil.writeFile("monopoly_savegame.dat", 1, byteArrayOutputStream.toByteArray()) == 1)
      {
        success = true;
      }
     }catch(Exception exception){
      success = false;
    }finally{
      PlatformUtil.closeStream(dataOutputStream);
    }
    
    return success;
  }
  
  public static boolean loadGame()
  {
    boolean success = false;
    DataInputStream dataInputStream = null;
    
    try
    {
      // A missing file, a wrong signature or a version other than 8 returns false without reading
      // GameData.
      byte[] byteArray = PlatformUtil.readFile("monopoly_savegame.dat", 1);
      if(byteArray == null)
      {
        success = false;
      }else{
        dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));
        
        int signature = dataInputStream.readInt();
         
        if(signature != 4387)
        {
          success = false;
        }else{
          int version = dataInputStream.readInt();
          
          if(version == 8)
          {
            GameData.read(dataInputStream);
            success = true;
          }else{
            success = false;
          }
        }
      }
    }catch(Exception exception){
      success = false;
    }finally{
      PlatformUtil.closeStream(dataInputStream);
    }
    
    return success;
  }
  
  private static boolean resetSettings()
  {
    int index;   
    // Defaults: language -1, every option on, all statistics zero.
    language = -1;
  
    for (index = 0; index < 8; index++)
    {
      options[index] = true;
    }
    
    gamesPlayed = 0;
    gamesWon = 0;
    
    for (index = 0; index < 3; index++)
    {
      playerCash[index] = 0;
      playerTurns[index] = 0;
    }
    
    return true;
  }
  
  public static boolean saveSettings()
  {
    boolean success = false;
    DataOutputStream dataOutputStream = null;
    
    try
    {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      
      // Layout that loadSettings reads back in the same order: signature, version, games played
      // and won, cash and turns for each of 3 players, language, then 8 option flags.
      dataOutputStream.writeInt(21074);
      dataOutputStream.writeInt(258);
      
      dataOutputStream.writeInt(gamesPlayed);
      dataOutputStream.writeInt(gamesWon);
      
      for (int index = 0; index < 3; index++)
      {
        dataOutputStream.writeInt(playerCash[index]);
        dataOutputStream.writeInt(playerTurns[index]);
      }
      
      dataOutputStream.writeInt(language);
      
      for (int index = 0; index < 8; index++)
      {
        System.out.println(new StringBuffer().append("int option is ").append(index).append(" value: ").append(options[index]).toString());
        dataOutputStream.writeBoolean(options[index]);
      }
      
      if(PlatformUtil.writeFile("settings.dat", 1, byteArrayOutputStream.toByteArray()) == 1)
      {
        success = true;
      }
    }catch(Exception exception){
      success = false;
    }finally{
      PlatformUtil.closeStream(dataOutputStream);
    }
    
    return success;
  }
  
  private static boolean loadSettings()
  {
    boolean success = false;
    
    DataInputStream dataInputStream = null;
    
    int signature = 0;
    int version = 0;
    
    try
    {
      byte[] byteArray = PlatformUtil.readFile("settings.dat", 1);
      if(byteArray != null)
      {
        dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));
        // Fields are assigned as they are read, before the header is checked; a bad header or a
        // failed read is undone below by resetSettings.
        signature = dataInputStream.readInt();
        version = dataInputStream.readInt();
        
        gamesPlayed = dataInputStream.readInt();
        gamesWon = dataInputStream.readInt();
        
        for (int index = 0; index < 3; index++)
        {
          playerCash[index] = dataInputStream.readInt();
          playerTurns[index] = dataInputStream.readInt();
        }
        
        language = dataInputStream.readInt();
        
        for (int index = 0; index < 8; index++)
        {
          options[index] = dataInputStream.readBoolean();
        }
        
        success = true;
      }
    }catch(Exception exception){
      success = false; 
    }finally{
      PlatformUtil.closeStream(dataInputStream);
    }
    
    // A missing file, short record or mismatched header restores defaults and returns false, which
    // makes startGame write a fresh file.
    if(!success || signature != 21074 || version != 258)
    {
      resetSettings();
      success = false;
    }
    
      // start using sensor
      if (options[7])
      {
        // Option 7 opens the sensor, also after a reset, because the defaults turn every option
        // on.
        instance.openSensor();
      }
    
    return success;
  }
  
  public static TextItem concatText(TextItem text, TextItem suffix)
  {
    // A single space separates the text from the suffix.
    return text.append(" ").append(suffix);
  }
  
  public static TextItem formatText(TextItem text, int number)
  {
    return text.append(" ").appendInt(number);
  }
}
