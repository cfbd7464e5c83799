/*
 * Lists randomly chosen videos in a grid, gated by a saved on/off preference that the open button
 * toggles. Every reload goes through RandomVideoManager.update with the DAO, the shared videos
 * list and a clear flag. Its callback switches between the loading/empty view and the grid, gives
 * the result to RandomVideoAdapter and leaves select mode. The videos list is reused: it collects
 * checked items before a delete and holds all current items when the switch is turned off. After a
 * tap it holds the played video, which the next refreshContent from onResume passes to update.
 * Select mode, entered from the menu item or a long press, puts the grid in multiple-choice mode
 * and shows a delete bar whose count follows the checked positions.
 */
package com.alnolia.phone.local.random;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.data.local.RandomVideo;
import com.alnolia.data.local.RandomVideoDao;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.download.CompatGridView;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.network.NetworkManager;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class LocalRandomVideoFragment extends KankanToolbarBaseMenuFragment
        implements View.OnClickListener, LocalFragment.ContentRefreshListener {

    /**
     * Bound to the looper of the thread that creates the fragment; deleteSelected posts to it to
     * get back from its worker thread.
     */
    private Handler handler = new Handler();

    private PreferenceManager prefManager;
    private RandomVideoAdapter adapter;
    private RandomVideoManager videoLoader;
    private RandomVideoDao videoDao;

    private CommonEmptyView emptyView;
    private CompatGridView gridView;
    private Button openButton;

    private View controlLayout;
    private TextView deleteText;
    private View selectAllView;
    private View deleteView;

    private boolean inSelectMode = false;
    private boolean hasItems = false;

    private List<RandomVideo> videos = new ArrayList<RandomVideo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoDao = new RandomVideoDao();
        adapter = new RandomVideoAdapter(getActivity());

        prefManager = PreferenceManager.instance();
        videoLoader = RandomVideoManager.getInstance();
    }

    public boolean isInSelectMode() {
        return inSelectMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_random_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment drops any selection and hides the delete bar.
        setSelectMode(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An empty list ends the adapter's state refresh.
        adapter.setVideos(new ArrayList<RandomVideo>());
    }

    private void initViews() {
        emptyView = (CommonEmptyView) getView().findViewById(R.id.local_random_video_empty_view);
        // Starts with the empty view shown and the grid and open button hidden until
        // refreshContent or a finished load decides which to show.
        emptyView.setVisibility(View.VISIBLE);

        controlLayout = getView().findViewById(R.id.local_random_video_control_layout);
        deleteText = (TextView) controlLayout.findViewById(R.id.delete_tv);
        selectAllView = controlLayout.findViewById(R.id.select_all_ll);
        selectAllView.setOnClickListener(this);
        deleteView = controlLayout.findViewById(R.id.del_ll);
        deleteView.setOnClickListener(this);

        gridView = (CompatGridView) getView().findViewById(R.id.local_random_video_grid_view);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        // Image loading pauses while the user scrolls by touch and keeps running during a fling.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(), true, false));
        gridView.setVisibility(View.GONE);
        gridView.setAdapter(adapter);

        openButton = (Button) getView().findViewById(R.id.local_random_video_open_btn);
        openButton.setOnClickListener(this);
        openButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all_ll:
                selectAll();
                break;
            case R.id.del_ll:
                deleteSelected();
                break;
            case R.id.local_random_video_open_btn:
                // The button toggles the saved switch: closing passes all current videos with
                // clear set, and opening reloads with an emptied list.
                if (prefManager.retriveLocalRandomVideoSwitch()) {
                    closeRandomSwitch();
                } else {
                    openRandomSwitch();
                }
                break;
            default:
                break;
        }
    }

    private void deleteSelected() {
        new Thread() {
            @Override
            public void run() {
                // setSelectMode(false), posted below, clears the grid's choices; the clone keeps
                // the positions that were checked when delete was tapped.
                SparseBooleanArray checkedPostions = gridView.getCheckedItemPositions().clone();
                // Both posts go to the same handler and run in order, so the loading state and the
                // exit from select mode are shown before loadVideos starts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.showLoading();
                        openButton.setVisibility(View.GONE);
                        setSelectMode(false);
                    }
                });
                videos.clear();
                if (checkedPostions != null && checkedPostions.size() > 0) {
                    for (int i = 0; i < checkedPostions.size(); i++) {
                        if (checkedPostions.valueAt(i)) {
                            // Only positions whose value is true are taken; unchecked positions
                            // can stay in the array with false.
                            videos.add(adapter.getVideo(checkedPostions.keyAt(i)));
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The collected videos go to update with clear false, the same call
                        // refreshContent makes.
                        loadVideos(videos, false);
                    }
                });
            }
        }.start();
    }

    protected void updateDeleteCount(int count) {
        // A count of zero disables the delete text and makes the delete area unclickable, so
        // tapping it does nothing while nothing is checked.
        deleteText.setText("删除" + count + "个");
        if (count > 0) {
            deleteText.setEnabled(true);
            deleteView.setClickable(true);
        } else {
            deleteText.setEnabled(false);
            deleteView.setClickable(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reuses the menu item if it was already added, otherwise adds it. It is shown only when
        // the adapter has videos, and its title names what the next tap does: leave select mode
        // when in it, enter it otherwise.
        MenuItem editItem = menu.findItem(MENU_CANCEL_DELETE_ID) != null ? menu.findItem(MENU_CANCEL_DELETE_ID) : addCancelDeleteMenu(menu);
        if (editItem != null && adapter != null) {
            boolean enabled = adapter != null && adapter.getCount() > 0;
            editItem.setVisible(enabled);
            hasItems = enabled;
            if (enabled) {
                if (inSelectMode) {
                    editItem.setTitle("取消");
                } else {
                    editItem.setTitle("编辑");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CANCEL_DELETE_ID: {
                if (inSelectMode) {
                    setSelectMode(false);
                } else {
                    setSelectMode(true);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public void setSelectMode(boolean enter) {
        // A repeated request changes nothing but the menu, which is still refreshed so its title
        // stays current.
        if (enter == inSelectMode) {
            refreshActionbarMenu();
            return;
        }
        if (enter) {
            inSelectMode = true;
            if (gridView != null) {
                gridView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_MULTIPLE);
            }
            // A fresh select mode starts with zero selected and the delete action disabled.
            updateDeleteCount(0);
            adapter.setSelectMode(inSelectMode);
            adapter.notifyDataSetChanged();
            controlLayout.setVisibility(View.VISIBLE);
            refreshActionbarMenu();
        } else {
            inSelectMode = false;
            if (gridView != null) {
                // Choices are cleared while still in multiple-choice mode; the switch to
                // CHOICE_MODE_NONE is queued on the grid so it happens after this layout request.
                gridView.clearChoices();
                gridView.requestLayout();
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_NONE);
                    }
                });
            }
            // Dropping the adapter's checked positions means a later entry into select mode starts
            // with no item drawn as checked.
            adapter.setCheckedPositions(null);
            adapter.setSelectMode(inSelectMode);
            adapter.notifyDataSetChanged();
            controlLayout.setVisibility(View.GONE);
            refreshActionbarMenu();
        }
    }

    private void selectAll() {
        // Forces multiple-choice mode before checking, since setItemChecked has no effect without
        // a choice mode; the adapter then shares the grid's checked array.
        gridView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < adapter.getCount(); i++) {
            gridView.setItemChecked(i, true);
        }
        updateDeleteCount(adapter.getCount());
        adapter.setCheckedPositions(gridView.getCheckedItemPositions());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (inSelectMode) {
            setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void exitEditMode() {
        setSelectMode(false);
    }

    @Override
    public void refreshContent() {
        refreshOpenButton();
        // With the switch on, it reloads passing whatever videos holds, such as the video last
        // played. With it off, it shows the empty state and the open button and leaves select
        // mode.
        if (prefManager.retriveLocalRandomVideoSwitch()) {
            loadVideos(videos, false);
        } else {
            emptyView.showEmpty();
            emptyView.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            setSelectMode(false);
        }
    }

    private void openRandomSwitch() {
        prefManager.saveLocalRandomVideoSwitch(true);
        // Clearing videos first means update receives an empty list when the switch is turned on.
        videos.clear();
        loadVideos(videos, false);
    }

    private void closeRandomSwitch() {
        prefManager.saveLocalRandomVideoSwitch(false);
        videos.clear();
        // Copies the adapter's items instead of sharing its list, because the adapter's own list
        // is cleared whenever setVideos stores a result.
        videos.addAll(adapter.getVideos());
        loadVideos(videos, true);
    }

    private void refreshOpenButton() {
        if (prefManager.retriveLocalRandomVideoSwitch()) {
            // Three states: switch on with no videos shows the opened label disabled, switch on
            // with videos offers closing, and switch off offers opening.
            if (adapter.getCount() <= 0) {
                openButton.setText(R.string.local_random_video_opened_btn_text);
                openButton.setEnabled(false);
            } else {
                openButton.setText(R.string.local_random_video_close_btn_text);
                openButton.setEnabled(true);
            }
        } else {
            openButton.setText(R.string.local_random_video_open_btn_text);
            openButton.setEnabled(true);
        }
    }

    private void loadVideos(List<RandomVideo> removed, boolean clear) {
        videoLoader.update(videoDao, removed, clear, new RandomVideoManager.Callback() {
            @Override
            public void onStart() {
                emptyView.showLoading();
                emptyView.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(List<RandomVideo> videos) {
                // showEmpty runs even when the grid will be shown, so the empty view no longer
                // shows loading; with no videos it becomes the visible empty state.
                emptyView.showEmpty();
                if (videos == null || videos.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
                openButton.setVisibility(View.VISIBLE);
                // setVideos copies the list and, if it is not empty, starts the adapter's periodic
                // download-state refresh.
                adapter.setVideos(videos);
                refreshOpenButton();
                // Every completed load leaves select mode, since earlier checked positions may not
                // match the new list.
                setSelectMode(false);
            }
        });
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Outside select mode a tap plays the video. When the network is connected it makes
            // that video the sole entry in videos, otherwise it leaves videos empty;
            // refreshContent later passes that list to update.
            if (!inSelectMode) {
                RandomVideo randomVideo = adapter.getVideo(position);
                videoLoader.playVideo(getActivity(), randomVideo);

                videos.clear();
                if (NetworkManager.isConnected()) {
                    videos.add(randomVideo);
                }
            } else {
                // In CHOICE_MODE_MULTIPLE the grid toggles the tapped position before this
                // listener runs. Counting the true values gives the number selected; for example
                // {0:true, 2:false, 5:true} counts 2.
                SparseBooleanArray checkedPostions = gridView.getCheckedItemPositions();
                if (checkedPostions != null) {
                    int selectedItemsNumber = 0;
                    for (int i = 0; i < checkedPostions.size(); i++) {
                        if (checkedPostions.valueAt(i)) {
                            selectedItemsNumber++;
                        }
                    }
                    updateDeleteCount(selectedItemsNumber);
                    adapter.setCheckedPositions(checkedPostions);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press outside select mode enters it with just the pressed position checked
            // and returns true so no click follows; during select mode it returns false.
            if (!inSelectMode) {
                setSelectMode(true);
                SparseBooleanArray checkedPostions;
                gridView.setItemChecked(position, true);
                checkedPostions = gridView.getCheckedItemPositions();
                if (checkedPostions != null) {
                    checkedPostions = new SparseBooleanArray();
                    checkedPostions.put(position, true);
                }
                updateDeleteCount(1);
                adapter.setCheckedPositions(checkedPostions);
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    };
}
