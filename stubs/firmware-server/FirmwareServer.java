/*
 * Stand-in for the firmware server that the app calls, which can't be had here. It serves the
 * firmware held in one folder, where <version>.zip is a firmware image and <version>.txt its
 * changelog:
 *   /v2/firmware/check/<current>       the newest version held, as a JSON string, or <current>
 *                                      when none is newer
 *   /v2/firmware/changelog/<version>   that version's changelog
 *   /v2/firmware/download/<version>.zip  that image
 * HTTPS, with the key store that javax.net.ssl.keyStore names (Maven makes
 * target/firmware-server.p12, for api.firmware.example and api.firmware-vendor.example).
 * Start: java -Djavax.net.ssl.keyStore=target/firmware-server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *          stubs/firmware-server/FirmwareServer.java FOLDER [PORT]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;

public class FirmwareServer {
    public static HttpsServer start(Path folder, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v2/firmware/", exchange -> {
            try (exchange) {
                String[] path = exchange.getRequestURI().getPath().split("/");
                byte[] body = path.length == 5 ? answer(folder, path[3], path[4]) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null)
                    exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    static byte[] answer(Path folder, String request, String argument) throws IOException {
        switch (request) {
            case "check":
                return ("\"" + newest(folder, argument) + "\"").getBytes(StandardCharsets.UTF_8);
            case "changelog":
                return read(folder.resolve(argument + ".txt"));
            case "download":
                return argument.endsWith(".zip") ? read(folder.resolve(argument)) : null;
            default:
                return null;
        }
    }

    static byte[] read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    static String newest(Path folder, String current) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".zip"))
                    .map(name -> name.substring(0, name.length() - 4))
                    .filter(version -> compare(version, current) > 0)
                    .max(FirmwareServer::compare)
                    .orElse(current);
        }
    }

    /** Compares versions by their dot-separated numbers, left to right; a missing number is 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q)
                return Long.compare(p, q);
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Serving firmware from " + args[0]);
    }
}
