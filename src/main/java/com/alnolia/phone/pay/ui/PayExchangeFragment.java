/*
 * Lets the user type an exchange code and redeem it in the background for the movie from the
 * arguments, if any. onClick checks the code, locks the input through setWaiting and runs an
 * AsyncTask calling DataProxy.getPayExchange for the signed-in user; onPostExecute unlocks the
 * input and shows the outcome. A success notifies PayHelper listeners as a VIP payment and closes
 * the activity; a refusal shows the server's message and keeps the page open.
 */
package com.alnolia.phone.pay.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.UserPayExchange;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayHelper;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.Util;
import com.xiangchao.kankan.R;

/**
 * Redeems an exchange code (a card) for the movie handed as the "movie" argument, or for none.
 */
public class PayExchangeFragment extends KankanToolbarFragment implements View.OnClickListener {

    private Movie movie;
    private EditText codeEdit;
    private ProgressBar progress;
    private TextView tips;
    private Button exchangeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; the request then sends empty movie and product ids.
        movie = (Movie) getArguments().getSerializable("movie");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.pay_exchange_dialog, container, false);
        codeEdit = (EditText) view.findViewById(R.id.pay_edit_text);
        progress = (ProgressBar) view.findViewById(R.id.pay_loading_progress);
        tips = (TextView) view.findViewById(R.id.pay_tips_text);
        // The button is built in code and appended as the last child of the inflated layout.
        exchangeButton = new Button(getActivity());
        exchangeButton.setText("兑换");
        exchangeButton.setOnClickListener(this);
        view.addView(exchangeButton);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.please_enter_exchange_number);
    }

    @Override
    public void onClick(View v) {
        final String code = codeEdit.getText().toString().trim();
        tips.setVisibility(View.VISIBLE);
        // Input made only of spaces is empty after trim and sends nothing.
        if (TextUtils.isEmpty(code)) {
            tips.setText(R.string.vouchers_pay_exchange_null_tips);
            return;
        }
        // Disables the field and button, so a second click cannot start another request while one
        // runs.
        setWaiting(true);
        tips.setText(R.string.vouchers_pay_loading_exchange_tips);
        // Runs on the thread pool executor, so it does not queue behind other serial AsyncTasks.
        new AsyncTask<Void, Void, UserPayExchange>() {
            @Override
            protected UserPayExchange doInBackground(Void... params) {
                User user = UserManager.getInstance().getUser();
                String id = movie != null ? String.valueOf(movie.id) : "";
                String productId = movie != null ? String.valueOf(movie.productId) : "";
                // A signed-out user gives null without any request, which onPostExecute shows as
                // the network error text.
                return user == null ? null : DataProxy.getInstance().getPayExchange(code, productId, "",
                        "fref_android,%3b" + id + "%3b" + Util.getClientVersion(), user);
            }

            @Override
            protected void onPostExecute(UserPayExchange exchange) {
                setWaiting(false);
                if (exchange == null) {
                    tips.setText(R.string.vouchers_pay_net_error_tips);
                } else if (exchange.returnCode == 0) {
                    KKToast.showText("兑换观影券成功", Toast.LENGTH_SHORT);
                    // Any PayWaysFragment still registered hears this and finishes its own
                    // activity.
                    PayHelper.notifyPayResult(AlixId.AlixPayType.PAY_TYPE_VIP, exchange);
                    getActivity().finish();
                } else {
                    // A non-zero returnCode shows the server's message from exchange.data, and the
                    // field stays enabled for another try.
                    KKToast.showText(exchange.data.msg, Toast.LENGTH_LONG);
                    tips.setText(R.string.vouchers_pay_exchange_tips);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setWaiting(boolean waiting) {
        progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
        codeEdit.setEnabled(!waiting);
        exchangeButton.setEnabled(!waiting);
    }
}
