// Starts the app as its users do, on this machine: the stand-ins start on loopback, then the launcher
// (LoginActivity) runs under Robolectric; the first screen's visible texts are printed and a PNG of it is
// saved to target/screen.png. Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltenix.letongmvp.LoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void run() throws Exception {
		StandIns.start();
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		print(root);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText(), hint = ((TextView) v).getHint();
			if (text.length() > 0 || hint != null)
				System.out.println(v.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : "[" + hint + "]"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
