/*
 * Gives simple table access to the app's private SQLite database, hctms.db, which the constructor
 * opens. The statements are built by string formatting, with values quoted by addslashes. The
 * class also keeps an in-memory cache of a name/value config table: getCf fills the cache on first
 * read, and setCf writes through to the table. closeDb ends the object's use.
 */
package com.syrizo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DbUtils {

    private final static String DbName = "hctms.db";
    private SQLiteDatabase db;
    private final static String TableConfig = "config";

    public DbUtils(Context ctx){
        db = ctx.openOrCreateDatabase(DbName, Context.MODE_PRIVATE, null);
    }

    /**
     * Drops any existing table of that name first, so all of its rows are lost, and then recreates
     * it. A column of length exactly 19 becomes the primary key, and every other column defaults
     * to ''. For example, {"id":19,"note":50} yields "id nvarchar(19) primary key,note
     * nvarchar(50) default ''", with the column order following the HashMap.
     */
    public void createTable(String tableName, HashMap<String, Integer> flds){
        StringBuffer columns = new StringBuffer();
        for (String fld : flds.keySet()) {
            int len = flds.get(fld);
            columns.append(String.format("%s%s nvarchar(%s)%s", (columns.length() > 0 ? "," : ""), fld, len, (len == 19 ? " primary key" : " default ''")));
        }
        String sql = String.format("DROP TABLE IF EXISTS '%s'", tableName);
        db.execSQL(sql);
        sql = String.format("create table if not exists '%s' (%s);", tableName, columns.toString());
        db.execSQL(sql);
    }

    public void clearTable(String tableName){
        String sql = String.format("delete from '%s'", tableName);
        db.execSQL(sql);
    }
    public void replace(String tableName, HashMap<String, String> data){
        // 只为取得表的字段名
        String sql = String.format("select * from '%s' where ?", tableName);
        Cursor cur = db.rawQuery(sql, null);
        String[] flds = cur.getColumnNames();
        cur.close();
        StringBuffer columns = new StringBuffer();
        StringBuffer values = new StringBuffer();
        // Only keys that match real columns are written; any other key in data is ignored.
        for (String fld : flds) {
            if(data.containsKey(fld)) {
                columns.append(String.format("%s[%s]", (columns.length() > 0 ? "," : ""), fld));
                values.append(String.format("%s'%s'", (values.length() > 0 ? "," : ""), addslashes(data.get(fld))));
            }
        }
        // Because this is REPLACE, a row with the same primary key is deleted and then reinserted,
        // so columns not in data go back to their defaults.
        sql = "replace into '" + tableName + "' (" + columns.toString() + ") values (" + values.toString() + ");";
        db.execSQL(sql);
    }

    public void delete(String tableName, HashMap<String, String> where){
        StringBuffer flds = new StringBuffer();
        for (String fld : where.keySet()) {
            flds.append(String.format("%s[%s]='%s'", (flds.length()>0 ? " and ":""), fld, addslashes(where.get(fld))));
        }
        // An empty map gives "where 0", which deletes nothing rather than the whole table.
        String sql = String.format("delete from '%s' where %s", tableName, (flds.length() > 0 ? flds.toString() : "0"));
        db.execSQL(sql);
    }


    public ArrayList<HashMap<String, String>> select(String tableName, HashMap<String, String> where){
        ArrayList<HashMap<String, String>> rt = new ArrayList<HashMap<String, String>>();
        StringBuffer flds = new StringBuffer();
        for (String fld : where.keySet()) {
            flds.append(String.format("%s[%s]='%s'", (flds.length()>0 ? " and ":""), fld, addslashes(where.get(fld))));
        }
        // An empty map gives "where 1", which returns every row.
        String sql = String.format("select * from '%s' where %s", tableName, (flds.length() > 0 ? flds.toString() : "1"));
        Cursor cur = db.rawQuery(sql, null);
        while(cur.moveToNext()){
            HashMap<String, String> row = new HashMap<String, String>();
            for(int i=0; i<cur.getColumnCount(); i++){
                // Every value is read as a string, keyed by its column name.
                row.put(cur.getColumnName(i), cur.getString(i));
            }
            rt.add(row);
        }
        cur.close();
        return rt;
    }

    /**
     * Doubles each single quote so the value can sit inside '...'; for example, O'Neil becomes
     * O''Neil. Both null and "" become "".
     */
    public String addslashes(String s){
        return TextUtils.isEmpty(s) ? "" : s.replace("'", "''");
    }

    public void closeDb(){
        if(db != null) {
            db.close();
        }
    }


    // Config and User data;
    private HashMap<String, String> hmConf = new HashMap<String, String>();

    public void setCf(String key, String val){
        // The config table is created on the first write only while the cache is empty. A cache
        // already read by getCf is updated too, so it never answers with the old value.
        if(hmConf.size() == 0) createConfDb(); else hmConf.put(key, val);
        db.execSQL("replace into " + TableConfig + " (name,value) values (?,?);", new Object[]{key, val});
    }

    /**
     * The given val is returned only when the key is not in the cache.
     */
    public String getCf(String key, String val){
        if(hmConf.size() == 0) readConf();
        if(hmConf.containsKey(key)) { val = hmConf.get(key); }
        return val;
    }

    private void readConf(){
        hmConf.clear();
        // The marker entry keeps the cache non-empty even when the table has no rows, so readConf
        // runs only once for each DbUtils.
        hmConf.put("_CONF_", "_CONF_");
        createConfDb();
        Cursor cur = db.rawQuery("select name,value from " + TableConfig, new String[] {});
        int nameInd = cur.getColumnIndex("name");
        int valueInd = cur.getColumnIndex("value");
        while(cur.moveToNext()){
            hmConf.put(cur.getString(nameInd), cur.getString(valueInd));
        }
        cur.close();
    }

    private void createConfDb(){
        String sql = "create table if not exists " + TableConfig + " (name nvarchar(50) primary key,value nvarchar(500));";
        db.execSQL(sql);
    }


}
