/* Stand-in for the PsdLoadingView widget's animation (no registry here serves it): draws nothing. */
package com.roger.psdloadingview.library.animate;

public class EatAnimate {
}
