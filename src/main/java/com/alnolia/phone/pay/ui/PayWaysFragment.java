/*
 * Shows the VIP prices, loaded in the background, and orders the tapped one through PayHelper.pay
 * as a VIP payment. It is a PayHelper listener from onCreate until onDestroy and closes its
 * activity when any payment result is announced, whether from its own order or from another page
 * such as the exchange page.
 */
package com.alnolia.phone.pay.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarFragment;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayDataManager;
import com.alnolia.phone.pay.util.PayHelper;
import com.alnolia.phone.pay.util.PayResultListener;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.KKToast;
import com.xiangchao.kankan.R;

/**
 * The VIP pay page: the VIP prices, a tap orders one. The "payFromType" argument is the type of
 * the page that opened it and goes with the order.
 */
public class PayWaysFragment extends KankanToolbarFragment implements AdapterView.OnItemClickListener,
        PayResultListener {

    private ArrayAdapter<String> adapter;
    /**
     * Null until the prices load; indexes match the adapter's rows, since both are filled from the
     * same loop.
     */
    private VipPriceList.Price[] prices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayHelper.addPayResultListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        new AsyncTask<Void, Void, VipPriceList>() {
            @Override
            protected VipPriceList doInBackground(Void... params) {
                return PayDataManager.getInstance().getVipPriceList();
            }

            @Override
            protected void onPostExecute(VipPriceList priceList) {
                // Null means the request failed and shows the network text; a non-zero returnCode
                // shows the server's message. Either way the list stays empty.
                if (priceList == null || priceList.returnCode != 0) {
                    KKToast.showText(priceList == null ? "无法获取最新价格信息，请检查当前网络" : priceList.data.msg, Toast.LENGTH_SHORT);
                    return;
                }
                prices = priceList.data.prices;
                for (VipPriceList.Price price : prices) {
                    // Example: a price of 1599 shows as 15.99 after the name, two spaces between
                    // them.
                    adapter.add(price.name + "  " + PayHelper.formatPrice(price.price) + "元");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.my_detail_vip_buy);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A signed-out user is sent to log in and no order is placed.
        if (!UserManager.getInstance().isLogined()) {
            KKToast.showText("还未登录，请重新登录", Toast.LENGTH_SHORT);
            UserManager.getInstance().login(getActivity(), true);
            return;
        }
        // prices is set by now, since rows exist only after it loads; a missing payFromType
        // argument reads as 0.
        PayHelper.pay(prices[position].id, getArguments().getInt("payFromType"), AlixId.AlixPayType.PAY_TYPE_VIP);
    }

    @Override
    public void onPayResult(AlixId.AlixPayType type, Object data) {
        // A result can arrive after the fragment is detached; getActivity is then null and nothing
        // closes.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing here stops a destroyed fragment from getting results.
        PayHelper.removePayResultListener(this);
    }
}
