/*
 * Shows the current transfer selection as a list grouped by file category, with each group led by
 * a header entry whose count field holds how many of that group's files are selected.
 * FileSelectView fills items from getSelectedFile, which rebuilds groupedFiles from
 * TransferManager's selected files and records each group's starting count in selectedCounts.
 * Tapping a row toggles that file in TransferManager and moves its header's count by one. The
 * select button either clears the whole selection and zeroes every header count, or reselects
 * every listed file and restores the recorded counts. While shown, it listens to TransferManager
 * and sets the button text by whether every listed file is still selected; dismiss hides it and
 * stops listening.
 */
package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.theme.skin.ThemeManager;
import com.ai.vshare.utils.IconLoader;
import com.ai.vshare.utils.ShareUtils;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.bean.FileEntry;
import com.dorrorex.bean.FileItem;
import com.dorrorex.callback.DismissCallback;
import com.dorrorex.callback.TransferListener;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.DensityUtil;
import com.dorrorex.utils.ItemHolder;
import com.dorrorex.utils.SizeFormatter;
import com.dorrorex.transport.TransferManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileSelectPopuWindow extends LinearLayout implements TransferListener {
   private Context context;
   private DismissCallback dismissCallback;
   private ListView listView;
   private FrameLayout maskView;
   /**
    * True while the button shows the text set by resetSelectText; a tap in this mode clears the
    * selection, and a tap in the other mode reselects every listed file.
    */
   private boolean selectAllMode = true;
   private LinearLayout selectButton;
   private TextView selectText;
   FileListAdapter adapter;
   /**
    * Maps a category key (0, 1, 2, 5, 6 or 9) to that category's list, where element 0 is the
    * header entry and the rest are selected files; getSelectedFile rebuilds it.
    */
   HashMap<Integer, List<FileItem>> groupedFiles = new HashMap<>();
   /**
    * Flat rows the adapter shows: each present group's header followed by its files, in the order
    * getSelectedFile emits them.
    */
   List<FileItem> items = new ArrayList<>();
   /**
    * Each listener here gets onSelectionChanged(true) when the window is dismissed.
    */
   private List<TransferListener> listeners = new ArrayList<>();
   /**
    * Per category, the number of files the group held when getSelectedFile last ran;
    * restoreProgress copies these back into the headers after a reselect.
    */
   private HashMap<Integer, Integer> selectedCounts = new HashMap<>();
   private int type = 0;

   public FileSelectPopuWindow(Context context) {
      this(context, null);
   }

   public FileSelectPopuWindow(final Context context, AttributeSet attributeSet) {
      this(context, attributeSet, 0);
   }

   /**
    * Inflates the layout into this view, wires the mask (the area outside the list) to dismiss and
    * the select button to its two modes, creates the adapter, and applies theme colors.
    */
   public FileSelectPopuWindow(final Context context, AttributeSet attributeSet, int i) {
      super(context, attributeSet, i);
      this.context = context;
      View inflate = LayoutInflater.from(context).inflate(R.layout.cd, this, true);
      this.listView = (ListView) inflate.findViewById(R.id.hv);
      this.selectButton = (LinearLayout) inflate.findViewById(R.id.em);
      this.maskView = (FrameLayout) inflate.findViewById(R.id.ji);
      this.selectText = (TextView) inflate.findViewById(R.id.sj);
      this.maskView.setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View view) {
            FileSelectPopuWindow.this.dismiss();
         }
      });
      this.selectButton.setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Clear mode: the button text switches first, then TransferManager's selection is
            // emptied and every header count is set to 0 to match, since no row's tap handler runs
            // to decrement them.
            if (FileSelectPopuWindow.this.selectAllMode) {
               FileSelectPopuWindow.this.showCancelText();
               TransferManager.getInstance().clearSelection();
               for (Integer num : FileSelectPopuWindow.this.groupedFiles.keySet()) {
                  List list = FileSelectPopuWindow.this.groupedFiles.get(num);
                  if (list != null && list.size() > 0) {
                     ((FileItem) list.get(0)).count = 0;
                  }
               }
               FileSelectPopuWindow.this.adapter.notifyDataSetChanged();
               return;
            }
            // Reselect mode: gather every non-header row, put the header counts back to their
            // values from the last getSelectedFile, then hand the files to selectAll. For example,
            // a group of three files shown as 0 after a clear goes back to 3.
            FileSelectPopuWindow.this.resetSelectText();
            ArrayList arrayList = new ArrayList();
            for (FileItem fileItem : FileSelectPopuWindow.this.items) {
               if (fileItem.type != -22) {
                  arrayList.add(fileItem);
               }
            }
            FileSelectPopuWindow.this.restoreProgress();
            TransferManager.getInstance().selectAll(arrayList, false);
            FileSelectPopuWindow.this.adapter.notifyDataSetChanged();
         }
      });
      this.adapter = new FileListAdapter();
      listView.setAdapter(this.adapter);
      // mutate() gives this view its own copy of the drawable state, so recoloring the background
      // does not recolor other views that share the same drawable.
      GradientDrawable gradientDrawable = (GradientDrawable) findViewById(R.id.ct).getBackground();
      gradientDrawable.mutate();
      gradientDrawable.setColor(ThemeManager.getInstance().getColor(R.color.c6));
      selectText.setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
      ((TextView) findViewById(R.id.en)).setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
      int color = ThemeManager.getInstance().getColor(R.color.c7);
      selectButton.setBackgroundDrawable(DensityUtil.createButtonDrawable(DensityUtil.dpToPx(33.0f), color));
      findViewById(R.id.ao).setBackgroundColor(ThemeManager.getInstance().getColor(R.color.ch));
   }

   public void setDissmissCallback(DismissCallback dismissCallback) {
      this.dismissCallback = dismissCallback;
   }

   /**
    * Puts the button back in its first mode; FileSelectView calls this each time it opens the
    * window.
    */
   final void resetSelectText() {
      this.selectAllMode = true;
      this.selectText.setText(AppContextHolder.context.getResources().getString(R.string.cw));
   }

   private void showCancelText() {
      this.selectAllMode = false;
      this.selectText.setText(AppContextHolder.context.getResources().getString(R.string.hw));
   }

   /**
    * Relies on selectedCounts having an entry for every key in groupedFiles; getSelectedFile
    * guarantees this because it records a count for each group it creates.
    */
   private void restoreProgress() {
      for (Integer num : this.groupedFiles.keySet()) {
         List list = this.groupedFiles.get(num);
         if (list != null && list.size() > 0) {
            ((FileItem) list.get(0)).count = this.selectedCounts.get(num).intValue();
         }
      }
   }

   public void setType(int i) {
      this.type = i;
   }

   /**
    * Adapter over items: header rows (type -22) use layout bk and show the group name and count,
    * while file rows use layout bi with an icon, name, size and a selection toggle.
    */
   final class FileListAdapter extends BaseAdapter {
      @Override
      public final int getCount() {
         return items.size();
      }

      @Override
      public final Object getItem(int i) {
         return items.get(i);
      }

      @Override
      public final long getItemId(int i) {
         return (long) i;
      }

      @Override
      public final int getViewTypeCount() {
         // Type values run from 0 to 2, so the count must cover index 2.
         return 3;
      }

      @Override
      public final int getItemViewType(int i) {
         // Headers report view type 0 and files report 2, so ListView only recycles a row view
         // into a row of the same kind.
         return isHeader((FileEntry) FileSelectPopuWindow.this.items.get(i)) ? 0 : 2;
      }

      // Entries of type -22 are the group headers
      private boolean isHeader(FileEntry fileEntry) {
         return fileEntry.type == -22;
      }

      @Override
      public final View getView(int i, View view, ViewGroup viewGroup) {
         ItemHolder itemHolder;
         final FileEntry item = (FileEntry) FileSelectPopuWindow.this.items.get(i);
         // A null entry yields an empty placeholder view.
         if (item == null) {
            return new View(FileSelectPopuWindow.this.context);
         }
         if (isHeader(item)) {
            itemHolder = ItemHolder.get(FileSelectPopuWindow.this.context, view, viewGroup, R.layout.bk);
            itemHolder.setText(R.id.re, item.name);
            itemHolder.setText(R.id.e7, String.valueOf(item.count));
            int color = ThemeManager.getInstance().getColor(R.color.ch);
            itemHolder.getView(R.id.e7).setBackgroundDrawable(DensityUtil.createBadgeDrawable(DensityUtil.dpToPx(7.5f), color));
            ((TextView) itemHolder.getView(R.id.re)).setTextColor(ThemeManager.getInstance().getColor(R.color.cj));
            ((TextView) itemHolder.getView(R.id.e7)).setTextColor(ThemeManager.getInstance().getColor(R.color.cg));
         } else {
            itemHolder = ItemHolder.get(FileSelectPopuWindow.this.context, view, viewGroup, R.layout.bi);
            final ImageView imageView = (ImageView) itemHolder.getView(R.id.fv);
            final SelectView selectView = (SelectView) itemHolder.getView(R.id.mq);
            ((TextView) itemHolder.getView(R.id.j3)).setText(item.name);
            TextView textView = (TextView) itemHolder.getView(R.id.gx);
            // The first two parts returned by splitSize are joined with a space.
            String[] strArr = SizeFormatter.splitSize(item.size);
            textView.setText(strArr[0] + " " + strArr[1]);
            RelativeLayout relativeLayout = (RelativeLayout) itemHolder.getView(R.id.gf);
            IconLoader.loadIcon(imageView, item, null, false);
            // Selection is re-read from TransferManager on every bind, so a recycled row, or a
            // clear or select-all done elsewhere, shows the right state.
            item.selected = TransferManager.getInstance().isSelected(item.getKey());
            selectView.setSelectState(item.selected);
            // A tap flips the item, updates TransferManager and moves the group header's count by
            // one. getFileCategory finds the header with the same mapping getSelectedFile grouped
            // by, so a type 4 item with subType 1 adjusts group 1, for example from 2 to 3.
            relativeLayout.setOnClickListener(new OnClickListener() {
               @Override
               public final void onClick(View view) {
                  FileItem fileItem;
                  item.selected = !item.selected;
                  selectView.setSelectState(item.selected);
                  if (item.selected) {
                     TransferManager.getInstance().select(item);
                     List list = FileSelectPopuWindow.this.groupedFiles.get(FileSelectPopuWindow.getFileCategory(item, item.type));
                     if (list != null && list.size() > 0) {
                        fileItem = (FileItem) list.get(0);
                        fileItem.count++;
                     }
                     FileSelectPopuWindow.this.adapter.notifyDataSetChanged();
                     return;
                  }
                  TransferManager.getInstance().unselect(item);
                  List list2 = FileSelectPopuWindow.this.groupedFiles.get(FileSelectPopuWindow.getFileCategory(item, item.type));
                  if (list2 != null && list2.size() > 0) {
                     fileItem = (FileItem) list2.get(0);
                     fileItem.count--;
                  }
                  FileSelectPopuWindow.this.adapter.notifyDataSetChanged();
               }
            });
            // The item background is set only once per view, so a recycled view keeps the one it
            // already has.
            if (itemHolder.itemView.getBackground() == null) {
               itemHolder.itemView.setBackgroundDrawable(ShareUtils.getItemBackground());
            }
            ((TextView) itemHolder.getView(R.id.j3)).setTextColor(ThemeManager.getInstance().getColor(R.color.cf));
            ((TextView) itemHolder.getView(R.id.gx)).setTextColor(ThemeManager.getInstance().getColor(R.color.ci));
         }
         return itemHolder != null ? itemHolder.itemView : new View(FileSelectPopuWindow.this.context);
      }
   }

   /**
    * Clears both maps, then groups every file in TransferManager's selection. Types 1, 2, 5 and 6
    * keep their own group and types 9 to 13 share group 9. Type 4 is grouped by its subType
    * through the same switch. Anything else goes to group 0.
    */
   List getSelectedFile() {
      this.groupedFiles.clear();
      this.selectedCounts.clear();
      for (FileItem fileItem : TransferManager.getInstance().getSelectedFiles()) {
         HashMap<Integer, List<FileItem>> hashMap = this.groupedFiles;
         int fileType = fileItem.type;
         if (fileType == 4) {
            // Type 4 is grouped by its sub-type; a sub-type of 4 falls back to 0
            if (fileItem.subType == 4) {
               fileItem.subType = 0;
            }
            // For example, type 4 with subType 11 is grouped under 9.
            fileType = fileItem.subType;
         }
         switch (fileType) {
            case 1:
               addFileToGroup(hashMap, fileItem, 1, AppContextHolder.context.getResources().getString(R.string.mh));
               break;
            case 2:
               addFileToGroup(hashMap, fileItem, 2, AppContextHolder.context.getResources().getString(R.string.mk));
               break;
            case 5:
               addFileToGroup(hashMap, fileItem, 5, AppContextHolder.context.getResources().getString(R.string.mi));
               break;
            case 6:
               addFileToGroup(hashMap, fileItem, 6, AppContextHolder.context.getResources().getString(R.string.md));
               break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
               addFileToGroup(hashMap, fileItem, 9, AppContextHolder.context.getResources().getString(R.string.g4));
               break;
            default:
               addFileToGroup(hashMap, fileItem, 0, AppContextHolder.context.getResources().getString(R.string.g2));
               break;
         }
      }
      // Groups are emitted in a fixed order (9, 1, 2, 5, 6, then 0) that does not depend on
      // HashMap iteration; absent groups are skipped.
      HashMap<Integer, List<FileItem>> hashMap2 = this.groupedFiles;
      ArrayList arrayList = new ArrayList();
      if (hashMap2.containsKey(Integer.valueOf(9))) {
         recordGroupCount(hashMap2, arrayList, 9);
      }
      if (hashMap2.containsKey(Integer.valueOf(1))) {
         recordGroupCount(hashMap2, arrayList, 1);
      }
      if (hashMap2.containsKey(Integer.valueOf(2))) {
         recordGroupCount(hashMap2, arrayList, 2);
      }
      if (hashMap2.containsKey(Integer.valueOf(5))) {
         recordGroupCount(hashMap2, arrayList, 5);
      }
      if (hashMap2.containsKey(Integer.valueOf(6))) {
         recordGroupCount(hashMap2, arrayList, 6);
      }
      if (hashMap2.containsKey(Integer.valueOf(0))) {
         recordGroupCount(hashMap2, arrayList, 0);
      }
      return arrayList;
   }

   /**
    * Sets the header's count to the group size minus the header, appends the header and files to
    * the output, and records that count. A header plus four files gives a count of 4.
    */
   private void recordGroupCount(HashMap<Integer, List<FileItem>> hashMap, List<FileEntry> list, int i) {
      List list2 = hashMap.get(Integer.valueOf(i));
      ((FileItem) list2.get(0)).count = list2.size() - 1;
      list.addAll(list2);
      this.selectedCounts.put(Integer.valueOf(i), list2.size() - 1);
   }

   /**
    * Creates the group with a named header on first use of a key; later files for the same key are
    * appended after it.
    */
   private static void addFileToGroup(HashMap<Integer, List<FileItem>> hashMap, FileItem fileItem, int i, String str) {
      if (!hashMap.containsKey(Integer.valueOf(i))) {
         ArrayList arrayList = new ArrayList();
         hashMap.put(Integer.valueOf(i), arrayList);
         // Each group starts with a header entry
         FileItem fileItem2 = new FileItem();
         fileItem2.name = str;
         fileItem2.type = -22;
         fileItem2.displayName = fileItem2.name;
         arrayList.add(fileItem2);
      }
      hashMap.get(Integer.valueOf(i)).add(fileItem);
   }

   /**
    * Hides the window, notifies each registered listener, and unregisters from TransferManager, so
    * selection events stop touching the list until FileSelectView registers it again.
    */
   public final void dismiss() {
      setVisibility(View.GONE);
      for (TransferListener listener : this.listeners) {
         listener.onSelectionChanged(true);
      }
      TransferManager.getInstance().removeListener(this);
   }

   /**
    * Maps a type to the group key getSelectedFile uses, for example 12 to 9 and 3 to 0. Type 4
    * recurses once on subType. Because subType 4 is first rewritten to 0 in the entry itself, the
    * recursion cannot repeat.
    */
   static int getFileCategory(FileEntry fileEntry, int i) {
      switch (i) {
         case 1:
            return 1;
         case 2:
            return 2;
         case 4:
            if (fileEntry.subType == 4) {
               fileEntry.subType = 0;
            }
            return getFileCategory(fileEntry, fileEntry.subType);
         case 5:
            return 5;
         case 6:
            return 6;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            return 9;
         default:
            return 0;
      }
   }

   /**
    * Refreshes the rows, then scans the non-header items. If every one is still selected, the
    * button returns to its first mode; otherwise it shows the second text. With no file rows, the
    * loop finds nothing and the first mode is used.
    */
   @Override
   public final void onSelectionChanged(boolean changed) {
      if (this.adapter != null) {
         this.adapter.notifyDataSetChanged();
      }
      Iterator<FileItem> iterator = this.items.iterator();
      boolean allSelected = true;
      while (iterator.hasNext()) {
         FileItem fileItem = iterator.next();
         if (fileItem.type != -22 && !TransferManager.getInstance().isSelected(fileItem.getKey())) {
            allSelected = false;
            break;
         }
      }
      if (allSelected) {
         resetSelectText();
      } else {
         showCancelText();
      }
   }
}
