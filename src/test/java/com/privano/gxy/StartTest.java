/*
 * Covers the first start of a fresh install. throughGuide launches the app and waits for the
 * guide. It checks that the title bar is hidden and that the guide has four pages and four dots,
 * pages through to the last one, and taps start to reach FirstFragment1. Both tests build on it.
 * One checks that the onboarding screen becomes the root with an empty back stack. The other
 * checks that back pops a pushed screen, and that the root screen needs two back presses before
 * the activity finishes.
 */
package com.privano.gxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.privano.gxy.index.FirstFragment1;
import com.privano.gxy.index.FirstFragment4;
import com.privano.gxy.more.GuideFragment;

import org.junit.Test;

/** The first start: the guide, its pages, then the start of the onboarding; back handling of the centre screens. */
public class StartTest extends AppTest {

	/** A fresh install shows the guide; after its four pages the start button leads to FirstFragment1. */
	private FirstFragment1 throughGuide() {
		launch();
		waitFor(GuideFragment.class);
		assertEquals(View.GONE, activity.getTitleBar().getVisibility());
		ViewPager pager = (ViewPager) view(R.id.view_pager);
		ViewGroup dots = (ViewGroup) view(R.id.pageindicator);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		// Pages 1 to 3 are shown in turn after page 0. Each idle lets the pager settle, so
		// btn_start is tapped on the last page.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			idle(500);
		}
		click(R.id.btn_start);
		return waitFor(FirstFragment1.class);
	}

	@Test
	public void firstLaunchShowsGuideThenOnboarding() {
		FirstFragment1 first = throughGuide();
		assertEquals(View.VISIBLE, view(R.id.btn_tologin).getVisibility());
		assertEquals(View.GONE, activity.getTitleBar().getVisibility());
		// the guide is not kept: the start screen is the new root
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(first.isVisible());
	}

	@Test
	public void backPopsPushedScreenThenRootScreenDecides() {
		throughGuide();
		click(R.id.btn_1);
		waitFor(FirstFragment4.class);
		activity.onBackPressed();
		waitFor(FirstFragment1.class);
		// FirstFragment1 (root) consumes the first back and asks for a second one
		activity.onBackPressed();
		// The idle lets the first press's handling run before isFinishing is read, so the check
		// sees its outcome.
		idle(100);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
