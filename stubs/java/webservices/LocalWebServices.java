/*
 * Stand-in for the game's web services (what VAR_SERVER and data_url name):
 * a plain local HTTP server on the loopback address that serves the files of
 * one folder by their path (the query is ignored), honours Range, and accepts
 * POSTs. Every request is kept as "METHOD /path?query" plus its body, so a run
 * can see what the game sent. The setting server_domain points the game at it.
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalWebServices
{
	private final HttpServer mServer;
	private final File mRoot;
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public LocalWebServices(File root) throws IOException
	{
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The value for server_domain (and for data_url): http://127.0.0.1:port */
	public String url()
	{
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : "\n" + body));
		File file = new File(mRoot, exchange.getRequestURI().getPath());
		byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		int status = 200;
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (data == null) {
			status = 404;
			data = new byte[0];
		}
		else if (range != null && range.startsWith("bytes=")) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			status = 206;
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.sendResponseHeaders(status, data.length - from == 0 ? -1 : data.length - from);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, data.length - from);
		out.close();
	}
}
