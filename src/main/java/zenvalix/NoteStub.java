/*
 * Plugs the Notes feature into Zenvalix as a module: it supplies an icon, a name, a version and a
 * manual, creates the Notes object, connects it to the main window's controls, and builds a
 * preferences tab. Settings live in notes.cfg as two "key = value" lines, the export directory
 * followed by the initial divider position. getConfigFile writes default values when the file is
 * missing, and getPreferenceTab parses the values into a text field and a slider. getData turns
 * the current field and slider values back into lines of the same form. getControlState needs
 * initModule to have run first, and getData needs getPreferenceTab first, since it reads the
 * controls that method creates.
 */
package zenvalix;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
* Notes module stub.
*/
public class NoteStub implements ZenvalixModule {
    /**
     * Created by initModule and registered as the action listener on the main window's controls.
     */
    private Notes note;
    private Zenvalix zenvalix;
    /**
     * Both are created by getPreferenceTab and read by getData.
     */
    private JTextField exportDir;
    private JSlider div;

    /**
	* return an icon image
	* @return Icon
	*/
	public Icon getIcon() {
	    // Resolved relative to the zenvalix package.
	    URL url = NoteStub.class.getResource("icon/Notes.png");
		return new ImageIcon(url);
	}
	/**
	* return module name
	* @return String
	*/
	public String getModuleName() {
	    return "Notes";
	}
	/**
	* return version number
     * @return String
	*/
	public String getVersion() {
	    return "1.12";
	}
    /**
    * Initialise the module giving it Zenvalix ref and Modulemanager ref
    * Also initialise the instantiating module.
    */
    public void initModule(Zenvalix zenvalix, ModuleManager moduleManager) {
        this.zenvalix = zenvalix;
        note = new Notes(this.zenvalix, moduleManager);
        // Registers note on the controls right after creating it.
        goLive();
    }
    /**
    * return an instance of the current state of controls
    * updates module control settings
    */
    public boolean[] getControlState() {
        // goLive runs again on every call before the flags are returned.
        goLive();
        return note.controls;
    }
    /**
    * return a control panel
    * @return JPanel
    */
    public JPanel getPreferenceTab() {
        // getConfigFile writes the defaults first if the file is missing, so a fresh setup still
        // has two lines to read.
        File file = getConfigFile();
        // listener variable is local so needs to be final
        final String[] data = new String[2];
        // read the contents of notes.cfg
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            // x indexes data, which holds two values, so the file is expected to hold two lines in
            // order: export directory, then divider position.
            int x = 0;
            // Each line is read once to test for the end, then reset and read again to store it;
            // the reset works only for lines within the 500-character mark limit.
            reader.mark(500);
            while (reader.readLine() != null) {
                reader.reset();
                data[x] = reader.readLine();
                // Keeps the text after the first '='. For "Initial divider position = 150" the '='
                // is at index 25, so y is 26, the substring is " 150" and trim gives "150"; a line
                // without '=' gives y 0 and is kept whole.
                int y = data[x].indexOf("=") + 1;
                data[x] = data[x].substring(y);
                data[x] = data[x].trim();
                x++;
                reader.mark(500);
            }
            reader.close();
            fileReader.close();
        }
        catch (Exception ex) {
            // Read failures are only logged, and any entry of data not read stays null.
            System.err.println("can't read " + file);
        }
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 20, 20);
        constraints.anchor = GridBagConstraints.NORTHWEST;

        JPanel tab = new JPanel();
        tab.setLayout(layout);

        constraints.gridx = 0;
        constraints.gridy = 0;
        JLabel label = new JLabel("<html><strong><font color=blue>Export notes " +
                                            "to this directory");
        label.setToolTipText("if you export a note to the filesystem it will " +
                                                        "be written in this directory");
        layout.setConstraints(label, constraints);
        tab.add(label);

        constraints.gridx = 1;
        // Shows the first value read; getData saves whatever text the field holds.
        exportDir = new JTextField(data[0], 20);
        exportDir.setBackground(new Color(245, 245, 245));
        exportDir.setToolTipText("enter the full directory path to export notes to or press change");
        layout.setConstraints(exportDir, constraints);
        tab.add(exportDir);
        constraints.gridx = 2;
        // send gui to file chooser on button push
        JButton button = new JButton("Change");
        button.setToolTipText("press to select a location to export files");
        button.setActionCommand("0");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String chosenPath = "";
                // The chooser opens at the directory read from the file, not at the field's
                // current text.
                File dir = new File(data[0]);
                JFileChooser chooser = new JFileChooser(dir);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileHidingEnabled(false);
                chooser.setFileFilter(new NotesFilter());

                int returnVal = chooser.showOpenDialog(zenvalix);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // chosenPath becomes the selected directory's path.
                    chosenPath += chooser.getSelectedFile();
                }
                if (returnVal == JFileChooser.CANCEL_OPTION) {
                    chooser.invalidate();
                    return;
                }
                // A trailing '/' is appended to match the default written by getConfigFile; if the
                // dialog closes with neither approve nor cancel, chosenPath is still empty and the
                // field becomes "/".
                exportDir.setText(chosenPath + "/");
            }
        });
        layout.setConstraints(button, constraints);
        tab.add(button);
        constraints.gridx = 0;
        constraints.gridy = 1;
        label = new JLabel("<html><strong><font color=blue>Divider location");
        label.setToolTipText("set the default vertical divider position");
        layout.setConstraints(label, constraints);
        tab.add(label);

        constraints.gridx = 1;
        // Parses the second value; a value outside 100 to 400 makes the JSlider constructor throw
        // IllegalArgumentException.
        int divInit = Integer.parseInt(data[1]);
        // Range 100 to 400 with major ticks every 50, so the labels read 100, 150, 200 and so on
        // up to 400.
        div = new JSlider(JSlider.HORIZONTAL, 100, 400, divInit);
        div.setToolTipText("move the slider to adjust initial vertical divider position");
        div.setMajorTickSpacing(50);
        div.setMinorTickSpacing(10);
        div.setPaintTicks(true);
        div.setPaintLabels(true);
        layout.setConstraints(div, constraints);
        tab.add(div);
        return tab;
    }
    /**
    * If config file doesnt exist write a default notes.cfg
    * @return File
    */
    public File getConfigFile() {
        // Zenvalix.home is joined to the file name without a separator.
        File noteFile = new File(Zenvalix.home + "notes.cfg");
        // Defaults are written only when the file is absent; an existing file is returned as it
        // is.
        if (!noteFile.exists()) {
        // The default export directory is the working directory with a trailing '/', and the
        // default divider position of 150 lies inside the slider range.
        String defaultDir = System.getProperty("user.dir") + "/";
            try{
                FileWriter fw = new FileWriter(noteFile);
                PrintWriter out = new PrintWriter(fw);
                    out.println("Export directory = " + defaultDir);
                    out.println("Initial divider position = " + 150);
                out.flush();
                fw.flush();
                out.close();
                fw.close();
                System.out.println("writing a new configuration in "
                                            + noteFile);
            }
            catch (IOException ex){
                System.err.println("couldnt write " + noteFile);
            }
        }
        return noteFile;
    }
    /**
    * return the url of the notes manual
    * @return URL
    */
    public URL getManual() {
        return NoteStub.class.getResource("NotesManual.html");
    }
    /**
    * returns the configuration lines for notes.cfg
    * @return String[]
    */
    public String[] getData() {
        // Lines use the same "key = value" form that getPreferenceTab splits at '='; exportDir and
        // div must already exist from getPreferenceTab.
        String[] noteConfig = new String[2];
        noteConfig[0] = "Export directory = " + exportDir.getText();
        noteConfig[1] = "Initial divider position = " + div.getValue();
        return noteConfig;
    }
    /**
    * registers the notes listener on the Zenvalix buttons, menu items
     * and the messagebutton
    */
    private void goLive(){
        // Covers indexes 1 to 10 of both arrays; index 0 is not registered.
        for (int i = 1; i < 11; i++){
            zenvalix.button[i].addActionListener(note);
            zenvalix.item[i].addActionListener(note);
        }
        zenvalix.paragraph.addActionListener(note);
        zenvalix.line.addActionListener(note);
        zenvalix.hyperlink.addActionListener(note);
        try {
            zenvalix.messagebutton.addActionListener(note);
        }
        catch (NullPointerException e) {
            // messagebutton may be null
        }
    }
}
