/* Stand-in for the ExpandableSelector widget (no registry here serves it): a button per item;
 * collapsed, only the first shows, and a click on it expands the others without being reported;
 * expanded, each click is reported by its index. */
package com.karumi.expandableselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpandableSelector extends LinearLayout {
    private final List<ExpandableItem> items = new ArrayList<>();
    private OnExpandableItemClickListener listener;
    private boolean expanded;

    public ExpandableSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void showExpandableItems(List<ExpandableItem> expandableItems) {
        items.clear();
        removeAllViews();
        for (int i = 0; i < expandableItems.size(); i++) {
            final int index = i;
            Button button = new Button(getContext());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index == 0 && !expanded)
                        setExpanded(true);
                    else if (listener != null)
                        listener.onExpandableItemClickListener(index, view);
                }
            });
            addView(button);
            items.add(null);
            updateExpandableItem(i, expandableItems.get(i));
        }
        collapse();
    }

    public void setOnExpandableItemClickListener(OnExpandableItemClickListener listener) {
        this.listener = listener;
    }

    public ExpandableItem getExpandableItem(int index) {
        return items.get(index);
    }

    public void updateExpandableItem(int index, ExpandableItem item) {
        items.set(index, item);
        ((Button) getChildAt(index)).setText(item.getTitle());
    }

    public void collapse() {
        setExpanded(false);
    }

    /**
     * Private here; the library offers public expand(), isExpanded() and isCollapsed() alongside
     * collapse().
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Visibility flips at once with no animation; the library animates its buttons as it
        // expands and collapses.
        for (int i = 1; i < getChildCount(); i++)
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
    }
}
