package cn.veldera.player.base;

/**
 * A controller's custom action, emitted on RxEventBus by DMRService.
 */
public class DpsActionRequest {
    private final String action;
    private final String parameter;

    public DpsActionRequest(String action, String parameter) {
        this.action = action;
        this.parameter = parameter;
    }

    public String getAction() {
        return action;
    }

    public String getParameter() {
        return parameter;
    }
}
