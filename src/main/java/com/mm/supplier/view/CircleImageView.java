/*
 * Draws the view's picture as a circle that fits the view's shorter side, with an optional ring
 * around it set by border_width and border_color. onDraw turns the drawable into a bitmap, scales
 * it through a BitmapShader so its shorter side covers the circle, centres it, and then strokes
 * the border just outside it.
 */
package com.mm.supplier.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mm.supplier.R;

/**
 * 圆形图片, 带边框 (border_width, border_color)
 */
public class CircleImageView extends ImageView {
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView,
				defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		// super.onDraw is never called, so nothing is drawn at all before layout or when there is
		// no picture.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A 200×100 view with a 4 px border gives centre (100, 50) and radius 50 − 4 = 46.
		float radius = Math.min(cx, cy) - borderWidth;
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		// 按较短边缩放, 居中
		float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The scale is 2·radius over the bitmap's shorter side; a 400×300 bitmap with radius 46
		// gets 92/300 ≈ 0.307, and its longer side overflows and is cut off by the circle.
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The translate comes after the scale, so the scaled bitmap's centre lands on (cx, cy).
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, bitmapPaint);
		if (borderWidth > 0) {
			// A stroke is centred on its path, so radius + borderWidth/2 puts the whole ring
			// between radius and the shorter half-side.
			canvas.drawCircle(cx, cy, radius + borderWidth / 2f, borderPaint);
		}
	}

	/**
	 * A BitmapDrawable gives back its own bitmap. Any other drawable with a size is painted into a
	 * new ARGB_8888 bitmap on every call, and a drawable without a size gives null.
	 */
	private Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (drawable == null || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
