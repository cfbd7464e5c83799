package com.alnolia.phone.data.remote;

import com.alnolia.phone.data.Response;

/**
 * The answer listing a device's tasks; rtn 101 when the device is offline.
 */
public class TasksListResponse extends Response<Void> {
    public Task[] tasks;
}
