package example;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.model.DnaUserProfileEntity;

import identity.Token;

import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import services.DnaAccountService;
import services.RegistratorService;

/**
 * Signs a person in from one device with Facebook, attaches their VKontakte account, then disables it again.
 * Run it with the stand-ins up : stubs/run.sh mvn -B -q compile exec:java -Dexec.mainClass=example.Example
 */
public class Example {

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Dynamo.createMissingTables();
            final Token device = new Token("example-device-1");

            DnaUserProfileEntity profile = Await.result(
                    RegistratorService.addNetwork("fb-anna", "5184000", null, SocialNetworks.Facebook, device), Duration.create(30, TimeUnit.SECONDS));
            print("after adding Facebook", profile);

            profile = Await.result(
                    RegistratorService.addNetwork("vk-anna", "86400", null, SocialNetworks.Vkontakte, device), Duration.create(30, TimeUnit.SECONDS));
            print("after adding Vkontakte", profile);

            profile = DnaAccountService.disableNetwork(profile.getAccountId(), SocialNetworks.Vkontakte, device);
            print("after disabling Vkontakte", profile);
            exitCode = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // the pools of BigBird are not daemon threads
            System.exit(exitCode);
        }
    }

    private static void print(String step, DnaUserProfileEntity profile) {
        System.out.println(step + " : DNA account " + profile.getAccountId() + " (" + profile.getName() + ")"
                           + " : Facebook " + profile.getFbAccountId() + " : Vkontakte " + profile.getVkAccountId()
                           + " : scores " + profile.getScores() + " : devices " + profile.getLevel1ids());
    }
}
