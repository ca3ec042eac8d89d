package zenvalix;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
* A module that Zenvalix loads, shows in its window and configures.
*/
public interface ZenvalixModule {
    /**
    * return the module's toolbar icon
    */
    Icon getIcon();
    /**
    * return the module name, also the name of its view in Zenvalix.center
    */
    String getModuleName();
    /**
    * return the version number
    */
    String getVersion();
    /**
    * give the module the window and the module manager
    */
    void initModule(Zenvalix zenvalix, ModuleManager moduleManager);
    /**
    * return which numbered controls are enabled
    */
    boolean[] getControlState();
    /**
    * return the module's tab of the preferences dialog
    */
    JPanel getPreferenceTab();
    /**
    * return the module's configuration file, written when missing
    */
    File getConfigFile();
    /**
    * return the url of the module's manual
    */
    URL getManual();
    /**
    * return the configuration lines set in the preference tab
    */
    String[] getData();
}
