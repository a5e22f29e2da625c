/*
 * Public entry point of the SDK: init gathers app and device parameters, loads the enabled-event
 * list, starts the event pipeline and asks the server for fresh config. onEvent stamps an event
 * with the current time and queues it; the pipeline's upload callback calls reportEvents, which
 * sends one batch at a time and deletes the sent rows on success. Device details are sent once the
 * device context reports it is ready, unless event id "1" is disabled.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.util.Log;

import com.renvanex.datafun.action.ActionListener;
import com.renvanex.datafun.action.ReportDataAction;
import com.renvanex.datafun.protocol.RequestFactory;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;
import com.renvanex.datafun.protocol.entity.Response;

import java.io.IOException;
import java.util.Map;

public class DatafunEntry {
    private static final String TAG = "DatafunEntry";

    ConfigContext remoteConfig;//远程配置信息

    DeviceContext deviceContext;//设备基础参数
    AppContext appContext;//应用基础参数

    /**
     * True while an event upload awaits its answer; both listener callbacks clear it, so the
     * 2-second remote task skips its runs until the server replies.
     */
    boolean reportingEvents = false;


    /**
     * 初始化，获取设备和应用基础参数
     */
    public synchronized void init(Context context) {
        DatafunConfig.init(context);//debug配置

        appContext = new AppContext(context);//获取应用基础参数

        deviceContext = new DeviceContext(context, new DatafunInitCallback() {
            @Override
            public void onReadyToContinue(DeviceContext deviceContext) {
                // Device detail upload is governed by the config entry for event id "1".
                if (isSdkDisabled("1")) {
                    return;
                }
                try {
                    reportDeviceDetail(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        DeviceIdSupport.regist(context, deviceContext);
        remoteConfig = new ConfigContext(appContext, deviceContext);
        // Loaded before the server config request, so a stored list governs isSdkDisabled until
        // the server answers.
        remoteConfig.loadLocal(context);
        // The runnable becomes the remote task body, so reportEvents runs every 2 seconds while
        // stored events remain.
        CollectInfoManager.init(context, new Runnable() {
            @Override
            public void run() {
                try {
                    reportEvents(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            requestConfig(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 是否关闭该事件上传
     * Synchronized like init: the device callback runs on AdvertisingIdTask's thread and waits
     * here until init has set remoteConfig.
     *
     * @param eventId 检查的事件
     * @return 是否关闭
     */
    private synchronized boolean isSdkDisabled(String eventId) {
        return !remoteConfig.isEventEnable(eventId);
    }

    /**
     * 获取渠道id
     *
     * @return 渠道id
     */
    public String getChannelId() {
        return appContext.getChannelId();
    }

    /**
     * 获取设备id
     *
     * @return 设备id
     */
    public String getDeviceId(Context context) {
        return DeviceIdSupport.getDeviceId(context);
    }

    /**
     * 上报事件
     *
     * @param eventId 上报事件id
     */
    public void onEvent(String eventId, String label, Map<String, Object> map) {
        // Events are queued without an enable check and reach the database in later batches.
        Log.i(TAG, "access event " + eventId);
        EventInfo event = new EventInfo();
        event.eid = eventId;
        event.ext = label;
        event.map = map;
        // Milliseconds, which clearOverdueData divides by 1000 when pruning by age.
        event.time = System.currentTimeMillis();
        CollectInfoManager.addData(event);
    }

    /**
     * 上报设备详情
     *
     * @param context 执行环境
     */
    final void reportDeviceDetail(final Context context) throws IOException {
        // The reported flag is set only in onSuccess, so a failed upload is tried again when the
        // device callback next runs.
        if (deviceContext.isReported(context)) {
            Log.i(TAG, "device detail has been reported");
            return;
        }
        ReportDataAction reportDataAction = new ReportDataAction(context);
        byte[] data = RequestFactory.create(deviceContext);
        reportDataAction.setPostData(data);
        Log.v("Datafun", "deviceContext = " + deviceContext.toString());
        reportDataAction.setListener(new ActionListener() {
            @Override
            public void onFailure(int code, String message) {
            }

            @Override
            public void onSuccess(Response response) {
                deviceContext.setReported(context);
            }
        });
        reportDataAction.actionStart();
    }

    /**
     * 上报事件
     *
     * @param context 执行环境
     */
    final void reportEvents(Context context) throws IOException {
        // Skips while an earlier batch is still waiting for its answer.
        if (reportingEvents) {
            return;
        }
        final EventSet eventSet = CollectInfoManager.getEventSet(appContext, deviceContext);
        if (eventSet == null) {
            Log.w(TAG, "events in db is empty, cancel remote task");
            // With no stored events the upload timer stops until the local task writes new ones
            // and wakes it.
            CollectInfoManager.cancelRemoteTask();
            return;
        }
        if (DatafunConfig.isDebug()) {
            Log.d(TAG, "start report events to remote " + eventSet);
        }
        // Set before the request so an overlapping timer run returns early.
        reportingEvents = true;
        ReportDataAction reportDataAction = new ReportDataAction(context);
        byte[] data = RequestFactory.create(eventSet);
        reportDataAction.setPostData(data);
        reportDataAction.setListener(new ActionListener() {
            @Override
            public void onFailure(int code, String message) {
                reportingEvents = false;
                if (DatafunConfig.isDebug()) {
                    Log.d(TAG, "on report events fail " + message);
                }
            }

            @Override
            public void onSuccess(Response response) {
                reportingEvents = false;
                //清除已发送数据
                Log.d(TAG, "on report events success ");
                // Deletes exactly the rows that were sent; events stored after the batch was read
                // stay for the next run.
                CollectInfoManager.deleteDataInfos(eventSet.buildCidString());
            }
        });
        reportDataAction.actionStart();
    }

    /**
     * 从服务器拉取配置
     *
     * @param context 执行环境
     */
    final void requestConfig(final Context context) throws IOException {
        Log.i(TAG, "request config start");
        ReportDataAction reportDataAction = new ReportDataAction(context);
        // The request body is built from remoteConfig, which carries the app info and device id
        // set in its constructor.
        byte[] data = RequestFactory.create(remoteConfig);
        reportDataAction.setPostData(data);
        reportDataAction.setListener(new ActionListener() {
            @Override
            public void onFailure(int code, String message) {
                Log.i(TAG, "request config fail " + code + " " + message);
            }

            @Override
            public void onSuccess(Response response) {
                Log.i(TAG, "request config success " + response.getMessage());
                // Takes the server's event list, stores it and marks it loaded.
                remoteConfig.eventsFromMessage(response.getMessage());
                remoteConfig.saveRemote(context);
            }
        });
        reportDataAction.actionStart();
    }


}
