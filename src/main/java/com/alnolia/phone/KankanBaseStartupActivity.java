package com.alnolia.phone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.xiangchao.kankan.R;

/**
 * Base of the screens that can be opened directly.
 */
public class KankanBaseStartupActivity extends AppCompatActivity {

    /**
     * Call before super.onCreate: every screen of the app starts in portrait.
     */
    protected void initActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Shows the fragment in content_frame, with the launching intent's extras as its arguments.
     */
    protected void setContentFragment(Class<? extends Fragment> fragmentCls) {
        Fragment fragment = Fragment.instantiate(this, fragmentCls.getName(), getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
    }
}
