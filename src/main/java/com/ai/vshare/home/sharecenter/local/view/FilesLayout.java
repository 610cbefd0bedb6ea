/*
 * Builds the home file panel: the constructor inflates one layout, wires its click targets to
 * onClick, applies theme colours, and adds a category grid and a record banner to the list
 * container. While the view is attached, it listens for transfer progress through
 * LinkedTaskManager and for hotspot state through SwofManager, and it removes both listeners on
 * detach, so the add and remove calls must stay paired. Transfer history totals are computed on
 * RecordDbManager's handler thread and returned to the main thread through TransferInfoCallback
 * and TransferInfoUpdater. onResult drives the live progress card, and onFinish swaps it for the
 * record card five seconds later.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.category.CategoryGridView;
import com.ai.vshare.category.CategoryItem;
import com.ai.vshare.category.CategoryLoader;
import com.ai.vshare.category.CategoryView;
import com.ai.vshare.filemanager.FileManagerActivity;
import com.ai.vshare.function.clean.view.activity.CleanMasterActivity;
import com.ai.vshare.function.pc.activity.HttpShareActivity;
import com.ai.vshare.home.RecordActivity;
import com.ai.vshare.home.search.SearchActivity;
import com.ai.vshare.home.sharecenter.local.SwofActivity;
import com.ai.vshare.home.sharecenter.local.SwofConnectActivity;
import com.ai.vshare.home.sharecenter.local.listener.HotspotStateListener;
import com.ai.vshare.theme.skin.ThemeManager;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.HotspotButtonLayout;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.model.TransferSummary;
import com.dorrorex.model.UserInfo;
import com.ai.vshare.events.listener.ResultCallback;
import com.dorrorex.listener.ResultListener;
import com.ai.vshare.permission.PermissionGroup;
import com.ai.vshare.permission.PermissionHelper;
import com.dorrorex.stats.ActionStats;
import com.dorrorex.stats.EventStats;
import com.dorrorex.stats.StatsReporter;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StorageSizes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilesLayout extends RelativeLayout implements View.OnClickListener, TransferProgressView.FinishListener, ResultListener {
	/**
	 * Hotspot listener registered in onAttachedToWindow and removed in onDetachedFromWindow, so it
	 * only reacts while this view is on screen.
	 */
	private HotspotStateListener connectListener;
	/**
	 * Package-private, like the other size and unit TextViews, because TransferInfoUpdater writes
	 * the history totals straight into these fields.
	 */
	TextView countText;
	private View cleanMasterView;
	private CategoryView fileAdapter;
	private CategoryLoader fileLoader;
	private TextView firstCategoryText;
	/**
	 * True until the first time the window gains focus, so that first gain skips refreshFiles;
	 * every later focus gain reloads the category grid.
	 */
	private boolean firstFocus;
	private ViewGroup headerContainer;
	private LinearLayout headerLayout;
	private View historyView;
	private TextView hintText;
	private View httpShareEntry;
	private View httpShareView;
	private View cleanView;
	private LinearLayout listContainer;
	private TextView secondCategoryText;
	private View sectionView;
	private View storageWarningView;
	private RecordBannerView recordBanner;
	private RelativeLayout searchLayout;
	private TransferProgressView progressView;
	private View recordView;
	private HotspotButtonLayout ucButton;
	private HotspotButtonLayout swofButton;
	private HotspotButtonLayout statusButton;
	TextView otherSizeText;
	TextView otherUnitText;
	TextView sizeText;
	private TextView titleText;
	private TextView labelText;
	TextView unitText;
	private ViewGroup hotspotPlaceholder;
	private TextView thirdCategoryText;
	private boolean pending;
	/**
	 * Last history summary written by TransferInfoUpdater on the main thread; it stays null until
	 * the first loadTransferInfo completes.
	 */
	TransferSummary transferInfo;

	public FilesLayout(Context context) {
		this(context, null);
	}

	/**
	 * Binds the views in a fixed order: inflate the layout, look up and theme each child, then add
	 * the grid and banner. Later steps such as updateHotspotButton rely on fields set earlier in
	 * this constructor.
	 */
	public FilesLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		fileLoader = new CategoryLoader();
		firstFocus = true;
		pending = false;
		// Hotspot callbacks: a state change may flush queued files, a connection result is logged,
		// and a loaded peer map opens the transfer page.
		connectListener = new HotspotStateListener() {
			@Override
			protected final void onStateChanged(boolean state) {
				// When the state turns true, any files queued in LinkedTaskManager are sent and
				// the transfer page opens before the custom toast appears.
				if (state) {
					if (LinkedTaskManager.getInstance().pendingFiles.size() > 0) {
						LinkedTaskManager.getInstance().sendPendingFiles();
						ShareUtils.openTransferPage();
					}
					final View inflate = LayoutInflater.from(FilesLayout.this.getContext()).inflate(R.layout.bu, null);
					final Toast toast = new Toast(FilesLayout.this.getContext());
					toast.setView(inflate);
					// Duration 0 is Toast.LENGTH_SHORT.
					toast.setDuration(0);
					toast.setGravity(Gravity.BOTTOM, 0, (int)AppContextHolder.context.getResources().getDimension(R.dimen.as));
					toast.show();
				}
				// Runs for both true and false states, so the status button always follows
				// SwofManager.isConnected.
				FilesLayout.this.updateHotspotButton();
			}

			@Override
			public final void onConnectionResult(final boolean b3, final int n, final String s2) {
				// Only a failed result puts the received message into the error extra; on success
				// the error extra is null.
				super.onConnectionResult(b3, n, s2);
				String s3 = "";
				String s4;
				if (b3) {
					String s5;
					if (SwofManager.isHotspotMode()) {
						s5 = "";
					}
					else {
						s5 = "";
					}
					s4 = null;
					s3 = s5;
				} else {
					s4 = s2;
				}
				final WaLog.Builder builder = new WaLog.Builder();
				builder.action = "";
				builder.module = "";
				builder.putExtra("", s3).putExtra("error", s4).send();
			}

			@Override
			public final void onFilesLoaded(final Map<String, PeerInfo> map) {
				// The map's values are copied into a list, but onPeersChanged ignores the list and
				// only opens the transfer page.
				FilesLayout.this.onPeersChanged(new ArrayList<PeerInfo>(map.values()));
			}
		};
		// Inflated with attachToRoot false so that it can then be added explicitly with
		// match-parent size in both directions.
		this.addView(LayoutInflater.from(context).inflate(R.layout.aj, (ViewGroup)this, false), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.headerLayout = (LinearLayout)this.findViewById(R.id.cz);
		this.listContainer = (LinearLayout)this.findViewById(R.id.ef);
		(this.searchLayout = (RelativeLayout)this.findViewById(R.id.ly)).setOnClickListener((View.OnClickListener)this);
		(this.progressView = (TransferProgressView)this.findViewById(R.id.rp)).setOnClickListener((View.OnClickListener)this);
		this.progressView.setFinishListener((TransferProgressView.FinishListener)this);
		(this.recordView = this.findViewById(R.id.rr)).setOnClickListener((View.OnClickListener)this);
		this.countText = (TextView)this.findViewById(R.id.qq);
		this.sizeText = (TextView)this.findViewById(R.id.qs);
		this.otherSizeText = (TextView)this.findViewById(R.id.qv);
		this.titleText = (TextView)this.findViewById(R.id.qp);
		this.labelText = (TextView)this.findViewById(R.id.qr);
		(this.hintText = (TextView)this.findViewById(R.id.qu)).setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.m8));
		this.labelText.setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.m6));
		this.titleText.setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.kq));
		this.otherUnitText = (TextView)this.findViewById(R.id.qw);
		this.unitText = (TextView)this.findViewById(R.id.qt);
		this.headerContainer = (ViewGroup)this.findViewById(R.id.sp);
		this.hotspotPlaceholder = (ViewGroup)this.findViewById(R.id.m8);
		(this.swofButton = (HotspotButtonLayout)this.findViewById(R.id.ii)).setOnClickListener((OnClickListener)this);
		this.swofButton.setShowIcon(this.getResources().getDrawable(R.drawable.jc));
		this.swofButton.setCircleColor(Color.WHITE);
		this.swofButton.setShowText(this.getResources().getString(R.string.panel_send));
		(this.ucButton = (HotspotButtonLayout)this.findViewById(R.id.ih)).setOnClickListener((OnClickListener)this);
		this.ucButton.setShowIcon(this.getResources().getDrawable(R.drawable.j_));
		this.ucButton.setCircleColor(Color.WHITE);
		this.ucButton.setShowText(this.getResources().getString(R.string.dt));
		(this.statusButton = (HotspotButtonLayout)this.findViewById(R.id.ci)).setOnClickListener((OnClickListener)this);
		this.statusButton.setCircleColor(Color.WHITE);
		// The status button holds two child views as tags under R.id.gj and R.id.gk; their top
		// margins are set here, and updateHotspotButton later resizes the first one.
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)((View)this.statusButton.getTag(R.id.gj)).getLayoutParams();
		final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)((View)this.statusButton.getTag(R.id.gk)).getLayoutParams();
		layoutParams.topMargin = CommonUtils.dpToPx(12.0f);
		layoutParams2.topMargin = CommonUtils.dpToPx(4.0f);
		this.sectionView = this.findViewById(R.id.co);
		this.httpShareView = this.findViewById(R.id.hw);
		this.cleanView = this.findViewById(R.id.hx);
		this.httpShareView.setOnClickListener((OnClickListener)this);
		this.cleanView.setOnClickListener((OnClickListener)this);
		(this.firstCategoryText = (TextView)this.findViewById(R.id.id)).setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.ja));
		(this.httpShareEntry = this.findViewById(R.id.ic)).setOnClickListener((OnClickListener)this);
		this.secondCategoryText = (TextView)this.findViewById(R.id.ig);
		(this.historyView = this.findViewById(R.id.ie)).setOnClickListener((OnClickListener)this);
		this.storageWarningView = this.findViewById(R.id.gw);
		(this.thirdCategoryText = (TextView)this.findViewById(R.id.panel_third)).setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.o4));
		(this.cleanMasterView = this.findViewById(R.id.ia)).setOnClickListener((OnClickListener)this);
		// Runs before the grid exists, so the warning dot is decided as soon as the view is built.
		this.updateStorageWarning();
		this.fileAdapter = new CategoryGridView(this.getContext());
		// The grid root goes in at index 0 and the banner at index 1, so both sit above any
		// children the layout already placed in listContainer.
		this.listContainer.addView(this.fileAdapter.rootView, 0);
		this.fileAdapter.setOnItemClickListener(new CategoryView.OnItemClickListener() {
			@Override
			public final void onItemClick(final int position, final CategoryItem item) {
				// The item's type is mapped to the numeric code that FileManagerActivity receives
				// as key_type, for example item type 5 becomes code 2.
				final int type = fileTypeCode(FilesLayout.this, position);
				// Opening the type-10 category clears the new-download flag that refreshAdapter
				// reads to set hasNew.
				if (item.type == 10) {
					SettingsPrefs.putBoolean("key_has_download_new_file", false);
				}
				final Intent intent = new Intent(FilesLayout.this.getContext(), FileManagerActivity.class);
				intent.putExtra("key_type", type);
				((Activity)FilesLayout.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				FilesLayout.this.getContext().startActivity(intent);
				EventStats.report("", "", String.valueOf(fileTypeCode(FilesLayout.this, position)));
				ActionStats.record("", "", fileTypeStatName(FilesLayout.this, position));
			}
		});
		this.updateProgressVisibility();
		final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(32.0f));
		layoutParams3.leftMargin = CommonUtils.dpToPx(15.0f);
		layoutParams3.rightMargin = CommonUtils.dpToPx(15.0f);
		this.recordBanner = new RecordBannerView(this.getContext());
		this.recordBanner.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(final View view) {
				final Intent intent = new Intent(FilesLayout.this.getContext(), FileManagerActivity.class);
				// The banner passes the fixed code 10 directly instead of mapping a grid position
				// through fileTypeCode.
				intent.putExtra("key_type", 10);
				((Activity)FilesLayout.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				FilesLayout.this.getContext().startActivity(intent);
				ActionStats.record("", "", "");
				EventStats.report("", "", String.valueOf(10));
			}
		});
		this.listContainer.addView(this.recordBanner, 1, layoutParams3);
		this.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.c1));
		final TextView textView = (TextView)this.findViewById(R.id.lw);
		textView.setText((CharSequence)AppContextHolder.context.getResources().getString(R.string.panel_search));
		textView.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
		// The search box background must be a GradientDrawable for this cast to succeed; mutate()
		// is called before setColor so the transparent fill is set on this view's own drawable
		// state.
		final GradientDrawable gradientDrawable = (GradientDrawable)this.searchLayout.getBackground();
		gradientDrawable.setStroke(CommonUtils.dpToPx(0.5f), ThemeManager.getInstance().getColor(R.color.c_));
		gradientDrawable.mutate();
		gradientDrawable.setColor(Color.TRANSPARENT);
		this.findViewById(R.id.ib).setBackgroundColor(ThemeManager.getInstance().getColor(R.color.c9));
		this.findViewById(R.id.rq).setBackgroundColor(ThemeManager.getInstance().getColor(R.color.c9));
		final int textColor = ThemeManager.getInstance().getColor(R.color.c8);
		final int titleColor = ThemeManager.getInstance().getColor(R.color.c_);
		this.titleText.setTextColor(titleColor);
		this.labelText.setTextColor(titleColor);
		this.hintText.setTextColor(titleColor);
		this.countText.setTextColor(textColor);
		this.sizeText.setTextColor(textColor);
		this.otherSizeText.setTextColor(textColor);
		this.unitText.setTextColor(textColor);
		this.otherUnitText.setTextColor(textColor);
		this.firstCategoryText.setTextColor(textColor);
		this.secondCategoryText.setTextColor(textColor);
		this.thirdCategoryText.setTextColor(textColor);
		final int cardColor = ThemeManager.getInstance().getColor(R.color.c0);
		// The progress and record cards share one look, an 8dp rounded rectangle in the card
		// colour, because onResult and onFinish swap between them.
		this.progressView.setBackgroundDrawable(CommonUtils.createRoundRectDrawable(CommonUtils.dpToPx(8.0f), cardColor));
		this.recordView.setBackgroundDrawable(CommonUtils.createRoundRectDrawable(CommonUtils.dpToPx(8.0f), cardColor));
		((TextView)this.findViewById(R.id.s9)).setTextColor(textColor);
		((TextView)this.findViewById(R.id.s0)).setTextColor(textColor);
		this.cleanView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
		this.httpShareView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
		this.progressView.applyTextColors();
		this.updateHotspotButton();
		// A stats flush is also scheduled on detach and on every click.
		StatsReporter.getInstance().scheduleFlush();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Chooses which card to show from the saved history: the record lists are read on
	 * RecordDbManager's handler thread and the result is applied on the main thread. With no
	 * history, the progress card shows an idle guide; otherwise the record card is shown instead.
	 */
	private void updateProgressVisibility() {
		final RecordDbManager manager = RecordDbManager.getInstance();
		final ResultCallback callback = new ResultCallback() {
			@Override
			public final void accept(final Object o) {
				final boolean hasRecords = (boolean)o;
				ThreadUtils.runOnMainThread(new Runnable() {
					@Override
					public final void run() {
						if (!hasRecords) {
                            progressView.setVisibility(VISIBLE);
                            recordView.setVisibility(GONE);
                            final TransferProgressView progressView = FilesLayout.this.progressView;
							// lastShowIndex rotates through four guide hints by index % 4 and is
							// incremented each time the idle guide is shown; for example, a stored
							// value of 5 shows hintResIds[1] and saves 6.
							final int lastIndex = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).getInt("lastShowIndex", 0);
							progressView.iconPanel.setVisibility(GONE);
							progressView.contentPanel.setVisibility(VISIBLE);
							progressView.guideIcon.setImageDrawable(progressView.loadDrawable(R.drawable.dw));
                            progressView.guideTitle.setText(AppContextHolder.context.getResources().getString(TransferProgressView.hintResIds[lastIndex % 4]));
							progressView.guideDesc.setText(AppContextHolder.context.getResources().getString(R.string.d_));
							// STATE_IDLE marks the card as a guide, unlike STATE_ACTIVE and
							// STATE_DONE, which onResult sets.
							progressView.state = TransferProgressView.ProgressState.STATE_IDLE;
							final SharedPreferences.Editor edit = AppContextHolder.context.getSharedPreferences("swof_setting", Context.MODE_PRIVATE).edit();
							edit.putInt("lastShowIndex", lastIndex + 1);
							edit.apply();
						} else {
                            progressView.setVisibility(GONE);
                            recordView.setVisibility(VISIBLE);
                        }
					}
				});
			}
		};
		manager.handler.post(new Runnable() {
			@Override
			public final void run() {
				final ArrayList<TransportTask> received = manager.getRecordsByType(0);
				final ArrayList<TransportTask> sent = manager.getRecordsByType(1);
				// A null list counts as empty, so history exists only if either direction holds at
				// least one record.
				callback.accept((received != null && received.size() > 0) || (sent != null && sent.size() > 0));
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LinkedTaskManager.getInstance().addTaskListener(this);
		// LinkedTaskManager is added as a progress listener on the dispatcher here and removed in
		// onDetachedFromWindow, so it receives progress only while this view is attached.
		ShareEventDispatcher.getInstance().addProgressListener(LinkedTaskManager.getInstance());
		// refreshFiles runs whether storage permission is granted or denied; a denial also shows a
		// toast.
		PermissionHelper.with(this.getContext()).request(new PermissionHelper.PermissionCallback() {
			@Override
			public final void onGranted() {
				FilesLayout.this.refreshFiles();
			}

			@Override
			public final void onDenied() {
				FilesLayout.this.refreshFiles();
				UiHelper.showToast(AppContextHolder.context, AppContextHolder.context.getResources().getString(R.string.lw));
			}
		}, PermissionGroup.STORAGE);
		SwofManager.getInstance().addListener(this.connectListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		StatsReporter.getInstance().scheduleFlush();
		LinkedTaskManager.getInstance().removeTaskListener(this);
		ShareEventDispatcher.getInstance().removeProgressListener(LinkedTaskManager.getInstance());
		SwofManager.getInstance().removeListener(this.connectListener);
	}

	/**
	 * The list returned by load is shown at once, and whenever the loader's callback fires, its
	 * list replaces the grid contents. History totals are reloaded in the same call.
	 */
	public final void refreshFiles() {
		final ArrayList<CategoryItem> items = this.fileLoader.load(new CategoryLoader.Callback() {
			@Override
			public final void onLoaded(final ArrayList<CategoryItem> list) {
				FilesLayout.this.fileAdapter.setItems(list);
			}
		});
		this.loadTransferInfo();
		this.fileAdapter.setItems(items);
	}

	/**
	 * When connected, the placeholder is hidden and the status button shows the peer's name and
	 * avatar. If the peer has no stored avatar, a 30dp letter avatar is built from the name. If
	 * remoteDevice is null while connected, the button keeps whatever text and icon it had before.
	 */
	final void updateHotspotButton() {
		if (SwofManager.getInstance().isConnected) {
			this.hotspotPlaceholder.setVisibility(GONE);
			this.statusButton.setVisibility(VISIBLE);
			final PeerInfo device = SwofManager.getInstance().remoteDevice;
			if (device != null) {
				this.statusButton.setShowText(device.name);
				Drawable avatar = UserInfo.getAvatarDrawable(device.avatarIndex, device.utdid);
				if (avatar == null) {
					avatar = UiHelper.getLetterAvatar("", device.name, this.getContext());
					avatar.setBounds(0, 0, CommonUtils.dpToPx(30.0f), CommonUtils.dpToPx(30.0f));
				}
				// The icon child is forced to 30x30dp so that a stored avatar and a letter avatar
				// take up the same space.
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)((View)this.statusButton.getTag(R.id.gj)).getLayoutParams();
				layoutParams.height = CommonUtils.dpToPx(30.0f);
				layoutParams.width = CommonUtils.dpToPx(30.0f);
				((View)this.statusButton.getTag(R.id.gj)).setLayoutParams((ViewGroup.LayoutParams)layoutParams);
				this.statusButton.setShowIcon(avatar);
			}
			return;
		}
		this.hotspotPlaceholder.setVisibility(VISIBLE);
		this.statusButton.setVisibility(GONE);
	}

	/**
	 * Totals both history directions on RecordDbManager's handler thread. Direction 0 adds to size
	 * and direction 1 adds to otherSize, while fileCount counts both. For example, received
	 * records of 10 and 20 bytes plus one sent record of 5 give a fileCount of 3, a size of 30 and
	 * an otherSize of 5.
	 */
	private void loadTransferInfo() {
		final RecordDbManager manager = RecordDbManager.getInstance();
		final TransferInfoCallback transferInfoCallback = new TransferInfoCallback(this);
		manager.handler.post(new Runnable() {
			@Override
			public final void run() {
				final TransferSummary summary = new TransferSummary();
				for (int direction = 0; direction <= 1; direction++) {
					final ArrayList<TransportTask> records = manager.getRecordsByType(direction);
					// A null record list is skipped, so that direction adds nothing.
					for (int i = 0; records != null && i < records.size(); i++) {
						summary.fileCount++;
						if (direction == 0) {
							summary.size += records.get(i).fileSize;
						} else {
							summary.otherSize += records.get(i).fileSize;
						}
					}
				}
				// TransferInfoCallback moves the summary to the main thread before any TextView is
				// touched.
				transferInfoCallback.accept(summary);
			}
		});
	}

	/**
	 * Dispatches by view identity. The send and connect buttons either open the transfer page,
	 * when a link already exists, or start a connection screen. Both cards open RecordActivity.
	 * The other entries open their own activities and record stats.
	 */
	@Override
	public void onClick(final View view) {
		StatsReporter.getInstance().scheduleFlush();
		final boolean connected = SwofManager.getInstance().isConnected;
		if (view == this.swofButton) {
			// Needs both a connection and a known remote device; with either one missing, the user
			// is sent to SwofActivity to connect first.
			if (SwofManager.getInstance().remoteDevice != null && connected) {
				LinkedTaskManager.getInstance().sendPendingFiles();
				ShareUtils.openTransferPage();
			} else {
				((Activity)this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				final Intent intent = new Intent((Context)AppContextHolder.context, (Class)SwofActivity.class);
				intent.putExtra("entry_from", "");
				this.getContext().startActivity(intent);
			}
			ActionStats.record("", "", "");
			EventStats.report("", "", "");
		} else if (view == this.ucButton) {
			// The UC button only checks isConnected, unlike the send button, which also requires
			// remoteDevice.
			if (connected) {
				ShareUtils.openTransferPage();
			} else {
				((Activity)this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				SwofConnectActivity.startWithFrom(this.getContext(), "", "", "UC Browser");
			}
			ActionStats.record("", "", "");
			EventStats.report("", "", "");
		} else if (view == this.progressView) {
			final Intent intent2 = new Intent(this.getContext(), RecordActivity.class);
			this.getContext().startActivity(intent2);
			ActionStats.record("", "", "");
			String s;
			// The reported value depends on whether the progress card reached STATE_DONE.
			if (this.progressView.state == TransferProgressView.ProgressState.STATE_DONE) {
				s = "";
			}
			else {
				s = "";
			}
			EventStats.report("", "", s);
		} else if (view == this.recordView) {
			final Intent intent3 = new Intent(this.getContext(), RecordActivity.class);
			this.getContext().startActivity(intent3);
			ActionStats.record("", "", "");
			EventStats.report("", "", "");
		} else if (this.httpShareEntry == view || this.httpShareView == view) {
			((Activity)this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.getContext().startActivity(new Intent(this.getContext(), HttpShareActivity.class));
			ActionStats.record("", "", "");
			EventStats.report("", "", "");
		} else if (this.searchLayout == view) {
			final Intent intent4 = new Intent(this.getContext(), SearchActivity.class);
			intent4.putExtra(SearchActivity.entrySourceKey, 1);
			intent4.putExtra("key_file_type", 6);
			intent4.putExtra("key_page", "");
			intent4.putExtra("key_tab", "");
			((Activity)this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.getContext().startActivity(intent4);
			ActionStats.record("", "", "");
			EventStats.report("", "", "");
		} else {
			// The history entry only records stats and returns without opening a screen.
			if (this.historyView == view) {
				ActionStats.record("", "", "");
				EventStats.report("", "", "");
				return;
			}
			if (this.cleanMasterView == view || this.cleanView == view) {
				final Intent intent5 = new Intent(this.getContext(), CleanMasterActivity.class);
				String clean_entry = "";
				// The clean_entry extra is chosen by whether the storage warning dot is currently
				// visible.
				if (this.storageWarningView.getVisibility() != VISIBLE) {
					clean_entry = "";
				}
				intent5.putExtra("clean_entry", clean_entry);
				((Activity)this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				this.getContext().startActivity(intent5);
				return;
			}
			// Last branch: the status button, which is visible only while connected, opens the
			// transfer page.
			if (view == this.statusButton) {
				ShareUtils.openTransferPage();
			}
		}
	}

	/**
	 * Every focus gain re-checks the storage warning and the card choice; the category grid
	 * reloads on all gains except the first.
	 */
	@Override
	public void onWindowFocusChanged(final boolean b) {
		super.onWindowFocusChanged(b);
		if (b) {
			if (!this.firstFocus) {
				this.refreshFiles();
			}
			this.updateStorageWarning();
			this.firstFocus = false;
			// With no history, each focus gain also advances lastShowIndex, so the guide hint
			// changes on every return to this screen.
			this.updateProgressVisibility();
		}
	}

	/**
	 * Shows the warning dot if key_function_used is false, or if at least 604800000 ms (seven
	 * days) have passed since the last showing and free space is under a tenth of the total. For
	 * example, 6 GB free of 64 GB gives 60 < 64, so the dot shows.
	 */
	private void updateStorageWarning() {
		if (this.storageWarningView != null) {
			boolean b = false;
			if (!PrefsHelper.getBoolean2("key_function_used")) {
				b = true;
			} else if (System.currentTimeMillis() - PrefsHelper.getLong("keyStorageWarningTime") >= 604800000L && StorageSizes.getFreeSize(CommonUtils.getExternalStoragePath()) * 10 < StorageSizes.getExternalTotalSize(CommonUtils.getExternalStoragePath())) {
				// shown again at most once a week
				b = true;
			}
			if (b) {
				// The oval background (shape 1 is GradientDrawable.OVAL) is created only once, on
				// the first time the dot is shown.
				if (this.storageWarningView.getBackground() == null) {
					final GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setShape(1);
					gradientDrawable.setColor(ThemeManager.getInstance().getColor(R.color.cn));
					this.storageWarningView.setBackgroundDrawable((Drawable)gradientDrawable);
				}
				this.storageWarningView.setVisibility(VISIBLE);
				// Every time the dot is shown, the time is stamped again, which restarts the
				// seven-day wait.
				PrefsHelper.putLong("keyStorageWarningTime", System.currentTimeMillis());
				return;
			}
			this.storageWarningView.setVisibility(GONE);
		}
	}

	/**
	 * Progress callback that redraws the progress card from every send and receive task in
	 * LinkedTaskManager. It does nothing if the card is missing or if there are no tasks. The
	 * value b selects receive speed when true and send speed when false.
	 */
	@Override
	public final void onResult(final int n, final int n2, final boolean b) {
		if (this.progressView == null) {
			return;
		}
		final ArrayList<TransportTask> list = LinkedTaskManager.getInstance().getSortedSendTasks();
		list.addAll(LinkedTaskManager.getInstance().getSortedReceiveTasks());
		if (list.size() == 0) {
			return;
		}
		final TransferProgressView progressView = this.progressView;
		final boolean sending = !b;
		if (list.size() != 0 && list.size() != 0 && progressView.titleText != null) {
			long duration = 0L;
			long done = 0L;
			long total = 0L;
			int finished = 0;
			for (final TransportTask record : list) {
				duration += record.duration;
				total += record.fileSize;
				// A record in state 0 counts its full size as done; any other state contributes
				// fileSize * progress. States 0, 1 and 5 count as finished.
				if (record.state == 0) {
					done += record.fileSize;
				} else {
					done = (long)(done + record.fileSize * record.progress);
				}
				finished = record.state != 1 && record.state != 0 && record.state != 5 ? finished : finished + 1;
			}
			final boolean allFinished = finished == list.size();
			// Once every task is finished, done is recomputed as progress * size for every record,
			// including those in state 0.
			if (allFinished) {
				duration = 0L;
				done = 0L;
				for (final TransportTask record : list) {
					duration += record.duration;
					final float size = record.fileSize;
					done = (long)(record.progress * size + done);
				}
			}
			final String[] doneSize = FileUtils.formatSizeParts(done);
			progressView.titleText.setText(doneSize[0]);
			progressView.speedText.setText(doneSize[1]);
			// For example, done 30 of a total of 120 gives 25. A total of 0 makes 0/0f NaN, which
			// the int cast turns into 0.
			progressView.progressBar.setProgress((int)(done / (total * 1.0F) * 100.0F));
			if (!allFinished) {
				final LinkedTaskManager manager = LinkedTaskManager.getInstance();
				long speed;
				if (sending) {
					speed = manager.sendSpeed;
				} else {
					speed = manager.recvSpeed;
				}
				// The remaining time is (total - done) / speed + 1; for example, 1000 bytes left
				// at a speed of 300 gives 4 before formatDuration. With a speed of 0, the old time
				// text is kept.
				if (speed > 0L) {
					final long remain = (total - done) / speed + 1L;
					final String[] remainTime = ShareUtils.formatDuration(progressView.getContext(), remain);
					progressView.percentText.setText(remainTime[0]);
					progressView.countText.setText(remainTime[1]);
				}
				progressView.leftText.setText(AppContextHolder.context.getResources().getString(R.string.mr));
				progressView.hintText.setText(AppContextHolder.context.getResources().getString(R.string.m7) + FileUtils.formatSize(total));
				if (progressView.iconPanel.getVisibility() != VISIBLE) {
					progressView.iconPanel.setVisibility(VISIBLE);
					progressView.contentPanel.setVisibility(GONE);
				}
				progressView.state = TransferProgressView.ProgressState.STATE_ACTIVE;
			} else {
				// finishListener is this layout, set in the constructor, so onFinish schedules the
				// switch to the record card.
				progressView.updateSummary(sending, list, total, duration);
				if (progressView.finishListener != null) {
					progressView.finishListener.onFinish();
				}
				progressView.state = TransferProgressView.ProgressState.STATE_DONE;
			}
			progressView.invalidate();
		}
		// Every update forces the progress card back into view, even during the five-second delay
		// that onFinish started.
		if (this.progressView.getVisibility() != VISIBLE) {
			this.progressView.setVisibility(VISIBLE);
		}
		if (this.recordView.getVisibility() == VISIBLE) {
			this.recordView.setVisibility(GONE);
		}
	}

	/**
	 * The peer list is ignored; any change only opens the transfer page.
	 */
	public final void onPeersChanged(final List<PeerInfo> list) {
        ShareUtils.openTransferPage();
	}

	@Override
	public final void onFinish() {
		// After 5000 ms the progress card is hidden and the record card shown. Totals are reloaded
		// at once, so the record card is up to date when it appears.
		ThreadUtils.getMainHandler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (FilesLayout.this.progressView != null) {
					progressView.setVisibility(GONE);
					recordView.setVisibility(VISIBLE);
				}
			}
		}, 5000L);
		this.loadTransferInfo();
	}

	/**
	 * Re-applies the loader's cached items without reloading them, refreshing only the
	 * new-download mark on type-10 items and the banner.
	 */
	public final void refreshAdapter() {
		if (this.recordBanner != null) {
			this.recordBanner.refresh();
		}
		if (this.fileLoader != null && this.fileAdapter != null) {
			final CategoryView fileAdapter = this.fileAdapter;
			final CategoryLoader fileLoader = this.fileLoader;
			for (final CategoryItem item : fileLoader.items) {
				if (item.type == 10) {
					item.hasNew = SettingsPrefs.getBoolean("key_has_download_new_file");
				}
			}
			fileAdapter.setItems(fileLoader.items);
		}
	}

	/**
	 * Maps the grid item type at position i to the key_type code; the parameter i is reused for
	 * the result. For example, type 2 gives 4, type 10 gives 14, and any type not listed, such as
	 * 0 or 1, gives 6.
	 */
	private static int fileTypeCode(FilesLayout files, int i) {
		switch (((CategoryItem)files.fileAdapter.getItems().get(i)).type)
		{
		case 2:
			i = 4;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 5;
			break;
		case 5:
			i = 2;
			break;
		case 6:
			i = 8;
			break;
		case 7:
			i = 9;
			break;
		case 8:
			i = 10;
			break;
		case 9:
			i = 11;
			break;
		case 10:
			i = 14;
			break;
		default:
			i = 6;
			break;
		}
		return i;
	}

	/**
	 * Picks the stats label for the item type at position i, using the same cases as fileTypeCode.
	 */
	private static String fileTypeStatName(FilesLayout files, int i) {
		String s;
		switch (((CategoryItem)files.fileAdapter.getItems().get(i)).type)
		{
		case 2:
			s = "";
			break;
		case 3:
			s = "";
			break;
		case 4:
			s = "";
			break;
		case 5:
			s = "";
			break;
		case 6:
			s = "";
			break;
		case 7:
			s = "";
			break;
		case 8:
			s = "";
			break;
		case 9:
			s = "";
			break;
		case 10:
			s = "";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}
}
