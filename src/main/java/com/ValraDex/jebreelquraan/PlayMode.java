package com.ValraDex.jebreelquraan;

/**
 * How the episode screen plays a remote episode that is not downloaded; stored by name under
 * DEFAULT_PLAY_MODE.
 */
public enum PlayMode {

	/**
	 * Renaming a constant makes values already stored under the old name unreadable.
	 */
	STREAM,
	DOWNLOAD_AND_PLAY

}
