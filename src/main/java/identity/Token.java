package identity;

/**
 * Identity of the caller : the Level1 account (the device) it signs in from.
 */
public class Token {

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
