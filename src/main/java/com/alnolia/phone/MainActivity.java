package com.alnolia.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alnolia.phone.setting.AboutActivity;
import com.alnolia.phone.setting.ContactFragment;
import com.alnolia.phone.setting.FeedbackFragment;
import com.alnolia.phone.tab.channel.ranking.RankingFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.xiangchao.kankan.R;

/**
 * The launcher screen: the rankings, and a menu that leads to the app's other screens.
 */
public class MainActivity extends KankanToolbarActivity {

    private static final int MENU_ABOUT = 200;
    private static final int MENU_FEEDBACK = 201;
    private static final int MENU_CONTACT = 202;
    private static final int MENU_USER = 203;
    private static final int MENU_CHANNEL = 204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setNavigationIcon(null);
        setCentralTitle(getString(R.string.app_name));
        if (savedInstanceState == null) {
            replaceFragment(RankingRecommendFragment.class, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CHANNEL, 199, "频道");
        menu.add(0, MENU_USER, 200, "帐号");
        menu.add(0, MENU_FEEDBACK, 201, "意见反馈");
        menu.add(0, MENU_CONTACT, 202, "联系方式");
        menu.add(0, MENU_ABOUT, 203, "关于");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_USER:
                sendBroadcast(new Intent(USER_DIALOG_ACTION).setPackage(getPackageName()));
                return true;
            case MENU_CHANNEL:
                KankanToolbarFragmentActivity.startFragment(this, RankingFragment.class, null);
                return true;
            case MENU_FEEDBACK:
                KankanToolbarFragmentActivity.startFragment(this, FeedbackFragment.class, null);
                return true;
            case MENU_CONTACT:
                KankanToolbarFragmentActivity.startFragment(this, ContactFragment.class, null);
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
