package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Main screen: a row of tab buttons (library, shop, settings) under the current destination.
 * A tab's container is the root; navigateTo pushes a destination over it (the one below is hidden,
 * not destroyed, so its observers keep working) and back pops it.
 */
public class GenMainActivity extends GenericActivity {

    /** The library tab's container: its data source type comes from the "dataSourceType" argument. */
    public static class LibraryFragmentContainer extends GenVolumesListFragmentContainer {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            dataSourceType = requireArguments().getInt("dataSourceType");
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.navigation_library).setOnClickListener(v -> navigateToTab(R.id.navigation_library, null));
        findViewById(R.id.navigation_shop).setOnClickListener(v -> navigateToTab(R.id.navigation_shop, null));
        findViewById(R.id.navigation_settings).setOnClickListener(v -> {
            startActivity(new Intent(this, GenericApplication.getConcreteClass(GenSettingsActivity.class)));
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
        });

        // Pushed puzzle lists and volume infos (also restored ones) report to the container below them.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof GenPuzzlesListFragment) {
                ((GenPuzzlesListFragment) fragment).setListener(getTopContainer());
            } else if (fragment instanceof GenVolumeInfoFragment) {
                ((GenVolumeInfoFragment) fragment).setListener(getTopContainer());
            }
        });

        if (savedInstanceState == null) {
            navigateToTab(R.id.navigation_library, null);
        }
    }

    /** Shows a tab (R.id.navigation_library or R.id.navigation_shop) as the new root. */
    public void navigateToTab(int tabId, Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Bundle arguments = args == null ? new Bundle() : new Bundle(args);
        Fragment fragment;
        if (tabId == R.id.navigation_shop) {
            fragment = new GenShopListFragmentContainer();
            arguments.putInt("dataSourceType", 2);
        } else {
            fragment = new LibraryFragmentContainer();
            arguments.putInt("dataSourceType", 1);
        }
        fragment.setArguments(arguments);
        showCustomActionBar(null, 0);
        findViewById(R.id.navigation_library).setSelected(tabId == R.id.navigation_library);
        findViewById(R.id.navigation_shop).setSelected(tabId == R.id.navigation_shop);
        fragmentManager.beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    /**
     * Pushes a destination: R.id.navigation_library_puzzles (the puzzles of args' "selectedVolumeId",
     * or of the current volume), R.id.navigation_common_volume_info (a volume's info) or
     * R.id.navigation_shop_wishlist (the wished volumes).
     */
    public void navigateTo(int destinationId, Bundle args) {
        Fragment fragment;
        if (destinationId == R.id.navigation_library_puzzles) {
            fragment = (Fragment) GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
        } else if (destinationId == R.id.navigation_common_volume_info) {
            fragment = new GenVolumeInfoFragment();
        } else {
            fragment = new GenVolumesListFragmentContainer();
        }
        // A copy: the callers pass their own arguments, which their fragments keep using.
        fragment.setArguments(args == null ? new Bundle() : new Bundle(args));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.main_content);
        showCustomActionBar(null, 0);
        fragmentManager.beginTransaction()
                .hide(current)
                .add(R.id.main_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    public boolean canNavigateBack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    public void navigateBack() {
        getSupportFragmentManager().popBackStack();
    }

    /** The topmost volumes list container (the tab's root or the wishlist). */
    GenVolumesListFragmentContainer getTopContainer() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof GenVolumesListFragmentContainer) {
                return (GenVolumesListFragmentContainer) fragments.get(i);
            }
        }
        return null;
    }

    /** Shows view (with drawableRes as icon) as the action bar, or the plain title when view is null. */
    void showCustomActionBar(View view, int drawableRes) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(view != null);
        actionBar.setDisplayShowTitleEnabled(view == null);
        actionBar.setDisplayShowHomeEnabled(drawableRes != 0);
        actionBar.setIcon(drawableRes);
        if (view != null) {
            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    /** Results of the containers' launches go to the visible containers. */
    @Override
    protected boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GenericFragmentContainer && !fragment.isHidden()
                    && ((GenericFragmentContainer) fragment).onLauncherResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return super.onLauncherResult(requestCode, resultCode, data);
    }
}
