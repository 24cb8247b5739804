/*
 * Drives the running card game through the shared GameDriver, asserting on the canvas and
 * card-manager fields it reads by name after each key press. The tests run in name order on one
 * game started once, and each inherits the previous one's state: a spends 100 down to 70, b
 * refuses a tool at 70 and then at 4, and c relies on money still being 4. The helpers read the
 * static cm, so f fetches cm again after entering a new game, and every later read goes through
 * that object.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tools (#), skills (*), choosing an opponent or a card, and the pause menu, in the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest
{
    /**
     * Card manager of the game in progress, read and written by every test and helper.
     */
    static Object cm;

    /**
     * Runs once for the whole class, so the lord's hand and the 100 coins set here are what
     * a_eachToolTakesEffect starts from.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.startToMenu(true);
        GameDriver.enterGame(2);
        cm = GameDriver.cards();
        GameDriver.becomeLord();
        ((int[])GameDriver.get(cm, "money"))[0] = 100;
    }

    static int cmInt(String name)
    {
        return GameDriver.getInt(cm, name);
    }

    /**
     * Seat 0 is the player, 1 the right opponent and 2 the left, judging by pick(RIGHT) and
     * pick(LEFT) and the seats they change.
     */
    static int count(int seat)
    {
        return ((int[])GameDriver.get(cm, "cardCounts"))[seat];
    }

    static int money()
    {
        return ((int[])GameDriver.get(cm, "money"))[0];
    }

    /** Opens the tools with #, moves right to the tool and buys it with fire. */
    static void buy(int tool)
    {
        // Pound opens the tool bar (phase 6) with the cursor on tool 1.
        GameDriver.key(GameDriver.POUND);
        assertEquals(6, GameDriver.phase());
        // Tool n is reached with n - 1 presses of right, for example tool 3 with two.
        for(int i = 1; i < tool; i++)
            GameDriver.key(GameDriver.RIGHT);
        assertEquals(tool, cmInt("toolIndex"));
        GameDriver.key(GameDriver.FIRE);
    }

    /** In phase 9: picks an opponent and waits for the effect. */
    static void pick(int key)
    {
        assertEquals(9, GameDriver.phase());
        GameDriver.key(key);
        GameDriver.waitFor(() -> GameDriver.phase() == 4, 5000);
    }

    /**
     * Money goes 100 to 95 on the first tool, so the six purchases together cost 30 and leave 70.
     */
    @Test
    public void a_eachToolTakesEffect()
    {
        buy(1);
        assertEquals(2, cmInt("multiplier"));
        assertEquals(95, money());
        buy(2);
        pick(GameDriver.LEFT);
        assertTrue(((boolean[])GameDriver.get(cm, "peeked"))[2]);
        // swap: the card under the cursor goes right, the right opponent's highest comes over
        byte[][] hands = (byte[][])GameDriver.get(cm, "hands");
        // These values are taken before the swap, so afterwards each one is looked up in the other
        // hand.
        byte given = hands[0][0];
        byte highest = hands[1][count(1) - 1];
        buy(3);
        assertTrue((Boolean)GameDriver.get(cm, "choosingCard"));
        GameDriver.key(GameDriver.FIRE);
        pick(GameDriver.RIGHT);
        // A swap trades one card for one, so the lord keeps 20.
        assertEquals(20, count(0));
        // Builds a String from the hand's bytes so indexOf can search for the card value as a
        // character.
        assertTrue(new String(hands[1], 0, count(1)).indexOf(given) >= 0);
        assertTrue(new String(hands[0], 0, count(0)).indexOf(highest) >= 0);
        // Discard acts on the card under the cursor at once, with no opponent to pick.
        buy(4);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("discarded", 19, count(0));
        int left = count(2);
        buy(5);
        pick(GameDriver.LEFT);
        assertEquals("stolen", 20, count(0));
        assertEquals(left - 1, count(2));
        buy(6);
        assertTrue((Boolean)GameDriver.get(cm, "shield"));
        assertEquals(70, money());
    }

    /**
     * Runs on the money and toolUsed flags left by the previous test.
     */
    @Test
    public void b_aToolIsRefusedOnceUsedOrWithTooLittleMoney()
    {
        // Tool 1 was used in this hand, so the double is refused: the multiplier stays 2 and no
        // money is taken.
        buy(1);
        assertEquals("once a hand", 2, cmInt("multiplier"));
        assertEquals(70, money());
        ((boolean[])GameDriver.get(cm, "toolUsed"))[1] = false;
        ((int[])GameDriver.get(cm, "money"))[0] = 4;
        // The tool bar is still open on tool 1, so fire tries it again; now only the 4 coins,
        // which are less than its price of 5, block it.
        GameDriver.key(GameDriver.FIRE);
        assertEquals(2, cmInt("multiplier"));
        assertEquals(4, money());
        assertTrue(((String)GameDriver.get("DoudizhuCanvas", "tipText")).length() > 0);
        // A second pound closes the bar and play goes on in phase 4.
        GameDriver.key(GameDriver.POUND);
        assertEquals(4, GameDriver.phase());
    }

    @Test
    public void c_skillsOfTheCharacters()
    {
        // The array is changed in place, so the character seen by the star key switches without a
        // new hand.
        byte[] ids = (byte[])GameDriver.get(cm, "playerIds");
        ids[0] = 0;
        GameDriver.key(GameDriver.STAR);
        assertEquals("no skill", 4, GameDriver.phase());
        assertFalse((Boolean)GameDriver.get(cm, "skillUsed"));
        // Character 2 doubles the multiplier from 2 to 4 without charging, so money stays at 4.
        ids[0] = 2;
        GameDriver.key(GameDriver.STAR);
        assertEquals("double, free", 4, cmInt("multiplier"));
        assertEquals(4, money());
        // skillUsed is now set, so a second star changes nothing until the test clears the flag.
        GameDriver.key(GameDriver.STAR);
        assertEquals("once a hand", 4, cmInt("multiplier"));
        // character 1 steals the right opponent's highest card, with sprite 10's effect
        GameDriver.set(cm, "skillUsed", false);
        ids[0] = 1;
        int right = count(1);
        GameDriver.key(GameDriver.STAR);
        assertEquals(1, GameDriver.getInt(((Object[])GameDriver.get("DoudizhuCanvas", "sprites"))[10], "action"));
        pick(GameDriver.RIGHT);
        assertEquals(right - 1, count(1));
        // character 5 discards the card chosen in phase 10
        GameDriver.set(cm, "skillUsed", false);
        // Character 5 opens phase 10 to choose a card; right then fire discards the card the
        // cursor reaches.
        ids[0] = 5;
        int mine = count(0);
        GameDriver.key(GameDriver.STAR);
        assertEquals(10, GameDriver.phase());
        GameDriver.keys(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(mine - 1, count(0));
    }

    @Test
    public void d_theShieldIsHonouredAtTheResult()
    {
        int before = money();
        int right = ((int[])GameDriver.get(cm, "money"))[1];
        // the right opponent empties its hand first: the lord's side loses
        GameDriver.call(cm, "finish", 1);
        // Phase 5 is the result; the shield bought in a_eachToolTakesEffect keeps the lord's money
        // at its value before the hand ended.
        assertEquals(5, GameDriver.phase());
        assertEquals(before, money());
        // The winner is paid baseStake times multiplier, with the 4 set by character 2, even
        // though the lord pays nothing.
        assertEquals("the farmers still win", right + cmInt("baseStake") * cmInt("multiplier"), ((int[])GameDriver.get(cm, "money"))[1]);
        GameDriver.waitForResult();
        GameDriver.key(GameDriver.FIRE);
        // becomeLord deals a new hand, which must clear the shield.
        GameDriver.becomeLord();
        assertFalse("a new hand", (Boolean)GameDriver.get(cm, "shield"));
    }

    @Test
    public void e_pauseMenuChangesSettingsResumesAndLeaves()
    {
        // The pause menu slides in; keys are only sent once menuOffset reaches 240.
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(() -> cmInt("menuOffset") == 240, 3000);
        assertEquals(7, GameDriver.phase());
        boolean vibrate = (Boolean)GameDriver.get("DoudizhuCanvas", "vibrateOn");
        boolean tips = (Boolean)GameDriver.get("DoudizhuCanvas", "tipsOn");
        // Down moves through the rows and left or right changes the value on each row: music
        // level, vibration and tips.
        GameDriver.keys(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT, GameDriver.DOWN, GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("DoudizhuCanvas", "musicLevel"));
        assertEquals(!vibrate, GameDriver.get("DoudizhuCanvas", "vibrateOn"));
        assertEquals(!tips, GameDriver.get("DoudizhuCanvas", "tipsOn"));
        GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("resumed", 4, GameDriver.phase());
        // losing the screen pauses with the music level kept aside; resuming brings it back
        GameDriver.call(GameDriver.canvas, "hideNotify");
        // hideNotify pauses at once and sets the music level to 0, keeping 1 to give back on
        // resume.
        assertEquals(7, GameDriver.phase());
        assertEquals(0, GameDriver.getInt("DoudizhuCanvas", "musicLevel"));
        GameDriver.waitFor(() -> cmInt("menuOffset") == 240, 3000);
        GameDriver.key(GameDriver.FIRE);
        assertEquals(4, GameDriver.phase());
        assertEquals(1, GameDriver.getInt("DoudizhuCanvas", "musicLevel"));
        // Soft right in the pause menu leaves the game for state 4.
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(() -> cmInt("menuOffset") == 240, 3000);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> GameDriver.state() == 4, 5000);
        Object[] images = (Object[])GameDriver.get("DoudizhuCanvas", "images");
        // Slot 11 plus a character id holds that character's picture, released when the game is
        // left.
        assertNull("game images released", images[11 + ((byte[])GameDriver.get(cm, "playerIds"))[1]]);
        assertNotNull("menu images back", images[5]);
    }

    @Test
    public void f_aBeatenChallengerRaisesTheLevelAndOnlyLeavingIsLeft()
    {
        // Mode 0 is a challenge; the level only rises when an opponent is left with no money.
        GameDriver.enterGame(0);
        cm = GameDriver.cards();
        GameDriver.becomeLord();
        ((int[])GameDriver.get(cm, "money"))[1] = 1;
        // With the right opponent down to 1 coin, the lord's win takes it all and raises the level
        // from 0 to 1.
        GameDriver.call(cm, "finish", 0);
        assertEquals(1, GameDriver.getInt("DoudizhuCanvas", "level"));
        GameDriver.waitForResult();
        GameDriver.key(GameDriver.FIRE);
        // After a level-raising win the result leads into the pause menu rather than a new hand.
        GameDriver.waitFor(() -> GameDriver.phase() == 7 && cmInt("menuOffset") == 240, 5000);
        assertTrue((Boolean)GameDriver.get(cm, "resumeDisabled"));
        assertEquals(1, cmInt("menuChoice"));
        // The menu starts on choice 1 and three presses of down come back to it; fire there must
        // not resume, so the phase stays 7.
        GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("resume is skipped", 1, cmInt("menuChoice"));
        assertEquals(7, GameDriver.phase());
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(() -> GameDriver.state() == 4, 5000);
    }
}
