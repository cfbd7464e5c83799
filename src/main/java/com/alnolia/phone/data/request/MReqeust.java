package com.alnolia.phone.data.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request, in the order they were added.
 */
public class MReqeust {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * The parameters URL-encoded as name=value pairs joined by &amp;; a null value is empty.
     */
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
