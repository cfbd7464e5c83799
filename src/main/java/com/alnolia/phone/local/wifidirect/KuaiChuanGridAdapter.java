/*
 * Backs the grid of Wi-Fi transfer files, drawing each row from three pieces of state: the video
 * list, a percent-by-path map fed by updateProgress, and the selected set edited by
 * toggleSelection, selectAll and clearSelection. getView combines these with fromRole and
 * choiceMode to pick each row's state text, progress bar and check box. Progress is keyed by path,
 * so a list replaced through setVideos keeps the percents of any paths it still holds. setVideos,
 * addVideos, selectAll and updateProgress redraw the grid themselves; setChoiceMode,
 * toggleSelection and clearSelection leave the redraw to the caller.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.phone.util.Util;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Wi-Fi transfer files: name and size, or the progress while they move; check boxes in the
 * multiple choice mode.
 */
public class KuaiChuanGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held, not copied: setVideos and addVideos change this list in place, so the list handed to
     * the constructor changes with them.
     */
    private final List<KuaiChuanVideo> videos;
    private final List<KuaiChuanVideo> selected = new ArrayList<KuaiChuanVideo>();
    /**
     * Percent by file path; this class only ever puts into it, so a path keeps its last percent
     * across setVideos.
     */
    private final Map<String, Integer> progress = new HashMap<String, Integer>();
    private String fromRole;
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;

    public KuaiChuanGridAdapter(Context context, List<KuaiChuanVideo> videos) {
        this.context = context;
        this.videos = videos;
    }

    /**
     * Sender or Receiver while a transfer runs; without one an unfinished file is an interrupted one.
     */
    public void setFromRole(String fromRole) {
        this.fromRole = fromRole;
    }

    public void setVideos(List<KuaiChuanVideo> newVideos) {
        videos.clear();
        videos.addAll(newVideos);
        // Drops selections whose videos left the list (matched by equals), so getSelectedCount and
        // getSelectedVideos count only rows still shown.
        selected.retainAll(videos);
        notifyDataSetChanged();
    }

    public void addVideos(List<KuaiChuanVideo> newVideos) {
        videos.addAll(newVideos);
        notifyDataSetChanged();
    }

    public KuaiChuanVideo getVideo(int position) {
        return videos.get(position);
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void toggleSelection(int position) {
        KuaiChuanVideo video = videos.get(position);
        // remove returns false when the video was not selected, which makes this one call a
        // toggle: a selected video is taken out, an unselected one added.
        if (!selected.remove(video)) {
            selected.add(video);
        }
    }

    public void selectAll() {
        selected.clear();
        selected.addAll(videos);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected.clear();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * A copy, so it may be read on another thread.
     */
    public List<KuaiChuanVideo> getSelectedVideos() {
        return new ArrayList<KuaiChuanVideo>(selected);
    }

    /**
     * The percent of the file of that path sent (isSender) or received; at 100 it is done.
     */
    public void updateProgress(boolean isSender, String path, int percent) {
        // Stored before the loop, so the percent shows even when no video in the list has this
        // path yet.
        progress.put(path, percent);
        for (KuaiChuanVideo video : videos) {
            // Only a row whose path and direction both match is touched (isSending 1 for a sender
            // update), and only at 100; status 3 then keeps it done even if the percent entry is
            // overwritten later.
            if (video.path.equals(path) && (video.isSending == 1) == isSender && percent == 100) {
                video.status = 3;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public KuaiChuanVideo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow rows, not videos, across setVideos.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given one; every view in it is set below, so nothing from
        // the last video it showed stays.
        View view = convertView != null ? convertView
                : View.inflate(context, R.layout.kuaichuan_grid_item, null);
        KuaiChuanVideo video = videos.get(position);
        Integer percent = progress.get(video.path);
        // Done by status 3 or a stored 100 for the path, whatever the direction; for example
        // status 1 with percent 100 is done and shows the size.
        boolean done = video.status == 3 || percent != null && percent == 100;
        // Moving needs a role from setFromRole; with fromRole null, or status 4, an unfinished
        // file falls to interrupted. Example: status 1, percent 40, fromRole "Sender" is moving,
        // with 40 in the text and on the bar.
        boolean moving = !done && video.status != 4 && fromRole != null;
        String state;
        if (done) {
            state = Util.convertFileSize((long) video.displaySize, 2);
        } else if (moving) {
            // The percent is the format argument, 0 before the first update for this path.
            state = context.getString(video.isSending == 1 ? R.string.kuaichuan_sending : R.string.kuaichuan_receiving,
                    percent != null ? percent : 0);
        } else {
            state = context.getString(R.string.kuaichuan_interrupted);
        }
        ((TextView) view.findViewById(R.id.kuaichuan_item_name)).setText(video.name);
        ((TextView) view.findViewById(R.id.kuaichuan_item_state)).setText(state);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.kuaichuan_item_progress);
        // INVISIBLE rather than GONE keeps the bar's space, so rows keep one height whether or not
        // it shows.
        progressBar.setVisibility(moving ? View.VISIBLE : View.INVISIBLE);
        progressBar.setProgress(percent != null ? percent : 0);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.kuaichuan_item_check);
        // Check boxes show only in CHOICE_MODE_MULTIPLE; the checked state is set anyway, so it is
        // right as soon as the mode changes.
        checkBox.setVisibility(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selected.contains(video));
        return view;
    }
}
