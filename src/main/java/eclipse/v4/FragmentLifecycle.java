/*
 * Declares two callbacks that an implementing class runs when paused or resumed.
 */
package eclipse.v4;

public interface FragmentLifecycle {

    public void onPauseFragment();
    public void onResumeFragment();
}
