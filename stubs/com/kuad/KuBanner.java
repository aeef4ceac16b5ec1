package com.kuad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad network's banner view, which is not rebuilt: it shows nothing and fetches
 * no ads, so the list screen can lay it out and hand it an id.
 */
public class KuBanner extends View {

	public KuBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAPID(String apid) {
	}
}
