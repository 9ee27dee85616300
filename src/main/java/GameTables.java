/**
 * Exposes two integer tables as constants to any class implementing or referencing this interface.
 */
interface GameTables {
	/**
	 * Eight entries, indexed 0 to 7.
	 */
	public static final int[] sizes = {
		70, 30, 30, 50, 30, 30, 30, 70
	};
	/**
	 * Four entries, indexed 0 to 3.
	 */
	public static final int[] spacings = {
		20, 18, 70, 100
	};
}
