/*
 * Copies the app's private database file to the root of external storage on a background task. It
 * shows a progress dialog while the copy runs and a toast with the result. exportDatabase starts
 * an ExportDatabase AsyncTask: onPreExecute and onPostExecute run on the UI thread, and
 * doInBackground does the copy.
 */
package com.daltarex.newspapertracking.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBUtils {

	private static final String TAG = "DBUtils";

	public static void exportDatabase(Context context, String dbName) {
		// An AsyncTask instance can execute only once, so each export builds a new task.
		new ExportDatabase(context, dbName).execute();

	}

	private static class ExportDatabase extends AsyncTask<String, Void, Boolean> {

		private final ProgressDialog dialog;
		private Context context;
		private String dbName = "";

		public ExportDatabase(Context context, String dbName) {
			dialog = new ProgressDialog(context);
			this.context = context;
			this.dbName = dbName;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Exporting database to "
					+ Environment.getExternalStorageDirectory() + "/" + dbName
					+ "...");
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			// The source path is /data/data/<package>/databases/<dbName>, since getDataDirectory
			// returns /data. The exported file keeps the same name.
			File dbFile = new File(Environment.getDataDirectory()
					+ "/data/" + context.getPackageName()	+ "/databases/" + dbName);

			File exportDir = new File(Environment.getExternalStorageDirectory(),
					"");

			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			File file = new File(exportDir, dbFile.getName());

			try {
				// createNewFile returns false without error if the file already exists. The
				// FileOutputStream opened in copyFile then truncates it, so an earlier export is
				// overwritten.
				file.createNewFile();
				copyFile(dbFile, file);
				return true;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(context, "Export successful!",
								Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Export failed",
								Toast.LENGTH_SHORT).show();
			}
		}

		private void copyFile(File src, File dst) throws IOException {
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			try {
				inChannel = new FileInputStream(src).getChannel();
				outChannel = new FileOutputStream(dst).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				// The channels are closed in finally, so a failed copy still releases both files.
				// Each null check covers a failure before that channel was opened.
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
	}
}
