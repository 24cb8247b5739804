import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator, as the phone would, and drives the running game
 * through the canvas's own key and pointer handling. The game's classes live in MicroEmulator's
 * class loader, so they are reached by reflection.
 */
public final class GameDriver
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    public static ClassLoader loader;
    public static Object canvas;

    private GameDriver()
    {
    }

    /** A fresh record store folder for this JVM; restart() keeps it. */
    public static void start(boolean freshRecords) throws Exception
    {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if(freshRecords)
            deleteTree(home);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "RA"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> get("DoudizhuCanvas", "instance") != null, 10000);
        canvas = get("DoudizhuCanvas", "instance");
    }

    /** Starts the game and goes through the loading, the sound prompt (music off) and the intro. */
    public static void startToMenu(boolean freshRecords) throws Exception
    {
        start(freshRecords);
        waitFor(() -> state() == 1, 15000);
        key(SOFT_RIGHT);
        waitFor(() -> state() == 3 && ((Number)get(canvas, "splashTick")).intValue() >= 99, 20000);
        key(FIRE);
        waitFor(() -> state() == 4, 10000);
        pause(300);
    }

    /** Exits from the main menu and starts the MIDlet again in this JVM, keeping its records. */
    public static void restart() throws Exception
    {
        call(canvas, "exitApp");
        pause(500);
        startToMenu(false);
    }

    public static int state()
    {
        return ((Number)get("DoudizhuCanvas", "gameState")).intValue();
    }

    /** A press and a release: the canvas replays them on two frames. */
    public static void key(int code)
    {
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
        pause(250);
    }

    public static void keys(int... codes)
    {
        for(int code : codes)
            key(code);
    }

    public static void tap(int x, int y)
    {
        call(canvas, "pointerPressed", x, y);
        pause(120);
        call(canvas, "pointerReleased", x, y);
        pause(150);
    }

    public static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting, state " + (loader == null ? "-" : String.valueOf(state())));
            pause(30);
        }
    }

    public static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, loader);
        }
        catch(ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a game class, or a field of a game object. */
    public static Object get(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner instanceof String ? null : owner);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value)
    {
        try
        {
            field(owner, name).set(owner instanceof String ? null : owner, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object owner, String name)
    {
        return ((Number)get(owner, name)).intValue();
    }

    public static Object call(Object owner, String name, Object... args)
    {
        Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass();
        for(; c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterCount() == args.length)
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    }
                    catch(ReflectiveOperationException e)
                    {
                        throw new RuntimeException(e);
                    }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass();
        for(; c != null; c = c.getSuperclass())
            for(Field f : c.getDeclaredFields())
                if(f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if(children != null)
            for(File child : children)
                deleteTree(child);
        f.delete();
    }
}
