package rom.livewallpaper.stubs;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Stand-in for the display's power state: Robolectric leaves getCommittedState() unknown, and a
 * wallpaper engine then never reports itself visible. Here the display is on.
 */
@Implements(Display.class)
public class ShadowCommittedDisplay extends ShadowDisplay {

    @Implementation
    protected int getCommittedState() {
        return Display.STATE_ON;
    }
}
