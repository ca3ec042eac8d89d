package zenvalix;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;

/**
* Loads the modules named on line 1 of zenvalix.cfg, shows one at a time
* and passes messages between them.
*/
public class ModuleManager {
    String[] mainClass;
    Hashtable hash;
    ZenvalixModule[] module;
    private String[] message;
    int current;
    private final Zenvalix zenvalix;

    /**
    * Creates each module as zenvalix.<name>, in the order of the
    * configuration, then initialises them and shows the first one.
    */
    public ModuleManager(Zenvalix zenvalix) {
        this.zenvalix = zenvalix;
        hash = new Hashtable();
        Vector names = new Vector();
        Vector modules = new Vector();
        String[] classes = Zenvalix.config[1].split(",");
        for (int i = 0; i < classes.length; i++) {
            String name = classes[i].trim();
            try {
                modules.add(Class.forName("zenvalix." + name)
                        .getDeclaredConstructor().newInstance());
                names.add(name);
            }
            catch (Exception ex) {
                System.err.println("can't load module " + name);
            }
        }
        // Only loaded modules are listed, so a module that looks for
        // another one finds it not present.
        mainClass = (String[]) names.toArray(new String[0]);
        module = (ZenvalixModule[]) modules.toArray(new ZenvalixModule[0]);
        message = new String[module.length];
        for (int i = 0; i < module.length; i++) {
            message[i] = "";
            // writes a default configuration before the module reads it
            module[i].getConfigFile();
            module[i].initModule(zenvalix, this);
        }
        if (module.length > 0)
            showModule(0);
    }
    /**
    * Takes the other modules' listeners off the controls, lets module i
    * register its own and set the controls, then shows its view.
    */
    void showModule(int i) {
        current = i;
        // control 0 (Help) belongs to the window
        for (int n = 1; n < 11; n++) {
            removeListeners(zenvalix.button[n]);
            removeListeners(zenvalix.item[n]);
        }
        removeListeners(zenvalix.paragraph);
        removeListeners(zenvalix.line);
        removeListeners(zenvalix.hyperlink);
        removeListeners(zenvalix.messagebutton);
        boolean[] state = module[i].getControlState();
        for (int n = 0; n < state.length; n++)
            zenvalix.activate(n, state[n]);
        CardLayout cards = (CardLayout) zenvalix.center.getLayout();
        cards.show(zenvalix.center, module[i].getModuleName());
    }
    private void removeListeners(AbstractButton control) {
        ActionListener[] listeners = control.getActionListeners();
        for (int j = 0; j < listeners.length; j++)
            control.removeActionListener(listeners[j]);
    }
    /**
    * return the message left for the shown module, "" when none;
    * reading it takes it away
    */
    String getMessage() {
        String s = message[current];
        message[current] = "";
        return s;
    }
    /**
    * leaves s as the message for module i and shows module i
    */
    void notesResource(int i, String s) {
        message[i] = s;
        showModule(i);
    }
}
