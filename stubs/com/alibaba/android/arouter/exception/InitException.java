// Stand-in for ARouter API InitException: the router was used before ARouter.init(Application).
package com.alibaba.android.arouter.exception;

public class InitException extends RuntimeException {
    public InitException(String detailMessage) {
        super(detailMessage);
    }
}
