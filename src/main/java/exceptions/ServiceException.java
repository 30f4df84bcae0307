package exceptions;

/**
 * Unchecked failure of a service call, tagged with the account it was made for (may be null).
 */
public class ServiceException extends RuntimeException {

    public ServiceException(final String message, final String accountId) {
        // A null accountId prints as text, e.g. "boom" with null gives "boom [account : null]".
        super(message + " [account : " + accountId + "]");
    }

    public ServiceException(final String message, final Throwable cause, final String accountId) {
        super(message + " [account : " + accountId + "]", cause);
    }
}
