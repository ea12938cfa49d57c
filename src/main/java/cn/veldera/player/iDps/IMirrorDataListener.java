package cn.veldera.player.iDps;

/**
 * Handed through MYOUPlayer.setMirrorDataListener to the AirPlay engine, which gives it the mirror
 * data when an external renderer draws the mirror.
 */
public interface IMirrorDataListener {
}
