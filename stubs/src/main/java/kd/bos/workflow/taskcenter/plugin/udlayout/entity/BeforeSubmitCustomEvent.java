// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Before the approval page submits: the decision, the process variables to pass on, and a
 * plug-in's refusal (cancel with a verify message).
 */
public class BeforeSubmitCustomEvent {

    private final DecisionOption decisionOption;
    private Map<String, Object> variables = new HashMap<>();
    private String verifyInformation;
    private boolean cancel;

    public BeforeSubmitCustomEvent(DecisionOption decisionOption) {
        this.decisionOption = decisionOption;
    }

    public DecisionOption getDecisionOption() {
        return decisionOption;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getVerifyInformation() {
        return verifyInformation;
    }

    public void setVerifyInformation(String verifyInformation) {
        this.verifyInformation = verifyInformation;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
