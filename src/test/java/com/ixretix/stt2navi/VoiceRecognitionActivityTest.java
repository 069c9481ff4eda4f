/*
 * Drives VoiceRecognitionActivity under Robolectric through launch, offline start, recognizer
 * start, voice navigation by the device geocoder and by the web lookup, and the navigation button.
 * Before each test a SecurityManager is installed that records any exit status and throws
 * ExitCalled, so a flow that ends the process can be asserted on. The geocoder shadow returns a
 * prepared answer and records what was asked and on which thread. The helpers feed recognizer
 * results, pump the main looper while worker threads finish, register the navigation package, and
 * check the broadcast's extras.
 */
package com.ixretix.stt2navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionActivityTest {

	/**
	 * Package that installNaviApp registers; the tests expect the activity to start this package's
	 * launcher activity.
	 */
	private static final String NAVI_APP = "com.dorletro.s1OBU";
	/**
	 * Toast text expected when there is no active network.
	 */
	private static final String OFFLINE = "Không có kết nối mạng, vui lòng kiểm tra lại";

	/** Thrown instead of ending the JVM; an Error, so that the app's catch (Exception) passes it on. */
	static class ExitCalled extends Error {
	}

	/**
	 * volatile, because the exit may be requested on the lookup's worker thread while waitFor
	 * polls this field on the test thread.
	 */
	static volatile Integer exitStatus;

	/** On SDK 35 the synchronous Geocoder.getFromLocationName is not shadowed: this one answers. */
	@Implements(Geocoder.class)
	public static class AnsweringGeocoder {
		/**
		 * Static, because Robolectric creates the shadow instances; tests set answer before
		 * building the activity and read askedFor and askedOn afterwards.
		 */
		static List<Address> answer;
		static String askedFor;
		static Thread askedOn;

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present sends the activity down the device-geocoder path;
			// the web test turns this off with ShadowGeocoder.setIsPresent(false).
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			askedFor = locationName;
			askedOn = Thread.currentThread();
			// An empty list models a place with no match.
			return answer;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void trapExit() {
		// Reset for each test, so an exit from an earlier test can't satisfy a later waitFor.
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			// Permitting every other check lets releaseExit call setSecurityManager(null); the
			// default checkPermission would refuse it.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				// Throwing keeps System.exit from ending the JVM: the calling thread unwinds
				// instead.
				throw new ExitCalled();
			}
		});
	}

	@After
	public void releaseExit() {
		// Removes the trap, so later tests in the same JVM don't inherit it.
		System.setSecurityManager(null);
	}

	@Test
	public void startsFromTheManifestLauncher() throws Exception {
		// Resolves the launcher as the platform does, as MAIN with LAUNCHER in the app's own
		// package, taking the first match; get(0) throws if the manifest declares none.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();

		assertEquals(R.drawable.background_vn,
				shadowOf(activity.findViewById(R.id.my_layout).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void offlineShowsTheMessageForTenSecondsAndKeepsTheToggleOff() {
		// A null active network is how the test makes the device offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		// Runs the toast work that the activity posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		// The 9 and 2 seconds bracket a ten-second display: at 9 s the toast is still up, and at
		// 11 s it is cancelled, leaving a second of slack either side.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());

		// Counting first proves the toggle produced a new toast, not just the one from startup.
		int shown = ShadowToast.shownToastCount();
		ToggleButton toggle = activity.findViewById(R.id.toggleButton1);
		toggle.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toggle.isChecked());
		assertTrue(ShadowToast.shownToastCount() > shown);
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		// No recognizer was started while offline.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void toggleStartsTheVietnameseRecognizer() {
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		ToggleButton toggle = activity.findViewById(R.id.toggleButton1);
		toggle.setChecked(true);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1234, started.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("vi_VN", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("Vui lòng đọc lệnh", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		// Turning the toggle off first makes the next setChecked(true) a real change, since
		// setting the same state fires no listener.
		toggle.setChecked(false);
		// With checked activities, starting an intent that no installed activity handles fails, so
		// this toggle takes the path for a missing recognizer.
		shadowOf(app).checkActivities(true);
		toggle.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Không tìm được thiết bị ghi âm", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = AnsweringGeocoder.class)
	public void navigatesByVoiceWithTheDeviceGeocoder() throws Exception {
		installNaviApp();
		Address address = new Address(null);
		address.setLatitude(21.0288);
		address.setLongitude(105.8525);
		AnsweringGeocoder.answer = Collections.singletonList(address);
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);

		// askedFor later shows the command prefix stripped: "Chỉ đường đến Hồ Gươm" is looked up
		// as "Hồ Gươm".
		say(activity, "Chỉ đường đến Hồ Gươm");
		// The lookup finishes off the test thread; a recorded exit marks the end of the flow.
		waitFor(() -> exitStatus != null);
		assertEquals(Integer.valueOf(0), exitStatus);

		assertEquals("Chỉ đường đến Hồ Gươm", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Hồ Gươm", AnsweringGeocoder.askedFor);
		// The navigation app was launched, and the broadcast carries the geocoder's coordinates.
		assertEquals(NAVI_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertNaviBroadcast("Hồ Gươm", 21.0288, 105.8525);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(shadows = AnsweringGeocoder.class)
	public void voiceFailuresOnlyShowWhatHappened() throws Exception {
		AnsweringGeocoder.answer = new ArrayList<>();
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		say(activity, "Chỉ đường đến Nơi Không Có");
		waitFor(() -> "Không thể tạo lộ trình - không tìm được tọa độ".equals(ShadowToast.getTextOfLatestToast()));
		// The retried lookups for a place with no match keep off the UI thread.
		assertNotSame(Looper.getMainLooper().getThread(), AnsweringGeocoder.askedOn);

		ToggleButton toggle = activity.findViewById(R.id.toggleButton1);
		toggle.setChecked(true);
		// A cancelled recognizer returns no data, which takes the failure path.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Không nhận dạng được, vui lòng thử lại.", ShadowToast.getTextOfLatestToast());

		int shown = ShadowToast.shownToastCount();
		// Text without the navigation prefix is only displayed: no toast, no broadcast, and the
		// activity keeps running.
		say(activity, "Xin chào");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Xin chào", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(shown, ShadowToast.shownToastCount());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void naviButtonStartsTheNavigationAppAndExits() {
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		// With the navigation package not installed, the button shows a toast and starts nothing.
		activity.findViewById(R.id.btnNavi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chưa cài đặt Dorletro", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		installNaviApp();
		VoiceRecognitionActivity second = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		// The exit is raised on the test thread inside performClick, and expectExit catches it
		// there.
		expectExit(() -> second.findViewById(R.id.btnNavi).performClick());
		assertEquals(NAVI_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(second.isFinishing());
	}

	@Test
	public void webLookupOnTheStandInServer() throws Exception {
		// Port 0 lets the OS choose a free port; the server's first output line carries its URL.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GeocodeServer.java", "0").start();
		String started = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		System.setProperty("stt2navi.geocode.url", started.substring(started.indexOf("http")) + "json");
		// With no device geocoder, the activity falls back to the web lookup.
		ShadowGeocoder.setIsPresent(false);
		PrintStream stderr = System.err;
		try {
			// Without the navigation app, its message is shown from the lookup's worker thread.
			say(Robolectric.setupActivity(VoiceRecognitionActivity.class), "Chỉ đường đến Hồ Gươm");
			waitFor(() -> "Chưa cài đặt Dorletro".equals(ShadowToast.getTextOfLatestToast()));

			installNaviApp();
			VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
			say(activity, "Chỉ đường đến Chợ Bến Thành");
			waitFor(() -> exitStatus != null);
			assertEquals(Integer.valueOf(0), exitStatus);
			assertNaviBroadcast("Chợ Bến Thành", 10.7725, 106.698);

			// The app's catch only prints what it swallows, a view touched off the UI thread among them.
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Autoflush, so text printed on worker threads reaches the buffer before the assertion
			// reads it.
			System.setErr(new PrintStream(printed, true));
			VoiceRecognitionActivity second = Robolectric.setupActivity(VoiceRecognitionActivity.class);
			say(second, "Chỉ đường đến Nơi Không Có");
			TextView coordText = second.findViewById(R.id.textView2);
			// The activity's dialog closing marks the end of the failed lookup.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Shows the lookup's prefix joined to the service's ZERO_RESULTS status.
			assertEquals("findLoaction-ZERO_RESULTS", coordText.getText().toString());
			assertFalse(printed.toString().contains("CalledFromWrongThreadException"));
		} finally {
			System.setErr(stderr);
			// Cleared so later lookups use the default URL; the server process is ended as well.
			System.clearProperty("stt2navi.geocode.url");
			server.destroy();
		}
	}

	/** Turns the toggle on and answers the recognizer that it starts with the given text. */
	private static void say(VoiceRecognitionActivity activity, String text) {
		((ToggleButton) activity.findViewById(R.id.toggleButton1)).setChecked(true);
		// One recognized phrase, in the list form the recognizer returns.
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Collections.singletonList(text)));
		// Answers the request that the toggle just started with RESULT_OK.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	/**
	 * For exits raised on the calling thread: the status must be 0, and it is reset so the next
	 * step starts clean.
	 */
	private static void expectExit(Runnable action) {
		try {
			action.run();
		} catch (ExitCalled expected) {
		}
		assertEquals(Integer.valueOf(0), exitStatus);
		exitStatus = null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds, each advancing the main looper 50 ms and sleeping 50 ms so worker
		// threads can run, about 20 s of real time at most.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// One final idle runs anything posted after the last check, before the condition is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Registers NAVI_APP with a MAIN/LAUNCHER activity, so a launcher query for that package
	 * resolves to NAVI_APP.MainActivity.
	 */
	private void installNaviApp() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = NAVI_APP;
		pm.installPackage(info);
		ComponentName main = new ComponentName(NAVI_APP, NAVI_APP + ".MainActivity");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	private void assertNaviBroadcast(String place, double lat, double lon) {
		// Only the first broadcast is checked; the doubles are compared within 1e-9.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("PAPAGO_BROADCAST_RECV", broadcast.getAction());
		assertEquals(10038, broadcast.getIntExtra("KEY_TYPE", -1));
		assertEquals(place, broadcast.getStringExtra("POINAME"));
		// The defaults are values the tests never expect, so a missing extra fails the assertion.
		assertEquals(lat, broadcast.getDoubleExtra("LAT", 0), 1e-9);
		assertEquals(lon, broadcast.getDoubleExtra("LON", 0), 1e-9);
		assertEquals(0, broadcast.getIntExtra("DEV", -1));
		assertEquals(0, broadcast.getIntExtra("STYLE", -1));
		assertEquals("Third App", broadcast.getStringExtra("SOURCE_APP"));
	}
}
