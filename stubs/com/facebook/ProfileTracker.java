// Stand-in for the Facebook SDK's ProfileTracker: told when Profile.setCurrentProfile changes the profile, while tracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies only after startTracking; the SDK's constructor starts tracking itself, this stub's
 * does not.
 */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> tracking = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!tracking.contains(this)) {
            tracking.add(this);
        }
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker t : new ArrayList<ProfileTracker>(tracking)) {
            t.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
