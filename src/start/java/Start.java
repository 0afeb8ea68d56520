/*
 * The host's launcher (not a test of the project): starts the program on Robolectric as a user
 * would, prints what the screen shows and writes a PNG screenshot to target/.
 *   mvn -B -q test -Pstart -Dtest=Start#app   the app, against the portal stand-in on 127.0.0.1
 *   mvn -B -q test -Pstart -Dtest=Start#mdk   the mdk library's example (HtmlActivity on index.html)
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.evmelin.android.edu.AppTest;
import com.evmelin.android.edu.MainActivity;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives the bitmap real pixels, so the PNG written below shows what was drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    /** AppTest has started the portal stand-in, pointed the app at it as the pilot broadcast (README) does, and allowed what the splash asks for. */
    @Test
    public void app() throws Exception {
        System.out.println("portal stand-in: " + portal.root());
        Intent next = splash();
        // splash() returns null when the splash started nothing within waitFor's rounds.
        if (next == null) throw new IllegalStateException("the splash did not go on");
        show(Robolectric.buildActivity(MainActivity.class, next), com.evmelin.android.edu.R.id.headerText, "start-app.png");
    }

    @Test
    public void mdk() throws Exception {
        // No intent is given: the library's example starts with its default one.
        show(Robolectric.buildActivity(net.fennono.android.mdk.activity.HtmlActivity.class), net.fennono.android.mdk.R.id.header_title, "start-mdk.png");
    }

    /** Starts the screen; the page is the URL its WebView loaded while it was created (later loads are javascript: events). */
    static Activity show(ActivityController<? extends Activity> controller, int titleId, String png) throws Exception {
        // Only create() runs before the URL is read, so the last loaded URL is still the page and
        // not a later javascript: event.
        Activity activity = controller.create().get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        String page = web == null ? "-" : shadowOf(web).getLastLoadedUrl();
        // postCreate gets null, as on a first start with no saved state.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("activity: " + activity.getClass().getName());
        // A titleId of 0 means there is no title to read, and the line prints "-".
        TextView title = titleId == 0 ? null : (TextView) activity.findViewById(titleId);
        System.out.println("title: " + (title == null ? "-" : title.getText()));
        System.out.println("webview: " + page);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measured and laid out to exactly 480×800 to match the bitmap, whatever size the window
        // reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + png);
        return activity;
    }

    /**
     * Depth-first and root first, so the first match in view order wins; null when no view in the
     * tree has the type.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
