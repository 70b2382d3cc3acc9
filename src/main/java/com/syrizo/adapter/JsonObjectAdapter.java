/*
 * Holds list rows as string maps copied from JSON objects, and keeps two side indexes in step with
 * the rows. One is a set of the values of a key field, used by contains; the other holds running
 * totals of chosen numeric fields. add and remove update both indexes along with the row list, and
 * init resets all three. getView fills each row's tagged text views by field name.
 */
package com.syrizo.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.utils.LocalSys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class JsonObjectAdapter extends BaseAdapter {
	static class ViewHolder {
		ArrayList<TextView> views;
	}

	/**
	 * Values seen in the ufield field, used as a set; the Integer is always 1.
	 */
	private HashMap<String, Integer> unique;
	/**
	 * Running sum per field named in the constructor's stats array; only those keys are ever
	 * totalled.
	 */
	private HashMap<String, Double> stats;
	private ArrayList<HashMap<String, String>> data;
	private String ufield;
	private int mResourceId;

	private Activity activity;

	public JsonObjectAdapter(Activity activity, int mResourceId, String unique, String[] stats) {
		super();

		this.unique = new HashMap<String, Integer>();
		this.stats = new HashMap<String, Double>();
		data = new ArrayList<HashMap<String, String>>();

		this.activity = activity;
		this.mResourceId = mResourceId;
		ufield = unique;

		if (stats != null) {
			for (String s : stats) {
				this.stats.put(s, 0.0);
			}
		}
	}

	/**
	 * Empties the rows and the unique set, and zeroes each total while keeping the tracked field
	 * names.
	 */
	public void init() {
		unique.clear();
		data.clear();

		for (String s : this.stats.keySet()) {
			this.stats.put(s, 0.0);
		}

		notifyDataSetChanged();
	}

	public void add(JSONObject item) {
		add(item, false);
	}

	/**
	 * Every value is stored as its string form. A stat field present in the record is parsed with
	 * Double.parseDouble and added to its total, so a non-numeric value there throws. With top
	 * true the row goes first, otherwise last; observers are not notified here.
	 */
	public void add(JSONObject item, Boolean top) {
		HashMap<String, String> record = new HashMap<String, String>();
		for (String s : item.keySet()) {
			record.put(s, item.getString(s));
		}

		if (!TextUtils.isEmpty(ufield) && record.containsKey(ufield))
			unique.put(record.get(ufield), 1);

		for (String s : this.stats.keySet()) {
			if (record.containsKey(s)) {
				this.stats.put(s, this.stats.get(s) + Double.parseDouble(record.get(s)));
			}
		}

		if (top)
			data.add(0, record);
		else
			data.add(record);
	}

	/**
	 * Removes only the first row whose field equals value. It subtracts that row's stat fields
	 * from the totals, drops its unique value, then notifies; it returns false when no row
	 * matches.
	 */
	public boolean remove(String field, String value) {
		for (int i = 0; i < data.size(); i++) {
			HashMap<String, String> record = data.get(i);
			if (record.containsKey(field) && value.equals(record.get(field))) {
				for (String s : this.stats.keySet()) {
					if (record.containsKey(s))
						this.stats.put(s, this.stats.get(s) - Double.parseDouble(record.get(s)));
				}

				if (!TextUtils.isEmpty(ufield) && record.containsKey(ufield))
					unique.remove(record.get(ufield));

				data.remove(i);

				notifyDataSetChanged();

				return true;
			}
		}

		return false;
	}

	public boolean contains(String key) {
		return unique.containsKey(key);
	}

	public int getItems() {
		return data.size();
	}

	public String stats(String key) {
		// No grouping and up to 11 fraction digits with trailing zeros dropped, so 1250.5 gives
		// "1250.5" and 3.0 gives "3". An untracked key gives "0".
		DecimalFormat df = new DecimalFormat("###################.###########");
		return stats.containsKey(key) ? df.format(stats.get(key)) : "0";
	}

	public HashMap<String, Double> getStats() {
		// A copy, with the row count added under "items", which replaces any stat of that name.
		HashMap<String, Double> hms = new HashMap<String, Double>(stats);
		hms.put("items", data.size() * 1.0);

		return hms;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return data.get(position);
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

		HashMap<String, String> map = getItem(position);
		for (int i = 0; i < holder.views.size(); i++) {
			TextView textview = holder.views.get(i);
			// The tag is taken as a field name and passed with the row map to LocalSys.HtVal.
			if (textview.getTag() != null)
				textview.setText(LocalSys.HtVal(map, textview.getTag().toString()));
		}

		return convertView;
	}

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
