/*
 * Signs in through LoginActivity against the stub service and checks each path the screen can
 * take. These are: accepted with the device dialog, accepted with remembered credentials, refused
 * with a password error, and refused locally before any request is sent. signIn builds a fresh
 * screen for each attempt and fills the form. Tests then pump the looper with await until a dialog
 * or a field error shows.
 */
package com.evrerio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.WebServiceRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends WebServiceRig {

    private LoginActivity login;

    /**
     * Takes a view ID, unlike the rig's reflection helper of the same name, and reads from the
     * screen signIn built last.
     */
    private EditText field(int id) {
        return login.findViewById(id);
    }

    private void signIn(String email, String password, boolean remember) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(R.id.email).setText(email);
        field(R.id.password).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(remember);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void accountLoginAsksForTheDeviceAndStartsTheMainScreenWithIt() throws Exception {
        signIn(USER, PASSWORD, false);
        await("the device dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the wrist device and confirming sets device type 2, starts MainActivity and
        // finishes the login screen. Idling runs what the click posted.
        dialog.findViewById(R.id.rbWristDev).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, Controller.getDeviceType());
        assertTrue(login.isFinishing());
        assertEquals("1.0", Controller.serverVersion); // DevInfo shows it (MainScreenTest)
    }

    /**
     * The dialog shown before this sign-in is kept, so the wait ends only on a newer dialog
     * (accepted) or a password error (refused).
     */
    private void signInWithBox(boolean ticked, String password) throws Exception {
        Object shown = ShadowDialog.getLatestDialog();
        signIn(USER, password, ticked);
        await("the sign-in's answer", () -> ShadowDialog.getLatestDialog() != shown || field(R.id.password).getError() != null);
    }

    /** What a new login screen shows: email, password and the box. */
    private String form() {
        // A new screen shows what the last accepted sign-in stored, which reveals the effect of
        // the remember box.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return field(R.id.email).getText() + "|" + field(R.id.password).getText() + "|"
                + ((CheckBox) login.findViewById(R.id.checkBox1)).isChecked();
    }

    @Test
    public void rememberPasswordFillsTheNextLoginScreenUntilClearedAtASignIn() throws Exception {
        assertEquals("||false", form());
        signInWithBox(true, PASSWORD);
        assertEquals(USER + "|" + PASSWORD + "|true", form());
        // A refused attempt keeps the stored pair even with the box cleared. Only the next
        // accepted sign-in with the box cleared erases it.
        signInWithBox(false, "not-" + PASSWORD); // refused: nothing stored
        assertEquals(USER + "|" + PASSWORD + "|true", form());
        signInWithBox(false, PASSWORD);
        assertEquals("||false", form());
    }

    @Test
    public void wrongPasswordIsMarkedOnThePasswordField() throws Exception {
        signIn(USER, "not-" + PASSWORD, false);
        await("the password error", () -> field(R.id.password).getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), field(R.id.password).getError().toString());
        // On refusal no dialog opens and the form stays visible.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_relativeLayout).getVisibility());
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSent() throws Exception {
        // Each row holds an email, a password, the field expected to carry the error, and that
        // error's string resource.
        Object[][] cases = {
                {"", PASSWORD, R.id.email, R.string.error_field_required},
                {USER, "", R.id.password, R.string.error_field_required},
                {"ann.example.com", PASSWORD, R.id.email, R.string.error_invalid_email},
                {USER, "abc", R.id.password, R.string.error_invalid_password},
        };
        for (Object[] c : cases) {
            signIn((String) c[0], (String) c[1], false);
            assertEquals(login.getString((int) c[3]), field((int) c[2]).getError().toString());
        }
        // Gives any request started by mistake time to appear in the log before asserting that
        // nothing was sent.
        Thread.sleep(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(requests.toString(), requests.isEmpty());
    }
}
