/*
 * Feeds the local video list rows from a list it shares with its caller, and keeps the edit-mode
 * check state by row position in a SparseBooleanArray. List changes go through setVideos,
 * removeVideo and removeVideos, the last posted to the main thread; check changes go through the
 * toggles, and getView draws each row's name, size, played state and check box from both.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.util.Util;
import com.xiangchao.kankan.R;

import java.util.List;

/**
 * The local video rows: name, size and played state; in edit mode (2) a check box per row.
 */
public class LocalVideoAdapter extends BaseAdapter {

    private final Context context;
    private final List<LocalVideo> videos;
    /**
     * Keyed by position, not by video, so a change to the list leaves the checks where they were.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * Only 2 shows the check boxes; any other value hides them.
     */
    private int mode;
    /**
     * Only stored and returned here.
     */
    private boolean dataUpdated;

    /**
     * The rows show the played state the page keeps in each video from the play records.
     */
    public LocalVideoAdapter(Context context, List<LocalVideo> videos, LocalPlayRecordDao playRecordDao) {
        this.context = context;
        // The list is kept, not copied, so changes through the adapter show in the caller's list.
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public LocalVideo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The video at the position; null past the list.
     */
    public LocalVideo getVideo(int position) {
        return position >= 0 && position < videos.size() ? videos.get(position) : null;
    }

    /**
     * The list itself, not a copy.
     */
    public List<LocalVideo> getVideos() {
        return videos;
    }

    public void setVideos(List<LocalVideo> newVideos) {
        // Clearing comes first, so newVideos must be a different list from this one or nothing is
        // left to add.
        videos.clear();
        videos.addAll(newVideos);
        notifyDataSetChanged();
    }

    public void removeVideo(LocalVideo video) {
        videos.remove(video);
        notifyDataSetChanged();
    }

    /**
     * May be called off the main thread: the rows go on the main thread.
     */
    public void removeVideos(final List<LocalVideo> removed) {
        // The removal runs later on the main thread, so the list still holds the videos right
        // after this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videos.removeAll(removed);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Checks every row, or none when all are checked; returns the checked count.
     */
    public int toggleSelectAll() {
        // An empty list counts as all checked, so it stays empty and 0 comes back. With 3 videos
        // and 2 checked, all three get checked and 3 comes back; a second call clears them and
        // returns 0.
        boolean all = getCheckedCount() == videos.size();
        checkedItems = new SparseBooleanArray();
        if (!all) {
            for (int i = 0; i < videos.size(); i++) {
                checkedItems.put(i, true);
            }
        }
        notifyDataSetChanged();
        return getCheckedCount();
    }

    public void toggleItemChecked(int position) {
        // Unchecking stores false rather than removing the key, which is why getCheckedCount
        // counts true values and not keys.
        checkedItems.put(position, !checkedItems.get(position));
    }

    public int getCheckedCount() {
        int count = 0;
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    public void setCheckedItems(SparseBooleanArray checkedItems) {
        this.checkedItems = checkedItems;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isDataUpdated() {
        return dataUpdated;
    }

    public void setDataUpdated(boolean dataUpdated) {
        this.dataUpdated = dataUpdated;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : View.inflate(context, R.layout.local_video_item, null);
        // Status 2 shows the played text, any other status the not-played one.
        LocalVideo video = videos.get(position);
        ((TextView) view.findViewById(R.id.local_video_name)).setText(video.name);
        ((TextView) view.findViewById(R.id.local_video_info)).setText(Util.convertFileSize(video.size, 2) + "  "
                + context.getString(video.status == 2 ? R.string.local_video_played : R.string.local_video_not_played));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.local_video_check);
        checkBox.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checkedItems.get(position));
        return view;
    }
}
