package com.ValraDex.jebreelquraan;

/**
 * Attribute arrays read with obtainStyledAttributes by views that are not declared in a
 * declare-styleable.
 */
final class Styleables {

	static final class ScrimStyleable {

		/**
		 * Read by the three ScrimInsets layouts; index 0 is the scrim drawable.
		 */
		static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};

	}

}
