package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** After the closing text, the form asks for the name and e-mail that the score is sent with. */
public class FormTest {

    @Test
    public void bothFieldsAreNeededAndOkSavesThem() {
        final Main midlet = Phone.midlet();
        final MazeCanvas game = Phone.atMenu();
        final Display display = Display.getDisplay(midlet);
        game.screen = 8;
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the form shows", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == midlet.form;
            }
        }, 3000));

        midlet.hostField.setString("Ann Lee");
        midlet.portField.setString("  ");
        midlet.commandAction(midlet.okCommand, midlet.form);
        assertTrue("an alert asks for both", display.getCurrent() instanceof Alert);
        assertEquals(null, game.progress.playerName);

        midlet.portField.setString("ann@example.org");
        midlet.commandAction(midlet.okCommand, midlet.form);
        assertEquals(7, game.screen);
        assertTrue("the score prompt shows", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == game;
            }
        }, 3000));
        HighScoreStore stored = new HighScoreStore();
        assertEquals("Ann_Lee", stored.playerName);
        assertEquals("ann@example.org", stored.playerTag);
    }
}
