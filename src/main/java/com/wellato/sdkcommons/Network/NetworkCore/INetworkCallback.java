/*
 * Gets the response map, null without a response, and any error; both may be set.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import java.util.HashMap;

public interface INetworkCallback {
    void onNetworkResponseReceived(HashMap response, NetworkException error);
}
