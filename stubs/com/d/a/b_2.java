// Stand-in for the RecyclerView pull-to-refresh library (package com.d.a), which no public
// repository serves. b_2 is the status contract of a refresh view: the layout tells it how far the
// user pulled, when the refresh runs and when it ends.
package com.d.a;

public interface b_2 {
    /** Back at rest: nothing pulled, nothing running. */
    void reset();

    /** The refresh runs. */
    void refreshing();

    /** The user pulled pullDistance pixels; progress is pullDistance over the trigger distance. */
    void pullProgress(float pullDistance, float progress);
}
