/*
 * Stand-in for the activation server (the KV cache at apicloud.mob.com/ucache that the app uses as
 * its licence server). It can't be had here, and it is a licence server, so this stand-in refuses
 * every put, get and del: it answers the service's JSON form with a "msg" that is not "success".
 *
 * Run: java stubs/net/standin/ActivationServer.java [ADDRESS]   (port 80, so as root; the default
 * address 127.0.0.2 is the one that stubs/net/hosts gives apicloud.mob.com)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ActivationServer {

    public static HttpServer start(String address) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/ucache/", exchange -> {
            System.out.println("activation server: " + exchange.getRequestURI() + " -> refused");
            byte[] body = "{\"retCode\":\"20101\",\"msg\":\"appkey is not valid\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.2";
        start(address);
        System.out.println("activation server stand-in on " + address + ":80, refusing every call");
    }
}
