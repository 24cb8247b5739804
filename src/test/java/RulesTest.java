/*
 * Tests CardManager's static rule functions directly, with hands written as strings of ranks.
 * counts turns a string into counts by rank. classify turns those counts into a play of kind, rank
 * and length, or null. beats compares two plays, findPlays lists the answers to a play, and
 * leadPlay and wantedBid give the computer's choices.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The combination rules and which play beats which, on CardManager's own rule functions.
 */
public class RulesTest
{
    /** Counts by rank from a hand written as ranks: 3..9, T, J, Q, K, A, 2, s (small joker), b (big joker). */
    static int[] counts(String ranks)
    {
        // There are 15 slots, one per rank. A character's place in the rank string is its index,
        // so '3' is 0, '2' is 12 and the big joker is 14.
        int[] c = new int[15];
        for(char ch : ranks.toCharArray())
            c["3456789TJQKA2sb".indexOf(ch)]++;
        return c;
    }

    static int[] play(String ranks)
    {
        // The second argument is the card count. For "7779" that is 4, with counts[4] = 3 and
        // counts[6] = 1.
        return CardManager.classify(counts(ranks), ranks.length());
    }

    static void assertKind(int kind, int rank, int length, String ranks)
    {
        // rank is the lowest rank of the main group and length is the number of groups in a run.
        // "445566" gives rank 1 and length 3.
        assertArrayEquals(ranks, new int[] {kind, rank, length}, play(ranks));
    }

    @Test
    public void everyCombinationIsRecognised()
    {
        assertKind(CardManager.SINGLE, 0, 1, "3");
        assertKind(CardManager.PAIR, 12, 1, "22");
        assertKind(CardManager.TRIPLE, 4, 1, "777");
        assertKind(CardManager.TRIPLE_ONE, 4, 1, "7779");
        assertKind(CardManager.TRIPLE_TWO, 4, 1, "77799");
        assertKind(CardManager.STRAIGHT, 0, 5, "34567");
        // A straight may end on the ace, and its rank is that of its lowest card, T at index 7.
        assertKind(CardManager.STRAIGHT, 7, 5, "TJQKA");
        assertKind(CardManager.PAIRS, 1, 3, "445566");
        assertKind(CardManager.PLANE, 1, 2, "444555");
        assertKind(CardManager.PLANE_ONES, 1, 2, "44455538");
        assertKind(CardManager.PLANE_TWOS, 1, 2, "4445553388");
        assertKind(CardManager.FOUR_ONES, 3, 1, "666638");
        assertKind(CardManager.FOUR_TWOS, 3, 1, "66663388");
        assertKind(CardManager.BOMB, 8, 1, "JJJJ");
        assertKind(CardManager.ROCKET, 13, 1, "sb");
    }

    @Test
    public void invalidCardsFormNothing()
    {
        // These cover a straight too short or running into the 2, a triple with the wrong kicker,
        // and four with a single kicker.
        for(String ranks : new String[] {"34", "3s", "3345", "3456", "JQKA2", "33445", "44456", "444555366", "6666385"})
            assertNull(ranks, play(ranks));
    }

    @Test
    public void higherOfTheSameKindAndLengthBeats()
    {
        assertTrue(CardManager.beats(play("4"), play("3")));
        assertFalse(CardManager.beats(play("3"), play("3")));
        assertTrue(CardManager.beats(play("b"), play("s")));
        assertTrue(CardManager.beats(play("45678"), play("34567")));
        assertFalse("other length", CardManager.beats(play("456789"), play("34567")));
        assertFalse("other kind", CardManager.beats(play("444"), play("33")));
        assertFalse("triple with pair against triple with single", CardManager.beats(play("44433"), play("3335")));
        // A null table is a lead, so any play beats it.
        assertTrue("a lead takes anything", CardManager.beats(play("3"), null));
    }

    @Test
    public void bombsAndTheRocket()
    {
        assertTrue(CardManager.beats(play("3333"), play("22")));
        assertTrue(CardManager.beats(play("3333"), play("666638")));
        assertTrue(CardManager.beats(play("4444"), play("3333")));
        assertFalse(CardManager.beats(play("3333"), play("4444")));
        assertFalse(CardManager.beats(play("AAA2"), play("3333")));
        assertTrue(CardManager.beats(play("sb"), play("2222")));
        assertFalse(CardManager.beats(play("2222"), play("sb")));
    }

    @Test
    public void playsThatBeatComeLowestFirstWithBombsLast()
    {
        // First come singles above 6 in rank order, with the jokers as singles. The bomb follows,
        // and the rocket is last.
        Vector plays = CardManager.findPlays(counts("3456778999JJJJsb"), play("6"));
        String[] expected = {"7", "8", "9", "s", "b", "JJJJ", "sb"};
        assertEquals(expected.length, plays.size());
        for(int i = 0; i < expected.length; i++)
            assertArrayEquals(counts(expected[i]), (int[])plays.elementAt(i));
        Vector triples = CardManager.findPlays(counts("33344455567"), play("3338"));
        // The lowest triple above 3 comes with the lowest spare single, the 3.
        assertArrayEquals(counts("4443"), (int[])triples.elementAt(0));
        assertEquals("nothing beats the rocket", 0, CardManager.findPlays(counts("2222"), play("sb")).size());
        assertArrayEquals("a straight of the same length", counts("45678"), (int[])CardManager.findPlays(counts("345678"), play("34567")).elementAt(0));
    }

    @Test
    public void computerLeadsItsLowestCombination()
    {
        // The computer's lead is its lowest combination, and it leads a whole straight or triple
        // with its kicker rather than a lone card.
        assertArrayEquals(counts("34567"), CardManager.leadPlay(counts("34567JJ")));
        assertArrayEquals(counts("33"), CardManager.leadPlay(counts("3345")));
        assertArrayEquals(counts("5556"), CardManager.leadPlay(counts("55569")));
        assertEquals(3, CardManager.wantedBid(new byte[] {52, 53, 48, 49, 44, 45}, 6));
        assertEquals(0, CardManager.wantedBid(new byte[] {0, 4, 8, 12, 16}, 5));
    }
}
