/*
 * The Facebook access token of one account. It loads the token by account id, rebuilds it from a
 * stored item, and writes a new one through updateToken, which stamps the update time itself.
 * Storage and attribute names come from SocialTokenEntity.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;
import db.model.SocialTokenEntity;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class FacebookTokenEntity extends SocialTokenEntity {

    public FacebookTokenEntity(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                               LocalDateTime refreshDateTime, LocalDateTime updateDateTime) {
        super(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, updateDateTime);
    }

    private FacebookTokenEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static FacebookTokenEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookTokenEntity(item);
    }

    public static FacebookTokenEntity fetchById(String accountId, Token token) {
        // Looked up by the social account id. When getItemById returns null, the result is a null
        // entity rather than an exception.
        final Map<String, AttributeValue> item = DynamoCommon.getItemById(FacebookTokenEntity.class, accountId);
        return item == null ? null : new FacebookTokenEntity(item);
    }

    /** Writes the new token of the social account and returns it. */
    public static FacebookTokenEntity updateToken(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                                  LocalDateTime refreshDateTime, Token token) {
        // The update time comes from the local clock at the moment of writing, not from the
        // caller.
        final FacebookTokenEntity entity = new FacebookTokenEntity(accountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now());
        // Written before returning, so the returned entity matches what was sent to storage. An
        // exception from the write propagates, and nothing is returned.
        entity.save();
        return entity;
    }
}
