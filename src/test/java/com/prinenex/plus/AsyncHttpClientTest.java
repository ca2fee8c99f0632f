/*
 * Runs each AsyncHttpClient post method against a local server, started fresh for each test, that
 * echoes the request's Content-Type, a line break and the body. Each expected string therefore
 * shows what the client sent, and further cases fix how a 404, a refused connection and a slow
 * reply come back.
 */
package com.prinenex.plus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
	private HttpServer server;
	private String base;
	private final Context context = RuntimeEnvironment.getApplication();
	private final AsyncHttpClient client = AsyncHttpClient.getInstance(context);

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back on the next line.
		server = EchoServer.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postFileSendsEmptyBody() {
		assertEquals("application/zsml\n", client.PostFile(context, base + "/echo"));
	}

	@Test
	public void postSendsFormInUtf8() {
		NameValuePair[] form = { new NameValuePair("name", "中文"), new NameValuePair("a", "1 2") };
		// Each of the two characters becomes three percent-escaped UTF-8 bytes, and the space
		// becomes +.
		assertEquals("application/zsml\nname=%E4%B8%AD%E6%96%87&a=1+2",
				client.Post(context, base + "/echo", form));
	}

	@Test
	public void postJsonSendsJsonUnchanged() {
		assertEquals("application/zsml\n{\"name\":\"中文\"}",
				client.PostJson(context, base + "/echo", "{\"name\":\"中文\"}"));
	}

	@Test
	public void statusOtherThan200() {
		String url = base + "/missing";
		assertEquals("err:404", client.PostFile(context, url));
		assertEquals("err:404", client.Post(context, url, new NameValuePair[0]));
		// Unlike the other two methods, PostJson returns the server's 404 page body, not an err:
		// code.
		assertEquals("<h1>404 Not Found</h1>No context found for request", client.PostJson(context, url, "{}"));
	}

	@Test
	public void stoppedServer() {
		// With the port closed, every call meets a refused connection.
		server.stop(0);
		String url = base + "/echo";
		assertEquals("err:Connection refused", client.PostFile(context, url));
		assertEquals("err:Connection refused", client.Post(context, url, new NameValuePair[0]));
		assertEquals("err:Connection refused", client.PostJson(context, url, "{}"));
	}

	@Test
	public void postJsonWaitsForSlowReply() {
		server.createContext("/slow", exchange -> {
			try {
				// PostJson passes only if it waits longer than this eleven-second pause.
				Thread.sleep(11000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("late".getBytes("UTF-8"));
			exchange.close();
		});
		assertEquals("late", client.PostJson(context, base + "/slow", "{}"));
	}
}
