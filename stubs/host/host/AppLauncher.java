// Stand-in for the device that hosts the app: Robolectric runs it here. This opens the splash
// screen the way the launcher does, follows the screens it opens and prints what the last one shows.
// Run it with the README's start command. Settings (system properties):
//   launcher.standin=off   don't start the stand-in servers (stubs/server)
//   launcher.prefs=113=7;0=alice   preferences (id=value) saved before the start
//   standin.data=FILE      the stand-in's data file
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrero.dashboardapp.SplashScreenActivity;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long SCREEN_WAIT_MS = 15000;

    @Test
    public void launch() throws Exception {
        if (!"off".equals(System.getProperty("launcher.standin"))) {
            StandInServer.startShared();
        }
        savePreferences(System.getProperty("launcher.prefs", ""));
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        while ((next = waitForNextScreen(screen)) != null) {
            System.out.println("[" + screen.getClass().getSimpleName() + "] opens "
                    + next.getComponent().getShortClassName());
            Class<? extends Activity> nextClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        System.out.println("[" + screen.getClass().getSimpleName() + "]");
        printTexts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static void savePreferences(String preferences) throws Exception {
        PreferencesHandler preferencesHandler = new PreferencesHandler(RuntimeEnvironment.getApplication());
        for (String preference : preferences.split(";")) {
            if (preference.contains("=")) {
                String[] idAndValue = preference.split("=", 2);
                preferencesHandler.saveSharedPrefProperty(Integer.parseInt(idAndValue[0].trim()), idAndValue[1]);
            }
        }
    }

    /** Lets the screen's background work finish; the next screen it starts, or null when none does. */
    private static Intent waitForNextScreen(Activity screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + SCREEN_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean progressShowing = dialog instanceof ProgressDialog && dialog.isShowing();
            // Unlike a device, where the launched screen keeps running, following stops here and
            // returns null once a screen other than the splash shows no progress dialog, or once
            // any other dialog is showing. It also stops when fifteen seconds pass with neither,
            // and the last screen reached is then the one printed.
            if (!progressShowing && !(screen instanceof SplashScreenActivity)
                    || dialog != null && dialog.isShowing() && !progressShowing) {
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
