package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * One power-on of an emulated phone running a MIDlet of the suite: MicroEmulator headless, with its
 * record stores as files under the given home, in a class loader of its own so that a restart
 * begins with fresh static state as on a real phone. Reached by reflection for that reason.
 */
public final class Phone
{
  /**
   * Key codes handed to DisplayAccess.keyPressed and keyReleased by key(): the arrows, fire and
   * the two soft keys.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

  public final ClassLoader loader;
  private final Object access;

  Phone(File home) throws Exception
  {
    this(home, "com.ea.monopoly.MonopolyMIDlet");
  }

  /** Starts the MIDlet class; extra MicroEmulator options (such as --propertiesjad) come first. */
  public Phone(File home, String midlet, String... options) throws Exception
  {
    // Set before Headless starts so its file record stores go under home; the property is
    // process-wide, so the last Phone made sets it for all.
    System.setProperty("user.home", home.getPath());
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for( int i = 0; i < path.length; i++ )
    {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    // The parent is the platform loader, not the application loader, so every class on the class
    // path is loaded again here, with fresh statics, instead of being shared with the test.
    loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
    // Caller options come first, these fixed ones next, and the MIDlet class last.
    String[] fixed = { "--appclassloader", "system", "--logCallLocation", "false", "--rms", "file" };
    String[] args = new String[options.length + fixed.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    System.arraycopy(fixed, 0, args, options.length, fixed.length);
    args[args.length - 1] = midlet;
    // Headless.main runs on its own thread; as a daemon it does not keep the JVM alive once the
    // tests end.
    Thread t = new Thread(() -> {
      try
      {
        main.invoke(null, (Object)args);
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    });
    // Lookups through the context loader on that thread resolve in this phone's loader.
    t.setContextClassLoader(loader);
    t.setDaemon(true);
    t.start();
    Object a = null;
    // Polls every 20 ms for up to 20 s until the MIDlet is up; if it never is, access stays null.
    for( long end = System.currentTimeMillis() + 20000; a == null && System.currentTimeMillis() < end; Thread.sleep(20) )
    {
      a = call("org.microemu.MIDletBridge", "getMIDletAccess");
    }
    access = a;
  }

  /** A class of the phone's own loader; a plain name is tried in package unnamed, then unpackaged. */
  public Class<?> type(String name) throws Exception
  {
    try
    {
      // A name without a dot is tried in package unnamed first, so a class there hides an
      // unpackaged one of the same name.
      return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }
    catch( ClassNotFoundException e )
    {
      return loader.loadClass(name);
    }
  }

  /** A static field (or a field of an object, when owner is not a class name). */
  public Object get(Object owner, String field) throws Exception
  {
    Field f = field(owner, field);
    return f.get(owner instanceof String ? null : owner);
  }

  public void set(Object owner, String field, Object value) throws Exception
  {
    field(owner, field).set(owner instanceof String ? null : owner, value);
  }

  private Field field(Object owner, String name) throws Exception
  {
    // Walks up through the superclasses, so the nearest declaration wins; NoSuchFieldException
    // comes once the top class lacks it too.
    for( Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass(); ; c = c.getSuperclass() )
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch( NoSuchFieldException e )
      {
        if( c.getSuperclass() == null )
        {
          throw e;
        }
      }
    }
  }

  /** A static method of a class, or a method of an object found on the given class or interface. */
  public Object call(String cls, String name, Object... args) throws Exception
  {
    return invoke(type(cls), null, name, args);
  }

  public Object callOn(Object target, String cls, String name, Object... args) throws Exception
  {
    return invoke(type(cls), target, name, args);
  }

  private Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception
  {
    // Only methods declared on this class, not inherited ones; the first with that name and
    // argument count is taken, so overloads of equal arity are not told apart.
    for( Method m : c.getDeclaredMethods() )
    {
      if( m.getName().equals(name) && m.getParameterCount() == args.length )
      {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public Object display() throws Exception
  {
    return callOn(access, "org.microemu.MIDletAccess", "getDisplayAccess");
  }

  public Object current() throws Exception
  {
    return callOn(display(), "org.microemu.DisplayAccess", "getCurrent");
  }

  public Object midletAccess()
  {
    return access;
  }

  /** Presses and releases a key, then waits for the game loop to take it. */
  public void key(int code) throws Exception
  {
    callOn(display(), "org.microemu.DisplayAccess", "keyPressed", code);
    callOn(display(), "org.microemu.DisplayAccess", "keyReleased", code);
    // Gives the game loop 150 ms to take the key before the next one.
    Thread.sleep(150);
  }

  int engine(String field) throws Exception
  {
    // The field must hold an int, or the cast throws.
    return (Integer)get(get("GameScreen", "game"), field);
  }

  /** The screen as ARGB pixels, 176 x 220. */
  public int[] screen() throws Exception
  {
    return screen(176, 220);
  }

  /** The screen of a device of the given size as ARGB pixels. */
  public int[] screen(int width, int height) throws Exception
  {
    Class<?> image = type("javax.microedition.lcdui.Image");
    // The current screen is painted into an offscreen image of this size and read back; 176 x 220
    // gives 38720 pixels.
    Object img = image.getMethod("createImage", int.class, int.class).invoke(null, width, height);
    Object g = image.getMethod("getGraphics").invoke(img);
    callOn(display(), "org.microemu.DisplayAccess", "paint", g);
    int[] rgb = new int[width * height];
    image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class).invoke(img, rgb, 0, width, 0, 0, width, height);
    return rgb;
  }

  public interface Check
  {
    boolean test() throws Exception;
  }

  /** Waits until the check holds (a throw counts as not yet); false if it never does in time. */
  public static boolean until(Check c, long ms) throws InterruptedException
  {
    // The check runs at least once, even when ms is 0, and the deadline is looked at only after
    // each try.
    for( long end = System.currentTimeMillis() + ms; ; Thread.sleep(10) )
    {
      try
      {
        if( c.test() )
        {
          return true;
        }
      }
      catch( Exception e )
      {
      }
      if( System.currentTimeMillis() > end )
      {
        return false;
      }
    }
  }
}
