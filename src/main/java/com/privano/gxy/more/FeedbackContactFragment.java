/*
 * Lets the user view and edit the contact details stored with the Umeng feedback agent, then saves
 * them back. On creation it fills the text field from the stored contact map's plain entry and
 * shows when that info was last updated. If the field is empty, it also opens the keyboard. Two
 * spinners backed by string-array resources keep the chosen age and gender in fields. The save
 * button writes those values into the contact map together with the text. Both the back and save
 * buttons return to the previous fragment through FragmentMrg.
 */
package com.privano.gxy.more;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FeedbackContactFragment extends BaseFragment {

	private FeedbackAgent agent;
	private ImageView backBtn;
	private ImageView saveBtn;
	private EditText contactInfoEdit;
	private TextView lastUpdateAtText;

	private Spinner ageSpinner;
	private Spinner genderSpinner;

	/**
	 * These defaults are used until a spinner reports a selection; each spinner listener then
	 * overwrites its value with the array entry at the selected position.
	 */
	private String age = "20";
	private String gender = "男";

	/**
	 * Key under which the free-text contact entry is stored in the feedback contact map, used both
	 * when reading it back and when saving.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View
				.inflate(getActivity(), R.layout.umeng_fb_activity_contact,
						null);
		agent = new FeedbackAgent(getActivity());
		backBtn = (ImageView) view.findViewById(R.id.umeng_fb_back);
		saveBtn = (ImageView) view.findViewById(R.id.umeng_fb_save);
		contactInfoEdit = (EditText) view
				.findViewById(R.id.umeng_fb_contact_info);
		lastUpdateAtText = (TextView) view
				.findViewById(R.id.umeng_fb_contact_update_at);
		// A null anywhere along the chain (no stored user info, no contact map, or no plain entry)
		// throws here or at isEmpty below. The exception is only logged, and the listener and
		// spinner setup after this block still runs.
		try {
			UserInfo info = agent.getUserInfo();

			String contact_info = (String) info.getContact().get(
					KEY_UMENG_CONTACT_INFO_PLAIN_TEXT);
			contactInfoEdit.setText(contact_info);
			long time = agent.getUserInfoLastUpdateAt();
			// A stored time of zero or less means nothing has been saved yet, so the label is
			// hidden instead of showing a date.
			if (time > 0) {
				Date date = new Date(time);
				String prefix = getResources().getString(
						R.string.umeng_fb_contact_update_at);
				lastUpdateAtText.setText(prefix
						+ SimpleDateFormat.getDateTimeInstance().format(date));
				lastUpdateAtText.setVisibility(View.VISIBLE);
			} else {
				lastUpdateAtText.setVisibility(View.GONE);
			}

			// Focus goes to the field and the soft keyboard is forced open only when the stored
			// entry exists but is empty.
			if (contact_info.isEmpty()) {
				contactInfoEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentMrg.toBack(FeedbackContactFragment.this);
			}

		});

		OnClickListener saveContactInfoListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					UserInfo userInfo = agent.getUserInfo();
					// Missing user info or a missing contact map is replaced with a fresh one, so
					// the first save builds the whole structure from scratch.
					if (userInfo == null) {
						userInfo = new UserInfo();
					}
					Map<String, String> contact = userInfo.getContact();
					if (contact == null) {
						contact = new HashMap<String, String>();
					}
					String contactInfo = contactInfoEdit.getEditableText()
							.toString();
					// The same map receives the typed text under the plain key and the current
					// gender and age under two fixed keys. Any earlier values stored under those
					// keys are replaced.
					contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, contactInfo);
					contact.put("性别", gender);
					contact.put("年龄", age);
					userInfo.setContact(contact);
					agent.setUserInfo(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs whether or not saving threw, so pressing save always closes the
				// screen.
				FragmentMrg.toBack(FeedbackContactFragment.this);
			}
		};
		saveBtn.setOnClickListener(saveContactInfoListener);

		ageSpinner = (Spinner) view.findViewById(R.id.umeng_fb_age_spinner);
		ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.age_group_list,
						android.R.layout.simple_spinner_item);
		ageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		ageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String[] ages = getResources().getStringArray(
						R.array.age_group_list);
				// Adapter positions match the indices of the same array resource, so position 0
				// maps to the first string in the age group array.
				age = ages[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		genderSpinner = (Spinner) view.findViewById(R.id.umeng_fb_gender_spinner);
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.gender_group_list,
						android.R.layout.simple_spinner_item);
		genderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String[] genders = getResources().getStringArray(
						R.array.gender_group_list);
				gender = genders[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
		return view;
	}
}
