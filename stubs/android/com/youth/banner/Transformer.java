// Stand-in for youth Banner 1.4 (com.youth.banner.Transformer): page animations for Banner.setBannerAnimation.
// Real name for the one-letter field `Transformer.a` (release build): Transformer.Default.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

public class Transformer {
    public static Class<? extends ViewPager.PageTransformer> Default = DefaultTransformer.class;

    /** Plain slide: each page is shown as the pager places it. */
    public static class DefaultTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
        }
    }
}
