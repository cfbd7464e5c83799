package com.alnolia.phone.data;

import java.io.Serializable;

/**
 * One filter of a channel, such as its sort order or its genre, with the value the user chose.
 */
public class Filter implements Serializable {

    public static class NamedValue implements Serializable {
        public String label;
        public String value;
        /** True for the value that stands for "no choice", such as 全部. */
        public boolean defaults;
    }

    public String name;
    public boolean canSelected;
    public NamedValue[] values;
    private NamedValue selectedValue;

    public NamedValue getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(NamedValue selectedValue) {
        this.selectedValue = selectedValue;
    }
}
