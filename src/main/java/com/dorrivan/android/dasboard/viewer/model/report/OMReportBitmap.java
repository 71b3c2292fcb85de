/*
 * Writes a report chart to app-private storage as a full-quality PNG named v<id>.PNG and reads it
 * back. It sets a pref flag under that same name, which OMReport.areReportImagesCached reads, so
 * an image can be detected without opening the file; purgeCache clears the flag and deletes the
 * file.
 */
package com.dorrivan.android.dasboard.viewer.model.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class OMReportBitmap {

	private String mId = null;
	private BitmapDrawable mImage = null;

	public OMReportBitmap(BitmapDrawable drawable, String id) {
		mImage = drawable;
		mId = id;
	}

	public BitmapDrawable getmImage() {
		return mImage;
	}

	public void setmImage(BitmapDrawable mImage) {
		this.mImage = mImage;
	}

	/**
	 * Returns true without writing when no image is held; the flag is set only after compress
	 * returns, and any exception returns false.
	 */
	public boolean cache() {
		if (mImage != null) {
			try (FileOutputStream fout = OMUser.getContext().
						openFileOutput(getReportChartFilename(mId), Context.MODE_PRIVATE)) {
				mImage.getBitmap().compress(Bitmap.CompressFormat.PNG, 100,
						fout);
				PrefsHelper.getInstance()
						._insertBoolWithKey(getReportChartFilename(mId), true);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An image already in memory is kept and true returned; a missing or unreadable file resets
	 * the image to null and returns false.
	 */
	public boolean loadCache() {
		if (mImage == null) {
			try (FileInputStream fin = OMUser.getContext().
						openFileInput(getReportChartFilename(mId))) {
				this.mImage = (BitmapDrawable) Drawable.createFromStream(fin, "Chart");
			} catch (Exception e) {
				this.mImage = null;
				return false;
			}
		}
		return true;
	}

	public void purgeCache() {
		PrefsHelper.getInstance()
				._insertBoolWithKey(getReportChartFilename(mId), false);
		OMUser.getContext().deleteFile(getReportChartFilename(mId));
	}

	public static String getReportChartFilename(String id) {
		return "v" + id + ".PNG";
	}

}
