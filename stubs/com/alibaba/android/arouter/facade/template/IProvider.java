// Stand-in for ARouter API (com.alibaba:arouter-api) IProvider: a service the router creates once and init()s.
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {
    void init(Context context);
}
