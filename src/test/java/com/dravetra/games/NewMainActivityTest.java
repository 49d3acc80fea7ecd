/*
 * Robolectric tests that open NewMainActivity through the package's launch intent, then check its
 * public fields (fx, fy, pokex, pokey, xscale, yscale, pulse, nm, datafl) and pixels of mv1
 * rendered to a bitmap. Before each test a security manager turns System.exit into a thrown Exit
 * carrying the status. After each test the manager and the gsearch.url property are removed, any
 * server process is destroyed and a live activity is torn down. Tests that need search answers
 * start a separate Java process serving a temporary players file. tickUntil runs the main looper
 * in real time so the app's timer can fire.
 */
package com.dravetra.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMainActivityTest {
	/**
	 * Colours compared with rendered pixels: RED for the pulsing dot, PURPLE for the HukoMukho and
	 * the players' dots.
	 */
	static final int RED = Color.parseColor("#CD5C5C"), PURPLE = Color.parseColor("#9932CC");
	/**
	 * Set together by open() and read by releaseExit to tear the activity down.
	 */
	ActivityController<NewMainActivity> c;
	NewMainActivity a;
	Process server;
	/**
	 * Shadowed in the tests, so a last known fix set before open() is already there when the
	 * activity is created.
	 */
	LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

	/**
	 * An Error rather than an Exception, so it passes any catch of Exception on its way up to the
	 * test.
	 */
	static class Exit extends Error {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@Before
	public void trapExit() {
		// The empty checkPermission lets every other check through, so only exit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
	}

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
		System.clearProperty("gsearch.url");
		if (server != null)
			server.destroy();
		// Skipped when a test already destroyed the activity itself.
		if (a != null && !a.isDestroyed())
			c.pause().stop().destroy();
	}

	NewMainActivity open() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dravetra.games");
		// Fails if the manifest's launcher is some other activity, so the tests drive the screen a
		// user would open.
		assertEquals(NewMainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before it is returned.
		return a = (c = Robolectric.buildActivity(NewMainActivity.class, launch).setup()).get();
	}

	Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(a.mv1.getWidth(), a.mv1.getHeight(), Bitmap.Config.ARGB_8888);
		a.mv1.draw(new Canvas(b));
		return b;
	}

	// starts the game server's stand-in with players P1, P2... at (20, 30), (40, 60)... and points the app's search at path on it
	BufferedReader serve(String path, int players) throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing it frees that port for the server process
		// to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> lines = new ArrayList<>();
		for (int i = 1; i <= players; i++)
			lines.add(i + " P" + i + " " + 20 * i + " " + 30 * i);
		Path file = Files.write(Files.createTempFile("players", ".txt"), lines);
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GSearchServer.java", "" + port, "" + file).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Waits for the line the server prints after it has started, so the app's request cannot
		// arrive before the server is listening.
		log.readLine();
		System.setProperty("gsearch.url", "http://127.0.0.1:" + port + path);
		return log;
	}

	// runs the main looper in real time, as the app's 5 s timer posts to it; no tick may hold the main thread
	static void tickUntil(BooleanSupplier done) throws InterruptedException {
		// At most 80 rounds of about 100 ms, roughly 8 s, which is enough for a 5 s timer; each
		// idle must finish in under 0.9 s.
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			long t = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(System.nanoTime() - t < 900_000_000);
		}
		// Fails when done is still false after the last round.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void mapOpensWithPlayerAtCentreAndHukoMukhoOnScreen() {
		open();
		Bitmap b = draw();
		assertEquals(b.getWidth() / 2, a.fx, 0);
		assertEquals(b.getHeight() / 2, a.fy, 0);
		assertTrue(a.pokex >= 0 && a.pokex < b.getWidth() && a.pokey >= 0 && a.pokey < b.getHeight());
		assertEquals(PURPLE, b.getPixel((int) a.pokex, (int) a.pokey));
	}

	@Test
	public void gpsFixMovesTheDotByMetresOverPixelScale() {
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Phone.fix("10 20"));
		open();
		draw();
		double fx = a.fx, fy = a.fy;
		shadowOf(lm).simulateLocation(Phone.fix("10.001 19.998"));
		shadowOf(Looper.getMainLooper()).idle();
		// 0.001 degrees of latitude at 110000 m per degree is 110 m, divided by xscale, moving the
		// dot right; the longitude change of -0.002 is 220 m, divided by yscale, moving it up.
		assertEquals(fx + 0.001 * 110000 / a.xscale, a.fx, 1e-6);
		assertEquals(fy - 0.002 * 110000 / a.yscale, a.fy, 1e-6);
	}

	@Test
	public void timerToastsTheDistanceAndPulsesTheDot() throws Exception {
		open();
		draw();
		// Offsets of 30 and 40 pixels form a 3-4-5 triangle, so the toast must read 50.
		a.pokex = a.fx + 30;
		a.pokey = a.fy + 40;
		tickUntil(() -> ShadowToast.showedToast("Your Distance With HukoMukho 50 meters"));
		shadowOf(Looper.getMainLooper()).idle();
		// The pixel 12 to the right of the dot is RED exactly when pulse is 1.
		assertEquals(a.pulse == 1, draw().getPixel((int) a.fx + 12, (int) a.fy) == RED);
	}

	@Test
	public void reachingTheHukoMukhoStartsMainActivityAndExits() throws Exception {
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Phone.fix("10 20"));
		open();
		draw();
		// Reverses the mapping in the GPS test, turning the pixel offset to the HukoMukho into
		// degrees so that the fix lands on it.
		shadowOf(lm).simulateLocation(Phone.fix((10 + (a.pokex - a.fx) * a.xscale / 110000) + " " + (20 + (a.pokey - a.fy) * a.yscale / 110000)));
		try {
			// With done never true, a tick can only end this loop by throwing Exit; otherwise the
			// final assert or fail() reports that no exit happened.
			tickUntil(() -> false);
			fail();
		} catch (Exit e) {
			assertEquals(0, e.status);
		}
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuExitKillsTheProcessAndSettingsOpensNothing() {
		Menu menu = new RoboMenu(open());
		assertTrue(a.onCreateOptionsMenu(menu));
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		// The settings item is handled but starts no activity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		try {
			a.onOptionsItemSelected(menu.findItem(R.id.exit));
			fail();
		} catch (Exit e) {
			assertEquals(0, e.status);
		}
		// The shadow records the process kill that happened before the exit.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void searchDrawsThePlayersTheServerSends() throws Exception {
		BufferedReader log = serve("/gsearch.php", 2);
		open();
		// After its startup line the server prints the body of each search request it receives.
		assertEquals("search: s3=421204", log.readLine());
		tickUntil(() -> a.datafl == 1);
		// Ten name slots; those the answer does not fill stay null.
		assertArrayEquals(new String[] {"P1", "P2", null, null, null, null, null, null, null, null}, a.nm);
		assertEquals("40", a.lat1[1]);
		assertEquals("60", a.lon1[1]);
		draw();
		a.pokex = a.pokey = -50; // keep the HukoMukho off the players' dots
		Bitmap b = draw();
		assertEquals(PURPLE, b.getPixel(20, 30));
		assertEquals(PURPLE, b.getPixel(40, 60));
	}

	@Test
	public void moreThanTenPlayersFillTheTenSlots() throws Exception {
		// Eleven players are served, one more than the slots hold; the ten slots must be filled
		// and drawing must not throw.
		serve("/gsearch.php", 11);
		open();
		tickUntil(() -> a.datafl == 1);
		assertEquals("P10", a.nm[9]);
		draw();
	}

	@Test
	public void theMapOpensWhileTheServerIsSilent() throws Exception {
		// The socket queues the app's connection but never answers, and the thread closes it after
		// 5 s.
		try (ServerSocket s = new ServerSocket(0)) { // takes the request and never answers
			System.setProperty("gsearch.url", "http://127.0.0.1:" + s.getLocalPort() + "/gsearch.php");
			new Thread(() -> {
				try {
					Thread.sleep(5000);
					s.close();
				} catch (Exception e) {
				}
			}).start();
			long t = System.nanoTime();
			open();
			// open() must return within 4 s, so creating the map may not wait on the silent
			// server.
			assertTrue(System.nanoTime() - t < 4_000_000_000L);
		}
	}

	@Test
	public void aBadAnswerToastsTheExceptionAndTheScreenStillDraws() throws Exception {
		serve("/other.php", 2);
		open();
		// The 404 body is toasted after "Response", and parsing it as JSON fails with the
		// exception text after "Exception".
		tickUntil(() -> ShadowToast.showedToast("Responseno such page"));
		tickUntil(() -> ShadowToast.showedToast("Exceptionorg.json.JSONException: Value no of type java.lang.String cannot be converted to JSONObject"));
		// datafl stays 0 when the answer cannot be parsed.
		assertEquals(0, a.datafl);
		draw();
	}

	@Test
	public void closingTheMapStopsItsTimerAndFixes() throws Exception {
		open();
		c.pause().stop().destroy();
		// java.util.Timer names its threads "Timer-" plus a number; each must end within 1 s of
		// destroy.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-")) {
				t.join(1000);
				assertFalse(t.isAlive());
			}
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	// pixels drawn on the map beside the dot, past its radius: left of it (side -1) or right of it (side 1)
	int arrow(Bitmap b, int side) {
		int n = 0;
		for (int y = (int) a.fy - 20; y <= a.fy + 20; y++)
			for (int d = 16; d <= 30; d++)
				n += Color.green(b.getPixel((int) a.fx + side * d, y)) < 200 ? 1 : 0;
		return n;
	}

	@Test
	public void arrowHeadPointsAlongTheLastMove() {
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Phone.fix("10 20"));
		open();
		draw();
		a.pokex = a.pokey = -50;
		shadowOf(lm).simulateLocation(Phone.fix("10.003 20"));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap right = draw();
		// After a move towards larger x, marks appear only on the left side of the dot.
		assertTrue(arrow(right, -1) > 0);
		assertEquals(0, arrow(right, 1));
		// Five seconds pass before the next fix, the same gap Phone waits between fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(lm).simulateLocation(Phone.fix("10 20"));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap left = draw();
		assertTrue(arrow(left, 1) > 0);
		assertEquals(0, arrow(left, -1));
	}
}
