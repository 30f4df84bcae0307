/*
 * Maps a social network to its provider: Facebook gets FbNetwokProvider's instance for the given
 * dispatcher, and any other network raises IllegalArgumentException.
 */
package helpers.inside;

import akka.dispatch.MessageDispatcher;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;

import helpers.inside.fb.FbNetwokProvider;

public class NetworkProviderFactory {

    public static NetworkProvider createProvider(final SocialNetworks socialNetworks, final MessageDispatcher messageDispatcher) {
        switch (socialNetworks) {
            case Facebook:
                return FbNetwokProvider.getInstance(messageDispatcher);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }
}
