/*
 * Holds a fixed, ordered catalogue of menu modules and serves it two ways. Each module is a map
 * with Type, Name, Image and Class keys. adapter turns a comma-separated list of types or names
 * into the Image/Text maps a menu grid shows. getClassByName maps a chosen Text back to the
 * Activity class to start. Both read the same static list, so a Name must stay unique for the
 * reverse lookup to return the intended class.
 */
package com.syrizo.utils;

import com.syrizo.tms.ArrivedActivity;
import com.syrizo.tms.DeliverActivity;
import com.syrizo.tms.InboundActivity;
import com.syrizo.tms.LoadActivity;
import com.syrizo.tms.OutActivity;
import com.syrizo.tms.OutboundActivity;
import com.syrizo.tms.R;
import com.syrizo.tms.TakingActivity;
import com.syrizo.tms.WaybillActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Modules {
    /**
     * Entry order here is the order adapter returns, so it sets the menu order; six entries have
     * Type TMS and two have Type TW.
     */
    private static ArrayList<HashMap<String, Object>> modules = new ArrayList<>() {
        {
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "运单录入");
                    put("Image", R.drawable.icon_menu_waybill);
                    put("Class", WaybillActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "提货扫描");
                    put("Image", R.drawable.icon_app_take);
                    put("Class", TakingActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "装车配载");
                    put("Image", R.drawable.icon_menu_load);
                    put("Class", LoadActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "外包发货");
                    put("Image", R.drawable.icon_menu_out);
                    put("Class", OutActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "到达接收");
                    put("Image", R.drawable.icon_menu_arrived);
                    put("Class", ArrivedActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TMS");
                    put("Name", "派送签收");
                    put("Image", R.drawable.icon_menu_deliver);
                    put("Class", DeliverActivity.class);
                }
            });

            add(new HashMap<>() {
                {
                    put("Type", "TW");
                    put("Name", "入库扫描");
                    put("Image", R.drawable.icon_menu_load);
                    put("Class", InboundActivity.class);
                }
            });
            add(new HashMap<>() {
                {
                    put("Type", "TW");
                    put("Name", "出库扫描");
                    put("Image", R.drawable.icon_menu_load);
                    put("Class", OutboundActivity.class);
                }
            });
        }
    };

    public static ArrayList<HashMap<String, Object>> adapter(String apptype) {
        // A null or empty argument falls back to TMS alone. The split does not trim, so "TMS, TW"
        // yields " TW", which matches no type or name.
        String[] atype = (apptype == null || apptype.isEmpty()) ? new String[]{"TMS"} : apptype.split(",");
        List<String> listType = new ArrayList<>(Arrays.asList(atype));
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (HashMap<String, Object> obj : modules) {
            String name = (String) obj.get("Name");
            // An entry is kept when its type or its exact name is listed. For "TW,运单录入" the result
            // is the waybill entry and then the two TW entries, in catalogue order. An entry that
            // matches both ways is still added once, since each entry is visited once.
            if (listType.contains(obj.get("Type")) || listType.contains(name)) {
                // Only Image and Text are copied out, so callers need getClassByName to turn the
                // Text back into a class.
                items.add(new HashMap<>() {
                    {
                        put("Image", obj.get("Image"));
                        put("Text", name);
                    }
                });
            }
        }
        return items;
    }

    /**
     * Returns the Class of the first entry whose Name equals the argument, or null if none does;
     * name must not be null, since equals is called on it.
     */
    public static Object getClassByName(String name) {
        for (HashMap<String, Object> m : modules) {
            if (name.equals(m.get("Name")))
                return m.get("Class");
        }
        return null;
    }
}
