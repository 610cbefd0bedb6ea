/*
 * Shows the "me" tab. It inflates its layout and keeps the drawer panel view. On each resume it
 * fills the panel's name from the current user info and shows or hides a red-dot view from a
 * stored preference. It also sends a view log whose action reflects the connection state. Visits
 * are timed by marking a start time in onResume and passing the same key to recordDuration on
 * pause or hide.
 */
package com.ai.vshare.home.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

public final class MeFragment extends BaseFragment {

  /**
   * Assigned in onCreateView and read in onResume, which skips the panel update while it is still
   * null.
   */
  private DrawerLayoutPanelView panelView;

  public static MeFragment newInstance() {
    return new MeFragment();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.z, container, false);
    panelView = (DrawerLayoutPanelView) view.findViewById(R.id.bo);
    return view;
  }

  @Override
  public final void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    WaLog.Builder builder = new WaLog.Builder();
    builder.logType = "view";
    builder.module = "me";
    builder.page = "me";
    // The action is "lk" when the manager reports a connection at the moment the activity is
    // created, otherwise "uk".
    builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
    builder.send();
  }

  @Override
  protected final int getLayoutRes() {
    return R.layout.z;
  }

  @Override
  public final String getPageName() {
    return "me";
  }

  @Override
  public final String getPageCategory() {
    return "me";
  }

  @Override
  public final void onHiddenChanged(boolean visible) {
    super.onHiddenChanged(visible);
    if (visible) {
      // recordDuration reads the "fraMeStartTime" key, which onResume writes below.
      recordDuration("fraMeStartTime", "fra_me");
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
    recordDuration("fraMeStartTime", "fra_me");
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (panelView != null) {
      DrawerLayoutPanelView view = panelView;
      view.nameView.setText(SwofManager.getInstance().getUserInfo().name);
      view.getContext();
      // the red dot is shown unless the flag is empty or "0"
      String redHead = PrefsHelper.getString("key_red_head");
      boolean showRedHead = !"".equals(redHead) && !redHead.equals("0");
      view.findViewById(R.id.bq).setVisibility(showRedHead ? View.VISIBLE : View.GONE);
    }
    // Marked after the panel update on every resume, so each later pause or hide measures from the
    // most recent resume.
    CommonUtils.markStartTime("fraMeStartTime", System.currentTimeMillis());
  }
}
