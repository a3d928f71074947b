// Stand-in for youth Banner 1.4 (com.youth.banner.listener.OnBannerListener): click on the page at a position.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
