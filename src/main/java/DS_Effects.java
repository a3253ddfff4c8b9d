/*
 * Runs a racing game on a MIDP Canvas, driven by a state machine over menus, a level intro, the
 * race itself and several end screens. A background thread calls tick once per loop; tick draws
 * the current state into an off-screen image, and paint copies that image to the screen. Key
 * callbacks only record the last action and whether a key is held; the state handlers read and
 * clear those fields on the game thread. Each level fills a track-curve table that the race
 * renderer samples every frame to bend the road, place roadside objects and move a single rival.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DS_Effects extends Canvas implements Runnable {
    Display display;
    int screenWidth;
    int screenHeight;
    Font fontSmall;
    Font fontMedium;
    Font fontLarge;
    Image backBuffer;
    Graphics backGraphics;
    /**
     * One generator shared by all instances; it picks the rival's lane offset and sprite set when
     * a level starts and each time a rival is passed.
     */
    static Random random = new Random();
    /**
     * Read by run on every loop pass; once true, the loop exits at its next check.
     */
    boolean stopRequested;
    /**
     * run keeps looping only while this still refers to the running thread, so assigning a new
     * thread here ends any older loop.
     */
    Thread gameThread;
    boolean optionA;
    boolean optionB;
    int level;
    int centerX;
    int centerY;
    Image backgroundImage;
    Image[] riderFrames;
    Image[] enemyImages;
    Image[] riderAltFrames;
    Image roadImage;
    Image sideImage0;
    Image sideImage1;
    Image sideImage2;
    Image[] speedIcons;
    Image sparkImage0;
    Image sparkImage1;
    int roadImageWidth;
    /**
     * Half the road image width; it bounds lateralOffset to plus or minus this value.
     */
    int halfRoadWidth;
    /**
     * Codes for the state field, assigned 0 to 9 in the constructor; tick dispatches on them.
     */
    final int stateMenu;
    final int stateLevelIntro;
    final int stateRace;
    final int code3;
    final int stateGameOver;
    final int stateOptions;
    final int stateInfo;
    final int stateCongratulations;
    final int stateWin;
    final int stateTimeOut;
    /**
     * Codes stored in pendingAction by the key callbacks and compared against it by the menus and
     * the race.
     */
    final int actionUp;
    final int actionLeft;
    final int actionRight;
    final int actionDown;
    final int actionFire;
    /**
     * Rectangle the race clips drawing to, centred on the screen and clamped to its bounds in the
     * constructor.
     */
    int roadLeft;
    int roadRight;
    int roadTop;
    int roadBottom;
    /**
     * Milliseconds run sleeps after each frame. The options menu sets it to 40, 20 or 5.
     */
    int frameDelay;
    /**
     * Blink counter shared by the main menu and the options menu; it cycles from 0 to 9.
     */
    int blinkTimer;
    int stateTimer;
    int state;
    int introTimer;
    int mainMenuSel;
    int optionsSel;
    String playText;
    String optionsText;
    String infoText;
    String winText;
    String timeOutText;
    String levelPrefix;
    String gameOverText;
    String titleText;
    String slowText;
    String mediumText;
    String fastText;
    String speedText;
    String congratsText;
    String completedText;
    String keysText;
    String accKeyText;
    String leftKeyText;
    String rightKeyText;
    String decKeyText;
    int transitionTimer;
    /**
     * Set to 1 for a frame when the rider's position is outside the road edges; drawPlayerCar then
     * adds sparks.
     */
    int crashed;
    int levelParity;
    int laneRange;
    /**
     * Half-width of the road on each of the rowCount screen rows, narrowest at row 0 (top) and
     * widest at the bottom row.
     */
    int[] rowHalfWidth;
    /**
     * Per-row distance value. It sets the stripe phase and the track-curve lookahead for each row,
     * spaced wider near the top so stripes appear compressed there.
     */
    int[] rowPattern;
    // horizontal road offset for every position along the track
    byte[] trackCurve;
    /**
     * Track entries written per step by straight, curveLeft and curveRight; every segment boundary
     * must be a multiple of it.
     */
    int segmentLength;
    /**
     * Running horizontal offset carried from one segment to the next. Being a byte, it wraps
     * outside -128 to 127.
     */
    byte curveValue;
    int sideIndexB;
    int frameCount;
    /**
     * Distance travelled this level; it grows by speed each race frame and is reduced modulo
     * trackLength whenever trackCurve is indexed.
     */
    int stripeScroll;
    /**
     * Stripe phase. It falls by speed each frame and is wrapped back so it stays between -rowCount
     * and 0.
     */
    int trackPos;
    int trackLength;
    /**
     * Ranges from 1 to 16; UP raises it, DOWN and leaving the road lower it.
     */
    int speed;
    /**
     * Sideways shift added to every road x; positive moves the road right, which makes the rider
     * appear to move left.
     */
    int lateralOffset;
    /**
     * Index into the rider frame arrays, 0 to 4, where 2 is the neutral frame the code eases back
     * to.
     */
    int carFrame;
    int rowCount;
    int timeLeft;
    long lastTickMillis;
    /**
     * Screen y of road row 0; row r is drawn at rowBaseY + r.
     */
    int rowBaseY;
    int enemyBaseY;
    int sideBaseY0;
    int sideBaseY1;
    int sideBaseY2;
    int sideLeftX;
    int sideRightX;
    int sideIndexA;
    /**
     * Rival's lane offset from the road centre, between -11 and 11 because of the modulo by
     * laneRange - 4.
     */
    int enemyOffset;
    int enemyImageIndex;
    /**
     * Place shown in the race; it drops by one each time the rival scrolls past, and the race is
     * won when it reaches 1.
     */
    int racePosition;
    int carY;
    int colorLight;
    int colorDark;
    /**
     * Last action recorded by a key callback. Handlers that act once set it back to 0 so a held
     * key does not repeat the action.
     */
    int pendingAction;
    boolean keyHeld;
    int enemyX;
    /**
     * Rival's row relative to the road. Below 0 it is hidden, from 0 to 53 it is drawn with nearer
     * sprites as it grows, and at 54 it has been passed.
     */
    int enemyDistance;

    /**
     * Everything is set up here so that tick can run without further setup. Screen size comes from
     * getWidth and getHeight at construction time, and the back buffer matches it.
     */
    public DS_Effects(Display display) {
        stateMenu = 0;
        stateLevelIntro = 1;
        stateRace = 2;
        code3 = 3;
        stateGameOver = 4;
        stateOptions = 5;
        stateInfo = 6;
        stateCongratulations = 7;
        stateWin = 8;
        stateTimeOut = 9;
        actionUp = 1;
        actionLeft = 2;
        actionRight = 5;
        actionDown = 6;
        actionFire = 8;
        optionA = false;
        optionB = false;
        level = 1;
        playText = "Play";
        optionsText = "Options";
        infoText = "Info";
        winText = "You Win";
        timeOutText = "Time Out";
        levelPrefix = "Level ";
        gameOverText = "Game Over";
        titleText = "Moto Race";
        slowText = "Slow";
        mediumText = "Medium";
        fastText = "Fast";
        speedText = "Speed";
        congratsText = "Congratulations";
        completedText = "You have completed the game";
        keysText = "Keys";
        accKeyText = "'2' - ACC";
        leftKeyText = "'4' - LEFT";
        rightKeyText = "'6' - RIGHT";
        decKeyText = "'8' - DEC";
        transitionTimer = 0;
        crashed = 0;
        laneRange = 16;
        segmentLength = 4;
        curveValue = 0;
        trackLength = 4000;
        rowCount = 48;
        sideLeftX = -100;
        sideRightX = -100;
        sideIndexA = 0;
        pendingAction = 0;
        keyHeld = false;
        this.display = display;
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        riderFrames = new Image[5];
        riderAltFrames = new Image[5];
        enemyImages = new Image[12];
        speedIcons = new Image[8];
        // The menu background loads in its own try block, so a failure here does not stop the race
        // images from loading.
        try {
            backgroundImage = Image.createImage("/a");
        } catch (Exception _ex) {}
        // Races use 12 rival images: three sets of four, chosen by enemyImageIndex plus 0 to 3.
        try {
            roadImage = Image.createImage("/k");
            sideImage0 = Image.createImage("/t0");
            sideImage1 = Image.createImage("/t1");
            sideImage2 = Image.createImage("/t2");
            speedIcons[0] = Image.createImage("/c0");
            speedIcons[1] = Image.createImage("/c1");
            speedIcons[2] = Image.createImage("/c2");
            speedIcons[3] = Image.createImage("/c3");
            speedIcons[4] = Image.createImage("/c4");
            speedIcons[5] = Image.createImage("/c5");
            speedIcons[6] = Image.createImage("/c6");
            speedIcons[7] = Image.createImage("/c7");
            sparkImage0 = Image.createImage("/s0");
            sparkImage1 = Image.createImage("/s1");
            riderFrames[0] = Image.createImage("/m0");
            riderFrames[1] = Image.createImage("/m1");
            riderFrames[2] = Image.createImage("/m2");
            riderFrames[3] = Image.createImage("/m3");
            riderFrames[4] = Image.createImage("/m4");
            riderAltFrames[0] = Image.createImage("/f0");
            riderAltFrames[1] = Image.createImage("/f1");
            riderAltFrames[2] = Image.createImage("/f2");
            riderAltFrames[3] = Image.createImage("/f3");
            riderAltFrames[4] = Image.createImage("/f4");
            enemyImages[0] = Image.createImage("/e0");
            enemyImages[1] = Image.createImage("/e1");
            enemyImages[2] = Image.createImage("/e2");
            enemyImages[3] = Image.createImage("/e3");
            enemyImages[4] = Image.createImage("/e4");
            enemyImages[5] = Image.createImage("/e5");
            enemyImages[6] = Image.createImage("/e6");
            enemyImages[7] = Image.createImage("/e7");
            enemyImages[8] = Image.createImage("/e8");
            enemyImages[9] = Image.createImage("/e9");
            enemyImages[10] = Image.createImage("/e10");
            enemyImages[11] = Image.createImage("/e11");
        } catch (Exception _ex) {}
        stopRequested = false;
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Centres the road image horizontally. For example, a 176-wide screen with a 128-wide
        // image gives roadLeft 24 and roadRight 152. A 240-wide image gives roadLeft 0, and
        // roadRight is clamped from 240 to 176.
        roadLeft = centerX - (roadImage.getWidth() >> 1);
        if (roadLeft < 0) {
            roadLeft = 0;
        }
        roadRight = roadLeft + roadImage.getWidth();
        if (roadRight > screenWidth) {
            roadRight = screenWidth;
        }
        // The clip height covers the road image plus the rowCount road rows, centred vertically.
        roadTop = centerY - ((roadImage.getHeight() + rowCount) >> 1);
        if (roadTop < 0) {
            roadTop = 0;
        }
        roadBottom = centerY + ((roadImage.getHeight() + rowCount) >> 1);
        if (roadBottom > screenHeight) {
            roadBottom = screenHeight;
        }
        frameDelay = 20;
        blinkTimer = 0;
        stateTimer = 0;
        state = 0;
        introTimer = 0;
        mainMenuSel = 1;
        optionsSel = 2;
        stopRequested = false;
        rowHalfWidth = new int[rowCount];
        rowPattern = new int[rowCount];
        // With rowCount 48, segmentScale is 10240 / 48 = 213 under integer division. Row 0 then
        // gets half-width 16 and row 47 gets 16 + 12032 / 213 = 72.
        int segmentScale = 10240 / rowCount;
        for (int row = 0; row < rowCount; row++)
            rowHalfWidth[row] = laneRange + (row * 256) / segmentScale;

        // Rows 0 to 7 jump in steps of 20 and 1, while rows 28 to 47 step by 1. Distance therefore
        // packs densely near the bottom of the road and sparsely near the top.
        rowPattern[0] = 0;
        rowPattern[1] = 20;
        rowPattern[2] = 40;
        rowPattern[3] = 41;
        rowPattern[4] = 60;
        rowPattern[5] = 61;
        rowPattern[6] = 62;
        rowPattern[7] = 63;
        for (int k = 0; k < 8; k++)
            rowPattern[8 + k] = 80 + k;

        for (int l = 0; l < 12; l++)
            rowPattern[16 + l] = 100 + l;

        for (int i1 = 0; i1 < 20; i1++)
            rowPattern[28 + i1] = 120 + i1;

        // One byte per track position. The level builders overwrite every entry from 0 to 4000
        // before a race starts.
        trackCurve = new byte[trackLength];
        roadImageWidth = roadImage.getWidth();
        halfRoadWidth = roadImageWidth >> 1;
        transitionTimer = 0;
    }

    /**
     * Called once per frame by run. It forwards to the handler for the current state; the win and
     * time-out banners are drawn inline over the last race frame without clearing it.
     */
    void tick() {
        if (state == stateMenu)
            drawMainMenu();
        else if (state == stateOptions)
            drawOptionsMenu();
        else if (state == stateInfo)
            drawKeysHelp();
        else if (state == stateLevelIntro)
            showLevelIntro();
        else if (state == stateRace)
            runRace();
        else if (state == stateWin) {
            // Anchor 17 is HCENTER | TOP, so the text is centred on centerX with its top half a
            // line-height above centerY.
            drawOutlinedText(winText, fontLarge, 0, 16776960, centerX, centerY - (fontLarge.getHeight() >> 1), 17);
            // The post-increment compares the old value, so the banner stays for 61 ticks (values
            // 0 to 60) before the state changes.
            if (transitionTimer++ == 60) {
                transitionTimer = 0;
                level++;
                // Ten levels exist; finishing level 10 leads to the congratulations screen instead
                // of another intro.
                if (level == 11) {
                    pendingAction = 0;
                    state = stateCongratulations;
                } else {
                    state = stateLevelIntro;
                }
            }
        } else if (state == stateTimeOut) {
            drawOutlinedText(timeOutText, fontLarge, 0, 16776960, centerX, centerY - (fontLarge.getHeight() >> 1), 17);
            if (transitionTimer++ == 60) {
                transitionTimer = 0;
                pendingAction = 0;
                state = stateGameOver;
            }
        } else if (state == stateGameOver)
            showGameOver();
        else if (state == stateCongratulations)
            showCongratulations();
    }

    /**
     * Builds the track for level 2 as consecutive ranges that cover 0 to 4000. Traced through,
     * curveValue goes 0, -30, 15, -25, 55, 0, 50, 85, 0, so the road ends centred. racePosition 7
     * means six passes are needed to win.
     */
    void buildLevel2() {
        curveValue = 0;
        straight(0, 240);
        curveLeft(240, 360);
        curveRight(360, 540);
        straight(540, 600);
        curveLeft(600, 760);
        straight(760, 800);
        curveRight(800, 1120);
        straight(1120, 1600);
        curveLeft(1600, 1820);
        straight(1820, 2200);
        curveRight(2200, 2400);
        straight(2400, 2800);
        curveRight(2800, 2940);
        straight(2940, 3400);
        curveLeft(3400, 3740);
        straight(3740, 4000);
        racePosition = 7;
    }

    /**
     * The game thread stops at its next loop check, not immediately.
     */
    void requestStop() {
        stopRequested = true;
    }

    /**
     * Clears the screen, shows the completion text for 301 ticks, then returns to the main menu.
     * No key ends it early.
     */
    void showCongratulations() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setFont(fontLarge);
        backGraphics.setColor(16711680);
        backGraphics.drawString(congratsText, centerX, centerY - (fontLarge.getHeight() >> 1), 17);
        backGraphics.setFont(fontSmall);
        backGraphics.setColor(16777215);
        backGraphics.drawString(completedText, centerX, centerY + (fontLarge.getHeight() >> 1), 17);
        if (stateTimer++ == 300) {
            pendingAction = 0;
            stateTimer = 0;
            state = stateMenu;
        }
    }

    /**
     * Level 3 ranges also start and end with curveValue 0, passing through a peak of 90 between
     * 2200 and 2460. Seven passes are needed from position 8.
     */
    void buildLevel3() {
        curveValue = 0;
        straight(0, 240);
        curveLeft(240, 340);
        curveRight(340, 380);
        straight(380, 480);
        curveLeft(480, 540);
        straight(540, 600);
        curveRight(600, 720);
        straight(720, 800);
        curveLeft(800, 940);
        straight(940, 1000);
        curveRight(1000, 1080);
        straight(1080, 1600);
        curveLeft(1600, 1760);
        curveRight(1760, 2080);
        straight(2080, 2200);
        curveRight(2200, 2460);
        straight(2460, 3400);
        curveLeft(3400, 3760);
        straight(3760, 4000);
        racePosition = 8;
    }

    /**
     * Makes this canvas current and starts a game thread unless one is already running without a
     * stop request. Any exception is swallowed.
     */
    void startGame() {
        try {
            display.setCurrent(this);
            // After a stop request, the new Thread replaces gameThread; the old loop then fails
            // its identity check even though stopRequested is reset to false.
            if (gameThread == null || stopRequested) {
                stopRequested = false;
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception _ex) {}
    }

    /**
     * Runs one race frame. It applies input, draws the road rows, roadside objects, rider and
     * rival in depth order, checks going off-road and hitting the rival, advances the rival and
     * position, then draws the HUD and counts down the wall-clock timer.
     */
    void runRace() {
        // Steering changes lateralOffset by 2 and leans carFrame toward 0 or 4. With no key held,
        // carFrame moves one step per frame back toward the neutral frame 2.
        if (keyHeld) {
            if (pendingAction == actionLeft) {
                if (lateralOffset < halfRoadWidth)
                    lateralOffset += 2;
                carFrame--;
                if (carFrame < 0)
                    carFrame = 0;
            } else if (pendingAction == actionRight) {
                if (lateralOffset > -halfRoadWidth)
                    lateralOffset -= 2;
                carFrame++;
                if (carFrame > 4)
                    carFrame = 4;
            } else if (pendingAction == actionUp) {
                speed++;
                if (speed > 16)
                    speed = 16;
                carFrame = 2;
            } else if (pendingAction == actionDown) {
                speed--;
                if (speed < 1)
                    speed = 1;
            }
        } else if (carFrame < 2)
            carFrame++;
        else if (carFrame > 2)
            carFrame--;
        // The road image follows lateralOffset. When shifted far enough, one or two extra copies
        // are drawn beside it so the clip area never shows a gap at the edge it moved away from.
        int playerX = centerX + lateralOffset;
        if (playerX - halfRoadWidth > roadLeft) {
            backGraphics.drawImage(roadImage, playerX - roadImageWidth, roadTop, 17);
            if (playerX - roadImageWidth > roadLeft)
                backGraphics.drawImage(roadImage, (playerX - roadImageWidth) - roadImageWidth, roadTop, 17);
        } else if (playerX + halfRoadWidth < roadRight) {
            backGraphics.drawImage(roadImage, playerX + roadImageWidth, roadTop, 17);
            if (playerX + roadImageWidth < roadRight)
                backGraphics.drawImage(roadImage, playerX + roadImageWidth + roadImageWidth, roadTop, 17);
        }
        backGraphics.drawImage(roadImage, playerX, roadTop, 17);
        // The two values used for the off-road area of light and dark stripe rows.
        colorLight = 36864;
        colorDark = 30720;
        stripeScroll += speed;
        // Wrap check: trackPos starts each frame at -48 or above, and speed is at most 16. It can
        // fall to -64, and adding 49 brings that back to -15. rowPattern + trackPos + rowCount
        // therefore stays non-negative for the modulo below.
        trackPos -= speed;
        if (trackPos < -rowCount)
            trackPos += rowCount + 1;
        // Each row is one horizontal line: grass to the left and right, a 3-pixel kerb at each
        // edge, and the road surface between the kerbs.
        for (int row = rowCount - 1; row >= 0; row--) {
            int rowY = rowBaseY + row;

            // Stripes are 20 distance units light, then 20 dark. For example, row 47 (pattern 139)
            // with trackPos -10 gives 139 - 10 + 48 = 177, and 177 % 40 = 17, so that row is
            // light.
            boolean lightStripe = (rowPattern[row] + trackPos + rowCount) % 40 < 20; 
            int halfWidth = rowHalfWidth[row];
            // Wraps around the end of the track. With stripeScroll 3990, row 47 reads entry (139 +
            // 3990) % 4000 = 129.
            int patternIdx = (rowPattern[row] + stripeScroll) % trackLength;
            // The curve offset and the player's shift move the whole row sideways together; the
            // row's half-width then sets its edges around that centre.
            int curveOffset = trackCurve[patternIdx] + lateralOffset;
            int leftEdge = (centerX - halfWidth) + curveOffset;
            int rightEdge = (centerX + halfWidth) + curveOffset;
            if (lightStripe)
                backGraphics.setColor(colorLight);
            else
                backGraphics.setColor(colorDark);
            backGraphics.drawLine(0, rowY, leftEdge - 3, rowY);
            backGraphics.drawLine(rightEdge + 3, rowY, screenWidth, rowY);
            if (lightStripe)
                backGraphics.setColor(0xffffff);
            else
                backGraphics.setColor(0xff0000);
            backGraphics.drawLine(leftEdge - 3, rowY, leftEdge, rowY);
            backGraphics.drawLine(rightEdge, rowY, rightEdge + 3, rowY);
            if (lightStripe)
                backGraphics.setColor(0x808080);
            else
                backGraphics.setColor(0x707070);
            backGraphics.drawLine(leftEdge, rowY, rightEdge, rowY);
        }

        // Roadside objects are drawn after the road rows so they appear on top of them.
        drawSideObjects();
        // Off-road test at row 45, where the half-width is 16 + 11520 / 213 = 70. If curve plus
        // lateralOffset is 63, leftAhead = centerX - 7, which is greater than centerX - 8, so the
        // rider counts as off-road. Speed drops by 2 (not below 1) and sparks are shown.
        int aheadX = centerX + trackCurve[(stripeScroll + rowCount - 3) % trackLength] + lateralOffset;
        int leftAhead = aheadX - rowHalfWidth[rowCount - 3];
        int rightAhead = aheadX + rowHalfWidth[rowCount - 3];
        crashed = 0;
        if (leftAhead > centerX - 8 || rightAhead < centerX + 8) {
            speed -= 2;
            if (speed < 1)
                speed = 1;
            crashed = 1;
        }
        boolean playerDrawn = false;
        // A rival whose y is greater than carY is nearer the viewer, so the rider is drawn first
        // and the rival then covers it. Otherwise the rider is drawn last, below.
        if (enemyDistance + enemyBaseY > carY) {
            playerDrawn = true;
            drawPlayerCar();
        }
        // Speed above 12 lets the rider gain on the rival. Below 4, the rival pulls away, unless
        // it is already behind the rider and in the same lane, in which case it keeps coming on.
        // Speeds 4 to 12 leave the gap unchanged.
        if (speed > 12)
            enemyDistance++;
        else if (speed < 4 && enemyDistance > -12) {
            if (playerDrawn && enemyX > (centerX - 12) && enemyX < (centerX + 12))
                enemyDistance++;
            else
                enemyDistance--;
        }
        // Sprite offsets: 0 when nearest the horizon, then 1, then 2 and 3 alternating on frame
        // parity for the last stretch. At 54 the rival counts as passed and respawns hidden at -12
        // in a new lane and with a new sprite set.
        if (enemyDistance >= 0) {
            enemyX = (centerX + enemyOffset + trackCurve[(stripeScroll + rowCount - enemyDistance) % trackLength]) + lateralOffset;
            if (enemyDistance < 8)
                backGraphics.drawImage(enemyImages[enemyImageIndex], enemyX, enemyDistance + enemyBaseY, 17);
            else if (enemyDistance < 20)
                backGraphics.drawImage(enemyImages[enemyImageIndex + 1], enemyX, enemyDistance + enemyBaseY, 17);
            else if (enemyDistance < 54) {
                if (frameCount % 2 == 0)
                    backGraphics.drawImage(enemyImages[enemyImageIndex + 3], enemyX, enemyDistance + enemyBaseY, 17);
                else
                    backGraphics.drawImage(enemyImages[enemyImageIndex + 2], enemyX, enemyDistance + enemyBaseY, 17);
            } else {
                enemyDistance = -12;
                enemyOffset = random.nextInt() % (laneRange - 4);
                // The absolute value of nextInt % 3 gives 0, 1 or 2; times 4 this selects sprite
                // set 0, 4 or 8, and adding 3 still stays within the 12 images.
                enemyImageIndex = Math.abs(random.nextInt() % 3) * 4;
                // Reaching position 1 switches to the win state. The rest of this frame still
                // draws, and tick shows the banner from the next frame on.
                racePosition--;
                if (racePosition == 1)
                    state = stateWin;
            }
        }
        // Since rowBaseY is screenHeight - 48, this is true for enemyDistance 26 to 34 with the
        // rival within 12 pixels of the centre. Hitting the rival drops speed to 1 and cancels the
        // current action.
        if (enemyDistance + rowBaseY > (screenHeight - 3 - 20) && enemyDistance + rowBaseY < (screenHeight - 3 - 10) && enemyX > (centerX - 12) && enemyX < (centerX + 12)) {
            speed = 1;
            pendingAction = 0;
        }
        if (!playerDrawn)
            drawPlayerCar();
        // The position text is drawn twice, offset by one pixel, so the first copy acts as a
        // shadow.
        backGraphics.setFont(fontSmall);
        backGraphics.setColor(0);
        backGraphics.drawString("Pos " + racePosition, 11, 3, 20);
        backGraphics.setColor(45056);
        backGraphics.drawString("Pos " + racePosition, 10, 2, 20);
        // Maps speed 1 to 16 onto icons 0 to 7: subtraction binds before the shift, so speed 16
        // gives 15 >> 1 = 7.
        backGraphics.drawImage(speedIcons[speed - 1 >> 1], roadRight - 28, 2, 20);
        // The countdown uses wall-clock time, so frameDelay changes how far the race advances per
        // second but not the 60-second limit. Restarting from the current time on each step
        // discards the milliseconds beyond 1000.
        int elapsed = (int)(System.currentTimeMillis() - lastTickMillis);
        if (elapsed > 1000) {
            lastTickMillis = System.currentTimeMillis();
            timeLeft--;
            if (timeLeft == 0) {
                pendingAction = 0;
                state = stateTimeOut;
            }
        }
        backGraphics.setFont(fontLarge);
        backGraphics.setColor(0);
        backGraphics.drawString(String.valueOf(timeLeft), centerX + 3, 3, 17);
        backGraphics.setColor(16711680);
        backGraphics.drawString(String.valueOf(timeLeft), centerX + 2, 2, 17);
    }

    /**
     * Unlike levels 1 to 3, level 4's curve offset ends at 5, not 0, so the last straight is
     * slightly off-centre. It starts from position 8.
     */
    void buildLevel4() {
        curveValue = 0;
        straight(0, 200);
        curveLeft(200, 400);
        curveRight(400, 700);
        straight(700, 800);
        curveRight(800, 1120);
        straight(1120, 1600);
        curveLeft(1600, 1960);
        straight(1960, 2000);
        curveRight(2000, 2060);
        straight(2060, 2200);
        curveLeft(2200, 2500);
        straight(2500, 2900);
        curveRight(2900, 3000);
        straight(3000, 3100);
        curveRight(3100, 3400);
        straight(3400, 3600);
        curveLeft(3600, 3800);
        straight(3800, 4000);
        racePosition = 8;
    }

    /**
     * Steps curveValue down by one per segmentLength entries and writes each new value to that run
     * of the track. For example, (240, 360) takes 30 steps and lowers the offset by 30.
     */
    void curveLeft(int from, int to) {
        for (int i = from; i < to; i += segmentLength) {
            curveValue--;
            for (int j = 0; j < segmentLength; j++)
                trackCurve[i + j] = curveValue;

        }
    }

    /**
     * Leaves for the menu on FIRE or after 301 ticks. Because || short-circuits, the timer is not
     * advanced on the tick when FIRE ends the screen, and it is reset in either case.
     */
    void showGameOver() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setFont(fontLarge);
        backGraphics.setColor(16777215);
        backGraphics.drawString(gameOverText, centerX, centerY - (fontLarge.getHeight() >> 1), 17);
        if (keyHeld && pendingAction == actionFire || stateTimer++ == 300) {
            pendingAction = 0;
            stateTimer = 0;
            state = stateMenu;
        }
    }

    /**
     * Level 5 is another fixed sequence of ranges over 0 to 4000, starting from position 9.
     */
    void buildLevel5() {
        curveValue = 0;
        straight(0, 240);
        curveLeft(240, 380);
        straight(380, 460);
        curveRight(460, 600);
        curveRight(600, 860);
        straight(860, 1000);
        curveLeft(1000, 1300);
        straight(1300, 1600);
        curveLeft(1600, 2000);
        curveRight(2000, 2400);
        straight(2400, 2800);
        curveRight(2800, 3100);
        straight(3100, 3400);
        curveLeft(3400, 3660);
        straight(3660, 4000);
        racePosition = 9;
    }

    /**
     * Mirrors curveLeft, raising curveValue by one for each segment. A range whose length is not a
     * multiple of segmentLength writes past its end, and near 4000 that would run past the array.
     */
    void curveRight(int from, int to) {
        for (int i = from; i < to; i += segmentLength) {
            curveValue++;
            for (int j = 0; j < segmentLength; j++)
                trackCurve[i + j] = curveValue;

        }
    }

    /**
     * Shows the key list in a bordered box sized for the widest label plus padding, then returns
     * to the menu on FIRE.
     */
    void drawKeysHelp() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        int textWidth = fontSmall.stringWidth("xx" + rightKeyText);
        int boxHeight = (fontSmall.getHeight() + 2) * 4;
        int boxX = centerX - (textWidth >> 1);
        int boxY = centerY - (boxHeight >> 1);
        backGraphics.setColor(128);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setFont(fontSmall);
        backGraphics.setColor(16764672);
        backGraphics.drawString(keysText, centerX, boxY - fontSmall.getHeight() - 8, 17);
        backGraphics.setColor(0);
        backGraphics.drawRect(boxX, boxY, textWidth, boxHeight);
        backGraphics.setColor(96);
        backGraphics.fillRect(boxX + 1, boxY + 1, textWidth - 1, boxHeight - 1);
        backGraphics.setColor(16777215);
        backGraphics.drawString(accKeyText, centerX, boxY + 2, 17);
        backGraphics.drawString(leftKeyText, centerX, boxY + fontSmall.getHeight() + 2, 17);
        backGraphics.drawString(rightKeyText, centerX, boxY + ((fontSmall.getHeight() + 2) * 2), 17);
        backGraphics.drawString(decKeyText, centerX, boxY + ((fontSmall.getHeight() + 2) * 3), 17);
        backGraphics.setColor(16776960);
        backGraphics.drawString("\u00a9 www.studio.example", centerX, boxY + ((fontSmall.getHeight() + 2) * 4) + 3, 17);
        // pendingAction is cleared so that the same FIRE press is not acted on again by the menu.
        if (keyHeld && pendingAction == actionFire) {
            pendingAction = 0;
            state = stateMenu;
        }
    }

    /**
     * Level 6 starts from position 9; its ranges begin with a right curve right after the opening
     * straight.
     */
    void buildLevel6() {
        curveValue = 0;
        straight(0, 240);
        curveRight(240, 600);
        straight(600, 800);
        curveLeft(800, 1100);
        straight(1100, 1400);
        curveLeft(1400, 1680);
        curveRight(1680, 1920);
        straight(1920, 2000);
        curveRight(2000, 2140);
        curveLeft(2140, 2400);
        straight(2400, 2800);
        curveRight(2800, 3160);
        straight(3160, 3300);
        curveRight(3300, 3440);
        curveLeft(3440, 3840);
        straight(3840, 4000);
        racePosition = 9;
    }

    /**
     * Has the same effect as requestStop.
     */
    void requestExit() {
        stopRequested = true;
    }

    /**
     * startLevel switches to the level intro state, and the intro calls startLevel again when it
     * ends.
     */
    void startFirstLevel() {
        level = 1;
        startLevel();
    }

    /**
     * Level 7 has the most segment changes of the shown levels and needs nine passes from position
     * 10.
     */
    void buildLevel7() {
        curveValue = 0;
        straight(0, 180);
        curveLeft(180, 480);
        curveRight(480, 840);
        curveRight(840, 1100);
        curveLeft(1100, 1300);
        straight(1300, 1400);
        curveLeft(1400, 1520);
        curveRight(1520, 1680);
        curveLeft(1680, 1920);
        straight(1920, 2000);
        curveRight(2000, 2200);
        curveLeft(2200, 2600);
        straight(2600, 2800);
        curveLeft(2800, 2920);
        curveRight(2920, 3140);
        straight(3140, 3200);
        curveRight(3200, 3560);
        curveLeft(3560, 3780);
        straight(3780, 4000);
        racePosition = 10;
    }

    /**
     * Draws the text at the eight one-pixel neighbours in shadowColor, then once on top in
     * textColor, which outlines the glyphs.
     */
    void drawOutlinedText(String text, Font font, int shadowColor, int textColor, int x, int y, int anchor) {
        backGraphics.setFont(font);
        backGraphics.setColor(shadowColor);
        backGraphics.drawString(text, x - 1, y - 1, anchor);
        backGraphics.drawString(text, x - 1, y, anchor);
        backGraphics.drawString(text, x - 1, y + 1, anchor);
        backGraphics.drawString(text, x, y - 1, anchor);
        backGraphics.drawString(text, x, y + 1, anchor);
        backGraphics.drawString(text, x + 1, y - 1, anchor);
        backGraphics.drawString(text, x + 1, y, anchor);
        backGraphics.drawString(text, x + 1, y + 1, anchor);
        backGraphics.setColor(textColor);
        backGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Resets per-race fields, sets the road clip, places the rival hidden at -12, and fills
     * trackCurve for the current level. It leaves state at the level intro; showLevelIntro then
     * sets the race state itself.
     */
    void startLevel() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        timeLeft = 60;
        // Race drawing is clipped to the road rectangle; the menus set the clip back to the full
        // screen.
        backGraphics.setClip(roadLeft, roadTop, roadRight - roadLeft, roadBottom - roadTop);
        state = stateLevelIntro;
        stripeScroll = 0;
        speed = 1;
        carFrame = 2;
        lateralOffset = 0;
        // These start values are reduced modulo rowCount on the first drawSideObjects call, so the
        // two objects start at different depths.
        sideIndexA = screenHeight - rowCount;
        sideIndexB = screenHeight - (rowCount >> 1);
        rowBaseY = screenHeight - rowCount;
        // Vertical base positions for the rival and the three roadside image bands, measured up
        // from the first road row.
        enemyBaseY = rowBaseY - 16;
        sideBaseY0 = rowBaseY - 24;
        sideBaseY1 = rowBaseY - 39;
        sideBaseY2 = rowBaseY - 54;
        enemyDistance = -12;
        enemyOffset = random.nextInt() % (laneRange - 4);
        enemyImageIndex = Math.abs(random.nextInt() % 3) * 4;
        // The rider's top edge sits 3 pixels above the bottom of the screen, using the neutral
        // frame's height.
        carY = screenHeight - riderFrames[2].getHeight() - 3;
        // 1 for odd levels, 0 for even ones.
        if (level % 2 == 0)
            levelParity = 0;
        else
            levelParity = 1;
        // Every path shown keeps level between 1 and 10 here: the menu sets it to 1, and tick
        // moves to the congratulations screen at 11.
        switch (level) {
            case 1: 
                buildLevel1();
                break;

            case 2: 
                buildLevel2();
                break;

            case 3: 
                buildLevel3();
                break;

            case 4: 
                buildLevel4();
                break;

            case 5: 
                buildLevel5();
                break;

            case 6: 
                buildLevel6();
                break;

            case 7: 
                buildLevel7();
                break;

            case 8: 
                buildLevel8();
                break;

            case 9: 
                buildLevel9();
                break;

            case 10: 
                buildLevel10();
                break;
        }
        // Starts the one-second countdown from the moment the level is built.
        lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Level 8 contains a 20-unit straight between 2120 and 2140, the shortest segment among these
     * levels.
     */
    void buildLevel8() {
        curveValue = 0;
        straight(0, 240);
        curveRight(240, 680);
        straight(680, 800);
        curveLeft(800, 1160);
        straight(1160, 1400);
        curveRight(1400, 1700);
        curveLeft(1700, 2120);
        straight(2120, 2140);
        curveRight(2140, 2560);
        straight(2560, 2800);
        curveLeft(2800, 3020);
        straight(3020, 3300);
        curveLeft(3300, 3440);
        curveRight(3440, 3640);
        curveLeft(3640, 3840);
        straight(3840, 4000);
        racePosition = 10;
    }

    /**
     * Shows the level number for 61 ticks, then builds the level and enters the race.
     */
    void showLevelIntro() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setFont(fontLarge);
        String label = levelPrefix + level;
        backGraphics.setColor(45056);
        backGraphics.drawString(label, centerX, centerY - (fontLarge.getHeight() >> 1), 17);
        if (introTimer++ == 60) {
            // startLevel sets the level intro state, so the switch to the race state has to come
            // after this call.
            startLevel();
            introTimer = 0;
            backGraphics.setClip(roadLeft, roadTop, roadRight - roadLeft, roadBottom - roadTop);
            backGraphics.setFont(fontSmall);
            state = stateRace;
        }
    }

    /**
     * Draws the title and the three-entry menu, blinking the selected entry. Up and down move the
     * selection; FIRE starts a game or opens options or info.
     */
    void drawMainMenu() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        // The box is as wide as "xx" plus the longest entry, so the entries fit with a margin.
        int textWidth = fontSmall.stringWidth("xx" + optionsText);
        int boxHeight = (fontSmall.getHeight() + 2) * 3;
        int boxX = centerX - (textWidth >> 1);
        int boxY = centerY - (boxHeight >> 1);
        backGraphics.setColor(128);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP | LEFT, so the background image is aligned to the bottom-right corner
        // of the screen.
        backGraphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth(), screenHeight - backgroundImage.getHeight(), 20);
        drawOutlinedText(titleText, fontLarge, 0, 16776960, centerX, boxY - fontLarge.getHeight() - 8, 17);
        backGraphics.setFont(fontSmall);
        backGraphics.setColor(0);
        backGraphics.drawRect(boxX, boxY, textWidth, boxHeight);
        backGraphics.setColor(96);
        backGraphics.fillRect(boxX + 1, boxY + 1, textWidth - 1, boxHeight - 1);
        backGraphics.setColor(16777215);
        // Only the selected entry advances blinkTimer, once per tick. The entry is hidden while
        // the old count is 0 to 5 and shown for 6 to 9, which is 4 ticks out of each 10.
        if (mainMenuSel == 1) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(playText, centerX, boxY + 2, 17);
        } else
            backGraphics.drawString(playText, centerX, boxY + 2, 17);
        if (mainMenuSel == 2) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(optionsText, centerX, boxY + fontSmall.getHeight() + 2, 17);
        } else
            backGraphics.drawString(optionsText, centerX, boxY + fontSmall.getHeight() + 2, 17);
        if (mainMenuSel == 3) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(infoText, centerX, boxY + ((fontSmall.getHeight() + 2) * 2), 17);
        } else
            backGraphics.drawString(infoText, centerX, boxY + ((fontSmall.getHeight() + 2) * 2), 17);
        blinkTimer %= 10;
        // Moving the selection clears pendingAction, so holding a key moves only one step.
        // Choosing Play leaves the action set, and runRace does not react to FIRE.
        if (keyHeld) {
            if (pendingAction == actionUp && mainMenuSel > 1) {
                pendingAction = 0;
                mainMenuSel--;
            } else if (pendingAction == actionDown && mainMenuSel < 3) {
                pendingAction = 0;
                mainMenuSel++;
            } else if (pendingAction == actionFire && mainMenuSel == 1)
                startFirstLevel();
            else if (pendingAction == actionFire && mainMenuSel == 2) {
                pendingAction = 0;
                state = stateOptions;
            } else if (pendingAction == actionFire && mainMenuSel == 3) {
                pendingAction = 0;
                state = stateInfo;
            }
        }
    }

    /**
     * Level 9 starts from position 11, so ten passes are needed.
     */
    void buildLevel9() {
        curveValue = 0;
        straight(0, 200);
        curveLeft(200, 600);
        straight(600, 700);
        curveRight(700, 1100);
        curveLeft(1100, 1500);
        curveRight(1500, 1800);
        straight(1800, 2000);
        curveLeft(2000, 2400);
        straight(2400, 2800);
        curveRight(2800, 3100);
        straight(3100, 3300);
        curveRight(3300, 3500);
        straight(3500, 4000);
        racePosition = 11;
    }

    /**
     * Alternates between the two rider frame sets on frameCount parity, and adds the matching
     * spark image below the rider while crashed is 1.
     */
    void drawPlayerCar() {
        frameCount++;
        if (frameCount % 2 == 0) {
            backGraphics.drawImage(riderFrames[carFrame], centerX, carY, 17);
            if (crashed == 1)
                backGraphics.drawImage(sparkImage0, centerX, carY + 24, 17);
        } else {
            backGraphics.drawImage(riderAltFrames[carFrame], centerX, carY, 17);
            if (crashed == 1)
                backGraphics.drawImage(sparkImage1, centerX, carY + 24, 17);
        }
    }

    /**
     * For level 1, curveValue goes 0, 55, -15, -70, 5, 75, 0 across its curves, so the road is
     * centred at both ends. Starting at position 6, five passes win.
     */
    void buildLevel1() {
        curveValue = 0;
        straight(0, 200);
        curveRight(200, 420);
        straight(420, 800);
        curveLeft(800, 1080);
        straight(1080, 1600);
        curveLeft(1600, 1820);
        straight(1820, 2000);
        curveRight(2000, 2300);
        straight(2300, 2800);
        curveRight(2800, 3080);
        straight(3080, 3400);
        curveLeft(3400, 3700);
        straight(3700, 4000);
        racePosition = 6;
    }

    /**
     * Repeats the current curveValue over the range, keeping whatever offset the previous curve
     * left.
     */
    void straight(int from, int to) {
        for (int i = from; i < to; i += segmentLength)
            for (int j = 0; j < segmentLength; j++)
                trackCurve[i + j] = curveValue;

    }

    /**
     * Moves two roadside objects down the road at the current speed, wrapping at rowCount. Each is
     * drawn as a pair outside both road edges, using one of three images chosen by depth band.
     */
    void drawSideObjects() {
        // The modulo keeps the index between 0 and 47, so one of the three bands always matches.
        sideIndexA = (sideIndexA + speed) % rowCount;
        int sideCenterX = centerX + trackCurve[(stripeScroll + sideIndexA + rowCount) % trackLength] + lateralOffset;
        // Each pair sits 20 pixels beyond the road half-width for its row, on either side of the
        // bent road centre.
        sideLeftX = sideCenterX - (rowHalfWidth[sideIndexA] + 20);
        sideRightX = sideCenterX + (rowHalfWidth[sideIndexA] + 20);
        // Each band has its own base y. For example, index 20 uses sideImage1 at 20 + rowBaseY -
        // 39 = rowBaseY - 19.
        if (sideIndexA < 16) {
            backGraphics.drawImage(sideImage0, sideLeftX, sideIndexA + sideBaseY0, 17);
            backGraphics.drawImage(sideImage0, sideRightX, sideIndexA + sideBaseY0, 17);
        } else if (sideIndexA < 32) {
            backGraphics.drawImage(sideImage1, sideLeftX, sideIndexA + sideBaseY1, 17);
            backGraphics.drawImage(sideImage1, sideRightX, sideIndexA + sideBaseY1, 17);
        } else if (sideIndexA < 48) {
            backGraphics.drawImage(sideImage2, sideLeftX, sideIndexA + sideBaseY2, 17);
            backGraphics.drawImage(sideImage2, sideRightX, sideIndexA + sideBaseY2, 17);
        }
        // The second object advances in the same way from its own start value.
        sideIndexB = (sideIndexB + speed) % rowCount;
        sideCenterX = centerX + trackCurve[(stripeScroll + sideIndexA + rowCount) % trackLength] + lateralOffset;
        sideLeftX = sideCenterX - (rowHalfWidth[sideIndexB] + 20);
        sideRightX = sideCenterX + (rowHalfWidth[sideIndexB] + 20);
        if (sideIndexB < 16) {
            backGraphics.drawImage(sideImage0, sideLeftX, sideIndexB + sideBaseY0, 17);
            backGraphics.drawImage(sideImage0, sideRightX, sideIndexB + sideBaseY0, 17);
        } else if (sideIndexB < 32) {
            backGraphics.drawImage(sideImage1, sideLeftX, sideIndexB + sideBaseY1, 17);
            backGraphics.drawImage(sideImage1, sideRightX, sideIndexB + sideBaseY1, 17);
        } else if (sideIndexB < 48) {
            backGraphics.drawImage(sideImage2, sideLeftX, sideIndexB + sideBaseY2, 17);
            backGraphics.drawImage(sideImage2, sideRightX, sideIndexB + sideBaseY2, 17);
        }
    }

    /**
     * Level 10 is the last level. It starts from position 11, and finishing it leads to the
     * congratulations screen.
     */
    void buildLevel10() {
        curveValue = 0;
        straight(0, 200);
        curveRight(200, 700);
        curveLeft(700, 1000);
        straight(1000, 1200);
        curveLeft(1200, 1700);
        straight(1700, 1800);
        curveRight(1800, 2100);
        straight(2100, 2200);
        curveRight(2200, 2600);
        curveLeft(2600, 2900);
        straight(2900, 3000);
        curveLeft(3000, 3400);
        curveRight(3400, 3700);
        straight(3700, 4000);
        racePosition = 11;
    }

    /**
     * Three speed choices set frameDelay and return to the main menu. The options blink in the
     * same way as the main menu, sharing blinkTimer.
     */
    void drawOptionsMenu() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        int textWidth = fontSmall.stringWidth("xx" + mediumText);
        int boxHeight = (fontSmall.getHeight() + 2) * 3;
        int boxX = centerX - (textWidth >> 1);
        int boxY = centerY - (boxHeight >> 1);
        backGraphics.setColor(128);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setFont(fontSmall);
        backGraphics.setColor(16764672);
        backGraphics.drawString(speedText, centerX, boxY - fontSmall.getHeight() - 8, 17);
        backGraphics.setColor(0);
        backGraphics.drawRect(boxX, boxY, textWidth, boxHeight);
        backGraphics.setColor(96);
        backGraphics.fillRect(boxX + 1, boxY + 1, textWidth - 1, boxHeight - 1);
        backGraphics.setColor(16777215);
        if (optionsSel == 1) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(slowText, centerX, boxY + 2, 17);
        } else
            backGraphics.drawString(slowText, centerX, boxY + 2, 17);
        if (optionsSel == 2) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(mediumText, centerX, boxY + fontSmall.getHeight() + 2, 17);
        } else
            backGraphics.drawString(mediumText, centerX, boxY + fontSmall.getHeight() + 2, 17);
        if (optionsSel == 3) {
            if (blinkTimer++ > 5)
                backGraphics.drawString(fastText, centerX, boxY + ((fontSmall.getHeight() + 2) * 2), 17);
        } else
            backGraphics.drawString(fastText, centerX, boxY + ((fontSmall.getHeight() + 2) * 2), 17);
        blinkTimer %= 10;
        if (keyHeld) {
            if (pendingAction == actionUp && optionsSel > 1) {
                pendingAction = 0;
                optionsSel--;
            } else if (pendingAction == actionDown && optionsSel < 3) {
                pendingAction = 0;
                optionsSel++;
            } else if (pendingAction == actionFire && optionsSel == 1) {
                // A longer sleep gives fewer frames per second, so Slow uses 40 ms and Fast uses 5
                // ms.
                frameDelay = 40;
                pendingAction = 0;
                state = stateMenu;
            } else if (pendingAction == actionFire && optionsSel == 2) {
                frameDelay = 20;
                pendingAction = 0;
                state = stateMenu;
            } else if (pendingAction == actionFire && optionsSel == 3) {
                frameDelay = 5;
                pendingAction = 0;
                state = stateMenu;
            }
        }
    }

    /**
     * Both the game-action mapping and the numeric keys are checked, so a key matching either sets
     * the same action. When both match, the numeric check runs last and wins.
     */
    public void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                pendingAction = actionUp;
                keyHeld = true;
                break;

            case Canvas.LEFT:
                pendingAction = actionLeft;
                keyHeld = true;
                break;

            case Canvas.RIGHT:
                pendingAction = actionRight;
                keyHeld = true;
                break;

            case Canvas.DOWN:
                pendingAction = actionDown;
                keyHeld = true;
                break;

            case Canvas.FIRE:
                pendingAction = actionFire;
                keyHeld = true;
                break;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            pendingAction = actionLeft;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            pendingAction = actionRight;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM2) {
            pendingAction = actionUp;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM8) {
            pendingAction = actionDown;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM5) {
            pendingAction = actionFire;
            keyHeld = true;
        }
    }

    /**
     * Only the four direction game actions and keys 4 and 6 clear keyHeld, so releasing any other
     * key leaves it set. Handlers that act once clear pendingAction themselves.
     */
    public void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keyHeld = false;
                break;

            case Canvas.LEFT:
                keyHeld = false;
                break;

            case Canvas.RIGHT:
                keyHeld = false;
                break;

            case Canvas.DOWN:
                keyHeld = false;
                break;
        }
        if (keyCode == Canvas.KEY_NUM4)
            keyHeld = false;
        else if (keyCode == Canvas.KEY_NUM6)
            keyHeld = false;
    }

    /**
     * Auto-repeat refreshes only steering, so a held left or right keeps turning.
     */
    public void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                pendingAction = actionLeft;
                keyHeld = true;
                break;

            case Canvas.RIGHT:
                pendingAction = actionRight;
                keyHeld = true;
                break;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            pendingAction = actionLeft;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            pendingAction = actionRight;
            keyHeld = true;
        }
    }

    /**
     * Copies the back buffer to the screen; anchor 20 is TOP | LEFT.
     */
    protected void paint(Graphics g) {
        if (backBuffer != null)
            g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Game loop: free memory is checked and a collection triggered if it is low, then one tick
     * draws a frame, and the thread waits for the paint before sleeping.
     */
    public void run() {
        while (!stopRequested && gameThread == Thread.currentThread()) {
            Runtime runtime = Runtime.getRuntime();
            if (runtime.freeMemory() < 5000L)
                runtime.gc();
            tick();
            repaint();
            // Blocks until paint has run, so the next tick does not draw into the back buffer
            // while it is being copied.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException _ex) { }
        }
    }
}
