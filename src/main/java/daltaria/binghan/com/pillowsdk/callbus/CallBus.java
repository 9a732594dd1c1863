package daltaria.binghan.com.pillowsdk.callbus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import daltaria.binghan.com.pillowsdk.entity.BaseResponse;

/**
 * Describ:基于观察者模式的 —— 消息总线系统
 */

public class CallBus {


    /**
     * Process-wide bus. getInstance() is synchronized, so the lazy creation runs at most once.
     */
    public static CallBus instance = null;

    public Map<String, List<CallEvent>> callbus;


    public static synchronized CallBus getInstance() {
        if (instance == null) {
            instance = new CallBus();
        }
        return instance;
    }

    private CallBus() {
        if (callbus == null) {
            // Wrapped in a synchronized map because the map is also read outside the bus lock by
            // code that holds the public field.
            callbus = Collections
                    .synchronizedMap(new HashMap<String, List<CallEvent>>());
        }
    }

    /**
     * 注册观察者
     *
     * @param id
     * @param callEvent
     */
    public synchronized void register(String id, CallEvent callEvent) {
        if (TextUtils.isEmpty(id) || null == callEvent) {
            return;
        }
        List<CallEvent> callEvents = callbus.get(id);
        // A new list goes into the map only together with its first callback, so stored lists are
        // never null.
        if (callEvents == null) {
            callEvents = Collections
                    .synchronizedList(new ArrayList<CallEvent>());
        }

        // Duplicates are found by identity, so one instance is held once per id, but two equal,
        // distinct objects are both kept.
        boolean isExist = false;
        for (CallEvent event : callEvents) {
            if (event == callEvent) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            callEvents.add(callEvent);
            callbus.put(id, callEvents);
        }

    }

    /**
     * 注册多个Id，使用同一个处理接口
     *
     * @param ids
     * @param callEvent
     */
    public synchronized void register(String[] ids, CallEvent callEvent) {
        if (ids == null || null == callEvent) {
            return;
        }
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                this.register(id, callEvent);
            }

        }
    }


    /**
     * 取消注册观察者
     *
     * @param id
     * @param callEvent
     */
    public synchronized void unregister(String id, CallEvent callEvent) {
        if (TextUtils.isEmpty(id) || null == callEvent) {
            return;
        }
        List<CallEvent> callEvents = callbus.get(id);
        if (callEvents != null) {
            // Removal uses equals() and drops one match; the id stays mapped even when its list
            // becomes empty.
            callEvents.remove(callEvent);
            callbus.put(id, callEvents);
        }
    }

    /**
     * 取消注册多个观察者
     *
     * @param ids
     * @param callEvent
     */
    public synchronized void unregister(String[] ids, CallEvent callEvent) {
        if (ids == null || null == callEvent) {
            return;
        }
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                this.unregister(id, callEvent);
            }

        }
    }

    /**
     * 从所有Id中取消注册
     *
     * @param callEvent
     */
    public synchronized void unregister(CallEvent callEvent) {
        if (null == callEvent) {
            return;
        }

        for (String id : callbus.keySet()) {
            List<CallEvent> callEvents = callbus.get(id);
            callEvents.remove(callEvent);
        }
    }

    /**
     * 发送数据
     *
     * @param id
     * @param result
     * @param msg
     */
    public synchronized void post(String id, BaseResponse result, Object... msg) {

        // Unknown ids are ignored. Callbacks run on the posting thread, in registration order,
        // while the bus lock is held. They are called from a copy of the list, so registering or
        // unregistering on the same id from inside a callback takes effect from the next post.
        List<CallEvent> callEvents = callbus.get(id);
        if (callEvents == null) {
            return;
        }

        for (CallEvent call : new ArrayList<>(callEvents)) {
            call.CallEvent(id, result, msg);
        }
    }

}
