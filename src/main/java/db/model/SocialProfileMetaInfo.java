/*
 * Holds one social account's engagement counts and the time they were taken, and converts them to
 * and from a DynamoDB attribute map under fixed upper-case attribute names. A subclass for each
 * network calls one of the two constructors: the field one for fresh counts, the map one to
 * rebuild a stored item. toAttributeMap writes the same names the map constructor reads, so a
 * round trip keeps every field. keyMap gives the item's key, built from the account id alone.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * What the meta infos of the social networks share : the counts of a social account that its influence is made of.
 */
public abstract class SocialProfileMetaInfo {

    /**
     * The social network's account id; it is written as the ID attribute and is the only input to
     * the key.
     */
    private final String accountId;
    private final Integer numberOfFriends;
    private final Integer numberOfSubscribers;
    private final Integer numberOfPost;
    /**
     * These three count what other people did on the account's posts and comments, as opposed to
     * the account's own totals above.
     */
    private final Integer othersCommentOnUserPost;
    private final Integer othersLikesOnUserPost;
    private final Integer othersLikesOnUserComment;
    private final LocalDateTime updateDateTime;

    protected SocialProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers, Integer numberOfPost,
                                    Integer othersCommentOnUserPost, Integer othersLikesOnUserPost, Integer othersLikesOnUserComment,
                                    LocalDateTime updateDateTime) {
        this.accountId = accountId;
        this.numberOfFriends = numberOfFriends;
        this.numberOfSubscribers = numberOfSubscribers;
        this.numberOfPost = numberOfPost;
        this.othersCommentOnUserPost = othersCommentOnUserPost;
        this.othersLikesOnUserPost = othersLikesOnUserPost;
        this.othersLikesOnUserComment = othersLikesOnUserComment;
        this.updateDateTime = updateDateTime;
    }

    /**
     * Reads each attribute by the same name toAttributeMap writes. Renaming one side alone would
     * make that field come back as whatever DynamoCommon returns for an absent attribute.
     */
    protected SocialProfileMetaInfo(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
             DynamoCommon.getInteger(item, "NUMBER_OF_FRIENDS"),
             DynamoCommon.getInteger(item, "NUMBER_OF_SUBSCRIBERS"),
             DynamoCommon.getInteger(item, "NUMBER_OF_POST"),
             DynamoCommon.getInteger(item, "OTHERS_COMMENT_ON_USER_POST"),
             DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_POST"),
             DynamoCommon.getInteger(item, "OTHERS_LIKES_ON_USER_COMMENT"),
             DynamoCommon.getDateTime(item, "UPDATE_DATE_TIME"));
    }

    /**
     * Builds a new HashMap on each call, so a caller may add or remove entries without touching
     * this object. How a null field is stored is up to DynamoCommon.putAttribute.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", accountId);
        DynamoCommon.putAttribute(item, "NUMBER_OF_FRIENDS", numberOfFriends);
        DynamoCommon.putAttribute(item, "NUMBER_OF_SUBSCRIBERS", numberOfSubscribers);
        DynamoCommon.putAttribute(item, "NUMBER_OF_POST", numberOfPost);
        DynamoCommon.putAttribute(item, "OTHERS_COMMENT_ON_USER_POST", othersCommentOnUserPost);
        DynamoCommon.putAttribute(item, "OTHERS_LIKES_ON_USER_POST", othersLikesOnUserPost);
        DynamoCommon.putAttribute(item, "OTHERS_LIKES_ON_USER_COMMENT", othersLikesOnUserComment);
        DynamoCommon.putAttribute(item, "UPDATE_DATE_TIME", updateDateTime);
        return item;
    }

    /**
     * The key is derived from accountId alone, so two instances with the same account id address
     * the same item.
     */
    public Map<String, AttributeValue> keyMap() {
        return DynamoCommon.idKey(accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    public Integer getNumberOfFriends() {
        return numberOfFriends;
    }

    public Integer getNumberOfSubscribers() {
        return numberOfSubscribers;
    }

    public Integer getNumberOfPost() {
        return numberOfPost;
    }

    public Integer getOthersCommentOnUserPost() {
        return othersCommentOnUserPost;
    }

    public Integer getOthersLikesOnUserPost() {
        return othersLikesOnUserPost;
    }

    public Integer getOthersLikesOnUserComment() {
        return othersLikesOnUserComment;
    }
}
