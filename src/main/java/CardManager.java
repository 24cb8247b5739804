/*
 * Runs one hand of the three-seat card game a frame at a time: draw() paints the table, then hands
 * control to the handler for the current phase, which reads keys and moves the hand on by calling
 * setPhase. A hand goes from deal (0) to bidding (2) and the reveal of the three aside cards (3),
 * then to play (4) and the result (5); tools (6), the opponent and card choosers (9, 10) and the
 * pause menu (7) branch off play and return to phase 4. Play keeps the combination to beat in
 * lastPlay and lastSeat, with cards counted by rank into 15-slot arrays that classify, beats and
 * findPlays share. Most timing is counted in frames with waitTicks and turnTicks, and setPhase
 * zeroes waitTicks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One hand of Doudizhu at the table of state 16: the deal, the bidding, the play with two computer
 * opponents, tools, skills, the pause menu and the result. The canvas calls draw() once a frame;
 * it reads the keys and draws the whole table. Seat 0 is the player at the bottom, seat 1 the
 * right opponent and seat 2 the left one; play goes 0, 1, 2.
 */
public final class CardManager
{
    /**
     * Frames that left or right has been held; the canvas zeroes it on every release.
     */
    static int keyRepeatTicks;

    /**
     * Current step of the hand: 0 deal, 2 bidding, 3 aside cards shown, 4 play, 5 result, 6 tools,
     * 7 pause menu, 9 choose an opponent, 10 choose a card for the skill; draw() does nothing
     * extra for any other value.
     */
    byte phase;

    /**
     * Character index of each seat, used as the row of StringTables.characterProfiles and, for
     * seats 1 and 2, as an offset from sprite 11.
     */
    byte[] playerIds;

    int[] money;

    /**
     * Cards held per seat; only the first cardCounts[s] entries of hands[s] count, so removing a
     * card means shifting entries down and lowering the count.
     */
    int[] cardCounts;

    /**
     * One flag per slot of a hand, 1 marking a card chosen to play; it belongs to whichever seat
     * is acting, since select() fills it for computer seats too, and it is cleared whenever a hand
     * is rearranged.
     */
    byte[] selected;

    /**
     * Index into the player's hand under the pointer; playerKeys, nextSeat and removeCard pull it
     * back inside the hand when the hand shrinks.
     */
    byte cursor;

    /**
     * Seat whose turn it is in bidding and play; it also picks which clock drawTable shows.
     */
    byte activePlayer;

    /**
     * Highlighted bid button, 0 to 3, where 0 is no bid; after each bid it moves to one above the
     * highest bid.
     */
    byte bidChoice;

    /**
     * The opponent chosen in phase 9: 1 right, 2 left, 0 none yet.
     */
    byte chosenSeat;

    /**
     * True while a tool asks the player for one of their cards; drawTools then hands the frame to
     * chooseCard.
     */
    boolean choosingCard;

    /**
     * Hand index chosen for a tool in phase 6; targetCard is the same for the skill in phase 10.
     */
    byte chosenCard;

    byte targetCard;

    /**
     * Tool under the cursor, 1 to 6, laid out as two rows of three; index 0 of the tool arrays is
     * never selected.
     */
    byte toolIndex;

    /**
     * How many hints have been given this turn, so repeated hints step through the list; any
     * manual selection change or new turn starts it again at 0.
     */
    int hintStep;

    /**
     * Row of the pause menu, 0 to 3; row 0 is skipped when resuming is disabled.
     */
    byte menuChoice;

    /**
     * Set once a seat has run out of money; the pause menu then offers no resume, and leaving is
     * the only way on.
     */
    boolean resumeDisabled;

    /**
     * Checked on resume: when set, the music level is restored from
     * DoudizhuCanvas.savedMusicLevel; entering the menu from play and changing the music row both
     * clear it.
     */
    boolean paused;

    /**
     * Slide-in offset of the pause menu, 0 to 240 in steps of 40, so it takes six frames to
     * arrive; keys are ignored until it reaches 240.
     */
    int menuOffset;

    int menuTick;

    /**
     * True from the end of the hand until the next reset; it hides the turn clocks.
     */
    boolean gameOver;

    /**
     * Stake factor of the hand, starting at 1 and doubled by each bomb, rocket and the doubling
     * tool or skill; for example two bombs and the tool give 8.
     */
    int multiplier;

    /**
     * The winning bid, the hand's base stake.
     */
    int baseStake;

    boolean newGame;

    /**
     * Set by every deal; nothing in this class reads it back.
     */
    boolean dealt;

    /**
     * The seat that bids first in this hand; -1 before the first hand.
     */
    int firstBidder;

    /**
     * Hands played so far in this game, shown one-based in the deal ticker and raised only when a
     * new hand follows a result.
     */
    int round;

    /**
     * The lord's seat, -1 until the bidding ends.
     */
    byte lordSeat;

    /**
     * Combination kinds, in the order the rules list them.
     */
    static final byte SINGLE = 1, PAIR = 2, TRIPLE = 3, TRIPLE_ONE = 4, TRIPLE_TWO = 5, STRAIGHT = 6, PAIRS = 7,
        PLANE = 8, PLANE_ONES = 9, PLANE_TWOS = 10, FOUR_ONES = 11, FOUR_TWOS = 12, BOMB = 13, ROCKET = 14;

    /**
     * Rank names indexed by rank(card), 0 to 14; the last two are the jokers.
     */
    private static final String[] rankNames = {
        "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2", "\u5C0F", "\u5927"
    };

    /**
     * Tool names and descriptions indexed by toolIndex and effect, 1 to 6; entry 0 is left empty
     * so indexes match effect numbers.
     */
    private static final String[] toolNames = {
        "", "\u52A0\u500D", "\u900F\u89C6", "\u6362\u724C", "\u5F03\u724C", "\u62BD\u724C", "\u62A4\u8EAB"
    };

    private static final String[] toolTexts = {
        "", "\u672C\u5C40\u500D\u6570\u7FFB\u500D", "\u770B\u7A7F\u4E00\u4F4D\u5BF9\u624B\u7684\u624B\u724C",
        "\u7528\u4E00\u5F20\u724C\u6362\u5BF9\u624B\u6700\u5927\u7684\u724C", "\u6254\u6389\u81EA\u5DF1\u7684\u4E00\u5F20\u724C",
        "\u62BD\u8D70\u5BF9\u624B\u4E00\u5F20\u6700\u5927\u7684\u724C", "\u672C\u5C40\u8F93\u4E86\u4E0D\u6389\u94B1"
    };

    /**
     * Coins taken from the player for each tool bought.
     */
    static final int TOOL_PRICE = 5;

    /**
     * Frames a computer seat waits before it acts, and the player's time for a turn in frames
     * (the canvas draws about 13 frames a second).
     */
    private static final int AI_DELAY = 10;

    /**
     * 260 frames at about 13 a second gives the player 20 seconds for a bid or a play.
     */
    private static final int PLAYER_TIME = 260;

    /**
     * Each direction and fire is a mask of two key bits passed to DoudizhuCanvas.isKeyPressed and
     * isKeyHeld.
     */
    private static final int UP = 1 | 64, DOWN = 2 | 4096, LEFT = 4 | 256, RIGHT = 8 | 1024, FIRE = 0x100000 | 0x200;

    /**
     * Cards 0 to 53: rank card / 4 for 0 to 51 (3 up to 2), 52 and 53 the jokers. A hand holds
     * up to 20 cards, and more with what tools and the skill take.
     */
    byte[][] hands;

    /**
     * The 54 card numbers, shuffled on each deal; only the first 51 go to the seats.
     */
    private byte[] deck;

    /**
     * The three cards set aside at the deal; the lord takes them after bidding.
     */
    private byte[] bottom;

    /**
     * What each seat put down last, shown on the table, and whether that was a pass.
     */
    private byte[][] shown;

    /**
     * Number of cards in each seat's shown play; 0 draws nothing unless the seat passed.
     */
    private int[] shownCounts;

    private boolean[] passed;

    /**
     * The play to beat, {kind, rank, length}, and who made it; lastSeat -1 means a lead.
     */
    int[] lastPlay;

    /**
     * Seat that made lastPlay; when play comes back round to this seat everyone else has passed
     * and it leads.
     */
    int lastSeat;

    /**
     * Highest bid so far, and highSeat the seat that made it (-1 before any bid).
     */
    private int highBid;

    private int highSeat;

    /**
     * Bids made this round; bidding stops after three, or at once on a bid of 3.
     */
    private int bidsMade;

    /**
     * Frame counter for waits: the computer's delay, the reveal of the aside cards and the arrow
     * in the opponent chooser.
     */
    private int waitTicks;

    /**
     * Frames since the turn began, counted against PLAYER_TIME for the player and shown on the
     * clock.
     */
    private int turnTicks;

    /**
     * Cards per seat revealed so far during the deal, rising by one a frame to 17.
     */
    private int dealShown;

    /**
     * Per seat, whether its cards are shown face up by the peek effect until the next hand.
     */
    boolean[] peeked;

    /**
     * Per tool, 1 to 6, whether the player already bought it this hand; slot 0 is unused.
     */
    boolean[] toolUsed;

    /**
     * Whether the character skill was used this hand, and shield whether the player's loss is
     * cancelled at the result.
     */
    boolean skillUsed;

    boolean shield;

    /**
     * The effect being carried out (1 double ... 6 shield) and the card chosen for it.
     */
    private int effect;

    /**
     * Hand index of the player's card picked for a swap, kept while phase 9 asks for the opponent.
     */
    private int pendingCard;

    /**
     * Set when the result box is dismissed; the box then slides out and nextHand runs once it has
     * gone.
     */
    private boolean resultClosing;

    /**
     * Set by the leave key in the pause menu; the menu then only runs the wipe until it is done.
     */
    private boolean leaving;

    /**
     * Coins won (positive) or lost by each seat in the last hand, shown on the result box.
     */
    private int[] deltas;

    /**
     * Display names of the seats, cut from the character profiles in reset().
     */
    private String[] names;

    /**
     * Arrays sized for the largest case: 24 slots per hand leave room above 20 cards for cards
     * gained from tools and the skill.
     */
    public CardManager()
    {
        playerIds = new byte[3];
        money = new int[3];
        cardCounts = new int[3];
        selected = new byte[24];
        hands = new byte[3][24];
        deck = new byte[54];
        bottom = new byte[3];
        shown = new byte[3][20];
        shownCounts = new int[3];
        passed = new boolean[3];
        peeked = new boolean[3];
        toolUsed = new boolean[7];
        deltas = new int[3];
        names = new String[3];
        lordSeat = -1;
        lastSeat = -1;
    }

    /**
     * Maps a card to its rank: cards 0 to 51 go four to a rank (card 47 >> 2 gives 11), and 52 and
     * 53 give 13 and 14.
     */
    static int rank(int card)
    {
        return card >= 52 ? card - 39 : card >> 2;
    }

    /**
     * Starts a new hand: everything of the last one is cleared and the deal begins.
     */
    final void reset()
    {
        for(int s = 0; s < 3; s++)
        {
            shownCounts[s] = 0;
            passed[s] = false;
            peeked[s] = false;
            // The profile's first field holds the display name between ':' and '|'; the substring
            // keeps only that part.
            String name = StringTables.characterProfiles[playerIds[s]][0];
            names[s] = name.substring(name.indexOf(":") + 1, name.indexOf("|"));
            if(s > 0)
                DoudizhuCanvas.sprites[11 + playerIds[s]].setAction(0);
        }
        for(int i = 0; i < toolUsed.length; i++)
            toolUsed[i] = false;
        clearSelection();
        skillUsed = false;
        shield = false;
        multiplier = 1;
        baseStake = 0;
        gameOver = false;
        resumeDisabled = false;
        paused = false;
        chosenSeat = 0;
        choosingCard = false;
        // The first hand picks a random seat to bid first; each later hand moves on one seat, so
        // after seat 2 comes seat 0.
        firstBidder = firstBidder < 0 ? DoudizhuCanvas.randomInt(0, 2) : (firstBidder + 1) % 3;
        startDeal();
    }

    private void startDeal()
    {
        // Shuffles by swapping each position from the top down with a random position at or below
        // it.
        for(int i = 0; i < 54; i++)
            deck[i] = (byte)i;
        for(int i = 53; i > 0; i--)
        {
            int j = DoudizhuCanvas.randomInt(0, i);
            byte t = deck[i];
            deck[i] = deck[j];
            deck[j] = t;
        }
        // Deals round-robin: card i goes to seat i % 3 at slot i / 3, so each seat gets 17 and
        // deck positions 51 to 53 are left for the aside cards.
        for(int i = 0; i < 51; i++)
            hands[i % 3][i / 3] = deck[i];
        for(int i = 0; i < 3; i++)
            bottom[i] = deck[51 + i];
        // Counts start at zero so that phase 0 can reveal the dealt cards one per frame.
        for(int s = 0; s < 3; s++)
            cardCounts[s] = 0;
        dealShown = 0;
        dealt = true;
        lordSeat = -1;
        // Resets the ticker that phase 0 shows; phase 0 waits for tickerDone before bidding
        // starts.
        DoudizhuCanvas.tickerX = 0;
        DoudizhuCanvas.tickerIn = true;
        DoudizhuCanvas.tickerOut = true;
        DoudizhuCanvas.tickerDone = false;
        DoudizhuCanvas.playSound((byte)5, 1);
        setPhase((byte)0);
    }

    /**
     * Every phase change goes through here so that waitTicks starts at zero in the new phase.
     */
    final void setPhase(byte newPhase)
    {
        phase = newPhase;
        waitTicks = 0;
        // Opening the pause menu puts the highlight on the first row that can be chosen, which
        // skips resume when it is disabled.
        if(newPhase == 7)
            menuChoice = (byte)(resumeDisabled ? 1 : 0);
    }

    final void draw()
    {
        Graphics g = DoudizhuCanvas.graphics;
        drawTable(g);
        switch(phase)
        {
        case 0:
            // Reveals one more card per seat each frame and sorts the visible part, so the hands
            // appear in order during the deal.
            if(dealShown < 17)
                dealShown++;
            for(int s = 0; s < 3; s++)
            {
                cardCounts[s] = dealShown;
                sort(s);
            }
            DoudizhuCanvas.drawTicker(0, 40, "\u7B2C" + (round + 1) + "\u5C40  \u53D1\u724C");
            // Bidding starts only once the ticker has finished and all 17 cards are out, whichever
            // comes last.
            if(DoudizhuCanvas.tickerDone && dealShown == 17)
            {
                DoudizhuCanvas.tickerDone = false;
                newGame = false;
                highBid = 0;
                highSeat = -1;
                bidsMade = 0;
                bidChoice = 1;
                activePlayer = (byte)firstBidder;
                turnTicks = 0;
                setPhase((byte)2);
            }
            break;

        case 2:
            bidTurn(g);
            break;

        case 3:
            // The three cards stay face up over the table for two seconds.
            for(int i = 0; i < 3; i++)
                drawCard(g, bottom[i], 80 + i * 28, 150, true);
            // After 27 frames, roughly two seconds, the lord leads the first trick with a cleared
            // table and no play to beat.
            if(++waitTicks > 26)
            {
                clearTable();
                activePlayer = lordSeat;
                lastSeat = -1;
                lastPlay = null;
                newTurn();
                setPhase((byte)4);
            }
            break;

        case 4:
            playTurn(g);
            break;

        case 5:
            drawResult(g);
            break;

        case 6:
            drawTools(g);
            break;

        case 7:
            drawPauseMenu(g);
            break;

        case 9:
            chooseOpponent(g);
            break;

        case 10:
            chooseCard(g, true);
            break;
        }
    }

    // ---------------------------------------------------------------- the table

    private void drawTable(Graphics g)
    {
        g.setFont(DoudizhuCanvas.font);
        // Seat 1 is drawn on the right with right-aligned text at x 235, seat 2 on the left at x
        // 5.
        for(int s = 1; s < 3; s++)
        {
            int x = s == 1 ? 235 : 5;
            int anchor = s == 1 ? 24 : 20;
            g.setColor(0xffffff);
            g.drawString(names[s] + (lordSeat == s ? "(\u5730\u4E3B)" : ""), x, 30, anchor);
            g.drawString(money[s] + "\u91D1  " + cardCounts[s] + "\u5F20", x, 44, anchor);
            if(lordSeat == s)
                g.drawImage(DoudizhuCanvas.lordImage, s == 1 ? 150 : 74, 62, 20);
            if(peeked[s])
                drawPeeked(g, s);
            else
                for(int i = 0; i < cardCounts[s]; i++)
                    g.drawImage(DoudizhuCanvas.vcardImage, s == 1 ? 172 : 50, 62 + i * 4, 20);
            // A warning sprite appears for an opponent left with one or two cards once play has
            // begun.
            if(phase >= 4 && cardCounts[s] > 0 && cardCounts[s] <= 2)
                DoudizhuCanvas.drawSprite(s == 1 ? 8 : 9);
        }
        if(lordSeat == 0)
            g.drawImage(DoudizhuCanvas.lordImage, 4, 255, 20);
        // the three cards aside: backs until the lord takes them
        if(phase >= 4 || phase == 2)
            for(int i = 0; i < 3; i++)
                if(lordSeat >= 0)
                    drawCard(g, bottom[i], 86 + i * 24, 2, true);
                else
                    g.drawImage(DoudizhuCanvas.hcardImage, 94 + i * 20, 4, 20);
        if(phase >= 4)
        {
            drawShown(g, 2, 70, 80, false);
            drawShown(g, 1, 170, 120, true);
            drawShown(g, 0, -1, 168, false);
        }
        // The clock shows whole seconds left: for the player (260 - turnTicks) / 13, e.g. 130
        // frames used leaves 10; for a computer seat it counts down from 20 frames and never goes
        // below 0.
        if((phase == 2 || phase == 4) && !gameOver)
        {
            int[][] clocks = {
                {
                    40, 215
                }, {
                    200, 150
                }, {
                    16, 150
                }
            };
            int ticksLeft = (activePlayer == 0 ? PLAYER_TIME : AI_DELAY * 2) - turnTicks;
            int cx = clocks[activePlayer][0];
            int cy = clocks[activePlayer][1];
            g.drawImage(DoudizhuCanvas.clockImage, cx, cy, 3);
            g.setColor(0);
            g.drawString(Integer.toString(ticksLeft < 0 ? 0 : ticksLeft / 13), cx, cy - 6, 17);
        }
        drawHand(g);
        // Character 1 has its own sprite drawn over the table, the one the skill animates.
        if(playerIds[0] == 1)
            DoudizhuCanvas.drawSprite(10);
        DoudizhuCanvas.drawSprite(3);
    }

    private void drawPeeked(Graphics g, int s)
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < cardCounts[s]; i++)
            text.append(rankNames[rank(hands[s][i])]).append(' ');
        // Wraps the ranks into rows 70 px wide, the trailing '|' closing the last row; the dark
        // box behind them grows with the row count.
        String[] rows = DoudizhuCanvas.wrapText(text.toString() + "|", 70, DoudizhuCanvas.font, '|');
        int x = s == 1 ? 166 : 4;
        DoudizhuCanvas.fillArea(x, 60, 70, rows.length * DoudizhuCanvas.lineHeight + 4, null, 0xc0000000);
        g.setColor(0xffff80);
        for(int i = 0; i < rows.length; i++)
            g.drawString(rows[i], x + 2, 62 + i * DoudizhuCanvas.lineHeight, 20);
    }

    /**
     * A seat's last play, 12 px a card, starting at x (ending there when alignRight; centred on
     * the screen when x is -1), or the pass mark.
     */
    private void drawShown(Graphics g, int s, int x, int y, boolean alignRight)
    {
        if(passed[s])
        {
            g.drawImage(DoudizhuCanvas.passImage, x < 0 ? 120 : x, y + 10, alignRight ? 24 : x < 0 ? 17 : 20);
            g.setColor(0xffffff);
            g.drawString("\u4E0D\u51FA", x < 0 ? 120 : x, y + 10, alignRight ? 24 : x < 0 ? 17 : 20);
            return;
        }
        // A seat that neither played nor passed this round has no count and draws nothing.
        int n = shownCounts[s];
        if(n == 0)
            return;
        // long plays close up so that they stay on their own side
        int step = n > 8 ? 8 : 12;
        // Width spans the step between card origins plus one full card, e.g. 5 cards at 12 px give
        // 48 plus a card width.
        int width = (n - 1) * step + DoudizhuCanvas.cardImage.getWidth();
        int left = x < 0 ? 120 - width / 2 : alignRight ? x - width : x;
        for(int i = 0; i < n; i++)
            drawCard(g, shown[s][i], left + i * step, y, true);
    }

    private void drawCard(Graphics g, int card, int x, int y, boolean faceUp)
    {
        g.drawImage(DoudizhuCanvas.cardImage, x, y, 20);
        g.setColor(0x404040);
        g.drawRect(x, y, DoudizhuCanvas.cardImage.getWidth() - 1, DoudizhuCanvas.cardImage.getHeight() - 1);
        if(!faceUp)
            return;
        // Jokers and cards with an odd number are drawn in red, the rest in black.
        g.setColor(card >= 52 || (card & 1) == 1 ? 0xc00000 : 0);
        g.setFont(DoudizhuCanvas.font);
        g.drawString(rankNames[rank(card)], x + 1, y + 1, 20);
    }

    /**
     * Centres the hand on x 120 in 10 px slots: for 17 cards (17 + 1) / 2 * 10 = 90, so the hand
     * starts at x 28.
     */
    private int handLeft()
    {
        return 120 - (cardCounts[0] + 1) / 2 * 10 - 2;
    }

    /**
     * The player's hand in 10 px slots at y 255, selected cards raised; the pointer marks the
     * cursor, or the card being chosen for a tool or a skill.
     */
    private void drawHand(Graphics g)
    {
        int left = handLeft();
        // The pointer follows the card chooser in phases 10 and 6 with choosingCard, and the
        // cursor at all other times.
        int mark = phase == 10 ? targetCard : phase == 6 && choosingCard ? chosenCard : cursor;
        for(int i = 0; i < cardCounts[0]; i++)
        {
            boolean raised = selected[i] != 0 || i == mark && (phase == 10 || phase == 6 && choosingCard);
            drawCard(g, hands[0][i], left + i * 10, raised ? 245 : 255, true);
        }
        // The pointer is hidden during the deal, the result and the pause menu.
        if(cardCounts[0] > 0 && phase >= 2 && phase != 5 && phase != 7)
            g.drawImage(DoudizhuCanvas.handImage, left + mark * 10 + 5, 243, 33);
    }

    // ---------------------------------------------------------------- bidding

    private void bidTurn(Graphics g)
    {
        // turnTicks counts for every seat; only the player's turn checks it against PLAYER_TIME.
        turnTicks++;
        if(activePlayer == 0)
        {
            String[] labels = {
                "\u4E0D\u53EB", "1\u5206", "2\u5206", "3\u5206"
            };
            g.setColor(0xffffff);
            g.drawString("\u6700\u9AD8\u53EB\u5206: " + highBid, 120, 148, 17);
            for(int i = 0; i < 4; i++)
            {
                g.setColor(i == bidChoice ? 0xffe000 : 0xe0c080);
                g.fillRoundRect(55 + i * 30, 165, 25, 15, 6, 6);
                g.setColor(0);
                g.drawString(labels[i], 67 + i * 30, 166, 17);
            }
            if(DoudizhuCanvas.isKeyPressed(LEFT))
                bidChoice = (byte)((bidChoice + 3) % 4);
            else
            if(DoudizhuCanvas.isKeyPressed(RIGHT))
                bidChoice = (byte)((bidChoice + 1) % 4);
            else
            if(DoudizhuCanvas.isKeyPressed(FIRE))
            {
                // A real bid must be above the current highest; no bid (0) is always allowed, and
                // time running out counts as no bid.
                if(bidChoice != 0 && bidChoice <= highBid)
                    showTip("\u53EB\u5206\u5FC5\u987B\u9AD8\u4E8E" + highBid + "\u5206", 0);
                else
                    bid(0, bidChoice);
            } else
            if(turnTicks > PLAYER_TIME)
                bid(0, 0);
            return;
        }
        // A computer seat waits AI_DELAY frames, then bids its wanted value only when it beats the
        // table, otherwise nothing.
        if(++waitTicks > AI_DELAY)
        {
            int want = wantedBid(hands[activePlayer], cardCounts[activePlayer]);
            bid(activePlayer, want > highBid ? want : 0);
        }
    }

    /**
     * A computer seat's bid from its hand's strength: jokers, twos, aces and bombs.
     */
    static int wantedBid(byte[] hand, int n)
    {
        // Scores big joker 4, small joker 3, each two 2 and each ace 1, plus 4 for each rank held
        // four times; e.g. both jokers and one two score 9, which gives a bid of 2.
        int[] c = countRanks(hand, n, null);
        int score = c[14] * 4 + c[13] * 3 + c[12] * 2 + c[11];
        for(int r = 0; r < 13; r++)
            if(c[r] == 4)
                score += 4;
        return score >= 11 ? 3 : score >= 8 ? 2 : score >= 5 ? 1 : 0;
    }

    private void bid(int s, int value)
    {
        bidsMade++;
        showTip(names[s] + (value == 0 ? ":\u4E0D\u53EB" : ":" + value + "\u5206"), s);
        if(value > highBid)
        {
            highBid = value;
            highSeat = s;
        }
        // Bidding passes on until someone bids 3 or all three seats have bid once; e.g. bids 1, 0,
        // 2 end with the third seat as lord at 2.
        if(value < 3 && bidsMade < 3)
        {
            activePlayer = (byte)((s + 1) % 3);
            waitTicks = 0;
            turnTicks = 0;
            bidChoice = (byte)(highBid + 1);
            return;
        }
        // With no bid at all the same first bidder starts again on a fresh deal.
        if(highBid == 0)
        {
            // Nobody bid: the cards are dealt again.
            startDeal();
            return;
        }
        baseStake = highBid;
        int lord = highSeat;
        lordSeat = (byte)lord;
        // The aside cards go to the end of the lord's hand and sort puts them in order; the lord
        // then holds 20.
        for(int i = 0; i < 3; i++)
            hands[lord][cardCounts[lord]++] = bottom[i];
        sort(lord);
        clearSelection();
        setPhase((byte)3);
    }

    // ---------------------------------------------------------------- play

    private void newTurn()
    {
        // Clears this seat's old play or pass mark at the start of its turn, leaving the other
        // seats' marks on the table.
        waitTicks = 0;
        turnTicks = 0;
        hintStep = 0;
        passed[activePlayer] = false;
        shownCounts[activePlayer] = 0;
    }

    private void clearTable()
    {
        for(int s = 0; s < 3; s++)
        {
            passed[s] = false;
            shownCounts[s] = 0;
        }
    }

    private void clearSelection()
    {
        for(int i = 0; i < selected.length; i++)
            selected[i] = 0;
    }

    private void playTurn(Graphics g)
    {
        // While a computer seat waits, the player may still move the cursor, select cards and open
        // the pause menu.
        if(activePlayer != 0)
        {
            if(++waitTicks > AI_DELAY)
                computerTurn(activePlayer);
            else
                turnTicks++;
            playerKeys(false);
            return;
        }
        turnTicks++;
        g.setColor(0xe0c080);
        g.fillRoundRect(100, 212, 40, 18, 8, 8);
        String[] labels = {
            "\u7279\u6280", "\u63D0\u793A", "\u9053\u5177"
        };
        for(int i = 0; i < 3; i++)
            g.fillRoundRect(30 + i * 45, 297, 40, 16, 8, 8);
        g.setColor(0);
        // The button shows play when leading or when cards are selected, and pass otherwise,
        // matching what fire does.
        g.drawString(lastSeat < 0 || hasSelection() ? "\u51FA\u724C" : "\u4E0D\u51FA", 120, 214, 17);
        for(int i = 0; i < 3; i++)
            g.drawString(labels[i], 50 + i * 45, 298, 17);
        DoudizhuCanvas.drawSoftKeys(DoudizhuCanvas.softKeyOk, DoudizhuCanvas.softKeyNone);
        if(turnTicks > PLAYER_TIME)
        {
            // Time is up: pass, or play the lowest card when leading.
            clearSelection();
            // The hand is sorted, so slot 0 is the lowest card; a lone card is always a valid
            // lead.
            if(lastSeat < 0)
            {
                selected[0] = 1;
                playSelected();
            } else
            {
                pass(0);
            }
            return;
        }
        playerKeys(true);
    }

    private boolean hasSelection()
    {
        for(int i = 0; i < cardCounts[0]; i++)
            if(selected[i] != 0)
                return true;
        return false;
    }

    /**
     * Cursor and selection work at any time in phase 4; playing, passing, hints, tools and the
     * skill only on the player's turn.
     */
    private void playerKeys(boolean myTurn)
    {
        // The pause key is checked first and works even with an empty hand.
        if(DoudizhuCanvas.isKeyPressed(0x10000))
        {
            paused = false;
            menuOffset = 0;
            menuTick = 0;
            setPhase((byte)7);
            DoudizhuCanvas.playSound((byte)10, -1);
            return;
        }
        int n = cardCounts[0];
        if(n == 0)
            return;
        // A held direction repeats after four frames and then every second frame, e.g. at counts
        // 6, 8 and 10, until the canvas zeroes the counter on release.
        if(DoudizhuCanvas.isKeyPressed(LEFT) || DoudizhuCanvas.isKeyHeld(LEFT) && ++keyRepeatTicks > 4 && keyRepeatTicks % 2 == 0)
            cursor = (byte)((cursor + n - 1) % n);
        else
        if(DoudizhuCanvas.isKeyPressed(RIGHT) || DoudizhuCanvas.isKeyHeld(RIGHT) && ++keyRepeatTicks > 4 && keyRepeatTicks % 2 == 0)
            cursor = (byte)((cursor + 1) % n);
        // Keeps the cursor inside the hand when cards were removed since the last frame.
        if(cursor >= n)
            cursor = (byte)(n - 1);
        if(DoudizhuCanvas.isKeyPressed(UP))
        {
            selected[cursor] = 1;
            hintStep = 0;
        } else
        if(DoudizhuCanvas.isKeyPressed(DOWN))
        {
            selected[cursor] = 0;
            hintStep = 0;
        }
        if(!myTurn)
            return;
        if(DoudizhuCanvas.isKeyPressed(FIRE))
        {
            if(hasSelection())
                playSelected();
            else
                pass(0);
        } else
        if(DoudizhuCanvas.isKeyPressed(2048))
        {
            pass(0);
        } else
        if(DoudizhuCanvas.isKeyPressed(16))
        {
            hint();
        } else
        if(DoudizhuCanvas.isKeyPressed(32768))
        {
            toolIndex = 1;
            choosingCard = false;
            moveToolCursor();
            setPhase((byte)6);
        } else
        if(DoudizhuCanvas.isKeyPressed(16384))
        {
            useSkill();
        }
    }

    /**
     * Selects the next of the plays that beat the table (or, when leading, the next group of
     * equal cards from the lowest up).
     */
    private void hint()
    {
        // findPlays gets the whole hand and the play to beat; a null lastPlay gives the lead list.
        Vector plays = findPlays(countRanks(hands[0], cardCounts[0], null), lastPlay);
        if(plays.size() == 0)
        {
            showTip("\u6CA1\u6709\u5927\u8FC7\u4E0A\u5BB6\u7684\u724C", 0);
            return;
        }
        // hintStep modulo the list length wraps back to the first play after the last.
        select(0, (int[])plays.elementAt(hintStep % plays.size()));
        hintStep++;
    }

    /**
     * Selects in seat s's hand the cards that pick counts by rank.
     */
    private void select(int s, int[] pick)
    {
        // Works on a copy so the caller's pick keeps its counts; the first matching cards of each
        // rank in hand order are marked.
        int[] remaining = new int[15];
        System.arraycopy(pick, 0, remaining, 0, 15);
        clearSelection();
        for(int i = 0; i < cardCounts[s]; i++)
        {
            int r = rank(hands[s][i]);
            if(remaining[r] > 0)
            {
                remaining[r]--;
                selected[i] = 1;
            }
        }
    }

    /**
     * Plays the selected cards of the active seat when they form a combination that may be
     * played now; otherwise a tip says why and nothing changes.
     */
    private boolean playSelected()
    {
        int s = activePlayer;
        // Counts only the selected cards, so n is the number of cards selected.
        int[] c = countRanks(hands[s], cardCounts[s], selected);
        int n = 0;
        for(int r = 0; r < 15; r++)
            n += c[r];
        int[] play = classify(c, n);
        if(play == null)
        {
            if(s == 0)
                showTip("\u51FA\u724C\u4E0D\u7B26\u5408\u89C4\u5219", 0);
            return false;
        }
        if(lastSeat >= 0 && !beats(play, lastPlay))
        {
            if(s == 0)
                showTip("\u51FA\u724C\u6CA1\u6709\u5927\u8FC7\u4E0A\u5BB6", 0);
            return false;
        }
        // Splits the hand in one pass: selected cards go to the shown row, the rest shift down in
        // order, so the hand stays sorted.
        int kept = 0;
        shownCounts[s] = 0;
        for(int i = 0; i < cardCounts[s]; i++)
            if(selected[i] != 0)
                shown[s][shownCounts[s]++] = hands[s][i];
            else
                hands[s][kept++] = hands[s][i];
        cardCounts[s] = kept;
        clearSelection();
        passed[s] = false;
        lastPlay = play;
        lastSeat = s;
        // Bombs and the rocket double the multiplier; plane kinds only get their own animation and
        // sound.
        if(play[0] == BOMB || play[0] == ROCKET)
        {
            multiplier *= 2;
            DoudizhuCanvas.flashOn = true;
            DoudizhuCanvas.sprites[1].setAction(play[0] == BOMB ? 1 : 2);
            DoudizhuCanvas.playSound((byte)2, 1);
        } else
        if(play[0] >= PLANE && play[0] <= PLANE_TWOS)
        {
            DoudizhuCanvas.sprites[1].setAction(3);
            DoudizhuCanvas.playSound((byte)1, 1);
        } else
        {
            DoudizhuCanvas.playSound((byte)0, 1);
        }
        // Emptying the hand ends the hand at once, before the turn would pass on.
        if(cardCounts[s] == 0)
        {
            finish(s);
            return true;
        }
        nextSeat();
        return true;
    }

    private void pass(int s)
    {
        // A lead cannot be passed; only the player gets the tip, and a computer seat never calls
        // this while leading.
        if(lastSeat < 0)
        {
            if(s == 0)
                showTip("\u8BF7\u5148\u51FA\u724C", 0);
            return;
        }
        clearSelection();
        passed[s] = true;
        DoudizhuCanvas.playSound((byte)3, 1);
        nextSeat();
    }

    private void nextSeat()
    {
        activePlayer = (byte)((activePlayer + 1) % 3);
        // Coming back to the seat that made the last play means both others passed, so that seat
        // leads a fresh trick.
        if(activePlayer == lastSeat)
        {
            // Both others passed: the table clears and the last player leads.
            lastSeat = -1;
            lastPlay = null;
            clearTable();
        }
        if(cursor >= cardCounts[0])
            cursor = (byte)(cardCounts[0] > 0 ? cardCounts[0] - 1 : 0);
        newTurn();
    }

    /**
     * A computer seat leads with its lowest combination, or follows with the lowest one that beats
     * the table. It never beats its partner and bombs only the other side.
     */
    private void computerTurn(int s)
    {
        // First tries to play the whole hand as one combination when it is a legal play; that
        // finish goes over a partner too, unless it is a bomb or rocket.
        int[] c = countRanks(hands[s], cardCounts[s], null);
        int[] all = classify(c, cardCounts[s]);
        if(all != null && (lastSeat < 0 || beats(all, lastPlay)) && (all[0] != BOMB && all[0] != ROCKET || lastSeat < 0 || !partners(s, lastSeat)))
        {
            select(s, c);
            playSelected();
            return;
        }
        if(lastSeat < 0)
        {
            select(s, leadPlay(c));
            playSelected();
            return;
        }
        // With no finishing play the seat passes whenever its partner holds the table.
        if(partners(s, lastSeat))
        {
            pass(s);
            return;
        }
        Vector plays = findPlays(c, lastPlay);
        for(int i = 0; i < plays.size(); i++)
        {
            int[] pick = (int[])plays.elementAt(i);
            // countLeft gives the cards that would remain, so the subtraction is the number of
            // cards picked and classify sees the pick as a play.
            int[] play = classify(pick, cardCounts[s] - countLeft(c, pick));
            // A bomb or rocket is used only when the seat that holds the table has at most 10
            // cards or this seat has at most 6; otherwise the next, higher play is tried, and if
            // none fits the seat passes.
            if(play[0] != BOMB && play[0] != ROCKET || cardCounts[lastSeat] <= 10 || cardCounts[s] <= 6)
            {
                select(s, pick);
                playSelected();
                return;
            }
        }
        pass(s);
    }

    private static int countLeft(int[] c, int[] pick)
    {
        int n = 0;
        for(int r = 0; r < 15; r++)
            n += c[r] - pick[r];
        return n;
    }

    /**
     * Two seats are on the same side when neither is the lord; a seat counts as its own partner
     * unless it is the lord.
     */
    private boolean partners(int a, int b)
    {
        return a != lordSeat && b != lordSeat;
    }

    /**
     * The lowest group of equal cards, a triple with its lowest single or pair, or the longest
     * straight that starts at the lowest card.
     */
    static int[] leadPlay(int[] c)
    {
        int[] pick = new int[15];
        int low = 0;
        // Finds the lowest rank held; the hand is taken to be non-empty here.
        while(c[low] == 0)
            low++;
        if(c[low] == 1)
        {
            int end = low;
            // Extends a run of consecutive ranks from the lowest single up to the ace (rank 11);
            // five or more ranks become a straight of one card each.
            while(end + 1 <= 11 && c[end + 1] > 0)
                end++;
            if(end - low >= 4)
            {
                for(int r = low; r <= end; r++)
                    pick[r] = 1;
                return pick;
            }
        }
        // Otherwise leads every card of the lowest rank; three of a kind adds the lowest other
        // single, or failing that the lowest pair.
        pick[low] = c[low];
        if(c[low] == 3 && !addWings(c, pick, 1, 1))
            addWings(c, pick, 1, 2);
        return pick;
    }

    // ---------------------------------------------------------------- rules

    /**
     * Counts cards by rank (0 to 14), of the whole hand or only of the marked cards.
     */
    static int[] countRanks(byte[] hand, int n, byte[] marks)
    {
        int[] c = new int[15];
        for(int i = 0; i < n; i++)
            if(marks == null || marks[i] != 0)
                c[rank(hand[i])]++;
        return c;
    }

    private static int[] kind(int kind, int rank, int length)
    {
        return new int[] {
            kind, rank, length
        };
    }

    /**
     * The combination that n cards, counted by rank in c, form: {kind, rank, length}, where rank
     * is the rank that decides (the lowest of a sequence) and length the number of units of a
     * sequence; null when they form none.
     */
    static int[] classify(int[] c, int n)
    {
        // One pass records how many ranks are held, the lowest and highest, and a rank held four
        // and three times (the highest such when there are several).
        int distinct = 0;
        int low = -1;
        int high = -1;
        int four = -1;
        int three = -1;
        boolean allEven = true;
        for(int r = 0; r < 15; r++)
            if(c[r] > 0)
            {
                distinct++;
                if(low < 0)
                    low = r;
                high = r;
                if(c[r] == 4)
                    four = r;
                if(c[r] == 3)
                    three = r;
            }
        if(n == 0)
            return null;
        if(n == 2 && c[13] == 1 && c[14] == 1)
            return kind(ROCKET, 13, 1);
        // One rank alone gives a single, pair or triple by its count, since those kinds are
        // numbered 1 to 3, or a bomb for four.
        if(distinct == 1 && n <= 4)
            return kind(n == 4 ? BOMB : n, low, 1);
        // Four of a kind with any two other cards, or with cards that all come in even counts to
        // make eight, forms the four-with-wings kinds.
        if(four >= 0 && n == 6)
            return kind(FOUR_ONES, four, 1);
        if(four >= 0 && n == 8)
        {
            for(int r = 0; r < 15; r++)
                if(r != four && c[r] % 2 != 0)
                    allEven = false;
            if(allEven)
                return kind(FOUR_TWOS, four, 1);
        }
        if(n == 4 && three >= 0)
            return kind(TRIPLE_ONE, three, 1);
        if(n == 5 && three >= 0 && distinct == 2)
            return kind(TRIPLE_TWO, three, 1);
        // A sequence needs consecutive ranks up to the ace with the same count at each: e.g.
        // 3,3,3,4,4,4 is a plane of length 2 at rank 0.
        if(high <= 11 && high - low + 1 == distinct)
        {
            int same = c[low];
            boolean uniform = true;
            for(int r = low; r <= high; r++)
                if(c[r] != same)
                    uniform = false;
            if(uniform && same == 1 && n >= 5)
                return kind(STRAIGHT, low, distinct);
            if(uniform && same == 2 && n >= 6)
                return kind(PAIRS, low, distinct);
            if(uniform && same == 3 && n >= 6)
                return kind(PLANE, low, distinct);
        }
        // planes with as many singles or pairs as triples
        for(int wing = 1; wing <= 2; wing++)
        {
            // k is the number of triples when each carries one wing of wing cards; e.g.
            // 3,3,3,4,4,4,5,6 gives n 8, k 2 with single wings.
            int k = n / (3 + wing);
            if(k < 2 || n % (3 + wing) != 0)
                continue;
            // Searches start ranks from the highest possible run down, so the highest run of k
            // triples is the one reported.
            for(int start = 11 - k + 1; start >= 0; start--)
            {
                boolean run = true;
                for(int r = start; r < start + k; r++)
                    if(c[r] < 3)
                        run = false;
                if(!run)
                    continue;
                boolean fits = true;
                // Only pair wings are checked: after taking three from each rank of the run, every
                // rank must leave an even count.
                for(int r = 0; r < 15 && wing == 2; r++)
                    if((c[r] - (r >= start && r < start + k ? 3 : 0)) % 2 != 0)
                        fits = false;
                if(fits)
                    return kind(wing == 1 ? PLANE_ONES : PLANE_TWOS, start, k);
            }
        }
        return null;
    }

    /**
     * Whether play a beats play b: the rocket beats all, a bomb beats anything but a higher bomb
     * or the rocket, otherwise the same kind and length with a higher rank.
     */
    static boolean beats(int[] a, int[] b)
    {
        if(a == null)
            return false;
        // Anything beats a lead (b null); the rocket is tested before bombs so no bomb beats it.
        if(b == null || a[0] == ROCKET)
            return true;
        if(b[0] == ROCKET)
            return false;
        if(a[0] == BOMB)
            return b[0] != BOMB || a[1] > b[1];
        if(b[0] == BOMB)
            return false;
        return a[0] == b[0] && a[2] == b[2] && a[1] > b[1];
    }

    /**
     * Takes count wings of size cards (singles or pairs) from the lowest ranks not yet in pick.
     */
    private static boolean addWings(int[] c, int[] pick, int count, int size)
    {
        int[] add = new int[15];
        for(int r = 0; r < 15 && count > 0; r++)
            if(pick[r] == 0 && c[r] >= size && (size == 1 || r <= 12))
            {
                add[r] = size;
                count--;
            }
        // Nothing is added to pick unless all wings were found.
        if(count > 0)
            return false;
        for(int r = 0; r < 15; r++)
            pick[r] += add[r];
        return true;
    }

    /**
     * The plays from cards c that beat play toBeat, lowest first, with bombs and the rocket last;
     * when toBeat is null (a lead), every group of equal cards from the lowest up.
     */
    static Vector findPlays(int[] c, int[] toBeat)
    {
        Vector plays = new Vector();
        if(toBeat == null)
        {
            // For a lead, ranks held four times are left to the bomb list below.
            for(int r = 0; r < 15; r++)
                if(c[r] > 0 && c[r] < 4)
                {
                    int[] pick = new int[15];
                    pick[r] = c[r];
                    plays.addElement(pick);
                }
        } else
        if(toBeat[0] != BOMB && toBeat[0] != ROCKET)
        {
            int kind = toBeat[0];
            int length = toBeat[2];
            // unit is the cards per rank: 1 for single and straight, 2 for pair and pairs, 4 for
            // four with wings, 3 for the triple and plane kinds.
            int unit = kind == SINGLE || kind == STRAIGHT ? 1 : kind == PAIR || kind == PAIRS ? 2 : kind >= FOUR_ONES ? 4 : 3;
            boolean sequence = kind >= STRAIGHT && kind <= PLANE_TWOS;
            // Tries each start rank above the one to beat; sequences must end by the ace (11),
            // singles may go to the big joker (14) and other kinds to the two (12). E.g. to beat a
            // pair of rank 5, ranks 6 to 12 are tried.
            for(int r = toBeat[1] + 1; r + (sequence ? length - 1 : 0) <= (sequence ? 11 : unit == 1 ? 14 : 12); r++)
            {
                int[] pick = new int[15];
                boolean ok = true;
                for(int i = r; i < r + (sequence ? length : 1); i++)
                {
                    // singles and pairs are not broken out of a bomb
                    if(c[i] < unit || unit < 3 && c[i] == 4)
                        ok = false;
                    pick[i] = unit;
                }
                if(!ok)
                    continue;
                // Triples and planes take one wing per triple of the same size as the play to
                // beat; the four kinds take two.
                if(kind == TRIPLE_ONE || kind == PLANE_ONES)
                    ok = addWings(c, pick, length, 1);
                else
                if(kind == TRIPLE_TWO || kind == PLANE_TWOS)
                    ok = addWings(c, pick, length, 2);
                else
                if(kind == FOUR_ONES || kind == FOUR_TWOS)
                    ok = addWings(c, pick, 2, kind == FOUR_ONES ? 1 : 2);
                if(ok)
                    plays.addElement(pick);
            }
        }
        // Bombs follow from the lowest rank, above the one to beat when the table holds a bomb,
        // and none when it holds the rocket.
        for(int r = 0; r < 13; r++)
            if(c[r] == 4 && (toBeat == null || toBeat[0] != BOMB || r > toBeat[1]) && (toBeat == null || toBeat[0] != ROCKET))
            {
                int[] pick = new int[15];
                pick[r] = 4;
                plays.addElement(pick);
            }
        if(c[13] == 1 && c[14] == 1 && (toBeat == null || toBeat[0] != ROCKET))
        {
            int[] pick = new int[15];
            pick[13] = 1;
            pick[14] = 1;
            plays.addElement(pick);
        }
        return plays;
    }

    /**
     * Insertion sort by card number, which orders by rank since rank rises with the number and the
     * jokers come last.
     */
    private void sort(int s)
    {
        byte[] hand = hands[s];
        for(int i = 1; i < cardCounts[s]; i++)
            for(int j = i; j > 0 && hand[j - 1] > hand[j]; j--)
            {
                byte t = hand[j];
                hand[j] = hand[j - 1];
                hand[j - 1] = t;
            }
    }

    // ---------------------------------------------------------------- result

    /**
     * Seat s emptied its hand: its side wins the stake, bid times multiplier, from each player of
     * the other side.
     */
    private void finish(int s)
    {
        int lord = lordSeat;
        boolean lordWins = s == lord;
        // Stake is bid times multiplier; e.g. bid 2 and multiplier 4 give 8, so a winning lord
        // takes 8 from each other seat and gains 16.
        int stake = baseStake * multiplier;
        deltas[lord] = 0;
        for(int i = 0; i < 3; i++)
            if(i != lord)
            {
                deltas[i] = lordWins ? -stake : stake;
                deltas[lord] -= deltas[i];
            }
        // The shield only cancels the player's loss; the other seats' amounts are left as
        // computed.
        if(shield && deltas[0] < 0)
            deltas[0] = 0;
        for(int i = 0; i < 3; i++)
            money[i] += deltas[i];
        boolean playerWins = lordWins == (lord == 0);
        // Sprite action 1 goes to opponents on the winning side and 2 to those on the losing side.
        for(int i = 1; i < 3; i++)
            DoudizhuCanvas.sprites[11 + playerIds[i]].setAction((i == lord) == lordWins ? 1 : 2);
        DoudizhuCanvas.playSound((byte)(playerWins ? 7 : 8), 1);
        // In game mode 0, emptying the right opponent raises the stored level to that opponent's
        // character index, capped at 8, when it is higher than the current level.
        if(DoudizhuCanvas.gameMode == 0 && money[1] <= 0 && playerIds[1] > DoudizhuCanvas.level)
        {
            DoudizhuCanvas.level = (byte)(playerIds[1] > 8 ? 8 : playerIds[1]);
            DoudizhuCanvas.instance.smsManager.checkTrial();
        }
        gameOver = true;
        resultClosing = false;
        DoudizhuCanvas.saveRecord();
        setPhase((byte)5);
    }

    private void drawResult(Graphics g)
    {
        DoudizhuCanvas.drawSlideBox(20, 60, 200, 150, false, 0x6a0400);
        if(resultClosing)
        {
            // Waits until the box has slid fully back before the next hand or the menu.
            if(DoudizhuCanvas.slideX == 0 && DoudizhuCanvas.slideY == 0)
                nextHand();
            return;
        }
        if(DoudizhuCanvas.slideDoneBox)
        {
            g.setFont(DoudizhuCanvas.font);
            g.setColor(0xffe000);
            // The player's own delta decides the heading; with the shield a loss shows as 0 and
            // takes the second heading.
            g.drawString(deltas[0] > 0 ? "\u80DC\u5229" : "\u5931\u8D25", 120, 72, 17);
            g.setColor(0xffffff);
            g.drawString("\u5E95\u5206" + baseStake + " x \u500D\u6570" + multiplier + " = " + baseStake * multiplier, 120, 92, 17);
            for(int s = 0; s < 3; s++)
            {
                String who = s == 0 ? "\u73A9\u5BB6" : names[s];
                g.drawString(who + (s == lordSeat ? "(\u5730\u4E3B)" : ""), 40, 116 + s * 22, 20);
                g.drawString((deltas[s] > 0 ? "+" : "") + deltas[s] + " \u2192 " + money[s], 200, 116 + s * 22, 24);
            }
            if(money[0] <= 0 || money[1] <= 0 || money[2] <= 0)
                g.drawString("\u6709\u4EBA\u91D1\u5E01\u8017\u5C3D, \u6E38\u620F\u7ED3\u675F", 120, 186, 17);
            if(DoudizhuCanvas.isKeyPressed(FIRE))
            {
                DoudizhuCanvas.slideBack = false;
                resultClosing = true;
            }
        }
    }

    /**
     * After the result: a new hand while every seat has money, otherwise the pause menu with only
     * leaving left.
     */
    private void nextHand()
    {
        if(money[0] > 0 && money[1] > 0 && money[2] > 0)
        {
            round++;
            reset();
            return;
        }
        resumeDisabled = true;
        menuOffset = 0;
        menuTick = 0;
        setPhase((byte)7);
    }

    // ---------------------------------------------------------------- tools and skills

    private void moveToolCursor()
    {
        // Places the highlight on the tool grid: tools 1 to 3 in the row at y 131, 4 to 6 at y
        // 173, 43 px apart from x 77.
        DoudizhuCanvas.sprites[4].x = 77 + 43 * ((toolIndex - 1) % 3);
        DoudizhuCanvas.sprites[4].y = 131 + 42 * ((toolIndex - 1) / 3);
        DoudizhuCanvas.lineWidthSum = 0;
    }

    private void drawTools(Graphics g)
    {
        if(choosingCard)
        {
            chooseCard(g, false);
            return;
        }
        g.setColor(0x392921);
        g.fillRoundRect(50, 103, 140, 96, 12, 12);
        DoudizhuCanvas.drawSprite(4);
        g.setColor(0xffe000);
        g.drawRect(DoudizhuCanvas.sprites[4].x - 21, DoudizhuCanvas.sprites[4].y - 21, 41, 41);
        g.setFont(DoudizhuCanvas.font);
        for(int i = 1; i <= 6; i++)
        {
            int x = 77 + 43 * ((i - 1) % 3);
            int y = 131 + 42 * ((i - 1) / 3);
            // Used tools are drawn with the grey frame set (frames 6 to 11) instead of frames 0 to
            // 5.
            DoudizhuCanvas.sprites[4].drawFrame(toolUsed[i] ? 5 + i : i - 1, x, y, false, false);
            g.setColor(toolUsed[i] ? 0x808080 : 0);
            g.drawString(toolNames[i], x, y - 6, 17);
        }
        g.setColor(0x392921);
        g.fillRect(0, 254, 240, 22);
        DoudizhuCanvas.drawMarquee(toolNames[toolIndex] + ": " + toolTexts[toolIndex] + "  " + TOOL_PRICE + "\u91D1\u5E01", 0, 0xffff80);
        g.setColor(0xe0c080);
        g.fillRoundRect(120, 297, 40, 16, 8, 8);
        g.setColor(0);
        g.drawString("\u8FD4\u56DE", 140, 298, 17);
        int old = toolIndex;
        if(DoudizhuCanvas.isKeyPressed(LEFT))
            toolIndex = (byte)(toolIndex == 1 ? 6 : toolIndex - 1);
        else
        if(DoudizhuCanvas.isKeyPressed(RIGHT))
            toolIndex = (byte)(toolIndex == 6 ? 1 : toolIndex + 1);
        else
        if(DoudizhuCanvas.isKeyPressed(UP) || DoudizhuCanvas.isKeyPressed(DOWN))
            toolIndex = (byte)(toolIndex > 3 ? toolIndex - 3 : toolIndex + 3);
        else
        if(DoudizhuCanvas.isKeyPressed(32768))
            setPhase((byte)4);
        else
        if(DoudizhuCanvas.isKeyPressed(FIRE))
            buyTool();
        // The highlight moves only when the tool changed, which also restarts the marquee's width
        // sum.
        if(old != toolIndex)
            moveToolCursor();
    }

    private void buyTool()
    {
        // Each tool can be bought once per hand; the check comes before money is taken.
        if(toolUsed[toolIndex])
        {
            showTip("\u6BCF\u5C40\u6BCF\u79CD\u9053\u5177\u53EA\u80FD\u7528\u4E00\u6B21", 0);
            return;
        }
        if(money[0] < TOOL_PRICE)
        {
            showTip("\u91D1\u5E01\u4E0D\u8DB3", 0);
            return;
        }
        money[0] -= TOOL_PRICE;
        toolUsed[toolIndex] = true;
        DoudizhuCanvas.playSound((byte)4, 1);
        DoudizhuCanvas.sprites[3].setAction(1);
        startEffect(toolIndex, false);
    }

    private void useSkill()
    {
        // The skill number is column 7 of the character profile and reuses the tool effect
        // numbers; 0 means the character has none.
        int skill = Integer.parseInt(StringTables.characterProfiles[playerIds[0]][7]);
        if(skill == 0)
        {
            showTip("\u8BE5\u89D2\u8272\u6CA1\u6709\u7279\u6280", 0);
            return;
        }
        if(skillUsed)
        {
            showTip("\u6BCF\u5C40\u53EA\u80FD\u7528\u4E00\u6B21\u7279\u6280", 0);
            return;
        }
        skillUsed = true;
        DoudizhuCanvas.playSound((byte)6, 1);
        // Character 1's skill plays its own animation from sprite 10, loaded here.
        if(playerIds[0] == 1)
        {
            DoudizhuCanvas.loadImage(10);
            DoudizhuCanvas.sprites[10].x = 120;
            DoudizhuCanvas.sprites[10].y = 200;
            DoudizhuCanvas.sprites[10].setAction(1);
        }
        startEffect(skill, true);
    }

    /**
     * Carries out effect e, first asking for a card (phase 6 for a tool, 10 for the skill) or an
     * opponent (phase 9) where it needs one.
     */
    private void startEffect(int e, boolean skill)
    {
        effect = e;
        chosenSeat = 0;
        switch(e)
        {
        // Doubling and shield take effect at once and play goes back to phase 4.
        case 1:
            multiplier *= 2;
            setPhase((byte)4);
            break;

        case 3:
        case 4:
            // Card choosing starts on the card under the cursor.
            chosenCard = cursor;
            targetCard = cursor;
            if(skill)
            {
                setPhase((byte)10);
            } else
            {
                choosingCard = true;
                setPhase((byte)6);
            }
            break;

        case 6:
            shield = true;
            setPhase((byte)4);
            break;

        // The peek and draw effects, 2 and 5, go straight to choosing an opponent.
        default:
            setPhase((byte)9);
            break;
        }
    }

    /**
     * Phase 10 (skill, targetCard) or phase 6 with choosingCard (tool, chosenCard): left and right
     * move over the hand, fire takes the card.
     */
    private void chooseCard(Graphics g, boolean skill)
    {
        int n = cardCounts[0];
        int card = skill ? targetCard : chosenCard;
        // Clamps an index left over from a longer hand to the last card.
        if(card >= n)
            card = n - 1;
        g.setColor(0xffff80);
        g.drawString("\u9009\u62E9\u4E00\u5F20\u724C, \u6309\u786E\u5B9A", 120, 225, 17);
        if(DoudizhuCanvas.isKeyPressed(LEFT))
            card = (card + n - 1) % n;
        else
        if(DoudizhuCanvas.isKeyPressed(RIGHT))
            card = (card + 1) % n;
        if(skill)
            targetCard = (byte)card;
        else
            chosenCard = (byte)card;
        if(!DoudizhuCanvas.isKeyPressed(FIRE))
            return;
        choosingCard = false;
        pendingCard = card;
        // A discard ends the effect right away; a swap still needs an opponent.
        if(effect == 4)
        {
            removeCard(0, card);
            afterEffect();
            return;
        }
        setPhase((byte)9);
    }

    /**
     * Phase 9: left picks the left opponent, right the right one (taps set chosenSeat directly);
     * the arrow points at it for a moment, then the effect applies.
     */
    private void chooseOpponent(Graphics g)
    {
        g.setColor(0xffff80);
        g.drawString("\u9009\u62E9\u5BF9\u624B: \u5DE6/\u53F3", 120, 225, 17);
        // Nothing moves on until a seat is chosen; once one is set, the arrow is drawn and after
        // eight frames the effect applies.
        if(chosenSeat == 0)
        {
            if(DoudizhuCanvas.isKeyPressed(LEFT))
            {
                DoudizhuCanvas.sprites[7].setAction(1);
                chosenSeat = 2;
            } else
            if(DoudizhuCanvas.isKeyPressed(RIGHT))
            {
                DoudizhuCanvas.sprites[7].setAction(0);
                chosenSeat = 1;
            }
            return;
        }
        DoudizhuCanvas.sprites[7].x = chosenSeat == 1 ? 170 : 70;
        DoudizhuCanvas.sprites[7].y = 90;
        DoudizhuCanvas.drawSprite(7);
        if(++waitTicks < 8)
            return;
        int s = chosenSeat;
        if(effect == 2)
        {
            peeked[s] = true;
        } else
        if(cardCounts[s] > 1)
        {
            // The opponent's highest card comes over; a swap gives it the chosen card back.
            byte high = hands[s][cardCounts[s] - 1];
            cardCounts[s]--;
            if(effect == 3)
            {
                // The chosen card is copied to the opponent before removeCard shifts the player's
                // hand, since the shift would move pendingCard.
                hands[s][cardCounts[s]++] = hands[0][pendingCard];
                removeCard(0, pendingCard);
                sort(s);
            }
            hands[0][cardCounts[0]++] = high;
            sort(0);
        } else
        {
            showTip("\u5BF9\u624B\u7684\u724C\u592A\u5C11", 0);
        }
        chosenSeat = 0;
        afterEffect();
    }

    private void removeCard(int s, int index)
    {
        // Shifts the following cards down one place, so the hand stays sorted.
        for(int i = index; i < cardCounts[s] - 1; i++)
            hands[s][i] = hands[s][i + 1];
        cardCounts[s]--;
        clearSelection();
        if(cursor >= cardCounts[s] && cursor > 0)
            cursor = (byte)(cardCounts[s] - 1);
    }

    private void afterEffect()
    {
        setPhase((byte)4);
        // A discard can leave the player with no cards, which ends the hand as a win for the
        // player's seat.
        if(cardCounts[0] == 0)
            finish(0);
    }

    // ---------------------------------------------------------------- pause menu

    /**
     * Rows at y 60, 100, 140 and 175: resume, music level, vibration, tips. Left and right change
     * the settings rows; the right soft key leaves the game for the main menu.
     */
    private void drawPauseMenu(Graphics g)
    {
        if(leaving)
        {
            DoudizhuCanvas.drawWipe(true);
            if(DoudizhuCanvas.wipeDone)
                leaveGame();
            return;
        }
        menuTick++;
        if(menuOffset < 240)
            menuOffset += 40;
        // dy runs from -200 up to 0, sliding the menu down into place.
        int dy = menuOffset - 240;
        g.drawImage(DoudizhuCanvas.pauseMenuImages[0], 120, 40 + dy, 17);
        String[] labels = {
            "\u7EE7\u7EED\u6E38\u620F", "\u97F3\u4E50", "\u9707\u52A8", "\u63D0\u793A"
        };
        String[] values = {
            "", Integer.toString(DoudizhuCanvas.musicLevel), DoudizhuCanvas.vibrateOn ? "\u5F00" : "\u5173", DoudizhuCanvas.tipsOn ? "\u5F00" : "\u5173"
        };
        int[] rows = {
            60, 100, 140, 175
        };
        g.setFont(DoudizhuCanvas.font);
        for(int i = 0; i < 4; i++)
        {
            int y = rows[i] + dy;
            g.drawImage(DoudizhuCanvas.pauseMenuImages[i == menuChoice ? 2 : 1], 120, y, 17);
            g.setColor(i == 0 && resumeDisabled ? 0x808080 : 0x392921);
            g.drawString(labels[i], 40, y + 8, 20);
            if(i > 0)
            {
                g.drawImage(DoudizhuCanvas.pauseMenuImages[3], 132, y + 15, 3);
                g.drawImage(DoudizhuCanvas.pauseMenuImages[3], 170, y + 15, 3);
                g.drawString(values[i], 151, y + 8, 17);
            }
        }
        DoudizhuCanvas.drawSoftKeys(resumeDisabled ? DoudizhuCanvas.softKeyNone : DoudizhuCanvas.softKeyOk, DoudizhuCanvas.softKeyBack);
        if(menuOffset < 240)
            return;
        // Up and down wrap between the first choosable row and row 3.
        int first = resumeDisabled ? 1 : 0;
        if(DoudizhuCanvas.isKeyPressed(UP))
            menuChoice = (byte)(menuChoice <= first ? 3 : menuChoice - 1);
        else
        if(DoudizhuCanvas.isKeyPressed(DOWN))
            menuChoice = (byte)(menuChoice >= 3 ? first : menuChoice + 1);
        else
        if(DoudizhuCanvas.isKeyPressed(LEFT) || DoudizhuCanvas.isKeyPressed(RIGHT))
            changeSetting(DoudizhuCanvas.isKeyPressed(LEFT) ? -1 : 1);
        else
        if(DoudizhuCanvas.isKeyPressed(0x20000))
        {
            leaving = true;
            DoudizhuCanvas.stopSound();
        } else
        if(DoudizhuCanvas.isKeyPressed(FIRE | 0x10000) && menuChoice == 0 && !resumeDisabled)
        {
            if(paused)
            {
                DoudizhuCanvas.musicLevel = DoudizhuCanvas.savedMusicLevel;
                paused = false;
            }
            DoudizhuCanvas.stopSound();
            setPhase((byte)4);
        }
    }

    private void changeSetting(int step)
    {
        switch(menuChoice)
        {
        case 1:
            // An explicit choice replaces the level that hideNotify kept.
            paused = false;
            // Cycles the level through 0 to 3, adding 4 to keep it positive: level 0 stepped left
            // gives 3; level 0 turns the music off.
            DoudizhuCanvas.musicLevel = (byte)((DoudizhuCanvas.musicLevel + step + 4) % 4);
            DoudizhuCanvas.musicOn = DoudizhuCanvas.musicLevel != 0;
            if(DoudizhuCanvas.musicOn)
                DoudizhuCanvas.playSound(DoudizhuCanvas.lastSound, -1);
            else
                DoudizhuCanvas.stopSound();
            break;

        case 2:
            DoudizhuCanvas.vibrateOn = !DoudizhuCanvas.vibrateOn;
            break;

        case 3:
            DoudizhuCanvas.tipsOn = !DoudizhuCanvas.tipsOn;
            break;
        }
    }

    /**
     * Back to the main menu: records saved, game images released, menu images and music back.
     */
    private void leaveGame()
    {
        // Clears the flags first so the wipe is not run again when the game is next entered.
        leaving = false;
        DoudizhuCanvas.wipeDone = false;
        DoudizhuCanvas.saveRecord();
        DoudizhuCanvas.releaseGameResources();
        DoudizhuCanvas.instance.loadMenuResources();
        DoudizhuCanvas.transitionFlag = true;
        DoudizhuCanvas.playSound((byte)9, -1);
        DoudizhuCanvas.setState((byte)4);
    }

    private static void showTip(String text, int seat)
    {
        DoudizhuCanvas.tipText = text;
        DoudizhuCanvas.tipTick = 0;
        DoudizhuCanvas.tipLines = null;
        // Tips from seat 1 go in position 1 and all others in position 0.
        DoudizhuCanvas.tipPos = (byte)(seat == 1 ? 1 : 0);
    }
}
