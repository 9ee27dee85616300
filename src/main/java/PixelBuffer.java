/**
 * Shared pixel store for the camera thumbnail: CameraCapture samples a still into it row by row,
 * 64 rows of 48 pixels, and builds the thumbnail image from it.
 */
final class PixelBuffer {
	static int[] pixels = new int[48 * 64];
}
