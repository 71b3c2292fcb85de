/*
 * Represents one mini report: its ids, suite, date range, notice message, chart image and parsed
 * report data. It is built from a suite listing entry plus its OMSuite, from plain values, or from
 * the cached metadata alone. Fetched results arrive through loadFromJSONArray or
 * loadFromJSONObject, which keep the raw JSON and fill the chart, message or OMReportData. cache()
 * writes the state to preferences and the chart to a private PNG file, and loadCache() reads it
 * back. hasCacheExpired measures the stored load time against a 24-hour limit, and refresh() or
 * purgeCache() reset that time to force expiry.
 */
package com.dorrivan.android.dasboard.viewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorrivan.android.dasboard.viewer.model.report.OMReportData;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.utilities.Base64Coder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMMiniReport implements Serializable {

    private static final long serialVersionUID = 7191748898363975387L;
    public static String MINI_REPORT_OID_KEY = "oid";
    public static String MINI_REPORT_NAME_KEY = "name";
    public static String MINI_EC_UNIT_KEY = "ec_unit";
    public static String MINI_REPORT_DATE_KEY = "date";
    public static String MINI_REPORT_REPORT_SUITE_KEY = "reportsuite";
    public static String MINI_REPORT_URL_KEY = "url";
    /**
     * These preference keys are fixed rather than per report, and so is the image file name. The
     * store therefore holds one mini report at a time, and caching another overwrites the first.
     */
    public static final String PREFS_MESSAGE_KEY = "cache_mr_message";
    public static final String PREFS_METADATA_KEY = "cache_mr_metadata";
    public static final String PREFS_LOADTIME_KEY = "cache_mr_loadtime";
    public static final String PREFS_JSON_KEY = "cache_mr_json";

    public final static String REPORT_ID_KEY = "id";
    public final static String REPORT_NAME_KEY = "name";
    public final static String REPORT_SUITE_KEY = "reportsuite";
    public final static String REPORT_DATE_KEY = "date";
    public final static String REPORT_URL_KEY = "url";

    public static int HALF_MINI_REPORT = 0;
    public static int FULL_MINI_REPORT = 1;

    private static final String JSON_REPORTS_KEY = "reports";
    private static final String JSON_DATA_KEY = "data";
    private static final String JSON_GRAPH_KEY = "graph";
    private static final String JSON_FAILURE_KEY = "failure";
    private static final String JSON_JSON_KEY = "json";
    private static final String JSON_NOTICE_KEY = "notice";

    /**
     * This is 24 hours in milliseconds (24 × 60 × 60 × 1000). hasCacheExpired compares the age of
     * the stored load time against it.
     */
    private static final long MAX_CACHE_SHELF_LIFE = 86400000L;

    private String mName = "";
    private String mOid = "";
    private String mEc_unit = "";
    private String mRsid = "";
    private String mReportSuite = "";
    private String mStartDate = "";
    private String mEndDate = "";
    private String mUrl = "";
    private String mMessage = "";
    private BitmapDrawable mGraph_image = null;
    /**
     * Raw JSON text last parsed or assigned. cacheJSON saves it and loadJSON re-parses it as a
     * JSONArray.
     */
    private String mJSON = "";


    private OMReportData mReport_data = null;
    /**
     * Milliseconds since the epoch when cache() last ran. A value of 0 is what refresh() and
     * purgeCache() store.
     */
    private long mReportLoadTime = 0L;

    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    /**
     * Only the oid, name, ec_unit, reportsuite and url keys are read, and each becomes an empty
     * string when absent. The dates, message, chart and report data stay unset until a later load.
     */
    public OMMiniReport(JSONObject json_object, OMSuite suite) throws OMException {
        mRsid = suite.getId();
        mReportSuite = suite.getName();

        // The whole entry is kept as text so that cache() can later store it under PREFS_JSON_KEY.
        mJSON = json_object.toString();


        try {
            if (json_object.has(MINI_REPORT_OID_KEY))
                mOid = json_object.getString(MINI_REPORT_OID_KEY);
            else
                mOid = "";
            if (json_object.has(MINI_REPORT_NAME_KEY))
                mName = json_object.getString(MINI_REPORT_NAME_KEY);
            else
                mName = "";
            if (json_object.has(MINI_EC_UNIT_KEY))
                mEc_unit = json_object.getString(MINI_EC_UNIT_KEY);
            else
                mEc_unit = "";
            // A reportsuite value in the entry overrides the suite id set above, while
            // mReportSuite keeps the suite's display name.
            if (json_object.has(MINI_REPORT_REPORT_SUITE_KEY))
                mRsid = json_object.getString(MINI_REPORT_REPORT_SUITE_KEY);
            else
                mRsid = suite.getId();
            if (json_object.has(MINI_REPORT_URL_KEY))
                mUrl = json_object.getString(MINI_REPORT_URL_KEY);
            else
                mUrl = "";
        } catch (JSONException e) {
            // The JSONException detail is dropped, so callers only see the default
            // connection-error message with code 1101.
            throw new OMException();
        }
    }

    public OMMiniReport(String name, String bookmark_id, String report_suite, String rsid, String ec_unit) {
        mName = name;
        mOid = bookmark_id;
        mReportSuite = report_suite;
        mRsid = rsid;
        mEc_unit = ec_unit;
    }

    /**
     *	Smaller JSON-less/chart-less constructor for cache loading
     *
     *	Deals only with the metadata- reportname<--> oid<--> reportsuite
     *	@param bookmark_id		ID of this particular report- used for caching.
     */
    public OMMiniReport(String bookmark_id) {
        // The fields are cleared first, so with no cached metadata the object holds empty strings
        // and the given id. When metadata exists, loadMetadata replaces the fields it can read,
        // including the id itself, with the cached values.
        mName = "";
        mOid = bookmark_id;
        mReportSuite = "";
        mStartDate = "";
        mEndDate = "";
        mMessage = "";
        loadMetadata();
    }

    /**
     * The chart file is read before the JSON. If the cached JSON also carries a graph,
     * loadFromJSONObject decodes it and that image replaces the one read from the file. A failure
     * notice in the JSON likewise overwrites the message loaded here.
     */
    public void loadCache() {
        loadChart();
        loadMessage();
        loadMetadata();
        loadReportLoadTime();
        loadJSON();
    }

    /**
     * This reads the single shared flag, so it answers for whichever report was cached last, not
     * necessarily this one.
     */
    public boolean isCached() {
        return PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.IS_MINI_REPORT_CACHED);
    }

    public boolean isImageCached() {
        return PrefsHelper.getInstance()._getBoolWithKey("is_mini_report_img_cached");
    }

    /**
     * Besides answering, this replaces mMessage with whatever the preferences return for the key,
     * so an empty result also clears the in-memory message.
     */
    public boolean isMessageCached() {
        mMessage = PrefsHelper.getInstance()._getPrefWithKey(PREFS_MESSAGE_KEY);
        if (mMessage == null || mMessage.equals(""))
            return false;
        else
            return true;
    }

    public boolean isMetaDataCached() {
        return PrefsHelper.getInstance()._prefExistsWithKey(PREFS_METADATA_KEY);
    }

    public boolean isLoadTimeCached() {
        return PrefsHelper.getInstance()._prefExistsWithKey(PREFS_LOADTIME_KEY);
    }

    public boolean isJSONCached() {
        return PrefsHelper.getInstance()._prefExistsWithKey(PREFS_JSON_KEY);
    }

    /**
     * The time is reloaded from preferences before comparing, so the answer reflects the last
     * cache() or refresh() rather than this object's field. After refresh() the stored time is 0,
     * so now − 0 far exceeds 86,400,000 and the cache counts as expired. A time stored 2 hours ago
     * gives 7,200,000, so it has not expired.
     */
    public boolean hasCacheExpired() {
        loadReportLoadTime();
        if (System.currentTimeMillis() - mReportLoadTime > MAX_CACHE_SHELF_LIFE)
            return true;
        else
            return false;
    }

    /**
     * purgeCache runs first so that nothing the current object lacks, such as an empty message or
     * a null chart, survives from the previous report. The load time is taken before the writes so
     * that cacheLoadTime stores this moment. True is returned even when cacheCharts fails.
     */
    public boolean cache() {
        purgeCache();
        PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.IS_MINI_REPORT_CACHED, true);
        mReportLoadTime = System.currentTimeMillis();
        cacheMetaData();
        cacheLoadTime();
        cacheCharts();
        cacheMessage();
        cacheJSON();
        return true;
    }

    /**
     * The six fields are joined with "||". For example, oid "42", name "Visits", rsid "rs1", suite
     * "Main" and empty dates give "42||Visits||rs1||Main||||". loadMetadata splits on the same
     * separator and reads the values back by position.
     */
    private boolean cacheMetaData() {
        StringBuilder metadata = new StringBuilder();
        metadata.append(mOid);
        metadata.append("||");
        metadata.append(mName);
        metadata.append("||");
        metadata.append(mRsid);
        metadata.append("||");
        metadata.append(mReportSuite);
        metadata.append("||");
        metadata.append(mStartDate);
        metadata.append("||");
        metadata.append(mEndDate);
        PrefsHelper.getInstance()._insertPrefWithKey(PREFS_METADATA_KEY, metadata.toString());
        return true;
    }

    /**
     * A null or empty message is not written, so after the purge in cache() the key keeps the null
     * it was given there.
     */
    private boolean cacheMessage() {
        if (mMessage != null && !mMessage.equals("")) {
            PrefsHelper.getInstance()._insertPrefWithKey(PREFS_MESSAGE_KEY, mMessage);
        }
        return true;
    }

    private boolean cacheJSON() {
        if (mJSON != null && !mJSON.equals("")) {
            PrefsHelper.getInstance()._insertPrefWithKey(PREFS_JSON_KEY, mJSON);
        }
        return true;
    }

    private boolean cacheLoadTime() {
        PrefsHelper.getInstance()._insertLongWithKey(PREFS_LOADTIME_KEY, mReportLoadTime);
        return true;
    }

    /**
     * Nothing is written when there is no chart. The image flag is set only after compress
     * returns, so a failed write leaves the flag false from the earlier purge and returns false.
     * The quality argument 100 has no effect on PNG, which is lossless.
     */
    private boolean cacheCharts() {
        if (mGraph_image != null) {
            try (FileOutputStream fout = OMUser.getContext().openFileOutput(getImageCacheFilename(), Context.MODE_PRIVATE)) {
                mGraph_image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fout);

                PrefsHelper.getInstance()._insertBoolWithKey("is_mini_report_img_cached", true);

            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys are overwritten with null values and a zero load time rather than removed, so
     * hasCacheExpired reports expiry afterwards.
     */
    public boolean purgeCache() {
        PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.IS_MINI_REPORT_CACHED, false);

        PrefsHelper.getInstance()._insertPrefWithKey(PREFS_METADATA_KEY, null);
        PrefsHelper.getInstance()._insertPrefWithKey(PREFS_MESSAGE_KEY, null);
        PrefsHelper.getInstance()._insertPrefWithKey(PREFS_JSON_KEY, null);
        PrefsHelper.getInstance()._insertLongWithKey(PREFS_LOADTIME_KEY, 0);
        purgeCharts();
        return true;
    }

    /**
     * This clears the image flag and deletes the shared image file, and does nothing when the flag
     * is already false.
     */
    public void purgeCharts() {
        if (isImageCached()) {
            PrefsHelper.getInstance()._insertBoolWithKey("is_mini_report_img_cached", false);
            OMUser.getContext().deleteFile(getImageCacheFilename());
        }
    }

    /**
     * Only the load time is reset, to 0, which makes hasCacheExpired return true. The cached
     * metadata, message, JSON and image stay in place.
     */
    public void refresh() {
        mReportLoadTime = 0;
        PrefsHelper.getInstance()._insertLongWithKey(PREFS_LOADTIME_KEY, 0);
    }

    public long loadReportLoadTime() {
        mReportLoadTime = PrefsHelper.getInstance()._getLongWithKey(PREFS_LOADTIME_KEY);
        return mReportLoadTime;
    }

    /**
     * mMessage is left unchanged when the key is absent, and the result is true either way.
     */
    public boolean loadMessage() {
        if (PrefsHelper.getInstance()._prefExistsWithKey(PREFS_MESSAGE_KEY))
            mMessage = PrefsHelper.getInstance()._getPrefWithKey(PREFS_MESSAGE_KEY);
        return true;
    }

    public boolean loadMetadata() {
        // False is returned, with every field left as it was, when there is no stored metadata or
        // it reads as null.
        String metadata = PrefsHelper.getInstance()._getPrefWithKey(PREFS_METADATA_KEY);
        if (PrefsHelper.getInstance()._prefExistsWithKey(PREFS_METADATA_KEY) && metadata != null) {
            // The limit -1 keeps trailing empty strings, so an empty end date still yields 6 parts.
            // A shorter value throws ArrayIndexOutOfBoundsException, which is swallowed: fields
            // assigned before it take new values and later fields keep their old ones. The method
            // still returns true.
            String[] split = metadata.split("\\|\\|", -1);
            try {
                mOid = split[0];
                mName = split[1];
                mRsid = split[2];
                mReportSuite = split[3];
                mStartDate = split[4];
                mEndDate = split[5];
            } catch (NullPointerException e) {
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            return true;
        }
        return false;
    }

    /**
     * The chart is read from the cache file lazily, on first request. The result is null when
     * neither memory nor the cache has one.
     */
    public BitmapDrawable getChart() {
        if (mGraph_image == null && isImageCached()) {
            loadChart();
        }
        return mGraph_image;
    }

    /**
     * The whole array is kept as mJSON, but only its first element is parsed. An empty array or a
     * non-object first element throws JSONException, which is swallowed, so nothing else changes.
     */
    public void loadFromJSONArray(JSONArray array) {
        mJSON = array.toString();
        try {
            JSONObject first_report = array.getJSONObject(0);
            loadFromJSONObject(first_report);
        } catch (JSONException e) {
        }

    }

    /**
     * The input must hold a "reports" array whose first element has a "json" object, plus a
     * "graph" member. When that json object has a "failure" key, only its "notice" text is kept as
     * the message; otherwise the chart and OMReportData are filled. Any JSONException stops
     * processing silently and keeps whatever was set before it.
     */
    public void loadFromJSONObject(JSONObject first_report) {
        try {
            JSONObject report_json_obj = first_report.getJSONArray(JSON_REPORTS_KEY).getJSONObject(0).getJSONObject(JSON_JSON_KEY);
            if (report_json_obj.has(JSON_FAILURE_KEY)) {
                setMessage(report_json_obj.getString(JSON_NOTICE_KEY));
            } else {
                // get throws when "graph" is absent, which also skips the setReport_data call
                // below. A graph value that is not an object, such as a string, skips only the
                // image.
                if (first_report.get(JSON_GRAPH_KEY) instanceof JSONObject) {
                    String graph_base_64 = first_report.getJSONObject(JSON_GRAPH_KEY).getString(JSON_DATA_KEY);
                    byte[] graph_data = Base64Coder.decode(graph_base_64);
                    // decodeByteArray returns null for bytes it cannot decode, so the drawable
                    // built here may wrap no bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(graph_data, 0, graph_data.length);
                    BitmapDrawable bitmap_draw = new BitmapDrawable(bitmap);
                    setImage(bitmap_draw);
                }

                // Report data is parsed from the same json object that was checked for "failure".
                setReport_data(report_json_obj);
            }
        } catch (JSONException e) {
        } catch (IOException e1) {
        }
    }

    private Bitmap decodeByteArr(byte[] byte_data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 16;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(byte_data, 0, byte_data.length);
    }

    /**
     * True is returned whenever the key exists, even if the stored text is empty or fails to parse
     * as a JSON array. In that case only mJSON is updated.
     */
    public boolean loadJSON() {
        if (PrefsHelper.getInstance()._prefExistsWithKey(PREFS_JSON_KEY)) {
            mJSON = PrefsHelper.getInstance()._getPrefWithKey(PREFS_JSON_KEY);
            if (mJSON != null && !mJSON.equals("")) {
                try {
                    JSONArray json_array = new JSONArray(mJSON);
                    loadFromJSONArray(json_array);
                } catch (JSONException e) {
                }
            }
            return true;
        }
        return false;
    }

    public boolean loadChart() {
        // An existing in-memory chart is kept, and the file is read only when the field is null
        // and the image flag is set. False is returned only when opening or reading the file
        // throws; every other case returns true, including when nothing was loaded.
        if (mGraph_image == null) {
            if (isImageCached()) {
                try (FileInputStream fin = OMUser.getContext().openFileInput(getImageCacheFilename())) {
                    mGraph_image = (BitmapDrawable) Drawable.createFromStream(fin, "Chart");
                } catch (Exception e) {
                    mGraph_image = null;
                    return false;
                }
            }
        }
        return true;
    }

    public void prepForSave() {
        // BitmapDrawable does not implement Serializable, so this non-transient field must be null
        // before the object goes through Java serialization. getChart can read the image back from
        // the file afterwards.
        mGraph_image = null;
    }

    public void prepForLogout() {
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mOid;
    }

    /**
     * One fixed name in app-private storage is shared by every instance, like the preference keys.
     */
    private String getImageCacheFilename() {
        return "mini_r.PNG";
    }

    /**
     * @return the report_data
     */
    public OMReportData getReport_data() {
        return mReport_data;
    }

    /**
     * On a JSONException the previous report data stays and the error is only printed.
     */
    public void setReport_data(JSONObject report_data_json) {
        try {
            mReport_data = new OMReportData(report_data_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setImage(BitmapDrawable graph_image) {
        mGraph_image = graph_image;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    /**
     * @return the startDate
     */
    public String getStartDate() {
        return mStartDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    /**
     * @return the endDate
     */
    public String getEndDate() {
        return mEndDate;
    }

    /**
     * @return the mMessage
     */
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * @param reportSuite the reportSuite to set
     */
    public void setReportSuite(String reportSuite) {
        mReportSuite = reportSuite;
    }

    /**
     * @return the reportSuite
     */
    public String getReportSuite() {
        return mReportSuite;
    }

    /**
     * This returns the same field as getId.
     */
    public String getOid() {
        return mOid;
    }

    /**
     * @return the mRsid
     */
    public String getRsid() {
        return mRsid;
    }

    /**
     * @param rsid the mRsid to set
     */
    public void setRsid(String rsid) {
        this.mRsid = rsid;
    }

    /**
     * @return the mEc_unit
     */
    public String getEc_unit() {
        return mEc_unit;
    }

    /**
     * @return the mJSON
     */
    public String getJSON() {
        return mJSON;
    }

    /**
     * @param m_json the mJSON to set
     */
    public void setJSON(String m_json) {
        this.mJSON = m_json;
    }
}
