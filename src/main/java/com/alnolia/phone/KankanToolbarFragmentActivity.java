package com.alnolia.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.xiangchao.kankan.R;

/**
 * Shows the fragment named by the intent_fragment_name extra, with the intent's extras as its
 * arguments.
 */
public class KankanToolbarFragmentActivity extends KankanToolbarActivity {

    public static final String FRAGMENT_NAME = "intent_fragment_name";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                showFragment((Class<? extends KankanToolbarFragment>) Class.forName(
                        getIntent().getStringExtra(FRAGMENT_NAME)));
            } catch (ClassNotFoundException e) {
                finish();
            }
        }
    }

    /**
     * A result for a request this activity started goes on to the fragment it shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && requestCode >> 16 == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void startFragment(Activity activity, Class<? extends Fragment> fragmentCls, Bundle args) {
        activity.startActivity(newIntent(activity, fragmentCls, args));
    }

    public static void startFragmentForResult(Activity activity, Class<? extends Fragment> fragmentCls,
            Bundle args, int requestCode) {
        activity.startActivityForResult(newIntent(activity, fragmentCls, args), requestCode);
    }

    private static Intent newIntent(Activity activity, Class<? extends Fragment> fragmentCls, Bundle args) {
        Intent intent = new Intent(activity, KankanToolbarFragmentActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        return intent.putExtra(FRAGMENT_NAME, fragmentCls.getName());
    }
}
