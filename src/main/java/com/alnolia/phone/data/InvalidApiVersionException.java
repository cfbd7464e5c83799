package com.alnolia.phone.data;

/**
 * The server no longer serves this version of the app: it must be updated.
 */
public class InvalidApiVersionException extends Exception {

    public InvalidApiVersionException(String message) {
        super(message);
    }
}
