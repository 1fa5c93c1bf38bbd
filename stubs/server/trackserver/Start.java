/* The host's launcher: Android is not on this machine, so Robolectric hosts the app. It starts the
 * stand-in tracking server, points the app at it, launches the manifest's launcher activity and follows
 * the screens it opens, as a user would, then prints the screen it reaches.
 * With -Dnumber=... -Dpassword=... it logs in on the login screen. */
package trackserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import melbelio.cm.tractasyougo.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TrackServer server = TrackServer.start(System.getProperty("data", "stubs/server/data.json"));
        System.setProperty("trackasyougo.server", server.url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        for (Activity next = screen; next != null; next = follow(screen, 5000)) {
            screen = next;
            if (screen.findViewById(R.id.ON_Btn) != null && System.getProperty("number") != null) {
                ((TextView) screen.findViewById(R.id.ON_number)).setText(System.getProperty("number"));
                ((TextView) screen.findViewById(R.id.ON_password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.ON_Btn).performClick();
                System.clearProperty("number");
            }
        }
        settle(3000);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println(texts(screen.getWindow().getDecorView(), ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog:\n" + texts(dialog.getWindow().getDecorView(), ""));
        server.stop();
    }

    /** Runs the app's main looper until the screen starts another activity, which is then shown. */
    public static Activity follow(Activity screen, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null)
                return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the main looper for a while, so that the answers of the server arrive. */
    public static void settle(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts a user sees in a view, a line each. */
    public static String texts(View view, String out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out += ((TextView) view).getText() + "\n";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out = texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
