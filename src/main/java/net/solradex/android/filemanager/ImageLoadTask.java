/*
 * Builds list thumbnails in the background for adapter items that still lack one. Each image is
 * first measured, then decoded at a reduced scale, cropped to the icon size with ThumbnailUtils,
 * and stored on its FileItem. After each stored thumbnail, the UI thread is told to refresh the
 * list.
 */
package net.solradex.android.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.selriria.avatar.Const;

public class ImageLoadTask extends AsyncTask<Void, Void, Void>{
    private static final String TAG = ImageLoadTask.class.getSimpleName();
    private static int thumbnailWidth = 70;
    private static int thumbnailHeight = 100;
    /**
     * Checked before each item, so setting it to true stops the loop after the current file; it is
     * separate from AsyncTask's own cancel state.
     */
    public boolean cancel = false;
    private FileListAdapter adapter;
    
    public ImageLoadTask(Context context, FileListAdapter adapter) {
        Log.i(TAG, "ImageLoadTask()");
        this.adapter = adapter;
    }
    
    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        Log.i(TAG, "doInBackground()");
        BitmapFactory.Options options = new BitmapFactory.Options();
        for (int i = 0; i < adapter.getCount() && !cancel; i++) {
            FileItem bean = adapter.getItem(i);
            // Items of file type 1 and images that already hold a bitmap are skipped.
            if (bean.getFileType() == 1 || (bean.getIsImage() && bean.getImage() != null)) {
                continue;
            }
            try {
                //BitmapFactoryで読み込む（先にサイズだけ読んで縮小率を決める）
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(bean.getPath(), options);
                // For example, an image twenty times the icon size samples at 16, the cap, while
                // one smaller than the icon divides to 0 and is raised to 1.
                options.inJustDecodeBounds = false;
                //最大16分の1のサイズ指定（サムネイルより小さくはしない）
                options.inSampleSize = Math.max(1, Math.min(16, Math.min(options.outWidth / Const.ICON_WIDTH, options.outHeight / Const.ICON_HEIGHT)));
                Bitmap img = BitmapFactory.decodeFile(bean.getPath(),options);
                if (img != null) {
                    //縮小
                    Bitmap bmp = ThumbnailUtils.extractThumbnail(img, Const.ICON_WIDTH, Const.ICON_HEIGHT);
                    bean.setImage(bmp);
                    bean.setHasThumb(true);
                    // Only the cropped thumbnail is kept, so the larger decoded bitmap is
                    // released.
                    img.recycle();
                    // Each stored thumbnail triggers one list refresh on the UI thread.
                    publishProgress();
                }
                
            } catch (Exception e) {
                //例外を握る
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Void... progress) {
        Log.i(TAG, "onProgressUpdate()");
        //アダプターに通知
        if (!isCancelled()) {
            // The refresh is skipped once AsyncTask.cancel has been called.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(TAG, "onPostExecute()");
    }
}
