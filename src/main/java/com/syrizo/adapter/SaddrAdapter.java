/*
 * Shows one level of a cascading list whose options are fetched by a path of keys, and caches each
 * loaded level in a tree of nested maps. setData walks that tree. On a miss it posts the whole
 * path to the Waybill endpoint for the module on a pool thread. onPostSuccess then stores the
 * reply at the same path and shows it. Each row is a JSON array whose first element is displayed.
 */
package com.syrizo.adapter;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.util.HashMap;

public class SaddrAdapter extends BaseAdapter implements ThreadPost.OnPostListener {
	private JSONArray jsonArray;
	private int mResourceId;

	private Activity activity;
	private String module;
	private String cuid;
	private String[] keys;
	/**
	 * Nested maps keyed by path step; the last step maps to the loaded JSONArray.
	 */
	private HashMap<String, Object> hmCache;

	public SaddrAdapter(Activity activity, int resourceId, String module, int uid) {
		super();

		this.activity = activity;
		this.mResourceId = resourceId;
		this.module = module;

		jsonArray = new JSONArray();
		hmCache = new HashMap<String, Object>();
		cuid = String.valueOf(uid);
	}

	public String getValue(int position) {
		return getValue(position, 0);
	}

	public String getValue(int position, int idx) {
		JSONArray json = jsonArray.getJSONArray(position);
		return json.getString(idx);
	}

	/**
	 * With setData("A","B"), the list cached under A then B is shown. If A or B is missing, it
	 * posts cuid with p1=A and p2=B and shows a waiting dialog. An empty key at any step clears
	 * the list without a request.
	 */
	public void setData(String... keys) {
		int max = keys.length - 1;
		HashMap<String, Object> hms = (HashMap<String, Object>) hmCache.clone();
		for (int i = 0; i <= max; i++) {
			if (keys[i].isEmpty()) {
				jsonArray = new JSONArray();
				notifyDataSetChanged();
				return;
			} else if (hms.containsKey(keys[i])) {
				if (i == max) {
					jsonArray = (JSONArray) hms.get(keys[i]);
					notifyDataSetChanged();
				} else
					hms = (HashMap<String, Object>) hms.get(keys[i]);
			} else {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("cuid", cuid);
				for (int j = 0; j <= max; j++) {
					hm.put(String.format("p%s", (j + 1)), keys[j]);
				}

				LocalSys.showWaitingDialog(activity, "请稍候，正在加载数据...");

				// onPostSuccess files the reply under this saved path, so a second request sent
				// before the first answers changes where that answer is stored.
				this.keys = keys.clone();
				ThreadPool.execute(new ThreadPost(this, "Waybill/" + module, hm));
				break;
			}
		}
	}

	@Override
	public void onPostSuccess(Message message) {
		LocalSys.hideWaitingDialog();

		JSONObject json = (JSONObject) message.obj;
		// Status 1 marks success. Any other status keeps the current list and shows the reply's
		// info in an error toast for 3000 ms.
		if (json.getInteger("status") == 1) {
			jsonArray = json.getJSONArray("data");
			int max = keys.length - 1;
			// cache the loaded data under the requested key path
			HashMap<String, Object> hm = hmCache;
			for (int i = 0; i <= max; i++) {
				// Each step goes into the map of the keys above, kept if already cached, so
				// sibling levels loaded before stay cached.
				Object temp = i == max ? jsonArray : hm.containsKey(keys[i]) ? hm.get(keys[i]) : new HashMap<String, Object>();
				hm.put(keys[i], temp);
				if (i < max) hm = (HashMap<String, Object>) temp;
			}

			notifyDataSetChanged();
		} else
			ToolToast.error(activity, "加载数据失败：" + json.getString("info"), 3000).show();
	}

	@Override
	public int getCount() {
		return jsonArray.size();
	}

	@Override
	public JSONArray getItem(int position) {
		return jsonArray.getJSONArray(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONArray json = getItem(position);
		// The row layout's root must itself be a TextView.
		convertView = convertView == null ? activity.getLayoutInflater().inflate(mResourceId, null) : convertView;
		((TextView) convertView).setText(json.getString(0));

		return convertView;
	}
}
