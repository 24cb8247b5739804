/**
 * One hand of Doudizhu at the table of state 16.
 */
public final class CardManager
{
    static int keyRepeatTicks;

    byte phase;

    byte[] playerIds;

    int[] money;

    int[] cardCounts;

    byte[] selected;

    byte cursor;

    byte activePlayer;

    byte bidChoice;

    byte choice;

    boolean choosingCard;

    byte chosenCard;

    byte targetCard;

    byte toolIndex;

    int hintStep;

    byte menuChoice;

    boolean resumeDisabled;

    boolean paused;

    int menuOffset;

    int menuTick;

    boolean gameOver;

    int multiplier;

    int counter;

    boolean newGame;

    boolean dealt;

    int turn;

    int round;

    byte confirmID;

    public CardManager()
    {
        playerIds = new byte[3];
        money = new int[3];
        cardCounts = new int[3];
        selected = new byte[20];
        confirmID = -1;
    }

    final void reset()
    {
    }

    final void setPhase(byte newPhase)
    {
        phase = newPhase;
    }

    final void draw()
    {
    }
}
