package com.calnefen.drawinglib.interfaces;

/**
 * One reply per security request in IConnectionManager. Each reply carries a result code plus a
 * second int. For the two verify calls that int is isVaid, and for every other reply it is retry.
 */
public interface ISecurityConnListener {

    /**
     * 验证uid的返回结果
     */
    void onRequestVerifyUidResponse(int result, int isVaid);

    /**
     * 验证密码的返回结果
     */
    void onRequestVerifyPwdResponse(int result, int isVaid);

    /**
     * 绑定时确认uid的返回结果
     */
    void onRequestBindUidResponse(int result, int retry);

    /**
     * 绑定时确认密码的返回结果
     */
    void onRequestBindPwdResponse(int result, int retry);

    /**
     * 绑定设备的返回结果
     */
    void onRequestBindDeviceResponse(int result, int retry);

    /**
     * 解绑设备的返回结果
     */
    void onRequestUnbindDeviceResponse(int result, int retry);

    /**
     * 请求修改密码的返回结果
     */
    void onRequestModifyPwdResponse(int result, int retry);

    /**
     * 确认修改密码的返回结果
     */
    void onAcknowledgeModifyPwdResponse(int result, int retry);

    /**
     * 设置设备备注名的返回结果
     */
    void onRequestSetNicknameResponse(int result, int retry);

    /**
     * 请求超时断开的返回结果
     */
    void onRequestTimeoutDisconnectResponse(int result, int retry);

    /**
     * 返回当前安全状态
     */
    void onRequestSecurityStateResponse(int result, int retry);
}
