package com.valvodex.generic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the main screen's fragment containers: a wait dialog with progress, an optional custom
 * action bar (shown while the container is visible), launches for results through the host, and the
 * host GenMainActivity as `activity`.
 */
public abstract class GenericFragmentContainer extends Fragment {

    protected GenMainActivity activity;
    protected final Handler mainThread = new Handler(Looper.getMainLooper());
    private GenProgressDialog waitDialog;
    private int customActionBarLayoutId;
    private int customActionBarDrawableId;
    private View customActionBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (GenMainActivity) context;
    }

    /** The container's own (child) fragment manager, for the fragments inside its layout. */
    public FragmentManager getSupportFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCustomActionBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshCustomActionBar();
        }
    }

    //===============================================================================
    // Wait dialog

    public boolean isShowingWaitDialog() {
        return waitDialog != null && waitDialog.isShowing();
    }

    public void showWaitDialog(int stringRes) {
        waitDialog = new GenProgressDialog(requireActivity());
        waitDialog.setMax(100);
        waitDialog.setMessage(getString(stringRes));
        waitDialog.show();
    }

    public void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.hide();
            waitDialog = null;
        }
    }

    public void updateWaitDialogProgress(int percent) {
        waitDialog.setProgress(percent);
    }

    //===============================================================================
    // Custom action bar: the layout's sortButton, filterButton and customActionButton call
    // onSortSelected, onFilterSelected and onCustomActionSelected.

    public void setCustomActionBar(int layoutRes, int drawableRes) {
        customActionBarLayoutId = layoutRes;
        customActionBarDrawableId = drawableRes;
    }

    public void refreshCustomActionBar() {
        if (customActionBarLayoutId == 0 || isHidden() || !isResumed()) {
            return;
        }
        if (customActionBar == null) {
            customActionBar = LayoutInflater.from(activity.getSupportActionBar().getThemedContext()).inflate(customActionBarLayoutId, null);
            customActionBar.findViewById(R.id.sortButton).setOnClickListener(v -> onSortSelected());
            customActionBar.findViewById(R.id.filterButton).setOnClickListener(v -> onFilterSelected());
            customActionBar.findViewById(R.id.customActionButton).setOnClickListener(v -> onCustomActionSelected());
        }
        activity.showCustomActionBar(customActionBar, customActionBarDrawableId);
    }

    public abstract void onSortSelected();

    public abstract void onFilterSelected();

    public abstract void onCustomActionSelected();

    //===============================================================================
    // Results: the host's launcher delivers them to the visible containers' onLauncherResult.

    public void launchActivityForResult(Intent intent, int requestCode) {
        activity.launchActivityForResult(intent, requestCode);
    }

    /** True when the result was handled. */
    public boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
