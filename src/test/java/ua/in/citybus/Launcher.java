package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as a phone would: the manifest's Application, then its launcher
 * activity (and the activities that one hands on to), against the stand-in server on
 * 127.0.0.1:<launch.port> (default 8080), and saves the screen it reaches to target/screenshot.png.
 * Not one of the tests (Surefire's default includes skip it):
 *   mvn -o test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.port=8080
 */
@RunWith(ObjectBoxTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void launch() throws Exception {
		String server = "http://127.0.0.1:" + System.getProperty("launch.port", "8080") + "/";
		System.setProperty("remoteconfig.base_url", server);
		System.setProperty("remoteconfig.api_url", server);
		System.setProperty("remoteconfig.feedback_url", server);
		System.setProperty("remoteconfig.logo_url_format", server + "logo/%d/%s");

		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = start(intent);
		Intent next;
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = start(next);
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target", "screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + activity.getClass().getName() + ": " + file.getAbsolutePath());
	}

	/** Starts the activity and lets it settle: its requests to the server answer within 3 s. */
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
