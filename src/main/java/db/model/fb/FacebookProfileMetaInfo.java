/*
 * Facebook's engagement counts for one account. It adds no fields and passes everything to
 * SocialProfileMetaInfo, which owns the attribute names and the key.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialProfileMetaInfo;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class FacebookProfileMetaInfo extends SocialProfileMetaInfo {

    public FacebookProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers, Integer numberOfPost,
                                   Integer othersCommentOnUserPost, Integer othersLikesOnUserPost, Integer othersLikesOnUserComment,
                                   LocalDateTime updateDateTime) {
        super(accountId, numberOfFriends, numberOfSubscribers, numberOfPost,
              othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment, updateDateTime);
    }

    /**
     * Private, so stored items are rebuilt only through fromAttributeMap.
     */
    private FacebookProfileMetaInfo(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * Unlike the token entity's fetchById, this takes an item the caller has already read and does
     * no null check.
     */
    public static FacebookProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookProfileMetaInfo(item);
    }
}
