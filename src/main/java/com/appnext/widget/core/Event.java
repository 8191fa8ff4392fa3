/*
 * Value object for one analytics event that turns its fields into a map on demand.
 */
package com.appnext.widget.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class Event {

    private String name;
    private Object value;
    private String source;
    private String event;

    public Event(String name, Object value, String source, String event) {
        this.name = name;
        this.value = value;
        this.source = source;
        this.event = event;
    }

    public HashMap getData(Context context, String uid) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("date", System.currentTimeMillis());
        // A missing aid reads as the placeholder "limited", so the aid key is added only when a
        // real value was stored.
        String objId = SharedPref.getInstance(context).getString("aid", "limited");
        if (!objId.equals("limited"))
            data.put("aid", objId);

        data.put("uid", uid);
        data.put("name", name);
        data.put("value", value);
        data.put("version", "1.8.0");
        // Optional fields are left out of the map entirely when null or empty, rather than stored
        // as blanks.
        if (!TextUtils.isEmpty(source)) {
            data.put("source", source);
        }
        if (!TextUtils.isEmpty(event)) {
            data.put("event", event);
        }
        return data;
    }
}
