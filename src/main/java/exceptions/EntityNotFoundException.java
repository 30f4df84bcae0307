package exceptions;

/**
 * A stored entity that a call needs is missing.
 */
public class EntityNotFoundException extends ServiceException {

    public EntityNotFoundException(final String message, final String accountId) {
        // The account suffix is added by ServiceException; pass the message without one.
        super(message, accountId);
    }
}
