/*
 * Rejects every transition that starts from ABSENT or PASS_THROUGH, whatever the target, and
 * allows transitions from all other states.
 */
package transition.policy;

import androidx.annotation.NonNull;

import entry.EntryState;

public class SkipAbsentPolicy implements TransitionPolicy {
    @Override
    public boolean isAllowed(@NonNull EntryState from, @NonNull EntryState to) {
        switch (from) {
            case ABSENT:
            case PASS_THROUGH:
                return false;
            default:
                return true;
        }
    }
}
