/*
 * Lists every local video from LocalVideoDao by name in a multiple-choice list. The send item in
 * the menu collects the checked videos and hands them to the target fragment, which must be the
 * WifiDirectDisoverFragment set by pickFiles, then closes. videos and the adapter's names are
 * built in one order, which the checked positions rely on.
 */
package com.alnolia.phone.local.wifidirect;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.util.KKToast;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi Direct file picker, which handles the toolbar's back itself: the local videos to
 * send, handed to the discovery page that opened it.
 */
public class WifiDirectSelectFileFragment extends KankanToolbarFragment {

    /**
     * Used both as the item's id and as its order in the menu.
     */
    private static final int MENU_SEND = 110;

    private ListView listView;
    private List<LocalVideo> videos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifidirect_select_file, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.wifi_direct_select_file);
        videos = new LocalVideoDao().find();
        List<String> names = new ArrayList<String>();
        for (LocalVideo video : videos) {
            names.add(video.name);
        }
        listView = (ListView) getView().findViewById(R.id.wifi_direct_file_list);
        // The empty view shows in place of the list when there are no local videos.
        listView.setEmptyView(getView().findViewById(R.id.wifi_direct_file_empty));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, MENU_SEND, MENU_SEND, R.string.send_videos).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_SEND) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<LocalVideo> chosen = new ArrayList<LocalVideo>();
        // Positions that were checked and then unchecked stay in this array as false, so each
        // index is tested with get rather than counted.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < videos.size(); i++) {
            if (checked.get(i)) {
                chosen.add(videos.get(i));
            }
        }
        // With nothing checked the page stays open, only a toast is shown, and nothing reaches the
        // discovery page.
        if (chosen.isEmpty()) {
            KKToast.showText(getString(R.string.wifi_direct_select_none), Toast.LENGTH_SHORT);
        } else {
            ((WifiDirectDisoverFragment) getTargetFragment()).onFilesSelected(chosen);
            // Closes only after the handoff, so the discovery page already holds the files when it
            // shows again.
            finish();
        }
        return true;
    }

    /**
     * Back to the discovery page, sending nothing.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
