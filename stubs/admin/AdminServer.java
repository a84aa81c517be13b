/*
 * Stand-in for the app's admin server (outside this project): on loopback it answers
 * POST /pkzl/common/getSysParamList with the JSON list of {paramCode, paramName, paramValue,
 * version} read from a data file (getSysParamList.json beside this file), 500 when the file
 * can't be read. The app reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
package admin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdminServer {

    /** Starts the server on 127.0.0.1:port (0 picks a free port); stop it with server.stop(0). */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pkzl/common/getSysParamList", exchange -> {
            byte[] body = new byte[0];
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                try {
                    body = Files.readAllBytes(dataFile);
                    status = 200;
                } catch (IOException e) {
                    status = 500;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
