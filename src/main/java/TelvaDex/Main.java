/*
 * Runs the game as a MIDlet. The first start builds the maze canvas, a thread that runs it, and a
 * name and e-mail form whose texts come from /httpsend.txt entries, then shows the canvas. Pause
 * and destroy only set flags on the canvas. Pressing OK on the form either shows an alert about an
 * empty field and then the form again, or stores and saves the cleaned names and hands the display
 * back to the canvas.
 */
package TelvaDex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

    Display display;
    MazeCanvas game;
    Thread thread;

    Form form;
    Command okCommand;
    TextField nameField;
    TextField emailField;
    String infoText;

    public final void startApp() {
        // A resume after pauseApp shows the running game again; only the first start builds it.
        if (game != null) {
            display.setCurrent(game);
            return;
        }
        display = Display.getDisplay(this);
        game = new MazeCanvas(this);
        thread = new Thread(game);

        //set up the score submission form
        nameField = new TextField(game.findTextEntry("/httpsend.txt", 4), "", 20, TextField.ANY);
        emailField = new TextField(game.findTextEntry("/httpsend.txt", 5), "", 40, TextField.EMAILADDR);
        form = new Form(game.findTextEntry("/httpsend.txt", 10));
        infoText = game.findTextEntry("/httpsend.txt", 11);
        // A BACK-type command labelled OK, and the only command on the form, so commandAction
        // treats each press of it as a submit.
        okCommand = new Command("OK", Command.BACK, 1);
        form.addCommand(okCommand);
        form.append(infoText);
        form.append(nameField);
        form.append(emailField);
        form.setCommandListener(this);
        
        display.setCurrent(game);
        
        // The thread is started last, after the form and display are set up, and it runs the
        // canvas itself.
        thread.start();
    }

    public final void pauseApp() {
        game.needsRedraw = true;
    }

    protected final void destroyApp(boolean unconditional) {
        game.exitRequested = true;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) {
            //both fields are required before submitting
            try {
                if (nameField.getString().trim().length() == 0 ||
                    emailField.getString().trim().length() == 0) {
                    String title = game.findTextEntry("/httpsend.txt", 6);
                    String text = game.findTextEntry("/httpsend.txt", 7);
                    Alert info = new Alert(title, text, null, AlertType.ALARM);
                    // The alert closes after 5000 ms, and the two-argument setCurrent shows the
                    // form again once it does.
                    info.setTimeout(5000);
                    Display.getDisplay(this).setCurrent(info, form);
                } else {
                    game.progress.playerName = nameField.getString().trim();
                    // Spaces inside the trimmed name become underscores, so "my name" is stored as
                    // "my_name"; the e-mail gets the same treatment.
                    game.progress.playerName = game.progress.playerName.replace(' ', '_');
                    game.progress.playerEmail = emailField.getString().trim();
                    game.progress.playerEmail = game.progress.playerEmail.replace(' ', '_');
                    game.progress.saveNames();
                    // Before the canvas is shown again, its input flags, selection and arrow
                    // animation are reset and it is switched to screen 7.
                    game.fireHeld = false;
                    game.selectPressed = false;
                    game.backPressed = false;
                    game.selection = 0;
                    game.screen = 7;
                    game.arrowFrame = 0;
                    game.arrowDir = 1;

                    game.needsRedraw = true;
                    display.setCurrent(game);
                }
            } catch (Exception e) {
            }
        }
    }
}
