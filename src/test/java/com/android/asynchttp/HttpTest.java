/*
 * Runs AsyncHttpClient against a local HttpServer and turns what ImageHttpResponseHandler reports
 * into one value: a Bitmap, the "no bitmap" marker, or the failure. setUp starts the server and
 * resets AppState's proxy flag and timeout before each test. Those AppState fields are static and
 * one test changes them. tearDown stops the server. Each test calls fetch in turn, which blocks on
 * a future that the handler completes from the client's background thread.
 */
package com.android.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	HttpServer server;
	String address;
	/**
	 * Request URIs in arrival order, added on the server's handler thread, so the proxy test can
	 * read the absolute URI that a proxied GET carries.
	 */
	final List<String> requests = new ArrayList<String>();

	/**
	 * Serves the icon at /icon.png, breaks off /cut after ten bytes of it, answers /status/N with
	 * status N and no body, and the rest after two seconds.
	 */
	@Before
	public void setUp() throws IOException
	{
		byte[] png = Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "src/main/res/drawable/icon.png"));
		// Port 0 lets the system pick a free port; address is built from the port actually bound,
		// after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI().toString());
			try
			{
				if (path.equals("/icon.png"))
				{
					exchange.sendResponseHeaders(200, png.length);
					exchange.getResponseBody().write(png);
				}
				else if (path.equals("/cut"))
				{
					exchange.sendResponseHeaders(200, png.length);
					// Announces the full length but writes only ten bytes before closing, so the
					// client's read ends early and the handler reports an IOException.
					exchange.getResponseBody().write(png, 0, 10);
				}
				else if (path.startsWith("/status/"))
				{
					// Length -1 sends no body; the status is the text after the eight-character
					// "/status/" prefix, so "/status/404" answers 404.
					exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
				}
				else
				{
					// Any other path waits two seconds before answering, longer than the 300 ms
					// timeout the proxy test sets, so that request fails with a
					// SocketTimeoutException.
					Thread.sleep(2000);
					exchange.sendResponseHeaders(404, -1);
				}
			}
			catch (InterruptedException e)
			{
			}
			exchange.close();
		});
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		// Reset on every run because AppState is static and the proxy test leaves the proxy on and
		// the timeout at 300 ms.
		AppState.useProxy = false;
		AppState.TIMEOUT_MS = 5000;
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Fetches the URL and returns what the handler heard: a Bitmap, "no bitmap" or the failure. */
	static Object fetch(String url) throws Exception
	{
		CompletableFuture<Object> outcome = new CompletableFuture<Object>();
		new AsyncHttpClient().get(url, new ImageHttpResponseHandler() {
			@Override
			public void onSuccess(Bitmap bitmap)
			{
				outcome.complete(bitmap == null ? "no bitmap" : bitmap);
			}

			@Override
			public void onFailure(Throwable error)
			{
				outcome.complete(error);
			}
		});
		// Ten seconds bounds the wait; a handler that never reports makes get throw
		// TimeoutException and fails the test.
		return outcome.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void imageArrivesAsABitmapAndAnErrorStatusAsAFailure() throws Exception
	{
		Bitmap icon = (Bitmap) fetch(address + "/icon.png");
		assertEquals(48, icon.getWidth());
		assertEquals(48, icon.getHeight());
		assertEquals(404, ((HttpResponseException) fetch(address + "/status/404")).getStatusCode());
		assertTrue(fetch(address + "/cut") instanceof IOException);
	}

	@Test
	public void statusBelow300SucceedsEvenWithoutABodyAnd300Fails() throws Exception
	{
		assertEquals("no bitmap", fetch(address + "/status/204"));
		assertEquals(300, ((HttpResponseException) fetch(address + "/status/300")).getStatusCode());
	}

	@Test
	public void requestsGoThroughTheProxyAndGiveUpAfterTheTimeout() throws Exception
	{
		AppState.useProxy = true;
		AppState.proxyHost = "127.0.0.1";
		// The proxy is the test server itself, so a request naming another host still reaches it
		// and is answered by its path.
		AppState.proxyPort = server.getAddress().getPort();
		assertTrue(fetch("http://images.example/icon.png") instanceof Bitmap);
		assertEquals("http://images.example/icon.png", requests.get(0));

		// 300 ms against the two-second delay the server puts on unknown paths such as /slow.
		AppState.TIMEOUT_MS = 300;
		assertTrue(fetch(address + "/slow") instanceof SocketTimeoutException);
	}
}
