/*
 * Runs the app as a launch would, under Robolectric with native graphics on a fixed 360x640 dp
 * xhdpi screen. Both waits are bounded by wall-clock time and never fail the test: when time runs
 * out, the texts and picture record whatever is shown.
 */
package com.learn.mashushu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server, then the manifest's launcher activity under Robolectric until
 * the hot list shows; writes the visible texts (stdout, target/start/screen.txt) and the window
 * (target/start/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server: " + standin.StandInServer.start());
		Context context = RuntimeEnvironment.getApplication();
		// Resolving the launcher instead of naming a class follows whatever the manifest declares;
		// setPackage keeps the match inside this app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		// The tag follows FragmentPagerAdapter's "android:switcher:" + pager id + ":" + position
		// scheme, here page 0 of ivpControl.
		ListView list = ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.ivpControl + ":0").getView().findViewById(R.id.xListView);
		// Loops until an adapter is set, at least 3 rows exist and the splash is gone, or 30 s
		// pass; each pass moves the main looper's clock 100 ms and sleeps 50 ms of real time so
		// background replies can arrive.
		for (long end = System.currentTimeMillis() + 30000; (list.getAdapter() == null || list.getChildCount() < 3
				|| activity.findViewById(R.id.ivSplash).getVisibility() == View.VISIBLE) && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// then the ad card that stands among the videos, for at most 10 s
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			TextView adTitle = list.findViewById(R.id.vm5_tvVideoTitle);
			// Stops as soon as the ad card's title has text; otherwise the 10 s bound ends the
			// wait.
			if (adTitle != null && adTitle.getText().length() > 0) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		View decor = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(decor, texts);
		System.out.print(texts);
		File dir = new File("target/start");
		dir.mkdirs();
		Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		// Sized from the decor view, which setup() has already laid out, so width and height are
		// not zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Depth-first walk that appends each visible non-empty text on its own line; a view not shown,
	 * off screen, or at most 1 px tall is skipped together with all its children.
	 */
	private static void collect(View view, StringBuilder texts) {
		Rect shown = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.height() <= 1) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
