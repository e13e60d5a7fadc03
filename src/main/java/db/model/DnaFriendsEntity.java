/*
 * Models one friendship between two DNA accounts and converts it to and from DynamoDB attribute
 * maps. Friends are written in bulk as one batch write of their maps. They are read back by
 * querying every item under one owner id, with FRIEND_ID as the table's range key. The copy
 * factory keeps every field except the owner id, so a friend list can be re-attached to another
 * DNA account by copying and saving.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * A friend of a DNA account who has a DNA account too : keyed by the owner's DNA id and the friend's DNA id.
 */
public class DnaFriendsEntity {

    /**
     * Hash key "ID": the owner's DNA account id.
     */
    private final String dnaId;
    /**
     * Range key "FRIEND_ID": the friend's DNA account id. There is one item per owner and friend
     * pair.
     */
    private final String friendId;
    private final Long scores;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    private final LocalDateTime timeWhenAccountWasCreated;

    public DnaFriendsEntity(String dnaId, String friendId, Long scores, String name, String gender,
                            String locale, String email, String pictureUrl, LocalDateTime timeWhenAccountWasCreated) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.scores = scores;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
    }

    /**
     * Only the owner id changes. Saving the copy adds a new item under newDnaId and leaves the
     * item under the old owner in place.
     */
    public static DnaFriendsEntity createCopyMappedToDifferentDnaAccount(DnaFriendsEntity friend, String newDnaId) {
        return new DnaFriendsEntity(newDnaId, friend.friendId, friend.scores, friend.name, friend.gender,
                                    friend.locale, friend.email, friend.pictureUrl, friend.timeWhenAccountWasCreated);
    }

    /**
     * All friends go into one table-to-items map for a single batch write call; the token is
     * passed through to batchWrite.
     */
    public static void saveList(List<DnaFriendsEntity> friends, Token token) {
        final List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (DnaFriendsEntity eachFriend : friends) {
            items.add(eachFriend.toAttributeMap());
        }
        DynamoCommon.batchWrite(Collections.singletonMap(Dynamo.getFinalTableName(DnaFriendsEntity.class), items), token);
    }

    /**
     * The null argument means no prefix filter on FRIEND_ID, so every friend of dnaId is read; the
     * token is not used.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        final List<DnaFriendsEntity> friends = new ArrayList<>();
        // The list keeps the order in which queryByOwnerId returns the items. ID is read back as
        // the owner id, matching what toAttributeMap writes.
        for (Map<String, AttributeValue> eachItem : DynamoCommon.queryByOwnerId(DnaFriendsEntity.class, dnaId, "FRIEND_ID", null)) {
            friends.add(new DnaFriendsEntity(
                    DynamoCommon.getString(eachItem, "ID"),
                    DynamoCommon.getString(eachItem, "FRIEND_ID"),
                    DynamoCommon.getLong(eachItem, "SCORES"),
                    DynamoCommon.getString(eachItem, "NAME"),
                    DynamoCommon.getString(eachItem, "GENDER"),
                    DynamoCommon.getString(eachItem, "LOCALE"),
                    DynamoCommon.getString(eachItem, "EMAIL"),
                    DynamoCommon.getString(eachItem, "PICTURE_URL"),
                    DynamoCommon.getDateTime(eachItem, "TIME_WHEN_ACCOUNT_WAS_CREATED")));
        }
        return friends;
    }

    /**
     * Uses the same attribute names that findAllFriendsSortedByFriendId reads, so a renamed
     * attribute must change in both places.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", dnaId);
        DynamoCommon.putAttribute(item, "FRIEND_ID", friendId);
        DynamoCommon.putAttribute(item, "SCORES", scores);
        DynamoCommon.putAttribute(item, "NAME", name);
        DynamoCommon.putAttribute(item, "GENDER", gender);
        DynamoCommon.putAttribute(item, "LOCALE", locale);
        DynamoCommon.putAttribute(item, "EMAIL", email);
        DynamoCommon.putAttribute(item, "PICTURE_URL", pictureUrl);
        DynamoCommon.putAttribute(item, "TIME_WHEN_ACCOUNT_WAS_CREATED", timeWhenAccountWasCreated);
        return item;
    }

    public String getFriendId() {
        return friendId;
    }
}
