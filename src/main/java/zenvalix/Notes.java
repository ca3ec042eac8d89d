/*
 * Keeps a tree of notes stored as XML in notes.xml and shows it in a split pane, with the tree on
 * the left and the selected note's HTML on the right. On construction it reads notes.cfg for the
 * export directory and divider position, and reads an email program from contacts.cfg when a
 * contacts module is loaded. It then builds the text pane and turns the JDOM document into
 * ElementTreeNode objects that wrap its elements. Numbered commands arrive through actionPerformed
 * and switch between viewing and editing, calling zenvalix.activate for numbered controls and
 * recording each state in controls. Edits are written back to notes.xml, and clicked links go to
 * other modules, a browser or an email program.
 */
package zenvalix;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Notes implements ActionListener, HyperlinkListener, 
							  ClipboardOwner {
	/**
	 * Replaced on every buildLeft call, so after a rebuild lscroll must be pointed at the new
	 * tree, as drag does.
	 */
	private DnDTree tree;
	/**
	 * Tree nodes hold this document's elements, so changing an element and then calling writeData
	 * saves the change.
	 */
	private Document doc;
	/**
	 * The node being shown or edited; display sets it and buildLeft resets it to the root.
	 */
	private ElementTreeNode etn; 
	private JTextPane textPane;
	/**
	 * Taken from textPane when a note is shown or a new note starts; the insert commands write
	 * into whatever document it last held.
	 */
	private HTMLDocument htmlDoc;
	private HTMLEditorKit ed;
	private JSplitPane split;
	/**
	 * Divider position in pixels from notes.cfg; it stays 0 if that value cannot be read.
	 */
	private int divider;
	private final Zenvalix zenvalix;
	private JScrollPane lscroll; 
	private DefaultTreeModel model;
	boolean[] controls; 
	/**
	 * Joined directly to the exported file name, so it must carry its own trailing separator.
	 */
	private String exportDir;
	/**
	 * Email program command; while it is empty, clicked mail links do nothing.
	 */
	private String email;
	/**
	 * When true, a mail link's address goes to the clipboard instead of onto the email command
	 * line.
	 */
	private boolean message; 
	private ModuleManager manager;
	
/**
 * Constructor.
 */
	public Notes(Zenvalix app, ModuleManager moduleManager) {
		zenvalix = app;
		
		// Each zenvalix.activate(n, on) call is paired with controls[n] = on, so this array records
		// which numbered controls are enabled. Indices 0 to 10 are used.
		controls = new boolean[11];
		controls[0] = true;
		zenvalix.activate(1, false);
		controls[1] = false;
		zenvalix.activate(10, true);
		controls[10] = true;
		
		// Must run before the split pane is built, because divider is applied there.
		readConfig();
		// Starts empty; getEmail below fills it only when the contacts module is loaded.
		email = ""; 
		message = false; 
		manager = moduleManager;
		
		// The email program is looked up only if a ContactStub entry is among the loaded modules,
		// and the loop stops at the first match.
		for (int i=0; i < manager.mainClass.length; i++) {
			if ( manager.mainClass[i].equals("ContactStub") ) {
				System.out.println("Contacts module present; " + 
								   "looking for email program");
				getEmail();
				break; 
			}
		}

		// buildRight creates textPane, which must exist before it can be wrapped here.
		buildRight();
		JScrollPane rscroll = new JScrollPane( textPane );
		
		buildLeft();
		lscroll = new JScrollPane( tree ); 
		
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lscroll, rscroll);
		split.setOneTouchExpandable(true);
		split.setDividerLocation(divider);
		
		// The split is added to zenvalix.center under the name Notes, and this object is stored in
		// the manager's hash under the same key.
		zenvalix.center.add(split, "Notes");
		moduleManager.hash.put("Notes", this);
	}

/**
 * Get configuration parameters.
 */
	
	private void readConfig() {
		
		// Expects two lines of the form key = value, the export directory first and then the
		// divider. Any failure, such as a missing line or a divider that is not a number, lands in
		// the catch and leaves the later values unset.
		File file = new File( Zenvalix.home + "notes.cfg" );
		try {
			FileReader fr = new FileReader( file );
			BufferedReader br = new BufferedReader( fr );
			
			exportDir = br.readLine();
			// When a line has no '=', indexOf gives -1 and equals becomes 0, so the whole trimmed
			// line is used.
			int equals = exportDir.indexOf("=") + 1;
			exportDir = exportDir.substring(equals);
			exportDir = exportDir.trim();
			String s = br.readLine();
			equals = s.indexOf("=") + 1;
			s = s.substring(equals);
			s = s.trim(); 
			divider = Integer.parseInt(s); 
			br.close();
			fr.close();
		}
		catch (Exception ex) { 
			System.err.println("can't read " + file); 
		}
	}
	
	/**
	 * Skips three lines of contacts.cfg and takes the value after '=' on the fourth. If reading
	 * fails, email keeps its current value.
	 */
	private String getEmail() {
		File f = new File(Zenvalix.home + "contacts.cfg"); 
		try {
			FileReader fr = new FileReader( f );
			BufferedReader br = new BufferedReader( fr );
			for (int i=0; i < 3; i++)
				br.readLine();
			email = br.readLine(); 
			
			int equals = email.indexOf("=") + 1;
			email = email.substring(equals);
			email = email.trim(); 
			br.close();
			fr.close();
			}
			catch(Exception ex)
		{
			System.err.println("can't read " + f); 
		}
		
		return email; 
	}
	
/**
 * Build the various components.
 */
	private void buildRight() {
		textPane = new JTextPane(); 
		// Hyperlink events in an HTML pane fire only while it is not editable, so links work only
		// outside edit mode.
		textPane.setEditable(false);
		textPane.addHyperlinkListener(this);
		textPane.setMargin(new Insets(0, 5, 5, 5)); 
		textPane.setContentType("text/html");
		// Setting the text/html content type first is what makes this editor kit an HTMLEditorKit,
		// so the cast depends on the previous line.
		ed = (HTMLEditorKit) textPane.getEditorKit();
	}
		
	/**
	 * When notes.xml is missing, a skeleton with an empty notes root is written first so the parse
	 * has something to read. If that write fails, the error is ignored and the parse falls through
	 * to the fallback.
	 */
	private void buildLeft() {
		File file = new File(Zenvalix.dataDir[0] + "notes.xml");
		
		if (file.exists() == false) {
			try {
				FileWriter fw = new FileWriter(file); 
				PrintWriter out = new PrintWriter(fw);
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.println("<notes>");
				out.println("</notes>");
				out.flush();
				fw.flush();
				out.close(); 
				fw.close(); 
			}
			catch(IOException ex) {}
		}
		
		try {
			SAXBuilder builder = new SAXBuilder();
			doc = builder.build(file);
		}
		catch(Exception e) {
			// At start an unreadable file gives an empty <notes> root; a rebuild keeps the document.
			System.err.println("can't read " + file);
			if (doc == null)
				doc = new Document(new Element("notes"));
		}
		// A new DnDTree is made on every call.
		tree = new DnDTree(this, zenvalix);
		
		// The root node is labelled Notes, and display treats that label as the root by turning
		// off edit, delete and export.
		etn = new ElementTreeNode(doc.getRootElement(), "Notes");
		// processElement adds a second node for the root element itself under etn, so the notes
		// sit one level down below row 1, which is expanded next.
		processElement(doc.getRootElement(), etn);
		model = (DefaultTreeModel) tree.getModel();
		model.setRoot(etn);
		tree.expandRow(1);
		
	}
	
	/**
	 * Moves the element in the XML, saves, and then rebuilds the whole tree from doc instead of
	 * moving tree nodes. The element must be detached first, because JDOM rejects adding an
	 * element that still has a parent.
	 */
	void drag(ElementTreeNode dragNode, ElementTreeNode newParent) {
		Element move = dragNode.getElement();
		Element parent = newParent.getElement();
		parent.addContent(move.detach());
		writeData();
		buildLeft();
		lscroll.setViewportView(tree);
	}
	
	void editNode(ElementTreeNode editNode) {
		Element el = editNode.getElement();
		// setText replaces all of the element's content, including its old html child and its
		// child notes, so both are rebuilt below.
		el.setText( editNode.toString() );
		String s = textPane.getText(); 
		// Keeps only the text between the last <body> and the first </body>; 6 is the length of
		// "<body>".
		int start = s.lastIndexOf("<body>") + 6;
		int stop = s.indexOf("</body>");
		s = s.substring(start, stop);
		Element html = new Element("html");
		Element head = new Element("head");
		Element body = new Element("body");
		// Stored as CDATA so the markup stays text rather than parsed XML; processHTML later cuts
		// it out using the CDATA markers.
		body.addContent( new CDATA("\n" + s + "\n") );
		head.addContent(body);
		html.addContent(head); 
		el.addContent(html);
		// Re-attaches the child elements that the tree recorded before setText cleared them; case
		// 4 calls tree.setChildren for this.
		Enumeration children = tree.getChildren();
		if (children != null) {
			ElementTreeNode tn; 
			while ( children.hasMoreElements() ) {
				tn = (ElementTreeNode) children.nextElement();
				Element child = tn.getElement(); 
				child.detach();
				el.addContent( child ); 
			}
		}
		writeData(); 
	}
	
	/**
	 * Overwrites notes.xml with the whole doc; errors are caught without any output.
	 */
	private void writeData() {
		XMLOutputter xOut = new XMLOutputter();
		try {
			FileOutputStream out = new FileOutputStream(Zenvalix.dataDir[0] + 
														"notes.xml");
			xOut.output(doc, out );
			out.close(); 
		} catch (Exception e) {}
	}

	/**
	 * Mirrors the elements recursively. Each element except html becomes a node labelled with its
	 * normalized text, and its children are attached before it is added to etn. Skipping html
	 * keeps each note's stored body out of the tree.
	 */
	private void processElement(Element el,ElementTreeNode etn){
		 
		if ( el.getName().equals("html") )
			return; 

		String text = el.getTextNormalize();
		ElementTreeNode currentNode = new ElementTreeNode(el, text);
		
		Iterator i = el.getChildren().iterator();
		while( i.hasNext() ) {
			processElement((Element)i.next(), currentNode);
		}
		
		etn.add(currentNode);
	}
	
	/**
	 * Clears the pane and turns on new-node (1). Unless the node is the root or untitled, it also
	 * turns on edit (2), delete (5) and export (6) and renders the stored HTML.
	 */
	void display(ElementTreeNode etn) {
		this.etn = etn; 
		boolean b = true; 
		zenvalix.activate(1, true);
		controls[1] = true;
		textPane.setText("");
		if ( etn.toString().equals("Notes") || etn.toString().equals("") )
			b = false; 
		zenvalix.activate(2, b);
		controls[2] = b; 
		zenvalix.activate(5, b);
		controls[5] = b; 
		zenvalix.activate(6, b);
		controls[6] = b;
		
		if (b) {
			Element el = etn.getElement();
			processHTML(el); 
		}
	}
	
	private void processHTML(Element el) {
		XMLOutputter outputter = new XMLOutputter();
	    // An element serialized as "<node>Title<html>..." is cut past "<node>" and the title to
	    // the first '<', and it goes on only if that tag is <html>. An empty node, "<node />",
	    // shows nothing.
	    String s =  outputter.outputString(el);
		if ( s.equals("<node />") )
			return; 
		int i = s.indexOf("<node>") + 5;
		s = s.substring(i);
		i = s.indexOf("<");
		s = s.substring(i);
		if ( ! s.toLowerCase().startsWith("<html>") )
			return;
		// Only the text between "<![CDATA[" (9 characters) and "]]>" is appended to the pane.
		if ( s.indexOf("<![CDATA[") != -1 ) {
		   int start = s.indexOf("<![CDATA[") + 9;
		   int stop = s.indexOf("]]>");
		   s = s.substring(start, stop); }
		htmlDoc = (HTMLDocument) textPane.getDocument();
		try {
		ed.insertHTML(htmlDoc, htmlDoc.getLength(), s, 0, 0, null);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Adds one child per attribute, labelled '@' plus the attribute's name, with the value as that
	 * child's single leaf.
	 */
	private void processAttributes(Element el, DefaultMutableTreeNode dmtn ) {
		Iterator atts = el.getAttributes().iterator();
		while ( atts.hasNext() ) {
			Attribute att = (Attribute) atts.next();
			DefaultMutableTreeNode attNode = 
				new DefaultMutableTreeNode("@" + att.getName());
			attNode.add( new DefaultMutableTreeNode(att.getValue() ));
			dmtn.add(attNode); 
		}
	}
	 
/**
 * Button event processing.
 */
	   public void actionPerformed( ActionEvent e) {
		String commandString = e.getActionCommand();
		// Commands are numeric strings. A non-numeric one throws here, and a number with no
		// matching case is ignored.
		int command = Integer.parseInt(commandString);
		
		switch(command) { 
							// new node
		case 1: zenvalix.edit.setEnabled(true);
				zenvalix.style.setEnabled(true);
				textPane.setText(""); 
				textPane.setEditable(true);
				htmlDoc = (HTMLDocument) textPane.getDocument();
				// The new element goes under the current node's element, and a blank node is added
				// as its last child for title editing; cancel removes it again if the title is
				// still blank.
				Element el = new Element("node");
				ElementTreeNode child = new ElementTreeNode(el, ""); 
				etn.getElement().addContent(el);
				model.insertNodeInto(child, etn, etn.getChildCount() ); 
				TreePath path = new TreePath( child.getPath() );
				tree.startEditingAtPath(path); 
				// Edit mode: new, edit and export are off, and cancel (3) and accept (4) are on.
				zenvalix.activate(1, false); controls[1] = false;
				zenvalix.activate(2, false); controls[2] = false;
				zenvalix.activate(6, false); controls[6] = false;
				zenvalix.activate(3, true);  controls[3] = true;
				zenvalix.activate(4, true);  controls[4] = true;  
				break; 
												// edit
		case 2: zenvalix.edit.setEnabled(true);
				zenvalix.style.setEnabled(true);
				zenvalix.activate(1, false); controls[1] = false;
				zenvalix.activate(2, false); controls[2] = false;
				zenvalix.activate(3, true);  controls[3] = true;
				zenvalix.activate(4, true);  controls[4] = true;
				zenvalix.activate(6, false); controls[6] = false;
				textPane.setEditable(true);
				break; 
												// Cancel
		case 3: zenvalix.edit.setEnabled(false);
				zenvalix.style.setEnabled(false);
				zenvalix.activate(1, true); controls[1] = true;
				zenvalix.activate(2, true); controls[2] = true; 
				zenvalix.activate(3, false); controls[3] = false;
				zenvalix.activate(4, false); controls[4] = false;
				zenvalix.activate(6, true); controls[6] = true;
				textPane.setEditable(false);
				// A new note that was never titled is taken out again; its parent is shown.
				if (etn.toString().equals("")) {
					ElementTreeNode parent = (ElementTreeNode) etn.getParent();
					etn.getElement().detach();
					model.removeNodeFromParent(etn);
					etn = parent;
				}
				display(etn);
				break; 
												// Accept
		case 4: zenvalix.edit.setEnabled(false);
				zenvalix.style.setEnabled(false);
				// Must come before editNode, which reads these children back after setText clears
				// the element.
				tree.setChildren(etn);
				editNode(etn); 
				zenvalix.activate(1, true); controls[1] = true;
				zenvalix.activate(2, true); controls[2] = true; 
				zenvalix.activate(3, false); controls[3] = false;
				zenvalix.activate(4, false); controls[4] = false;
				zenvalix.activate(6, true); controls[6] = true;
				textPane.setEditable(false);
				// Re-renders from the saved element, so the pane shows what was stored.
				display(etn);
				break; 
												// Delete
		case 5: zenvalix.edit.setEnabled(false);
				zenvalix.style.setEnabled(false);
				try {
				// The element leaves doc and the node leaves the model before saving, and
				// afterwards controls 1 to 6 stay off until another node is displayed.
				el = etn.getElement();
				el.detach();
				model.removeNodeFromParent(etn);
				textPane.setText(""); 
				writeData();
				zenvalix.activate(1, false); controls[1] = false;
				zenvalix.activate(2, false); controls[2] = false;
				zenvalix.activate(3, false); controls[3] = false;
				zenvalix.activate(4, false); controls[4] = false;
				zenvalix.activate(5, false); controls[5] = false;
				zenvalix.activate(6, false); controls[6] = false;
				textPane.setEditable(false);
				}
				catch(Exception ex) { ex.printStackTrace(); }
				break; 
												// export note
		case 6: zenvalix.activate(6, false); controls[6] = false;
				// The file name is the selected node's label. When os.name starts with "Win",
				// ".html" is added, and the pane's HTML is written in the platform's default
				// encoding.
				String file = tree.getSelectionPath().getLastPathComponent().toString();
				if ( System.getProperty("os.name").substring(0,3).equals("Win") )
					 file += ".html"; 
				try {
					FileOutputStream out = new FileOutputStream( exportDir + file );
					out.write(textPane.getText().getBytes() );
					out.close(); 
				}
				catch(Exception ex) {
					System.err.println("can't write " + exportDir + file);
				}
				break; 
												// add hyperlink
		case 8:	createHyperlink(); 
				break; 
												// export notes data
		case 10: String prog = Zenvalix.config[3]; 
				// Export needs the browser command in config[3], which NotesExport uses to open
				// its page.
				if ( prog.equals("") ) {
					System.out.println("set browser in Preferences/Configure Zenvalix");
					return; }
				new NotesExport(); 
				break; 
												// line break
		case 13: int pos = textPane.getCaretPosition();
				try {
				ed.insertHTML(htmlDoc, pos, "<br>", 0, 0, null);
				}
				catch (Exception ex) {}
				break; 
												// horizontal rule
		case 14: pos = textPane.getCaretPosition();
				try {
				ed.insertHTML(htmlDoc, pos, "<hr>", 0, 0, null);
				}
				catch (Exception ex) {}
				break; 
												// fake hyperlink
		case 15: String s = manager.getMessage(); 
				if (s.equals("") == false) {
					createFakeHyperlink(s);
					break; }
				 
				s = textPane.getSelectedText();
				if (s == null) {
					System.err.println("no text selected");
					break; }
				for (int i=0; i < manager.mainClass.length; i++) {
					if ( manager.mainClass[i].equals("CalendarStub") ) {
						manager.notesResource(i, s); 
						return; }
				}
				System.err.println("Calendar module not present"); 
				break;
		}
	}
	
	private void createHyperlink() {
		String s = textPane.getSelectedText();
		String t = s; 
		// A null selection throws inside the try and skips the insert, but replaceSelection still
		// runs below.
		try {
			int i = s.indexOf('?'); 
			if (i != -1) {
				t = s.substring(0, i); }
			i = textPane.getSelectionStart();
			String link = "<a href=" + s + "><em>" + t + "</em></a>";
			if ( s.contains("@") ) {
				link = "<a href=mailto:" + s + "><em>" + s + "</em></a>"; }
			else if ( s.startsWith("http") == false ) {
					 link = "<a href=http://" + s + "><em>" + t + "</em></a>"; }
			// The link goes in at the selection start before the selected text is removed.
			ed.insertHTML(htmlDoc, i, link, 0, 0, null); }
		catch (Exception ex) {}
		textPane.replaceSelection(""); 
	}
	
	private void createFakeHyperlink(String s) {
		String t = "";
		int i = textPane.getCaretPosition();
		if ( s.endsWith(".xml") == false ) {
			String name[] = s.split(",");
			t = name[0] + "," + name[1].trim(); 
			s = name[1] + " " + name[0]; }
		else { 
			t = s;
			s = s.substring(0, s.indexOf(".xml") ); }
		String link = "<p><a href=http://#" + t + "><em><font color=#FF8558>" + s + "</font></em></a></p>";
		try { ed.insertHTML(htmlDoc, i, link, 0, 0, null); }
		catch (Exception ex) {}
	}
		
	public void hyperlinkUpdate(HyperlinkEvent e) {
		
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String url = e.getURL().toString();
			if ( url.startsWith("http:#") ) {
				// Keys ending in ".xml" open a file under ThoughtMap/ through the first
				// ThoughtMapStub module, and only if the file exists. Keys containing a comma go
				// to the first ContactStub module.
				if ( url.endsWith(".xml")  ) {
					for (int i=0; i < manager.mainClass.length; i++) {
						if ( manager.mainClass[i].equals("ThoughtMapStub") ) {
							String s = Zenvalix.dataDir[0] + "ThoughtMap/" + 
									   url.substring(6); 
							File f = new File(s); 
							if ( f.exists() ) {
								manager.notesResource(i, s); }
							else {
								System.err.println("No file"); }
							return; 
						}
					}
					System.err.println("Thought Map module not present"); 
					}
				else if ( url.contains(",")  ) {
					for (int i=0; i < manager.mainClass.length; i++) {
						if ( manager.mainClass[i].equals("ContactStub") ) {
							manager.notesResource(i, url.substring(6)); 
							return; 
						}
					}
					 
					System.err.println("Contacts module not present"); 
					} 
				}
			else if ( url.contains("@") == false ) {
				String prog = Zenvalix.config[3] + " " + url;
				Zenvalix.run(prog); }
			else if ( email.equals("") == false ) {
					 String prog = email;
					 if ( message == false ) {
						 prog += " " + url; }
					 else {
					 Toolkit kit = Toolkit.getDefaultToolkit();
					 Clipboard clip = kit.getSystemClipboard(); 
					 StringSelection selection = new StringSelection(url);
					 clip.setContents(selection, this); }
					 Zenvalix.run(prog); }
		}
	}

	/**
	 * Required by ClipboardOwner; nothing is done when ownership is lost.
	 */
	public void lostOwnership(Clipboard c, Transferable t) {}
}
