/* Stand-in for the ExpandableSelector widget (no registry here serves it). */
package com.karumi.expandableselector;

public class ExpandableItem {
    private final String title;

    public ExpandableItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
