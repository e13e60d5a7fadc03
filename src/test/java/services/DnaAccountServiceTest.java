/*
 * Each test starts from fresh tables and one DNA account, FB_100001, created through Facebook on
 * device-1. It then checks how DnaAccountService.disableNetwork removes VKontakte from that
 * account. The 2001 ids are Anna's VKontakte account id, as the registration tests show.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static support.TestSupport.await;
import static support.TestSupport.items;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.SocialFriendsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.EntityNotFoundException;

import identity.Token;

import org.junit.Before;
import org.junit.Test;

import support.TestSupport;

public class DnaAccountServiceTest {

    private final Token device = new Token("device-1");

    @Before
    public void freshTables() throws Exception {
        TestSupport.freshTables();
        await(RegistratorService.addNetwork("fb-anna", "3600", null, SocialNetworks.Facebook, device));
    }

    @Test
    public void disableNetworkRemovesItsEntitiesAndFriendsAndRecalculatesTheScore() throws Exception {
        // Attaches VKontakte first, so there is something to disable.
        await(RegistratorService.addNetwork("vk-anna", "3600", null, SocialNetworks.Vkontakte, device));

        final DnaUserProfileEntity anna = DnaAccountService.disableNetwork("FB_100001", SocialNetworks.Vkontakte, device);

        assertNull(anna.getVkAccountId());
        assertEquals("100001", anna.getFbAccountId());
        // Back to 18, the Facebook influence alone, after VKontakte's share is taken out of the
        // score.
        assertEquals(Long.valueOf(18), anna.getScores());
        // The returned profile must equal what was stored.
        assertEquals(anna.toAttributeMap(), DnaUserProfileEntity.fetchById("FB_100001", device).toAttributeMap());
        // One dated copy for each change: creation, the VKontakte attachment and the disabling.
        assertEquals(3, items(DnaUserProfileHistoryEntity.class, "ID", "FB_100001").size());
        for (Class<?> eachClass : new Class<?>[] {VkontakteTokenEntity.class, VkontakteUserProfileEntity.class,
                                                  VkontakteProfileMetaInfo.class, VkontakteInfluenceEntity.class}) {
            // Every VKontakte record keyed by 2001 must be gone; the class name labels which one
            // failed.
            assertNull(eachClass.getSimpleName(), DynamoCommon.getItemById(eachClass, "2001"));
        }
        // VKontakte social friends are removed, while the two Facebook ones stay.
        assertEquals(0, SocialFriendsEntity.findAllFriendsSortedByFriendIdForSocialNetwork("FB_100001", SocialNetworks.Vkontakte, device).size());
        assertEquals(2, SocialFriendsEntity.findAllFriendsSortedByFriendIdForSocialNetwork("FB_100001", SocialNetworks.Facebook, device).size());
    }

    @Test
    public void disableNetworkWithOneOfItsRecordsMissingRemovesTheOthers() throws Exception {
        await(RegistratorService.addNetwork("vk-anna", "3600", null, SocialNetworks.Vkontakte, device));
        // Deletes the influence record directly, so disableNetwork meets one record already
        // missing.
        Dynamo.getClient().deleteItem(Dynamo.getFinalTableName(VkontakteInfluenceEntity.class), DynamoCommon.idKey("2001"));

        // Must still succeed and clear the VKontakte id rather than fail on the missing record.
        assertNull(DnaAccountService.disableNetwork("FB_100001", SocialNetworks.Vkontakte, device).getVkAccountId());
        for (Class<?> eachClass : new Class<?>[] {VkontakteTokenEntity.class, VkontakteUserProfileEntity.class, VkontakteProfileMetaInfo.class}) {
            assertNull(eachClass.getSimpleName(), DynamoCommon.getItemById(eachClass, "2001"));
        }
    }

    @Test
    public void disableNetworkLeavesAnAccountWithoutItAndRefusesAnUnknownAccount() throws Exception {
        final DnaUserProfileEntity before = DnaUserProfileEntity.fetchById("FB_100001", device);

        // Disabling a network the account lacks leaves the profile unchanged.
        assertEquals(before.toAttributeMap(), DnaAccountService.disableNetwork("FB_100001", SocialNetworks.Vkontakte, device).toAttributeMap());
        // Still the single copy from creation: the no-op writes no history.
        assertEquals(1, items(DnaUserProfileHistoryEntity.class, "ID", "FB_100001").size());
        // An unknown DNA id throws instead of returning null.
        assertThrows(EntityNotFoundException.class, () -> DnaAccountService.disableNetwork("FB_999", SocialNetworks.Facebook, device));
    }
}
