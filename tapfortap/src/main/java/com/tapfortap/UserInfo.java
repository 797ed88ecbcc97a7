package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the end user's data set on {@link TapForTap}. Unset values are sent as empty strings.
 */
class UserInfo {

    static void addTo(JSONObject data) throws JSONException {
        data.put("year_of_birth", TapForTap.getYearOfBirthString());
        data.put("gender", TapForTap.getGenderString());
        data.put("location", TapForTap.getLocationString());
        data.put("user_account_id", TapForTap.getUserAccountIdString());
    }
}
