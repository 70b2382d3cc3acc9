/*
 * Backs an Android list whose rows are each a JSON array, and fills every inflated row by writing
 * array elements into its text views chosen by numeric tags. setData either swaps the whole list
 * or appends to it, depending on the refresh flag. nextPage uses that same flag plus the list size
 * to pick the next page to request. The caller sets the flags and the stored page between loads.
 */
package com.syrizo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class JsonArrayAdapter extends BaseAdapter {
	/**
	 * Caches the row's text views so a recycled row skips the tree walk.
	 */
	class ViewHolder {
		ArrayList<TextView> views;
	}

	private JSONArray jsonArray;
	private int mResourceId;

	private Activity activity;

	private boolean isLoadMore;
	private boolean isRefresh;
	private int page;

	public JsonArrayAdapter(Activity context, int resourceId) {
		super();

		this.activity = context;
		mResourceId = resourceId;

		jsonArray = new JSONArray();
		isLoadMore = false;
		isRefresh = false;
		page = 1;
	}

	/**
	 * With refresh on, the given array replaces the list; otherwise each of its elements is
	 * appended as a row, so 20 rows plus a page of 10 gives 30. A null argument acts as an empty
	 * page. Observers are not notified here.
	 */
	public void setData(JSONArray jArray) {
		if (jArray == null)
			jArray = new JSONArray();

		if (isRefresh)
			jsonArray = jArray;
		else {
			for (int i = 0; i < jArray.size(); i++) {
				jsonArray.add(jArray.getJSONArray(i));
			}
		}
	}

	public void clear() {
		jsonArray = new JSONArray();

		notifyDataSetChanged();
	}

	public void setLoadMore(boolean isLoadmore) {
		this.isLoadMore = isLoadmore;
	}

	public boolean hasLoadMore() {
		return isLoadMore;
	}

	public void setRefresh(boolean isrefresh) {
		this.isRefresh = isrefresh;
	}

	public boolean hasRefresh() {
		return isRefresh;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public int nextPage() {
		// A refresh, or a load into an emptied or new list, starts at page 1; otherwise the page
		// after the stored one, e.g. page 3 gives 4.
		return isRefresh || jsonArray.isEmpty() ? 1 : page + 1;
	}

	@Override
	public int getCount() {
		return jsonArray.size();
	}

	@Override
	public JSONArray getItem(int position) {
		return jsonArray.getJSONArray(position);
	}

	public void setItem(int position, JSONArray item) {
		jsonArray.set(position, item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = activity.getLayoutInflater().inflate(mResourceId, null);
			holder.views = getChildTextViews((ViewGroup) convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONArray json = getItem(position);
		for (int i = 0; i < holder.views.size(); i++) {
			TextView textview = holder.views.get(i);
			// A TextView's tag is a string naming the column to show, so tag "2" gets element 2 of
			// the row. Untagged views and indices outside the row are left as they are.
			int idx = textview.getTag() == null ? -1 : Integer.parseInt((String) textview.getTag());
			if (idx >= 0 && idx < json.size())
				textview.setText(json.getString(idx));
		}

		return convertView;
	}

	/**
	 * Collects text views depth-first in child order, descending into nested groups.
	 */
	private ArrayList<TextView> getChildTextViews(ViewGroup root) {
		ArrayList<TextView> result = new ArrayList<TextView>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				result.add((TextView) child);
			} else if (child instanceof ViewGroup) {
				result.addAll(getChildTextViews((ViewGroup) child));
			}
		}

		return result;
	}
}
