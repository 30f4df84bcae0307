package exceptions.internal;

import exceptions.ServiceException;

/**
 * The social network session of the access token has expired.
 */
public class SessionHasExpiredException extends ServiceException {

    public SessionHasExpiredException(final String message, final String accountId) {
        // ServiceException adds the account suffix; pass the bare message here.
        super(message, accountId);
    }
}
