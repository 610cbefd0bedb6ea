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
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.DensityUtil;
import com.dorrorex.utils.FileAccessUtil;
import com.dorrorex.utils.SizeFormatter;
import com.dorrorex.utils.StorageSizes;
import com.dorrorex.utils.StorageVolumes;
import com.dorrorex.utils.StorageVolumes.StorageVolume;

import java.util.HashMap;
import java.util.List;

/**
 * Builds one usage card per storage volume, in the order the volume list returns them, and keeps
 * each card's child index equal to its volume index.
 */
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
        int _extSdcardIndex = 0;
        List<StorageVolume> _volumes = StorageVolumes.get().volumes;
        for (final StorageVolume _volume : _volumes) {
            final View mCardView = LayoutInflater.from(getContext()).inflate(R.layout.ad, this, false);

            ProgressBar mUsageProgress = (ProgressBar) mCardView.findViewById(R.id.ki);
            TextView mFreeSizeText = (TextView) mCardView.findViewById(R.id.sy);
            TextView mTotalSizeText = (TextView) mCardView.findViewById(R.id.rn);
            TextView mPathText = (TextView) mCardView.findViewById(R.id.nc);
            final View guide = mCardView.findViewById(R.id.jv);

            // Internal and external volumes use different total-size calls; free space uses the
            // same call for both.
            long totalSize = _volume.external ? StorageSizes.getExternalTotalSize(_volume.path) : StorageSizes.getInternalTotalSize(_volume.path);
            long freeSize = StorageSizes.getFreeSize(_volume.path);
            long usedSize = totalSize - freeSize;
            mFreeSizeText.setText(SizeFormatter.format(usedSize));
            mTotalSizeText.setText(getResources().getString(R.string.ip,
                    SizeFormatter.format(_volume.external ? StorageSizes.getExternalTotalSize(_volume.path) : StorageSizes.getInternalTotalSize(_volume.path))));
            if (!_volume.external) {
                mPathText.setText(getResources().getString(R.string.g6));
            } else {
                if (pathPermissionGranted == null) pathPermissionGranted = new HashMap<String, Boolean>();
                String mPathDesText = getResources().getString(R.string.hj);

                // The first external card shows the plain label; later ones get a suffix counting
                // from 1, so three SD cards read label, label 1, label 2.
                if (_extSdcardIndex > 0) {
                    mPathDesText += " " + _extSdcardIndex;
                }
                mPathText.setText(mPathDesText);
                _extSdcardIndex++;

                boolean granted = FileAccessUtil.isAccessible(_volume.path);
                boolean permissionSolutionAvailable =
                        new Intent("android.intent.action.OPEN_DOCUMENT_TREE").resolveActivity(AppContextHolder.context.getPackageManager()) != null;
                boolean needShowGuide = !granted && permissionSolutionAvailable;


                if (needShowGuide) {
                    mCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(getContext(), ExtSdcardPermissionGuideActivity.class);
                            intent.putExtra("path", _volume.path);
                            getContext().startActivity(intent);
                            JunkCleanStats.report("c_p");
                        }
                    });
                }

                // Remembers the access state at inflate time so a focus gain can tell which cards
                // changed from denied to granted.
                pathPermissionGranted.put(_volume.path, granted);
                if (needShowGuide) {
                    guide.setVisibility(VISIBLE);
                    // Sizes are hidden, not removed, so the card keeps its height while the guide
                    // is shown.
                    mFreeSizeText.setVisibility(INVISIBLE);
                    mTotalSizeText.setVisibility(INVISIBLE);
                }
            }

            long _progressSize = _volume.external ? StorageSizes.getExternalTotalSize(_volume.path) : StorageSizes.getInternalTotalSize(_volume.path);
            // Used share as a whole percent, truncated: 64 GB total with 16 GB free gives 75.
            int percent = (int) ((_progressSize - StorageSizes.getFreeSize(_volume.path)) * 1f / _progressSize * 100);
            mUsageProgress.setProgress(percent);


            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Spacing goes only between cards, never above the first.
            if (getChildCount() > 0) {
                cardLp.topMargin = DensityUtil.dp(16);
            }
            addView(mCardView, cardLp);
        }
    }

    private HashMap<String, Boolean> pathPermissionGranted;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // With a single child there is only the internal volume, so nothing can need refreshing.
        if (hasFocus && getChildCount() > 1 && pathPermissionGranted != null) {
            List<StorageVolume> _volumes = StorageVolumes.get().volumes;

            for (int i = 0; i < _volumes.size(); i++) {
                StorageVolume _volume = _volumes.get(i);


                if (!_volume.external) {
                    continue;
                }
                boolean granted = FileAccessUtil.isAccessible(_volume.path);
                // Only volumes recorded as denied and now accessible are updated; each card
                // changes once, since the stored state is not rewritten here.
                if (!pathPermissionGranted.containsKey(_volume.path) || pathPermissionGranted.get(_volume.path) || !granted) {
                    continue;
                }

                // Relies on child order matching the volume list order from inflate time.
                View cardView = getChildAt(i);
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
