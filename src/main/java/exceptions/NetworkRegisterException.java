/*
 * An unchecked error for a failed network registration, with the account id appended; for example
 * "already linked" and "fb-anna" give "already linked : accountId : fb-anna".
 */
package exceptions;

public class NetworkRegisterException extends RuntimeException {

    public NetworkRegisterException(String message, String accountId) {
        super(message + " : accountId : " + accountId);
    }
}
