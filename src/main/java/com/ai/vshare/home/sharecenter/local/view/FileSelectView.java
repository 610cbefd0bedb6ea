/*
 * Hosts the selection bottom bar and the selection popup, keeping the bar's visibility, count and
 * size in step with TransferManager. The bar's submit action toggles the popup. When the popup is
 * closed and something is selected, it fills the popup from getSelectedFile, shows it and
 * registers it as a listener; when the popup is open, it dismisses it. As its own TransferManager
 * listener, the view shows the bar while selecting, while the popup is up, or when permanentShow
 * is set, and hides it otherwise. handleBack lets the host consume Back to close the popup or
 * clear the selection.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.callback.FileSelectCallback;
import com.ai.vshare.theme.skin.ThemeManager;
import com.ai.vshare.utils.SizeMbUtil;
import com.dorrorex.callback.TransferListener;
import com.dorrorex.utils.DensityUtil;
import com.dorrorex.transport.TransferManager;

public class FileSelectView extends FrameLayout implements TransferListener {
   public FileSelectBottomView bottomView;
   public FileSelectCallback listener;
   private FileSelectPopuWindow popupWindow;
   /**
    * When true, each selection update also pushes the selected size in MB to the bar.
    */
   private boolean showMb = false;
   private boolean enabled = true;
   /**
    * Keeps the bar visible even when nothing is selected.
    */
   private boolean permanentShow = false;

   public FileSelectView(Context context) {
      this(context, null);
   }

   /**
    * enabled and permanentShow still hold their initial values here, so construction always
    * registers this view as a listener and leaves the bar hidden; setEnable and setPermanentShow
    * apply later changes.
    */
   public FileSelectView(final Context context, AttributeSet attributeSet, int i) {
      super(context, attributeSet, i);
      LayoutInflater.from(context).inflate(R.layout.aq, this, true);
      this.bottomView = (FileSelectBottomView) findViewById(R.id.as);
      this.popupWindow = (FileSelectPopuWindow) findViewById(R.id.ka);
      this.popupWindow.setVisibility(View.GONE);
      this.popupWindow.setType(1);
      this.bottomView.setVisibility(View.GONE);
      setFocusable(true);
      this.bottomView.setOnFileSelectViewListener(new FileSelectCallback() {
         @Override
         public final void onBack() {
            if (FileSelectView.this.listener != null) {
               FileSelectView.this.listener.onBack();
            }
         }

         @Override
         public final void onSubmit() {
            // Open popup: close it, and with an empty selection keep the bar shown only if
            // permanentShow is set.
            if (FileSelectView.this.popupWindow.isShown()) {
               FileSelectView.this.popupWindow.dismiss();
               if (TransferManager.getInstance().getSelectedFiles().size() == 0) {
                  if (FileSelectView.this.permanentShow) {
                     FileSelectView.this.bottomView.setVisibility(View.VISIBLE);
                  } else {
                     FileSelectView.this.bottomView.setVisibility(View.GONE);
                  }
               }
            } else if (TransferManager.getInstance().getSelectedFiles().size() > 0) {
               // Closed popup with a selection: rebuild its rows first so the adapter and header
               // counts match the selection, then show it, reset its button text and subscribe it
               // to later changes.
               FileSelectPopuWindow popup = FileSelectView.this.popupWindow;
               popup.items = popup.getSelectedFile();
               popup.adapter.notifyDataSetChanged();
               popup.setVisibility(View.VISIBLE);
               popup.resetSelectText();
               TransferManager.getInstance().addListener(popup);
            }
            // The outer listener hears every submit, whether the popup opened, closed, or neither
            // happened.
            if (FileSelectView.this.listener != null) {
               FileSelectView.this.listener.onSubmit();
            }
         }

         @Override
         public final void onCancel() {
            if (FileSelectView.this.listener != null) {
               FileSelectView.this.listener.onCancel();
            }
         }
      });
      if (this.enabled) {
         TransferManager.getInstance().addListener(this);
         if (this.permanentShow) {
            this.bottomView.setVisibility(View.VISIBLE);
         }
      }
   }

   public FileSelectView(Context context, AttributeSet attributeSet) {
      this(context, attributeSet, 0);
   }

   public void setOnFileSelectViewListener(FileSelectCallback fileSelectCallback) {
      this.listener = fileSelectCallback;
   }

   /**
    * Disabling unregisters and hides both this view and the popup. Enabling registers only this
    * view; the popup is registered again the next time submit opens it.
    */
   public void setEnable(boolean z) {
      this.enabled = z;
      if (z) {
         TransferManager.getInstance().addListener(this);
         if (this.permanentShow) {
            this.bottomView.setVisibility(View.VISIBLE);
         }
      } else {
         TransferManager.getInstance().removeListener(this);
         this.bottomView.setVisibility(View.GONE);
         this.popupWindow.setVisibility(View.GONE);
         TransferManager.getInstance().removeListener(this.popupWindow);
      }
   }

   @Override
   public final void onSelectionChanged(boolean changed) {
      // The count and size are read from TransferManager's fields at each event.
      if (TransferManager.getInstance().selecting || this.popupWindow.isShown() || this.permanentShow) {
         this.bottomView.setVisibility(View.VISIBLE);
         this.bottomView.setSelectNum(TransferManager.getInstance().selectedCount);
         if (this.showMb) {
            this.bottomView.setMB(SizeMbUtil.formatMb(TransferManager.getInstance().selectedSize));
            return;
         }
         return;
      }
      this.bottomView.setVisibility(View.GONE);
   }

   /**
    * Returns true when Back was consumed. It first closes an open popup, or otherwise clears the
    * selection and hides a visible bar. With permanentShow set or the bar hidden, it returns false
    * so the host handles Back.
    */
   public final boolean handleBack() {
      if (this.popupWindow.isShown()) {
         this.popupWindow.dismiss();
         return true;
      } else if (this.permanentShow || !this.bottomView.isShown()) {
         return false;
      } else {
         TransferManager.getInstance().clearSelection();
         this.bottomView.setVisibility(View.GONE);
         return true;
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Unregisters this view and drops the outer callback once the view leaves the window.
      TransferManager.getInstance().removeListener(this);
      this.listener = null;
   }

   public void setShowMB(boolean z) {
      this.showMb = z;
   }

   /**
    * The bar is shown whatever value is passed; the flag only affects later visibility decisions.
    */
   public void setPermanentShow(boolean z) {
      this.permanentShow = z;
      if (this.bottomView.getVisibility() != View.VISIBLE) {
         this.bottomView.setVisibility(View.VISIBLE);
      }
   }

   public final void disableActionButton() {
      this.bottomView.actionButton.setEnabled(false);
      int color = ThemeManager.getInstance().getColor(R.color.c0);
      this.bottomView.actionButton.setBackgroundDrawable(DensityUtil.createButtonDrawable(DensityUtil.dpToPx(24.0f), color));
   }

   public final void hidePopup() {
      this.popupWindow.setVisibility(View.GONE);
      TransferManager.getInstance().removeListener(this.popupWindow);
   }

   public void setBottomCenterText(int i) {
      this.bottomView.setSelectTxt(i);
   }

   /**
    * Acts only while the bar has a progress bar and its showProgress flag is set. Progress 0 shows
    * the bar's default text and other values show progressLabel. At 99 or more, showProgress is
    * cleared so later calls stop, and SendCompleteTask is posted 100 ms later.
    */
   public final void updateProgress() {
      if (this.bottomView != null) {
         FileSelectBottomView fileSelectBottomView = this.bottomView;
         if (fileSelectBottomView.progressBar != null && fileSelectBottomView.showProgress) {
            int i = TransferManager.getInstance().progress;
            if (i == 0) {
               fileSelectBottomView.progressText.setText(fileSelectBottomView.defaultText);
            } else {
               fileSelectBottomView.progressText.setText("" + TransferManager.getInstance().progressLabel);
            }
            fileSelectBottomView.progressBar.setProgress(i);
            if (i >= 99) {
               fileSelectBottomView.showProgress = false;
               fileSelectBottomView.progressBar.postDelayed(new FileSelectBottomView.SendCompleteTask(fileSelectBottomView), 100);
            }
         }
      }
   }
}
