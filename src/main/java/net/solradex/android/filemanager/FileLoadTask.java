/*
 * Fills the adapter with one directory's entries off the main thread. onPreExecute clears the
 * adapter, doInBackground publishes entries one by one, and onProgressUpdate tags each entry and
 * adds it on the main thread, so rows appear as they are found. Cancelling stops the loops between
 * entries and makes queued updates do nothing.
 */
package net.solradex.android.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Lists one directory in the background. It publishes a parent entry unless the path is exactly
 * the card's root, then sorted folders, then sorted images. When done it starts an image loader over
 * the same adapter.
 */
public class FileLoadTask extends AsyncTask<String, FileItem, Void> {

	private static final String TAG = FileLoadTask.class.getSimpleName();

	private static final FolderFilter folderFilter = new FolderFilter();
	private static final ImageFilter imageFilter = new ImageFilter();

	private FileListAdapter adapter;
	private Context context;
	private Bitmap folderIcon;// 文件夹图标
	private Bitmap icon_logo_default;

	/**
	 * The loader started in onPostExecute. It is public so the activity can stop it in onDestroy.
	 */
	public ImageLoadTask task;

	public FileLoadTask(Context context, FileListAdapter adapter) {
		Log.i(TAG, "FileLoadTask()");
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute()");
		adapter.clear();
	}

	@Override
	protected Void doInBackground(String... path) {
		Log.i(TAG, "doInBackground()");
		File dir = new File(path[0]);
		if (dir.isDirectory()) {
			// An exact string match: "<card>/DCIM" gets a parent entry, while "<card>" itself does
			// not.
			if (!path[0].equals(Environment.getExternalStorageDirectory().getPath())) {
				FileItem bean = new FileItem();
				bean.setName("返回上级目录");
				bean.setFileType(2);// 返回上级目录
				this.publishProgress(bean);
			}
			File[] subDirs = dir.listFiles(folderFilter);
			// For an unreadable folder only the parent entry is shown, and onPostExecute still
			// runs.
			if (subDirs == null)// 无法读取的文件夹
				return null;
			// File.compareTo orders entries by pathname.
			Arrays.sort(subDirs);
			for (int i = 0; i < subDirs.length; i++) {
				if (isCancelled())
					return null;
				File subDir = subDirs[i];
				FileItem bean = new FileItem();
				bean.setName(subDir.getName());
				bean.setPath(subDir.getAbsolutePath());
				bean.setFileType(1);// 文件夹
				this.publishProgress(bean);
			}

			File[] subFiles = dir.listFiles(imageFilter);
			Arrays.sort(subFiles);
			for (int i = 0; i < subFiles.length; i++) {
				if (isCancelled()) {
					return null;
				}
				File file = subFiles[i];
				FileItem bean = new FileItem();
				bean.setName(file.getName());
				bean.setPath(file.getAbsolutePath());
				bean.setFileType(0);// 图片文件
				this.publishProgress(bean);
			}
			return null;
		}
		return null;
	}

	@Override
	public void onProgressUpdate(FileItem... values) {
		Log.i(TAG, "onProgressUpdate()");
		if (!isCancelled()) {
			FileItem bean = values[0];
			// Type 0 rows are marked as images and get the apply button. Other rows get folderIcon
			// and no button.
			if (bean.getFileType() == 0) {
				bean.setIsImage(true);
			} else {
				bean.setImage(this.folderIcon);
				bean.setIsImage(false);
			}
			adapter.add(bean);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		Log.i(TAG, "onPostExecute()");
		if ((task != null) && (task.getStatus() == Status.RUNNING)) {
			task.cancel(true);
		}
		// Starts a new loader each time a listing completes, after stopping the previous one if it
		// is still running.
		task = new ImageLoadTask(context, adapter);
		task.execute();
	}

}
