/*
 * When ARouter injection runs, fills a RegisterActivity's webService field with the service found
 * at the "/web/service" route.
 */
package com.calnefen.rydrawing.account.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.web.WebService;

public class RegisterActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        // The target must be a RegisterActivity or the cast throws; webService is package-private
        // so this class can assign it.
        RegisterActivity substitute = (RegisterActivity)target;
        substitute.webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
    }
}
