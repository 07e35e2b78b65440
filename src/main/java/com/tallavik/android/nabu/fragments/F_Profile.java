/*
 * Shows the signed-in user's profile, read from the UserData held in AppSingleton, and switches
 * between read-only text views and edit widgets. The host activity must implement
 * F_Profile_Listener: it calls doEdit to open editing, doDone to check and save, and
 * setProfileImage after its image picker returns. doDone copies the inputs into the String fields,
 * and AsyncSaveProfile then sends those fields with the date and unit state to SynapseSDK. The
 * unit spinners, setHeight and setWeight share the isImperial flag and keep the metric and
 * imperial fields in step. The fragment also handles logout and resending account verification.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallavik.android.nabu.ActivityLogin;
import com.tallavik.android.nabu.ActivityPhoneVarification;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.custom_ui.CustomPopupWindow;
import com.tallavik.android.nabu.custom_ui.QuickActionView;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.RevokeTokenRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.processors.RevokeTokenProcessor;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.RazerArgumentException;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

public class F_Profile extends Fragment {
    /**
     * Read-only profile values, filled by AsyncLoadProfile and overwritten by saveProfileInfo;
     * AsyncSaveProfile reads the name, nickname and RazerID fields, so they must be current before
     * a save starts.
     */
    String RazerID;
    F_Profile_Listener activity;
    Bitmap avatar;
    String birthdate;
    Button btnBirthDate;
    Button btnLogout;
    EditText etFirstName;
    EditText etHeight_cm;
    EditText etHeight_ft;
    EditText etHeight_in;
    EditText etLastname;
    EditText etNickName;
    EditText etRazerID;
    EditText etWeight_kg;
    EditText etWeight_lb;
    String firstName;
    String height;
    ImageButton imgBtnBirthDate;
    ImageButton imgBtnFirstName;
    ImageButton imgBtnHeight;
    ImageButton imgBtnLastName;
    ImageButton imgBtnNickName;
    ImageButton imgBtnWeight;
    ImageView imgEmailVerify;
    ImageView imgIcon;
    ImageView imgMen;
    ImageView imgPhoneVerify;
    ImageView imgWomen;
    LayoutInflater inflater;
    String lastName;
    String nickName;
    ProgressBar pgBar;

    Spinner spnHeightUnit;
    Spinner spnWeightUnit;
    ToggleButton tbGender;
    TextView tvBirthDate;
    TextView tvEmail;
    TextView tvFirstName;
    TextView tvHeight;
    TextView tvLastname;
    TextView tvMobile;
    TextView tvNickName;
    TextView tvRazerID;
    TextView tvWeight;

    /**
     * Labels built in onActivityCreated; index 0, 1 and 2 line up with visibilityIcons and with
     * the positions that setImage checks.
     */
    String[] visibility;
    String weight;

    boolean isEdit = false;
    /**
     * Drives the gender toggle and which gender image is shown; set from the loaded UserData and
     * from the toggle in saveProfileInfo.
     */
    boolean isMale = true;
    int[] visibilityIcons = {R.drawable.dropdown_public_normal_x2, R.drawable.dropdown_friends_normal_x2, R.drawable.dropdown_private_normal_x2};
    /**
     * True when the user works in feet, inches and pounds; spinner position 0 means imperial,
     * position 1 metric. It decides which inputs doDone reads and which unit tvWeight shows.
     */
    boolean isImperial = false;

    /**
     * doDone accepts a nickname that is empty or has 3 to 100 characters, both ends included.
     */
    private static final int MIN_NICKNAME_LENGTH = 3;
    private static final int MAX_NICKNAME_LENGTH = 100;

    /**
     * Only finds and keeps the views; listeners and data loading wait for onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_profile, container, false);
        btnBirthDate = (Button) v.findViewById(R.id.btnBirthDate);
        this.inflater = inflater;
        etFirstName = (EditText) v.findViewById(R.id.etFirstName);
        etLastname = (EditText) v.findViewById(R.id.etLastName);
        etHeight_cm = (EditText) v.findViewById(R.id.etHeight_cm);
        etHeight_ft = (EditText) v.findViewById(R.id.etHeight_ft);
        etHeight_in = (EditText) v.findViewById(R.id.etHeight_in);
        etRazerID = (EditText) v.findViewById(R.id.etRazerID);
        btnLogout = (Button) v.findViewById(R.id.btnLogout);
        etNickName = (EditText) v.findViewById(R.id.etNickName);
        tvBirthDate = (TextView) v.findViewById(R.id.tvBirthdate);
        etWeight_lb = (EditText) v.findViewById(R.id.etWeight_lb);
        etWeight_kg = (EditText) v.findViewById(R.id.etWeight_kg);
        tvFirstName = (TextView) v.findViewById(R.id.tvFirstName);
        tvLastname = (TextView) v.findViewById(R.id.tvLastName);
        tvHeight = (TextView) v.findViewById(R.id.tvHeight);
        imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
        tvNickName = (TextView) v.findViewById(R.id.tvNickName);
        tvWeight = (TextView) v.findViewById(R.id.tvWeight);
        tvRazerID = (TextView) v.findViewById(R.id.tvRazerID);
        tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        tvMobile = (TextView) v.findViewById(R.id.tvMobile);
        tbGender = (ToggleButton) v.findViewById(R.id.tbGender);
        spnHeightUnit = (Spinner) v.findViewById(R.id.spnHeightUnit);
        spnWeightUnit = (Spinner) v.findViewById(R.id.spnWeightUnit);
        imgBtnBirthDate = (ImageButton) v.findViewById(R.id.imgBtnBirthDate);
        imgBtnFirstName = (ImageButton) v.findViewById(R.id.imgBtnFirstName);
        imgBtnLastName = (ImageButton) v.findViewById(R.id.imgBtnLastName);
        imgBtnNickName = (ImageButton) v.findViewById(R.id.imgBtnNickName);
        imgBtnHeight = (ImageButton) v.findViewById(R.id.imgBtnHeight);
        imgBtnWeight = (ImageButton) v.findViewById(R.id.imgBtnWeight);
        pgBar = (ProgressBar) v.findViewById(R.id.pgBar);
        imgMen = (ImageView) v.findViewById(R.id.imgMen);
        imgWomen = (ImageView) v.findViewById(R.id.imgWomen);
        imgPhoneVerify = (ImageView) v.findViewById(R.id.imgPhoneVerify);
        imgEmailVerify = (ImageView) v.findViewById(R.id.imgEmailVerify);
        return v;
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement
     * F_Profile_Listener.
     */
    public void onAttach(Activity a) {
        activity = (F_Profile_Listener) a;
        super.onAttach(a);
    }

    /**
     * Clearing the reference lets AsyncSaveProfile see that the fragment is gone and skip its
     * callback and toast.
     */
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Must be built before any visibility button is tapped, because setListener passes this
        // array to the popup.
        visibility = new String[]{getString(R.string.public_), getString(R.string.friends), getString(R.string.my_self)};
        setListener(imgBtnBirthDate);
        setListener(imgBtnFirstName);
        setListener(imgBtnLastName);
        setListener(imgBtnNickName);
        setListener(imgBtnWeight);
        setListener(imgBtnHeight);
        // Dims the avatar with a translucent black filter while pressed and removes it on release
        // or cancel, only while the view is clickable, which holds only in edit mode. It returns
        // false so the click listener still gets the tap.
        imgIcon.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.isClickable()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            imgIcon.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            imgIcon.getDrawable().clearColorFilter();
                            break;
                    }
                }
                return false;
            }
        });
        imgIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.pickImage();
            }
        });
        // Fills the views from the cached UserData; it runs before any user action can call
        // doEdit.
        new AsyncLoadProfile().execute();
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears local login state, signs out of the SDK, clears the BLE device list and
                // saved credentials, then asks to revoke the refresh token stored under each
                // client id in TPT_CLIENT_LIST. An exception at any step skips the steps after it,
                // but onPostExecute still runs.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        pgBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            SharedPrefHelper.deleteData(getActivity(), "UUID");
                            SynapseSDK.GetInstance().Logout();
                            AbsBleFactory.getAbsBleFactory().deviceList.clear();
                            SynapseSDK.GetInstance().ClearSavedCredentials();
                            Set<String> list = SharedPrefHelper.getStringSetData(
                                    getActivity(), "TPT_CLIENT_LIST");
                            // Each client id is also the preference key of its refresh token; the
                            // revoke callbacks only log the outcome, so a failed revoke does not
                            // stop logout.
                            for (String clientId : list) {
                                String refreshToken = SharedPrefHelper
                                        .getStringData(getActivity(), clientId);
                                RevokeTokenProcessor processor = new RevokeTokenProcessor(
                                        getActivity());
                                processor.request(getActivity(), refreshToken,
                                        new RevokeTokenRequestCallback() {

                                            @Override
                                            public void onRequestSuccess(
                                                    Boolean value) {
                                                Logger.e("Revoke token success",
                                                        Boolean.toString(value));
                                            }

                                            @Override
                                            public void onRequestFailed(
                                                    String errorMessage) {
                                                Logger.e("Revoke token failed",
                                                        errorMessage);
                                            }
                                        });
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Blanks the stored RTOKEN value, opens the login screen and finishes the
                        // host activity, whatever happened in the background.
                        SharedPrefHelper.saveData(getActivity(), "RTOKEN", "");
                        Intent i = new Intent(getActivity(), ActivityLogin.class);
                        startActivity(i);
                        pgBar.setVisibility(ProgressBar.GONE);
                        getActivity().finish();
                    }
                }.execute();
            }
        });
        btnBirthDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the picker on mYear, mMonth and mDay, which are the loaded birth date or
                // the default if none was loaded.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
                dpd.show();
            }
        });
        // Keeps the avatar from opening the image picker until doEdit makes it clickable.
        imgIcon.setClickable(false);
        super.onActivityCreated(savedInstanceState);
    }

    /*
     * Date Listener
     */
    private int mYear = 1990;
    /**
     * Month is zero-based, as in Calendar and DatePickerDialog, so the default 1990, 1, 1 is 1
     * February 1990. These three values, not the birthdate string, are what AsyncSaveProfile
     * saves.
     */
    private int mMonth = 1;
    private int mDay = 1;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Only the picker's values are stored here; the displayed text is updated by
                    // setDateOnUI.
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    setDateOnUI();
                }
            };

    /**
     * Keeps the bitmap so AsyncSaveProfile can send it with the rest of the profile.
     */
    public void setProfileImage(Bitmap avatar) {
        this.avatar = avatar;
        imgIcon.setImageBitmap(avatar);
    }

    /**
     * Each visibility button opens a popup of the three visibility choices; picking one only
     * changes that button's icon through setImage, and no field records the choice.
     */
    private void setListener(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomPopupWindow pop = new CustomPopupWindow(getActivity(), visibility, visibilityIcons, 300, new CustomPopupWindow.CustomPopupWindowListener() {
                    public void onItemClick(int position) {
                        setImage(btn, position);
                    }
                });
                pop.show(btn);
            }

        });
    }

    /*
     * set Date
     */
    private void setDateOnUI() {
        // Uses the default locale's date format, so the button text depends on the device
        // language; it is not parsed back into a date.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(mYear, mMonth, mDay);
        btnBirthDate.setText(DateFormat.getDateInstance().format(cal.getTime()));
    }

    /**
     * Any position other than 0 or 1 shows the private icon.
     */
    private void setImage(ImageButton btn, int position) {
        if (position == 0)
            btn.setImageResource(R.drawable.dropdown_public_normal_x2);
        else if (position == 1)
            btn.setImageResource(R.drawable.dropdown_friends_normal_x2);
        else
            btn.setImageResource(R.drawable.dropdown_private_normal_x2);
    }

    /**
     * Copies the stored String fields into the text views and edit fields. Height and weight go
     * only to the text views, because their inputs are filled by setHeight and setWeight.
     */
    private void loadProfileInfo() {
        tvBirthDate.setText(birthdate);
        btnBirthDate.setText(birthdate);
        tvFirstName.setText(firstName);
        tvLastname.setText(lastName);
        tvRazerID.setText(RazerID);
        tvHeight.setText(height);
        tvWeight.setText(weight);
        tvNickName.setText(nickName);
        etFirstName.setText(firstName);
        etLastname.setText(lastName);
        etNickName.setText(nickName);
        tbGender.setChecked(isMale);
        // Only makes the matching gender image visible.
        if (isMale) imgMen.setVisibility(View.VISIBLE);
        else imgWomen.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the display strings from the inputs in the current unit, e.g. 5 and 10 give 5'10",
     * and 72 with metric units gives "72 kg" using the string resource for the unit. The text is
     * kept as typed, with no number formatting.
     */
    private void saveProfileInfo() {
        birthdate = btnBirthDate.getText().toString();
        firstName = etFirstName.getText().toString();
        lastName = etLastname.getText().toString();
        nickName = etNickName.getText().toString();

        isMale = tbGender.isChecked();
        RazerID = etRazerID.getText().toString();
        if (isImperial) {
            String ft = etHeight_ft.getText().toString();
            String in = etHeight_in.getText().toString();
            height = new StringBuilder(ft).append("'").append(in).append("\"")
                    .toString();
            weight = new StringBuilder(etWeight_lb.getText().toString()).append(" ")
                    .append(getActivity().getString(R.string.lb)).toString();
        } else {
            weight = new StringBuilder(etWeight_kg.getText().toString()).append(" ")
                    .append(getActivity().getString(R.string.kg)).toString();
            height = new StringBuilder(etHeight_cm.getText().toString()).append(" ")
                    .append(getActivity().getString(R.string.cm)).toString();
        }
    }

    /**
     * Checks height and weight, copies the inputs into the fields, switches back to read-only
     * views and starts AsyncSaveProfile. It returns true only when a save was started. On a failed
     * check it shows a toast, stays in edit mode and returns false.
     */
    public boolean doDone() {
        boolean isDataValid = true;
        String errorMsg = "";
        float height, weight;
        // Imperial height becomes total inches; an empty feet or inch field counts as 0.
        // parsefloat throws NumberFormatException on text it cannot parse.
        if (isImperial) {
            float height_ft = 0;
            float height_in = 0;
            if (!TextUtils.isEmpty(etHeight_ft.getText().toString()))
                height_ft = parsefloat(etHeight_ft.getText().toString());
            if (!TextUtils.isEmpty(etHeight_in.getText().toString()))
                height_in = parsefloat(etHeight_in.getText().toString());
            height = height_ft * 12 + height_in;
            weight = parsefloat(etWeight_lb.getText().toString());
        } else {
            height = parsefloat(etHeight_cm.getText().toString());
            weight = parsefloat(etWeight_kg.getText().toString());
        }
        // Imperial height is turned into centimetres first: 9 ft 0 in is 108 in, or 274.32 cm,
        // which is over 272 and fails.
        if ((isImperial ? height * 2.54f : height) > 272) {
            isDataValid = false;
            errorMsg = "Invalid height value";
        }
        // The 2200 limit applies to the number as typed, in pounds or in kilograms. If height and
        // weight both fail, the weight message is shown because it is set last.
        if (weight > 2200) {
            isDataValid = false;
            errorMsg = "Invalid weight value";
        }
        if (!isDataValid) {
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
        } else {
            // A blank first or last name is replaced by a single space, so the saved name is " "
            // and not empty.
            if (TextUtils.isEmpty(etFirstName.getText().toString().trim()))
                etFirstName.setText(" ");
            if (TextUtils.isEmpty(etLastname.getText().toString().trim()))
                etLastname.setText(" ");
            // Runs before the nickname check, so the fields and the visible logout button change
            // even when the nickname is then rejected.
            saveProfileInfo();
            btnLogout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(nickName)
                    || (nickName.length() >= MIN_NICKNAME_LENGTH && nickName.length() <= MAX_NICKNAME_LENGTH)) {

                loadProfileInfo();
                imgIcon.setClickable(false);
                tvBirthDate.setVisibility(View.VISIBLE);
                tvFirstName.setVisibility(View.VISIBLE);
                tvHeight.setVisibility(View.VISIBLE);
                tvLastname.setVisibility(View.VISIBLE);
                tvNickName.setVisibility(View.VISIBLE);
                tvWeight.setVisibility(View.VISIBLE);
                btnBirthDate.setVisibility(View.GONE);
                etFirstName.setVisibility(View.GONE);
                etHeight_ft.setVisibility(View.GONE);
                etHeight_in.setVisibility(View.GONE);
                spnHeightUnit.setVisibility(View.GONE);
                spnWeightUnit.setVisibility(View.GONE);
                etHeight_cm.setVisibility(View.GONE);
                etLastname.setVisibility(View.GONE);
                etNickName.setVisibility(View.GONE);
                etWeight_lb.setVisibility(View.GONE);
                etWeight_kg.setVisibility(View.GONE);
                tbGender.setVisibility(View.GONE);
                if (tbGender.isChecked()) imgMen.setVisibility(View.VISIBLE);
                else imgWomen.setVisibility(View.VISIBLE);
                imgBtnBirthDate.setEnabled(false);
                imgBtnFirstName.setEnabled(false);
                imgBtnLastName.setEnabled(false);
                imgBtnNickName.setEnabled(false);
                imgBtnWeight.setEnabled(false);
                imgBtnHeight.setEnabled(false);
                etRazerID.setVisibility(View.GONE);
                tvRazerID.setVisibility(View.VISIBLE);
                // Starts the save only after the views are read-only; the task reads the spinner,
                // inputs and fields that were just set.
                new AsyncSaveProfile().execute();
                return true;
            } else
                Toast.makeText(getActivity(),
                        R.string.nickname_must_be_between_3_and_100_characters,
                        Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Switches to edit mode: shows the inputs for the current unit, enables the visibility buttons
     * and makes the avatar clickable. The RazerID field becomes editable only if no RazerID is
     * stored.
     */
    public void doEdit() {
        btnLogout.setVisibility(View.GONE);
        imgIcon.setClickable(true);
        loadProfileInfo();
        tvBirthDate.setVisibility(View.GONE);
        tvFirstName.setVisibility(View.GONE);
        tvHeight.setVisibility(View.GONE);
        tvLastname.setVisibility(View.GONE);
        tvNickName.setVisibility(View.GONE);
        tvWeight.setVisibility(View.GONE);
        btnBirthDate.setVisibility(View.VISIBLE);
        etFirstName.setVisibility(View.VISIBLE);
        etFirstName.setVisibility(View.VISIBLE);
        spnHeightUnit.setVisibility(View.VISIBLE);
        spnWeightUnit.setVisibility(View.VISIBLE);
        if (isImperial) {
            etHeight_ft.setVisibility(View.VISIBLE);
            etHeight_in.setVisibility(View.VISIBLE);
            etWeight_lb.setVisibility(View.VISIBLE);
        } else {
            etHeight_cm.setVisibility(View.VISIBLE);
            etWeight_kg.setVisibility(View.VISIBLE);
        }
        etLastname.setVisibility(View.VISIBLE);
        etNickName.setVisibility(View.VISIBLE);
        tbGender.setVisibility(View.VISIBLE);
        imgMen.setVisibility(View.GONE);
        imgWomen.setVisibility(View.GONE);
        imgBtnBirthDate.setEnabled(true);
        imgBtnFirstName.setEnabled(true);
        imgBtnLastName.setEnabled(true);
        imgBtnNickName.setEnabled(true);
        imgBtnWeight.setEnabled(true);
        imgBtnHeight.setEnabled(true);
        if (TextUtils.isEmpty(RazerID)) {
            etRazerID.setVisibility(View.VISIBLE);
            tvRazerID.setVisibility(View.GONE);
        }

        // Attaches the unit spinner listeners 100 ms later on this thread's Handler; each call to
        // doEdit replaces the listeners set before.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                spnHeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Keeps both spinners on the same unit: changing one sets the other to the
                        // same position.
                        spnWeightUnit.setSelection(position);
                        float heightCM = 0;
                        // Position 0 switches to feet and inches, refilled from the current
                        // centimetre value. Position 1 switches to centimetres, refilled from feet
                        // and inches, e.g. 5 ft 10 in gives converToCm(5, 10) = 177.8 cm.
                        if (position == 0) {
                            isImperial = true;
                            etHeight_cm.setVisibility(View.GONE);
                            etHeight_ft.setVisibility(View.VISIBLE);
                            etHeight_in.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(etHeight_cm.getText().toString()))
                                heightCM = parsefloat(etHeight_cm.getText().toString());
                        } else {
                            isImperial = false;
                            etHeight_cm.setVisibility(View.VISIBLE);
                            etHeight_ft.setVisibility(View.GONE);
                            etHeight_in.setVisibility(View.GONE);
                            int feet = 0;
                            float inches = 0;
                            if (!TextUtils.isEmpty(etHeight_ft.getText().toString()))
                                feet = Integer.parseInt(etHeight_ft.getText().toString());
                            if (!TextUtils.isEmpty(etHeight_in.getText().toString()))
                                inches = parsefloat(etHeight_in.getText().toString());
                            heightCM = converToCm(feet, inches);
                        }
                        // setHeight rewrites all three height fields from the one value, so the
                        // hidden fields match the visible ones.
                        setHeight(heightCM);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spnWeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        spnHeightUnit.setSelection(position);
                        float weightKG = 0;
                        // Same rule for weight: position 0 shows pounds, refilled from kilograms,
                        // and position 1 shows kilograms, converted from pounds. setWeight takes
                        // kilograms in both cases.
                        if (position == 0) {
                            etWeight_kg.setVisibility(View.GONE);
                            etWeight_lb.setVisibility(View.VISIBLE);
                            isImperial = true;
                            if (!TextUtils.isEmpty(etWeight_kg.getText().toString()))
                                weightKG = parsefloat(etWeight_kg.getText().toString());
                        } else {
                            etWeight_kg.setVisibility(View.VISIBLE);
                            etWeight_lb.setVisibility(View.GONE);
                            isImperial = false;
                            if (!TextUtils.isEmpty(etWeight_lb.getText().toString()))
                                weightKG = convertToKg(parsefloat(etWeight_lb.getText().toString()));
                        }
                        setWeight(weightKG);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }, 100);
    }

    /**
     * Reads the cached UserData off the main thread and fills the views and fields in
     * onPostExecute; a null result leaves the views unchanged. Any exception while filling is only
     * printed, so later fields may stay unset.
     */
    private class AsyncLoadProfile extends AsyncTask<Void, Void, UserData> {
        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(ProgressBar.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected UserData doInBackground(Void... params) {
            return AppSingleton.getInstance().sdkUserData;
        }

        @Override
        protected void onPostExecute(UserData result) {
            try {
                pgBar.setVisibility(ProgressBar.GONE);
                if (result != null) {
                    // The stored height is inches when the unit is imperial and centimetres when
                    // it is metric, and weight is pounds or kilograms to match, as
                    // AsyncSaveProfile saves them.
                    isImperial = result.GetFitnessUnit() == UserData.FitnessUnit.Imperial;
                    GregorianCalendar cal = new GregorianCalendar();
                    Date d = result.GetBirthdate();
                    if (d != null) {
                        cal.setTime(d);
                        tvBirthDate.setText(DateFormat.getDateInstance().format(
                                cal.getTime()));
                        // Calendar.MONTH is zero-based, which matches what DatePickerDialog and
                        // Calendar.set expect, so no offset is needed.
                        mMonth = cal.get(Calendar.MONTH);
                        mDay = cal.get(Calendar.DATE);
                        mYear = cal.get(Calendar.YEAR);
                        Logger.e("loading DOB", mYear + ", " + mMonth);
                        setDateOnUI();
                        birthdate = DateFormat.getDateInstance().format(
                                cal.getTime());

                    }
                    float w = result.GetWeight();
                    if (isImperial) {
                        // Total inches are split with fractions of an inch dropped: 70.9 in gives
                        // 5 ft and (int) 10.9 = 10 in, so the inputs are refilled from 177.8 cm,
                        // not 180.1 cm.
                        int ft = (int) (result.GetHeight() / 12);
                        int in = (int) (result.GetHeight() % 12);
                        spnHeightUnit.setSelection(0);
                        spnWeightUnit.setSelection(0);
                        // setWeight takes kilograms, so pounds are converted down here and
                        // setWeight converts them back for the pound field.
                        setWeight(convertToKg(w));
                        setHeight(converToCm(ft, in));
                        tvHeight.setText(new StringBuilder().append(ft).append("'").append(in).append("\"").toString());

                    } else {
                        setHeight(result.GetHeight());
                        spnHeightUnit.setSelection(1);
                        spnWeightUnit.setSelection(1);
                        // The metric height text is the raw float, so 180 shows as "180.0"
                        // followed by the cm string.
                        tvHeight.setText(new StringBuilder().append(result.GetHeight()).append(" ").append(getString(R.string.cm)).toString());
                        setWeight(w);
                    }
                    tvFirstName.setText(result.GetFirstName());
                    tvLastname.setText(result.GetLastName());
                    tvNickName.setText(result.GetNickname());
                    tvRazerID.setText(result.GetRazerId());
                    etRazerID.setText(result.GetRazerId());
                    setProfileImage(result.GetAvatar());
                    RazerID = result.GetRazerId();
                    firstName = result.GetFirstName();
                    lastName = result.GetLastName();
                    nickName = result.GetNickname();
                    isMale = result.GetGender() == Gender.male;
                    int emailCount = result.GetEmailLoginCount();
                    // Only the first email login is shown; the verify icon and its resend popup
                    // appear only when it is not verified.
                    if (emailCount > 0) {
                        final UserData.LoginData lData = result.GetEmailLogin(0);

                        tvEmail.setText(lData.Login);
                        if (!lData.Verified) {
                            imgEmailVerify.setVisibility(ImageView.VISIBLE);

                            imgEmailVerify.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Logger.e("imgemailverify");
                                    View emailPopup = inflater.inflate(R.layout.popup_verify, null);
                                    emailPopup.findViewById(R.id.tvPhone).setVisibility(View.GONE);
                                    // The popup reuses one layout with the phone line hidden;
                                    // tapping the resend item sends a new verification to this
                                    // email address.
                                    QuickActionView emailView = new QuickActionView(getActivity(), emailPopup, new QuickActionView.QuickActionViewListener() {

                                        @Override
                                        public void onClick(View v) {
                                            (new AsyncResendVerifiation()).execute(lData.Login);
                                        }
                                    });
                                    emailView.registerListener(R.id.tvResend);
                                    emailView.show(imgEmailVerify);
                                }
                            });
                        }
                    }
                    int phoneCount = result.GetPhoneLoginCount();
                    // Only the first phone login is shown; its popup opens the phone verification
                    // screen with the number and a flag marking that it came from the profile.
                    if (phoneCount > 0) {
                        final UserData.LoginData lData = result.GetPhoneLogin(0);

                        tvMobile.setText(lData.Login);
                        if (lData.Verified == false) {
                            imgPhoneVerify.setVisibility(ImageView.VISIBLE);
                            imgPhoneVerify.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Logger.e("imgphoneverify");
                                    View phonePopup = inflater.inflate(R.layout.popup_verify, null);
                                    phonePopup.findViewById(R.id.tvEmail).setVisibility(View.GONE);
                                    QuickActionView phoneView = new QuickActionView(getActivity(), phonePopup, new QuickActionView.QuickActionViewListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), ActivityPhoneVarification.class);
                                            intent.putExtra(ActivityPhoneVarification.FROM_PROFILE, true);
                                            intent.putExtra("PHONE", lData.Login);
                                            startActivity(intent);
                                        }
                                    });
                                    phoneView.registerListener(R.id.tvResend);
                                    phoneView.show(imgPhoneVerify);
                                }
                            });
                        }
                    }
                    tbGender.setChecked(isMale);
                    if (isMale) imgMen.setVisibility(View.VISIBLE);
                    else imgWomen.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds a UserData from the current inputs and fields and sends it with PutUserData. isSaved
     * becomes true only if every call returned without an exception, and only then is the cached
     * copy in AppSingleton replaced.
     */
    class AsyncSaveProfile extends AsyncTask<Void, Void, Void> {
        boolean isSaved = false;

        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(ProgressBar.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                UserData uData = SynapseSDK.GetInstance().GetUserData();
                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance keeps the current time of day, so only the date part comes
                // from mYear, mMonth and mDay.
                cal.set(mYear, mMonth, mDay);
                Logger.e("Saving DOB", mYear + ", " + mMonth);
                Date bDate = cal.getTime();
                // The unit is taken from the spinner position, not the isImperial field; the local
                // isImperial below shadows the field for the same reason.
                uData.SetFitnessUnit(spnHeightUnit.getSelectedItemPosition() == 0
                        ? UserData.FitnessUnit.Imperial
                        : UserData.FitnessUnit.Metric);
                boolean isImperial = spnHeightUnit.getSelectedItemPosition() == 0 ? true
                        : false;
                float height, weight;

                // Stores the numbers in the chosen unit: total inches and pounds for imperial,
                // centimetres and kilograms for metric. AsyncLoadProfile reads them back under the
                // same rule.
                if (isImperial) {
                    float height_ft = 0;
                    float height_in = 0;
                    if (!TextUtils.isEmpty(etHeight_ft.getText().toString()))
                        height_ft = parsefloat(etHeight_ft.getText().toString());
                    if (!TextUtils.isEmpty(etHeight_in.getText().toString()))
                        height_in = parsefloat(etHeight_in.getText().toString());
                    height = height_ft * 12 + height_in;
                    weight = parsefloat(etWeight_lb.getText().toString());
                } else {
                    height = parsefloat(etHeight_cm.getText().toString());
                    weight = parsefloat(etWeight_kg.getText().toString());
                }
                uData.SetGender(tbGender.isChecked() ? Gender.male
                        : Gender.female);
                uData.SetBirthdate(bDate);
                uData.SetHeight(height);
                uData.SetWeight(weight);
                // These fields were set by saveProfileInfo in doDone, so this task must not start
                // before that copy.
                uData.SetNickname(nickName);
                uData.SetFirstName(firstName);
                uData.SetLastName(lastName);
                uData.SetAvatar(avatar);
                uData.SetRazerId(RazerID);
                SynapseSDK.GetInstance().PutUserData(uData);
                AppSingleton.getInstance().sdkUserData = uData;
                isSaved = true;
            } catch (CopException e) {
                // The SDK's own message is shown on the UI thread; onPostExecute then also shows
                // the generic failure toast.
                final String errorMessage= e.GetMessage();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            } catch (InvalidTokenException e) {
                e.printStackTrace();
            } catch (NotLoggedInException e) {
                e.printStackTrace();
            } catch (RazerArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the profile is reloaded from the cached UserData, which this task did not
            // update, so the views go back to the last saved values.
            if (activity != null && isSaved)
                activity.saveProfile(AppSingleton.getInstance().sdkUserData);
            else if (activity != null) {
                Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                new AsyncLoadProfile().execute();
            }
            pgBar.setVisibility(ProgressBar.GONE);
            super.onPostExecute(result);
        }

    }

    /**
     * Only the first argument is used. An email address gets an email verification and a valid
     * phone number gets a phone one; input that is neither sends nothing.
     */
    private class AsyncResendVerifiation extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... emailsorPhones) {
            SynapseSDK mSdk = SynapseSDK.GetInstance();
            try {
                String emailsOrPhone = emailsorPhones[0];
                if (Utility.isEmailValid(emailsOrPhone)) {
                    mSdk.RequestVerification(emailsorPhones[0], LoginType.Email, null);
                } else if (Utility.isPhoneValid(emailsOrPhone)) {
                    Logger.e(emailsOrPhone);
                    mSdk.RequestVerification(emailsorPhones[0], LoginType.Phone, null);
                }
            } catch (NotLoggedInException e) {
                e.printStackTrace();
            } catch (CopException e) {
                final String errorMessage = e.GetMessage();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            } catch (InvalidTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(ProgressBar.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            pgBar.setVisibility(ProgressBar.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Divides by the pounds-per-kilogram factor: 154.3 lb gives about 70.0 kg.
     */
    public float convertToKg(float lb) {
        return (float) (lb / 2.20462262185);
    }

    public float convertToLb(float kg) {
        return (float) (kg * 2.20462262185);
    }

    /**
     * Takes feet and inches and returns centimetres: 5 ft 10.87 in is 70.87 in times 2.54, about
     * 180.0 cm.
     */
    public float converToCm(int feet, float in) {
        return 2.54f * (in + feet * 12);
    }

    /**
     * Splits centimetres into whole feet and inches rounded to two decimals: 180 cm is 70.866 in,
     * so 5 ft and 10.87 in.
     */
    public Height convertToFtIn(float cm) {
        Height h = new Height();
        float totalInches = cm / (float) (2.54);
        int feet = (int) (totalInches / 12);
        float inches = totalInches % 12;
        inches = Math.round(inches * 100) / 100f;
        h.ft = feet;
        h.in = inches;
        return h;
    }

    /**
     * Fills both weight inputs from one kilogram value with one decimal in the default locale,
     * e.g. 70 kg gives "70.0" and "154.3"; tvWeight shows the unit selected by isImperial.
     */
    private void setWeight(float kg) {
        NumberFormat df = NumberFormat.getInstance();
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        etWeight_kg.setText(df.format(kg));
        etWeight_lb.setText(df.format(convertToLb(kg)));
        if (isImperial)
            tvWeight.setText(new StringBuilder().append(df.format(convertToLb(kg))).append(" ").append(getString(R.string.lb)).toString());
        else
            tvWeight.setText(new StringBuilder().append(df.format(kg)).append(" ").append(getString(R.string.kg)).toString());

    }

    /**
     * Fills all three height inputs from one centimetre value: the cm field with at most one
     * decimal and no trailing zero (180 shows as "180"), feet as an integer, and inches in the
     * default locale format.
     */
    private void setHeight(float cm) {
        DecimalFormat format = new DecimalFormat("#.#");
        Height h = convertToFtIn(cm);
        etHeight_cm.setText(format.format(cm));
        etHeight_ft.setText(new StringBuilder().append(h.ft).toString());
        etHeight_in.setText(NumberFormat.getInstance().format(h.in));

    }

    //parse the string to the float for edittext.
    private float parsefloat(String value) {
        // Parses with the default locale's NumberFormat, so a comma is the decimal separator in
        // some locales; empty text gives 0 and text that cannot be parsed throws
        // NumberFormatException.
        if (TextUtils.isEmpty(value))
            value = "0";
        try {
            return NumberFormat.getInstance().parse(value).floatValue();
        } catch (ParseException e) {
            throw new NumberFormatException(value);
        }
    }

    /**
     * saveProfile receives the saved UserData after a successful save; pickImage is called when
     * the avatar is tapped in edit mode.
     */
    public interface F_Profile_Listener {
        void saveProfile(UserData user);

        void pickImage();
    }

    /**
     * Result holder for convertToFtIn: whole feet plus the remaining inches.
     */
    private class Height {
        public int ft;
        public float in;

    }
}
