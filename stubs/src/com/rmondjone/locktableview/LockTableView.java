/*
 * Stand-in for the outside LockTableView library, which no package registry serves: a small
 * working table with only the members this app calls. Columns come from {title, key, width}
 * entries; it draws a header row and one row per added map into the given container.
 */
package com.rmondjone.locktableview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LockTableView {
    private final Context context;
    private final ViewGroup container;
    private final ArrayList<String[]> columns;
    private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    private final LinearLayout table;
    private int textSize = 14;

    /**
     * This stub ignores lockFirstColumn: the header and all columns scroll sideways as one table,
     * whereas the library keeps its first column fixed while the rest scrolls.
     */
    public LockTableView(Context context, ViewGroup container, ArrayList<String[]> columns, boolean lockFirstColumn) {
        this.context = context;
        this.container = container;
        this.columns = columns;
        table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
    }

    public void setTextViewSize(int size) {
        textSize = size;
    }

    public void show() {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(table);
        container.removeAllViews();
        container.addView(scroll);
        notifyDataSetChanged();
    }

    public void add(HashMap<String, String> row) {
        rows.add(new HashMap<>(row));
    }

    public int getCount() {
        return rows.size();
    }

    public String getValue(int row, String key) {
        return rows.get(row).get(key);
    }

    public void setValue(int row, String key, String value) {
        rows.get(row).put(key, value);
    }

    public void clear() {
        rows.clear();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        table.removeAllViews();
        HashMap<String, String> titles = new HashMap<>();
        for (String[] col : columns) titles.put(col[1], col[0]);
        table.addView(row(titles, Color.LTGRAY));
        for (HashMap<String, String> data : rows) table.addView(row(data, Color.WHITE));
    }

    private LinearLayout row(HashMap<String, String> data, int background) {
        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(background);
        for (String[] col : columns) {
            TextView cell = new TextView(context);
            cell.setTextSize(textSize);
            cell.setTextColor(Color.BLACK);
            cell.setSingleLine(true);
            String value = data.get(col[1]);
            cell.setText(value == null ? "" : value);
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Integer.parseInt(col[2]), context.getResources().getDisplayMetrics());
            line.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return line;
    }
}
