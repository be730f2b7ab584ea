/*
 * Allows a transition only when either side is COMPRESSING or REMOVING. For example, REMOVING to
 * ABSENT passes.
 */
package transition.policy;

import androidx.annotation.NonNull;

import entry.EntryState;

public class CompressOrRemovePolicy implements TransitionPolicy {

    @Override
    public boolean isAllowed(@NonNull EntryState from, @NonNull EntryState to) {
        return from == EntryState.COMPRESSING || to == EntryState.COMPRESSING
                || from == EntryState.REMOVING || to == EntryState.REMOVING;
    }
}
