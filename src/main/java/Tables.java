/**
 * Holds two constant integer tables that implementing classes can read unqualified.
 */
interface Tables
{
    public static final int[] gridSizes = {
        20, 18, 70, 100
    };
    public static final int[] frameDelays = {
        70, 30, 30, 50,
        30, 30, 30, 70
    };
}
