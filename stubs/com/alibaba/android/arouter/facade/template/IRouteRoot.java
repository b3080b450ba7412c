// Stand-in for ARouter API IRouteRoot: the generated ARouter$$Root$$<module> table (group -> group table).
package com.alibaba.android.arouter.facade.template;

import java.util.Map;

public interface IRouteRoot {
    void loadInto(Map<String, Class<? extends IRouteGroup>> routes);
}
