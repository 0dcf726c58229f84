/*
 * Shows a user's profile photo as this layout's background and keeps a copy of it in app-private
 * storage for up to a week. init opens a SharedPreferences file keyed by uid and reads the saved
 * timestamp and the cached bitmap. It then either shows the cached image or shows a spinner and
 * calls loadRecentPhoto. loadRecentPhoto fetches the bytes on a background thread through
 * RMConnectCenter, writes them to a private file, records the file name and the time, and posts
 * the UI update through the Handler made in init. init must be called first, because it sets sp,
 * handler and progressBar, which the other methods use.
 */
package com.meltavex.mobile.rmsdk.externaltools.photos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;
import com.meltavex.mobile.rmsdk.core.utils.LocalizationUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ProfilePhotoView extends LinearLayout {

	private static final String LOG_TAG = ProfilePhotoView.class.getSimpleName();
	/**
	 * Default request prefix; the uid is appended to it to form the request.
	 */
	private static final String IMG_URL_PREFIX = "http://ic.m.meltavex.com/gn?op=resize&w=50&h=50&p=";
	private static final String RENREN_SDK_PROFILE_PHOTO = "renren_sdk_profile_photo_";
	private static final String PROFILE_URL = "profile_url";
	private static final String CREATE_TIME = "create_time";

	private Context mContext;
	private Bitmap profilePhoto;
	private Handler handler;
	private ProgressBar progressBar;
	private SharedPreferences sp;
	/**
	 * Used in three places: the preferences file name, the cache file name and the request.
	 */
	private long uid;

	public ProfilePhotoView(Context context) {
		super(context);
		mContext = context;
	}

	public ProfilePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because new Handler()
	 * binds to the calling thread's looper and every later UI update is posted there.
	 */
	public void init(long uid) {
		sp = mContext.getSharedPreferences(RENREN_SDK_PROFILE_PHOTO + uid, Context.MODE_PRIVATE);
		this.uid = uid;
		handler = new Handler();
		progressBar = new ProgressBar(getContext());
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setPadding(5, 5, 5, 5);

		// A missing timestamp reads as 0, which forces a network load below.
		long createTime = sp.getLong(CREATE_TIME, 0);
		profilePhoto = loadFromCache();

		// Cached photo is reused for one week
		if (createTime == 0 || (createTime + 3600 * 1000 * 24 * 7) <= System.currentTimeMillis() || profilePhoto == null) {
			// Reached when there is no timestamp, when 3600 * 1000 * 24 * 7 = 604,800,000 ms
			// (seven days, within int range) have passed since it, or when the cache file did not
			// decode. The spinner stays until loadRecentPhoto posts a result.
			addView(progressBar);
			loadRecentPhoto();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setBackgroundDrawable(new BitmapDrawable(profilePhoto));
					removeAllViews();
				}
			});
		}
		
		// A tap always refetches, whatever the age of the cache.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAllViews();
				addView(progressBar);
				loadRecentPhoto();				
			}
		});
	}

	/**
	 * The network call runs on a new thread, and every view change goes back through handler. The
	 * outcome is a fresh photo, the earlier bitmap, or a failure toast.
	 */
	private void loadRecentPhoto() {
		new Thread() {
			@Override
			public void run() {
				byte[] result = null;
				try {
					RMConnectCenter center = RMConnectCenter.getInstance(mContext);
					// Any exception leaves result null, so the code falls back to the cached
					// bitmap or to the failure toast.
					// The photo host is a setting: manifest meta-data RENREN_IMG_URL_PREFIX, else IMG_URL_PREFIX.
					String prefix = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("RENREN_IMG_URL_PREFIX", IMG_URL_PREFIX);
					result = (byte[]) center.getResource(byte[].class, prefix + uid, "GET", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A body that decodes to no image counts as a failed fetch.
				Bitmap fetched = result == null ? null : BitmapFactory.decodeByteArray(result, 0, result.length);
				if (fetched != null) {
					profilePhoto = fetched;
					// The raw downloaded bytes are stored rather than a re-encoded bitmap, so
					// loadFromCache decodes exactly what the server sent.
					String profileUrl = "profile_" + uid + ".jpg";

					try (FileOutputStream fos = mContext.openFileOutput(profileUrl, Context.MODE_PRIVATE)) {
						fos.write(result);
					} catch (FileNotFoundException e1) {
						Log.i(LOG_TAG, e1.getMessage());
					} catch (IOException e) {
						Log.i(LOG_TAG, "Error in saving profile photo cache.");
					}

					// Runs even when the file write above failed. loadFromCache then returns null,
					// and the next init refetches despite the fresh timestamp.
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(CREATE_TIME, System.currentTimeMillis());
					editor.putString(PROFILE_URL, profileUrl);
					editor.commit();
					Log.i(LOG_TAG, "Success loading profile photo from Internet.");

					handler.post(new Runnable() {
						@Override
						public void run() {
							setBackgroundDrawable(new BitmapDrawable(profilePhoto));
							removeAllViews();
						}
					});
				} else if (profilePhoto != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							setBackgroundDrawable(new BitmapDrawable(profilePhoto));
							removeAllViews();
						}
					});
				} else {
					// Nothing to show: a localized toast is displayed and the spinner is removed,
					// leaving no background.
					handler.post(new Runnable() {
						@Override
						public void run() {
							String str = LocalizationUtil.getInstance(mContext).getString("profile_photo_load_failure");
							Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
							removeAllViews();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Returns null when no file name is stored, when the file is missing, or when BitmapFactory
	 * cannot decode it. init treats any of these as a reason to fetch.
	 */
	private Bitmap loadFromCache() {
		Bitmap result = null;
		String urlString = sp.getString(PROFILE_URL, null);
		if (urlString != null) {
			FileInputStream fis = null;
			try {
				fis = mContext.openFileInput(urlString);
				result = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				Log.i(LOG_TAG, "The cached profile photo is not exist.");
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.i(LOG_TAG, e.getMessage());
					}
				}
			}
		}
		return result;
	}

}
