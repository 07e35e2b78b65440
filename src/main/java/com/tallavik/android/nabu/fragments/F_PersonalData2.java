/*
 * Edits height, weight, birth date and gender of the shared SDK user profile and uploads it.
 * onActivityCreated fills the widgets from AppSingleton's sdkUserData through setData, then wires
 * the listeners. The two unit spinners mirror each other, with position 0 meaning imperial, and
 * switching units re-renders both unit fields through setHeight and setWeight, which expect metric
 * values. Next checks the entered numbers and starts AsyncSaveProfile, which rebuilds the profile
 * from the widgets, sends it with PutUserData and, on success, tells the host through
 * PersonalData2Listener.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class F_PersonalData2 extends Fragment {

	Button btnNext;
	Button btnBack;
	Spinner spnHeightUnit;
	Spinner spnWeightUnit;

	EditText edtHeight_cm;
	EditText edtHeight_ft;
	EditText edtHeight_in;

	EditText edtWeight_kg;
	EditText edtWeight_lb;

	Button btnBirthDate;
	ToggleButton tbGender;
	TextView tvUser;

	PersonalData2Listener activity;
	ProgressBar pgBar;

	ImageView imgIcon;

	UserData uData;

	/**
	 * Birth date parts shared by the picker, the button label and the save task. The month is
	 * zero-based as in Calendar, so the default 1 stands for February; setData replaces all three
	 * when the profile has a birth date.
	 */
	private int mYear = 1990;
	private int mMonth = 1;
	private int mDay = 1;

	boolean isMen = true;

	public interface PersonalData2Listener {
		public void onNextClick();

		public void onBackClick();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement PersonalData2Listener, or this cast throws
		// ClassCastException.
		this.activity = (PersonalData2Listener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// AsyncSaveProfile.onPostExecute checks for this null, so a save finishing after detach
		// neither navigates nor shows a toast.
		activity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_personal_data2, container,
				false);

		btnNext = (Button) rootView.findViewById(R.id.btnNext);
		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		spnHeightUnit = (Spinner) rootView.findViewById(R.id.spnHeightUnit);
		spnWeightUnit = (Spinner) rootView.findViewById(R.id.spnWeightUnit);
		tvUser = (TextView) rootView.findViewById(R.id.tvUser);
		edtHeight_cm = (EditText) rootView.findViewById(R.id.edtHeight_cm);
		edtHeight_ft = (EditText) rootView.findViewById(R.id.edtHeight_ft);
		edtHeight_in = (EditText) rootView.findViewById(R.id.edtHeight_in);
		edtWeight_kg = (EditText) rootView.findViewById(R.id.edtWeight_kg);
		edtWeight_lb = (EditText) rootView.findViewById(R.id.edtWeight_lb);

		btnBirthDate = (Button) rootView.findViewById(R.id.btnBirthDate);
		tbGender = (ToggleButton) rootView.findViewById(R.id.tbGender);
		tvUser = (TextView) rootView.findViewById(R.id.tvUser);

		pgBar = (ProgressBar) rootView.findViewById(R.id.pgBar);
		imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isDataValid = true;
				String errorMsg = "";
				// Only the height spinner is read, because the selection listeners keep the weight
				// spinner on the same position.
				boolean isImperial = spnHeightUnit.getSelectedItemPosition() == 0 ? true
						: false;
				float height;
				float weight;
				if (isImperial) {
					float heightFt = 0;
					float heightIn = 0;
					if (!TextUtils.isEmpty(edtHeight_ft.getText().toString())) {
						heightFt = parsefloat(edtHeight_ft.getText().toString());
					}
					if (!TextUtils.isEmpty(edtHeight_in.getText().toString())) {
						heightIn = parsefloat(edtHeight_in.getText().toString());
					}
					// Imperial height is reduced to total inches, e.g. 5 ft and 10 in give 70.
					height = 12 * heightFt + heightIn;
					weight = parsefloat(edtWeight_lb.getText()
							.toString());
				} else {
					height = parsefloat(edtHeight_cm.getText().toString());
					weight = parsefloat(edtWeight_kg.getText().toString());
				}

				// The limit is in centimetres, so inches are converted first: 70 in gives 177.8 cm
				// and passes, while 110 in gives 279.4 cm and fails.
				if ((isImperial ? height * 2.54f : height) > 272) {
					isDataValid = false;
					errorMsg = "Invalid height value";
				}
				// The raw number is compared in whichever unit is shown, pounds or kilograms. If
				// both checks fail, the weight message is shown because it is assigned last.
				if (weight > 2200) {
					isDataValid = false;
					errorMsg = "Invalid weight value";
				}

				if(isDataValid){
					// Saving runs off the UI thread; moving on to the next step waits for
					// onPostExecute.
					new AsyncSaveProfile().execute();
				}
				else {
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackClick();
			}
		});

		// Fills the widgets from the shared profile before the listeners below are registered.
		setData(AppSingleton.getInstance().sdkUserData);

		btnBirthDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(getActivity(), mDateSetListener, mYear,
						mMonth, mDay).show();
			}
		});

		spnHeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
					// Keeps the weight spinner on the same unit system as the height spinner; the
					// weight listener does the reverse.
					spnWeightUnit.setSelection(index);
				float height = 0;
				if (index == 0) {
					edtHeight_cm.setVisibility(View.GONE);
					edtHeight_ft.setVisibility(View.VISIBLE);
					edtHeight_in.setVisibility(View.VISIBLE);

					// On switching to imperial, the cm field is the source, and setHeight rewrites
					// feet and inches from it.
					if (!TextUtils.isEmpty(edtHeight_cm.getText().toString())) {
						height = parsefloat(edtHeight_cm.getText().toString());
					}
				} else {
					edtHeight_cm.setVisibility(View.VISIBLE);
					edtHeight_ft.setVisibility(View.GONE);
					edtHeight_in.setVisibility(View.GONE);

					int feet = 0;
					float inch = 0;

					// On switching to metric, feet are read with Integer.parseInt, so only whole
					// feet parse, while inches go through parsefloat; e.g. 5 ft 10 in gives 177.8
					// cm.
					if (!TextUtils.isEmpty(edtHeight_ft.getText().toString())) {
						feet = Integer
								.parseInt(edtHeight_ft.getText().toString());
					}
					if (!TextUtils.isEmpty(edtHeight_in.getText().toString())) {
						inch = parsefloat(edtHeight_in.getText().toString());
					}
					height = converToCm(feet, inch);
				}
				setHeight(height);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spnWeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				spnHeightUnit.setSelection(index);
				float weight = 0;
				if (index == 0) {
					edtWeight_kg.setVisibility(View.GONE);
					edtWeight_lb.setVisibility(View.VISIBLE);

					// On switching to imperial, the kg field is the source; on switching to
					// metric, the lb field is converted to kg. An empty source leaves 0, shown as
					// 0.0 in both fields.
					if (!TextUtils.isEmpty(edtWeight_kg.getText().toString())) {
						weight = parsefloat(edtWeight_kg.getText().toString());
					}
				} else {
					edtWeight_kg.setVisibility(View.VISIBLE);
					edtWeight_lb.setVisibility(View.GONE);

					if (!TextUtils.isEmpty(edtWeight_lb.getText().toString())) {
						weight = convertToKg(parsefloat(edtWeight_lb.getText()
								.toString()));
					}
				}
				setWeight(weight);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private float parsefloat(String text) {
		// Empty text reads as 0. Parsing follows the default locale's number format and takes the
		// leading number, so "70kg" gives 70; text with no leading number is rethrown as an
		// unchecked NumberFormatException.
		text = TextUtils.isEmpty(text) ? "0" : text;
		try {
			return NumberFormat.getInstance().parse(text).floatValue();
		} catch (ParseException e) {
			throw new NumberFormatException(text);
		}
	}

	private void setData(UserData data) {
		if (data != null) {
			tvUser.setText(data.GetRazerId());
			float valueHeight = data.GetHeight();
			float valueWeight = data.GetWeight();
			Logger.e(valueHeight + "");
			Logger.e(valueWeight + "");

			// This raw value is overwritten by setHeight in both branches below.
			edtHeight_cm.setText(Float.toString(valueHeight));

			if (data.GetFitnessUnit() == UserData.FitnessUnit.Imperial) {
				// stored height is in inches
				int feet = (int) (valueHeight / 12);
				int inches = (int) (valueHeight % 12);

				float result = converToCm(feet, inches);
				setHeight(result);
				setWeight(convertToKg(valueWeight));
				// Position 0 is imperial; the height listener also moves the weight spinner to
				// match.
				spnHeightUnit.setSelection(0);

			} else {
				setWeight(valueWeight);
				setHeight(valueHeight);
				spnHeightUnit.setSelection(1);
			}
		}

		// Avatar, birth date and gender are set only when a profile exists.
		if (data == null) {
			return;
		}

		imgIcon.setImageBitmap(data.GetAvatar());

		Date d = data.GetBirthdate();
		if (d != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			// Calendar.MONTH is zero-based, which is what DatePickerDialog and cal.set expect.
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);
			mYear = cal.get(Calendar.YEAR);
			updateDateDisplay();
		}
		// A checked toggle means male; AsyncSaveProfile maps it back the same way.
		tbGender.setChecked(data.GetGender() == Gender.male ? true : false);

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// the callback received when the user "sets" the date in the dialog
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};

	private void updateDateDisplay() {
		GregorianCalendar cal = new GregorianCalendar();
		// Only the date part is set and then formatted in the default locale's date style.
		cal.set(mYear, mMonth, mDay);
		btnBirthDate.setText(DateFormat.getDateInstance().format(cal.getTime()));
	}

	private void setWeight(float weightKG) {
		NumberFormat df = NumberFormat.getInstance();
		// Exactly one fractional digit in both fields, e.g. 70 kg shows "70.0" kg and "154.3" lb.
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

		edtWeight_kg.setText(df.format(weightKG));
		edtWeight_lb.setText(df.format(convertToLb(weightKG)));
	}

	private void setHeight(float heightCM) {
		// Centimetres show at most one decimal with no trailing zero, e.g. 180 gives "180". Inches
		// come already rounded to two decimals by convertToFtIn.
		DecimalFormat format = new DecimalFormat("#.#");

		Height height = convertToFtIn(heightCM);

		edtHeight_cm.setText(format.format(heightCM));
		edtHeight_ft.setText(height.ft + "");
		edtHeight_in.setText(NumberFormat.getInstance().format(height.in));

	}

	public float convertToKg(float pound) {
		// Pounds per kilogram; the division runs in double and is narrowed to float on return.
		double value = 2.20462262185;
		double kg = pound / value;

		return (float) kg;
	}

	public float convertToLb(float kg) {
		double value = 2.20462262185;
		double pound = kg * value;

		return (float) pound;
	}

	public float converToCm(int feet, float inch) {
		// Example: 5 ft and 10 in give (10 + 60) × 2.54 = 177.8 cm.
		float result = (inch + feet * 12) * 2.54f;
		return result;
	}

	public Height convertToFtIn(float cm) {
		Height value = new Height();

		// Example: 180 cm gives 70.866 in, which is 5 ft with 10.866 in left over, rounded to
		// 10.87.
		float fInch = cm / 2.54f;

		int feet = (int) (fInch / 12);

		float rInch = fInch % 12;

		value.ft = feet;
		value.in = Math.round(rInch * 100) / (float) 100;

		return value;
	}

	/**
	 * Pair of whole feet and fractional inches returned by convertToFtIn.
	 */
	private class Height {
		public int ft;
		public float in;

		public Height() {
			ft = 0;
			in = 0;
		}
	}

	class AsyncSaveProfile extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only after PutUserData returns without an exception; onPostExecute uses it to choose
		 * between navigating and the failure toast.
		 */
		boolean isSaved = false;

		@Override
		protected void onPreExecute() {
			pgBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				UserData uData = AppSingleton.getInstance().sdkUserData;
				Calendar cal = Calendar.getInstance();
				cal.set(mYear, mMonth, mDay);
				Date bDate = cal.getTime();
				// The unit is saved from the spinner, and height and weight are stored as entered:
				// inches and pounds, or cm and kg. This matches how setData reads them back.
				uData.SetFitnessUnit(spnHeightUnit.getSelectedItemPosition() == 0 ? UserData.FitnessUnit.Imperial
						: UserData.FitnessUnit.Metric);
				boolean isImperial = spnHeightUnit.getSelectedItemPosition() == 0 ? true
						: false;
				float height;
				float weight;
				if (isImperial) {
					// Empty fields become 0 through parsefloat's default.
					height = parsefloat(edtHeight_ft.getText().toString()) * 12
							+ parsefloat(edtHeight_in.getText().toString());
					weight = parsefloat(edtWeight_lb.getText().toString());
				} else {
					height = parsefloat(edtHeight_cm.getText().toString());
					weight = parsefloat(edtWeight_kg.getText().toString());
				}

				uData.SetGender(tbGender.isChecked() ? Gender.male
						: Gender.female);
				uData.SetBirthdate(bDate);
				uData.SetHeight(height);
				uData.SetWeight(weight);

				// Any exception from here on leaves isSaved false, and the shared profile
				// reference is replaced only after a successful upload.
				SynapseSDK.GetInstance().PutUserData(uData);
				AppSingleton.getInstance().sdkUserData = uData;
				isSaved = true;
			} catch (final CopException e) {
				final String errorMessage = e.GetMessage();
				// The toast needs the UI thread; onPostExecute then also shows the generic failure
				// toast because isSaved is false.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), errorMessage,
								Toast.LENGTH_LONG).show();
					}
				});

				e.printStackTrace();
			} catch (InvalidTokenException e) {
				e.printStackTrace();
			} catch (NotLoggedInException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress bar is hidden in every case, even when the host has already detached.
			if (activity != null && isSaved) {
				activity.onNextClick();
			} else if (activity != null) {
				Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
			}
			pgBar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

	}
}
