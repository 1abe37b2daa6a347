/*
 * Runs the whole game on one canvas as a screen state machine. run() loops on its own thread: it
 * calls the update method for the current screen, or updateGame while inGame is set, then repaint
 * and serviceRepaints, then sleeps to fill a 50 ms frame. Key callbacks only set the held and
 * pressed flags, which the update methods read and clear. paint dispatches on inGame and screen to
 * the matching draw method, drawing through an off-screen buffer when the platform does not
 * double-buffer. Most images and the HighScoreStore in progress are loaded once on the loading
 * screen; progress holds the settings, level times and saved game that every screen reads.
 * loadLevel fills the wall, hole and rail arrays from a level resource, drawGame both moves the
 * ball with its rail collision and draws the tilted board, and updateGame handles tilt, pause and
 * leaving a level.
 */
package TelvaDex;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Handles all rendering (splash, loading, menus, game view, level transitions)
 * and input. Runs a game loop at ~20 fps on a background thread.
 */
final class MazeCanvas extends FullCanvas implements Runnable {

    /**
     * The owning midlet supplies the name and e-mail form fields filled on loading, the form shown
     * by updateContinue, and destroyApp and notifyDestroyed, which run calls after its loop ends.
     */
    final Main midlet;
    /**
     * Set by the menu's exit row. run checks it once per frame, so the game stops at the end of
     * the current frame and then destroys the midlet.
     */
    public boolean exitRequested = false;
    /**
     * When set, the score result and continue screens read the demo text resources, turbo cup
     * stays unselectable, the score screen offers only Menu, and paint overlays demoLabel on most
     * non-game screens.
     */
    boolean demoMode = false;

    // Input flags
    boolean leftHeld = false;
    boolean rightHeld = false;
    boolean upHeld = false;
    boolean downHeld = false;
    boolean fireHeld = false;
    /**
     * selectPressed and backPressed are set only by keyPressed from the two soft keys and are not
     * cleared by keyReleased. Each update method clears them after acting, so one press triggers
     * one action.
     */
    boolean selectPressed = false;
    boolean backPressed = false;

    /**
     * While inGame is true, paint and run ignore this value. Screen 1 has no update method: run
     * does its loading after the frame's sleep and then moves straight to 2.
     */
    int screen; // 0=splash, 1=loading, 2=menu, 3=levels, 4=options, 5=help, 6=highscores, 7=scoreResult, 8=continue

    // Sprites
    Image ballImage;
    Image ballImageAlt;
    Image ballSunkImage;
    Image ballTiltA, ballTiltB, ballTiltC, ballTiltD;
    Image holeImage;
    Image exitHoleImage;
    Image spinHoleImage0, spinHoleImage1, spinHoleImage2;
    Image keyImage;
    Image titleImage;
    Image magnetImage;
    Image logoImage;
    Image menuBackground;
    Image menuArrow1, menuArrow2, menuArrow3;
    Image menuPanel;
    Image continuePanel;
    Image pauseLabel;
    Image highscoreLabel;
    Image helpText;
    /**
     * Ten images indexed by decimal digit, filled from "/n_0.png" to "/n_9.png" on the loading
     * screen; drawGame picks clock and level digits from them.
     */
    Image[] digitImages;
    Image demoLabel;

    // Tilt state
    int tiltY = 0;
    int tiltX = 0;
    /**
     * loadLevel resets both previous-tilt fields to 1000, outside the -25..25 range updateGame
     * clamps tilt to, so on the first frame after a load drawGame always sees a change and copies
     * the current tilt.
     */
    int prevTiltY = 1000;
    int prevTiltX = 1000;

    // Maze geometry
    Bounds[] walls;
    /**
     * Holes carry a type (0 plain, 1 ending the level, 2 with a second target point) and both
     * board and screen positions, refreshed by updateScreenPosition each frame.
     */
    Actor[] holes;
    /**
     * drawGame tests each rail list only for one direction of motion: lowerRails when the ball
     * moves down, upperRails when it moves up, rightRails when it moves right and leftRails when
     * it moves left. Each rail names walls and corner codes from which its end points are read.
     */
    MazeCell[] upperRails;
    MazeCell[] rightRails;
    MazeCell[] leftRails;
    MazeCell[] lowerRails;

    /**
     * Used twice in drawGame: 2 * 7 * 100 = 1400 is the height transformed into zCorrection, and
     * (14 - railGap) * 100 = 1000 is the height at which the rolling ball is drawn.
     */
    int ballRadius = 7;
    /**
     * Squared and scaled by 10000 in drawGame: 5 * 5 * 10000 = 250000, so the key and holes react
     * when the squared ball distance is under that, i.e. within 500 board units.
     */
    int captureRadius = 5;
    /**
     * Ball position in board units, the same units as the key's and holes' scaledX and scaledY.
     * loadLevel sets it from a level byte b as 1000 * (b - 128) / 13, so byte 154 gives 2000.
     */
    int ballX;
    int ballY;
    /**
     * Velocity is added to position each frame scaled by 10/13, so a velocity of 130 moves the
     * ball 100 units per frame.
     */
    int ballVelX = 0;
    int ballVelY = 0;
    /**
     * Sets the size of the collision probe: ray points sit 100 * 4 = 400 units out along the axes
     * and 70 * 4 = 280 along the diagonals. It also lowers the drawn ball height.
     */
    int railGap = 4;

    /**
     * Sums the absolute velocities each frame; once the sum passes 2000 it resets and ballFrame
     * flips, so the ball sprite alternates faster the faster the ball rolls.
     */
    int motionAccum = 0;
    int ballFrame = 0;
    /**
     * spinTick counts frames and advances spinFrame through 0, 1, 2 every third frame; spinFrame
     * picks the image for type 2 holes.
     */
    int spinTick = 0;
    int spinFrame = 0;

    // Screen shake
    int shakeY = 0;
    int shakeVelX = 0;
    int shakeVelY = 0;
    /**
     * shakeTimer counts down shakeAmp frames (2 or 4). Halfway the shake velocities reverse, so
     * the offset returns to zero: with amp 4 and velocity v the offset goes v, 2v, v, 0.
     */
    int shakeTimer = 0;
    int shakeAmp = 0;
    int shakeX = 0;

    boolean inGame = false;
    /**
     * One cursor shared by every screen: menu row, level slot, high-score row, option row and help
     * page. Each screen change sets it to the row the new screen should start on.
     */
    int selection = 0;
    /**
     * Key auto-repeat. With no key held it sits at 100, so the first press moves at once and sets
     * -10; the next move comes 13 frames later at 3, then every 3 frames (about 650 ms, then 150
     * ms at 50 ms per frame).
     */
    int repeatTimer = 0;
    int arrowFrame = 0;
    /**
     * arrowFrame swings between 0 and 5 by arrowDir for the menu arrow animation and between -3
     * and 3 for the options wiggle; callers reset it to 0 with direction 1 when changing screen.
     */
    int arrowDir = 1;

    /**
     * After levelComplete, drawGame adds 9 per frame until it reaches the screen height, sliding
     * the result images in; loadLevel resets it to 0.
     */
    int transitionY = 0;
    boolean levelComplete = false;
    boolean lastLevel = false;
    /**
     * Recomputed in every drawGame frame: true only while the ball is inside the inner capture
     * radius of some hole, which switches the ball to its sunk image.
     */
    boolean ballSinking = false;

    long startTime;
    /**
     * drawHelp repaints only while this is true and then clears it; updateHelp sets it only when
     * the page actually changes, and updateMenu sets it on entering help.
     */
    boolean needsRedraw = true;
    /**
     * True when the platform reports no double buffering; then paint draws into backBuffer through
     * backGraphics and copies the image to the screen.
     */
    boolean needsBuffer = false;
    Image backBuffer;
    Graphics backGraphics;

    /**
     * Null means no request; otherwise the draw methods poll finished, status and response each
     * frame. Dropping the reference is how back cancels, and a new instance is started for each
     * send or refresh.
     */
    ScoreSubmitter submitter = null;

    /**
     * Holds -1 until the first drawHelp measures help.txt; afterwards it is the number of help
     * pages including the credits page 0.
     */
    int helpPageCount = -1;

    ParticleSystem letterW = null;
    ParticleSystem letterI = null;
    ParticleSystem letterN = null;
    ParticleSystem[] fireworks = null;
    /**
     * teleport is the effect started by type 2 holes; its active flag freezes the ball and its
     * finished flag moves the ball to the target. key is the moving door object and magnet the
     * magnet settings, both created by loadLevel.
     */
    SparkleEffect teleport = null;
    Mover key = null;
    Countdown magnet = null;

    /**
     * Stays null until the loading screen; every menu, option, list and game method dereferences
     * it, so none of them may run before loading finishes.
     */
    HighScoreStore progress = null;

    public MazeCanvas(Main midlet) {
        this.midlet = midlet;
        // The back buffer is made once at construction with the canvas size of that moment,
        // cleared to black, and reused for every paint.
        this.needsBuffer = !isDoubleBuffered();
        if (this.needsBuffer) {
            this.backBuffer = Image.createImage(getWidth(), getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
            this.backGraphics.setColor(0, 0, 0);
            this.backGraphics.fillRect(0, 0, getWidth(), getHeight());
            this.backGraphics.setColor(255, 255, 255);
        }
        // Starts the splash timer: updateSplash leaves the splash after 5000 ms. Levels later
        // reuse the field as the game clock base.
        startTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        // All draw methods paint into this target, so they work the same whether or not the back
        // buffer is used.
        Graphics target = this.needsBuffer ? this.backGraphics : g;

        if (inGame) {
            drawGame(target);
        } else {
            // A screen value without a case draws nothing in this frame.
            switch (screen) {
                case 0:
                    drawSplash(target);
                    break;
                case 1:
                    drawLoading(target);
                    break;
                case 2:
                    drawMenu(target);
                    break;
                case 3:
                    drawLevelList(target);
                    break;
                case 4:
                    drawOptions(target);
                    break;
                case 5:
                    drawHelp(target);
                    break;
                case 6:
                    drawHighscores(target);
                    break;
                case 7:
                    drawScoreResult(target);
                    break;
                case 8:
                    drawContinue(target);
            }
        }

        // demoLabel is loaded only during the splash when demoMode is set; it is drawn over every
        // non-game screen except the splash, help and continue screens.
        if (demoMode && screen != 0 && screen != 5 && screen != 8 && !inGame) {
            target.drawImage(demoLabel, getWidth() - 5, 5, Graphics.TOP | Graphics.RIGHT);
        }

        // The finished off-screen frame is copied in one call, so a half-drawn frame never reaches
        // the display.
        if (this.needsBuffer) {
            g.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Frame loop: update, repaint, then serviceRepaints, which blocks until paint has run, so
     * drawGame's physics finishes inside the same frame. Sleeping tops each frame up to 50 ms: a
     * frame of 30 ms sleeps 20 ms, one over 50 ms does not sleep.
     */
    public final void run() {
        while (!exitRequested) {
            long frameStart = System.currentTimeMillis();

            // In game the update step only reads keys and adjusts tilt; ball motion and collisions
            // run in drawGame during the repaint that follows.
            if (inGame) {
                updateGame();
                repaint();
                serviceRepaints();

                long frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 50L) {
                    try {
                        Thread.sleep(50L - frameTime);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                // Screen 1 has no case here; its work is done after the sleep below.
                switch (screen) {
                    case 0:
                        updateSplash();
                        break;
                    case 2:
                        updateMenu();
                        break;
                    case 3:
                        updateLevelList();
                        break;
                    case 4:
                        updateOptions();
                        break;
                    case 5:
                        updateHelp();
                        break;
                    case 6:
                        updateHighscores();
                        break;
                    case 7:
                        updateScoreResult();
                        break;
                    case 8:
                        updateContinue();
                }

                repaint();
                serviceRepaints();

                long frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 50L) {
                    try {
                        Thread.sleep(50L - frameTime);
                    } catch (InterruptedException e) {
                    }
                }

                // Resource loading happens here on the loop thread, after the frame is painted, so
                // the splash or loading image is on screen while images load. The splash retries
                // each frame until the title and, in demo mode, the demo label load.
                if (screen == 0) {
                    if (this.titleImage == null) {
                        try {
                            this.titleImage = Image.createImage("/title.png");
                        } catch (Exception e) {
                        }
                    }
                    if (this.demoLabel == null && this.demoMode) {
                        try {
                            this.demoLabel = Image.createImage("/demo_label.png");
                        } catch (Exception e) {
                        }
                    }
                } else if (screen == 1) {
                    // All sprites load in one try block, so the first failing image stops the
                    // rest, which then stay null.
                    try {
                        this.ballImage = Image.createImage("/ball.png");
                        this.ballSunkImage = Image.createImage("/ball1.png");
                        this.ballImageAlt = Image.createImage("/ball2.png");
                        this.holeImage = Image.createImage("/hole11.png");
                        this.exitHoleImage = Image.createImage("/hole12.png");
                        this.spinHoleImage0 = Image.createImage("/hole131.png");
                        this.spinHoleImage1 = Image.createImage("/hole132.png");
                        this.spinHoleImage2 = Image.createImage("/hole133.png");
                        this.keyImage = Image.createImage("/key_red.png");
                        this.magnetImage = Image.createImage("/magnet.png");
                        this.ballTiltA = Image.createImage("/ballt1.png");
                        this.ballTiltB = Image.createImage("/ballt2.png");
                        this.ballTiltC = Image.createImage("/ballt3.png");
                        this.ballTiltD = Image.createImage("/ballt4.png");
                        this.menuBackground = Image.createImage("/menu_1.png");
                        this.menuArrow1 = Image.createImage("/menu_arrow1.png");
                        this.menuArrow2 = Image.createImage("/menu_arrow2.png");
                        this.menuArrow3 = Image.createImage("/menu_arrow3.png");
                        this.menuPanel = Image.createImage("/panel_menu.png");
                        this.continuePanel = Image.createImage("/panel_continue.png");
                        this.pauseLabel = Image.createImage("/pause_label.png");
                        this.helpText = Image.createImage("/help_text.png");
                        // Digit files are named by their digit, "/n_0.png" to "/n_9.png", matching
                        // their index in digitImages.
                        this.digitImages = new Image[10];
                        for (int i = 0; i < 10; i++) {
                            String path = "/n_" + i + ".png";
                            this.digitImages[i] = Image.createImage(path);
                        }
                    } catch (Exception e) {
                    }

                    // Stored settings are read only here. A saved name and e-mail are copied into the
                    // midlet's form fields, and a saved game preselects menu row 1.
                    this.progress = new HighScoreStore();
                    if (this.progress.playerName != null) {
                        this.midlet.nameField.setString(this.progress.playerName);
                    }
                    if (this.progress.playerEmail != null) {
                        this.midlet.emailField.setString(this.progress.playerEmail);
                    }
                    if (this.progress.hasSavedGame) {
                        this.selection = 1;
                    }
                    // Moving to the menu in the same pass makes the loading branch run only once.
                    this.screen = 2;
                }
            }
        }

        // After the loop ends, destroyApp errors are ignored so notifyDestroyed is still reached.
        try {
            midlet.destroyApp(true);
        } catch (Exception e) {
        }
        midlet.notifyDestroyed();
    }

    /**
     * Each game action maps to a flag. Pressing a direction clears its opposite, so at most one
     * key of each pair counts as held. Soft keys are matched by raw key code rather than game
     * action.
     */
    protected final void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == Canvas.RIGHT) {
            rightHeld = true;
            leftHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.LEFT) {
            leftHeld = true;
            rightHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            upHeld = true;
            downHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            downHeld = true;
            upHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.FIRE) {
            fireHeld = true;
        }
        // The right soft key acts as back and the left one as select throughout the screens.
        if (keyCode == FullCanvas.KEY_SOFTKEY2) {
            backPressed = true;
        }
        if (keyCode == FullCanvas.KEY_SOFTKEY1) {
            selectPressed = true;
        }
    }

    /**
     * Only direction and fire flags are cleared on release; the soft key flags stay set until an
     * update method consumes them.
     */
    protected final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == Canvas.RIGHT) {
            rightHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.LEFT) {
            leftHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            upHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            downHeld = false;
        }
        if (getGameAction(keyCode) == Canvas.FIRE) {
            fireHeld = false;
        }
    }

    /**
     * The logo is loaded lazily here; drawLoading, updateHelp and loadLevel set it back to null to
     * release it.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.logoImage == null) {
            try {
                this.logoImage = Image.createImage("/logo_developers.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the high-score screen over the high-score background: the player's own line, the
     * scrolling table of up to ten names and times, the animated arrow and the soft key labels. It
     * also completes a finished refresh by parsing and saving the server response.
     */
    public final void drawHighscores(Graphics g) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(this.highscoreLabel, centerX, 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        Font smallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int lineH = smallBold.getHeight();
        g.setFont(smallBold);
        String label;
        // Without a saved player name the line starts with entry 9 of httpsend.txt instead.
        if (this.progress.playerName == null) {
            label = findTextEntry("/httpsend.txt", 9);
        } else {
            String displayName;
            // Names longer than 15 characters are cut to 14 characters plus "...", so a
            // 20-character name shows its first 14.
            if (this.progress.playerName.length() > 15) {
                displayName = this.progress.playerName.substring(0, 14) + "...";
            } else {
                displayName = this.progress.playerName;
            }
            label = displayName + " : ";
        }
        // averageTime returns -1 when there is no time yet, shown as "...".
        int totalSeconds = this.progress.averageTime();
        if (totalSeconds == -1) {
            label = label + "...";
        } else {
            // Minutes and seconds are joined without zero padding, so 125 seconds reads "2:5".
            int min = totalSeconds / 60;
            int sec = totalSeconds % 60;
            label = label + min + ":" + sec;
        }
        g.setColor(50, 50, 50);
        // Every text is drawn twice: a dark copy one pixel down and right, then the coloured one
        // on top, giving a shadow.
        g.drawString(label, centerX + 1, 27 + 4 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        g.drawString(label, centerX, 27 + 4, Graphics.TOP | Graphics.HCENTER);
        // The table is loaded from storage on every frame before names and scores are read.
        this.progress.loadHighScores();
        // Rows that fit between 23-pixel top and bottom margins less one row for the player line,
        // capped at ten. For example height 208 with rows 20 pixels apart gives (208 - 46 - 20) /
        // 20 = 7 rows.
        int visibleRows = (getHeight() - 23 - 23 - (lineH + 5)) / (lineH + 5);
        if (10 < visibleRows) {
            visibleRows = 10;
        }
        int scroll = 0;
        // Scrolls so the selected row stays last in view: selection 8 with 7 rows gives scroll 2,
        // showing entries 3 to 9 with the arrow on the seventh row.
        if (this.selection >= visibleRows) {
            scroll = this.selection + 1 - visibleRows;
        }
        for (int i = 0; i < visibleRows; i++) {
            // Entries are read at i + scroll, which stays within 0..9 because updateHighscores
            // clamps selection to 9 and scroll follows it.
            String rowText = (i + 1 + scroll) + ". " + this.progress.names[i + scroll];
            int rowY = 36 + (i + 1) * (lineH + 5);
            g.setColor(50, 50, 50);
            g.drawString(rowText, 10 + 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 0);
            g.drawString(rowText, 10, rowY, Graphics.TOP | Graphics.LEFT);
            String timeStr;
            if (this.progress.scores[i + scroll] == -1) {
                timeStr = "...";
            } else {
                int min = this.progress.scores[i + scroll] / 60;
                int sec = this.progress.scores[i + scroll] % 60;
                timeStr = min + ":" + sec;
            }
            int timeX = 2;
            g.setColor(50, 50, 50);
            g.drawString(timeStr, getWidth() - 10 + timeX + 1, rowY + 1, Graphics.TOP | Graphics.RIGHT);
            g.setColor(255, 255, 0);
            g.drawString(timeStr, getWidth() - 10 + timeX, rowY, Graphics.TOP | Graphics.RIGHT);
        }
        // A finished refresh is handled here during drawing: an OK status replaces and saves the
        // table, and any finished request is then dropped, which turns the labels back to Refresh
        // and Menu.
        if (this.submitter != null && this.submitter.finished) {
            if (this.submitter.status == ScoreSubmitter.STATUS_OK) {
                this.progress.parseHighScores(this.submitter.response);
                this.progress.saveHighScores();
            }
            this.submitter = null;
        }
        // The arrow animation advances once per paint, bouncing between frames 0 and 5, and each
        // pair of frames shares one of the three arrow images.
        this.arrowFrame += this.arrowDir;
        if (this.arrowFrame >= 5 || this.arrowFrame <= 0) {
            this.arrowDir *= -1;
        }
        int arrowY = 36 + (this.selection + 1 - scroll) * (lineH + 5) + lineH / 2;
        switch (this.arrowFrame) {
            case 0:
            case 1:
                g.drawImage(this.menuArrow1, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
            case 3:
                g.drawImage(this.menuArrow2, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
            case 5:
                g.drawImage(this.menuArrow3, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
        g.setColor(50, 50, 50);
        g.drawString("Refresh", 5 + 1, getHeight() - 5 + 1, Graphics.BOTTOM | Graphics.LEFT);
        // Refresh is greyed while a request is pending, and the right label becomes Cancel because
        // back then drops the request instead of leaving.
        if (this.submitter == null) {
            g.setColor(255, 255, 0);
        } else {
            g.setColor(150, 150, 150);
        }
        g.drawString("Refresh", 5, getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
        String rightLabel;
        if (this.submitter == null) {
            rightLabel = "Menu";
        } else {
            rightLabel = "Cancel";
        }
        g.setColor(50, 50, 0);
        g.drawString(rightLabel, getWidth() - 5 + 1, getHeight() - 5 + 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(255, 255, 0);
        g.drawString(rightLabel, getWidth() - 5, getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Has three states: with no submitter it renders the score markup text and offers Yes and No;
     * with a finished submitter it shows the status message; while pending it shows the waiting
     * message and Cancel.
     */
    public final void drawScoreResult(Graphics g) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The title image is drawn first, then a white panel with a 2-pixel border covers it, with
        // a light top and left edge and a 3-pixel dark bottom and right edge.
        g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(255, 255, 255);
        g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
        g.setColor(100, 174, 255);
        g.fillRect(2, 2, getWidth() - 4, 3);
        g.fillRect(2, 2, 3, getHeight() - 4);
        g.setColor(57, 89, 177);
        for (int s = 0; s < 3; s++) {
            g.drawLine(2 + s, getHeight() - 2 - 1 - s, getWidth() - 2 - 1, getHeight() - 2 - 1 - s);
            g.drawLine(getWidth() - 2 - 1 - s, 2 + s, getWidth() - 2 - 1 - s, getHeight() - 2 - 1);
        }
        Font smallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int lineH = smallBold.getHeight();
        // Colour state of the markup parser: 1 after an <fr...> tag draws text in red, 0 draws it
        // in black.
        int highlightOn = 0;
        g.setFont(smallBold);
        g.setColor(0, 0, 0);
        int lineY = 14;
        int marginX = 14;
        // The marked-up text is reparsed from the resource on every frame while no request exists.
        if (this.submitter == null) {
            InputStream in = null;
            if (this.demoMode) {
                in = getClass().getResourceAsStream("/highscore_demo.txt");
            } else {
                in = getClass().getResourceAsStream("/highscore.txt");
            }
            DataInputStream ds = new DataInputStream(in);
            StringBuffer text = new StringBuffer();
            // Markup: <br> ends a line, <f..> switches colour (<fr..> = red), <time> inserts the average time
            try {
                // Reading stops when readUnsignedByte throws at the end of the stream; the catch
                // ends the loop, so text after the last tag is never drawn.
                while (true) {
                    char ch = (char) ds.readUnsignedByte();
                    if (ch == '<') {
                        StringBuffer tagBuf = new StringBuffer();
                        while (true) {
                            char tc = (char) ds.readUnsignedByte();
                            if (tc == '>') {
                                break;
                            }
                            tagBuf.append(tc);
                        }
                        String tagName = tagBuf.toString();
                        // A line break draws the pending text and moves down one line plus 3
                        // pixels; an empty line moves down only 3 pixels.
                        if (tagName.compareTo("br") == 0) {
                            String lineStr = text.toString();
                            if (highlightOn != 0) {
                                g.setColor(200, 0, 0);
                            } else {
                                g.setColor(0, 0, 0);
                            }
                            if (lineStr.length() > 0) {
                                g.drawString(lineStr, marginX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += lineH + 3;
                            } else {
                                lineY += 3;
                            }
                            marginX = 14;
                            text = new StringBuffer();
                        } else if (tagName.getBytes()[0] == 'f') {
                            if (highlightOn != 0) {
                                g.setColor(200, 0, 0);
                            } else {
                                g.setColor(0, 0, 0);
                            }
                            String lineStr = text.toString();
                            g.drawString(lineStr, marginX, lineY, Graphics.TOP | Graphics.LEFT);
                            marginX += smallBold.stringWidth(lineStr);
                            highlightOn = tagName.getBytes()[1] == 'r' ? 1 : 0;
                            text = new StringBuffer();
                        } else if (tagName.compareTo("time") == 0) {
                            String lineStr = text.toString();
                            if (highlightOn != 0) {
                                g.setColor(200, 0, 0);
                            } else {
                                g.setColor(0, 0, 0);
                            }
                            g.drawString(lineStr, marginX, lineY, Graphics.TOP | Graphics.LEFT);
                            marginX += smallBold.stringWidth(lineStr);
                            int t = this.progress.averageTime();
                            if (t == -1) {
                                lineStr = " ...";
                            } else {
                                int min = t / 60;
                                int sec = t % 60;
                                lineStr = " " + min + " : " + sec;
                            }
                            g.setColor(200, 0, 0);
                            g.drawString(lineStr, marginX, lineY, Graphics.TOP | Graphics.LEFT);
                            marginX += smallBold.stringWidth(lineStr);
                            lineY += lineH + 3;
                            text = new StringBuffer();
                        }
                    } else {
                        text.append(ch);
                    }
                }
            } catch (Exception e) {
            }
            try {
                ds.close();
            } catch (Exception e) {
            }
            // In demo mode only Menu is offered; updateScoreResult sends nothing in that mode.
            if (this.demoMode) {
                g.setColor(0, 0, 0);
                g.drawString("Menu", 9, getHeight() - 9, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            g.setColor(0, 0, 0);
            // Yes on the left soft key makes updateScoreResult start a ScoreSubmitter with the
            // average time, name and e-mail; No on the right returns to the menu.
            g.drawString("Yes", 9, getHeight() - 9, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0, 0, 0);
            g.drawString("No", getWidth() - 9, getHeight() - 9, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        // The finished status picks the message entry of httpsend.txt: statuses outside 0..4 use
        // entry 3, STATUS_INVALID uses entry 1 after storing the response table,
        // STATUS_TOKEN_ERROR uses entry 12, and any other status is its own entry number.
        if (this.submitter.finished) {
            int result = this.submitter.status;
            if (result < 0 || result > 4) {
                result = 3;
            } else if (result == ScoreSubmitter.STATUS_INVALID) {
                result = 1;
                this.progress.parseHighScores(this.submitter.response);
                this.progress.saveHighScores();
                this.progress.clearHighScores();
                this.submitter.status = result;
            } else if (result == ScoreSubmitter.STATUS_TOKEN_ERROR) {
                result = 12;
            }
            String msg = findTextEntry("/httpsend.txt", result);
            // Entry 2 is followed by the value the server returned and a full stop.
            if (result == 2) {
                msg = msg + this.submitter.serverValue + ".";
            }
            // Greedy word wrap: current grows to the next space, and line keeps the text up to the
            // previous space. When the text reaches more than the panel width less 28 pixels, line
            // is drawn and the scan restarts just after that previous space. For example, if "one
            // two three" fits but "one two three four" does not, "one two three" is drawn and
            // "four" starts the next line.
            String line = "";
            StringBuffer current = new StringBuffer();
            int lastToken = 0;
            int i = 0;
            char[] chars = msg.toCharArray();
            while (i < msg.length()) {
                char ch = chars[i];
                // The last character also triggers a width check, so a final word without a
                // trailing space is still measured.
                if (ch == ' ' || i >= msg.length() - 1) {
                    String word = current.toString();
                    if (smallBold.stringWidth(word) > getWidth() - 14 - 14) {
                        g.drawString(line, 14, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += lineH + 3;
                        i = lastToken;
                        current.delete(0, current.length());
                    } else {
                        current.append(ch);
                        lastToken = i;
                        line = word;
                    }
                } else {
                    current.append(ch);
                }
                i++;
            }
            // Whatever remains after the scan is drawn as the last line.
            g.drawString(current.toString(), 14, lineY, Graphics.TOP | Graphics.LEFT);
            current.delete(0, current.length());
            g.setColor(0, 0, 0);
            g.drawString("Menu", 9, getHeight() - 9, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        {
            // While the request is pending, entry 8 is wrapped the same way but checked only at
            // spaces.
            String pendingMsg = findTextEntry("/httpsend.txt", 8);
            String accumulated = "";
            StringBuffer wordBuf = new StringBuffer();
            int lastWordStart = 0;
            int j = 0;
            char[] pendingChars = pendingMsg.toCharArray();
            while (j < pendingMsg.length()) {
                char c = pendingChars[j];
                if (c == ' ') {
                    String word = wordBuf.toString();
                    if (smallBold.stringWidth(word) > getWidth() - 14 - 14) {
                        g.drawString(accumulated, 14, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += lineH + 3;
                        j = lastWordStart;
                        wordBuf.delete(0, wordBuf.length());
                    } else {
                        wordBuf.append(c);
                        lastWordStart = j;
                        accumulated = word;
                    }
                } else {
                    wordBuf.append(c);
                }
                j++;
            }
            g.drawString(wordBuf.toString(), 14, lineY, Graphics.TOP | Graphics.LEFT);
            wordBuf.delete(0, wordBuf.length());
            g.setColor(0, 0, 0);
            g.drawString("Cancel", getWidth() - 9, getHeight() - 9, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Reads the resource byte by byte, collecting text until a tag. A tag beginning with t ends an
     * entry: if its number matches, the collected text is returned, otherwise the text is
     * discarded. Other tags are dropped but do not reset the text. For "Hello<t1>World<t2>" and
     * entry 2 the result is "World". If no tag matches, the end of the stream ends the search and
     * the result is "".
     */
    public final String findTextEntry(String path, int entryNumber) {
        String result = "";
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream ds = new DataInputStream(in);
        StringBuffer globalBuf = new StringBuffer();
        // Entries are terminated by a <tN> tag, N being the entry number
        try {
            // The loop ends either on the matching tag or when an exception, at the end of the
            // stream or from a non-numeric t tag, leaves the result unchanged.
            boolean searching = true;
            while (searching) {
                char ch = (char) ds.readUnsignedByte();
                if (ch == '<') {
                    StringBuffer tagBuf = new StringBuffer();
                    while (true) {
                        char tc = (char) ds.readUnsignedByte();
                        if (tc == '>') {
                            break;
                        }
                        tagBuf.append(tc);
                    }
                    String tagName = tagBuf.toString();
                    // The number after t is parsed with Integer.valueOf, so "t12" selects entry
                    // 12.
                    if (tagName.getBytes()[0] == 't') {
                        if (Integer.valueOf(tagName.substring(1)).intValue() == entryNumber) {
                            result = globalBuf.toString();
                            searching = false;
                        }
                        globalBuf.delete(0, globalBuf.length());
                        globalBuf = new StringBuffer();
                    }
                    tagBuf.delete(0, tagBuf.length());
                } else {
                    globalBuf.append(ch);
                }
            }
        } catch (Exception e) {
        }
        try {
            ds.close();
        } catch (Exception e) {
        }
        globalBuf.delete(0, globalBuf.length());
        return result;
    }

    /**
     * Handles the soft keys of the score result screen. Select sends the score when no request
     * exists, returns to the menu once the request has finished, and does nothing while it is
     * pending; in demo mode it goes straight to the menu.
     */
    public final void updateScoreResult() {
        if (this.selectPressed) {
            if (!this.demoMode) {
                if (this.submitter == null) {
                    this.submitter = new ScoreSubmitter(this.progress.averageTime(), this.progress.playerName, this.progress.playerEmail);
                    this.submitter.start();
                } else if (this.submitter.finished) {
                    this.selection = 0;
                    this.arrowFrame = 0;
                    this.arrowDir = 1;
                    this.screen = 2;
                    this.submitter = null;
                }
            } else {
                this.selection = 0;
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.screen = 2;
            }
            this.selectPressed = false;
        }

        // Back returns to the menu when nothing was sent, and while a request is pending it also
        // drops the submitter. After a request has finished, and in demo mode, back does nothing.
        if (this.backPressed) {
            if (!this.demoMode) {
                if (this.submitter == null) {
                    this.selection = 0;
                    this.arrowFrame = 0;
                    this.arrowDir = 1;
                    this.screen = 2;
                } else if (!this.submitter.finished) {
                    this.selection = 0;
                    this.arrowFrame = 0;
                    this.arrowDir = 1;
                    this.screen = 2;
                    this.submitter = null;
                }
            }
            this.backPressed = false;
        }
    }

    /**
     * Draws the end-of-game panel with the same bordered frame as the score screen and page 0 of
     * the final text, wrapped between 7-pixel margins.
     */
    public final void drawContinue(Graphics g) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(255, 255, 255);
        g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
        g.setColor(100, 174, 255);
        g.fillRect(2, 2, getWidth() - 4, 3);
        g.fillRect(2, 2, 3, getHeight() - 4);
        g.setColor(57, 89, 177);
        for (int s = 0; s < 3; s++) {
            g.drawLine(2 + s, getHeight() - 2 - 1 - s, getWidth() - 2 - 1, getHeight() - 2 - 1 - s);
            g.drawLine(getWidth() - 2 - 1 - s, 2 + s, getWidth() - 2 - 1 - s, getHeight() - 2 - 1);
        }
        if (this.demoMode) {
            drawWrappedText(g, "/highfinal_demo.txt", 0, 7, 7, getHeight() - 14);
        } else {
            drawWrappedText(g, "/highfinal.txt", 0, 7, 7, getHeight() - 14);
        }
        g.setColor(0, 0, 0);
        g.drawString("Continue", 7, getHeight() - 7, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Select hands the display to the midlet's form. The screen value stays 8, so the loop keeps
     * running this update while the form is shown.
     */
    public final void updateContinue() {
        if (this.selectPressed) {
            this.selectPressed = false;
            Display.getDisplay(this.midlet).setCurrent(this.midlet.form);
        }
    }

    /**
     * Moves the high-score cursor over rows 0..9 with the same auto-repeat as the menu, and
     * handles back and refresh.
     */
    public final void updateHighscores() {
        this.repeatTimer++;
        // Releasing both keys resets the timer to 100, so the next press moves at once.
        if (!this.upHeld && !this.downHeld) {
            this.repeatTimer = 100;
        } else if (this.repeatTimer > 2) {
            if (this.upHeld) {
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            if (this.downHeld) {
                this.selection++;
                if (this.selection > 9) {
                    this.selection = 9;
                }
            }
            if (this.repeatTimer >= 100) {
                this.repeatTimer = -10;
            } else {
                this.repeatTimer = 0;
            }
        }

        // Back with no request leaves for the menu: the high-score background is replaced by
        // title.png, the cursor is put on the menu's high-score row 2, and the table is cleared.
        // With a request pending, back only drops it and stays on the screen.
        if (this.backPressed) {
            if (this.submitter == null) {
                this.titleImage = null;
                this.highscoreLabel = null;
                try {
                    this.titleImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
                this.selection = 2;
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.screen = 2;
                this.submitter = null;
                this.progress.clearHighScores();
            } else {
                this.submitter = null;
            }
            this.backPressed = false;
        }

        // Select starts a refresh with the argument-less ScoreSubmitter, and only when no request
        // is running; drawHighscores reads its result when it finishes.
        if (this.selectPressed) {
            this.selectPressed = false;
            if (this.submitter == null) {
                this.submitter = new ScoreSubmitter();
                this.submitter.start();
            }
        }
    }

    /**
     * Pages through help with left and right, using the same auto-repeat as the menu, and marks a
     * redraw only when the page actually changes, so holding a key at the first or last page draws
     * nothing new.
     */
    public final void updateHelp() {
        this.repeatTimer++;
        if (!this.leftHeld && !this.rightHeld) {
            this.repeatTimer = 100;
        } else if (this.repeatTimer > 2) {
            // Pages run from 0 to helpPageCount - 1; page 0 is the credits page drawn by drawHelp
            // itself.
            if (this.leftHeld) {
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 0;
                } else {
                    this.needsRedraw = true;
                }
            }
            if (this.rightHeld) {
                this.selection++;
                if (this.selection >= this.helpPageCount) {
                    this.selection = this.helpPageCount - 1;
                } else {
                    this.needsRedraw = true;
                }
            }
            if (this.repeatTimer >= 100) {
                this.repeatTimer = -10;
            } else {
                this.repeatTimer = 0;
            }
        }
        // Any of back, fire or select leaves help with the menu cursor on the help row 4 and
        // releases the logo image.
        if (this.backPressed || this.fireHeld || this.selectPressed) {
            this.selection = 4;
            this.arrowFrame = 0;
            this.arrowDir = 1;
            this.screen = 2;
            this.backPressed = false;
            this.fireHeld = false;
            this.selectPressed = false;
            this.logoImage = null;
        }
    }

    /**
     * Draws only when needsRedraw is set and then clears it, so while no page changes the previous
     * frame is left untouched.
     */
    public final void drawHelp(Graphics g) {
        if (this.needsRedraw) {
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (this.logoImage == null) {
                try {
                    this.logoImage = Image.createImage("/logo_developers.png");
                } catch (Exception e) {
                }
            }
            g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

            g.setColor(255, 255, 255);
            g.fillRect(0 + 2, 0 + 2, getWidth() - 4, getHeight() - 4);
            g.setColor(100, 174, 255);
            g.fillRect(0 + 2, 0 + 2, getWidth() - 4, 3);
            g.fillRect(0 + 2, 0 + 2, 3, getHeight() - 4);
            g.setColor(57, 89, 177);
            for (int s = 0; s < 3; s++) {
                g.drawLine(0 + 2 + s, getHeight() - 2 - 1 - s, getWidth() - 2 - 1, getHeight() - 2 - 1 - s);
                g.drawLine(getWidth() - 2 - 1 - s, 0 + 2 + s, getWidth() - 2 - 1 - s, getHeight() - 2 - 1);
            }

            // The page count is measured once: drawWrappedText with page -1 draws nothing and
            // returns the last page index, so a last index of 2 means three text pages, plus the
            // credits page, giving 4.
            if (this.helpPageCount == -1) {
                this.helpPageCount = drawWrappedText(g, "/help.txt", -1, 9, 9, getHeight() - 18) + 2;
            }

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);
            int fontH = font.getHeight();
            // Page 0 shows the logo and three fixed credit lines; page n > 0 shows text page n - 1
            // of help.txt.
            if (this.selection == 0) {
                g.setColor(50, 50, 50);
                g.drawImage(this.logoImage, centerX, 4 + 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Mazerr 1.0", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Example Studio", centerX, centerY + fontH + 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("www.studio.example", centerX, centerY + fontH * 2 + 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawWrappedText(g, "/help.txt", this.selection - 1, 9, 9, getHeight() - 18);
            }

            // Two small triangles beside the page counter are built from vertical lines of
            // shrinking length; the left one is greyed on the first page and the right one on the
            // last.
            int arrowSize = font.getHeight() / 2;
            g.setColor(50, 50, 50);
            g.drawString((this.selection + 1) + "/" + this.helpPageCount,
                    getWidth() - 7, getHeight() - 7, Graphics.BOTTOM | Graphics.RIGHT);

            if (this.selection <= 0) {
                g.setColor(150, 150, 150);
            } else {
                g.setColor(50, 50, 50);
            }
            // Each step moves one pixel left and shortens the line by two pixels, so the lines
            // form a triangle pointing left; the second loop mirrors it to the right.
            for (int i = 0; i < arrowSize; i++) {
                g.drawLine(7 - i + arrowSize, getHeight() - 7 - 1 - i, 7 - i + arrowSize, getHeight() - 7 - arrowSize * 2 + i);
            }
            if (this.selection >= this.helpPageCount - 1) {
                g.setColor(150, 150, 150);
            } else {
                g.setColor(50, 50, 50);
            }
            for (int i = 0; i < arrowSize; i++) {
                g.drawLine(7 + i + arrowSize * 2, getHeight() - 7 - 1 - i, 7 + i + arrowSize * 2, getHeight() - 7 - arrowSize * 2 + i);
            }

            this.needsRedraw = false;
        }
    }

    /**
     * Word-wraps a text resource into pages and draws the requested page.
     * With targetPage -1 nothing is drawn and the index of the last page is returned.
     */
    public final int drawWrappedText(Graphics g, String path, int targetPage, int margin, int topY, int bottomLimit) {
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream ds = new DataInputStream(in);
        StringBuffer buf = new StringBuffer();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int fontH = font.getHeight();
        g.setFont(font);
        g.setColor(0, 0, 0);
        // page counts the pages filled so far; only text that falls on targetPage is drawn, but
        // every page before it is laid out the same way to know where it starts.
        int page = 0;
        String line = "";
        int lineY = topY;
        int charIdx = 0;
        int lastSpace = 0;
        try {
            // With a real target the loop stops once the target page is passed; with -1 it runs
            // until the end of the stream throws.
            while (page <= targetPage || targetPage == -1) {
                char ch = (char) ds.readUnsignedByte();
                if (ch == ' ') {
                    String word = buf.toString();
                    // Width is checked only at spaces. buf holds the current line up to this space
                    // and line the text up to the previous space; when buf is too wide, line is
                    // drawn and the remainder carried over.
                    if (font.stringWidth(word) > getWidth() - margin * 2) {
                        if (page == targetPage) {
                            g.drawString(line, margin, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                        lineY += fontH + 1;
                        // A page ends when another line would cross bottomLimit; the next line
                        // then starts again at topY.
                        if (lineY > bottomLimit - fontH) {
                            page++;
                            lineY = topY;
                        }
                        // The drawn part and its space are cut from buf and the indexes shifted.
                        // For example with "aaa bbb ccc", lastSpace 7 and charIdx 11, deleting 8
                        // characters leaves "ccc", charIdx 3 and lastSpace 3, where the space
                        // about to be appended will sit.
                        charIdx -= lastSpace + 1;
                        buf.delete(0, lastSpace + 1);
                        lastSpace = charIdx;
                        line = buf.toString();
                    } else {
                        lastSpace = charIdx;
                        line = word;
                    }
                }
                // Every character, spaces included, is appended after the check, so the space that
                // triggered a break becomes the first character of the carried-over text.
                buf.append(ch);
                charIdx++;
            }
        } catch (Exception e) {
        }
        try {
            ds.close();
        } catch (Exception e) {
        }
        // Text left in buf after the last space is drawn as the final line when the reading
        // stopped on the target page.
        String lastWord = buf.toString();
        if (page == targetPage) {
            g.drawString(lastWord, margin, lineY, Graphics.TOP | Graphics.LEFT);
        }
        buf.delete(0, buf.length());
        // For targetPage -1 this is the index of the last page laid out; drawHelp adds 2 to get
        // its page count.
        return page;
    }

    /**
     * Shown once while run loads the sprites after this frame.
     */
    public final void drawLoading(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.titleImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // The logo from the splash is released here, and drawHelp loads it again if help is
        // opened.
        this.logoImage = null;
    }

    /**
     * Draws the menu background and the animated arrow at the selected row; the arrow advances
     * once per paint.
     */
    public final void drawMenu(Graphics g) {
        this.arrowFrame += this.arrowDir;
        if (this.arrowFrame >= 5 || this.arrowFrame <= 0) {
            this.arrowDir *= -1;
        }
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // loadLevel releases the menu images and the title, so the menu reloads them when it next
        // appears.
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/menu_1.png");
                this.menuArrow1 = Image.createImage("/menu_arrow1.png");
                this.menuArrow2 = Image.createImage("/menu_arrow2.png");
                this.menuArrow3 = Image.createImage("/menu_arrow3.png");
            } catch (Exception e) {
            }
        }
        if (this.titleImage == null) {
            try {
                this.titleImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(this.menuBackground, 10, 10, Graphics.TOP | Graphics.LEFT);
        // Rows are 13 pixels apart starting at 15, so selection 2 puts the arrow at y 41.
        int arrowY = 15 + this.selection * 13;
        switch (this.arrowFrame) {
            case 0:
            case 1:
                g.drawImage(this.menuArrow1, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
            case 3:
                g.drawImage(this.menuArrow2, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
            case 5:
                g.drawImage(this.menuArrow3, 5, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    /**
     * Rows are 0 level list, 1 continue a saved game, 2 high scores, 3 options, 4 help and 5 exit.
     * Up and down use the shared auto-repeat.
     */
    public final void updateMenu() {
        this.repeatTimer++;
        if (!this.upHeld && !this.downHeld) {
            this.repeatTimer = 100;
        } else if (this.repeatTimer > 2) {
            if (this.upHeld) {
                this.selection--;
                // Without a saved game row 1 is skipped: moving up from row 2 lands on 1 and is
                // pushed to 0, moving down from 0 lands on 1 and is pushed to 2.
                if (!this.progress.hasSavedGame && this.selection == 1) {
                    this.selection = 0;
                }
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            if (this.downHeld) {
                this.selection++;
                if (!this.progress.hasSavedGame && this.selection == 1) {
                    this.selection = 2;
                }
                if (this.selection > 5) {
                    this.selection = 5;
                }
            }
            if (this.repeatTimer >= 100) {
                this.repeatTimer = -10;
            } else {
                this.repeatTimer = 0;
            }
        }
        if (this.fireHeld || this.selectPressed) {
            if (this.selection == 1) {
                // Level files are numbered from 1 with two digits, e.g. currentLevel 0 gives
                // "/level01.lev" and currentLevel 9 gives "/level10.lev".
                String path = "/level";
                if (this.progress.currentLevel < 9) {
                    path = path + "0";
                }
                path = path + (this.progress.currentLevel + 1) + ".lev";
                loadLevel(path);
                // loadLevel has already set the ball from the level file and zeroed its velocity,
                // so the saved values must be copied after it. loadLevel also clears hasSavedGame,
                // so the game resumes unpaused.
                this.ballX = this.progress.savedBallX;
                this.ballY = this.progress.savedBallY;
                this.ballVelX = this.progress.savedBallVelX;
                this.ballVelY = this.progress.savedBallVelY;
                // A taken key's door is put at its end point at once.
                if (this.progress.keyTaken) {
                    this.key.snapToTarget(this.walls);
                }
                this.fireHeld = false;
                // Continues the clock from the saved play time.
                this.startTime = System.currentTimeMillis() - this.progress.playTime;
            } else if (this.selection == 0) {
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.fireHeld = false;
                this.screen = 3;
                // The level list opens with the cursor on the last open level.
                this.selection = this.progress.lastOpenLevel;
            } else if (this.selection == 2) {
                // The high-score screen replaces titleImage with its own background and loads its
                // heading; leaving high scores or a level restores title.png.
                this.titleImage = null;
                try {
                    this.titleImage = Image.createImage("/high.png");
                    this.highscoreLabel = Image.createImage("/high_napis.png");
                } catch (Exception e) {
                }
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.fireHeld = false;
                this.screen = 6;
                this.selection = 0;
            } else if (this.selection == 3) {
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.fireHeld = false;
                this.screen = 4;
                this.selection = 0;
            } else if (this.selection == 4) {
                this.needsRedraw = true;
                this.arrowFrame = 0;
                this.arrowDir = 1;
                this.screen = 5;
                this.selection = 0;
            } else if (this.selection == 5) {
                this.exitRequested = true;
            }
            this.fireHeld = false;
            this.selectPressed = false;
        }
    }

    /**
     * Draws the two option lines; the selected line wiggles sideways by arrowFrame, which swings
     * between -3 and 3.
     */
    public final void drawOptions(Graphics g) {
        this.arrowFrame += this.arrowDir;
        // arrowFrame goes 1, 2, 3, then reverses to -3 and back, so the wiggle spans 6 pixels.
        if (this.arrowFrame >= 3 || this.arrowFrame <= -3) {
            this.arrowDir *= -1;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.titleImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int fontH = font.getHeight();
        int centerX = getWidth() / 2;
        g.setFont(font);
        g.setColor(10, 10, 10);
        g.drawString("OPTIONS", centerX + 2, 7 + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 0);
        g.drawString("OPTIONS", centerX, 7, Graphics.TOP | Graphics.HCENTER);

        String text;
        // extraEffectOn decides whether rail outlines are drawn in game. turboCupOn changes tilt force,
        // bounce, time recording and the end-of-game screen.
        if (this.progress.extraEffectOn) {
            text = "Extra effect: ON";
        } else {
            text = "Extra effect: OFF";
        }
        int optX = centerX;
        if (this.selection == 0) {
            optX += this.arrowFrame;
        }
        g.setColor(10, 10, 10);
        g.drawString(text, optX + 2, 28 + fontH + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 0);
        g.drawString(text, optX, 28 + fontH, Graphics.TOP | Graphics.HCENTER);

        int turboX = centerX;
        if (this.selection == 1) {
            turboX += this.arrowFrame;
        }
        String turboText;
        if (this.progress.turboCupOn) {
            turboText = "Turbo cup: ON";
        } else {
            turboText = "Turbo cup: OFF";
        }
        g.setColor(10, 10, 10);
        g.drawString(turboText, turboX + 2, 35 + 2 * fontH + 2, Graphics.TOP | Graphics.HCENTER);
        // The turbo cup line is bright only when the same condition that lets updateOptions select
        // it holds; otherwise it is dimmed.
        if (this.progress.times[this.progress.slotCount - 1] != -1 && !this.demoMode) {
            g.setColor(255, 255, 0);
        } else {
            g.setColor(150, 150, 0);
        }
        g.drawString(turboText, turboX, 35 + 2 * fontH, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Moves between the two options and toggles the selected one. Back saves the settings and
     * returns to the menu on the options row 3.
     */
    public final void updateOptions() {
        this.repeatTimer++;
        if (!this.upHeld && !this.downHeld) {
            this.repeatTimer = 100;
        } else if (this.repeatTimer > 10) {
            if (this.upHeld) {
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            if (this.downHeld) {
                this.selection++;
                // Turbo cup is only selectable once the last level has a time and not in the demo
                if (this.progress.times[this.progress.slotCount - 1] != -1 & !this.demoMode) {
                    if (this.selection > 1) {
                        this.selection = 1;
                    }
                } else if (this.selection > 0) {
                    this.selection = 0;
                }
            }
            // The timer is reset to 0 after every move, so after the first immediate move the
            // cursor moves again every 11 frames while held.
            this.repeatTimer = 0;
        }
        if (this.fireHeld || this.selectPressed) {
            if (this.selection == 0) {
                this.progress.extraEffectOn = !this.progress.extraEffectOn;
            } else if (this.selection == 1) {
                this.progress.turboCupOn = !this.progress.turboCupOn;
                // Toggling turboCupOn drops any saved game, so a game is never continued under the
                // other setting.
                this.progress.hasSavedGame = false;
            }
            this.fireHeld = false;
            this.selectPressed = false;
        }
        // Settings are written to storage only when leaving this screen with back.
        if (this.backPressed) {
            this.progress.saveSettings();
            this.selection = 3;
            this.arrowFrame = 0;
            this.arrowDir = 1;
            this.screen = 2;
            this.backPressed = false;
        }
    }

    /**
     * Leaves the splash on any direction or fire key, or once 5000 ms have passed since the canvas
     * was built. The flags are cleared so the same press does not act on the menu.
     */
    public final void updateSplash() {
        this.repeatTimer++;
        // Soft keys are not checked here, so they do not skip the splash.
        if (this.fireHeld || this.upHeld || this.downHeld || this.leftHeld || this.rightHeld
                || System.currentTimeMillis() - this.startTime > 5000L) {
            this.repeatTimer = 0;
            screen = 1;
            this.fireHeld = false;
            this.upHeld = false;
            this.downHeld = false;
            this.leftHeld = false;
            this.rightHeld = false;
        }
    }

    /**
     * Draws the bordered level list: each visible slot with its best time, open slots dark and
     * locked ones grey, the animated arrow, and two scroll triangles greyed at either end.
     */
    public final void drawLevelList(Graphics g) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(255, 255, 255);
        g.fillRect(3 + 0, 3 + 0, getWidth() - 3 * 2, getHeight() - 3 * 2);
        g.setColor(100, 174, 255);
        g.fillRect(3 + 0, 3 + 0, getWidth() - 3 * 2, 3);
        g.fillRect(3 + 0, 3 + 0, 3, getHeight() - 3 * 2);
        g.setColor(57, 89, 177);
        for (int s = 0; s < 3; s++) {
            g.drawLine(3 + 0 + s, getHeight() - 3 - 1 - s, getWidth() - 3 - 1, getHeight() - 3 - 1 - s);
            g.drawLine(getWidth() - 3 - 1 - s, 3 + 0 + s, getWidth() - 3 - 1 - s, getHeight() - 3 - 1);
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int fontH = font.getHeight();
        g.setFont(font);

        // Rows that fit after 39 pixels of margins, capped at the slot count; for example height
        // 208 with 20-pixel rows gives 169 / 20 = 8 rows.
        int listRows = (getHeight() - 15 - 12 - 12) / (fontH + 5);
        if (this.progress.slotCount < listRows) {
            listRows = this.progress.slotCount;
        }
        // Centres the block of rows vertically: 8 rows of 20 on a 208-pixel screen start at (208 -
        // 160 + 5) / 2 = 26.
        int listY = (getHeight() - listRows * (fontH + 5) + 5) / 2;
        int scroll = 0;
        // Scrolls so the selected slot is the last visible row, as in the high-score table.
        if (this.selection >= listRows) {
            scroll = this.selection + 1 - listRows;
        }
        for (int i = 0; i < listRows; i++) {
            String label = "Level " + (i + 1 + scroll);
            // Slots up to lastOpenLevel are drawn dark; later ones are grey and cannot be started.
            if (i + scroll <= this.progress.lastOpenLevel) {
                g.setColor(50, 50, 50);
            } else {
                g.setColor(150, 150, 150);
            }
            g.drawString(label, 7 + 12, listY + i * (fontH + 5), Graphics.TOP | Graphics.LEFT);
            String timeStr;
            if (this.progress.times[i + scroll] == -1) {
                timeStr = "...";
            } else {
                int min = this.progress.times[i + scroll] / 60;
                int sec = this.progress.times[i + scroll] % 60;
                timeStr = min + ":" + sec;
            }
            g.drawString(timeStr, getWidth() - 13 - 6, listY + i * (fontH + 5), Graphics.TOP | Graphics.RIGHT);
        }
        this.arrowFrame += this.arrowDir;
        if (this.arrowFrame >= 5 || this.arrowFrame <= 0) {
            this.arrowDir *= -1;
        }
        int arrowY = listY + (this.selection - scroll) * (fontH + 5) + fontH / 2;
        switch (this.arrowFrame) {
            case 0:
            case 1:
                g.drawImage(this.menuArrow1, 5 + 7, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
            case 3:
                g.drawImage(this.menuArrow2, 5 + 7, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
            case 5:
                g.drawImage(this.menuArrow3, 5 + 7, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
        // The upper triangle is grey when the list is scrolled to the top, and the lower one when
        // scroll reaches slotCount - listRows, its largest value.
        if (scroll == 0) {
            g.setColor(150, 150, 150);
        } else {
            g.setColor(50, 50, 50);
        }
        for (int i = 0; i < 2 * fontH / 3; i++) {
            g.drawLine(centerX - i, 3 + 8 + i, centerX + i, 3 + 8 + i);
        }
        if (scroll == this.progress.slotCount - listRows) {
            g.setColor(150, 150, 150);
        } else {
            g.setColor(50, 50, 50);
        }
        for (int i = 0; i < 2 * fontH / 3; i++) {
            g.drawLine(centerX - i, getHeight() - 3 - 8 - i, centerX + i, getHeight() - 3 - 8 - i);
        }
    }

    /**
     * Only levels up to lastOpenLevel can be started. The cursor moves over all slots, but select on
     * a greyed level does nothing.
     */
    public final void updateLevelList() {
        this.repeatTimer++;
        if (!this.upHeld && !this.downHeld) {
            this.repeatTimer = 100;
        } else if (this.repeatTimer > 2) {
            if (this.upHeld) {
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 0;
                }
            }
            if (this.downHeld) {
                this.selection++;
                // The cursor can reach every slot, including locked ones.
                if (this.selection > this.progress.slotCount - 1) {
                    this.selection = this.progress.slotCount - 1;
                }
            }
            if (this.repeatTimer > 100) {
                this.repeatTimer = -10;
            } else {
                this.repeatTimer = 0;
            }
        }
        if (this.fireHeld || this.selectPressed) {
            this.fireHeld = false;
            this.selectPressed = false;
            // Starting a level builds the two-digit file name from the slot, so slot 0 loads
            // "/level01.lev".
            if (this.selection <= this.progress.lastOpenLevel) {
                String path = "/level";
                if (this.selection < 9) {
                    path = path + "0";
                }
                path = path + (this.selection + 1) + ".lev";
                // currentLevel must be set before loadLevel; the HUD and the next-level step read it.
                this.progress.currentLevel = this.selection;
                loadLevel(path);
                // A level started from the list begins its clock at zero, unlike a continued game.
                this.startTime = System.currentTimeMillis();
                this.progress.playTime = 0L;
            }
        }
        if (this.backPressed) {
            this.arrowFrame = 0;
            this.arrowDir = 1;
            this.selection = 0;
            this.screen = 2;
            this.backPressed = false;
        }
    }

    /**
     * Runs once per frame before the repaint, so a level released here by back is not drawn again
     * because inGame is already false.
     */
    public final void updateGame() {
        // During play this handles back, pause and tilt; after levelComplete it accepts input only
        // once drawGame has created letterW, i.e. after the slide-in has finished.
        if (!this.levelComplete) {
            // Back stores the ball state in the progress fields savedBallX, savedBallY, savedBallVelX
            // and savedBallVelY, and whether the key is taken, then saves. updateMenu entry 1
            // restores from the same four fields.
            if (this.backPressed) {
                this.selection = 1;
                this.screen = 2;
                this.progress.hasSavedGame = true;
                this.inGame = false;
                this.backPressed = false;
                this.progress.savedBallX = this.ballX;
                this.progress.savedBallY = this.ballY;
                this.progress.savedBallVelX = this.ballVelX;
                this.progress.savedBallVelY = this.ballVelY;
                this.progress.keyTaken = !this.key.waiting;
                this.progress.saveGameState(true);
                unloadLevel();
            }
            // Select toggles pause. hasSavedGame doubles as the pause flag: while set, tilt is
            // frozen and drawGame skips physics and shows the pause label.
            if (this.selectPressed && !this.progress.hasSavedGame) {
                this.progress.hasSavedGame = true;
                this.selectPressed = false;
            } else if (this.selectPressed && this.progress.hasSavedGame) {
                this.progress.hasSavedGame = false;
                this.selectPressed = false;
                long now = System.currentTimeMillis();
                // This makes startTime = now - playTime. For example, playTime 30000 after a minute's
                // pause puts startTime 30 s before now, so the clock resumes at 0:30.
                this.startTime += now - this.startTime - this.progress.playTime;
            }
            // Tilt changes only while the game is not paused.
            if (!this.progress.hasSavedGame) {
                // With neither up nor down held, tiltY is brought back towards zero; a positive
                // tilt drops by 2 per frame, or by 10 while left or right is held, and snaps to 0
                // once within that step. tiltX is treated the same way for left and right.
                if (!this.upHeld && !this.downHeld) {
                    if (this.tiltY < 0) {
                        if (!this.leftHeld && !this.rightHeld) {
                            if (this.tiltY < 2) {
                                this.tiltY += 2;
                            } else {
                                this.tiltY = 0;
                            }
                        } else if (this.tiltY < 10) {
                            this.tiltY += 10;
                        } else {
                            this.tiltY = 0;
                        }
                    } else if (this.tiltY > 0) {
                        if (!this.leftHeld && !this.rightHeld) {
                            if (this.tiltY > 2) {
                                this.tiltY -= 2;
                            } else {
                                this.tiltY = 0;
                            }
                        } else if (this.tiltY > 10) {
                            this.tiltY -= 10;
                        } else {
                            this.tiltY = 0;
                        }
                    }
                }
                if (!this.leftHeld && !this.rightHeld) {
                    if (this.tiltX < 0) {
                        if (!this.upHeld && !this.downHeld) {
                            if (this.tiltX < 2) {
                                this.tiltX += 2;
                            } else {
                                this.tiltX = 0;
                            }
                        } else if (this.tiltX < 10) {
                            this.tiltX += 10;
                        } else {
                            this.tiltX = 0;
                        }
                    } else if (this.tiltX > 0) {
                        if (!this.upHeld && !this.downHeld) {
                            if (this.tiltX > 2) {
                                this.tiltX -= 2;
                            } else {
                                this.tiltX = 0;
                            }
                        } else if (this.tiltX > 10) {
                            this.tiltX -= 10;
                        } else {
                            this.tiltX = 0;
                        }
                    }
                }
                // Tilt builds by 5 per frame only while the other axis is level, so the board
                // tilts on one axis at a time. Switching from tiltX 25 to up: tiltX drops 25, 15,
                // 5, 0 over three frames, and in that third frame tiltY already starts at -5.
                if (this.upHeld && this.tiltX == 0) {
                    this.tiltY -= 5;
                }
                if (this.downHeld && this.tiltX == 0) {
                    this.tiltY += 5;
                }
                if (this.leftHeld && this.tiltY == 0) {
                    this.tiltX += 5;
                }
                if (this.rightHeld && this.tiltY == 0) {
                    this.tiltX -= 5;
                }
                // Both tilts are clamped to -25..25, reached after five frames of holding a key
                // from level.
                if (this.tiltY > 25) {
                    this.tiltY = 25;
                }
                if (this.tiltY < -25) {
                    this.tiltY = -25;
                }
                if (this.tiltX > 25) {
                    this.tiltX = 25;
                }
                if (this.tiltX < -25) {
                    this.tiltX = -25;
                }
            }
        } else if (this.letterW != null) {
            // Last level: select goes to the continue screen (8), or to the menu when turboCupOn is
            // set. Either way the saved game is cleared and the level released.
            if (this.lastLevel) {
                if (this.selectPressed) {
                    this.selectPressed = false;
                    if (!this.progress.turboCupOn) {
                        this.selection = 0;
                        this.screen = 8;
                        this.progress.hasSavedGame = false;
                    } else {
                        this.selection = 0;
                        this.screen = 2;
                        this.progress.hasSavedGame = false;
                    }
                    this.inGame = false;
                    this.progress.saveGameState(false);
                    unloadLevel();
                }
            } else {
                // Select after a normal level loads the next one and restarts the clock at zero.
                if (this.selectPressed) {
                    this.selectPressed = false;
                    // currentLevel is clamped to the last slot, so the level path never exceeds the slot
                    // count.
                    this.progress.currentLevel++;
                    if (this.progress.currentLevel >= this.progress.slotCount) {
                        this.progress.currentLevel = this.progress.slotCount - 1;
                    }
                    String path = "/level";
                    if (this.progress.currentLevel < 9) {
                        path = path + "0";
                    }
                    path = path + (this.progress.currentLevel + 1) + ".lev";
                    loadLevel(path);
                    this.startTime = System.currentTimeMillis();
                    this.progress.playTime = 0L;
                }
                // Back after a level completes returns to the menu with no saved game, so the
                // completed level cannot be continued.
                if (this.backPressed) {
                    this.selection = 0;
                    this.screen = 2;
                    this.progress.hasSavedGame = false;
                    this.inGame = false;
                    this.backPressed = false;
                    this.progress.saveGameState(false);
                    unloadLevel();
                }
            }
            // Leaving the level restores the normal title image in place of the high-score
            // background used for the result slide.
            if (!this.inGame) {
                this.titleImage = null;
                this.highscoreLabel = null;
                try {
                    this.titleImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs the ball physics and draws the board while a level is in play; after levelComplete it
     * slides in the result images for as long as transitionY is below the screen height, and then
     * draws the celebration letters, the fireworks on the last level, and the panels.
     */
    public final void drawGame(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The in-play branch first updates shake, ball velocity, position and collisions, then
        // draws board, key, holes, walls and ball with the current tilt, then updates key and
        // sparkle and draws the clock.
        if (!this.levelComplete) {
            if (this.prevTiltY != this.tiltY) {
                this.prevTiltY = this.tiltY;
            }
            if (this.prevTiltX != this.tiltX) {
                this.prevTiltX = this.tiltX;
            }
            g.setColor(66, 92, 132);
            g.fillRect(0, 0, width, height);

            // While paused none of the physics runs, so the ball, shake and animations stay where
            // they were.
            if (!this.progress.hasSavedGame) {
                // Fire starts a shake only when none is running: velocities are nextInt() % 6, so
                // -5..5, and the length is 2 or 4 frames.
                if (this.fireHeld && this.shakeTimer <= 0) {
                    Random rng = new Random();
                    this.shakeVelX = rng.nextInt() % 6;
                    this.shakeVelY = rng.nextInt() % 6;
                    this.shakeAmp = (Math.abs(rng.nextInt()) % 2 + 1) * 2;
                    this.shakeTimer = this.shakeAmp;
                }

                // The offset steps by the shake velocities each frame and the velocities reverse
                // halfway through, so the board returns to its rest position when the timer ends.
                if (this.shakeTimer > 0) {
                    this.shakeTimer--;
                    this.shakeX += this.shakeVelX;
                    this.shakeY += this.shakeVelY;
                    if (this.shakeTimer == this.shakeAmp / 2) {
                        this.shakeVelX *= -1;
                        this.shakeVelY *= -1;
                    }
                } else {
                    this.shakeX = this.shakeY = 0;
                    this.shakeVelX = this.shakeVelY = 0;
                }

                // The shake is applied by moving the board centre: every later drawing step uses
                // width / 2 and height / 2 as its centre.
                width -= this.shakeX;
                height += this.shakeY;

                // While the sparkle effect is active the ball's velocity is held at zero.
                if (!this.teleport.active) {
                    // Small tilts from 1 to 4 in either direction push as hard as a tilt of 5.
                    // tiltX is negated, so left, which raises tiltX, pushes the ball towards
                    // smaller X.
                    int tiltForMotionY = this.tiltY;
                    int tiltForMotionX = -this.tiltX;
                    if (this.tiltX > 0 && this.tiltX < 5) {
                        tiltForMotionX = -5;
                    }
                    if (this.tiltX < 0 && this.tiltX > -5) {
                        tiltForMotionX = 5;
                    }
                    if (this.tiltY > 0 && this.tiltY < 5) {
                        tiltForMotionY = 5;
                    }
                    if (this.tiltY < 0 && this.tiltY > -5) {
                        tiltForMotionY = -5;
                    }

                    int magPullX = 0;
                    int magPullY = 0;
                    // The pull falls off with the squared distance divided by 10000 and floored at
                    // 130, and is scaled by the offset itself. For example dx 3000 and dy 4000
                    // give 900 + 1600 = 2500, so each sample adds strength / 2500 times the offset
                    // before the sum is divided by 1024.
                    if (this.magnet.present) {
                        // Magnet pull, sampled at two points along the magnet wall
                        int dx = this.ballX - (this.walls[this.magnet.wallIndex].startX[0] + 1400);
                        int dy = this.walls[this.magnet.wallIndex].startY[0] + 4 - this.ballY;
                        int dist = dy * dy / 10000 + dx * dx / 10000;
                        if (dist <= 130) {
                            dist = 130;
                        }
                        int strength = this.magnet.strength / dist;
                        // Zero offsets are replaced by 20, so a ball lined up exactly with the
                        // magnet still feels a pull on that axis; the second sample reuses this
                        // dy.
                        if (dy == 0) {
                            dy = 20;
                        }
                        if (dx == 0) {
                            dx = 20;
                        }
                        magPullX = strength * dx;
                        magPullY = strength * dy;
                        dx = this.ballX - (this.walls[this.magnet.wallIndex].startX[0] + 200);
                        dist = dy * dy / 10000 + dx * dx / 10000;
                        if (dist <= 130) {
                            dist = 130;
                        }
                        strength = this.magnet.strength / dist;
                        if (dx == 0) {
                            dx = 20;
                        }
                        magPullX += strength * dx;
                        magPullY += strength * dy;
                        magPullX /= 1024;
                        magPullY /= 1024;
                    }

                    // With turboCupOn the tilt acceleration is doubled, while shake and magnet terms
                    // stay the same. Shake velocity is weighted by 30, so a shake of 5 adds 150.
                    if (!this.progress.turboCupOn) {
                        this.ballVelX += tiltForMotionX + this.shakeVelX * 30 - magPullX;
                        this.ballVelY += tiltForMotionY + this.shakeVelY * 30 + magPullY;
                    } else {
                        this.ballVelX += 2 * tiltForMotionX + this.shakeVelX * 30 - magPullX;
                        this.ballVelY += 2 * tiltForMotionY + this.shakeVelY * 30 + magPullY;
                    }
                } else {
                    this.ballVelX = this.ballVelY = 0;
                }

                // Faster motion fills the accumulator sooner, so the two ball images alternate
                // faster.
                this.motionAccum += Math.abs(this.ballVelX) + Math.abs(this.ballVelY);
                if (this.motionAccum > 2000) {
                    this.motionAccum = 0;
                    this.ballFrame = this.ballFrame == 0 ? 1 : 0;
                }

                // The spin animation advances only while not paused, like the rest of this branch.
                this.spinTick++;
                if (this.spinTick > 2) {
                    this.spinTick = 0;
                    this.spinFrame++;
                    if (this.spinFrame >= 3) {
                        this.spinFrame = 0;
                    }
                }

                int oldX = this.ballX;
                int oldY = this.ballY;
                // The move is taken first and tested afterwards: the rays below run from the old
                // position to this new one.
                this.ballX += this.ballVelX * 10 / 13;
                this.ballY += this.ballVelY * 10 / 13;
                // The collision loop runs at most twice. A hit on the first pass puts the ball
                // back on that axis and bounces it; if the second pass still hits, the ball is put
                // back fully and stopped.
                boolean collisionLoop = true;
                boolean stuck = false;

                // Cast five rays from the ball's leading edge against the rails for each move direction
                while (collisionLoop) {
                    boolean hitY = false;
                    boolean hitX = false;
                    int newX = this.ballX;
                    int newY = this.ballY;

                    // Moving down, five rays are cast from points on the lower half of the ball:
                    // left, lower-left, bottom, lower-right and right, each from its place around
                    // the old position to the same place around the new one.
                    if (newY > oldY) {
                        int[] rayX = new int[5];
                        int[] rayY = new int[5];
                        int[] rayNewX = new int[5];
                        int[] rayNewY = new int[5];

                        // Axis points sit 100 * railGap = 400 units out and diagonal ones 70 *
                        // railGap = 280, with an extra 100 on the left and lower sides.
                        rayX[0] = oldX - 100 - 100 * this.railGap;
                        rayY[0] = oldY;
                        rayX[1] = oldX - 100 - 70 * this.railGap;
                        rayY[1] = oldY + 100 + 70 * this.railGap;
                        rayX[2] = oldX;
                        rayY[2] = oldY + 100 + 100 * this.railGap;
                        rayX[3] = oldX + 70 * this.railGap;
                        rayY[3] = oldY + 100 + 70 * this.railGap;
                        rayX[4] = oldX + 100 * this.railGap;
                        rayY[4] = oldY;

                        rayNewX[0] = newX - 100 - 100 * this.railGap;
                        rayNewY[0] = newY;
                        rayNewX[1] = newX - 100 - 70 * this.railGap;
                        rayNewY[1] = newY + 100 + 70 * this.railGap;
                        rayNewX[2] = newX;
                        rayNewY[2] = newY + 100 + 100 * this.railGap;
                        rayNewX[3] = newX + 70 * this.railGap;
                        rayNewY[3] = newY + 100 + 70 * this.railGap;
                        rayNewX[4] = newX + 100 * this.railGap;
                        rayNewY[4] = newY;

                        // Each rail's end points are read from its walls: x corner codes 0 and 1
                        // take startX[0] and codes 2 and 3 take startX[1]; y corner codes 0 and 3
                        // take startY[0] and codes 1 and 2 take startY[1].
                        for (int k = 0; k < this.lowerRails.length; k++) {
                            int cellCorner0 = this.lowerRails[k].x1Corner;
                            switch (this.lowerRails[k].x1Corner) {
                                case 0:
                                    cellCorner0 = 0;
                                    break;
                                case 1:
                                    cellCorner0 = 0;
                                    break;
                                case 2:
                                    cellCorner0 = 1;
                                    break;
                                case 3:
                                    cellCorner0 = 1;
                                    break;
                            }
                            int cellX1 = this.walls[this.lowerRails[k].x1Wall].startX[cellCorner0];

                            int cellCorner1 = this.lowerRails[k].y1Corner;
                            switch (this.lowerRails[k].y1Corner) {
                                case 0:
                                    cellCorner1 = 0;
                                    break;
                                case 1:
                                    cellCorner1 = 1;
                                    break;
                                case 2:
                                    cellCorner1 = 1;
                                    break;
                                case 3:
                                    cellCorner1 = 0;
                                    break;
                            }
                            int cellY1 = this.walls[this.lowerRails[k].y1Wall].startY[cellCorner1];

                            int cellCorner2 = this.lowerRails[k].x2Corner;
                            switch (this.lowerRails[k].x2Corner) {
                                case 0:
                                    cellCorner2 = 0;
                                    break;
                                case 1:
                                    cellCorner2 = 0;
                                    break;
                                case 2:
                                    cellCorner2 = 1;
                                    break;
                                case 3:
                                    cellCorner2 = 1;
                                    break;
                            }
                            int cellX2 = this.walls[this.lowerRails[k].x2Wall].startX[cellCorner2];

                            // A ray can hit only when it crosses the rail's y downwards and its x
                            // span overlaps the rail's; the direction test then compares
                            // ratioPercent of the ray's run over rise with the directions from the
                            // ray start to the two rail ends.
                            for (int p = 0; p < 5; p++) {
                                // The first ray that passes ends the rail scan, since one hit is
                                // enough to bounce the ball.
                                if (rayY[p] <= cellY1 && rayNewY[p] >= cellY1 && cellX1 <= rayNewX[p] && cellX2 >= rayX[p]) {
                                    int slope = ratioPercent(rayNewY[p] - rayY[p], rayNewX[p] - rayX[p]);
                                    if (slope >= ratioPercent(cellY1 - rayY[p], cellX1 - rayX[p]) || slope <= ratioPercent(cellY1 - rayY[p], cellX2 - rayX[p])) {
                                        hitY = true;
                                        break;
                                    }
                                }
                            }
                            if (hitY) {
                                break;
                            }
                        }
                    } else if (newY < oldY) {
                        // Moving up mirrors the downward test against upperRails, with the rays on
                        // the ball's upper half and the crossing checked upwards.
                        int[] rayX = new int[5];
                        int[] rayY = new int[5];
                        int[] rayNewX = new int[5];
                        int[] rayNewY = new int[5];

                        rayX[0] = oldX - 100 - 100 * this.railGap;
                        rayY[0] = oldY;
                        rayX[1] = oldX - 100 - 70 * this.railGap;
                        rayY[1] = oldY - 70 * this.railGap;
                        rayX[2] = oldX;
                        rayY[2] = oldY - 100 * this.railGap;
                        rayX[3] = oldX + 70 * this.railGap;
                        rayY[3] = oldY - 70 * this.railGap;
                        rayX[4] = oldX + 100 * this.railGap;
                        rayY[4] = oldY;

                        rayNewX[0] = newX - 100 - 100 * this.railGap;
                        rayNewY[0] = newY;
                        rayNewX[1] = newX - 100 - 70 * this.railGap;
                        rayNewY[1] = newY - 70 * this.railGap;
                        rayNewX[2] = newX;
                        rayNewY[2] = newY - 100 * this.railGap;
                        rayNewX[3] = newX + 70 * this.railGap;
                        rayNewY[3] = newY - 70 * this.railGap;
                        rayNewX[4] = newX + 100 * this.railGap;
                        rayNewY[4] = newY;

                        for (int k = 0; k < this.upperRails.length; k++) {
                            int cellCorner0 = this.upperRails[k].x1Corner;
                            switch (this.upperRails[k].x1Corner) {
                                case 0:
                                    cellCorner0 = 0;
                                    break;
                                case 1:
                                    cellCorner0 = 0;
                                    break;
                                case 2:
                                    cellCorner0 = 1;
                                    break;
                                case 3:
                                    cellCorner0 = 1;
                                    break;
                            }
                            int cellX1 = this.walls[this.upperRails[k].x1Wall].startX[cellCorner0];

                            int cellCorner1 = this.upperRails[k].y1Corner;
                            switch (this.upperRails[k].y1Corner) {
                                case 0:
                                    cellCorner1 = 0;
                                    break;
                                case 1:
                                    cellCorner1 = 1;
                                    break;
                                case 2:
                                    cellCorner1 = 1;
                                    break;
                                case 3:
                                    cellCorner1 = 0;
                                    break;
                            }
                            int cellY1 = this.walls[this.upperRails[k].y1Wall].startY[cellCorner1];

                            int cellCorner2 = this.upperRails[k].x2Corner;
                            switch (this.upperRails[k].x2Corner) {
                                case 0:
                                    cellCorner2 = 0;
                                    break;
                                case 1:
                                    cellCorner2 = 0;
                                    break;
                                case 2:
                                    cellCorner2 = 1;
                                    break;
                                case 3:
                                    cellCorner2 = 1;
                                    break;
                            }
                            int cellX2 = this.walls[this.upperRails[k].x2Wall].startX[cellCorner2];

                            for (int p = 0; p < 5; p++) {
                                if (rayY[p] >= cellY1 && rayNewY[p] <= cellY1 && cellX1 <= rayNewX[p] && cellX2 >= rayX[p]) {
                                    int slope = ratioPercent(rayNewY[p] - rayY[p], rayNewX[p] - rayX[p]);
                                    if (slope < ratioPercent(cellY1 - rayY[p], cellX1 - rayX[p]) || slope > ratioPercent(cellY1 - rayY[p], cellX2 - rayX[p])) {
                                        hitY = true;
                                        break;
                                    }
                                }
                            }
                            if (hitY) {
                                break;
                            }
                        }
                    }

                    // Moving right, the rays sit on the ball's right half and are tested against
                    // the vertical rightRails, whose end points are x1 with y1 and y2.
                    if (newX > oldX) {
                        int[] rayX = new int[5];
                        int[] rayY = new int[5];
                        int[] rayNewX = new int[5];
                        int[] rayNewY = new int[5];

                        rayX[0] = oldX;
                        rayY[0] = oldY + 100 + 100 * this.railGap;
                        rayX[1] = oldX + 70 * this.railGap;
                        rayY[1] = oldY + 100 + 70 * this.railGap;
                        rayX[2] = oldX + 100 * this.railGap;
                        rayY[2] = oldY;
                        rayX[3] = oldX + 70 * this.railGap;
                        rayY[3] = oldY - 70 * this.railGap;
                        rayX[4] = oldX;
                        rayY[4] = oldY - 100 * this.railGap;

                        rayNewX[0] = newX;
                        rayNewY[0] = newY + 100 + 100 * this.railGap;
                        rayNewX[1] = newX + 70 * this.railGap;
                        rayNewY[1] = newY + 100 + 70 * this.railGap;
                        rayNewX[2] = newX + 100 * this.railGap;
                        rayNewY[2] = newY;
                        rayNewX[3] = newX + 70 * this.railGap;
                        rayNewY[3] = newY - 70 * this.railGap;
                        rayNewX[4] = newX;
                        rayNewY[4] = newY - 100 * this.railGap;

                        // Horizontal and vertical motion are tested separately, so a diagonal move
                        // can hit on both axes in the same pass.
                        for (int k = 0; k < this.rightRails.length; k++) {
                            int cellCorner0 = this.rightRails[k].x1Corner;
                            switch (this.rightRails[k].x1Corner) {
                                case 0:
                                    cellCorner0 = 0;
                                    break;
                                case 1:
                                    cellCorner0 = 0;
                                    break;
                                case 2:
                                    cellCorner0 = 1;
                                    break;
                                case 3:
                                    cellCorner0 = 1;
                                    break;
                            }
                            int cellX1 = this.walls[this.rightRails[k].x1Wall].startX[cellCorner0];

                            int cellCorner1 = this.rightRails[k].y1Corner;
                            switch (this.rightRails[k].y1Corner) {
                                case 0:
                                    cellCorner1 = 0;
                                    break;
                                case 1:
                                    cellCorner1 = 1;
                                    break;
                                case 2:
                                    cellCorner1 = 1;
                                    break;
                                case 3:
                                    cellCorner1 = 0;
                                    break;
                            }
                            int cellY1 = this.walls[this.rightRails[k].y1Wall].startY[cellCorner1];

                            int cellCorner2 = this.rightRails[k].y2Corner;
                            switch (this.rightRails[k].y2Corner) {
                                case 0:
                                    cellCorner2 = 0;
                                    break;
                                case 1:
                                    cellCorner2 = 1;
                                    break;
                                case 2:
                                    cellCorner2 = 1;
                                    break;
                                case 3:
                                    cellCorner2 = 0;
                                    break;
                            }
                            int cellY2 = this.walls[this.rightRails[k].y2Wall].startY[cellCorner2];

                            // The crossing is checked on x, and the direction test uses
                            // inverseRatioPercent, rise over run, against both rail ends; both
                            // bounds must hold.
                            for (int p = 0; p < 5; p++) {
                                if (rayX[p] <= cellX1 && rayNewX[p] >= cellX1 && cellY1 <= rayNewY[p] && cellY2 >= rayY[p]) {
                                    int slope = inverseRatioPercent(rayNewY[p] - rayY[p], rayNewX[p] - rayX[p]);
                                    if (slope >= inverseRatioPercent(cellY1 - rayY[p], cellX1 - rayX[p]) && slope <= inverseRatioPercent(cellY2 - rayY[p], cellX1 - rayX[p])) {
                                        hitX = true;
                                        break;
                                    }
                                }
                            }
                            if (hitX) {
                                break;
                            }
                        }
                    } else if (newX < oldX) {
                        // Moving left mirrors the rightward test against leftRails.
                        int[] rayX = new int[5];
                        int[] rayY = new int[5];
                        int[] rayNewX = new int[5];
                        int[] rayNewY = new int[5];

                        rayX[0] = oldX;
                        rayY[0] = oldY + 100 + 100 * this.railGap;
                        rayX[1] = oldX - 100 - 70 * this.railGap;
                        rayY[1] = oldY + 100 + 70 * this.railGap;
                        rayX[2] = oldX - 100 - 100 * this.railGap;
                        rayY[2] = oldY;
                        rayX[3] = oldX - 100 - 70 * this.railGap;
                        rayY[3] = oldY - 70 * this.railGap;
                        rayX[4] = oldX;
                        rayY[4] = oldY - 100 * this.railGap;

                        rayNewX[0] = newX;
                        rayNewY[0] = newY + 100 + 100 * this.railGap;
                        rayNewX[1] = newX - 100 - 70 * this.railGap;
                        rayNewY[1] = newY + 100 + 70 * this.railGap;
                        rayNewX[2] = newX - 100 - 100 * this.railGap;
                        rayNewY[2] = newY;
                        rayNewX[3] = newX - 100 - 70 * this.railGap;
                        rayNewY[3] = newY - 70 * this.railGap;
                        rayNewX[4] = newX;
                        rayNewY[4] = newY - 100 * this.railGap;

                        for (int k = 0; k < this.leftRails.length; k++) {
                            int cellCorner0 = this.leftRails[k].x1Corner;
                            switch (this.leftRails[k].x1Corner) {
                                case 0:
                                    cellCorner0 = 0;
                                    break;
                                case 1:
                                    cellCorner0 = 0;
                                    break;
                                case 2:
                                    cellCorner0 = 1;
                                    break;
                                case 3:
                                    cellCorner0 = 1;
                                    break;
                            }
                            int cellX1 = this.walls[this.leftRails[k].x1Wall].startX[cellCorner0];

                            int cellCorner1 = this.leftRails[k].y1Corner;
                            switch (this.leftRails[k].y1Corner) {
                                case 0:
                                    cellCorner1 = 0;
                                    break;
                                case 1:
                                    cellCorner1 = 1;
                                    break;
                                case 2:
                                    cellCorner1 = 1;
                                    break;
                                case 3:
                                    cellCorner1 = 0;
                                    break;
                            }
                            int cellY1 = this.walls[this.leftRails[k].y1Wall].startY[cellCorner1];

                            int cellCorner2 = this.leftRails[k].y2Corner;
                            switch (this.leftRails[k].y2Corner) {
                                case 0:
                                    cellCorner2 = 0;
                                    break;
                                case 1:
                                    cellCorner2 = 1;
                                    break;
                                case 2:
                                    cellCorner2 = 1;
                                    break;
                                case 3:
                                    cellCorner2 = 0;
                                    break;
                            }
                            int cellY2 = this.walls[this.leftRails[k].y2Wall].startY[cellCorner2];

                            for (int p = 0; p < 5; p++) {
                                if (rayX[p] >= cellX1 && rayNewX[p] <= cellX1 && cellY1 <= rayNewY[p] && cellY2 >= rayY[p]) {
                                    int slope = inverseRatioPercent(rayNewY[p] - rayY[p], rayNewX[p] - rayX[p]);
                                    if (slope <= inverseRatioPercent(cellY1 - rayY[p], cellX1 - rayX[p]) && slope >= inverseRatioPercent(cellY2 - rayY[p], cellX1 - rayX[p])) {
                                        hitX = true;
                                        break;
                                    }
                                }
                            }
                            if (hitX) {
                                break;
                            }
                        }
                    }

                    // The rebound keeps 5/8 of the speed normally and 2/8 with turboCupOn. For
                    // example, a velocity of 80 becomes -50, or -20 with turboCupOn. Integer division
                    // truncates towards zero, so small velocities die out.
                    if (hitY) {
                        this.ballY = oldY;
                        if (!this.progress.turboCupOn) {
                            this.ballVelY = -this.ballVelY * 5 / 8;
                        } else {
                            this.ballVelY = -this.ballVelY * 2 / 8;
                        }
                    }
                    if (hitX) {
                        this.ballX = oldX;
                        if (!this.progress.turboCupOn) {
                            this.ballVelX = -this.ballVelX * 5 / 8;
                        } else {
                            this.ballVelX = -this.ballVelX * 2 / 8;
                        }
                    }

                    // Without a hit the loop ends; on a second pass that still hits, stuck is
                    // already true, so the ball returns to its old position and stops.
                    if (!hitY && !hitX) {
                        collisionLoop = false;
                    } else if (stuck) {
                        collisionLoop = false;
                        this.ballY = oldY;
                        this.ballX = oldX;
                        this.ballVelY = this.ballVelX = 0;
                    }
                    // Set after every pass, so it marks any pass after the first.
                    stuck = true;
                }
            }

            // The tilt angles set the board transform, and the point 1400 units up, transformed,
            // becomes zCorrection: the screen offset used for the key and holes and the depth of
            // the wall sides.
            Transform t = new Transform();
            t.rotateY(this.tiltY);
            t.rotateZ(this.tiltX);
            Point3D zCorrection = t.transformPoint(new Point3D(0, 0, 2 * this.ballRadius * 100));
            // The board is a fixed square from -82 to 82 around the shaken centre, filled from its
            // corner 0 to corner 2.
            Bounds bounds = new Bounds(-82, -82, 82, 82);
            bounds.updateCorners(t, width / 2, height / 2);

            g.setColor(95, 106, 120);
            g.fillRect(bounds.cornerX[0], bounds.cornerY[0], bounds.cornerX[2] - bounds.cornerX[0], bounds.cornerY[2] - bounds.cornerY[0]);

            // The threshold compares squared distances, so no square root is needed: 250000 is 500
            // units, and the inner sinking radius of a quarter of it is 250 units.
            int interactThreshold = this.captureRadius * this.captureRadius * 10000;
            // The key is placed and drawn only while waiting; the ball touching it starts the
            // key's motion, which key.step carries on later in the frame.
            this.key.updatePosition(t, width / 2 + zCorrection.x, height / 2 + zCorrection.y);
            // The key is drawn and collectable only while key.waiting holds. Touching it calls
            // key.start().
            if (this.key.waiting) {
                g.drawImage(this.keyImage, this.key.x, this.key.y, Graphics.HCENTER | Graphics.VCENTER);
                if (distanceSquared(this.ballX, this.ballY, this.key.scaledX, this.key.scaledY) < interactThreshold) {
                    this.key.start();
                }
            }

            // Reset every frame, so the ball is drawn sunk only in frames where it is inside a
            // hole's inner radius.
            this.ballSinking = false;
            for (int i = 0; i < this.holes.length; i++) {
                this.holes[i].updateScreenPosition(t, width / 2 + zCorrection.x, height / 2 + zCorrection.y);
                // Type 0 and type 1 holes use fixed images; type 2 holes pick one of three images
                // from spinFrame.
                if (this.holes[i].type == 0) {
                    g.drawImage(this.holeImage, this.holes[i].x, this.holes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                } else if (this.holes[i].type == 1) {
                    g.drawImage(this.exitHoleImage, this.holes[i].x, this.holes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                } else if (this.holes[i].type == 2) {
                    switch (this.spinFrame) {
                        case 0:
                            g.drawImage(this.spinHoleImage0, this.holes[i].x, this.holes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 1:
                            g.drawImage(this.spinHoleImage1, this.holes[i].x, this.holes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 2:
                            g.drawImage(this.spinHoleImage2, this.holes[i].x, this.holes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                    }
                }

                int holeDist = distanceSquared(this.ballX, this.ballY, this.holes[i].scaledX, this.holes[i].scaledY);
                if (holeDist < interactThreshold) {
                    // Inside the capture radius the ball sinks. An exit hole (type 1) completes the
                    // level, and a type 2 hole starts the sparkle effect towards that hole's second
                    // point.
                    if (holeDist < interactThreshold / 4) {
                        // While a shake runs the ball is not snapped to the hole centre, so the
                        // shake velocity can still move it.
                        if (this.shakeTimer == 0) {
                            this.ballX = this.holes[i].scaledX;
                            this.ballY = this.holes[i].scaledY;
                        }
                        if (this.holes[i].type == 1) {
                            this.levelComplete = true;
                        } else if (this.holes[i].type == 2) {
                            // The sparkle starts at the hole's board-level screen position (its
                            // drawn position less zCorrection) and heads for the hole's second
                            // point.
                            this.teleport.start(this.holes[i].x - zCorrection.x, this.holes[i].y - zCorrection.y, this.holes[i].scaledTargetX, this.holes[i].scaledTargetY);
                        }
                        this.ballSinking = true;
                    }
                    // Inside the capture radius the velocity is cut to 60% and pushed towards the
                    // hole centre by holeDist / 1024. For example, 400 units right of the hole
                    // gives holeDist 160000, so a velocity of 100 becomes 60 - 156 = -96.
                    if (this.shakeTimer == 0) {
                        if (this.ballX - this.holes[i].scaledX > 0) {
                            this.ballVelX = this.ballVelX * 6 / 10 - holeDist / 1024;
                        } else {
                            this.ballVelX = this.ballVelX * 6 / 10 + holeDist / 1024;
                        }
                        if (this.ballY - this.holes[i].scaledY > 0) {
                            this.ballVelY = this.ballVelY * 6 / 10 - holeDist / 1024;
                        } else {
                            this.ballVelY = this.ballVelY * 6 / 10 + holeDist / 1024;
                        }
                    }
                }
            }

            // Wall sides are drawn in two passes so depth looks right: a side lying past the ball,
            // seen along the tilt, is drawn before the ball and the others after it. The two
            // conditions are complementary, so each non-magnet side is drawn exactly once.
            g.setColor(49, 67, 112);

            // Wall sides behind the ball
            for (int i = 0; i < this.walls.length; i++) {
                // Wall corners are transformed only in this first pass; the second pass and the
                // wall tops reuse them.
                this.walls[i].updateCorners(t, width / 2, height / 2);
                // The magnet's wall gets striped sides in both passes, whatever the ball position.
                if (this.magnet.wallIndex == i) {
                    if (this.tiltY < 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[1], 3, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 5, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.setColor(0, 0, 0);
                        g.fillRect(this.walls[i].cornerX[1] + 3, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 7, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[2] - 5, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[2] - 7, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[2] - 3, this.walls[i].cornerY[1], 3, zCorrection.y);
                    } else if (this.tiltY != 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[0] + zCorrection.y, 3, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 5, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.setColor(0, 0, 0);
                        g.fillRect(this.walls[i].cornerX[1] + 3, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 7, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[3] - 5, this.walls[i].cornerY[3] + zCorrection.y, 2, -zCorrection.y);
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[3] - 7, this.walls[i].cornerY[3] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[3] - 3, this.walls[i].cornerY[3] + zCorrection.y, 3, -zCorrection.y);
                    }

                    if (this.tiltX < 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[0] + zCorrection.x, this.walls[i].cornerY[0], -zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                    } else if (this.tiltX != 0) {
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[3], this.walls[i].cornerY[3], zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                    }
                    g.setColor(49, 67, 112);
                } else {
                    // With tiltY below 0 the side along corner 1 shows, drawn here if the wall's
                    // startY[1] is at or above the ball; with tiltY above 0 the opposite side
                    // shows. The X sides follow the same rule with startX.
                    if (this.tiltY < 0) {
                        if (this.walls[i].startY[1] <= this.ballY) {
                            g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[1], this.walls[i].cornerX[2] - this.walls[i].cornerX[1] + zCorrection.x, zCorrection.y);
                        }
                    } else if (this.tiltY != 0 && this.walls[i].startY[0] >= this.ballY) {
                        g.fillRect(this.walls[i].cornerX[0], this.walls[i].cornerY[0] + zCorrection.y, this.walls[i].cornerX[3] - this.walls[i].cornerX[0] + zCorrection.x, -zCorrection.y);
                    }

                    if (this.tiltX < 0) {
                        if (this.walls[i].startX[0] >= this.ballX) {
                            g.fillRect(this.walls[i].cornerX[0] + zCorrection.x, this.walls[i].cornerY[0], -zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                        }
                    } else if (this.tiltX != 0 && this.walls[i].startX[1] <= this.ballX) {
                        g.fillRect(this.walls[i].cornerX[3], this.walls[i].cornerY[3], zCorrection.x, -this.walls[i].cornerY[3] + this.walls[i].cornerY[2] - zCorrection.y);
                    }
                }
            }

            if (!this.ballSinking) {
                // The rolling ball is drawn at height (14 - 4) * 100 = 1000, a little lower than
                // the 1400 used for holes.
                Point3D ballPos = t.transformPoint(new Point3D(this.ballX, this.ballY, (this.ballRadius * 2 - this.railGap) * 100));
                // While the sparkle effect fades, its fadeTimer 0..3 picks one of the four tilt
                // frames; other values draw no ball.
                if (this.teleport.fading) {
                    switch (this.teleport.fadeTimer) {
                        case 0:
                            g.drawImage(this.ballTiltA, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 1:
                            g.drawImage(this.ballTiltB, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 2:
                            g.drawImage(this.ballTiltC, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 3:
                            g.drawImage(this.ballTiltD, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                    }
                } else if (this.ballFrame == 0) {
                    g.drawImage(this.ballImage, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(this.ballImageAlt, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                // The sunk ball is drawn at height 1400, the same height the holes use through
                // zCorrection, so it sits in the hole.
                Point3D ballPos = t.transformPoint(new Point3D(this.ballX, this.ballY, this.ballRadius * 2 * 100));
                g.drawImage(this.ballSunkImage, ballPos.x + width / 2, ballPos.y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Wall sides in front of the ball
            for (int i = 0; i < this.walls.length; i++) {
                // Second pass: same drawing as the first, with the comparisons against the ball
                // reversed.
                if (this.magnet.wallIndex == i) {
                    if (this.tiltY < 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[1], 3, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 5, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.setColor(0, 0, 0);
                        g.fillRect(this.walls[i].cornerX[1] + 3, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 7, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[2] - 5, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[2] - 7, this.walls[i].cornerY[1], 2, zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[2] - 3, this.walls[i].cornerY[1], 3, zCorrection.y);
                    } else if (this.tiltY != 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[0] + zCorrection.y, 3, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 5, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.setColor(0, 0, 0);
                        g.fillRect(this.walls[i].cornerX[1] + 3, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[1] + 7, this.walls[i].cornerY[0] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[3] - 5, this.walls[i].cornerY[3] + zCorrection.y, 2, -zCorrection.y);
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[3] - 7, this.walls[i].cornerY[3] + zCorrection.y, 2, -zCorrection.y);
                        g.fillRect(this.walls[i].cornerX[3] - 3, this.walls[i].cornerY[3] + zCorrection.y, 3, -zCorrection.y);
                    }

                    if (this.tiltX < 0) {
                        g.setColor(43, 60, 125);
                        g.fillRect(this.walls[i].cornerX[0] + zCorrection.x, this.walls[i].cornerY[0], -zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                    } else if (this.tiltX != 0) {
                        g.setColor(82, 18, 0);
                        g.fillRect(this.walls[i].cornerX[3], this.walls[i].cornerY[3], zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                    }
                } else {
                    g.setColor(49, 67, 112);
                    if (this.tiltY < 0) {
                        if (this.walls[i].startY[1] > this.ballY) {
                            g.fillRect(this.walls[i].cornerX[1], this.walls[i].cornerY[1], this.walls[i].cornerX[2] - this.walls[i].cornerX[1] + zCorrection.x, zCorrection.y);
                        }
                    } else if (this.tiltY != 0 && this.walls[i].startY[0] < this.ballY) {
                        g.fillRect(this.walls[i].cornerX[0], this.walls[i].cornerY[0] + zCorrection.y, this.walls[i].cornerX[3] - this.walls[i].cornerX[0] + zCorrection.x, -zCorrection.y);
                    }

                    if (this.tiltX < 0) {
                        if (this.walls[i].startX[0] < this.ballX) {
                            g.fillRect(this.walls[i].cornerX[0] + zCorrection.x, this.walls[i].cornerY[0], -zCorrection.x, this.walls[i].cornerY[1] - this.walls[i].cornerY[0] + zCorrection.y);
                        }
                    } else if (this.tiltX != 0 && this.walls[i].startX[1] > this.ballX) {
                        g.fillRect(this.walls[i].cornerX[3], this.walls[i].cornerY[3], zCorrection.x, -this.walls[i].cornerY[3] + this.walls[i].cornerY[2] - zCorrection.y);
                    }
                }
            }

            // Wall tops are drawn last over the sides and ball; the wall whose index equals
            // key.index is drawn in red.
            g.setColor(65, 110, 242);
            for (int i = 0; i < this.walls.length; i++) {
                // key.index is compared with every wall index, so a value matching no wall, such
                // as 1000, leaves every top blue.
                if (i == this.key.index) {
                    g.setColor(200, 0, 0);
                    g.fillRect(this.walls[i].cornerX[0], this.walls[i].cornerY[0], this.walls[i].cornerX[2] - this.walls[i].cornerX[0], this.walls[i].cornerY[2] - this.walls[i].cornerY[0]);
                    g.setColor(65, 110, 242);
                } else {
                    g.fillRect(this.walls[i].cornerX[0], this.walls[i].cornerY[0], this.walls[i].cornerX[2] - this.walls[i].cornerX[0], this.walls[i].cornerY[2] - this.walls[i].cornerY[0]);
                }
            }

            // Rail outlines are drawn only with extraEffectOn. The last entry of each rail list is
            // skipped when key.index is not 1000, and one more when the magnet is active.
            if (this.progress.extraEffectOn) {
                // offset counts the trailing rail entries left out of the outline loops.
                int offset = 0;
                if (this.key.index != 1000) {
                    offset++;
                }
                if (this.magnet.present) {
                    offset++;
                }

                g.setColor(57, 89, 177);
                for (int i = 0; i < this.leftRails.length - offset; i++) {
                    g.drawLine(this.walls[this.leftRails[i].x1Wall].cornerX[this.leftRails[i].x1Corner], this.walls[this.leftRails[i].y1Wall].cornerY[this.leftRails[i].y1Corner], this.walls[this.leftRails[i].x2Wall].cornerX[this.leftRails[i].x2Corner], this.walls[this.leftRails[i].y2Wall].cornerY[this.leftRails[i].y2Corner] - 1);
                }
                for (int i = 0; i < this.upperRails.length - offset; i++) {
                    g.drawLine(this.walls[this.upperRails[i].x1Wall].cornerX[this.upperRails[i].x1Corner], this.walls[this.upperRails[i].y1Wall].cornerY[this.upperRails[i].y1Corner] - 1, this.walls[this.upperRails[i].x2Wall].cornerX[this.upperRails[i].x2Corner] - 1, this.walls[this.upperRails[i].y2Wall].cornerY[this.upperRails[i].y2Corner] - 1);
                }

                g.setColor(100, 174, 255);
                for (int i = 0; i < this.rightRails.length - offset; i++) {
                    g.drawLine(this.walls[this.rightRails[i].x1Wall].cornerX[this.rightRails[i].x1Corner], this.walls[this.rightRails[i].y1Wall].cornerY[this.rightRails[i].y1Corner], this.walls[this.rightRails[i].x2Wall].cornerX[this.rightRails[i].x2Corner], this.walls[this.rightRails[i].y2Wall].cornerY[this.rightRails[i].y2Corner] - 1);
                }
                for (int i = 0; i < this.lowerRails.length - offset; i++) {
                    g.drawLine(this.walls[this.lowerRails[i].x1Wall].cornerX[this.lowerRails[i].x1Corner], this.walls[this.lowerRails[i].y1Wall].cornerY[this.lowerRails[i].y1Corner], this.walls[this.lowerRails[i].x2Wall].cornerX[this.lowerRails[i].x2Corner] - 1, this.walls[this.lowerRails[i].y2Wall].cornerY[this.lowerRails[i].y2Corner]);
                }
            }

            // key.step and the sparkle update run only while not paused. When the sparkle
            // finishes, the ball is placed at its target, stopped, and the fade begins.
            if (!this.progress.hasSavedGame) {
                this.key.step(this.walls);
                this.teleport.update();
                if (this.teleport.finished) {
                    this.ballX = this.teleport.targetX;
                    this.ballY = this.teleport.targetY;
                    this.ballVelX = 0;
                    this.ballVelY = 0;
                    this.teleport.beginFade();
                }
            }

            // The sparkle is drawn every frame, paused or not.
            this.teleport.draw(g);

            // The magnet image sits at the top-left corner of its wall.
            if (this.magnet.present) {
                g.drawImage(this.magnetImage, this.walls[this.magnet.wallIndex].cornerX[0], this.walls[this.magnet.wallIndex].cornerY[0] - 1, Graphics.TOP | Graphics.LEFT);
            }

            long now = System.currentTimeMillis();
            // While paused, playTime is not updated, and unpausing in updateGame moves startTime
            // so the clock resumes where it stopped.
            if (this.progress.hasSavedGame) {
                g.drawImage(this.pauseLabel, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // playTime holds milliseconds played. It is frozen while paused, so the clock stops
                // during a pause.
                this.progress.playTime = now - this.startTime;
                // On the level with index 1, i.e. the second level, the help text appears whenever
                // the ball sinks without finishing.
                if (this.progress.currentLevel == 1 && this.ballSinking && !this.levelComplete) {
                    g.drawImage(this.helpText, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // The clock shows minutes and seconds as two digit images each, e.g. playTime 125000 shows
            // 02 and 05.
            int minutes = (int) this.progress.playTime / 60000;
            int seconds = (int) (this.progress.playTime % 60000L) / 1000;
            g.drawImage(this.digitImages[minutes / 10], 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.digitImages[minutes % 10], 5, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.digitImages[seconds / 10], 12, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.digitImages[seconds % 10], 17, 0, Graphics.LEFT | Graphics.TOP);

            // Level number from currentLevel+1 is drawn right to left, ones digit first.
            int levelDigit = this.progress.currentLevel + 1;
            g.drawImage(this.digitImages[levelDigit % 10], getWidth() - 2, 0, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.digitImages[levelDigit / 10], getWidth() - 7, 0, Graphics.TOP | Graphics.RIGHT);

        } else if (this.transitionY < getHeight()) {
            // On the first transition frame, lastLevel is decided and the time recorded in whole
            // seconds, except with turboCupOn.
            if (this.transitionY == 0) {
                if (this.progress.currentLevel == this.progress.slotCount - 1) {
                    this.lastLevel = true;
                } else {
                    this.lastLevel = false;
                }
                if (!this.progress.turboCupOn) {
                    this.progress.recordTime((int) (this.progress.playTime / 1000L));
                }
            }

            // loadLevel released the title image, so the result background is loaded here on the
            // first transition frame.
            if (this.titleImage == null) {
                try {
                    this.titleImage = Image.createImage("/high.png");
                } catch (Exception e) {
                }
            }
            // The background hangs above the screen and slides down with the panels, which are
            // anchored by their bottom edge at transitionY.
            g.drawImage(this.titleImage, 0, -getHeight() + this.transitionY, Graphics.LEFT | Graphics.TOP);
            if (!this.lastLevel) {
                g.drawImage(this.menuPanel, getWidth(), this.transitionY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.drawImage(this.continuePanel, 0, this.transitionY, Graphics.BOTTOM | Graphics.LEFT);
            // Moving 9 pixels per frame, the slide lasts height / 9 frames, about 24 frames (1.2
            // s) on a 208-pixel screen.
            this.transitionY += 9;
            // Select is discarded during the slide, so a press made then does not skip the result
            // screen.
            this.selectPressed = false;

        } else {
            // After the slide the background rests at the origin and the letters and fireworks are
            // drawn each frame.
            g.drawImage(this.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // The letters are created once, on the first frame after the slide. updateGame only accepts
            // input once letterW exists.
            if (this.letterW == null) {
                this.letterW = new ParticleSystem(getWidth(), 0, getWidth() / 2, getHeight() / 2, 0, 0);
            }
            if (this.letterI == null) {
                this.letterI = new ParticleSystem(getWidth(), 0, getWidth() / 2, getHeight() / 2, 1, 0);
            }
            if (this.letterN == null) {
                this.letterN = new ParticleSystem(getWidth(), 0, getWidth() / 2, getHeight() / 2, 2, 0);
            }

            if (this.lastLevel) {
                // On the last level five firework systems are created once and drawn every frame
                // after that.
                if (this.fireworks == null) {
                    this.fireworks = new ParticleSystem[5];
                    for (int i = 0; i < this.fireworks.length; i++) {
                        this.fireworks[i] = new ParticleSystem(getWidth() / 2, getHeight() / 2, i, i * 2, 0, 1);
                    }
                }
                for (int i = 0; i < this.fireworks.length; i++) {
                    this.fireworks[i].draw(g);
                }
            }

            this.letterW.draw(g);
            this.letterI.draw(g);
            this.letterN.draw(g);

            // The menu panel is left out on the last level; updateGame then has no next-level
            // step.
            if (!this.lastLevel) {
                g.drawImage(this.menuPanel, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.drawImage(this.continuePanel, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        // The game screen clears needsRedraw each frame, so on returning to help drawHelp redraws
        // only when updateMenu has set it again.
        this.needsRedraw = false;
    }

    /**
     * Returns a as a percentage of b: (30, 10) gives 300. With b zero it returns 500 * a, so (30,
     * 0) gives 15000.
     */
    public final int inverseRatioPercent(int a, int b) {
        if (b != 0) {
            return 100 * a / b;
        }
        return 500 * a;
    }

    /**
     * Returns b as a percentage of a: (10, 30) gives 300. With a zero it returns 500 * b.
     */
    public final int ratioPercent(int a, int b) {
        if (a != 0) {
            return 100 * b / a;
        }
        return 500 * b;
    }

    /**
     * Compared with squared thresholds, so no square root is needed.
     */
    public final int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Releases every per-level object. Callers set inGame to false first, because drawGame
     * dereferences all of these fields.
     */
    public final void unloadLevel() {
        this.walls = null;
        this.holes = null;
        this.upperRails = null;
        this.lowerRails = null;
        this.rightRails = null;
        this.leftRails = null;
        this.key = null;
        this.magnet = null;
        this.teleport = null;
    }

    /**
     * Resets every per-level field, releases menu and title images, then reads the level resource.
     * inGame is set before reading, so a read failure still leaves the game screen active with
     * whatever was read.
     */
    public final void loadLevel(String path) {
        this.tiltY = 0;
        this.tiltX = 0;
        this.prevTiltY = 1000;
        this.prevTiltX = 1000;
        this.ballVelX = 0;
        this.ballVelY = 0;
        this.motionAccum = 0;
        this.ballFrame = 0;
        this.spinTick = 0;
        this.spinFrame = 0;
        this.shakeX = this.shakeY = 0;
        this.shakeVelX = this.shakeVelY = 0;
        this.shakeTimer = 0;
        this.shakeAmp = 0;
        this.repeatTimer = 0;
        this.arrowFrame = 0;
        this.arrowDir = 1;
        this.transitionY = 0;
        // Loading a level always clears the pause and saved-game flag; updateMenu restores the
        // saved ball state after this returns.
        this.inGame = true;
        this.progress.hasSavedGame = false;
        this.selection = 0;
        this.levelComplete = false;
        this.lastLevel = false;
        this.ballSinking = false;
        this.needsRedraw = true;
        this.letterW = null;
        this.letterI = null;
        this.letterN = null;
        // The menu and title images are released to free memory during play; drawMenu and the
        // result transition reload them lazily.
        this.titleImage = null;
        this.menuBackground = null;
        this.menuArrow1 = null;
        this.menuArrow2 = null;
        this.menuArrow3 = null;
        this.logoImage = null;

        // The old level objects are released before the new ones are read, so nothing of the
        // previous level survives a partial read.
        unloadLevel();
        // The sparkle effect is created before reading and is not part of the level file.
        this.teleport = new SparkleEffect(0, 0, 8);

        // Level format: ball x and y, magnet flag and value, key flag and four values, walls,
        // holes, then four rail lists in the order upper, right, left, lower, each list prefixed
        // by a one-byte count.
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream ds = new DataInputStream(in);

        int levelIdx = 0;

        try {
            // Coordinate bytes are stored offset by 128, so they run from -128 to 127; the ball's
            // are then scaled by 1000 / 13, so byte 154 gives 2000 and byte 128 gives 0.
            this.ballX = 1000 * (ds.readUnsignedByte() - 128) / 13;
            this.ballY = 1000 * (ds.readUnsignedByte() - 128) / 13;

            // A flag byte of 1 is followed by the magnet's parameter byte; any other value makes
            // an empty Countdown.
            if (ds.readUnsignedByte() == 1) {
                this.magnet = new Countdown(ds.readUnsignedByte());
            } else {
                this.magnet = new Countdown();
            }

            // A flag byte of 1 is followed by four key bytes, the middle two offset by 128;
            // otherwise an empty Mover is made.
            if (ds.readUnsignedByte() == 1) {
                this.key = new Mover(ds.readUnsignedByte(), ds.readUnsignedByte() - 128, ds.readUnsignedByte() - 128, ds.readUnsignedByte());
            } else {
                this.key = new Mover();
            }

            // Each wall is four offset bytes passed to Bounds, the same constructor that builds
            // the board square in drawGame.
            this.walls = new Bounds[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.walls.length; levelIdx++) {
                this.walls[levelIdx] = new Bounds(ds.readUnsignedByte() - 128, ds.readUnsignedByte() - 128, ds.readUnsignedByte() - 128, ds.readUnsignedByte() - 128);
            }

            // Each hole has x, y and type; type 2 holes carry two more offset bytes for their
            // second point.
            this.holes = new Actor[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.holes.length; levelIdx++) {
                int hx = ds.readUnsignedByte() - 128;
                int hy = ds.readUnsignedByte() - 128;
                int holeType = ds.readUnsignedByte();
                // Only type 2 reads extra bytes, so the type must be read before deciding how many
                // bytes follow.
                if (holeType == 2) {
                    int hx2 = ds.readUnsignedByte() - 128;
                    int hy2 = ds.readUnsignedByte() - 128;
                    this.holes[levelIdx] = new Actor(hx, hy, holeType, hx2, hy2);
                } else {
                    this.holes[levelIdx] = new Actor(hx, hy, holeType);
                }
            }

            // Each rail is eight unsigned bytes: the wall indices and corner codes that drawGame
            // resolves into the rail's end points.
            this.upperRails = new MazeCell[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.upperRails.length; levelIdx++) {
                this.upperRails[levelIdx] = new MazeCell(ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte());
            }

            this.rightRails = new MazeCell[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.rightRails.length; levelIdx++) {
                this.rightRails[levelIdx] = new MazeCell(ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte());
            }

            this.leftRails = new MazeCell[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.leftRails.length; levelIdx++) {
                this.leftRails[levelIdx] = new MazeCell(ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte());
            }

            this.lowerRails = new MazeCell[ds.readUnsignedByte()];
            for (levelIdx = 0; levelIdx < this.lowerRails.length; levelIdx++) {
                this.lowerRails[levelIdx] = new MazeCell(ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte(), ds.readUnsignedByte());
            }
        } catch (Exception e) {
            // Any read error stops loading at that point; fields not yet read keep their values
            // from before, which after unloadLevel is null.
            System.out.print("\nEXCEPTION!!!");
        }
        try {
            ds.close();
        } catch (Exception e) {
        }
    }
}
