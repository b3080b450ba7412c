package com.calnefen.drawinglib.interfaces;

/**
 * One reply per security request in IConnectionManager. Each reply carries a result code plus the
 * board's answer: authResult is 0 when the board accepted the request, and the security state is
 * 0 for a board with an owner and 0xFF for an open board.
 */
public interface ISecurityConnListener {

    /**
     * 验证uid的返回结果
     */
    void onRequestVerifyUidResponse(int result, int authResult);

    /**
     * 验证密码的返回结果
     */
    void onRequestVerifyPwdResponse(int result, int authResult);

    /**
     * 绑定时确认uid的返回结果
     */
    void onRequestBindUidResponse(int result, int authResult);

    /**
     * 绑定时确认密码的返回结果
     */
    void onRequestBindPwdResponse(int result, int authResult);

    /**
     * 绑定设备的返回结果
     */
    void onRequestBindDeviceResponse(int result, int authResult);

    /**
     * 解绑设备的返回结果
     */
    void onRequestUnbindDeviceResponse(int result, int authResult);

    /**
     * 请求修改密码的返回结果
     */
    void onRequestModifyPwdResponse(int result, int authResult);

    /**
     * 确认修改密码的返回结果
     */
    void onAcknowledgeModifyPwdResponse(int result, int authResult);

    /**
     * 设置设备备注名的返回结果
     */
    void onRequestSetNicknameResponse(int result, int authResult);

    /**
     * 请求超时断开的返回结果
     */
    void onRequestTimeoutDisconnectResponse(int result, int authResult);

    /**
     * 返回当前安全状态
     */
    void onRequestSecurityStateResponse(int result, int state);
}
