package cn.veldera.lib.IDps;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

/**
 * Gives the app-net info the licence check returned.
 */
public interface INonSafe {
    IDpsAppNetInfo get();
}
