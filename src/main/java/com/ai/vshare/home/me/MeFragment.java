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

/**
 * The "me" tab fragment. It logs views and writes a start time used for page-time stats.
 */
public final class MeFragment extends BaseFragment {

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
  public final void d(Bundle bundle) {
    super.d(bundle);
    WaLog.Builder builder = new WaLog.Builder();
    builder.action = "view";
    builder.module = "me";
    builder.page = "me";
    // "lk" when linked, otherwise "uk".
    builder.state = SwofManager.getInstance().linked ? "lk" : "uk";
    builder.send();
  }

  @Override
  protected final int getLayoutId() {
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
  public final void a(boolean visible) {
    super.a(visible);
    if (visible) {
      // statPageTime reads the "fraMeStartTime" key, which p writes below.
      statPageTime("fraMeStartTime", "fra_me");
    }
  }

  @Override
  public final void r() {
    super.r();
  }

  @Override
  public final void q() {
    super.q();
    statPageTime("fraMeStartTime", "fra_me");
  }

  @Override
  public final void p() {
    super.p();
    if (panelView != null) {
      DrawerLayoutPanelView view = panelView;
      view.nameView.setText(SwofManager.getInstance().getUserInfo().name);
      view.getContext();
      // the red dot is shown unless the flag is empty or "0"
      String redHead = PrefsHelper.getString("key_red_head");
      // An empty flag or "0" hides the dot, and any other value shows it. A null from getString
      // would throw at equals.
      boolean showRedHead = !"".equals(redHead) && !redHead.equals("0");
      view.findViewById(R.id.bq).setVisibility(showRedHead ? View.VISIBLE : View.GONE);
    }
    // Written after the panel refresh. The time stat reads this key, so a stat taken before it is
    // first written has no start time to use.
    CommonUtils.putLong("fraMeStartTime", System.currentTimeMillis());
  }
}
