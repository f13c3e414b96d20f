package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): the stand-in server, then the app as Android starts it (the
 * manifest's launcher Activity, through the Application) under Robolectric. Prints what the home
 * screen shows and saves it as target/home.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        View screen = home.getWindow().getDecorView();

        // Until the lists are in and nothing loads, then two seconds for the pictures.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!ready(screen, new boolean[1]) && System.currentTimeMillis() < deadline) {
            idle();
        }
        for (int i = 0; i < 100; i++) {
            idle();
        }

        System.out.println("\n=== " + app.getClass().getName() + " started " + home.getClass().getName() + " ===");
        StringBuilder out = new StringBuilder();
        print(screen, out);
        System.out.println(out);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("=== screen saved as target/home.png (" + screen.getWidth() + "x" + screen.getHeight() + ") ===\n");
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    static boolean shown(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** No progress bar shows, and a shown list has rows. */
    static boolean ready(View v, boolean[] hasRows) {
        if (!shown(v)) {
            return true;
        }
        if (v instanceof ProgressBar) {
            return false;
        }
        if (v instanceof StaggeredGridView && ((StaggeredGridView) v).getChildCount() > 0) {
            hasRows[0] = true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (!ready(((ViewGroup) v).getChildAt(i), hasRows)) {
                return false;
            }
        }
        return hasRows[0];
    }

    /** The shown texts, one a line; a list's row as one line of its texts. */
    static void print(View v, StringBuilder out) {
        if (!shown(v)) {
            return;
        }
        if (v.getParent() instanceof StaggeredGridView) {
            List<String> texts = new ArrayList<>();
            texts(v, texts);
            out.append("  row: ").append(String.join(" | ", texts)).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; !(v.getParent() instanceof StaggeredGridView) && v instanceof ViewGroup
                && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void texts(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
