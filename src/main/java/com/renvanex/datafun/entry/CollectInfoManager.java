/*
 * Buffers events in memory and moves them through a local database to an upload callback, all on
 * one shared Timer. addData hands each event to a thread pool that appends it to a synchronized
 * cache; a local task every 10 ms writes the cache to the database once it holds 10 or more
 * events, then wakes the remote task. The remote task runs the callback given to init every 2
 * seconds until cancelRemoteTask stops it. init must run before addData, and release stops all
 * tasks and closes the database.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Event manager 事件管理器
 */
public class CollectInfoManager {

    private static final String TAG = "EventManager";

    public static final int DATA_POST_LIMIT_SIZE = 18 * 1024;

    /**
     * Set at the end of init and cleared by release; a repeat init checks it before rebuilding
     * anything.
     */
    private static boolean inited = false;
    static CollectDatabase db;
    static boolean debug;

    static List<EventInfo> cache;

    private static Timer timer;

    private static ExecutorService addDataService;

    /**
     * These flags keep the awake methods from scheduling a second task while one is active; the
     * cancel methods clear them.
     */
    private static boolean isRemoteTaskRunning;
    private static boolean isLocalTaskRunning;

    static Runnable remoteRunnable;
    /**
     * Nothing is written until at least 10 events are cached; fewer stay in memory. The cache is
     * copied and cleared under its lock, so no event is added in between, and the database
     * inserts work on the copy.
     */
    static Runnable localRunnable = new Runnable() {
        @Override
        public void run() {
            if (cache.size() >= 10) {
                List<EventInfo> events;
                synchronized (cache) {
                    events = new ArrayList<>(cache);
                    cache.clear();
                }
                if (debug) {
                    Log.d(TAG, "local task insert events, size = " + events.size());
                    for (EventInfo info : events) {
                        Log.d(TAG, "local task " + info.toString());
                    }
                }
                for (EventInfo info : events) {
                    db.insert(info);
                }
                awakeRemoteTask();
            }
        }
    };

    /**
     * 添加数据
     *
     * @param info
     */
    public static void addData(EventInfo info) {
        // Before init or after release the pool is null, and the event is dropped with only a log
        // line.
        if (addDataService == null) {
            Log.e(TAG, "data service is null");
            return;
        }
        addDataService.submit(new Runnable() {
            @Override
            public void run() {
                cache.add(info);
            }
        });
    }

    public static void awakeRemoteTask() {
        // When a task is already scheduled this only logs, so repeated wake-ups from the local
        // task never add a second upload timer.
        if (isRemoteTaskRunning || remoteRunnable == null) {
            Log.d(TAG, "remote task is running");
        } else {
            cancelRemoteTask();
            remoteTask = new TimerTask() {
                @Override
                public void run() {
                    remoteRunnable.run();
                }
            };
            // First run after 500 ms, then every 2000 ms.
            timer.schedule(remoteTask, 500, 2000L);
            isRemoteTaskRunning = true;
            if (debug) {
                Log.d(TAG, "schedule remote task");
            }
        }
    }

    static void awakeLocalTask() {
        if (isLocalTaskRunning || localRunnable == null) {
            Log.d(TAG, "local task is running");
        } else {
            cancelLocalTask();
            localTask = new TimerTask() {
                @Override
                public void run() {
                    localRunnable.run();
                }
            };
            // First run after 500 ms, then every 10 ms; runs that find fewer than 10 cached events
            // do nothing.
            timer.schedule(localTask, 500, 10L);
            isLocalTaskRunning = true;
            if (debug) {
                Log.d(TAG, "schedule local task");
            }
        }
    }

    static void cancelLocalTask() {
        if (localTask != null) {
            localTask.cancel();
        }
        isLocalTaskRunning = false;
    }

    public static void cancelRemoteTask() {
        if (remoteTask != null) {
            remoteTask.cancel();
        }
        isRemoteTaskRunning = false;
    }

    private static TimerTask remoteTask;
    private static TimerTask localTask;

    public static void deleteDataInfos(String cids) {
        if (db == null || TextUtils.isEmpty(cids)) {
            return;
        }
        db.deleteEvents(cids);
    }

    public static void init(Context context, Runnable remoteRunnable) {
        if(inited){
            // On a repeat init, the database is rebuilt only when it exists, was made with a null
            // context, and a non-null context is now given; in every other case init returns
            // without change.
            if(db==null || db.getContext()!=null || context==null){
                return;
            }
            db.close();
            db = new CollectDatabase(context);
        }
        debug = DatafunConfig.isDebug();
        CollectInfoManager.remoteRunnable = remoteRunnable;
        if (db == null) {
            // Overdue events are pruned only when the database is first created here, not on the
            // rebuild above.
            db = new CollectDatabase(context);
            //清理一周前的事件
            db.clearOverdueData();
        }

        if (cache == null) {
            // The cache survives release, so events not yet written remain for the next init.
            cache = Collections.synchronizedList(new ArrayList<EventInfo>());
        }

        if (timer == null) {
            timer = new Timer();
        }
        if (addDataService == null) {
            addDataService = Executors.newFixedThreadPool(5);
        }

        awakeRemoteTask();
        awakeLocalTask();

        inited = true;

    }

    public static void release() {
        cancelRemoteTask();
        cancelLocalTask();
        if(timer!=null){
            timer.cancel();
            timer.purge();
        }
        // Nulling the timer and pool lets the next init create new ones, since a cancelled Timer
        // cannot schedule again.
        timer = null;
        remoteTask = null;
        remoteRunnable = null;
        localTask = null;
        if (db != null) {
            db.close();
        }
        db = null;
        if (addDataService != null) {
            addDataService.shutdown();
        }
        addDataService = null;
        inited = false;
    }

    public static EventSet getEventSet(AppContext appContext, DeviceContext deviceContext) {
        // Reads at most 50 events; returns null when none are stored, which reportEvents treats as
        // the signal to stop the remote task.
        List<EventInfo> list = db.selectEvents(50);
        if (list != null && !list.isEmpty()) {
            EventSet set = new EventSet(deviceContext.mid, appContext);
            set.addEvents(list);
            if (debug) {
                Log.d(TAG, "pack set size is " + (set.getPackSize() / 1024F));
            }
            return set;
        } else {
            return null;
        }
    }

}
