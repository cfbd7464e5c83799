package com.alnolia.phone.orc;

import android.os.Bundle;

import com.alnolia.phone.KankanToolbarActivity;

/**
 * Adds a remote download device by its QR code; this build has no camera scanner, so it shows its
 * title only.
 */
public class QuickResposeCodeActivity extends KankanToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCentralTitle("添加远程设备");
    }
}
