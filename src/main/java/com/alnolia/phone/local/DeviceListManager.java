package com.alnolia.phone.local;

import android.os.AsyncTask;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.remote.Device;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Loads the user's remote download devices from the remote-download service.
 */
public class DeviceListManager {

    private static final DeviceListManager instance = new DeviceListManager();

    public interface DeviceListListener {
        /**
         * The devices, on the main thread; null when the load failed or there is none.
         */
        void onDevicesChanged(List<Device> devices);
    }

    public static DeviceListManager getInstance() {
        return instance;
    }

    /**
     * Loads the devices and hands them to the listener once.
     */
    public void addListener(final DeviceListListener listener) {
        new AsyncTask<Void, Void, List<Device>>() {
            @Override
            @SuppressWarnings("unchecked")
            protected List<Device> doInBackground(Void... params) {
                return (List<Device>) URLLoader.getInstance().loadObject(DataProxy.REMOTE_API + "devices",
                        new TypeToken<Response<List<Device>>>() {
                        }.getType());
            }

            @Override
            protected void onPostExecute(List<Device> devices) {
                listener.onDevicesChanged(devices == null || devices.isEmpty() ? null : devices);
            }
        }.execute();
    }
}
