/*
 * Stand-in for the GifView library (com.ant.liao), which no registry serves. setGifImage decodes
 * the first frame through BitmapFactory and setLoopAnimation shows it; no renderer, no frame timing.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
	private Bitmap mFrame;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGifImage(byte[] gif) {
		mFrame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
	}

	public void setLoopAnimation() {
		setImageBitmap(mFrame);
	}

	public void pauseGifAnimation() {
		setImageDrawable(null);
	}

	public void destroy() {
		setImageDrawable(null);
		mFrame = null;
	}
}
