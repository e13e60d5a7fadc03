/*
 * Every table the shared client lists is deleted and polled until gone before the missing tables
 * are created again. Futures are awaited with a fixed 30-second limit, and a table's items are
 * read with a filtered scan on one string attribute.
 */
package support;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;

import db.dynamo.manage.Dynamo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * What the tests share : fresh tables in the DynamoDB stand-in, waiting for a future, reading the items of a table.
 */
public class TestSupport {

    public static void freshTables() throws InterruptedException {
        final AmazonDynamoDB client = Dynamo.getClient();
        for (String eachTable : client.listTables().getTableNames()) {
            client.deleteTable(eachTable);
            // This loop polls every 10 ms with no time limit, and only a ResourceNotFoundException
            // from describeTable ends it, so each table is gone before the next delete and before
            // any table is created.
            while (true) {
                try {
                    client.describeTable(eachTable);
                    Thread.sleep(10);
                } catch (ResourceNotFoundException gone) {
                    break;
                }
            }
        }
        Dynamo.createMissingTables();
    }

    public static <T> T await(Future<T> future) throws Exception {
        // Returns the future's value or throws its failure, and throws a timeout if 30 seconds
        // pass first.
        return Await.result(future, Duration.create(30, TimeUnit.SECONDS));
    }

    /** The items of the table of entityClass whose attribute has the given text. */
    public static List<Map<String, AttributeValue>> items(Class<?> entityClass, String attribute, String value) {
        // The attribute name is spliced into the filter text, while the value is bound as the
        // string placeholder :value.
        return Dynamo.getClient().scan(new ScanRequest(Dynamo.getFinalTableName(entityClass))
                .withFilterExpression(attribute + " = :value")
                .withExpressionAttributeValues(Collections.singletonMap(":value", new AttributeValue().withS(value)))).getItems();
    }
}
