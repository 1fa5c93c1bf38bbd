/* Stand-in for the PsdLoadingView widget (no registry here serves it): a password field that
 * is locked while its loading animation runs. */
package com.roger.psdloadingview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.roger.psdloadingview.library.animate.EatAnimate;

public class PsdLoadingView extends EditText {
    private EatAnimate animate;

    public PsdLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EatAnimate animate) {
        this.animate = animate;
    }

    public void startLoading() {
        setEnabled(false);
    }

    public void stopLoading() {
        setEnabled(true);
    }
}
