// Stand-in for the release hosts (the version descriptor's host and the asset host) and the Java
// runtime download API, which this machine cannot reach: a small file server on 127.0.0.1.
// Run: java stubs/ReleaseServer.java PORT DIR (DIR as built by stubs/make-release).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class ReleaseServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Serves the files under dir by path; the query string is ignored. */
    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = serve(exchange, new File(dir, path));
            System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        });
        server.start();
        return server;
    }

    private static int serve(HttpExchange exchange, File file) throws IOException {
        try {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return 404;
            }
            long length = file.length();
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the open form "bytes=N-" is asked for, by a resumed download.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            int status = from > 0 && from < length ? 206 : 200;
            if (status == 206) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (length - 1) + "/" + length);
            } else {
                from = 0;
            }
            exchange.sendResponseHeaders(status, length - from);
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                OutputStream out = exchange.getResponseBody();
                in.seek(from);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return status;
        } finally {
            exchange.close();
        }
    }
}
