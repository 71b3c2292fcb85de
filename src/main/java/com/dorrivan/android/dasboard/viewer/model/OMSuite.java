/*
 * Pairs a report suite's id with its display name, either given directly or read from the "rsid"
 * and "site_title" fields of a JSON object. OMMiniReport copies both when it is built from a
 * listing entry.
 */
package com.dorrivan.android.dasboard.viewer.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OMSuite {
    public static String SUITE_ID_KEY = "rsid";
    public static String SUITE_NAME_KEY = "site_title";
    public static String SUITE_MINI_REPORTS_KEY = "minireports";
    public static String SUITE_MINI_REPORT_KEY = "minireports";

    private String mId = null;
    private String mName = null;

    public OMSuite(String suite_id, String name) {
        mId = suite_id;
        mName = name;
    }

    public OMSuite(JSONObject json_object) throws OMException {
        try {
            // Both keys are required. getString throws JSONException for a missing key, which is
            // rethrown as OMException carrying only the default connection-error message.
            mId = json_object.getString(SUITE_ID_KEY);
            mName = json_object.getString(SUITE_NAME_KEY);
        } catch (JSONException jex) {
            throw new OMException();
        }
    }

    public void prepForLogout() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
