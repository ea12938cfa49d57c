// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkTrackInfo (not served): one
// stream of the media, as android.media.MediaPlayer.TrackInfo reports it.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    private final int trackType;
    private final String language;

    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }
}
