// Stand-in for ARouter API NoRouteFoundException: a path or provider with no route table entry.
package com.alibaba.android.arouter.exception;

public class NoRouteFoundException extends RuntimeException {
    public NoRouteFoundException(String detailMessage) {
        super(detailMessage);
    }
}
