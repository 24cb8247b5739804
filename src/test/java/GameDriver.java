import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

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

    /** The running game's CardManager. */
    public static Object cards()
    {
        return get("DoudizhuCanvas", "cardManager");
    }

    public static int phase()
    {
        return getInt(cards(), "phase");
    }

    /**
     * From the main menu: to the game-mode page, the entry mode (0 challenge, 1 star, 2 quick),
     * past the opponent page without hiring, into the table at the bidding.
     */
    public static void enterGame(int mode)
    {
        if(getInt(canvas, "menuPage") == 0)
        {
            key(FIRE);
            waitFor(() -> getInt(canvas, "menuPage") == 1 && !(Boolean)get(canvas, "moving"), 10000);
        }
        while(getInt(canvas, "cursorIndex") != mode)
        {
            key(RIGHT);
            waitFor(() -> (Boolean)get(canvas, "idle"), 5000);
        }
        key(FIRE);
        if(mode != 2)
        {
            waitFor(() -> state() == 10 && getInt("DoudizhuCanvas", "offsetX") == -240, 10000);
            pause(300);
            key(SOFT_RIGHT);
        }
        waitFor(() -> state() == 16 && phase() == 2, 30000);
    }

    /** At the start of the bidding: the player's turn, after a computer seat has bid 2. */
    public static void toPlayersBid()
    {
        waitFor(() -> phase() == 2, 30000);
        set(cards(), "activePlayer", (byte)0);
        set(cards(), "highSeat", 1);
        set(cards(), "highBid", 2);
    }

    /** The player bids 3 and leads as the lord. */
    public static void becomeLord()
    {
        toPlayersBid();
        while(getInt(cards(), "bidChoice") != 3)
            key(RIGHT);
        key(FIRE);
        waitFor(() -> phase() == 4, 10000);
    }

    /** Waits until the result panel has opened and takes keys. */
    public static void waitForResult()
    {
        waitFor(() -> phase() == 5 && getInt("DoudizhuCanvas", "slideX") == 20 && (Boolean)get("DoudizhuCanvas", "slideDoneBox"), 5000);
    }

    /** Plays the player's turns (passing the bid, then hint and play) until the hand's result. */
    public static void playHand()
    {
        long end = System.currentTimeMillis() + 240000;
        while(phase() != 5)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the hand did not end");
            if(getInt(cards(), "activePlayer") != 0 || phase() != 2 && phase() != 4)
            {
                pause(60);
            } else
            if(phase() == 2)
            {
                while(getInt(cards(), "bidChoice") != 0)
                    key(LEFT);
                key(FIRE);
            } else
            {
                key(48);
                key(FIRE);
            }
        }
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

    /** The headless emulator's screen, which the canvas paints into; null before the first frame. */
    public static BufferedImage screen() throws Exception
    {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        J2SEMutableImage image = (J2SEMutableImage)((EmulatorContext)context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        return image == null ? null : (BufferedImage)image.getImage();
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
