import javax.microedition.lcdui.Display;

/**
 * Keeps the backlight on while the game runs, renewing it every few seconds until
 * DoudizhuCanvas.stopped is set.
 */
public final class Power
    implements Runnable
{
    private static Power instance;

    public Power()
    {
        instance = this;
    }

    static void start()
    {
        (new Thread(instance)).start();
    }

    public final void run()
    {
        while(!DoudizhuCanvas.stopped)
        {
            Display.getDisplay(RA.mainInstance).flashBacklight(6000);
            try
            {
                Thread.sleep(5000L);
            }
            catch(InterruptedException ex)
            {
                return;
            }
        }
    }
}
