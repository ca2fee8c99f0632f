// Stand-in for the app's server, which can't be had here: on 127.0.0.1 it answers each POST to
// /echo with 200, the request's Content-Type, a line break and the request's body, byte for byte.
package com.prinenex.plus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class EchoServer {
	/** Starts the server; port 0 takes a free one (see getAddress()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/echo", exchange -> {
			byte[] type = (exchange.getRequestHeaders().getFirst("Content-Type") + "\n").getBytes("UTF-8");
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, type.length + body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(type);
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
