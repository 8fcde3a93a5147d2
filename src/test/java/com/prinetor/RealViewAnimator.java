package com.prinetor;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (under ImageSwitcher) run its own code under Robolectric. The built-in shadow
 * keeps a shown child of its own, which ViewSwitcher.getNextView doesn't read: from the second
 * picture on, a switcher put each picture into the child it was showing, then showed the other,
 * empty one.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
