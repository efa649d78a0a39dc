/*
 * Enum of requested actions, each with a fixed integer id; a table from id to constant is built
 * once when the class loads.
 */
package com.alteno.gammapix;

import android.support.annotation.NonNull;
import android.util.SparseArray;

public enum ActionRequest {
    NONE(0),
    REINTIALIZATION_REQUIRED(1);

    /**
     * Filled in the static block below; if two constants shared an id, the one declared later
     * would replace the earlier in this table.
     */
    private static final SparseArray<ActionRequest> idToEnum = new SparseArray<>();
    static {
        final ActionRequest[] states = ActionRequest.values();
        for (ActionRequest state : states) {
            idToEnum.put(state.toId(), state);
        }
    }

    private final int mId;

    ActionRequest(int id) {
        mId = id;
    }

    public int toId() {
        return mId;
    }

    @Override
    @NonNull
    public String toString() {
        return name();
    }
}
