/*
 * Selects which of an object's three SQL tables a statement targets.
 */
package sync.kony.com.syncv2library.Android.Constants;

public enum TableType {
    Main, Original, History
}
