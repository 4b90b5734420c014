/*
 * Plays through the app's start under Robolectric and records the result. The test points the
 * DispatchServer started by StubTest at replies on disk, opens LoginInet and clicks its login
 * button, then waits until LoginInet asks to start another activity. MainInet is built from that
 * intent and laid out at 480 by 800. Its visible texts are printed, and it is drawn to a PNG file.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braladex.taxi.R;
import com.braladex.taxi.activity.LoginInet;
import com.braladex.taxi.activity.MainInet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import support.StubTest;

/**
 * The program's start, in its host (Robolectric): the stand-in dispatch server with the sample
 * replies of stubs/, the login screen, its button, then the main menu, printed and drawn to
 * target/main-menu.png. Run with {@code mvn test -Dtest=AppStart}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StubTest {

    @Test
    public void start() throws Exception {
        // This swaps the temporary folder set in startStub for a path relative to the working
        // directory, so answers come from files on disk; reply() still writes into the temporary
        // folder, which the server no longer reads.
        stub.replies = Paths.get("stubs/replies");
        LoginInet login = Robolectric.buildActivity(LoginInet.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        // The network work runs off the main thread. waitFor pumps the main looper and polls, and
        // peek leaves the intent queued for the next line to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // visible() attaches the window, so the decor view below has something to measure and
        // draw.
        MainInet menu = Robolectric.buildActivity(MainInet.class, next).setup().visible().get();

        View screen = menu.getWindow().getDecorView();
        // Exact 480 by 800 specs make the view tree's sizes match the bitmap made below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Main menu of " + menu.getTitle() + ":");
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if the target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/main-menu.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/main-menu.png");
    }

    /**
     * Walks depth first, so texts print in tree order. isShown also checks the ancestors, so views
     * inside hidden parents are skipped, and so are empty texts. Buttons are TextViews too, so
     * their labels print.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
