import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An animated picture cut from DoudizhuCanvas.images[spriteIndex]. Frames are regions of that
 * image with an offset from the sprite's position; an action is a list of frames with the ticks
 * each one stays. Action 0 loops, any other plays once and goes back to action 0.
 */
public final class Sprite
{
    static long[] resourceIds;

    static int[] resourceValues;

    int resourceValue;

    byte spriteIndex;

    int action;

    int x;

    int y;

    boolean flipped;

    /**
     * Per frame: source x, y, width, height, then the offset of its top-left from the position.
     */
    private short[][] frames;

    private byte[][] actionFrames;

    private byte[][] actionTicks;

    private int step;

    private int tick;

    /**
     * Reads one sprite of /a: s32 resourceValue, u8 frame count with six s16 each, u8 action
     * count, each action u8 length and that many (u8 frame, u8 ticks).
     */
    final void load(DataInputStream stream)
    {
        resourceValue = DoudizhuCanvas.readInt(stream);
        frames = new short[DoudizhuCanvas.readUnsignedByte(stream) & 0xff][6];
        for(int i = 0; i < frames.length; i++)
            for(int j = 0; j < 6; j++)
                frames[i][j] = DoudizhuCanvas.readShort(stream);

        int count = DoudizhuCanvas.readUnsignedByte(stream) & 0xff;
        actionFrames = new byte[count][];
        actionTicks = new byte[count][];
        for(int i = 0; i < count; i++)
        {
            int length = DoudizhuCanvas.readUnsignedByte(stream) & 0xff;
            actionFrames[i] = new byte[length];
            actionTicks[i] = new byte[length];
            for(int j = 0; j < length; j++)
            {
                actionFrames[i][j] = DoudizhuCanvas.readUnsignedByte(stream);
                actionTicks[i][j] = DoudizhuCanvas.readUnsignedByte(stream);
            }
        }
    }

    /**
     * Puts the sprite at its default position, x << 16 | y, unmirrored.
     */
    final void init()
    {
        x = resourceValue >> 16;
        y = resourceValue & 0xffff;
        flipped = false;
    }

    final void setAction(int newAction)
    {
        action = newAction;
        step = 0;
        tick = 0;
    }

    /**
     * Draws the current frame and advances one tick. When sprite 5 ends action 2, the menu zoom,
     * the main menu switches page.
     */
    final void draw()
    {
        if(DoudizhuCanvas.images[spriteIndex] == null || actionFrames[action].length == 0)
            return;
        drawFrame(actionFrames[action][step] & 0xff, x, y, flipped, false);
        if(++tick < (actionTicks[action][step] & 0xff))
            return;
        tick = 0;
        if(++step < actionFrames[action].length)
            return;
        step = 0;
        if(action == 0)
            return;
        if(spriteIndex == 5 && action == 2)
        {
            DoudizhuCanvas.instance.menuPage ^= 1;
            DoudizhuCanvas.instance.cursorIndex = 0;
            DoudizhuCanvas.instance.moving = true;
        }
        action = 0;
    }

    /**
     * The frame's top-left goes to x - ox, y - oy; mirrored, the frame is reflected about x.
     */
    final void drawFrame(int frame, int px, int py, boolean flipH, boolean flipV)
    {
        Image image = DoudizhuCanvas.images[spriteIndex];
        if(image == null)
            return;
        short[] f = frames[frame];
        int left = flipH ? px + f[4] - f[2] : px - f[4];
        int top = flipV ? py + f[5] - f[3] : py - f[5];
        int transform = 0;
        if(flipH && flipV)
            transform = 3;
        else
        if(flipH)
            transform = 2;
        else
        if(flipV)
            transform = 1;
        DoudizhuCanvas.graphics.drawRegion(image, f[0], f[1], f[2], f[3], transform, left, top, 20);
    }
}
