/*
 * A runnable driver for the app, kept with the tests. main runs the single JUnit method through
 * JUnitCore, prints any failure traces and exits 0 or 1. run takes the first input line
 * synchronously as the fix before launch. A daemon thread then queues the remaining lines while
 * the main loop advances the looper by wall-clock time and polls the queue every 100 ms. report
 * prints output that has not been printed yet, and screen rewrites the PNG.
 */
package com.dravetra.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. There is no phone here: this class stands in for it under Robolectric. It starts the
 * launcher activity and feeds it standard input: "LAT LON" a GPS fix (the first line is the last
 * known fix before launch), "exit" or "action_settings" an options-menu item; end of input closes
 * the app. It prints each toast, each activity the app starts and the app's exit status, and draws
 * the screen to target/screen.png. Not a test: run it with mvn -q test-compile exec:java.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	Activity a;
	/**
	 * Number of toasts already printed, so report prints each toast once.
	 */
	int toasts;
	/**
	 * Written by the reader thread and read by the main loop, hence volatile.
	 */
	volatile boolean eof;

	public static void main(String[] args) {
		Result r = new JUnitCore().run(Phone.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		// Removed first, so this exit is not reported as the app's exit by the manager installed
		// in run.
		System.setSecurityManager(null);
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	static Location fix(String line) {
		// Splits on any whitespace; only the first two numbers are used, and fewer than two
		// throws.
		String[] d = line.trim().split("\\s+");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(Double.parseDouble(d[0]));
		l.setLongitude(Double.parseDouble(d[1]));
		// Stamps the fix with the current elapsed time, so it reads as current.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Read before the reader thread starts, so this line never reaches the queue; empty input
		// throws here.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(in.readLine()));
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null; )
					lines.put(l);
			} catch (Exception e) {
			}
			eof = true;
		});
		// A daemon thread, so a readLine that is still blocked cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			// Does not throw, so the exit goes ahead after pending output and the status are
			// printed.
			public void checkExit(int status) {
				report();
				System.out.println("exit: " + status);
			}
		});
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loads the launcher class by name, so the app's own launcher activity is started.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		a = c.get();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// fixAt starts 5 s in the past, so the first fix is not held back.
		long last = System.currentTimeMillis(), fixAt = -5000;
		report();
		screen();
		String line = null;
		// Runs until input has ended, the held line is handled and the queue is empty.
		while (!eof || line != null || !lines.isEmpty()) {
			if (line == null)
				line = lines.poll(100, TimeUnit.MILLISECONDS);
			long now = System.currentTimeMillis();
			// Advances the looper by the real time since the last pass, so the app's timers fire
			// at real pace.
			looper.idleFor(Duration.ofMillis(now - last));
			last = now;
			// The screen is redrawn only when a new toast appeared.
			if (report())
				screen();
			if (line != null) {
				int id = app.getResources().getIdentifier(line.trim(), "id", app.getPackageName());
				// getIdentifier returns 0 for a line that is no resource id, and such a line is a
				// fix; a fix within 5 s of the last is kept in line and retried on later passes.
				if (id != 0)
					shadowOf(a).clickMenuItem(id);
				else if (SystemClock.elapsedRealtime() - fixAt < 5000)
					continue; // the app asked for fixes at least 5 s apart
				else {
					shadowOf(lm).simulateLocation(fix(line));
					fixAt = SystemClock.elapsedRealtime();
				}
				line = null;
				// Runs what the click or the fix posted before the output is printed.
				looper.idle();
				report();
				screen();
			}
		}
		c.pause().stop().destroy();
	}

	boolean report() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		boolean any = toasts < shown.size();
		while (toasts < shown.size())
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
		// Drains every started activity queued since the last call.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			System.out.println("started: " + i.getComponent().getClassName());
		return any;
	}

	void screen() throws Exception {
		// The decor view draws the whole window, not only the map.
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
