/*
 * Stand-in for the vendor's web servers (version check, update downloads, donation permission,
 * update notice, activation); not part of the programs. An HTTP server on loopback that takes
 * plain requests and proxy-style ones (GET http://host/path), so a run points the programs' HTTP
 * proxy settings at it. Whatever the host, it answers a path with the file of that path under its
 * folder (the query is ignored), e.g. .../CheckVersion.jsp (the version manifest),
 * /updates/Profile_99.xml, /updates/words.zip, the update jars, /updates/acceptDonations.txt,
 * /updates/UpdateAvailable.txt, /updates/LatestFeatureList.htm; a missing file gets 404.
 * Every activation request (.../ActivateProgram.do) is refused in the Status/Reason form that the
 * activation code reads; the reason is the first line of the folder's activationRefusal.txt if present.
 * Start: java -cp "lib/*" standin.VendorWebStandIn <folder> [port, default 8088]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Answers from its folder; activation always refused. */
public class VendorWebStandIn implements HttpHandler {
	private File root;
	private HttpServer server;

	public VendorWebStandIn(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File file = new File(root, path);
		int code = 200;
		byte[] body;
		if (path.endsWith("/ActivateProgram.do")) {
			File rf = new File(root, "activationRefusal.txt");
			String reason = rf.isFile() ? new String(Files.readAllBytes(rf.toPath()), "ISO-8859-1").trim().split("\r?\n")[0]
					: "Activation is not available from this server";
			body = ("Status=Error\r\nReason=" + reason + "\r\n").getBytes("ISO-8859-1");
		} else if (path.indexOf("..") < 0 && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			code = 404;
			body = ("Not found: " + path).getBytes("ISO-8859-1");
		}
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code + " " + body.length);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage: java standin.VendorWebStandIn <folder> [port]");
			return;
		}
		VendorWebStandIn s = new VendorWebStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8088);
		System.out.println("Vendor web stand-in serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + s.getPort());
	}
}
