package com.alnolia.phone.tab.my;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

/**
 * Crops a picture into the avatar; this build has no cropper, so it shows what it was handed: the
 * source "type" (1 camera, 0 gallery), the "filePath" and the page it came "from".
 */
public class CropPicActivity extends KankanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentText("裁剪头像\n类型 " + getIntent().getIntExtra("type", -1) + "\n" + getIntent().getStringExtra("filePath")
                + "\n来自 " + getIntent().getIntExtra("from", 0));
    }
}
