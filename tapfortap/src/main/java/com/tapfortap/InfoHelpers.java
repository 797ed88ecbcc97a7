package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

class InfoHelpers {

    /**
     * A named value that is read once, on its first use, and then sent as it was read.
     */
    abstract static class OneShotVariable {
        private final String name;
        private String value;
        private boolean read = false;

        OneShotVariable(String name) {
            this.name = name;
        }

        abstract String get();

        void addTo(JSONObject data) throws JSONException {
            if (!read) {
                value = get();
                read = true;
            }
            data.put(name, value);
        }
    }
}
