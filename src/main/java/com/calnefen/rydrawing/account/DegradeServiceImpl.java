/*
 * Acts as the ARouter fallback under a route path: when navigation finds no target, it shows a
 * short toast naming the missing path.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.DegradeService;
import com.calnefen.rydrawing.widget.ToastUtils;

@Route(path = "/rowrite/degrade")
public class DegradeServiceImpl implements DegradeService {

    private static final String TAG = "DegradeServiceImpl";

    private Context context;

    /**
     * Toasts with the context stored by init, not the one passed here, so init must run before
     * onLost.
     */
    @Override
    public void onLost(Context context, Postcard postcard) {
        ToastUtils.makeToast(this.context, postcard.getPath() + " NOT found!!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

}
