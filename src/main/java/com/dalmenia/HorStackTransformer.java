/*
 * Stacks pages by their position: pages at or before position 0 are shown at full size and stay
 * clickable, while pages up to position 2 behind them shrink around their centre and shift upward.
 * Both spacings are in dp and converted through Utils.dp2px with the stored context.
 */
package com.dalmenia;

import android.content.Context;
import android.view.View;

import com.dratadex.drz.util.Utils;

public class HorStackTransformer extends HorBaseTransformer{

	private int spaceBetweenFirAndSecWith = 20;
	private int spaceBetweenFirAndSecHeight = 10; // dp

	private Context context;

	public HorStackTransformer(Context context) {
		this.context = context;
	}

	public HorStackTransformer(Context context, int spaceBetweenFirAndSecWith, int bottomSpace) {
		this.context = context;
		this.spaceBetweenFirAndSecWith = spaceBetweenFirAndSecWith;
		this.spaceBetweenFirAndSecHeight = bottomSpace;
	}

	@Override
	protected void onTransform(View view, float position) {
		//如果被选中
		if(position <= 0f){
			view.setAlpha(1f);
			view.setTranslationX(0f);
			view.setClickable(true);
		}
		else if(position <= 2f){
			// Each step of position removes one width spacing from the height. For example, with a
			// height of 400 and dp2px giving 20, position 1 yields a scale of 0.95 and position 2
			// yields 0.9.
			float scale = (float)(view.getHeight()- Utils.dp2px(context,spaceBetweenFirAndSecWith*position))/(view
					.getHeight());
			view.setAlpha(1f);
			view.setClickable(false);
			view.setPivotY(view.getHeight()/2f);
			view.setPivotX(view.getWidth()/2f);
			view.setScaleX(scale);
			view.setScaleY(scale);
			// The upward shift grows linearly, so the page at position 2 sits twice as high as the
			// page at position 1.
			view.setTranslationY(-Utils.dp2px(context,spaceBetweenFirAndSecHeight)*position);
		}
	}
}
