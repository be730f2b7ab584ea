/*
 * Transition policy that allows every pair of states, whatever from and to are.
 */
package transition.policy;

import androidx.annotation.NonNull;

import entry.EntryState;

public class AllowAllPolicy implements TransitionPolicy {
    @Override
    public boolean isAllowed(@NonNull EntryState from, @NonNull EntryState to) {
        return true;
    }
}
