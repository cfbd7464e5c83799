package com.alnolia.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.setting.AboutActivity;
import com.alnolia.phone.setting.ContactFragment;
import com.alnolia.phone.setting.FeedbackFragment;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.ranking.RankingFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.alnolia.phone.tab.my.MyDetailFragment;
import com.alnolia.phone.tab.recommend.RecommendChannelFragment;
import com.alnolia.phone.tab.recommend.RecommendFragment;
import com.alnolia.phone.widget.TabPages;
import com.xiangchao.kankan.R;

/**
 * The launcher screen: a tab bar over the pages, and a menu that leads to the app's other screens.
 * A page is added on its first selection and then shown or hidden.
 */
public class MainActivity extends KankanToolbarActivity {

    private static final int MENU_ABOUT = 200;
    private static final int MENU_FEEDBACK = 201;
    private static final int MENU_CONTACT = 202;
    private static final int MENU_USER = 203;
    private static final int MENU_CHANNEL = 204;
    private static final int MENU_VIP = 205;

    /**
     * A page that hears a second tap on its tab.
     */
    public interface MainTabListener {
        void onTabReselected();
    }

    /**
     * A page that also hears when its tab is shown or hidden.
     */
    public interface MainListener extends MainTabListener {
        void onTabVisibilityChanged(boolean visible);
    }

    /**
     * The state the pages share while the launcher lives.
     */
    public static class MainPageState {
    }

    private final MainPageState pageState = new MainPageState();
    private TabPages tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setNavigationIcon(null);
        setCentralTitle(getString(R.string.app_name));
        View tabBar = View.inflate(this, R.layout.main_tab_bar, null);
        ((ViewGroup) findViewById(R.id.content_frame).getParent()).addView(tabBar, 1);
        tabs = new TabPages(getSupportFragmentManager(), (RadioGroup) tabBar.findViewById(R.id.main_tab_layout),
                R.id.content_frame, new TabPages.Listener() {
                    @Override
                    public void onPageSwitched(Fragment previous, Fragment page, boolean shownBefore) {
                        if (previous != null) {
                            onPageVisibilityChanged(previous, false);
                        }
                        if (shownBefore) {
                            onPageVisibilityChanged(page, true);
                        }
                    }

                    @Override
                    public void onPageReselected(Fragment page) {
                        if (page instanceof MainTabListener) {
                            ((MainTabListener) page).onTabReselected();
                        }
                    }
                });
        tabs.addPage("首页", new RecommendFragment());
        for (String type : ChannelType.TYPES) {
            RecommendChannelFragment channelPage = new RecommendChannelFragment();
            channelPage.setChannelItem(new ChannelItem(ChannelItem.TYPE_CHANNEL, type, ChannelType.getName(type)));
            tabs.addPage(ChannelType.getName(type), channelPage);
        }
        tabs.addPage("排行", new RankingRecommendFragment());
        tabs.addPage("本地", new LocalFragment());
        tabs.select(0);
    }

    public MainPageState getPageState() {
        return pageState;
    }

    private void onPageVisibilityChanged(Fragment page, boolean visible) {
        page.setUserVisibleHint(visible);
        if (page instanceof MainListener) {
            ((MainListener) page).onTabVisibilityChanged(visible);
        }
        if (page instanceof RecommendFragment) {
            ((RecommendFragment) page).getVisibilityListener().onVisibilityChanged(visible);
        }
    }

    @Override
    protected Fragment getShownPage() {
        return tabs.getCurrentPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CHANNEL, 199, "频道");
        menu.add(0, MENU_USER, 200, "帐号");
        menu.add(0, MENU_FEEDBACK, 201, "意见反馈");
        menu.add(0, MENU_CONTACT, 202, "联系方式");
        menu.add(0, MENU_ABOUT, 203, "关于");
        menu.add(0, MENU_VIP, 204, R.string.my_detail_vip_buy);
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
            case MENU_VIP:
                Bundle args = new Bundle();
                args.putInt("type", MyDetailFragment.TYPE_VIP);
                KankanToolbarFragmentActivity.startFragment(this, MyDetailFragment.class, args);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
