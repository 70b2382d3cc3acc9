/*
 * A GridView that shows photos through PhotoGridAdapter and lays out its full content height
 * instead of scrolling. Tapping the cell one past the last image starts a multi-select gallery
 * pick, but only once camera and storage permissions are granted. Tapping an image hands the
 * adapter's list to ImageHolder and opens PhotoViewActivity. Both results return to the hosting
 * Activity under REQUEST_IMAGE or REQUEST_PREVIE, and handlePhoto adds the picked images. Taps are
 * ignored until enable(true, ...) is called.
 */
package com.syrizo.xview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrizo.adapter.PhotoGridAdapter;
import com.syrizo.module.photo.ImageHolder;
import com.syrizo.tms.PhotoViewActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridView  extends GridView
{
	public static final int REQUEST_IMAGE    = 9001;
	public static final int REQUEST_PREVIE   = 9002;
	public static final int REQUEST_PERM     = 9003;
	/**
	 * Set to the grid that took the last accepted tap; being static, one value is shared by every
	 * grid.
	 */
	public static PhotoGridView  pgView = null;
	/**
	 * A numeric string tag on the view replaces the default 4 before init copies it to the
	 * adapter.
	 */
	public int num=4;
	protected Activity      mActivity;
	protected PhotoGridAdapter mAdapter;
	protected boolean enabled = false;

	public PhotoGridView(Context context) {
		super(context);
		init(context);
	}

	public PhotoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size lets every row be measured, so a parent such as a ScrollView
		// shows all cells. The shift keeps the size inside the bits a MeasureSpec leaves beside
		// its mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	@SuppressWarnings("ConstantConditions")
	private void init(Context context) {
		// Layout previews skip setup; otherwise the context must be an Activity or the cast
		// throws.
		if (isInEditMode()) return;
		mActivity = (Activity)context;
		if (getTag()!=null) {
			// A tag that is not a numeric string throws here.
			num = Integer.parseInt((String) getTag());
		}
		mAdapter = new PhotoGridAdapter(context);
		mAdapter.num = num;
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setAdapter(mAdapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!enabled) {
					return;
				}
				pgView = PhotoGridView.this;
				// With 3 images, positions 0 to 2 open the viewer and position 3 starts a pick.
				if (position == mAdapter.imageList.size()) {
					chooseImage();
				} else {
					// The viewer works on the same list object, not a copy.
					ImageHolder.imageList = mAdapter.imageList;
					Intent lIntent = new Intent(mActivity, PhotoViewActivity.class);
					// The clicked index travels under "ID", while "position" is always the string
					// "1".
					lIntent.putExtra("position", "1");
					lIntent.putExtra("ID", position);
					mActivity.startActivityForResult(lIntent,REQUEST_PREVIE);
				}
			}
		});
	}

	private boolean checkPermission()
	{
		if ((ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)&&
				(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)) return true;
		// chooseImage then returns without picking, so the user must tap again after granting.
		ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERM);
		return false;
	}

	public void  chooseImage()
	{
		if (checkPermission()) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// With several picks the gallery returns them in ClipData, which handlePhoto reads.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
			mActivity.startActivityForResult(intent,REQUEST_IMAGE);
		}
	}
	public int count()
	{
		return mAdapter.imageList.size();
	}

	public String filePath(int index)
	{
		return mAdapter.imageList.get(index).path;
	}
	public void addImage(String path)
	{
		// Null or empty paths are dropped.
		if ((path==null)||path.isEmpty()) return;
		mAdapter.addImage(null,path);
	}
	public void update()
	{
		mAdapter.notifyDataSetChanged();
	}
	public void enable(boolean enb,boolean clean) {
		enabled = enb;
		// Clearing also refreshes the grid, even when the enabled flag does not change.
		if (clean) {
			mAdapter.imageList.clear();
			update();
		}
	}
	// 处理SD卡图片
	public boolean handlePhoto(Intent data) {
		if (data == null)
		{
			// Only a null intent gives false; any other intent returns true, even if no image was
			// added.
			return false;
		}
		List<String> imagePathList = new ArrayList<String>();
		String singlePath = data.getDataString();//获取图片的路径
		ClipData imgData = data.getClipData();
		// With several picks the images come in ClipData; with one pick only getDataString may be
		// set, and it is added only without ClipData, which then holds the same image.
		if (imgData!= null) {
			for (int i=0; i<imgData.getItemCount(); i++) {
				ClipData.Item item = imgData.getItemAt(i);
				mAdapter.addImage(null,item.getUri().toString());
			}
		}
		if (singlePath !=null && imgData == null) {
			mAdapter.addImage(null,singlePath);
		}
		// The grid is refreshed once, after all images are added.
		update();
		return true;
	}
}
