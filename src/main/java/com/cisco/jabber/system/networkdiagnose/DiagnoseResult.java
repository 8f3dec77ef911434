package com.cisco.jabber.system.networkdiagnose;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one diagnose step. Success means only that titleId is still -1, so any setTitleId
 * call marks the result failed.
 */
public class DiagnoseResult {

    // Resource id of diagnose result string, -1 if success.
    private int titleId = -1;

    // Diagnose step this result belongs to.
    private int step;

    // Current service.
    private long serviceId;

    // Extra details of this error, may be null.
    private List<String> details;

    // Resource id of suggestions.
    private List<Integer> suggestionIds;

    DiagnoseResult(long serviceId, int step) {
        this.serviceId = serviceId;
        this.step = step;
    }

    /**
     * The list is created on first add. Until then getSuggestionIds returns null.
     */
    public void addSuggestion(Integer id) {
        if (suggestionIds == null) {
            suggestionIds = new ArrayList<>();
        }

        suggestionIds.add(id);
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getTitleId() {
        return titleId;
    }

    public List<String> getDetails() {
        return details;
    }

    public int getStep() {
        return step;
    }

    public List<Integer> getSuggestionIds() {
        return suggestionIds;
    }

    public boolean isSuccessful() {
        return titleId == -1;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public void setDetails(List<String> details) {
        this.details = details;
    }
}
