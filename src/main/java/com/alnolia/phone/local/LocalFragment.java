package com.alnolia.phone.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.local.random.LocalRandomVideoFragment;
import com.xiangchao.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The 本地 tab: its pages under a tab row, one shown at a time.
 */
public class LocalFragment extends KankanToolbarFragment implements MainActivity.MainListener {

    /**
     * A page that hears when it is left or shown again.
     */
    public interface ContentRefreshListener {
        default void onLocalPaused() {
        }

        default void onLocalResumed() {
        }

        default void refreshContent() {
        }

        default void exitEditMode() {
        }
    }

    private final List<Fragment> pages = new ArrayList<Fragment>();
    private RadioGroup tabLayout;
    private int currentPage = -1;

    /**
     * Plays the file in the system's player and records the play as a local play.
     */
    public static void playLocalVideo(Context context, String name, String path, String from) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        intent.putExtra(UMengEventUtil.KEY_PLAY_FROM, from);
        context.startActivity(intent);
        LocalPlayRecord record = new LocalPlayRecord();
        record.path = path;
        record.title = name;
        record.time = System.currentTimeMillis();
        new LocalPlayRecordDao().insert(record);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabLayout = (RadioGroup) getView().findViewById(R.id.local_tab_layout);
        addPage("本地视频", new LocalVideoFragment());
        addPage("随机视频", new LocalRandomVideoFragment());
        addPage("远程设备", new RemoteDeviceFragment());
        selectPage(0);
    }

    private void addPage(String title, Fragment page) {
        final int index = pages.size();
        pages.add(page);
        View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, tabLayout);
        RadioButton tab = (RadioButton) tabLayout.getChildAt(index);
        tab.setId(index);
        tab.setText(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(index);
            }
        });
    }

    private void selectPage(int index) {
        if (index == currentPage) {
            return;
        }
        Fragment previous = currentPage >= 0 ? pages.get(currentPage) : null;
        Fragment page = pages.get(index);
        boolean added = page.isAdded();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (previous != null) {
            leave(previous);
            transaction.hide(previous);
        }
        if (added) {
            transaction.show(page);
        } else {
            transaction.add(R.id.local_content, page);
        }
        transaction.commitNowAllowingStateLoss();
        currentPage = index;
        tabLayout.check(index);
        if (added) {
            enter(page);
        }
    }

    private static void leave(Fragment page) {
        if (page instanceof LocalVideoFragment) {
            ((LocalVideoFragment) page).exitEditMode();
        }
        if (page instanceof ContentRefreshListener) {
            ((ContentRefreshListener) page).exitEditMode();
            ((ContentRefreshListener) page).onLocalPaused();
        }
    }

    private static void enter(Fragment page) {
        if (page instanceof LocalVideoFragment) {
            ((LocalVideoFragment) page).refreshList();
        }
        if (page instanceof ContentRefreshListener) {
            ((ContentRefreshListener) page).onLocalResumed();
            ((ContentRefreshListener) page).refreshContent();
        }
    }

    private static boolean isEditing(Fragment page) {
        return page instanceof LocalVideoFragment && ((LocalVideoFragment) page).isEditMode()
                || page instanceof RemoteDeviceFragment && ((RemoteDeviceFragment) page).isInEditMode()
                || page instanceof LocalRandomVideoFragment && ((LocalRandomVideoFragment) page).isInSelectMode();
    }

    /**
     * A page in edit mode leaves it; otherwise Back leaves the launcher.
     */
    @Override
    public void onBackPressed() {
        Fragment page = currentPage >= 0 ? pages.get(currentPage) : null;
        if (isEditing(page)) {
            ((KankanToolbarFragment) page).onBackPressed();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onTabVisibilityChanged(boolean isTo) {
        if (currentPage >= 0) {
            if (isTo) {
                enter(pages.get(currentPage));
            } else {
                leave(pages.get(currentPage));
            }
        }
    }

    @Override
    public void onTabReselected() {
    }
}
