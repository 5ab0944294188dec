package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Tells whether the device's hosts file sends the ad network's host nowhere, as ad blockers do.
 */
public class AdBlockDetector {
    private static final String HOSTS_FILE = "/system/etc/hosts";
    private static final String AD_HOST = "googleads.g.doubleclick.net";
    private final Activity activity;

    public interface Callback {
        void on(boolean blocked, Result result);
    }

    /**
     * The hosts file line that blocks the ad host, if any.
     */
    public static class Result {
        public final String entry;

        Result(String entry) {
            this.entry = entry;
        }
    }

    public AdBlockDetector(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the hosts file off the main thread and answers on it.
     */
    public void detect(Callback callback) {
        new Thread(() -> {
            String entry = findBlockingEntry();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!activity.isFinishing()) callback.on(entry != null, new Result(entry));
            });
        }).start();
    }

    private static String findBlockingEntry() {
        try (BufferedReader reader = new BufferedReader(new FileReader(HOSTS_FILE))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && !parts[0].startsWith("#") && parts[1].equals(AD_HOST)) {
                    return line;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }
}
