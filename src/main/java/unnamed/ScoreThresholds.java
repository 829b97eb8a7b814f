/*
 * Declares a shared table of seven long threshold values for implementers.
 */
package unnamed;

public interface ScoreThresholds {
    long[] thresholds = { 104857L, 157286L, 314572L, 314572L, 314572L, 314572L, 964689L };
}
