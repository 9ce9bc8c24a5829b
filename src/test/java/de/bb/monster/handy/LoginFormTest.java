/*
 * Drives the one-time login form on a Phone. Each invalid entry leaves its own message in the
 * status line. CANCEL ends the MIDlet. OK leads to the email page, and a second OK saves and
 * continues to the splash screen. A registered player's next start goes straight to the canvas.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The first start: the one-time login form, its checks, and what a registration saves. */
public class LoginFormTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void eachMistakeShowsItsMessageAndKeepsTheForm() {
        phone.start();
        assertEquals("one time login:", phone.status());
        // The checks run one after another on the same form, each fixing the previous mistake and
        // making a new one.
        phone.login("", "secret", "secret");
        assertEquals("Please enter your name!", phone.status());
        phone.login("H", "secret", "secret");
        assertEquals("Minimum name lenght is two chars!", phone.status());
        phone.login("Hero!", "secret", "secret");
        assertEquals("No figures or special chars in your name.", phone.status());
        phone.login("Hero", "", "");
        assertEquals("Please enter your password!", phone.status());
        phone.login("Hero", "secret", "secrets");
        assertEquals("Passwords don't match!", phone.status());
        // After all five mistakes the form is still shown.
        assertEquals("Login", phone.form().getTitle());
    }

    @Test
    public void cancelEndsTheMidletWithoutSaving() {
        phone.start();
        phone.command("CANCEL");
        assertTrue(phone.ended());
        // After the cancel, record 1 holds a single byte, not a name as it does after a
        // registration.
        assertEquals(1, phone.record(1).length);
    }

    @Test
    public void okShowsTheEmailPageAndOkAgainSavesAndEntersTheMenu() {
        phone.start();
        phone.login("Hero", "secret", "secret");
        phone.page("Email address");
        phone.type("hero@example.org");
        phone.command("OK");
        phone.screen("splash");
        // Two FIRE presses take the splash screen to the main menu.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.screen("menu");
        // Records 1, 2 and 7 hold the name, the password and the email.
        assertEquals("Hero", new String(phone.record(1)));
        assertEquals("secret", new String(phone.record(2)));
        assertEquals("hero@example.org", new String(phone.record(7)));
        assertEquals("Hero", phone.midlet.screen.game.monster.getName());
    }

    @Test
    public void theNextStartSkipsTheForm() {
        phone.register("Hero");
        phone.stop();
        // The records saved by register are still there for this start.
        phone.start();
        phone.screen("splash");
        // The canvas is current, so the login form was never shown.
        assertSame(phone.midlet.canvas, phone.current());
    }
}
