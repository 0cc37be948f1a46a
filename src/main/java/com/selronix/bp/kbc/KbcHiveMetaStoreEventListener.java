/*
 * Forwards Hive metastore create, drop and alter events for databases, tables and partitions to a
 * remote catalog endpoint over HTTP. Each listener callback wraps the metastore event and puts it
 * on a bounded in-memory queue. A background producer thread wakes every ten seconds, drains the
 * whole queue into one request with per-batch sequence numbers, and POSTs it as JSON with
 * credential headers. Batches whose POST fails or does not return 200 go to a retry list, which a
 * second thread resends on the same interval; an entry leaves that list only after a successful
 * resend. The constructor starts both threads, so creating the listener is enough to begin
 * sending.
 */
package com.selronix.bp.kbc;

import com.selronix.bp.kbc.events.DatabaseEvent;
import com.selronix.bp.kbc.events.Event;
import com.selronix.bp.kbc.events.PartitionEvent;
import com.selronix.bp.kbc.events.TableEvent;
import com.selronix.bp.kbc.http.KbcEventRequest;
import com.selronix.bp.kbc.http.KbcRetryEventRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.TransactionalMetaStoreEventListener;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.events.AddPartitionEvent;
import org.apache.hadoop.hive.metastore.events.AlterDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.AlterPartitionEvent;
import org.apache.hadoop.hive.metastore.events.AlterTableEvent;
import org.apache.hadoop.hive.metastore.events.CreateDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.CreateTableEvent;
import org.apache.hadoop.hive.metastore.events.DropDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.DropPartitionEvent;
import org.apache.hadoop.hive.metastore.events.DropTableEvent;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KbcHiveMetaStoreEventListener extends TransactionalMetaStoreEventListener {

    /**
     * All log output goes through info, error and debug, which prefix the current thread name so
     * listener-thread and worker-thread lines can be told apart.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KbcHiveMetaStoreEventListener.class);
    /**
     * Shared Jackson mapper used by objToStr to turn each log argument into JSON text.
     */
    private static final ObjectMapper objMapper = new ObjectMapper();

    public static final String CONTENT_TYPE = "Content-type";
    public static final String CREDENTIAL_ID = "Credential-ID";
    public static final String CREDENTIAL_SECRET = "Credential-Secret";
    public static final String APPLICATION_JSON = "application/json";

    /**
     * Capacity of eventQueue; add throws IllegalStateException once 10000 events are waiting, and
     * that exception leaves the calling on* handler.
     */
    public static final int EVENT_PRODUCER_MAX_QUEUE_SIZE = 10000;
    /**
     * Each of the two executors gets this many threads, so one producer and one retry worker run.
     */
    public static final int EVENT_PRODUCER_THREADS = 1;
    /**
     * Milliseconds, since it is passed to Thread.sleep: both workers pause 10 seconds between
     * passes.
     */
    public static final int EVENT_PRODUCER_INTERVAL = 10000;

    /**
     * Read once at construction; when false, debug() skips LOGGER.debug entirely.
     */
    private final boolean debugMode;
    private final String catalogEndpoint;
    private final String catalogEndpointCredentialId;
    private final String catalogEndpointCredentialSecret;
    /**
     * Filled by the on* handlers on the metastore's threads and drained only by the producer
     * thread.
     */
    private final LinkedBlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>(EVENT_PRODUCER_MAX_QUEUE_SIZE);
    /**
     * Holds batches whose POST failed. The producer thread only appends to it; only the retry
     * thread removes entries. Copy-on-write, so a retry pass iterates a snapshot while the producer
     * appends.
     */
    private final CopyOnWriteArrayList<KbcRetryEventRequest> retryRequestList = new CopyOnWriteArrayList<>();
    /**
     * Scratch list touched only by the retry thread: it collects the entries that succeeded during
     * one pass so they can be removed after the pass.
     */
    private final LinkedList<KbcRetryEventRequest> retrySuccessRequestList = new LinkedList<>();

    /**
     * Configurations:
     * -kic.catalog.metastore.region
     * -kic.catalog.metastore.domain
     * -kic.catalog.metastore.projectId
     * -kic.catalog.metastore.networkId
     * -kic.catalog.endpoint (required)
     * -kic.catalog.endpoint.credential.id (required)
     * -kic.catalog.endpoint.credential.secret (required)
     * @param config
     */
    public KbcHiveMetaStoreEventListener(Configuration config) {
        // The parent keeps the configuration, so every later read goes through super.getConf().
        super(config);

        this.debugMode = super.getConf().getBoolean("kic.catalog.metastore.debug.enabled", false);
        this.catalogEndpoint = super.getConf().get("kic.catalog.endpoint", null);
        this.catalogEndpointCredentialId = super.getConf().get("kic.catalog.endpoint.credential.id", null);
        this.catalogEndpointCredentialSecret = super.getConf().get("kic.catalog.endpoint.credential.secret", null);

        // Construction fails with IllegalArgumentException when any of the three required keys is
        // absent; the secret is masked in the message.
        if (this.catalogEndpoint == null || this.catalogEndpointCredentialId == null || this.catalogEndpointCredentialSecret == null) {
            throw new IllegalArgumentException("Configuration must set" +
                "kic.catalog.endpoint" + this.catalogEndpoint +
                "kic.catalog.endpoint.credential.id" + this.catalogEndpointCredentialId +
                "kic.catalog.endpoint.credential.secret" + (this.catalogEndpointCredentialSecret == null ? null : "******")
            );
        }

        // These info calls are for startup visibility only; the region, domain, projectId and
        // networkId values are not used elsewhere in this class.
        info("kic.catalog.metastore.region: " + super.getConf().get("kic.catalog.metastore.region"));
        info("kic.catalog.metastore.domain: " + super.getConf().get("kic.catalog.metastore.domain"));
        info("kic.catalog.metastore.projectId: " + super.getConf().get("kic.catalog.metastore.projectId"));
        info("kic.catalog.metastore.networkId: " + super.getConf().get("kic.catalog.metastore.networkId"));
        info("kic.catalog.endpoint: " + super.getConf().get("kic.catalog.endpoint"));
        info("kic.catalog.endpoint.credential.id: " + super.getConf().get("kic.catalog.endpoint.credential.id"));
        info("kic.catalog.endpoint.credential.secret: ******");

        // event main producer service.
        startKbcEventProducerService();
        // event retry producer service.
        startKbcEventRetryProducerService();
    }

    /**
     * Starts the single thread that turns queued events into one POST per pass; it runs until
     * interrupted.
     */
    private void startKbcEventProducerService() {
        info("start kbc event producer service...");
        ExecutorService executorService = Executors.newFixedThreadPool(EVENT_PRODUCER_THREADS);

        // Each pass checks the queue, sends at most one batch, then sleeps; events arriving during
        // the sleep wait for the next pass.
        Runnable eventRunnable = () -> {
            while (true) {
                debug("[Event Producer] Check start: length: " + eventQueue.size());

                if (eventQueue.size() > 0) {
                    // Only this thread removes from the queue, so the non-empty check above means
                    // the drain will find at least one event.
                    KbcEventRequest request = createEventRequest();

                    HttpResponse response = sendEventToApi(request);
                    // A null response covers both a JSON serialization failure and an HTTP I/O
                    // failure in sendEventToApi.
                    if ((response == null) ||
                        (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
                        error("[Event Producer] response not valid. Put retry Queue.[" + request + "]");
                        // The batch is stored whole, keeping the sequence ids it was given, so a
                        // retry resends exactly the same body.
                        retryRequestList.add(new KbcRetryEventRequest(request));
                    }
                }

                debug("[Event Producer] Sleep...");
                try {
                    Thread.sleep(EVENT_PRODUCER_INTERVAL);
                } catch (InterruptedException ie) {
                    error("[Event Producer] " + ie.getMessage());
                    // An interrupt ends the loop and the worker thread with it; no more batches
                    // are sent after that.
                    break;
                }
            }
        };
        executorService.submit(eventRunnable);
    }

    /**
     * Starts the thread that resends failed batches on the same 10-second cycle.
     */
    private void startKbcEventRetryProducerService() {
        info("start kbc event retry producer service...");
        ExecutorService retryExecutorService = Executors.newFixedThreadPool(EVENT_PRODUCER_THREADS);

        Runnable eventRunnable = () -> {
            while (true) {
                debug("[Event Retry Producer] Check start: length: " + retryRequestList.size());

                if (retryRequestList.size() > 0) {
                    // The copy-on-write list hands this loop a snapshot, so batches the producer
                    // adds mid-pass are first tried on the next pass.
                    for (KbcRetryEventRequest retryRequest: retryRequestList) {
                        HttpResponse response = sendEventToApi(retryRequest.getEventRequest());
                        // Only a 200 counts as success here, matching the producer's rule; a null
                        // response or any other code keeps the entry in the list.
                        if ((response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
                            retrySuccessRequestList.add(retryRequest);
                        } else {
                            // The count grows by one per failed pass and is reported in the log.
                            retryRequest.increaseRetryCount();
                            error("[Event Retry Producer] response not valid. count[" + retryRequest.getRetryCount() + "] request[" + retryRequest + "]");
                        }
                    }

                    debug("[Event Retry Producer] retry success length: " + retrySuccessRequestList.size());
                    // Removal waits until after the loop; the loop reads a snapshot of the list.
                    retryRequestList.removeAll(retrySuccessRequestList);
                    // Cleared so the next pass starts with an empty scratch list and does not
                    // remove entries twice.
                    retrySuccessRequestList.clear();
                }

                debug("[Event Retry Producer] Sleep...");
                try {
                    Thread.sleep(EVENT_PRODUCER_INTERVAL);
                } catch (InterruptedException ie) {
                    error("[Event Retry Producer] " + ie.getMessage());
                    break;
                }
            }
        };
        retryExecutorService.submit(eventRunnable);
    }

    /**
     * Moves every queued event into a fresh request and numbers them from zero in queue order; for
     * example, three waiting events receive sequence ids 0, 1 and 2.
     */
    private KbcEventRequest createEventRequest() {
        KbcEventRequest request = new KbcEventRequest(super.getConf());

        int sequence = 0;
        // The loop keeps taking until the queue is empty, so events added while it runs join the
        // same batch.
        while (!this.eventQueue.isEmpty()) {
            Event event;
            try {
                event = eventQueue.take();
            } catch (InterruptedException e) {
                error("kbc event take error: " + e.getMessage());
                // After an interrupt the loop re-checks isEmpty and keeps draining instead of
                // stopping.
                continue;
            }
            event.setEventSeqId(sequence++);
            request.addEvent(event);
        }
        return request;
    }

    /**
     * Builds and executes one POST, returning the response, or null if the body cannot be
     * serialized or the request throws IOException.
     */
    public HttpResponse sendEventToApi(KbcEventRequest eventRequest) {
        // create json body
        StringEntity stringEntity;
        try {
            String jsonBody = eventRequest.getJsonBody();
            stringEntity = new StringEntity(jsonBody, StandardCharsets.UTF_8);
            debug("Request Body: " + jsonBody);
        } catch (IOException e) {
            error("request json body error: " + e.getMessage());
            return null;
        }

        // create request
        HttpPost httpPost = new HttpPost(this.catalogEndpoint);
        // The credential id and secret travel as plain request headers on every call.
        httpPost.setHeader(CONTENT_TYPE, APPLICATION_JSON);
        httpPost.setHeader(CREDENTIAL_ID, this.catalogEndpointCredentialId);
        httpPost.setHeader(CREDENTIAL_SECRET, this.catalogEndpointCredentialSecret);
        httpPost.setEntity(stringEntity);
        // A new client is built for each call and closed when the try block ends.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpPost);
            // The response body is read into this string even when debug mode is off, because Java
            // builds the argument before calling debug; callers then use only the status line.
            debug("Response Code: " + response.getStatusLine().getStatusCode() + ", " + EntityUtils.toString(response.getEntity()));
            return response;
        } catch (IOException e) {
            error("http request error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each handler below follows the same steps: call the parent, log the change, wrap it in an
     * event object and enqueue it for the producer thread.
     */
    @Override
    public void onCreateDatabase(CreateDatabaseEvent dbEvent) throws MetaException {
        super.onCreateDatabase(dbEvent);
        info("onCreateDatabase[" + dbEvent.getStatus() + "]:" + dbEvent.getDatabase());
        DatabaseEvent event = new DatabaseEvent(dbEvent);
        eventQueue.add(event);
    }

    @Override
    public void onDropDatabase(DropDatabaseEvent dbEvent) throws MetaException {
        super.onDropDatabase(dbEvent);
        info("onDropDatabase[" + dbEvent.getStatus() + "]:" + dbEvent.getDatabase());
        DatabaseEvent event = new DatabaseEvent(dbEvent);
        eventQueue.add(event);
    }

    @Override
    public void onAlterDatabase(AlterDatabaseEvent dbEvent) throws MetaException {
        super.onAlterDatabase(dbEvent);
        info("onAlterDatabase[" + dbEvent.getStatus() + "]: old: " + dbEvent.getOldDatabase());
        info("onAlterDatabase[" + dbEvent.getStatus() + "]:  new: " + dbEvent.getNewDatabase());
        DatabaseEvent event = new DatabaseEvent(dbEvent);
        eventQueue.add(event);
    }

    /**
     * Table handlers wrap the metastore event in a TableEvent; alter events log both the old and
     * new table.
     */
    @Override
    public void onCreateTable(CreateTableEvent tableEvent) throws MetaException {
        super.onCreateTable(tableEvent);
        info("onCreateTable[" + tableEvent.getStatus() + "]:" + tableEvent.getTable());
        TableEvent event = new TableEvent(tableEvent);
        eventQueue.add(event);
    }

    @Override
    public void onDropTable(DropTableEvent tableEvent) throws MetaException {
        super.onDropTable(tableEvent);
        info("onDropTable[" + tableEvent.getStatus() + "]:" + tableEvent.getTable());
        TableEvent event = new TableEvent(tableEvent);
        eventQueue.add(event);
    }

    @Override
    public void onAlterTable(AlterTableEvent tableEvent) throws MetaException {
        super.onAlterTable(tableEvent);
        info("onAlterTable[" + tableEvent.getStatus() + "]: old: " + tableEvent.getOldTable());
        info("onAlterTable[" + tableEvent.getStatus() + "]: new: " + tableEvent.getNewTable());
        TableEvent event = new TableEvent(tableEvent);
        eventQueue.add(event);
    }

    /**
     * The partition iterator is walked here for debug logging before the event is wrapped, and the
     * lambda is invoked even when debug mode is off.
     */
    @Override
    public void onAddPartition(AddPartitionEvent partitionEvent) throws MetaException {
        super.onAddPartition(partitionEvent);
        info("onAddPartition[" + partitionEvent.getStatus() + "]:" + partitionEvent.getTable());
        partitionEvent.getPartitionIterator().forEachRemaining(p -> debug("onAddPartition: partition: " + p));
        PartitionEvent event = new PartitionEvent(partitionEvent);
        eventQueue.add(event);
    }

    /**
     * Logs each dropped partition through debug before queuing a PartitionEvent.
     */
    @Override
    public void onDropPartition(DropPartitionEvent partitionEvent) throws MetaException {
        super.onDropPartition(partitionEvent);
        info("onDropPartition[" + partitionEvent.getStatus() + "]:" + partitionEvent.getTable());
        partitionEvent.getPartitionIterator().forEachRemaining(p -> debug("onDropPartition: partition: " + p));
        PartitionEvent event = new PartitionEvent(partitionEvent);
        eventQueue.add(event);
    }

    /**
     * Old and new partitions are logged at info level, unlike add and drop, which log partitions
     * only through debug.
     */
    @Override
    public void onAlterPartition(AlterPartitionEvent partitionEvent) throws MetaException {
        super.onAlterPartition(partitionEvent);
        info("onAlterPartition[" + partitionEvent.getStatus() + "]:" + partitionEvent.getTable());
        info("onAlterPartition: old:" + partitionEvent.getOldPartition());
        info("onAlterPartition: new:" + partitionEvent.getNewPartition());
        PartitionEvent event = new PartitionEvent(partitionEvent);
        eventQueue.add(event);
    }

    /**
     * Log text is the JSON form of the argument, so a plain String appears wrapped in quotes, such
     * as "start kbc event producer service...".
     */
    private void info(Object obj) {
        LOGGER.info("[Thread: " + Thread.currentThread().getName() + "] | " + objToStr(obj));
    }

    private void error(Object obj) {
        LOGGER.error("[Thread: " + Thread.currentThread().getName() + "] | " + objToStr(obj));
    }

    private void debug(Object obj) {
        if (this.debugMode) {
            LOGGER.debug("[Thread: " + Thread.currentThread().getName() + "] | " + objToStr(obj));
        }
    }

    /**
     * Serializes any argument with the shared Jackson mapper; on failure it logs the error and
     * returns null, and the message then ends in the text null.
     */
    private String objToStr(Object obj) {
        try {
            return objMapper.writeValueAsString(obj);
        } catch (IOException e) {
            LOGGER.error("Error on conversion", e);
            return null;
        }
    }
}
