/*
 * Holds the two text views of one history row, so they are looked up only once per inflated row.
 */
package com.garbelio.nbc2;

import android.widget.TextView;

public final class CustomViewHolder {
  public TextView info;
  public TextView title;
}
