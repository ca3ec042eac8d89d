/*
 * Turns notes.xml into one HTML page and opens it with the browser command from config[3].
 * collectHeaders scans the XML as plain text and keeps each note title from the lines that end
 * with a CDATA opener. transform then writes a list of links to those titles and copies the XML
 * lines, replacing each CDATA opener line with an anchored heading for its title. The constructor
 * does all of this at once.
 */
package zenvalix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

class NotesExport {
	private File file = new File(Zenvalix.dataDir[0] + "notes.xml"); 
	private String path;
	private Vector headers; 
	private FileReader fr; 
	private BufferedReader bfr;
	
	public NotesExport() {
		String prog = Zenvalix.config[3];
		path = Zenvalix.dataDir[0] + "notes.html";
		// Must run before transform, which takes titles from headers by position.
		collectHeaders();
		transform();
		prog += " FILE://" + path; 
		
		Zenvalix.run(prog);
		System.out.println("exporting notes data"); 
	}
	
	private void collectHeaders() {
		headers = new Vector(); 
		try {
			int i, j; 
			fr = new FileReader(file); 
			bfr = new BufferedReader(fr);
			String s; 
			while ( (s = bfr.readLine()) != null ) {
				if ( s.endsWith("<![CDATA[") ) { 
					// For a line such as "<node>Title<html><head><body><![CDATA[", the text after
					// the last "<node>" (6 characters) and before the last "<html>" is "Title".
					i = s.lastIndexOf("<node>") + 6;
					j = s.lastIndexOf("<html>"); 
					s = s.substring(i, j);
					headers.add(s);
				}
			}
			fr.close(); 
			bfr.close(); }
			catch (Exception ex) {
				System.err.println("can't read " + file);
			}
		}
	
	private void transform() {
		
		File html = new File(path);
		int i = 0; 
		String s; 
		
		try {	
			FileWriter fw = new FileWriter(html); 
			PrintWriter pw = new PrintWriter(fw);
			pw.println("<html><head><title>notes data exported from Zenvalix</title></head>");
			pw.println("<body bgcolor=\"#F2F2F2\"><h1>Notes </h1>");
			pw.println("<table width=\"100%\" cellspacing=\"10\" border=\"5\" cellpadding=\"2\" align=\"left\" bgcolor=\"white\">");
			pw.println("<tbody align=\"left\"><td VALIGN=\"top\"><ul>");
			
			Iterator it = headers.iterator();
			while ( it.hasNext() ) {
				s = it.next().toString(); 
				s = "<li><a href=\"#" + s + "\">" + s + "</a></li>"; 
				pw.write(s + "\n"); }
				pw.write("</ul>"); 
				
			fr = new FileReader(file); 
			bfr = new BufferedReader(fr);
			// The first two lines of notes.xml are not copied.
			bfr.readLine();	bfr.readLine(); 
			while ( (s = bfr.readLine()) != null ) {
				if ( s.contains("http://#") )
					s = bfr.readLine();
				if ( s.endsWith("<![CDATA[") ) { 
					// i follows headers in file order, so each CDATA line here matches the header
					// collected for it.
					s = headers.elementAt(i).toString();
					s = "</td><td VALIGN=\"top\"><a name=\"" + s + "\"><h2>" + s + "</h2></a>"; 
					i++; }
				pw.write(s + "\n"); 
			}
			pw.println("</tbody></table></body></html>"); 
			fr.close(); 
			bfr.close();
			pw.flush(); 
			pw.close();
			fw.flush();
			fw.close();
			pw.flush();
			pw.close();
		}
		catch(Exception e) {} 
	}
}
