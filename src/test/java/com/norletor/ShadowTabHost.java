package com.norletor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through: Robolectric's own TabHost shadow never builds the indicators or the contents,
 * so this one, with no @Implementation, lets the framework's TabHost run as on a device.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
