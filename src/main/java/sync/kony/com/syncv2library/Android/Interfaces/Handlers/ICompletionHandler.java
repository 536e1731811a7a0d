/*
 * Callback that receives an operation's result or the error it failed with.
 */
package sync.kony.com.syncv2library.Android.Interfaces.Handlers;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;

public interface ICompletionHandler {
    void completion(Object result, OfflineObjectsException error);
}
