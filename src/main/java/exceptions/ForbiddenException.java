package exceptions;

/**
 * The social network refused the call, e.g. for an invalid access token.
 */
public class ForbiddenException extends ServiceException {

    public ForbiddenException(final String message, final String accountId) {
        // ServiceException appends the account suffix, so the message should not carry it.
        super(message, accountId);
    }
}
