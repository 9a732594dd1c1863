package daltaria.binghan.com.pillowsdk;

/**
 * Describ:服务绑定状态回调
 */

public interface ServiceStatusCallBack {

    /**
     * 服务状态，39 绑定成功，23 服务断开
     *
     * @param status
     */
    void onServiceStatusResult(int status);
}
