/*
 * Runs the shop tab's volume list: it adds a status banner for catalog updates and product
 * downloads, a sort picker, a filter screen, and a link to the wishlist. onVolumesUpdateProgress
 * is called on resume and picks the banner text from the purchase manager's state. showToast and
 * removeToast repost themselves to the main thread, and layoutToastView sizes the single reused
 * banner view and attaches it to the window's root view. The sort choice comes back through
 * onLauncherResult, which stores the key on the family and reloads the list.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valvodex.generic.GenVolumesSortActivity.SortOption;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Locale;

public class GenShopListFragmentContainer extends GenVolumesListFragmentContainer {

    private View toast;
    private static final int SORT_REQUEST_CODE = 1;
    private static final int FILTER_REQUEST_CODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; 2 is the value this class also sends to the filter screen as
        // dataSourceType.
        dataSourceType = 2;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCustomActionBar(R.layout.activity_volumes_list_action_bar,R.drawable.title_shop);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the banner on return, since onPause hid it.
        onVolumesUpdateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeToast();
    }


    @Override
    protected void onVolumesUpdateProgress() {
        GenInAppPurchaseManager purchaseManager = GenInAppPurchaseManager.getSharedManager();
        // The banner appears only without a wait dialog and with the network reachable; otherwise
        // it is hidden.
        if (!isShowingWaitDialog() && GenNetworkManager.getSharedManager().isReachable()) {
            if (purchaseManager.getCatalogUpdateState() != GenInAppPurchaseManager.CatalogUpdateState.kIdle &&
                    purchaseManager.getCatalogUpdateState() != GenInAppPurchaseManager.CatalogUpdateState.kCancelled) {
                // A catalog update in progress shows its message and percent, for example 0.42
                // progress gives "(42 %)"; Locale.ROOT keeps the digits ASCII.
                String message = String.format(Locale.ROOT, "%s (%d %%)", purchaseManager.getCatalogUpdateStateMessage(), (int) (purchaseManager.getCatalogUpdateProgress() * 100));
                // A time of −1 keeps the banner up until a later update or onPause removes it.
                showToast(message, -1);
            } else if (purchaseManager.isDownloadingProducts()) {
                int totalProducts = GenVolumesManager.getSharedManager().getFamily().getVolumesCount();
                // Downloaded is the total minus items still missing metadata: 120 volumes with 20
                // missing give "(100/120)".
                int downloaded = totalProducts - purchaseManager.getProductMetadataMissingCount();
                String message = String.format(Locale.ROOT, "%s (%d/%d)", getString(R.string.GenCatalogMetaInfoDownloadMessage), downloaded, totalProducts);
                showToast(message, -1);
            } else {
                removeToast();
            }
        } else {
            removeToast();
        }
    }

    private void showToast(String message, int timeSec) {
        // Calls from other threads are reposted to the main thread before touching views.
        if (!Looper.getMainLooper().isCurrentThread()){
            mainThread.post(() -> showToast(message, timeSec));
            return;
        }
        // Only a resumed shop shows it: onPause hid it, and a detached fragment has no activity.
        if (!isResumed()) {
            return;
        }

        // The banner view is inflated once and reused; removeToast only hides it.
        if (toast == null) {
            toast = getLayoutInflater().inflate(R.layout.toast, null);
        }

        TextView textLabel = toast.findViewById(R.id.textView);
        textLabel.setText(message);
        toast.setVisibility(View.VISIBLE);
        layoutToastView();

        if (timeSec > 0) {
            // A positive time schedules removal, for example 3 gives a 3000 ms delay.
            mainThread.postDelayed(this::removeToast, timeSec * 1000L);
        }
    }

    private void layoutToastView() {
        // Finds the platform content view and climbs to its root, so the banner sits above the
        // whole window rather than inside this fragment.
        int contentLayoutId = getResources().getIdentifier("content", "id", "android");
        AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();
        AppCompatDelegate delegate = appCompatActivity.getDelegate();
        View innerView = delegate.findViewById(contentLayoutId);
        ViewGroup contentView = (ViewGroup) innerView.getRootView();
        ViewGroup toastContainer = (ViewGroup) toast.getParent();
        ProgressBar progressBarView = toast.findViewById(R.id.progressBar);
        TextView textLabel = toast.findViewById(R.id.textView);
        // Text is measured one density unit larger than drawn, for example 2 px on a density-2
        // screen, which leaves slack in the computed width.
        int textSize = (int) (textLabel.getPaint().getTextSize() + GenAppUtils.getDeviceDensity() * 1);
        Paint textPaint = new Paint(textLabel.getPaint());
        textPaint.setTextSize(textSize);
        int textWidth = (int) textPaint.measureText(textLabel.getText().toString()) + textLabel.getPaddingLeft() + textLabel.getPaddingRight();
        // Banner width is the measured text plus label padding, progress bar width and padding,
        // and the banner's own padding.
        int toastWidth = textWidth + progressBarView.getWidth() + progressBarView.getPaddingLeft() + progressBarView.getPaddingRight() + toast.getPaddingLeft() + toast.getPaddingRight();

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(toastWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 48 density-independent units below the top, for example 96 px at density 2.
        layout.topMargin = (int) (48 * GenAppUtils.getDeviceDensity());

        // The banner moves into the root view when it has no parent or a different one; if it is
        // already there, only its size and position change.
        if (toastContainer != contentView) {
            if (toastContainer != null) {
                toastContainer.removeView(toast);
            }
            contentView.addView(toast, layout);
        } else {
            toast.setLayoutParams(layout);
        }
    }

    private void removeToast() {
        if (!Looper.getMainLooper().isCurrentThread()){
            mainThread.post(this::removeToast);
            return;
        }

        if (toast != null) {
            // GONE rather than removal keeps the view attached for the next showToast.
            toast.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSortSelected() {
        Intent intent = new Intent(requireActivity(), GenVolumesSortActivity.class);
        // The current shop sort key is passed so the sort screen can mark it, along with the five
        // options it may offer.
        String selectedKey = GenVolumesManager.getSharedManager().getFamily().getShopSortKey();
        intent.putExtra("SELECTED_KEY", selectedKey);
        ArrayList<SortOption> sortOptions = Lists.newArrayList(
                new SortOption("order", R.drawable.sorticon_publishdate, R.string.GenSortButtonLabelPublishDate),
                new SortOption("difficulty", R.drawable.sorticon_difficulty, R.string.GenSortButtonLabelDifficulty),
                new SortOption("size", R.drawable.sorticon_size, R.string.GenSortButtonLabelSize),
                new SortOption("name", R.drawable.sorticon_name, R.string.GenSortButtonLabelName),
                new SortOption("priceValue", R.drawable.sorticon_price, R.string.GenSortButtonLabelPrice)
        );
        intent.putParcelableArrayListExtra("SORT_OPTIONS", sortOptions);
        launchActivityForResult(intent, SORT_REQUEST_CODE);
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_none);
    }

    @Override
    public void onFilterSelected() {
        Intent intent = new Intent(requireActivity(), GenVolumesFilterActivity.class);
        // Tells the filter screen to use the same data source value this container set in
        // onCreate.
        intent.putExtra("dataSourceType", 2);
        launchActivityForResult(intent, FILTER_REQUEST_CODE);
        requireActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
    public void onCustomActionSelected() {

        Bundle params = getArguments();
        // Navigation always gets a Bundle, an empty one when this fragment has no arguments.
        if (params == null) {
            params = new Bundle();
        }

        activity.navigateTo(R.id.navigation_shop_wishlist, params);
    }

    @Override
    public boolean onLauncherResult(int requestCode, int resultCode, Intent intent) {
        // Only an accepted sort result is applied: the key is stored on the family, then the main
        // list reloads if it exists.
        if (requestCode == SORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String sortKey = intent.getStringExtra("key");
            GenVolumesManager.getSharedManager().getFamily().setShopSortKey(sortKey);
            GenVolumesListFragment mainFragment = getMainFragment();
            if (mainFragment != null) {
                mainFragment.reloadVolumesTable();
            }
        }

        return true;
    }
}
