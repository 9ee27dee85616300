/**
 * Holds global settings as mutable static fields with their starting values; other code reads and
 * assigns them directly.
 */
final class Options {
	static boolean soundEnabled = true;
	static int soundVolume = 2;
	static boolean musicEnabled = true;
	static boolean vibrationEnabled = true;
	static boolean showFps = true;
	static int difficulty = 2;
	static boolean showHints = true;
	static boolean showTutorial = true;
	static boolean showScores = true;
}
