/*
 * Page base that adds two overflow items to the base fragment menu: item 98 opens
 * QuickResposeCodeActivity once a user is signed in, and item 100 checks for updates through an
 * UpdateManager made in onCreate and released in onDestroy.
 */
package com.alnolia.phone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.alnolia.phone.update.UpdateManager;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.KKToast;

public class KankanToolbarBaseMenuFragment extends KankanToolbarFragment {
    private ProgressDialog progress;
    private UpdateManager mUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lives from onCreate to onDestroy, where release is called.
        mUpdate = new UpdateManager(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, 98, 98, "添加远程设备");
        menu.add(0, 100, 100, "检查更新");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 98: // 添加远程设备
                // With no UserManager or no signed-in user, only a toast is shown.
                if (UserManager.getInstance() == null || UserManager.getInstance().getUser() == null) {
                    KKToast.showText("添加远程设备需要您先登录", Toast.LENGTH_SHORT);
                } else {
                    final Intent intent =
                            new Intent(this.getActivity(), QuickResposeCodeActivity.class);
                    startActivity(intent);
                }

                return true;
            case 100:
                mUpdate.checkUpdate(false);
                return true;

            case 101:
                // Id 101 is consumed with no action, and no item with it is added here.
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUpdate.release();
    }
}
