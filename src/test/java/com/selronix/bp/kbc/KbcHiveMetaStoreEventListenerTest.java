/*
 * Creates Hive metastore clients from a Derby-backed configuration that names the listener, makes
 * database, table and partition changes through them, and checks the JSON batches posted to local
 * HTTP servers. The static endpoint and client are made once and shared by every test, so batches
 * from all tests that use them land in one queue in arrival order. Each test reads exactly the
 * events it caused before the next test starts. Tests that need other listener settings build
 * their own client from conf() with overrides. Those tests point that client's listener at the
 * shared endpoint or at their own port.
 */
package com.selronix.bp.kbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.selronix.bp.kbc.events.datas.TablePartitionData;
import com.sun.net.httpserver.HttpServer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CatalogEndpointStub;

/**
 * Runs the real metastore in this JVM, which creates the listener from its configuration, and reads
 * back what the listener posted to the catalog endpoint stand-in.
 */
public class KbcHiveMetaStoreEventListenerTest {
    /**
     * Jackson parses each body into plain maps and lists, so JSON numbers come back as Integer;
     * that is why eventSeqId can be compared with an int further down.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The time-stamped directory gives each run a fresh Derby database and warehouse, so names
     * such as kbc_db never clash with a previous run's data.
     */
    private static final String RUN_DIR = new File("target/metastore-" + System.currentTimeMillis()).getAbsolutePath();
    /**
     * The listener gets these through conf(). The endpoint accepts only posts whose Credential-ID
     * and Credential-Secret headers match them, and answers anything else with 401 without
     * queueing the body.
     */
    private static final String ID = "test-id";
    private static final String SECRET = "test-secret";
    /**
     * The retry tests use PORT + 1 and PORT + 2, so their servers never take the shared endpoint's
     * port.
     */
    private static final int PORT = 18181;

    /**
     * Shared by every test: the endpoint's bodies queue holds every accepted batch from any
     * listener posting to PORT.
     */
    private static CatalogEndpointStub endpoint;
    private static IMetaStoreClient client;

    /**
     * The server is bound before any change is made. The shared client, built with no overrides,
     * posts to it.
     */
    @BeforeClass
    public static void startMetastore() throws Exception {
        endpoint = new CatalogEndpointStub(PORT, ID, SECRET);
        client = new HiveMetaStoreClient(conf());
    }

    /** The metastore settings, then the given key/value pairs; a null value unsets the key. */
    private static Configuration conf(String... overrides) {
        // Every client uses the same Derby URL, so clients built with different overrides still
        // see one catalog.
        Configuration conf = MetastoreConf.newMetastoreConf();
        // create=true makes the database on first connect; the schema settings below let the
        // metastore create its tables itself instead of checking for an existing schema.
        conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + RUN_DIR + "/db;create=true");
        conf.set("datanucleus.schema.autoCreateAll", "true");
        conf.set("metastore.schema.verification", "false");
        conf.set("metastore.warehouse.dir", RUN_DIR + "/warehouse");
        conf.set("metastore.expression.proxy", "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
        conf.set("metastore.task.threads.always", "org.apache.hadoop.hive.metastore.events.EventCleanerTask");
        // The kic.* keys that follow are what the tests vary per client to change the listener's
        // behaviour.
        conf.set("metastore.transactional.event.listeners", KbcHiveMetaStoreEventListener.class.getName());
        conf.set("kic.catalog.endpoint", "http://127.0.0.1:" + PORT + "/events");
        conf.set("kic.catalog.endpoint.credential.id", ID);
        conf.set("kic.catalog.endpoint.credential.secret", SECRET);
        // Overrides come in key/value pairs and are applied after the defaults, so they win. For
        // example conf("kic.catalog.endpoint", null) removes the endpoint. An odd count throws
        // ArrayIndexOutOfBoundsException at overrides[i + 1].
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                conf.unset(overrides[i]);
            } else {
                conf.set(overrides[i], overrides[i + 1]);
            }
        }
        return conf;
    }

    /** Waits for the next body at the endpoint and returns it parsed. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> nextBatch(CatalogEndpointStub stub) throws Exception {
        // poll returns null after 30 s with nothing queued; the assert turns that into a failure
        // instead of a hang.
        String body = stub.bodies.poll(30, TimeUnit.SECONDS);
        assertNotNull("no batch reached the endpoint", body);
        return MAPPER.readValue(body, Map.class);
    }

    /** Waits for bodies at the endpoint until they hold count events, and returns the events. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> awaitEvents(CatalogEndpointStub stub, int count) throws Exception {
        // The listener may split changes over several posts, so batches are read until enough
        // events are collected. The last batch can push the count past the one asked for, and
        // callers' exact type lists would then fail.
        List<Map<String, Object>> events = new ArrayList<>();
        while (events.size() < count) {
            events.addAll((List<Map<String, Object>>) nextBatch(stub).get("events"));
        }
        return events;
    }

    /**
     * Walks nested maps key by key: map(event, "data", "old") returns
     * event.get("data").get("old"). A missing key gives null, and the next step then throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> map, String... path) {
        for (String key : path) {
            map = (Map<String, Object>) map.get(key);
        }
        return map;
    }

    /**
     * Keeps event order, so a comparison against a list of EventType names also checks the order
     * of delivery.
     */
    private static List<Object> types(List<Map<String, Object>> events) {
        List<Object> types = new ArrayList<>();
        events.forEach(event -> types.add(event.get("type")));
        return types;
    }

    /**
     * The description "first" is checked later. The null location lets the metastore choose one
     * under the warehouse directory, which is why the test expects it to end in kbc_db.db.
     */
    private static Database database(String name) {
        Database database = new Database(name, "first", null, new HashMap<>());
        database.setOwnerName("kbc_owner");
        return database;
    }

    /** A table in the default database, built as Hive's clients build one. */
    private static Table table(String name, String... partitionKeys) {
        // No location is set, so the metastore assigns one under the warehouse; the table test
        // checks it ends with the table name.
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(Arrays.asList(new FieldSchema("id", "int", "row id")));
        sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
        sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
        sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", new HashMap<>()));
        Table table = new Table();
        table.setDbName("default");
        table.setTableName(name);
        table.setOwner("kbc_owner");
        table.setTableType("MANAGED_TABLE");
        table.setSd(sd);
        // An unpartitioned table gets an empty key list rather than null.
        table.setPartitionKeys(new ArrayList<>());
        for (String key : partitionKeys) {
            table.addToPartitionKeys(new FieldSchema(key, "string", null));
        }
        // A mutable copy, since singletonMap cannot be changed and the metastore works with the
        // map it is given.
        table.setParameters(new HashMap<>(Collections.singletonMap("color", "red")));
        return table;
    }

    @Test
    public void databaseChangesReachTheEndpoint() throws Exception {
        client.createDatabase(database("kbc_db"));
        Database changed = client.getDatabase("kbc_db");
        // The escapes are outside ASCII, so the altered description checks that text survives the
        // listener's encoding and the endpoint's UTF-8 decoding unchanged.
        String second = "\u0432\u0442\u043e\u0440\u043e\u0439 \u4e8c";
        changed.setDescription(second);
        client.alterDatabase("kbc_db", changed);
        client.dropDatabase("kbc_db");

        // Create, alter and drop must arrive in the order they were made, and an alter event
        // carries both the old and the new object under data.
        List<Map<String, Object>> events = awaitEvents(endpoint, 3);
        assertEquals(Arrays.asList("DATABASE_CREATE", "DATABASE_ALTER", "DATABASE_DROP"), types(events));
        Map<String, Object> created = map(events.get(0), "data");
        assertEquals("kbc_db", created.get("name"));
        assertEquals("first", created.get("description"));
        assertEquals("kbc_owner", created.get("ownerName"));
        assertTrue(((String) created.get("locationUri")).endsWith("kbc_db.db"));
        assertEquals("first", map(events.get(1), "data", "old").get("description"));
        assertEquals(second, map(events.get(1), "data", "new").get("description"));
        assertEquals("kbc_db", map(events.get(2), "data").get("name"));
    }

    @Test
    public void tableChangesReachTheEndpoint() throws Exception {
        client.createTable(table("kbc_table", "day"));
        Table changed = client.getTable("default", "kbc_table");
        changed.putToParameters("color", "blue");
        client.alter_table("default", "kbc_table", changed);
        client.dropTable("default", "kbc_table");

        List<Map<String, Object>> events = awaitEvents(endpoint, 3);
        assertEquals(Arrays.asList("TABLE_CREATE", "TABLE_ALTER", "TABLE_DROP"), types(events));
        Map<String, Object> created = map(events.get(0), "data");
        assertEquals("kbc_table", created.get("tableName"));
        assertEquals("default", created.get("dbName"));
        assertEquals("kbc_owner", created.get("ownerName"));
        // properties arrives as one string, so only the serde class name inside it is checked.
        assertTrue(((String) created.get("properties")).contains("LazySimpleSerDe"));
        Map<String, Object> sd = map(created, "sd");
        assertTrue(((String) sd.get("location")).endsWith("kbc_table"));
        assertEquals("org.apache.hadoop.mapred.TextInputFormat", sd.get("inputFormat"));
        assertEquals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", map(sd, "serdeInfo").get("serializationLib"));
        // Columns and partition keys both arrive as lists of name/type/comment maps. A missing
        // comment stays a JSON null, and equals compares it with the null in the expected map.
        assertEquals(Arrays.asList(column("id", "int", "row id")), sd.get("columns"));
        assertEquals(Arrays.asList(column("day", "string", null)), created.get("partitions"));
        // contains rather than equals, because the metastore may add parameters of its own beside
        // color.
        assertTrue(((List<?>) created.get("parameters")).contains(pair("color", "red")));
        assertTrue(((List<?>) map(events.get(1), "data", "old").get("parameters")).contains(pair("color", "red")));
        assertTrue(((List<?>) map(events.get(1), "data", "new").get("parameters")).contains(pair("color", "blue")));
        assertEquals("kbc_table", map(events.get(2), "data").get("tableName"));
    }

    /**
     * The expected shape of one column or partition key in a body.
     */
    private static Map<String, Object> column(String name, String type, String comment) {
        Map<String, Object> column = new HashMap<>();
        column.put("name", name);
        column.put("type", type);
        column.put("comment", comment);
        return column;
    }

    /**
     * The expected shape of one parameter entry in a body.
     */
    private static Map<String, Object> pair(String key, String value) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("key", key);
        pair.put("value", value);
        return pair;
    }

    @Test
    public void partitionChangesReachTheEndpoint() throws Exception {
        Table table = table("kbc_parts", "day");
        client.createTable(table);
        Partition partition = new Partition();
        partition.setDbName("default");
        partition.setTableName("kbc_parts");
        partition.setValues(Arrays.asList("2026-12-01"));
        // A deep copy, so clearing the location touches only the partition's descriptor and not
        // the table's.
        partition.setSd(table.getSd().deepCopy());
        // With no location the metastore derives one from the table location and key=value, which
        // is why the test expects it to end in day=2026-12-01.
        partition.getSd().setLocation(null);
        partition.setParameters(new HashMap<>());
        client.add_partition(partition);
        Partition changed = client.getPartition("default", "kbc_parts", Arrays.asList("2026-12-01"));
        changed.putToParameters("color", "green");
        // The null argument is the environment context, which this change does not need.
        client.alter_partition("default", "kbc_parts", changed, null);
        client.dropPartition("default", "kbc_parts", Arrays.asList("2026-12-01"), false);

        List<Map<String, Object>> events = awaitEvents(endpoint, 4);
        // Creating the table also fires an event; the table is never dropped, so no TABLE_DROP
        // follows.
        assertEquals(Arrays.asList("TABLE_CREATE", "PARTITION_ADD", "PARTITION_ALTER", "PARTITION_DROP"), types(events));
        Map<String, Object> added = map(events.get(1), "data");
        assertEquals("kbc_parts", added.get("tableName"));
        assertEquals("default", added.get("dbName"));
        assertEquals(Arrays.asList(column("day", "string", null)), added.get("partitionsKeys"));
        Map<?, ?> addedPartition = (Map<?, ?>) ((List<?>) added.get("partitions")).get(0);
        assertEquals(Arrays.asList("2026-12-01"), addedPartition.get("values"));
        assertTrue(((String) ((Map<?, ?>) addedPartition.get("sd")).get("location")).endsWith("day=2026-12-01"));
        assertTrue(!((List<?>) map(events.get(2), "data", "old").get("parameters")).contains(pair("color", "green")));
        assertTrue(((List<?>) map(events.get(2), "data", "new").get("parameters")).contains(pair("color", "green")));
        Map<?, ?> droppedPartition = (Map<?, ?>) ((List<?>) map(events.get(3), "data").get("partitions")).get(0);
        assertEquals(Arrays.asList("2026-12-01"), droppedPartition.get("values"));
        // Built locally from a table with no partitions, this checks that such a table maps to an
        // empty partitions list rather than null.
        assertEquals(Collections.emptyList(), new TablePartitionData(table).getMap().get("partitions"));
    }

    @Test
    public void eventsGoAsOneNumberedBatchWithMetadata() throws Exception {
        // Only this client's listener gets the metadata settings; batches from it must carry them
        // under metadata, next to a hostname and host IP it finds itself.
        IMetaStoreClient described = new HiveMetaStoreClient(conf(
            "kic.catalog.metastore.region", "region-1", "kic.catalog.metastore.domain", "domain-1",
            "kic.catalog.metastore.projectId", "project-1", "kic.catalog.metastore.networkId", "network-1",
            "kic.catalog.metastore.catalogId", "catalog-1"));
        // A first batch marks the start of the sender's 10 s wait, so the next changes share a batch.
        described.createDatabase(database("kbc_batch"));
        // Reading the first batch here leaves the next body in the queue as the one holding the
        // three following changes.
        awaitEvents(endpoint, 1);
        described.createTable(table("kbc_batch_table"));
        described.dropTable("default", "kbc_batch_table");
        described.dropDatabase("kbc_batch");

        Map<String, Object> batch = nextBatch(endpoint);
        Map<String, Object> metadata = map(batch, "metadata");
        assertEquals("region-1", metadata.get("region"));
        assertEquals("domain-1", metadata.get("domain"));
        assertEquals("project-1", metadata.get("projectId"));
        assertEquals("network-1", metadata.get("networkId"));
        assertEquals("catalog-1", metadata.get("catalogId"));
        assertNotNull(metadata.get("hostname"));
        assertNotNull(metadata.get("hostIp"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> events = (List<Map<String, Object>>) batch.get("events");
        assertEquals(Arrays.asList("TABLE_CREATE", "TABLE_DROP", "DATABASE_DROP"), types(events));
        for (int i = 0; i < events.size(); i++) {
            // eventSeqId counts from 0 within the batch: 0 for TABLE_CREATE, 1 for TABLE_DROP, 2
            // for DATABASE_DROP.
            assertEquals(i, events.get(i).get("eventSeqId"));
        }
    }

    @Test
    public void metastoreWithoutARequiredSettingDoesNotStart() {
        // Each required key is removed in turn. Building the client must fail with a MetaException
        // whose message names IllegalArgumentException.
        for (String key : new String[] {"kic.catalog.endpoint", "kic.catalog.endpoint.credential.id",
            "kic.catalog.endpoint.credential.secret"}) {
            try {
                new HiveMetaStoreClient(conf(key, null));
                fail("the metastore started without " + key);
            } catch (MetaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("IllegalArgumentException"));
            }
        }
    }

    @Test
    public void failedBatchArrivesOnceThroughTheRetryThread() throws Exception {
        // Nothing is bound to this port until the late server below starts.
        int port = PORT + 1;
        IMetaStoreClient retried = new HiveMetaStoreClient(conf("kic.catalog.endpoint", "http://127.0.0.1:" + port + "/events"));
        retried.createDatabase(database("kbc_retry"));
        // Nothing listens on the port for the sender's pass, so the batch goes to the retry list.
        Thread.sleep(12000);
        // This server gets only the retry thread's resend, since nothing else posts to this port.
        CatalogEndpointStub late = new CatalogEndpointStub(port, ID, SECRET);

        List<Map<String, Object>> events = awaitEvents(late, 1);
        assertEquals("kbc_retry", map(events.get(0), "data").get("name"));
        // A further 12 s with no second body shows the resent batch is not delivered again.
        assertNull("the batch was sent again", late.bodies.poll(12, TimeUnit.SECONDS));
    }

    @Test
    public void batchFailingDuringARetryPassIsResentToo() throws Exception {
        // The endpoint fails the first three posts. It holds the second, the retry thread's resend of
        // the first batch, until the sender's post of a second batch has failed, so that batch joins
        // the retry list while the retry thread goes through it. Later posts get 200.
        AtomicInteger posts = new AtomicInteger();
        CountDownLatch retrying = new CountDownLatch(1);
        CountDownLatch secondFailed = new CountDownLatch(1);
        // Only bodies of posts after the third are queued, that is, the ones answered 200.
        BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + 2), 0);
        // A cached pool lets post 3 be handled while post 2 is blocked; HttpServer's default
        // executor would run both on one thread and deadlock on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The \A delimiter matches only at input start, so next() returns the whole body as
            // one token.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            int post = posts.incrementAndGet();
            if (post == 2) {
                retrying.countDown();
                try {
                    secondFailed.await();
                    // The extra second lets the sender add its failed batch to the retry list
                    // while the retry thread's pass is still under way.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (post > 3) {
                delivered.add(body);
            }
            // Posts 1 to 3 get 500, so the first batch, its first resend and the second batch all
            // fail; the length 2 matches the "ok" written below.
            exchange.sendResponseHeaders(post > 3 ? 200 : 500, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes("UTF-8"));
            }
            // Counted down only after the 500 is written, so the sender has its failure before
            // post 2 resumes.
            if (post == 3) {
                secondFailed.countDown();
            }
        });
        server.start();
        IMetaStoreClient raced = new HiveMetaStoreClient(conf("kic.catalog.endpoint", "http://127.0.0.1:" + (PORT + 2) + "/events"));
        raced.createDatabase(database("kbc_race_first"));
        // The second change is made only once the resend has begun, so its failure lands during
        // the retry pass.
        assertTrue("the first batch was not resent", retrying.await(30, TimeUnit.SECONDS));
        raced.createDatabase(database("kbc_race_second"));

        // If either poll times out it adds the text "null", and the check below fails with the
        // bodies shown.
        String bodies = delivered.poll(30, TimeUnit.SECONDS) + delivered.poll(15, TimeUnit.SECONDS);
        assertTrue(bodies, bodies.contains("kbc_race_first") && bodies.contains("kbc_race_second"));
    }

    @Test
    public void debugModeLogsTheRequestBody() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "capture", false, true);
        appender.start();
        // DEBUG is enabled for the whole package, so any difference between the two clients comes
        // from the listener's own debug setting.
        Configurator.setLevel("com.selronix", Level.DEBUG);
        ((Logger) LogManager.getLogger(KbcHiveMetaStoreEventListener.class)).addAppender(appender);

        // Only this client's listener has debug on; the shared client below has it off.
        new HiveMetaStoreClient(conf("kic.catalog.metastore.debug.enabled", "true")).createDatabase(database("kbc_debug_on"));
        client.createDatabase(database("kbc_debug_off"));
        // Both batches must have been posted before the log is read.
        awaitEvents(endpoint, 2);

        String[] lines = log.toString().split("\n");
        assertTrue(Arrays.stream(lines).anyMatch(line -> line.contains("Request Body") && line.contains("kbc_debug_on")));
        // The shared client's body for kbc_debug_off must not appear on any Request Body line.
        assertTrue(Arrays.stream(lines).noneMatch(line -> line.contains("Request Body") && line.contains("kbc_debug_off")));
    }
}
