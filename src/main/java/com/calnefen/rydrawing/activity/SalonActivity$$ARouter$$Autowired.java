/*
 * Performs ARouter field injection for SalonActivity: inject looks up the SerializationService and
 * sets the activity's hwrService to the service found at the route /hwr/service.
 */
package com.calnefen.rydrawing.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.calnefen.hwr.HwrService2;

public class SalonActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(SerializationService.class);
    // The target must be a SalonActivity; any other object makes this cast throw
    // ClassCastException.
    SalonActivity substitute = (SalonActivity)target;
    substitute.hwrService = (com.calnefen.hwr.HwrService2) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/hwr/service").navigation();
  }
}
