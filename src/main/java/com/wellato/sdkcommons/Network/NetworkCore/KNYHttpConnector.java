package com.wellato.sdkcommons.Network.NetworkCore;

import com.wellato.sdkcommons.Network.KNYNetworkHelper;

/**
 * The public way into the HTTP connection core for the network utility.
 */
public final class KNYHttpConnector {
    private KNYHttpConnector() {
    }

    public static void invoke(KNYHttpServiceParameters parameters) {
        KNYHttpConnectionUtil.invokeHttpConnection(KNYNetworkHelper.getApplicationContext(), parameters);
    }
}
