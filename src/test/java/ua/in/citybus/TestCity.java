package ua.in.citybus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The stand-in server for a test, and a city chosen and downloaded from it as a user does.
 */
public final class TestCity {
	private static final String[] SERVER_KEYS = {"base_url", "api_url", "feedback_url"};

	/** Starts the server and points the app's remote config at it. */
	public static StubServer startServer() throws IOException {
		StubServer server = StubServer.start(0);
		for (String key : SERVER_KEYS)
			System.setProperty("remoteconfig." + key, "http://127.0.0.1:" + server.getPort() + "/");
		return server;
	}

	public static void stopServer(StubServer server) {
		server.stop();
		for (String key : SERVER_KEYS)
			System.clearProperty("remoteconfig." + key);
	}

	/** The user chooses the city and downloads its data. */
	public static void download(long cityId) {
		CityBusApplication.selectCityById(cityId);
		boolean[] done = new boolean[1];
		CityBusApplication.getInstance().getApiClient().downloadCity(CityBusApplication.getCurrentCity(), 0,
				(read, length, end) -> { }, (success, version) -> done[0] = success);
		waitFor(() -> done[0], 20000);
	}

	/** Runs the main looper until the condition holds, while the server and the app's threads work. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
			if (waited > timeoutMs) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
