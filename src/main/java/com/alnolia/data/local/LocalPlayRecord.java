package com.alnolia.data.local;

/**
 * A play of a local file: an offline row of the play_record table.
 */
public class LocalPlayRecord extends PlayRecord {

    /**
     * Whether the record holds no play yet.
     */
    public boolean isNewRecord() {
        return time <= 0;
    }
}
