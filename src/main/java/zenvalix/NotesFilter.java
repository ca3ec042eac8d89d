package zenvalix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
* Shows only directories in the chooser of the Notes export directory.
*/
public class NotesFilter extends FileFilter {
    public boolean accept(File f) {
        return f.isDirectory();
    }
    public String getDescription() {
        return "Directories";
    }
}
