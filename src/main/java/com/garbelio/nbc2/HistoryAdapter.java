/*
 * Feeds a list view with HistoryData rows, showing each entry's password as the row title and its
 * datetime as the info line. The adapter keeps its own list, filled at construction and replaced
 * by UpdateData. It reuses inflated rows by storing a CustomViewHolder in each row's tag.
 */
package com.garbelio.nbc2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
  protected static final int CLICK_INDEX_ITEM = 0;
  protected static final int CLICK_INDEX_COUNTRY = 1;
  protected static final int CLICK_INDEX_NAME = 2;
  protected static final String BUNDLE_KEY_LIDATA = "lidata";
  private ArrayList<HistoryData> list;
  private LayoutInflater mInflater;
  private Context context;
  private Handler mHandle;

  /**
   * 构造方法接收三个参数：上下文、Handler和存放样式数据的类的集合
   */
  public HistoryAdapter(Context context, Handler handler, ArrayList<HistoryData> detail) {
    this.context = context;
    this.mHandle = handler;
    // Entries are copied into a new list, so later changes to the caller's list do not change what
    // is shown.
    this.list = new ArrayList<HistoryData>();
    mInflater = LayoutInflater.from(context);
    for (HistoryData item : detail) {
      this.list.add(item);
    }
  }

  public int getCount() {
    return list.size();
  }

  public Object getItem(int position) {
    return null;
  }

  public long getItemId(int position) {
    return 0;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    CustomViewHolder holder = null;
    // A fresh row is inflated and its views cached in the tag; a recycled row reuses the holder
    // cached when it was first inflated.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.history_item, parent, false);
      holder = new CustomViewHolder();
      holder.title = convertView.findViewById(R.id.title);
      holder.info = convertView.findViewById(R.id.info);
      convertView.setTag(holder);
    } else {
      holder = (CustomViewHolder) convertView.getTag();
    }

    holder.title.setText(list.get(position).password);
    holder.info.setText(list.get(position).datetime);
    return convertView;
  }

  /**
   * 更新整个大集合
   */
  public void UpdateData(ArrayList<HistoryData> users) {
    // Replaces the contents in place without notifying the list, so callers must call
    // notifyDataSetChanged afterwards to redraw.
    this.list.clear();
    for (HistoryData li : users) {
      this.list.add(li);
    }
  }
}
