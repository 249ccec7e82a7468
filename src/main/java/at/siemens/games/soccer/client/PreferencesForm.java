/*
 * Form prefilled from the app's team name, password, server host, port and melody choice, with the
 * text fields limited to 20, 8, 15 and 5 characters.
 */
package at.siemens.games.soccer.client;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PreferencesForm extends Form {

    PreferencesForm(SoccerApp parent) {
        super("Preferences");

        append(new TextField("Team:", parent.teamName, 20, TextField.ANY));
        append(new TextField("Password:", parent.password, 8, TextField.ANY));
        append(new TextField("Server:", parent.serverHost, 15, TextField.ANY));
        append(new TextField("Port:", parent.serverPort, 5, TextField.ANY));
        ChoiceGroup cg = new ChoiceGroup("Melody", Choice.EXCLUSIVE, melodyOptions, null);
        // melodyChoice indexes melodyOptions: 0 plays at startup and 1 is no sound.
        cg.setSelectedIndex(parent.melodyChoice, true);
        append(cg);
    }

    static final String[] melodyOptions = new String[]{
        "Play at startup", "No Sound"
    };


}
