package common.framework.base;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * A router service (init(Context) from IProvider) that can also be torn down.
 */
public interface Destroyable extends IProvider {

    void destroy();
}
