/*
 * Guards a privacy folder under external storage with a PIN kept in PreferenceManager. The title
 * set in onActivityCreated depends on whether a PIN is saved; each entry reaching onPswEntered is
 * either checked against it or, with none saved, taken as the first or confirming entry of a new
 * one, and a match calls showFolder, which hides the PIN view and lists the folder's videos.
 */
package com.alnolia.phone.local.privacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.local.LocalVideoScanner;
import com.alnolia.phone.local.privacy.widget.PrivacyPswView;
import com.alnolia.phone.util.PreferenceManager;
import com.xiangchao.kankan.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The privacy folder: a 4-digit PIN, set the first time by entering it twice, then its videos.
 * The folder holds a .nomedia file, so the local video scan leaves it out.
 */
public class PrivacyFolderFragment extends KankanToolbarFragment implements PrivacyPswView.PswEditListener {

    private PrivacyPswView pswView;
    /**
     * The first entry of a new PIN while it waits for confirmation; reset to null on a mismatch.
     */
    private String firstPsw;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_folder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.privacy_folder);
        pswView = (PrivacyPswView) getView().findViewById(R.id.privacy_psw_view);
        pswView.setOnEditListener(this);
        pswView.setTitleText(PreferenceManager.instance().retrivePrivacyPassword() == null
                ? R.string.privacy_psw_set : R.string.privacy_psw_input);
    }

    @Override
    public void onPswEntered(String psw) {
        // Entries that arrive after the fragment is detached are dropped.
        if (getActivity() == null) {
            return;
        }
        String saved = PreferenceManager.instance().retrivePrivacyPassword();
        // Cleared before every branch, so each outcome starts from an empty input.
        pswView.clearInput();
        if (saved != null) {
            if (saved.equals(psw)) {
                showFolder();
            } else {
                pswView.setNotice(R.string.privacy_psw_wrong);
            }
        } else if (firstPsw == null) {
            firstPsw = psw;
            pswView.clearNotice();
            pswView.setTitleText(R.string.privacy_psw_again);
        } else if (firstPsw.equals(psw)) {
            PreferenceManager.instance().savePrivacyPassword(psw);
            showFolder();
        } else {
            firstPsw = null;
            pswView.setTitleText(R.string.privacy_psw_set);
            pswView.setNotice(R.string.privacy_psw_mismatch);
        }
    }

    private void showFolder() {
        pswView.hideKeyboard();
        pswView.setVisibility(View.GONE);
        File folder = new File(Environment.getExternalStorageDirectory(), "privacy");
        // Creating the folder and its .nomedia file on each showing does nothing when they exist;
        // a failed create is only logged and the list still shows.
        folder.mkdirs();
        try {
            new File(folder, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final List<File> files = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        File[] children = folder.listFiles();
        // Only files directly in the folder are listed; subfolders are not entered, and a null
        // listing gives an empty list.
        for (File file : children != null ? children : new File[0]) {
            if (LocalVideoScanner.isVideo(file)) {
                files.add(file);
                names.add(file.getName());
            }
        }
        ListView listView = (ListView) getView().findViewById(R.id.privacy_list);
        listView.setEmptyView(getView().findViewById(R.id.privacy_empty));
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // files and names are filled together, so the clicked position indexes the same
                // file.
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(files.get(position)), "video/*"));
            }
        });
    }
}
