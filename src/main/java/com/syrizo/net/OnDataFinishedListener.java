/*
 * Callback pair through which ProgressUpload reports an upload result.
 */
package com.syrizo.net;

public interface OnDataFinishedListener {
    void onDataSuccess(Object obj);
    void onDataFailed();
}
