package cn.veldera.drender;

import cn.veldera.player.iDps.iDRenderKit;

import java.util.HashMap;
import java.util.Map;

/**
 * The dRender module: MYOUPlayer.useDRender loads it by name, and its map makes DLNA pushes play
 * in DpsDlnaActivity instead of the built-in player.
 */
public class dRenderKit implements iDRenderKit {
    /** The picture behind a playing song. */
    public static int dpsMusicBg = R.drawable.music_bg;

    private final Map<String, String> map = new HashMap<>();

    @Override
    public void load() {
        map.put("dps_dlna_player", DpsDlnaActivity.class.getName());
    }

    @Override
    public Map<String, String> getMap() {
        return map;
    }

    @Override
    public void setMusicBackground(int resid) {
        dpsMusicBg = resid;
    }
}
