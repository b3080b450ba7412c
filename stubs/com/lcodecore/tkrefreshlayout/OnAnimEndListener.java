// Stand-in for TwinklingRefreshLayout OnAnimEndListener: the header tells the layout its finish animation ended.
package com.lcodecore.tkrefreshlayout;

public interface OnAnimEndListener {
    void onAnimEnd();
}
