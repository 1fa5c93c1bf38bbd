/* Stand-in for the ExpandingView item (no registry here serves it): the item's own views, a coloured
 * indicator, then its sub items, inflated from the layout named by its sub_item_layout attribute. */
package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub items here are always shown: no click toggles them and nothing animates, whereas the library
 * item starts collapsed and expands or collapses when its item view is clicked.
 */
public class ExpandingItem extends LinearLayout {
    private final int subItemLayout;
    private final ImageView indicator;
    private final List<View> subItems = new ArrayList<>();

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        subItemLayout = attrs.getAttributeResourceValue(null, "sub_item_layout", 0);
        indicator = new ImageView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(indicator, 0);
    }

    public void setIndicatorColorRes(int colorRes) {
        indicator.setBackgroundColor(getResources().getColor(colorRes));
    }

    public void setIndicatorIconRes(int iconRes) {
        indicator.setImageResource(iconRes);
    }

    public void createSubItems(int count) {
        for (int i = 0; i < count; i++)
            createSubItem();
    }

    public View createSubItem() {
        View view = LayoutInflater.from(getContext()).inflate(subItemLayout, this, false);
        subItems.add(view);
        addView(view);
        return view;
    }

    public int getSubItemsCount() {
        return subItems.size();
    }

    public View getSubItemView(int index) {
        return subItems.get(index);
    }

    public void removeSubItem(View view) {
        subItems.remove(view);
        removeView(view);
    }
}
