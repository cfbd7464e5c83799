/*
 * Backs the random-video grid with its own copy of a video list and polls download state for it.
 * setVideos replaces the copy, notifies the view and, when the list is not empty, schedules
 * refreshTask two seconds later. refreshTask fetches each video's task info from
 * NativeDownloadProxy and calls setVideos again, so polling repeats every two seconds until an
 * empty list is set. getView binds each row through ViewHolder, which shows title, poster,
 * progress and state text. In select mode getView replaces the status icon with a checkbox drawn
 * from checkedPositions, keyed by position.
 */
package com.alnolia.phone.local.random;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.data.local.DownloadTaskInfo;
import com.alnolia.data.local.RandomVideo;
import com.alnolia.nativeproxy.NativeDownloadProxy;
import com.alnolia.phone.adapter.ListBaseAdapter;
import com.alnolia.phone.download.DownloadData.DownloadEntry;
import com.alnolia.phone.download.FileNameFormatter;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.tab.recommend.GridSizeCalculator;
import com.alnolia.phone.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.util.ArrayList;
import java.util.List;

public class RandomVideoAdapter extends ListBaseAdapter {

    private Context context;
    private List<RandomVideo> videos = new ArrayList<RandomVideo>();
    private GridSizeCalculator imageSizer;
    private boolean selectMode;
    /**
     * Keyed by item position, since getItemId returns the position; it may be the grid's own
     * array, a separate array from a long press, or null when nothing is checked.
     */
    private SparseBooleanArray checkedPositions;
    private DisplayImageOptions imageOptions;
    /**
     * Width and height from GridSizeCalculator, computed once in the constructor and applied to
     * the poster in bind.
     */
    private int[] itemSize = null;

    private Handler handler = new Handler();
    /**
     * Delay between download-state polls, and also before the first poll after setVideos.
     */
    private final int refreshDelayMs = 2 * 1000;
    // Reloads the download state of every video and refreshes the list
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Iterates a copy; the same RandomVideo objects get fresh taskInfo before setVideos
            // schedules the next run.
            List<RandomVideo> taskVideos = new ArrayList<RandomVideo>();
            taskVideos.addAll(videos);
            for (RandomVideo video : taskVideos) {
                video.taskInfo = NativeDownloadProxy.getInstance().getTaskInfo(video.playUrl);
            }
            setVideos(taskVideos);
        }
    };

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    public RandomVideoAdapter(Context context) {
        this.context = context;
        this.imageSizer = new GridSizeCalculator(this.context);
        this.itemSize = imageSizer.calculateGridSize(R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height, 2);
        this.imageOptions = ImageLoaderHolder.newOptionsBuilder()
                .showImageOnLoading(R.drawable.thumbnail_video_bg)
                .showImageForEmptyUri(R.drawable.thumbnail_video_bg)
                .showImageOnFail(R.drawable.thumbnail_video_bg)
                .build();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public synchronized void setVideos(List<RandomVideo> videos) {
        // A null list is ignored and leaves any scheduled refresh in place; removing the pending
        // task first keeps at most one refresh queued.
        if (videos != null) {
            handler.removeCallbacks(refreshTask);
            this.videos.clear();
            // Copies the entries, so a caller may clear or reuse its own list afterwards, as the
            // fragment does with its videos list.
            this.videos.addAll(videos);
            notifyDataSetChanged();
            if (this.videos.size() > 0) {
                handler.postDelayed(refreshTask, refreshDelayMs);
            }
        }
    }

    public List<RandomVideo> getVideos() {
        // Returns the internal list itself; changing it changes what the grid shows without a
        // notify.
        return videos;
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    public RandomVideo getVideo(int i) {
        // An index equal to the size returns null; any other index past the end goes to List.get.
        if (i == videos.size() || videos == null) {
            return null;
        }
        return videos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private void sizeImage(ImageView imageView) {
        imageSizer.applySize(imageView, R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.local_task_list_folder_item,
                    null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view.setVisibility(View.VISIBLE);
            holder = (ViewHolder) view.getTag();
        }
        RandomVideo randomVideo = getVideo(i);
        holder.bind(randomVideo);
        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
            // In select mode a checked position shows the checked box with the cover hidden, while
            // an unchecked one keeps the cover visible over the item.
            if (checkedPositions != null && checkedPositions.size() > 0
                    && checkedPositions.get((int) getItemId(i))) {
                holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_checked);
                holder.coverLayout.setVisibility(View.GONE);
            } else {
                holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_normal);
                holder.coverLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // Outside select mode the status icon is hidden for task state 3 and shown for every
            // other state or when there is no task.
            if (randomVideo.taskInfo != null && randomVideo.taskInfo.state == 3) {
                holder.statusIcon.setVisibility(View.GONE);
            } else {
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
            holder.coverLayout.setVisibility(View.GONE);
        }
        return view;
    }

    public void removeVideos(List<RandomVideo> randomVideos) {
        // Removal relies on the videos' equals and does not notify, so the caller must refresh the
        // grid.
        videos.removeAll(randomVideos);
    }

    public void setCheckedPositions(SparseBooleanArray checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    class ViewHolder {

        TextView fileName;
        ImageView snapShot;
        TextView baseInfo;
        TextView stateText;
        ImageView statusIcon;
        ProgressBar progressBar;
        CheckBox checkBox;
        LinearLayout coverLayout;
        private Context context;

        public ViewHolder(View view) {
            bindViews(view);
            context = view.getContext();
        }

        private void bindViews(View view) {
            fileName = (TextView) view.findViewById(R.id.file_name);
            snapShot = (ImageView) view.findViewById(R.id.snap_shot);
            baseInfo = (TextView) view.findViewById(R.id.tv_download_baseinfo);
            stateText = (TextView) view.findViewById(R.id.tv_downloaded_state);
            progressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
            checkBox = (CheckBox) view.findViewById(R.id.checked_task);
            statusIcon = (ImageView) view.findViewById(R.id.download_status_switch);
            coverLayout = (LinearLayout) view.findViewById(R.id.frame_cover);

            // The poster is sized once per inflated row, not on every bind.
            sizeImage(snapShot);
        }

        public void bind(RandomVideo video) {
            setTitle(video.title);
            // An OutOfMemoryError from starting the image load is logged and the rest of the row
            // is still bound.
            try {
                ImageLoaderHolder.getImageLoader().displayImage(video.poster, snapShot, imageOptions);
            } catch (OutOfMemoryError e) {
                XLLog.e("ImgLoader", "error = " + e.getMessage());
            }
            int downloadRate = 0;
            Long downloadedSize = 0L;
            Long fileSize = 0L;
            long progress = 0;
            DownloadTaskInfo taskInfo = video.taskInfo;
            // Without task info, the state text, size text, progress and icon are left untouched,
            // so a recycled row keeps what it showed for its previous video.
            if (taskInfo != null) {
                downloadRate = taskInfo.downloadRate;
                fileSize = taskInfo.fileSize;
                downloadedSize = taskInfo.downloadedSize;
                if (fileSize > 0) {
                    // Progress is rounded down using a divisor of fileSize/100 + 1, which is at
                    // least 1. For example, 500 of 1000 bytes gives 500/11 = 45, and a finished
                    // 10000-byte file gives 10000/101 = 99, so state 3 sets 100 itself.
                    progress = downloadedSize / (fileSize / 100 + 1);
                }
                // A state outside 0 to 4 matches no case and leaves the state text, bar and icon
                // as they were.
                switch (taskInfo.state) {
                    case 0: {
                        stateText.setText("等待中");
                        stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
                        setProgressStyle(context, R.drawable.download_progress_bar_style);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.download_icon_wait);
                        break;
                    }
                    case 1: {
                        setProgressStyle(context, R.drawable.download_progress_bar_style);
                        progressBar.setVisibility(View.VISIBLE);
                        String rate = Util.convertFileSize(downloadRate, 0) + "/s";
                        stateText.setText(rate);
                        stateText.setTextColor(context.getResources().getColor(R.color.text_highlight));
                        statusIcon.setImageResource(R.drawable.task_sys_download);
                        ((AnimationDrawable) statusIcon.getDrawable()).start();
                        break;
                    }
                    case 2: {
                        stateText.setText("已暂停");
                        stateText.setTextColor(context.getResources().getColor(R.color.text_highlight));
                        setProgressStyle(context, R.drawable.download_progress_bar_style);
                        progressBar.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.download_icon_pause);
                        break;
                    }
                    case 3: {
                        // State 3 hides the bar, sets progress to 100 and, below, shows only the
                        // total size instead of downloaded/total.
                        progress = 100;
                        progressBar.setVisibility(View.GONE);
                        stateText.setText("下载成功");
                        stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
                        break;
                    }
                    case 4: {
                        stateText.setText("下载失败");
                        stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
                        progressBar.setVisibility(View.VISIBLE);
                        setProgressStyle(context, R.drawable.download_progress_bar_style_failed);
                        statusIcon.setImageResource(R.drawable.download_icon_retry);
                        break;
                    }
                }
                String totalSize = Util.convertFileSize(taskInfo.fileSize, 2);
                if (taskInfo.state == 3) {
                    baseInfo.setText(totalSize);
                } else {
                    String currentSize = Util.convertFileSize(taskInfo.downloadedSize, 2) + "/" + totalSize;
                    baseInfo.setText(currentSize);
                }
                progressBar.setProgress((int) progress);
                // Applied only when task info exists, using the size computed in the constructor.
                setImgParams(itemSize[0], itemSize[1], snapShot);
            }
        }

        /**
         * Builds a label from a DownloadEntry: null gives an empty string, an entry without an
         * episode gives the formatted task name, and an episode gives its name plus a part marker.
         */
        private String taskDescription(DownloadEntry entry) {
            String description = "";
            if (entry == null) {
                description = "";
            } else if (entry.episode != null) {
                description += entry.episode.episodeName;

                int partSize = entry.episode.partSize;
                int partIndex = entry.episode.partIndex;
                String indexInfo = "";
                // One part adds nothing, and two or three parts add one of the shown characters
                // chosen by partIndex. Any other count adds partIndex + 1; for example partSize 5
                // with partIndex 2 appends "3".
                if (partSize == 1) {
                    indexInfo = "";
                } else if (partSize == 2) {
                    indexInfo = partIndex == 0 ? "上" : "下";
                } else if (partSize == 3) {
                    if (partIndex == 0) {
                        indexInfo = "上";
                    } else if (partIndex == 1) {
                        indexInfo = "中";
                    } else {
                        indexInfo = "下";
                    }
                } else {
                    indexInfo = String.valueOf(partIndex + 1);
                }
                description += indexInfo;
            } else {
                description = FileNameFormatter.format(entry.task.name);
            }
            return description;
        }

        private void setTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                // Titles are parsed as HTML, so markup in them is rendered rather than shown; null
                // or empty titles clear the text.
                fileName.setText(Html.fromHtml(title));
            } else {
                fileName.setText("");
            }
        }

        public void setProgressStyle(Context context, int progressStyle) {
            // The old bounds are copied onto the new drawable so it draws at the bar's current
            // size without a new layout.
            Rect bounds = progressBar.getProgressDrawable().getBounds();
            progressBar.setProgressDrawable(context.getResources().getDrawable(progressStyle));
            progressBar.getProgressDrawable().setBounds(bounds);
            int progress = progressBar.getProgress();
            // Stepping the progress up and then down makes the bar redraw with the new drawable;
            // bind sets the real value after its switch.
            progressBar.setProgress(progress + 1);
            progressBar.setProgress(progress - 1);
        }

    }

    class ImageHolder {

        ImageView image;
    }

}
