/*
 * Injects the fragment's dependencies through ARouter. inject casts its target to SettingFragment
 * and fills webService from the "/web/service" route, so it must only be given that fragment. It
 * also stores the SerializationService found by ARouter.
 */
package com.calnefen.rydrawing.fragment;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.web.WebService;

public class SettingFragment$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    com.calnefen.rydrawing.fragment.SettingFragment substitute =  (com.calnefen.rydrawing.fragment.SettingFragment) target;
    substitute.webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
  }
}
