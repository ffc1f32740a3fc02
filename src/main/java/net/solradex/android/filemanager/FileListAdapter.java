/*
 * Turns the picker's FileItem list into rows showing an icon and a name, with an apply button on
 * image rows. FileLoadTask clears the list, adds items to it and triggers redraws; getView binds
 * each row from the current item. When the apply button is released, the image file is decoded,
 * reduced to two JPEG arrays and passed to the activity's returnPortrait, with the overload chosen
 * by isFromPubPortrait.
 */
package net.solradex.android.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriria.avatar.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

	private final String TAG = FileListAdapter.class.getSimpleName();

	/**
	 * add does not notify, so whoever adds must call notifyDataSetChanged, as FileLoadTask does
	 * after each add.
	 */
	private ArrayList<FileItem> items;
	private LayoutInflater inflater; // 视图容器
	FileListActivity act;

	public FileListAdapter(FileListActivity act) {
		// 获得Context对象
		this.act = act;
		inflater = LayoutInflater.from(act.getApplicationContext());
		items = new ArrayList<FileItem>();
	}
	
	/**
	 * 清空项
	 */
	public void clear() {
		items.clear();
		// Notifies at once, so the list shows empty before a new listing starts filling it.
		notifyDataSetChanged();
	}

	/**
	 * 向适配器中添加项
	 * 
	 * @param bean
	 */
	public void add(FileItem bean) {
		items.add(bean);
	}

	// 获取项的个数
	@Override
	public int getCount() {

		return items.size();
	}

	// 获取某一个位置
	@Override
	public FileItem getItem(int position) {
		return items.get(position);
	}

	// 获得某个位置的id
	@Override
	public long getItemId(int position) {

		return position;
	}

	// 获得每一个item的View视图
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// Rows are inflated only when there is none to recycle; holder caches the image and name
		// views through the row's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.filelist_item, parent,
					false);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FileItem bean = items.get(position);
		// apply and text are set on every bind because a recycled row may move between an image
		// item and a folder item.
		if (!bean.getIsImage()) {
			ImageButton apply = (ImageButton) convertView
					.findViewById(R.id.btn_apply);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			apply.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}else{
			ImageButton apply = (ImageButton) convertView
					.findViewById(R.id.btn_apply);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			apply.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			// A new listener is set on each bind. It captures this row's bean and replaces the one
			// left from the row's earlier use.
			apply.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						
					}else if (arg1.getAction() == MotionEvent.ACTION_UP) {
						// The button does nothing beyond an alert until the row's bitmap has been
						// set.
						if (bean.getImage()==null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(act);
							AlertDialog alertDialog = builder.setTitle("提示").setIcon(R.drawable.icon_tips).setMessage(
									"还未初始化此图标..").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).create();
							alertDialog.show();
							return false;
						}
						String f = bean.getPath();
						if (f!=null) {
							File imageFile = new File(f);
							if (imageFile.exists()) {
								Bitmap bitmap = null;
								// 图片解析成Bitmap对象
								BitmapFactory.Options options =new BitmapFactory.Options();
								// Decodes at a quarter of each side, e.g. a 4000x3000 photo
								// becomes 1000x750.
								options.inSampleSize = 4;
								bitmap = BitmapFactory.decodeFile(imageFile
										.getAbsolutePath(),options);
								if (bitmap!=null) {
									// Each side is capped at 300. A 1000x750 decode gives a
									// 300x300 centre crop, while 200x150 stays 200x150.
									int restrict = 300;
									int w_ = bitmap.getWidth()>restrict?restrict:bitmap.getWidth();
									int h_ = bitmap.getHeight()>restrict?restrict:bitmap.getHeight();
									Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, w_, h_);
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
									byte[] mContent_upload = baos.toByteArray();
									try {
										baos.close();
									} catch (Exception e2) {
										baos = null;
									}
									// The 90x90 crop comes from the capped image and is encoded at
									// quality 100 as the portrait bytes.
									Bitmap bm = ThumbnailUtils.extractThumbnail(bmp, 90,
											90);
									ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
									bm.compress(Bitmap.CompressFormat.JPEG, 100, baos_);
									byte[] mContent_portrait= baos_.toByteArray();
									try {
										if (baos!=null) {
											baos.close();
										}
									} catch (Exception e) {
									}
									
									// All three bitmaps are recycled once their bytes have been
									// taken.
									if(!bm.isRecycled()){bm.recycle();}
									if(!bmp.isRecycled()){bmp.recycle();}
									if(!bitmap.isRecycled()){bitmap.recycle();}
									if (act.isFromPubPortrait) {
										act.returnPortrait(mContent_upload,mContent_portrait);
									}else{
										act.returnPortrait(mContent_portrait);
									}
								}
							}
						}
					}
					return false;
				}
			});
		}
		
		// 设置图片
		if (items.get(position).getImage() != null) {
			holder.image.setImageBitmap(items.get(position).getImage());
		}else{
			BitmapDrawable bd = (BitmapDrawable) act.getApplicationContext().getResources().getDrawable(R.drawable.icon_logo_default);
			Bitmap b = bd.getBitmap();
			holder.image.setImageBitmap(b);
		}
		holder.name.setText(items.get(position).getName());
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView name;
	}
}
