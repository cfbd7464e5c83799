package com.alnolia.phone.data.remote;

import com.alnolia.phone.data.Response;

/**
 * The answer to pausing, starting or deleting tasks of a device; rtn 101 when it is offline.
 */
public class RemoteTaskOperationResponse extends Response<Void> {
}
