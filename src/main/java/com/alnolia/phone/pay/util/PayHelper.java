/*
 * Static payment helpers built around one shared listener list. pay runs PayDataManager.pay on the
 * thread pool, toasts the server's message, and when the return code is 0 and a paidType is given
 * passes the result to notifyPayResult, which calls each registered listener in turn.
 * showSinglePayDialog calls pay with no paidType, so single-movie purchases notify nobody;
 * startVipPay opens PayWaysFragment, whose taps call pay as VIP.
 */
package com.alnolia.phone.pay.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.UserPayExchange;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.ui.PayWaysFragment;
import com.alnolia.phone.tab.my.MyDetailFragment;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.KanKanDialog;
import com.xiangchao.kankan.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Payments: the single-pay dialog, the VIP pay page, orders, and the listeners told of each
 * payment that went through.
 */
public final class PayHelper {

    /**
     * Copy-on-write, so a listener may remove itself while notifyPayResult loops, and add or
     * remove may come from any thread.
     */
    private static final List<PayResultListener> listeners = new CopyOnWriteArrayList<PayResultListener>();

    private PayHelper() {
    }

    public static void addPayResultListener(PayResultListener listener) {
        listeners.add(listener);
    }

    public static void removePayResultListener(PayResultListener listener) {
        listeners.remove(listener);
    }

    public static void notifyPayResult(AlixId.AlixPayType type, Object data) {
        for (PayResultListener listener : listeners) {
            listener.onPayResult(type, data);
        }
    }

    /**
     * Fen as yuan with two decimals, such as 1599: "15.99".
     */
    public static String formatPrice(int fen) {
        // Locale.US keeps a dot as the decimal separator whatever the device's locale.
        return String.format(Locale.US, "%.2f", fen / 100.0);
    }

    /**
     * Asks to pay for the movie on its own, then orders its product.
     */
    public static void showSinglePayDialog(Activity activity, Movie movie, int submovieId,
            final VipProduct.Product product) {
        new KanKanDialog.Builder(activity).setTitle("单片购买")
                .setMessage(movie.title + "  " + formatPrice(product.userPrice.price) + "元")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // paidType is null, so listeners are not told of this purchase.
                        pay(String.valueOf(product.id), MyDetailFragment.TYPE_MOVIE, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    public static void startVipPay(Activity activity, Movie movie) {
        Bundle args = new Bundle();
        args.putSerializable("movie", movie);
        KankanToolbarFragmentActivity.startFragment(activity, PayWaysFragment.class, args);
    }

    /**
     * Orders the product off the main thread and tells the answer; when it is paid and paidType is
     * not null, the listeners hear of it.
     */
    public static void pay(final String product, final int from, final AlixId.AlixPayType paidType) {
        new AsyncTask<Void, Void, UserPayExchange>() {
            @Override
            protected UserPayExchange doInBackground(Void... params) {
                return PayDataManager.getInstance().pay(product, from);
            }

            @Override
            protected void onPostExecute(UserPayExchange result) {
                // Null covers both a failed request and a signed-out user, since
                // PayDataManager.pay returns null without a user.
                if (result == null) {
                    KKToast.showText("支付失败，请检查网络", Toast.LENGTH_SHORT);
                    return;
                }
                // Shown for every non-null result, paid or not.
                KKToast.showText(result.data.msg, Toast.LENGTH_SHORT);
                if (result.returnCode == 0 && paidType != null) {
                    notifyPayResult(paidType, result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
