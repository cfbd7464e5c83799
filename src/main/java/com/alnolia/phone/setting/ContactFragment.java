/*
 * Collects one contact value for the feedback agent and then returns to FeedbackFragment. On
 * submit, the typed text is stored under the "plain" key in the agent's user info, and the upload
 * runs on a separate thread. The back key, the toolbar home button and a successful submit all
 * replace this screen with FeedbackFragment. The keyboard is hidden when the fragment pauses.
 */
package com.alnolia.phone.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolia.util.TextValidator;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.util.KKToast;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;
import com.xiangchao.kankan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 联系方式
 */
public class ContactFragment extends KankanToolbarBaseMenuFragment {

	private EditText qqField;
	private Button submitButton;
	private FeedbackAgent feedbackAgent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance; the submit handler reads and updates its stored user
		// info.
		feedbackAgent = new FeedbackAgent(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.umeng_fb_activity_contact, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View contentView) {
		qqField = (EditText) contentView.findViewById(R.id.umeng_fb_qqnum);
		submitButton = (Button) contentView.findViewById(R.id.umeng_fb_confirm);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank input is ignored with no message.
				if (!TextValidator.isEmpty(qqField.getText().toString())) {
					try {
						// Reuses any stored info and contact map, so other entries are kept and
						// only the "plain" value is replaced.
						UserInfo info = feedbackAgent.getUserInfo();
						if (info == null) {
							info = new UserInfo();
						}
						Map<String, String> contact = info.getContact();
						if (contact == null) {
							contact = new HashMap<String, String>();
						}
						contact.put("plain", qqField.getText().toString());
						info.setContact(contact);
						feedbackAgent.setUserInfo(info);
						// The upload runs off the UI thread. The screen change and the success
						// toast below do not wait for it, so the toast does not reflect whether
						// the upload worked.
						new Thread(new Runnable() {
                            @Override
                            public void run() {
                                feedbackAgent.updateUserInfo();
                            }
                        }).start();
						replaceFragment(FeedbackFragment.class, null);
						KKToast.showText(getString(R.string.submit_success), Toast.LENGTH_LONG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Home returns to the feedback form; the superclass still receives the item
        	// afterwards.
        	replaceFragment(FeedbackFragment.class, null);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onResume() {
		super.onResume();
		// 设置窗口标题
		setTitle("联系方式");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

        replaceFragment(FeedbackFragment.class, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the application context and the field's window token to close the soft keyboard
		// before the screen goes away.
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(qqField.getWindowToken(), 0);
	}
}
