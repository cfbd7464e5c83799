package com.alnolia.phone.tab.my;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

/**
 * The user's tickets (coupons) of the "ticket_type" extra; this build has no ticket list screen,
 * so it shows the type it was handed.
 */
public class VouchersActivity extends KankanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentText("观影券\n类型 " + getIntent().getIntExtra("ticket_type", 0));
    }
}
