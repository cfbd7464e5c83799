package com.alnolia.phone.data.remote;

import com.alnolia.phone.data.Response;

/**
 * The free space of a device's download folders.
 */
public class RemainSpaceResponse extends Response<Void> {
    public Space[] space;

    public static class Space {
        /** Bytes. */
        public long remain;
    }
}
