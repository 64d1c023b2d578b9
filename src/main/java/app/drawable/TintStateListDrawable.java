package app.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

public class TintStateListDrawable extends StateListDrawable {
	public int activeColor;
	public int inactiveColor;
	public boolean useColorFilter;

	/**
	 * Any one of these states makes the whole drawable use the active color; otherwise the
	 * inactive color is used.
	 */
	@Override
	public boolean onStateChange(int[] states) {
		boolean active = false;
		for (int state: states) {
			switch (state) {
				case android.R.attr.state_pressed:
				case android.R.attr.state_focused:
				case android.R.attr.state_selected:
				case android.R.attr.state_active:
				case android.R.attr.state_checked:
				case android.R.attr.state_activated:
					active = true;
					break;
			}
		}
		int newColor = active ? activeColor : inactiveColor;
		if (useColorFilter)
			this.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		else
			TintUtils.applyInvertFilter(this, newColor);
		// Calling super lets StateListDrawable still pick the child drawable for the new state.
		return super.onStateChange(states);
	}
}
