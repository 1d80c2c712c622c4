/*
 * Finds the app's launcher activity through the package manager and builds it with Robolectric. It
 * prints the application class, the service base and the screen's visible text. If credentials are
 * given, it fills the sign-in form and pumps the main looper until a dialog or a password error
 * shows. The recursive print helper produces every line of screen output.
 */
package com.evrerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Starts the app the way its host does: Robolectric creates Controller from the manifest and
 * launches the manifest's launcher activity, which talks to the web service at -Dws.url.base.
 * Prints what the login screen shows; with -Dstart.email and -Dstart.password it also signs in.
 * Run by the README's start command, kept out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The intent is limited to this app's package, so queryIntentActivities returns only the
        // app's own launcher entries. The first match is used, and an empty result fails at
        // get(0).
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The class is loaded by the name from the manifest match, so the activity built is
        // whichever one the manifest marks as launcher.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // setup() runs create, start and resume, so the layout exists before any view is read.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Web service: " + Constants.WS_URL_BASE);
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

        // Without the email property the run ends after printing the login screen. If only the
        // email is given, the password defaults to an empty string.
        String email = System.getProperty("start.email");
        if (email == null) {
            return;
        }
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
        activity.findViewById(R.id.sign_in_button).performClick();
        // Polls at most 100 times with a 100 ms sleep, about 10 s in all. Each round idles the
        // main looper so results posted by the sign-in task are delivered. The loop stops early
        // once a dialog shows (accepted) or the password field carries an error (refused).
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null
                && ((EditText) activity.findViewById(R.id.password)).getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If neither appeared within the limit, dialog is null and the refusal branch runs with
        // whatever error the field holds.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Signed in; server version " + Controller.serverVersion + "; dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        } else {
            System.out.println("Sign-in refused: " + ((EditText) activity.findViewById(R.id.password)).getError());
        }
    }

    /**
     * Depth-first walk that skips a hidden view together with its whole subtree. Each visible
     * TextView, EditText included, prints its text, or its hint in brackets when the text is
     * empty. The indent is passed unchanged, so the output is flat rather than nested.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
