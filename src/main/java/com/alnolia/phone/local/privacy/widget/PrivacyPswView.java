/*
 * Shows a four-character code entry made of four display boxes fed by one EditText that receives
 * all typing. A TextWatcher copies each new character into the box at its index and blanks every
 * box when the text empties. Once exactly four characters are present, it hands the code to a
 * PswEditListener 200 ms later. The keyboard is requested after construction and again on any
 * click of the input area or a box, and setNotice swaps in a message and shakes it.
 */
package com.alnolia.phone.local.privacy.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.util.ViewUtil;
import com.xiangchao.kankan.R;

public class PrivacyPswView extends RelativeLayout implements View.OnClickListener {

    private TextView titleText;
    private TextView noticeText;
    private View inputLayout;
    private EditText pswEditText;
    private PswEditListener editListener;

    /**
     * Box ids in display order; getPswBox(i) maps text index i to the box at pswBoxIds[i], and the
     * loops and the watcher assume exactly four entries.
     */
    private int[] pswBoxIds = new int[]{
            R.id.privacy_psw_ed_0, R.id.privacy_psw_ed_1,
            R.id.privacy_psw_ed_2, R.id.privacy_psw_ed_3,
    };

    public PrivacyPswView(Context context) {
        this(context, null);
    }

    public PrivacyPswView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyPswView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.privacy_psw_view, this);
        initViews();
        showKeyboard();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.privacy_psw_title_tv);
        noticeText = (TextView) findViewById(R.id.privacy_psw_notice_tv);

        inputLayout = findViewById(R.id.privacy_psw_view_ll);
        inputLayout.setOnClickListener(this);

        EditText box;
        for (int i = 0; i < 4; i++) {
            box = getPswBox(i);
            box.setOnClickListener(this);
        }

        pswEditText = (EditText) findViewById(R.id.privacy_psw_view_et);

        pswEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text, for example through clearInput, arrives as an empty sequence
                // and blanks all four boxes at once.
                if (s.length() == 0) {
                    for (int i = 0; i < 4; i++) {
                        getPswBox(i).setText("");
                    }
                } else {
                    // Only the box at the change position is updated, with everything from there
                    // to the end: typing a third character after "12" gives start 2, so box 2
                    // shows "3"; deleting it gives s "12" and start 2, so box 2 gets the empty
                    // subsequence.
                    getPswBox(start).setText(s.subSequence(start, s.length()));
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Fires only at length exactly 4, and the string is read when the delayed runnable
                // runs, so it reflects the text 200 ms after the fourth character.
                if (editListener != null && editable != null && editable.length() == 4) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editListener.onPswEntered(editable.toString());
                        }
                    }, 200);
                }
            }
        });
    }

    private EditText getPswBox(int index) {
        return (EditText) findViewById(pswBoxIds[index]);
    }

    private void showKeyboard() {
        // Focus and the keyboard are requested 200 ms later instead of at once; onClick repeats
        // this call so a tap on the boxes reopens the keyboard.
        pswEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                pswEditText.setFocusable(true);
                pswEditText.requestFocus();
                ViewUtil.showSoftKeyboard(pswEditText);
            }
        }, 200);
    }

    public Editable getText() {
        return pswEditText.getText();
    }

    public void clearInput() {
        pswEditText.setText("");
    }

    public void setOnEditListener(PswEditListener editListener) {
        this.editListener = editListener;
    }

    public void setTitleText(int resId) {
        titleText.setText(resId);
    }

    public void setNotice(int resId) {
        showNotice(noticeText, resId);
    }

    public void clearTitle() {
        titleText.setText("");
    }

    public void clearNotice() {
        noticeText.setText("");
    }

    @Override
    public void onClick(View view) {
        showKeyboard();
    }

    public void hideKeyboard() {
        ViewUtil.hideSoftKeyboard(pswEditText);
    }

    // Sets the notice text and shakes it horizontally
    private void showNotice(TextView noticeTextView, int resId) {
        noticeTextView.setText(resId);
        // CycleInterpolator(5) drives the 0 to 10 pixel translation as five sine swings over 1000
        // ms, 200 ms each, so the text moves up to 10 pixels either side of its place and ends
        // where it started.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(1000);
        shake.setInterpolator(new CycleInterpolator(5));
        noticeTextView.startAnimation(shake);
    }

    public interface PswEditListener {
        void onPswEntered(String psw);
    }
}
