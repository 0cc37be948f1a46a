/*
 * Captures the local host's name and address plus five catalog metastore settings once, at
 * construction. It then returns them as a fresh string-keyed map each time getMap is called. The
 * map keys are the public constants, which become the field names under "metadata" in the JSON
 * request body.
 */
package com.selronix.bp.kbc.http;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class Metadata {
    public static final String HOSTNAME = "hostname";
    public static final String HOST_IP = "hostIp";
    public static final String REGION = "region";
    public static final String DOMAIN = "domain";
    public static final String PROJECT_ID = "projectId";
    public static final String NETWORK_ID = "networkId";
    public static final String CATALOG_ID = "catalogId";

    private final String hostName;
    private final String hostIp;
    private final String region;
    private final String domain;
    private final String projectId;
    private final String networkId;
    private final String catalogId;

    public Metadata(Configuration configuration) {
        String localHostName;
        String localHostIp;
        try {
            InetAddress local = Inet4Address.getLocalHost();
            localHostName = local.getHostName();
            localHostIp = local.getHostAddress();
        } catch (UnknownHostException e) {
            localHostName = "localhost";
            localHostIp = "127.0.0.1";
        }
        this.hostIp = localHostIp;
        this.hostName = localHostName;
        // Configuration.get returns null for an unset key, so any missing setting is stored as
        // null and appears as a null value in the map.
        this.region = configuration.get("kic.catalog.metastore.region");
        this.domain = configuration.get("kic.catalog.metastore.domain");
        this.projectId = configuration.get("kic.catalog.metastore.projectId");
        this.networkId = configuration.get("kic.catalog.metastore.networkId");
        this.catalogId = configuration.get("kic.catalog.metastore.catalogId");
    }

    public Map<String, Object> getMap() {
        // A new HashMap is built on every call, so callers can modify the result without changing
        // this object's fields.
        Map<String, Object> metadata = new HashMap<>();

        metadata.put(HOSTNAME, hostName);
        metadata.put(HOST_IP, hostIp);
        metadata.put(REGION, region);
        metadata.put(DOMAIN, domain);
        metadata.put(PROJECT_ID, projectId);
        metadata.put(NETWORK_ID, networkId);
        metadata.put(CATALOG_ID, catalogId);

        return metadata;
    }
}
