/*
 * Holds the server's list of enabled event ids, kept in shared preferences between runs. Until a
 * list is loaded, from preferences or from the server, every event id counts as enabled.
 */
package com.renvanex.datafun.entry;

import android.content.Context;

import com.renvanex.datafun.protocol.entity.ConfigInfo;
import com.renvanex.datafun.util.ResourceUtil;

public class ConfigContext extends ConfigInfo {

    private boolean loaded;

    final String KEY_ENABLE_EVENTS = "events_enable";//本地存储键名


    public ConfigContext(AppContext appContext, DeviceContext deviceContext) {
        this.appInfo = appContext;
        this.mid = deviceContext.mid;
    }

    public boolean isEventEnable(String eid) {
        // Not loaded means every id is allowed; once loaded, only listed ids pass.
        return !loaded || enableEvents.contains(eid);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * 加载本地配置
     * @param context 环境
     */
    public void loadLocal(Context context){
        String msg = ResourceUtil.getPreferences(context,KEY_ENABLE_EVENTS);
        eventsFromMessage(msg);
        // An empty stored list leaves loaded as it was.
        if(!enableEvents.isEmpty()){
            loaded = true;
        }
    }

    /**
     * 保存从服务器拉去的配置
     * @param context 环境
     */
    public void saveRemote(Context context){

        String msg = eventsToMessage();
        ResourceUtil.savePreferences(context, KEY_ENABLE_EVENTS,msg);
        loaded = true;
    }
}
