/* Stand-in for the ExpandableSelector widget (no registry here serves it). */
package com.karumi.expandableselector;

import android.view.View;

public interface OnExpandableItemClickListener {
    void onExpandableItemClickListener(int index, View view);
}
