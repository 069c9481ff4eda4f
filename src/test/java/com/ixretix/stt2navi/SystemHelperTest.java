/*
 * Checks that SystemHelper.setTopApp brings the app's own task to the front only while its process
 * is in the background. A Robolectric shadow replaces ActivityManager.moveTaskToFront with a
 * recorder. The test seeds one process and two tasks, then calls setTopApp twice, first with
 * background importance and then with foreground importance, and compares what was recorded each
 * time.
 */
package com.ixretix.stt2navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemHelperTest.RecordingActivityManager.class)
public class SystemHelperTest {

	/** Robolectric's ActivityManager moves no task: this one records which task was asked for. */
	@Implements(ActivityManager.class)
	public static class RecordingActivityManager extends ShadowActivityManager {
		/**
		 * Static, because Robolectric makes the shadow instance itself; the test clears the list
		 * between the two calls, so each assertion sees only the moves of its own call.
		 */
		static final List<Integer> movedToFront = new ArrayList<>();

		@Implementation
		protected void moveTaskToFront(int taskId, int flags) {
			movedToFront.add(taskId);
		}
	}

	@Test
	public void setTopAppMovesTheAppsTaskOnlyFromTheBackground() {
		VoiceRecognitionActivity activity = Robolectric.setupActivity(VoiceRecognitionActivity.class);
		ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
		RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getApplicationInfo().processName, 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(activityManager).setProcesses(Collections.singletonList(process));
		// Task 3 belongs to another package and task 7's top activity is in the app's package, so
		// a recorded list of exactly [7] also shows that the other task is skipped.
		shadowOf(activityManager).setTasks(Arrays.asList(task(3, "com.dorletro.s1OBU"), task(7, activity.getPackageName())));

		SystemHelper.setTopApp(activity);
		assertEquals(Collections.singletonList(7), RecordingActivityManager.movedToFront);

		RecordingActivityManager.movedToFront.clear();
		// Same process and tasks, now foreground: setTopApp must record no move at all.
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		SystemHelper.setTopApp(activity);
		assertTrue(RecordingActivityManager.movedToFront.isEmpty());
	}

	/**
	 * Sets only id and topActivity, with the top activity named packageName + ".Main"; these are
	 * the only fields the assertions depend on.
	 */
	private static RunningTaskInfo task(int id, String packageName) {
		RunningTaskInfo task = new RunningTaskInfo();
		task.id = id;
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		return task;
	}
}
