/*
 * Posts data to the configured collection host and only logs the result; callers learn the outcome
 * through the listener set on ActionSupport.
 */
package com.renvanex.datafun.action;

import android.content.Context;
import android.util.Log;

import com.renvanex.datafun.entry.DatafunConfig;
import com.renvanex.datafun.protocol.entity.Response;
import com.renvanex.datafun.util.LogUtil;

public class ReportDataAction extends ActionSupport {

    public ReportDataAction(Context context) {
        super(context);
    }



    @Override
    protected String getUrl() {

        // Read at each request, so a host replaced by DatafunConfig.init from meta-data is used as
        // long as that init ran first.
        return DatafunConfig.URL_HOST;
    }

    @Override
    public void onFailure(int code, String message) {
        LogUtil.eFormat("report data fail, code = %d, msg = %s",code,message);
    }

    @Override
    public void onSuccess(Response response) {
        Log.e("ymn_datafun","report data success");
    }
}
