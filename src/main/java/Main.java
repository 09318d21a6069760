/*
 * Merges a local location database with a remote one and uploads entries the remote lacks. main
 * reads the GUI language from a config file, then parses that language's local database into two
 * maps split by object kind. It then downloads the remote name/entry list into the same locations
 * map and name list, rewrites the local file from both maps, and uploads each locations entry
 * whose name the downloaded list lacks. The three static collections are shared state, so they
 * must be created before readLocations runs, as main does.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class Main {
	
	/**
	 * Non-real entries keyed by name, each holding its full text; server entries added later
	 * replace local ones with the same name.
	 */
	public static HashMap<String, String> locations;
	public static HashMap<String, String> realLocations;
	/**
	 * Names in the order the server sent them; sendPersonalData treats any locations key missing
	 * here as new.
	 */
	public static ArrayList<String> dataBaseNames;

	public static void main(String[] args) {
		
		locations = new HashMap<String, String>();
		realLocations = new HashMap<String, String>();
		dataBaseNames = new ArrayList<String>();
		
		String language = getLanguage();
		readLocations(language);
		
		InputStream is = null;
		String database = "";
		
		try {
			URL url = new URL("http://locations-db.example/spaceenginesdd.php");
			is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = br.readLine()) != null)
				database += line+"\n";
			// The server answers with alternating name and entry fields separated by ';'
			String[] data = database.split(";");
			// Steps over name/entry pairs, so a trailing unpaired field is dropped: "a;x;b" splits
			// into 3 fields, the loop runs only for i=0, and b is ignored.
			for(int i = 0; i<data.length-1; i=i+2) {
				// The added newline keeps entries apart when updateLocations writes them back to
				// back.
				locations.put(data[i], data[i+1]+"\n");
				dataBaseNames.add(data[i]);
			}
		} catch (MalformedURLException mue) {
			JOptionPane.showMessageDialog(null, "Impossible connecting to DataBase.");
			System.exit(0);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Impossible connecting to DataBase.");
			System.exit(0);
		} finally { 
			try {
				if (is != null) is.close();
			} catch (IOException ioe) {}
		}
		
		// Writing comes after the download so the file holds the merged data.
		updateLocations(language);
		sendPersonalData();
		
	}
	
	public static String getLanguage() {
		String lang = "eng";
		System.out.println("• Looking for configuration files...");
		try {
			FileReader fr = new FileReader("../config/user.cfg");
			BufferedReader br = new BufferedReader(fr);
			String r = br.readLine();
			while(r != null) {
				if(r.contains("GUILanguage")) {
					String[] parts = r.split("\"");
					// Takes the text between the first pair of quotes, e.g. GUILanguage "rus"
					// gives rus.
					lang = parts[1];
					break;
				}
				r = br.readLine();
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "<html><body>Impossible reading SpaceEngine data. Put these files into your <i>./system</i> folder.</body></htmL>");
			System.exit(0);
		}
		return lang;
	}
	
	public static void readLocations(String lang) {
		System.out.println("• Looking for database file...");
		try {
			FileReader fr = new FileReader("../locale/"+lang+"-db.cfg");
			BufferedReader br = new BufferedReader(fr);
			String r = br.readLine();
			// st is 1 while inside a block, so object type keywords are only checked outside blocks
			int st = 0;
			// Keeps its value from the previous block when a block's header has neither keyword.
			boolean real = false;
			String name = "";
			String total = "";
			while(r != null) {
				// Collects every line since the last closing brace, so the stored text includes
				// the block's header line.
				total += r+"\n";
				if(r.contains("PObject") && st==0)
					real = false;
				else if(r.contains("RObject") && st==0)
						real = true;
				if(r.contains("{")) st = 1;
				if(r.contains("LocName")) {
					String[] parts = r.split("\"");
					name = parts[1];
				}
				// A brace closes the block even on the same line that opened it; if a block had no
				// LocName, it is stored under the previous block's name.
				if(r.contains("}")) {
					st = 0;
					if(!real) locations.put(name, total);
					else realLocations.put(name, total);
					total = "";
				}
				r = br.readLine();
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			// Without exiting, the maps stay as they are, and updateLocations later creates the
			// file.
			JOptionPane.showMessageDialog(null, "Impossible reading database file, creating it.");
		}
	}
	
	public static void updateLocations(String lang) {
		System.out.println("• Looking for database file...");
		try {
			FileWriter fw = new FileWriter("../locale/"+lang+"-db.cfg");
			BufferedWriter bw = new BufferedWriter(fw);
			// Real entries are written first; within each group the order follows HashMap
			// iteration, not the read order.
			for(String s: realLocations.keySet())
				bw.write(realLocations.get(s));
			for(String s: locations.keySet())
				bw.write(locations.get(s));
			bw.close();
			fw.close();
			JOptionPane.showMessageDialog(null, "Succesfully updated locations.");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Impossible writing on database file.");
			System.exit(0);
		}
	}
	
	public static void sendPersonalData() {
		boolean found;
		for(String s: locations.keySet()) {
			found = false;
			for(String b: dataBaseNames) {
				if(b.equals(s)) {found = true; break;}
			}
			if(!found) {
				System.out.println("• Found a new object: "+s);
				try {
					URL url = new URL("http://locations-db.example/spaceenginesdd_put.php");
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					httpCon.setDoOutput(true);
					httpCon.setRequestMethod("PUT");
					OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
					// The body uses the same name;entry form as the download.
					String o = s+";"+locations.get(s);
					out.write(o);
					System.out.println("• Sending put request: "+o);
					out.close();
					// Reading the response is what completes the PUT exchange.
					InputStream is = httpCon.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
		 
					String line = null;
					while ((line = br.readLine()) != null) {
						System.out.println("• Server answer: "+line);
					}
		 
					br.close();
					is.close();
				} catch (MalformedURLException e) {
					JOptionPane.showMessageDialog(null, "Impossible writing on database.");
					e.printStackTrace();
					// The first failure stops all remaining uploads.
					break;
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Impossible writing on database.");
					e.printStackTrace();
					break;
				}
			}
		}
	}
}
