/*
 * Checks MainActivity and the screens it opens, with no web service involved. Each test resets the
 * app's statics and puts two members straight into Controller, the second without a birth date.
 * startMain sets the device type before building the activity, because the tab set depends on it.
 * Tests then read tabs, pager, list, spinner and menu, follow started intents, and build DevInfo
 * or MemberEditActivity from them. Private members such as the menu are read by reflection.
 */
package com.evrerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Builds a member locally. The virtual device ID is the member ID with a 9 in front, so 1
     * gives 91. An empty birth date stands for an unknown one.
     */
    static FamilyMember member(String id, String name, String birthDate) {
        FamilyMember member = new FamilyMember();
        member.setFamilyMemberID(id);
        member.setVirtualDeviceID("9" + id);
        member.setName(name);
        member.setBirthDate(birthDate);
        return member;
    }

    @Before
    public void setUp() throws Exception {
        // This class does not extend WebServiceRig and starts no stub; it borrows only the static
        // reset.
        WebServiceRig.resetApp();
        Controller.setFamilyMembers(Arrays.asList(member("1", "Ann", "2010-12-28T12:00:00Z"),
                member("2", "Bob", "")));
    }

    private ActivityController<MainActivity> main;

    /**
     * The device type must be set before buildActivity because the activity reads it when building
     * its tabs. The ActivityController is kept for later lifecycle calls, and idling lets posted
     * UI work finish.
     */
    private MainActivity startMain(int deviceType) {
        Controller.setDeviceType(deviceType);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tabsFollowTheDeviceTypeAndThePager() {
        // Device type 1 gives two tabs; type 2 adds a third, the downloader.
        assertEquals(2, startMain(1).getActionBar().getNavigationItemCount());

        MainActivity activity = startMain(2);
        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getNavigationItemCount());
        assertEquals("Downloader", actionBar.getTabAt(2).getText());
        ViewPager pager = activity.findViewById(R.id.tab_container_view);
        assertEquals(3, pager.getAdapter().getCount());

        // Tab and pager stay in step both ways, and the pager's page is also saved in Controller.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, actionBar.getSelectedNavigationIndex());
        assertEquals(2, Controller.getTabSelectedPosition());
    }

    @Test
    public void usersTabListsMembersOpensOneAndFollowsChanges() {
        MainActivity activity = startMain(1);
        ViewPager pager = activity.findViewById(R.id.tab_container_view);
        ListView list = (ListView) ((TabFragUsers) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bob", list.getAdapter().getItem(1));

        // Clicking position 1 starts the editor with that position as the extra.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, -1));

        // A member added to Controller appears in the list after a pause and a resume.
        Controller.addFamilyMember(member("3", "Cid", ""));
        main.pause().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void spinnerStandsInTheActionBarAndPicksTheCurrentMember() {
        MainActivity activity = startMain(1);
        activity.updateSpinner();
        // The spinner is searched for inside the platform action bar view, looked up by its system
        // ID name, which shows that it sits in the bar.
        View actionBarView = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        Spinner spinner = find(actionBarView, Spinner.class);
        assertNotNull(spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Bob", spinner.getAdapter().getItem(1));

        // Once the looper runs the selection listener, Controller's selected position and current
        // member follow the spinner.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Controller.getSpinnerSelectedPosition());
        assertEquals("Bob", Controller.getCurrentFamilyMember().getName());
    }

    @Test
    public void addMemberMenuShowsOnTheUsersTabOnly() throws Exception {
        MainActivity activity = startMain(1);
        // The menu lives in a private field of the base activity. It is read again after the tab
        // change, so the check sees the menu the activity holds at that point.
        Field menuField = BaseActivityWithSpinnerInActionbar.class.getDeclaredField("menu");
        menuField.setAccessible(true);
        Menu menu = (Menu) menuField.get(activity);
        assertFalse(menu.findItem(R.id.menu_item_add_member).isVisible());

        // Navigation item 1 is the users tab, where the add-member item must be visible.
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        menu = (Menu) menuField.get(activity);
        assertTrue(menu.findItem(R.id.menu_item_add_member).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_item_add_member);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberEditActivity.class.getName(), intent.getComponent().getClassName());
        // -1 marks a new member; the default of 0 makes the check fail if the extra is missing.
        assertEquals(-1, intent.getIntExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, 0));
    }

    @Test
    public void exitFinishesTheMainScreen() {
        MainActivity activity = startMain(1);
        shadowOf(activity).clickMenuItem(R.id.menu_item_exit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Exit starts an intent with FLAG_ACTIVITY_CLEAR_TOP, and a MainActivity created from that
        // intent finishes during create.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(relaunched.isFinishing());
    }

    private DevInfo openDevInfo(MainActivity activity) {
        // DevInfo is built from the intent the menu item started, so it receives that intent's
        // extras.
        shadowOf(activity).clickMenuItem(R.id.menu_item_devinfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DevInfo.class, intent).setup().get();
    }

    private static String text(DevInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceInfoShowsVersionsOrMacWithDashesForMissingValues() {
        // The software version is left empty, and DevInfo shows it as dashes.
        MainActivity.mHWVer = "HW1";
        MainActivity.mBLEVer = "BLE2";
        MainActivity.mMacAddr = "00:A0:50:01:02:03";
        Controller.serverVersion = "4.5";
        // Device type 1 shows the BLE version label and value with the pulse oximeter image.
        // Device type 2, below, shows the MAC address in the same views and the wrist image.
        DevInfo finger = openDevInfo(startMain(1));
        assertEquals("HW1", text(finger, R.id.tvHwVer));
        assertEquals("--", text(finger, R.id.tvSwVer));
        assertEquals("BLE Version", text(finger, R.id.tvBleVerLbl));
        assertEquals("BLE2", text(finger, R.id.tvBleVer));
        assertEquals("4.5", text(finger, R.id.tvSvrVer));
        assertEquals(R.drawable.pulse_oximeter, shadowOf(((ImageView) finger.findViewById(R.id.ivDevice))
                .getDrawable()).getCreatedFromResId());

        DevInfo wrist = openDevInfo(startMain(2));
        assertEquals("MAC Address", text(wrist, R.id.tvBleVerLbl));
        assertEquals("00:A0:50:01:02:03", text(wrist, R.id.tvBleVer));
        assertEquals(R.drawable.wrist_pls_oxy150, shadowOf(((ImageView) wrist.findViewById(R.id.ivDevice))
                .getDrawable()).getCreatedFromResId());
    }

    private MemberEditActivity openEditor(int position) {
        Intent intent = new Intent().putExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, position);
        return Robolectric.buildActivity(MemberEditActivity.class, intent).setup().get();
    }

    @Test
    public void editScreenIsPrefilledFromTheMemberAndCancelCloses() {
        FamilyMember ann = Controller.getFamilyMembers().get(0);
        // Metric values on the member appear converted in the form. 180 cm / 2.54 = 70.87 in,
        // split into 5 ft and 10.87 in, and 70 kg / 0.45359237 = 154.32 lb.
        ann.setHeight("180");
        ann.setWeight("70");
        ann.setGender("Female");
        MemberEditActivity editor = openEditor(0);
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.name_edit_text)).getText().toString());
        assertEquals("2010", ((EditText) editor.findViewById(R.id.birthday_year)).getText().toString());
        Spinner month = editor.findViewById(R.id.birthday_month_spinner);
        Spinner day = editor.findViewById(R.id.birthday_day_spinner);
        // The spinners hold 12 months and 31 days, with the member's month and day selected.
        assertEquals(12, month.getCount());
        assertEquals(31, day.getCount());
        assertEquals("December", month.getSelectedItem());
        assertEquals("28", day.getSelectedItem());
        assertEquals("5", ((EditText) editor.findViewById(R.id.height_feet)).getText().toString());
        assertEquals("10.87", ((EditText) editor.findViewById(R.id.height_inches)).getText().toString());
        assertEquals("154.32", ((EditText) editor.findViewById(R.id.weight_edit_text)).getText().toString());
        assertTrue(((RadioButton) editor.findViewById(R.id.femaleRadioButton)).isChecked());
        // The add-new view is hidden when an existing member is edited.
        assertEquals(View.GONE, editor.findViewById(R.id.add_new_member).getVisibility());

        editor.findViewById(R.id.cancel_button).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void memberWithoutBirthDateOpensAtJanuaryFirst() {
        // The second member has an empty birth date, so the year stays blank and both spinners sit
        // on their first entries.
        MemberEditActivity editor = openEditor(1);
        assertEquals("", ((EditText) editor.findViewById(R.id.birthday_year)).getText().toString());
        assertEquals("January", ((Spinner) editor.findViewById(R.id.birthday_month_spinner)).getSelectedItem());
        assertEquals("1", ((Spinner) editor.findViewById(R.id.birthday_day_spinner)).getSelectedItem());
    }
}
