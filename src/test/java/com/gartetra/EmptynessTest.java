/*
 * Robolectric check that the Emptyness activity gets through create, start and resume and ends in
 * the RESUMED lifecycle state.
 */
package com.gartetra;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;
import com.gartetra.Activities.Emptyness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmptynessTest {
    @Test
    public void emptynessReachesResumed() {
        try (ActivityController<Emptyness> c = Robolectric.buildActivity(Emptyness.class).setup()) {
            assertEquals(Lifecycle.State.RESUMED, c.get().getLifecycle().getCurrentState());
        }
    }
}
