/*
 * Declares empty Robolectric shadows for TabHost and TabHost.TabSpec; because they add no
 * implementation methods of their own, registering them lets the real framework code of both
 * classes run.
 */
package com.daltarex.newspapertracking;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's built-in TabHost shadow, which keeps tabs to itself and never puts their
 * indicator views into the TabWidget, with one that lets the real TabHost run; Spec does the same
 * for TabHost.TabSpec. Tests that open CustomerInfoActivity register both:
 * {@code @Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })}.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}
}
