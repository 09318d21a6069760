/*
 * Runs Main end to end against a local HTTP server that the JVM proxy settings point at, after
 * writing config and locale files one directory up. A static Swing timer records each visible
 * option-pane dialog's message and closes it, so the tests can assert on the messages shown. The
 * first test expects served entries to replace local ones and only the entry known only locally to
 * be sent back. The second test covers a missing database file and an unreachable server.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

	/**
	 * Vector is synchronized, which matters because the timer adds from the event thread while the
	 * test thread clears and reads the list.
	 */
	static List<Object> dialogs = new Vector<Object>();

	static {
		new Timer(50, e -> {
			for(Window w: Window.getWindows())
				if(w instanceof JDialog && w.isVisible()) {
					dialogs.add(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					// Disposing the dialog lets a modal dialog return, so the code under test
					// carries on.
					w.dispose();
				}
		}).start();
	}

	static void write(String file, String text) throws Exception {
		Files.createDirectories(Path.of(file).getParent());
		Files.writeString(Path.of(file), text);
	}

	static String block(String type, String name, String pos) {
		// For example, block("PObject", "Home", "1") gives the line PObject "Home", an opening
		// brace, LocName "Home", Pos "1" and a closing brace.
		return type+" \""+name+"\"\n{\n\tLocName \""+name+"\"\n\tPos \""+pos+"\"\n}\n";
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", ""+port);
	}

	@Test
	public void wholeRunMergesAndSendsNewLocations() throws Exception {
		write("../config/user.cfg", "FullScreen false\nGUILanguage \"fra\"\n");
		write("../locale/fra-db.cfg", block("RObject", "Sun", "0")+block("PObject", "Home", "1")+block("PObject", "Camp", "2"));
		String seed = "Home;"+block("PObject", "Home", "3")+";Tower;"+block("PObject", "Tower", "4")+";";
		// Port 0 lets the system choose a free port.
		HttpServer server = LocationsServer.start(0, seed);
		int port = server.getAddress().getPort();
		proxy(port);
		dialogs.clear();
		Main.main(null);
		String file = Files.readString(Path.of("../locale/fra-db.cfg"));
		String served = new String(new URL("http://localhost:"+port+"/").openStream().readAllBytes());
		server.stop(0);
		assertTrue(file.startsWith(block("RObject", "Sun", "0")));
		for(String b: new String[] {block("PObject", "Home", "3"), block("PObject", "Tower", "4"), block("PObject", "Camp", "2")})
			assertTrue(file.contains(b));
		assertFalse(file.contains("\"1\""));
		assertEquals(List.of("Succesfully updated locations."), dialogs);
		assertEquals(seed+"Camp;"+block("PObject", "Camp", "2")+";", served);
	}

	@Test
	public void branchesTheJobsRestOn() throws Exception {
		write("../config/user.cfg", "FullScreen false\n");
		assertEquals("eng", Main.getLanguage());

		Main.locations = new HashMap<String, String>();
		Main.realLocations = new HashMap<String, String>();
		dialogs.clear();
		Main.readLocations("none");
		assertEquals(List.of("Impossible reading database file, creating it."), dialogs);
		assertTrue(Main.locations.isEmpty() && Main.realLocations.isEmpty());

		// Binding and then closing a socket gives a port with nothing listening, so proxied
		// requests to it fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		Main.locations.put("Home", block("PObject", "Home", "1"));
		Main.locations.put("Camp", block("PObject", "Camp", "2"));
		Main.dataBaseNames = new ArrayList<String>();
		dialogs.clear();
		Main.sendPersonalData();
		assertEquals(List.of("Impossible writing on database."), dialogs);
	}
}
