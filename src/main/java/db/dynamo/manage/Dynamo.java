/*
 * Holds the one DynamoDB client for the process and the rule that maps each entity class to a
 * table name. Both are built when the class loads, from the "dynamo" section of the loaded
 * configuration. At start-up createMissingTables creates any absent table. Most tables get only a
 * string hash key "ID", three also get a string range key, and the two formula-argument tables are
 * seeded with all-one coefficients only on the run that creates them. Every creation blocks until
 * the table is active, so the entity classes can read and write as soon as the method returns.
 */
package db.dynamo.manage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.EventQueueBuilder;

public class Dynamo {

    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);

    /**
     * Read when the class loads. If the "dynamo" section or any key read below is absent, class
     * initialisation fails, and with it every entity call that goes through this class.
     */
    private static final Config config = ConfigFactory.load().getConfig("dynamo");

    /**
     * Prepended to each entity class's simple name to form its table name. Changing it points the
     * whole program at a different set of tables.
     */
    private static final String tablePrefix = config.getString("table-prefix");

    /**
     * One client with static credentials and an explicit endpoint and region from the config. The
     * entity classes obtain it through getClient rather than building their own.
     */
    private static final AmazonDynamoDB client = AmazonDynamoDBClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration(config.getString("endpoint"), config.getString("region")))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getString("access-key"), config.getString("secret-key"))))
            .build();

    // tables keyed by "ID" alone
    private static final List<Class<?>> tablesWithHashKeyOnly = Arrays.asList(
            DnaUserProfileEntity.class, Level1AccountEntity.class, CounterEntity.class, DnaAccountIDBucketEntity.class, EventQueueBuilder.class,
            FacebookTokenEntity.class, FacebookUserProfileEntity.class, FacebookProfileMetaInfo.class, FacebookInfluenceEntity.class,
            VkontakteTokenEntity.class, VkontakteUserProfileEntity.class, VkontakteProfileMetaInfo.class, VkontakteInfluenceEntity.class);

    public static AmazonDynamoDB getClient() {
        return client;
    }

    /**
     * Example: a prefix "dev_" and CounterEntity give "dev_CounterEntity". Only the simple name is
     * used, so two entity classes with the same simple name in different packages would map to one
     * table.
     */
    public static String getFinalTableName(Class<?> entityClass) {
        return tablePrefix + entityClass.getSimpleName();
    }

    /**
     * Creates each table of the model that is missing, waits until all are active,
     * and writes the default formula arguments into a formula table it has just created.
     */
    public static void createMissingTables() throws InterruptedException {
        logger.info("createMissingTables : start : prefix : " + tablePrefix);
        // rangeKey is null, so these tables get the "ID" hash key alone.
        for (Class<?> eachClass : tablesWithHashKeyOnly) {
            createTableIfMissing(eachClass, null);
        }
        // Friend tables key on the owner's id plus FRIEND_ID, so one owner holds many friend
        // items, one per friend id.
        createTableIfMissing(DnaFriendsEntity.class, "FRIEND_ID");
        createTableIfMissing(SocialFriendsEntity.class, "FRIEND_ID");
        // History items key on account id plus TIME, one item per saved copy of a profile.
        createTableIfMissing(DnaUserProfileHistoryEntity.class, "TIME");
        // The seed is written only when this call created the table. Coefficients edited later are
        // therefore kept across restarts, and a formula table that exists but is empty stays
        // empty.
        if (createTableIfMissing(FacebookFormulaArgumentsEntity.class, null)) {
            new FacebookFormulaArgumentsEntity(1d, 1d, 1d, 1d, 1d, 1d).save();
        }
        if (createTableIfMissing(VkontakteFormulaArgumentsEntity.class, null)) {
            new VkontakteFormulaArgumentsEntity(1d, 1d, 1d, 1d, 1d, 1d).save();
        }
    }

    /**
     * Builds a pay-per-request table whose hash key is the string "ID", and adds rangeKey as a
     * string range key when it is not null. Returns true only when this call created the table.
     */
    private static boolean createTableIfMissing(Class<?> entityClass, String rangeKey) throws InterruptedException {
        final String tableName = getFinalTableName(entityClass);
        final CreateTableRequest request = new CreateTableRequest()
                .withTableName(tableName)
                .withBillingMode(BillingMode.PAY_PER_REQUEST)
                .withKeySchema(new KeySchemaElement("ID", KeyType.HASH))
                .withAttributeDefinitions(new AttributeDefinition("ID", ScalarAttributeType.S));
        if (rangeKey != null) {
            // The key schema element and its attribute definition are added together, because
            // DynamoDB rejects a key attribute that has no definition.
            request.withKeySchema(new KeySchemaElement(rangeKey, KeyType.RANGE))
                   .withAttributeDefinitions(new AttributeDefinition(rangeKey, ScalarAttributeType.S));
        }
        // Returns false without error when the table already exists, so repeated start-ups only
        // create what is missing.
        final boolean created = TableUtils.createTableIfNotExists(client, request);
        // Polls every 100 ms for up to 60 s, even for tables that already existed. If a table is
        // not active in time this throws, and the remaining tables in createMissingTables are not
        // created.
        TableUtils.waitUntilActive(client, tableName, 60000, 100);
        logger.info("createTableIfMissing : " + tableName + (created ? " : created" : " : exists already"));
        return created;
    }
}
