/*
 * Shared base for the file-sharing list screens. It builds a frame that holds a subclass's content
 * layout next to progress, empty and select-all views, and exposes callbacks such as
 * onRefreshStart and showEmptyView that toggle those views. The presenter comes from
 * createPresenter() in onCreate and is started with onAction() in onActivityCreated, after the
 * view hierarchy exists. Row taps go from ItemClickListener into onItemSelected. That method
 * toggles the file in LinkedTaskManager's shared selection, caches its thumbnail, flies a copy of
 * it toward the bottom bar and logs the click. The fragment registers as a LinkedTaskManager file
 * listener for each created view and unregisters in onDestroyView.
 */
package com.ai.vshare.home.share.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.dialog.OptionDialog;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.views.adapters.FileAdapter;
import com.ai.vshare.util.Preconditions;
import com.ai.vshare.widget.FileSelectBottomView;
import com.ai.vshare.widget.SelectView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.dorrorex.SwofManager;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.listener.Selectable;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

/**
 * BaseShareFragment for share fragments.
 */
public abstract class BaseShareFragment<T extends TransportFileBean> extends BaseFragment
        implements View.OnClickListener, ShareContract.ShareCallback<T>, Selectable, StartListener {

    /**
     * Must be assigned by the subclass before setItemClickListener() is called, which dereferences
     * it.
     */
    protected AbsListView listView;
    protected ShareContract.ShareView presenter;
    /**
     * for empty view
     */
    private FrameLayout emptyLayout;
    private TextView emptyTextView;

    /**
     * for loading view
     */
    private ProgressBar progressBar;

    protected OptionDialog optionDialog;

    private FrameLayout selectAllLayout;

    /**
     * for content house
     */
    protected FrameLayout contentLayout;

    protected abstract ShareContract.ShareView createPresenter();

    /**
     * Called from onViewReady with the empty TextView's context; the returned text becomes the
     * empty-state message.
     */
    protected abstract String getEmptyText(Context context);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is fetched once here, so a subclass's createPresenter() must work before any
        // view exists; a null result stops creation with an exception.
        presenter = Preconditions.requireNonNull(createPresenter());
        if (presenter == null) {
            throw new IllegalArgumentException("SubClass of BaseFragment must offer none-null IPresenter by createPresenter()");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has built the layout, so presenter work started here happens
        // with the view hierarchy in place.
        presenter.onAction();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The file listener is registered with each new view in onCreateView and removed on
        // view destruction.
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addFileListener call in onCreateView, so the listener registration
        // follows the view's lifetime rather than the fragment's.
        LinkedTaskManager.getInstance().removeFileListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared frame is inflated first; the subclass's layout is then attached inside its
        // content frame R.id.db, the same view onViewReady stores as contentLayout.
        View view = inflater.inflate(R.layout.bq, container, false);

        FrameLayout frameLayout = view.findViewById(R.id.db);

        // inflate content view
        int layoutRes = getLayoutRes();

        inflater.inflate(layoutRes, frameLayout, true);
        LinkedTaskManager.getInstance().addFileListener(this);
        return view;
    }

    @Override
    protected void onViewReady(final View rootView) {
        super.onViewReady(rootView);
        // These fields stay null until this lookup runs, so the visibility callbacks below must
        // not be triggered before the view is ready.
        progressBar = rootView.findViewById(R.id.dg);
        contentLayout = rootView.findViewById(R.id.db);
        selectAllLayout = rootView.findViewById(R.id.df);
        selectAllLayout.setOnClickListener(this);
        emptyLayout = rootView.findViewById(R.id.de);
        emptyTextView = emptyLayout.findViewById(R.id.dd);
        emptyTextView.setText(getEmptyText(emptyTextView.getContext()));
    }

    /**
     * These final callbacks come in pairs: progress is shown here and hidden by onLoadStart,
     * content is shown by onRefreshEnd and hidden by onSelectionCleared, and select-all is shown
     * by onScrollEnd and hidden by onDataChanged.
     */
    @Override
    public final void onRefreshStart() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onLoadStart() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onRefreshEnd() {
        contentLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public final void onSelectionCleared() {
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onScrollEnd() {
        selectAllLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDataChanged() {
        selectAllLayout.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideEmptyView() {
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A tap on the select-all bar is forwarded to the presenter with a null intent; other
        // clicks do nothing unless a subclass overrides this.
        if (view == selectAllLayout) {
            presenter.handleIntent((Intent) null);
        }
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void onStart2() {
        // adapter is assigned by subclasses and may still be null here, in which case the refresh
        // is skipped.
        if (null != adapter) {
            adapter.refreshItems();
        }
    }

    /**
     * Cached window decor view that hosts the temporary flying thumbnails; it is package-private
     * so ThumbnailAnimationListener and RemoveViewTask can remove those copies from it.
     */
    ViewGroup decorView;

    /**
     * Set by subclasses; ItemClickListener reads rows from it by position, while deleteItem and
     * onStart2 tolerate it being null.
     */
    protected FileAdapter adapter;

    @SuppressWarnings("deprecation")
    @Override
    public final void onItemSelected(SelectView view, ImageView imageView, boolean isSelected, final TransportFileBean item) {
        if (isSelected) {
            Drawable drawable = imageView.getDrawable();
            // A RoundedDrawable keeps its source bitmap, so that bitmap is used directly; any
            // other drawable is converted into a bitmap.
            Bitmap bitmap = drawable instanceof RoundedDrawable ? ((RoundedDrawable) drawable).getSourceBitmap() : CommonUtils.drawableToBitmap(imageView.getDrawable());

            // The ratio and the cache entry are keyed to the file path, so both need a bitmap and
            // a path; for example, a 400x300 bitmap gives a ratio of about 1.33.
            if (bitmap != null && item.filePath != null) {
                item.widthHeightRatio = bitmap.getWidth() * 1f / bitmap.getHeight();
                BitmapCache.putBitmap(item.filePath, bitmap);
            }
            // The flying animation runs only with an attached activity and a non-zero stored x
            // position for the bottom bar; the selection below still proceeds without it.
            if (getActivity() != null
                    && FileSelectBottomView.location[0] != 0) {
                int[] startLocation = new int[2];
                imageView.getLocationInWindow(startLocation);

                // A bitmap snapshot of the thumbnail goes into a new ImageView on the decor view,
                // so the copy can travel across the whole window instead of being clipped by the
                // list.
                ImageView res = new ImageView(AppContextHolder.context);
                res.setImageBitmap(CommonUtils.createBitmapFromView(imageView));
                // 将创建的imageView添加到decorView中
                if (null == decorView) {
                    decorView = (ViewGroup) getActivity().getWindow().getDecorView();
                }
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, (ViewGroup.MarginLayoutParams.WRAP_CONTENT));
                decorView.addView(res, params);

                float itemHeight = AppContextHolder.context.getResources().getDimension(R.dimen.b0);

                // A thumbnail whose top lies within one item height of the screen bottom is not
                // animated, and its copy is removed at once; with a 1920 px screen and a 200 px
                // item, a top at 1800 px exceeds 1720 and is skipped.
                if (!(startLocation[1] > CommonUtils.getScreenHeight() - itemHeight)) {
                    // The copy travels from the thumbnail's window position to the bottom bar's
                    // stored position, ending a quarter of the width to the left and half the
                    // height above it; a 160 px thumbnail ends 40 px left and 80 px up.
                    TranslateAnimation translateAnimation = new TranslateAnimation(startLocation[0], FileSelectBottomView.location[0] - imageView.getWidth() / 4, startLocation[1], FileSelectBottomView.location[1] - imageView.getHeight() / 2);
                    translateAnimation.setInterpolator(new AccelerateInterpolator());
                    translateAnimation.setFillAfter(true);

                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.98f, 0.5f, 0.98f, 0.5f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.5f);
                    // Passing false keeps the child interpolators separate, so only the
                    // translation accelerates; fill-after holds the shrunk, faded end state until
                    // the listener removes the copy after 700 ms.
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.setFillAfter(true);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setDuration(700);
                    res.startAnimation(animationSet);

                    animationSet.setAnimationListener(new ThumbnailAnimationListener(this, res));
                } else {
                    decorView.removeView(res);
                }
            }
            // Selection state lives in LinkedTaskManager; adding here and removing in the else
            // branch keeps it matched to the row's select view.
            LinkedTaskManager.getInstance().addFile(item);
            view.setSelectState(true);
            // Records the selection click with the page category, connection state, file size and
            // file extension.
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = getPageCategory();
            builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            builder.ckUrl = "item";
            builder.size = String.valueOf(item.fileSize);
            WaLog.Builder suffixedBuilder = builder.setSuffix(FileUtils.getFileExtension(item.filePath, false));
            suffixedBuilder.page = getPageName();
            suffixedBuilder.send();
        } else {
            // cancel selected
            view.setSelectState(false);
            LinkedTaskManager.getInstance().removeFile(item);
        }
    }

    @Override
    public final void displayThumbnail(ImageView imageView, String url) {
        if (SwofManager.getInstance().getConfig().imageLoader != null) {
            SwofManager.getInstance().getConfig().imageLoader.displayImage(imageView, url);
        }
    }

    @Override
    public final void onItemClicked(final TransportFileBean data) {
        onFileClicked(data, adapter);
    }

    /**
     * hasFile decides whether the file on disk is deleted and rescanned; in every case the item
     * leaves the adapter if there is one, the shared selection and the receive tasks, and a delete
     * click is logged.
     */
    protected final void deleteItem(FileAdapter adapter, TransportFileBean data, boolean hasFile) {
        if (hasFile) {
            FileUtils.deleteFileAndScan(data.filePath);
        }
        if (null != adapter) {
            adapter.removeItem(data);
            // Removing the last item switches the screen to the empty state.
            if (adapter.getCount() == 0) {
                showEmpty();
            }
        }
        LinkedTaskManager.getInstance().removeFile(data);
        LinkedTaskManager.getInstance().removeReceiveTask(data);
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = getPageCategory();
        builder.page = getPageName();
        builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
        builder.size = String.valueOf(data.fileSize);
        WaLog.Builder suffixedBuilder = builder.setSuffix(FileUtils.getFileExtension(data.filePath, false));
        suffixedBuilder.ckUrl = "del";
        suffixedBuilder.send();
    }

    /**
     * 在删除以后 如果没有文件那就处理空页面
     */
    protected void showEmpty() {
        // Shows the empty message and hides the select-all, progress and content views through the
        // same visibility callbacks.
        showEmptyView();
        onDataChanged();
        onLoadStart();
        onSelectionCleared();
    }

    /**
     * The view is inflated against contentLayout only to resolve layout attributes; its params are
     * then replaced with AbsListView.LayoutParams so it can sit in a list, with its height taken
     * from dimen b7.
     */
    protected View createItemView() {
        LayoutInflater inflater = LayoutInflater.from(AppContextHolder.context);
        View view = inflater.inflate((com.ai.vshare.R.layout.ah), contentLayout, false);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.b7));
        view.setLayoutParams(layoutParams);
        return view;
    }

    protected LinearLayout createHeaderView() {
        // Same pattern as createItemView, but the header's height wraps its content.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(AppContextHolder.context).inflate((com.ai.vshare.R.layout.af), contentLayout, false);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }

    protected final View createPaddingView() {
        // Spacer row whose fixed height comes from dimen b6.
        View view = LayoutInflater.from(AppContextHolder.context).inflate((com.ai.vshare.R.layout.a3), contentLayout, false);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppContextHolder.context.getResources().getDimension(R.dimen.b6));
        view.setLayoutParams(layoutParams);
        return view;
    }

    protected final void setItemClickListener() {
        // Requires listView to be set; each row tap then toggles that item's selection through
        // ItemClickListener.
        listView.setOnItemClickListener(new ItemClickListener(this));
    }
}
