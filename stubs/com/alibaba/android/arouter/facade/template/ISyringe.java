// Stand-in for ARouter API ISyringe: implemented by the generated X$$ARouter$$Autowired classes.
package com.alibaba.android.arouter.facade.template;

public interface ISyringe {
    void inject(Object target);
}
