package exceptions;

/**
 * The social network answered with an error or in an unexpected format.
 */
public class SocialNetworkException extends ServiceException {

    public SocialNetworkException(final String message, final String accountId) {
        // The account suffix comes from ServiceException; the message should not repeat it.
        super(message, accountId);
    }
}
