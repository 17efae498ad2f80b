/*
 * Shows one source plugin's screens as tabs in a ViewPager, with a ScreenPagerAdapter presenter
 * that creates, titles and tracks each page. onCreate finds the plugin through the
 * REFRESHABLE_PLUGIN_ID_PARAM argument and builds the presenter before onCreateView builds the
 * pager, so the presenter is there when pages are requested. The tab strip belongs to the hosting
 * activity and is wired to this pager, with a reselect-to-top listener, only while the fragment is
 * visible. Session reports go to the presenter's all-items grid and are held in a pending flag
 * while that grid is unavailable.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenPagerAdapter;
import com.gallavio.client.controller.SourcePagerAdapter;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Logger;
import com.google.android.material.tabs.TabLayout;

import com.gallavio.android.AppInitializer;

import app.display.ItemScrollable;
import app.display.ScreenContainer;
import app.display.ScrollableScreen;
import app.plugins.SyncSource;

import sourceview.TabbedSourceView;


public class AndroidSourcePagerView extends BasicFragment implements TabbedSourceView {

    protected ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    protected ScreenPagerAdapter sourcePresenter;

    /**
     * Last page index seen by onPageSelected; because it starts at 0, a first selection of page 0
     * sends no report.
     */
    private int currentTab = 0;
    /**
     * Set when a session report found no grid; replayed and cleared at the next page creation.
     */
    private boolean sessionPending = false;

    /**
     * Called from TabPagerAdapter.getItem; the flag is cleared after the replayed report returns,
     * whatever that report did.
     */
    private void reportPendingSession() {
        if (sessionPending) {
            reportSessionToMonitor();
            sessionPending = false;
        }
    }

    /**
     * Reports only when the index actually changes: moving from tab 0 to 1 reports once, and
     * selecting 1 again does not.
     */
    private void onTabIndexChanged(int index) {
        if (this.currentTab != index) {
            this.currentTab = index;
            reportSessionToMonitor();
        }
    }

    /**
     * showTabs runs first because the strip may have been hidden. Any earlier listener is removed
     * before a new one is added, so repeated calls from onCreateView and onHiddenChanged never
     * stack listeners; reselecting the current tab scrolls it to the top.
     */
    private void setupTabs() {
        showTabs();
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        removeTabListener();
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                scrollToTop();
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Also clears the field, so a second call does nothing.
     */
    private void removeTabListener() {
        if (tabLayout != null && tabSelectedListener != null) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
            tabSelectedListener = null;
        }
    }

    protected void hideTabs() {
        tabLayout.setVisibility(View.GONE);
    }

    protected void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public ActivityName getReportActivityName() {
        return null;
    }

    /**
     * The presenter is built here, before any view exists, because the pager adapter and page
     * listener created in onCreateView call into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Controller controller = Controller.getInstance();
        sourcePresenter = createPresenter(getPluginFromArguments(), controller);
        setHasOptionsMenu(true);
    }

    /**
     * Overridable factory; the default wraps the plugin in a SourcePagerAdapter.
     */
    protected ScreenPagerAdapter createPresenter(SyncSource plugin, Controller controller) {
        return new SourcePagerAdapter(plugin, controller);
    }

    /**
     * Null before onCreateView or without a presenter, in which case scrollToTop and scrollToItem
     * do nothing.
     */
    private ScreenContainer getCurrentTabItem() {
        if (sourcePresenter != null && viewPager != null) {
            return sourcePresenter.getScreenView(viewPager.getCurrentItem());
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frasourcepagerview, container, false);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // The tab strip is looked up in the activity rather than in this fragment's layout, so the
        // activity's layout must provide it.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tablayout);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(sourcePresenter.getPageCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) { }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // On each selection the presenter is first told to destroy the view for the new
                // position, and only then can the index change trigger a session report.
                sourcePresenter.destroyView(position);
                onTabIndexChanged(position);
            }
        });
        if (!isHidden()) {
            // Setup tabs only if it is the current screen
            setupTabs();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener before the view goes, so the activity's tab layout keeps no
        // callback into this fragment's destroyed view.
        removeTabListener();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sourcepagerview, menu);
    }

    /**
     * Returning true tells the caller that the press was consumed, which happens when the
     * presenter reports the current page as loaded; without a presenter it returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (sourcePresenter != null) {
            return sourcePresenter.isPageLoaded(viewPager.getCurrentItem());
        }
        return false;
    }

    /**
     * Tabs are rewired each time the fragment is shown and their listener dropped when it is
     * hidden, so only the visible fragment reacts to reselects.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupTabs();
        } else {
            removeTabListener();
        }
    }

    @Override
    public void setCurrentTab(int tabIndex) {
        if (viewPager != null) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    @Override
    public ThumbnailsGridView getAllTabView() {
        if (sourcePresenter != null) {
            return sourcePresenter.createGridView();
        }
        return null;
    }

    @Override
    public ThumbnailsGridView getCurrentTabView() {
        if (sourcePresenter != null && viewPager != null) {
            return sourcePresenter.getGridView(viewPager.getCurrentItem());
        }
        return null;
    }

    @Override
    public void scrollToTop() {
        ScreenContainer item = getCurrentTabItem();
        if (item instanceof ScrollableScreen) {
            ((ScrollableScreen) item).scrollToTop();
        }
    }

    @Override
    public void scrollToItem(long itemId) {
        ScreenContainer item = getCurrentTabItem();
        if (item instanceof ItemScrollable) {
            ((ItemScrollable) item).scrollToItem(itemId);
        }
    }

    /**
     * Falls back to the plugin named in the arguments when no presenter exists yet.
     */
    @Override
    public SyncSource getRefreshablePlugin() {
        if (sourcePresenter != null) {
            return sourcePresenter.getCurrentScreen();
        }
        return getPluginFromArguments();
    }

    /**
     * Logs an error and returns null when the id argument is missing; otherwise the id is resolved
     * through the activity's source manager.
     */
    private SyncSource getPluginFromArguments() {
        Bundle b = getArguments();
        if (!b.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Logger.errorWith(AndroidSourcePagerView.class.getSimpleName(),
                    "Source plugin id param not found");
            return null;
        }
        AppInitializer initializer = AppInitializer.fromContext(getActivity());
        return initializer.getSourceManager().getSourceById(b
                .getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
    }

    @Override
    public void resume() {
        // Resuming also resumes the selected tab's view through the presenter.
        super.resume();
        syncCurrentTab();
    }

    private void syncCurrentTab() {
        // Resume the view of the currently selected tab
        if (viewPager != null && sourcePresenter != null) {
            sourcePresenter.resumeView(viewPager.getCurrentItem());
        }
    }

    @Override
    public void reportSessionToMonitor() {
        // When the all-tab grid is null, the report is deferred through sessionPending rather than
        // lost.
        AndroidThumbnailsGridView session = (AndroidThumbnailsGridView) getAllTabView();
        if (session != null) {
            session.reportSessionToMonitor();
        } else {
            sessionPending = true;
        }
    }

    /**
     * Pages come from the presenter, and each fragment the pager instantiates is registered back
     * with it.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (sourcePresenter != null) {
                Fragment view = (Fragment) sourcePresenter.createView(position);
                // Replays a deferred session report right after the presenter creates a page, when
                // the all-tab grid may have become available.
                reportPendingSession();
                Bundle bundle;
                // Existing arguments are reused so values the presenter set survive, and
                // EXTRA_NOT_RETAIN_INSTANCE is added on top of them.
                if (view.getArguments() != null) {
                    bundle = view.getArguments();
                } else {
                    bundle = new Bundle();
                }
                bundle.putBoolean("EXTRA_NOT_RETAIN_INSTANCE", true);
                view.setArguments(bundle);
                return view;
            }
            return null;
        }

        @Override
        public int getCount() {
            if (sourcePresenter != null) {
                // With no presenter the count is zero and the pager stays empty.
                return sourcePresenter.getItemCount();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a fresh fragment from getItem or one the fragment
            // manager already holds. Both are handed to the presenter, so its view map also covers
            // restored pages.
            Object result = super.instantiateItem(container, position);
            // Hand the instantiated item to the presenter
            if (sourcePresenter != null) {
                sourcePresenter.putView(position, result);
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (sourcePresenter != null) {
                return sourcePresenter.getTitle(position);
            }
            return null;
        }
    }
}
