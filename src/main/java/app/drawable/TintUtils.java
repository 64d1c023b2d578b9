package app.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.koushikdutta.vysor.R;

public class TintUtils {
	/**
	 * Maps each RGB channel c to 255 - c and leaves alpha unchanged.
	 */
	public static final float[] invertMatrixValues = new float[] {
			-1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
			0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
			0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	public static final ColorMatrix invertMatrix = new ColorMatrix(invertMatrixValues);

	public static int resolveThemeColor(Context context, int id) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(id, tv, true);
		return tv.data;
	}

	public static int getPrimaryColor(Context context) {
		return resolveThemeColor(context, R.attr.colorPrimary);
	}

	public static int getTextColorPrimary(Context context) {
		return TintUtils.resolveThemeColor(context, android.R.attr.textColorPrimary);
	}

	public static void applyInvertFilter(Drawable drawable, int color) {
		ColorMatrix mNewFilter = new ColorMatrix();
		// Scale each channel by one minus its share of the target, e.g. red 255 gives 0 and red 0
		// gives 1.
		mNewFilter.setScale(1.0F - Color.red(color) / 255.0F, 1.0F - Color.green(color) / 255.0F, 1.0F - Color.blue(color) / 255.0F, 1);
		// Inverting before and after the scale makes black pixels take the target color and white
		// pixels stay white.
		mNewFilter.preConcat(invertMatrix);
		mNewFilter.postConcat(invertMatrix);
		drawable.setColorFilter(new ColorMatrixColorFilter(mNewFilter));
	}

	public static TintStateListDrawable createStateDrawable(Drawable drawable, int activeColor, int inactiveColor) {
		// Copied and mutated so the color filter does not change other users of the same drawable.
		Drawable d = drawable.getConstantState().newDrawable().mutate();
		TintStateListDrawable stateListDrawable = new TintStateListDrawable();
		stateListDrawable.activeColor = activeColor;
		stateListDrawable.inactiveColor = inactiveColor;
		// Every state shows the same drawable; the states exist only to trigger onStateChange and
		// change the tint.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, d);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused }, d);
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, d);
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, d);
		stateListDrawable.addState(new int[] { android.R.attr.state_active }, d);
		stateListDrawable.addState(new int[] { android.R.attr.state_activated }, d);
		// The empty state set matches any state, so it must stay last as the fallback.
		stateListDrawable.addState(new int[] { }, d);
		return stateListDrawable;
	}
}
