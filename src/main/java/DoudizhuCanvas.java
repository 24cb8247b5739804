/*
 * Runs a 240x320 MIDP card game from a single Canvas. A thread repaints about every 75 ms, and
 * each paint first turns queued key events into per-frame masks, then draws and updates whichever
 * screen gameState selects. The screens run from resource loading (0) through a sound prompt (1),
 * an intro timeline (2, 3), the rotating main menu (4) and its side pages (6 to 10, slid in
 * through offsetX), to game loading (15), play (16, largely drawn by CardManager) and the
 * smsManager screen (17). Most fields and helpers are static and draw through the one Graphics
 * captured on the first paint. Touch input is turned into the same key codes that keyPressed
 * takes, and the record store ddz keeps level and money between runs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class DoudizhuCanvas
    extends Canvas
    implements Runnable
{
    /**
     * Resource paths for the images array: loadImage(i) fills images[i] from imagePaths[i], so
     * both arrays share one index and hold 20 entries. Indexes 5 and 6 are the pair that
     * loadMenuResources loads and loadGameResources drops; 10 and 11 + character id (11 to 19) are
     * loaded per opponent.
     */
    private static String[] imagePaths = {
        "/anykey", "/effect", "/foot", "/tool", "/tools", "/menu", "/curtain", "/arrowhead", "/warning1",
        "/warning2", "/xsyskill", "/xx", "/xsy", "/lzl", "/zjl", "/lyc", "/zbs", "/txmm", "/ly", "/gy"
    };

    /**
     * Images loaded on demand by loadImage and freed by unloadImage; a null slot means the image
     * is not loaded.
     */
    public static Image images[] = new Image[20];

    /**
     * Built by loadSprites from the /a resource; several indexes can share one Sprite object when
     * the resource marks an entry as an alias.
     */
    static Sprite[] sprites;

    static CardManager cardManager;

    /**
     * Checked once per frame by run; when set, the loop ends and calls
     * RA.mainInstance.destroyApp(true).
     */
    static boolean stopped;

    /**
     * Set by the constructor so static code such as playSound can reach the canvas instance.
     */
    static DoudizhuCanvas instance;

    SmsManager smsManager;

    /**
     * Start time of the current frame in milliseconds, used by run to pace frames.
     */
    private static long lastFrameTime;

    /**
     * The musicLevel that hideNotify replaced with 0.
     */
    static byte savedMusicLevel;

    /**
     * Frames painted since the last setState; loadResources times its steps from it, and paint
     * only counts frames that finish without an exception.
     */
    private static int frameCount = 0;

    /**
     * Current screen, changed through setState; paint dispatches on the values 0, 1, 2, 3, 4, 6,
     * 7, 8, 9, 10, 15, 16 and 17.
     */
    static byte gameState;

    /**
     * Captured from the first paint call and reused by every static draw helper.
     */
    static Graphics graphics;

    /**
     * Soft-key labels for drawSoftKeys: 1 to 4 select a quarter of buttonImage, and 0 draws
     * nothing.
     */
    static byte softKeyNone = 0;

    static byte softKeyOk = 1;

    static byte softKeyBack = 2;

    static byte softKeyCancel = 3;

    private static byte softKeyStart = 4;

    private static Image buttonImage;

    /**
     * Small plain system font set in the static block; lineHeight is its height plus 2 px of row
     * spacing.
     */
    static final Font font;

    static final int lineHeight;

    private static Image arrowImage;

    /**
     * Wrapped rows shared by drawTextBox callers. Null means rewrap on the next draw, so code that
     * changes the text must set it to null.
     */
    static String[] lines;

    /**
     * First text row drawn by drawTextBox. A value of -10 or less is a sentinel that makes the
     * next draw start above the box so the text scrolls in; other negative values rise by one per
     * frame.
     */
    private static int scrollOffset;

    /**
     * X of the marquee text. lineWidthSum holds the text's pixel width, and 0 means not measured
     * yet.
     */
    private static int marqueeX;

    static int lineWidthSum;

    /**
     * The two images of the sound prompt in state 1, released when the prompt closes.
     */
    private Image[] soundImages;

    static boolean musicOn;

    static boolean vibrateOn;

    private Image[] loadImages;

    private Image[] splashImages;

    /**
     * Title art that drops in during ticks 95 to 97 of the intro.
     */
    private Image titleImage;

    /**
     * Frame counter of the intro timeline in states 2 and 3; each value picks which splash images
     * are drawn and where.
     */
    private int splashTick;

    /**
     * Step counter of loadGameResources, advanced by one per frame and reset to 0 by setState.
     */
    private static int loadStep;

    /**
     * Which 20-step block of loadStep was last counted; it starts at -1 so the first block is
     * counted.
     */
    private int loadIndex;

    /**
     * Number of progress images already shown; loadImages[6 - loadCount] is drawn, and it reaches
     * 5 by loadStep 90.
     */
    private int loadCount;

    /**
     * Play-screen art, loaded at loadStep 60 when still null and released by releaseGameResources.
     */
    static Image backgroundImage;

    private static Image tableImage;

    static Image moneyBgImage;

    static Image handImage;

    static Image passImage;

    static Image lordImage;

    static Image clockImage;

    static Image counterBgImage;

    static Image counterNumImage;

    static Image topNumImage;

    static Image cardImage;

    static Image hcardImage;

    static Image vcardImage;

    static Image callerHandImage;

    private static Image dialogImage;

    /**
     * Border pieces: 0 and 3 are the top-left and top-right corners, 2 the horizontal edge tile
     * and 1 the vertical one, loaded at frame 40 of state 0.
     */
    private static Image subboardImages[];

    /**
     * Pause menu art, loaded at loadStep 10.
     */
    static Image pauseMenuImages[];

    /**
     * Incremented each time a background is loaded, so successive games with the same opponent
     * cycle through the four bg files.
     */
    static int bgIndex;

    /**
     * menu_0 to menu_20, indexed by file number.
     */
    private Image[] menuImages;

    /**
     * Rows shown in state 8, wrapped once to the 150 px text box during loading.
     */
    private String[] helpLines;

    /**
     * Rows shown in state 9, wrapped the same way.
     */
    private String[] contactLines;

    /**
     * Horizontal slide of the menu pages: 0 shows the main menu, -240 the page on the right
     * (states 6, 8, 10) and 240 the page on the left (states 7, 9). slideMenu eases it between
     * these values.
     */
    private static int offsetX;

    /**
     * Set to slide the current side page back to the main menu; slideMenu clears it on arrival.
     */
    private boolean slideOut;

    /**
     * True once drawMenuPanel has grown the page's dialog box to full size; the side pages ignore
     * input until then.
     */
    private boolean menuReady;

    /**
     * Top of the growing dialog box: callers set it to 104 (height 25) before a side page opens,
     * and drawMenuPanel grows it to 44 (height 145).
     */
    private int dialogY;

    private int dialogHeight;

    /**
     * Six ring positions of the page 0 menu around sprite 5. Positions 0 to 2 form the front arc
     * (left, center, right) and 3 to 5 the back arc (right, center, left), and index 1 is the
     * selected slot. Page 1 uses 1, 3 and 5, and pointerPressed hit-tests the same points.
     */
    private static int seatPositions[][] = {
        {
            50, 205
        }, {
            120, 225
        }, {
            190, 205
        }, {
            170, 195
        }, {
            120, 190
        }, {
            70, 195
        }
    };

    /**
     * 21-point closed loop for the three page 1 entries. Points 0 to 10 form the front arc (y 205
     * to 225) and 11 to 20 the back arc (y 190 to 200). At rest the entries sit 7 points apart at
     * 5, 12 and 19, which are seats 1, 3 and 5.
     */
    private static int handPositions[][] = {
        {
            50, 205
        }, {
            57, 215
        }, {
            70, 220
        }, {
            86, 223
        }, {
            103, 224
        }, {
            120, 225
        }, {
            137, 224
        }, {
            156, 223
        }, {
            170, 220
        }, {
            183, 215
        }, {
            190, 205
        }, {
            180, 200
        }, {
            170, 195
        }, {
            153, 193
        }, {
            140, 191
        }, {
            127, 190
        }, {
            113, 190
        }, {
            100, 191
        }, {
            87, 193
        }, {
            70, 195
        }, {
            60, 200
        }
    };

    /**
     * Point that the menu entries gather toward while animating or moving.
     */
    private static int centerPos[] = {
        120, 200
    };

    /**
     * handPositions index of each of the three page 1 entries.
     */
    byte cardIndexes[];

    /**
     * animating counts animStep up from 0 to 4 to gather the entries into centerPos, and moving
     * counts it back down to spread them out again. Entries are not drawn while animStep is above
     * 3.
     */
    private boolean animating;

    boolean moving;

    /**
     * Selected entry: 0 to 5 on page 0, 0 to 2 on page 1.
     */
    byte cursorIndex;

    /**
     * Frames that sprite 5 has spent in action 0; once it passes idleLimit (first 30, then a
     * random 30 to 60) an idle action plays.
     */
    private byte idleTicks;

    private byte idleLimit;

    private byte animStep;

    /**
     * Sprite 5's first frame for the small, middle and large menu entries, one per menu page.
     */
    private static byte smallFrameBase[] = {
        6, 24
    };

    private static byte middleFrameBase[] = {
        18, 27
    };

    private static byte largeFrameBase[] = {
        12, 30
    };

    /**
     * Which menu page drawMainMenu shows; it also indexes the three frame base arrays.
     */
    byte menuPage;

    /**
     * Curtain position in drawMenuCurtain: it counts down from 100 by 8 per frame until slideDone
     * is set, and fadeLevel picks curtain frame 0, 1 or 2 from it.
     */
    private int slideTimer;
    private boolean slideDone;
    private byte fadeLevel;
    /**
     * Selected row on the settings page.
     */
    private byte menuIndex;

    /**
     * Volume step 0 to 3. playSound sets 33 volume units per step, and the settings page treats 0
     * as music off.
     */
    static byte musicLevel;

    /**
     * When set, confirming the settings page deletes the saved record.
     */
    private boolean clearRecordFlag;
    /**
     * First ranking row shown, 0 to 5, so rows 0 to 8 can be reached four at a time.
     */
    private byte scrollIndex;
    /**
     * Mode chosen on menu page 1 (0, 1 or 2); mode 0 also decides whether saveRecord writes level
     * and opponent money.
     */
    static byte gameMode;

    private Image playerHeadImage;

    /**
     * Profile text of selectedId on the opponent page; empty means rebuild on the next frame.
     */
    private static String messageText = "";

    /**
     * Character id 0 to 8 in the middle portrait slot.
     */
    static byte selectedId;

    /**
     * Progress read from record 1; in mode 0 opponents above level + 1 are shown locked.
     */
    static byte level;

    /**
     * False while a menu rotation or portrait spin runs; menu input is read only when true.
     */
    private boolean idle;

    /**
     * Starts the fade to black that ends in state 15.
     */
    private boolean dealing;

    /**
     * Mode 1: the hire prompt for selectedId is showing.
     */
    private boolean waitDeal;

    /**
     * Opponent page: the first prompt is still showing, before browsing starts.
     */
    private boolean askView;

    /**
     * Set when the hire prompt is accepted; buyPending marks an smsManager send that was started
     * and awaits its result.
     */
    private boolean confirmBuy;

    private boolean buyPending;

    /**
     * Frame of the current rotation or spin, counting from 1; direction is 1 or -1.
     */
    private short tick;

    private short direction;

    /**
     * Top-left corners of the seven portrait cells on the opponent page. Slot 3 is the middle one
     * and is drawn 20 px larger; slots 0, 1 and 6 are hidden until the page has fully slid in.
     */
    private static int portraitSlots[][] = {
        {
            -80, 220
        }, {
            -25, 230
        }, {
            30, 240
        }, {
            95, 255
        }, {
            160, 240
        }, {
            215, 230
        }, {
            270, 220
        }
    };

    /**
     * Position in fadeSteps during the fade to black.
     */
    private int flashIndex;

    /**
     * ARGB black with rising alpha; fillArea tiles one step over the screen per frame, from faint
     * to nearly opaque.
     */
    private static int fadeSteps[] = {
        0x10000000, 0x40000000, 0x70000000, 0xa0000000, 0xe0000000
    };

    /**
     * Flash of the play screen: while set, the top 200 px alternate black and white (flashColors
     * by flashCount parity) for 11 frames.
     */
    static boolean flashOn;

    private static byte flashCount;

    private static int flashColors[] = {
        0, 0xffffff
    };

    /**
     * Per-frame key masks computed at the start of paint. keyHeldMask holds the bits down in this
     * frame's snapshot, keyPendingMask those newly down this frame, keyHitMask a bit pressed twice
     * within a few frames, and keyLastMask with keyHoldTicks track the previous press and the
     * frames since it.
     */
    private static int keyHeldMask;
    private static int keyHitMask;
    private static int keyLastMask;
    private static int keyPendingMask;
    private static int keyHoldTicks;
    /**
     * Live bit mask updated by keyPressed and keyReleased; each change is also queued for paint.
     */
    private static int keyState;

    /**
     * Ring buffer of keyState snapshots, so that a press and a release between two frames are both
     * seen. One slot is kept empty to tell full from empty, so it holds at most 5 entries, and
     * queueKey drops any more.
     */
    private static int keyQueue[] = new int[6];

    /**
     * keyQueueHead is where queueKey writes next and keyQueueTail where paint reads next; equal
     * values mean the queue is empty.
     */
    private static int keyQueueHead;
    private static int keyQueueTail;

    /**
     * Cards already toggled during the current touch, indexed like the hand; null between touches.
     */
    private byte[] touchFlags;

    /**
     * Ninety pairs of shorts read from /cfValue by loadResources, stored in the file as A then B
     * for each index.
     */
    private static short cfgA[] = new short[90];

    private static short cfgB[] = new short[90];

    /**
     * Stream and header of the /a resource, used only while loadSprites runs; in resFlags the high
     * bit of each entry's byte marks an alias.
     */
    private static DataInputStream resStream;

    private static byte resFlags[];

    private static int resCount;

    /**
     * The single sound player; stopSound closes it and sets it back to null.
     */
    private static Player player;

    /**
     * Last looping sound id (9 or 10) started, replayed when music is turned back on in settings.
     */
    static byte lastSound;

    /**
     * Indexed by the sound id passed to playSound. Ids 0 to 6 are WAV files and 7 to 10 MIDI
     * files, which is how playSound chooses the content type.
     */
    private static String soundFiles[] = {
        "chupai.wav", "feiji.wav", "zha.wav", "pass.wav", "tool.wav", "deal.wav", "skill.wav", "win.mid", "fail.mid",
        "menu.mid", "pause.mid"
    };
    /**
     * Shared generator used by randomInt.
     */
    private static Random random;

    /**
     * Tile laid over locked portraits.
     */
    static Image grayImage;

    /**
     * State of drawSlideBox. slideX and slideY both 0 is the sentinel that starts a new grow,
     * slideDoneBox marks a fully grown box, and slideBack is set once the box has shrunk away.
     */
    static int slideX;

    static int slideY;

    private static int slideW;

    private static int slideH;

    private static int slideStepX;

    private static int slideStepY;

    static boolean slideDoneBox;

    static boolean slideBack;

    /**
     * State of drawTicker: tickerX is how far the two lines have swept in (0 to 240), tickerY and
     * tickerH the band's top and height, and tickerTick the frames since the last reset.
     */
    static int tickerX;

    private static int tickerY;

    private static int tickerH;

    private static int tickerTick;

    static boolean tickerOut;

    static boolean tickerIn;

    static boolean tickerDone;

    /**
     * Speech bubble of drawTip: an empty tipText or a tipPos of 3 hides it, tipPos 1 anchors it at
     * the right, and tipTick counts its 30 frames.
     */
    static String tipText;

    static String[] tipLines;

    static byte tipTick;

    static byte tipPos;

    /**
     * Settings option; tips show only while it is set, except during cardManager phase 2.
     */
    static boolean tipsOn;

    /**
     * drawWipe sets wipeDone when a close or open pass finishes, and transitionFlag asks the
     * current state to run the wipe. wipeX is the band offset, moving 40 px per frame.
     */
    static boolean wipeDone;

    static boolean transitionFlag;

    private static int wipeX;

    /**
     * Starting values: idleLimit 30 is the first idle delay of sprite 5, slideTimer 100 the closed
     * curtain, and loadIndex -1 lets the first loading block be counted. instance is set before
     * any static helper needs it.
     */
    public DoudizhuCanvas()
    {
        cardIndexes = new byte[3];
        idleLimit = 30;
        slideTimer = 100;
        loadIndex = -1;
        idle = true;
        askView = true;
        confirmBuy = false;
        buyPending = false;
        tick = 1;
        direction = 1;
        instance = this;
        gameState = 0;
        // Full-screen mode gives paint the whole 240x320 area that every draw call here is laid
        // out for.
        setFullScreenMode(true);
        smsManager = new SmsManager(this);
    }

    /**
     * Starts the frame loop in run on its own thread.
     */
    final void startThread()
    {
        (new Thread(this)).start();
    }

    static void exitApp()
    {
        RA.mainInstance.destroyApp(true);
    }

    /**
     * Frame loop: it asks for a repaint of the whole screen, waits with serviceRepaints until
     * paint has finished, then yields until 75 ms have passed since the frame began. The second
     * time test ends the wait early if the clock goes backwards.
     */
    public final void run()
    {
        lastFrameTime = System.currentTimeMillis();
        do
        {
            if(stopped)
            {
                break;
            }
            lastFrameTime = System.currentTimeMillis();
            repaint(0, 0, 240, 320);
            serviceRepaints();
            do
            {
                Thread.yield();
            } while(System.currentTimeMillis() < lastFrameTime + 75L && System.currentTimeMillis() >= lastFrameTime);
        } while(true);
        RA.mainInstance.destroyApp(true);
    }

    protected final void showNotify()
    {
    }

    /**
     * Runs when the canvas leaves the screen. During play (state 16, phase 4) it opens the pause
     * menu in phase 7 with its scroll reset. It then silences the sound, keeps the old musicLevel
     * in savedMusicLevel and clears all key state.
     */
    protected final void hideNotify()
    {
        System.out.println("hideNotify");
        if(gameState == 16 && cardManager.phase == 4)
        {
            cardManager.paused = true;
            cardManager.menuOffset = 0;
            cardManager.menuTick = 0;
            cardManager.setPhase((byte)7);
        }
        stopSound();
        savedMusicLevel = musicLevel;
        musicLevel = 0;
        // A key still down when the canvas was hidden could otherwise stay set in keyState.
        clearKeys();
    }

    /**
     * Switches the screen and restarts frameCount and loadStep, so each state's timed steps begin
     * at 0. Entering state 10 clears the profile text and wrapped rows and arms the scroll-in.
     */
    static void setState(byte newState)
    {
        gameState = newState;
        frameCount = 0;
        loadStep = 0;
        switch(gameState)
        {
        case 10:
            messageText = "";
            lines = null;
            scrollOffset = -10;
            break;

        default:
            break;
        }
    }

    /**
     * Runs one frame: it consumes one queued key snapshot, derives the key masks, clears the
     * screen to white and runs the current state's draw-and-update code. Any exception is printed
     * and the frame is dropped without being counted in frameCount.
     */
    protected final void paint(Graphics g)
    {
        System.out.println(musicLevel + "");
        try
        {
            int keys;
            // The first Graphics is kept for the static helpers.
            if(graphics == null)
            {
                graphics = g;
            }
            // take the next queued key state, or the current one when the queue is empty
            if(keyQueueHead == keyQueueTail)
            {
                keys = keyState;
            } else
            {
                keys = keyQueue[keyQueueTail];
                keyQueueTail = (keyQueueTail + 1) % keyQueue.length;
            }
            // New presses are the bits set now that were not set in the last consumed snapshot.
            // Example: held 0x4 and snapshot 0x6 give pending 0x2.
            keyPendingMask = keys & ~keyHeldMask;
            keyHeldMask = keys;
            // A second press of the same key counts as a hit when it comes fewer than 4 frames
            // after the first. A press at frame 0 resets the count, a release at frame 1 leaves it
            // at 1, and a press at frame 2 sees 2 and sets keyHitMask.
            keyHoldTicks++;
            if(keyPendingMask != 0)
            {
                if(keyLastMask != 0 && keyHoldTicks < 4 && keyLastMask == keyPendingMask)
                {
                    keyHitMask = keyPendingMask;
                    keyLastMask = 0;
                } else
                {
                    keyHoldTicks = 0;
                    keyHitMask = 0;
                    keyLastMask = keyPendingMask;
                }
            } else
            if(keyHitMask != 0)
            {
                keyHitMask = 0;
            }
            // White base fill; most states paint over it.
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            switch(gameState)
            {
            // Loading screen; loadResources ends it by moving to state 1.
            case 0:
                loadResources();
                break;

            // Sound prompt. Confirm (left soft or fire) turns music on at level 1 and starts sound
            // 9 looping; Back continues silent. Either key starts the closing wipe, and once the
            // wipe reports done the prompt images are freed and the intro begins.
            case 1:
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(transitionFlag)
                {
                    drawWipe(true);
                    if(wipeDone)
                    {
                        wipeDone = false;
                        soundImages = null;
                        setState((byte)2);
                    }
                    break;
                }
                graphics.drawImage(soundImages[0], 120, 160, 3);
                graphics.drawImage(soundImages[1], 120, 160, 3);
                drawSoftKeys(softKeyOk, softKeyCancel);
                if(isKeyPressed(0x10000) || isKeyPressed(0x100000))
                {
                    musicOn = true;
                    musicLevel = 1;
                    playSound((byte)9, -1);
                    transitionFlag = true;
                    break;
                }
                if(isKeyPressed(0x20000))
                {
                    musicOn = false;
                    transitionFlag = true;
                }
                break;
            }

            // Intro: splashTick drives a fixed timeline, one step per frame, with images sliding
            // in over the menu backdrop. Tick 98 calls initGame, which creates the CardManager,
            // reads the record and switches to state 3; the timeline then holds at 99 until a key
            // is pressed.
            case 2:
            case 3:
            {
                DoudizhuCanvas self = this;
                drawMenuBackground();
                self.drawMenuTable(0);
                self.drawMenuCurtain(0);
                // splashImages[3] stays drawn until the timeline leaves tick 99.
                if (self.splashTick < 100)
                    graphics.drawImage(self.splashImages[3], 101, 27, 20);
                if (self.splashTick < 10)
                    self.splashTick++;
                else if (self.splashTick == 10)
                {
                    graphics.drawImage(self.splashImages[11], 85, 130, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 40)
                {
                    graphics.drawImage(self.splashImages[10], 40, 120, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 40)
                {
                    graphics.drawImage(self.splashImages[11], 85, 130, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 45)
                {
                    graphics.drawImage(self.splashImages[0], 205, 135, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 45)
                {
                    graphics.drawImage(self.splashImages[7], 205, 80, 20);
                    graphics.drawImage(self.splashImages[0], 205, 135, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 55)
                {
                    // Ticks 46 to 54 slide two images left by 15 and 13 px per tick, and tick 55
                    // places them at their resting x of 65 and 75.
                    graphics.drawImage(self.splashImages[7], 205 - (self.splashTick - 45) * 15, 80, 20);
                    graphics.drawImage(self.splashImages[1], 200 - (self.splashTick - 45) * 13, 213, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 55)
                {
                    graphics.drawImage(self.splashImages[7], 65, 80, 20);
                    graphics.drawImage(self.splashImages[1], 75, 213, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 56)
                {
                    graphics.drawImage(self.splashImages[6], 60, 110, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 60)
                {
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    graphics.drawImage(self.splashImages[2], 73, 220, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 60)
                {
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 65)
                {
                    // Ticks 61 to 64 slide image 8 in from 220 by 20 px per tick, ticks 65 and 66
                    // move it 10 px more, and tick 67 fixes it at 135.
                    graphics.drawImage(self.splashImages[8], 240 - (self.splashTick - 60) * 20, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 67)
                {
                    graphics.drawImage(self.splashImages[8], 160 - (self.splashTick - 65) * 10, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 67)
                {
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 77)
                {
                    // Image 9 slides right 15 px per tick, from -45 at tick 68 to 75 at tick 76,
                    // then rests at 80.
                    graphics.drawImage(self.splashImages[9], -60 + (self.splashTick - 67) * 15, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 84)
                {
                    graphics.drawImage(self.splashImages[4], 240 - (self.splashTick - 77) * 10, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 91)
                {
                    graphics.drawImage(self.splashImages[5], -60 + (self.splashTick - 84) * 10, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick < 94)
                {
                    graphics.drawImage(self.splashImages[5], 10 + (self.splashTick - 91) * 5, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 94)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    self.splashTick++;
                } else
                if (self.splashTick == 95)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    // The title drops in over ticks 95 to 97 at y -70, -40 and 0, anchored
                    // top-center.
                    graphics.drawImage(self.titleImage, 120, -70, 17);
                    self.splashTick++;
                } else
                if (self.splashTick == 96)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    graphics.drawImage(self.titleImage, 120, -40, 17);
                    self.splashTick++;
                } else
                if (self.splashTick == 97)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    graphics.drawImage(self.titleImage, 120, 0, 17);
                    self.splashTick++;
                } else
                if (self.splashTick == 98)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    graphics.drawImage(self.titleImage, 120, 0, 17);
                    // initGame switches gameState to 3, so the key check below already runs on
                    // this frame.
                    self.initGame();
                    self.splashTick++;
                } else
                if (self.splashTick == 99)
                {
                    graphics.drawImage(self.splashImages[5], 25, 70, 20);
                    graphics.drawImage(self.splashImages[4], 165, 60, 20);
                    graphics.drawImage(self.splashImages[9], 80, 60, 20);
                    graphics.drawImage(self.splashImages[8], 135, 100, 20);
                    graphics.drawImage(self.splashImages[6], 55, 115, 20);
                    graphics.drawImage(self.titleImage, 120, 0, 17);
                    // Tick 99 is the resting frame of states 2 and 3; sprite 0 is drawn over the
                    // finished scene.
                    drawSprite(0);
                }
                if (gameState == 3)
                {
                    // In state 3 the timeline waits at 99 until a key pushes it on. Ticks 100 to
                    // 110 then slide everything 20 px left per tick, a held key adds extra ticks,
                    // and from 111 the intro images are released and the main menu starts.
                    if (self.splashTick > 99 && self.splashTick < 111)
                    {
                        graphics.drawImage(self.splashImages[3], 101 - 20 * (self.splashTick - 99), 27, 20);
                        graphics.drawImage(self.splashImages[5], 25 - 20 * (self.splashTick - 99), 70, 20);
                        graphics.drawImage(self.splashImages[4], 165 - 20 * (self.splashTick - 99), 60, 20);
                        graphics.drawImage(self.splashImages[9], 80 - 20 * (self.splashTick - 99), 60, 20);
                        graphics.drawImage(self.splashImages[8], 135 - 20 * (self.splashTick - 99), 100, 20);
                        graphics.drawImage(self.splashImages[6], 60 - 20 * (self.splashTick - 99), 110, 20);
                        self.splashTick++;
                    } else
                    if (self.splashTick >= 111)
                    {
                        self.splashImages = null;
                        self.titleImage = null;
                        self.slideDone = false;
                        setState((byte)4);
                    }
                    // Any new press adds a tick, so a press at 99 starts the slide-out and presses
                    // during it shorten it.
                    if(anyKeyPressed())
                        self.splashTick++;
                }
                // Drawn on every intro frame at offsetX, the same images that drawMenuCurtain
                // draws in the main menu.
                graphics.drawImage(self.menuImages[16], offsetX, 147, 20);
                graphics.drawImage(self.menuImages[15], offsetX, 200, 20);
                graphics.drawImage(self.menuImages[1], offsetX + 120, 320, 33);
                // After the prompt's closing wipe, this opening pass reveals the intro;
                // transitionFlag drops when it finishes.
                if(transitionFlag)
                {
                    drawWipe(false);
                    if(wipeDone)
                    {
                        wipeDone = false;
                        transitionFlag = false;
                    }
                }
                break;
            }

            // Main menu. The confirm label always shows and Back only on page 1, where the Back
            // key gathers the entries.
            case 4:
                drawMainMenu();
                if(menuPage == 0)
                    drawSoftKeys(softKeyOk, softKeyNone);
                else
                    drawSoftKeys(softKeyOk, softKeyBack);
                if(transitionFlag)
                {
                    drawWipe(false);
                    if(wipeDone)
                    {
                        wipeDone = false;
                        transitionFlag = false;
                    }
                }
                // Fade started by a page 1 choice: five frames of fadeSteps, then state 15 loads
                // the game with lines cleared for the loading tip.
                if(dealing)
                {
                    fillArea(0, 0, 240, 320, null, fadeSteps[flashIndex]);
                    if(++flashIndex >= fadeSteps.length)
                    {
                        dealing = false;
                        flashIndex = 0;
                        lines = null;
                        scrollOffset = 0;
                        setState((byte)15);
                    }
                }
                break;

            // Settings slide in from the right; Back only slides them out once the page has
            // arrived.
            case 6:
                slideMenu(1);
                drawSettings(1);
                if(offsetX == -240)
                    drawSoftKeys(softKeyOk, softKeyBack);
                if(offsetX == -240 && isKeyPressed(0x20000))
                    slideOut = true;
                break;

            // Ranking slides in from the left (slideMenu(-1)) and waits for menuReady before
            // drawing or reading keys.
            case 7:
                slideMenu(-1);
                if(menuReady)
                {
                    drawRanking(-1);
                    if(offsetX == 240)
                        drawSoftKeys(softKeyNone, softKeyBack);
                    if(idle && isKeyPressed(0x20000))
                        slideOut = true;
                }
                break;

            // Help page: drawTextBox scrolls helpLines, and the up arrow shows when rows lie
            // above. The down arrow shows while scrollOffset + 160 / lineHeight - 1 is below the
            // row count.
            case 8:
                slideMenu(1);
                if(menuReady)
                {
                    drawTextBox(helpLines, null, offsetX + 240 + 45, 60, 150, 125, 0x392921, false);
                    if(offsetX == -240)
                    {
                        if(scrollOffset > 0)
                            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, 120, 210, 17);
                        if(scrollOffset >= 0 && scrollOffset + 160 / lineHeight - 1 < helpLines.length)
                            graphics.drawImage(arrowImage, 120, 220, 17);
                    }
                    if(!slideOut && offsetX == -240)
                        drawSoftKeys(softKeyNone, softKeyBack);
                    if(idle && isKeyPressed(0x20000))
                        slideOut = true;
                }
                break;

            // Mirror of state 8 for contactLines, on the page to the left.
            case 9:
                slideMenu(-1);
                if(menuReady)
                {
                    drawTextBox(contactLines, null, offsetX - 240 + 45, 60, 150, 125, 0x392921, false);
                    if(offsetX == 240)
                    {
                        if(scrollOffset > 0)
                            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, 120, 210, 17);
                        if(scrollOffset >= 0 && scrollOffset + 160 / lineHeight - 1 < contactLines.length)
                            graphics.drawImage(arrowImage, 120, 220, 17);
                    }
                    if(!slideOut && offsetX == 240)
                        drawSoftKeys(softKeyNone, softKeyBack);
                    if(idle && isKeyPressed(0x20000))
                        slideOut = true;
                }
                break;

            // Opponent page. It slides in until offsetX reaches -240 and is then drawn without
            // sliding. While it is fully shown, the branches below run the hire flow and the view
            // prompt, and drawOpponentSelect runs the portrait wheel.
            case 10:
                if(offsetX > -240)
                {
                    slideMenu(1);
                } else
                {
                    drawMenuBackground();
                    drawMenuTable(240);
                    drawMenuCurtain(240);
                    drawMenuPanel(1);
                }
                drawOpponentSelect();
                if(offsetX == -240)
                {
                    // A send started by the confirmBuy branch is settled here: sent means the hire
                    // succeeded, so the hired star takes seat 0 and two opponents are drawn.
                    if(smsManager.sent && buyPending)
                    {
                        System.out.println("\u96C7\u4F63\u6210\u529F");
                        buyPending = false;
                        smsManager.sent = false;
                        confirmBuy = false;
                        cardManager.playerIds[0] = selectedId;
                        // Opponents are random ids 1 to 8, bumped by one past ids already taken.
                        // With seat 0 at 3 and seat 1 at 4, a draw of 3 for seat 2 moves to 4 at
                        // the min test and to 5 at the max test. Bumps wrap mod 9, so 8 becomes 0.
                        cardManager.playerIds[1] = (byte)randomInt(1, 8);
                        if(cardManager.playerIds[1] == cardManager.playerIds[0])
                            cardManager.playerIds[1] = (byte)(++cardManager.playerIds[1] % 9);
                        cardManager.playerIds[2] = (byte)randomInt(1, 8);
                        if(cardManager.playerIds[2] == Math.min(cardManager.playerIds[0], cardManager.playerIds[1]))
                            cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                        if(cardManager.playerIds[2] == Math.max(cardManager.playerIds[0], cardManager.playerIds[1]))
                            cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                        // Opponent purses start from field 1 of their profile.
                        cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                        cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                        dealing = true;
                    } else
                    if(buyPending && !smsManager.sent)
                    {
                        System.out.println("\u96C7\u4F63\u4E0D\u6210\u529F:\u77ED\u4FE1\u53D1\u9001\u5931\u8D25");
                        // A pending send that has not reported sent is dropped, and both hire
                        // flags clear so the prompt closes.
                        buyPending = false;
                        smsManager.sent = false;
                        confirmBuy = false;
                    } else
                    if(confirmBuy && gameMode == 1 && waitDeal)
                    {
                        // A star already hired (playerIds[0] equals selectedId) skips the send.
                        if(cardManager.playerIds[0] != selectedId)
                        {
                            buyPending = true;
                            smsManager.start((byte)1);
                        } else
                        {
                            System.out.println("\u6CA1\u6709\u96C7\u4F63\u6210\u529F:\u5DF2\u7ECF\u96C7\u4F63");
                            confirmBuy = false;
                            waitDeal = false;
                        }
                    } else
                    if(gameMode == 1 && waitDeal)
                    {
                        // Hire prompt for selectedId: confirm (left soft, fire or the 5 key)
                        // accepts and Back cancels. A star already in seat 0 gets a different text
                        // and no key labels.
                        drawFrame(0, 250, 240, 70, 0x6a0400);
                        g.setFont(font);
                        g.setColor(0xffffff);
                        if(gameMode != 0)
                        {
                            if(cardManager.playerIds[0] != selectedId)
                            {
                                g.drawString("\u9700\u82B1\u8D391\u5143, \u662F\u5426\u96C7\u4F63\uFF1F", 120, 270, 17);
                                drawSoftKeys(softKeyOk, softKeyCancel);
                            } else
                            {
                                g.drawString("\u5DF2\u7ECF\u96C7\u4F63,\u53EF\u76F4\u63A5\u8FDB\u5165\u6E38\u620F", 120, 270, 17);
                                drawSoftKeys(softKeyNone, softKeyNone);
                            }
                            if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
                                confirmBuy = true;
                            else
                            if(isKeyPressed(0x20000))
                                waitDeal = false;
                        }
                    } else
                    if(askView)
                    {
                        // First prompt on the page. In mode 0 it names the current opponent, read
                        // from profile field 0 between ':' and '|'; confirm leaves the prompt to
                        // browse, and Back starts the game at once. In mode 1 confirm browses the
                        // stars, and Back draws two random opponents and starts.
                        drawFrame(0, 250, 240, 70, 0x6a0400);
                        g.setFont(font);
                        g.setColor(0xffffff);
                        if(gameMode == 0)
                        {
                            String name = StringTables.characterProfiles[cardManager.playerIds[1]][0].substring(StringTables.characterProfiles[cardManager.playerIds[1]][0].indexOf(":") + 1, StringTables.characterProfiles[cardManager.playerIds[1]][0].indexOf("|"));
                            g.drawString("\u5F53\u524D\u5BF9\u624B" + name, 120, 260, 17);
                            g.drawString("\u67E5\u770B\u9009\u624B\u4FE1\u606F\u5417\uFF1F", 120, 285, 17);
                            if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
                                askView = false;
                            else
                            if(isKeyPressed(0x20000))
                                dealing = true;
                        } else
                        {
                            g.drawString("\u662F\u5426\u96C7\u4F63\u660E\u661F\uFF1F", 120, 270, 17);
                            if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
                                askView = false;
                            else
                            if(isKeyPressed(0x20000))
                            {
                                askView = false;
                                cardManager.playerIds[1] = (byte)randomInt(1, 8);
                                if(cardManager.playerIds[1] == cardManager.playerIds[0])
                                    cardManager.playerIds[1] = (byte)(++cardManager.playerIds[1] % 9);
                                cardManager.playerIds[2] = (byte)randomInt(1, 8);
                                if(cardManager.playerIds[2] == Math.min(cardManager.playerIds[0], cardManager.playerIds[1]))
                                    cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                                if(cardManager.playerIds[2] == Math.max(cardManager.playerIds[0], cardManager.playerIds[1]))
                                    cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                                cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                                cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                                dealing = true;
                            }
                        }
                        drawSoftKeys(softKeyOk, softKeyStart);
                    }
                }
                // Same five-frame fade to state 15 as in state 4.
                if(dealing)
                {
                    fillArea(0, 0, 240, 320, null, fadeSteps[flashIndex]);
                    if(++flashIndex >= fadeSteps.length)
                    {
                        dealing = false;
                        flashIndex = 0;
                        lines = null;
                        scrollOffset = 0;
                        setState((byte)15);
                    }
                }
                // Closing wipe back to the main menu; it resets the page offset and curtain so
                // state 4 opens with the curtain animation again.
                if(transitionFlag)
                {
                    drawWipe(true);
                    if(wipeDone)
                    {
                        wipeDone = false;
                        slideTimer = 100;
                        offsetX = 0;
                        slideDone = false;
                        // Restores the page 1 card spacing of 7 before returning to the menu.
                        cardIndexes[0] = 5;
                        cardIndexes[1] = 12;
                        cardIndexes[2] = 19;
                        setState((byte)4);
                    }
                }
                break;

            // Game loading: loadGameResources advances one step before anything is drawn. The null
            // check skips drawing on the frame where step 99 frees loadImages, or if loading them
            // failed.
            case 15:
            {
                loadGameResources();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if(loadImages != null)
                {
                    graphics.drawImage(loadImages[7], 0, 0, 20);
                    graphics.drawImage(loadImages[6], 0, 320, 36);
                    graphics.drawImage(loadImages[0], 15, 70, 20);
                    drawLoadingFrame(15, 133, 210, 100, 0x6a0400);
                    // lines caches the first wrap, so the randomly chosen tip is fixed for the
                    // whole loading screen and later choices are ignored.
                    drawTextBox(lines, StringTables.tipMessages[randomInt(0, StringTables.tipMessages.length - 1)] + "|", 30, 155, 180, 70, 0xffffff, false);
                    // Each 20-step block of loadStep past 10 adds one to loadCount: at step 11,
                    // then 30, 50, 70 and 90, so loadImages[5] down to loadImages[1] are shown in
                    // turn.
                    if(loadStep > 10 && loadIndex != (loadStep - 10) / 20)
                    {
                        loadIndex = (loadStep - 10) / 20;
                        loadCount++;
                    }
                    if(loadCount > 0)
                        graphics.drawImage(loadImages[6 - loadCount], 120, 260, 17);
                }
                break;
            }

            // Play screen: backdrop, table and sprite 2, the player's money at top left,
            // multiplier and stake at top right from phase 4 until gameOver, the opponent sprites,
            // then CardManager's own drawing, the tip bubble and sprite 1 on top.
            case 16:
                graphics.setColor(0x54743d);
                graphics.fillRect(0, 0, 240, 320);
                if(flashOn)
                {
                    graphics.setColor(flashColors[flashCount % 2]);
                    graphics.fillRect(0, 0, 240, 200);
                    if(++flashCount > 10)
                    {
                        flashCount = 0;
                        flashOn = false;
                    }
                } else
                {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                }
                graphics.drawImage(tableImage, 0, 142, 20);
                drawSprite(2);
                if(!flashOn)
                {
                    // Negative money is drawn as a 7x1 bar before the digits of its absolute
                    // value, because drawNumber draws nothing for negative input. Values of 999 or
                    // more start 2 px further left.
                    if(cardManager.money[0] < 999)
                    {
                        if(cardManager.money[0] < 0)
                        {
                            graphics.setColor(0xf1d7c6);
                            graphics.fillRect(26, 10, 7, 1);
                            drawNumber(topNumImage, -cardManager.money[0], 33, 7, 1, true);
                        } else
                        {
                            drawNumber(topNumImage, cardManager.money[0], 26, 7, 1, true);
                        }
                    } else
                    if(cardManager.money[0] < 0)
                    {
                        graphics.setColor(0xf1d7c6);
                        graphics.fillRect(24, 10, 7, 1);
                        drawNumber(topNumImage, -cardManager.money[0], 31, 7, 1, true);
                    } else
                    {
                        drawNumber(topNumImage, cardManager.money[0], 24, 7, 1, true);
                    }
                    if(cardManager.phase >= 4 && !cardManager.gameOver)
                    {
                        drawNumber(topNumImage, cardManager.multiplier, 222, 5, 1, true);
                        if(cardManager.baseStake < 10)
                            drawNumber(topNumImage, cardManager.baseStake, 222, 18, 1, true);
                        else
                            drawNumber(topNumImage, cardManager.baseStake, 219, 18, 1, true);
                    }
                }
                // Opponent sprites are 11 + character id, matching the images loaded at loadStep
                // 50.
                drawSprite(11 + cardManager.playerIds[1]);
                drawSprite(11 + cardManager.playerIds[2]);
                // Sprite 10 goes with character 1 and is placed by the seat that character sits
                // in.
                if(cardManager.playerIds[1] == 1 || cardManager.playerIds[2] == 1)
                {
                    if(cardManager.playerIds[2] == 1)
                        sprites[10].x = 47;
                    else
                        sprites[10].x = 110;
                    drawSprite(10);
                }
                cardManager.draw();
                drawTip();
                drawSprite(1);
                break;

            // smsManager draws and runs its own screen.
            case 17:
                smsManager.paint(graphics);
                break;

            default:
                break;
            }
            frameCount++;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Eases offsetX one step per frame and then draws the main menu plus the side page. dir 1
     * moves toward -240 (page on the right) and dir -1 toward 240. Steps grow from 5 to 40 px and
     * shrink near the end: out from 0 the values are -5, -15, -30, -50, -80, -120, -160, -200,
     * -220, -235, -240, so it takes 11 frames and crosses -120 at the sixth. With slideOut set it
     * eases back to 0, and on the following frame resets the page state and returns to state 4.
     */
    private void slideMenu(int dir)
    {
        if(dir == -1)
        {
            if(!slideOut)
            {
                if(offsetX < 240)
                {
                    if(offsetX < 5)
                        offsetX += 5;
                    else
                    if(offsetX < 15)
                        offsetX += 10;
                    else
                    if(offsetX < 30)
                        offsetX += 15;
                    else
                    if(offsetX < 50)
                        offsetX += 20;
                    else
                    if(offsetX < 80)
                        offsetX += 30;
                    else
                    if(offsetX < 200)
                        offsetX += 40;
                    else
                    if(offsetX < 220)
                        offsetX += 20;
                    else
                    if(offsetX < 235)
                        offsetX += 15;
                    else
                    if(offsetX < 240)
                        offsetX += 5;
                } else
                {
                    // Any overshoot is pinned to 240, since other code compares offsetX to it with
                    // ==.
                    offsetX = 240;
                }
            } else
            if(slideOut && offsetX > 0)
            {
                if(offsetX > 235)
                    offsetX -= 5;
                else
                if(offsetX > 225)
                    offsetX -= 10;
                else
                if(offsetX > 210)
                    offsetX -= 15;
                else
                if(offsetX > 190)
                    offsetX -= 20;
                else
                if(offsetX > 160)
                    offsetX -= 30;
                else
                if(offsetX > 40)
                    offsetX -= 40;
                else
                if(offsetX > 20)
                    offsetX -= 20;
                else
                if(offsetX > 5)
                    offsetX -= 15;
                else
                if(offsetX > 0)
                    offsetX -= 5;
            } else
            {
                // Arrived home: the page state goes back to its defaults so the next side page
                // opens clean, with scrollOffset armed for a scroll-in.
                offsetX = 0;
                slideOut = false;
                scrollOffset = -10;
                clearRecordFlag = false;
                menuIndex = 0;
                setState((byte)4);
            }
            drawMainMenu();
            drawMenuPanel(-1);
            return;
        }
        if(!slideOut)
        {
            if(offsetX > -240)
            {
                if(offsetX > -5)
                    offsetX -= 5;
                else
                if(offsetX > -15)
                    offsetX -= 10;
                else
                if(offsetX > -30)
                    offsetX -= 15;
                else
                if(offsetX > -50)
                    offsetX -= 20;
                else
                if(offsetX > -80)
                    offsetX -= 30;
                else
                if(offsetX > -200)
                    offsetX -= 40;
                else
                if(offsetX > -220)
                    offsetX -= 20;
                else
                if(offsetX > -235)
                    offsetX -= 15;
                else
                if(offsetX > -240)
                    offsetX -= 5;
            } else
            {
                offsetX = -240;
            }
        } else
        if(slideOut && offsetX < 0)
        {
            if(offsetX < -235)
                offsetX += 5;
            else
            if(offsetX < -225)
                offsetX += 10;
            else
            if(offsetX < -210)
                offsetX += 15;
            else
            if(offsetX < -190)
                offsetX += 20;
            else
            if(offsetX < -160)
                offsetX += 30;
            else
            if(offsetX < -40)
                offsetX += 40;
            else
            if(offsetX < -20)
                offsetX += 20;
            else
            if(offsetX < -5)
                offsetX += 15;
            else
            if(offsetX < 0)
                offsetX += 5;
        } else
        {
            offsetX = 0;
            slideOut = false;
            scrollOffset = -10;
            clearRecordFlag = false;
            menuIndex = 0;
            setState((byte)4);
        }
        drawMainMenu();
        drawMenuPanel(1);
    }

    public static void drawSprite(int index)
    {
        sprites[index].draw();
    }

    /**
     * Labels 1 to 4 (softKeyOk to softKeyStart) select a quarter of buttonImage and softKeyNone
     * draws nothing. Keys sit in the bottom corners, inset 7 px in states 10 and 16 and 1 px
     * elsewhere.
     */
    static void drawSoftKeys(int left, int right)
    {
        int frameW = buttonImage.getWidth() / 4;
        int margin = 1;
        if(gameState == 16 || gameState == 10)
            margin = 7;
        // The left key is anchored bottom-left (36) at x margin and the right key bottom-right
        // (40) at 240 - margin, both on y 319.
        if(left != softKeyNone)
            graphics.drawRegion(buttonImage, (left - 1) * frameW, 0, frameW, buttonImage.getHeight(), 0, margin, 319, 36);
        if(right != softKeyNone)
            graphics.drawRegion(buttonImage, (right - 1) * frameW, 0, frameW, buttonImage.getHeight(), 0, 240 - margin, 319, 40);
    }

    /**
     * Draws as many rows of textLines as fit in clipH, starting at row scrollOffset. A null array
     * is built by wrapping text and stored in lines, so callers pass lines back on later frames and
     * set lines to null to force a rewrap.
     */
    private static void drawTextBox(String textLines[], String text, int clipX, int clipY, int clipW, int clipH, int color, boolean centered)
    {
        if(textLines == null)
            textLines = lines = wrapText(text, clipW, font, '|');
        // Sentinel -10 or less: start one box height above the top, for example at -8 with a 125
        // px box and a 14 px lineHeight, then climb one row per frame until row 0 is at the top.
        if(scrollOffset <= -10)
            scrollOffset = 0 - clipH / lineHeight;
        else
        if(scrollOffset < 0)
            scrollOffset++;
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(color);
        graphics.setFont(font);
        // The row count uses the font height while rows are spaced by lineHeight. Rows that
        // contain '=' are centred even when centered is false.
        for(int row = 0; row < clipH / font.getHeight(); row++)
            if(scrollOffset + row >= 0 && scrollOffset + row < textLines.length)
                if(centered || textLines[scrollOffset + row].indexOf("=") != -1)
                    graphics.drawString(textLines[scrollOffset + row], clipX + clipW / 2, clipY + lineHeight * row, 17);
                else
                    graphics.drawString(textLines[scrollOffset + row], clipX, clipY + lineHeight * row, 20);

        resetClip();
        // Down (bit 2 or the 8-key bit 4096), held or newly pressed, scrolls one row per frame up
        // to length - rows + 1, and only when the text overflows. Up stops at 0 and acts only once
        // any scroll-in is over.
        if(isKeyPressed(2) || isKeyPressed(4096) || isKeyHeld(2) || isKeyHeld(4096))
        {
            if(textLines.length > clipH / lineHeight)
            {
                scrollOffset = ++scrollOffset <= textLines.length - clipH / lineHeight + 1 ? scrollOffset : textLines.length - clipH / lineHeight + 1;
                return;
            }
        } else
        if((isKeyPressed(1) || isKeyPressed(64) || isKeyHeld(1) || isKeyHeld(64)) && scrollOffset >= 0)
            scrollOffset = --scrollOffset >= 0 ? scrollOffset : 0;
    }

    /**
     * Scrolls text left 5 px per frame at y 258. The width is measured once, while lineWidthSum is
     * 0, and the text then starts at x 120; after passing fully off the left edge it restarts at
     * 240. Callers set lineWidthSum to 0 to start a new text. Example: a 100 px text moves until x
     * drops below -100, then jumps to 240.
     */
    static void drawMarquee(String text, int unused, int color)
    {
        graphics.setFont(font);
        graphics.setColor(color);
        if(lineWidthSum == 0)
        {
            for(int i = 0; i < text.length(); i++)
                lineWidthSum += font.charWidth(text.charAt(i));

            marqueeX = 120;
        }
        graphics.drawString(text, marqueeX, 258, 20);
        if((marqueeX -= 5) < -lineWidthSum)
            marqueeX = 240;
    }

    /**
     * State 0 loader timed by frameCount: a 20-frame progress bar (10 px per frame up to 200), the
     * main load at frame 20, a second batch at frame 40, and on the next frame the prompt images
     * and state 1. Frames in between only redraw the bar.
     */
    private void loadResources() throws IOException
    {
        int elapsed = frameCount;
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawRect(18, 300, 204, 4);
        graphics.fillRect(20, 302, elapsed * 200 / 20 <= 200 ? elapsed * 200 / 20 : 200, 1);
        if(frameCount <= 20)
        {
            if(frameCount == 20)
            {
                // /cfValue holds 90 big-endian short pairs, read A then B for each index. A read
                // failure is printed and ends the loop, leaving the remaining entries at 0.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/cfValue"));
                try
                {
                    for(int i = 0; i < 90; i++)
                    {
                        cfgA[i] = stream.readShort();
                        cfgB[i] = stream.readShort();
                    }

                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    stream.close();
                }
                // Sprites are built here, before the intro and menu draw sprites 0, 5 and 6.
                loadSprites();
                // Rows for states 8 and 9, wrapped once to the 150 px text box.
                helpLines = wrapText("=\u64CD\u4F5C\u8BF4\u660E=|\u4E0A\u65B9\u5411\u952E/2\u952E:\u9009\u724C|\u4E0B\u65B9\u5411\u952E/8\u952E:\u53D6\u6D88\u9009\u724C|\u5DE6\u65B9\u5411\u952E/4\u952E:\u5DE6\u79FB\u5149\u6807" +
                             "|\u53F3\u65B9\u5411\u952E/6\u952E:\u53F3\u79FB\u5149\u6807|\u4E2D\u95F4\u952E/5\u952E:\u51FA\u724C/\u8FC7\u724C|7\u952E:\u76F4\u63A5\u8FC7\u724C|0\u952E:\u667A\u80FD\u63D0\u793A" +
                             "|#\u952E:\u9053\u5177|*\u952E:\u7279\u6280|\u5DE6\u8F6F\u952E:\u83DC\u5355/\u786E\u5B9A|\u53F3\u8F6F\u952E:\u8FD4\u56DE|", 150, font, '|');
                contactLines = wrapText("\u793A\u4F8B\u6E38\u620F\u516C\u53F8\u53D1\u884C|\u5BA2\u670D\u7535\u8BDD:|000-00000000|\u5BA2\u670DEMAIL:|service@publisher.example|", 150, font, '|');
                if(splashImages == null)
                {
                    splashImages = new Image[12];
                    for(int i = 0; i < splashImages.length; i++)
                        splashImages[i] = Image.createImage("/splash_" + i + ".png");

                }
                if(titleImage == null)
                    titleImage = Image.createImage("/title.png");
                // loadMenuResources clears slideDone; setting it again keeps the curtain still at
                // slideTimer 100 through the intro, until state 4 is entered with it cleared.
                loadMenuResources();
                slideDone = true;
            }
        } else
        if(frameCount == 40)
        {
            grayImage = Image.createImage("/gray.png");
            arrowImage = Image.createImage("/arrow.png");
            if(playerHeadImage == null)
                playerHeadImage = Image.createImage("/player_head.png");
            if(subboardImages == null)
            {
                subboardImages = new Image[4];
                for(int i = 0; i < subboardImages.length; i++)
                    subboardImages[i] = Image.createImage("/subboard_" + i + ".png");

            }
        }
        if(frameCount > 40)
        {
            if(soundImages == null)
            {
                soundImages = new Image[2];
                for(int i = 0; i < soundImages.length; i++)
                    soundImages[i] = Image.createImage("/sound_" + i + ".png");

            }
            if(buttonImage == null)
                buttonImage = Image.createImage("/button.png");
            new Power();
            Power.start();
            setState((byte)1);
        }
    }

    /**
     * Called from intro tick 98: it loads image 0, creates the CardManager, restores level and
     * money from the record store and moves to state 3. A failure is printed, and the intro then
     * stays in state 2.
     */
    private void initGame()
    {
        try
        {
            loadImage(0);
            cardManager = new CardManager();
            loadRecord();
            System.out.println("################cardManager.lordSeat==" + cardManager.lordSeat);
            setState((byte)3);
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * State 15 loader, one call per frame, with loadStep picking the work. Step 0 frees the menu
     * art and loads the loading-screen images, 10 the pause menu images, 20 to 29 images 0 to 9
     * except the menu pair 5 and 6, 50 the opponent art, 60 the table art, and 99 resets the
     * CardManager round and enters state 16. The steps in between only count, which spreads the
     * work over about 100 frames. An exception is printed and its step is retried on the next
     * frame, since loadStep is not advanced.
     */
    private void loadGameResources()
    {
        try
        {
            if(loadStep < 1)
            {
                menuImages = null;
                unloadImage(5);
                unloadImage(6);
                System.gc();
                playerHeadImage = null;

                try
                {
                    if(loadImages == null)
                    {
                        loadImages = new Image[8];
                        for(int i = 0; i < 7; i++)
                            loadImages[i] = Image.createImage("/load_" + i + ".png");

                        // Slot 7 takes menu_3.png and is drawn as the loading backdrop.
                        loadImages[7] = Image.createImage("/menu_3.png");
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                loadStep++;
                return;
            }
            if(loadStep < 10)
            {
                loadStep++;
                return;
            }
            if(loadStep == 10)
            {
                if(pauseMenuImages == null)
                {
                    pauseMenuImages = new Image[10];
                    for(int i = 0; i < 4; i++)
                    {
                        pauseMenuImages[i] = Image.createImage("/pause_menu_" + i + ".png");
                        pauseMenuImages[i + 4] = Image.createImage("/menu_" + (i + 8) + ".png");
                    }

                    pauseMenuImages[8] = Image.createImage("/menu_12.png");
                    pauseMenuImages[9] = Image.createImage("/menu_13.png");
                }
                loadStep++;
                return;
            }
            if(loadStep < 20)
            {
                loadStep++;
                return;
            }
            if(loadStep < 30)
            {
                // images 5 and 6 belong to the menu and are skipped here
                if(loadStep - 20 < 5 || loadStep - 20 > 6)
                    loadImage(loadStep - 20);
                loadStep++;
                return;
            }
            if(loadStep < 50)
            {
                loadStep++;
                return;
            }
            if(loadStep == 50)
            {
                if(cardManager.playerIds[1] == 1 || cardManager.playerIds[2] == 1)
                    loadImage(10);
                loadImage(11 + cardManager.playerIds[1]);
                loadImage(11 + cardManager.playerIds[2]);
                // The seat 1 opponent is mirrored and moved to the other side, its x becoming 240
                // - x.
                sprites[11 + cardManager.playerIds[2]].flipped = false;
                sprites[11 + cardManager.playerIds[1]].flipped = true;
                sprites[11 + cardManager.playerIds[1]].x = 240 - sprites[11 + cardManager.playerIds[1]].x;
                sprites[11 + cardManager.playerIds[1]].setAction(0);
                sprites[11 + cardManager.playerIds[2]].setAction(0);
                loadStep++;
                return;
            }
            if(loadStep < 60)
            {
                loadStep++;
                return;
            }
            if(loadStep == 60)
            {
                // The background is bg_0 to bg_3, chosen by (opponent id + bgIndex) mod 4 with
                // bgIndex rising on each load; id 5 with bgIndex 2 picks bg_3.
                if(backgroundImage == null)
                    backgroundImage = Image.createImage("/bg_" + (cardManager.playerIds[1] + bgIndex++) % 4 + ".png");
                if(tableImage == null)
                    tableImage = Image.createImage("/table.png");
                if(moneyBgImage == null)
                    moneyBgImage = Image.createImage("/money_bg.png");
                if(handImage == null)
                    handImage = Image.createImage("/hand.png");
                if(passImage == null)
                    passImage = Image.createImage("/pass.png");
                if(lordImage == null)
                    lordImage = Image.createImage("/lord.png");
                if(clockImage == null)
                    clockImage = Image.createImage("/clock.png");
                if(counterBgImage == null)
                    counterBgImage = Image.createImage("/counter_bg.png");
                if(counterNumImage == null)
                    counterNumImage = Image.createImage("/counter_num.png");
                if(topNumImage == null)
                    topNumImage = Image.createImage("/top_num.png");
                if(cardImage == null)
                    cardImage = Image.createImage("/card.png");
                if(hcardImage == null)
                    hcardImage = Image.createImage("/hcard.png");
                if(vcardImage == null)
                    vcardImage = Image.createImage("/vcard.png");
                if(callerHandImage == null)
                    callerHandImage = Image.createImage("/callerhand.png");
                if(dialogImage == null)
                    dialogImage = Image.createImage("/dialog.png");
                loadStep++;
                return;
            }
            if(loadStep < 99)
            {
                loadStep++;
                return;
            }
            if(loadStep == 99)
            {
                // lines is cleared so the next text box wraps its own text instead of the loading
                // tip.
                lines = null;
                cardManager.newGame = true;
                cardManager.dealt = false;
                cardManager.firstBidder = -1;
                cardManager.round = 0;
                cardManager.reset();
                stopSound();
                // loadCount restarts for the next loading screen, and the loading images are
                // released as play starts.
                loadCount = 0;
                loadImages = null;
                setState((byte)16);
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Frees every images slot (unloadImage also re-inits each sprite) and all play-screen art, so
     * the next loadGameResources reloads them. The background is dropped as well, so the next game
     * picks a new one.
     */
    static void releaseGameResources()
    {
        for(int i = 0; i < images.length; i++)
            unloadImage(i);

        backgroundImage = null;
        tableImage = null;
        moneyBgImage = null;
        handImage = null;
        passImage = null;
        lordImage = null;
        clockImage = null;
        counterBgImage = null;
        counterNumImage = null;
        topNumImage = null;
        cardImage = null;
        hcardImage = null;
        vcardImage = null;
        callerHandImage = null;
        pauseMenuImages = null;
        System.gc();
    }

    /**
     * Loads the 21 menu images, the portrait strip and the image pair 5 and 6, then resets the
     * slide state: offsetX 0, the curtain closed at slideTimer 100 and ready to open, the hire
     * prompt off and the view prompt on.
     */
    final void loadMenuResources()
    {
        try
        {
            if(menuImages == null)
            {
                menuImages = new Image[21];
                for(int i = 0; i < menuImages.length; i++)
                    menuImages[i] = Image.createImage("/menu_" + i + ".png");

            }
            if(playerHeadImage == null)
                playerHeadImage = Image.createImage("/player_head.png");
            loadImage(5);
            loadImage(6);
            slideTimer = 100;
            offsetX = 0;
            waitDeal = false;
            askView = true;
            slideDone = false;
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Draws the rotating menu. On page 0 six entries sit on seatPositions: the back arc 3 to 5
     * is drawn before sprite 5 and the front arc 0 to 2 after it. On page 1 three entries ride
     * the 21-point handPositions loop. While idle the method takes input; otherwise it plays one
     * rotation and then advances cursorIndex.
     */
    private void drawMainMenu()
    {
        drawMenuBackground();
        drawMenuTable(0);
        DoudizhuCanvas self = this;
        if(self.idle)
        {
            if(self.menuPage == 0)
            {
                // animating runs animStep up to 4 and then puts sprite 5 in action 2; moving runs
                // it back down to 0.
                if(self.animating && ++self.animStep > 3)
                {
                    self.animating = false;
                    sprites[5].setAction(2);
                } else
                if(self.moving && --self.animStep <= 0)
                    self.moving = false;
                // The back arc is drawn first, so sprite 5 and the front arc go over it. Seat 3 +
                // i shows entry (cursorIndex + 2 + i) mod 6, and with the front arc below, seat k
                // shows entry (cursorIndex + k - 1) mod 6, which puts the selected entry at seat
                // 1.
                for(int i = 0; i < 3; i++)
                {
                    int idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 2 + i) % 6;
                    int px = offsetX + seatPositions[i + 3][0];
                    int py = seatPositions[i + 3][1];
                    if(self.animating || self.moving)
                    {
                        // Gather offset: a third of the distance to centerPos per animStep, using
                        // integer division. Seat 0 (50, 205) at animStep 2 goes to x 50 + 23 * 2 =
                        // 96 and y 205 - 1 * 2 = 203.
                        px += (centerPos[0] - px) / 3 * self.animStep;
                        py += (centerPos[1] - py) / 3 * self.animStep;
                    }
                    if(self.animStep <= 3)
                        sprites[5].drawFrame(idx, px, py, false, false);
                }

                sprites[5].x = offsetX + 120;
                drawSprite(5);
                for(int i = 0; i < 3; i++)
                {
                    int px = offsetX + seatPositions[i][0];
                    int py = seatPositions[i][1];
                    if(self.animating || self.moving)
                    {
                        px += (centerPos[0] - px) / 3 * self.animStep;
                        py += (centerPos[1] - py) / 3 * self.animStep;
                    }
                    int idx;
                    if(self.animating || self.moving)
                    {
                        // The frame row depends on height: largeFrameBase at the front-center level,
                        // middleFrameBase when lower than seat 0, smallFrameBase otherwise. The frame
                        // base arrays are indexed by menuPage.
                        if(py >= seatPositions[1][1] - 4)
                            idx = largeFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                        else
                        if(py > seatPositions[0][1])
                            idx = middleFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                        else
                            idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    } else
                    if(i == 1)
                        idx = largeFrameBase[self.menuPage] + self.cursorIndex;
                    else
                        idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    if(self.animStep <= 3)
                        sprites[5].drawFrame(idx, px, py, false, false);
                }

            } else
            {
                if(self.animating && ++self.animStep > 3)
                {
                    self.animating = false;
                    sprites[5].setAction(2);
                } else
                if(self.moving && --self.animStep <= 0)
                    self.moving = false;
                // Page 1 at rest: entry (cursorIndex + 1) mod 3 sits at seat 3, (cursorIndex + 2)
                // mod 3 at seat 5 and the selected entry at seat 1, matching cardIndexes 12, 19
                // and 5 when cursorIndex is 0.
                int idx2 = smallFrameBase[self.menuPage] + (self.cursorIndex + 1) % 3;
                int px = offsetX + seatPositions[3][0];
                int py = seatPositions[3][1];
                if(self.animating || self.moving)
                {
                    px += (centerPos[0] - px) / 3 * self.animStep;
                    py += (centerPos[1] - py) / 3 * self.animStep;
                }
                if(self.animStep <= 3)
                    sprites[5].drawFrame(idx2, px, py, false, false);
                int idx3 = smallFrameBase[self.menuPage] + (self.cursorIndex - 1 + 3) % 3;
                int px3 = offsetX + seatPositions[5][0];
                int py3 = seatPositions[5][1];
                if(self.animating || self.moving)
                {
                    px3 += (centerPos[0] - px3) / 3 * self.animStep;
                    py3 += (centerPos[1] - py3) / 3 * self.animStep;
                }
                if(self.animStep <= 3)
                    sprites[5].drawFrame(idx3, px3, py3, false, false);
                sprites[5].x = offsetX + 120;
                drawSprite(5);
                int px1 = offsetX + seatPositions[1][0];
                int py1 = seatPositions[1][1];
                if(self.animating || self.moving)
                {
                    px1 += (centerPos[0] - px1) / 3 * self.animStep;
                    py1 += (centerPos[1] - py1) / 3 * self.animStep;
                }
                int idx4;
                // Frame size by height, as on page 0; at rest seat 1 sits at y 225 and so uses the
                // large frame.
                if(py1 >= seatPositions[1][1] - 4)
                    idx4 = largeFrameBase[self.menuPage] + self.cursorIndex;
                else
                if(py1 > seatPositions[0][1])
                    idx4 = middleFrameBase[self.menuPage] + self.cursorIndex;
                else
                    idx4 = smallFrameBase[self.menuPage] + self.cursorIndex;
                if(self.animStep <= 3)
                    sprites[5].drawFrame(idx4, px1, py1, false, false);
            }
            // Idle animation: after idleLimit frames in action 0, sprite 5 plays a random action 3
            // to 5 and a new limit of 30 to 60 frames is drawn.
            if(sprites[5].action == 0 && ++self.idleTicks > self.idleLimit)
            {
                self.idleTicks = 0;
                self.idleLimit = (byte)randomInt(30, 60);
                sprites[5].setAction(randomInt(3, 5));
            }

            // Input is read only in state 4 with no fade, gather or spread running; the side-page
            // states call this method only to draw the menu behind them.
            if(gameState == 4 && !self.dealing && !self.animating && !self.moving)
            {
                // Left (bit 4 or the 4 key) turns the ring with direction -1 and right with
                // direction 1; the rotation itself runs in the non-idle branch below.
                if(isKeyPressed(4) || isKeyPressed(256))
                {
                    self.direction = -1;
                    self.idle = false;
                    sprites[5].setAction(1);
                } else
                if(isKeyPressed(8) || isKeyPressed(1024))
                {
                    self.direction = 1;
                    self.idle = false;
                    sprites[5].setAction(1);
                } else
                if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
                {
                    // On page 1 a confirm first lets smsManager handle status 1, or an empty purse
                    // (money[0] at or below 0), before any game can start.
                    if(self.menuPage == 1 && self.smsManager.status == 1)
                        self.smsManager.start((byte)0);
                    else
                    if(self.menuPage == 1 && cardManager.money[0] <= 0)
                        self.smsManager.start((byte)3);
                    else
                    if(self.menuPage == 0)
                    {
                        switch(self.cursorIndex)
                        {
                        case 0:
                            // Entry 0 puts the page 1 ring back at its cursor 0 positions before
                            // the gather animation.
                            self.cardIndexes[0] = 5;
                            self.cardIndexes[1] = 12;
                            self.cardIndexes[2] = 19;
                            gameMode = 0;
                            self.animating = true;
                            break;

                        case 2:
                            self.scrollIndex = 0;
                            // Side pages open with the small dialog box (y 104, height 25) that
                            // drawMenuPanel then grows.
                            self.menuReady = false;
                            self.dialogY = 104;
                            self.dialogHeight = 25;
                            setState((byte)7);
                            break;

                        case 1:
                            setState((byte)6);
                            break;

                        case 3:
                            self.menuReady = false;
                            self.dialogY = 104;
                            self.dialogHeight = 25;
                            setState((byte)8);
                            break;

                        case 4:
                            self.menuReady = false;
                            self.dialogY = 104;
                            self.dialogHeight = 25;
                            setState((byte)9);
                            break;

                        case 5:
                            RA.mainInstance.destroyApp(true);
                            break;
                        }
                    } else
                    {
                        switch(self.cursorIndex)
                        {
                        default:
                            break;

                        // Ladder mode: the next opponent is level + 1, capped at 8. Its purse
                        // money[1] keeps the saved value when positive and is reset from the
                        // profile otherwise; the other seat gets a random id below it. selectedId
                        // is set to level, and the wheel's opening spin moves it on to level + 1.
                        case 0:
                            gameMode = 0;
                            cardManager.playerIds[0] = 0;
                            cardManager.playerIds[1] = (byte)(level + 1 >= 9 ? 8 : level + 1);
                            if(cardManager.money[1] <= 0)
                                cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                            cardManager.playerIds[2] = (byte)randomInt(0, cardManager.playerIds[1] - 1);
                            cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                            selectedId = level;
                            self.menuReady = false;
                            self.dialogY = 104;
                            self.dialogHeight = 25;
                            setState((byte)10);
                            break;

                        case 1:
                            // Hire mode starts from the star recorded in smsManager.hiredId and
                            // centres the wheel on id 8, which the opening spin turns to 0.
                            cardManager.playerIds[0] = self.smsManager.hiredId;
                            gameMode = 1;
                            selectedId = 8;
                            self.menuReady = false;
                            self.dialogY = 104;
                            self.dialogHeight = 25;
                            setState((byte)10);
                            break;

                        case 2:
                            // Mode 2 skips the opponent page: two random ids from 1 to 8, the
                            // second bumped on a clash and wrapped to 1, then the fade starts.
                            gameMode = 2;
                            cardManager.playerIds[0] = 0;
                            cardManager.playerIds[1] = (byte)randomInt(1, 8);
                            cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                            cardManager.playerIds[2] = (byte)randomInt(1, 8);
                            if(cardManager.playerIds[2] == cardManager.playerIds[1] && ++cardManager.playerIds[2] >= 9)
                                cardManager.playerIds[2] = 1;
                            cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                            self.dealing = true;
                            break;
                        }
                    }
                    if(self.cursorIndex != 0)
                        sprites[5].setAction(1);
                } else
                if(self.menuPage == 1 && isKeyPressed(0x20000))
                {
                    self.animating = true;
                }
            }
        } else
        if(self.menuPage != 0)
        {
            // Page 1 rotation: each frame moves every entry one handPositions point (by minus
            // direction, mod 21) for 7 frames, which equals the 7-point spacing between entries.
            // Points above 10 lie on the back arc and are drawn before sprite 5.
            for(int i = 0; i < 3; i++)
            {
                self.cardIndexes[i] = (byte)((self.cardIndexes[i] - self.direction + 21) % 21);
                if(self.cardIndexes[i] > 10)
                {
                    int px = offsetX + handPositions[self.cardIndexes[i]][0];
                    int py = offsetX + handPositions[self.cardIndexes[i]][1];
                    int idx = smallFrameBase[self.menuPage] + i;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }
            }

            drawSprite(5);
            for(int i = 0; i < 3; i++)
                if(self.cardIndexes[i] <= 10)
                {
                    int px = offsetX + handPositions[self.cardIndexes[i]][0];
                    int py = offsetX + handPositions[self.cardIndexes[i]][1];
                    int idx;
                    // Size by loop point: points 4 to 6 (y 224 to 225) take the large frame, and
                    // 2, 3, 7 and 8 (y 220 to 223) the middle one.
                    if(self.cardIndexes[i] >= 4 && self.cardIndexes[i] <= 6)
                        idx = largeFrameBase[self.menuPage] + i;
                    else
                    if(self.cardIndexes[i] == 2 || self.cardIndexes[i] == 3 || self.cardIndexes[i] == 7 || self.cardIndexes[i] == 8)
                        idx = middleFrameBase[self.menuPage] + i;
                    else
                        idx = smallFrameBase[self.menuPage] + i;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }

            if(++self.tick >= 8)
            {
                self.tick = 1;
                self.idle = true;
                // Three entries on page 1, so the cursor wraps mod 3.
                self.cursorIndex = (byte)((self.cursorIndex + self.direction + 3) % 3);
            }
        } else
        {
            // Page 0 rotation over 5 ticks: each entry moves from its seat toward seat minus
            // direction by a fifth of the gap per tick. With direction 1, seat 1 (120, 225) moves
            // 14 px left and 4 px up per tick toward seat 0. The draw order flips with direction,
            // which decides which overlapping entry ends up on top.
            if(self.direction == 1)
            {
                for(int i = 2; i >= 0; i--)
                {
                    // Back seats move along the ring too: with direction 1 seat 3 heads to seat 2,
                    // and with -1 seat 5 heads to seat 0, so entries cross between the arcs.
                    int px = offsetX + seatPositions[i + 3][0] + (seatPositions[(i + 3 - self.direction) % 6][0] - seatPositions[i + 3][0]) / 5 * self.tick;
                    int py = seatPositions[i + 3][1] + (seatPositions[(i + 3 - self.direction) % 6][1] - seatPositions[i + 3][1]) / 5 * self.tick;
                    int idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 2 + i) % 6;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }

                drawSprite(5);
                for(int i = 0; i < 3; i++)
                {
                    int px = offsetX + seatPositions[i][0] + (seatPositions[(i - self.direction + 6) % 6][0] - seatPositions[i][0]) / 5 * self.tick;
                    int py;
                    int idx;
                    // The size follows the current height: y of 221 or more is large and above 205
                    // middle. Moving from seat 1 to seat 0, y goes 221, 217, 213, 209, 205, giving
                    // large, then middle, then small at the last tick.
                    if((py = seatPositions[i][1] + (seatPositions[(i - self.direction + 6) % 6][1] - seatPositions[i][1]) / 5 * self.tick) >= seatPositions[1][1] - 4)
                        idx = largeFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    else
                    if(py > seatPositions[0][1])
                        idx = middleFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    else
                        idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }

            } else
            if(self.direction == -1)
            {
                for(int i = 0; i < 3; i++)
                {
                    int px = offsetX + seatPositions[i + 3][0] + (seatPositions[(i + 3 - self.direction) % 6][0] - seatPositions[i + 3][0]) / 5 * self.tick;
                    int py = seatPositions[i + 3][1] + (seatPositions[(i + 3 - self.direction) % 6][1] - seatPositions[i + 3][1]) / 5 * self.tick;
                    int idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 2 + i) % 6;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }

                drawSprite(5);
                for(int i = 2; i >= 0; i--)
                {
                    int px = offsetX + seatPositions[i][0] + (seatPositions[(i - self.direction + 6) % 6][0] - seatPositions[i][0]) / 5 * self.tick;
                    int py;
                    int idx;
                    if((py = seatPositions[i][1] + (seatPositions[(i - self.direction + 6) % 6][1] - seatPositions[i][1]) / 5 * self.tick) >= seatPositions[1][1] - 4)
                        idx = largeFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    else
                    if(py > seatPositions[0][1])
                        idx = middleFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    else
                        idx = smallFrameBase[self.menuPage] + (self.cursorIndex + 5 + i) % 6;
                    sprites[5].drawFrame(idx, px, py, false, false);
                }

            }
            if(++self.tick > 5)
            {
                self.tick = 1;
                self.idle = true;
                // Six entries on page 0, so the cursor wraps mod 6; adding 6 keeps the sum
                // non-negative when direction is -1.
                self.cursorIndex = (byte)((self.cursorIndex + self.direction + 6) % 6);
            }
        }
        // Label and curtain are drawn last so they sit over the ring.
        drawMenuLabel(0, 0);
        drawMenuCurtain(0);
    }

    /**
     * Two-colour backdrop split at y 185 with menuImages[7] tiled along y 220; the loop count
     * rounds up so the last tile reaches the right edge.
     */
    private void drawMenuBackground()
    {
        graphics.setColor(0x67484d);
        graphics.fillRect(0, 0, 240, 185);
        graphics.setColor(0xff0001);
        graphics.fillRect(0, 185, 240, 135);
        for(int i = 0; i < 240 / menuImages[7].getWidth() + 1; i++)
            graphics.drawImage(menuImages[7], menuImages[7].getWidth() * i, 220, 20);

    }

    /**
     * Table art of one menu page at dx + offsetX, so a side page is drawn with dx of plus or minus
     * 240. menuImages[5] is drawn once as is and once mirrored (transform 2) from the centre.
     */
    private void drawMenuTable(int dx)
    {
        graphics.drawImage(menuImages[20], dx + offsetX + 25, 185, 36);
        graphics.drawImage(menuImages[20], dx + offsetX + 240 - 25, 185, 40);
        graphics.drawImage(menuImages[4], dx + offsetX + 120, 190, 33);
        graphics.drawImage(menuImages[17], dx + offsetX + 27, 157, 20);
        graphics.drawImage(menuImages[17], dx + offsetX + 240 - 27, 157, 24);
        graphics.drawImage(menuImages[5], dx + offsetX, 208, 20);
        graphics.drawRegion(menuImages[5], 0, 0, menuImages[5].getWidth(), menuImages[5].getHeight(), 2, dx + offsetX + 120, 208, 20);
    }

    /**
     * Advances and draws the curtain, whose halves move outward from slideTimer 100 to 0 at 8 px
     * per frame, 13 frames in all. slideTimer 60 and above uses frame 0, 44 to 59 frame 1 and
     * lower values frame 2. While opening, and throughout the intro, two extra pieces trail 50 and
     * 100 px behind each half. It then draws the page's top and bottom overlays.
     */
    private void drawMenuCurtain(int dx)
    {
        if(!slideDone)
        {
            slideTimer -= 8;
            if(slideTimer <= 0)
            {
                slideTimer = 0;
                slideDone = true;
            }
        }
        if(slideTimer >= 60)
            fadeLevel = 0;
        else
        if(slideTimer >= 44)
            fadeLevel = 1;
        else
            fadeLevel = 2;
        if(!slideDone || gameState == 2 || gameState == 3)
            for(int i = 0; i < 2; i++)
            {
                sprites[6].drawFrame(0, slideTimer - 50 * (i + 1), sprites[6].y, false, false);
                sprites[6].drawFrame(0, 240 - slideTimer + 50 * (i + 1), sprites[6].y, true, false);
            }

        sprites[6].drawFrame(fadeLevel, dx + offsetX + slideTimer, sprites[6].y, false, false);
        sprites[6].drawFrame(fadeLevel, dx + offsetX + 240 - slideTimer, sprites[6].y, true, false);
        graphics.drawImage(menuImages[3], dx + offsetX, 0, 20);
        // In state 10 the lower overlays are left off the sliding opponent page (dx + offsetX
        // above 0), and off every copy once the page has arrived at -240.
        if(gameState == 10 && (offsetX <= -240 || dx + offsetX > 0))
            return;
        graphics.drawImage(menuImages[16], dx + offsetX, 147, 20);
        graphics.drawImage(menuImages[15], dx + offsetX, 200, 20);
        graphics.drawRegion(menuImages[15], 0, 0, menuImages[15].getWidth(), menuImages[15].getHeight(), 2, dx + offsetX + 204, 232, 20);
        graphics.drawImage(menuImages[1], dx + offsetX + 120, 320, 33);
    }

    /**
     * Draws a side page at dir * 240 (1 for right, -1 for left) with its frame and dialog box. The
     * box is a top cap, a copy rotated 180 degrees as the bottom cap, and menuImages[6] tiled
     * between them inside a clip. Once the slide is past halfway it grows 20 px up and 40 px
     * taller per frame: 104/25, 84/65, 64/105, 44/145, then it is pinned and menuReady is set. The
     * settings page has no box.
     */
    private void drawMenuPanel(int dir)
    {
        drawMenuTable(dir * 240);
        if(gameState != 10)
            drawMenuLabel(dir * 240, 5);
        drawMenuCurtain(dir * 240);
        graphics.drawImage(menuImages[18], offsetX + dir * 240 + 21, 51, 20);
        graphics.drawRegion(menuImages[18], 0, 0, menuImages[18].getWidth(), menuImages[18].getHeight(), 2, offsetX + dir * 240 + 178, 51, 20);
        if(gameState != 6)
        {
            graphics.drawImage(menuImages[19], offsetX + dir * 240 + 120, dialogY, 17);
            graphics.drawRegion(menuImages[19], 0, 0, menuImages[19].getWidth(), menuImages[19].getHeight(), 3, offsetX + dir * 240 + 120, dialogY + dialogHeight, 17);
            graphics.setClip(offsetX + dir * 240, dialogY, 240, dialogHeight);
            for(int i = 0; i < (dialogHeight - menuImages[19].getHeight()) / menuImages[6].getHeight() + 1; i++)
                graphics.drawImage(menuImages[6], offsetX + dir * 240 + 120, dialogY + menuImages[19].getHeight() + i * menuImages[6].getHeight(), 17);

            resetClip();
            if(offsetX <= -120 || offsetX >= 120)
                if(dialogY > 44)
                {
                    dialogY -= 20;
                    dialogHeight += 40;
                } else
                {
                    dialogY = 44;
                    dialogHeight = 145;
                    menuReady = true;
                }
        }
        graphics.drawImage(menuImages[16], dir * 240 + offsetX, 147, 20);
        graphics.drawImage(menuImages[15], dir * 240 + offsetX, 200, 20);
        if(gameState != 10)
            graphics.drawImage(menuImages[1], dir * 240 + offsetX + 120, 320, 33);
    }

    /**
     * Draws the name of the selected entry, one 12 px row of menuImages[2]: rows 0 to 5 for page 0
     * and rows 6 to 8 (from y 72) for page 1. While rotating, the current label slides out and the
     * next one follows 53 px behind it inside a 60 px clip, 10 px per tick on page 0 (5 ticks) and
     * 6 px per tick on page 1 (7 ticks).
     */
    private void drawMenuLabel(int dx, int dy)
    {
        graphics.drawImage(menuImages[0], dx + offsetX + 120, 256 - dy, 17);
        if(menuPage == 1)
        {
            if(idle)
            {
                graphics.drawRegion(menuImages[2], 0, cursorIndex % 3 * 12 + 72, menuImages[2].getWidth(), 12, 0, dx + offsetX + 120, 263 - dy, 17);
                return;
            }
            graphics.setClip(90, 263, 60, 12);
            graphics.drawRegion(menuImages[2], 0, (cursorIndex + direction + 3) % 3 * 12 + 72, menuImages[2].getWidth(), 12, 0, offsetX + 120 - dy + direction * 53 - 6 * tick * direction, 263, 17);
            graphics.drawRegion(menuImages[2], 0, cursorIndex % 3 * 12 + 72, menuImages[2].getWidth(), 12, 0, offsetX + 120 - dy - 6 * tick * direction, 263, 17);
            resetClip();
            return;
        }
        if(idle)
        {
            graphics.drawRegion(menuImages[2], 0, cursorIndex * 12, menuImages[2].getWidth(), 12, 0, dx + offsetX + 120, 263 - dy, 17);
            return;
        } else
        {
            graphics.setClip(90, 263, 60, 12);
            graphics.drawRegion(menuImages[2], 0, (cursorIndex + direction + 6) % 6 * 12, menuImages[2].getWidth(), 12, 0, offsetX + 120 - dy + direction * 53 - 10 * tick * direction, 263, 17);
            graphics.drawRegion(menuImages[2], 0, cursorIndex * 12, menuImages[2].getWidth(), 12, 0, offsetX + 120 - dy - 10 * tick * direction, 263, 17);
            resetClip();
            return;
        }
    }

    /**
     * Settings page with three rows 35 px apart, showing musicLevel and the on/off state of
     * vibrateOn and tipsOn; the selected row uses menuImages[10]. Up and down move the row mod 3,
     * left and right change its value, and confirm slides back, first deleting the saved record if
     * clearRecordFlag is set.
     */
    private void drawSettings(int dir)
    {
        for(int i = 0; i < 3; i++)
        {
            if(i == menuIndex)
                graphics.drawImage(menuImages[10], offsetX + 240 + 120, 44 + i * 35, 17);
            else
                graphics.drawImage(menuImages[9], offsetX + 240 + 120, 44 + i * 35, 17);
            graphics.drawRegion(menuImages[8], 0, i * 11, menuImages[8].getWidth(), 11, 0, offsetX + 240 + 92, 58 + i * 35, 17);
            graphics.drawImage(menuImages[11], offsetX + 240 + 166, 60 + i * 35, 20);
            graphics.drawRegion(menuImages[11], 0, 0, menuImages[11].getWidth(), menuImages[11].getHeight(), 2, offsetX + 240 + 132, 60 + i * 35, 17);
        }

        graphics.drawRegion(menuImages[12], 0, musicLevel * 11, menuImages[12].getWidth(), 11, 0, offsetX + 240 + 145, 58, 20);
        if(vibrateOn)
            graphics.drawRegion(menuImages[13], 0, 0, menuImages[13].getWidth(), 11, 0, offsetX + 240 + 145, 93, 20);
        else
            graphics.drawRegion(menuImages[13], 0, 11, menuImages[13].getWidth(), 11, 0, offsetX + 240 + 145, 93, 20);
        if(tipsOn)
            graphics.drawRegion(menuImages[13], 0, 0, menuImages[13].getWidth(), 11, 0, offsetX + 240 + 145, 128, 20);
        else
            graphics.drawRegion(menuImages[13], 0, 11, menuImages[13].getWidth(), 11, 0, offsetX + 240 + 145, 128, 20);
        if(idle && offsetX <= -240)
            if(isKeyPressed(2) || isKeyPressed(4096))
            {
                clearRecordFlag = false;
                menuIndex = (byte)(++menuIndex % 3);
            } else
            if(isKeyPressed(1) || isKeyPressed(64))
            {
                clearRecordFlag = false;
                menuIndex = (byte)((--menuIndex + 3) % 3);
            } else
            if(isKeyPressed(4) || isKeyPressed(256))
                switch(menuIndex)
                {
                case 0:
                    // Left steps the level down mod 4, so 0 wraps to 3. Reaching 0 stops the
                    // sound; any other level restarts lastSound at the new volume.
                    musicLevel = (byte)((--musicLevel + 4) % 4);
                    if(musicLevel == 0)
                    {
                        musicOn = false;
                        stopSound();
                    } else
                    {
                        musicOn = true;
                        playSound(lastSound, -1);
                    }
                    break;

                case 1:
                    vibrateOn = !vibrateOn;
                    break;

                case 2:
                    tipsOn = !tipsOn;
                    break;

                case 3:
                    clearRecordFlag = !clearRecordFlag;
                    break;
                }
            else
            if(isKeyPressed(8) || isKeyPressed(1024))
                switch(menuIndex)
                {
                case 0:
                    // Right steps up mod 4, so 3 wraps to 0 and turns music off.
                    musicLevel = (byte)(++musicLevel % 4);
                    if(musicLevel == 0)
                    {
                        musicOn = false;
                        stopSound();
                    } else
                    {
                        musicOn = true;
                        playSound(lastSound, -1);
                    }
                    break;

                case 1:
                    vibrateOn = !vibrateOn;
                    break;

                case 2:
                    tipsOn = !tipsOn;
                    break;

                case 3:
                    clearRecordFlag = !clearRecordFlag;
                    break;
                }
            else
            if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
            {
                if(clearRecordFlag)
                {
                    try
                    {
                        // The store is opened and closed first so that it exists, since
                        // deleteRecordStore throws when it does not; loadRecord then finds it
                        // empty and writes fresh defaults.
                        RecordStore.openRecordStore("ddz", true).closeRecordStore();
                        RecordStore.deleteRecordStore("ddz");
                        loadRecord();
                        cardManager.money[1] = 0;
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                slideOut = true;
            }
    }

    /**
     * Ranking page with four rows starting at scrollIndex. Row 0 is the player with money[0];
     * other rows take their name from profile field 0, between ':' and '|'. Ids up to level show 0
     * and a fixed status text, id level + 1 shows its saved purse when positive, and the others
     * show their profile money.
     */
    private void drawRanking(int dir)
    {
        graphics.setFont(font);
        graphics.setColor(0x840000);
        graphics.drawString("\u59D3\u540D", offsetX - 240 + 80, 60, 17);
        graphics.drawString("\u8EAB\u5BB6", offsetX - 240 + 130, 60, 17);
        graphics.drawString("\u72B6\u6001", offsetX - 240 + 175, 60, 17);
        graphics.setColor(0x392921);
        for(int i = 0; i < 4; i++)
        {
            String nameText;
            if(scrollIndex + i == 0)
                nameText = "\u73A9\u5BB6";
            else
                nameText = StringTables.characterProfiles[scrollIndex + i][0].substring(StringTables.characterProfiles[scrollIndex + i][0].indexOf(":") + 1, StringTables.characterProfiles[scrollIndex + i][0].indexOf("|"));
            String valueText;
            String stateText;
            if(scrollIndex + i == 0)
            {
                valueText = Integer.toString(cardManager.money[0]);
                stateText = "";
            } else
            if(scrollIndex + i <= level)
            {
                valueText = "0";
                stateText = "\u5F00\u542F";
            } else
            if(scrollIndex + i == level + 1 && cardManager.money[1] > 0)
            {
                valueText = Integer.toString(cardManager.money[1]);
                stateText = "\u672A\u77E5";
            } else
            {
                valueText = StringTables.characterProfiles[scrollIndex + i][1];
                stateText = "\u672A\u77E5";
            }
            graphics.drawString(nameText, offsetX - 240 + 80, 85 + i * 25, 17);
            graphics.drawString(valueText, offsetX - 240 + 130, 85 + i * 25, 17);
            graphics.drawString(stateText, offsetX - 240 + 175, 85 + i * 25, 17);
        }

        if(offsetX == 240)
        {
            if(scrollIndex > 0)
                graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, 120, 210, 17);
            if(scrollIndex >= 0 && scrollIndex < 5)
                graphics.drawImage(arrowImage, 120, 220, 17);
        }
        if(idle)
        {
            if(isKeyPressed(2) || isKeyPressed(4096) || isKeyHeld(2) || isKeyHeld(4096))
            {
                // Held or pressed down scrolls one row per frame up to 5, where the last rows show
                // ids 5 to 8.
                scrollIndex = ++scrollIndex >= 5 ? 5 : scrollIndex;
                return;
            }
            if(isKeyPressed(1) || isKeyPressed(64) || isKeyHeld(1) || isKeyHeld(64))
                scrollIndex = --scrollIndex >= 0 ? scrollIndex : 0;
        }
    }

    /**
     * Portrait wheel of 7 slots with selectedId in the middle slot 3; slot i shows id
     * (selectedId - 3 + i) mod 9. With selectedId 0 the slots show 6, 7, 8, 0, 1, 2, 3. srcX steps
     * by cellH, so the head cells must be square for this to line up with cellW.
     */
    private void drawOpponentSelect()
    {
        // The portrait strip holds 9 cells side by side, one per character id.
        int cellW = playerHeadImage.getWidth() / 9;
        int cellH = playerHeadImage.getHeight();
        int maxLevel = level;
        if(gameMode == 0)
        {
            if(offsetX <= -240)
                drawSoftKeys(softKeyNone, softKeyStart);
            // Mode 0 allows one id above level, capped at 8; ids above maxLevel are drawn dark and
            // greyed over.
            maxLevel = ++maxLevel >= 9 ? 8 : maxLevel;
        } else
        if(offsetX <= -240)
            drawSoftKeys(softKeyOk, softKeyStart);
        // Before the page has arrived, only slots 2 to 5 are drawn.
        for(int i = 0; i < portraitSlots.length; i++)
            if(offsetX <= -240 || i != 0 && i != 1 && i != portraitSlots.length - 1)
            {
                int srcX = (selectedId - portraitSlots.length / 2 + i + 9) % 9 * cellH;
                int px = portraitSlots[i][0] + offsetX + 240;
                int py = portraitSlots[i][1];
                // Spinning: each slot moves toward slot i - direction by a fifth of the gap per
                // tick, and the edge slot with no neighbour on that side stays put. The middle
                // portrait's frame shrinks from 70 to 50 px over 5 ticks while the incoming one
                // (slot 4 for direction 1, slot 2 for -1) grows from 50 to 70.
                if(!idle && (direction == 1 && i > 0 || direction == -1 && i < portraitSlots.length - 1))
                {
                    px = portraitSlots[i][0] + offsetX + 240 + (portraitSlots[i - direction][0] - portraitSlots[i][0]) / 5 * tick;
                    py = portraitSlots[i][1] + (portraitSlots[i - direction][1] - portraitSlots[i][1]) / 5 * tick;
                }
                if(!idle)
                {
                    if(i == portraitSlots.length / 2)
                    {
                        graphics.setColor(0xffff00);
                        graphics.drawRoundRect((px - 11) + 2 * tick, (py - 11) + 2 * tick, 71 - 4 * tick, 71 - 4 * tick, 20, 20);
                        graphics.setColor(0xffffff);
                        if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                            graphics.setColor(0x333333);
                        graphics.fillRoundRect((px - 10) + 2 * tick, (py - 10) + 2 * tick, 70 - 4 * tick, 70 - 4 * tick, 20, 20);
                        graphics.drawRegion(playerHeadImage, srcX, 0, cellW, cellH, 0, px, py, 20);
                        if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                            fillArea(px, py, 50, 50, grayImage, 0);
                    } else
                    if(direction == 1 && i == 4 || direction == -1 && i == 2)
                    {
                        graphics.setColor(0xffff00);
                        graphics.drawRoundRect((px - 1) - 2 * tick, (py - 1) - 2 * tick, 51 + 4 * tick, 51 + 4 * tick, 20, 20);
                        graphics.setColor(0xffffff);
                        if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                            graphics.setColor(0x333333);
                        graphics.fillRoundRect(px - 2 * tick, py - 2 * tick, 50 + 4 * tick, 50 + 4 * tick, 20, 20);
                    } else
                    {
                        graphics.setColor(0xffff00);
                        graphics.drawRoundRect(px - 1, py - 1, 51, 51, 20, 20);
                        graphics.setColor(0xffffff);
                        if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                            graphics.setColor(0x333333);
                        graphics.fillRoundRect(px, py, 50, 50, 20, 20);
                    }
                } else
                if(i == portraitSlots.length / 2)
                {
                    graphics.setColor(0xffff00);
                    graphics.drawRoundRect(px - 11, py - 11, 71, 71, 20, 20);
                    graphics.setColor(0xffffff);
                    if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                        graphics.setColor(0x333333);
                    graphics.fillRoundRect(px - 10, py - 10, 70, 70, 20, 20);
                } else
                {
                    graphics.setColor(0xffff00);
                    graphics.drawRoundRect(px - 1, py - 1, 51, 51, 20, 20);
                    graphics.setColor(0xffffff);
                    if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                        graphics.setColor(0x333333);
                    graphics.fillRoundRect(px, py, 50, 50, 20, 20);
                }
                graphics.drawRegion(playerHeadImage, srcX, 0, cellW, cellH, 0, px, py, 20);
                if((selectedId - portraitSlots.length / 2 + i + 9) % 9 > maxLevel && gameMode == 0)
                    fillArea(px, py, 50, 50, grayImage, 0);
            }

        // One spin with direction 1 starts as the slide passes its halfway point, so the page
        // settles on selectedId + 1. Its ticks only advance once menuReady is set.
        if(offsetX == -120)
        {
            idle = false;
            direction = 1;
        }
        if(!menuReady)
            return;
        // The profile text is every field except the last two, plus an extra row for a locked or
        // hireable id: field 8 in mode 0, or a fixed notice in mode 1.
        if(messageText.equals(""))
        {
            for(int i = 0; i < StringTables.characterProfiles[selectedId].length - 2; i++)
                messageText += StringTables.characterProfiles[selectedId][i];

            if(selectedId > maxLevel)
            {
                messageText += '|';
                if(gameMode == 0)
                    messageText += StringTables.characterProfiles[selectedId][8];
                else
                if(selectedId > 0)
                    messageText += "\u96C7\u4F63\u6761\u4EF6\uFF1A\u9700\u8981\u53D1\u9001\u4E00\u6761\u77ED\u606F\uFF0C\uFF081\u5143/\u6761\uFF09\u3002";
            } else
            if(gameMode == 1 && selectedId > 0)
                messageText += "\u96C7\u4F63\u6761\u4EF6\uFF1A\u9700\u8981\u53D1\u9001\u4E00\u6761\u77ED\u606F\uFF0C\uFF081\u5143/\u6761\uFF09\u3002";
        }
        if(idle)
        {
            drawTextBox(lines, messageText + "|", offsetX + 240 + 45, 60, 150, 125, 0x392921, false);
            if(offsetX == -240)
            {
                if(scrollOffset > 0)
                    graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, 120, 210, 17);
                if(scrollOffset >= 0 && scrollOffset + 160 / lineHeight - 1 < lines.length)
                    graphics.drawImage(arrowImage, 120, 220, 17);
            }
        }
        if(!idle)
        {
            if(++tick > 5)
            {
                tick = 1;
                idle = true;
                // selectedId wraps over 9 ids. Clearing messageText, lines and scrollOffset makes the
                // new profile rebuild and roll in.
                selectedId = (byte)((selectedId + direction + 9) % 9);
                messageText = "";
                lines = null;
                scrollOffset = -10;
            }
        } else
        if(!dealing && !askView && (gameMode == 1 && !waitDeal || gameMode == 0 && cardManager.money[0] > 0))
        {
            // Input waits until both prompts have closed and, in mode 0, needs a positive purse.
            // Right and left start a spin.
            if(isKeyPressed(8) || isKeyPressed(1024))
            {
                idle = false;
                direction = 1;
                return;
            }
            if(isKeyPressed(4) || isKeyPressed(256))
            {
                idle = false;
                direction = -1;
                return;
            }
            // Back starts the game: in mode 0 with the opponents already chosen, and in mode 1
            // with two random ones.
            if(isKeyPressed(0x20000))
            {
                if(gameMode == 0)
                {
                    dealing = true;
                } else
                {
                    cardManager.playerIds[1] = (byte)randomInt(1, 8);
                    cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                    cardManager.playerIds[2] = (byte)randomInt(1, 8);
                    if(cardManager.playerIds[2] == cardManager.playerIds[1])
                        cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                    cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                    dealing = true;
                }
                return;
            }
            if(isKeyPressed(0x10000) || isKeyPressed(0x100000) || isKeyPressed(0x200))
            {
                if(gameMode == 0)
                    return;
                // A star (id above 0) opens the hire prompt. Id 0 starts at once, taking profile
                // field 1 of selectedId from the player's purse.
                if(selectedId > 0)
                {
                    waitDeal = true;
                } else
                {
                    cardManager.playerIds[0] = selectedId;
                    cardManager.playerIds[1] = (byte)randomInt(1, 8);
                    if(cardManager.playerIds[1] == cardManager.playerIds[0])
                        cardManager.playerIds[1] = (byte)(++cardManager.playerIds[1] % 9);
                    cardManager.playerIds[2] = (byte)randomInt(1, 8);
                    if(cardManager.playerIds[2] == Math.min(cardManager.playerIds[0], cardManager.playerIds[1]))
                        cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                    if(cardManager.playerIds[2] == Math.max(cardManager.playerIds[0], cardManager.playerIds[1]))
                        cardManager.playerIds[2] = (byte)(++cardManager.playerIds[2] % 9);
                    cardManager.money[0] -= Integer.parseInt(StringTables.characterProfiles[selectedId][1]);
                    cardManager.money[1] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[1]][1]);
                    cardManager.money[2] = Integer.parseInt(StringTables.characterProfiles[cardManager.playerIds[2]][1]);
                    dealing = true;
                }
                // Clearing the keys drops the rest of this press, so the next frame does not act
                // on it again.
                clearKeys();
            }
        }
    }

    /**
     * Drops all key state and empties the queue.
     */
    private static void clearKeys()
    {
        keyHeldMask = 0;
        keyPendingMask = 0;
        keyHitMask = 0;
        keyLastMask = 0;
        keyHoldTicks = 0;
        keyState = 0;
        for(int i = 0; i < keyQueue.length; i++)
            keyQueue[i] = 0;

        keyQueueTail = 0;
        keyQueueHead = 0;
    }

    /**
     * Appends a snapshot unless the ring is full, in which case the snapshot is dropped and false
     * is returned.
     */
    private static boolean queueKey(int key)
    {
        if((keyQueueHead + 1) % keyQueue.length == keyQueueTail)
        {
            return false;
        } else
        {
            keyQueue[keyQueueHead] = key;
            keyQueueHead = (keyQueueHead + 1) % keyQueue.length;
            return true;
        }
    }

    /**
     * True while any bit of mask is down in this frame's snapshot.
     */
    static boolean isKeyHeld(int mask)
    {
        if((keyHeldMask & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * True if any key went down this frame.
     */
    static boolean anyKeyPressed()
    {
        if(keyPendingMask != 0)
            return true;
        else
            return false;
    }

    /**
     * True only on the frame that a bit of mask goes down.
     */
    static boolean isKeyPressed(int mask)
    {
        if((keyPendingMask & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Adds the key's bit to keyState and queues the whole mask, so paint sees each change even
     * when several arrive between frames. Codes that keyToCode does not know map to 0, which
     * leaves the mask unchanged but still queues a copy.
     */
    protected final void keyPressed(int keyCode)
    {
        int code = keyToCode(keyCode);
        queueKey(keyState |= code);
    }

    protected final void keyReleased(int keyCode)
    {
        // Every release also resets CardManager.keyRepeatTicks.
        queueKey(keyState &= ~keyToCode(keyCode));
        CardManager.keyRepeatTicks = 0;
    }

    /**
     * Turns touches into the key codes that keyPressed handles, depending on state and play phase.
     * Taps in the 26 px bottom corners act as the soft keys, and in state 3 or play phase 5 any
     * tap counts as fire (-5).
     */
    public final void pointerPressed(int px, int py)
    {
        if(gameState == 3 || gameState == 16 && cardManager.phase == 5)
        {
            keyPressed(-5);
            return;
        }
        if(px > 0 && px < 26 && py > 290 && py < 320)
            keyPressed(-6);
        else
        if(px > 214 && px < 240 && py > 290 && py < 320)
            keyPressed(-7);
        switch(gameState)
        {
        default:
            return;

        case 16:
        {
            switch(cardManager.phase)
            {
            // Four 25 px targets on y 165 to 180, 30 px apart, set bidChoice 0 to 3 and then press
            // fire.
            case 2:
                if(px > 55 && px < 80 && py > 165 && py < 180)
                    cardManager.bidChoice = 0;
                else
                if(px > 85 && px < 110 && py > 165 && py < 180)
                    cardManager.bidChoice = 1;
                else
                if(px > 115 && px < 140 && py > 165 && py < 180)
                    cardManager.bidChoice = 2;
                else
                if(px > 145 && px < 170 && py > 165 && py < 180)
                    cardManager.bidChoice = 3;
                else
                    return;
                keyPressed(-5);
                return;

            case 9:
                // Acts only while chosenSeat is 0: the left half picks 2, the right half 1.
                if(px < 120 && py < 160)
                {
                    if(cardManager.chosenSeat == 0)
                    {
                        sprites[7].setAction(1);
                        cardManager.chosenSeat = 2;
                    }
                } else
                if(px > 120 && py < 160 && cardManager.chosenSeat == 0)
                {
                    sprites[7].setAction(0);
                    cardManager.chosenSeat = 1;
                }
                return;

            // Player's turn: the bottom buttons send star, 0 and pound, the centre sends fire, and
            // taps on the hand row toggle a card.
            case 4:
                if(cardManager.activePlayer == 0)
                {
                    if(px > 30 && px < 70 && py > 295 && py < 315)
                    {
                        keyPressed(KEY_STAR);
                        return;
                    }
                    if(px > 75 && px < 115 && py > 295 && py < 315)
                    {
                        keyPressed(KEY_NUM0);
                        return;
                    }
                    if(px > 120 && px < 160 && py > 295 && py < 315)
                    {
                        keyPressed(KEY_POUND);
                        return;
                    }
                    if(px > 100 && px < 140 && py > 200 && py < 240)
                    {
                        keyPressed(-5);
                        return;
                    }
                    if(py >= 255 && py < 285)
                    {
                        // Hand layout: cards are 10 px apart and centred on x 120, so start = 120
                        // - (n + 1) / 2 * 10 - 2. With 17 cards start is 28, and a tap at x 60
                        // picks card (60 - 28) / 10 = 3. The hit range adds 10 px for the last
                        // card's full face, and the index is clamped to n - 1.
                        int start = 120 - (cardManager.cardCounts[0] + 1) / 2 * 10 - 2;
                        if(px >= start && px < start + 10 * cardManager.cardCounts[0] + 10)
                        {
                            cardManager.cursor = (byte)((px - start) / 10);
                            if(cardManager.cursor > cardManager.cardCounts[0] - 1)
                                cardManager.cursor = (byte)(cardManager.cardCounts[0] - 1);
                            cardManager.selected[cardManager.cursor] ^= 1;
                            cardManager.hintStep = 0;
                            if(touchFlags == null)
                                touchFlags = new byte[cardManager.cardCounts[0]];
                            // Marks the card so that a drag over it during the same touch does not
                            // toggle it back.
                            touchFlags[cardManager.cursor] = 1;
                        }
                    }
                }
                return;

            case 6:
                if(cardManager.choosingCard)
                {
                    int start = 120 - (cardManager.cardCounts[0] + 1) / 2 * 10 - 2;
                    if(px >= start && px < start + 10 * cardManager.cardCounts[0] + 10)
                    {
                        byte sel = (byte)((px - start) / 10);
                        // A second tap on the chosen card confirms it.
                        if(cardManager.chosenCard == sel)
                            keyPressed(-5);
                        else
                            cardManager.chosenCard = sel;
                    }
                    return;
                }
                if(px > 120 && px < 160 && py > 295 && py < 315)
                {
                    keyPressed(KEY_POUND);
                    return;
                }
                if(px > 57 && px < 186 && py > 111 && py < 195)
                {
                    // Tool grid of 43 x 42 px cells from (57, 111), three per row and numbered
                    // from 1. A tap at (100, 150) is column 1, row 0, cell 2, and sprite 4 moves
                    // to (120, 131). A second tap on the same cell confirms.
                    byte cell = (byte)((px - 77 + 20) / 43 + 1 + (py - 131 + 20) / 42 * 3);
                    if(cardManager.toolIndex == cell)
                    {
                        keyPressed(-5);
                        return;
                    }
                    cardManager.toolIndex = cell;
                    sprites[4].x = 77 + 43 * ((cell - 1) % 3);
                    sprites[4].y = 131 + 42 * ((cell - 1) / 3);
                    // Resets the marquee so it measures its text again.
                    lineWidthSum = 0;
                }
                return;

            case 10:
                if(py >= 255 && py < 285)
                {
                    int start = 120 - (cardManager.cardCounts[0] + 1) / 2 * 10 - 2;
                    if(px >= start && px < start + 10 * cardManager.cardCounts[0] + 10)
                    {
                        byte sel;
                        if((sel = (byte)((px - start) / 10)) > cardManager.cardCounts[0] - 1)
                            sel = (byte)(cardManager.cardCounts[0] - 1);
                        if(cardManager.targetCard == sel)
                        {
                            keyPressed(-5);
                        } else
                        {
                            cardManager.targetCard = sel;
                        }
                    }
                }
                return;

            // Pause menu rows at y 60, 100, 140 and 175, each 30 px tall; row 0 is ignored while
            // resumeDisabled is set.
            case 7:
                if(px > 30 && px < 210)
                {
                    if(py > 60 && py < 90)
                    {
                        if(!cardManager.resumeDisabled)
                        {
                            cardManager.menuChoice = 0;
                            keyPressed(-5);
                        }
                    } else
                    if(py > 100 && py < 130)
                    {
                        cardManager.menuChoice = 1;
                        keyPressed(-5);
                    } else
                    if(py > 140 && py < 170)
                    {
                        cardManager.menuChoice = 2;
                        keyPressed(-5);
                    } else
                    if(py > 175 && py < 205)
                    {
                        cardManager.menuChoice = 3;
                        keyPressed(-5);
                    }
                }
                // Taps on the small arrow spots of rows 1 to 3 send key -3.
                if((py > 100 && py < 130 || py > 140 && py < 170 || py > 175 && py < 205) && (px > 125 && px < 140 || px > 163 && px < 178))
                    keyPressed(-3);
                return;

            default:
                return;
            }
        }

        // Main menu: the front-centre entry (40 x 60 px around seat 1) confirms. On page 0 seat 2
        // turns right (-4) and seat 0 left (-3); on page 1 seats 3 and 5 do the same.
        case 4:
            if(px > seatPositions[1][0] - 20 && px < seatPositions[1][0] + 20 && py > seatPositions[1][1] - 30 && py < seatPositions[1][1] + 30)
            {
                keyPressed(-5);
                return;
            }
            if(menuPage == 0)
            {
                if(px > seatPositions[2][0] - 15 && px < seatPositions[2][0] + 15 && py > seatPositions[2][1] - 20 && py < seatPositions[2][1] + 20)
                {
                    keyPressed(-4);
                    return;
                }
                if(px > seatPositions[0][0] - 15 && px < seatPositions[0][0] + 15 && py > seatPositions[0][1] - 20 && py < seatPositions[0][1] + 20)
                    keyPressed(-3);
            } else
            {
                if(px > seatPositions[3][0] - 15 && px < seatPositions[3][0] + 15 && py > seatPositions[3][1] - 20 && py < seatPositions[3][1] + 20)
                {
                    keyPressed(-4);
                    return;
                }
                if(px > seatPositions[5][0] - 15 && px < seatPositions[5][0] + 15 && py > seatPositions[5][1] - 20 && py < seatPositions[5][1] + 20)
                    keyPressed(-3);
            }
            return;

        // Settings: a tap on a row selects it, and the arrow spots at x 128 to 138 and 163 to 173
        // of the selected row send left and right.
        case 6:
            if(px > 45 && px < 195)
            {
                for(int i = 0; i < 4; i++)
                    if(py > 50 + i * 35 && py < 78 + i * 35)
                    {
                        menuIndex = (byte)i;
                        if(menuIndex != 3)
                            clearRecordFlag = false;
                        break;
                    }

            }
            if(px > 128 && px < 138 && py > 54 + menuIndex * 35 && py < 74 + menuIndex * 35)
                keyPressed(-3);
            else
            if(px > 163 && px < 173 && py > 54 + menuIndex * 35 && py < 74 + menuIndex * 35)
                keyPressed(-4);
            return;

        // Portraits in slots 2 and 4 turn the wheel; any other tap falls through to the shared
        // scroll arrows.
        case 10:
            if(px > portraitSlots[2][0] && px < portraitSlots[2][0] + 50 && py > portraitSlots[2][1] && py < portraitSlots[2][1] + 50)
            {
                keyPressed(-3);
                return;
            }
            if(px > portraitSlots[4][0] && px < portraitSlots[4][0] + 50 && py > portraitSlots[4][1] && py < portraitSlots[4][1] + 50)
            {
                keyPressed(-4);
                return;
            }
            // fall through

        case 7:
        case 8:
        case 9:
            // Scroll arrows drawn at (120, 210) and (120, 220): the upper one sends -1 (up) and
            // the lower one -2 (down).
            if(px > 110 && px < 130 && py > 210 && py < 217)
                keyPressed(-1);
            else
            if(px > 110 && px < 130 && py > 219 && py < 230)
                keyPressed(-2);
            return;
        }
    }

    /**
     * Ends a touch. Clearing all keys also releases any key a tap pressed, since no keyReleased
     * follows such a press, and the drag flags reset.
     */
    public final void pointerReleased(int px, int py)
    {
        clearKeys();
        if(gameState == 16 && cardManager.phase == 4)
            touchFlags = null;
    }

    /**
     * Dragging along the hand row toggles each card once per touch, with touchFlags skipping cards
     * already toggled.
     */
    protected final void pointerDragged(int px, int py)
    {
        if(gameState == 16 && cardManager.phase == 4 && py >= 255 && py < 285 && cardManager.activePlayer == 0)
        {
            if(touchFlags == null)
                touchFlags = new byte[cardManager.cardCounts[0]];
            int start = 120 - (cardManager.cardCounts[0] + 1) / 2 * 10 - 2;
            if(px >= start && px < start + 10 * cardManager.cardCounts[0] + 10)
            {
                cardManager.cursor = (byte)((px - start) / 10);
                if(cardManager.cursor > cardManager.cardCounts[0] - 1)
                    cardManager.cursor = (byte)(cardManager.cardCounts[0] - 1);
                if(touchFlags[cardManager.cursor] == 0)
                {
                    cardManager.selected[cardManager.cursor] ^= 1;
                    cardManager.hintStep = 0;
                    touchFlags[cardManager.cursor] = 1;
                }
            }
        }
    }

    /**
     * Maps key codes to the bit masks used throughout: -1/1 give 1 (up), -2/6 give 2 (down), -3/2
     * give 4 (left), -4/5 give 8 (right), -5/20 give fire 0x100000, -6/21/-21 the left soft bit
     * 0x10000 and -7/22/-22 the right soft bit 0x20000. The 0 to 9, star and pound keys give 16 up
     * to 32768, doubling in that order. Anything else gives 0.
     */
    private static int keyToCode(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return 0;

        case -1:
        case 1:
            return 1;

        case -2:
        case 6:
            return 2;

        case -4:
        case 5:
            return 8;

        case -3:
        case 2:
            return 4;

        case KEY_POUND:
            return 32768;

        case -5:
        case 20:
            return 0x100000;

        case KEY_NUM0:
            return 16;

        case KEY_NUM1:
            return 32;

        case KEY_NUM2:
            return 64;

        case KEY_NUM3:
            return 128;

        case KEY_NUM4:
            return 256;

        case KEY_NUM5:
            return 512;

        case KEY_NUM6:
            return 1024;

        case KEY_NUM7:
            return 2048;

        case KEY_NUM8:
            return 4096;

        case KEY_NUM9:
            return 8192;

        case KEY_STAR:
            return 16384;
        case -21:
        case 21:
        case -6:
            return 0x10000;
        case -22:
        case 22:
        case -7:
            return 0x20000;

        }
    }

    /**
     * Reads /a: an unsigned short count, then a flag byte and a long per entry (the longs go to
     * Sprite.resourceIds), then each entry's body in order. An alias entry (high flag bit) reuses
     * the sprite at the index in the low 7 bits and reads one int; any other entry skips an
     * unsigned short and lets Sprite.load read its data. An alias must point at a lower index,
     * because the target is copied when the alias is read. Errors are printed and leave sprites
     * partly built.
     */
    private static void loadSprites()
    {
        try
        {
            // "/a".getClass() is String.class; the absolute path makes the lookup start at the
            // resource root.
            resStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            resCount = resStream.readUnsignedShort();
            resFlags = new byte[resCount];
            Sprite.resourceIds = new long[resCount];
            for(int i = 0; i < resCount; i++)
            {
                resFlags[i] = resStream.readByte();
                Sprite.resourceIds[i] = resStream.readLong();
            }

            sprites = new Sprite[resCount];
            Sprite.resourceValues = new int[resCount];
            for(int i = 0; i < resCount; i++)
                // a set high bit marks an entry that shares the sprite named by the low bits
                if((resFlags[i] & 0x80) != 0)
                {
                    sprites[i] = sprites[resFlags[i] & 0x7f];
                    Sprite.resourceValues[i] = resStream.readInt();
                } else
                {
                    resStream.readUnsignedShort();
                    Sprite sprite = new Sprite();
                    sprites[i] = sprite;
                    sprite.load(resStream);
                    Sprite.resourceValues[i] = sprite.resourceValue;
                    sprites[i].init();
                    sprites[i].spriteIndex = (byte)i;
                    sprites[i].setAction(0);
                }

            resStream.close();
            resStream = null;
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Loads images[index] from imagePaths[index] unless it is already loaded; a failure is printed
     * and leaves the slot null.
     */
    static void loadImage(int index)
    {
        try
        {
            if(images[index] != null)
                return;
            images[index] = Image.createImage(imagePaths[index]);
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Also clears the flip that opponent loading sets on the sprite, and the mirrored x with it,
     * so that the next load mirrors it from its own place again.
     */
    static void unloadImage(int index)
    {
        sprites[index].init();
        images[index] = null;
    }

    /**
     * These read helpers turn a checked IOException into an unchecked throw through sneakyThrow,
     * so callers need no try block.
     */
    static byte readByte(DataInputStream stream)
    {
        try
        {
            return stream.readByte();
        }
        catch(Throwable t)
        {
            throw DoudizhuCanvas.<RuntimeException>sneakyThrow(t);
        }
    }

    static byte readUnsignedByte(DataInputStream stream)
    {
        try
        {
            return (byte)(stream.readByte() & 0xff);
        }
        catch(Throwable t)
        {
            throw DoudizhuCanvas.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Big-endian: the bytes 0x01 0x02 give 258.
     */
    static int readUnsignedShort(DataInputStream stream)
    {
        try
        {
            return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        }
        catch(Throwable t)
        {
            throw DoudizhuCanvas.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * The high byte keeps its sign: 0xFF 0xFE gives -2.
     */
    static short readShort(DataInputStream stream)
    {
        try
        {
            return (short)(stream.readByte() << 8 | stream.readByte() & 0xff);
        }
        catch(Throwable t)
        {
            throw DoudizhuCanvas.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Big-endian 32-bit value built from four masked bytes.
     */
    static int readInt(DataInputStream stream)
    {
        try
        {
            return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        }
        catch(Throwable t)
        {
            throw DoudizhuCanvas.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Reads len bytes into buf starting at index 0 and returns len, or -1 when buf is null or too
     * short or a read fails.
     */
    static int readBytes(DataInputStream stream, byte buf[], int off, int len)
    {
        if(buf == null || len > buf.length)
            return -1;
        int count = 0;
        while(count < len)
            try
            {
                buf[count] = stream.readByte();
                count++;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return -1;
            }

        return count;
    }

    /**
     * Reads the record store ddz into level, money[0] and money[1], or writes the defaults when
     * the store is empty. Records hold ASCII decimal digits: record 1 the level, record 2 the
     * purse with a sign digit appended, record 3 the opponent's purse. Errors are printed and
     * leave whatever was read so far.
     */
    private static void loadRecord()
    {
        // Zeroed first because the digit loop below adds onto it.
        cardManager.money[1] = 0;
        try
        {
            RecordStore store;
            if((store = RecordStore.openRecordStore("ddz", true)).getNumRecords() > 0)
            {
                System.out.println("\u6709record");
                // Only the first byte is read, so the level is a single digit (48 is '0').
                level = (byte)(store.getRecord(1)[0] - 48);
                byte[] moneyRecord = store.getRecord(2);
                for(int i = 0; i < moneyRecord.length - 1; i++)
                    cardManager.money[0] = cardManager.money[0] * 10 + (moneyRecord[i] - 48);

                // the last digit stores the sign: 0 for negative
                // A final digit of 0 means negative and anything else positive: "350" reads -35,
                // "1201" reads 120, and the default "201" reads 20.
                if(moneyRecord[moneyRecord.length - 1] - 48 == 0)
                    cardManager.money[0] = -cardManager.money[0];
                byte[] opponentRecord = store.getRecord(3);
                for(int i = 0; i < opponentRecord.length; i++)
                    cardManager.money[1] = cardManager.money[1] * 10 + (opponentRecord[i] - 48);

            } else
            {
                System.out.println("\u6CA1\u6709record");
                level = 0;
                // Defaults: level 0 and a purse of 20 stored as 201, with opponent purse 0. The
                // records are added in this order, so they get ids 1, 2 and 3.
                cardManager.money[0] = 20;
                byte[] levelBytes = Integer.toString(level).getBytes();
                store.addRecord(levelBytes, 0, levelBytes.length);
                byte[] moneyBytes = Integer.toString(201).getBytes();
                store.addRecord(moneyBytes, 0, moneyBytes.length);
                byte[] opponentBytes = Integer.toString(0).getBytes();
                store.addRecord(opponentBytes, 0, opponentBytes.length);
            }
            store.closeRecordStore();
            System.gc();
            return;
        }
        catch(Exception ex)
        {
            System.out.println("loadRecord error");
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Writes the purse back into record 2 with the sign digit (35 becomes 351, -35 becomes 350).
     * In mode 0 it also writes the level and the opponent's purse, stored as 0 when not positive.
     * Nothing is written to an empty store, and errors are printed.
     */
    static void saveRecord()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ddz", true);
            System.out.println("saveRecord build record");
            if(store.getNumRecords() > 0)
            {
                System.out.println("saveRecord \u6709record");
                String scoreText;
                if(cardManager.money[0] >= 0)
                    scoreText = Integer.toString(cardManager.money[0] * 10 + 1);
                else
                    scoreText = Integer.toString(-cardManager.money[0] * 10);
                byte[] moneyBytes = scoreText.getBytes();
                store.setRecord(2, moneyBytes, 0, moneyBytes.length);
                if(gameMode == 0)
                {
                    byte[] levelBytes = Integer.toString(level).getBytes();
                    store.setRecord(1, levelBytes, 0, levelBytes.length);
                    byte[] opponentBytes;
                    if(cardManager.money[1] <= 0)
                        opponentBytes = Integer.toString(0).getBytes();
                    else
                        opponentBytes = Integer.toString(cardManager.money[1]).getBytes();
                    store.setRecord(3, opponentBytes, 0, opponentBytes.length);
                }
            }
            store.closeRecordStore();
            System.gc();
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Plays sound id from soundFiles with loops repeats (-1 loops without end). Id 2 also vibrates
     * for 1000 ms when vibrateOn, even with music off. The old player is closed first, so one
     * sound plays at a time, and ids 9 and 10 are remembered in lastSound for the settings page.
     * The volume is musicLevel * 33, giving 0, 33, 66 or 99.
     */
    static void playSound(byte id, int loops)
    {
        try
        {
            if(vibrateOn && id == 2)
                Display.getDisplay(RA.mainInstance).vibrate(1000);
            if(!musicOn)
                return;
            stopSound();
            if(player == null)
            {
                // The path has no leading slash, so getResourceAsStream resolves it relative to
                // this class's package, which here is the root.
                String path = "soundRes/" + soundFiles[id];
                InputStream resourceAsStream = instance.getClass().getResourceAsStream(path);
                if(id < 7)
                    player = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                else
                    player = Manager.createPlayer(resourceAsStream, "audio/midi");
                player.realize();
                player.setLoopCount(loops);
            }
            int volume = musicLevel * 33;
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
            player.start();
            if(id == 9 || id == 10)
                lastSound = id;
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Stops and closes the current player and drops it, so the next playSound builds a new one.
     */
    static void stopSound()
    {
        if(player != null)
            try
            {
                player.stop();
                player.close();
                player = null;
                return;
            }
            catch(MediaException ex)
            {
                ex.printStackTrace();
                return;
            }
    }

    /**
     * Restores the full 240 x 320 clip after a helper has narrowed it.
     */
    static void resetClip()
    {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Splits text into rows narrower than max pixels and also breaks at each '|', which is
     * dropped. A row ends when the running width reaches max, and the character that did not fit
     * starts the next row. Text after the last '|' ends up in no row, which is why callers end
     * their text with '|'; consecutive '|' give empty rows.
     */
    static String[] wrapText(String text, int max, Font f, char sep)
    {
        Vector vector = new Vector();
        int lineW = 0;
        int i = 0;
        String cur = "";
        while(i < text.length())
        {
                char ch = text.charAt(i);
                if((lineW += f.charWidth(ch)) < max && ch != '|')
                {
                        cur += ch;
                        i++;
                }
                else
                {
                        if(ch == '|')
                                i++;
                        vector.addElement(cur);
                        lineW = 0;
                        cur = "";
                }
            }
        String[] result = new String[vector.size()];
        for(int n = 0; n < result.length; n++)
                result[n] = (String)vector.elementAt(n);
        System.gc();
        return result;
    }

    /**
     * Integer from min to max, both included: randomInt(1, 8) takes the absolute value of
     * nextInt() mod 8, plus 1.
     */
    static int randomInt(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Tiles an area. Without an image it builds a 10 x 10 ARGB tile of color with alpha kept, so
     * translucent colours blend; otherwise it tiles the image. The clip keeps the tiles inside the
     * w x h area, and an empty or negative area draws nothing.
     */
    public static void fillArea(int x, int y, int w, int h, Image image, int color)
    {
        if(w * h <= 0)
            return;
        Image tile;
        if(image == null)
        {
            int pixels[] = new int[100];
            for(int i = 0; i < pixels.length; i++)
                pixels[i] = color;

            tile = Image.createRGBImage(pixels, 10, 10, true);
        } else
        {
            tile = image;
        }
        graphics.setClip(x, y, w, h);
        for(int col = 0; col * tile.getWidth() < w; col++)
        {
            for(int row = 0; row * tile.getHeight() < h; row++)
                graphics.drawImage(tile, x + col * tile.getWidth(), y + row * tile.getHeight(), 20);

        }

        resetClip();
    }

    /**
     * Animated bordered box, one step per call. It grows from the centre of (x, y, boxW, boxH) by
     * a tenth of its size per side each frame; with x 20 and boxW 200 the centre is 120 and slideX
     * goes 100, 80, 60, 40, 20, full after five frames. It stays up while slideBack is true;
     * clearing slideBack shrinks it the same way, and once it is gone slideBack is set again and
     * slideX, slideY return to 0. The border is four clipped quarters using subboardImages 0 and 3
     * as corners and 2 and 1 as edge tiles, mirrored or rotated per quarter, and the fill is inset
     * 20 px left and right.
     */
    static void drawSlideBox(int x, int y, int boxW, int boxH, boolean unused, int color)
    {
        if(slideX == 0 && slideY == 0)
        {
            slideX = x + boxW + x >> 1;
            slideY = y + boxH + y >> 1;
            slideW = 0;
            slideH = 0;
            slideStepX = boxW / 10;
            slideStepY = boxH / 10;
            slideDoneBox = false;
        }
        if(!slideDoneBox)
        {
            slideX -= slideStepX;
            slideY -= slideStepY;
            slideW += slideStepX << 1;
            slideH += slideStepY << 1;
            if(slideX <= x)
            {
                slideX = x;
                slideY = y;
                slideW = boxW;
                slideH = boxH;
                slideDoneBox = true;
            }
        } else
        if(!slideBack)
        {
            slideX += slideStepX;
            slideY += slideStepY;
            slideW -= slideStepX << 1;
            slideH -= slideStepY << 1;
            if(slideX > x + boxW + x >> 1)
            {
                slideX = 0;
                slideY = 0;
                slideBack = true;
            }
        }
        // Nothing is drawn once slideX has passed the centre, that is while the box is closed.
        if(slideX < x + boxW + x >> 1)
        {
            graphics.setColor(color);
            graphics.fillRect(slideX + 20, slideY, slideW - 40, slideH);
            graphics.setClip(slideX, slideY, slideW >> 1, slideH >> 1);
            graphics.drawImage(subboardImages[0], slideX, slideY, 20);
            for(int i = 0; i < (slideW / 2 - subboardImages[0].getWidth()) / subboardImages[2].getWidth() + 1; i++)
                graphics.drawImage(subboardImages[2], slideX + subboardImages[0].getWidth() + i * subboardImages[2].getWidth(), slideY, 20);

            for(int i = 0; i < (slideH / 2 - subboardImages[0].getHeight()) / subboardImages[1].getHeight() + 1; i++)
                graphics.drawImage(subboardImages[1], slideX, slideY + subboardImages[0].getHeight() + i * subboardImages[1].getHeight(), 20);

            graphics.setClip(slideX + slideW / 2, slideY, slideW >> 1, slideH >> 1);
            graphics.drawImage(subboardImages[3], slideX + slideW, slideY, 24);
            for(int i = 0; i < (slideW / 2 - subboardImages[3].getWidth()) / subboardImages[2].getWidth() + 1; i++)
                graphics.drawImage(subboardImages[2], slideX + slideW - subboardImages[3].getWidth() - i * subboardImages[2].getWidth(), slideY, 24);

            for(int i = 0; i < (slideH / 2 - subboardImages[3].getHeight()) / subboardImages[1].getHeight() + 1; i++)
                graphics.drawRegion(subboardImages[1], 0, 0, subboardImages[1].getWidth(), subboardImages[1].getHeight(), 2, slideX + slideW, (slideY + subboardImages[3].getHeight()) + i * subboardImages[1].getHeight(), 24);

            graphics.setClip(slideX, slideY + slideH / 2, slideW >> 1, slideH >> 1);
            graphics.drawRegion(subboardImages[3], 0, 0, subboardImages[3].getWidth(), subboardImages[3].getHeight(), 3, slideX, slideY + slideH, 36);
            for(int i = 0; i < (slideW / 2 - subboardImages[3].getWidth()) / subboardImages[2].getWidth() + 1; i++)
                graphics.drawRegion(subboardImages[2], 0, 0, subboardImages[2].getWidth(), subboardImages[2].getHeight(), 3, slideX + subboardImages[3].getWidth() + i * subboardImages[2].getWidth(), slideY + slideH, 36);

            for(int i = 0; i < (slideH / 2 - subboardImages[3].getHeight()) / subboardImages[1].getHeight() + 1; i++)
                graphics.drawImage(subboardImages[1], slideX, slideY + slideH - subboardImages[3].getHeight() - i * subboardImages[1].getHeight(), 36);

            graphics.setClip(slideX + slideW / 2, slideY + slideH / 2, slideW >> 1, slideH >> 1);
            graphics.drawRegion(subboardImages[0], 0, 0, subboardImages[0].getWidth(), subboardImages[0].getHeight(), 3, slideX + slideW, slideY + slideH, 40);
            for(int i = 0; i < (slideW / 2 - subboardImages[0].getWidth()) / subboardImages[2].getWidth() + 1; i++)
                graphics.drawRegion(subboardImages[2], 0, 0, subboardImages[2].getWidth(), subboardImages[2].getHeight(), 3, slideX + slideW - subboardImages[0].getWidth() - i * subboardImages[2].getWidth(), slideY + slideH, 40);

            for(int i = 0; i < (slideH / 2 - subboardImages[0].getHeight()) / subboardImages[1].getHeight() + 1; i++)
                graphics.drawRegion(subboardImages[1], 0, 0, subboardImages[1].getWidth(), subboardImages[1].getHeight(), 2, slideX + slideW, (slideY + slideH - subboardImages[0].getHeight()) - i * subboardImages[1].getHeight(), 40);

            resetClip();
        }
    }

    /**
     * Bordered panel over the bottom 70 px (y 250 to 320, full width) filled with color. The left
     * half takes corner subboardImages[0] and the right half subboardImages[3], each with its edge
     * tiles, inside its own clip.
     */
    static void drawFrame(int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(20, 250, 200, 70);
        graphics.setClip(0, 250, 120, 70);
        graphics.drawImage(subboardImages[0], 0, 250, 20);
        for(int i = 0; i < (120 - subboardImages[0].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawImage(subboardImages[2], 0 + subboardImages[0].getWidth() + i * subboardImages[2].getWidth(), 250, 20);

        for(int i = 0; i < (70 - subboardImages[0].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawImage(subboardImages[1], 0, 250 + subboardImages[0].getHeight() + i * subboardImages[1].getHeight(), 20);

        graphics.setClip(120, 250, 120, 70);
        graphics.drawImage(subboardImages[3], 240, 250, 24);
        for(int i = 0; i < (120 - subboardImages[3].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawImage(subboardImages[2], 240 - subboardImages[3].getWidth() - i * subboardImages[2].getWidth(), 250, 24);

        for(int i = 0; i < (70 - subboardImages[3].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawRegion(subboardImages[1], 0, 0, subboardImages[1].getWidth(), subboardImages[1].getHeight(), 2, 240, (250 + subboardImages[3].getHeight()) + i * subboardImages[1].getHeight(), 24);

        resetClip();
    }

    /**
     * Same border as drawSlideBox, fixed at (15, 133) with size 210 x 100, drawn as four 105 x 50
     * clipped quarters.
     */
    private static void drawLoadingFrame(int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(35, 133, 170, 100);
        graphics.setClip(15, 133, 105, 50);
        graphics.drawImage(subboardImages[0], 15, 133, 20);
        for(int i = 0; i < (105 - subboardImages[0].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawImage(subboardImages[2], 15 + subboardImages[0].getWidth() + i * subboardImages[2].getWidth(), 133, 20);

        for(int i = 0; i < (50 - subboardImages[0].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawImage(subboardImages[1], 15, 133 + subboardImages[0].getHeight() + i * subboardImages[1].getHeight(), 20);

        graphics.setClip(120, 133, 105, 50);
        graphics.drawImage(subboardImages[3], 225, 133, 24);
        for(int i = 0; i < (105 - subboardImages[3].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawImage(subboardImages[2], 225 - subboardImages[3].getWidth() - i * subboardImages[2].getWidth(), 133, 24);

        for(int i = 0; i < (50 - subboardImages[3].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawRegion(subboardImages[1], 0, 0, subboardImages[1].getWidth(), subboardImages[1].getHeight(), 2, 225, (133 + subboardImages[3].getHeight()) + i * subboardImages[1].getHeight(), 24);

        graphics.setClip(15, 183, 105, 50);
        graphics.drawRegion(subboardImages[3], 0, 0, subboardImages[3].getWidth(), subboardImages[3].getHeight(), 3, 15, 233, 36);
        for(int i = 0; i < (105 - subboardImages[3].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawRegion(subboardImages[2], 0, 0, subboardImages[2].getWidth(), subboardImages[2].getHeight(), 3, 15 + subboardImages[3].getWidth() + i * subboardImages[2].getWidth(), 233, 36);

        for(int i = 0; i < (50 - subboardImages[3].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawImage(subboardImages[1], 15, 233 - subboardImages[3].getHeight() - i * subboardImages[1].getHeight(), 36);

        graphics.setClip(120, 183, 105, 50);
        graphics.drawRegion(subboardImages[0], 0, 0, subboardImages[0].getWidth(), subboardImages[0].getHeight(), 3, 225, 233, 40);
        for(int i = 0; i < (105 - subboardImages[0].getWidth()) / subboardImages[2].getWidth() + 1; i++)
            graphics.drawRegion(subboardImages[2], 0, 0, subboardImages[2].getWidth(), subboardImages[2].getHeight(), 3, 225 - subboardImages[0].getWidth() - i * subboardImages[2].getWidth(), 233, 40);

        for(int i = 0; i < (50 - subboardImages[0].getHeight()) / subboardImages[1].getHeight() + 1; i++)
            graphics.drawRegion(subboardImages[1], 0, 0, subboardImages[1].getWidth(), subboardImages[1].getHeight(), 2, 225, (233 - subboardImages[0].getHeight()) - i * subboardImages[1].getHeight(), 40);

        resetClip();
    }

    /**
     * Ticker band, one step per frame. While tickerIn is set, two lines sweep in 40 px per frame
     * until tickerX reaches 240; the band from y 130, length px tall, is then filled black and the
     * text is drawn centred at full height. The band holds while tickerOut is set. Each time
     * tickerTick passes 48 both flags clear, after which the band closes 5 px from each side per
     * frame and the lines sweep out until tickerDone.
     */
    static void drawTicker(int unused, int length, String text)
    {
        if(tickerIn && tickerX < 240)
        {
            if((tickerX += 40) >= 240)
            {
                tickerY = 130;
                tickerH = length;
                lines = null;
            }
        } else
        if(!tickerOut)
        {
            if(tickerH > 10)
            {
                tickerY += 5;
                tickerH -= 10;
            } else
            {
                tickerY = 130 + length / 2;
                tickerH = 0;
                if((tickerX -= 40) <= 0)
                    tickerDone = true;
            }
        }
        graphics.setColor(0xffff00);
        if(tickerOut)
        {
            graphics.drawLine(0, 130, tickerX, 130);
            graphics.drawLine(240 - tickerX, length + 130, 240, length + 130);
        } else
        {
            graphics.drawLine(240 - tickerX, tickerY, 240, tickerY);
            graphics.drawLine(240 - tickerX, tickerY + tickerH, 240, tickerY + tickerH);
        }
        if(tickerX >= 240)
        {
            graphics.setColor(0);
            graphics.fillRect(0, tickerY + 1, 240, tickerH - 1);
            // The text is drawn only at full height and is rewrapped, because lines was cleared
            // when the sweep finished.
            if(tickerH == length)
                drawTextBox(lines, text + "|", 5, 138, 230, length - 10, 0xffffff, true);
        }
        if(++tickerTick > 48)
        {
            tickerTick = 0;
            tickerOut = false;
            tickerIn = false;
        }
    }

    /**
     * Draws a non-negative value with digits from a strip of ten glyphs, 0 to 9, each digitW wide,
     * left-aligned at x with gap px between digits. 305 has 3 digits: 5 at x + 2 * (digitW + gap),
     * 0 in the middle and 3 at x. Zero draws one glyph, and negative values draw nothing.
     */
    static void drawNumber(Image image, int value, int x, int y, int gap, boolean unused)
    {
        int digitW = image.getWidth() / 10;
        int digitH = image.getHeight();
        if(value == 0)
            graphics.drawRegion(image, 0, 0, digitW, digitH, 0, x, y, 20);
        else
        {
            int digits = 0;
            for(int p = 1; value / p > 0; p *= 10)
                digits++;

            int rest = value;
            for(int i = 0; i < digits; i++)
            {
                graphics.drawRegion(image, rest % 10 * digitW, 0, digitW, digitH, 0, x + (digits - 1 - i) * (digitW + gap), y, 20);
                rest /= 10;
            }
        }
    }

    /**
     * Speech bubble in the top band, shown while tipText is set and tipPos is not 3, and only when
     * tips are on or cardManager is in phase 2. tipPos 1 anchors it at the right with its right
     * edge at 200; otherwise it starts at x 40. Its width is the first wrapped row plus 10 px and
     * its height lineHeight per row plus 8. It clears after 30 frames, and at once in phase 7, the
     * phase hideNotify uses for pausing.
     */
    private static void drawTip()
    {
        if(cardManager.phase == 7)
        {
            tipText = "";
            tipTick = 0;
            tipLines = null;
            tipPos = 3;
        }
        if(!tipsOn && cardManager.phase != 2 || tipPos == 3 || tipText.equals(""))
            return;
        int tipX = 40;
        if(tipPos == 1)
            tipX = 200;
        graphics.setFont(font);
        tipLines = wrapText(tipText + "|", 120, font, '|');
        int boxW = 0;
        for(int i = 0; i < tipLines[0].length(); i++)
            boxW += font.charWidth(tipLines[0].charAt(i));

        boxW += 10;
        int boxH = lineHeight * tipLines.length + 8;
        if(tipPos == 1)
            tipX -= boxW;
        graphics.setColor(0xf8f0ba);
        graphics.fillRoundRect(tipX, 10, boxW, boxH, 20, 20);
        graphics.setColor(0xfdd463);
        graphics.drawRoundRect(tipX - 1, 9, boxW + 1, boxH + 1, 20, 20);
        graphics.setColor(0);
        graphics.drawRoundRect(tipX - 2, 8, boxW + 3, boxH + 3, 20, 20);
        graphics.drawImage(dialogImage, tipX - 2, 8, 20);
        // dialogImage supplies the four corners through transforms 2, 3 and 1, and frame 12 of
        // sprite 4 is drawn below the side the bubble is anchored to.
        graphics.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 2, tipX + boxW + 2, 8, 24);
        graphics.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 3, tipX + boxW + 2, (boxH + 10) + 2, 40);
        graphics.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 1, tipX - 2, (boxH + 10) + 2, 36);
        graphics.setColor(0x532617);
        if(tipPos == 1)
            sprites[4].drawFrame(12, (tipX + boxW) - 10, boxH + 10, true, false);
        else
            sprites[4].drawFrame(12, tipX + 10, boxH + 10, false, false);
        for(int i = 0; i < tipLines.length; i++)
            graphics.drawString(tipLines[i], tipX + 5, 15 + lineHeight * i, 20);

        if(++tipTick >= 30)
        {
            tipText = "";
            tipTick = 0;
            tipLines = null;
            tipPos = 3;
            System.gc();
        }
    }

    /**
     * Black band transition over 32 rows of 10 px, moved 40 px per frame. Even rows cover from the
     * left and odd rows from the right (x mirrored as -(x + 80)), and the row offsets grow by 5 px
     * toward row 16 and shrink after it, giving a pointed edge. With reset, wipeX restarts at -400
     * and the pass ends when it reaches 0, ten frames of closing; without reset it continues from
     * where it is and ends past 280, eight frames from 0. The caller must clear wipeDone.
     */
    static void drawWipe(boolean reset)
    {
        if(reset && wipeX >= 0)
            wipeX = -400;
        graphics.setColor(0);
        for(int i = 0; i < 32; i++)
        {
            int base = wipeX;
            int x;
            if(i < 16)
                x = base + i * 5;
            else
                x = base + 5 * (32 - i);
            if(i % 2 == 1)
                x = -(x + 80);
            graphics.fillRect(x, i * 10, 320, 10);
        }
        wipeX += 40;
        if(reset && wipeX > -40 || wipeX > 280)
            wipeDone = true;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original exception is thrown unchanged; the
        // declared return type lets callers write throw sneakyThrow(t).
        throw (T)thrown;
    }

    /**
     * Static defaults: scrollOffset -10 arms the first scroll-in, lastSound 9 is the sound the
     * settings page restarts, slideBack true means no slide box is pending, tipPos 3 hides the
     * bubble, and vibration and tips start on.
     */
    static
    {
        // Face 0, style 0 and size 8 are the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight() + 2;
        scrollOffset = -10;
        vibrateOn = true;
        lastSound = 9;
        random = new Random();
        slideBack = true;
        tipText = "";
        tipPos = 3;
        tipsOn = true;
    }


}
