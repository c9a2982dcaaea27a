package singleton;

import android.app.ActivityThread;
import android.widget.Toast;

/**
 * Shows a short toast from places that have no Context at hand. The application context comes
 * from the framework's current application, so no start-up code has to hand one in.
 */
public class Toaster {

	public static void toast(String message) {
		Toast.makeText(ActivityThread.currentApplication(), message, Toast.LENGTH_SHORT).show();
	}
}
