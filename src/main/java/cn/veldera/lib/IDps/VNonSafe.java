package cn.veldera.lib.IDps;

import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

/**
 * The fallback INonSafe used before the SDK has started: default app-net info (id 0, no alias,
 * no startup video, built-in rendering).
 */
public class VNonSafe implements INonSafe {

    @Override
    public IDpsAppNetInfo get() {
        DpsAppNetInfo info = new DpsAppNetInfo();
        info.alias = "";
        info.videoUrl = "";
        return info;
    }
}
