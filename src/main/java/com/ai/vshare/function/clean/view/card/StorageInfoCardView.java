/*
 * Builds one usage card per storage volume when the layout is inflated: a progress bar, used and
 * total sizes, and a label. The label is a fixed string for the primary volume and a numbered
 * removable-card name for the others. A removable volume that cannot be accessed, on a device that
 * can handle a document-tree request, shows a guide and opens a permission guide screen when
 * clicked. Access found at inflation is stored per path. On a later window-focus gain, volumes
 * that were not accessible but now are have their guide hidden and their sizes shown again.
 */
package com.ai.vshare.function.clean.view.card;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.function.clean.view.activity.ExtSdcardPermissionGuideActivity;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileAccessUtil;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.PathUtil;
import com.dorrorex.util.StorageSizes;
import com.dorrorex.util.StorageVolumes;

import java.util.HashMap;
import java.util.List;

public class StorageInfoCardView extends LinearLayout {
    public StorageInfoCardView(Context context) {
        super(context);
    }

    public StorageInfoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Numbers the removable cards: the first gets the bare label, the second gets " 1", the
        // third " 2".
        int _extSdcardIndex = 0;
        List<String> _volumes = StorageVolumes.getInstance().paths;
        for (final String _volume : _volumes) {
            // Every volume but the primary one is removable.
            final boolean external = !_volume.equals(PathUtil.getPrimaryPath());
            // Inflated without attaching so the card can be added below with its own margins.
            final View mCardView = LayoutInflater.from(getContext()).inflate(R.layout.storage_info_item, this, false);

            ProgressBar mUsageProgress = (ProgressBar) mCardView.findViewById(R.id.ki);
            TextView mFreeSizeText = (TextView) mCardView.findViewById(R.id.sy);
            TextView mTotalSizeText = (TextView) mCardView.findViewById(R.id.rn);
            TextView mPathText = (TextView) mCardView.findViewById(R.id.nc);
            final View guide = mCardView.findViewById(R.id.jv);

            long totalSize = external ? StorageSizes.getExternalTotalSize(_volume) : StorageSizes.getInternalTotalSize(_volume);
            long freeSize = StorageSizes.getFreeSize(_volume);
            // The size text view is filled with the used size (total minus free), while the total
            // is shown through a format string.
            long usedSize = totalSize - freeSize;
            mFreeSizeText.setText(FileUtils.formatSize(usedSize));
            mTotalSizeText.setText(getResources().getString(R.string.ip,
                    FileUtils.formatSize(external ? StorageSizes.getExternalTotalSize(_volume) : StorageSizes.getInternalTotalSize(_volume))));
            if (!external) {
                mPathText.setText(getResources().getString(R.string.g6));
            } else {
                // The map is created only once a removable volume appears, so it stays null on
                // devices with only the primary volume.
                if (pathPermissionGranted == null) pathPermissionGranted = new HashMap<String, Boolean>();
                String mPathDesText = getResources().getString(R.string.junk_ext_sdcard);

                if (_extSdcardIndex > 0) {
                    mPathDesText += " " + _extSdcardIndex;
                }
                mPathText.setText(mPathDesText);
                _extSdcardIndex++;

                boolean granted = FileAccessUtil.isAccessible(_volume);
                // The guide is offered only if some activity can handle the document-tree picker.
                // Otherwise the card stays a plain, non-clickable usage card.
                boolean permissionSolutionAvailable =
                        new Intent("android.intent.action.OPEN_DOCUMENT_TREE").resolveActivity(AppContextHolder.context.getPackageManager()) != null;
                boolean needShowGuide = !granted && permissionSolutionAvailable;


                if (needShowGuide) {
                    mCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(getContext(), ExtSdcardPermissionGuideActivity.class);
                            intent.putExtra("path", _volume);
                            getContext().startActivity(intent);
                            JunkCleanStats.report("c_p");
                        }
                    });
                }

                // Stores the access state found now so a later focus change can tell which volumes
                // became accessible.
                pathPermissionGranted.put(_volume, granted);
                if (needShowGuide) {
                    guide.setVisibility(VISIBLE);
                    // INVISIBLE rather than GONE keeps the card's layout stable while the guide
                    // replaces the sizes.
                    mFreeSizeText.setVisibility(INVISIBLE);
                    mTotalSizeText.setVisibility(INVISIBLE);
                }
            }

            long _progressSize = external ? StorageSizes.getExternalTotalSize(_volume) : StorageSizes.getInternalTotalSize(_volume);
            // Used share of the total in percent, for example 64 GB total and 16 GB free gives 75.
            // A zero total gives NaN, which the int cast turns into 0.
            int percent = (int) ((_progressSize - StorageSizes.getFreeSize(_volume)) * 1f / _progressSize * 100);
            mUsageProgress.setProgress(percent);


            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only cards after the first get a 16dp top margin, so the list has no gap above it.
            if (getChildCount() > 0) {
                cardLp.topMargin = CommonUtils.dpToPx(16);
            }
            addView(mCardView, cardLp);
        }
    }

    /**
     * Access state per removable volume path, recorded at inflation and read on focus changes.
     */
    private HashMap<String, Boolean> pathPermissionGranted;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // More than one card and a non-null map mean at least one removable volume was shown, for
        // example on return from the permission guide.
        if (hasFocus && getChildCount() > 1 && pathPermissionGranted != null) {
            List<String> _volumes = StorageVolumes.getInstance().paths;

            for (int i = 0; i < _volumes.size(); i++) {
                String _volume = _volumes.get(i);
                boolean external = !_volume.equals(PathUtil.getPrimaryPath());


                if (!external) {
                    continue;
                }
                boolean granted = FileAccessUtil.isAccessible(_volume);
                // Acts only on volumes that were recorded as inaccessible and are accessible now.
                // Unknown paths, volumes already granted and volumes still denied are skipped.
                if (!pathPermissionGranted.containsKey(_volume) || pathPermissionGranted.get(_volume) || !granted) {
                    continue;
                }

                // Cards were added one per volume in list order, so index i maps to this volume's
                // card as long as the volume list is unchanged.
                View cardView = getChildAt(i);
                // With access granted the card no longer needs to open the guide.
                cardView.setOnClickListener(null);

                TextView mFreeSizeText = (TextView) cardView.findViewById(R.id.sy);
                TextView mTotalSizeText = (TextView) cardView.findViewById(R.id.rn);
                View guide = cardView.findViewById(R.id.jv);
                guide.setVisibility(INVISIBLE);

                mFreeSizeText.setVisibility(VISIBLE);
                mTotalSizeText.setVisibility(VISIBLE);
            }
        }
    }
}
