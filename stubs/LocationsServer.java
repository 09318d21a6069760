// Stand-in for the shared locations server: GET serves the database, PUT appends "name;entry;" to it.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class LocationsServer {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])));
	}

	public static HttpServer start(int port, String seed) throws Exception {
		StringBuilder database = new StringBuilder(seed);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			String answer = database.toString();
			if(ex.getRequestMethod().equals("PUT")) {
				String body = new String(ex.getRequestBody().readAllBytes());
				database.append(body+";");
				answer = "Stored "+body.split(";")[0]+"\n";
			}
			byte[] bytes = answer.getBytes();
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		});
		server.start();
		return server;
	}
}
