// Stand-in for ARouter API IRouteGroup: the generated ARouter$$Group$$<group> table (path -> RouteMeta).
package com.alibaba.android.arouter.facade.template;

import com.alibaba.android.arouter.facade.model.RouteMeta;

import java.util.Map;

public interface IRouteGroup {
    void loadInto(Map<String, RouteMeta> atlas);
}
