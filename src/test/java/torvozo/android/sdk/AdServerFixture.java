/*
 * Base for tests that talk to the local AdServer: a subclass starts it on port 80 with its rows,
 * reads back the requests it logged, and waits on the main looper while the SDK's background work
 * ends. The server is stopped after each test so the next one can bind the port again.
 */
package torvozo.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;

/** Starts the stand-in ad server on port 80 for a test and stops it after. */
public abstract class AdServerFixture {
	protected AdServer server;

	protected void serve(List<String> rows) throws Exception {
		server = new AdServer(80, rows);
	}

	protected void serveAds() throws Exception {
		serve(AdServer.load("stubs/adserver/ads.txt"));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/**
	 * Requests are logged as host, path and query, so this is a prefix match.
	 */
	protected long requestsTo(String hostAndPath) {
		return server.requests().stream().filter(r -> r.startsWith(hostAndPath)).count();
	}

	/**
	 * Gives null when nothing matched, so a caller then fails with a NullPointerException rather
	 * than an assertion.
	 */
	protected String lastRequestTo(String hostAndPath) {
		String last = null;
		for (String r : server.requests()) if (r.startsWith(hostAndPath)) last = r;
		return last;
	}

	/** Idles the main looper until the condition holds, failing after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs callbacks the background work posted to the main thread before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
