package sync.kony.com.syncv2library.Android.Constants;

/**
 * Values of the "getSyncStats" option: "true" (per-object stats), "summary" (totals) or "false".
 */
public enum StatsOptionsConstants {
    TRUE, SUMMARY, FALSE
}
