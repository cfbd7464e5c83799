/*
 * Stand-in for the request client of an outside library that no registry serves: a request is a
 * GET sent by HttpRequester.
 */
package com.cnet;

import com.alnolia.phone.data.request.MCallback;
import com.alnolia.phone.data.request.MReqeust;

public final class NetClient {

    private NetClient() {
    }

    public static void request(String url, MReqeust request, MCallback callback) {
        HttpRequester.get(url, request, callback);
    }
}
