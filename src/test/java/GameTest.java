/*
 * Plays one quick-mode hand in a single running game, so each test starts from the state the one
 * before it left. NAME_ASCENDING makes tests a to g run in that order. startGame starts the game
 * once with fresh records and stops at the bidding. Most tests force a situation by writing the
 * game's fields through GameDriver, drive it with keys or taps, and then read CardManager's fields
 * back to check the result.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A hand of Doudizhu played in the running game through the canvas's key and pointer handling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * The CardManager read in startGame. Test f reads it again because test e restarted the game,
     * and after a restart the static cardManager field can hold a new object.
     */
    static Object cm;

    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.startToMenu(true);
        // Mode 2 is quick mode, which goes straight to the table with no opponent page, so this
        // returns in bidding phase 2.
        GameDriver.enterGame(2);
        cm = GameDriver.cards();
    }

    static int cmInt(String name)
    {
        return GameDriver.getInt(cm, name);
    }

    static String tip()
    {
        return (String)GameDriver.get("DoudizhuCanvas", "tipText");
    }

    @Test
    public void a_bidTooLowIsRefusedAndTheHighestBidderBecomesLord()
    {
        // Seat 1 now holds a bid of 2. FIRE offers the current choice, which the message below
        // calls a bid of 1. That is too low, so the turn stays with seat 0 and the tip mentions
        // the 2 that must be beaten.
        GameDriver.toPlayersBid();
        GameDriver.key(GameDriver.FIRE);
        assertTrue(tip(), tip().indexOf('2') >= 0);
        assertEquals("the bid of 1 is refused", 0, cmInt("activePlayer"));
        assertEquals(2, GameDriver.phase());
        // Two RIGHT presses move the choice to 3 and FIRE bids it. No seat can go higher, so seat
        // 0 becomes lord with a base stake of 3.
        GameDriver.keys(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.phase() == 4, 10000);
        assertEquals(0, cmInt("lordSeat"));
        assertEquals(3, cmInt("baseStake"));
        // The 17 dealt cards plus the 3 extra cards make 20.
        assertEquals("the lord takes the three cards", 20, ((int[])GameDriver.get(cm, "cardCounts"))[0]);
        assertEquals(0, cmInt("activePlayer"));
    }

    @Test
    public void b_invalidPlaysAndALeadPassChangeNothing()
    {
        byte[] hand = ((byte[][])GameDriver.get(cm, "hands"))[0];
        // the lowest card and the highest one never form a combination
        GameDriver.keys(GameDriver.UP, GameDriver.LEFT, GameDriver.UP, GameDriver.FIRE);
        assertEquals(20, ((int[])GameDriver.get(cm, "cardCounts"))[0]);
        assertTrue(tip().length() > 0);
        // 55 is MIDP's KEY_NUM7 code, here the pass key. Passing is refused while the player
        // leads, so the turn and the hand do not change.
        GameDriver.keys(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, 55);
        assertEquals("no pass when leading", 0, cmInt("activePlayer"));
        assertEquals(20, ((int[])GameDriver.get(cm, "cardCounts"))[0]);
        assertEquals(hand[0], ((byte[][])GameDriver.get(cm, "hands"))[0][0]);
    }

    @Test
    public void c_hintStepsThroughThePlaysThatBeatTheTable()
    {
        // 48 is MIDP's KEY_NUM0, the hint key that playHand also uses. Each press moves one step
        // through the plays that beat the table, so two presses leave hintStep at 2.
        GameDriver.key(48);
        // Cloned because the game keeps writing to the same selected array.
        byte[] first = ((byte[])GameDriver.get(cm, "selected")).clone();
        GameDriver.key(48);
        assertFalse("the second hint is another play", java.util.Arrays.equals(first, (byte[])GameDriver.get(cm, "selected")));
        assertEquals(2, cmInt("hintStep"));
    }

    @Test
    public void d_aBombDoublesTheStakeAndTheOpponentsAnswer()
    {
        // Clears the selection the hints left, so only the four cards picked below are played.
        java.util.Arrays.fill((byte[])GameDriver.get(cm, "selected"), (byte)0);
        // the player's four lowest cards become four 3s
        byte[] hand = ((byte[][])GameDriver.get(cm, "hands"))[0];
        // Card ids 0 to 3 are moved to slots 0 to 3. Any card one of them displaces goes to the
        // slot that id left, so the hand still holds 20 different cards.
        for(byte card = 0; card < 4; card++)
            for(int i = 0; i < 20; i++)
                if(hand[i] == card)
                    hand[i] = hand[card];
        for(byte card = 0; card < 4; card++)
            hand[card] = card;
        // Four UP presses with RIGHT between them mark the first four slots, and FIRE plays the
        // bomb, leaving 20 - 4 = 16 cards.
        GameDriver.keys(GameDriver.UP, GameDriver.RIGHT, GameDriver.UP, GameDriver.RIGHT, GameDriver.UP, GameDriver.RIGHT, GameDriver.UP, GameDriver.FIRE);
        assertEquals(16, ((int[])GameDriver.get(cm, "cardCounts"))[0]);
        assertEquals(2, cmInt("multiplier"));
        // The turn has to reach seat 2 and come back to seat 0, so both opponents have answered
        // the bomb.
        GameDriver.waitFor(() -> cmInt("activePlayer") == 2, 10000);
        GameDriver.waitFor(() -> cmInt("activePlayer") == 0, 10000);
    }

    @Test
    public void e_theHandEndsAndMoneyMovesBetweenLordAndFarmers() throws Exception
    {
        // This is the game's own array, so the fill changes every seat's money in the running
        // game.
        int[] money = (int[])GameDriver.get(cm, "money");
        // enough for every seat to play on after this hand
        java.util.Arrays.fill(money, 500);
        int[] before = money.clone();
        GameDriver.playHand();
        int[] after = (int[])GameDriver.get(cm, "money");
        // Base 3 times the bomb's multiplier of 2 gives at least 6.
        int stake = cmInt("baseStake") * cmInt("multiplier");
        assertTrue(stake >= 6);
        int lord = cmInt("lordSeat");
        for(int s = 0; s < 3; s++)
            assertEquals(s == lord ? 2 * stake : stake, Math.abs(after[s] - before[s]));
        assertEquals(0, after[0] + after[1] + after[2] - before[0] - before[1] - before[2]);
        GameDriver.waitForResult();
        GameDriver.key(GameDriver.FIRE);
        // the deal ticker's text, centred in its black band, is on screen
        GameDriver.waitFor(() -> GameDriver.getInt("DoudizhuCanvas", "tickerH") == 40, 10000);
        GameDriver.pause(150);
        java.awt.image.BufferedImage screen = GameDriver.screen();
        int white = 0;
        for(int y = 131; y < 170; y++)
            for(int x = 0; x < 240; x++)
                if((screen.getRGB(x, y) & 0xffffff) == 0xffffff)
                    white++;
        assertTrue("ticker text", white > 0);
        GameDriver.waitFor(() -> GameDriver.phase() == 2, 20000);
        // round counts from 0, so 1 is the second hand. The multiplier goes back to 1 for it.
        assertEquals("a second hand", 1, cmInt("round"));
        assertEquals(1, cmInt("multiplier"));
        GameDriver.restart();
        // restart keeps the record store, so the saved money comes back.
        assertEquals("the money is kept", after[0], ((int[])GameDriver.get(GameDriver.cards(), "money"))[0]);
    }

    @Test
    public void f_tapsBidSelectAndPlay()
    {
        GameDriver.enterGame(2);
        cm = GameDriver.cards();
        GameDriver.toPlayersBid();
        // Taps use coordinates on the 240 by 320 screen. This one gives the bid that makes seat 0
        // lord.
        GameDriver.tap(157, 172);
        GameDriver.waitFor(() -> GameDriver.phase() == 4, 10000);
        assertEquals(0, cmInt("lordSeat"));
        // Marks the first card, and the tap below plays it, so one card leaves the hand and the
        // turn goes to seat 1.
        GameDriver.tap(22, 270);
        assertEquals(1, ((byte[])GameDriver.get(cm, "selected"))[0]);
        GameDriver.tap(120, 220);
        assertEquals(19, ((int[])GameDriver.get(cm, "cardCounts"))[0]);
        assertEquals(1, cmInt("activePlayer"));
        // the hint button, then the play button: the hinted play, or a pass when nothing beats
        GameDriver.waitFor(() -> cmInt("activePlayer") == 0, 10000);
        GameDriver.tap(95, 305);
        // Either the hint picked a play or the tip reports that nothing beats the table.
        assertTrue(cmInt("hintStep") == 1 || tip().length() > 0);
        GameDriver.tap(120, 220);
        assertEquals(1, cmInt("activePlayer"));
    }

    @Test
    public void g_challengeAndStarModesEnterTheTable() throws Exception
    {
        GameDriver.restart();
        // Challenge mode goes through the opponent page, which enterGame leaves without hiring.
        GameDriver.enterGame(0);
        assertEquals(0, GameDriver.getInt("DoudizhuCanvas", "gameMode"));
        assertEquals("the next opponent sits right", 1, ((byte[])GameDriver.get(GameDriver.cards(), "playerIds"))[1]);
        GameDriver.restart();
        GameDriver.enterGame(1);
        assertEquals(1, GameDriver.getInt("DoudizhuCanvas", "gameMode"));
        assertEquals(17, ((int[])GameDriver.get(GameDriver.cards(), "cardCounts"))[0]);
    }
}
