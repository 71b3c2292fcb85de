/*
 * Holds one report's display state (name, suite id, dates, message, chart bytes and parsed table
 * rows) and persists it in two ways. Small fields and presence flags go into PrefsHelper under
 * keys built from the report id, while cache() serializes the whole object to a private file that
 * loadCache() reads back. A fetched report is filled by loadFromJSONObject, which decodes the
 * chart and parses the table through OMReportData. checkCachedBools keeps the presence flags in
 * step with what the object holds, so the static is*Cached checks can answer without opening the
 * file; a per-id load time drives the expiry check.
 */
package com.dorrivan.android.dasboard.viewer.model.report;

import android.content.Context;

import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.model.user.SuiteManager;
import com.dorrivan.android.dasboard.viewer.utilities.Base64Coder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OMReport implements Serializable {

	/**
	 * Cache lifetime in milliseconds: 86,400,000 ms is 86,400 s, which is 24 hours;
	 * hasReportCacheExpired compares the age of the stored load time against it.
	 */
	private static final long MAX_CACHE_SHELF_LIFE = 86400000;
	private static final long serialVersionUID = -8985855691466428947L;
	private String mName = "";
	private String mId = "";
	private String mReportSuite = "";

	private String mMessage = "";
	private String mRsid = "";
	private String mStartDate = "";
	private String mEndDate = "";
	private String mReportTrackString = "";
	private byte[] mGraph_image = null;
	private OMReportData mReport_data = null;
	private long mReportLoadTime = 0;

	/**
	 * Builds an empty report known only by its id, which is enough for loadMetadata and the cache
	 * lookups because every per-instance key is derived from mId.
	 */
	public OMReport(String bookmark_id) {
		this.mName = "";
		this.mId = bookmark_id;
		this.mReportSuite = "";
		this.mMessage = "";
		this.mRsid = "";
	}

	/**
	 * Takes name, id and rsid from a report listing entry, using an empty string for each missing
	 * key; dates, message, chart and rows keep their defaults.
	 */
	public OMReport(JSONObject report_json) throws OMException {
		try {
			if (report_json.has("name")) {
				this.mName = report_json.getString("name");
			} else {
				this.mName = "";
			}

			if (report_json.has("id")) {
				this.mId = report_json.getString("id");
			} else {
				this.mId = "";
			}

			if (report_json.has("rsid")) {
				this.mRsid = report_json.getString("rsid");
			} else {
				this.mRsid = "";
			}

		} catch (JSONException e) {

		}
	}

	/**
	 * Expects the payload to carry reports[0].json; a failure key there makes the notice text the
	 * message, otherwise the chart, dates and rows are read. A JSONException ends in a generic
	 * no-report message, and so does an IOException from decoding; get() throws for an absent key,
	 * so a payload without "graph" also ends there.
	 */
	public void loadFromJSONObject(JSONObject first_report) {

		if (first_report != null && !(first_report.toString().equals(""))) {
			try {
				JSONObject report_json_obj = first_report.getJSONArray(
						"reports").getJSONObject(0).getJSONObject("json");

				if (report_json_obj.has("failure")) {

					setMessage(report_json_obj.getString("notice"));
				} else {

					// graph must be an object whose data string holds base64; a graph value of any
					// other type skips the chart but still reads dates and rows.
					if (first_report.get("graph") instanceof JSONObject) {
						setImage(Base64Coder.decode(first_report.getJSONObject(
								"graph").getString("data")));
					}
					if (first_report.has("period_from")) {
						setStartDate(first_report.getString("period_from"));
					}
					if (first_report.has("period_to")) {
						setEndDate(first_report.getString("period_to"));
					}
					// date_text is read after the period fields, so when present it overwrites
					// both start and end with the same text.
					if (first_report.has("date_text")) {
						setStartDate(first_report.getString("date_text"));
						setEndDate(first_report.getString("date_text"));
					}

					initReport_data(report_json_obj);
					// The JSON flag is written only by checkCachedBools, so this message appears
					// when an earlier cache recorded rows for this id but this payload gave no
					// chart.
					if (isJSONCached() && mGraph_image == null) {
						setMessage(OMUser.getContext().getString(
								R.string.no_image_report_text));
					}
				}

			} catch (JSONException e) {
				setMessage(OMUser.getContext().getString(
						R.string.no_report_text));

			} catch (IOException e) {
				setMessage(OMUser.getContext().getString(
						R.string.no_report_text));
			}

		} else {
			// A null payload, or one whose string form is empty, yields the no-image message
			// rather than the no-report one.
			setMessage(OMUser.getContext().getString(
					R.string.no_image_report_text));
		}

	}

	public boolean isLoaded() {
		// && binds before ||, so this is true when a chart is present or the message is non-null
		// and non-empty; a report holding only parsed rows counts as not loaded.
		return (mGraph_image != null || mMessage != null && (!mMessage.equals("")));
	}

	public static boolean isReportCached(String id) {
		// Any one of the three per-id markers is enough, so this can be true while the serialized
		// file itself is gone.
		if (OMReport.areReportImagesCached(id) || isReportMessageCached(id)
				|| isReportJSONCached(id))
			return true;

		return false;
	}

	public static boolean areReportImagesCached(String id) {
		// The flag key equals the chart file name v<id>.PNG, the same key OMReportBitmap.cache
		// sets after writing the PNG.
		return PrefsHelper.getInstance()._getBoolWithKey(
				getReportChartFilename(id));

	}

	public static boolean isReportMessageCached(String id) {
		// Checks the stored message text itself under MESSAGE<id>, not the MESSAGECACHE<id> flag
		// that checkCachedBools writes.
		String tempMessage = PrefsHelper.getInstance()._getPrefWithKey(
				getReportMessageKey(id));
		if (tempMessage != null && !tempMessage.equals(""))
			return true;

		return false;
	}

	public static boolean isReportJSONCached(String id) {
		return PrefsHelper.getInstance()._getBoolWithKey(
				getReportJSONCacheKey(id));

	}

	public boolean isCached() {
		return (areImagesCached() || isMessageCached() || isJSONCached());
	}

	public boolean areImagesCached() {
		return PrefsHelper.getInstance()._getBoolWithKey(
				getChartFilename(this.mId));
	}

	
	public boolean isJSONCached() {
		return PrefsHelper.getInstance()._getBoolWithKey(
				getReportJSONCacheKey(this.mId));

	}

	public boolean isMessageCached() {
		String tempMessage;
		boolean result = false;
		// Besides answering, copies a non-empty stored message into mMessage, so calling this
		// changes what getMessage returns.
		tempMessage = PrefsHelper.getInstance()._getPrefWithKey(
				getReportMessageKey(this.mId));
		if (tempMessage != null && !tempMessage.equals("")) {
			mMessage = tempMessage;
			result = true;
		}

		return result;
	}

	public boolean isLoadTimeCached() {
		// Also loads the stored time into mReportLoadTime; zero, as written by refresh and
		// purgeMetaData, counts as not cached.
		mReportLoadTime = PrefsHelper.getInstance()._getLongWithKey(
				getReportLoadTimeKey(mId));
		return (mReportLoadTime != 0);
	}

	public static boolean hasReportCacheExpired(String id) {
		// Example: a time T stored and now at T plus 25 hours gives a gap of 90,000,000 ms, above
		// 86,400,000, so expired; once refresh has stored 0 the gap is the whole clock value and
		// far past the limit.
		long now = System.currentTimeMillis();
		if ((now - PrefsHelper.getInstance()
				._getLongWithKey(getReportLoadTimeKey(id))) > MAX_CACHE_SHELF_LIFE)
			return true;
		return false;
	}

	/**
	 * Each key is a field prefix plus mId; MESSAGE<id> and LOADTIME<id> are also the keys
	 * cacheMessage and cache use, so those values are shared.
	 */
	public boolean cacheMetaData() {
		PrefsHelper.getInstance()._insertPrefWithKey(getIdKey(), mId);
		PrefsHelper.getInstance()._insertPrefWithKey(getNameKey(), mName);
		PrefsHelper.getInstance()._insertPrefWithKey(getMessageKey(), mMessage);
		PrefsHelper.getInstance()._insertPrefWithKey(getReportSuiteKey(),
				mReportSuite);
		PrefsHelper.getInstance()
				._insertPrefWithKey(getStartDateKey(), mStartDate);
		PrefsHelper.getInstance()
				._insertPrefWithKey(getEndDateKey(), mEndDate);

		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(),
				mReportLoadTime);
		return true;
	}

	/**
	 * Writes null for each string key and 0 for the load time, and also clears report_json<id>.
	 */
	public void purgeMetaData() {
		PrefsHelper.getInstance()._insertPrefWithKey(getIdKey(), null);
		PrefsHelper.getInstance()._insertPrefWithKey(getNameKey(), null);
		PrefsHelper.getInstance()._insertPrefWithKey(getMessageKey(), null);
		PrefsHelper.getInstance()._insertPrefWithKey(getReportSuiteKey(), null);
		PrefsHelper.getInstance()._insertPrefWithKey(getStartDateKey(), null);
		PrefsHelper.getInstance()._insertPrefWithKey(getEndDateKey(), null);

		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), 0);
		PrefsHelper.getInstance()._insertPrefWithKey(getJSONKey(), null);

	}

	/**
	 * mId must already hold the id, because every key is built from it; the first read then
	 * replaces mId with the stored ID<id> value.
	 */
	public boolean loadMetadata() {
		mId = PrefsHelper.getInstance()._getPrefWithKey(getIdKey());
		mName = PrefsHelper.getInstance()._getPrefWithKey(getNameKey());
		mMessage = PrefsHelper.getInstance()._getPrefWithKey(getMessageKey());
		mReportSuite = PrefsHelper.getInstance().
				_getPrefWithKey(getReportSuiteKey());
		mStartDate = PrefsHelper.getInstance()._getPrefWithKey(getStartDateKey());
		mEndDate = PrefsHelper.getInstance()._getPrefWithKey(getEndDateKey());

		mReportLoadTime = PrefsHelper.getInstance()._getLongWithKey(
				getLoadTimeKey());

		return true;
	}

	public void refresh() {
		// Storing 0 makes hasReportCacheExpired report expiry and isLoadTimeCached report false
		// for this id.
		mReportLoadTime = 0;
		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(),
				mReportLoadTime);
	}

	public boolean cache() {
		// Flags and message go to prefs first, and the load time is set before writing so the
		// serialized copy carries it too; write errors are only printed and true is still
		// returned.
		checkCachedBools();
		cacheMessage();
		mReportLoadTime = System.currentTimeMillis();
		PrefsHelper.getInstance()._insertLongWithKey(
				getReportLoadTimeKey(mId), mReportLoadTime);

		// Locks the object OMUser.getContext() returns, the same lock loadCache takes, so within
		// this process a read cannot overlap a write.
		synchronized (OMUser.getContext()) {
			try {
				long startTime = System.currentTimeMillis();
				FileOutputStream fout = OMUser.getContext().
						openFileOutput(getDataFileName(mId),
								Context.MODE_PRIVATE);
				ObjectOutputStream oout = new ObjectOutputStream(fout);

				oout.writeObject(this);
				oout.close();
				OMUser.log(this, "whole Object written to FileOutputStream: "
						+ ((System.currentTimeMillis() - startTime) / 1000.0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public void cacheMessage() {
		PrefsHelper.getInstance().
			_insertPrefWithKey(getReportMessageKey(mId), mMessage);

	}

	/**
	 * Deletes the serialized file and the message text, then clears only the flags for parts this
	 * instance still holds in memory.
	 */
	public boolean purgeCache() {
		OMUser.getContext().deleteFile(getDataFileName(this.mId));

		PrefsHelper.getInstance().
			_insertPrefWithKey(getReportMessageKey(mId), null);
		if (mGraph_image != null)
			PrefsHelper.getInstance().
				_insertBoolWithKey(OMReport.getChartFilename(mId), false);
		if (mMessage != null && !mMessage.equals(""))
			PrefsHelper.getInstance().
				_insertBoolWithKey(getReportMessageCachedKey(mId),false);
		if (mReport_data != null)
			PrefsHelper.getInstance().
				_insertBoolWithKey(getReportJSONCacheKey(mId), false);
		return true;
	}

	/**
	 * Returns null on any failure, such as a missing file or a stream that does not hold an
	 * OMReport; on success re-asserts the presence flags from the restored fields.
	 */
	public static OMReport loadCache(String id) {

		synchronized (OMUser.getContext()) {
			OMReport tmpReport;
			try (FileInputStream fin = OMUser.getContext().
						openFileInput(getDataFileName(id))) {

				long startTime = System.currentTimeMillis();
				BufferedInputStream bin = new BufferedInputStream(fin, 8192);
				ObjectInputStream oin = new ObjectInputStream(bin);
				tmpReport = (OMReport) oin.readObject();
				tmpReport.checkCachedBools();
				OMUser.log(fin, "whole Object read from FileInputStream: "
						+ ((System.currentTimeMillis() - startTime) / 1000.0));
				return tmpReport;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Only ever sets flags to true for the parts the object holds; purgeCache is the counterpart
	 * that sets them false.
	 */
	public void checkCachedBools() {
		if (mGraph_image != null)
			PrefsHelper.getInstance().
				_insertBoolWithKey(getChartFilename(mId), true);
		if (mMessage != null && !mMessage.equals(""))
			PrefsHelper.getInstance().
				_insertBoolWithKey(getReportMessageCachedKey(mId),true);
		if (mReport_data != null)
			PrefsHelper.getInstance().
				_insertBoolWithKey(getReportJSONCacheKey(mId), true);

	}

	public void prepForSave() {
		// Dropping the chart bytes makes a following cache() serialize without them; the image
		// flag set earlier is left unchanged.
		this.mGraph_image = null;
	}

	public void prepForLogout() {
		purgeCache();
	}

	public String getName() {
		return mName;
	}

	public String getId() {
		return mId;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public String getEndDate() {
		return mEndDate;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Resolves mRsid to the suite's display name through SuiteManager, falling back to the raw
	 * rsid when no suite matches, and stores the result; on OMException the previous mReportSuite
	 * is returned.
	 */
	public String getReportSuite() {
		OMSuite thisSuite;
		try {
			thisSuite = SuiteManager.getInstance().getSuiteWithID(mRsid);

			if (thisSuite != null) {
				mReportSuite = thisSuite.getName();

			} else {
				mReportSuite = mRsid;
			}
		} catch (OMException e) {
			e.printStackTrace();
		}

		return mReportSuite;
	}

	public byte[] getChart() {
		return mGraph_image;
	}

	public OMReportData getReport_data() {
		return mReport_data;
	}

	public void setImage(byte[] graph_image) {
		this.mGraph_image = graph_image;
	}

	public String getChartFilename() {
		return "v" + mId + ".PNG";
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setRsid(String rsid) {
		this.mRsid = rsid;
	}

	public void setStartDate(String mStartDate) {
		// The literal text "null" is ignored so the previous date is kept; passing a Java null
		// throws NullPointerException here.
		if (!mStartDate.equals("null"))
			this.mStartDate = mStartDate;
	}

	public void setEndDate(String mEndDate) {
		if (!mEndDate.equals("null"))
			this.mEndDate = mEndDate;
	}

	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public void setReportSuite(String reportSuite) {
		this.mReportSuite = reportSuite;
	}

	/**
	 * A null string is skipped, and a parse failure is printed and keeps the previous rows.
	 */
	public void setReport_data(String json_string) {
		if (json_string != null) {
			try {
				JSONObject json_object = new JSONObject(json_string);
				mReport_data = new OMReportData(json_object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as setReport_data but for an already parsed object; an object whose string form is
	 * empty is skipped.
	 */
	public void initReport_data(JSONObject json_object) {

		if (json_object != null && !json_object.toString().equals("")) {
			try {
				mReport_data = new OMReportData(json_object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Same v<id>.PNG scheme as getReportChartFilename and OMReportBitmap, so the chart file, its
	 * flag and the lookups all share one name.
	 */
	public static String getChartFilename(String id) {
		return "v" + id + ".PNG";
	}

	/**
	 * Name of the private file that cache writes and loadCache reads.
	 */
	private static String getDataFileName(String id) {
		return "report_" + id + ".txt";
	}

	private static String getReportMessageKey(String id) {
		return "MESSAGE" + id;
	}

	private static String getReportMessageCachedKey(String id) {
		return "MESSAGECACHE" + id;
	}

	private static String getReportJSONCacheKey(String id) {
		return "report_json_cached" + id;
	}

	public static String getReportChartFilename(String id) {
		return "v" + id + ".PNG";
	}

	private static String getReportLoadTimeKey(String id) {
		return "LOADTIME" + id;
	}

	public void setReportTrackString(String mReportTrackString) {
		this.mReportTrackString = mReportTrackString;
	}

	public String getReportTrackString() {
		return mReportTrackString;
	}

	private String getIdKey() {
		return "ID" + mId;
	}

	private String getNameKey() {
		return "NAME" + mId;
	}

	private String getMessageKey() {
		return "MESSAGE" + mId;
	}

	private String getReportSuiteKey() {
		return "REPORTSUITE" + mId;
	}

	private String getStartDateKey() {
		return "SDATE" + mId;
	}

	private String getEndDateKey() {
		return "EDATE" + mId;
	}

	private String getLoadTimeKey() {
		return "LOADTIME" + mId;
	}

	private String getJSONKey() {
		return "report_json" + mId;
	}

}
