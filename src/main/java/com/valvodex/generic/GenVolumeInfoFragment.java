/*
 * Rebuilds the named volume's texts and button row from its state: ownership, pending purchase,
 * missing content, available puzzles, server URL, and the archive and wish flags. Observers are
 * held only between onStart and onStop. A click hands the volume id and action to the listener,
 * which has to be set before any button is pressed.
 */
package com.valvodex.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The "selectedVolumeId" argument's volume: large thumbnail, name, info, puzzles info, and a button
 * for each action that fits its state. Shown again after each action and volume notification.
 */
public class GenVolumeInfoFragment extends Fragment {

    public interface VolumeInfoFragmentListener {
        void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
    }

    private VolumeInfoFragmentListener listener;
    private View view;

    /**
     * One instance serves all five names, so removeObserver, which matches by identity, drops them
     * together in onStop.
     */
    private final GenNotificationCenter.Observer onVolumeChanged = notification -> showVolume();

    public void setListener(VolumeInfoFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_volume_info, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        GenNotificationCenter center = GenNotificationCenter.getSharedCenter();
        center.addObserver("systemVolumesUpdated", null, onVolumeChanged);
        center.addObserver("systemCatalogUpdated", null, onVolumeChanged);
        center.addObserver("systemProductPurchaseSuccess", null, onVolumeChanged);
        center.addObserver("systemProductDownloadSuccess", null, onVolumeChanged);
        center.addObserver("systemProductUpdateSuccess", null, onVolumeChanged);
        // The volume is drawn once on start too, since changes posted while stopped reached no
        // observer.
        showVolume();
    }

    @Override
    public void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeChanged);
        super.onStop();
    }

    private void showVolume() {
        String volumeId = requireArguments().getString("selectedVolumeId");
        // The family must hold this id; the volume is read fresh on each redraw.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        ((ImageView) view.findViewById(R.id.volumeInfoImage)).setImageBitmap(volume.getLargeThumbnail());
        ((TextView) view.findViewById(R.id.volumeInfoName)).setText(volume.getName());
        ((TextView) view.findViewById(R.id.volumeInfoText)).setText(volume.getInfo());
        // An empty puzzles text falls back to the puzzle count, formatted into
        // GenVolumePuzzlesCountFmt.
        String puzzlesInfo = volume.getPuzzlesInfo().isEmpty()
                ? getString(R.string.GenVolumePuzzlesCountFmt, volume.getInfoPuzzlesCount()) : volume.getPuzzlesInfo();
        ((TextView) view.findViewById(R.id.volumeInfoPuzzles)).setText(puzzlesInfo);

        LinearLayout buttons = view.findViewById(R.id.volumeInfoButtons);
        // Buttons are cleared first so each redraw replaces them instead of adding to them.
        buttons.removeAllViews();
        // Owned means bought or free. For example, an unowned, not pending volume with no puzzles
        // that is neither missing nor archived gets only Purchase and Wish (or Unwish).
        boolean owned = volume.getIsPurchased() || volume.getIsFree();
        boolean hasPuzzles = volume.getAvailablePuzzlesCount() > 0;
        if (hasPuzzles) {
            addButton(buttons, getString(R.string.GenVolumeButtonOpen), volumeId, GenVolumeSelectAction.Open);
        }
        // No purchase button is shown while a purchase is pending.
        if (!owned && !volume.getIsPending()) {
            addButton(buttons, getString(R.string.GenVolumeButtonPurchaseFmt, volume.getPrice()), volumeId, GenVolumeSelectAction.Purchase);
        }
        if (volume.getIsMissing()) {
            addButton(buttons, getString(R.string.GenVolumeButtonDownload), volumeId, GenVolumeSelectAction.Download);
        }
        if (hasPuzzles && volume.getVolumeUrl() != null) {
            // Only what the content server holds can be fetched again.
            addButton(buttons, getString(R.string.GenVolumeButtonSynchronize), volumeId, GenVolumeSelectAction.Synchronize);
        }
        if (hasPuzzles) {
            addButton(buttons, getString(R.string.GenVolumeButtonReset), volumeId, GenVolumeSelectAction.Reset);
        }
        // An archived volume keeps its Unarchive button even with no available puzzles.
        if (hasPuzzles || volume.getIsArchived()) {
            addButton(buttons, getString(volume.getIsArchived() ? R.string.GenVolumeButtonUnarchive : R.string.GenVolumeButtonArchive),
                    volumeId, volume.getIsArchived() ? GenVolumeSelectAction.Unarchive : GenVolumeSelectAction.Archive);
        }
        if (!owned) {
            addButton(buttons, getString(volume.getIsWish() ? R.string.GenVolumeButtonUnwish : R.string.GenVolumeButtonWish),
                    volumeId, GenVolumeSelectAction.ToggleWish);
        }
    }

    private void addButton(LinearLayout buttons, String title, String volumeId, GenVolumeSelectAction action) {
        Button button = new Button(requireContext());
        button.setText(title);
        button.setOnClickListener(v -> {
            // The puzzles list shows the current volume.
            if (action == GenVolumeSelectAction.Open) {
                GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
            }
            // The redraw follows the listener, so any state it changed synchronously is shown.
            listener.onVolumeSelected(volumeId, action);
            // The listener may have removed this fragment; showVolume needs it attached for its
            // arguments and string resources.
            if (isAdded()) {
                showVolume();
            }
        });
        buttons.addView(button);
    }
}
