package io.github.quararia.strikers;

/** Hands the on-screen gamepad's state to the engine. */
final class TouchGamepad {
	private TouchGamepad() {}

	/** Buttons are OverlayView's mask bits, triggers 0..255 and stick axes signed 16-bit. */
	static native void sendState(int buttons, int leftTrigger, int rightTrigger,
			int leftX, int leftY, int rightX, int rightY);
}
