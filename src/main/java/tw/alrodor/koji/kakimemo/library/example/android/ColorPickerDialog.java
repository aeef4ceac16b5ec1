/*
 * Shows a color picker dialog whose custom view combines a hue ring, a center swatch and a
 * vertical shade slider. Dragging on the ring sets the hue, and the slider position blends that
 * hue from white through the color to black. Both results go into the center paint. Pressing the
 * center and releasing inside it reports the swatch color and the slider position to the listener.
 * The dialog wraps that listener so it also dismisses itself after forwarding.
 */
package tw.alrodor.koji.kakimemo.library.example.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import tw.alrodor.koji.kakimemo.library.R;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color, float y);
	}

	private OnColorChangedListener mListener;
	private int mInitialColor;
	private float mInitY;

	private static class ColorPickerView extends View {
		private Paint mPaint;
        private Paint mPaintAnchor;
        private Paint mLinePaintUp;
        private Paint mLinePaintDown;
        private Paint mCenterPaint;
		private final int[] mColors;
		private OnColorChangedListener mListener;
		/**
		 * Decoded once per view instance; field initializers run after super(c), so getResources()
		 * has a context.
		 */
		private Bitmap mAnchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tr);
		private int circleColor;
		/**
		 * Slider position in touch coordinates; overwritten by the constructor's y argument.
		 */
		float lineY = CENTER_Y;

		ColorPickerView(final Context c, final OnColorChangedListener l,
				final int color, final float y) {
			super(c);
			mListener = l;
			mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
					0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
			// Centered at the origin because onDraw translates the canvas to the ring center
			// before drawing the ring.
			final Shader s1 = new SweepGradient(0, 0, mColors, null);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(s1);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(32);

            mPaintAnchor = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintAnchor.setStyle(Paint.Style.STROKE);

            mLinePaintUp = new Paint(Paint.ANTI_ALIAS_FLAG);
			mLinePaintUp.setShader(new LinearGradient(0, 0, 0, 100, Color.WHITE, color, Shader.TileMode.CLAMP));
			mLinePaintUp.setStyle(Paint.Style.STROKE);
			mLinePaintUp.setStrokeWidth(32);

			// Copies stroke style and width from the up paint; only the shader differs.
			mLinePaintDown = new Paint(mLinePaintUp);
			mLinePaintDown.setShader(new LinearGradient(0, 100, 0, 200, color, Color.BLACK, Shader.TileMode.CLAMP));

			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
            circleColor = color;
            lineY = y;
        }

		@Override
		protected void onDraw(final Canvas canvas) {
            // Keeps the 32-pixel stroke inside CENTER_X: 100 - 16 = 84.
            float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;

            canvas.translate(CENTER_X + 15, CENTER_X + 5);

            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            if (mTrackingCenter) {
                final int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);

                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                // Halo ring drawn just outside the swatch at radius 32 + 5 = 37, opaque while the
                // finger is inside and half transparent once it leaves.
                canvas.drawCircle(0, 0,
                        CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                        mCenterPaint);

                mCenterPaint.setStyle(Paint.Style.FILL);
                // Restores the saved color, which also restores alpha; this undoes the setAlpha
                // above before the next frame.
                mCenterPaint.setColor(c);
            }

            // Net offset becomes (15, 5), so the slider and anchor below are placed relative to
            // that.
            canvas.translate(-100, -100);

            // Line
			mLinePaintUp.setShader(new LinearGradient(0, 0, 0, 100, Color.WHITE, circleColor, Shader.TileMode.CLAMP));
			// Rebuilt on every frame so the slider gradient follows the hue last picked on the
			// ring.
			mLinePaintDown.setShader(new LinearGradient(0, 100, 0, 200, circleColor, Color.BLACK, Shader.TileMode.CLAMP));

            canvas.drawLine(CENTER_X + 140, 0, CENTER_X + 140, 101, mLinePaintUp);
            canvas.drawLine(CENTER_X + 140, 100, CENTER_X + 140, 200, mLinePaintDown);

			// Anchor
            canvas.drawBitmap(mAnchorBitmap, CENTER_X + 140 - 32, lineY - 8, mPaintAnchor);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {
			// 290 by 210 pixels: the ring plus room on the right for the slider.
			setMeasuredDimension(CENTER_X * 2 + 90, CENTER_Y * 2 + 10);
        }

		private int interpColor(final int colors[], float unit) {
			if (unit <= 0) {
				return colors[0];
			}
			if (unit >= 1) {
				return colors[colors.length - 1];
			}

			// Spreads unit over the six segments between seven colors, e.g. 0.25 gives p = 1.5, i
			// = 1, blending magenta and blue halfway into 0xFF8000FF.
			float p = unit * (colors.length - 1);
			final int i = (int) p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			final int c0 = colors[i];
			final int c1 = colors[i + 1];
			final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			final int r = ave(Color.red(c0), Color.red(c1), p);
			final int g = ave(Color.green(c0), Color.green(c1), p);
			final int b = ave(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		private int ave(final int s, final int d, final float p) {
			// Linear blend per channel; Math.round keeps results inside 0..255.
			return s + Math.round(p * (d - s));
		}

		// Maps the slider position (5..205) to white -> color -> black
		private int interpColor2(final int colors[], float unit) {
			if (unit <= 5) {
				return colors[0];
			}
			if (unit >= 205) {
				return colors[colors.length - 1];
			}

			final int c0;
			final int c1;
			// Two 100-pixel halves: e.g. unit 55 gives (55 - 5) / 100 = 0.5, halfway from white to
			// the color; unit 155 is halfway from the color to black.
			if (unit < 105) {
				c0 = colors[0];
				c1 = colors[1];
				unit -= 5;
			} else {
				c0 = colors[1];
				c1 = colors[2];
				unit -= 105;
			}

			final int a = ave(Color.alpha(c0), Color.alpha(c1), unit / 100);
			final int r = ave(Color.red(c0), Color.red(c1), unit / 100);
			final int g = ave(Color.green(c0), Color.green(c1), unit / 100);
			final int b = ave(Color.blue(c0), Color.blue(c1), unit / 100);

			return Color.argb(a, r, g, b);
		}

		private static final int CENTER_X = 100;
		private static final int CENTER_Y = 100;
		private static final int CENTER_RADIUS = 32;
		private static final float PI = 3.1415925f;

		private boolean mTrackingCenter;
		private boolean mHighlightCenter;

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			final float x = event.getX() - CENTER_X;
			final float y = event.getY() - CENTER_Y;
			// Touches right of x = 225 move the slider, clamped to 0..205.
			if (event.getX() > CENTER_X + 100 + 25){
			    lineY = event.getY();
                if (lineY < 0) {
                    lineY = 0;
                } else if (lineY > 205) {
                    lineY = 205;
                }
            }
			// Swatch hit test in the same relative coordinates.
			final boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

			switch (event.getAction()) {
			// Falls through to ACTION_MOVE when the press starts outside the swatch, so the first
			// touch already picks a color.
			case MotionEvent.ACTION_DOWN:
				mTrackingCenter = inCenter;
				if (inCenter) {
					mHighlightCenter = true;
					invalidate();
					break;
				}
				// a touch outside the center picks a color right away
			case MotionEvent.ACTION_MOVE:
				if (mTrackingCenter) {
					if (mHighlightCenter != inCenter) {
						mHighlightCenter = inCenter;
						invalidate();
					}
				} else {
					// atan2 gives [-PI, PI]; dividing by 2 PI and wrapping negatives yields 0..1,
					// e.g. a touch straight below center gives PI/2 and unit 0.25.
					float angle = (float) Math.atan2(y, x);

					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = angle / (2 * PI);
					if (unit < 0) {
						unit += 1;
					}
					// Touches at x 220 or more, such as on the slider, leave the hue unchanged and
					// only reshade it with the new lineY.
					if (event.getX() < CENTER_X + 120) {
						circleColor = interpColor(mColors, unit);
					}
					mCenterPaint.setColor(interpColor2(new int[]{Color.WHITE, circleColor, Color.BLACK}, lineY));
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release reports only if the press started on the swatch and ends inside it;
				// releasing elsewhere just drops the halo.
				if (mTrackingCenter) {
					if (inCenter) {
						mListener.colorChanged(mCenterPaint.getColor(), lineY);
					}
					mTrackingCenter = false; // so we draw w/o halo
					invalidate();
				}
				break;
            default:
                break;
            }
			return true;
		}
	}

	public ColorPickerDialog(final Context context,
			final OnColorChangedListener listener,
			final int initialColor, final float y) {
		super(context);

		mListener = listener;
		mInitialColor = initialColor;
		mInitY = y;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final OnColorChangedListener l = new OnColorChangedListener() {
			@Override
			public void colorChanged(final int color, final float y) {
				// Forwards the choice and then closes the dialog; the view itself never dismisses.
				mListener.colorChanged(color, y);
				dismiss();
			}
		};

		setContentView(new ColorPickerView(getContext(), l, mInitialColor, mInitY));
		setTitle(this.getContext().getString(R.string.dialog_pick_color));
	}
}
