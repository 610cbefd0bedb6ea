package com.ai.vshare.home.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseActivity;
import com.ai.vshare.home.sharecenter.local.view.FileSelectView;
import com.ai.vshare.listener.FileSelectCallback;
import com.ai.vshare.listener.FileSelectListener;
import com.ai.vshare.utils.ShareUtils;
import com.dorrorex.bean.FileEntry;
import com.dorrorex.callback.TransferListener;
import com.dorrorex.config.AppConfig;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.DensityUtil;
import com.dorrorex.utils.ToastUtils;
import com.dorrorex.permission.PermissionGroup;
import com.dorrorex.permission.PermissionRequest;
import com.dorrorex.stats.StatsEvent;
import com.dorrorex.transport.TransferManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends BaseActivity implements FileSelectListener, TransferListener {
    public static String entrySourceKey = "entry_source";
    SearchManager searchManager;
    String       keyword;
    private TextView       backButton;
    TextView               searchInput;
    private FileSelectView fileSelectView;
    View clearButton;
    View loadingView;
    View emptyView;
    ListView      resultList;
    SearchAdapter adapter;
    private int defaultFileType = 2;
    List<Integer> fileTypeOrder = Arrays.asList(4, 3, 5, 2, 6, 15);

    int fileType = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main);
        // When the extra is absent, the value falls back to 6, and 6 is then replaced by 4. A
        // missing type and an explicit 6 therefore start the same way.
        fileType = this.getIntent().getIntExtra("key_file_type", 6);
        if(fileType == 6) fileType = 4;

        searchManager = new SearchManager();

        backButton = (TextView) findViewById(R.id.back_btn);
        clearButton = findViewById(R.id.header_bar_cleat);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        resultList = (ListView) findViewById(R.id.search_result_list);
        View footer = LayoutInflater.from(AppContextHolder.appContext).inflate(R.layout.list_empty_footer, null, false);
        int height = (int) AppContextHolder.appContext.getResources().getDimension(R.dimen.search_footer_height);
        footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, height));
        // The footer is not selectable and reserves space at the bottom of the list, its height
        // taken from search_footer_height.
        resultList.addFooterView(footer, null, false);

        // Maps the activity's file type to the adapter's type. Any value not listed here keeps 0.
        int type = 0;
        switch (fileType){
            case 2:
                type = 6;
                break;
            case 3:
                type = 2;
                break;
            case 4:
                type = 1;
                break;
            case 5:
                type = 5;
                break;
            case 6:
                type = 0;
                break;
            case 7:
                type = 1;
                break;
        }
        adapter = new SearchAdapter(this, type);
        this.resultList.setAdapter(adapter);
        this.resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the soft keyboard, so the results are not covered while
                // scrolling.
                if (scrollState != SCROLL_STATE_IDLE) {
                    hidekeyBoard(searchInput);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        searchInput = (TextView) findViewById(R.id.search_input);
        // Input is capped at 100 characters, which also bounds the keyword passed to the search.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hidekeyBoard(searchInput);
                }
            }
        });
        // Focus is requested before the text watcher is attached, so no search runs until the user
        // edits the text.
        searchInput.requestFocus();
        searchInput.addTextChangedListener(new TextWatcher() {
            private String previousKeyword = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the trimmed text before each edit so afterTextChanged can tell whether
                // the effective keyword really changed.
                previousKeyword = s.toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means input made only of spaces counts as empty and takes the reset
                // branch below.
                keyword = searchInput.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    clearButton.setVisibility(View.VISIBLE);
                    // Retyping the same trimmed keyword, such as adding a trailing space, keeps
                    // the clear button visible but starts no new search.
                    if (keyword.equals(previousKeyword)) {
                        return;
                    }

                    // Searching needs storage permission, so every changed keyword goes through
                    // the permission request first. A denial shows a toast and leaves the views
                    // unchanged.
                    PermissionRequest.with(SearchActivity.this).request(new PermissionRequest.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (resultList.getVisibility() == View.GONE) {
                                loadingView.setVisibility(View.GONE);
                                resultList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // the current file type is searched first, then the remaining types
                            List<Integer> searchTypes = new ArrayList<>();
                            // Type 6 is always searched together with 15, ahead of the rest of
                            // fileTypeOrder.
                            if (fileType == 6) {
                                searchTypes.add(6);
                                searchTypes.add(15);
                            } else {
                                searchTypes.add(fileType);
                            }
                            for (Integer orderType : fileTypeOrder) {
                                if (!searchTypes.contains(orderType)) {
                                    searchTypes.add(orderType);
                                }
                            }
                            searchManager.search(new SearchManager.SearchCallback<FileEntry>() {
                                @Override
                                public void onResult(List<FileEntry> list, String word) {
                                    // Results can arrive after the user has typed further, so only
                                    // a callback whose word matches the current keyword may update
                                    // the list.
                                    if (keyword.equals(word)) {
                                        loadingView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        resultList.setVisibility(View.VISIBLE);
                                        adapter.setData(list, keyword);
                                    }
                                }

                                @Override
                                public void onEmpty(String word) {
                                    // The same stale-word check applies here, so an older search
                                    // cannot change the views for a newer keyword.
                                    if (keyword.equals(word)) {
                                        resultList.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        loadingView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, keyword, searchTypes);
                        }

                        @Override
                        public void onDenied() {
                            ToastUtils.show(SearchActivity.this, R.string.permission_denied_tip, Toast.LENGTH_SHORT);
                        }
                    }, PermissionGroup.STORAGE);
                } else {
                    // With an empty keyword, all three result states and the clear button are
                    // hidden.
                    resultList.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        fileSelectView = (FileSelectView) findViewById(R.id.file_select_view);
        fileSelectView.disableSubmitButton();
        fileSelectView.setBottomCenterText(R.string.file_select_center_text);
        fileSelectView.setPermanentShow(true);
        fileSelectView.setOnFileSelectViewListener(new FileSelectCallback() {
            @Override
            public void onCancel() {
                StatsEvent.Builder builder = new StatsEvent.Builder();
                builder.action = "ck";
                builder.module = "search";
                builder.status = AppConfig.getInstance().isLinked ? "lk" : "uk";
                builder.target = "cancel";
                builder.page = "search";
                builder.commit();
            }

            @Override
            public void onSend() {
                hidekeyBoard(searchInput);
                // When the app reports busy, only a tip is shown. No send happens and no stats
                // event is recorded.
                if (AppConfig.getInstance().isBusy()) {
                    String message = AppContextHolder.appContext.getResources().getString(R.string.send_unavailable_tip);
                    ShareUtils.showTip(AppContextHolder.appContext, message);
                } else {
                    if (AppConfig.getInstance().isLinked) {
                        // A linked connection with nothing selected sends nothing, but the click
                        // is still logged below.
                        if (TransferManager.getInstance().getSelectedFiles().size() > 0) {
                            ShareUtils.beginSend();
                            TransferManager.getInstance().sendSelected();
                            ShareUtils.endSend();
                        }
                    } else {
                        // Without a link, the user is sent to the connect page instead of sending
                        // anything.
                        ShareUtils.openConnectPage(null, SearchActivity.this, R.id.connect_entry, "search", "nor");
                    }
                    StatsEvent.Builder builder = new StatsEvent.Builder();
                    builder.action = "ck";
                    builder.module = "search";
                    builder.status = AppConfig.getInstance().isLinked ? "lk" : "uk";
                    builder.target = "se";
                    // The extra payload comes from the transfer manager's current statsExtra. The
                    // page field is set on the builder returned by extra().
                    StatsEvent.Builder extraBuilder = builder.extra(TransferManager.getInstance().statsExtra);
                    extraBuilder.page = "search";
                    extraBuilder.commit();
                }
            }

            @Override
            public void onShowSelected() {
                hidekeyBoard(searchInput);
                StatsEvent.Builder builder = new StatsEvent.Builder();
                builder.action = "ck";
                builder.module = "search";
                builder.status = AppConfig.getInstance().isLinked ? "lk" : "uk";
                builder.target = "s_p";
                builder.page = "search";
                builder.commit();
            }
        });
        // The clear button starts hidden and only appears once a non-empty keyword is typed.
        clearButton.setVisibility(View.GONE);
        // The listener registered here is removed in onDestroy, so the transfer manager does not
        // keep a reference to this activity after it is destroyed.
        TransferManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TransferManager.getInstance().removeListener(this);
        if (searchManager != null) {
            // Pending searches are cancelled so their callbacks do not touch views after the
            // activity is destroyed.
            searchManager.cancelAll();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_bar_cleat: { // 清空
                // Clearing the text fires afterTextChanged with an empty keyword, which resets the
                // views.
                searchInput.setText("");
                break;
            }
            case R.id.back_btn: {
                this.onBackPressed();
                break;
            }
        }
    }

    public void showkeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public void hidekeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected final String getPageName() {
        return "search";
    }

    @Override
    protected final String getStatsPage() {
        return "search";
    }

    @Override
    public void onBackPressed() {
        if (fileSelectView.handleBackPress()) {
            return;
        }
        if (ShareUtils.isKeyboardShown((Activity) this)) {
            hidekeyBoard(searchInput);
        }else {
            if(!ShareUtils.handleBackPressed(this)){
                // The selection is held by the shared TransferManager, so it is cleared before
                // leaving this page.
                TransferManager.getInstance().clearSelection();
                super.onBackPressed();
            }

        }
    }

    @Override
    public final void onFileSelectionChanged(boolean isSelected) {
        // The submit button state follows the shared selection count, not the isSelected argument.
        int count = TransferManager.getInstance().getSelectedFiles().size();
        if (count > 0) {
            fileSelectView.bottomView.submitButton.setEnabled(true);
            int color = fileSelectView.bottomView.getResources().getColor(R.color.submit_enabled_color);
            fileSelectView.bottomView.submitButton.setBackgroundDrawable(DensityUtil.createRoundDrawable(DensityUtil.dpToPx(24.0f), color));
        } else {
            fileSelectView.disableSubmitButton();
        }
        // Refreshing the adapter keeps each row's selection state in step with the transfer
        // manager.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After request 10 returns, the connect page opens only if DensityUtil.isGranted()
            // reports true. Otherwise a long toast is shown.
            case 10:
                if (DensityUtil.isGranted()) {
                    ShareUtils.openConnectPage(null, SearchActivity.this, R.id.connect_entry, "search", "nor");
                } else {
                    ToastUtils.showText(SearchActivity.this, this.getResources().getString(R.string.request_failed_tip), Toast.LENGTH_LONG);
                }
                break;
            case 123:
                // The scan result is read only when the result is RESULT_OK. It is read from the
                // "result" string in the returned extras.
                if(resultCode == RESULT_OK)
                 ShareUtils.handleScanResult(data.getExtras().getString("result"), this, "search");
                break;
            default:
                break;
        }
    }
}
