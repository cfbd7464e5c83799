package com.alnolia.phone.data;

import android.content.Context;

import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.remote.RemainSpaceResponse;
import com.alnolia.phone.data.remote.RemoteTaskOperationResponse;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * The content API's movie lists and hot data, the trial-account service, a user's VIP info,
 * tickets and exchanges, and the remote-download service's tasks.
 */
public class DataProxy {

    public static final String API = "https://video-api.example/content/";
    private static final String USER_API = "https://video-api.example/";
    /** The remote-download service. */
    public static final String REMOTE_API = USER_API + "remote/";
    private static final String TRIAL_URL = "https://api.videoapp.example/user/trial";
    /** The rtn of an answer that this version of the app is no longer served. */
    private static final int RTN_INVALID_API_VERSION = 4;

    private static final DataProxy instance = new DataProxy();

    private InfoHotData infoHotData;

    public static DataProxy getInstance() {
        return instance;
    }

    /**
     * The URL of a channel's movie list, to which getMoviesByFilter adds filters and paging.
     */
    public static String getCategoryMovieListUrl(String channel) {
        return API + ("vip".equals(channel) ? "vip_movies" : "movies") + "?channel=" + channel;
    }

    /**
     * One page of the list at url with each filter's chosen value, such as sort=hot&area=美国.
     */
    public MovieList getMoviesByFilter(String url, Filter[] filters, int pageIndex, int pageSize) {
        StringBuilder builder = new StringBuilder(url);
        if (filters != null) {
            for (Filter filter : filters) {
                if (filter != null && filter.getSelectedValue() != null) {
                    builder.append('&').append(filter.name).append('=').append(encode(filter.getSelectedValue().value));
                }
            }
        }
        builder.append("&page=").append(pageIndex).append("&size=").append(pageSize);
        return (MovieList) URLLoader.getInstance().loadObject(builder.toString(),
                new TypeToken<Response<MovieList>>() {
                }.getType());
    }

    /**
     * The VIP list answers a page of items and its total count only; vipOnly leaves out the free
     * movies.
     */
    public MovieList getVipMoviesByFilter(String url, Filter[] filters, int pageIndex, int pageSize, boolean vipOnly) {
        return getMoviesByFilter(url + "&vip_only=" + (vipOnly ? 1 : 0), filters, pageIndex, pageSize);
    }

    public InfoHotData getInfoHotData() {
        return infoHotData;
    }

    public void setInfoHotData(InfoHotData infoHotData) {
        this.infoHotData = infoHotData;
    }

    /**
     * Loads the home page's hot data and keeps it, with a copy in the "DataCache" preferences that
     * the home page reads first; a failed load keeps what was there.
     */
    public void loadInfoHotData() throws InvalidApiVersionException {
        InfoHotData loaded = loadChannelInfoHotData(API + "hot?channel=");
        if (loaded != null) {
            infoHotData = loaded;
            PhoneKankanApplication.instance.getSharedPreferences("DataCache", Context.MODE_PRIVATE).edit()
                    .putString("InfoHotData", new Gson().toJson(loaded)).apply();
        }
    }

    /**
     * The hot data at url, such as a channel's recommend_url; null when the request fails.
     */
    public InfoHotData loadChannelInfoHotData(String url) throws InvalidApiVersionException {
        Response<?> response = URLLoader.getInstance().loadResponse(url + "&productver=" + encode(Util.getClientVersion()),
                null, new TypeToken<Response<InfoHotData>>() {
                }.getType());
        if (response != null && response.rtn == RTN_INVALID_API_VERSION) {
            throw new InvalidApiVersionException(response.msg);
        }
        return response != null && response.rtn == 0 ? (InfoHotData) response.data : null;
    }

    /**
     * The trial account the trial service offers to the device; null when it offers none. Blocks.
     */
    public KonkaUserInfo getKonkaUserInfo(String deviceId) {
        return (KonkaUserInfo) URLLoader.getInstance().loadObject(TRIAL_URL, "deviceid=" + encode(deviceId),
                new TypeToken<Response<KonkaUserInfo>>() {
                }.getType());
    }

    /**
     * The user's VIP state and balance.
     */
    public VipInfo getVipInfo(String imei, String clientVersion, User user) {
        return (VipInfo) URLLoader.getInstance().loadObject(USER_API + "user/vipinfo?imei=" + encode(imei)
                + "&ver=" + encode(clientVersion) + "&" + userParams(user), new TypeToken<Response<VipInfo>>() {
        }.getType());
    }

    /**
     * One page of the user's tickets of a type, with their count.
     */
    public TicketList getTicketList(int status, int type, int page, int size, User user) {
        return (TicketList) URLLoader.getInstance().loadObject(USER_API + "pay/tickets?status=" + status
                + "&type=" + type + "&page=" + page + "&size=" + size + "&" + userParams(user),
                new TypeToken<Response<TicketList>>() {
                }.getType());
    }

    /**
     * Redeems an exchange code for the product; play comes already encoded.
     */
    public UserPayExchange getPayExchange(String code, String productId, String from, String play, User user) {
        return (UserPayExchange) URLLoader.getInstance().loadObject(USER_API + "pay/exchange", "code=" + encode(code)
                + "&productid=" + encode(productId) + "&from=" + encode(from) + "&play=" + play + "&"
                + userParams(user), new TypeToken<Response<UserPayExchange>>() {
        }.getType());
    }

    /**
     * The device's tasks that the filter keeps (4: the unfinished ones); null when the request
     * fails. This and the calls below return the whole answer, whatever its rtn.
     */
    public TasksListResponse getFilteredDeviceTasksList(String pid, int filter) {
        return (TasksListResponse) URLLoader.getInstance().loadResponse(REMOTE_API + "tasks?pid=" + encode(pid)
                + "&filter=" + filter, null, TasksListResponse.class);
    }

    /**
     * The free space of the device's folder.
     */
    public RemainSpaceResponse queryDevicesSpace(String pid, String path) {
        return (RemainSpaceResponse) URLLoader.getInstance().loadResponse(REMOTE_API + "space?pid=" + encode(pid)
                + "&path=" + encode(path), null, RemainSpaceResponse.class);
    }

    public RemoteTaskOperationResponse pauseRemoteDownLoadTask(String pid, Task task) {
        return remoteTaskOperation("pause", pid, Collections.singletonList(task));
    }

    public RemoteTaskOperationResponse startRemoteDownLoadTask(String pid, Task task) {
        return remoteTaskOperation("start", pid, Collections.singletonList(task));
    }

    public RemoteTaskOperationResponse deleteRemoteDownLoadTask(String pid, List<Task> tasks) {
        return remoteTaskOperation("delete", pid, tasks);
    }

    private RemoteTaskOperationResponse remoteTaskOperation(String operation, String pid, List<Task> tasks) {
        StringBuilder ids = new StringBuilder();
        for (Task task : tasks) {
            ids.append(ids.length() > 0 ? "," : "").append(task.id);
        }
        return (RemoteTaskOperationResponse) URLLoader.getInstance().loadResponse(REMOTE_API + operation,
                "pid=" + encode(pid) + "&ids=" + ids, RemoteTaskOperationResponse.class);
    }

    /**
     * The user's id and session token as request parameters.
     */
    public static String userParams(User user) {
        return "userid=" + encode(user.id) + "&token=" + encode(UserTokenProvider.getInstance().getToken(user));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
