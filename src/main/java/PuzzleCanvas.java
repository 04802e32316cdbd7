/*
 * Runs a find-the-odd-picture game on a fixed 176x208 full-screen canvas, with a title menu,
 * settings, help and about screens, a level intro, the puzzle grid, and lose and win screens
 * picked by the static screen code. One shared instance owns a thread that, about every 100 ms,
 * calls update for the current screen and then paints it. Key callbacks set boolean flags (and on
 * the lose and win screens also reset the menu), and the update routines clear the flags they act
 * on. Levels run from -1 to 4: shuffleCards fills cardStates with common (1) and odd (-1) cells,
 * moveCursor moves the cursor kept in Counters and resolves picks, and advanceTimers drains
 * timeLeft and switches to the solved picture once no odd cell remains. Music plays through one
 * static MIDI Player that the settings toggle, the exit entry and the show and hide callbacks
 * start and stop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Canvas that is both the view and, through Runnable, the body of its own game loop thread.
 */
public class PuzzleCanvas extends Canvas implements Runnable
{
    /**
     * Single shared instance built lazily by getInstance; the constructor is private, so that is
     * the only way to get the canvas.
     */
    private static PuzzleCanvas instance;
    /**
     * Loop switch read by run: while true the loop ticks, and once false (set by menu entry 4) run
     * calls MainGame.instance.notifyDestroyed and the thread ends.
     */
    public static boolean running;
    /**
     * While true, updateGame skips cursor moves and timers and drawGame adds the pause bar; set by
     * hideNotify, toggled by back during the puzzle, cleared when a game is started or resumed
     * from the menu.
     */
    public static boolean paused;
    /**
     * Screen code that both update and paint branch on: 0 title menu, 1 settings, 2 help, 3 about,
     * 4 puzzle, 5 level intro, 6 lose, 7 win.
     */
    public static int screen;
    /**
     * Input flags written by keyPressed and keyReleased on the event thread and read by update on
     * the loop thread. Movement, fire and keys 0 and 1 are cleared on release, while select and
     * back stay set until some screen's update clears them.
     */
    private boolean selectPressed;
    private boolean backPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean key1Pressed;
    private boolean key0Pressed;
    private boolean cursorBlink;
    private Random random;
    private Thread gameThread;
    private Image backgroundImage;
    private Image levelStartBackground;
    private Image[] numberedImages;
    private Image cursorImage;
    private Image cursorPressedImage;
    private Image timeBarImage;
    private Image stage3Image;
    private Image stage4Image;
    private Image stage5Image;
    private Image stage6Image;
    private Image cardFaceA;
    private Image cardFaceAFlipped;
    private Image cardFaceB;
    private Image cardFaceBFlipped;
    private Image stage1Image;
    private Image stage2Image;
    /**
     * One entry per grid cell, indexed col + columns * row: 1 is a common card, -1 an odd card
     * still to be found, 0 unused. The 56 slots exceed the largest grid of 20 cells.
     */
    private int[] cardStates;
    /**
     * The cursor state itself is read and written through the static fields Counters.cursorX,
     * Counters.cursorY and Counters.cursorIndex.
     */
    private Counters cursor;
    /**
     * Ticks left for the solved-level picture; set to 100 when no -1 cell remains and zeroed by
     * resetState and on leaving the intro screen. While above zero the clock stops and fire moves
     * on to the next level.
     */
    private int revealCountdown;
    /**
     * Time budget for the current grid: refilled to 1000 by shuffleCards, reduced by 1 per
     * unpaused tick and by 100 per wrong pick; reaching 0 starts the lose screen.
     */
    private int timeLeft;
    /**
     * Ticks to show the pressed cursor image after a pick; 5 ticks is about half a second at the
     * 100 ms loop rate.
     */
    private int pressHighlightTimer;
    private int loseCountdown;
    private int winCountdown;
    /**
     * Vertical offset into the menu strip image, in 13-pixel rows, moved together with menuIndex
     * so it equals 13 times the index; index 3 shows the strip at offset 39.
     */
    private int menuScroll;
    /**
     * Bounds for menuScroll and menuIndex: 52 and 4 give five entries, and while a puzzle is on
     * screen update raises them to 65 and 5 so a sixth, resume entry appears.
     */
    private int menuScrollMax;
    private int menuLastIndex;
    private Image titleImage;
    private Image menuImage;
    private Image arrowImage;
    private Font font;
    /**
     * Selected title-menu entry in 0..menuLastIndex; updateTitle acts on it when select or fire
     * arrives.
     */
    public static int menuIndex;
    private int canvasWidth;
    private int canvasHeight;
    private int backgroundColor;
    private int titleOffsetX;
    private int titleY;
    private int baseY;
    public static boolean gameStartedFlag;
    public static boolean musicOn;
    private int frameCount;
    private InputStream midiStream;
    private int level;
    public static Player musicPlayer;

    /**
     * Synchronized so two first calls cannot both build the canvas, which would start two loop
     * threads and load every image twice.
     */
    public static synchronized PuzzleCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new PuzzleCanvas();
        }

        return instance;
    }

    /**
     * Reports a fixed 176x208 size whatever the device screen is, so every layout number in this
     * class assumes that size.
     */
    public int getWidth()
    {
        return 176;
    }

    public int getHeight()
    {
        return 208;
    }

    /**
     * Loads the menu images, starts looping music when musicOn is set, loads the card pictures,
     * clears the board and only then starts the loop thread, so run never sees half-built fields.
     */
    private PuzzleCanvas()
    {
        this.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        PuzzleCanvas.running = true;
        canvasWidth = 176;
        canvasHeight = 208;
        PuzzleCanvas.gameStartedFlag = false;
        PuzzleCanvas.musicOn = true;
        PuzzleCanvas.menuIndex = 0;
        backgroundColor = 16777215;
        titleOffsetX = 0;
        titleY = 0;
        baseY = getHeight() / 2 + 20;
        PuzzleCanvas.screen = 0;
        // All four menu images share one try, so a failed load leaves that image and every later
        // one in this block null and only prints the stack trace.
        try
        {
            if (titleImage == null)
            {
                titleImage = Image.createImage("/title.png");
            }

            if (menuImage == null)
            {
                menuImage = Image.createImage("/menu.png");
            }

            if (arrowImage == null)
            {
                arrowImage = Image.createImage("/arrow.png");
            }

            if (backgroundImage == null)
            {
                backgroundImage = Image.createImage("/bk.png");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // The player is created once over the MIDI resource and reused; the settings toggle,
            // the exit entry and show and hide only start and stop it. If creation fails
            // musicPlayer stays null, and the later start and stop calls throw inside their catch
            // blocks.
            midiStream = this.getClass().getResourceAsStream("/1.MID");
            PuzzleCanvas.musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
        }
        catch (MediaException e)
        {
            System.out.println(e.toString());
        }
        catch (IOException e)
        {
            System.out.println("2");
        }

        if (PuzzleCanvas.musicOn)
        {
            try
            {
                // A loop count of -1 makes the Player repeat the tune without end.
                PuzzleCanvas.musicPlayer.setLoopCount(-1);
                PuzzleCanvas.musicPlayer.start();
            }
            catch (Exception e)
            {
            }
        }

        numberedImages = new Image[20];

        try
        {
            // Slots 0-9 hold the normal pictures, slots 10-19 the odd variants
            for (int index = 0; index < 10; ++index)
            {
                numberedImages[index] = Image.createImage("/" + (index + 1) + ".png");
                numberedImages[10 + index] = Image.createImage("/" + (index + 1) + "-1.png");
            }

            cursorImage = Image.createImage("/c0.png");
            cursorPressedImage = Image.createImage("/c1.png");
            cardFaceA = Image.createImage("/12.png");
            cardFaceAFlipped = Image.createImage("/12-1.png");
            cardFaceB = Image.createImage("/14.png");
            cardFaceBFlipped = Image.createImage("/14-1.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        cardStates = new int[56];
        random = new Random();
        cursor = new Counters();
        menuLastIndex = 4;
        // resetState needs cardStates allocated above, because it zeroes all 56 entries.
        resetState();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Puts the game back at level -1 with no solved picture showing and an empty board, and
     * restores the five-entry menu bound. Called from the constructor and when menu entry 0 starts
     * a game.
     */
    private void resetState()
    {
        level = -1;
        revealCountdown = 0;
        menuScrollMax = 52;

        // Zeroing every slot clears leftovers from a larger grid, so allMatched cannot find a
        // stale -1 from an earlier game.
        for (int i = 0; i < 56; ++i)
        {
            cardStates[i] = 0;
        }
    }

    /**
     * Fills the current grid with common cards and marks one or two of them odd. It refills the
     * timer and puts the cursor on the top-left cell, where Counters.cursorIndex is 0. Cells past
     * the grid keep older values, which is harmless because allMatched only looks for -1.
     */
    private void shuffleCards()
    {
        timeLeft = 1000;
        Counters.cursorIndex = 0;

        int i;
        int odd;
        if (level == -1)
        {
            for (i = 0; i < 6; ++i)
            {
                cardStates[i] = 1;
            }

            // The unsigned shift clears the sign bit so the remainder lands in 0..5; a negative
            // nextInt would otherwise give a negative index. For example -7 >>> 1 is 2147483644,
            // and 2147483644 % 6 is 4.
            odd = (random.nextInt() >>> 1) % 6;
            cardStates[odd] = -1;
            // The cursor starts on the grid's top-left cell: x 58 for the three-column grids, x 38
            // for the five-column ones, and y 78 in every branch.
            Counters.cursorX = 58;
            Counters.cursorY = 78;
        }
        else if (level == 0)
        {
            for (i = 0; i < 6; ++i)
            {
                cardStates[i] = 1;
            }

            odd = (random.nextInt() >>> 1) % 6;
            cardStates[odd] = -1;
            int secondOdd;

            // Every draw is written as -1 and the loop repeats only while the draw equals the
            // first odd cell, so repeated writes hit a cell that is already -1 and exactly two
            // distinct cells end up odd.
            do
            {
                secondOdd = (random.nextInt() >>> 1) % 6;
                cardStates[secondOdd] = -1;
            }
            while (secondOdd == odd);

            Counters.cursorX = 58;
            Counters.cursorY = 78;
        }
        else if (level == 1)
        {
            for (i = 0; i < 12; ++i)
            {
                cardStates[i] = 1;
            }

            odd = (random.nextInt() >>> 1) % 12;
            cardStates[odd] = -1;
            Counters.cursorX = 58;
            Counters.cursorY = 78;
        }
        else if (level == 2)
        {
            for (i = 0; i < 6; ++i)
            {
                cardStates[i] = 1;
            }

            odd = (random.nextInt() >>> 1) % 12;
            cardStates[odd] = -1;
            int secondOdd;

            do
            {
                secondOdd = (random.nextInt() >>> 1) % 12;
                cardStates[secondOdd] = -1;
            }
            while (secondOdd == odd);

            Counters.cursorX = 58;
            Counters.cursorY = 78;
        }
        else if (level == 3)
        {
            for (i = 0; i < 20; ++i)
            {
                cardStates[i] = 1;
            }

            odd = (random.nextInt() >>> 1) % 20;
            cardStates[odd] = -1;
            Counters.cursorX = 38;
            Counters.cursorY = 78;
        }
        else if (level == 4)
        {
            for (i = 0; i < 20; ++i)
            {
                cardStates[i] = 1;
            }

            odd = (random.nextInt() >>> 1) % 20;
            cardStates[odd] = -1;
            int secondOdd;

            do
            {
                secondOdd = (random.nextInt() >>> 1) % 20;
                cardStates[secondOdd] = -1;
            }
            while (secondOdd == odd);

            Counters.cursorX = 38;
            Counters.cursorY = 78;
        }
    }

    /**
     * Draws the screen that screen code 0 to 7 selects; the title branch clears to white itself,
     * and each other screen fills its own background.
     */
    protected void paint(Graphics g)
    {
        g.setFont(font);
        if (PuzzleCanvas.screen == 0)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            drawTitle(g);
            drawMenu(g);
        }
        else if (PuzzleCanvas.screen == 1)
        {
            drawSettings(g);
        }
        else if (PuzzleCanvas.screen == 2)
        {
            drawHelp(g);
        }
        else if (PuzzleCanvas.screen == 3)
        {
            drawAbout(g);
        }
        else if (PuzzleCanvas.screen == 4)
        {
            drawGame(g);
        }
        else if (PuzzleCanvas.screen == 5)
        {
            drawLevelStart(g);
        }
        else if (PuzzleCanvas.screen == 6)
        {
            drawLoseScreen(g);
        }
        else if (PuzzleCanvas.screen == 7)
        {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(255, 0, 255);
            g.drawString("恭喜通关", (this.getWidth() - 25) / 2, (this.getHeight() - 16) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawLoseScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        // (176 - 25) / 2 is 75 and (208 - 16) / 2 is 96, so the text is centred on x 75 and starts
        // at y 96; the win screen uses the same spot.
        g.drawString("游戏失败", (this.getWidth() - 25) / 2, (this.getHeight() - 16) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawTitle(Graphics g)
    {
        g.drawImage(titleImage, (canvasWidth - titleImage.getWidth()) / 2, titleY, 0);
    }

    /**
     * Shows one 53x13 row of the menu strip image by clipping to a window 30 px above the bottom
     * and shifting the image up by menuScroll, then draws blinking arrows on both sides of it.
     */
    private void drawMenu(Graphics g)
    {
        g.setClip(this.getWidth() / 2 - 26, this.getHeight() - 30, 53, 13);
        g.drawImage(menuImage, this.getWidth() / 2 - 26, this.getHeight() - 30 - menuScroll, 0);
        // cursorBlink flips on every paint, so with one paint per 100 ms tick the arrows appear on
        // every other frame.
        if (cursorBlink)
        {
            g.setClip(this.getWidth() / 2 - 26 - 13, this.getHeight() - 30, 8, 13);
            g.drawImage(arrowImage, this.getWidth() / 2 - 26 - 13, this.getHeight() - 30, 0);
            // Both arrows come from one image: the left clip at x 49 shows its columns 0 to 7,
            // while here the image is drawn at x 110 and clipped from x 118, which shows its
            // columns 8 to 15.
            g.setClip(this.getWidth() / 2 + 27 + 3, this.getHeight() - 30, 8, 13);
            g.drawImage(arrowImage, this.getWidth() / 2 + 27 - 5, this.getHeight() - 30, 0);
            cursorBlink = false;
        }
        else
        {
            cursorBlink = true;
        }

        // Restores the full clip so later drawing in the same paint is not cut down to the arrow
        // window.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Shows the music state as on or off and two bottom labels; updateSettings flips the state on
     * select or fire and leaves on back.
     */
    private void drawSettings(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(255, 255, 255);
        g.drawString("游戏设置", canvasWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        String state;
        if (PuzzleCanvas.musicOn)
        {
            state = "开";
        }
        else
        {
            state = "关";
        }

        g.drawString("音乐  " + state, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("返回", 2, 180, 0);
        g.drawString("开/关", 140, 180, 0);
    }

    private void drawHelp(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(255, 255, 255);
        g.drawString("帮助", canvasWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("找出不同的图案", 4, 25, 0);
        g.drawString("2或上:光标向上移动", 4, 45, 0);
        g.drawString("4或左:光标向左移动", 4, 65, 0);
        g.drawString("6或右:光标向右移动", 4, 85, 0);
        g.drawString("5或中:确定", 4, 105, 0);
        g.drawString("返回", 4, 180, 0);
    }

    private void drawAbout(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(255, 255, 255);
        g.drawString("关于", canvasWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("返回", 4, 180, 0);
    }

    /**
     * Layers the background with the time bar, the grid and the cursor, then the solved-level
     * picture over everything while revealCountdown runs, and the pause bar on top of all.
     */
    private void drawGame(Graphics g)
    {
        drawBackground(g);
        drawCards(g);
        drawCursor(g);
        if (revealCountdown > 0)
        {
            drawStageImage(g, level);
        }

        if (PuzzleCanvas.paused)
        {
            drawPauseOverlay(g);
        }
    }

    private void drawBackground(Graphics g)
    {
        // The time bar image is loaded on first use and kept; if loading fails it stays null and
        // is tried again on the next frame.
        if (timeBarImage == null)
        {
            try
            {
                timeBarImage = Image.createImage("/time.png");
            }
            catch (Exception e)
            {
            }
        }

        g.drawImage(backgroundImage, 0, 0, 0);
        // The time bar is clipped to the remaining time
        g.setClip(72, 195, timeLeft * 51 / 1000, 7);
        g.drawImage(timeBarImage, 72, 195, 0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws a red outline and a picture per cell: levels -1 and 0 use a 3x2 grid at x 58, levels 1
     * and 2 a 3x4 grid there, levels 3 and 4 a 5x4 grid at x 38. Each level has its own common and
     * odd picture, chosen by cell value 1 or -1; a cell holding 0 shows only its outline.
     */
    private void drawCards(Graphics g)
    {
        int col;
        int row;
        if (level == -1 || level == 0)
        {
            for (col = 0; col < 3; ++col)
            {
                for (row = 0; row < 2; ++row)
                {
                    g.setColor(255, 0, 0);
                    g.drawRect(58 + col * 20, 78 + row * 20, 20, 20);
                    if (level == -1)
                    {
                        // col + 3 * row matches the cursorIndex steps of 1 per column and 3 per
                        // row, so col 2 row 1 is cell 5.
                        if (cardStates[col + 3 * row] == 1)
                        {
                            g.drawImage(cardFaceA, 58 + col * 20, 78 + row * 20, 0);
                        }
                        else if (cardStates[col + 3 * row] == -1)
                        {
                            g.drawImage(cardFaceAFlipped, 58 + col * 20, 78 + row * 20, 0);
                        }
                    }
                    else if (level == 0)
                    {
                        if (cardStates[col + 3 * row] == 1)
                        {
                            g.drawImage(cardFaceB, 58 + col * 20, 78 + row * 20, 0);
                        }
                        else if (cardStates[col + 3 * row] == -1)
                        {
                            g.drawImage(cardFaceBFlipped, 58 + col * 20, 78 + row * 20, 0);
                        }
                    }
                }
            }
        }
        else
        {
            if (level == 1 || level == 2)
            {
                for (col = 0; col < 3; ++col)
                {
                    for (row = 0; row < 4; ++row)
                    {
                        g.setColor(255, 0, 0);
                        g.drawRect(58 + col * 20, 78 + row * 20, 20, 20);
                        if (level == 1)
                        {
                            if (cardStates[col + 3 * row] == 1)
                            {
                                g.drawImage(numberedImages[0], 58 + col * 20, 78 + row * 20, 0);
                            }
                            else if (cardStates[col + 3 * row] == -1)
                            {
                                g.drawImage(numberedImages[10], 58 + col * 20, 78 + row * 20, 0);
                            }
                        }
                        else if (level == 2)
                        {
                            if (cardStates[col + 3 * row] == 1)
                            {
                                g.drawImage(numberedImages[1], 58 + col * 20, 78 + row * 20, 0);
                            }
                            else if (cardStates[col + 3 * row] == -1)
                            {
                                g.drawImage(numberedImages[11], 58 + col * 20, 78 + row * 20, 0);
                            }
                        }
                    }
                }
            }
            else if (level == 3 || level == 4)
            {
                for (col = 0; col < 5; ++col)
                {
                    for (row = 0; row < 4; ++row)
                    {
                        g.setColor(255, 0, 0);
                        g.drawRect(38 + col * 20, 78 + row * 20, 20, 20);
                        if (level == 3)
                        {
                            // Five columns here, so the index uses 5 * row; col 4 row 3 is the
                            // last cell, 19.
                            if (cardStates[col + 5 * row] == 1)
                            {
                                g.drawImage(numberedImages[2], 38 + col * 20, 78 + row * 20, 0);
                            }
                            else if (cardStates[col + 5 * row] == -1)
                            {
                                g.drawImage(numberedImages[12], 38 + col * 20, 78 + row * 20, 0);
                            }
                        }
                        else if (level == 4)
                        {
                            if (cardStates[col + 5 * row] == 1)
                            {
                                g.drawImage(numberedImages[3], 38 + col * 20, 78 + row * 20, 0);
                            }
                            else if (cardStates[col + 5 * row] == -1)
                            {
                                g.drawImage(numberedImages[13], 38 + col * 20, 78 + row * 20, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The pressed image sits one pixel further up and left (offset 3 instead of 4) while
     * pressHighlightTimer counts down after a pick.
     */
    private void drawCursor(Graphics g)
    {
        if (pressHighlightTimer > 0)
        {
            g.drawImage(cursorPressedImage, Counters.cursorX + 3, Counters.cursorY + 3, 0);
        }
        else
        {
            g.drawImage(cursorImage, Counters.cursorX + 4, Counters.cursorY + 4, 0);
        }
    }

    /**
     * A 20-pixel black band across the middle with centred text, drawn last by drawGame so it
     * covers the grid and cursor.
     */
    private void drawPauseOverlay(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, canvasHeight / 2 - 10, canvasWidth, 20);
        g.setColor(16777215);
        g.drawString("游戏,暂停按右软键继续", canvasWidth / 2, canvasHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows the picture that drawLevelStart loaded for this level plus a prompt; moveCursor
     * meanwhile waits for fire to move on. A stage outside -1..4 draws only the prompt.
     */
    private void drawStageImage(Graphics g, int stage)
    {
        switch (stage)
        {
            case -1:
                g.drawImage(stage1Image, 0, 0, 0);
                break;
            case 0:
                g.drawImage(stage2Image, 0, 0, 0);
                break;
            case 1:
                g.drawImage(stage3Image, 0, 0, 0);
                break;
            case 2:
                g.drawImage(stage4Image, 0, 0, 0);
                break;
            case 3:
                g.drawImage(stage5Image, 0, 0, 0);
                break;
            case 4:
                g.drawImage(stage6Image, 0, 0, 0);
        }

        g.setColor(200, 10, 200);
        drawOutlinedText(g, "按中间键继续", canvasWidth / 2, 155, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Runs on screen 5: frees the picture of the level before this one (level -1 frees the level 4
     * picture), makes sure the intro background and this level's solved picture are loaded, then
     * draws the level name, grid size and number of odd cards.
     */
    private void drawLevelStart(Graphics g)
    {
        // Release the previous stage's picture before loading the current one
        switch (level)
        {
            case -1:
                if (stage6Image != null)
                {
                    stage6Image = null;
                    System.gc();
                }
                break;
            case 0:
                if (stage1Image != null)
                {
                    stage1Image = null;
                    System.gc();
                }
                break;
            case 1:
                if (stage2Image != null)
                {
                    stage2Image = null;
                    System.gc();
                }
                break;
            case 2:
                if (stage3Image != null)
                {
                    stage3Image = null;
                    System.gc();
                }
                break;
            case 3:
                if (stage4Image != null)
                {
                    stage4Image = null;
                    System.gc();
                }
                break;
            case 4:
                if (stage5Image != null)
                {
                    stage5Image = null;
                    System.gc();
                }
        }

        try
        {
            // updateLevelStart sets levelStartBackground to null on every tick, so this reloads it
            // on each paint of the intro screen.
            if (levelStartBackground == null)
            {
                levelStartBackground = Image.createImage("/out.png");
            }

            switch (level)
            {
                case -1:
                    if (stage1Image == null)
                    {
                        stage1Image = Image.createImage("/003.png");
                    }
                    break;
                case 0:
                    if (stage2Image == null)
                    {
                        stage2Image = Image.createImage("/004.png");
                    }
                    break;
                case 1:
                    if (stage3Image == null)
                    {
                        stage3Image = Image.createImage("/01.png");
                    }
                    break;
                case 2:
                    if (stage4Image == null)
                    {
                        stage4Image = Image.createImage("/02.png");
                    }
                    break;
                case 3:
                    if (stage5Image == null)
                    {
                        stage5Image = Image.createImage("/03.png");
                    }
                    break;
                case 4:
                    if (stage6Image == null)
                    {
                        stage6Image = Image.createImage("/04.png");
                    }
            }
        }
        catch (Exception e)
        {
        }

        // The blue fill shows wherever the intro background does not cover the 176x208 area.
        g.setColor(3, 83, 140);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(levelStartBackground, 0, 0, 0);
        if (level == -1)
        {
            drawOutlinedText(g, "第一关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在6幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的1张", 20, 98, 0);
        }
        else if (level == 0)
        {
            drawOutlinedText(g, "第二关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在6幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的2张", 20, 98, 0);
        }
        else if (level == 1)
        {
            drawOutlinedText(g, "第三关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在12幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的1张", 20, 98, 0);
        }
        else if (level == 2)
        {
            drawOutlinedText(g, "第四关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在12幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的2张", 20, 98, 0);
        }
        else if (level == 3)
        {
            drawOutlinedText(g, "第五关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在20幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的1张", 20, 98, 0);
        }
        else if (level == 4)
        {
            drawOutlinedText(g, "第六关", canvasWidth / 2, 36, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(g, "请在20幅图片中", 20, 76, 0);
            drawOutlinedText(g, "选出不同的2张", 20, 98, 0);
        }

        drawOutlinedText(g, "确定", 137, 176, 0);
    }

    /**
     * Only sets flags that the loop thread reads. Movement and fire return at once.
     */
    public void keyPressed(int keyCode)
    {
        // Any key on the win or lose screen resets the menu and is swallowed
        if (PuzzleCanvas.screen == 7)
        {
            PuzzleCanvas.menuIndex = 0;
            menuScroll = 0;
            titleY = 0;
            menuLastIndex = 4;
            menuScrollMax = 52;
            winCountdown = 0;
            keyCode = 0;
        }

        if (PuzzleCanvas.screen == 6)
        {
            PuzzleCanvas.menuIndex = 0;
            menuScroll = 0;
            titleY = 0;
            menuLastIndex = 4;
            menuScrollMax = 52;
            loseCountdown = 0;
            keyCode = 0;
        }

        // Codes -22 and 22 set only selectPressed. Codes -21 and 21 set backPressed and then pass
        // through the switch without a match, while movement and fire codes return from inside it.
        if (keyCode != -22 && keyCode != 22)
        {
            if (keyCode == -21 || keyCode == 21)
            {
                backPressed = true;
            }

            // Each direction and fire accept a negative code, its positive twin and a number key;
            // left, for instance, is -2, 2 or KEY_NUM4.
            switch (keyCode)
            {
                case -20:
                case 20:
                case KEY_NUM5:
                    firePressed = true;
                    return;
                case -6:
                case 6:
                case KEY_NUM8:
                    downPressed = true;
                    return;
                case -5:
                case 5:
                case KEY_NUM6:
                    rightPressed = true;
                    return;
                case -2:
                case 2:
                case KEY_NUM4:
                    leftPressed = true;
                    return;
                case -1:
                case 1:
                case KEY_NUM2:
                    upPressed = true;
                    return;
                case KEY_NUM0:
                    key0Pressed = true;
                    break;
                case KEY_NUM1:
                    key1Pressed = true;
            }
        }
        else
        {
            selectPressed = true;
        }
    }

    /**
     * Clears the flags that keyPressed sets for movement, fire and keys 0 and 1, so a press the
     * loop has not read yet is lost if the key is released within the same tick. Select and back
     * are not cleared here.
     */
    public void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case -20:
            case 20:
            case KEY_NUM5:
                firePressed = false;
                return;
            case -6:
            case 6:
            case KEY_NUM8:
                downPressed = false;
                return;
            case -5:
            case 5:
            case KEY_NUM6:
                rightPressed = false;
                return;
            case -2:
            case 2:
            case KEY_NUM4:
                leftPressed = false;
                return;
            case -1:
            case 1:
            case KEY_NUM2:
                upPressed = false;
                return;
            case KEY_NUM0:
                key0Pressed = false;
                break;
            case KEY_NUM1:
                key1Pressed = false;
        }
    }

    /**
     * Loop thread body: each tick bumps frameCount, runs update, then repaint plus serviceRepaints
     * so the frame is painted before the end time is taken.
     */
    public void run()
    {
        while (true)
        {
            if (PuzzleCanvas.running)
            {
                long start = System.currentTimeMillis();
                ++frameCount;
                update();
                repaint();
                serviceRepaints();
                long end = System.currentTimeMillis();
                // Cap the loop at one frame per 100 ms
                if (end - start < 100L)
                {
                    try
                    {
                        // Sleeps the rest of the 100 ms, so a 30 ms tick sleeps 70 ms; a tick of
                        // 100 ms or more goes straight on to the next one.
                        Thread.sleep(100L - (end - start));
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                continue;
            }

            // Reached only after running turns false; the thread asks the MIDlet held in
            // MainGame.instance to be destroyed and then ends.
            MainGame.instance.notifyDestroyed();
            return;
        }
    }

    /**
     * Sends one tick to the current screen. The lose and win screens count their timers down and
     * return to the title at 0, and 50 ticks is about five seconds.
     */
    private void update()
    {
        if (PuzzleCanvas.screen == 0)
        {
            updateTitle();
        }
        else if (PuzzleCanvas.screen == 1)
        {
            updateSettings();
        }
        else if (PuzzleCanvas.screen == 2)
        {
            updateHelp();
        }
        else if (PuzzleCanvas.screen == 3)
        {
            updateAbout();
        }
        else if (PuzzleCanvas.screen == 4)
        {
            // While a puzzle is active the menu gains a sixth entry, so leaving to the title can
            // offer resume at index 5 with scroll 65.
            menuScrollMax = 65;
            menuLastIndex = 5;
            updateGame();
        }
        else if (PuzzleCanvas.screen == 5)
        {
            updateLevelStart();
        }
        else if (PuzzleCanvas.screen == 6)
        {
            if (loseCountdown > 0)
            {
                --loseCountdown;
            }

            if (loseCountdown <= 0)
            {
                PuzzleCanvas.screen = 0;
            }
        }
        else if (PuzzleCanvas.screen == 7)
        {
            if (winCountdown > 0)
            {
                --winCountdown;
            }

            if (winCountdown <= 0)
            {
                PuzzleCanvas.screen = 0;
            }
        }
    }

    /**
     * Left and right move the selection with wrap-around and shift menuScroll 13 px the same way
     * so the visible row follows menuIndex. Select or fire act on the chosen entry, with both
     * flags cleared first so one press triggers one action.
     */
    private void updateTitle()
    {
        if (!selectPressed && !firePressed)
        {
            if (rightPressed)
            {
                rightPressed = false;
                // With five entries, right at scroll 52 and index 4 wraps to 0 and 0, and left at
                // 0 and 0 wraps to 52 and 4.
                if (menuScroll == menuScrollMax)
                {
                    menuScroll = 0;
                }
                else
                {
                    menuScroll += 13;
                }

                if (PuzzleCanvas.menuIndex == menuLastIndex)
                {
                    PuzzleCanvas.menuIndex = 0;
                }
                else
                {
                    ++PuzzleCanvas.menuIndex;
                }
            }
            else if (leftPressed)
            {
                leftPressed = false;
                if (menuScroll == 0)
                {
                    menuScroll = menuScrollMax;
                }
                else
                {
                    menuScroll -= 13;
                }

                if (PuzzleCanvas.menuIndex == 0)
                {
                    PuzzleCanvas.menuIndex = menuLastIndex;
                }
                else
                {
                    --PuzzleCanvas.menuIndex;
                }
            }
        }
        else
        {
            selectPressed = false;
            firePressed = false;
            switch (PuzzleCanvas.menuIndex)
            {
                // Entry 0 starts again from level -1 through the intro screen and throws away any
                // game in progress.
                case 0:
                    resetState();
                    PuzzleCanvas.screen = 5;
                    PuzzleCanvas.paused = false;
                    break;
                case 1:
                    PuzzleCanvas.screen = 1;
                    break;
                case 2:
                    PuzzleCanvas.screen = 2;
                    break;
                case 3:
                    PuzzleCanvas.screen = 3;
                    break;
                // Entry 4 stops the music if it is on, clears running so run ends the app on its
                // next pass, then calls MainGame.openWap.
                case 4:
                    if (PuzzleCanvas.musicOn)
                    {
                        try
                        {
                            PuzzleCanvas.musicPlayer.stop();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    PuzzleCanvas.running = false;
                    MainGame.openWap();
                    break;
                // Entry 5 can only be reached while menuLastIndex is 5, and it returns to the
                // puzzle as it was left, unpaused.
                case 5:
                    PuzzleCanvas.screen = 4;
                    PuzzleCanvas.paused = false;
            }
        }
    }

    /**
     * Select or fire flips musicOn and starts or stops the shared player to match; back returns to
     * the title.
     */
    private void updateSettings()
    {
        if (!selectPressed && !firePressed)
        {
            if (backPressed)
            {
                backPressed = false;
                PuzzleCanvas.screen = 0;
            }
        }
        else
        {
            selectPressed = false;
            firePressed = false;
            PuzzleCanvas.musicOn = !PuzzleCanvas.musicOn;
            if (PuzzleCanvas.musicOn)
            {
                try
                {
                    PuzzleCanvas.musicPlayer.setLoopCount(-1);
                    PuzzleCanvas.musicPlayer.start();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                try
                {
                    PuzzleCanvas.musicPlayer.stop();
                }
                catch (Exception e)
                {
                }
            }
        }

    }

    /**
     * Help and about only wait for back to return to the title.
     */
    private void updateHelp()
    {
        if (backPressed)
        {
            backPressed = false;
            PuzzleCanvas.screen = 0;
        }

    }

    private void updateAbout()
    {
        if (backPressed)
        {
            backPressed = false;
            PuzzleCanvas.screen = 0;
        }

    }

    /**
     * Select leaves for the title with the resume entry selected, back toggles pause, and
     * otherwise an unpaused tick moves the cursor and advances the timers; only one of the three
     * runs per tick.
     */
    private void updateGame()
    {
        if (selectPressed)
        {
            selectPressed = false;
            PuzzleCanvas.gameStartedFlag = true;
            PuzzleCanvas.screen = 0;
            menuScroll = 65;
            PuzzleCanvas.menuIndex = 5;
        }
        else if (backPressed)
        {
            backPressed = false;
            PuzzleCanvas.paused = !PuzzleCanvas.paused;
        }
        else if (!PuzzleCanvas.paused)
        {
            moveCursor();
            advanceTimers();
        }
    }

    /**
     * Counters.cursorX and Counters.cursorY hold the cursor's pixel position, the top-left of a
     * cell, and Counters.cursorIndex holds the cell index. Every move changes both together. On
     * level 3, column 2 row 1 gives x 78, y 98 and index 7.
     */
    private void moveCursor()
    {
        // While the solved picture shows, direction keys do nothing and fire goes to the next
        // level's intro, or after level 4 to the win screen for 50 ticks.
        if (revealCountdown > 0)
        {
            if (firePressed)
            {
                firePressed = false;
                if (level == 4)
                {
                    PuzzleCanvas.screen = 7;
                    winCountdown = 50;
                }
                else
                {
                    ++level;
                    PuzzleCanvas.screen = 5;
                }
            }

        }
        else
        {
            // Each move checks the grid edge before stepping: x runs 58 to 98 for three columns
            // and 38 to 118 for five, y runs 78 to 98 for the 3x2 grid and 78 to 138 for four
            // rows. One column is a change of 1 in cursorIndex and one row a change of 3 or 5 by
            // grid width.
            if (leftPressed)
            {
                leftPressed = false;
                if (level != -1 && level != 0)
                {
                    if (level == 1 || level == 2)
                    {
                        if (Counters.cursorX > 58)
                        {
                            Counters.cursorX -= 20;
                            --Counters.cursorIndex;
                        }
                    }
                    else if ((level == 3 || level == 4) && Counters.cursorX > 38)
                    {
                        Counters.cursorX -= 20;
                        --Counters.cursorIndex;
                    }
                }
                else if (Counters.cursorX > 58)
                {
                    Counters.cursorX -= 20;
                    --Counters.cursorIndex;
                }
            }
            else if (rightPressed)
            {
                rightPressed = false;
                if (level != -1 && level != 0)
                {
                    if (level == 1 || level == 2)
                    {
                        if (Counters.cursorX < 98)
                        {
                            Counters.cursorX += 20;
                            ++Counters.cursorIndex;
                        }
                    }
                    else if ((level == 3 || level == 4) && Counters.cursorX < 118)
                    {
                        Counters.cursorX += 20;
                        ++Counters.cursorIndex;
                    }
                }
                else if (Counters.cursorX < 98)
                {
                    Counters.cursorX += 20;
                    ++Counters.cursorIndex;
                }
            }
            else if (upPressed)
            {
                upPressed = false;
                if (level != -1 && level != 0)
                {
                    if (level == 1 || level == 2)
                    {
                        if (Counters.cursorY > 78)
                        {
                            Counters.cursorY -= 20;
                            Counters.cursorIndex -= 3;
                        }
                    }
                    else if ((level == 3 || level == 4) && Counters.cursorY > 78)
                    {
                        Counters.cursorY -= 20;
                        Counters.cursorIndex -= 5;
                    }
                }
                else if (Counters.cursorY > 78)
                {
                    Counters.cursorY -= 20;
                    Counters.cursorIndex -= 3;
                }
            }
            else if (downPressed)
            {
                downPressed = false;
                if (level != -1 && level != 0)
                {
                    if (level == 1 || level == 2)
                    {
                        if (Counters.cursorY < 138)
                        {
                            Counters.cursorY += 20;
                            Counters.cursorIndex += 3;
                        }
                    }
                    else if ((level == 3 || level == 4) && Counters.cursorY < 138)
                    {
                        Counters.cursorY += 20;
                        Counters.cursorIndex += 5;
                    }
                }
                else if (Counters.cursorY < 98)
                {
                    Counters.cursorY += 20;
                    Counters.cursorIndex += 3;
                }
            }
            else if (firePressed)
            {
                // A pick shows the pressed cursor for 5 ticks. A wrong pick takes 100 off timeLeft
                // with a floor of 0, so 150 becomes 50 and 60 becomes 0.
                pressHighlightTimer = 5;
                firePressed = false;
                // Picking an odd card fixes it; a wrong pick costs time
                if (cardStates[Counters.cursorIndex] == -1)
                {
                    cardStates[Counters.cursorIndex] = 1;
                }
                else
                {
                    timeLeft -= 100;
                    if (timeLeft < 0)
                    {
                        timeLeft = 0;
                    }
                }
            }

        }
    }

    /**
     * Runs once per unpaused puzzle tick: goes to the lose screen when time is out, ages the press
     * highlight, starts the 100-tick reveal when no odd card remains, and only otherwise takes 1
     * from timeLeft. Starting at 1000 with 100 ms ticks and no wrong picks, a level lasts about
     * 100 seconds.
     */
    private void advanceTimers()
    {
        if (timeLeft <= 0)
        {
            PuzzleCanvas.screen = 6;
            loseCountdown = 50;
        }

        if (pressHighlightTimer > 0)
        {
            --pressHighlightTimer;
        }

        // allMatched checks all 56 slots, so the reveal begins on the tick after the last -1 is
        // picked, and revealCountdown is set back to 100 on each later tick while the board stays
        // matched.
        if (allMatched())
        {
            revealCountdown = 100;
        }

        // Returning here stops the clock while the solved picture is up.
        if (revealCountdown > 0)
        {
            return;
        }

        if (timeLeft > 0)
        {
            --timeLeft;
        }

    }

    /**
     * Drops the intro background on each tick (drawLevelStart reloads it on paint) and waits for
     * select only, since fire does not start the level. Select clears any reveal, switches to the
     * puzzle and deals a new grid for the current level.
     */
    private void updateLevelStart()
    {
        if (levelStartBackground != null)
        {
            levelStartBackground = null;
            System.gc();
        }

        if (selectPressed)
        {
            revealCountdown = 0;
            selectPressed = false;
            PuzzleCanvas.screen = 4;
            shuffleCards();
        }

    }

    /**
     * Returns false as soon as any slot holds -1, so a board with no odd cell left counts as
     * matched.
     */
    private boolean allMatched()
    {
        for (int i = 0; i < cardStates.length; ++i)
        {
            if (cardStates[i] == -1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Called when the canvas leaves the screen: pauses the puzzle and stops the music if it is on;
     * unlike the other stop calls, a failure here prints its stack trace.
     */
    public void hideNotify()
    {
        PuzzleCanvas.paused = true;
        if (PuzzleCanvas.musicOn)
        {
            try
            {
                PuzzleCanvas.musicPlayer.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Restarts looping music when it is on but leaves the game paused, so the player resumes with
     * back or from the menu. If MainGame.wapOpened is set, openWap is called again.
     */
    public void showNotify()
    {
        if (PuzzleCanvas.musicOn)
        {
            try
            {
                PuzzleCanvas.musicPlayer.setLoopCount(-1);
                PuzzleCanvas.musicPlayer.start();
            }
            catch (Exception e)
            {
            }
        }

        if (MainGame.wapOpened)
        {
            MainGame.openWap();
        }

    }

    /**
     * Draws an outlined label with nine drawString calls: black copies 2 px left, right, up and
     * down, dark blue copies 1 px away, then the light fill in the centre. The graphics colour is
     * left set to the fill colour.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setColor(0, 0, 0);
        g.drawString(text, x - 2, y, anchor);
        g.drawString(text, x + 2, y, anchor);
        g.drawString(text, x, y - 2, anchor);
        g.drawString(text, x, y + 2, anchor);
        g.setColor(0, 0, 129);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(199, 218, 243);
        g.drawString(text, x, y, anchor);
    }
}
