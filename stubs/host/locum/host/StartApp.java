/*
 * Host for starting Locum here: Robolectric plays the Android device. It starts the replacement
 * server, launches AppDelegate as the launcher would, follows the activities it starts, and
 * writes what the screen shows to target/screens/start.png. Run by the README's start command.
 */
package locum.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import locum.server.LocumServer;
import sg.com.dordabex.locum.AppDelegate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		LocumServer.start();
		Activity shown = Robolectric.buildActivity(AppDelegate.class).setup().visible().get();
		Intent next;
		// The activity started last is the one on top.
		while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
			shadowOf(shown).clearNextStartedActivities();
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(type, next).setup().visible().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/start.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Shown: " + shown.getClass().getSimpleName() + ", screen written to " + out.getAbsolutePath());
	}
}
