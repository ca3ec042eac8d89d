/*
 * Runs the real Zenvalix window with the NoteStub module: each test points Zenvalix.home at a
 * fresh temporary folder, optionally writes a configuration and notes, captures System.out and
 * System.err in one buffer, and builds the window on the event thread. Tests then press controls
 * with doClick, a Robot or direct calls, and check notes.xml, the exported files, the control
 * states and the printed messages. Helpers reach the tree and the text pane through the card
 * panel's first component, a split pane. close restores the streams and disposes every window
 * after each test; one test calls it itself so it can start twice.
 */
package zenvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real Zenvalix window with the Notes module, in a temporary home folder.
 */
public class ZenvalixTest {
    private static final String NOTES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notes>\n"
            + "<node>Ideas<html><head><body><![CDATA[\n<p>first idea</p>\n]]></body></head></html>"
            + "<node>Plans<html><head><body><![CDATA[\n<p>plan body</p>\n]]></body></head></html>"
            + "</node></node><node>Todo<html><head><body><![CDATA[\n<p>todo body</p>\n]]>"
            + "</body></head></html></node></notes>\n";

    /**
     * JUnit makes a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Zenvalix zenvalix;
    private String home;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The original streams, kept so close can put them back.
     */
    private final PrintStream out = System.out, err = System.err;

    /** starts the program; configured: a browser script, notes.cfg and three notes */
    private void start(boolean configured) throws Exception {
        home = folder.getRoot() + File.separator;
        // home is static and read by readConfig, so it has to be set before the window is built;
        // the static config is likewise rebuilt by every start.
        Zenvalix.home = home;
        if (configured) {
            // The script appends its arguments to browser.log, so tests can see what Zenvalix.run
            // passed; it must be executable because ProcessBuilder runs it directly.
            write("browser.sh", "#!/bin/sh\necho \"$@\" >> " + home + "browser.log\n");
            new File(home + "browser.sh").setExecutable(true);
            // The data and export directories are home itself, so notes.xml and exports land next
            // to zenvalix.cfg; without configured, readConfig writes defaults with data under
            // home/data.
            write("zenvalix.cfg", "Data directory = " + home + "\nModules = NoteStub\n"
                    + "Window size = 800x600\nBrowser = " + home + "browser.sh\n");
            write("notes.cfg", "Export directory = " + home + "\nInitial divider position = 150\n");
            write("notes.xml", NOTES);
        }
        // Autoflush, so printed text is in the buffer as soon as it is written.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        // invokeAndWait makes start return only once the window exists.
        edt(() -> {
            zenvalix = new Zenvalix();
            zenvalix.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        System.setOut(out);
        System.setErr(err);
        edt(() -> {
            // Disposes the manual windows and dialogs too, so the next test's search of
            // Window.getWindows finds only its own.
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(home + name).toPath(), text.getBytes());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(home + name).toPath()));
    }

    private static void edt(Runnable r) throws Exception {
        // Blocks until r has run; an exception inside r comes back wrapped in
        // InvocationTargetException and fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    private String waitFor(String name, String text) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, for text written by another process
        // or later events, then reads anyway, so a file that never appeared throws.
        for (int i = 0; i < 100 && !(new File(home + name).exists() && read(name).contains(text)); i++)
            Thread.sleep(100);
        return read(name);
    }

    private JSplitPane split() {
        // The NoteStub view is taken to be the first card in center.
        return (JSplitPane) zenvalix.center.getComponent(0);
    }

    private DnDTree tree() {
        return (DnDTree) ((JScrollPane) split().getLeftComponent()).getViewport().getView();
    }

    private JTextPane pane() {
        return (JTextPane) ((JScrollPane) split().getRightComponent()).getViewport().getView();
    }

    /**
     * Depth first in component order; the tests' indexes such as fields.get(4) depend on this
     * order.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    private void select(int row) throws Exception {
        edt(() -> tree().setSelectionRow(row));
    }

    private void click(AbstractButton control) throws Exception {
        edt(() -> control.doClick());
    }

    /** types text at the end of the pane and selects it */
    private void typeSelected(String text) throws Exception {
        edt(() -> {
            // At a document length of 40, inserting "milk" selects 40 to 44.
            pane().setCaretPosition(pane().getDocument().getLength());
            int start = pane().getCaretPosition();
            pane().replaceSelection(text);
            pane().select(start, start + text.length());
        });
    }

    /** types a title into the tree's cell editor and presses Enter */
    private void typeTitle(String title) throws Exception {
        edt(() -> {
            // The first text field inside the tree is its cell editor; stopEditing commits it as
            // Enter would.
            find(tree(), JTextField.class).get(0).setText(title);
            tree().stopEditing();
        });
    }

    @Test
    public void firstStartWritesSettingsAndShowsTheEmptyTree() throws Exception {
        // First start with no files: defaults are written, the tree shows an empty note under the
        // root, New is off and Export all is on.
        start(false);
        assertEquals("Data directory = " + home + "data" + File.separator + "\nModules = NoteStub\n"
                + "Window size = 800x600\nBrowser = \n", read("zenvalix.cfg"));
        assertTrue(read("notes.cfg").startsWith("Export directory = "));
        assertTrue(read("data/notes.xml").contains("<notes>"));
        assertEquals("Notes", tree().getPathForRow(0).getLastPathComponent().toString());
        assertEquals("", tree().getPathForRow(1).getLastPathComponent().toString());
        assertFalse(zenvalix.isActivated(1));
        assertTrue(zenvalix.isActivated(10));
        // Stopping and starting again in the same folder reuses the written zenvalix.cfg, so the
        // broken notes.xml is read, reported, and the root is still shown.
        close();
        write("data/notes.xml", "<notes><node>broken</notes>");
        start(false);
        assertTrue(printed.toString().contains("can't read " + home + "data"));
        assertEquals("Notes", tree().getPathForRow(0).getLastPathComponent().toString());
    }

    @Test
    public void selectingANoteShowsItsBodyAndSetsTheControls() throws Exception {
        start(true);
        // A note enables New, Edit, Delete and Export; the root enables only New.
        select(2);
        assertTrue(pane().getText().contains("first idea"));
        for (int n : new int[] {1, 2, 5, 6})
            assertTrue(zenvalix.isActivated(n));
        select(0);
        assertTrue(zenvalix.isActivated(1));
        for (int n : new int[] {2, 5, 6})
            assertFalse(zenvalix.isActivated(n));
    }

    @Test
    public void newNoteIsSavedUnderTheSelectedNoteOnAccept() throws Exception {
        start(true);
        select(3);
        click(zenvalix.button[1]);
        click(zenvalix.button[3]);
        assertEquals(0, ((TreeNode) tree().getPathForRow(3).getLastPathComponent()).getChildCount());
        select(3);
        click(zenvalix.button[1]);
        typeTitle("Shopping");
        typeSelected("milk");
        click(zenvalix.button[4]);
        String xml = read("notes.xml");
        assertTrue(xml, xml.matches("(?s).*<node>Todo<html>.*<node>Shopping<html>.*milk.*"));
        assertTrue(xml, xml.contains("todo body"));
    }

    @Test
    public void editAcceptSavesAndCancelRestoresTheBody() throws Exception {
        start(true);
        select(2);
        // The menu items carry the same commands as the buttons, so Edit and Accept can be pressed
        // from the Actions menu.
        click(zenvalix.item[2]);
        typeSelected("changed");
        click(zenvalix.item[4]);
        String xml = read("notes.xml");
        assertTrue(xml.matches("(?s).*first idea.*changed.*<node>Plans<html>.*"));
        click(zenvalix.button[2]);
        typeSelected("dropped");
        // Cancel after a second edit must restore the pane and leave notes.xml unchanged.
        click(zenvalix.button[3]);
        assertFalse(pane().getText().contains("dropped"));
        assertTrue(pane().getText().contains("changed"));
        assertEquals(xml, read("notes.xml"));
    }

    @Test
    public void renamingInTheTreeSavesTheTitle() throws Exception {
        start(true);
        select(3);
        edt(() -> tree().startEditingAtPath(tree().getPathForRow(3)));
        typeTitle("Done");
        String xml = read("notes.xml");
        assertTrue(xml, xml.contains("<node>Done<html>") && xml.contains("todo body"));
        select(2);
        // After the root is renamed and Done deleted, the file must still hold Ideas and no longer
        // hold Done.
        edt(() -> tree().startEditingAtPath(tree().getPathForRow(0)));
        typeTitle("All");
        select(3);
        click(zenvalix.button[5]);
        xml = read("notes.xml");
        assertTrue(xml, xml.contains("<node>Ideas<html>") && !xml.contains("Done"));
    }

    @Test
    public void deleteRemovesTheNoteAndItsChildren() throws Exception {
        start(true);
        select(2);
        click(zenvalix.button[5]);
        String xml = read("notes.xml");
        assertFalse(xml.contains("Ideas") || xml.contains("Plans"));
        assertTrue(xml.contains("Todo"));
        assertEquals(1, ((TreeNode) tree().getPathForRow(1).getLastPathComponent()).getChildCount());
    }

    @Test
    public void draggingANoteOntoAnotherMakesItAChild() throws Exception {
        start(true);
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        robot.waitForIdle();
        Point[] p = new Point[2];
        edt(() -> {
            for (int i = 0; i < 2; i++) {
                Rectangle r = tree().getRowBounds(3 - i);
                p[i] = new Point(r.x + 10, r.y + r.height / 2);
                SwingUtilities.convertPointToScreen(p[i], tree());
            }
        });
        robot.mouseMove(p[0].x, p[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moving in ten steps rather than one jump gives the tree a sequence of drag events to
        // recognise.
        for (int i = 1; i <= 10; i++)
            robot.mouseMove(p[0].x, p[0].y + (p[1].y - p[0].y) * i / 10);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        String xml = waitFor("notes.xml", "</node></node></notes>");
        assertTrue(xml, xml.matches("(?s).*<node>Ideas<html>.*<node>Plans<html>.*</node><node>Todo<html>.*"
                + "</node></node></notes>\\s*"));
        robot.waitForIdle();
        assertEquals(2, ((TreeNode) tree().getPathForRow(2).getLastPathComponent()).getChildCount());
    }

    @Test
    public void exportWritesTheNoteNamedAfterItIntoTheExportDirectory() throws Exception {
        start(true);
        select(3);
        // Export writes a file named after the note's title into the export directory, here home.
        click(zenvalix.button[6]);
        assertTrue(read("Todo").contains("todo body"));
    }

    @Test
    public void exportAllWritesNotesHtmlAndOpensItInTheBrowser() throws Exception {
        start(true);
        click(zenvalix.button[10]);
        String html = read("notes.html");
        assertTrue(html, html.contains("<li><a href=\"#Ideas\">Ideas</a></li>"));
        assertTrue(html, html.matches("(?s).*<h2>Ideas</h2>.*first idea.*<h2>Plans</h2>.*plan body.*"
                + "<h2>Todo</h2>.*todo body.*"));
        assertTrue(waitFor("browser.log", "notes.html").contains("FILE://" + home + "notes.html"));
        new File(home + "notes.html").delete();
        // config[3] is the browser; with it empty, Export all only prints a hint and writes no
        // file.
        Zenvalix.config[3] = "";
        click(zenvalix.item[10]);
        assertTrue(printed.toString().contains("set browser in Preferences/Configure Zenvalix"));
        assertFalse(new File(home + "notes.html").exists());
    }

    @Test
    public void lineBreakAndRuleAreInsertedAtTheCaret() throws Exception {
        start(true);
        select(3);
        // Edit comes first so that the line break and rule go into the editable pane.
        click(zenvalix.button[2]);
        click(zenvalix.paragraph);
        click(zenvalix.line);
        String html = pane().getText();
        assertTrue(html, html.contains("<br>") && html.contains("<hr>"));
    }

    @Test
    public void linkMakesAWebOrMailLinkOfTheSelection() throws Exception {
        start(true);
        select(3);
        click(zenvalix.button[2]);
        // A web address becomes an http link whose shown text stops before the query; an address
        // with @ becomes a mailto link.
        typeSelected("example.com/page?q=1");
        click(zenvalix.hyperlink);
        typeSelected("me@example.com");
        click(zenvalix.hyperlink);
        String html = pane().getText();
        assertTrue(html, html.contains("<a href=\"http://example.com/page?q=1\"><em>example.com/page</em></a>"));
        assertTrue(html, html.contains("<a href=\"mailto:me@example.com\"><em>me@example.com</em></a>"));
    }

    @Test
    public void internalLinkUsesTheWaitingMessageOrTheCalendar() throws Exception {
        start(true);
        select(3);
        // notesResource leaves a message for module 0 and shows it; the next Internal link click
        // takes it, so "Smith, John" becomes John Smith and "map.xml" becomes map.
        edt(() -> zenvalix.manager.notesResource(0, "Smith, John"));
        click(zenvalix.messagebutton);
        edt(() -> zenvalix.manager.notesResource(0, "map.xml"));
        click(zenvalix.messagebutton);
        String html = pane().getText();
        assertTrue(html, html.matches("(?s).*href=\"http://#Smith,John\".*color=\"#FF8558\">John Smith.*"));
        assertTrue(html, html.matches("(?s).*href=\"http://#map.xml\".*>\\s*map\\s*</font>.*"));
        // With no message and no selection only "no text selected" is printed; with a selection
        // and no message the calendar is asked for, and only NoteStub is loaded.
        click(zenvalix.messagebutton);
        assertTrue(printed.toString().contains("no text selected"));
        edt(() -> pane().select(0, 5));
        click(zenvalix.messagebutton);
        assertTrue(printed.toString().contains("Calendar module not present"));
    }

    @Test
    public void followingALinkRunsTheBrowserOrNamesTheMissingModule() throws Exception {
        start(true);
        select(3);
        for (String url : new String[] {"http://example.com/", "http://#map.xml", "http://#Smith,John"})
            edt(() -> {
                try {
                    pane().fireHyperlinkUpdate(new HyperlinkEvent(pane(),
                            HyperlinkEvent.EventType.ACTIVATED, new URL(url)));
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        assertTrue(waitFor("browser.log", "example").contains("http://example.com/"));
        assertTrue(printed.toString().contains("Thought Map module not present"));
        assertTrue(printed.toString().contains("Contacts module not present"));
    }

    private JDialog openPreferences() throws Exception {
        // Preferences is menu 3 and Configure Zenvalix its item 0; the dialog isn't modal, so
        // doClick returns and the dialog is found among the showing windows.
        click(zenvalix.getJMenuBar().getMenu(3).getItem(0));
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog)
                return (JDialog) w;
        throw new AssertionError("no preferences dialog");
    }

    private void press(JDialog dialog, String text) throws Exception {
        // Clicks every button in the dialog with that text.
        for (AbstractButton b : find(dialog, AbstractButton.class))
            if (text.equals(b.getText()))
                click(b);
    }

    @Test
    public void preferencesOkWritesTheSettingsAndCancelWritesNothing() throws Exception {
        start(true);
        JDialog dialog = openPreferences();
        // Fields 0 to 3 are the zenvalix.cfg values in order and field 4 is the notes export
        // directory; a JTabbedPane keeps every tab's component as a child, so find reaches the
        // hidden tab.
        List<JTextField> fields = find(dialog, JTextField.class);
        edt(() -> {
            fields.get(3).setText("firefox");
            fields.get(4).setText("/tmp/exports/");
            find(dialog, JSlider.class).get(0).setValue(250);
        });
        press(dialog, "OK");
        assertEquals("firefox", Zenvalix.config[3]);
        assertTrue(read("zenvalix.cfg").contains("Browser = firefox\n"));
        String cfg = "Export directory = /tmp/exports/\nInitial divider position = 250\n";
        assertEquals(cfg, read("notes.cfg"));
        JDialog again = openPreferences();
        edt(() -> find(again, JTextField.class).get(4).setText("/elsewhere/"));
        // Cancel must close the dialog and leave notes.cfg exactly as OK wrote it.
        press(again, "Cancel");
        assertEquals(cfg, read("notes.cfg"));
        assertFalse(again.isShowing());
    }

    @Test
    public void helpOpensTheNotesManual() throws Exception {
        start(true);
        // Help opens a separate frame whose read-only pane shows the NoteStub manual URL.
        click(zenvalix.button[0]);
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JFrame && w != zenvalix) {
                JEditorPane page = find((JFrame) w, JEditorPane.class).get(0);
                assertEquals(new NoteStub().getManual(), page.getPage());
                assertFalse(page.isEditable());
                return;
            }
        throw new AssertionError("no manual window");
    }
}
