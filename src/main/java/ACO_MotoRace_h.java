/*
 * Ties the DS_Effects screen to the MIDlet lifecycle: startApp starts the game, pauseApp stops it,
 * and the exit command or destroyApp clears the display and asks the effects to exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry-point.
 */
public class ACO_MotoRace_h extends MIDlet implements CommandListener {

	Display display;
	DS_Effects effects;

	/* Constructor - initializes Display and DS_Effects */
	public ACO_MotoRace_h() {
		super();

		display = Display.getDisplay(this);
		effects = new DS_Effects(display);
		// exitCommand's field initializer runs before this constructor body, so it is already
		// non-null here.
		effects.addCommand(exitCommand);
		effects.setCommandListener(this);
	}

	private Command exitCommand = new Command("Fine", Command.SCREEN, 0);

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// notifyDestroyed does not call destroyApp itself, so this call is what makes effects
			// receive requestExit.
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/* Destroys the application */
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		effects.requestExit();
	}

	/* Pauses the application */
	public void pauseApp() {
		effects.requestStop();
	}

	/* Starts the application */
	public void startApp() throws MIDletStateChangeException {
		// In MIDP, startApp also runs again when the MIDlet resumes after pauseApp.
		effects.startGame();
	}
}
