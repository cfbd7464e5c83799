package com.alnolia.phone.data;

import java.io.Serializable;

/**
 * A channel's sort orders and filters.
 */
public class Category implements Serializable {
    public Filter orders;
    public Filter[] filters;
}
