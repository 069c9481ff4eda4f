package com.ixretix.stt2navi;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays on screen for the given number of milliseconds. It may be shown from any
 * thread: the toast is made and shown on the main thread.
 */
public class GenericToast {

	private final Context mContext;
	private final String mText;
	private final int mDuration;

	private GenericToast(Context context, String text, int duration) {
		mContext = context;
		mText = text;
		mDuration = duration;
	}

	public static GenericToast makeText(Context context, String text, int duration) {
		return new GenericToast(context, text, duration);
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final Toast toast = Toast.makeText(mContext, mText, Toast.LENGTH_LONG);
				toast.show();
				// Toast alone lasts at most LENGTH_LONG: show it again each second until the time is up.
				new CountDownTimer(mDuration, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						toast.show();
					}

					@Override
					public void onFinish() {
						toast.cancel();
					}
				}.start();
			}
		});
	}
}
