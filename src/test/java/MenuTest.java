import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Start-up to the main menu and the menu's pages, driven through the running game's keys. The
 * tests share one run of the game, so they go in name order and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void a1LoadingBarFillsThenSoundPrompt() throws Exception
    {
        GameDriver.start(true);
        // Bar widths on screen while loading; a white pixel beside the bar means a half-drawn frame.
        List<Integer> widths = new ArrayList<>();
        while(state() == 0)
        {
            BufferedImage screen = GameDriver.screen();
            int width = 0;
            for(int x = 20; screen != null && x < 222; x++)
                if((screen.getRGB(x, 302) & 0xffffff) == 0xffffff)
                    width++;
            if(width > 0 && (screen.getRGB(10, 302) & 0xffffff) == 0 && (screen.getRGB(230, 302) & 0xffffff) == 0)
                widths.add(width);
            GameDriver.pause(20);
        }
        assertTrue(widths.toString(), widths.get(0) < 200 && widths.get(widths.size() - 1) == 200);
        for(int i = 1; i < widths.size(); i++)
            assertTrue(widths.toString(), widths.get(i) >= widths.get(i - 1));
        assertEquals(1, state());
    }

    @Test
    public void a2SoundPromptLeftSoftKeyMusicOnRightOff() throws Exception
    {
        press(SOFT_LEFT);
        until(() -> state() == 2);
        assertTrue(on("musicOn"));
        assertEquals(1, num("musicLevel"));
        GameDriver.call("DoudizhuCanvas", "exitApp");
        GameDriver.pause(500);
        GameDriver.start(false);
        until(() -> state() == 1);
        press(SOFT_RIGHT);
        until(() -> state() == 2);
        assertFalse(on("musicOn"));
        assertEquals(0, num("musicLevel"));
    }

    @Test
    public void a3IntroWaitsForAKeyThenMainMenu()
    {
        until(() -> state() == 3 && num("splashTick") == 99);
        GameDriver.pause(500);
        assertEquals(3, state());
        assertEquals(99, num("splashTick"));
        press(FIRE);
        // another press taken on the slide's last frame, tick 110, still ends the intro
        until(() -> num("splashTick") >= 110);
        press(FIRE);
        until(MenuTest::menuIdle);
        assertEquals(0, num("menuPage"));
        assertEquals(0, num("cursorIndex"));
    }

    @Test
    public void b1MenuTurnsWithLeftAndRight()
    {
        turnTo(0);
        for(int[] step : new int[][] {{LEFT, 5}, {RIGHT, 0}, {RIGHT, 1}})
        {
            press(step[0]);
            // the host plays its turn while the entries move round
            until(() -> hostAction() == 1);
            until(() -> menuIdle() && num("cursorIndex") == step[1]);
            assertNotEquals(1, hostAction());
        }
    }

    @Test
    public void b2SettingsChangeMusicVibrationTips()
    {
        openPage(1, 6, () -> num("offsetX") == -240);
        assertEquals(0, num("menuIndex"));
        // row 0: music level 0 to 3, level 0 is music off
        for(int[] step : new int[][] {{RIGHT, 1}, {LEFT, 0}, {LEFT, 3}, {RIGHT, 0}})
        {
            pressUntil(step[0], () -> num("musicLevel") == step[1]);
            assertEquals(step[1] != 0, on("musicOn"));
        }
        pressUntil(DOWN, () -> num("menuIndex") == 1);
        pressUntil(RIGHT, () -> !on("vibrateOn"));
        pressUntil(LEFT, () -> on("vibrateOn"));
        pressUntil(DOWN, () -> num("menuIndex") == 2);
        pressUntil(LEFT, () -> !on("tipsOn"));
        pressUntil(RIGHT, () -> on("tipsOn"));
        pressUntil(DOWN, () -> num("menuIndex") == 0);
        pressUntil(UP, () -> num("menuIndex") == 2);
        back();
    }

    @Test
    public void b3RankingHelpContactScrollAndGoBack()
    {
        openPage(2, 7, () -> num("offsetX") == 240 && on("menuReady"));
        assertEquals(0, num("scrollIndex"));
        pressUntil(DOWN, () -> num("scrollIndex") == 1);
        pressUntil(DOWN, () -> num("scrollIndex") == 2);
        pressUntil(UP, () -> num("scrollIndex") == 1);
        back();
        // Help and contact roll their text in up to scrollOffset 0. Help's 12 lines scroll in its
        // 8 rows; contact's 5 lines fit and stay.
        for(int[] page : new int[][] {{3, 8, -240, 1}, {4, 9, 240, 0}})
        {
            openPage(page[0], page[1], () -> num("offsetX") == page[2] && on("menuReady") && num("scrollOffset") == 0);
            pressAndWait(DOWN);
            assertEquals(page[3], num("scrollOffset"));
            pressAndWait(UP);
            assertEquals(0, num("scrollOffset"));
            back();
        }
    }

    @Test
    public void b4FirstEntryOpensGameModePage()
    {
        turnTo(0);
        press(FIRE);
        // the host zooms, then the page turns
        until(() -> hostAction() == 2);
        until(() -> menuIdle() && num("menuPage") == 1);
        assertEquals(0, num("cursorIndex"));
        press(SOFT_RIGHT);
        until(() -> hostAction() == 2);
        until(() -> menuIdle() && num("menuPage") == 0);
        assertEquals(0, num("cursorIndex"));
    }

    @Test
    public void z9ExitEntryEndsProgram()
    {
        turnTo(5);
        press(FIRE);
        until(() -> on("stopped"));
        // the frame that took the key ends, and no other follows
        int frames = num("frameCount");
        GameDriver.pause(500);
        assertTrue(num("frameCount") <= frames + 1);
    }

    /** Turns the main menu to the entry, opens it and waits until the page has arrived. */
    private static void openPage(int entry, int page, BooleanSupplier arrived)
    {
        turnTo(entry);
        press(FIRE);
        until(() -> state() == page && arrived.getAsBoolean());
    }

    /** The right soft key leaves the page for the menu, on the same entry. */
    private static void back()
    {
        int entry = num("cursorIndex");
        press(SOFT_RIGHT);
        until(MenuTest::menuIdle);
        assertEquals(entry, num("cursorIndex"));
    }

    private static void turnTo(int entry)
    {
        while(num("cursorIndex") != entry)
        {
            int next = (num("cursorIndex") + 1) % 6;
            pressUntil(RIGHT, () -> menuIdle() && num("cursorIndex") == next);
        }
    }

    private static boolean menuIdle()
    {
        return state() == 4 && on("idle") && !on("animating") && !on("moving");
    }

    private static void pressUntil(int code, BooleanSupplier condition)
    {
        press(code);
        until(condition);
    }

    /** A press, then three frames: the key has been taken. */
    private static void pressAndWait(int code)
    {
        int frames = num("frameCount");
        press(code);
        until(() -> num("frameCount") >= frames + 3);
    }

    /**
     * A press and a release through the emulator's keypad path; the canvas takes them on the next
     * two frames.
     */
    private static void press(int code)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    private static void until(BooleanSupplier condition)
    {
        GameDriver.waitFor(condition, 15000);
    }

    private static int state()
    {
        return GameDriver.state();
    }

    private static int hostAction()
    {
        return GameDriver.getInt(((Object[])GameDriver.get(GameDriver.canvas, "sprites"))[5], "action");
    }

    /** A field of the canvas, its own or static. */
    private static int num(String name)
    {
        return GameDriver.getInt(GameDriver.canvas, name);
    }

    private static boolean on(String name)
    {
        return (Boolean)GameDriver.get(GameDriver.canvas, name);
    }
}
