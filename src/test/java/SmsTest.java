import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Buying by SMS (state 17). Without a paying service every send fails; paidBuysStay turns on the
 * test-only org.microemu.cldc.sms.Connection.
 */
public class SmsTest
{
    @After
    public void unpaid()
    {
        org.microemu.cldc.sms.Connection.paid = false;
    }

    private static Object sms()
    {
        return GameDriver.get(GameDriver.canvas, "smsManager");
    }

    private static int[] money()
    {
        return (int[])GameDriver.get(GameDriver.get("DoudizhuCanvas", "cardManager"), "money");
    }

    /** Saves money and level as the game's records would hold them, then starts again. */
    private static void saved(int money, int level) throws Exception
    {
        money()[0] = money;
        GameDriver.set("DoudizhuCanvas", "level", (byte)level);
        GameDriver.call("DoudizhuCanvas", "saveRecord");
        GameDriver.restart();
    }

    private static boolean idle()
    {
        return !(Boolean)GameDriver.get(GameDriver.canvas, "animating") && !(Boolean)GameDriver.get(GameDriver.canvas, "moving")
            && (Boolean)GameDriver.get(GameDriver.canvas, "idle");
    }

    /** From the main menu to the game-mode page. */
    private static void modePage()
    {
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.getInt(GameDriver.canvas, "menuPage") == 1 && idle(), 10000);
    }

    /** From the game-mode page: star mode, star 1, confirmed up to the price prompt. */
    private static void starPrompt()
    {
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.waitFor(SmsTest::idle, 5000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.state() == 10 && GameDriver.getInt("DoudizhuCanvas", "offsetX") == -240
            && (Boolean)GameDriver.get(GameDriver.canvas, "menuReady"), 10000);
        // The page opens on id 0, the player; one step right shows star 1.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("DoudizhuCanvas", "selectedId") == 1 && (Boolean)GameDriver.get(GameDriver.canvas, "idle"), 5000);
        GameDriver.key(GameDriver.FIRE);
        assertTrue((Boolean)GameDriver.get(GameDriver.canvas, "waitDeal"));
    }

    /** On the SMS screen: confirm, wait for the outcome, dismiss it and return. */
    private static boolean send(int type, int backTo)
    {
        GameDriver.waitFor(() -> GameDriver.state() == 17, 5000);
        assertEquals(type, GameDriver.getInt(sms(), "type"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.getInt(sms(), "step") == 2, 5000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.state() == backTo, 5000);
        GameDriver.pause(300);
        return (Boolean)GameDriver.get(sms(), "sent");
    }

    private static void fresh() throws Exception
    {
        if(GameDriver.canvas != null)
        {
            GameDriver.call(GameDriver.canvas, "exitApp");
            GameDriver.pause(500);
        }
        GameDriver.startToMenu(true);
    }

    @Test
    public void unpaidHireFailsAndCancels() throws Exception
    {
        fresh();
        modePage();
        starPrompt();
        GameDriver.key(GameDriver.FIRE);
        assertFalse(send(1, 10));
        assertEquals(0, GameDriver.getInt(sms(), "hiredId"));
        assertFalse((Boolean)GameDriver.get(GameDriver.canvas, "buyPending"));
        // The prompt is back; this time the SMS screen is cancelled.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.state() == 17, 5000);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> GameDriver.state() == 10, 5000);
        GameDriver.pause(300);
        assertFalse((Boolean)GameDriver.get(sms(), "sent"));
        assertEquals(0, GameDriver.getInt(sms(), "hiredId"));
        assertEquals(10, GameDriver.state());
    }

    @Test
    public void unpaidCoinsAndActivationFail() throws Exception
    {
        fresh();
        saved(0, 0);
        modePage();
        GameDriver.key(GameDriver.FIRE);
        assertFalse(send(3, 4));
        assertEquals(0, money()[0]);
        saved(0, 2);
        assertEquals(1, GameDriver.getInt(sms(), "status"));
        modePage();
        GameDriver.key(GameDriver.FIRE);
        assertFalse(send(0, 4));
        assertEquals(1, GameDriver.getInt(sms(), "status"));
        // Still locked: challenge mode asks for activation again.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.state() == 17, 5000);
        assertEquals(0, GameDriver.getInt(sms(), "type"));
    }

    @Test
    public void paidBuysStay() throws Exception
    {
        org.microemu.cldc.sms.Connection.paid = true;
        fresh();
        saved(0, 2);
        modePage();
        GameDriver.key(GameDriver.FIRE);
        assertTrue(send(0, 4));
        assertEquals(0, GameDriver.getInt(sms(), "status"));
        // Unlocked, but with no money the coins are offered.
        GameDriver.key(GameDriver.FIRE);
        assertTrue(send(3, 4));
        assertEquals(50, money()[0]);
        starPrompt();
        GameDriver.key(GameDriver.FIRE);
        send(1, 10); // state 10 takes sent at once and deals
        GameDriver.waitFor(() -> GameDriver.state() == 16, 15000);
        assertEquals(1, GameDriver.getInt(sms(), "hiredId"));
        assertEquals("DDZ11", org.microemu.cldc.sms.Connection.lastPayload);

        GameDriver.restart();
        assertEquals(0, GameDriver.getInt(sms(), "status"));
        assertEquals(1, GameDriver.getInt(sms(), "hiredId"));
        assertEquals(50, money()[0]);
        modePage();
        // A second hire of the same star is not charged: no SMS screen.
        starPrompt();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.pause(500);
        assertEquals(10, GameDriver.state());
        assertFalse((Boolean)GameDriver.get(GameDriver.canvas, "waitDeal"));
    }
}
