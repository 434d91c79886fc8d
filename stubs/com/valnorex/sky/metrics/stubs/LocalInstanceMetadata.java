// Stand-in for the EC2 instance metadata service, on loopback: serves a token and one instance id.
package com.valnorex.sky.metrics.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Points com.amazonaws.sdk.ec2MetadataServiceEndpointOverride at itself when started; close() leaves it set.
 */
public class LocalInstanceMetadata implements AutoCloseable {
	
	private static final String ENDPOINT_PROPERTY = "com.amazonaws.sdk.ec2MetadataServiceEndpointOverride";
	
	private final HttpServer server;
	
	public LocalInstanceMetadata(String instanceId) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only these two paths are answered. The token path returns a fixed token for any method,
		// whereas the real service issues tokens only on PUT.
		server.createContext("/latest/api/token", exchange -> answer(exchange, "local-token"));
		server.createContext("/latest/meta-data/instance-id", exchange -> answer(exchange, instanceId));
		server.start();
		System.setProperty(ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}
	
	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	
	@Override
	public void close() {
		server.stop(0);
	}
	
}
