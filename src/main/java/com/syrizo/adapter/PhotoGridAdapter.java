/*
 * Drives a photo-picking grid that shows the chosen images followed by one add-picture tile,
 * capped at num cells. Images enter through addImage as ImageHolder entries. getCount and getView
 * use the list size to decide where the add tile falls.
 */
package com.syrizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syrizo.module.photo.ImageHolder;
import com.syrizo.tms.R;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {

	/**
	 * Static, so it is decoded on first use and then shared by every instance.
	 */
	public static Bitmap bmAddPic = null;

	public ArrayList<ImageHolder> imageList = new ArrayList<ImageHolder>();

	public int num = 9;

	public static class ViewHolder {
		public ImageView image;
	}

	private Context mContext;
	private LayoutInflater inflater;

	public PhotoGridAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Below the cap one extra cell holds the add tile, so 3 images give 4 cells; at 9 or more
		// images exactly 9 cells show and there is no add tile.
		return imageList.size() >= num ? num : imageList.size() + 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_item, parent, false);

			holder = new ViewHolder();
			holder.image = convertView.findViewById(R.id.photo_item_image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cell just past the last image is the add tile.
		if (position == imageList.size()) {
			if (bmAddPic == null)
				bmAddPic = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.icon_addpic_unfocused);

			holder.image.setImageBitmap(bmAddPic);
			if (position == num) {
				holder.image.setVisibility(View.GONE);
			}
		} else {
			holder.image.setImageBitmap(imageList.get(position).getBitmap());
		}

		return convertView;
	}

	/**
	 * When no bitmap is given, one is built from path; if that throws, the error is logged and
	 * nothing is added. Observers are not notified.
	 */
	public void addImage(Bitmap bm, String path) {
		try {
			if (bm == null)
				bm = ImageHolder.revitionImageSize(path);
		} catch (Exception ex) {
			Log.v("TOBITMAP", ex.getMessage());
			return;
		}
		ImageHolder holder = new ImageHolder();
		holder.path = path;
		holder.bitmap = bm;
		imageList.add(holder);
	}
}
