/*
 * Models a friend from a social network who has no DNA account, and stores such friends in batches
 * under their owner's DNA id. Reads query every item of one owner, optionally keeping only friend
 * ids that start with a network's prefix. Beyond save and copy, which mirror DnaFriendsEntity, it
 * batch-deletes friends by their two-part key. Copying, saving and then deleting the old rows
 * therefore moves a list to another owner.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A friend of a DNA account from a social network who has no DNA account :
 * keyed by the owner's DNA id and the friend's id (the network's prefix and the social id).
 */
public class SocialFriendsEntity {

    /**
     * Hash key "ID": the owning DNA account id.
     */
    private final String dnaId;
    /**
     * Range key. For example, a Vkontakte friend with social id 123 would be stored as "VK_123",
     * which the per-network query matches by its "VK_" prefix.
     */
    private final String friendId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * Stored as free text. The per-network query filters on the friend id's prefix, not on this
     * field.
     */
    private final String socialNetworkName;
    private final Long scores;

    public SocialFriendsEntity(String dnaId, String friendId, String name, String gender, String locale,
                               String email, String pictureUrl, String socialNetworkName, Long scores) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.socialNetworkName = socialNetworkName;
        this.scores = scores;
    }

    /**
     * Keeps every field except the owner id. The item under the old owner stays until deleteItems
     * removes it.
     */
    public static SocialFriendsEntity createCopyMappedToDifferentDnaAccount(SocialFriendsEntity friend, String newDnaId) {
        return new SocialFriendsEntity(newDnaId, friend.friendId, friend.name, friend.gender, friend.locale,
                                       friend.email, friend.pictureUrl, friend.socialNetworkName, friend.scores);
    }

    /**
     * All friends go into one table-to-items map for a single batch write call; the token is
     * passed through to batchWrite.
     */
    public static void saveList(List<SocialFriendsEntity> friends, Token token) {
        final List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (SocialFriendsEntity eachFriend : friends) {
            items.add(eachFriend.toAttributeMap());
        }
        DynamoCommon.batchWrite(Collections.singletonMap(Dynamo.getFinalTableName(SocialFriendsEntity.class), items), token);
    }

    /**
     * Only each friend's key pair is sent; the other fields of the objects play no part in the
     * delete.
     */
    public static void deleteItems(List<SocialFriendsEntity> friends, Token token) {
        final List<Map<String, AttributeValue>> keys = new ArrayList<>();
        for (SocialFriendsEntity eachFriend : friends) {
            // Both key parts are needed because the table has a range key, and ID alone does not
            // address a single item.
            final Map<String, AttributeValue> key = DynamoCommon.idKey(eachFriend.dnaId);
            DynamoCommon.putAttribute(key, "FRIEND_ID", eachFriend.friendId);
            keys.add(key);
        }
        DynamoCommon.batchDelete(Collections.singletonMap(Dynamo.getFinalTableName(SocialFriendsEntity.class), keys), token);
    }

    /**
     * The null prefix returns friends of every network. The token is not used.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        return find(dnaId, null);
    }

    /**
     * Example: Facebook passes "FB_", so only friend ids starting with "FB_" come back. The token
     * is not used.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendIdForSocialNetwork(String dnaId, SocialNetworks network, Token token) {
        return find(dnaId, network.getTableIdPrefix());
    }

    /**
     * Shared by both finders. The list keeps the order in which queryByOwnerId returns the items.
     */
    private static List<SocialFriendsEntity> find(String dnaId, String friendIdPrefix) {
        final List<SocialFriendsEntity> friends = new ArrayList<>();
        for (Map<String, AttributeValue> eachItem : DynamoCommon.queryByOwnerId(SocialFriendsEntity.class, dnaId, "FRIEND_ID", friendIdPrefix)) {
            friends.add(new SocialFriendsEntity(
                    DynamoCommon.getString(eachItem, "ID"),
                    DynamoCommon.getString(eachItem, "FRIEND_ID"),
                    DynamoCommon.getString(eachItem, "NAME"),
                    DynamoCommon.getString(eachItem, "GENDER"),
                    DynamoCommon.getString(eachItem, "LOCALE"),
                    DynamoCommon.getString(eachItem, "EMAIL"),
                    DynamoCommon.getString(eachItem, "PICTURE_URL"),
                    DynamoCommon.getString(eachItem, "SOCIAL_NETWORK_NAME"),
                    DynamoCommon.getLong(eachItem, "SCORES")));
        }
        return friends;
    }

    /**
     * The attribute names here must match those find reads and the key names deleteItems builds.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", dnaId);
        DynamoCommon.putAttribute(item, "FRIEND_ID", friendId);
        DynamoCommon.putAttribute(item, "NAME", name);
        DynamoCommon.putAttribute(item, "GENDER", gender);
        DynamoCommon.putAttribute(item, "LOCALE", locale);
        DynamoCommon.putAttribute(item, "EMAIL", email);
        DynamoCommon.putAttribute(item, "PICTURE_URL", pictureUrl);
        DynamoCommon.putAttribute(item, "SOCIAL_NETWORK_NAME", socialNetworkName);
        DynamoCommon.putAttribute(item, "SCORES", scores);
        return item;
    }

    public String getFriendId() {
        return friendId;
    }
}
