/*
 * Finds video files under external storage that the local video table lacks, on a background
 * thread, then lets the user check some in a multi-choice dialog. startImport scans and subtracts
 * the stored paths; onPostExecute either toasts that nothing is new or hands the list to
 * showChoice, whose confirm button inserts each checked file and fires ADD_EXTERNAL_VIDEO_EVENT so
 * the local list can reload.
 */
package com.alnolia.phone.fileimport;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.event.EventCenter;
import com.alnolia.phone.local.LocalVideoFragment;
import com.alnolia.phone.local.LocalVideoScanner;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.KanKanDialog;
import com.xiangchao.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports video files from storage that the local video list lacks: the user picks them in a
 * dialog, they are stored, and the list hears ADD_EXTERNAL_VIDEO_EVENT.
 */
public class FileImportManager {

    /**
     * Holds no state, so overlapping imports share nothing here but the table.
     */
    private static final FileImportManager instance = new FileImportManager();

    public static FileImportManager getInstance() {
        return instance;
    }

    public void startImport(final Activity activity) {
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... params) {
                List<File> files = LocalVideoScanner.findVideos(Environment.getExternalStorageDirectory());
                for (LocalVideo video : new LocalVideoDao().find()) {
                    // File equality compares path strings, so a file is dropped only when its path
                    // matches a stored path exactly.
                    files.remove(new File(video.path));
                }
                return files;
            }

            @Override
            protected void onPostExecute(List<File> files) {
                if (files.isEmpty()) {
                    KKToast.showText(activity.getString(R.string.import_no_video), Toast.LENGTH_SHORT);
                } else if (!activity.isFinishing()) {
                    showChoice(activity, files);
                }
            }
        }.execute();
    }

    private void showChoice(Activity activity, final List<File> files) {
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            // Each file lies under the storage root, so cutting the root's length leaves a path
            // relative to it: root "/root" and file "/root/Movies/a.mp4" give "/Movies/a.mp4".
            names.add(file.getPath().substring(Environment.getExternalStorageDirectory().getPath().length()));
        }
        final ListView listView = new ListView(activity);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, names));
        KanKanDialog.Builder builder = new KanKanDialog.Builder(activity);
        builder.setTitle(R.string.import_videos);
        builder.setView(listView);
        builder.setPositiveButton(R.string.import_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                LocalVideoDao videoDao = new LocalVideoDao();
                // names was built in the order of files, so position i of the list is
                // files.get(i); unchecked positions read false.
                for (int i = 0; i < files.size(); i++) {
                    if (checked.get(i)) {
                        videoDao.insert(LocalVideoScanner.toVideo(files.get(i)));
                    }
                }
                // Fired even when nothing was checked.
                EventCenter.getInstance().fireEvent(FileImportManager.this, LocalVideoFragment.ADD_EXTERNAL_VIDEO_EVENT);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
