package com.alnolia.phone.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.tab.my.MyDetailFragment;
import com.alnolia.phone.util.KKToast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiangchao.kankan.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Signs in against the account service. The signed-in user is kept in the preferences, so the
 * session outlasts the process.
 */
public class UserManager {

    private static final String LOGIN_URL = "https://video-api.example/user/login";
    private static final String KEY_USER = "user";

    private static final UserManager instance = new UserManager();

    private final Gson gson = new Gson();

    public static UserManager getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PhoneKankanApplication.instance.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when signed out.
     */
    public User getUser() {
        return gson.fromJson(preferences().getString(KEY_USER, null), User.class);
    }

    public boolean isLogined() {
        return getUser() != null;
    }

    /**
     * Forgets the signed-in user and the VIP info saved for the sign-in.
     */
    public void logout() {
        preferences().edit().remove(KEY_USER).commit();
        UserTokenProvider.getInstance().clear();
    }

    /**
     * Shows the sign-in form; fromPay tells that a purchase asked for it. The page that asked is
     * made afresh once signed in, so it shows the signed-in state and loads what it loads on
     * resume.
     */
    public void login(Activity activity, boolean fromPay) {
        showLoginForm(activity, activity);
    }

    /**
     * Signs in off the main thread and tells the result in a toast.
     */
    public void login(String username, String password) {
        login(username, password, null);
    }

    private void login(final String username, final String password, final Activity askedBy) {
        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... params) {
                try {
                    String body = "username=" + URLEncoder.encode(username, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8");
                    return (User) URLLoader.getInstance().loadObject(LOGIN_URL, body,
                            new TypeToken<Response<User>>() {
                            }.getType());
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(User user) {
                if (user != null) {
                    preferences().edit().putString(KEY_USER, gson.toJson(user)).commit();
                    KKToast.showText("登录成功", Toast.LENGTH_SHORT);
                    if (askedBy != null && !askedBy.isFinishing()) {
                        askedBy.recreate();
                    }
                } else {
                    KKToast.showText("登录失败，请检查帐号和密码", Toast.LENGTH_SHORT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A user with a token sees the account and can open its page; otherwise the sign-in form is
     * shown.
     */
    public void showUserDialog(final Activity activity, final User user, String token) {
        if (user != null && token != null) {
            new AlertDialog.Builder(activity).setTitle("当前帐号")
                    .setMessage(user.nickName != null ? user.nickName : user.username)
                    .setNeutralButton("帐号信息", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle args = new Bundle();
                            args.putInt("type", MyDetailFragment.TYPE_ACCOUNT);
                            args.putString("nickname", user.nickName);
                            args.putString("avatar", user.avatar);
                            KankanToolbarFragmentActivity.startFragment(activity, MyDetailFragment.class, args);
                        }
                    })
                    .setPositiveButton("确定", null).show();
            return;
        }
        showLoginForm(activity, null);
    }

    private void showLoginForm(Activity activity, final Activity askedBy) {
        final View form = View.inflate(activity, R.layout.user_login_dialog, null);
        new AlertDialog.Builder(activity).setTitle("登录").setView(form)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(((EditText) form.findViewById(R.id.login_username)).getText().toString(),
                                ((EditText) form.findViewById(R.id.login_password)).getText().toString(), askedBy);
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
