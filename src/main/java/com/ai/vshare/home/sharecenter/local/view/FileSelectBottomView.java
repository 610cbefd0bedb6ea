/*
 * Provides a bottom bar for file selection. It shows the selected count, a size line and action
 * buttons, and, while a peer is connected, a panel with that peer's avatar, initial and a
 * CircleProgress. The constructor inflates the layout, wires clicks, applies skin colours and sets
 * the initial panel and count from AppConfig and TransferManager. While attached, the view is an
 * AppConfig ConnectStateListener: onConnectionChanged shows or hides the peer panel, and
 * onTransferChanged hides it. Button clicks go to the FileSelectCallback. SendCompleteTask
 * animates a check mark over the panel and, one second later, restores the peer initial and resets
 * TransferManager's send state.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.anim.AnimBuilder;
import com.ai.vshare.anim.AnimHelper;
import com.ai.vshare.listener.FileSelectCallback;
import com.ai.vshare.theme.skin.SkinManager;
import com.ai.vshare.utils.NameColorUtils;
import com.ai.vshare.utils.ShareUtils;
import com.dorrorex.config.AppConfig;
import com.dorrorex.listener.ConnectStateListener;
import com.dorrorex.model.AvatarProvider;
import com.dorrorex.model.DeviceInfo;
import com.dorrorex.transport.TransferManager;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.DensityUtil;

import java.util.Map;

public class FileSelectBottomView extends LinearLayout implements View.OnClickListener, ConnectStateListener {
    private TextView numText;
    private RelativeLayout selectButton;
    public LinearLayout bottomButton;
    private TextView infoText;
    private FileSelectCallback listener;
    private View progressContainer;
    /**
     * Package-visible because SendCompleteTask reads and updates these views.
     */
    CircleProgress circleProgress;
    ImageView checkIcon;
    private ImageView avatarView;
    TextView statusText;
    /**
     * The format resource that setMB fills with the size string. A new value applies only from the
     * next setMB call.
     */
    private int selectTxtRes = R.string.hy;
    /**
     * Set back to true only by SendCompleteTask after its delay; nothing here reads it.
     */
    boolean readyToSelect = true;
    /**
     * The first character of the connected peer's name. It is shown in statusText and restored
     * there after the send animation.
     */
    String avatarLetter = "";

    public FileSelectBottomView(Context context) {
        this(context, null);
    }

    public FileSelectBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileSelectBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.a5, this, true);

        numText = (TextView) findViewById(R.id.se);
        selectButton = (RelativeLayout) findViewById(R.id.hz);
        bottomButton = (LinearLayout) findViewById(R.id.b9);
        infoText = (TextView) findViewById(R.id.sf);
        // This is the default line, shown until setMB replaces it.
        infoText.setText(AppContextHolder.appContext.getResources().getString(R.string.du));
        progressContainer = findViewById(R.id.fa);
        circleProgress = (CircleProgress) findViewById(R.id.ob);
        circleProgress.setOnClickListener(this);
        checkIcon = (ImageView) findViewById(R.id.qo);
        circleProgress.setFinishedStrokeColor(Color.parseColor("#FF1AB441"));
        circleProgress.setProgress(0);
        avatarView = (ImageView) findViewById(R.id.ql);
        statusText = (TextView) findViewById(R.id.fb);

        findViewById(R.id.hz).setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        // A click on the panel goes to the callback, while a click on circleProgress itself is
        // routed through onClick to ShareUtils.
        progressContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProgressClick();
                }
            }
        });
        // Connection state is read once here. Later changes arrive only through the callbacks
        // registered in onAttachedToWindow.
        if (AppConfig.getInstance().isConnected) {
            //如果和对端开启了连接，显示对端信息
            showDeviceInfo();
        } else {
            progressContainer.setVisibility(GONE);
        }
        // The count shows the selection already held by TransferManager when the view is built.
        setSelectNum(TransferManager.getInstance().getSelectedFiles().size());

        View view = findViewById(R.id.aq);
        int color = SkinManager.getInstance().getColor(R.color.c9);
        view.setBackgroundColor(color);
        setBackgroundColor(SkinManager.getInstance().getColor(R.color.c1));
        int colorPrimary = getResources().getColor(R.color.e4);
        // The rounded background uses a 24dp radius in colorPrimary, the same colour later applied
        // to the progress stroke.
        bottomButton.setBackgroundDrawable(DensityUtil.createRoundedDrawable(DensityUtil.dpToPx(24f), colorPrimary));
        infoText.setTextColor(SkinManager.getInstance().getColor(R.color.co));
        numText.setBackgroundDrawable(DensityUtil.createCornerDrawable(DensityUtil.dpToPx(7.5f), color));
        numText.setTextColor(SkinManager.getInstance().getColor(R.color.c8));
        ((ImageView)findViewById(R.id.g6)).setImageDrawable(SkinManager.getInstance().getDrawable(R.drawable.gd));
        statusText.setTextColor(SkinManager.getInstance().getColor(R.color.co));
        circleProgress.setFinishedStrokeColor(colorPrimary);
        selectButton.setBackgroundDrawable(ShareUtils.createSelectorBackground());
    }

    /**
     * Static, so every instance writes the same array, and the most recently laid-out bar wins.
     */
    public static final int[] windowLocation = new int[2];

    protected Rect rect = new Rect();

    public void setOnFileSelectViewListener(FileSelectCallback l) {
        listener = l;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getLocationInWindow(windowLocation);
        // x becomes the screen's horizontal centre, and y moves from the view's top to its
        // vertical middle. For example, a top of 1800 and a height of 120 give 1860.
        windowLocation[0] = DensityUtil.getScreenWidth() / 2;
        windowLocation[1] = windowLocation[1] + getMeasuredHeight() / 2;
    }

    public void setSelectNum(int num) {
        // For example, 150 displays "99+". Zero or less dims the button to half opacity and stops
        // it taking clicks.
        numText.setText(num <= 99 ? String.valueOf(num) : "99+");
        if (num > 0) {
            selectButton.setAlpha(1f);
            selectButton.setClickable(true);
        } else {
            selectButton.setAlpha(0.5f);
            selectButton.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Click targets are matched by identity. progressContainer has its own listener and never
        // arrives here.
        if (v == bottomButton) {
            if (listener != null) {
                listener.onBottomButtonClick();
            }
        } else if (v == selectButton) {
            if (listener != null) {
                listener.onSelectButtonClick();
            }
        } else if (v == circleProgress) {
            ShareUtils.handleProgressClick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with addListener in onAttachedToWindow, so registration lasts only while the view
        // is attached.
        AppConfig.getInstance().removeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppConfig.getInstance().addListener(this);
    }

    /**
     * Resets the panel to its idle look: progress 0, initial visible, check hidden. With no peer,
     * only that reset happens. A null or empty name leaves the previous initial in place.
     */
    private void showDeviceInfo() {
        progressContainer.setVisibility(VISIBLE);
        circleProgress.setProgress(0);
        statusText.setVisibility(VISIBLE);
        checkIcon.setVisibility(GONE);
        DeviceInfo peer = AppConfig.getInstance().connectedPeer;
        if (peer != null) {
            Drawable avatar = null;
            if (peer.name != null && peer.name.length() > 0) {
                avatarLetter = peer.name.substring(0, 1);
                statusText.setText(avatarLetter);
            }
            // Falls back to a solid colour derived from the peer name when AvatarProvider returns
            // no drawable.
            avatar = AvatarProvider.getAvatar(peer.avatarIndex, peer.id);
            if (avatar == null) {
                avatar = new ColorDrawable(NameColorUtils.getColor(peer.name, AppContextHolder.appContext));
            }
            avatarView.setImageDrawable(avatar);
        }
    }

    public void setSelectTxt(int stringRes) {
        this.selectTxtRes = stringRes;
    }

    public void setMB(String mb) {
        // The size string is the format argument for the resource chosen by setSelectTxt.
        infoText.setText(String.format(getResources().getString(selectTxtRes), mb));
    }

    @Override
    public void onDeviceNameUpdated(String from) {

    }

    @Override
    public void onConnectionChanged(boolean isConnect, String device,
                                    Map<String, DeviceInfo> peerMap) {
        if (progressContainer != null) {
            // Re-reads the connected peer on connect and hides the peer panel on disconnect.
            if (isConnect) {
                showDeviceInfo();
            } else {
                progressContainer.setVisibility(GONE);
            }
        }
    }


    @Override
    public void onSwitchChanged(boolean isConnect) {

    }

    @Override
    public void onCountChanged(int count, int wifi) {

    }

    @Override
    public void onFileProgressUpdated(int status, int progress, int count, String filePath) {

    }

    @Override
    public void onErrorOccurred(int errorCode, String errorContent) {

    }

    @Override
    public void onConnectionClosed() {

    }

    @Override
    public void onDevicesUpdated(Map<String, DeviceInfo> peerMap) {

    }


    @Override
    public void onTransferChanged(boolean isSender, String file, Map<String, DeviceInfo> flag,
                                  boolean isLink, boolean isMulti, String serverUrl) {

        // Any transfer change hides the peer panel, whatever its arguments.
        if (progressContainer != null) {
            progressContainer.setVisibility(GONE);
        }
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onStateUpdated(boolean is, int device, String flag) {

    }

    /**
     * Animates the send-complete state. It touches views, so it must run on the UI thread.
     */
    static final class SendCompleteTask implements java.lang.Runnable {
        final FileSelectBottomView view;

        SendCompleteTask(FileSelectBottomView fileSelectBottomView) {
            view = fileSelectBottomView;
        }

        public final void run() {
            // Clears the ring and swaps the initial for the check icon before animating it.
            view.circleProgress.setProgress(0);
            view.statusText.setVisibility(View.GONE);
            view.checkIcon.setVisibility(View.VISIBLE);
            // Animates checkIcon through the values 0 to 1 over 500ms with a linear interpolator.
            AnimBuilder animator = AnimHelper.animate(view.checkIcon).values(new float[]{0, 1}).duration(500L);
            android.view.animation.Interpolator interpolator = new LinearInterpolator();
            animator.animation.interpolator = interpolator;
            animator.start();
            // Runs 1000ms after posting, so the check stays visible for roughly half a second
            // after the animation ends.
            view.checkIcon.postDelayed(new java.lang.Runnable() {
                public final void run() {
                    // Resets TransferManager's send state first, then restores the initial, hides
                    // the check and reopens selection.
                    TransferManager.getInstance().resetSendState();
                    view.statusText.setVisibility(View.VISIBLE);
                    view.statusText.setText(view.avatarLetter);
                    view.checkIcon.setVisibility(View.GONE);
                    view.readyToSelect = true;
                }
            }, 1000);
        }
    }
}
