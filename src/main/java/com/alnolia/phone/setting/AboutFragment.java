/*
 * Shows the About page, with a label giving the app version and three tappable items. One item
 * starts an update check through UpdateChecker. The other two open web pages for the privacy
 * policy and the user agreement in KankanToolbarFragmentActivity, which shows BaseWebFragment.
 */
package com.alnolia.phone.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.BaseWebFragment;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.update.AppVersion;
import com.alnolia.phone.update.UpdateChecker;
import com.xiangchao.kankan.R;

public class AboutFragment extends KankanToolbarBaseMenuFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("关于");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void bindViews(View view) {
		view.findViewById(R.id.check_update).setOnClickListener(this);
		TextView versionTextView = (TextView) view.findViewById(R.id.version);
		view.findViewById(R.id.tv_private).setOnClickListener(this);
		view.findViewById(R.id.tv_ment).setOnClickListener(this);
		String version = AppVersion.getVersion();
		// The label reads as the fixed prefix followed by the value from AppVersion.getVersion().
		versionTextView.setText(new StringBuffer().append("版本号:").append(version));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_update:
			// Skips the check when the fragment is not attached, because UpdateChecker needs the
			// activity.
			if (getActivity() != null) {
				new UpdateChecker(getActivity()).checkUpdate(true);
			}
			break;
		case R.id.tv_private:
			// Both pages are opened the same way: the page address, the title and
			// BaseWebFragment's class name are passed as extras on the intent.
			Intent pIntent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
			pIntent.putExtra("request_web_url", "https://portal.example/agreement/userMent_3.html");
			pIntent.putExtra("web_title", "隐私政策");
			pIntent.putExtra("intent_fragment_name", BaseWebFragment.class.getName());
			startActivity(pIntent);
			break;
		case R.id.tv_ment:
			Intent uIntent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
			uIntent.putExtra("request_web_url", "https://portal.example/userMent.html");
			uIntent.putExtra("web_title", "用户协议");
			uIntent.putExtra("intent_fragment_name", BaseWebFragment.class.getName());
			startActivity(uIntent);
			break;
		}
	}

}
