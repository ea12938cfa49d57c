package cn.veldera.player.iDps;

import java.util.Map;

/**
 * The optional dRender module, loaded by MYOUPlayer.useDRender through reflection.
 */
public interface iDRenderKit {
    void load();

    // Player name (e.g. "dps_dlna_player") -> class name of the Activity that replaces the built-in one.
    Map<String, String> getMap();

    void setMusicBackground(int mb_resid);
}
