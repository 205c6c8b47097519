package com.tordavan.wsdm.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Test plumbing for the failures the stand-in server never gives: on a free loopback port it answers
 * LoginJSON.html with a good login (after a short wait) and every other page with HTTP 500, whose body
 * would still parse. It records the paths in the order they arrive and the most requests in hand at once.
 */
final class FailingServer implements AutoCloseable
{
	final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	final int port;
	private final HttpServer server;
	private int inFlight;
	private int maxInFlight;

	FailingServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			paths.add(path);
			synchronized (this)
			{
				maxInFlight = Math.max(maxInFlight, ++inFlight);
			}
			try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody())
			{
				while (in.read(new byte[4096]) != -1)
				{
				}
				boolean login = path.endsWith("/LoginJSON.html");
				if (login)
				{
					Thread.sleep(300);
				}
				byte[] body = "{\"status\":\"ok\",\"errorMessage\":\"\",\"data\":{\"updateStage\":\"0\"},\"datatables\":[]}".getBytes("UTF-8");
				exchange.sendResponseHeaders(login ? 200 : 500, body.length);
				out.write(body);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			finally
			{
				synchronized (this)
				{
					inFlight--;
				}
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	synchronized int maxInFlight()
	{
		return maxInFlight;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
