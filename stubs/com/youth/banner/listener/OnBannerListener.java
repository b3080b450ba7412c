// Stand-in for youth Banner 1.4 OnBannerListener: a page was tapped (real position, 0-based).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
