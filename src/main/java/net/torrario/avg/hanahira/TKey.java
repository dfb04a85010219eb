package net.torrario.avg.hanahira;

/**
 * The key pressed since the last frame.
 */
public class TKey {
	private int keyCode;

	public void setKeyCode(int keyCode) {
		// A second key before the next frame replaces the first.
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void clearKeyCode() {
		// 0 stands for no key.
		keyCode = 0;
	}

	/**
	 * Clears all key state; the key code is all there is.
	 */
	public void clear() {
		clearKeyCode();
	}
}
