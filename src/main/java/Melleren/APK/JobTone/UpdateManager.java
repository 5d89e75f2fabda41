/*
 * Offers a software update and, once accepted, downloads the new APK on a background thread,
 * rewrites the app data file and opens the system package installer. checkUpdate must run first:
 * it stores the URL, storage path, guid and version in fields that the download step reads later.
 * Dialogs are shown through a main-looper handler, and the cancel button only sets a flag that the
 * download loop polls.
 */
package Melleren.APK.JobTone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.melleren.comm.Comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	/**
	 * Set by the cancel button on the main thread and read by the download thread between chunks;
	 * nothing resets it.
	 */
	private boolean cancelUpdate = false;
	private String files, spath, guid, version;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdate(boolean isUpdate, String must, String files,
			String content, String spath, String guid, String version) {
		this.files = files;
		this.spath = spath;
		this.guid = guid;
		this.version = version;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(mContext.getString(R.string.soft_update_info) + "\n" + content)
				.setCancelable(false)
				.setPositiveButton(R.string.soft_update_updatebtn, (dialog, which) -> showDownloadDialog());
		// When must is "true" there is no Later button, and because the dialog cannot be cancelled
		// the user can only update.
		if (!"true".equals(must)) {
			builder.setNegativeButton(R.string.soft_update_later, null);
		}
		// Posting to the main looper lets checkUpdate be called from a worker thread.
		mHandler.post(builder::show);
	}

	private void showDownloadDialog() {
		View v = View.inflate(mContext, R.layout.softupdate_progress, null);
		mProgress = v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setCancelable(false)
				.setNegativeButton(R.string.soft_update_cancel, (dialog, which) -> cancelUpdate = true)
				.show();
		new Thread(this::download).start();
	}

	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(files).openConnection();
			mProgress.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// The name is the last URL segment, so .../download/JobTone.apk is saved as
			// spath/update/JobTone.apk; that folder must already exist.
			File apkFile = new File(spath + "/update", files.substring(files.lastIndexOf('/') + 1));
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[1024];
			int len;
			while (!cancelUpdate && (len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				mProgress.incrementProgressBy(len);
			}
			fos.close();
			is.close();
			// A cancelled download returns before the data file is rewritten, so the stored
			// version stays old and no installer opens.
			if (cancelUpdate) {
				return;
			}
			Comm.writeData(spath, version, guid);
			mHandler.post(() -> {
				mDownloadDialog.dismiss();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
						Uri.fromFile(apkFile), "application/vnd.android.package-archive"));
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
