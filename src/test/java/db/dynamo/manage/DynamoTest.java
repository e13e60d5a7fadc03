/*
 * Runs against tables reset before each test. It checks that the schema step can be repeated
 * without losing rows, that batch writes, gets and deletes work past DynamoDB's per-call limits,
 * and that a prefix query on the history table's TIME picks out the matching items.
 */
package db.dynamo.manage;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.DnaAccountIDBucketEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import support.TestSupport;

public class DynamoTest {

    private final Token token = new Token("device-1");

    @Before
    public void freshTables() throws Exception {
        TestSupport.freshTables();
    }

    @Test
    public void schemaStepRunTwiceCreatesEachTableOnceAndKeepsTheFormulaArguments() throws Exception {
        // The table list is captured before the second schema run so the two lists can be
        // compared.
        final List<String> tables = Dynamo.getClient().listTables().getTableNames();
        // A row saved here must survive the second run, which shows existing tables are left in
        // place.
        new FacebookFormulaArgumentsEntity(2d, 2d, 2d, 2d, 2d, 2d).save();

        Dynamo.createMissingTables();

        assertEquals(18, tables.size());
        assertEquals(tables, Dynamo.getClient().listTables().getTableNames());
        assertEquals(Double.valueOf(2), FacebookFormulaArgumentsEntity.fetch(token).getFriendsCoefficient());
    }

    @Test
    public void batchesPastDynamoLimitsWriteGetAndDeleteEveryItem() {
        final String table = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);
        final List<Map<String, AttributeValue>> items = new ArrayList<>();
        // 130 keys exceed both limits: the get sends 100 and then 30, the writes send five batches
        // of 25 and then 5.
        for (int i = 0; i < 130; i++) {
            items.add(DynamoCommon.idKey("account-" + i));
        }
        // The same key maps serve as items to put, keys to get and keys to delete.
        final Map<String, List<Map<String, AttributeValue>>> tableItems = Collections.singletonMap(table, items);

        DynamoCommon.batchWrite(tableItems, token);
        assertEquals(130, DynamoCommon.batchGet(tableItems, token).get(table).size());

        DynamoCommon.batchDelete(tableItems, token);
        // getOrDefault covers a result with no entry for the table once nothing is found.
        assertEquals(List.of(), DynamoCommon.batchGet(tableItems, token).getOrDefault(table, List.of()));
    }

    @Test
    public void queryByOwnerIdWithAPrefixOfTheHistoryTimeFindsTheMatchingItems() {
        // Two history items for one owner whose TIME values differ in the month; only one begins
        // with the queried prefix.
        for (String eachTime : new String[] {"2026-01-01T10:00:00.000", "2026-02-01T10:00:00.000"}) {
            final Map<String, AttributeValue> item = DynamoCommon.idKey("FB_1");
            DynamoCommon.putAttribute(item, "TIME", eachTime);
            // Writes straight to the history table through DynamoCommon, bypassing the entity
            // class.
            DynamoCommon.putItem(DnaUserProfileHistoryEntity.class, item);
        }

        assertEquals(1, DynamoCommon.queryByOwnerId(DnaUserProfileHistoryEntity.class, "FB_1", "TIME", "2026-02").size());
    }
}
