// A plain stand-in for the game's server, which is not rebuilt here. It answers a POST to
// /gsearch.php with {"players":[{"id","name","lat","long"}]} built from FILE, one player a line:
// "id name x y", x and y in screen pixels as the app draws them. Any other path gets a 404.
// Start it with: java stubs/GSearchServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GSearchServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			String body = "no such page";
			int status = 404;
			if (x.getRequestMethod().equals("POST") && x.getRequestURI().getPath().equals("/gsearch.php")) {
				System.out.println("search: " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				StringBuilder players = new StringBuilder();
				for (String line : Files.readAllLines(Path.of(args[1]))) {
					String[] p = line.trim().split("\\s+");
					if (p.length == 4)
						players.append(players.length() > 0 ? "," : "").append(String.format("{\"id\":\"%s\",\"name\":\"%s\",\"lat\":\"%s\",\"long\":\"%s\"}", (Object[]) p));
				}
				body = "{\"players\":[" + players + "]}";
				status = 200;
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(status, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		System.out.println("gsearch on http://127.0.0.1:" + args[0] + "/gsearch.php");
	}
}
