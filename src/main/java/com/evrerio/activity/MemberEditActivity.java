/*
 * Lets the user add, edit or delete one family member and sends each change to the server as a
 * SOAP request. onCreate reads a list position from the launching intent: a negative position
 * opens an empty form for a new member, and any other position fills the form from that entry in
 * Controller.getFamilyMembers(), showing centimeters as feet and inches and kilograms as pounds.
 * Save, cancel and delete clicks go through onClick, and add, update and delete each build a
 * string map keyed by server field names and start an async task. Each task's listener hides the
 * progress bar and shows an alert on a null or unsuccessful result. On success it updates the
 * Controller's list, calls updateSpinner and closes the screen.
 */
package com.evrerio.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.Utils;
import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.model.SoapResultAddFamilyMember;
import com.evrerio.server.model.SoapResultBase;
import com.evrerio.server.soap.IOnAsyncTaskCompleteListener;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMemberAdd;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMemberDelete;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMemberUpdate;

import java.util.HashMap;
import java.util.Map;

public class MemberEditActivity extends BaseActivityWithSpinnerInActionbar implements View.OnClickListener {
    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Either an index into Controller.getFamilyMembers() or negative for a new member. It decides
     * which branch onCreate takes, whether save adds or updates, and which entry update and delete
     * look up.
     */
    private int selectedMember;
    private ImageView avatar;
    private EditText nameEditText;
    private EditText nickNameEditText;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private EditText birthdayYear;
    private Spinner mMonthSpinner;
    private Spinner mDaySpinner;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText heightFeet;
    private EditText heightInches;
    private EditText weightEditText;
    private EditText weightGoalText;
    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;
    private ProgressBar progressBar;
    /**
     * Position p in the month spinner stands for month p+1. getBirthDateFromView adds 1 and
     * onCreate subtracts 1, so the array must stay in calendar order.
     */
    private final String[] monthList = new String[]{"January", "February", "March", "April", "May", "June",
            "July", "August","September", "October", "November","December"};
    /**
     * The same offset applies here: position p is day p+1, with all 31 days offered for every
     * month.
     */
    private final String[] dayList = new String[]{"1", "2", "3", "4", "5", "6",
            "7", "8","9", "10", "11","12", "13", "14", "15", "16", "17", "18",
            "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
            "30", "31"};
    /**
     * Sets a month adapter that uses the custom item layout for the closed spinner. No dropdown
     * resource is set, so ArrayAdapter uses the same layout for the open list.
     */
    public void spinnermeth(){

        Spinner spin = (Spinner) findViewById(R.id.birthday_month_spinner);
        ArrayAdapter adapter = new ArrayAdapter<String> (this,R.layout.selected_item,monthList);
        spin.setAdapter(adapter);
    }
    /**
     * Like spinnermeth, but gives the open list its own dropdown layout.
     */
    public void spinnermeth1(){

        Spinner spin = (Spinner) findViewById(R.id.birthday_month_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,R.layout.selected_item,monthList);
        adapter.setDropDownViewResource(R.layout.dropdown_item);
        spin.setAdapter(adapter);
    }
    /**
     * Same shape as spinnermeth1, using the platform's standard spinner item and dropdown layouts.
     */
    public void spinnermeth2(){

        Spinner spin = (Spinner) findViewById(R.id.birthday_month_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item,monthList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
    }


    /**
     * Looks up both spinners and stores them in fields. This must run after setContentView, or
     * findViewById finds nothing. It must also run before the edit branch of onCreate, which calls
     * setSelection on both fields.
     */
    public void initSpinners(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,R.layout.selected_item,monthList);
        adapter.setDropDownViewResource(R.layout.dropdown_item);
        mMonthSpinner = (Spinner) findViewById(R.id.birthday_month_spinner);
        mMonthSpinner.setAdapter(adapter);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String> (this,R.layout.selected_item,dayList);
        adapter1.setDropDownViewResource(R.layout.dropdown_item);
        mDaySpinner = (Spinner) findViewById(R.id.birthday_day_spinner);
        mDaySpinner.setAdapter(adapter1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_edit);
        // Runs here, before the fields are populated, so that the spinner fields are non-null when
        // the edit branch sets their selections.
        initSpinners();

        // The launching intent must carry extras. If the key is absent, Bundle.getInt returns 0,
        // which opens the first member for editing rather than adding a new one.
        selectedMember = getIntent().getExtras().getInt(Constants.SELECTED_FAMILY_MEMBER_POSITION);

        avatar = (ImageView) findViewById(R.id.avatar);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        nickNameEditText = (EditText) findViewById(R.id.nick_name_edit_text);
        maleRadioButton = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleRadioButton = (RadioButton) findViewById(R.id.femaleRadioButton);
        birthdayYear = (EditText) findViewById(R.id.birthday_year);
        emailEditText = (EditText) findViewById(R.id.email_edit_text);
        phoneEditText = (EditText) findViewById(R.id.cell_phone_edit_text);
        heightFeet = (EditText) findViewById(R.id.height_feet);
        heightInches = (EditText) findViewById(R.id.height_inches);
        weightEditText = (EditText) findViewById(R.id.weight_edit_text);
        weightGoalText = (EditText) findViewById(R.id.weight_goal_edit_text);
        saveButton = (Button) findViewById(R.id.save_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        deleteButton = (Button) findViewById(R.id.delete_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // A negative position means a new member is being added
        if (selectedMember < 0) {
            // The delete button is made INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            findViewById(R.id.add_new_member).setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.add_new_member).setVisibility(View.GONE);

            // This read must match the index that updateFamilyMember and deleteFamilyMember use
            // later, so the list should not be reordered while the screen is open.
            FamilyMember memberToEdit = Controller.getFamilyMembers().get(selectedMember);
            Log.i(TAG, String.format("~~~~~~~~~~~~~~~~onCreate: %s", memberToEdit.toString()));
            nameEditText.setText(memberToEdit.getName());
            nickNameEditText.setText(memberToEdit.getNickname());
            birthdayYear.setText(memberToEdit.getBirthDateYear());
            // The stored month and day are 1-based and spinner positions are 0-based. For example,
            // a birth month of 3 selects position 2, "March".
            mMonthSpinner.setSelection(memberToEdit.getBirthDateMonthInt()-1);
            mDaySpinner.setSelection(memberToEdit.getBirthDateDayInt()-1);
            emailEditText.setText(memberToEdit.getEmail());
            phoneEditText.setText(memberToEdit.getCellPhone());

            // Height is stored in centimeters and split into a feet part and an inches part for
            // display. getHeightFromView joins them back into one centimeter value.
            heightFeet.setText(Utils.getFeetPartFromCentimeters(memberToEdit.getHeight()));
            heightInches.setText(Utils.getInchesPartFromCentimeters(memberToEdit.getHeight()));

            // Weights are stored in kilograms but shown in pounds. Add and update convert the
            // typed pounds back to kilograms before sending.
            weightEditText.setText(Utils.stringKgToPound(memberToEdit.getWeight()));
            weightGoalText.setText(Utils.stringKgToPound(memberToEdit.getWeightGoal()));

            // Matches the exact "Male" and "Female" strings that add and update send. Any other
            // value leaves both radio buttons unchecked.
            if ("Male".equals(memberToEdit.getGender())) {
                maleRadioButton.setChecked(true);
            } else if ("Female".equals(memberToEdit.getGender())) {
                femaleRadioButton.setChecked(true);
            }

            // Without a bitmap, the ImageView keeps whatever image the layout gives it.
            Bitmap bitmap = memberToEdit.getAvatarImageBitmap();
            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            }

        }

        // The listeners are set in both modes, and onClick tells the buttons apart by comparing
        // view references.
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            finish();
        } else if (v == deleteButton) {
            deleteFamilyMember();
        } else if (v == saveButton) {
            // A non-negative position means an existing member, so save sends an update. A
            // negative one sends an add.
            if (selectedMember >= 0) {
                updateFamilyMember();
            } else {
                addFamilyMember();
            }
        }
    }

    /**
     * Collects every form field into request parameters, converting pounds to kilograms and feet
     * plus inches to centimeters, then starts the add task.
     */
    private void addFamilyMember() {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("Name", nameEditText.getText().toString());
        requestParameters.put("Nickname", nickNameEditText.getText().toString());
        // When neither radio button is checked, no Gender key is sent at all.
        if (maleRadioButton.isChecked()) {
            requestParameters.put("Gender", "Male");
        } else if (femaleRadioButton.isChecked()) {
            requestParameters.put("Gender", "Female");
        }

        // An empty string is sent when the year field is blank, even if a month and day are
        // selected.
        requestParameters.put("Birthdate", getBirthDateFromView());

        requestParameters.put("EMail", emailEditText.getText().toString());
        requestParameters.put("CellPhone", phoneEditText.getText().toString());

        requestParameters.put("Height", getHeightFromView());

        requestParameters.put("Weight", Utils.stringPoundToKg(weightEditText.getText().toString()));
        requestParameters.put("WeightGoal", Utils.stringPoundToKg(weightGoalText.getText().toString()));

        IOnAsyncTaskCompleteListener<SoapResultAddFamilyMember> addFamilyMemberListener = new IOnAsyncTaskCompleteListener<SoapResultAddFamilyMember>() {
            @Override
            public void onTaskCompleteSuccess(SoapResultAddFamilyMember result) {
                progressBar.setVisibility(View.GONE);

                // A null result means the response could not be parsed into the result type. This
                // is handled apart from a server-reported failure.
                if (result == null) {
                    showAlertDialog(Constants.UNABLE_TO_PARSE_SERVER_RESPONSE);
                    return;
                }
                if (!result.isSuccess()) {
                    showAlertDialog(result.getErrorMessage());
                    return;
                }

                // The member is added to the Controller only if the server returned one. The
                // screen closes in either case.
                if (result.getMember() != null) {
                    Controller.addFamilyMember(result.getMember());
                    updateSpinner();
                }

                finish();
            }

            @Override
            public void onTaskFailed(Exception e) {
                progressBar.setVisibility(View.GONE);

                Log.e(TAG, e.getMessage(), e);
                showAlertDialog(e.getMessage());
            }
        };

        // The listener callbacks hide the progress bar shown at the start of this method, so the
        // bar stays visible until the task reports back.
        SoapAsyncTaskFamilyMemberAdd addFamilyMemberTask = new SoapAsyncTaskFamilyMemberAdd(requestParameters, addFamilyMemberListener);
        addFamilyMemberTask.execute();
    }

    private void updateFamilyMember() {
        progressBar.setVisibility(View.VISIBLE);

        // The server identifies the member by this ID, not by list position.
        final String memberId = Controller.getFamilyMembers().get(selectedMember).getFamilyMemberID();

        // Declared final so the listener can read back exactly the values that were sent.
        final Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("FamilyMemberID", memberId);
        requestParameters.put("Name", nameEditText.getText().toString());
        requestParameters.put("Nickname", nickNameEditText.getText().toString());
        if (maleRadioButton.isChecked()) {
            requestParameters.put("Gender", "Male");
        } else if (femaleRadioButton.isChecked()) {
            requestParameters.put("Gender", "Female");
        }

        String birthDate = getBirthDateFromView();
        Log.i(TAG, String.format("~~~~~~~~~ updateFamilyMember: memberId = %s; Birthdate = %s", memberId, birthDate));
        requestParameters.put("Birthdate", birthDate);

        requestParameters.put("EMail", emailEditText.getText().toString());
        requestParameters.put("CellPhone", phoneEditText.getText().toString());

        requestParameters.put("Height", getHeightFromView());

        requestParameters.put("Weight", Utils.stringPoundToKg(weightEditText.getText().toString()));
        requestParameters.put("WeightGoal", Utils.stringPoundToKg(weightGoalText.getText().toString()));

        IOnAsyncTaskCompleteListener<SoapResultBase> updateFamilyMemberListener = new IOnAsyncTaskCompleteListener<SoapResultBase>() {
            @Override
            public void onTaskCompleteSuccess(SoapResultBase result) {
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    showAlertDialog(Constants.UNABLE_TO_PARSE_SERVER_RESPONSE);
                    return;
                }
                if (!result.isSuccess()) {
                    showAlertDialog(result.getErrorMessage());
                    return;
                }

                // On success the cached member is updated from the sent parameters rather than
                // from the server. The cache therefore holds the same converted strings, such as
                // kilograms and centimeters. If no gender was chosen, get returns null and the
                // cached gender becomes null.
                FamilyMember updatedMember = Controller.getFamilyMembers().get(selectedMember);
                if (updatedMember != null) {
                    updatedMember.setName(requestParameters.get("Name"));
                    updatedMember.setNickname(requestParameters.get("Nickname"));
                    updatedMember.setBirthDate(requestParameters.get("Birthdate"));
                    updatedMember.setEmail(requestParameters.get("EMail"));
                    updatedMember.setCellPhone(requestParameters.get("CellPhone"));
                    updatedMember.setWeight(requestParameters.get("Weight"));
                    updatedMember.setWeightGoal(requestParameters.get("WeightGoal"));
                    updatedMember.setHeight(requestParameters.get("Height"));
                    updatedMember.setGender(requestParameters.get("Gender"));
                    updateSpinner();
                }

                finish();
            }

            @Override
            public void onTaskFailed(Exception e) {
                progressBar.setVisibility(View.GONE);

                Log.e(TAG, e.getMessage(), e);
                showAlertDialog(e.getMessage());
            }
        };

        SoapAsyncTaskFamilyMemberUpdate updateFamilyMemberTask = new SoapAsyncTaskFamilyMemberUpdate(requestParameters, updateFamilyMemberListener);
        updateFamilyMemberTask.execute();
    }

    private void deleteFamilyMember() {
        progressBar.setVisibility(View.VISIBLE);

        // The ID is captured before the request starts. The success callback then removes by this
        // ID, not by a position that may have shifted.
        final String memberId = Controller.getFamilyMembers().get(selectedMember).getFamilyMemberID();

        final Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("FamilyMemberID", memberId);

        IOnAsyncTaskCompleteListener<SoapResultBase> deleteFamilyMemberListener = new IOnAsyncTaskCompleteListener<SoapResultBase>() {
            @Override
            public void onTaskCompleteSuccess(SoapResultBase result) {
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    showAlertDialog(Constants.UNABLE_TO_PARSE_SERVER_RESPONSE);
                    return;
                }
                if (!result.isSuccess()) {
                    showAlertDialog(result.getErrorMessage());
                    return;
                }

                // The cached entry is removed only after the server reports success. A failure
                // leaves the list unchanged and the screen open.
                Controller.deleteFamilyMember(memberId);
                updateSpinner();

                finish();
            }

            @Override
            public void onTaskFailed(Exception e) {
                progressBar.setVisibility(View.GONE);

                Log.e(TAG, e.getMessage(), e);
                showAlertDialog(e.getMessage());
            }
        };

        SoapAsyncTaskFamilyMemberDelete deleteFamilyMemberTask = new SoapAsyncTaskFamilyMemberDelete(requestParameters, deleteFamilyMemberListener);
        deleteFamilyMemberTask.execute();
    }

    /**
     * Builds a date string from the year text and the two spinner positions, without zero-padding.
     * For example, year "1985", position 2 and position 6 give "1985-3-7T00:00:00". A blank year
     * gives "".
     */
    private String getBirthDateFromView() {
        String birthDate = "";

        // Only the year decides whether a date is sent, because the month and day spinners always
        // have a selection.
        if (birthdayYear.getText().length() < 1) {
            return birthDate;
        }

        birthDate = birthdayYear.getText().toString() + '-'
                +(mMonthSpinner.getSelectedItemPosition()+1)+ '-'
                +(mDaySpinner.getSelectedItemPosition()+1)+ "T00:00:00";
        Log.d("XXX", "Birthdate="+birthDate);
        return birthDate;
    }

    /**
     * Combines the two text fields into one centimeter string, and both add and update send the
     * result as Height.
     */
    private String getHeightFromView() {
        return Utils.stringFeetInchesToCentimeters(heightFeet.getText().toString(), heightInches.getText().toString());
    }
}
