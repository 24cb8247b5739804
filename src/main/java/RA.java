import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one canvas on the first start and hands the screen to it.
 */
public final class RA
    extends MIDlet
{
    static RA mainInstance;

    private DoudizhuCanvas canvas;

    public RA()
    {
        mainInstance = this;
    }

    protected final void startApp()
    {
        if(canvas == null)
        {
            canvas = new DoudizhuCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * The canvas's hideNotify handles losing the screen.
     */
    protected final void pauseApp()
    {
    }

    /**
     * Called twice on exit: from the menu, then from the canvas's run loop once stopped is set.
     */
    protected final void destroyApp(boolean unconditional)
    {
        DoudizhuCanvas.stopped = true;
        DoudizhuCanvas.stopSound();
        notifyDestroyed();
    }
}
