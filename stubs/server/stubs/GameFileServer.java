// Stand-in for the game's file server (MapsActivity.baseurl): serves a folder, with index pages for folders.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GameFileServer {

    // the path of MapsActivity.baseurl
    private static final String PATH = "/~gamedev/361923985/";

    private HttpServer server;

    public void start(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // through a proxy the request holds the whole URL, so take its path
                final String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                if (path.startsWith(PATH)) {
                    final File file = new File(folder, path.substring(PATH.length()));
                    if (path.endsWith("/") && file.isDirectory()) {
                        body = index(file).getBytes(StandardCharsets.UTF_8);
                    } else if (file.isFile()) {
                        body = Files.readAllBytes(file.toPath());
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    final OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // Points the JVM's http proxy at the server, or clears it when server is null.
    public static void proxyTo(GameFileServer server) {
        if (server == null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        } else {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        }
    }

    // rows: header, rule, parent, then one per entry with its name (folders ending in '/') in the second cell
    private static String index(File dir) {
        final StringBuilder html = new StringBuilder("<html><body><table>"
                + "<tr><th></th><th>Name</th></tr><tr><th colspan=\"2\"><hr></th></tr>"
                + "<tr><td></td><td>Parent Directory</td></tr>");
        final File[] entries = dir.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            html.append("<tr><td></td><td>").append(entry.getName())
                    .append(entry.isDirectory() ? "/" : "").append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }
}
