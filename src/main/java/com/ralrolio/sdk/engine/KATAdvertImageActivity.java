/*
 * Shows one advert image full screen. A caller builds the launch intent with the asset attached,
 * and building it also saves that asset to shared preferences. onCreate reads the asset from the
 * intent, or from preferences if the extra is missing. It then picks the portrait or landscape URL
 * from the display rotation and starts a background download into a new ImageView, which becomes
 * the content view. A progress dialog titled with the asset's title stays up until the download
 * finishes, and pausing cancels the download and finishes the activity.
 */
package com.ralrolio.sdk.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KLog;

import java.io.InputStream;
import java.net.URL;

public class KATAdvertImageActivity extends Activity {

	private DownloadImageTask downLoadImageTask;
	private String title;
	private ProgressDialog pd;

	/**
	 * Set intent with KATAssets
	 * 
	 * @param context
	 * @param asset
	 * @return
	 */
	public static Intent getIntentWithParameters(Context context, KATAssets asset) {
		Intent i = new Intent(context, KATAdvertImageActivity.class);
		// The asset travels as a Serializable extra under this key, and onCreate reads it back
		// under the same key.
		i.putExtra("katAssetsBundle", asset);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KATSharedPreferences.saveNotiResponse(context, asset);
		return i;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KATAssets notiResponse = (KATAssets) getIntent().getSerializableExtra("katAssetsBundle");
		// A missing extra falls back to the value kept in preferences. If both are null, no image
		// is loaded.
		if(notiResponse == null) {
			notiResponse = KATSharedPreferences.getNotiResponse(this);
		}

		if (notiResponse != null) {
			ImageView imageView = setAssets(notiResponse);
			// When the current orientation has no URL, setAssets returns null and no content view
			// is set.
			if (imageView != null) {
				setContentView(imageView);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (getActionBar() != null && getActionBar().isShowing()) {
				getActionBar().hide();
			}
		}
		KATSharedPreferences.removeAssetsResponse(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (downLoadImageTask != null && !downLoadImageTask.isCancelled()) {
			downLoadImageTask.cancel(true);
		}
		// A cancelled task never reaches onPostExecute, so its progress dialog is dismissed here.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// Finishing on every pause means the advert closes whenever the user leaves it, instead of
		// being resumed later.
		finish();
	}

	/**
	 * Orientation
	 */
	private enum Rotation {
		LANDSCAPE, PORTRAIT
	}

	public ImageView setAssets(KATAssets assets) {

		String url;

		// title must be set before the task is executed, because onPreExecute runs during execute
		// and uses it as the dialog message.
		title = assets.title;

		if (getRotation(this) == Rotation.PORTRAIT) {
			url = assets.url_p;
		} else {
			url = assets.url_l;
		}

		if (url != null) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			downLoadImageTask = new DownloadImageTask(imageView);
			downLoadImageTask.execute(url);
			return imageView;
		}
		return null;
	}

	/**
	 * Returns either portrait or landscape depending on orientation
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	protected Rotation getRotation(Context context) {
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		// Rotation is relative to the device's natural orientation. 0 and 180 degrees count as
		// portrait; 90 and any other value, such as 270, count as landscape.
		switch (rotation) {
		case Surface.ROTATION_0:
			return Rotation.PORTRAIT;
		case Surface.ROTATION_90:
			return Rotation.LANDSCAPE;
		case Surface.ROTATION_180:
			return Rotation.PORTRAIT;
		default:
			return Rotation.LANDSCAPE;
		}
	}

	/**
	 * Download async image
	 * 
	 * @Object DownloadImageTask
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (pd == null) {
				pd = ProgressDialog.show(KATAdvertImageActivity.this, null, title);
			} else if (!pd.isShowing()) {
				pd.show();
			}
		}

		protected Bitmap doInBackground(String... urls) {
			// Only the first URL passed to execute is downloaded.
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				// On any failure bitmap stays null and the view is given a null bitmap, leaving
				// it empty.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				KLog.d("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// Exceptions from dismissing the dialog are ignored, and the image is set even when
			// result is null.
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}
			bmImage.setImageBitmap(result);

		}

	}

}
