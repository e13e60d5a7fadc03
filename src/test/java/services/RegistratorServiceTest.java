/*
 * Exercises RegistratorService.addNetwork from fresh tables in each case it handles. The cases are
 * a new account on a new device, the same account on another device, a second network on the same
 * device, the same account again, merging two DNA accounts, refusing another account of a network
 * already attached, and an access token the network refuses. The access tokens stand for fixed
 * people: Anna's Facebook id is 100001 and her VKontakte id 2001. A new DNA id is the network
 * prefix plus that id.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.items;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.ImmutableSet;

import constants.SocialNetworks;

import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.NetworkRegisterException;

import identity.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import support.TestSupport;

import util.EventQueueBuilder;

public class RegistratorServiceTest {

    private final Token device1 = new Token("device-1");
    private final Token device2 = new Token("device-2");

    @Before
    public void freshTables() throws Exception {
        TestSupport.freshTables();
    }

    /**
     * Passes null for addNetwork's fourth argument and waits on the future.
     */
    private static DnaUserProfileEntity addNetwork(String accessToken, String secondsUntilExpiry, SocialNetworks network, Token device) throws Exception {
        return await(RegistratorService.addNetwork(accessToken, secondsUntilExpiry, null, network, device));
    }

    /**
     * Lists DNA friends first and social friends after, so an expected list puts a DNA friend
     * ahead of any social friend.
     */
    private static List<String> friendIds(String dnaId, Token token) {
        final List<String> ids = new ArrayList<>();
        for (DnaFriendsEntity each : DnaFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token)) {
            ids.add(each.getFriendId());
        }
        for (SocialFriendsEntity each : SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token)) {
            ids.add(each.getFriendId());
        }
        return ids;
    }

    private static List<String> eventTypes(String dnaId) {
        final List<String> types = new ArrayList<>();
        // Reads the event queue table through EventQueueBuilder's class by the DNA_ID attribute.
        for (Map<String, AttributeValue> each : items(EventQueueBuilder.class, "DNA_ID", dnaId)) {
            types.add(DynamoCommon.getString(each, "TYPE"));
        }
        // Sorted so the comparison ignores the order in which events were written.
        types.sort(null);
        return types;
    }

    @Test
    public void newSocialAccountOnNewDeviceCreatesTheDnaAccount() throws Exception {
        // Boris signs in first : Anna's friend Boris is then a DNA friend, her friend Vera a social friend
        addNetwork("fb-boris", "0", SocialNetworks.Facebook, device2);
        final DnaUserProfileEntity anna = addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);

        // The DNA id is FB_ followed by the Facebook id of the first network added.
        assertEquals("FB_100001", anna.getAccountId());
        assertEquals("Anna Ivanova", anna.getName());
        assertEquals("100001", anna.getFbAccountId());
        // 2 friends, 1 subscriber, 2 posts, 2 comments of others, 8 likes of posts, 3 likes of her own comments
        assertEquals(Long.valueOf(18), anna.getScores());
        assertEquals(ImmutableSet.of("device-1"), anna.getLevel1ids());

        // The stored profile carries the same score as the returned one.
        assertEquals(anna.getScores(), DnaUserProfileEntity.fetchById("FB_100001", device1).getScores());
        // Creation writes exactly one history copy.
        assertEquals(1, items(DnaUserProfileHistoryEntity.class, "ID", "FB_100001").size());
        assertEquals("FB_100001", Level1AccountEntity.fetchByToken(device1).getDnaAccountId());
        assertEquals("fb-anna", FacebookTokenEntity.fetchById("100001", device1).getAccessToken());
        assertEquals("FB_100001", DynamoCommon.getString(DynamoCommon.getItemById(FacebookUserProfileEntity.class, "100001"), "DNA_ID"));
        assertEquals(Integer.valueOf(2), DynamoCommon.getInteger(DynamoCommon.getItemById(FacebookProfileMetaInfo.class, "100001"), "NUMBER_OF_POST"));
        assertEquals(Double.valueOf(18), DynamoCommon.getDouble(DynamoCommon.getItemById(FacebookInfluenceEntity.class, "100001"), "INFLUENCE"));
        assertEquals(List.of("FB_100002", "FB_100003"), friendIds("FB_100001", device1));
        // Two accounts have been created so far: Boris's and then Anna's.
        assertEquals(Long.valueOf(2), DynamoCommon.getLong(DynamoCommon.getItemById(CounterEntity.class, "created-dna-accounts"), "COUNTER_VALUE"));
        assertTrue(DynamoCommon.getItemById(DnaAccountIDBucketEntity.class, "FB_100001") != null);
        // Sorted event types of the new account.
        assertEquals(List.of("ACCOUNT_CREATED", "DNA_FRIEND_ADDED", "NETWORK_ATTACHED"), eventTypes("FB_100001"));
    }

    @Test
    public void existingDnaAccountOnNewDeviceAddsTheDevice() throws Exception {
        addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);
        // Same Facebook account from a second device: no new DNA account, and the device is added
        // to it.
        final DnaUserProfileEntity anna = addNetwork("fb-anna", "7200", SocialNetworks.Facebook, device2);

        assertEquals("FB_100001", anna.getAccountId());
        assertEquals(ImmutableSet.of("device-1", "device-2"), anna.getLevel1ids());
        // The device set is stored, not just returned.
        assertEquals(anna.getLevel1ids(), DnaUserProfileEntity.fetchById("FB_100001", device2).getLevel1ids());
        assertEquals("FB_100001", Level1AccountEntity.fetchByToken(device2).getDnaAccountId());
    }

    @Test
    public void secondNetworkIsAttachedToTheDevicesDnaAccount() throws Exception {
        addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);
        // From the same device, VKontakte is attached to the device's existing DNA account, which
        // keeps its FB_ id.
        final DnaUserProfileEntity anna = addNetwork("vk-anna", "3600", SocialNetworks.Vkontakte, device1);

        assertEquals("FB_100001", anna.getAccountId());
        assertEquals("100001", anna.getFbAccountId());
        assertEquals("2001", anna.getVkAccountId());
        // Facebook 18, VKontakte : 2 friends, 1 follower, 1 post, 2 comments of others, 7 likes, 1 like of her own comment
        assertEquals(Long.valueOf(32), anna.getScores());
        // The VKontakte profile now points at the Facebook-born DNA id.
        assertEquals("FB_100001", VkontakteUserProfileEntity.fromAttributeMap(DynamoCommon.getItemById(VkontakteUserProfileEntity.class, "2001")).getDnaId());
        // Friends of both networks sit under the one DNA id.
        assertEquals(List.of("FB_100002", "FB_100003", "VK_2002", "VK_2004"), friendIds("FB_100001", device1));
    }

    @Test
    public void sameAccountAgainOnlyUpdatesTheAccessToken() throws Exception {
        final DnaUserProfileEntity first = addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);
        // Same account, same device: only the token changes, here to one with no expiry.
        final DnaUserProfileEntity again = addNetwork("fb-anna", "0", SocialNetworks.Facebook, device1);

        // Profile unchanged, and no new history copy is written, as the next line checks.
        assertEquals(first.toAttributeMap(), again.toAttributeMap());
        assertEquals(1, items(DnaUserProfileHistoryEntity.class, "ID", "FB_100001").size());
        assertNull(FacebookTokenEntity.fetchById("100001", device1).getTimeWhenTokenWillBeExpired());
    }

    @Test
    public void twoDifferentDnaAccountsAreMerged() throws Exception {
        // on VKontakte, Anna's friend Boris has a DNA account, her friend Dmitry has none
        addNetwork("vk-boris", "3600", SocialNetworks.Vkontakte, new Token("device-3"));
        addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);
        // From device-2, which has no DNA account, VKontakte creates a separate one, VK_2001.
        final DnaUserProfileEntity annaOnVkontakte = addNetwork("vk-anna", "3600", SocialNetworks.Vkontakte, device2);
        assertEquals("VK_2001", annaOnVkontakte.getAccountId());
        assertEquals("Anna Ivanova", annaOnVkontakte.getName());
        // 14 is VKontakte's share; with Facebook's 18 the merged score below is 32.
        assertEquals(Long.valueOf(14), annaOnVkontakte.getScores());
        // VKontakte again from device-1, whose DNA account is FB_100001: the two DNA accounts are
        // merged into it.
        final DnaUserProfileEntity merged = addNetwork("vk-anna", "3600", SocialNetworks.Vkontakte, device1);

        assertEquals("FB_100001", merged.getAccountId());
        assertEquals("2001", merged.getVkAccountId());
        assertEquals(Long.valueOf(32), merged.getScores());
        assertEquals("FB_100001", VkontakteUserProfileEntity.fromAttributeMap(DynamoCommon.getItemById(VkontakteUserProfileEntity.class, "2001")).getDnaId());
        // VK_2002, Boris's DNA account, does not move with the merge; VK_2004 does.
        assertEquals(List.of("FB_100002", "FB_100003", "VK_2004"), friendIds("FB_100001", device1));

        // the DNA friends move only when their account of that network is among the social friends
        final DnaUserProfileEntity left = DnaUserProfileEntity.fetchById("VK_2001", device2);
        assertNull(left.getVkAccountId());
        // The account left behind loses VKontakte and its score drops to 0.
        assertEquals(Long.valueOf(0), left.getScores());
        assertEquals(List.of("VK_2002"), friendIds("VK_2001", device2));
    }

    @Test
    public void networkRegisteredWithAnotherAccountOfThatNetworkIsRefused() throws Exception {
        addNetwork("fb-anna", "3600", SocialNetworks.Facebook, device1);
        // Boris has no DNA account yet : attaching him to Anna's account
        assertThrows(NetworkRegisterException.class, () -> addNetwork("fb-boris", "3600", SocialNetworks.Facebook, device1));
        // Boris has his own DNA account : merging it into Anna's
        addNetwork("fb-boris", "3600", SocialNetworks.Facebook, device2);
        assertThrows(NetworkRegisterException.class, () -> addNetwork("fb-boris", "3600", SocialNetworks.Facebook, device1));
        // After both refusals the Facebook id on Anna's account is still her own.
        assertEquals("100001", DnaUserProfileEntity.fetchById("FB_100001", device1).getFbAccountId());
    }

    @Test
    public void accessTokenTheNetworkRefusesFailsTheFuture() throws Exception {
        // The network rejects the token, and the future fails with the status in its message.
        final Exception refused = assertThrows(IllegalStateException.class, () -> addNetwork("fb-unknown", "3600", SocialNetworks.Facebook, device1));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("Facebook refused the access token : status 400"));
        // The failure leaves no Level1 account for the device.
        assertNull(Level1AccountEntity.fetchByToken(device1));
    }
}
