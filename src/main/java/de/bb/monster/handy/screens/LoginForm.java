/*
 * Runs the one-time login and startup of the game. start loads the ConfigStore and then either
 * shows a form asking for name and password or goes straight to connect. On OK the form validates
 * the input and shows a second page for the email address; the next OK stores the data in the game
 * store, saves it on a timer thread and calls connect. connect builds the Lobby connection with
 * its connectors and listener, shows the main canvas and starts the sound player. Both pages use
 * this object as command listener, and the emailStep flag tells which OK press is being handled.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.Lobby;
import de.bb.handy.audio.SoundPlayer;
import de.bb.handy.gui.MainCanvas;
import de.bb.monster.handy.ConfigStore;
import de.bb.monster.handy.MessageGameHandler;
import de.bb.monster.handy.MonsterMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class LoginForm extends Form implements CommandListener {
	private StringItem status;
	private TextField nameField, emailField, passwordField, passwordAgainField;
	private Command okCommand, cancelCommand;
	private MonsterMidlet midlet;
	private Timer timer;
	/**
	 * False on the first valid OK press, which opens the email page; true once that page is shown,
	 * so the next OK starts the login.
	 */
	private boolean emailStep = false;

	public LoginForm(MonsterMidlet midlet) {
		super("MicroMonster");
		this.midlet = midlet;

		// Form erzeugen

		status = new StringItem(null, "one time login:");

		// Fields and commands are built here but added to the form only by start, so the
		// constructor alone leaves the form empty.
		nameField = new TextField("Name of your MicroMonster:", null, 15,TextField.ANY);
		emailField = new TextField("Your email address:", null,50, TextField.EMAILADDR);
		passwordField = new TextField("Password:", null, 30, TextField.PASSWORD);
		passwordAgainField = new TextField("Password again:", null, 30,	TextField.PASSWORD);

		// Das hier ist die Steuerungstaste für die Form
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("CANCEL", Command.CANCEL, 1);


		this.setCommandListener(this);

	}
	public final void commandAction(Command c, Displayable s) {
		// Hier wird auf die Signale reagiert
		switch (c.getCommandType()) {
		// Cancel ends the whole application after closing the game store.
		case Command.CANCEL:
			exit();
			break;

		case Command.OK:

			// Checks run in this order and stop at the first failure, which is shown in the status
			// item. For example, a one-letter name gets the length message before the character
			// check runs.
			if (nameField.getString().length() == 0) {
				status.setText("Please enter your name!");
				break;
			} else if (nameField.getString().length() < 2) {
				status.setText("Minimum name lenght is two chars!");
				break;
			} else if (!isAlphanumeric(nameField.getString())){
				status.setText("No figures or special chars in your name.");
				break;
			} else if (passwordField.getString().length() == 0) {
				status.setText("Please enter your password!");
				break;
			} else if (!passwordField.getString().equals(passwordAgainField.getString())) {
				status.setText("Passwords don't match!");
				break;
			} else {
				if (!emailStep) {
					this.deleteAll();
					// A page of its own: MicroEmulator focuses a field only when a form is first shown.
					Form page = new Form("Email address");
					page.append(emailField);
					status.setText("If you lose your password the only way to retrieve it again is by your email!" +
							"\n\"OK\" for continuing even without providing the email address.");
					page.append(status);
					page.addCommand(okCommand);
					page.addCommand(cancelCommand);
					page.setCommandListener(this);
					MonsterMidlet.display.setCurrent(page);
					emailStep = true;
					break;
				}
				// This is the second valid OK press. The form is reused as a wait screen, and
				// removing both commands keeps further presses from starting the login again.
				this.deleteAll();
				this.setTitle("Please wait!");
				this.append("Please wait a moment while initializing.");
				this.setTicker(new Ticker("Initializing..."));
				MonsterMidlet.display.setCurrent(this);
				this.removeCommand(okCommand);
				this.removeCommand(cancelCommand);
				
				midlet.screen.game.playerName = nameField.getString();
				midlet.screen.game.password = passwordField.getString();
				midlet.screen.game.email = emailField.getString();
				midlet.screen.game.monster.setName(nameField.getString());
				// Delay is 200 ms and period 10 s, but the task cancels itself and the timer on
				// its first run. Saving and connecting therefore happen once, off the thread that
				// delivered the command.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						this.cancel();
						timer.cancel();
						// saveExtra() is skipped when notes is "1". Notes is cleared before
						// save(), so start() no longer forces the login form.
						if (!midlet.screen.game.notes.equals("1")) {
							midlet.screen.game.saveExtra();
						}
						midlet.screen.game.notes="";
						midlet.screen.game.save();
						connect();
					}
				}, 200, 10000);
			}
		}
	}

	private void exit() {
		midlet.screen.game.closeStore();
		midlet.notifyDestroyed();
	}

	/**
	 * Checks that the text consists of ASCII letters and digits only.
	 */
	private static boolean isAlphanumeric(final String text) {
		// The empty string passes, but the earlier length checks never let one reach here.
		// Example: "Bob7" passes, while "Bo b" fails on the space, and so does any letter outside
		// A to Z, such as an umlaut.
		for (int i = 0; i<text.length(); i++) {
			if ((text.charAt(i)<'a' || text.charAt(i)>'z') &&
				(text.charAt(i)<'A' || text.charAt(i)>'Z') &&
				(text.charAt(i)<'0' || text.charAt(i)>'9')) {
				return false;
			}
		}
		return true;
	}

	public final void connect() {
		try {
			// The Lobby is named after the monster and gets the stored password and the monster
			// level as its state.
			this.midlet.screen.connection = new Lobby(this.midlet.screen.game.monster.getName());
			this.midlet.screen.connection.setPassword(this.midlet.screen.game.password);
			this.midlet.screen.connection.setState(this.midlet.screen.game.monster.getLevel());
			this.midlet.screen.connection.setLowTraffic(((String) this.midlet.screen.game.settings.get("Low Traffic (kB)")).equals("true"));

			this.midlet.screen.connection.addConnector(new de.dorrevik.impl.BluetoothConnector());
			// The TCP connector uses the "Gameserver-Address" application property when it is set,
			// and a fixed fallback address otherwise.
			this.midlet.screen.connection.addConnector(new de.dorrevik.impl.TcpConnector(midlet.getAppProperty("Gameserver-Address") != null ? midlet.getAppProperty("Gameserver-Address") : "www.server.example:8161"));
			this.midlet.screen.connection.addConnector(new de.dorrevik.impl.BotConnector(this.midlet.screen.game.getTutorial()));

			// Messages from the connection go to a new MessageGameHandler bound to the screen.
			this.midlet.screen.gameData = new MessageGameHandler(midlet.screen);
			this.midlet.screen.connection.setListener(this.midlet.screen.gameData);

			// Hauptmenue
			this.midlet.canvas = new MainCanvas(this.midlet, this.midlet.screen);
			MonsterMidlet.display.setCurrent(this.midlet.canvas);
			// The canvas runs as its own thread once it is the current display.
			new Thread(this.midlet.canvas).start();

		} catch (Throwable e) {
			System.out.println("Matrix nicht gefunden?");
			e.printStackTrace();
			MonsterMidlet.showError(e.getMessage()+";"+e, true);
		}
		// The sound player is started whether or not connecting succeeded, and it is stored in the
		// screen under the key "a".
		SoundPlayer s = new SoundPlayer(midlet.screen);
		s.start();
		this.midlet.screen.put("a", s);
	}
	public final void start() {
		try {
			// Spieldatenspeicher laden
			midlet.screen.game = new ConfigStore();
			if (!midlet.screen.game.configLoaded) {
				this.setTitle("Please wait!");
				this.append("Verifying configuration.");
				this.setTicker(new Ticker("Verifying..."));
				timer = new Timer();
				// The task cancels this local copy, so a later reassignment of the timer field by
				// commandAction does not change which timer it stops.
				final Timer defaults = timer;
				timer.schedule(new TimerTask() {
					public void run() {
						this.cancel();
						defaults.cancel();
						// setDefaults runs on the timer thread about 200 ms later; the player-name
						// check below does not wait for it.
						midlet.screen.game.setDefaults();
					}
				}, 200, 10000);
			}
			// A missing or empty player name, or notes equal to "1", brings up the login form;
			// otherwise the stored data is used to connect at once.
			if (midlet.screen.game.playerName == null || midlet.screen.game.playerName.equals("") || midlet.screen.game.notes.equals("1")) {
				this.deleteAll();
				this.setTicker(null);
				this.setTitle("Login");
				this.append(status);
				this.append(nameField);
				this.append(passwordField);
				this.append(passwordAgainField);

				this.addCommand(okCommand);
				this.addCommand(cancelCommand);
				// The form goes on screen only now that its fields are in place: MicroEmulator
				// focuses a field only when a form is first shown.
				MonsterMidlet.display.setCurrent(this);
				return;
			}

			connect();
		} catch (Exception e) {
			e.printStackTrace();
			this.deleteAll();
			this.setTitle("Fatal error!");
			this.append(e.getMessage());
			MonsterMidlet.display.setCurrent(this);
		}
	}
}
