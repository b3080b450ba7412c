// Stand-in for ARouter API IProviderGroup: the generated ARouter$$Providers$$<module> table (interface -> RouteMeta).
package com.alibaba.android.arouter.facade.template;

import com.alibaba.android.arouter.facade.model.RouteMeta;

import java.util.Map;

public interface IProviderGroup {
    void loadInto(Map<String, RouteMeta> providers);
}
