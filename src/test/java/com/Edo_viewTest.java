package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class Edo_viewTest {

	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void send(String url) {
		Edo_view.getInstance().setUrl(url);
		Edo_view.getInstance().start();
	}

	/**
	 * Waits up to five seconds and returns null if nothing arrives, so the assertEquals fails
	 * instead of hanging.
	 */
	private static String next() throws InterruptedException {
		return requests.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void postsViewThenCacheForListedFile() throws Exception {
		send("http://files.example/docs/my%20report.pdf?id=7%26date=1");
		assertEquals("POST /view?loading=false&source=http://files.example/docs/my%20report.pdf?id=7%26date=1", next());
		assertEquals("POST /cache/files/9a5ebf1be56be578e878916507b1a8d2.pdf/.frs.application_x-shockwave-flash-x/transformed.swf"
				+ "?source=http://files.example/docs/my%20report.pdf?id=7", next());
	}

	@Test
	public void mapsEachGroupToItsConvertedPath() throws Exception {
		String[][] cases = {
				{"xlsx", "xlsx", "/.frs.text_html/transformed.html"},
				{"zip", "zip", "/.frs.application_json/transformed.json"},
				{"MP3", "mp3", "/.frs.audio_x-mpeg/transformed.mp3"},
				{"avi", "avi", "/.frs.video_x-flv/transformed.flv"},
				{"png", "png", "/.frs.image_png/image_preview"}};
		for(String[] c : cases){
			String source = "http://files.example/a." + c[0] + "?id=1";
			send(source + "%26date=1");
			assertEquals("POST /view?loading=false&source=" + source + "%26date=1", next());
			// The cache source drops everything from %26 onward, so the MD5 covers the URL ending
			// at ?id=1, and the extension is lowercased, as MP3 becomes mp3.
			assertEquals("POST /cache/files/" + MD5Util.MD5(source) + "." + c[1] + c[2] + "?source=" + source, next());
		}
	}

	@Test
	public void unlistedExtensionSendsNothing() throws Exception {
		send("http://files.example/setup.exe?id=1%26date=1");
		// Waits one second and expects no request for an extension outside the mapped groups.
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}
}
