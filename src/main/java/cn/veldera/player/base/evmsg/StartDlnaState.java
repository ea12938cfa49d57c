package cn.veldera.player.base.evmsg;

/**
 * Emitted on RxEventBus by DMRService when its DLNA stack started (state true) or failed (state
 * false, msg gives the reason).
 */
public class StartDlnaState {
    public boolean state;
    public String msg;

    public StartDlnaState(boolean state, String msg) {
        this.state = state;
        this.msg = msg;
    }
}
