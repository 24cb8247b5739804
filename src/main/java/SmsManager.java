import javax.microedition.lcdui.Graphics;

/**
 * Buying by SMS, state 17.
 */
public final class SmsManager
{
    boolean sent;

    byte status;

    byte hiredId;

    private DoudizhuCanvas canvas;

    public SmsManager(DoudizhuCanvas canvas)
    {
        this.canvas = canvas;
    }

    final void start(byte type)
    {
    }

    final void paint(Graphics g)
    {
    }

    final void checkTrial()
    {
    }
}
