/*
 * Tests for the motorbike game that launch the MIDlet once and then take over its frame loop. Each
 * test first stops the background loop, then advances frames itself by calling tick() and feeds
 * keys through keyPressed and keyReleased. The midlet and effects fields are shared by every test.
 * The reset in stopLoop puts them back to the main menu, so the tests do not depend on each
 * other's leftovers. The helpers build on one another: press and hold drive input, while
 * startRace, timeOut and win set fields so the state machine reaches a known screen in a few
 * frames.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the real MIDlet in MicroEmulator's headless runtime: the game loop is stopped
 * through the MIDlet's own pauseApp() and frames are stepped with tick().
 */
public class MotoRaceTest {
    /**
     * Set once in the class setup and used by every test and helper.
     */
    static ACO_MotoRace_h midlet;
    static DS_Effects effects;

    /** Start: the runtime creates the MIDlet and calls startApp; the loop runs on the main menu, Play selected. */
    @BeforeClass
    public static void startAppShowsMenuAndRunsLoop() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "ACO_MotoRace_h"});
        midlet = (ACO_MotoRace_h) MIDletBridge.getCurrentMIDlet();
        effects = midlet.effects;
        // Polls rather than asserting once, because the canvas may become current only after
        // Headless.main returns.
        waitFor(() -> midlet.display.getCurrent() == effects);
        assertTrue(effects.gameThread.isAlive());
        assertEquals(effects.stateMenu, effects.state);
        assertEquals(1, effects.mainMenuSel);
    }

    @Before
    public void stopLoop() throws Exception {
        // Joining for up to two seconds after pauseApp keeps a live loop thread from ticking at
        // the same time as the test. It also stops the loop from overwriting the fields reset
        // below.
        midlet.pauseApp();
        effects.gameThread.join(2000);
        effects.state = effects.stateMenu;
        effects.mainMenuSel = 1;
        // Cleared so that a key left down by an earlier test does not carry into the next one.
        effects.keyHeld = false;
    }

    /**
     * Checks up to 100 times at 20 ms intervals, about two seconds, then asserts once more so that
     * a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    static void ticks(int frames) {
        for (int i = 0; i < frames; i++)
            effects.tick();
    }

    /**
     * The key is down for exactly one frame.
     */
    static void press(int key) {
        effects.keyPressed(key);
        effects.tick();
        effects.keyReleased(key);
    }

    static void hold(int key, int frames) {
        effects.keyPressed(key);
        ticks(frames);
        effects.keyReleased(key);
    }

    /** From the menu: Play, then the 60 intro frames, into level 1's race. */
    static void startRace() {
        press(KEY_NUM5);
        assertEquals(effects.stateLevelIntro, effects.state);
        // The 61 ticks cover the 60 intro frames plus the frame that switches to the race.
        ticks(61);
        assertEquals(effects.stateRace, effects.state);
    }

    /** From a race: the clock runs out, Time Out shows for 60 frames, then Game Over. */
    static void timeOut() {
        // With one unit left on the clock and lastTickMillis zeroed, the next tick reaches Time
        // Out, as the assert checks.
        effects.timeLeft = 1;
        effects.lastTickMillis = 0;
        effects.tick();
        assertEquals(effects.stateTimeOut, effects.state);
        ticks(61);
        assertEquals(effects.stateGameOver, effects.state);
    }

    /** From a race: the last rival is passed. */
    static void win() {
        // Second place, the rival 53 ahead and speed 16 make a single tick end in the win state.
        effects.racePosition = 2;
        effects.enemyDistance = 53;
        effects.speed = 16;
        effects.tick();
        assertEquals(effects.stateWin, effects.state);
    }

    @Test
    public void resumeAfterPauseRunsTheLoopAgain() throws Exception {
        // The loop thread runs again after startApp, so the selection moves without any tick from
        // the test; waitFor waits for it.
        midlet.startApp();
        effects.keyPressed(KEY_NUM8);
        waitFor(() -> effects.mainMenuSel == 2);
        effects.keyReleased(KEY_NUM8);
    }

    @Test
    public void pauseAndResumeWithinOneFrameLeaveOneLoop() throws Exception {
        midlet.startApp();
        // Pausing and starting again at once must end the first thread and leave its replacement
        // running, so only one loop is ticking.
        Thread first = effects.gameThread;
        midlet.pauseApp();
        midlet.startApp();
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(effects.gameThread.isAlive());
    }

    @Test
    public void menuMovesWithinItemsAndInfoReturns() {
        press(KEY_NUM8);
        press(KEY_NUM8);
        press(KEY_NUM8);
        assertEquals(3, effects.mainMenuSel);
        press(KEY_NUM2);
        press(KEY_NUM2);
        press(KEY_NUM2);
        assertEquals(1, effects.mainMenuSel);
        press(KEY_NUM8);
        press(KEY_NUM8);
        press(KEY_NUM5);
        assertEquals(effects.stateInfo, effects.state);
        press(KEY_NUM5);
        assertEquals(effects.stateMenu, effects.state);
    }

    @Test
    public void optionsSetTheFrameDelay() {
        // Each round starts at option 2 and applies the first i+1 moves. Round 0 goes up to option
        // 1 and expects 40, round 1 goes up and back to option 2 for 20, and round 2 goes up,
        // down, down to option 3 for 5.
        int[] moves = {KEY_NUM2, KEY_NUM8, KEY_NUM8};
        int[] delays = {40, 20, 5};
        for (int i = 0; i < 3; i++) {
            effects.mainMenuSel = 2;
            press(KEY_NUM5);
            assertEquals(effects.stateOptions, effects.state);
            effects.optionsSel = 2;
            for (int m = 0; m <= i; m++)
                press(moves[m]);
            press(KEY_NUM5);
            assertEquals(delays[i], effects.frameDelay);
            assertEquals(effects.stateMenu, effects.state);
        }
    }

    @Test
    public void playRunsLevelOneRace() {
        startRace();
        assertEquals(60, effects.timeLeft);
        assertEquals(6, effects.racePosition);
        // Twenty frames of each key are enough to reach the speeds 16 and 1 asserted here.
        hold(KEY_NUM2, 20);
        assertEquals(16, effects.speed);
        hold(KEY_NUM8, 20);
        assertEquals(1, effects.speed);
        hold(KEY_NUM6, 5);
        assertEquals(-10, effects.lateralOffset);
        hold(KEY_NUM2, 8);
        // the road moves 2 pixels a frame; past 62 the bike is off it and loses 2 of speed 9 each frame
        hold(KEY_NUM4, 40);
        // Forty frames at 2 pixels a frame move the bike from -10 to 70, past the road edge, which
        // sets crashed.
        assertEquals(70, effects.lateralOffset);
        assertEquals(1, effects.crashed);
        assertTrue(effects.speed < 9);
    }

    @Test
    public void winningLeadsToNextLevelAndLevelTenToCongratulations() {
        startRace();
        win();
        ticks(61);
        assertEquals(effects.stateLevelIntro, effects.state);
        assertEquals(2, effects.level);
        ticks(61);
        // Level 2 starts the rider in 7th place, where level 1 started in 6th.
        assertEquals(7, effects.racePosition);
        effects.level = 10;
        win();
        ticks(61);
        assertEquals(effects.stateCongratulations, effects.state);
        // Congratulations holds for 300 frames, and the 301st returns to the menu.
        ticks(301);
        assertEquals(effects.stateMenu, effects.state);
    }

    @Test
    public void timeOutLeadsToGameOverThenMenu() {
        startRace();
        timeOut();
        press(KEY_NUM5);
        assertEquals(effects.stateMenu, effects.state);
    }

    @Test
    public void gameOverAndCongratulationsKeepReturningToMenu() {
        for (int i = 0; i < 2; i++) {
            startRace();
            timeOut();
            // Game Over is still showing after 300 frames; one more tick returns to the menu. The
            // loop runs twice to check that a second game ends the same way.
            ticks(300);
            assertEquals(effects.stateGameOver, effects.state);
            effects.tick();
            assertEquals(effects.stateMenu, effects.state);
        }
        startRace();
        effects.level = 10;
        win();
        ticks(61 + 301);
        assertEquals(effects.stateMenu, effects.state);
    }

    /** Exit, checked after the other tests: the "Fine" soft key's command ends the game loop and the MIDlet. */
    @AfterClass
    public static void fineCommandEndsLoopAndMidlet() throws Exception {
        // Restarts the loop that stopLoop paused, so the command is checked against a running
        // loop.
        midlet.startApp();
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Command fine = null;
        // Looks up the command by its label among those on the current screen; fine stays null if
        // no label matches.
        for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals("Fine"))
                fine = c;
        }
        access.commandAction(fine, effects);
        assertTrue(effects.stopRequested);
        // Passes once the runtime no longer reports this MIDlet as the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
