package com.calnefen.rydrawing.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.calnefen.hwr.HwrService2;

/**
 * Injects the "/hwr/service" route into hwrService; a service that is not HwrService2 fails the
 * cast.
 */
public class SalonActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = c.a.a.a.f.a.f().a(SerializationService.class);
    SalonActivity substitute = (SalonActivity)target;
    substitute.hwrService = (com.calnefen.hwr.HwrService2) c.a.a.a.f.a.f().a("/hwr/service").navigation();
  }
}
