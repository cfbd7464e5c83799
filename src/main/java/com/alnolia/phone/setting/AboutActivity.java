/*
 * Hosts the About screen fragment and, on builds other than the formal release, adds a hidden
 * crash-log viewer opened by two quick two-finger taps. onTouchEvent counts the taps, and
 * showLogList lists the ".log" files of the crash folder, newest first, in a landscape overlay
 * inserted into the content root. Tapping a name puts that log's text above the list, and a long
 * press copies it to the clipboard. The flags logShown and contentShown record which layers are
 * showing, and onBackPressed removes them one per press before the activity itself is closed.
 */
package com.alnolia.phone.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.util.KKToast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;

public class AboutActivity extends KankanToolbarActivity {

    /**
     * Largest gap between two two-finger taps that still counts as a double tap; a longer gap
     * restarts the count at 1.
     */
    private final int clickIntervalMs = 300;
    private int clickCount = 0;
    /**
     * Zero means no tap has been recorded yet; it is set back to zero after the list opens, so the
     * next tap starts a new sequence.
     */
    private long lastClickTime = 0;
    /**
     * True while the list overlay sits at index 1 of contentRoot; onBackPressed removes that index
     * when it clears this flag.
     */
    private boolean logShown = false;
    /**
     * Worked out once, when the class loads, from the external storage path.
     */
    private static final String crashLogDir = Environment.getExternalStorageDirectory().getPath() + "/TDDOWNLOAD/crash/";
    /**
     * True while a log's text view sits at index 0 of logListContainer, above the file names.
     */
    private boolean contentShown = false;
    private ViewGroup contentRoot = null;
    private LinearLayout logListContainer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(this);
        super.onCreate(savedInstanceState);
        setContentFragment(AboutFragment.class);
    }

    // On non-release builds, two quick two-finger taps open the crash log list.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (PhoneKankanApplication.buildVersion != PhoneKankanApplication.BUILD_VERSION.FORMAL) {
            int touchCount = event.getPointerCount();
            int touchAction = event.getActionMasked();
            // A tap is counted when one of exactly two fingers lifts. For example, a first lift at
            // t=0 sets the count to 1; a second lift at t=250 is under 300 ms, so the count
            // becomes 2 and the list opens; a second lift at t=400 would reset the count to 1
            // instead.
            if (touchCount == 2 && touchAction == MotionEvent.ACTION_POINTER_UP) {
                if (lastClickTime == 0) {
                    lastClickTime = System.currentTimeMillis();
                    clickCount = 1;
                } else {
                    if ((System.currentTimeMillis() - lastClickTime) < clickIntervalMs) {
                        ++clickCount;
                    } else {
                        clickCount = 1;
                    }
                    lastClickTime = System.currentTimeMillis();
                }
                if (clickCount >= 2) {
                    showLogList();
                    lastClickTime = 0;
                    clickCount = 0;
                    return true;
                }
            }
        }
        return false;
    }

    private void showLogList() {
        // listFiles returns null if the folder is missing or unreadable, so null is treated the
        // same as an empty folder below.
        File[] logFileArray = new File(crashLogDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".log");
            }
        });
        if (logFileArray == null || logFileArray.length == 0) {
            KKToast.showText("暂无日志", Toast.LENGTH_LONG);
            return;
        }
        // Sorts newest first, so the most recent crash is at the top.
        Arrays.sort(logFileArray, new ModifiedTimeComparator());

        // The list goes in at index 1 of this view, so the view must already have a child at index
        // 0; onBackPressed removes the same index.
        contentRoot = (ViewGroup) getContentRoot(this);
        final ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

        scrollView.setLayoutParams(layoutParams);
        scrollView.setBackgroundColor(Color.BLUE);
        logListContainer = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        logListContainer.setLayoutParams(params);
        logListContainer.setOrientation(LinearLayout.VERTICAL);
        for (final File file : logFileArray) {
            TextView tv = new TextView(this);
            tv.setText(file.getName());
            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv.setTextSize(20f);
            tv.setTextColor(Color.WHITE);
            logListContainer.addView(tv);
            final Activity activity = this;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the log that is already open, so at most one log text is shown above
                    // the list at a time.
                    if (contentShown) {
                        logListContainer.removeViewAt(0);
                        contentShown = false;
                    }

                    ScrollView sv = new ScrollView(activity);
                    sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    sv.setBackgroundColor(Color.BLUE);
                    TextView contentTV = new TextView(activity);
                    contentTV.setTextColor(Color.WHITE);
                    contentTV.setSingleLine(false);
                    try {
                        // If the copy fails, readStream returns null and the view shows no text; a
                        // missing file is only printed.
                        contentTV.setText(readStream(new FileInputStream(file)));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    sv.addView(contentTV);
                    logListContainer.addView(sv, 0);
                    // Scrolls to the top so that the text just inserted at index 0 is in view.
                    scrollView.scrollTo(0, 0);
                    contentShown = true;
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    try {
                        String log = readStream(new FileInputStream(file));
                        cmb.setText(log);
                        // The toast appears only when the read succeeded; on failure the clipboard
                        // is given null.
                        if (log != null) {
                            KKToast.showText("Log已复制到剪切板", Toast.LENGTH_LONG);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        // Hides the action bar and forces landscape while the list is open; onBackPressed restores
        // portrait and the action bar.
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        scrollView.addView(logListContainer);
        contentRoot.addView(scrollView, 1);
        logShown = true;
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one layer: first the open log text, then the whole list, and only then
        // the normal back behaviour.
        if (contentShown) {
            logListContainer.removeViewAt(0);
            contentShown = false;
        } else if (logShown) {
            contentRoot.removeViewAt(1);
            logShown = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Copies the whole stream into a String with IOUtils, using the platform's default charset.
     * Returns null for a null stream or a failed copy. Both the stream and the writer are closed
     * whatever happens.
     */
    private String readStream(InputStream is) {
        String result = null;
        StringWriter writer = null;
        if (is != null) {
            writer = new StringWriter();

            try {
                IOUtils.copy(is, writer);
                result = writer.toString();

            } catch (IOException e1) {
                return result;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    private View getContentRoot(Activity activity) {
        // Returns the first child of the window's content frame, which is the root of the layout
        // set by the activity.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private class ModifiedTimeComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            return compareLastModified((File) object1, (File) object2);
        }

        /**
         * Uses l2 - l1 so that a later time sorts first: with l1=100 and l2=200 the result is 1,
         * which puts f1 after f2. The long difference is reduced to -1, 0 or 1 instead of being
         * cast to int, because such a cast could overflow and flip the sign.
         */
        public int compareLastModified(File f1, File f2) {
            long l1 = f1.lastModified();
            long l2 = f2.lastModified();
            long result = l2 - l1;
            if (result < 0)
                return -1;
            else if (result > 0)
                return 1;
            else
                return 0;
        }
    }
}
