/*
 * Checks that CustomLifeCycleOwner passes each state it is set to on to its Lifecycle, where an
 * observer sees it as events.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomLifeCycleOwnerTest {
    @Test
    public void observersSeeEachStateThatIsSet() {
        CustomLifeCycleOwner owner = new CustomLifeCycleOwner(() -> null);
        List<Lifecycle.Event> seen = new ArrayList<>();
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> seen.add(event));
        owner.setCreated();
        owner.setStarted();
        owner.setResumed();
        owner.setDestroyed();
        // Going from RESUMED straight to DESTROYED, the lifecycle dispatches ON_PAUSE and ON_STOP
        // before ON_DESTROY, so four calls yield six events.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME,
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY), seen);
        assertEquals(Lifecycle.State.DESTROYED, owner.getLifecycle().getCurrentState());
    }
}
