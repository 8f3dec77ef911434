/*
 * Carries one DiagnoseResult from the step that produced it to the subscribers on the default bus.
 */
package events;

import com.cisco.jabber.system.networkdiagnose.DiagnoseResult;

/**
 * Posted on the default bus with the outcome of one network diagnosis step.
 */
public class ResultEvent {
    private final DiagnoseResult result;

    public ResultEvent(DiagnoseResult result) {
        this.result = result;
    }

    public DiagnoseResult getResult() {
        return result;
    }
}
