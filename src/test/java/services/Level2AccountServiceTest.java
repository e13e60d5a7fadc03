/*
 * Before each test, Anna has Facebook and VKontakte on device-1 under DNA id FB_100001, and Boris
 * has only Facebook on device-2. The tests look up the caller's Level1 account and the token
 * entity of each network by the caller's token, and update an access token together with its
 * expiry. await surfaces a failed future's EntityNotFoundException to assertThrows.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;

import constants.SocialNetworks;

import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

import exceptions.EntityNotFoundException;

import identity.Token;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;

import support.TestSupport;

public class Level2AccountServiceTest {

    private final Token anna = new Token("device-1");
    private final Token boris = new Token("device-2");

    @Before
    public void freshTables() throws Exception {
        TestSupport.freshTables();
        await(RegistratorService.addNetwork("fb-anna", "3600", null, SocialNetworks.Facebook, anna));
        await(RegistratorService.addNetwork("vk-anna", "3600", null, SocialNetworks.Vkontakte, anna));
        await(RegistratorService.addNetwork("fb-boris", "3600", null, SocialNetworks.Facebook, boris));
    }

    @Test
    public void findLevel1AccountOfTheCaller() throws Exception {
        // The caller's Level1 account points at the DNA account; device-3 never signed in, so it
        // is not found.
        assertEquals("FB_100001", await(Level2AccountService.findLevel1AccountByTokenOrThrowEntityNotFound(anna)).getDnaAccountId());
        assertThrows(EntityNotFoundException.class, () -> await(Level2AccountService.findLevel1AccountByTokenOrThrowEntityNotFound(new Token("device-3"))));
    }

    @Test
    public void findSocialTokenEntityOfEachNetwork() throws Exception {
        // The result is typed Object, so each one is cast to its network's token class.
        final Object facebookToken = await(Level2AccountService.findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound(SocialNetworks.Facebook, anna));
        final Object vkontakteToken = await(Level2AccountService.findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound(SocialNetworks.Vkontakte, anna));

        assertEquals("fb-anna", ((FacebookTokenEntity) facebookToken).getAccessToken());
        assertEquals("vk-anna", ((VkontakteTokenEntity) vkontakteToken).getAccessToken());
        // Boris has no VKontakte account, so his lookup fails.
        assertThrows(EntityNotFoundException.class,
                     () -> await(Level2AccountService.findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound(SocialNetworks.Vkontakte, boris)));
    }

    @Test
    public void updateAccessTokenWithItsExpiry() throws Exception {
        // "7200" means seconds until expiry.
        await(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("vk-new", "7200", null, SocialNetworks.Vkontakte, anna));
        // VKontakte tokens are keyed by the VKontakte account id, 2001 for Anna.
        final VkontakteTokenEntity updated = VkontakteTokenEntity.fetchById("2001", anna);
        assertEquals("vk-new", updated.getAccessToken());
        final LocalDateTime expiry = updated.getTimeWhenTokenWillBeExpired();
        // The window from 7100 to 7201 seconds after now allows for the time the update takes.
        assertTrue(expiry.toString(), expiry.isAfter(LocalDateTime.now().plusSeconds(7100)) && expiry.isBefore(LocalDateTime.now().plusSeconds(7201)));

        // An expiry of "0" stores no expiry at all, so the field reads null.
        await(Level2AccountService.updateAccessTokenForSocialNetworkOrThrowEntityNotFound("vk-newer", "0", null, SocialNetworks.Vkontakte, anna));
        assertNull(VkontakteTokenEntity.fetchById("2001", anna).getTimeWhenTokenWillBeExpired());
    }
}
