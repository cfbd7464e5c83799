/*
 * Feeds rows for a remote device's task list and keeps the multi-choice selection as a set of task
 * ids. setTasks swaps the list, drops ids no longer in it and tells the SelectionListener only
 * when that changes the selected count; setMode, setSelected and selectAll change the selection
 * without telling it. getView draws each row from the list and the id set.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.util.Util;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a remote device's tasks: name, state and sizes; in multi-choice mode (2) a check box
 * per row. The selection is kept by task id, so it outlives a new list of the same tasks.
 */
public class TaskListAdapter extends BaseAdapter {

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    private final Context context;
    private final List<Task> tasks = new ArrayList<Task>();
    /**
     * A task counts as selected when its id is here; tasks that share an id are selected together.
     */
    private final Set<Long> selectedIds = new HashSet<Long>();
    private SelectionListener selectionListener;
    private int mode;

    public TaskListAdapter(Context context) {
        this.context = context;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Task getItem(int position) {
        return getTask(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The task at the position; null past the list.
     */
    public Task getTask(int position) {
        return position >= 0 && position < tasks.size() ? tasks.get(position) : null;
    }

    public int getMode() {
        return mode;
    }

    /**
     * 0 normal, 2 multi-choice; a change of mode starts with nothing selected.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Any mode change, even to the same mode, clears the selection.
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(Task task) {
        // task.id is boxed to Long for the set lookup.
        return selectedIds.contains(task.id);
    }

    public void setSelected(Task task, boolean selected) {
        if (selected) {
            selectedIds.add(task.id);
        } else {
            selectedIds.remove(task.id);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // Counts selected tasks in the list, not ids, so two tasks sharing an id count twice.
        return getSelectedTasks().size();
    }

    /**
     * The selected tasks of the list, in its order.
     */
    public List<Task> getSelectedTasks() {
        List<Task> selected = new ArrayList<Task>();
        for (Task task : new ArrayList<Task>(tasks)) {
            if (selectedIds.contains(task.id)) {
                selected.add(task);
            }
        }
        return selected;
    }

    /**
     * Shows the tasks; selected tasks that are gone from them are no longer selected.
     */
    public void setTasks(List<Task> newTasks) {
        // Counted before the swap so the listener hears only a real change: with ids 1 and 2
        // selected and new tasks 2 and 3, only 2 is kept, the count goes from 2 to 1, and the
        // listener gets 1.
        int before = getSelectedCount();
        tasks.clear();
        tasks.addAll(newTasks);
        selectedIds.retainAll(ids());
        notifyDataSetChanged();
        if (selectionListener != null && getSelectedCount() != before) {
            selectionListener.onSelectionChanged(getSelectedCount());
        }
    }

    public void clear() {
        // Goes through setTasks, so the listener hears the selection drop to 0 when anything was
        // selected.
        setTasks(new ArrayList<Task>());
    }

    public void selectAll() {
        // Adds every id shown; ids selected earlier and gone from the list were already dropped by
        // setTasks.
        selectedIds.addAll(ids());
        notifyDataSetChanged();
    }

    private Set<Long> ids() {
        Set<Long> ids = new HashSet<Long>();
        for (Task task : tasks) {
            ids.add(task.id);
        }
        return ids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : View.inflate(context, R.layout.local_video_item, null);
        Task task = tasks.get(position);
        ((TextView) view.findViewById(R.id.local_video_name)).setText(task.name);
        ((TextView) view.findViewById(R.id.local_video_info)).setText(stateText(task) + "  "
                + Util.convertFileSize(task.downloaded, 2) + "/" + Util.convertFileSize(task.size, 2));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.local_video_check);
        checkBox.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        checkBox.setChecked(isSelected(task));
        return view;
    }

    private String stateText(Task task) {
        // Downloading shows the speed per second; any state other than the three listed shows the
        // waiting text.
        switch (task.state) {
            case Task.STATE_CODE_DOWNLOADING:
                return Util.convertFileSize(task.speed, 0) + "/s";
            case Task.STATE_CODE_PAUSING:
                return context.getString(R.string.remote_task_paused);
            case Task.STATE_CODE_WAITING_DOWN_OFFLINE:
                return context.getString(R.string.remote_task_waiting_offline);
            default:
                return context.getString(R.string.remote_task_waiting);
        }
    }
}
