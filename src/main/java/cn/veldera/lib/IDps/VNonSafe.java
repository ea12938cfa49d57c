package cn.veldera.lib.IDps;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

/**
 * The fallback INonSafe used before the SDK has started: default app-net info (id 0, no alias,
 * no startup video, built-in rendering).
 */
public class VNonSafe implements INonSafe {

    @Override
    public IDpsAppNetInfo get() {
        return new IDpsAppNetInfo() {
            @Override
            public long getId() {
                return 0;
            }

            @Override
            public String getAlias() {
                return "";
            }

            @Override
            public String getVideoUrl() {
                return "";
            }

            @Override
            public boolean getisExtenRender() {
                return false;
            }
        };
    }
}
