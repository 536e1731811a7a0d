/*
 * Callback that receives a network response body or the request's network error.
 */
package sync.kony.com.syncv2library.Android.Interfaces.Handlers;

import com.wellato.sdkcommons.Exceptions.NetworkException;

public interface INetworkSyncCallback {
    void onNetworkResponseReceived(String responseBody, NetworkException error);
}
