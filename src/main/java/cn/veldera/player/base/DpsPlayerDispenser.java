package cn.veldera.player.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the player Activity class for a player name. The built-in players are the defaults;
 * the map given to init (class names, e.g. from the dRender module) overrides them.
 */
public class DpsPlayerDispenser {

    private static final Map<String, String> players = new HashMap<>();

    static {
        players.put("dps_dlna_player", "com.garnelor.dlna.videorender.GarneLorPlayer");
    }

    private static Map<String, String> overrides = new HashMap<>();

    public static void init(Context context, Map<String, String> map) {
        overrides = map == null ? new HashMap<String, String>() : new HashMap<>(map);
    }

    // The same Activity plays every media type; it reads the type from the "dmr_media_type" extra.
    public static Class<?> Get(String name, int mediaType) {
        String className = overrides.get(name);
        if (className == null) {
            className = players.get(name);
        }
        if (className == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("player class missing: " + className, e);
        }
    }
}
