/*
 * Shows a grid of module tiles and opens the activity behind a tile when it is tapped. User type 0
 * gets its module list from LocalSys.Modules, any other type a fixed list of three names.
 * Modules.adapter turns that list into rows keyed "Image" and "Text". A tap reads the tile's text
 * back and asks Modules for the class. Views are looked up through the host activity in
 * onActivityCreated, once the fragment view is attached.
 */
package com.syrizo.tms;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrizo.utils.LocalSys;
import com.syrizo.utils.Modules;

public class MainBizFragment extends BaseFragment {
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        gridView = mContext.findViewById(R.id.Main_GridView);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The tile's visible text doubles as its lookup key, so a module's display name must
            // match what Modules.getClassByName expects.
            String sClass = ((TextView) view.findViewById(R.id.ItemGridText)).getText().toString();
            Object activityClass = Modules.getClassByName(sClass);
            // Names with no matching class give null and are ignored, so tapping them does
            // nothing.
            if (activityClass != null)
                startActivity(new Intent(mContext, (Class) activityClass));
        });
        loadModules();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_biz, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void loadModules() {
        SimpleAdapter adapter;
        String modules = LocalSys.UserType == 0 ? LocalSys.Modules : "提货扫描,外包发货,派送签收";
        // The two keys map in order onto the image and text views of each grid item.
        adapter = new SimpleAdapter(mContext, Modules.adapter(modules), R.layout.item_grid,
                new String[]{"Image", "Text"},
                new int[]{R.id.ItemGridImage, R.id.ItemGridText});
        gridView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
