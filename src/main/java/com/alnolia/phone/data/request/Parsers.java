/*
 * Turns the raw body of a request's answer into template sections, parsing with Gson and a
 * TypeToken so the list inside the Response envelope keeps its element type.
 */
package com.alnolia.phone.data.request;

import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.request.vos.Polymerization;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class Parsers {

    private Parsers() {
    }

    /**
     * The template sections of an answer; null when it can't be parsed or rtn is not 0.
     */
    public static ArrayList<Polymerization> getPolymerizationList(String content) {
        try {
            Response<ArrayList<Polymerization>> response = new Gson().fromJson(content,
                    new TypeToken<Response<ArrayList<Polymerization>>>() {
                    }.getType());
            // Gson gives a null response for empty content; a nonzero rtn is treated like a failed
            // parse.
            return response != null && response.rtn == 0 ? response.data : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
