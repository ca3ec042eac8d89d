/*
 * Builds the main window: reads or creates zenvalix.cfg in the settings folder, makes eleven
 * numbered toolbar buttons with matching Actions menu items plus the Edit, Style and Preferences
 * menus, and then hands them to a ModuleManager that loads the modules into a card panel. Each
 * control's action command is its index as text. The window listens itself only to Help, the
 * module buttons and Configure Zenvalix; the shown module attaches its own listeners after
 * showModule clears the previous ones. The static keys and config arrays are filled by readConfig
 * before any module exists and replaced by writeConfig when the preferences dialog is accepted.
 */
package zenvalix;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

/**
* Zenvalix main window: the toolbar and menus that the modules listen to,
* and a card panel that shows one module at a time.
*/
public class Zenvalix extends JFrame implements ActionListener {
    /** the user's settings folder, ending in a separator */
    static String home = System.getProperty("user.home") + File.separator
            + ".zenvalix" + File.separator;
    /** the values of zenvalix.cfg: data directory, modules, window size, browser */
    static String[] config;
    /**
     * A one-element array whose element readConfig sets to config[0], always ending in a
     * separator.
     */
    static String[] dataDir = new String[1];
    /**
     * The key text of each zenvalix.cfg line, parallel by index to config; writeConfig pairs
     * keys[i] with the i-th value.
     */
    private static String[] keys;
    // the action command of each control is its index
    private static final String[] LABELS = {"Help", "New", "Edit", "Cancel",
            "Accept", "Delete", "Export", "", "Link", "", "Export all"};
    /**
     * button and item are parallel: index n is the same command on the toolbar and in the Actions
     * menu, kept in step by activate.
     */
    AbstractButton[] button = new AbstractButton[11];
    AbstractButton[] item = new AbstractButton[11];
    /**
     * These get the commands 13, 14, 8 and 15; hyperlink shares "8" with button[8] and item[8].
     */
    AbstractButton paragraph, line, hyperlink, messagebutton;
    JMenu edit, style;
    JPanel center;
    ModuleManager manager;

    /**
     * readConfig has to run first, because ModuleManager reads config[1] and the window size comes
     * from config[2].
     */
    public Zenvalix() {
        super("Zenvalix");
        readConfig();
        JToolBar toolbar = new JToolBar();
        JMenu actions = new JMenu("Actions");
        // All eleven pairs are created, even the unshown 7 and 9, so that activate(n) works for
        // every index a module's control state can hold.
        for (int i = 0; i < 11; i++) {
            button[i] = control(new JButton(LABELS[i]), "" + i);
            item[i] = control(new JMenuItem(LABELS[i]), "" + i);
            // no module here uses 7 and 9
            if (i != 7 && i != 9) {
                toolbar.add(button[i]);
                actions.add(item[i]);
            }
        }
        // Only Help gets the window as listener here; showModule strips listeners from indexes 1
        // to 10 only, so this one survives module switches.
        button[0].addActionListener(this);
        item[0].addActionListener(this);
        messagebutton = control(new JButton("Internal link"), "15");
        toolbar.add(messagebutton);

        edit = new JMenu("Edit");
        edit.add(menuItem(new DefaultEditorKit.CutAction(), "Cut"));
        edit.add(menuItem(new DefaultEditorKit.CopyAction(), "Copy"));
        edit.add(menuItem(new DefaultEditorKit.PasteAction(), "Paste"));
        // Both menus start disabled.
        edit.setEnabled(false);
        style = new JMenu("Style");
        style.add(menuItem(new StyledEditorKit.BoldAction(), "Bold"));
        style.add(menuItem(new StyledEditorKit.ItalicAction(), "Italic"));
        paragraph = control(new JMenuItem("Line break"), "13");
        line = control(new JMenuItem("Horizontal rule"), "14");
        hyperlink = control(new JMenuItem("Link"), "8");
        style.add(paragraph);
        style.add(line);
        style.add(hyperlink);
        style.setEnabled(false);
        JMenu preferences = new JMenu("Preferences");
        // No command is set, so the item's action command is its text, which actionPerformed
        // compares against.
        preferences.add(new JMenuItem("Configure Zenvalix")).addActionListener(this);
        JMenuBar bar = new JMenuBar();
        bar.add(actions);
        bar.add(edit);
        bar.add(style);
        bar.add(preferences);
        setJMenuBar(bar);

        center = new JPanel(new CardLayout());
        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        // The manager calls initModule and showModule(0), which need the controls and the card
        // panel built above.
        manager = new ModuleManager(this);
        for (int i = 0; i < manager.module.length; i++) {
            ZenvalixModule module = manager.module[i];
            JButton moduleButton = new JButton(module.getIcon());
            moduleButton.setToolTipText(module.getModuleName() + " "
                    + module.getVersion());
            control(moduleButton, "" + i).addActionListener(this);
            // Inserting at position i puts the module buttons first, in module order, ahead of
            // Help.
            toolbar.add(moduleButton, i);
        }
        String[] size = config[2].split("x");
        // "800x600" splits into "800" and "600"; the trims also accept "800 x 600", while a value
        // that isn't a number throws NumberFormatException out of the constructor.
        setSize(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    private static AbstractButton control(AbstractButton control, String command) {
        // Returns the same button, so creating it, setting its command and adding it can be
        // written as one expression.
        control.setActionCommand(command);
        return control;
    }
    private static JMenuItem menuItem(Action action, String text) {
        JMenuItem menuItem = new JMenuItem(action);
        // A JMenuItem built from an Action shows the action's name, so the text is replaced
        // afterwards.
        menuItem.setText(text);
        return menuItem;
    }
    /**
    * Reads zenvalix.cfg, "key = value" a line, after writing a default one
    * when it is missing, and makes the data directory.
    */
    private static void readConfig() {
        new File(home).mkdirs();
        File file = new File(home + "zenvalix.cfg");
        // On a first start keys must be set here, since writeConfig pairs them with the defaults:
        // a data folder under home, the NoteStub module, 800x600 and an empty browser.
        if (!file.exists()) {
            keys = new String[] {"Data directory", "Modules", "Window size", "Browser"};
            writeConfig(new String[] {home + "data" + File.separator, "NoteStub",
                    "800x600", ""});
            System.out.println("writing a new configuration in " + file);
        }
        Vector keyList = new Vector();
        Vector valueList = new Vector();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String s;
            while ((s = reader.readLine()) != null) {
                // y is the index just after the first "="; "Window size = 800x600" gives the key
                // "Window size" and the value "800x600", while a line without "=" gives y = 0, an
                // empty key and the whole trimmed line as value.
                int y = s.indexOf("=") + 1;
                keyList.add(s.substring(0, Math.max(y - 1, 0)).trim());
                valueList.add(s.substring(y).trim());
            }
            reader.close();
        }
        catch (IOException ex) {
            System.err.println("can't read " + file);
        }
        // Line order sets the indexes: 0 data directory, 1 modules, 2 window size, 3 browser.
        keys = (String[]) keyList.toArray(new String[0]);
        config = (String[]) valueList.toArray(new String[0]);
        dataDir[0] = config[0];
        // A trailing separator lets callers append file names directly.
        if (!dataDir[0].endsWith(File.separator))
            dataDir[0] += File.separator;
        new File(dataDir[0]).mkdirs();
    }
    private static void writeConfig(String[] values) {
        String[] lines = new String[values.length];
        for (int i = 0; i < values.length; i++)
            lines[i] = keys[i] + " = " + values[i];
        writeLines(new File(home + "zenvalix.cfg"), lines);
        // config becomes this same array, so later changes to values show up in config.
        config = values;
    }
    private static void writeLines(File file, String[] lines) {
        try {
            // FileWriter replaces the whole file; an error is only printed.
            PrintWriter out = new PrintWriter(new FileWriter(file));
            for (int i = 0; i < lines.length; i++)
                out.println(lines[i]);
            out.close();
        }
        catch (IOException ex) {
            System.err.println("couldnt write " + file);
        }
    }
    /**
    * starts an external program, the command and its arguments split on spaces
    */
    static void run(String prog) {
        try {
            new ProcessBuilder(prog.split(" ")).inheritIO().start();
        }
        catch (Exception ex) {
            System.err.println("can't run " + prog);
        }
    }
    void activate(int n, boolean on) {
        button[n].setEnabled(on);
        item[n].setEnabled(on);
    }
    boolean isActivated(int n) {
        // Reading the button alone is enough, since activate always sets both.
        return button[n].isEnabled();
    }
    /**
    * Help (0), Configure Zenvalix, or a module button (its index)
    */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("0"))
            showManual();
        else if (command.equals("Configure Zenvalix"))
            configure();
        else
            manager.showModule(Integer.parseInt(command));
    }
    private void showManual() {
        // The manual belongs to whichever module is shown; the JEditorPane constructor loads the
        // URL and throws IOException when it can't.
        ZenvalixModule module = manager.module[manager.current];
        try {
            JEditorPane page = new JEditorPane(module.getManual());
            page.setEditable(false);
            JFrame frame = new JFrame(module.getModuleName() + " manual");
            frame.getContentPane().add(new JScrollPane(page));
            frame.setSize(500, 400);
            frame.setLocationRelativeTo(this);
            frame.setVisible(true);
        }
        catch (IOException ex) {
            System.err.println("can't read " + module.getManual());
        }
    }
    /**
    * Preferences dialog: a Zenvalix tab with a field per zenvalix.cfg line
    * and a tab per module. OK writes zenvalix.cfg and each module's
    * configuration file; Cancel writes nothing.
    */
    private void configure() {
        // This JDialog is not modal, so setVisible returns at once and OK or Cancel run later as
        // events.
        final JDialog dialog = new JDialog(this, "Configure Zenvalix");
        final JTextField[] field = new JTextField[config.length];
        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 10));
        // One label and field per config value, labelled by keys at the same index.
        for (int i = 0; i < config.length; i++) {
            fields.add(new JLabel(keys[i]));
            field[i] = new JTextField(config[i], 20);
            fields.add(field[i]);
        }
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(fields, BorderLayout.NORTH);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Zenvalix", tab);
        for (int i = 0; i < manager.module.length; i++)
            tabs.addTab(manager.module[i].getModuleName(), manager.module[i].getIcon(),
                    manager.module[i].getPreferenceTab());
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String[] values = new String[field.length];
                for (int i = 0; i < field.length; i++)
                    values[i] = field[i].getText().trim();
                // Only config and the file change here; dataDir and the window size are recomputed
                // only when readConfig runs.
                writeConfig(values);
                // Each module's file is replaced with the lines its tab now holds.
                for (int i = 0; i < manager.module.length; i++)
                    writeLines(manager.module[i].getConfigFile(),
                            manager.module[i].getData());
                dialog.dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    public static void main(String[] args) {
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Zenvalix().setVisible(true);
            }
        });
    }
}
