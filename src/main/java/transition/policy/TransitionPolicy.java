package transition.policy;

import androidx.annotation.NonNull;

import entry.EntryState;

/**
 * Decides whether an entry may move between two states, seeing only those two states.
 */
public interface TransitionPolicy {
    /**
     *
     * @param from current state
     * @param to target state
     * @return true if the transition from {@code from} to {@code to} is allowed
     */
    boolean isAllowed(@NonNull EntryState from, @NonNull EntryState to);
}
