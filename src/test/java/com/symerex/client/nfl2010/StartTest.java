package com.symerex.client.nfl2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.view.ViewPager;

import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheHomeScreenWithItsTabsAndBundle() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	assertEquals("home", home.getBundleName());
	NFLTabbedViewPager tabs = (NFLTabbedViewPager) home.findViewById(R.id.view_pager_tabs);
	assertNotNull(tabs);
	Varargs v = host.lua("local b = ui.load('home') return b.view_pager_tabs ~= nil, b.home_tiles_table ~= nil");
	assertTrue(v.arg(1).toboolean());
	assertTrue(v.arg(2).toboolean());
    }
}
