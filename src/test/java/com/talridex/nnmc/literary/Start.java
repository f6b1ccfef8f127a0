package com.talridex.nnmc.literary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// The host's part (README's start command): starts the app from its launcher activity as Android
// would, launches each activity that the app starts from its intent, and saves each screen under target/.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Activity logo = Robolectric.buildActivity(LogoActivity.class, launcher()).setup().get();
		save(logo, "1-splash");
		save(startApp(logo), "2-shelf");
	}

	static Intent launcher() {
		// Set before the launcher activity is built, so the storage reads as mounted from its
		// first lifecycle call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	// the splash plays out; the shelf it starts
	static SortActivity startApp(Activity logo) {
		// Six seconds of main-looper time lets the splash start the shelf; if it has not, follow
		// gives null.
		idle(6000);
		return (SortActivity)follow(logo);
	}

	static SortActivity startApp() {
		return startApp(Robolectric.buildActivity(LogoActivity.class, launcher()).setup().get());
	}

	// the activity that `from` started last, launched from its intent; null if none
	static Activity follow(Activity from) {
		// This removes the intent from the queue, so a second call on the same activity gets the
		// next started one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity next = Robolectric.buildActivity(cls, intent).setup().get();
			// The 300 ms lets work posted during setup run before the caller looks at the new
			// activity.
			idle(300);
			return next;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static File save(Activity activity, String name) throws Exception {
		return save(activity.getWindow().getDecorView(), name);
	}

	static File save(View view, String name) throws Exception {
		// Bitmap.createBitmap throws when the view has zero width or height, that is, when it has
		// not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
