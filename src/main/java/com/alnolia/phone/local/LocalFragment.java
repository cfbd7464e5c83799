/*
 * Hosts three pages under a tab row and keeps them told of being left or shown: a switch tells the
 * previous page to leave edit mode and pause, and tells a page shown again to resume and refresh.
 * The same leave and enter calls run on the current page when MainActivity hides or shows this
 * tab. Back leaves a page's edit or select mode before finishing the activity, and playLocalVideo
 * opens a file in an outside player and stores a play record.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.local.random.LocalRandomVideoFragment;
import com.alnolia.phone.widget.TabPages;
import com.xiangchao.kankan.R;

import java.io.File;

/**
 * The 本地 tab: its pages under a tab row, one shown at a time.
 */
public class LocalFragment extends KankanToolbarFragment implements MainActivity.MainListener {

    /**
     * A page that hears when it is left or shown again.
     */
    public interface ContentRefreshListener {
        /**
         * Each hook does nothing by default, so a page overrides only those it needs.
         */
        default void onLocalPaused() {
        }

        default void onLocalResumed() {
        }

        default void refreshContent() {
        }

        default void exitEditMode() {
        }
    }

    /**
     * Null until onActivityCreated, which is why the Back and tab visibility handlers check it.
     */
    private TabPages tabs;

    /**
     * Plays the file in the system's player and records the play as a local play.
     */
    public static void playLocalVideo(Context context, String name, String path, String from) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        intent.putExtra(UMengEventUtil.KEY_PLAY_FROM, from);
        // Runs before the record is written, so if no activity can take the intent the thrown
        // exception leaves no play record.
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
        tabs = new TabPages(getChildFragmentManager(), (RadioGroup) getView().findViewById(R.id.local_tab_layout),
                R.id.local_content, new TabPages.Listener() {
                    @Override
                    public void onPageSwitched(Fragment previous, Fragment page, boolean shownBefore) {
                        if (previous != null) {
                            leave(previous);
                        }
                        // A page shown for the first time is not told to refresh; only a return to
                        // it is.
                        if (shownBefore) {
                            enter(page);
                        }
                    }

                    @Override
                    public void onPageReselected(Fragment page) {
                    }
                });
        tabs.addPage("本地视频", new LocalVideoFragment());
        tabs.addPage("随机视频", new LocalRandomVideoFragment());
        tabs.addPage("远程设备", new RemoteDeviceFragment());
        tabs.select(0);
    }

    /**
     * LocalVideoFragment gets its own exitEditMode call; any page that is a ContentRefreshListener
     * then leaves edit mode and pauses, in that order.
     */
    private static void leave(Fragment page) {
        if (page instanceof LocalVideoFragment) {
            ((LocalVideoFragment) page).exitEditMode();
        }
        if (page instanceof ContentRefreshListener) {
            ((ContentRefreshListener) page).exitEditMode();
            ((ContentRefreshListener) page).onLocalPaused();
        }
    }

    /**
     * Mirrors leave: LocalVideoFragment reloads its list, and a ContentRefreshListener resumes
     * before it refreshes.
     */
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
        // && binds tighter than ||, so each page type is tested only with its own mode check; null
        // or any other page is never editing.
        return page instanceof LocalVideoFragment && ((LocalVideoFragment) page).isEditMode()
                || page instanceof RemoteDeviceFragment && ((RemoteDeviceFragment) page).isInEditMode()
                || page instanceof LocalRandomVideoFragment && ((LocalRandomVideoFragment) page).isInSelectMode();
    }

    /**
     * A page in edit mode leaves it; otherwise Back leaves the launcher.
     */
    @Override
    public void onBackPressed() {
        Fragment page = tabs != null ? tabs.getCurrentPage() : null;
        // A null page, before the tabs exist, counts as not editing, so Back finishes the
        // activity.
        if (isEditing(page)) {
            ((KankanToolbarFragment) page).onBackPressed();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Nothing happens before the tabs exist or when there is no current page.
     */
    @Override
    public void onTabVisibilityChanged(boolean visible) {
        Fragment page = tabs != null ? tabs.getCurrentPage() : null;
        if (page != null) {
            if (visible) {
                enter(page);
            } else {
                leave(page);
            }
        }
    }

    @Override
    public void onTabReselected() {
    }
}
