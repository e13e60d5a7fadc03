/*
 * Holds one social account's access token with its expiry, refresh and update times, converts it
 * to and from a DynamoDB attribute map, and lets subclasses write it through save. The map
 * constructor reads the same attribute names toAttributeMap writes, and keyMap builds the key from
 * the account id alone.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * What the token entities of the social networks share : the access token of a social account, keyed by the social id.
 */
public abstract class SocialTokenEntity {

    private final String accountId;
    private final String accessToken;
    /**
     * The moment the access token expires, as handed in by whoever built the entity.
     */
    private final LocalDateTime timeWhenTokenWillBeExpired;
    private final LocalDateTime refreshDateTime;
    private final LocalDateTime updateDateTime;

    protected SocialTokenEntity(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                LocalDateTime refreshDateTime, LocalDateTime updateDateTime) {
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpired;
        this.refreshDateTime = refreshDateTime;
        this.updateDateTime = updateDateTime;
    }

    /**
     * Each of the three times is read back as a date-time through DynamoCommon, and the names must
     * match toAttributeMap exactly.
     */
    protected SocialTokenEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
             DynamoCommon.getString(item, "ACCESS_TOKEN"),
             DynamoCommon.getDateTime(item, "TIME_WHEN_TOKEN_WILL_BE_EXPIRED"),
             DynamoCommon.getDateTime(item, "REFRESH_DATE_TIME"),
             DynamoCommon.getDateTime(item, "UPDATE_DATE_TIME"));
    }

    /**
     * Passes getClass(), the runtime subclass, so each network's token entity is handed to putItem
     * with its own class rather than this abstract one. The full attribute map is written. Being
     * protected, it is reached through the subclasses' updateToken.
     */
    protected void save() {
        DynamoCommon.putItem(getClass(), toAttributeMap());
    }

    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", accountId);
        DynamoCommon.putAttribute(item, "ACCESS_TOKEN", accessToken);
        DynamoCommon.putAttribute(item, "TIME_WHEN_TOKEN_WILL_BE_EXPIRED", timeWhenTokenWillBeExpired);
        DynamoCommon.putAttribute(item, "REFRESH_DATE_TIME", refreshDateTime);
        DynamoCommon.putAttribute(item, "UPDATE_DATE_TIME", updateDateTime);
        return item;
    }

    public Map<String, AttributeValue> keyMap() {
        return DynamoCommon.idKey(accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public LocalDateTime getTimeWhenTokenWillBeExpired() {
        return timeWhenTokenWillBeExpired;
    }
}
