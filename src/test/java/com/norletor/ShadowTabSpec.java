package com.norletor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Pass-through for TabHost.TabSpec, needed beside ShadowTabHost.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
