/*
 * Unchecked error for a missing record, naming the account id.
 */
package exceptions;

public class EntityNotFoundException extends RuntimeException {

    public EntityNotFoundException(String message, String accountId) {
        super(message + " : accountId : " + accountId);
    }
}
