/*
 * Drives the member screens against the stub service. Each test starts signed in with two stored
 * members, opens MainActivity or MemberEditActivity and acts on the form. It then compares the
 * stub's stored records, Controller's cached list and the action-bar spinner. Editor positions
 * come from indexOf over Controller's list, so that list must be loaded before an existing member
 * is opened.
 */
package com.evrerio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.WebServiceRig;
import com.evrerio.server.model.FamilyMember;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FamilyMembersFlowTest extends WebServiceRig {

    private String annId;
    private String bobId;

    /**
     * Runs after the rig's reset, so login gets a clean session. The first member has every
     * profile field and the second only a name, covering both full and sparse records. addMember
     * returns the ID the stub assigned.
     */
    @Before
    public void addMembers() throws Exception {
        login();
        annId = stub.addMember(fields("Name", "Ann", "Birthdate", "2010-12-28T12:00:00Z", "Weight", "70",
                "Height", "180", "Gender", "Female"));
        bobId = stub.addMember(fields("Name", "Bob"));
    }

    private static MemberEditActivity openEditor(int position) {
        // Position -1 opens the editor for a new member; any other value opens the member at that
        // position in Controller's list.
        Intent intent = new Intent().putExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, position);
        return Robolectric.buildActivity(MemberEditActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void press(MemberEditActivity editor, int button) throws InterruptedException {
        editor.findViewById(button).performClick();
        // Save and delete close the editor only after the service answers, so finishing marks that
        // the call completed.
        await("the screen to close", editor::isFinishing);
    }

    private static Map<String, String> stored(String memberId) {
        // Returns null when the stub no longer holds the ID, which the delete test checks.
        return stub.getMembers().stream().filter(m -> memberId.equals(m.get("FamilyMemberID"))).findFirst().orElse(null);
    }

    /** The member spinner the activity puts in the action bar's title. */
    private static Spinner spinner(Activity activity) throws Exception {
        // The private field is read by reflection so the test checks the same spinner the activity
        // fills.
        return (Spinner) field(BaseActivityWithSpinnerInActionbar.class, "spinnerView").get(activity);
    }

    @Test
    public void mainScreenFetchesMembersAndTheirAvatars() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Map<String, String>> expected = stub.getMembers();
        // MainActivity loads the members itself; the wait ends once Controller holds as many as
        // the stub.
        await("the members", () -> Controller.getFamilyMembers().size() == expected.size());

        ViewPager pager = main.findViewById(R.id.tab_container_view);
        // Pager item 1 is the users tab, and its root view is the ListView whose items are the
        // member names.
        ListView users = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        for (int i = 0; i < expected.size(); i++) {
            String name = expected.get(i).get("Name");
            FamilyMember member = Controller.getFamilyMembers().get(i);
            assertEquals(name, member.getName());
            assertEquals(name, users.getAdapter().getItem(i));
            assertEquals(name, spinner(main).getAdapter().getItem(i));
            // Each member's avatar path from the stub must appear among the recorded requests, and
            // the member's bitmap must be 16 pixels wide.
            assertTrue(requests.contains(expected.get(i).get("Avatar")));
            assertEquals(16, member.getAvatarImageBitmap().getWidth());
        }

        int bob = indexOf(bobId);
        ImageView avatar = openEditor(bob).findViewById(R.id.avatar);
        // assertSame checks that the editor displays the very bitmap object cached on the member.
        assertSame(Controller.getFamilyMembers().get(bob).getAvatarImageBitmap(),
                ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void newMemberIsSentInServiceUnitsAndJoinsTheList() throws Exception {
        // The new member must be appended at index before, so the count is taken first.
        int before = loadMembers().size();
        MemberEditActivity editor = openEditor(-1);
        // Pairs of view ID and text, typed in order; the loop below relies on this alternation.
        Object[] form = {R.id.name_edit_text, "Cid", R.id.nick_name_edit_text, "Ciddy", R.id.birthday_year, "1985",
                R.id.email_edit_text, "cid@example.com", R.id.cell_phone_edit_text, "555-0100", R.id.height_feet, "5",
                R.id.height_inches, "11", R.id.weight_edit_text, "150", R.id.weight_goal_edit_text, "140"};
        for (int i = 0; i < form.length; i += 2) {
            type(editor, (int) form[i], (String) form[i + 1]);
        }
        ((Spinner) editor.findViewById(R.id.birthday_month_spinner)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.birthday_day_spinner)).setSelection(6);
        editor.findViewById(R.id.femaleRadioButton).performClick();
        press(editor, R.id.save_button);

        List<FamilyMember> members = Controller.getFamilyMembers();
        assertEquals(before + 1, members.size());
        assertEquals("Cid", members.get(before).getName());
        assertEquals("Cid", spinner(editor).getAdapter().getItem(before));
        // The expected record shows the form's units converted. 5 ft 11 in is 71 in × 2.54 =
        // 180.34 cm, 150 lb × 0.45359237 = 68.04 kg and 140 lb gives 63.50 kg. Month index 2 and
        // day index 6 become the third month and the seventh day, at midnight UTC.
        Map<String, String> expected = fields("Name", "Cid", "Nickname", "Ciddy", "Gender", "Female",
                "BirthDate", "1985-03-07T00:00:00Z", "EMail", "cid@example.com", "CellPhone", "555-0100",
                "Height", "180.34", "Weight", "68.04", "WeightGoal", "63.50");
        Map<String, String> cid = stored(members.get(before).getFamilyMemberID());
        // Only the keys the form sends are compared; the stub's other fields, such as
        // FamilyMemberID, are dropped first.
        cid.keySet().retainAll(expected.keySet());
        assertEquals(expected, cid);
    }

    @Test
    public void serviceErrorIsShownAndTheScreenStays() throws Exception {
        int count = stub.getMembers().size();
        MemberEditActivity editor = openEditor(-1);
        // An empty form is refused, and the refusal text appears in an alert.
        editor.findViewById(R.id.save_button).performClick();
        await("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Name is required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal the editor stays open and the stub holds no new member.
        assertFalse(editor.isFinishing());
        assertEquals(count, stub.getMembers().size());
    }

    @Test
    public void editedMemberIsSentAndTheCachedOneFollows() throws Exception {
        loadMembers();
        // indexOf needs the list loaded above; without it, it returns -1 and the editor would open
        // for a new member.
        MemberEditActivity editor = openEditor(indexOf(annId));
        type(editor, R.id.name_edit_text, "Anna");
        type(editor, R.id.nick_name_edit_text, "Annie");
        type(editor, R.id.weight_edit_text, "160");
        ((Spinner) editor.findViewById(R.id.birthday_day_spinner)).setSelection(4);
        editor.findViewById(R.id.maleRadioButton).performClick();
        press(editor, R.id.save_button);

        Map<String, String> ann = stored(annId);
        FamilyMember cached = Controller.getFamilyMembers().get(indexOf(annId));
        // 160 lb × 0.45359237 = 72.57 kg. Day index 4 gives the fifth day, zero-padded in the
        // stored date string but held as the plain number 5 on the cached member.
        assertEquals("Anna Annie 72.57 Male 2010-12-05T00:00:00Z", ann.get("Name") + " "
                + ann.get("Nickname") + " " + ann.get("Weight") + " " + ann.get("Gender") + " " + ann.get("BirthDate"));
        assertEquals("Anna", spinner(editor).getAdapter().getItem(indexOf(annId)));
        assertEquals("Anna Annie 72.57 Male 2010-12-5", cached.getName() + " " + cached.getNickname() + " " + cached.getWeight() + " "
                + cached.getGender() + " " + cached.getBirthDateYear() + "-" + cached.getBirthDateMonthInt()
                + "-" + cached.getBirthDateDayInt());
    }

    @Test
    public void deletedMemberLeavesServiceAndList() throws Exception {
        loadMembers();
        // Delete closes the editor too, so press waits for the service call before the checks run.
        press(openEditor(indexOf(bobId)), R.id.delete_button);

        assertNull(stored(bobId));
        assertEquals(-1, indexOf(bobId));
    }
}
