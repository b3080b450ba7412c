/*
 * Fills the noteService field of the AccountManager passed as target by building the
 * "/note/service" ARouter route and casting the result to NoteActivityCallback; the AccountManager
 * constructor triggers it through ARouter.inject.
 */
package com.calnefen.rydrawing.account;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class AccountManager$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AccountManager substitute = (AccountManager)target;
    substitute.noteService = (com.calnefen.note.NoteActivityCallback)ARouter.getInstance().build("/note/service").navigation();
  }
}
