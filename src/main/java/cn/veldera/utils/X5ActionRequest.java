/*
 * Holds an action string and a parameter string. It is built either from the two values directly
 * or by copying them from a DpsActionRequest. Both setters are private and only the constructors
 * call them, so the values never change after creation.
 */
package cn.veldera.utils;

import cn.veldera.player.base.DpsActionRequest;

public class X5ActionRequest{
    public static String startStr = "x5_web";

    private String action;
    private String parameter;

    /**
     * Class created from action and parameter
     */
    public X5ActionRequest(String action, String parameter) {
        setAction(action);
        setParameter(parameter);
    }

    /**
     * The request must be non-null; its values are read once here, so later changes to it are not
     * seen.
     */
    public X5ActionRequest(DpsActionRequest request) {
        setAction(request.getAction());
        setParameter(request.getParameter());
    }

    public String getAction() {
        return action;
    }

    private void setAction(String action) {
        this.action = action;
    }

    public String getParameter() {
        return parameter;
    }

    private void setParameter(String parameter) {
        this.parameter = parameter;
    }

}
