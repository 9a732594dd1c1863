package daltaria.binghan.com.pillowsdk.callbus;

import daltaria.binghan.com.pillowsdk.entity.BaseResponse;

/**
 * Describ:总线事件处理接口
 */

public interface CallEvent {

    /**
     * 处理总线上的事件
     *
     * @param evt  事件Id
     * @param resp 解析后的结果
     * @param arg  其他数据，如http返回的文本
     */
    void CallEvent(String evt, BaseResponse resp, Object... arg);
}
