/*
 * Counts the (from, to) pairs each of three transition policies allows and spot-checks a pair or
 * two, then checks that CropConfigHolder's shared singleton returns one config until
 * CropConfigBuilder.withConfig replaces it.
 */
package transition.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import crop.config.CropConfigBuilder;
import crop.config.CropConfigHolder;
import entry.EntryState;
import options.CropOptions;

import org.junit.Test;

public class SmallPartsTest {
    /** Counts the (from, to) pairs a policy allows, and checks one pair of each kind. */
    private static int allowed(TransitionPolicy policy) {
        int count = 0;
        // Both loops cover all states, so self-moves are counted and a new EntryState constant
        // changes every expected total.
        for (EntryState from : EntryState.values()) {
            for (EntryState to : EntryState.values()) {
                count += policy.isAllowed(from, to) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void policiesAllowTheirMoves() {
        assertEquals(16, allowed(new AllowAllPolicy()));

        TransitionPolicy compressOrRemove = new CompressOrRemovePolicy();
        assertEquals(12, allowed(compressOrRemove));
        assertTrue(compressOrRemove.isAllowed(EntryState.ABSENT, EntryState.REMOVING));
        assertFalse(compressOrRemove.isAllowed(EntryState.ABSENT, EntryState.PASS_THROUGH));

        TransitionPolicy skipAbsent = new SkipAbsentPolicy();
        assertEquals(8, allowed(skipAbsent));
        assertFalse(skipAbsent.isAllowed(EntryState.PASS_THROUGH, EntryState.COMPRESSING));
        assertTrue(skipAbsent.isAllowed(EntryState.REMOVING, EntryState.ABSENT));
    }

    @Test
    public void cropConfigIsMadeOnceAndReplaced() {
        // Resetting the shared singleton first stops config left by another test from deciding
        // what getConfig returns.
        CropConfigHolder.INSTANCE.config = null;
        CropOptions defaults = CropConfigHolder.INSTANCE.getConfig();
        // Getting the same instance twice shows the config is kept, not rebuilt per call.
        assertSame(defaults, CropConfigHolder.INSTANCE.getConfig());

        CropOptions replacement = new CropOptions();
        // The builder is dropped; the next assert holds only because withConfig writes into the
        // shared holder.
        new CropConfigBuilder().withConfig(replacement);
        assertSame(replacement, CropConfigHolder.INSTANCE.getConfig());
    }
}
