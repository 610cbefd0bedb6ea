/*
 * Runs a file search screen: the launching intent picks a file type, which sets the adapter's type
 * and which type is searched first. Each change of the trimmed keyword asks for storage
 * permission, then gives SearchManager an ordered list of file types, and callbacks are shown only
 * while they still match the current keyword. A bottom bar shows the selection held by the shared
 * LinkedTaskManager; its three actions clear the selection, send it or open the connect page, or
 * toggle the selection popup, and each action that goes ahead logs a click. The activity registers
 * itself with LinkedTaskManager and the popup as a StartListener, and onStart2 refreshes the bar
 * and the list.
 */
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
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.events.listener.StateListener;
import com.ai.vshare.permission.PermissionGroup;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.FileSelectBottomView;
import com.ai.vshare.widget.FileSelectPopuWindow;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.StartListener;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends BaseStatActivity implements StartListener {
    public static String entrySourceKey = "entry_source";
    SearchManager searchManager;
    /**
     * Latest trimmed input; search callbacks compare their word with it so that results for an
     * older keyword are dropped.
     */
    String       keyword;
    private TextView       backButton;
    TextView               searchInput;
    private FileSelectBottomView fileSelectView;
    private FileSelectPopuWindow selectPopup;
    View clearButton;
    View loadingView;
    View emptyView;
    ListView      resultList;
    SearchAdapter adapter;
    private int defaultFileType = 2;
    /**
     * Fixed order of the types appended after the current type; Arrays.asList gives a list whose
     * size cannot change.
     */
    List<Integer> fileTypeOrder = Arrays.asList(4, 3, 5, 2, 6, 15);

    int fileType = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main);
        // A missing extra and an explicit 6 both end up as 4.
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
        // Non-selectable blank footer, sized from a dimension resource, that adds space after the
        // last result.
        View footer = LayoutInflater.from(AppContextHolder.context).inflate(R.layout.list_empty_footer, null, false);
        int height = (int) AppContextHolder.context.getResources().getDimension(R.dimen.search_footer_height);
        footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, height));
        resultList.addFooterView(footer, null, false);

        // Maps fileType to the adapter's type, and any value outside 2 to 7 leaves 0; for example
        // the default fileType 4 gives 1, and so does 7.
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
                // The keyboard is hidden as soon as the list is dragged or flung, not when it
                // comes to rest.
                if (scrollState != SCROLL_STATE_IDLE) {
                    hidekeyBoard(searchInput);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        searchInput = (TextView) findViewById(R.id.search_input);
        // Input is capped at 100 characters.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hidekeyBoard(searchInput);
                }
            }
        });
        searchInput.requestFocus();
        searchInput.addTextChangedListener(new TextWatcher() {
            // Holds the trimmed text from before each edit; typing a trailing space after "cat"
            // trims to "cat" again, so afterTextChanged returns without a new search.
            private String previousKeyword = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousKeyword = s.toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updated before the permission request, so callbacks from every earlier search
                // are compared against the newest keyword.
                keyword = searchInput.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    // The clear button shows even when the unchanged keyword skips the search.
                    clearButton.setVisibility(View.VISIBLE);
                    if (keyword.equals(previousKeyword)) {
                        return;
                    }

                    // Each changed keyword asks for storage permission again; if it is denied only
                    // a toast is shown and no search starts.
                    PermissionHelper.with(SearchActivity.this).request(new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // While the list is still hidden, the view named emptyView stays on
                            // screen until a callback arrives.
                            if (resultList.getVisibility() == View.GONE) {
                                loadingView.setVisibility(View.GONE);
                                resultList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // the current file type is searched first, then the remaining types
                            List<Integer> searchTypes = new ArrayList<>();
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
                                    // A result for a word that is no longer in the box is ignored,
                                    // so a slow earlier search cannot overwrite newer results.
                                    if (keyword.equals(word)) {
                                        loadingView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        resultList.setVisibility(View.VISIBLE);
                                        // The keyword is passed along with the list to the
                                        // adapter.
                                        adapter.setData(list, keyword);
                                    }
                                }

                                @Override
                                public void onEmpty(String word) {
                                    // A stale empty callback is ignored too; a current one hides
                                    // the list and shows the view named loadingView.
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
                            Toast.makeText(SearchActivity.this, R.string.permission_denied_tip, Toast.LENGTH_SHORT).show();
                        }
                    }, PermissionGroup.STORAGE);
                } else {
                    // Empty input hides every state view and the clear button without searching;
                    // callbacks still in flight carry a non-empty word and so no longer match "".
                    resultList.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        fileSelectView = (FileSelectBottomView) findViewById(R.id.file_select_view);
        selectPopup = (FileSelectPopuWindow) findViewById(R.id.f6);
        fileSelectView.setMselectTxt(R.string.file_select_center_text);
        fileSelectView.setVisibility(View.VISIBLE);
        // The bottom bar's start clears the selection, stop sends it or opens the connect page,
        // and pause toggles the popup.
        fileSelectView.setOnFileSelectViewListener(new StateListener() {
            @Override
            public void start() {
                LinkedTaskManager.getInstance().clearPendingFiles();
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "search";
                // Action is "lk" while SwofManager reports a connection, otherwise "uk"; the other
                // click logs use the same rule.
                builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
                builder.ckUrl = "cancel";
                builder.page = "search";
                builder.send();
            }

            @Override
            public void stop() {
                hidekeyBoard(searchInput);
                // While any task is active, sending is refused with a toast, and no click is
                // logged.
                if (LinkedTaskManager.getInstance().activeTasks.size() > 0) {
                    String message = AppContextHolder.context.getResources().getString(R.string.send_unavailable_tip);
                    UiHelper.showToast(AppContextHolder.context, message);
                } else {
                    // When connected, sending happens only if files are pending; when not
                    // connected the connect page opens and the selection is kept.
                    if (SwofManager.getInstance().isConnected) {
                        if (LinkedTaskManager.getInstance().pendingFiles.size() > 0) {
                            LinkedTaskManager.getInstance().sendPendingFiles();
                        }
                    } else {
                        ShareUtils.openConnectPage(null, SearchActivity.this, R.id.connect_entry, "search", "nor");
                    }
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "search";
                    builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
                    builder.ckUrl = "se";
                    // The count of files to send goes with the click. The page field is set on
                    // the builder returned by setCount().
                    WaLog.Builder extraBuilder = builder.setCount(LinkedTaskManager.getInstance().pendingFiles.size());
                    extraBuilder.page = "search";
                    extraBuilder.send();
                }
            }

            @Override
            public void pause() {
                hidekeyBoard(searchInput);
                // Toggles the popup, refreshing it before showing it.
                if (selectPopup.isShown()) {
                    selectPopup.hide();
                } else {
                    selectPopup.refresh();
                    selectPopup.setVisibility(View.VISIBLE);
                }
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "search";
                builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
                builder.ckUrl = "s_p";
                builder.page = "search";
                builder.send();
            }
        });
        // Hidden at start because the input is empty.
        clearButton.setVisibility(View.GONE);
        // Registered with both the task manager and the popup's dismiss listeners; onStart2 is
        // then called once so the bar shows any selection made before this page opened.
        LinkedTaskManager.getInstance().addFileListener(this);
        selectPopup.dismissListeners.add(this);
        onStart2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the shared manager from calling back into a destroyed activity;
        // outstanding searches are cancelled as well.
        LinkedTaskManager.getInstance().removeFileListener(this);
        if (searchManager != null) {
            searchManager.cancelAll();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_bar_cleat: { // 清空
                // Setting empty text goes through afterTextChanged, which hides the views and the
                // clear button.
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
        // Both keyboard helpers do nothing when the input method service is unavailable.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public void hidekeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides by the window token of the given view.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected final String getPageName() {
        // Page name and category are both "search", and subclasses cannot override them.
        return "search";
    }

    @Override
    protected final String getPageCategory() {
        return "search";
    }

    @Override
    public void onBackPressed() {
        // Back first closes the popup, then the keyboard, then lets ShareUtils handle it; only
        // when that returns false does the page clear the selection and leave.
        if (selectPopup.isShown()) {
            selectPopup.hide();
            return;
        }
        if (ShareUtils.isKeyboardShown((Activity) this)) {
            hidekeyBoard(searchInput);
        }else {
            if(!ShareUtils.handleBackPressed(this)){
                // The selection is held by the shared LinkedTaskManager, so it is cleared before
                // leaving this page.
                LinkedTaskManager.getInstance().clearPendingFiles();
                super.onBackPressed();
            }

        }
    }

    @Override
    public final void onStart2() {
        // The bar follows the shared selection: the count of pending files and their size.
        int count = LinkedTaskManager.getInstance().pendingFiles.size();
        // The size text is totalPendingSize formatted by FormatUtils.
        fileSelectView.setSelectNum(count);
        fileSelectView.setMB(FormatUtils.formatFileSize(LinkedTaskManager.getInstance().totalPendingSize));
        // Redraws the result rows after the selection changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After request 10 returns, the connect page opens only if location is on. Otherwise a
            // long toast is shown.
            case 10:
                if (CommonUtils.isLocationEnabled(this)) {
                    ShareUtils.openConnectPage(null, SearchActivity.this, R.id.connect_entry, "search", "nor");
                } else {
                    Toast.makeText(SearchActivity.this, this.getResources().getString(R.string.request_failed_tip), Toast.LENGTH_LONG).show();
                }
                break;
            // Only a RESULT_OK scan is handled, and it needs data with a "result" extra, which
            // goes to handleScanResult with the "search" source.
            case 123:
                if(resultCode == RESULT_OK)
                 ShareUtils.handleScanResult(data.getExtras().getString("result"), this, "search");
                break;
            default:
                break;
        }
    }
}
