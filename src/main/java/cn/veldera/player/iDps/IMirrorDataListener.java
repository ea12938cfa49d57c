package cn.veldera.player.iDps;

/**
 * Handed to the AirPlay engine (RaopServer.setMirrorDataListener) when an external renderer
 * draws the mirror. Nothing in the project receives data through it yet, so it has no methods.
 */
public interface IMirrorDataListener {
}
