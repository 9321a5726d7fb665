/*
 * Downloads an image from the URL passed to execute, re-encodes it as JPEG, and saves it as
 * winepic.jpg in a CellarPics folder on external storage, with a progress dialog shown meanwhile.
 * onPreExecute shows the dialog on the UI thread, and doInBackground fetches the image and writes
 * the file. onPostExecute then dismisses the dialog and hands the path to postExecute, which
 * subclasses override. Every run overwrites the same file and also stores the folder path in
 * AppConstants.directory.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImage extends AsyncTask<String, Void, String> implements
		DialogInterface.OnCancelListener {

	private IxverixAppDialog objprogress = null;
	private Context context;
	/**
	 * Stays empty if the download fails before the file path is built, so postExecute then
	 * receives an empty string.
	 */
	private String Imageurl = "";

	public DownloadImage(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		// The dialog reports cancellation to this task's onCancel.
		objprogress = IxverixAppDialog.show(context, "Loading...", true, false,
				this);
		objprogress.setCanceledOnTouchOutside(false);
		objprogress.show();
	}

	@Override
	protected String doInBackground(String... params) {

		URL feedImage = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream out = null;
		try {
			// Only the first URL argument is used.
			feedImage = new URL(params[0]);
			conn = (HttpURLConnection) feedImage
					.openConnection();
			is = conn.getInputStream();

			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inTempStorage = new byte[16 * 1024];

			op.inSampleSize = 0;

			// If decoding yields null, nothing is compressed, but a file is still written from the
			// empty buffer, leaving a zero-byte winepic.jpg.
			Bitmap imageUser = BitmapFactory.decodeStream(is, null, op);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (imageUser != null) {

				// Quality 100 is the highest JPEG setting. The whole image is buffered in memory
				// before any file is touched.
				imageUser.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			}

			AppConstants.directory = Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ "CellarPics";

			File directoryexits = new File(AppConstants.directory);

			if (!directoryexits.isDirectory()) {

				new File(AppConstants.directory).mkdir();
			}

			Imageurl = AppConstants.directory + File.separator
					+ "winepic.jpg";

			File f = new File(Imageurl);

			// An existing file is deleted first, so each download replaces the previous picture.
			if (f.isFile()) {
				f.delete();

			}
			f.createNewFile();
			out = new FileOutputStream(f);
			out.write(baos.toByteArray());
			out.flush();
			out.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing an already closed FileOutputStream has no effect, so this covers the paths
			// where an exception skipped the close above.
			Utils.closeQuietly(out);
			Utils.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}

		return Imageurl;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (objprogress != null && objprogress.isShowing()) {
			objprogress.dismiss();
		}
		postExecute(result);
	}

	protected void postExecute(String result) {
		// hook for subclasses, receives the saved image path
	}

	/**
	 * Cancelling the progress dialog only dismisses it; the download itself keeps running.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.cancel();
	}

	/**
	 * Has an effect only after execute, which runs onPreExecute and creates the dialog; before
	 * that the listener is dropped.
	 */
	public void setProgressOnClickListener(DialogInterface.OnKeyListener onKeyListener) {
		if (objprogress != null) {
			objprogress.setOnKeyListener(onKeyListener);
		}
	}

}
