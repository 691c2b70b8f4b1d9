// Stand-in for the preview server, a document converter outside this project: it converts
// nothing. It listens on 127.0.0.1 port 80, prints each request as "METHOD URI" and answers 200.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class PreviewServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
