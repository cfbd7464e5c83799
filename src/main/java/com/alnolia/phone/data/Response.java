package com.alnolia.phone.data;

/**
 * The envelope of every API answer: rtn 0 means success, and data holds the answer's content.
 */
public class Response<T> {
    public int rtn;
    public String msg;
    public T data;
}
